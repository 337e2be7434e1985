/*
 * Names a fused pair of a benzene ring and a hetero ring of five or more atoms as "benzo" plus the
 * hetero ring name. The factory accepts only molecules whose SSSR has exactly two rings, one of
 * them six carbons, and every hetero ring atom must have an element prefix. getLocants numbers the
 * system both ways from the fusion bond, compares the hetero atom locants, and keeps the lower
 * numbering or both when they tie. numberRingAtoms walks the hetero ring first and then the
 * benzene ring, marking the fusion atoms with 'a'.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Class for IUPAC names of benzoheterocycles, e.g. <code>benzofuran</code>
 * or <code>3H-indole</code>.
 *
 */
public class BenzoHeterocycle extends SpecialFusedRingSystem {
    /**
     * The indices in the main molecule (originalMolecule) of each atom
     * of the benzene ring.
     */
	private int[] benzeneRingIndexes;

    /**
     * The indices in the main molecule (originalMolecule) of each atom
     * of the hetero ring.
     */
    private int[] heteroRingIndexes;

    static SimplePart createBenzoHeterocycle(Molecule mol,
    	                                                int[] atomIndices) {
	    // Any ring count other than two, no all-carbon six-membered ring, a hetero ring atom
	    // without an element prefix, or a hetero ring under five atoms all give null.
	    int[][] ssrLists = mol.getSSSR();
	    if(ssrLists.length == 2) {
		    int benzeneIndex = findBenzeneRingIndex(mol, ssrLists);
		    if(benzeneIndex == -1) return null;
		    // With exactly two rings, 1 - benzeneIndex picks the other ring.
		    int[] heteroRingIndexes = ssrLists[1 - benzeneIndex];
		    for(int p = heteroRingIndexes.length; --p >= 0;) {
			    MolAtom atom = mol.getAtom(heteroRingIndexes[p]);
			    if(Chem.elementPrefixChecked(atom.getAtno(), true, false) == null) {
			        return null;
			    }
		    }
		    if(heteroRingIndexes.length >= 5) {
			    return new BenzoHeterocycle(mol, atomIndices,
			                                ssrLists[benzeneIndex], heteroRingIndexes);
		    }
	    }
	    return null;
    }

	private static int findBenzeneRingIndex(Molecule mol, int[][] ssrLists) {
		for(int i = 0; i < ssrLists.length; i++) {
			int[] ringIndexes = ssrLists[i];
			if(ringIndexes.length != 6) continue;
			for(int p = 0; p < 6; p++) {
				MolAtom atom = mol.getAtom(ringIndexes[p]);
				if(atom.getAtno() != Chem.C) break;
				// p reaches 5 only when all six ring atoms are carbon.
				if(p == 5) return i;
			}
		}
		return -1;
	}

	private BenzoHeterocycle(Molecule originalMolecule,
	                        int[] atomIndices,
	                        int[] benzeneRingIndexes,
	                        int[] heteroRingIndexes) {
		super(originalMolecule, atomIndices, null);
		this.benzeneRingIndexes = benzeneRingIndexes;
		this.heteroRingIndexes = heteroRingIndexes;
	}

	/**
	 * Returns the hetero atom locants and ring locants of the preferred
	 * numbering, or of both numbering directions if they are equivalent.
	 */
	int[][][] getLocants() {
		int p1 = -1;
		int p2 = -1;
		int ringSize = heteroRingIndexes.length;
		for(int k = 0; k < 6; k++) {
			// p1 is the hetero ring position of the first benzene atom, in benzene order, that is
			// shared by both rings.
			p1 = Util.indexOfInt(benzeneRingIndexes[k], heteroRingIndexes);
			if(p1 != -1) break;
		}
		if(p1 == -1) throw new Error("Could not find fusion indexes");
		p2 = (p1 + 1) % ringSize;
		// Makes p1 and p2 the two adjacent fusion positions in increasing order. In a
		// five-membered ring with p1 = 0, either position 1 is shared, or the pair is really
		// positions 4 and 0.
		if(Util.indexOfInt(heteroRingIndexes[p2], benzeneRingIndexes) != -1) {
			// heteroRingIndexes[p1] and heteroRingIndexes[p2]
			// are both fusion atoms, so we just go p1 -> p2
		} else {
			// heteroRingIndexes[p1 - 1] and heteroRingIndexes[p1]
			// are the fusion atoms, so we shift both positions back
			p2 = p1;
			p1 = (p2 + ringSize - 1) % ringSize;
		}
		// Each direction starts next to one fusion atom and moves away from the other.
		int[] ringLocants1 = numberRingAtoms(p1, false, false);
		int[] ringLocants2 = numberRingAtoms(p2, true, false);
		HeteroAnalyser heteroAnalyser = new HeteroAnalyser(this);
		int[] heteroLocants1 = heteroAnalyser.getHeteroLocants(ringLocants1, null);
		int[] heteroLocants2 = heteroAnalyser.getHeteroLocants(ringLocants2, null);
		int comparison = compareAtomSets(heteroLocants1, heteroLocants2);
		if(comparison < 0) return new int[][][] {{heteroLocants1, ringLocants1}};
		if(comparison > 0) return new int[][][] {{heteroLocants2, ringLocants2}};
		// When there are no hetero locants, both candidate numberings are recomputed in reflected
		// form.
		if(heteroLocants1.length == 0) {
			ringLocants1 = numberRingAtoms(p1, false, true);
			ringLocants2 = numberRingAtoms(p2, true, true);
		}
		return new int[][][] {
			{heteroLocants1, ringLocants1},
			{heteroLocants2, ringLocants2}
		};
	}

	private int[] numberRingAtoms(int pos, boolean dir, boolean reflect) {
		// Indexed by atom index in the whole molecule; atoms outside the two rings keep 0.
		int[] ringLocants = new int[originalMolecule.getAtomCount()];
		int ringSize = heteroRingIndexes.length;
		int step = dir ? 1 : -1;
		int start = (pos + ringSize + step) % ringSize;
		int maxLocant = originalMolecule.getAtomCount() - 1;
		int locant = 0;
		for(int i = 0; ; i++) {
			int atomIndex = heteroRingIndexes[(start + i * step + ringSize) % ringSize];
			// The first ringSize - 2 steps number the non-fusion hetero ring atoms. For a
			// five-membered ring the result is 1, 2, 3, then 3a, 4, 5, 6, 7 and 7a around the
			// benzene ring.
			if(i == ringSize - 2) {
				// atomIndex and the atom at pos are the two fusion atoms
				int fusionPos1 = Util.indexOfInt(
						heteroRingIndexes[(start - step + ringSize) % ringSize], benzeneRingIndexes);
				int fusionPos2 = Util.indexOfInt(atomIndex, benzeneRingIndexes);
				// Chooses the direction around the benzene ring that starts at this fusion atom
				// and moves away from the other one.
				boolean shouldReflect = (fusionPos2 + 1) % 6 == fusionPos1;
				for(int k = 0; k < 6; k++) {
					int multiChar = 0;
					if(k != 0 && k != 5) {
						locant++;
					} else {
						multiChar = 'a';
					}
					int displayedLocant;
					if(!reflect) {
						displayedLocant = locant;
					} else {
						// Reflected locants count down from maxLocant and lose one more for the
						// 'a' atoms. With maxLocant 8, locant 3a shows as 4, and a value of 1
						// becomes maxLocant - 1.
						displayedLocant = maxLocant - locant;
						if(multiChar == 'a') {
							if(displayedLocant == 1) {
								displayedLocant = maxLocant - 1;
							} else {
								displayedLocant--;
							}
						}
					}
					ringLocants[benzeneRingIndexes[(fusionPos2 + k * (shouldReflect ? -1 : 1) + 6) % 6]] =
						Util.packLocantChar(displayedLocant, 0, (char)multiChar, 0);
				}
				return ringLocants;
			}
			locant++;
			ringLocants[atomIndex] = reflect ? maxLocant - locant : locant;
		}
	}

	private int compareAtomSets(int[] atoms1, int[] atoms2) {
		// Set comparison decides first, and a point-by-point comparison breaks ties.
		int setCompResult = Util.setComparison(atoms1, atoms2);
		if(setCompResult != 0) return setCompResult;
		return Util.pointToPointComparison(atoms1, atoms2);
	}

	/**
	 * Appends the hetero atom locants for the given ring locants.
	 */
	void appendName(int[] atoms, int[] ringLocants, boolean putHash,
	                                boolean lastOfArtParent, boolean isDefault,
	                                StringBuffer locantedPointsNameBuilder) {
		HeteroAnalyser heteroAnalyser = new HeteroAnalyser(this);
		int[] heteroAtoms = heteroAnalyser.getHeteroLocants(ringLocants,
		                                                           indices);
		HeteroAnalyser.appendLocantArray(heteroAtoms, putHash, locantedPointsNameBuilder);
	}

	/**
	 * Builds the name as "benzo" followed by the name of the hetero ring.
	 *
	 * @throws Error if <code>showHash</code> is <code>true</code>
	 */
	String buildName(int[] resultLocants, int[] coords,
	                              boolean rejectPosHydro, boolean showHash) {
		// Hash output is not supported, and the request is refused with an Error.
		if(showHash) throw new Error("Unsupported");
		StringBuffer buffer = new StringBuffer("benzo");

		String hetero = Monocycle.buildRingName(
				originalMolecule, coords, false,
				true, true, heteroRingIndexes.length);

		// The hetero ring name is joined to "benzo" with elision, using ring size
		// heteroRingIndexes.length.
		Util.appendWithElision(hetero, buffer);
		return buffer.toString();
	}

	/**
	 * Always returns <code>true</code>.
	 */
	boolean isStandardized() {
		return true;
	}
}
