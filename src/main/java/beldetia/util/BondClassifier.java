package beldetia.util;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Tells ring bonds from chain bonds: a bond is a ring bond when removing it leaves its atoms
 * connected.
 */
public class BondClassifier {
    private int[][] btab;
    private boolean[] ringBond;

    public void classify(Molecule mol) {
        int n = mol.getAtomCount();
        int[][] ctab = mol.getCtab();
        btab = mol.getBtab();
        ringBond = new boolean[mol.getBondCount()];
        for (int b = 0; b < ringBond.length; b++) {
            MolBond bond = mol.getBond(b);
            int from = mol.indexOf(bond.getAtom1());
            int to = mol.indexOf(bond.getAtom2());
            boolean[] seen = new boolean[n];
            int[] stack = new int[n];
            int top = 0;
            stack[top++] = from;
            seen[from] = true;
            while (top > 0 && !seen[to]) {
                int a = stack[--top];
                for (int k = 0; k < ctab[a].length; k++) {
                    int c = ctab[a][k];
                    if (!seen[c] && btab[a][c] != b) {
                        seen[c] = true;
                        stack[top++] = c;
                    }
                }
            }
            ringBond[b] = seen[to];
        }
    }

    /**
     * True when the bond between the two atoms (indices in the classified molecule) is a ring
     * bond.
     */
    public boolean isRingBond(int atom1, int atom2) {
        int b = btab[atom1][atom2];
        return b >= 0 && ringBond[b];
    }
}
