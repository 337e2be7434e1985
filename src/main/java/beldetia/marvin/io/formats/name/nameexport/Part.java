/*
 * Part is the base for the pieces of a molecule that get named. It holds the piece's molecule or
 * source atom and caches a name computed by computeName2, which by default calls describe.
 * attachChild turns a child's source atom into a locant and passes it to attach, then clears the
 * cached names from this part up through its parents. Most predicates and ranks return neutral
 * defaults that subclasses override, and ParentFinder reads them when it ranks candidate parents.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

abstract class Part {
    /**
     * The part this part is attached to.
     */
    Part parent;
    protected Molecule originalMolecule;
    int[] atomMarks;
    MolAtom sourceAtom, atom;
    String cachedName;
    String label = null;
    HashMap atomParts;
    /**
     * Sizes atomMarks to the atom count, so mol must be non-null; parts built from an atom instead
     * leave originalMolecule null, so atomIndex, nodeCount and atomAt apply only to molecule-based
     * parts.
     */
    Part(Molecule mol) {
        this.originalMolecule = mol;
        atomMarks = new int[mol.getAtomCount()];
    }
    Part(MolAtom atom) {
        sourceAtom = atom;
    }
    /**
     * Returns the index of the atom in the original molecule.
     * @return the index of atom in the original molecule.
     */
    int atomIndex() {
        return originalMolecule.indexOf(atom);
    }
    int nodeCount() {
        return originalMolecule.getNodeCount();
    }
    MolAtom atomAt(int i) {
        return originalMolecule.getAtom(i);
    }
    int limit() {
        return Integer.MAX_VALUE;
    }
    /**
     * The default limit is Integer.MAX_VALUE, so this is false unless a subclass returns a limit
     * other than 0 or MAX_VALUE.
     */
    boolean hasFiniteLimit() {
        int limit = limit();
        return limit != 0 && limit != Integer.MAX_VALUE;
    }
    abstract String describe();
    /**
     * Both Error and Exception from describe are caught, their stack trace is printed to standard
     * output, and "?" is returned, so printing a part never throws.
     */
    public String toString() {
        try {
            return describe();
        }
        catch (Error x) {
            x.printStackTrace(System.out);
            return "?";
        }
        catch (Exception x) {
            x.printStackTrace(System.out);
            return "?";
        }
    }
    /**
     * Walks up the parent chain so that each ancestor recomputes its name on the next getName
     * call.
     */
    void clearCachedName() {
        cachedName = null;
        if (parent != null) {
            parent.clearCachedName();
        }
    }
    final String getName() {
        if (cachedName == null) {
            cachedName = computeName2();
        }
        return cachedName;
    }
    void setLabel(String label) {
        this.label = label;
    }
    String computeName2() {
        return describe();
    }
    int getValue() {
        return -1;
    }
    int getOrder() {
        return 805306368;
    }
    boolean hasOrder() {
        return getOrder() != Integer.MAX_VALUE;
    }
    int compareRank(Part other) {
        return 0;
    }
    boolean isSpecial() {
        return false;
    }
    /**
     * Tests the cyclomatic number: benzene gives 6 edges - 6 nodes + 1 fragment = 1, so it is
     * terminal, while a three-atom chain gives 2 - 3 + 1 = 0. A part with no molecule is never
     * terminal.
     */
    boolean isTerminal() {
        // a part with a ring: more bonds than a forest of its atoms would have
        return originalMolecule != null
            && originalMolecule.getEdgeCount() - originalMolecule.getNodeCount() + originalMolecule.getFragCount() > 0;
    }
    boolean isHeteroPart() {
        return false;
    }
    boolean isAmbiguous() {
        return false;
    }
    boolean isPlainAtom() {
        return false;
    }
    boolean isFusedPart() {
        return false;
    }
    boolean isMultiplier() {
        return false;
    }
    /**
     * ParentFinder subtracts these ranks, so a radical (1) minus a non-radical (MAX_VALUE) is
     * negative and the radical ranks senior; the difference stays within int range.
     */
    int radicalRank() {
        return isRadical() ? 1 : Integer.MAX_VALUE;
    }
    boolean isRadical() {
        if (atom == null) {
            return false;
        }
        return Chem.isRadical(SubmoleculeBuilder.originalAtom(atom));
    }
    /**
     * The child's sourceAtom must be non-null. A non-empty extra label is parsed as the locant;
     * otherwise the locant is the index of the matching local atom, falling back to atomKey. With
     * neither a label nor a molecule, the locant stays MAX_VALUE.
     */
    void attachChild(Part child) {
        child.parent = this;
        int locant = Integer.MAX_VALUE;
        String xlabel = child.sourceAtom.getExtraLabel();
        if (xlabel == null || xlabel.length() == 0) {
            if (originalMolecule != null) {
                MolAtom atom = SubmoleculeBuilder.localAtom(child.sourceAtom, originalMolecule);
                if (atom != null) {
                    locant = originalMolecule.indexOf(atom);
                }
                /*
                 * Fall back to a key built from the source atom.
                 */
                if (locant == Integer.MAX_VALUE) {
                    locant = atomKey(child.sourceAtom);
                }
            }
        } else {
            locant = Util.parseGroupLocant(xlabel);
        }
        attach(child, locant);
        clearCachedName();
    }
    /**
     * Packs the atom index and one-character symbol into a negative key: index 3 and 'O' (79) give
     * -(1000000000 + 300000 + 79) = -1000300079. Symbols longer than one character throw, and the
     * index must stay at or below 11474 for the sum to fit in an int.
     */
    static int atomKey(MolAtom atom) {
        final String symbol = atom.getSymbol();
        if (symbol.length() != 1) {
            throw new Error(symbol);
        }
        return -(1000000000+SubmoleculeBuilder.indexOf(atom)*100000+symbol.charAt(0));
    }
    /**
     * Reverses atomKey: 1000300079 - 1000000000 = 300079, and 300079 % 100000 = 79, which is 'O'.
     * The key -1 maps to 'N', and any other key whose negation is below 1000000000 throws.
     */
    static char charOfKey(int key) {
        if (key == -1) {
            return 'N';
        }
        key = -key;
        if (key < 1000000000) {
            throw new Error(""+key);
        }
        return (char) ((key-1000000000)%100000);
    }
    /**
      * Attaches the child at the given locant. Not supported by default.
      * @param child the child to be added
      * @param locant the locant of the child.
      */
    void attach(Part child, int locant) {
        throw new Error("Not supported");
    }
    /**
     * atomParts must already be set here. Entries are keyed by SubmoleculeBuilder.originalAtom,
     * and findSameAtomPart applies the same mapping to a part's sourceAtom, so both sides use the
     * same key.
     */
    void registerAtom(MolAtom atom) {
        atomParts.put(SubmoleculeBuilder.originalAtom(atom), this);
    }
    Part findSameAtomPart(Part part) {
        return lookupAtomPart(SubmoleculeBuilder.originalAtom(part.sourceAtom));
    }
    Part lookupAtomPart(MolAtom origAtom) {
        if (atomParts == null) {
            return null;
        }
        return (Part) atomParts.get(origAtom);
    }
    void collectParts(ArrayList parts) {}
    int getChildCount() {
        return 0;
    }
    boolean isSubstituent() {
        return false;
    }
    boolean isSeniorPart() {
        return needsLocants();
    }
    boolean needsLocants() {
        return true;
    }
    boolean isPrefixed() {
        return false;
    }
    /**
     * Calling getName here computes and caches the name if it is not cached yet.
     */
    boolean requiresBrackets() {
        return isSpecial() || getName().indexOf('-') != -1;
    }
    int getBondModifier() {
        return 0;
    }
}
