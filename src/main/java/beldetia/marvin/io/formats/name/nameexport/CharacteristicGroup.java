/*
 * Represents a characteristic group matched from a GroupDictionary.Structure and works out whether
 * it is named as a prefix or as a suffix. The factory create chooses the prefix text from the
 * definition, using the radical, ylide and bond order of the matched atom, and the constructor
 * stores that choice in usePrefix. describe then builds either the substituent name or the full
 * suffix name. formatName adds the attached parts, with their locants, through Modifiers.
 * appendParts rewrites the suffix names of attached parts and nests parts whose source atom lies
 * inside another part. overrideOrder, toggled by enableOverride and disableOverride, changes what
 * getOrder reports.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;

/**
 * Implements a substiuent that was transformed from
 * a character group.
 */
class CharacteristicGroup extends SubstituablePart {

    /**
     * atom that came before this group in the chain.
     */
    MolAtom    prevAtom;

    /**
     * bond to connect prefix to this group.
     */
    MolBond    bond;

    /**
     * groups prefix or <code>null</code> if no prefix.
     */
    String     prefix;

    /**
     * taken from the group definition.
     */
    boolean    explicitPrefix = false;


    /**
     * indicates if the prefix form should be used instead of the suffix.
     */
    boolean    usePrefix;

    /**
     * points to one of the atoms of this group that indicates
     * how this group can be referenced in locants.
     */
    MolAtom    anchor;

    /**
     * the definition or <code>null</code> if not defined by a group definition.
     */
    GroupDictionary.Structure structure;

    /**
     * atoms that are included in this group:.
     */
    MolAtom[]  extraAtoms;
    
    /**
     * set by enableOverride.
     */
    private int overrideOrder = -1;

    /** the group can stand for the whole one-carbon part (a carbon group whose suffix implies
     * its carbon, such as carbaldehyde, not a ketone or a simple group); cleared for groups met
     * as substituents. attachable: the same, for a one-carbon chain whose principal group it is. */
    boolean parentCandidate, attachable;
    /** the group definition covers the chain atom it starts from (firstAtomShared), and its name
     * includes that carbon (not a ketone: oxo leaves its carbon in the chain). */
    boolean includesCarbon;
    /** the group atom when the group links through its first atom, else null. */
    MolAtom link;


    /**
     * Leaves structure, prefix and anchor null, so the methods that check structure for null treat
     * this group as having no definition.
     */
    CharacteristicGroup(MolAtom sourceAtom) {
        super(sourceAtom);
    }


    /**
     * @param prevAtom Atom that came before this
     *                 in the chain.
     * @param atom     the actual atom matched this group.
     */
    static CharacteristicGroup create(MolAtom sourceAtom, MolAtom prevAtom,
                                      MolAtom atom,
                                      GroupDictionary.Structure structure,
                                      boolean treatAsDiradical,
                                      MolAtom anchor) {
        // An anchor is passed only for ylides, and it is what selects the ylidene prefixes below.
        boolean ylide = anchor != null;
        String prefix = structure.prefix;
        // altPrefix replaces the normal prefix only when the matched atom has an effective radical
        // according to Chem.hasEffectiveRadical.
        if (structure.altPrefix != null && Chem.hasEffectiveRadical(atom)) {
            prefix = structure.altPrefix;
        }
        // The ylidene choice overrides the earlier one and forces the prefix form through
        // treatAsDiradical. The carbon variant is taken only when it is defined and the atom has a
        // radical.
        if (ylide && structure.ylideneOtherPrefix != null) {
            if (structure.ylideneCarbonPrefix != null
                    && Chem.hasEffectiveRadical(atom)) {
                prefix = structure.ylideneCarbonPrefix;
            } else {
                prefix = structure.ylideneOtherPrefix;
            }
            treatAsDiradical = true;
        }
        if (sourceAtom != null && atom != null
            && prefix != null && prefix.endsWith("yl")) {
            //if ends with yl, replace it depending on the bond order
            //or the radical count
            int effectiveBondOrder = -1;
            // An identity check tells whether the ylidene carbon prefix was chosen above. If so,
            // the order comes from the atom's radical count rather than from a bond.
            if (prefix == structure.ylideneCarbonPrefix) {
                effectiveBondOrder = Chem.effectiveRadicalCount(atom, false);
            } else {
                // If the source and matched atoms are not bonded, the order stays -1 and the
                // prefix is left unchanged.
                MolBond bond = (MolBond) sourceAtom.getEdgeTo(atom);
                if (bond != null) {
                    effectiveBondOrder = bond.getType();
                }
            }
            // For a prefix ending in "yl" with order 2, the last two characters are dropped and
            // Chem.suffixes[2] is appended in their place.
            if (effectiveBondOrder > 0) {
                prefix = prefix.substring(0, prefix.length() - 2)
                         + Chem.suffixes[effectiveBondOrder];
            }
        }
        return new CharacteristicGroup(
            sourceAtom, prevAtom, atom, structure,
            structure.explicitPrefix, prefix, treatAsDiradical, anchor);
    }


    CharacteristicGroup(MolAtom sourceAtom, MolAtom prevAtom, MolAtom atom,
                        GroupDictionary.Structure structure,
                        boolean explicitPrefix, String prefix,
                        boolean treatAsDiradical, MolAtom anchor) {
        super(sourceAtom);

        this.atom = atom;
        this.prevAtom = prevAtom;
        this.structure = structure;
        this.explicitPrefix = explicitPrefix;
        this.prefix = prefix;
        // treatAsDiradical is stored as usePrefix, so a diradical or ylide group is always named
        // in prefix form by getName.
        this.usePrefix = treatAsDiradical;
        this.anchor = anchor;
        includesCarbon = structure != null && structure.firstAtomShared && !structure.bracketed;
        parentCandidate = attachable = structure != null && !structure.bracketed;
        link = structure != null && structure.linkAtFirstAtom ? atom : null;
    }


    int getValue() {
        return structure == null ? -1 : structure.seniority;
    }


    /** set when the group names the whole part; otherwise it is cited as a prefix. */
    private boolean namesPart;

    void markAsParent() {
        // a group marked as a radical keeps its prefix form (formamido, benzamido)
        namesPart = true;
    }


    void markRadical() {
        // the radical form of the prefix, as create chooses it for an atom with a radical; it
        // names the group also as the suffix of its chain (ethanamido)
        if (structure != null && structure.altPrefix != null) {
            prefix = structure.altPrefix;
            usePrefix = true;
        }
    }


    void setBond(MolBond bond) {
        this.bond = bond;
    }


    int getBondType() {
        // A group with no bond set counts as singly bonded.
        return bond == null ? MolBond.SINGLE : bond.getType();
    }


    String describe() {
        if (usePrefix || !namesPart) {
            return getPrefix();
        } else {
            return formatSuffix(true);
        }
    }


    /**
     * A bare "amido" becomes "formamido". Other names ending in "amido" that do not start with
     * "carba" get "methan" in front when they begin with a vowel, otherwise "methane".
     */
    private String adjustAmido(String name) {
        if (name == "amido") return "formamido";
        if (!name.endsWith("amido") || name.startsWith("carba")) {
            return name;
        }
        if (Util.isVowel(name.charAt(0))) {
            name = "methan" + name;
        } else {
            name = "methane" + name;
        }
        return name;
    }


    private boolean hasPartOnAnchor() {
        // A part on the anchor, or with no original atom (getLocants gives both Integer.MAX_VALUE),
        // counts; parts labelled on other atoms (N) do not, whether or not locants were computed.
        for (int i = parts.length; --i >= 0;) {
            MolAtom atom = SubmoleculeBuilder.originalAtom(parts[i].sourceAtom);
            if (atom == null || isAnchor(atom)) return true;
        }

        return false;
    }


    /**
     * Without parts or a structure name, only the amido adjustment applies. Locants are computed
     * only when asked for or when an anchor exists, and the amido adjustment is made only if no
     * part sits on the anchor.
     */
    String formatName(String name, boolean addLocants) {
        if (parts == null && getStructureName() == null) {
            return adjustAmido(name);
        }
        StringBuffer buf = new StringBuffer();
        Modifiers m = new Modifiers(this);
        int[] locants = null;
        if (parts != null) {
            locants = (addLocants || hasAnchor()) ? getLocants() : null;
            m.addParts(locants, parts);
            if (!hasPartOnAnchor()) {
               name = adjustAmido(name);
            }
        }
        m.appendStereo(null, null, buf);
        m.appendSubstituentList(null, null, getStructureName(), buf);
        // For example, a list ending in "benzene" loses "ene", giving "benz" + "amido" =
        // "benzamido".
        if (name == "amido" && buf.toString().endsWith("benzene")) {
            buf.delete(buf.length() - 3, buf.length());
        }
        // A name that contains a hyphen is joined to the substituent list with its own hyphen.
        if (name.indexOf('-') != -1) {
            buf.append('-');
        }
        buf.append(name);

        return buf.toString();
    }


    /**
     * Returns true only for a locanted definition that has at least one part whose original atom
     * exists, has no extra label and is not the anchor.
     */
    boolean needsLocants() {
        if (structure == null || parts == null) return false;
        if (!structure.isLocanted()) {
            return false;
        }

        boolean needLocants = false;

        for (int i = parts.length; --i >= 0;) {
            MolAtom atom = SubmoleculeBuilder.originalAtom(parts[i].sourceAtom);
            if (atom == null || atom.getExtraLabel() != null || isAnchor(atom)) {
                continue;
            }
            needLocants = true;
        }

        return needLocants;
    }


    boolean hasAnchor() {
        return anchor != null;
    }


    boolean isAnchor(MolAtom atom) {
        // Compares against the original of the anchor, or of the group's own atom when there is no
        // anchor.
        return atom == SubmoleculeBuilder.originalAtom(anchor == null ? this.atom : anchor);
    }


    /**
     * Gives one entry per part, in the same order as parts. A label of a single space yields the
     * -900 marker, any other label throws an Error, and an unlabelled atom yields Part.atomKey.
     */
    int[] getLocants() {
        if (!needsLocants()) return null;

        int[] locants = new int[parts.length];
        for (int i = parts.length; --i >= 0;) {
            MolAtom atom = SubmoleculeBuilder.originalAtom(
                          parts[i].sourceAtom);
            if (atom != null && !isAnchor(atom)) {
                String label = atom.getExtraLabel();
                if (label == " ") {
                    locants[i] = -900;
                } else if (label != null) {
                    throw new Error(
                        "Locants should assigned to all atoms in the group: "
                        + structure);
                } else {
                    locants[i] = Part.atomKey(atom);
                }
            } else {
                locants[i] = Integer.MAX_VALUE;
            }
        }
        return locants;
    }


    // prefix
    String getPrefix() {
        // an ester names the part on its oxygen as oxy before its acyl prefix (methoxycarbonyl,
        // (cyclohexyloxy)carbonyl), not as the ester's alkyl word ("methyl carboxy")
        if (structure != null && structure.getKind() == GroupDictionary.ESTER && parts != null && parts.length == 1) {
            Ether oxy = new EtherSubstituent(null, parts[0].sourceAtom, parts[0]);
            parts[0].parent = this; // setOperand made the ether its parent
            return (oxy.requiresBrackets() ? Util.wrapInBrackets(oxy.getName()) : oxy.getName()) + getRawPrefix();
        }
        // Passes addLocants as false, but formatName still adds locants when an anchor exists.
        return formatName(getRawPrefix(), false);
    }


    String getRawPrefix() {
        if (prefix != null) return prefix;
        throw new Error("Group " + structure + " cannot be expressed as a prefix");
    }


    // suffix
    String getSuffix() {
        return formatSuffix(false);
    }


    /**
     * Throws unless the definition has a suffix or this is a radical being formatted with its full
     * name. The short form returns the raw prefix when usePrefix is set, otherwise the plain
     * suffix.
     */
    String formatSuffix(boolean formattingWithFullName) {
        if (structure.suffix == null && !(formattingWithFullName && isRadical())) {
            throw new Error("Group " + structure + " cannot be a suffix");
        }
        if (formattingWithFullName) {
            return formatName(getSuffixBase(), formattingWithFullName);
        } else {
            return usePrefix ? getRawPrefix()
                    : structure.suffix;
        }
    }


    String getSuffixBase() {
        // Radical groups use their prefix as the base. Three attached-suffix forms map to
        // standalone names, for example "carboxamide" to "formamide".
        String base = isRadical() ? prefix : structure.suffix;
        if (base == "carboxamide") {
            return "formamide";
        } else if (base == "carboximidamide") {
            return "methanimidamide";
        } else if (base == "carboxylate") {
            return "formate";
        }
        return base;
    }


    // characteristic groups
    boolean isHydroxy() {
        return structure != null && structure.prefix == "hydroxy";
    }


    boolean isKetone() {
        return structure.suffix == "one";
    }


    boolean isKetoneOnOtherElement() {
        if (!isKetone() || sourceAtom == null) return false;
        // True for a ketone whose source atom lies outside periodic columns 14 to 16, for example
        // column 13.
        int col = PeriodicSystem.getColumn(sourceAtom.getAtno());
        return col < 14 || col > 16;
    }
    
    boolean hasSpecialClass() {
        return structure != null && structure.getClassId() == GroupDictionary.ESTER;
    }
    
    void enableOverride() {
        overrideOrder = 1;
    }
    
    void disableOverride() {
        overrideOrder = -1;
    }

    /**
     * Such ketones always report -1, before any override. Otherwise an enabled override reports 1,
     * and without one the definition's order is used.
     */
    int getOrder() {
        if (isKetoneOnOtherElement()) return -1;
        if (overrideOrder != -1) return overrideOrder;
        return structure.order;
    }


    int getSortKey() {
        // Groups whose definition has no suffix sort after all others; the rest sort by order.
        if (structure != null && structure.suffix == null) {
            return Integer.MAX_VALUE;
        }

        return getOrder();
    }


    /**
     * Enclosure is skipped for an eliding group with one ambiguous part and for an amido group
     * with one part; any other group with parts is enclosed.
     */
    boolean requiresBrackets() {
        if (structure != null && structure.alwaysLocanted) return true;
        if (parts == null) return false;

        if (structure == null) {
            return true;
        }
        if (structure.elidesPrefix && parts.length == 1 &&
            parts[0].isAmbiguous()) {
            return false;
        }
        if (isAmido() && parts.length == 1) {
            return false;
        }
        
        return true;
    }


    boolean isAmido() {
        return prefix != null && prefix.endsWith("amido");
    }

    
    /**
     * Null or empty input is ignored. Eliding groups give every SimplePart an empty suffix name.
     * Amido groups clear the suffix name of non-nitrogen parts (atno 7 is nitrogen), except senior
     * parts, which get an empty one.
     */
    void appendParts(Part[] parts) {
        if (parts == null || parts.length == 0) return;
        super.appendParts(parts);

        if (this.structure != null &&
            (this.structure.elidesPrefix || isAmido())) {
            for (int i = parts.length; --i >= 0;) {
                if (!(parts[i] instanceof SimplePart)) continue;

                SimplePart part = (SimplePart) parts[i];
                if (this.structure.elidesPrefix) {
                    part.modifiers.setSuffixName("");

                } else if (part.sourceAtom.getAtno() != Chem.N) {
                    if (!part.isSeniorPart()) {
                        part.modifiers.clearSuffixName();
                    } else {
                        part.modifiers.setSuffixName("");
                    }
                }
            }
        }
        mergeParts();

    }

    
    /**
     * attaches parts whose source atom is the atom of another part
     * to that part and removes them from the list.
     */
    private void mergeParts() {
        // A part whose source atom maps to another part's atom is attached to that part, at the
        // index of that atom in its original molecule, and its slot is set to null.
        int count = 0;
        for (int i = parts.length; --i >= 0;) {
            for (int j = parts.length; --j >= 0;) {
                if (i == j) continue;
                Part part1 = parts[i];
                Part part2 = parts[j];
                if (part1 != null && part2 != null) {
                    MolAtom originalAtom1 = SubmoleculeBuilder.originalAtom(
                        part1.sourceAtom);
                    MolAtom originalAtom2 = SubmoleculeBuilder.originalAtom(part2.atom);
                    if (originalAtom1 == originalAtom2) {
                        part2.attach(part1, part2.originalMolecule.indexOf(
                            part2.atom));
                        parts[i] = null;
                        count++;
                    }
                }
            }
        }
        
        if (count > 0) {
            // The surviving parts are copied from the last index down. For example, parts [A, B,
            // C] with B merged become [C, A], so the order is reversed.
            Part[] newParts = new Part[parts.length - count]; 
            int idx = 0;
            for (int i = parts.length; --i >= 0; ) {
                if (parts[i] != null) newParts[idx++] = parts[i];
            }
            parts = newParts;
        }
        
    }

    void collectParts(ArrayList subParts) {
        if (parts == null) return;
        for (int i = parts.length; --i >= 0;) {
            // Each part adds its own subparts to the shared list, visiting parts from last to
            // first.
            parts[i].collectParts(subParts);
        }
    }


    /**
     * Checks the group's atom by its original, then extraAtoms by direct identity, then nested
     * parts, and finally the superclass lookup.
     */
    Part lookupAtomPart(MolAtom atom) {
        if (structure != null && structure.firstAtomShared && structure.bracketed
            && atom == SubmoleculeBuilder.originalAtom(this.atom)) {
            // the carbon of a ketone is a chain atom: the chain holds the parts bonded to it
            return null;
        }
        if (atom == SubmoleculeBuilder.originalAtom(this.atom)) {
            return this;
        }
        if (extraAtoms != null) {
            for (int i = extraAtoms.length; --i >= 0; ) {
                if (atom == extraAtoms[i]) return this;
            }
        }
        if (parts != null) {
            for (int i = parts.length; --i >= 0;) {
                Part p = parts[i].lookupAtomPart(atom);
                if (p != null) {
                    return p;
                }
            }
        }
        return super.lookupAtomPart(atom);
    }


    int getBondModifier() {
        // Returns 0 when no bond is set; otherwise the value comes from Modifiers.getStereoBits.
        if (bond == null) return 0;
        return Modifiers.getStereoBits(bond);
    }


    String getStructureName() {
        if (structure == null) return null;
        return structure.getStructureName();
    }


    int getPriority() {
        // A missing definition gives 0, the part's own priority.
        return structure == null ? 0 : structure.getPriority();
    }

}
