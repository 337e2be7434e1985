/*
 * Ranks candidate acyclic chains by a fixed series of criteria and returns the first nonzero
 * difference, or 0 when none separates them. compareChains runs the same logic without an Acyclic
 * context, which skips the key, radical and listed-index tests. Counts are mostly taken as chain2
 * minus chain1, while the first key entry, the radical index and the position sets put chain1
 * first, so the sign's meaning differs between criteria.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.util.IntVector;

abstract class ChainComparator {

    /**
     * Compares two given atom chains.
     * <br>
     * Note: returns 0 if the two chains cannot be distinguished
     */
    static int compareChains(MolAtom[] chain1, MolAtom[] chain2) {
        // Uses all of chain1.
        return compareChainsWithAcyclic(chain1, chain1.length, chain2, null);
    }

    /**
     * Only the first size1 atoms of chain1 count, so a longer buffer can be passed. Chains equal
     * atom by atom by identity return 0 at once.
     */
    static int compareChainsWithAcyclic(MolAtom[] chain1, int size1, MolAtom[] chain2, Acyclic acyclic) {
        if (size1 == chain2.length) {
            int i = size1;
            while (--i >= 0 && chain1[i] == chain2[i]) ;
            if (i < 0)
                return 0;
        }
        // Key entry 0 is compared as chain1 minus chain2, and entry 1 the other way round.
        if (acyclic != null) {
            int[] key2 = acyclic.computeKey(chain2, chain2.length);
            int[] key1 = acyclic.computeKey(chain1, size1);
            int diff = key1[0] - key2[0];
            if (diff != 0)
                return diff;
            diff = key2[1] - key1[1];
            if (diff != 0)
                return diff;
        }
        int senior2 = 0;
        int senior1 = 0;
        for (int i = chain2.length; --i >= 0;) {
            if (hasSeniority(chain2[i]))
                senior2++;
        }
        for (int i = size1; --i >= 0;) {
            if (hasSeniority(chain1[i]))
                senior1++;
        }
        int diff = senior2 - senior1;
        if (diff != 0)
            return diff;
        // Past this test both chains have size1 atoms, so the later loops bounded by chain2.length
        // can also index chain1.
        diff = chain2.length - size1;
        if (diff != 0)
            return diff;
        int[] seniority1 = countSeniorityLevels(chain1, size1);
        int[] seniority2 = countSeniorityLevels(chain2, size1);
        diff = seniority2[0] - seniority1[0];
        if (diff != 0)
            return diff;
        diff = seniority2[1] - seniority1[1];
        if (diff != 0)
            return diff;
        int nonSingle2 = 0;
        int nonSingle1 = 0;
        // Bond i joins atoms i - 1 and i, so bond positions run from 1 to length - 1.
        for (int i = chain2.length; --i >= 1;) {
            if (((MolBond)chain2[i - 1].getEdgeTo(chain2[i])).getType() != MolBond.SINGLE)
                nonSingle2++;
            if (((MolBond)chain1[i - 1].getEdgeTo(chain1[i])).getType() != MolBond.SINGLE)
                nonSingle1++;
        }
        diff = nonSingle2 - nonSingle1;
        if (diff != 0)
            return diff;
        int double2 = 0;
        int double1 = 0;
        for (int i = chain2.length; --i >= 1;) {
            if (((MolBond)chain2[i - 1].getEdgeTo(chain2[i])).getType() == MolBond.DOUBLE)
                double2++;
            if (((MolBond)chain1[i - 1].getEdgeTo(chain1[i])).getType() == MolBond.DOUBLE)
                double1++;
        }
        diff = double2 - double1;
        if (diff != 0)
            return diff;
        int[] seniorAtoms2 = new int[senior2];
        int[] seniorAtoms1 = new int[senior1];
        senior2 = 0;
        senior1 = 0;
        for (int i = chain2.length; --i >= 0;) {
            if (hasSeniority(chain2[i]))
                seniorAtoms2[senior2++] = i;
            if (hasSeniority(chain1[i]))
                seniorAtoms1[senior1++] = i;
        }
        // The senior, non-single and double counts already match, so each pair of position arrays
        // compared here has equal length.
        diff = Util.setComparison(seniorAtoms1, seniorAtoms2);
        if (diff != 0)
            return diff;
        // A lower index of the radical atom in chain1 gives a negative difference.
        if (acyclic != null && acyclic.radicalAtom != null) {
            int index2 = Util.indexOfIdentity(acyclic.radicalAtom, chain2);
            int index1 = Util.indexOfIdentity(acyclic.radicalAtom, chain1);
            diff = index1 - index2;
            if (diff != 0)
                return diff;
        }
        int[] nonSingleAtoms2 = new int[nonSingle2];
        int[] nonSingleAtoms1 = new int[nonSingle1];
        nonSingle2 = 0;
        nonSingle1 = 0;
        for (int i = chain2.length; --i >= 1;) {
            if (((MolBond)chain2[i - 1].getEdgeTo(chain2[i])).getType() != MolBond.SINGLE)
                nonSingleAtoms2[nonSingle2++] = i;
            if (((MolBond)chain1[i - 1].getEdgeTo(chain1[i])).getType() != MolBond.SINGLE)
                nonSingleAtoms1[nonSingle1++] = i;
        }
        diff = Util.setComparison(nonSingleAtoms1, nonSingleAtoms2);
        if (diff != 0)
            return diff;
        int[] double1Atoms = new int[double1];
        int[] double2Atoms = new int[double2];
        double1 = 0;
        double2 = 0;
        for (int i = chain2.length; --i >= 1;) {
            if (((MolBond)chain1[i - 1].getEdgeTo(chain1[i])).getType() == MolBond.DOUBLE) {
                double1Atoms[double1++] = i;
            }
            if (((MolBond)chain2[i - 1].getEdgeTo(chain2[i])).getType() == MolBond.DOUBLE) {
                double2Atoms[double2++] = i;
            }
        }
        diff = Util.setComparison(double1Atoms, double2Atoms);
        if (diff != 0)
            return diff;
        // Attachment positions are atoms listed in acyclic.indexes, interior atoms with more than
        // two edges, and end atoms with more than one edge. Their count is compared first, then
        // the positions.
        IntVector attachPointLocants2 = new IntVector(size1);
        IntVector attachPointLocants1 = new IntVector(size1);
        if (acyclic != null && acyclic.indexes != null) {
            for (int i = size1; --i >= 0;) {
                if (Util.indexOfInt(acyclic.molecule.indexOf(chain1[i]), acyclic.indexes) != -1)
                    attachPointLocants1.add(i);
                if (Util.indexOfInt(acyclic.molecule.indexOf(chain2[i]), acyclic.indexes) != -1)
                    attachPointLocants2.add(i);
            }
        }
        // Starts at size1 - 2, so the two end atoms are left to the tests below.
        for (int i = size1 - 1; --i >= 1;) {
            if (chain1[i].getEdgeCount() > 2)
                attachPointLocants1.add(i);
            if (chain2[i].getEdgeCount() > 2)
                attachPointLocants2.add(i);
        }
        if (chain2[0].getEdgeCount() > 1)
            attachPointLocants2.add(0);
        if (chain2[size1 - 1].getEdgeCount() > 1)
            attachPointLocants2.add(size1 - 1);
        if (chain1[0].getEdgeCount() > 1)
            attachPointLocants1.add(0);
        if (chain1[size1 - 1].getEdgeCount() > 1)
            attachPointLocants1.add(size1 - 1);
        diff = attachPointLocants2.size() - attachPointLocants1.size();
        if (diff != 0)
            return diff;
        diff = Util.setComparison(attachPointLocants1.toArray(), attachPointLocants2.toArray());
        if (diff != 0)
            return diff;
        return 0;
    }

    /**
     * Compares the substituent name lists of the two chains with Util's alphabetical
     * point-by-point rule.
     */
    static int compareAlphabeticalPoints(Chain chain1, Chain chain2) {
        return Util.alphabeticalPointToPointComparison(chain1.modifiers.getSubstituentNames(),
                chain2.modifiers.getSubstituentNames());
    }

    /**
     * An atom has seniority when Chem.parentSeniority gives a positive value.
     */
    static boolean hasSeniority(MolAtom atom) {
        return Chem.parentSeniority(atom.getAtno()) > 0;
    }

    /**
     * Returns the highest seniority among the first size1 atoms and how many atoms share it.
     * Example: seniorities {0, 2, 2, 1} give {2, 2}. If every atom has seniority 0, the result is
     * {0, size1}.
     */
    static int[] countSeniorityLevels(MolAtom[] chain, int size1) {
        int[] seniority = new int[2];
        for (int i = size1; --i >= 0;) {
            int atomSeniority = Chem.parentSeniority(chain[i].getAtno());
            if (atomSeniority == seniority[0])
                seniority[1]++;
            else if (atomSeniority > seniority[0]) {
                seniority[0] = atomSeniority;
                seniority[1] = 1;
            }
        }
        return seniority;
    }
}
