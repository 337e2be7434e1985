/*
 * Names spiro ring assemblies from a recognized ring tree, leaving subclasses to find components
 * and choose the locants at each junction. create picks the mono, branched or unbranched namer.
 * Naming runs in a fixed order. ensureComponents lets the subclass fill the sorted components
 * list, and computeNumbering builds the modifiers and copies each component's chosen locants into
 * the molecule-wide numbering and primes arrays. computeName then writes modifier prefixes, hetero
 * prefixes, the spiro bracket and suffixes. Each NameComponent wraps one part, its map back to
 * molecule atoms, its candidate numberings and its junction locant order.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;

abstract class GeneralSpiroNamer extends SubstituablePart {

    protected RingSystemRecognizer.RingTree tree;

    /**
     * Locant of each molecule atom, filled by assignNumbering from the component holding that
     * atom.
     */
    protected int[] numbering;

    /**
     * Per molecule atom, the component index plus the cyclic and locant-order bits from
     * encodeFlags.
     */
    protected int[] primes;

    ArrayList components;

    Modifiers modifiers;

    /**
     * A tree with count 3 and one spiro atom goes to MonoSpiroNamer; otherwise the branched namer
     * is tried, and the unbranched one is used when it returns null.
     */
    static GeneralSpiroNamer create(RingSystemRecognizer.RingTree tree, Molecule molecule) {
        if (tree.count == 3 && tree.spiroAtoms.size() == 1) {
            return new MonoSpiroNamer(tree, molecule);
        }
        GeneralSpiroNamer namer = BranchedSpiroNamer.create(tree, molecule);
        if (namer != null) {
            return namer;
        }
        return new UnbranchedSpiroNamer(tree, molecule);
    }

    protected GeneralSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule molecule) {
        super(molecule);
        this.tree = tree;
        this.numbering = new int[originalMolecule.getNodeCount()];
        this.primes = new int[originalMolecule.getNodeCount()];
        this.components = new ArrayList(tree.count);
    }

    NameComponent getComponent(int i) {
        return (NameComponent)components.get(i);
    }

    String describe() {
        ensureComponents();
        computeNumbering();
        StringBuffer sb = new StringBuffer();
        computeName(sb);
        return sb.toString();
    }

    /**
     * Components are handled last to first; the modifiers created here gather saturation for all
     * of them and must exist before attach is called.
     */
    protected void computeNumbering() {
        modifiers = createModifiers();
        for (int i = components.size(); --i >= 0;) {
            NameComponent component = (NameComponent)components.get(i);
            assignNumbering(component, i);
            SaturationAnalyser.analyseSaturationMapped(component.part, component.atomMap, component.locantOrder, modifiers);
        }
    }

    protected void computeName(StringBuffer sb) {
        String ringsName = buildComponentNames();
        modifiers.appendPrefix(numbering, primes, sb);
        // A two-node tree uses the single hetero prefix form, and larger trees the per-component
        // form.
        if (tree.count == 2) {
            HeteroAnalyser.appendHeteroPrefix(originalMolecule, numbering, primes, false, sb);
        } else {
            HeteroAnalyser.appendHeteroPrefixes(originalMolecule, numbering, primes, sb);
        }
        // For example, count 5 with 2 spiro atoms gives 2, so Chem.greek(2) is written before
        // spiro[.
        int count = countSpiroJunctions();
        if (count > 1) {
            sb.append(Chem.greek(count));
        }
        sb.append("spiro[");
        sb.append(ringsName);
        sb.append(']');
        modifiers.appendSuffixName(numbering, primes, true, false, sb);
    }

    private int countSpiroJunctions() {
        return tree.count - 1 - tree.spiroAtoms.size();
    }

    /**
     * Component discovery runs only while the list is empty, so only once per namer.
     */
    void ensureComponents() {
        if (components.size() == 0) {
            computePartNames();
        }
    }

    abstract void computePartNames();

    /**
     * Each junction writes the leading locant, the current primes and a comma, and the next
     * component opens with its trailing locant and one more prime; with locants 1 and 1,
     * cyclohexane and indene give cyclohexane-1,1'-indene. Runs of identical names are joined with
     * colons and wrapped in a multiplying prefix and parentheses.
     */
    private String buildComponentNames() {
        StringBuffer sb = new StringBuffer();
        int depth = 0;
        String primes = "";
        int bundleSize = 1;
        for (ListIterator it = components.listIterator(); it.hasNext();) {
            NameComponent component = (NameComponent)it.next();
            int[] numbering = component.getLocants();
            String componentName = component.toName(depth == 0);
            NameComponent nextRing = null;
            if (it.hasNext()) {
                nextRing = (NameComponent)it.next();
                it.previous();
            }
            // The next component is read and stepped back so the iterator stays on the current
            // one; an equal next name makes this component part of a run.
            boolean sequencer = nextRing == null ? false : componentName.equals(nextRing.toName(depth == 0));
            if (sequencer) {
                bundleSize++;
            }
            if (depth > 0) {
                sb.append(Util.formatLocant(getTrailingLocant(depth, component.locantOrder, numbering)));
                sb.append(getSecondPrime(depth, primes)).append(sequencer ? ':' : '-');
            }

            int closer = '-';
            if (!sequencer) {
                String bundledSubstituent = null;
                if (bundleSize > 1) {
                    // When the run began at the first component, the text so far, minus its last
                    // separator, moves after the bundled name behind a hyphen, and the next
                    // junction uses a colon.
                    if (bundleSize == depth + 1) {
                        bundledSubstituent = sb.substring(0, sb.length() - 1);
                        sb.setLength(0);
                    }
                    sb.append(Chem.greekPrefixBi(bundleSize)).append('(');
                }
                sb.append(componentName);
                if (bundleSize > 1) {
                    sb.append(')');
                }
                if (bundledSubstituent != null) {
                    closer = ':';
                    sb.append('-').append(bundledSubstituent);
                }
                bundleSize = 1;
            }

            if (it.hasNext()) {
                if (!sequencer) {
                    sb.append((char)closer);
                }
                sb.append(Util.formatLocant(getLeadingLocant(depth, component.locantOrder, numbering)));
                sb.append(getFirstPrime(depth, primes)).append(',');
                // One prime is added per junction, so the third component's locants carry two
                // primes.
                primes += "'";
            }
            depth++;
        }
        return sb.toString();
    }

    protected String getFirstPrime(int depth, String primes) {
        return primes;
    }

    protected String getSecondPrime(int depth, String primes) {
        return primes;
    }

    abstract int getLeadingLocant(int depth, IntVector locantOrder, int[] locants);

    abstract int getTrailingLocant(int depth, IntVector locantOrder, int[] locants);

    /**
     * Builds the part for one ring and keeps only the numberings that give the shared atoms the
     * lowest locants, then the best hetero numbering. One of those labels the component, and all
     * are stored for getOrderedLocants.
     */
    protected NameComponent nameRingSystem(int depth, RingSystem ring) {
        NameComponent component = createComponent(ring);
        SimplePart part = component.part;

        int[][][] attachments = getSymmetricNumberings(component, ring.sharedAtoms);
        attachments = HeteroAnalyser.selectBestNumbering(part.originalMolecule, attachments);
        int chosenNumbering = Util.randomInt(attachments.length);
        component.label = formatPart(part, attachments[chosenNumbering][0], attachments[chosenNumbering][1]);

        component.numberings = attachments;
        assignAtomFlags(component);
        return component;
    }

    /**
     * Inserts before the first component with a greater label, comparing full names when labels
     * are equal; the new entry goes after any equal ones.
     */
    void insertComponent(NameComponent newComponent) {
        for (ListIterator it = components.listIterator(); it.hasNext();) {
            NameComponent component = (NameComponent) it.next();
            int comparison = newComponent.label.compareTo(component.label);
            if (comparison == 0) {
                comparison = newComponent.toName(false).compareTo(component.toName(false));
            }
            if (comparison < 0) {
                it.previous();
                it.add(newComponent);
                return;
            }
        }
        components.add(newComponent);
    }

    /**
     * Fusion points arrive as molecule indices and are mapped to part indices through atomMap.
     */
    int[][][] getSymmetricNumberings(NameComponent component, final IntVector fusionPoints) {
        final SimplePart part = component.part;
        final int[][][] numbering = part.getNumbering();
        final IntVector originalFusionPoints = new IntVector();
        for (int i = 0; i < fusionPoints.size(); i++) {
            originalFusionPoints.add(Util.indexOfInt(fusionPoints.get(i), component.atomMap));
        }

        final boolean highFixedH = 
            tree.count == 2 && !part.isRingSystem();

        final int[][][] symm = part.applyLocantsWithVector(numbering, originalFusionPoints, highFixedH);
        final ArrayList result = new ArrayList();
        for (int i = 0; i < symm.length; i++) {
            collectBest(originalFusionPoints, symm[i], result);
        }
        return Util.listToIntArrayArrays(result);
    }

    int compareSets(final IntVector index, final int[] a, final int[] b) {
        return Util.setComparison(a, b, index);
    }

    /**
     * Keeps every candidate tied for the smallest locant set: an equal one is added, a smaller one
     * (comparison above zero) clears the list, a larger one is dropped, and an empty list takes
     * the first candidate.
     */
    void collectBest(final IntVector index, final int[][] candidate, final ArrayList result) {
        if (result.size() == 0) {
            result.add(candidate);
        } else {
            final int cmp = compareSets(index, ((int[][]) result.get(0))[1], candidate[1]);
            if (cmp == 0) {
                result.add(candidate);
            } else if (cmp > 0) {
                result.clear();
                result.add(candidate);
            }
        }
    }

    String formatPart(SimplePart part, int[] numbering, int[] locants) {
        return part.buildName(numbering, locants, true, false);
    }

    NameComponent createComponent(RingSystem ring) {
        SubmoleculeBuilder builder = ring.buildSubmolecule(originalMolecule);
        int[] mapping = builder.sourceIndices.toArray();
        SimplePart part = ring.createPart(builder.getSubmolecule(), mapping);
        return new NameComponent(part, mapping);
    }

    private void assignAtomFlags(NameComponent component) {
        boolean cyclic = component.part.isRingSystem();
        for (int i = 0; i < component.part.originalMolecule.getAtomCount(); i++) {
            boolean dynamic = component.locantOrder.indexOf(i) != -1;
            component.part.atomMarks[i] = encodeFlags(0, cyclic, dynamic);
        }
    }

    /**
     * Copies the chosen locants into the molecule-wide numbering through atomMap, and stores the
     * same encoded flags, with the component index as ring number, in both the part's atom marks
     * and primes.
     */
    private void assignNumbering(NameComponent component, int ring) {
        int[] numbering = component.getLocants();
        boolean cyclic = component.part.isRingSystem();
        for (int i = 0; i < numbering.length; i++) {
            int atomIndex = component.atomMap[i];
            this.numbering[atomIndex] = numbering[i];
            boolean dynamic = component.locantOrder.indexOf(i) != -1;
            component.part.atomMarks[i] = primes[atomIndex] = encodeFlags(ring, cyclic, dynamic);
        }
    }

    // The two highest bits mark cyclic parts and locant-order atoms
    static int encodeFlags(int ring, boolean cyclic, boolean dynamic) {
        if (cyclic) {
            ring |= 0x80000000;
        }
        if (dynamic) {
            ring |= 0x40000000;
        }
        return ring;
    }

    /**
     * Clears both flag bits, leaving the component index.
     */
    static int stripFlags(int atomMark) {
        return atomMark & 0x3fffffff;
    }

    /**
     * offset counts down from the top bit: 1 tests the cyclic bit and 2 the locant-order bit.
     */
    static boolean hasFlag(int atomMark, int offset) {
        return (atomMark & (1 << (32 - offset))) != 0;
    }

    /**
     * Adds 1<<28 and 1<<27 and subtracts the junction count, so one junction gives 402653183 and
     * each further junction lowers it by one.
     */
    int getOrder() {
        return 268435456 + ((1 << 27) - countSpiroJunctions());
    }


    /**
     * Non-spiro parts compare equal. Otherwise the parts are compared pairwise after sorting, then
     * in naming order, and the first difference decides.
     */
    int compareRank(Part other) {
        if (!(other instanceof GeneralSpiroNamer)) {
            return 0;
        }
        GeneralSpiroNamer spiro = (GeneralSpiroNamer) other;
        ensureComponents();
        spiro.ensureComponents();
        Part[] parts1 = sortedParts(components);
        Part[] parts2 = sortedParts(spiro.components);
        for (int i = 0; i < parts1.length; i++) {
            int p = ParentFinder.compareParts(parts1[i], parts2[i]);
            if (p != 0) {
                return p;
            }
        }
        // If still equal, compare in component order
        parts1 = toPartArray(components);
        parts2 = toPartArray(spiro.components);
        for (int i = 0; i < parts1.length; i++) {
            int p = ParentFinder.compareParts(parts1[i], parts2[i]);
            if (p != 0) {
                return p;
            }
        }
        return 0;
    }

    static Part[] toPartArray(ArrayList list) {
        Part[] parts = new Part[list.size()];
        int i = 0;
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            GeneralSpiroNamer.NameComponent nameComponent = (GeneralSpiroNamer.NameComponent) iterator.next();
            parts[i++] = nameComponent.part;
        }
        return parts;
    }

    static Part[] sortedParts(ArrayList components) {
        Part[] parts = toPartArray(components);
        Arrays.sort(parts, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ParentFinder.compareParts((Part) o1, (Part) o2);
            }
        });
        return parts;
    }

    /**
     * Besides the chemical modifiers, it re-attaches any stored child parts and sets or clears the
     * suffix depending on whether an atom is set; the result is also kept in the modifiers field.
     */
    Modifiers createModifiers() {
        modifiers = new Modifiers(this);
        SimplePart.addChemicalModifiers(originalMolecule, modifiers);
        if (parts != null) {
            for (int i = parts.length; --i >= 0;) {
                attachChild(parts[i]);
            }
        }
        if (atom != null) {
            modifiers.setSuffix(originalMolecule.indexOf(atom), label);
        } else {
            modifiers.clearSuffixName();
        }
        return modifiers;
    }

    /**
     * Uses the modifiers built in computeNumbering, so it only works after that call.
     */
    void attach(final Part part, final int atomIndex) {
        modifiers.addSubstituentPart(atomIndex, part);
    }

    boolean isTerminal() {
        return true;
    }

    /**
     * One spiro component: its part, atomMap from part atoms to molecule atoms, a label, candidate
     * numberings as atom-order and locant pairs, and locantOrder, the part indices of its junction
     * atoms.
     */
    class NameComponent {

        SimplePart part;

        String label;

        int[][][] numberings;

        private int[] cachedLocants;

        private int[] cachedAtoms;

        IntVector locantOrder = new IntVector();

        int[] atomMap;

        NameComponent(SimplePart part, int[] indexMap) {
            this.part = part;
            this.atomMap = indexMap;
        }

        void addLocant(int fusionPoint) {
            locantOrder.add(Util.indexOfInt(fusionPoint, atomMap));
        }

        void insertLocant(int fusionPoint, int position) {
            locantOrder.add(position, Util.indexOfInt(fusionPoint, atomMap));
        }

        int[] getLocants() {
            return getOrderedLocants(false);
        }

        /**
         * Chooses once and caches, so the spiro flag only affects the first call. Candidates
         * compare by locants at their junction positions, and ties go to saturation comparison,
         * then a random choice. The winner's junction order replaces locantOrder.
         */
        int[] getOrderedLocants(boolean spiro) {
            if (cachedLocants == null) {
                cachedLocants = numberings[0][1];
                cachedAtoms = numberings[0][0];
                IntVector cachedLocantOrder = sortLocants(spiro, cachedLocants);
                Modifiers mods = null;

                for (int i = 1; i < numberings.length; i++) {
                    int[] test = numberings[i][1];
                    IntVector testLocantOrder = sortLocants(spiro, test);
                    int comparison = Util.pointToPointComparison(cachedLocants,
                            test, locantOrder, testLocantOrder);
                    if (comparison == 0) {
                        if (mods == null) {
                            mods = new Modifiers(GeneralSpiroNamer.this);
                            SaturationAnalyser.analyseSaturation(part, mods);
                        }
                        comparison = mods.compareStructures(cachedLocants, null, test, null);
                    }

                    if ((comparison > 0) || (comparison == 0 && Util.randomBoolean())) {
                        cachedLocants = test;
                        cachedAtoms = numberings[i][0];
                        cachedLocantOrder = testLocantOrder;
                    }
                }
                locantOrder = cachedLocantOrder;
            }
            return cachedLocants;
        }

        int[] getAtomOrder() {
            getLocants();
            return cachedAtoms;
        }

        /**
         * With spiro set and several junctions, the entries for adjacent components with equal
         * labels are swapped so the lower locant comes first, stepping back one place after each
         * swap. The list is cloned before the first swap, which leaves the field untouched.
         */
        IntVector sortLocants(boolean spiro, int[] loc) {
            IntVector lc = locantOrder;
            if (spiro && locantOrder.size() != 1) {
                lc = this.locantOrder;
                for (int i = 0; i < components.size() - 1; i++) {
                    NameComponent ring1 = getComponent(i);
                    NameComponent ring2 = getComponent(i + 1);
                    if (ring1.label.equals(ring2.label) && loc[lc.get(i)] > loc[lc.get(i + 1)]) {
                        if (lc == locantOrder) {
                            lc = (IntVector) locantOrder.clone();
                        }
                        int g = lc.get(i);
                        lc.set(i, lc.get(i + 1));
                        lc.set(i + 1, g);
                        if (i > 0) {
                            i -= 2;
                        }
                    }
                }
            }
            return lc;
        }

        /**
         * In a tree of more than two nodes, a chain component gives only hetero prefixes before
         * the label; otherwise the part writes its full name with the chosen atom order and
         * locants.
         */
        String toName(boolean terminal) {
            StringBuffer sb = new StringBuffer();
            if (tree.count > 2 && !part.isRingSystem()) {
                // only hetero prefixes; a final vowel is dropped before a vowel
                HeteroAnalyser.appendHeteroPrefix(part.originalMolecule,
                        getLocants(), null, !terminal, sb);
                if (Util.isVowel(label.charAt(0))) {
                    Util.dropFinalVowel(sb);
                }
            } else {
                part.appendName(getAtomOrder(),
                        getLocants(), !terminal, false, false, sb);
            }
            sb.append(label);
            return sb.toString();
        }

        /**
         * Orders by label, then by the chosen atom orders.
         */
        int compareComponent(NameComponent other) {
            if (this == other) {
                return 0;
            }
            int dr = label.compareTo(other.label);
            if (dr != 0) {
                return dr;
            }
            return Util.pointToPointComparison(getAtomOrder(),
                    other.getAtomOrder());
        }
    }
}
