/*
 * Names a compound part made of a single atom. The description starts from the part's first atom
 * and counts its extra hydrogens. A lambda bonding-number term is added in front when the bonding
 * number is non-standard, and the rest is delegated to nameElement. nameElement tries cation
 * names, element-specific parent names, halide stems and charged-ion names, then falls back to
 * nameHydride before appending an ion suffix. The shared SubmoleculeBuilder.globalMolecule decides
 * whether the atom stands alone and whether the whole molecule has several fragments.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * <code>MonoNuclear</code> represents single atoms as parts of a compound.
 */
public class MonoNuclear extends Part
{
    MonoNuclear(Molecule m)
    {
        super(m);
    }

    private MolAtom getAtom()
    {
        return originalMolecule.getAtom(0);
    }

    int limit()
    {
        return getAtom().getCharge();
    }

    boolean isFusedPart()
    {
        return AminoAcid.isAminoAcid(getAtom());
    }

    String describe()
    {
        MolAtom atom = getAtom();

        // Extra hydrogens come from the radical count, but an amino-acid pseudo-atom is forced to
        // 1. That value later reaches nameHydride as its oxidated flag.
        int extraHydrogens = Chem.radicalCount(atom, true);
        if (AminoAcid.isAminoAcid(atom)) {
             extraHydrogens = 1;
        }

        StringBuffer lambda = new StringBuffer();

        if (Chem.hasNonStandardBondingNumber(atom)) {
            HeteroAnalyser.appendLambda(Chem.bondingNumber(atom), lambda);
        }

        boolean substituted = false;
        // A lambda term is joined to the element name by a hyphen and counts as substitution,
        // which rules out whole-molecule names such as water or ammonia.
        if (lambda.length() > 0) {
            lambda.append('-');
            substituted = true;
        }

        if (SubmoleculeBuilder.globalMolecule != originalMolecule) {
            // a part of a larger molecule is named as substituted
            substituted = true;
        }
        // More than one fragment in the whole molecule is passed on as the salt flag, which
        // enables names such as ammonium, hydrate and halide stems.
        String elementName = MonoNuclear.nameElement(atom, extraHydrogens, atom.getCharge(), substituted,
            SubmoleculeBuilder.globalMolecule.getFragCount() > 1);

        if (lambda.length() == 0) {
            return elementName;
        }
        lambda.append(elementName);
        return lambda.toString();
    }

    /**
     * Builds the element name in stages and returns as soon as one stage applies. Example: a
     * neutral O with no extra hydrogens gives hydrate in a salt. Alone and unsubstituted, the same
     * atom gives water.
     */
    static String nameElement(MolAtom atom, int extraHydrogens, int charge, boolean substituted, boolean salt)
    {
        int atno = atom.getAtno();
        int group = PeriodicSystem.getColumn(atno);
        if (extraHydrogens == 0 && charge > 0) {
            // cations with names of their own
            if (charge == 1) {
                switch (atno) {
                    case Chem.H:
                        return "hydrogen";
                    case Chem.N:
                        if (salt) {
                            return "ammonium";
                        }
                        // N with charge 1 outside a salt has no name of its own here and falls
                        // through to the general rules below.
                        break;
                    case Chem.Na:
                        return "sodium";
                    case Chem.K:
                        return "potassium";

                }
            }
            if (charge == 2 && atno == Chem.Ca) {
                return "calcium";
            }
        }

        // Any extra hydrogen or non-zero charge counts as substitution, so such atoms skip the
        // whole-molecule names like water or hydrogen chloride.
        boolean modified = (extraHydrogens != 0) || (charge != 0);
        substituted |= modified;
        String fundamentalName = null;
        switch (atno) {
            case Chem.C:
                fundamentalName = "methane";
                // With extra hydrogens and a charge of 0 or 1, the shortened stem meth replaces
                // methane.
                if (extraHydrogens > 0 && charge >= 0 && charge <= 1) {
                    fundamentalName = "meth";
                }
                break;
            case Chem.N:
                if (!substituted) {
                    return "ammonia";
                }
                // Uses azane when the atom is modified or itself carries a charge of 2 or more,
                // and amine otherwise.
                fundamentalName = (modified || atom.getCharge() >= 2) ? "azane" : "amine";
                break;
            case Chem.O:
                if (salt && extraHydrogens == 0 && charge == 0) {
                    return "hydrate";
                }
                if (substituted) {
                    fundamentalName = "oxidan";
                } else {
                    return "water";
                }
                break;
            case Chem.F:
                if (!substituted) {
                    return "hydrogen fluoride";
                }
                break;
            case Chem.Si:
            case Chem.Ge:
            case Chem.Sn:
            case Chem.Pb:
                // For Si, Ge, Sn and Pb with extra hydrogens and no charge, the stem is the
                // element prefix minus its last character.
                if (extraHydrogens != 0 && charge == 0) {
                    String nm = Chem.elementPrefix(atno);
                    fundamentalName = nm.substring(0, nm.length() - 1);
                }
                break;
            case Chem.S:
                if (!substituted) {
                    return "hydrogen sulfide";
                }
                break;
            case Chem.Cl:
                if (!substituted) {
                    return "hydrogen chloride";
                }
                break;
            case Chem.Se:
                if (substituted) {
                    fundamentalName = "selan";
                } else {
                    return "hydrogen selenide";
                }
                break;
            case Chem.Br:
                if (!substituted) {
                    return "hydrogen bromide";
                }
                break;
            case Chem.Te:
                if (substituted) {
                    fundamentalName = "tellane";
                } else {
                    return "hydrogen telluride";
                }
                break;
            case Chem.I:
                if (!substituted) {
                    return "hydrogen iodide";
                }
                break;
        }
        if (fundamentalName == null) {
            // A halogen in a salt or with negative charge gets the element prefix minus its last
            // character. A neutral one is prefixed with hydro and its charge is set to -1 on the
            // atom itself, which also affects the ion suffix chosen below.
            if (group == 17 && (salt || charge < 0)) {
                fundamentalName = Chem.elementPrefix(atno);
                if (fundamentalName != null) {
                    fundamentalName = fundamentalName.substring(0, fundamentalName.length() - 1);
                    if (charge == 0) {
                        fundamentalName = "hydro"+fundamentalName;
                        charge = -1;
                        atom.setCharge(charge);
                    }
                }
            }
        }
        if (fundamentalName == null && charge > 0) {
            // Positive ions with charge above 1 or outside groups 13 to 17 are named as the
            // lowercased element plus the charge, for example a charge of 2 gives "(2+) ion". A
            // single extra hydrogen switches to the metal-ion form of the element name.
            if (charge > 1 || group < 13 || group > 17) {
                fundamentalName = MolAtom.nameOf(atno).toLowerCase().intern();
                if (extraHydrogens == 1) {
                    fundamentalName = Chem.metalIonName(fundamentalName);
                }
                return fundamentalName+"("+charge+"+) ion";
            }
        }
        if (fundamentalName == null) {
            // Anything still unnamed falls back to the hydride stem, with extraHydrogens equal to
            // 1 passed as the oxidated flag.
            fundamentalName = nameHydride(atom, null, extraHydrogens == 1, substituted, salt);
        }
        // When the atom has no ion suffix, the stem is returned unchanged.
        String suffix = Chem.ionSuffix(atom, atom, true, true);
        if (suffix == null) {
            return fundamentalName;
        }
        StringBuffer name = new StringBuffer(fundamentalName);
        Util.appendWithElision(suffix, name);
        return name.toString();
    }

    /**
     * Returns a parent hydride stem. Listed elements get fixed names, and a recognised S-group
     * pseudo-atom gets its amino-acid name. Atomic numbers above 109 raise an error, groups 13 to
     * 17 get the element prefix plus ne, and anything else gets the lowercased element name.
     */
    static String nameHydride(MolAtom atom, Modifiers modifiers, boolean oxidated, boolean substituted, boolean salt)
    {
        int atno = atom.getAtno();
        switch (atno) {
            case Chem.C:
                return "methane";
            case Chem.N:
                return atom.getCharge() >= 2 ? "azane" : "amine";
            case Chem.O:  return "oxidane";
            case Chem.Al: return "alumane";
            case Chem.S: return "sulfane";
            case Chem.Se: return "selane";
            case Chem.In: return "indigane";
            case Chem.Te: return "tellane";
            case Chem.Bi: return "bismuthane";
            case Chem.Po: return "polane";
            case MolAtom.SGROUP:
                String nm = AminoAcid.getAminoAcidName(atom);
                // An S-group that is not a known amino acid falls through to the checks below.
                if (nm != null) {
                    if (oxidated) {
                        nm = AminoAcid.getSubstituentName(atom);
                    }
                    return nm;
                }
                break;
        }
        String stem = null;
        // Atomic numbers above 109 are treated as pseudo-atoms and stop naming with an unsupported
        // error that names the kind.
        if (atno > 109) {
            String message;
            switch (atno) {
                case MolAtom.MULTICENTER:
                    message = "multicenter";
                    break;
                default:
                    message = "unknown pseudo-atom #"+atno;
            }
            throw new IUPACNamer.UnsupportedError(message);
        }

        int group = PeriodicSystem.getColumn(atno);
        if (group >= 13 && group <= 17) {
            String nm = Chem.elementPrefix(atno);
            if (nm != null) {
                stem = nm + "ne";
            }
        }
        if (stem == null) {
            stem = MolAtom.nameOf(atno).toLowerCase().intern();
            // The metal-ion form replaces the element name, and the modifiers' suffix name is
            // cleared when modifiers are given; calls from nameElement pass none.
            if (oxidated) {
                stem = Chem.metalIonName(stem);
                if (modifiers != null) {
                    modifiers.clearSuffixName();
                }
            }
        }
        return stem;
    }

}
