/*
 * Enumerates simple paths in a molecule graph whose two ends are both in a start set, by running a
 * depth-first search from each start atom and backtracking over shared tab and path state.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.CGraph;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/* package */ abstract class GraphUtil {

    /**
     * Collects all simple paths that lead from one atom of {@code starts} to another,
     * not passing through any atom of {@code excluded} (which may be null).
     */
    public static int[][] collectPaths(CGraph mol, BitSet starts, BitSet excluded) {
        ArrayList paths = new ArrayList();
        for (int i = JavaLangUtil.nextSetBit(starts, 0); i >= 0; i = JavaLangUtil.nextSetBit(starts, i + 1)) {
            // Each start gets a fresh tabu set and path, so a path between atoms A and B is found
            // twice, as A-x-B and B-x-A.
            searchPaths(mol, starts, excluded, i, new BitSet(), new IntVector(), paths);
        }
        return Util.listToIntArrays(paths);
    }

    private static void searchPaths(CGraph mol, BitSet ends, BitSet excluded, int current, BitSet tabu, IntVector path, List paths) {
        path.add(current);
        tabu.set(current);
        int[] neighbours = mol.getCtab()[current];
        for (int i = 0; i < neighbours.length; i++) {
            int neighbour = neighbours[i];
            if (!tabu.get(neighbour)) {
                // The path ends at the first start atom reached and never walks through it; this
                // test precedes the exclusion test, so an excluded start atom still ends a path.
                if (ends.get(neighbour)) {
                    path.add(neighbour);
                    paths.add(path.toArray());
                    path.removeLast();
                } else if (excluded == null || !excluded.get(neighbour)) {
                    searchPaths(mol, ends, excluded, neighbour, tabu, path, paths);
                }
            }
        }
        // Undoing both marks on return lets the atom reappear on other branches while keeping each
        // single path simple.
        tabu.clear(current);
        path.removeLast();
    }
}
