package beldetia.marvin.io.formats.name.nameexport;

import java.util.ArrayList;

/**
 * <code>NumberingComparator</code> selects the best numberings
 * according to the rule implemented by {@link #compare(int[], int[])}.
 */
abstract
class NumberingComparator
{

    /**
     * Keeps the candidates whose numbering (second element) compares best.
     * @param candidates
     * @return int[][][]
     * @see #compare(int[], int[])
     */
    int[][][] selectBestNumberings(int[][][] candidates)
    {
        if (candidates.length == 0) {
            return candidates;
        }
        ArrayList bestCandidates = new ArrayList();
        int[] rivalOrder = candidates[0][1];
        bestCandidates.add(candidates[0]);
        for (int i = 1; i < candidates.length; i++) {
            int[][] candidate = candidates[i];
            int[] newValue = candidate[1];
            int comparisonValue = compare(rivalOrder, newValue);
            if (comparisonValue >= 0) {
                if (comparisonValue > 0) {
                    bestCandidates.clear();
                    rivalOrder = newValue;
                }
                bestCandidates.add(candidate);
            }
        }
        return Util.listToIntArrayArrays(bestCandidates);
    }

    abstract int compare(int[] number1, int[] number2);
}
