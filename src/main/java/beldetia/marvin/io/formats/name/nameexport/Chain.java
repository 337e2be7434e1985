/*
 * Builds and names an acyclic chain part of a substituent name. The static factories first try to
 * collapse a one-carbon chain with a single substituent into a carbo suffix, or a simple nitrogen
 * into a SimpleGroup, and only otherwise construct a Chain. The constructor copies the atoms into
 * a new linear molecule, sets the terminal suffix and substituent locants, and may drop an end
 * carbon that a carbon-bearing group takes over. The naming methods then read order, modifiers and
 * atoms. computeName2 rewrites finished names into retained forms and sets includesCarbon, which
 * isSpecial reads.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Chain extends SimplePart {

    /**
     * Indexes into originalMolecule's atoms in chain order. The constructor starts it as the
     * identity and may cut one end, so its length, not atoms.length, is the chain size used for
     * naming.
     */
    int[] order;
    Part[] parts;

    /**
     * Molecule the atoms came from; locants and subIndexForAtom are indexed by its atom indexes.
     */
    Molecule molecule;
    int[] locants;
    MolAtom[] atoms;
    /**
     * Bond between the source atom and its neighbour, or null when the chain has no terminal bond.
     */
    MolBond bond;

    /**
     * Latched by buildName once a single-atom chain is named with a yl ending, so later calls keep
     * that ending.
     */
    private boolean ylApplied = false;
    /** set when the name became a retained prefix that holds the chain's ring (benzyl) */
    boolean includesCarbon;
    /**
     * Same values as locants, but stored per position in atoms rather than per molecule atom
     * index.
     */
    int[] atomLocants;

    /**
     * Returns the collapsed suffix or group when createSuffixOrGroup yields one, and otherwise a
     * new Chain. The part counts as a parent when bond or sourceAtom is null. In both cases
     * atomParts is set to the shared subParts map.
     */
    static Part create(Molecule originalMolecule, HashMap subParts,
                       int[] locants, MolAtom sourceAtom, MolBond bond, MolAtom[] atoms, Part[] subs,
                       int[] subIndexForAtom) {
        Part part = createSuffixOrGroup(originalMolecule, subParts, atoms, subs, bond, bond == null || sourceAtom == null);
        if (part == null) {
            part = new Chain(originalMolecule, locants, subParts, sourceAtom, bond, atoms, subs, subIndexForAtom, false);
        }
        part.atomParts = subParts;
        return part;
    }

    /**
     * atom2 is the chain atom that gets the suffix, and atom1 is its neighbour across the bond. A
     * null atom1 marks the parent. A collapsed part takes atom1 as its sourceAtom; otherwise both
     * atoms and the cut flag go to the private constructor.
     */
    static Part createWithAtoms(Molecule originalMolecule, HashMap subParts,
                                int[] locants, MolAtom atom1, MolAtom atom2, MolAtom[] atoms, Part[] subs, boolean cut) {
        MolBond bond = atom2 == null ? null : (MolBond)atom2.getEdgeTo(atom1);
        Part part = createSuffixOrGroup(originalMolecule, subParts, atoms, subs, bond, atom1 == null);
        if (part != null) {
            part.sourceAtom = atom1;
        } else
            part = new Chain(originalMolecule, locants, subParts, atom1, atom2, atoms, subs, cut);
        part.atomParts = subParts;
        return part;
    }

    /**
     * A non-parent single carbon with exactly one substituent becomes a Suffix. A substituent
     * whose stem is one gives carbonyl, and a C=X stem gives its carbo name unless the substituent
     * is special; for example, thione gives carbothioyl. A chain accepted by
     * Acyclic.isSimpleNitrogen becomes a SimpleGroup that takes the substituents. Each new part is
     * stored in subParts under the original atom. A null result means a Chain must be built.
     */
    static Part createSuffixOrGroup(Molecule originalMolecule, HashMap subParts,
                                    MolAtom[] atoms, Part[] subs, MolBond bond, boolean isParent) {
        if (atoms.length == 1 && atoms[0].getAtno() == Chem.C && subs != null && subs.length == 1 && ! isParent) {
            Part sub = subs[0];
            String stem = null;
            // An Error thrown while naming the substituent leaves stem null, so the carbon case is
            // skipped and only the nitrogen test remains.
            try {
                stem = sub instanceof CharacteristicGroup ? ((CharacteristicGroup) sub).getSuffix() : sub.getName();
            }
            catch (Error e) {
            }
            if (stem != null) {
                if (stem.equals("one")) {
                    Suffix suffix = new Suffix(originalMolecule, atoms[0], "carbonyl");
                    subParts.put(SubmoleculeBuilder.originalAtom(atoms[0]), suffix);
                    return suffix;
                }
                else if ((stem = toCarboName(stem)) != null)
                    if (!sub.isSpecial()) {
                        Suffix suffix = new Suffix(originalMolecule, atoms[0], stem);
                        // The carbonyl suffix above is keyed by the carbon, while this one is
                        // keyed by the substituent's own atom.
                        subParts.put(SubmoleculeBuilder.originalAtom(((CharacteristicGroup) sub).atom), suffix);
                        return suffix;
                    }
            }
        }
        if (Acyclic.isSimpleNitrogen(atoms)) {
            CharacteristicGroup group = new SimpleGroup(bond, atoms[0]);
            group.originalMolecule = originalMolecule;
            if (isParent) group.markAsParent();
            subParts.put(SubmoleculeBuilder.originalAtom(atoms[0]), group);
            group.appendParts(subs);
            return group;
        }
        return null;
    }

    private static String toCarboName(String stem) {
        // Maps a C=X suffix to the name of the one-carbon group carrying it
        if (stem == "thione")
            return "carbothioyl";
        else if (stem == "selone")
            return "carboselenoyl";
        else if (stem == "tellone")
            return "carbotelluroyl";
        else if (stem == "imine")
            return "carboximidoyl";
        else if (stem == "hydrazinylidene")
            return "carbohydrazonoyl";
        else
            return null;
    }

    /**
     * For a molecule that holds only the chain atoms, order is found by walking its bonds.
     */
    Chain(Molecule m) {
        super(m);
        order = computeChainOrder();
    }

    private Chain(Molecule originalMolecule, int[] locants, HashMap subParts,
                  MolAtom atom1, MolAtom atom2, MolAtom[] atoms, Part[] subs, boolean cut) {
        this(originalMolecule, locants, subParts, atom2, atom1 == null ? null : (MolBond)atom1.getEdgeTo(atom2),
                atoms, subs, null, cut);
        this.sourceAtom = atom1;
    }

    private Chain(Molecule molecule, int[] locants, HashMap subParts,
                  MolAtom sourceAtom, MolBond bond, MolAtom[] atoms, Part[] subs, int[] subIndexForAtom,
                  boolean cut) {
        // The superclass gets a fresh linear copy of the atoms, not molecule itself.
        super(copyAtoms(atoms, molecule, locants));
        this.atomParts = subParts;
        if (locants != null) {
            this.locants = locants;
            atomLocants = new int[atoms.length];
            for (int i = 0; i < atoms.length; i++) {
                atomLocants[i] = this.locants[molecule.indexOf(atoms[i])];
            }
        }
        this.molecule = molecule;
        this.atoms = atoms;
        // The identity order; the trimming below may shorten it.
        this.order = new int[atoms.length];
        for (int i = atoms.length; --i >= 0;)
            order[i] = i;
        this.parts = subs;
        this.bond = bond;
        if (sourceAtom != null) {
            String stem = null;
            // A terminal bond picks the suffix by its bond type. Without one, the source atom's
            // free valence picks it: standard valence minus used valence plus charge. For example,
            // a carbon with valence 3 and charge 0 gives 4 - 3 = 1. Values outside 0 to 3 leave
            // stem null.
            if (bond != null) {
                modifiers.setTerminalBond(bond, ! cut);
                stem = Chem.suffixes[bond.getType()];
            }
            else {
                int freeValence = Chem.standardValence(sourceAtom.getAtno()) -
                        sourceAtom.getValence() + sourceAtom.getCharge();
                if (0 <= freeValence && freeValence <= 3)
                    stem = Chem.suffixes[freeValence];
            }
            // The suffix goes at the source atom's position, found by identity in atoms.
            int index = Util.indexOfIdentity(sourceAtom, this.atoms);
            modifiers.setSuffix(index, stem);
        }
        if (subs != null) {
            IntVector subLocants = new IntVector();
            subLocants.setSize(subs.length);
            // Each entry is the index in atoms of that substituent's source atom.
            for (int i = subs.length; --i >= 0;) {
                int j = Util.indexOfIdentity(subs[i].sourceAtom, this.atoms);
                // The atom is taken from subIndexForAtom instead, and a found index j is stored as
                // -1 - j; for example, 2 becomes -3.
                if (j == -1) {
                    // Not in this chain: use the mapped atom, stored as a negative locant
                    int sourceIndex = molecule.indexOf(subs[i].sourceAtom);
                    j = Util.indexOfIdentity(molecule.getAtom(subIndexForAtom[sourceIndex]), this.atoms);
                    if (j != -1)
                        j = -1 - j;
                }
                subLocants.set(i, j);
            }
            ArrayList subList = new ArrayList(Arrays.asList(subs));
            // assignLocants may reorder subList, so subs is rebuilt from it before the trimming
            // loop and addParts use it.
            modifiers.assignLocants(molecule, subLocants, subList);
            subs = (Part[])subList.toArray(new Part[subList.size()]);
            // start and end bound the part of order that stays in the chain. Example: in a
            // three-carbon chain, a qualifying carbon-bearing group on atoms[2] gives end = 2. Its
            // source atom moves to atoms[1], its locant becomes 1, and order shrinks to {0, 1}.
            int start = 0;
            int end = atoms.length;
            for (int i = subs.length; --i >= 0;) {
                Part sub = subs[i];
                if (sub != null && sub instanceof CharacteristicGroup) {
                    CharacteristicGroup group = (CharacteristicGroup)sub;
                    // a principal group keeps its carbon only as -oic acid (one or two groups); with more the
                    // suffix is carboxylic acid and the carbon leaves the chain, as a prefix's carbon does
                    if (group.includesCarbon && group.sourceAtom.getAtno() == Chem.C
                            && (!modifiers.isPrincipal(group) || modifiers.principalCount > 2)) {
                        // A non-principal formyl keeps its carbon in the chain and is renamed oxo
                        // instead.
                        if ((group.prefix == "formyl") && !modifiers.isPrincipal(group)) {
                            group.prefix = "oxo";
                            continue;
                        }
                        if (group.sourceAtom == atoms[0]) {
                            start = 1;
                            group.sourceAtom = atoms[1];
                            group.includesCarbon = false;
                            subLocants.set(i, Util.indexOfIdentity(group.sourceAtom, this.atoms));
                        }
                        else if (group.sourceAtom == atoms[atoms.length - 1]) {
                            end = atoms.length - 1;
                            group.sourceAtom = atoms[end - 1];
                            group.includesCarbon = false;
                            subLocants.set(i, Util.indexOfIdentity(group.sourceAtom, this.atoms));
                        }
                    }
                }
            }
            if (start != 0 || end != atoms.length) {
                int len = end - start;
                int[] order2 = new int[len];
                System.arraycopy(order, start, order2, 0, len);
                order = order2;
                // A chain cut down to one atom needs no locants, so addParts gets null.
                if (len == 1)
                    subLocants = null;
            }
            modifiers.addParts(subLocants == null ? null : subLocants.toArray(), subs);
        }
        // Rebinds sourceAtom and every entry of atoms to originalMolecule's atom at the same
        // index, writing into the caller's array. This must follow the locant work, which looked
        // atoms up by identity among the caller's atoms.
        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = originalMolecule.getAtom(i);
            if (sourceAtom == atoms[i])
                sourceAtom = atom;
            atoms[i] = atom;
        }
        addHydridoPrefixes();
        this.atom = sourceAtom;
    }

    int atomCount() {
        return order.length;
    }

    /**
     * Only a one-atom chain whose element is in periodic columns 3 to 12 qualifies.
     */
    private MolAtom singleMetalAtom() {
        if (order.length != 1)
            return null;
        MolAtom atom = originalMolecule.getAtom(0);
        int group = beldetia.struc.PeriodicSystem.getColumn(atom.getAtno());
        if (3 <= group && group <= 12)
            return atom;
        else
            return null;
    }

    /**
     * Adds one hydrido prefix per hydrogen of a single metal atom; for that atom getPrefixCount
     * reports 0.
     */
    private void addHydridoPrefixes() {
        MolAtom atom = singleMetalAtom();
        if (atom == null)
            return;
        int hydrogens = Chem.totalHydrogenCount(SubmoleculeBuilder.originalAtom(atom));
        for (int i = hydrogens; --i >= 0;)
            modifiers.addSubstituentName("hydrido");
    }

    int getPrefixCount() {
        if (singleMetalAtom() != null)
            return 0;
        else
            return modifiers.substituents == null ? 0 : modifiers.substituents.size();
    }

    /**
     * Clones each atom and links the clone to its source as both parent and original atom.
     * Consecutive clones are bonded with the flags of the bond between the matching source atoms,
     * so atoms must come in chain order with every adjacent pair bonded.
     */
    static Molecule copyAtoms(MolAtom[] atoms, Molecule originalMolecule, int[] locants) {
        Molecule m = new Molecule();
        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = (MolAtom)atoms[i].clone();
            SubmoleculeBuilder.setParentAtom(atom, atoms[i]);
            SubmoleculeBuilder.setOriginalAtom(atom, atoms[i]);
            m.add(atom);
            if (i > 0) {
                MolBond bond = (MolBond)atoms[i - 1].getEdgeTo(atoms[i]);
                m.add(new MolBond(m.getAtom(i - 1), atom, bond.getFlags()));
            }
        }
        return m;
    }

    /**
     * One atom never needs locants, and three or more always do. Two atoms of different elements
     * also do. For two like atoms, the answer depends on how many modifiers were not generated
     * internally. A yl ending lowers the threshold from two modifiers to one. A carboxy carbon
     * pair needs none unless Options.strictLocants is set.
     */
    boolean needsLocants() {
        if (order.length == 1)
            return false;
        else if (order.length > 2)
            return true;
        else if (atoms[0].getAtno() != atoms[1].getAtno())
            return true;
        else if (Options.strictLocants || !isCarboxyCarbonPair()) {
            int dbCount = modifiers.getTotalCount() - modifiers.generatedCount;
            String function = modifiers.getSuffixName();
            boolean yl = (function != null) && function.startsWith("yl");
            // With two modifiers and no hydrogen on either atom, both atoms are fully substituted,
            // so locants add nothing.
            if (dbCount == 2 && !yl && (Chem.totalHydrogenCount(SubmoleculeBuilder.originalAtom(atoms[0])) == 0)
                    && (Chem.totalHydrogenCount(SubmoleculeBuilder.originalAtom(atoms[1])) == 0))
                return false;
            else
                return (dbCount >= (yl ? 1 : 2));
        }
        else
            return false;
    }

    /**
     * Walks from atom 0 along unvisited neighbours to one end, then from atom 0 the other way.
     * Example: a path 1-0-2 first yields {0, 2}, which is moved to the tail as {?, 0, 2}. The
     * backward walk then fills slot 0 with 1, giving {1, 0, 2}. It throws Error("Not a chain")
     * when a walk stalls or atoms remain unvisited.
     */
    int[] computeChainOrder() {
        int len = originalMolecule.getAtomCount();
        int[] order = new int[len];
        if (len == 1)
            return order;
        boolean[] done = new boolean[len];
        int curPos = 0;
        MolAtom curAtom = originalMolecule.getAtom(curPos);
        MolAtom firstAtom = curAtom;
        int atomCount = 0;
        order[atomCount++] = curPos;
        done[curPos] = true;
        MolAtom prevAtom = curAtom;
        for (;;) {
            // Atom 0 always takes one step, even when it is an end; after that, the walk stops at
            // an atom with at most one bond.
            if (atomCount != 1 && curAtom.getBondCount() <= 1)
                break;
            for (int i = curAtom.getBondCount(); --i >= 0;) {
                MolAtom ligand = (MolAtom)curAtom.getLigand(i);
                int position = originalMolecule.indexOf(ligand);
                if (! done[position]) {
                    curAtom = ligand;
                    done[position] = true;
                    order[atomCount++] = position;
                    break;
                }
            }
            // No unvisited neighbour was found, which happens when the walk runs into a ring.
            if (curAtom == prevAtom)
                throw new Error("Not a chain");
            prevAtom = curAtom;
        }
        // The forward part moves to the tail, so the backward walk can fill the slots before it.
        System.arraycopy(order, 0, order, originalMolecule.getAtomCount() - atomCount, atomCount);
        int chainPos = originalMolecule.getAtomCount() - atomCount;
        // Walk from the first atom in the other direction
        curAtom = prevAtom = firstAtom;
        while (curAtom.getBondCount() > 1) {
            for (int i = curAtom.getBondCount(); --i >= 0;) {
                MolAtom lig = (MolAtom)curAtom.getLigand(i);
                int position = originalMolecule.indexOf(lig);
                if (! done[position]) {
                    curAtom = lig;
                    done[position] = true;
                    order[--chainPos] = position;
                    break;
                }
            }
            if (prevAtom == curAtom)
                throw new Error("Not a chain");
            prevAtom = curAtom;
        }
        if (chainPos != 0)
            throw new Error("Not a chain");
        return order;
    }

    /**
     * Gives two numberings by molecule atom index, one from each end. Example: order {1, 0, 2}
     * gives table1 = {2, 1, 3} and table2 = {2, 3, 1}.
     */
    int[][][] getLocants() {
        int size = molecule.getAtomCount();
        int[] table1 = new int[size];
        int[] table2 = new int[size];
        for (int i = order.length; --i >= 0;) {
            table1[order[i]] = i + 1;
            table2[order[i]] = order.length - i;
        }
        return new int[][][] { { null, table1 }, { null, table2 } };
    }

    boolean isTrivial() {
        if (order.length == 1)
            return true;
        if (isDiNitrogenChain())
            return true;
        return false;
    }

    boolean isDinitrogen() {
        if (isDiNitrogenChain())
            return true;
        return false;
    }

    boolean isFused() {
        return order != null && isTrivial();
    }

    boolean isPrefixed() {
        return atoms != null && isDinitrogen();
    }

    boolean isSpecial() {
        // a retained prefix such as benzyl is a simple prefix, not a compound one
        return !includesCarbon && super.isSpecial();
    }

    /**
     * Two nitrogens are named by bond order, checked in this sequence: no multiple bond gives
     * hydrazine, then double gives diazene, then triple gives diazyne. A single atom is named as a
     * mononuclear hydride. Otherwise the alkane stem for the chain length is used, or an empty
     * string when yl was applied.
     */
    String buildName(int[] order, int[] inverseOrder, boolean isFunctional, boolean ylWasApplied) {
        if (isHydrazine())
            return "hydrazine";
        if (isDiazene())
            return "diazene";
        if (isDiazyne())
            return "diazyne";
        if (this.order.length == 1) {
            MolAtom atom = originalMolecule.getAtom(this.order[0]);
            boolean yl = false;
            if (modifiers.getSuffixName() == "yl" || ylApplied) {
                yl = true;
                ylApplied = true;
            }
            return MonoNuclear.nameHydride(atom, modifiers, yl, true, false);
        }
        return ylWasApplied ? "" : Chem.alkaneName(this.order.length);
    }

    /**
     * Pairs of (ending, replacement) at even and odd indexes.
     */
    static final String[] suffixPairs = { "silanyl", "silyl", "silanylium", "silylium",
            "germanyl", "germyl", "plumbanyl", "plumbyl", "stannanyl", "stannyl" };

    String computeName2() {
        String name = super.computeName2();
        if (order.length == 1) {
            // Only single-atom names are rewritten, and the first matching ending wins.
            for (int i = 0; i < suffixPairs.length; i += 2) {
                String origSuffix = suffixPairs[i];
                if (name.endsWith(origSuffix)) {
                    return name.substring(0, name.length() - origSuffix.length()) + suffixPairs[i + 1];
                }
            }
        }
        if (name.equals("ethanedial"))
            return "oxaldehyde";
        if (name.equals("2-methylpropan-2-yl"))
            return "tert-butyl";
        if (Options.traditionalGroups && name.equals("propan-2-yl"))
            return "isopropyl";
        // Sets includesCarbon, so isSpecial treats benzyl as a simple prefix.
        if (name.equals("phenylmethyl")) {
            includesCarbon = true;
            return "benzyl";
        }
        // Keeps the bracketed prefix text and swaps only the ending; includesCarbon stays unset
        // here.
        if (name.endsWith(")phenylmethyl"))
            return name.substring(0, name.length() - "phenylmethyl".length()) + "benzyl";
        return name;
    }

    boolean isSingleCarbon() {
        return atoms.length == 1 && atoms[0].getAtno() == Chem.C;
    }

    /**
     * True only for two carbons whose single substituent is a CharacteristicGroup with prefix
     * carboxy.
     */
    boolean isCarboxyCarbonPair() {
        if (atoms.length != 2)
            return false;
        else if (atoms[0].getAtno() == Chem.C && atoms[1].getAtno() == Chem.C) {
            if (modifiers.substituents == null || modifiers.substituents.size() != 1)
                return false;
            Part prefix = modifiers.getSubstituent(0).part;
            return prefix instanceof CharacteristicGroup && "carboxy".equals(((CharacteristicGroup)prefix).prefix);
        }
        else
            return false;
    }

    boolean isAminoAcidResidue() {
        return atoms.length == 1 && AminoAcid.isAminoAcid(atoms[0]);
    }

    boolean isDiNitrogenChain() {
        return atoms.length == 2 && atoms[0].getAtno() == Chem.N && atoms[1].getAtno() == Chem.N;
    }

    /**
     * Holds for two nitrogens with no double- or triple-bond modifiers.
     */
    boolean isHydrazine() {
        return isDiNitrogenChain() && modifiers.doubleBondAtoms.size() == 0 && modifiers.tripleBondAtoms.size() == 0;
    }

    boolean isDiazene() {
        return isDiNitrogenChain() && modifiers.doubleBondAtoms.size() > 0;
    }

    boolean isDiazyne() {
        return isDiNitrogenChain() && modifiers.tripleBondAtoms.size() > 0;
    }
}
