/*
 * Base for parts built from a submolecule. The molecule-and-indices constructor runs saturation
 * analysis and records chirality and ionic suffixes in the part's Modifiers. describe later turns
 * the locant alternatives into a name through resolveLocants. That method chains the vector hook,
 * HeteroAnalyser's best-numbering choice, the modifier hook and, on request, the modifiers' own
 * selection. Substituent parts added through attach live in modifiers.substituents, and
 * collectParts and lookupAtomPart recurse through them.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class for all cyclic and acyclic parts.
 */
abstract class SimplePart extends Part {
    /**
     * Field initializers run before any constructor body, so modifiers already exists when the
     * constructor calls analyseSaturation and addChemicalModifiers.
     */
    Modifiers modifiers = new Modifiers(this);
    int[] indices;
    boolean suppressed = false;

    SimplePart(final Molecule molecule) {
        this(molecule, null);
    }

    SimplePart(MolAtom atom) {
        super(atom);
    }

    SimplePart(final Molecule molecule, int[] indices) {
        super(molecule);
        this.indices = indices;
        // Overrides of these calls in subclasses run before the subclass's own fields are
        // assigned.
        analyseSaturation();
        addChemicalModifiers(molecule, modifiers);
    }

    int radicalRank() {
        // The inherited rank is kept unless it is Integer.MAX_VALUE; otherwise a suffix ending in
        // ide ranks 4 and one ending in ium ranks 6, the same anion and cation classes used in
        // SimpleGroup.getChargeSortKey.
        int rank = super.radicalRank();
        if (rank != Integer.MAX_VALUE) return rank;
        if (hasModifierSuffix("ide")) return 4;
        if (hasModifierSuffix("ium")) return 6;
        return Integer.MAX_VALUE;
    }

    private boolean hasModifierSuffix(final String ending) {
        if (modifiers.suffixes.isEmpty()) return false;
        for (Iterator it = modifiers.suffixes.iterator(); it.hasNext();) {
            Modifiers.Suffix suffix = (Modifiers.Suffix)it.next();
            if (suffix.text.endsWith(ending)) return true;
        }
        return false;
    }

    void addRadicals(MolAtom radical, int ignoredRadicals) {
        // Ignored radicals are added to the original atom's own count (the copy in this part also
        // lacks its bonds to other parts). With a total of zero nothing changes; otherwise the atom
        // becomes this part's atom and gets the suffix Chem.getSuffix gives for that count, at its
        // index in originalMolecule.
        int count = Chem.radicalCount(SubmoleculeBuilder.originalAtom(radical), true) + ignoredRadicals;
        if (count == 0) return;
        atom = radical;
        String suffix = Chem.getSuffix(count);
        int index = originalMolecule.indexOf(radical);
        modifiers.setSuffix(index, suffix);
    }

    abstract int[][][] getLocants();

    /**
     * Identity hooks in this base class; resolveLocants calls both, so subclasses can narrow the
     * numberings.
     */
    int[][][] applyLocantsWithVector(int[][][] numbering, IntVector locantVector, boolean elide) {
        return numbering;
    }

    int[][][] applyModifiers(int[][][] numbering, Modifiers modifiers) {
        return numbering;
    }

    String buildNameWithFlags(int[] locants, int[] locants2, boolean elide, boolean radicalCompositeName, boolean unused) {
        return buildName(locants, locants2, elide, radicalCompositeName);
    }

    abstract String buildName(int[] numbering, int[] locants, boolean elide, boolean radicalCompositeName);

    void appendName(int[] numbering, int[] locants, boolean elide, boolean sorted, boolean useFundamentalName, StringBuffer buf) {
    }

    boolean isRingSystem() {
        return false;
    }

    boolean isFused() {
        return isRingSystem();
    }

    boolean isSpiro() {
        return false;
    }

    boolean allowsElision() {
        return true;
    }

    boolean isStandardized() {
        return false;
    }

    boolean matchesHeteroAtoms(HeteroAnalyser.HeteroAtom[] atoms) {
        return false;
    }

    /**
     * Full locant resolution phase. Calls all modifiers.
     */
    int[][][] resolveLocants(int[][][] alternatives, boolean forModifiers) {
        alternatives = applyLocantsWithVector(alternatives, null, false);
        // HeteroAnalyser picks the best numbering around the radical atom, or with null when the
        // part is not a radical, before applyModifiers sees the result.
        alternatives = applyModifiers(HeteroAnalyser.selectBestNumberingAt(originalMolecule, isRadical() ? atom : null, alternatives), modifiers);
        if (forModifiers) {
            alternatives = modifiers.selectBestNumberings(alternatives);
        }
        return alternatives;
    }

    int[][][] getNumbering() {
        return resolveLocants(getLocants(), false);
    }

    String describe() {
        int[][][] numbering = resolveLocants(getLocants(), true);
        int[] locants = null;
        int[] order = null;

        if (numbering.length != 0) {
            // When several numberings remain, one is chosen with Util.randomInt, so the exact
            // numbering used can vary between calls; with none, locants and order stay null.
            int[][] pair = numbering[Util.randomInt(numbering.length)];
            locants = pair[0];
            order = pair[1];
        }

        boolean someHeteroAtomPresent = HeteroAnalyser.hasNonCarbon(originalMolecule);

        HeteroAnalyser hetero = new HeteroAnalyser(this);
        String name = hetero.buildHeteroName(locants, order);
        // The part's own name is appended only when HeteroAnalyser has not already named the whole
        // part by a rule.
        if (!hetero.namedByRule) {
            name = name + buildName(locants, order, allowsElision(), false);
        }

        if (!modifiers.isUnmodified() || isFusedPart()) {
            StringBuffer buf = new StringBuffer(name.length() + 20);

            // If the modifiers produce a complete name in the prefix step, it is returned as is.
            if (modifiers.appendPrefix(order, null, buf)) {
                return buf.toString();
            }

            // With unsaturation present, a trailing ane is cut off so the unsaturation ending can
            // follow; for example propane becomes prop.
            if (!modifiers.isSaturated() && name.endsWith("ane")) {
                name = name.substring(0, name.length() - 3);
            }

            if (isFusedPart()) {
                String suffixName = modifiers.getSuffixName();
                // Suffix names are compared with ==, so this relies on them being interned
                // literals. For fused parts, ol is dropped and amine becomes amide, except for the
                // two named acids, which are renamed and lose the suffix. A yl or missing suffix
                // takes the ligand name from AminoAcid.getLinkedSubstituentName.
                if (suffixName == "ol") {
                    modifiers.setSuffixName(null);
                } else if (suffixName == "amine") {
                    // isoxxxine series
                    if (name.equals("aspartic acid")) {
                        name = "isoasparagine";
                        modifiers.setSuffixName(null);
                    } else if (name.equals("glutamic acid")) {
                        name = "isoglutamine";
                        modifiers.setSuffixName(null);
                    } else {
                        modifiers.setSuffixName("amide");
                    }
                } else if (suffixName == "yl" || suffixName == null) {
                    name = AminoAcid.getLinkedSubstituentName(originalMolecule.getAtom(0), sourceAtom);
                    modifiers.setSuffixName(null);
                }
            }

            // A hyphen separates the prefixes from a name that starts with a non-letter or has a
            // hyphen as its second character.
            if (buf.length() > 0 && (!Character.isLetter(name.charAt(0)) || name.charAt(1) == '-')) {
                Util.appendHyphen(buf);
            }
            buf.append(name);
            modifiers.appendUnsaturation(order, null, false, someHeteroAtomPresent, buf);

            return buf.toString();
        } else {
            return name;
        }
    }

    boolean isSpecial() {
        // False when suppressed, or for a fused part with at most one modifier; otherwise true
        // whenever a substituent list exists, even an empty one.
        if (suppressed) return false;
        if (isFusedPart() && modifiers.getTotalCount() <= 1) return false;
        return modifiers.substituents != null;
    }

    void attach(Part child, int position) {
        modifiers.addSubstituentPart(position, child);
    }

    void collectParts(ArrayList array) {
        // Adds nothing itself; it only forwards the array to each substituent's part.
        if ((modifiers == null) || (modifiers.substituents == null)) {
            return;
        }
        for (Iterator it = modifiers.substituents.iterator(); it.hasNext();) {
            Substituent substituent = (Substituent)it.next();
            substituent.part.collectParts(array);
        }
    }

    Part lookupAtomPart(MolAtom molAtom) {
        // Substituents are searched first, in list order, and the first non-null result wins; only
        // then is the inherited lookup used.
        if (modifiers.substituents != null) {
            for (Iterator it = modifiers.substituents.iterator(); it.hasNext();) {
                Substituent substituent = (Substituent)it.next();
                Part subresult = substituent.part.lookupAtomPart(molAtom);
                if (subresult != null) {
                    return subresult;
                }
            }
        }
        return super.lookupAtomPart(molAtom);
    }

    void analyseSaturation() {
        SaturationAnalyser.analyseSaturation(this, modifiers);
    }

    /**
     * Adds the chirality and ionic suffix modifiers of each atom.
     */
    static void addChemicalModifiers(Molecule structure, Modifiers modifiers) {
        for (int i = structure.getAtomCount(); --i >= 0;) {
            // Each atom is mapped back to the global molecule, and atoms not found there (index
            // -1) get neither chirality nor charge suffixes. Only chirality values 128 and 256 are
            // recorded as chiral centers.
            MolAtom atom = SubmoleculeBuilder.originalAtom(structure.getAtom(i));
            int globalIndex = SubmoleculeBuilder.globalMolecule.indexOf(atom);
            if (globalIndex == -1) continue;
            int chirality = SubmoleculeBuilder.globalMolecule.getChirality(globalIndex);
            if (chirality == 128 || chirality == 256) {
                modifiers.addChiralCenter(i, chirality);
            }
            int charge = atom.getCharge();
            String suffix = Chem.ionSuffix(atom, structure.getAtom(i), false, false);
            // A doubly charged atom with the combined suffix gets one ium and one ylium. Other
            // ions get their suffix once per unit of charge, so charge -2 adds it twice.
            if ((suffix == "ium+ylium") && (charge == 2)) {
                modifiers.addSuffix(i, "ium");
                modifiers.addSuffix(i, "ylium");
                continue;
            }
            if (suffix != null) {
                for (int i2 = Math.abs(charge); --i2 >= 0;) {
                    modifiers.addSuffix(i, suffix);
                }
            }
        }
    }

    int getChildCount() {
        // bondCode counts as the child count only while terminalBondFlag is set; otherwise the
        // count is zero.
        return modifiers.terminalBondFlag ? modifiers.bondCode : 0;
    }
}
