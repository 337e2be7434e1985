package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

public class SpiroNamer extends SimplePart {
	private RingSystemRecognizer.RingTree ringTree;

	static Part create(RingSystemRecognizer.RingTree ringTree, Molecule mol) {
		if (ringTree.allSingleRings) {
			return new SpiroNamer(ringTree, mol);
		} else {
			return GeneralSpiroNamer.create(ringTree, mol);
		}
	}

	/**
	 * Creates a namer for a spiro ring system.
	 *
	 * @param ringTree      the spiro ring tree
	 * @param originalMolecule      the molecule containing the spiro ring system
	 */
	SpiroNamer(RingSystemRecognizer.RingTree ringTree, Molecule originalMolecule) {
		super(originalMolecule);
		this.ringTree = ringTree;
	}

	private int getUnbridgedCount() {
		return ringTree.count - 1 - ringTree.spiroAtoms.size();
	}

	/**
	 *
	 * @param numbering     the bridge lengths, each optionally followed by a superscript locant stored as a value offset by Integer.MIN_VALUE
	 * @param alphaNumericalLocants
	 *                      not used
	 * @param includeArabicPrefix
	 *                      not used
	 * @param isGenericNameNeeded
	 *                      when false, the suffix for the atom count is appended
	 * @return              a IUPAC name for the spiro composite ring system
	 */
	String buildName(int[] numbering, int[] alphaNumericalLocants, boolean includeArabicPrefix, boolean isGenericNameNeeded) {
		StringBuffer sb = new StringBuffer();
		final int spiroAtomCount = numbering.length / 3;

		//render the multiplying prefix
		if (spiroAtomCount > 1) {
			sb.append(Chem.greek(spiroAtomCount));
		}

		sb.append("spiro[");
		final int len = numbering.length;
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append(numbering[i]);
			if (i + 1 < len && numbering[i + 1] < 0) {
				i++;
				int index = numbering[i] - Integer.MIN_VALUE;
				if (ringTree.count > 2) {
					sb.append("^{").append(index).append('}');
				}
			}
		}

		sb.append(']');

		if (!isGenericNameNeeded) {
			sb.append(Chem.alkaneName(originalMolecule.getNodeCount()));
		}
		return sb.toString();
	}

	/**
	 * Enumerates all possible numbering candidates, starting from each of the smallest rings.
	 *
	 * @return      all possible numbering for this ring tree
	 */
	int[][][] getLocants() {
		IntVector initialAtoms = new IntVector();
		findSmallestRings(0, newRingVisitedArray(), initialAtoms, Integer.MAX_VALUE);

		ArrayList numberingCandidates = new ArrayList();
		for (int i = 0; i < initialAtoms.size(); i++) {
			processRingSystem(initialAtoms.get(i), numberingCandidates);
		}

		return Util.listToIntArrayArrays(numberingCandidates);
	}

	/**
	 * Collects into buffer the indices of the smallest ring systems that have a single shared atom
	 * and returns the smallest ring size found.
	 *
	 * @param ringIndex     the ring system to start from
	 * @param ringFlags     the ring systems already visited
	 * @param buffer        receives the ring system indices
	 * @param min           the smallest ring size found so far
	 * @return              the smallest ring size
	 */
	int findSmallestRings(int ringIndex, boolean[] ringFlags, IntVector buffer, int min) {
		if (ringFlags[ringIndex]) {
			return min;
		}
		ringFlags[ringIndex] = true;

		final RingSystem ringSystem = ringTree.systems[ringIndex];
		final IntVector neighbours = ringSystem.adjacentSystems;
		final int size = ringSystem.getRingSize();
		if (!ringSystem.sharedAtoms.hasSeveralValues()) {
			if (size <= min) {
				if (size < min) {
					buffer.clear();
					min = size;
				}
				buffer.add(ringIndex);
			}
		}

		for (int i = 0; i < neighbours.size(); i++) {
			min = findSmallestRings(neighbours.get(i), ringFlags, buffer, min);
		}

		return min;
	}

	/**
	 * Adds the numberings starting from the given ring system to the given list
	 *
	 * @param ringIndex             the ring system to start from
	 * @param numberingCandidates   receives the numberings
	 */
	private void processRingSystem(final int ringIndex, ArrayList numberingCandidates) {
		IntVector alphaNumericalLocants = new IntVector();
		final RingSystem ringSystem = ringTree.systems[ringIndex];
		final int startingAtom = ringSystem.sharedAtoms.get(0);
		int[] numbering = new int[originalMolecule.getNodeCount()];
		walkSpiroRings(ringIndex, startingAtom, newEdgeVisitedArray(), alphaNumericalLocants, numbering, 0, numberingCandidates);
	}

	/**
	 *
	 * @param ringIndex         the index of the current ring system
	 * @param atom              the atom that connects this ring to its predcessor
	 * @param traverseFlags     tells which edge (as a bond index) is already walked
	 * @param curAlphaNumericalLocants
	 *                          the current alpha numerical locants
	 * @param numbering         the current numbering of the atoms
	 * @param number            the current number
	 * @param candidates          the calculated numberings
	 */
	private void walkSpiroRings(final int ringIndex, final int atom, boolean[] traverseFlags, IntVector curAlphaNumericalLocants, int[] numbering, int number, ArrayList candidates) {
		RingSystem ringSystem = ringTree.systems[ringIndex];
		IntVector neighbours = ringSystem.adjacentSystems;
		int[] ringAtoms = ringSystem.getRing();
		final int ringSize = ringAtoms.length;

		int atomIndex = Util.indexOfInt(atom, ringAtoms);
		if (atomIndex == -1) {
			throw new Error();
		}

		int bestDirection = compareDirections(ringAtoms, ringSystem.sharedAtoms, traverseFlags, atomIndex);
		if (bestDirection == -2) {
			//-2 refers to a loop back meaning that the ring is in the numbering already
			int[][] candidate = new int[][] {
					curAlphaNumericalLocants.toArray(),
					numbering
			};
			addCandidate(candidate, candidates);
			return;
		}

		int dirFrom, dirTo;
		if (bestDirection == 0) {
			dirFrom = -1;
			dirTo = 1;
		} else {
			dirTo = dirFrom = bestDirection;
		}

		class Backup {
			boolean[] traverseFlags;
			IntVector curAlphaNumericalLocants;
			int[] numbering;
			int number;
		}

		Backup backup = null;

		for (int dir = dirFrom; dir <= dirTo; dir += 2) {
			if (dirFrom < dirTo) {
				//backup only if there are more then one direction
				if (dir == -1) {
					//backup
					backup = new Backup();
					backup.traverseFlags = traverseFlags.clone();
					backup.curAlphaNumericalLocants = (IntVector)curAlphaNumericalLocants.clone();
					backup.numbering = numbering.clone();
					backup.number = number;
				} else {
					//restore
					traverseFlags = backup.traverseFlags;
					curAlphaNumericalLocants = backup.curAlphaNumericalLocants;
					numbering = backup.numbering;
					number = backup.number;
				}
			}

			// find the next spiro atom in the current ring
			int nextAtom = atom;
			int sharedIndex;
			int cycle = 1;
			while (true) {
				//step to the next atom and mark the walked edge
				int from = nextAtom;
				nextAtom = ringAtoms[(atomIndex + 2 * ringSize + cycle * dir) % ringSize];
				traverseFlags[Util.edgeIndexBetween(originalMolecule, from, nextAtom)] = true;
				if (numbering[nextAtom] == 0) {
					numbering[nextAtom] = ++number;
				}
				sharedIndex = ringSystem.sharedAtoms.indexOf(nextAtom);
				if (sharedIndex != -1) {
					//found a spiro atom
					break;
				}

				cycle++;
			}

			//add the number of cycles to the ring system
			curAlphaNumericalLocants.add(cycle - 1);

			if (numbering[nextAtom] != number) {
				//if the atom was numbered before, add its number to the alpha numerical locants
				curAlphaNumericalLocants.add(numbering[nextAtom] + Integer.MIN_VALUE);
			}

			if (ringSystem.sharedAtoms.indexOf(nextAtom, sharedIndex + 1) == -1) {
				//walk the other ring system only if there are only one connection left
				walkSpiroRings(neighbours.get(sharedIndex), nextAtom, traverseFlags, curAlphaNumericalLocants, numbering, number, candidates);
			} else {
				//if there are more than one connection to the same atom store the state
				Backup backup2 = new Backup();
				backup2.traverseFlags = traverseFlags.clone();
				backup2.curAlphaNumericalLocants = (IntVector)curAlphaNumericalLocants.clone();
				backup2.numbering = numbering.clone();
				backup2.number = number;
				while (sharedIndex != -1) {
					//going on to the next ring system
					walkSpiroRings(neighbours.get(sharedIndex), nextAtom, traverseFlags, curAlphaNumericalLocants, numbering, number, candidates);

					sharedIndex = ringSystem.sharedAtoms.indexOf(nextAtom, sharedIndex + 1);
					if (sharedIndex != -1) {
						//restore state
						traverseFlags = backup2.traverseFlags;
						curAlphaNumericalLocants = backup2.curAlphaNumericalLocants;
						numbering = backup2.numbering;
						number = backup2.number;
					}
				}
			}
		}
	}

	/**
	 * Checks whether there is a ring in which a loop back can be reached.
	 * Also decides which direction should be first in the traverse.
	 * @param atoms          the atoms in the current ring system
	 * @param attachmentPoints        all atoms that connect to other ring system
	 * @param edgeVisited     edges that should not be walked
	 * @param startIndex      the position of the starting atom in atoms
	 * @return    -1                if the smallest direction in step is negative    ( ... 3 1 -1 -3 .... )
	 *             1                if the smallest direction in step is positive   ( ... -3 -1 1 3 ...)
	 *             0                if both directions take the same number of steps
	 *            -2 if there is a ring which is already in the numbering
	 */
	private int compareDirections(int[] atoms, final IntVector attachmentPoints, final boolean[] edgeVisited, final int startIndex) {
		int countP = countSteps(atoms, attachmentPoints, startIndex, edgeVisited, 1);
		int countN = countSteps(atoms, attachmentPoints, startIndex, edgeVisited, -1);

		if (countP == countN) {
			if (countP == Integer.MAX_VALUE) {
				return -2;
			}
			return 0;
		} else {
			return countP < countN ? 1 : -1;
		}
	}


	/**
	 * Counts the number of steps in the given direction until reached an atom
	 * that connects to another ring.
	 *
	 * @param atoms          the atom indices
	 * @param attachPoints    the ring connection points
	 * @param startIndex        start index
	 * @param edgeVisited     edges that should not be walked
	 * @param direction       1 for positive, -1 for negative direction
	 * @return  Integer.MAX_VALUE  if an already visited edge was reached
	 */
	private int countSteps(final int[] atoms, final IntVector attachPoints, final int startIndex, final boolean[] edgeVisited, int direction) {
		final int prevIndex = startIndex;
		final int prev = atoms[prevIndex];
		final int n = atoms.length;
		final int index = (startIndex + direction + n) % n;
		final int cur = atoms[index];
		if (edgeVisited[Util.edgeIndexBetween(originalMolecule, prev, cur)]) {
			return Integer.MAX_VALUE;
		}

		int cycleCount = 1;
		while (true) {
			final int secondIndex = (startIndex + 2 * n + cycleCount * direction) % n;
			if (attachPoints.indexOf(atoms[secondIndex]) != -1) {
				return cycleCount;
			}
			++cycleCount;
		}
	}

	boolean[] newRingVisitedArray() {
		return new boolean[ringTree.systems.length];
	}

	boolean[] newEdgeVisitedArray()	{
		return new boolean[originalMolecule.getEdgeCount()];
	}

	/**
	 * Compares two numberings
	 * @param int1                      the first numbering
	 * @param int2                      the second numbering
	 * @param alphaNumericalLocants1    the atom numbers of the first numbering
	 * @param alphaNumericalLocants2    the atom numbers of the second numbering
	 * @return 0 if the numberings are equivalent
	 */
	int compareLocants(int[] int1, int[] int2, int[] alphaNumericalLocants1, int[] alphaNumericalLocants2) {
		if (int1.length != int2.length) {
			return int1.length < int2.length ? 1 : -1;
		}

		int c = Util.setComparison(int1, int2);
		if (c != 0) {
			return c;
		}

		c = Util.setComparison(alphaNumericalLocants1, alphaNumericalLocants2, ringTree.spiroAtoms);
		if (c != 0) {
			return c;
		}

		return Util.pointToPointComparison(int1, int2);
	}

	void addCandidate(final int[][] candidate, ArrayList numberingCandidates) {
		if (numberingCandidates.size() == 0) {
			numberingCandidates.add(candidate);
		} else {
			int[][] referenceLocants = (int[][])numberingCandidates.get(0);
			int compRes = compareLocants(referenceLocants[0], candidate[0], referenceLocants[1], candidate[1]);
			if (compRes == 0) {
				numberingCandidates.add(candidate);
			} else if (compRes > 0) {
				numberingCandidates.clear();
				numberingCandidates.add(candidate);
			}
		}
	}

	boolean isSpiro() {
		return true;
	}

	/**
	 *
	 * @return          estimated score of the name for comparison with the parse result
	 */
	int getScore() {
		final int unbridgedCount = getUnbridgedCount();

		return 268435456 + (134217728 - unbridgedCount);
	}
}
