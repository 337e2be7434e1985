package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

class ParentFinder {
    /**
     * The candidate parts.
     */
    Part[] parts;
    /**
     * Neighbourhood of parts. neighbours[i] being the array of
     * Neighbour objects corresponding to the neighbours of part i.<p>
     */
    TopologyAnalyser.Neighbour[][] neighbours;
    /**
     * Finds the parent part. This part is searched for among the array of parts.
     * @param parents the array of candidates.
     * @param neighbours the array of arrays of neighbours corresponding to the parts.
     * @return the selected part or null if the array of parents holds no part.
     */
    static Part find(Part[] parents, TopologyAnalyser.Neighbour[][] neighbours) {
        return new ParentFinder(parents, neighbours).selectParent();
    }
    private ParentFinder(Part[] parts, TopologyAnalyser.Neighbour[][] neighbours) {
        this.parts = parts;
        this.neighbours = neighbours;
    }
    /**
     * Selects the most senior part. Among parts ranked as equal one is
     * picked at random.<p>
     * @return the part selected. Null if the parts array holds no part.
     */
    private Part selectParent() {
        final ArrayList ranked = new ArrayList();
        int favourite = -1;
        int i = parts.length;
        while (--i >= 0) {
            final Part part = parts[i];
            if (part == null) {
                continue;
            }
            final int verdict;
            if (favourite == -1) {
                verdict = -1;
            } else {
                verdict = compareWithNeighbours(part, parts[favourite], neighbours[i], neighbours[favourite]);
            }
            if (verdict > 0) {
                continue;
            }
            if (verdict < 0) {
                ranked.clear();
                favourite = i;
            }
            ranked.add(part);
        }
        if (ranked.size() == 0) {
            return null;
        }
        return (Part) ranked.get(Util.randomInt(ranked.size()));
    }
    long rankPart(Part part, TopologyAnalyser.Neighbour[] neighbourhood) {
        if (part instanceof CharacteristicGroup) {
            return (0x7fffffffL-((CharacteristicGroup) part).getValue()) << 32;
        }
        if (asCharacteristicGroup(part) != null) {
            return 0;
        }
        if (part instanceof SimplePart) {
            final Modifiers modifiers = ((SimplePart) part).modifiers;
            if (modifiers.principalGroups != null) {
                final int count;
                if (modifiers.principalLocants == null) {
                    count = 1;
                } else {
                    count = modifiers.principalLocants.length;
                }
                return (0x7fffffffL-modifiers.getPrincipalClass()) << 32 | count;
            }
        }
        long score = 0;
        if (neighbourhood == null) {
            return score;
        }
        int i = neighbourhood.length;
        Neighbour:
        while (--i >= 0) {
            final int neighbourIndex = neighbourhood[i].partIndex;
            final Part neighbour = parts[neighbourIndex];
            final CharacteristicGroup group = asCharacteristicGroup(neighbour);
            if (group == null || group.getValue() <= 0 || group.parent instanceof SimplePart && ((SimplePart) group.parent).suppressed) {
                continue;
            }
            final MolAtom originalAtom = SubmoleculeBuilder.originalAtom(group.atom);
            if (group.atom != null && (originalAtom != neighbourhood[i].toAtom)) {
                continue;
            }
            if (!neighbour.isPlainAtom() && neighbours[neighbourIndex].length > 1) {
                int j = neighbours[neighbourIndex].length;
                while (--j >= 0) {
                    if (parts[neighbours[neighbourIndex][j].partIndex] != part &&
                        neighbours[neighbourIndex][j].fromAtom == originalAtom) {
                        continue Neighbour;
                    }
                }
            }
            final long newScore = accumulateScore(neighbour, score);

            if (newScore != score) {
                if (newScore != score+1) {
                    int k = neighbourhood.length;
                    while (--k > i) {
                        neighbourhood[k].part = null;
                    }
                }
                neighbourhood[i].part = part;
            }
           score = newScore;
        }
        return score;
    }
    private static CharacteristicGroup asCharacteristicGroup(Part part) {
        if (part instanceof Chain) {
            final Chain chain = (Chain) part;
            if (chain.order.length != 1) {
                return null;
            }
            if (chain.modifiers.principalGroups == null ||
            		chain.modifiers.principalGroups.size() != 1) {
                    return null;
            }
            final CharacteristicGroup group = chain.modifiers.getPrincipalGroup(0);
            if (group.attachable) {
                return group;
            }
        } else if (part instanceof CharacteristicGroup) {
            return (CharacteristicGroup) part;
        }
        return null;
    }
    /**
     * Accumulates the score of a part. The new score depends on the old score,
     * and on the severity of the functionality conferred by the part. The latter
     * depends on the current highest accumulated score and also on its own value.
     * If the part has 0 or negative value, or if its value is lower than the current
     * highest accumulated value, the accumulated score is unchanged.<p>
     * The total score is represented by a long value. Both score components
     * are stored in this value, the upper 32 bits encode the highest functionality value;
     * while the lower value equals the number of parts found having this functionality.<p>
     * @param part the part to check.
     * @param score the score accumulated so far.
     * @return the (possibly modified) score.
     */
    static long accumulateScore(Part part, long score) {
        final int v = part.getValue();
         if (v <= 0) {
            return score;
        }
        final int bestValue = Integer.MAX_VALUE-(int) (score >> 32);
        if (v > bestValue) {
            return score;
        }
        if (v < bestValue) {
            score = (long) (Integer.MAX_VALUE-v) << 32;
        }
        ++score;
        return score;
    }
    /**
     * Compares two parts by rank.
     * @param p1 the first part.
     * @param p2 the second part.
     * @return a negative number if the first part is senior, a positive if the second part ranks first,
     * and zero if neither part is senior to the other.
     */
    static int compare(Part p1, Part p2) {
        return new ParentFinder(null, null).compareWithNeighbours(p1, p2, null, null);
    }
    int compareWithNeighbours(Part p1, Part p2, TopologyAnalyser.Neighbour[] n1, TopologyAnalyser.Neighbour[] n2) {
        int comp = p1.radicalRank()-p2.radicalRank();
        if (comp != 0) {
            return comp;
        }
        final long r1 = rankPart(p1, n1);
        final long r2 = rankPart(p2, n2);
        if (r1 != r2) {
            return r1 < r2 ? 1 : -1;
        }
        comp = seniorityOf(p2)-seniorityOf(p1);
        if (comp != 0) {
            return comp;
        }
        final boolean chainy1 = !p1.isTerminal();
        final boolean chainy2 = !p2.isTerminal();
        final int groupCount1 = n1 == null ? 0 : n1.length;
        final int groupCount2 = n2 == null ? 0 : n2.length;
        if (chainy1) {
            if (chainy2) {
                return compareChains(p1, groupCount1, p2, groupCount2);
            }
            return 1;
        }
        if (chainy2) {
            return -1;
        }
        return compareDetails(p1, groupCount1, p2, groupCount2);
    }
    /**
     * Gives the order of seniority of the part.
     * @param part the parent.
     * @return the highest parent seniority among the atoms of the part, or -1
     * if the part has no molecule or its molecule is trivial.
     */
    static int seniorityOf(Part part) {
        int seniority = -1;
        final Molecule mol = part.originalMolecule;
        if (mol == null) {
            return seniority;
        }
        if (isTrivialMolecule(mol)) {
            return seniority;
        }
        int i = mol.getAtomCount();
        while (--i >= 0) {
            int s = Chem.parentSeniority(mol.getAtom(i).getAtno());
            if (s > seniority) {
                seniority = s;
            }
        }
        return seniority;
    }
    static long atomRank(MolAtom atom) {
        long ionRank;
        switch (Chem.ionicType(atom)) {
            case -2 :
                ionRank = 1;
                break;
            case -1 :
                ionRank = 2;
                break;
            case 0 :
                ionRank = 0;
                break;
            case 1 :
                ionRank = 2;
                break;
            case 2 :
                ionRank = 1;
                break;
            default :
                throw new Error();
        }
        return (ionRank << 32) | (1+Chem.parentSeniority(atom.getAtno()));
    }
    static boolean isTrivialMolecule(Molecule mol) {
        if (mol.getAtomCount() > 2) {
            return false;
        }
        int i = mol.getAtomCount();
        while (--i >= 0) {
            if (!Chem.isTrivialAtom(mol.getAtom(i))) {
                return false;
            }
        }
        return true;
    }
    /**
     * Compares two non-terminal parts. Chains are compared by their atoms,
     * their group counts and their alphabetical points; finally the sum of
     * group count and neighbour count decides.
     */
    static int compareChains(Part p1, int plainCount1, Part p2, int plainCount2) {
        if (p1 instanceof Chain && p2 instanceof Chain) {
            final Chain chain1 = (Chain) p1;
            final Chain chain2 = (Chain) p2;
            int comp = ChainComparator.compareChains(chain1.atoms, chain2.atoms);
            if (comp != 0) {
                 return comp;
            }
            comp = chain2.modifiers.principalCount-chain1.modifiers.principalCount;
            if (comp != 0) {
                return comp;
            }
            comp = ChainComparator.compareAlphabeticalPoints(chain1, chain2);
            if (comp != 0) {
            	return comp;
            }
        }
    	final int groupCount1;
    	if (p1 instanceof SimplePart) {
    		groupCount1 = ((SimplePart) p1).modifiers.principalCount;
    	} else {
    		groupCount1 = -1;
    	}
    	final int groupCount2;
    	if (p2 instanceof SimplePart) {
    		groupCount2 = ((SimplePart) p2).modifiers.principalCount;
    	} else {
    		groupCount2 = -1;
    	}
       return groupCount2+plainCount2-groupCount1-plainCount1;
    }
    static int compareParts(Part p1, Part p2) {
       int groupCount1 = -1;
        if (p1 instanceof SimplePart) {
            final SimplePart plainPart1 = (SimplePart) p1;
            groupCount1 = plainPart1.modifiers.principalCount;
        }
        int groupCount2 = -1;
        if (p2 instanceof SimplePart) {
            final SimplePart plainPart2 = (SimplePart) p2;
            groupCount2 = plainPart2.modifiers.principalCount;
        }
        return compareDetails(p1, groupCount1, p2, groupCount2);
    }
    private static int compareDetails(Part p1, int groupCount1, Part p2, int groupCount2) {
        final Molecule mol1 = p1.originalMolecule;
        final Molecule mol2 = p2.originalMolecule;
        int comp = compareMoleculeGraphs(mol1, mol2, false);
        if (comp != 0) {
            return comp;
        }
        comp = p1.getOrder()-p2.getOrder();
        if (comp != 0) {
            return comp;
        }
        comp = p1.compareRank(p2);
        if (comp != 0) {
            return comp;
        }
        comp = compareBondTypes(mol1, mol2);
        if (comp != 0) {
            return comp;
        }
        /*
         * Lastly, the greater amount of substituents wins.
         */
        comp = groupCount2-groupCount1;
        if (comp != 0) {
            return comp;
        }
        return 0;
    }
    static int compareMoleculeGraphs(Molecule mol1, Molecule mol2, boolean patternMode) {
        final int[] atomHist1 = atomHistogram(mol1);
        final int[] atomHist2 = atomHistogram(mol2);
        int comp = compareAtomHistograms(atomHist1, atomHist2);
        if (comp != 0) {
            return comp;
        }
        /*
         * The molecule with more rings ranks senior.
         */
        comp = mol2.getSSSR().length-mol1.getSSSR().length;
        if (comp != 0) {
            return comp;
        }

        comp = mol2.getAtomCount()-mol1.getAtomCount();
        if (comp != 0) {
            return comp;
        }
        if (patternMode) {
            comp = Util.countNonZeroElements(atomHist2)-Util.countNonZeroElements(atomHist1);
            if (comp != 0) {
                return comp;
             }
             atomHist1[0] = -1;
             atomHist2[0] = -1;
             comp = Util.pointToPointComparison(atomHist2, atomHist1);
        } else {
            comp = comparePoints(atomHist1, atomHist2);
        }
        if (comp != 0) {
            return comp;
        }
        return 0;
   }
    static int compareBondTypes(Molecule mol1, Molecule mol2) {
        // The molecule with the higher multiple bond score ranks senior
        final int score2 = bondTypeScore(mol2);
        final int score1 = bondTypeScore(mol1);
        final int comp = score2-score1;
        if (comp != 0) {
            return comp;
        }
        return 0;
    }
    /**
     * Compares the two frequencies of atoms by the most senior atom present.
     * @param atomHist1
     * @param atomHist2
     * @return negative if atomHist1 ranks senior, positive if atomHist2 ranks senior,
     * zero otherwise.<p>
     */
    static int compareAtomHistograms(int[] atomHist1, int[] atomHist2) {
        int i;
        int comp = atomHist2[9]-atomHist1[9];
        if (comp != 0 && (atomHist1[9] == 0 || atomHist2[9] == 0)) {
                return comp;
        }
        for (i = 1; i < 23; i++) {
            if (atomHist1[i] != 0) {
                if (atomHist2[i] == 0) {
                    return -1;
                }
                return 0;
            }
            if (atomHist2[i] != 0) {
                return 1;
            }
        }
        return 0;
    }
    static int comparePoints(int[] atomHist1, int[] atomHist2) {
        return Util.pointToPointComparison(atomHist2, atomHist1);
    }
    static int[] atomHistogram(Molecule mol) {
        final int[] histogram = new int[23];
        int i = mol.getAtomCount();
        while (--i >= 0) {
            int atno = mol.getAtom(i).getAtno();
            if (atno != Chem.C) {
                histogram[0]++;
                final int slot = Chem.seniority(atno);
                if (slot >= 0) {
                    histogram[23-slot]++;
                }
            }
        }
        return histogram;
    }
    /**
     * Calculates a weighted count of the bonds of type 2, 3 and 4.
     * @param mol the molecule.
     * @return the score.
     */
    static int bondTypeScore(Molecule mol) {
        int multiBondingScore = 0;

        int i = mol.getBondCount();
        while (--i >= 0) {
            int bondType = mol.getBond(i).getType();

            switch(bondType) {
            case MolBond.DOUBLE :
                multiBondingScore += 0x80000;
                break;
            case MolBond.TRIPLE :
                multiBondingScore += 0x20000;
                break;
            case MolBond.AROMATIC :
                multiBondingScore += 0x20000;
                break;
            }
        }
        return multiBondingScore;
    }
}
