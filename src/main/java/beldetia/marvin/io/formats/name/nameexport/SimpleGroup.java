/*
 * Represents one terminal heteroatom group and builds its prefix, suffix and sort key for
 * substitutive names. The groups covered are oxygen, sulfur, selenium and tellurium, nitrogen, and
 * halogens, which are routed to Halogen. The static factories first test whether an atom qualifies
 * and then pick Halogen or SimpleGroup. The constructors store the group atom, its bond and its
 * atomic number, and every naming method switches on atomicNumber and the bond type. Nitrogen
 * names also depend on charge and radical count, which nitrogenPrefix resolves.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

class SimpleGroup extends CharacteristicGroup {

    int atomicNumber;

    static Part createGroup(MolAtom root, MolAtom group) {
        if (isSimpleSuffixAtom(group) || isUnchargedSuffixAtom(group)) {
            return makeGroup(root, group);
        } else {
            return null;
        }
    }

    // recognised elements with single suffix
    static boolean isSimpleSuffixAtom(MolAtom a1) {
        int n = a1.getAtno();
        // Only neutral atoms pass, except nitrogen with charge +1 or -1; for example O with charge
        // -1 is rejected, N with +1 accepted.
        if (a1.getCharge() != 0 && !(n == 7 && Math.abs(a1.getCharge()) == 1)) {
            return false;
        }
        // More than one bond means the atom is not a single-atom end group.
        if (a1.getEdgeCount() > 1) {
            return false;
        }
        switch (n) {
            case Chem.O:
            case Chem.S:
            case Chem.Se:
            case Chem.Te:
            case Chem.N:
                return true;
        }
        if (Chem.isHalogen(a1)) {
            return true;
        }
        return false;
    }

    static boolean isUnchargedSuffixAtom(MolAtom a1) {
        int n = a1.getAtno();
        if (a1.getCharge() != 0) {
            return false;
        }
        if (a1.getEdgeCount() > 1) {
            return false;
        }
        switch (n) {
            case Chem.S:
            case Chem.Se:
            case Chem.Te:
            case Chem.N:
                return true;
        }
        return false;
    }

    static Part makeGroup(MolAtom r, MolAtom a2) {
        if (Chem.isHalogen(a2)) {
            return new Halogen(r, a2);
        } else {
            return new SimpleGroup(r, a2);
        }
    }

    static Part createFromBond(MolBond b, MolAtom a2) {
        if (Chem.isHalogen(a2)) {
            return new Halogen(null, a2);
        } else {
            return new SimpleGroup(b, a2);
        }
    }

    SimpleGroup(MolAtom r, MolAtom a2) {
        super(r);
        atom = a2;
        // The bond is whatever getEdgeTo returns between the root and the group atom.
        setBond((MolBond)r.getEdgeTo(a2));
        atomicNumber = a2.getAtno();
    }

    SimpleGroup(MolBond b, MolAtom a) {
        // Used when no root atom is known: the parent gets null and the bond is supplied directly.
        super(null);
        atom = a;
        setBond(b);
        atomicNumber = a.getAtno();
    }

    String getRawPrefix() {
        // Oxygen gives oxo for a double bond and hydroxy otherwise, and S, Se and Te take the
        // Chem.suffixes entry for the bond type. Nitrogen uses nitrogenPrefix, and a null from it
        // falls through to the Error, as does any other element.
        switch (atomicNumber) {
            case Chem.O:
                return getBondType() == MolBond.DOUBLE ? "oxo" : "hydroxy";
            case Chem.S:
                return "sulfan" + Chem.suffixes[getBondType()];
            case Chem.Se:
                return "selan" + Chem.suffixes[getBondType()];
            case Chem.Te:
                return "tellan" + Chem.suffixes[getBondType()];
            case Chem.N:
                String prefix = nitrogenPrefix();
                if (prefix != null) return prefix;
                /* else fall through */
        }
        throw new Error(new StringBuffer("Unsupported suffix: #")
            .append(atomicNumber)
            .append(" charge:")
            .append(atom.getCharge())
            .append(" bond:")
            .append(getBondType())
            .toString());
    }

    /**
     * Returns the prefix name of a nitrogen group from its charge, radical
     * count and bond order, or null. Used exclusively for nitrogen groups.
     */
    private String nitrogenPrefix() {
        switch (atom.getCharge()) {
            case 0:
                // Neutral nitrogen is named by radical count: none gives amino for a single bond
                // and imino otherwise. One radical with a single bond gives aminyl, and two with a
                // single bond give azanylidene.
                int rc = Chem.effectiveRadicalCount(atom, true);
                switch (rc) {
                    case 0:
                        return getBondType() == MolBond.SINGLE ? "amino" : "imino";
                    case 1:
                        if (getBondType() == MolBond.SINGLE) return "aminyl";
                        //else fall through
                    case 2:
                        if (getBondType() == MolBond.SINGLE) return "azanylidene";
                        break;
                    default:
                        break;
                }
                // fall through
            case 1:
                // Reached for charge +1 and also for neutral radicals not named above; for example
                // charge 0, two radicals and a double bond leaves the inner switch and gets
                // iminiumyl, or iminio with Options.traditionalGroups.
                switch (getBondType()) {
                    case MolBond.SINGLE:
                        return Options.traditionalGroups ? "aminio" : "azaniumyl";
                    case MolBond.DOUBLE:
                        return Options.traditionalGroups ? "iminio" : "iminiumyl";
                    default:
                        return null;
                }
            case -1:
                // Anions use the -yl form for a single bond and the -ylene form for any other
                // bond.
                return (getBondType() == MolBond.SINGLE) ? "azanidyl" : "azanidylene";
            case -2:
                return (getBondType() == MolBond.SINGLE) ? "azanediidyl" : "azanediidylene";
            default:
                return null;
        }
    }

    boolean isPlainAtom() {
        // The group is its one atom, so a part bonded to it through another atom may still take
        // it as a suffix (ParentFinder.rankPart).
        return true;
    }

    boolean isKetone() {
        // Double-bonded nitrogen is excluded, so only O, S, Se and Te count.
        return getBondType() == MolBond.DOUBLE
            && (atomicNumber == Chem.O || atomicNumber == Chem.S || atomicNumber == Chem.Se || atomicNumber == Chem.Te);
    }

    int getValue() {
        return getOrder();
    }

    int getOrder() {
        // Returns -1 when isKetoneOnOtherElement holds, and charged nitrogen uses the charge key.
        // Neutral nitrogen gets class 18 plus the bond type, and the rest get 18 minus the bond
        // type with the atomic number as the last component. For example double-bonded O gives
        // sortKey(16, 0, 8) and hydroxy gives sortKey(17, 0, 8).
        if (isKetoneOnOtherElement()) return -1;
        if (atomicNumber == Chem.N) {
            if (atom.getCharge() != 0) {
                return getChargeSortKey(atom);
            } else {
                return GroupDictionary.Structure.sortKey(18 + getBondType(), 0, 0);
            }
        }
        return GroupDictionary.Structure.sortKey(18 - getBondType(), 0, atomicNumber);
    }

    static int getChargeSortKey(MolAtom atom) {
        // Anions take class 4 and cations class 6, with Chem.seniority of the element as the
        // second component.
        int cls = atom.getCharge() < 0 ? 4 : 6;
        int atomicIndex = Chem.seniority(atom.getAtno());
        return GroupDictionary.Structure.sortKey(cls, atomicIndex, 0);
    }

    String formatSuffix(boolean isTerminal) {
        // Double bonds are handled first: O, S, Se and Te give the -one family, and nitrogen
        // breaks out to the general switch below.
        if (getBondType() == MolBond.DOUBLE) {
            switch (atomicNumber) {
                case Chem.N:
                    break;
                case Chem.O:
                    return "one";
                case Chem.S:
                    return "thione";
                case Chem.Se:
                    return "selone";
                case Chem.Te:
                    return "tellone";
                default:
                    throw new Error(new StringBuffer("Unsupported suffix: #")
                        .append(atomicNumber).toString());
            }
        }
        switch (atomicNumber) {
            case Chem.N:
                String suffix;
                int chg = atom.getCharge();
                // A radical nitrogen is named by nitrogenPrefix. Otherwise the base is imine for a
                // double bond, azane for a charged terminal group and amine in all other cases,
                // and any ionic ending from Chem.ionSuffix is then joined on with elision.
                if (Chem.isRadical(atom)) {
                    suffix = nitrogenPrefix();
                } else {
                    if (getBondType() == MolBond.DOUBLE) {
                        suffix = "imine";
                    } else {
                        suffix = (chg != 0 && isTerminal) ? "azane" : "amine";
                    }
                    String chargeSuffix = Chem.ionSuffix(atom, atom, true, true);
                    if (chargeSuffix != null) {
                        StringBuffer buf = new StringBuffer(suffix);
                        Util.appendWithElision(chargeSuffix, buf);
                        // Interned so that == comparisons against literal suffix names give the
                        // same result as equals.
                        suffix = buf.toString().intern();
                    }
                }
                // Terminal groups go through formatName; non-terminal ones return the bare suffix.
                return isTerminal ? formatName(suffix, isTerminal) : suffix;
            case Chem.O:
                return "ol";
            case Chem.S:
                return "thiol";
            case Chem.Se:
                return "selenol";
            case Chem.Te:
                return "tellurol";
        }
        throw new Error(new StringBuffer("Unsupported suffix: #").append(atomicNumber).toString());
    }

    boolean isNitrogen() {
        return atomicNumber == Chem.N;
    }
}
