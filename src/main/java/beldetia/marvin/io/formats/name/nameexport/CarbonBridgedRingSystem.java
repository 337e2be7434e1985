/*
 * Computes von Baeyer locants and the cyclo name of a carbon bridged ring system. getLocants uses
 * each largest ring from a ring search as the main ring and removes it from a working clone. For
 * every best main bridge it builds two or four start numberings around the ring and along that
 * bridge. Secondary bridges are then collected repeatedly, recorded as triples and removed. Their
 * inner atoms are numbered on from counter. addCandidate keeps only the descriptors that rank best
 * under compareBridges. workMolecule, usedAtoms and counter are shared mutable state, so each
 * trial is wrapped in a Backup snapshot and restored afterwards.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.modules.FindAllRings;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;

public class CarbonBridgedRingSystem extends SimplePart {
    /**
     * Copy from which the main ring and bridges are removed as they are numbered. A fresh copy is
     * made for each main ring.
     */
    private Molecule workMolecule;
    private int head1 = -1;      // the two end atoms of the main bridge
    private int head2 = -1;

    private int counter;         // the last locant handed out
    /**
     * Atoms already placed in the main ring or an applied bridge. Path searches receive it so that
     * placed atoms are treated apart.
     */
    BitSet usedAtoms = new BitSet();

    private static boolean debug = false;

    CarbonBridgedRingSystem(Molecule molecule, int[] atoms) {
        super(molecule, atoms);
    }

    private void restore(Backup backup) {
        workMolecule = backup.molecule;
        counter = backup.counter;
        usedAtoms = backup.usedAtoms;
    }

    /**
     * The SSSR size of the whole molecule chooses the multiplying prefix of the name.
     */
    int getRingCount() {
        return originalMolecule.getSSSR().length;
    }

    String buildName(int[] numbers, int[] bridges, boolean unused, boolean omitAtomCount) {
        StringBuffer buf = new StringBuffer();

        buf.append(Chem.greekPrefixBi(getRingCount()));

        buf.append("cyclo[");
        buf.append(numbers[0]).append('.').append(numbers[1]).append('.').append(numbers[2]);
        for (int i = 3; i < numbers.length; i += 3) {
            buf.append('.').append(numbers[i]);
            if (Options.unicode)
                buf.append(Util.unicodeSuperscriptNumber(numbers[i + 1])).append(',').append(Util.unicodeSuperscriptNumber(numbers[i + 2]));
            else
                buf.append("^{").append(numbers[i + 1]).append(',').append(numbers[i + 2]).append('}');
        }
        buf.append(']');

        // The alkane stem is built from the node count of the whole molecule.
        if (!omitAtomCount)
            buf.append(Chem.alkaneName(originalMolecule.getNodeCount()));

        return buf.toString();
    }

    int[][][] getLocants() {
        // Each candidate is a pair: the bridge descriptor and the per-atom numbering it was built
        // from.
        int[][] mainRings = findRings();
        ArrayList candidates = new ArrayList();
        for (int m = 0; m < mainRings.length; m++)
            collectNumberings(mainRings[m], candidates);
        return Util.listToIntArrayArrays(candidates);
    }

    int[][] findRings() {
        FindAllRings finder = new FindAllRings(originalMolecule);
        finder.startRingSearch(0, false, 600);
        return keepLargestRings(finder.getRings());
    }

    /**
     * Returns every ring of the greatest length, scanning from the last ring; a null input passes
     * through. For ring sizes 6, 8, 8, both 8-rings are kept.
     */
    private int[][] keepLargestRings(int[][] rings) {
        if (rings == null)
            return null;

        ArrayList largestRings = new ArrayList();
        int currentLargestSize = -1;
        for (int i = rings.length; --i >= 0; ) {
            int[] ring = rings[i];
            if (ring.length < currentLargestSize)
                continue;
            if (ring.length > currentLargestSize) {
                largestRings.clear();
                currentLargestSize = ring.length;
            }
            largestRings.add(ring);
        }
        return Util.listToIntArrays(largestRings);
    }

    /*
    The system of rings having the lowest ring sum should be chosen; if there
    are still two or more candidates, the number of rings that are greater
    than the sum of bridge numbers and bridges should be considered, and the
    system that has the lowest number in this respect chosen; if there are
    still two or more candidates, the set of lowest bridge numbers should
    again be considered as previously; if there are still two or more
    systems chosen, then the endpoint bridging atom next in seniority having
    the lowest locants assigned to endpoint atoms should be chosen. If there
    are still two or more systems chosen, then the atom next in seniority
    having the lowest numbered terminal (not bridgehead) atom of a bridge
    should be chosen.
    */
    int compareBridges(int[] array1, int[] array2) {
        // A null array ranks after any other, and two nulls give 1.
        if (array1 == null)
            return 1;
        if (array2 == null)
            return -1;

        //  Consider the ring sum.
        int sum1 = array1[0] - array1[1];
        int sum2 = array2[0] - array2[1];
        if (sum1 < sum2)
            return -1;
        if (sum2 < sum1)
            return 1;

        // secondary bridges ending beyond the atoms of the main bicycle
        int large1 = countLargeBridges(array1);
        int large2 = countLargeBridges(array2);
        if (large1 < large2)
            return -1;
        if (large2 < large1)
            return 1;

        int comparison;
        // Remaining ties fall to the two Util comparisons in this order; 0 means a full tie.
        comparison = Util.orderedComparison(array1, array2);
        if (comparison != 0)
            return comparison;

        comparison = Util.pointToPointComparison(array1, array2);
        if (comparison != 0)
            return comparison;
        return 0;
    }

    /**
     * The main bridge sizes plus the two bridgeheads give the atom count of the main bicycle. Main
     * bridges 3, 2, 1 give 8, so a secondary triple 0, 2, 9 counts as large.
     */
    int countLargeBridges(int[] array) {
        int sum = array[0] + array[1] + array[2] + 2;
        int large = 0;
        for (int i = 3; i < array.length; i += 3)
            if (array[i + 2] > sum)
                large++;
        return large;
    }

    /*
    This method thins out the candidates so only those sets of smallest bridges are
    stored that have the lowest ring sum, and in case of ties, the lowest bridges.
    All ties are stored as candidates.
    */

    void addCandidate(int[][] candidate, ArrayList candidates) {
        // All stored candidates tie with one another, so only the first is compared. A positive
        // result means the new candidate is better and replaces them all; a negative result drops
        // it.
        if (candidates.size() == 0)
            candidates.add(candidate);
        else {
            int[][] rival = (int[][]) candidates.get(0);
            if (debug)
                System.out.println("Comparing " + Util.print(candidate[0]) + " to " + Util.print(rival[0]));
            int result = compareBridges(rival[0], candidate[0]);
            if (result == 0)
                candidates.add(candidate);
            else if (result > 0) {
                candidates.clear();
                candidates.add(candidate);
            }
        }
    }

    // Numbers the system once for each smallest main bridge across the given main ring.
    void collectNumberings(int[] mainRing, ArrayList candidates) {
        // Resetting the clone and usedAtoms here keeps removals from an earlier main ring out of
        // this one.
        workMolecule = (Molecule) originalMolecule.clone();
        usedAtoms = new BitSet();
        applyBridge(mainRing, true);
        int[][] mainBridges = findSmallestBridges(mainRing);

        // In this case the candidate holds only the ring length and a null numbering, and it is
        // added without comparison.
        if (mainBridges == null) {
            candidates.add(new int[][]{{mainRing.length}, null});
            return;
        }

        for (int i = 0; i < mainBridges.length; i++) {
            // numberFromMainBridge removes atoms and advances counter, so state is restored before
            // the next main bridge.
            Backup backup = new Backup();
            numberFromMainBridge(mainRing, mainBridges[i], candidates);
            restore(backup);
        }
    }

    void numberFromMainBridge(int[] mainRing, int[] mainBridges, ArrayList candidates) {
        head1 = mainBridges[0];
        head2 = mainBridges[mainBridges.length - 1];
        int ringHead1 = Util.stepsBetween(head1, head2, mainRing);
        int ringHead2 = Util.stepsBetween(head2, head1, mainRing);

        // The larger ring branch becomes ringHead1, and the heads are swapped with it so head1
        // stays its start.
        if (ringHead2 > ringHead1) {
            int temp = ringHead1;
            ringHead1 = ringHead2;
            ringHead2 = temp;
            temp = head1;
            head1 = head2;
            head2 = temp;
        }

        applyBridge(mainBridges, false);

        int[][] numberings = buildNumberings(mainRing, mainBridges, workMolecule.getNodeCount(), ringHead1, ringHead2);

        if (debug) {
            System.out.println("Main bridge: " + Util.print(mainBridges));
            System.out.println("Heads: " + head1 + "-" + head2);
        }

        for (int k = 0; k < numberings.length; k++) {
            Backup backup = new Backup();

            // Each descriptor starts with the two ring branch sizes and the main bridge's inner
            // atom count.
            IntVector numberedBridges = new IntVector();
            numberedBridges.add(ringHead1);
            numberedBridges.add(ringHead2);
            numberedBridges.add(mainBridges.length - 2);

            addSecondaryBridges(numberedBridges, numberings[k]);

            if (debug)
                System.out.println("Candidate for numbering " + k + ": " + Util.print(numberedBridges.toArray()));
            // By this point addSecondaryBridges has written the secondary locants into
            // numberings[k], so the stored numbering is complete.
            addCandidate(new int[][]{numberedBridges.toArray(), numberings[k]}, candidates);

            // The restore lets the next start numbering begin from the same workMolecule,
            // usedAtoms and counter.
            restore(backup);
        }
    }

    // Adds the independent, then the dependent secondary bridges in order of seniority.
    private void addSecondaryBridges(IntVector numbers, final int[] numbering) {
        final boolean[] isFirst = new boolean[]{true};
        // Sorts longer bridges first, then by lower and then higher end locant. Exact ties are
        // broken at random.
        Comparator spanComparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                int[] array1 = (int[]) o1;
                int[] array2 = (int[]) o2;

                // longer bridges first
                if (isFirst[0]) {
                    long spanDif = array2.length - array1.length;
                    if (spanDif != 0)
                        return (int) spanDif;
                }

                long key1 = ascendingKey(array1, numbering);
                long key2 = ascendingKey(array2, numbering);
                long d = key1 - key2;

                if (d < 0)
                    return -1;
                if (d > 0)
                    return 1;
                return Util.randomBoolean() ? -1 : +1;
            }
        };
        // The first loop passes a snapshot taken before any secondary bridge is applied, together
        // with the growing usedAtoms. The second loop passes only usedAtoms.
        BitSet excluded = (BitSet) usedAtoms.clone();
        ArrayList solitaryBridges = new ArrayList();
        int[][] smallestBridges;
        // Each pass takes the top bridge after sorting, records its triple and removes it, until
        // the search returns no path.
        while ((smallestBridges = GraphUtil.collectPaths(workMolecule, excluded, usedAtoms)).length != 0) {
            Arrays.sort(smallestBridges, spanComparator);

            if (debug)
                System.out.println("Independent secondary bridges:" + (Util.print(smallestBridges)));

            int[] firstBridge = smallestBridges[0];
            solitaryBridges.add(firstBridge);

            addSecondaryBridge(firstBridge, numbers, numbering);
        }
        // Inner atoms get locants only after the whole group is removed, so this group is numbered
        // before the dependent bridges.
        assignSecondaryLocants(solitaryBridges, numbering);

        isFirst[0] = true;
        solitaryBridges.clear();
        while ((smallestBridges = GraphUtil.collectPaths(workMolecule, usedAtoms, null)).length != 0) {
            if (debug)
                System.out.println("Dependent secondary bridges:" + (Util.print(smallestBridges)));
            Arrays.sort(smallestBridges, spanComparator);

            int[] firstBridge = smallestBridges[0];
            solitaryBridges.add(firstBridge);

            addSecondaryBridge(firstBridge, numbers, numbering);
        }
        assignSecondaryLocants(solitaryBridges, numbering);
    }

    private int[][] buildNumberings(int[] mainRing, int[] mainBridges, int molAtomCount, int ringHead1, int ringHead2) {
        // When both ring branches are equal, either head may start and either direction may be
        // used, which gives four numberings instead of two.
        int[][] newNumberings = new int[(ringHead1 == ringHead2 ? 4 : 2)][molAtomCount];
        for (int k = 0; k < newNumberings.length; k++)
            for (int j = 0; j < molAtomCount; j++)
                newNumberings[k][j] = 0;

        // locants from left and right to ring heads
        int indexOfHead1 = Util.indexOfInt(this.head1, mainRing);
        int indexOfHead2 = Util.indexOfInt(this.head2, mainRing);
        int len = mainRing.length;

        counter = 0;
        // Numbering 0 starts at head1 and goes forward around the ring; numbering 1 starts at
        // head2 and goes backward. For ring [a,b,c,d,e,f] with head1 at a, numbering 0 gives a=1
        // and f=6.
        for (int i = 0; i < mainRing.length; i++)
            newNumberings[0][mainRing[(indexOfHead1 + i) % len]] = ++counter;
        counter = 0;
        for (int i = 0; i < mainRing.length; i++)
            newNumberings[1][mainRing[(indexOfHead2 + len - i) % len]] = ++counter;
        if (ringHead1 == ringHead2) {
            counter = 0;
            for (int i = 0; i < mainRing.length; i++)
                newNumberings[2][mainRing[(indexOfHead1 + len - i) % len]] = ++counter;
            counter = 0;
            for (int i = 0; i < mainRing.length; i++)
                newNumberings[3][mainRing[(indexOfHead2 + i) % len]] = ++counter;
        }

        // locants for the inner atoms of the main bridge
        int bridgeHeads1To2Counter = counter;
        for (int k = 0; k < newNumberings.length; k++) {
            bridgeHeads1To2Counter = counter;
            // Inner main bridge atoms continue after the ring and start beside whichever end got
            // locant 1. For ring length 8 and bridge [x,p,q,y] with x=1, this gives p=9 and q=10.
            boolean doNormalIncrement = newNumberings[k][mainBridges[0]] == 1;
            if (doNormalIncrement)
                for (int i = 1; i < mainBridges.length - 1; i++)
                    newNumberings[k][mainBridges[i]] = ++bridgeHeads1To2Counter;
            else
                for (int i = mainBridges.length - 1; --i >= 1; )
                    newNumberings[k][mainBridges[i]] = ++bridgeHeads1To2Counter;
        }

        // the secondary bridges are numbered on from here
        counter = bridgeHeads1To2Counter;

        if (debug) System.out.println("Main Numberings: " + Util.print(newNumberings));

        return newNumberings;
    }

    /**
     * Marks the atoms as used and removes the path. For the main ring, the bond between its first
     * and last atom is also removed.
     */
    private void applyBridge(int[] bridgeAtoms, boolean isMainBridge) {
        Util.addAll(bridgeAtoms, usedAtoms);
        Util.removePath(workMolecule, bridgeAtoms);
        if (isMainBridge)
            Util.removeEdgeBetween(workMolecule, bridgeAtoms[0], bridgeAtoms[bridgeAtoms.length - 1]);
    }

    private void assignSecondaryLocants(ArrayList solitaryBridges, final int[] weights) {
        int[][] bridges = (int[][]) solitaryBridges.toArray(new int[solitaryBridges.size()][]);
        // Bridges whose higher end locant is larger come first, then those with the larger lower
        // locant, then longer ones. For example, ends 2 and 7 give the key (7<<32)|2.
        Arrays.sort(bridges, new Comparator() {
            public int compare(Object o1, Object o2) {
                int[] array1 = (int[]) o1;
                int[] array2 = (int[]) o2;

                long key1 = descendingKey(array1, weights);
                long key2 = descendingKey(array2, weights);
                long d = key2 - key1;
                if (d != 0)
                    return d < 0 ? -1 : +1;

                long lengthDiff = array2.length - array1.length;
                if (lengthDiff != 0)
                    return (int)lengthDiff;

                return Util.randomBoolean() ? -1 : +1;
            }
        });

        for (int j = 0; j < bridges.length; j++) {
            int[] bridge = bridges[j];
            // Inner atoms are numbered starting beside the end with the higher locant, in
            // whichever direction that requires.
            boolean isMainBridge = weights[bridge[0]] > weights[bridge[bridge.length - 1]];
            if (isMainBridge) {
                for (int i = 1; i < bridge.length - 1; i++) {
                    assignNumber(bridge[i], weights);
                }
            } else {
                for (int i = bridge.length - 1; --i >= 1; ) {
                    assignNumber(bridge[i], weights);
                }
            }
        }
    }

    private void assignNumber(int i, int[] weights) {
        weights[i] = ++counter;
    }

    /**
     * Adds the inner atom count and then both end locants, smaller first. A three-atom bridge
     * between locants 6 and 2 adds 1, 2, 6.
     */
    private void addSecondaryBridge(int[] bridgeAtoms, IntVector numbers, int[] numbering) {
        int smallerLocant = numbering[bridgeAtoms[0]];
        int biggerLocant = numbering[bridgeAtoms[bridgeAtoms.length - 1]];
        if (biggerLocant < smallerLocant) {
            int temp = smallerLocant;
            smallerLocant = biggerLocant;
            biggerLocant = temp;
        }
        numbers.add(bridgeAtoms.length - 2);
        numbers.add(smallerLocant);
        numbers.add(biggerLocant);

        if (debug) {
            System.out.println("Numbering: " + Util.print(numbering));
        }

        applyBridge(bridgeAtoms, false);
    }

    private int[][] findSmallestBridges(final int[] mainRing) {
        // Ranks longer paths first. At equal length, it ranks first the path whose two arcs around
        // the main ring differ least.
        return Util.smallestMembers(GraphUtil.collectPaths(workMolecule, usedAtoms, null), new Comparator() {
            public int compare(Object o1, Object o2) {
                int[] array1 = (int[]) o1;
                int[] array2 = (int[]) o2;

                int d = array2.length - array1.length;
                if (d != 0)
                    return d;

                d = bridgeSpan(array1) - bridgeSpan(array2);
                if (d != 0)
                    return d;

                return 0;
            }

            private int bridgeSpan(int[] bridge) {
                int head1 = bridge[0];
                int head2 = bridge[bridge.length - 1];
                int span1 = Util.stepsBetween(head1, head2, mainRing);
                int span2 = Util.stepsBetween(head2, head1, mainRing);
                return Math.abs(span2 - span1);
            }
        });
    }

    /**
     * Puts the smaller locant in the high 32 bits, so keys compare by the lower locant first. Ends
     * 5 and 2 give (2<<32)|5.
     */
    private long ascendingKey(int[] bridgeAtoms, int[] numbers) {
        long locant1 = numbers[bridgeAtoms[0]];
        long locant2 = numbers[bridgeAtoms[bridgeAtoms.length - 1]];
        if (locant2 < locant1) {
            long t = locant2;
            locant2 = locant1;
            locant1 = t;
        }
        return (locant1 << 32) | locant2;
    }

    /**
     * Mirror of ascendingKey, with the larger locant in the high bits.
     */
    private long descendingKey(int[] bridgeAtoms, int[] numbers) {
        long locant1 = numbers[bridgeAtoms[0]];
        long locant2 = numbers[bridgeAtoms[bridgeAtoms.length - 1]];
        if (locant2 > locant1) {
            long t = locant2;
            locant2 = locant1;
            locant1 = t;
        }
        return (locant1 << 32) | locant2;
    }

    String bridgeLabel(int[] bridge, int[] numbering) {
        return "" + numbering[bridge[0]] + "-" + numbering[bridge[bridge.length - 1]];
    }

    int getInfinity() {
        return 1342177280;
    }

    boolean isBridged() {
        return true;
    }

    int compareNumberings(Part part) {
        int[][][] numberings1 = getLocants();
        int[][][] numberings2 = ((CarbonBridgedRingSystem) part).getLocants();
        // Only the first descriptor of each part's first candidate is compared.
        return Util.pointToPointComparison(numberings1[0][0], numberings2[0][0]);
    }

    /**
     * Snapshot of the shared state. The molecule and BitSet are cloned, so later changes to the
     * working state do not reach it.
     */
    private class Backup {
        Molecule molecule;
        int counter;
        BitSet usedAtoms;

        private Backup() {
            molecule = (Molecule) workMolecule.clone();
            counter = CarbonBridgedRingSystem.this.counter;
            usedAtoms = (BitSet) CarbonBridgedRingSystem.this.usedAtoms.clone();
        }
    }
}
