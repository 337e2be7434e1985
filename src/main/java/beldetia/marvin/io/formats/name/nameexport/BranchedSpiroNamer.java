/*
 * Names a spiro ring assembly whose tree of ring systems has one system touching three or more
 * others. create searches the tree depth first from system 0 for such a branch system and returns
 * null if there is none. computePartNames names each neighbour of the branch with its shared spiro
 * atom as locant and inserts it into components. It then places the branch component at
 * splitIndex. The prime and locant getters compare a depth against splitIndex to tell whether it
 * lies before or after the branch.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

public class BranchedSpiroNamer extends GeneralSpiroNamer {
    int branchIndex;
    private int splitIndex = -1;

    static GeneralSpiroNamer create(RingSystemRecognizer.RingTree rt, Molecule molecule) {
        // The visited array is sized to the whole tree, so each system is entered at most once
        // during the search.
        int index = findBranchIndex(0, rt.systems, new boolean[rt.systems.length]);
        return index != -1 ? new BranchedSpiroNamer(rt, molecule, index) : null;
    }

    /**
     * Marks the system visited and returns it if it has three or more neighbours. Otherwise it
     * recurses into each unvisited neighbour and passes up the first hit, or -1 when no branch is
     * reachable.
     */
    static int findBranchIndex(int index, RingSystem[] systems, boolean[] isVisited) {
        isVisited[index] = true;

        IntVector adjacentSystems = systems[index].adjacentSystems;
        if (adjacentSystems.size() >= 3)
            return index;

        int found;
        for (int i = 0; i < adjacentSystems.size(); i++)
            if (!isVisited[adjacentSystems.get(i)] && (found = findBranchIndex(adjacentSystems.get(i), systems, isVisited)) != -1)
                return found;
        return -1;
    }

    BranchedSpiroNamer(RingSystemRecognizer.RingTree rt, Molecule molecule, int branchIndex) {
        super(rt, molecule);
        this.branchIndex = branchIndex;
    }

    protected void computePartNames() {
        buildComponentNames();
    }

    private void buildComponentNames() {
        RingSystem branchSystem = tree.systems[branchIndex];

        NameComponent branchComponent = nameRingSystem(branchIndex, branchSystem);
        IntVector adjacentSystems = branchSystem.adjacentSystems;
        IntVector spiroAtoms = branchSystem.sharedAtoms;
        for (int i = 0; i < adjacentSystems.size(); i++) {
            int adjacentIndex = adjacentSystems.get(i);
            NameComponent spiroComponent = nameRingSystem(adjacentIndex, tree.systems[adjacentIndex]);
            // sharedAtoms runs in parallel with adjacentSystems, so entry i is the atom the branch
            // shares with neighbour i.
            spiroComponent.addLocant(spiroAtoms.get(i));
            insertComponent(spiroComponent);
            // indexOf is taken after insertComponent, so the branch locant points at the
            // neighbour's final position in components.
            branchComponent.insertLocant(spiroAtoms.get(i), components.indexOf(spiroComponent));
        }

        // Only the call's effect on the component matters here; its result is discarded.
        branchComponent.getOrderedLocants(true);

        computeSplitIndex();
        components.add(splitIndex, branchComponent);
    }

    /**
     * splitIndex is the number of leading components whose name equals that of component 0. For
     * names A, A, B: i reaches 1, B differs, so splitIndex is 2. If every component has the same
     * name, it is 0. The branch has at least three neighbours, so components 0 and 1 exist.
     */
    private void computeSplitIndex() {
        int i = 0;
        String base = getComponent(0).toName(true);
        while (getComponent(i + 1).toName(true).equals(base)) {
            i++;
            if (i == components.size() - 1) {
                splitIndex = 0;
                return;
            }
        }
        splitIndex = i + 1;
    }

    protected String getFirstPrime(int depth, String primes) {
        // Depths before the split keep the given primes, and later depths take the prime suffix of
        // splitIndex; getSecondPrime returns the opposite choice.
        return depth < splitIndex ? primes : Util.primeSuffix(splitIndex);
    }

    protected String getSecondPrime(int depth, String primes) {
        return depth < splitIndex ? Util.primeSuffix(splitIndex) : primes;
    }

    NameComponent splitComponent() {
        return (NameComponent)components.get(splitIndex);
    }

    int getLeadingLocant(int depth, IntVector locantOrder, int[] locants) {
        NameComponent spiroComp = splitComponent();
        // splitComponent is the branch component inserted at splitIndex. After the split, the
        // leading locant comes from its ordered locants at this depth.
        return depth < splitIndex ? locants[locantOrder.get(0)] : spiroComp.getLocants()[spiroComp.locantOrder.get(depth)];
    }

    int getTrailingLocant(int depth, IntVector locantOrder, int[] locants) {
        NameComponent spiroComp = splitComponent();
        // The trailing test uses <= and reads depth - 1, so it takes the branch locant one
        // position behind the one getLeadingLocant would use.
        return depth <= splitIndex ? spiroComp.getLocants()[spiroComp.locantOrder.get(depth - 1)] : locants[locantOrder.get(0)];
    }

}
