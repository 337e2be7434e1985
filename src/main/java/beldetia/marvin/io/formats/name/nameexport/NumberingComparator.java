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
     * @param kIDs
     * @return int[][][]
     * @see #compare(int[], int[])
     */
    int[][][] selectBestNumberings(int[][][] kIDs)
    {
        if (kIDs.length == 0) {
            return kIDs;
        }
        ArrayList bestCandidate = new ArrayList();
        int[] rivalOrder = kIDs[0][1];
        bestCandidate.add(kIDs[0]);
        for (int i = 1; i < kIDs.length; i++) {
            int[][] candidate = kIDs[i];
            int[] newValue = candidate[1];
            int comparisonValue = compare(rivalOrder, newValue);
            if (comparisonValue >= 0) {
                if (comparisonValue > 0) {
                    bestCandidate.clear();
                    rivalOrder = newValue;
                }
                bestCandidate.add(candidate);
            }
        }
        return Util.listToIntArrayArrays(bestCandidate);
    }

    abstract int compare(int[] number1, int[] number2);
}
