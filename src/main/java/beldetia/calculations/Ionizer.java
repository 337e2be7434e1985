/*
 * Computes how a molecule ionizes. It neutralizes a working copy of the molecule and asks a pKa
 * calculator for acidic and basic pKa values of each atom. It then picks the sites that ionize and
 * enumerates every combination of ionized and unionized sites as a bitmask microspecies. The
 * percent of each species at a pH comes from chained micro pKa ratios. From that distribution it
 * back-calculates macro pKa values, assigns each one to an atom, and can sweep a pH grid to
 * tabulate species percentages, net charge and the pH of least charge. State lives in fields, so
 * setMolecule followed by calculatepKa (or calcMicroSpecies then calcMsDistribution) must run
 * before the species and distribution accessors, and calcSpeciesOrder must fill the ratio tables
 * before recalcSpeciesOrder reuses them at another pH. A micro mode instead reports per-atom
 * values by neutralizing each charged atom in turn and recalculating.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Ionizer {
	private Tautomerization tautomerization;
	private CanonicResonant canonicResonant;
	/**
	 * assignPkaTypes never picks basic values at or below this as ionizing sites, and calcpKa
	 * clears basic macro values below it unless the pH grid is enabled; ACUTOFF plays the same
	 * role from above for acidic values.
	 */
	public double BCUTOFF = -10.0;
	public double ACUTOFF = 20.0;
	/**
	 * Caps how many sites are enumerated, and every bitmask loop scans this many bits. When more
	 * sites qualify, sortByPkaOrder orders them and keeps only the first maxIons, so 2^maxIons
	 * bounds the species count.
	 */
	private int maxIons = 8;
	private int ionizableAtomCount;
	/**
	 * Atom index of each chosen site. Position k is bit k in every species bitmask and lines up
	 * with micropKaValues[k] and ionizableAtomSigns[k]; every sort swaps all three together.
	 */
	private int[] ionizableAtoms;
	public int microSpecCount;
	/**
	 * Bit k set means site k is ionized: a proton is added on a basic site or removed from an
	 * acidic one. Index 0 has no bits set and the last index has all of them.
	 */
	private int[] microSpecBitmasks;
	/**
	 * One row per ionization level holding {level, first species, last species}; species with the
	 * same number of ionized sites occupy one contiguous index range.
	 */
	private int[][] microSpecTable;
	private int[] ionizableAtomSigns;
	/**
	 * True once calcSpeciesOrder has filled the ratio tables. computeIonization clears it, so it
	 * marks tables that match the sites currently enumerated.
	 */
	public boolean speciesDistribution = false;
	/**
	 * Species indexes after the reordering passes, most abundant first; position 0 is what
	 * getMainMicroSpecies and getMajorMicroSpecies return.
	 */
	private int[] speciesOrder;
	/**
	 * Holds two things in turn. After calcSpeciesOrder or recalcSpeciesOrder, slot i-1 is the
	 * amount of the neutral species divided by the amount of species i. After calcMsDistribution,
	 * slot i is the percentage of species i.
	 */
	private double[] microSpecDistribution = null;
	/**
	 * Indexed by pKa slot, as given by pkalc.pkaAtomIndex. Inside calcpKa the first entries
	 * briefly hold macro values by titration step until they are remapped.
	 */
	private double[] pkaValues = null;
	private int[] pkaTypes = null;
	/**
	 * Position k gives the pKa slot that mapSpeciesToPkaAtoms assigned to the k-th non-NaN macro
	 * pKa.
	 */
	private int[] pkaAtomMap = null;
	public static final int ACIDIC = -1;
	public static final int BASIC = 1;
	public static final int UNKNOWN = 0;
	protected pKa pkalc;
	protected Molecule mol = null;
	public boolean micropKaCalc = false;
	/**
	 * For species i, slot i-1 holds the micro pKa of the step from its parent. Acidic values are
	 * shifted by -10000, so recalcSpeciesOrder treats anything below -9000 as acidic.
	 */
	private double[] microKInfo = null;
	/**
	 * For species i, slot i-1 holds the index of the parent species whose ratio the chain
	 * multiplies.
	 */
	private int[] microIndexInfo = null;
	public boolean ionOverflow = false;
	private double[] micropKaValues;
	/**
	 * Per pKa slot: the opposite-type pKa of a site that has both an acidic and a basic value; its
	 * type is kept in secondPkaTypes.
	 */
	private double[] secondPkaValues;
	private int[] secondPkaTypes;
	public int maxIonCounter = 0;
	/**
	 * Percent of each species (first index) at each grid pH (second index); getMspH(int) fills it
	 * and calcpI reads it.
	 */
	private double[][] mspHDistribution = null;
	/**
	 * Enables the pH grid in calculatepKa. While set, calcpKa skips the cutoff pruning and
	 * mapSpeciesToPkaAtoms allocates degIndex.
	 */
	private boolean mspHCalcEnabled = false;
	/**
	 * True while mspHDistribution matches the current grid. calculatepKa clears it so that
	 * getMspH(int) rebuilds the table, and calcpI only works while it is set.
	 */
	private boolean mspHEnabled = false;
	private double pHLower = 0.0;
	private double pHUpper = 14.0;
	private double pHStep = 1.0;
	private int pHIndexMax;
	private double[] pHValues = null;
	private double[] pHDataBuffer = null;
	/**
	 * Set by sortAtomsByPka when two sites share a pKa within 1e-8. Species percentages are then
	 * weighted by degIndex, which gives duplicate microspecies weight 0 and gives their
	 * representative the group count.
	 */
	private boolean symmetric = false;
	int[] degIndex = null;
	private double[] macroCharge = null;
	public double pI = Double.NaN;
	private int pkaPrefixType = STATICpKaPREFIX;
	public static final int STATICpKaPREFIX = 1;
	public static final int DYNAMICpKaPREFIX = 2;
	private int logPHBondCount = 0;
	double epsilon = 0.001;
	private int acidicAtomCount = 0;
	private int basicAtomCount = 0;
	double temperature = 298.0;
	boolean valenceError;
	boolean aromaticAzaError;
	boolean aromaticAzaAllowed;
	boolean azaBug;
	boolean fixedAzaBug;
	public static final int AZABUG = 2;
	public static final int FIXEDAZABUG = 1;
	public static final int NOAZABUG = 0;
	boolean saltFlag = false;
	boolean saltExists = false;
	boolean tautomerFlag;
	boolean covalentHydrationFlag;
	/**
	 * A site with both values counts as acidic when the mean of its two pKa values is below this
	 * pH. clampAcidicPka and clampBasicPka reject values 6 units beyond it.
	 */
	protected double majpH = 7.4;
	protected int aromType = -1;
	boolean largeModelFlag = false;
	boolean largeModelRecommended = false;
	boolean tautomerCalcFlag = false;
	Molecule inputMolecule;
	boolean logDFlag = false;
	/**
	 * Set only while getMajorMicroSpecies runs; it makes assignPkaTypes clamp pKa values before
	 * choosing sites.
	 */
	boolean majorResonantMode;
	boolean structureError;
	boolean carbanionFlag;

	/**
	 * getMolecule keeps returning the passed object. All later neutralizing and charge edits go to
	 * mol, the object returned by cloneMoleculeWithDocument.
	 */
	public void setMolecule(Molecule molecule) {
		inputMolecule = molecule;
		mol = molecule.cloneMoleculeWithDocument();
		valenceError = false;
	}

	public boolean getSpecOrderFlag() {
		return speciesDistribution;
	}

	public Molecule getMolecule() {
		return inputMolecule;
	}

	public void setMaxIons(int maxIons) {
		this.maxIons = maxIons;
	}

	public int getMaxIons() {
		return maxIons;
	}

	public void setpKaPrefixType(int type) {
		pkaPrefixType = type;
	}

	public int getpKaPrefixType() {
		return pkaPrefixType;
	}

	public boolean getIonOverflowStatus() {
		return ionOverflow;
	}

	public void setLargeModelFlag(boolean flag) {
		largeModelFlag = flag;
	}

	public boolean isLargeModelRecomended() {
		return largeModelRecommended;
	}

	public void setTautomerCalculationFlag(boolean flag) {
		tautomerCalcFlag = flag;
	}

	public boolean getHValenceError() {
		return valenceError;
	}

	public int getMaxIonsCounter() {
		return maxIonCounter;
	}

	public void setBasicpKaLowerLimit(double limit) {
		BCUTOFF = limit;
	}

	public void setAcidicpKaUpperLimit(double limit) {
		ACUTOFF = limit;
	}

	public void setmicropKaCalc(boolean micropKaCalc) {
		this.micropKaCalc = micropKaCalc;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public double getTemperature() {
		return temperature;
	}

	/**
	 * Reads a pKa slot directly instead of going through an atom, which assignIonizationTypes
	 * needs for the second slot (pkaIndex + 1) of a two-site atom.
	 */
	public double getMultypKa(int pkaIndex) {
		if (pkalc.criticalError)
			return Double.NaN;
		return correctForTemperature(pkaIndex, pkaValues[pkaIndex]);
	}

	/**
	 * Returns the temperature-corrected primary value of the atom's slot. Gives NaN on a critical
	 * error or when the atom has no slot.
	 */
	public double getpKa(int atomIndex) {
		if (pkalc.criticalError)
			return Double.NaN;
		int pkaIndex = pkalc.pkaAtomIndex[atomIndex];
		if (pkaIndex == -1)
			return Double.NaN;
		return correctForTemperature(pkaIndex, pkaValues[pkaIndex]);
	}

	/**
	 * Uses the primary value when the requested type matches the slot's primary type, otherwise
	 * the second value if present; a slot of UNKNOWN type always gives NaN. Example: primary
	 * acidic 4.8 with second 2.1, asked for BASIC, gives 2.1.
	 */
	public double getpKa(int atomIndex, int type) {
		if (pkalc.criticalError)
			return Double.NaN;
		int pkaIndex = pkalc.pkaAtomIndex[atomIndex];
		if (pkaIndex == -1)
			return Double.NaN;
		double pka = Double.NaN;
		int pkaType = pkaTypes[pkaIndex];
		if (pkaType != UNKNOWN) {
			if (type == pkaType)
				pka = pkaValues[pkaIndex];
			else if (!Double.isNaN(secondPkaValues[pkaIndex]))
				pka = secondPkaValues[pkaIndex];
		}

		// NaN passes through the correction unchanged. The correction follows the slot's primary
		// type even when the second value was picked.
		return correctForTemperature(pkaIndex, pka);
	}

	public int getpKaType(int atomIndex) {
		int pkaIndex = pkalc.pkaAtomIndex[atomIndex];
		if (pkaIndex == -1)
			return UNKNOWN;
		return pkaTypes[pkaIndex];
	}

	/**
	 * Collects up to three temperature-corrected pKa values of the requested type for an atom, or
	 * returns null. With the dynamic prefix, a charged atom gets its second value appended after
	 * the primary one, while a neutral atom gets only a second value whose own type matches.
	 * Two-site atoms read slots pkaIndex and pkaIndex + 1. With the static prefix, only one-site
	 * atoms return anything: a one-element array from getpKa(atomIndex, type).
	 */
	public double[] getpKaSet(int atomIndex, int type) {
		if (pkalc.criticalError)
			return null;
		int pkaIndex = pkalc.pkaAtomIndex[atomIndex];
		if (pkaIndex == -1)
			return null;
		double[] result = null;
		double[] values = { 0.0D, 0.0D, 0.0D, 0.0D };
		values[0] = Double.NaN;
		values[1] = Double.NaN;
		values[2] = Double.NaN;
		values[3] = Double.NaN;
		int count = 0;
		int charge = 0;
		if (pkaPrefixType == DYNAMICpKaPREFIX) {
			if (Double.isNaN(pkaValues[pkaIndex]) && Double.isNaN(secondPkaValues[pkaIndex]))
				return result;
			// The charge comes from the molecule as passed in, not from the neutralized working
			// copy, so it reflects the caller's ionization state.
			charge = getMolecule().getAtom(atomIndex).getCharge();
			if (pkalc.aMultiplicity[pkaIndex] == 1) {
				if (pkaTypes[pkaIndex] == type) {
					values[0] = pkaValues[pkaIndex];
					++count;
					values[0] = correctForTemperature(pkaIndex, values[0]);
					if (!Double.isNaN(secondPkaValues[pkaIndex]) && charge != 0) {
						values[1] = secondPkaValues[pkaIndex];
						++count;
						values[1] = correctForTemperature(pkaIndex, values[1]);
					}
				} else if (secondPkaTypes[pkaIndex] == type && charge == 0) {
					values[0] = secondPkaValues[pkaIndex];
					++count;
					values[0] = correctForTemperature(pkaIndex, values[0]);
				}
			} else if (pkalc.aMultiplicity[pkaIndex] == 2) {
				if (pkaTypes[pkaIndex] == type) {
					values[0] = pkaValues[pkaIndex];
					++count;
					values[0] = correctForTemperature(pkaIndex, values[0]);
					if (pkaTypes[pkaIndex + 1] == type) {
						values[count] = pkaValues[pkaIndex + 1];
						++count;
						values[count - 1] = correctForTemperature(pkaIndex + 1, values[count - 1]);
					}

					if (!Double.isNaN(secondPkaValues[pkaIndex]) && charge != 0) {
						values[count] = secondPkaValues[pkaIndex];
						++count;
						values[count - 1] = correctForTemperature(pkaIndex, values[count - 1]);
					}
				} else if (pkaTypes[pkaIndex + 1] == type) {
					values[0] = pkaValues[pkaIndex + 1];
					++count;
					values[0] = correctForTemperature(pkaIndex + 1, values[0]);
				}

				// This step needs a neutral atom while the append above needs a charged one, so at
				// most three values are ever collected.
				if (secondPkaTypes[pkaIndex] == type && charge == 0) {
					values[count] = secondPkaValues[pkaIndex];
					++count;
					values[count - 1] = correctForTemperature(pkaIndex, values[count - 1]);
				}
			}
		} else if (pkaPrefixType == STATICpKaPREFIX) {
			if (pkalc.aMultiplicity[pkaIndex] == 1) {
				double pka = getpKa(atomIndex, type);
				if (!Double.isNaN(pka)) {
					result = new double[1];
					result[0] = pka;
				}
			}

			return result;
		}

		// No first value means nothing matched the requested type.
		if (Double.isNaN(values[0])) {
			return null;
		}

		// Two values are put in ascending order for a cation and descending order for an anion.
		// With three, an anion only swaps the first two. A cation swaps first and last if the last
		// is smaller, then swaps middle and last if the middle is larger. Example for a cation
		// with [6.0, 8.0, 3.0]: the steps give [3.0, 8.0, 6.0] and then [3.0, 6.0, 8.0].
		result = new double[count];
		if (count == 1) {
			result[0] = values[0];
		} else if (count == 2) {
			result[0] = values[0];
			result[1] = values[1];
			if (charge > 0) {
				if (result[0] > result[1]) {
					double swap = result[0];
					result[0] = result[1];
					result[1] = swap;
				}
			} else if (charge < 0 && result[0] < result[1]) {
				double swap = result[0];
				result[0] = result[1];
				result[1] = swap;
			}
		} else if (count == 3) {
			result[0] = values[0];
			result[1] = values[1];
			result[2] = values[2];
			if (charge < 0) {
				if (result[0] < result[1]) {
					double swap = result[1];
					result[1] = result[0];
					result[0] = swap;
				}
			} else if (charge > 0) {
				if (result[2] < result[0]) {
					double swap = result[0];
					result[0] = result[2];
					result[2] = swap;
				}

				if (result[1] > result[2]) {
					double swap = result[2];
					result[2] = result[1];
					result[1] = swap;
				}
			}
		}

		return result;
	}

	/**
	 * Relabels each ionizable site's pKa slots from the site atom's charge in the input molecule.
	 * A positive atom, or a neutral atom whose slot is acidic, gets acidic slots. A negative atom,
	 * or a neutral basic one, gets basic slots, except that a two-site atom with charge -1 gets a
	 * basic first slot and an acidic second one. Neutral atoms of UNKNOWN type are left out. Every
	 * caller runs this only with the dynamic prefix.
	 */
	private void assignIonizationTypes() {
		Molecule molecule = getMolecule();
		int count = ionizableAtomCount;
		double[] acidicPkas = new double[count];
		double[] basicPkas = new double[count];
		int[] acidicIndexes = new int[count];
		int[] basicIndexes = new int[count];
		int[] visited = new int[count];

		for (int i = 0; i < count; ++i) {
			acidicPkas[i] = -1.0D;
			basicPkas[i] = -1.0D;
		}

		int basicCount = 0;
		int acidicCount = 0;
		for (int i = 0; i < count; ++i) {
			int atomIndex = ionizableAtoms[i];
			int pkaIndex = pkalc.pkaAtomIndex[atomIndex];
			int charge = molecule.getAtom(atomIndex).getCharge();
			if (pkalc.aMultiplicity[pkaIndex] == 2) {
				// visited ensures that a two-site atom listed more than once in ionizableAtoms
				// adds its two slots only once.
				if (visited[pkaIndex] != 1) {
					if (charge <= 0 && (charge != 0 || pkaTypes[pkaIndex] != ACIDIC)) {
						if (charge < 0 || charge == 0 && pkaTypes[pkaIndex] == BASIC) {
							if (charge == -1) {
								basicPkas[basicCount] = getMultypKa(pkaIndex);
								basicIndexes[basicCount] = pkaIndex;
								++basicCount;
								acidicPkas[acidicCount] = getMultypKa(pkaIndex + 1);
								acidicIndexes[acidicCount] = pkaIndex + 1;
								++acidicCount;
							} else {
								basicPkas[basicCount] = getMultypKa(pkaIndex);
								basicIndexes[basicCount] = pkaIndex;
								++basicCount;
								basicPkas[basicCount] = getMultypKa(pkaIndex + 1);
								basicIndexes[basicCount] = pkaIndex + 1;
								++basicCount;
							}
						}
					} else {
						acidicPkas[acidicCount] = getMultypKa(pkaIndex);
						acidicIndexes[acidicCount] = pkaIndex;
						++acidicCount;
						acidicPkas[acidicCount] = getMultypKa(pkaIndex + 1);
						acidicIndexes[acidicCount] = pkaIndex + 1;
						++acidicCount;
					}

					visited[pkaIndex] = 1;
				}
			} else if (charge <= 0 && (charge != 0 || pkaTypes[pkaIndex] != ACIDIC)) {
				if (charge < 0 || charge == 0 && pkaTypes[pkaIndex] == BASIC) {
					basicPkas[basicCount] = getpKa(atomIndex);
					basicIndexes[basicCount] = pkaIndex;
					++basicCount;
				}
			} else {
				acidicPkas[acidicCount] = getpKa(atomIndex);
				acidicIndexes[acidicCount] = pkaIndex;
				++acidicCount;
			}
		}

		// Selection sort in ascending order that moves each slot index with its value; ties select
		// the later position because of <=.
		for (int i = 0; i < count; ++i) {
			int minPos = i;
			double minPka = acidicPkas[i];
			int minIndex = acidicIndexes[i];

			for (int j = i + 1; j < count; ++j) {
				if (acidicPkas[j] <= minPka) {
					minPos = j;
					minPka = acidicPkas[j];
					minIndex = acidicIndexes[j];
				}
			}

			if (minPos != i) {
				acidicPkas[minPos] = acidicPkas[i];
				acidicPkas[i] = minPka;
				acidicIndexes[minPos] = acidicIndexes[i];
				acidicIndexes[i] = minIndex;
			}
		}

		for (int i = 0; i < count; ++i) {
			int minPos = i;
			double minPka = basicPkas[i];
			int minIndex = basicIndexes[i];

			for (int j = i + 1; j < count; ++j) {
				if (basicPkas[j] <= minPka) {
					minPos = j;
					minPka = basicPkas[j];
					minIndex = basicIndexes[j];
				}
			}

			if (minPos != i) {
				basicPkas[minPos] = basicPkas[i];
				basicPkas[i] = minPka;
				basicIndexes[minPos] = basicIndexes[i];
				basicIndexes[i] = minIndex;
			}
		}

		// The -1.0 placeholders are skipped. Every collected slot gets its new type, and the basic
		// pass runs last.
		for (int i = 0; i < count; ++i) {
			if (acidicPkas[i] != -1.0D) {
				pkaTypes[acidicIndexes[i]] = ACIDIC;
			}
		}

		for (int i = 0; i < count; ++i) {
			if (basicPkas[i] != -1.0D) {
				pkaTypes[basicIndexes[i]] = BASIC;
			}
		}

	}

	/**
	 * Returns the positions in pkalc.pkaActiveAtoms that list atomIndex. The array is sized by the
	 * site's multiplicity, so exactly that many matches are expected.
	 */
	private int[] findPkaSiteAtoms(int atomIndex) {
		int pkaIndex = pkalc.pkaAtomIndex[atomIndex];
		int found = 0;
		int[] sites = new int[pkalc.aMultiplicity[pkaIndex]];

		for (int i = 0; i < pkalc.pkaAtomCount; ++i) {
			if (pkalc.pkaActiveAtoms[i] == atomIndex) {
				sites[found] = i;
				++found;
			}
		}

		return sites;
	}

	/**
	 * Lowest temperature-corrected acidic pKa among active atoms, or NaN when there is none; 1e100
	 * only serves as the starting value.
	 */
	protected double getStrongestAcidicpKa() {
		double strongest = 1.0E100D;
		boolean found = false;

		for (int i = 0; i < pkalc.pkaAtomCount; ++i) {
			double pka = getpKa(pkalc.pkaActiveAtoms[i], ACIDIC);
			if (!Double.isNaN(pka) && strongest > pka) {
				strongest = pka;
				found = true;
			}
		}

		if (!found) {
			strongest = Double.NaN;
		}

		return strongest;
	}

	/**
	 * Rescales the distance from a fixed pivot by 298/temperature, using 0.9 for basic slots and
	 * 4.3 for acidic ones; UNKNOWN slots are unchanged. Example at 310 K: acidic 5.3 becomes
	 * 298/310 × 1.0 + 4.3 ≈ 5.261. At 298 K values are unchanged.
	 */
	private double correctForTemperature(int pkaIndex, double pka) {
		double corrected = pka;
		if (pkaTypes[pkaIndex] == BASIC) {
			corrected = 298.0D / temperature * (pka - 0.9D) + 0.9D;
		} else if (pkaTypes[pkaIndex] == ACIDIC) {
			corrected = 298.0D / temperature * (pka - 4.3D) + 4.3D;
		}

		return corrected;
	}

	/**
	 * True when the strongest basic pKa minus the strongest acidic one exceeds -2; 9.5 and 2.2
	 * give 7.3. If either is NaN the comparison is false.
	 */
	public boolean isTrueZwitterIon() {
		return getStrongestBasicpKa() - getStrongestAcidicpKa() > -2.0D;
	}

	protected double getStrongestBasicpKa() {
		double strongest = -1.0E100D;
		boolean found = false;

		for (int i = 0; i < pkalc.pkaAtomCount; ++i) {
			double pka = getpKa(pkalc.pkaActiveAtoms[i], BASIC);
			if (!Double.isNaN(pka) && pka > strongest) {
				strongest = pka;
				found = true;
			}
		}

		if (!found) {
			strongest = Double.NaN;
		}

		return strongest;
	}

	/**
	 * Recomputes the sites, then fills microSpecBitmasks with every subset of them, level by
	 * level. Single sites come first; each species of the previous level is then extended by every
	 * site above its highest set bit, so each subset appears exactly once. Example with 3 sites:
	 * 1=001, 2=010, 3=100, then 4=011, 5=101, 6=110, then 7=111, with 0 as the neutral form.
	 */
	public void calcMicroSpecies() {
		initMsCalculation();
		if (largeModelRecommended) {
			return;
		}

		if (pkalc.criticalError) {
			return;
		}

		if (ionizableAtomCount != 0) {
			int count = ionizableAtomCount;
			int level = 1;
			int first = 1;
			int next = 1;

			for (int i = 0; i < count; ++i) {
				setSpeciesBit(i, next);
				++next;
			}

			setMicroSpecRow(level, first, next - 1);

			for (int i = 2; i < count; ++i) {
				int[] row = getMicroSpecRow(i - 1);
				int rowSize = row[2] - row[1] + 1;

				for (int j = 0; j < rowSize; ++j) {
					int species = j + row[1];

					// Starting above the highest set bit yields combinations in increasing order
					// without repeats; species 3=100 adds nothing.
					for (int bit = findLastIonizedBit(species) + 1; bit < ionizableAtomCount; ++bit) {
						copySpeciesBits(species, next);
						setSpeciesBit(bit, next);
						++next;
					}
				}

				setMicroSpecRow(i, row[2] + 1, next - 1);
			}

			if (ionizableAtomCount > 1) {
				// microSpecCount - 1 has all ionizableAtomCount low bits set, so it is the fully
				// ionized species. With a single site the first loop has already produced it.
				microSpecBitmasks[microSpecCount - 1] = microSpecCount - 1;
				setMicroSpecRow(ionizableAtomCount, next, next);
			}
		}

		microSpecBitmasks[0] = 0;
		setMicroSpecRow(0, 0, 0);
	}

	/**
	 * Computes 2^bit, which is exact for the small bit positions used here.
	 */
	private void setSpeciesBit(int bit, int species) {
		int mask = (int) Math.pow(2.0D, bit);
		microSpecBitmasks[species] = microSpecBitmasks[species] | mask;
	}

	private void setMicroSpecRow(int level, int first, int last) {
		microSpecTable[level][0] = level;
		microSpecTable[level][1] = first;
		microSpecTable[level][2] = last;
	}

	/**
	 * Linear search; the level must already be in the table, or the loop runs past the last row.
	 */
	private int[] getMicroSpecRow(int level) {
		int row;
		for (row = 0; microSpecTable[row][0] != level; ++row) {
		}

		return microSpecTable[row];
	}

	/**
	 * Highest set bit among the first maxIons bits, or 0 when none is set; for example, 0b0110
	 * gives 2.
	 */
	private int findLastIonizedBit(int species) {
		int mask = 1;
		int bits = microSpecBitmasks[species];
		int bit = 0;
		int last = 0;

		while (bit < maxIons) {
			last = (bits & mask) == mask ? bit : last;
			++bit;
			mask *= 2;
		}

		return last;
	}

	private void copySpeciesBits(int source, int target) {
		microSpecBitmasks[target] = microSpecBitmasks[source];
	}

	public int getIonizableAtomCount() {
		return ionizableAtomCount;
	}

	/**
	 * With recalc, pkalc switches to the given microspecies and its charges are recomputed, so the
	 * values belong to that ionization state; without it the previous molecule is reused. Slot 0
	 * holds a basic site's basic value, slot 1 an acidic site's acidic value, and slot 2 the
	 * opposite-type value; whichever of slots 0 and 1 is unused is NaN.
	 */
	public double[] getMicropKa(int species, int ionIndex, boolean recalc) {
		if (recalc) {
			pkalc.setMolecule(getMicroSpecies(species));
			pkalc.aromatizationType = aromType;
			pkalc.calcCharges();
		}

		double[] result = { 0.0D, 0.0D, 0.0D };
		if (ionizableAtomSigns[ionIndex] == BASIC) {
			result[1] = Double.NaN;
			result[0] = pkalc.getBasicpKa(ionizableAtoms[ionIndex]);
			result[2] = pkalc.getAcidicpKa(ionizableAtoms[ionIndex]);
		} else {
			result[0] = Double.NaN;
			result[1] = pkalc.getAcidicpKa(ionizableAtoms[ionIndex]);
			result[2] = pkalc.getBasicpKa(ionizableAtoms[ionIndex]);
		}

		// When pkalc reports deprotonation or protonation, the main value is replaced by the
		// site's stored micro pKa. The flag is reset so it does not carry into the next query.
		if (pkalc.deprotonation && !Double.isNaN(result[0])) {
			result[0] = micropKaValues[ionIndex];
			pkalc.deprotonation = false;
		}

		if (pkalc.protonation && !Double.isNaN(result[1])) {
			result[1] = micropKaValues[ionIndex];
			pkalc.protonation = false;
		}

		return result;
	}

	/**
	 * Turns the current percentage distribution into macro pKa values. For step i it sums the
	 * species at two adjacent charge levels and sets pKa = -log10([H+] × upper / lower).
	 * All-acidic sets count acidic ionizations and all-basic sets count basic ones. Mixed sets use
	 * acidic minus basic count, stepping down from the fully ionized level. mapSpeciesToPkaAtoms
	 * then assigns each step to a pKa slot.
	 */
	public void calcpKa(double pH) {
		if (speciesDistribution) {
			double ln10 = 2.302585092994046D;
			boolean mixed = false;
			boolean allAcidic = false;
			boolean allBasic = false;
			double hydrogen = Math.pow(10.0D, -pH);
			// Charge of the all-ionized species: element 0 counts acidic sites and element 1
			// counts basic ones.
			int[] fullCharge = getSpeciesCharge(microSpecCount - 1);
			int chargeLevel = fullCharge[0];
			if (fullCharge[0] > 0 && fullCharge[1] > 0) {
				mixed = true;
			} else if (fullCharge[0] == ionizableAtomCount) {
				allAcidic = true;
			} else {
				allBasic = true;
			}

			int step = 1;
			for (int i = 0; i < ionizableAtomCount; ++i) {
				double upper = 0.0D;
				double lower = 0.0D;

				for (int species = 0; species < microSpecCount; ++species) {
					int[] charge = getSpeciesCharge(species);
					if (mixed) {
						if (charge[0] - charge[1] == chargeLevel) {
							upper += microSpecDistribution[species];
						}

						if (charge[0] - charge[1] == chargeLevel - 1) {
							lower += microSpecDistribution[species];
						}
					} else if (allAcidic) {
						if (step == charge[0]) {
							upper += microSpecDistribution[species];
						} else if (charge[0] == step - 1) {
							lower += microSpecDistribution[species];
						}
					} else if (allBasic) {
						if (step == charge[1]) {
							lower += microSpecDistribution[species];
						} else if (charge[1] == step - 1) {
							upper += microSpecDistribution[species];
						}
					}
				}

				// Example: one acidic site at pH 7, 99.9 % ionized and 0.0999 % neutral, gives
				// -log10(1e-7 × 99.9 / 0.0999) ≈ 4.0.
				pkaValues[i] = -Math.log(hydrogen * upper / lower) / ln10;
				++step;
				--chargeLevel;
			}

			// Step values are rekeyed by pKa slot. When a slot already holds a value and its atom
			// has two sites, the next value goes to the following slot.
			pkaAtomMap = new int[pkalc.pkaAtomCount];
			mapSpeciesToPkaAtoms();
			mol.getAtomCount();
			double[] mapped = new double[pkalc.pkaAtomCount];

			for (int i = 0; i < pkalc.pkaAtomCount; ++i) {
				mapped[i] = Double.NaN;
			}

			for (int i = 0; i < pkalc.pkaAtomCount; ++i) {
				int pkaIndex = pkaAtomMap[i];
				if (!Double.isNaN(mapped[pkaIndex])) {
					if (pkalc.aMultiplicity[pkaIndex] == 2) {
						mapped[pkaIndex + 1] = pkaValues[i];
					}
				} else {
					mapped[pkaIndex] = pkaValues[i];
				}
			}

			// Slots that received no macro value are cleared to NaN and UNKNOWN, including their
			// second value.
			for (int i = 0; i < pkalc.pkaAtomCount; ++i) {
				if (!Double.isNaN(mapped[i])) {
					pkaValues[i] = mapped[i];
				} else {
					pkaValues[i] = Double.NaN;
					secondPkaValues[i] = Double.NaN;
					pkaTypes[i] = UNKNOWN;
				}
			}

			// NaN values fail both comparisons and stay as they are.
			if (!mspHCalcEnabled) {
				for (int i = 1; i <= pkalc.pkaAtomCount; ++i) {
					if (pkaValues[i - 1] < BCUTOFF && pkaTypes[i - 1] == BASIC) {
						pkaValues[i - 1] = Double.NaN;
						pkaTypes[i - 1] = UNKNOWN;
					}

					if (pkaValues[i - 1] > ACUTOFF && pkaTypes[i - 1] == ACIDIC) {
						pkaValues[i - 1] = Double.NaN;
						pkaTypes[i - 1] = UNKNOWN;
					}

					if (secondPkaValues[i - 1] < BCUTOFF && secondPkaTypes[i - 1] == BASIC) {
						secondPkaValues[i - 1] = Double.NaN;
					}

					if (secondPkaValues[i - 1] > ACUTOFF && secondPkaTypes[i - 1] == ACIDIC) {
						secondPkaValues[i - 1] = Double.NaN;
					}
				}
			}
		}

	}

	/**
	 * Sums C(n,i) × (n − i) for i < n, the number of pairs of a species and one more site to
	 * ionize; this equals n·2^(n−1). The binomial is built incrementally as C(n,i) = C(n,i−1) ×
	 * (n+1−i) / i. Example n = 3: 3 + 6 + 3 = 12.
	 */
	private int countPossibleSpecies() {
		int binomial = 1;
		int total = 0;

		for (int i = 0; i < ionizableAtomCount; ++i) {
			if (i == 0) {
				binomial = 1;
			} else {
				binomial = binomial * (ionizableAtomCount + 1 - i) / i;
			}

			total += binomial * (ionizableAtomCount - i);
		}

		return total;
	}

	/**
	 * Assigns each macro pKa to a site. The distribution is recomputed at pH equal to that pKa,
	 * and for every site the total percent of species in which it is ionized is compared with 50.
	 * The unused site closest to half ionization wins: fractions of 48 % and 91 % give distances 2
	 * and 41, so the first site is chosen. The ratio tables from calcSpeciesOrder must exist,
	 * because recalcSpeciesOrder only reuses them.
	 */
	private void mapSpeciesToPkaAtoms() {
		int mapped = 0;
		int chosen = 0;
		double[] deviation = new double[ionizableAtomCount];
		boolean[] used = new boolean[ionizableAtomCount];

		for (int i = 0; i < ionizableAtomCount; ++i) {
			used[i] = false;
		}

		// degIndex is filled only for symmetric molecules; the weighting below reads it only when
		// symmetric is set.
		if (mspHCalcEnabled || symmetric) {
			degIndex = new int[microSpecCount];
			if (symmetric) {
				setDegIndex();
			}
		}

		for (int i = 0; i < ionizableAtomCount; ++i) {
			if (!Double.isNaN(pkaValues[i])) {
				double pH = pkaValues[i];
				recalcSpeciesOrder(pH);
				calcMsDistribution(pH);
				double best = 1.0E10D;

				for (int j = 0; j < ionizableAtomCount; ++j) {
					int atomIndex = ionizableAtoms[j];
					int mask = (int) Math.pow(2.0D, j);

					for (int species = 0; species < microSpecCount; ++species) {
						if ((microSpecBitmasks[species] & mask) == mask) {
							if (symmetric) {
								deviation[j] += degIndex[species] * microSpecDistribution[species];
							} else {
								deviation[j] += microSpecDistribution[species];
							}
						}
					}

					// distance of the ionized fraction from the half-ionization point
					deviation[j] = 50.0D - deviation[j];
					double abs = Math.abs(deviation[j]);
					// used prevents a site from taking two macro values; on a tie the earlier site
					// wins because the test is strict.
					if (abs < best && !used[j]) {
						best = abs;
						pkaAtomMap[mapped] = pkalc.pkaAtomIndex[atomIndex];
						chosen = j;
					}

					deviation[j] = 0.0D;
				}

				used[chosen] = true;
				++mapped;
			}
		}

	}

	/**
	 * Returns the 1-based position of the only bit in which the two species differ, or 0 when they
	 * differ in no bit or in several. Example: 101 versus 001 differ only in bit 2, giving 3.
	 */
	private int findSingleDifferingBit(int first, int second) {
		int mask = 1;
		int position = 0;
		int differences = 0;
		int bitNumber = 1;

		for (int i = 0; i < maxIons; ++i) {
			if (((microSpecBitmasks[first] & mask) == mask) != ((microSpecBitmasks[second] & mask) == mask)) {
				++differences;
				position = bitNumber;
			}

			mask *= 2;
			++bitNumber;
		}

		return differences == 1 ? position : 0;
	}

	/**
	 * Net charge of the species is element 1 minus element 0.
	 */
	public int[] getSpeciesCharge(int species) {
		int mask = 1;
		int[] charge = { 0, 0 };

		for (int i = 0; i < maxIons; ++i) {
			if ((microSpecBitmasks[species] & mask) == mask) {
				if (ionizableAtomSigns[i] == ACIDIC) {
					++charge[0];
				} else if (ionizableAtomSigns[i] == BASIC) {
					++charge[1];
				}
			}

			mask *= 2;
		}

		return charge;
	}

	/**
	 * Applies the species' ionizations to a molecule obtained from mol via
	 * cloneMoleculeWithDocument. On a critical error it returns that molecule without changes.
	 */
	public Molecule getMicroSpecies(int species) {
		if (!pkalc.criticalError) {
			Molecule molecule = mol.cloneMoleculeWithDocument();
			applyMicroSpecies(molecule, microSpecBitmasks[species]);
			return molecule;
		} else {
			return mol.cloneMoleculeWithDocument();
		}
	}

	/**
	 * For each set bit, a basic site gains a proton and charge +1, and an acidic site loses one
	 * and gets charge -1.
	 */
	private Molecule applyMicroSpecies(Molecule molecule, int bits) {
		int mask = 1;

		for (int i = 0; i < maxIons; ++i) {
			if ((bits & mask) == mask) {
				if (ionizableAtomSigns[i] == BASIC) {
					addHydrogenCharge(ionizableAtoms[i], 1, molecule);
				} else {
					removeHydrogenCharge(ionizableAtoms[i], -1, molecule);
				}
			}

			mask *= 2;
		}

		return molecule;
	}

	/**
	 * Carbon atoms are left unchanged.
	 */
	private void addHydrogenCharge(int atomIndex, int charge, Molecule molecule) {
		MolAtom atom = molecule.getAtom(atomIndex);
		if (atom.getAtno() != 6) {
			atom.setImplicitHcount(atom.getImplicitHcount() + 1);
			atom.setCharge(charge);
		}

	}

	/**
	 * With no implicit hydrogen left, the charge is still set and valenceError is raised.
	 */
	private void removeHydrogenCharge(int atomIndex, int charge, Molecule molecule) {
		MolAtom atom = molecule.getAtom(atomIndex);
		int implicitHcount = atom.getImplicitHcount();
		if (implicitHcount != 0) {
			atom.setImplicitHcount(implicitHcount - 1);
		} else {
			valenceError = true;
		}

		atom.setCharge(charge);
	}

	public int getMicroSpeciesCount() {
		if (pkalc.criticalError) {
			return 0;
		} else {
			return microSpecCount;
		}
	}

	public int[] getIonizableAtoms() {
		return ionizableAtoms;
	}

	public int getIonizationDegreeCount(int species) {
		int mask = 1;
		int bits = microSpecBitmasks[species];
		int degree = 0;

		for (int i = 0; i < maxIons; ++i) {
			degree += (bits & mask) == mask ? 1 : 0;
			mask *= 2;
		}

		return degree;
	}

	/**
	 * AZABUG takes precedence over FIXEDAZABUG; without the error flag the result is NOAZABUG.
	 */
	protected int getAromaticAzaErrorType() {
		if (aromaticAzaError) {
			if (azaBug) {
				return AZABUG;
			}

			if (fixedAzaBug) {
				return FIXEDAZABUG;
			}
		}

		return NOAZABUG;
	}

	private void setTautomerFlag(boolean flag) {
		tautomerFlag = flag;
	}

	public boolean getTautomerFlag() {
		return tautomerFlag;
	}

	private void setCovalentHydrationFlag(boolean flag) {
		covalentHydrationFlag = flag;
	}

	public boolean getCovalentHydrationFlag() {
		return covalentHydrationFlag;
	}

	public boolean getAromaticAzaError() {
		return aromaticAzaError;
	}

	/**
	 * Clears the per-run aza and salt flags before the sites are recomputed. The tautomer and
	 * hydration flags are copied from the new calculator only when it reports no critical error.
	 */
	public void initMsCalculation() {
		aromaticAzaError = false;
		azaBug = false;
		fixedAzaBug = false;
		saltExists = false;
		computeIonization();
		if (pkalc.criticalError) {
			return;
		}

		setTautomerFlag(pkalc.tautomerization);
		setCovalentHydrationFlag(pkalc.covalentHydration);
	}

	/**
	 * Builds a new pKa calculator on mol and decides the ionizable sites. In the macro path, mol
	 * is neutralized first. A structure error from neutralizing, or an empty molecule, sets the
	 * critical error. The micro path repeats type assignment after setHBondTable, resetting the
	 * arrays in between. The macro path either stops with largeModelRecommended or limits the
	 * sites to maxIons, sizes the tables for 2^count species and sorts the sites by pKa. Example:
	 * 3 sites give 8 species and a 4-row level table.
	 */
	private void computeIonization() {
		ionOverflow = false;
		ionizableAtomCount = 0;
		largeModelRecommended = false;
		structureError = false;
		if (!micropKaCalc) {
			neutralize(mol);
		}

		setSpeciesDistributionFlag(false);
		pkalc = new pKa(mol);
		pkalc.aromatizationType = aromType;
		pkalc.setCriticalErrorFlag();
		if (structureError) {
			pkalc.criticalError = true;
		}

		if (mol.getAtomCount() == 0) {
			pkalc.criticalError = true;
			return;
		}

		pkalc.calcCharges();
		if (pkalc.getHValenceError()) {
			valenceError = true;
		}

		if (pkalc.criticalError) {
			return;
		}

		if (micropKaCalc) {
			if (tautomerCalcFlag) {
				pkalc.setTautomerCalcFlag(true);
			}

			if (carbanionFlag) {
				markCarbanions();
			}

			initAcidicPka();
			allocatePkaArrays(pkalc.macropKaCount);
			assignPkaTypes();
			fillIonizableAtoms();
			pkalc.storemicropk0(micropKaValues, ionizableAtoms);
			if (ionizableAtomCount > 0) {
				pkalc.setHBondTable();

				for (int i = 0; i < pkalc.macropKaCount; ++i) {
					pkaValues[i] = Double.NaN;
					pkaTypes[i] = UNKNOWN;
					secondPkaValues[i] = Double.NaN;
					secondPkaTypes[i] = UNKNOWN;
				}

				assignPkaTypes();
				fillIonizableAtoms();
				pkalc.storemicropk0(micropKaValues, ionizableAtoms);
			}

			ionOverflow = false;
		} else {
			if (tautomerCalcFlag) {
				pkalc.setTautomerCalcFlag(true);
			}

			if (carbanionFlag) {
				markCarbanions();
			}

			initAcidicPka();
			allocatePkaArrays(pkalc.macropKaCount);
			assignPkaTypes();
			// When the large-model flag is set, too many sites stop the run: the count is zeroed
			// and isLargeModelRecomended reports true.
			if (ionizableAtomCount > maxIons && largeModelFlag) {
				ionizableAtomCount = 0;
				largeModelRecommended = true;
				return;
			}

			fillIonizableAtoms();
		}

		maxIonCounter = ionizableAtomCount;
		if (!micropKaCalc) {
			// sortByPkaOrder also reduces ionizableAtomCount to maxIons, so microSpecCount below
			// never exceeds 2^maxIons.
			ionOverflow = ionizableAtomCount > maxIons;
			if (ionOverflow) {
				sortByPkaOrder(micropKaValues);
			}

			microSpecCount = (int) Math.pow(2.0D, ionizableAtomCount);
			microSpecBitmasks = new int[microSpecCount];
			microSpecTable = new int[ionizableAtomCount + 1][3];
			// Sorting happens after the tables are sized but before bitmasks are built, so bit k
			// refers to the k-th site in ascending pKa order.
			sortAtomsByPka(micropKaValues);
			pkalc.storemicropk0(micropKaValues, ionizableAtoms);
			if (ionizableAtomCount > 0) {
				pkalc.setHBondTable();
				addCyanoIncrements();
			}
		}

		updateLogPHBondCount();
	}

	/**
	 * Marks each carbon with charge -1 by writing 1000 into the calculator's chargeState. It reads
	 * the caller's molecule because neutralizing has already cleared those charges in mol.
	 */
	private void markCarbanions() {
		for (int i = 0; i < pkalc.MOLATOMS; ++i) {
			MolAtom atom = inputMolecule.getAtom(i);
			int charge = atom.getCharge();
			if (atom.getAtno() == 6 && charge == -1) {
				int[] chargeState = pkalc.pg.chargeState;
				chargeState[i] = 1000;
			}
		}

	}

	/**
	 * Per-slot arrays start as NaN and UNKNOWN, and cInfo as empty strings, so slots that are
	 * never assigned read as absent.
	 */
	private void allocatePkaArrays(int size) {
		micropKaValues = new double[size];
		pkaValues = new double[size];
		pkaTypes = new int[size];
		secondPkaValues = new double[size];
		secondPkaTypes = new int[size];
		pkalc.cInfo = new String[size];

		for (int i = 0; i < size; ++i) {
			pkaValues[i] = Double.NaN;
			pkaTypes[i] = UNKNOWN;
			secondPkaValues[i] = Double.NaN;
			secondPkaTypes[i] = UNKNOWN;
			pkalc.cInfo[i] = "";
		}

	}

	/**
	 * Decides for each active atom whether it ionizes as an acid or a base. With both values, the
	 * acidic role wins when their mean is below majpH and the acidic value is under ACUTOFF,
	 * otherwise the basic role when its value exceeds BCUTOFF. The other value becomes the second
	 * value, and both counters go up. Example at 7.4 with acidic 10 and basic 3: the mean of 6.5
	 * is below 7.4, so the site is acidic with second value 3. A lone value outside its limit sets
	 * the calculator's type entry to -1.
	 */
	private void assignPkaTypes() {
		ionizableAtomCount = 0;
		acidicAtomCount = 0;
		basicAtomCount = 0;

		for (int i = 0; i < pkalc.pkaAtomCount; ++i) {
			int atomIndex = pkalc.pkaActiveAtoms[i];
			double acidicPka = pkalc.getAcidicpKa(atomIndex);
			double basicPka = pkalc.getBasicpKa(atomIndex);
			if (majorResonantMode) {
				acidicPka = clampAcidicPka(acidicPka);
				basicPka = clampBasicPka(basicPka);
			}

			boolean acidic = false;
			boolean basic = false;
			if (!Double.isNaN(basicPka) && !Double.isNaN(acidicPka)) {
				if (2.0D * majpH - (basicPka + acidicPka) > 0.0D) {
					if (acidicPka < ACUTOFF) {
						acidic = true;
						++acidicAtomCount;
						secondPkaValues[i] = basicPka;
						secondPkaTypes[i] = BASIC;
						++basicAtomCount;
					} else if (basicPka > BCUTOFF) {
						basic = true;
						++basicAtomCount;
						secondPkaValues[i] = acidicPka;
						secondPkaTypes[i] = ACIDIC;
						++acidicAtomCount;
					}
				} else if (basicPka > BCUTOFF) {
					basic = true;
					++basicAtomCount;
					secondPkaValues[i] = acidicPka;
					secondPkaTypes[i] = ACIDIC;
					++acidicAtomCount;
				} else if (acidicPka < ACUTOFF) {
					acidic = true;
					++acidicAtomCount;
					secondPkaValues[i] = basicPka;
					secondPkaTypes[i] = BASIC;
					++basicAtomCount;
				}
			} else if (basicPka > BCUTOFF) {
				basic = true;
				++basicAtomCount;
			} else if (acidicPka < ACUTOFF) {
				acidic = true;
				++acidicAtomCount;
			} else if (!Double.isNaN(basicPka)) {
				basic = false;
				pkalc.pkaBasicType[atomIndex][0] = -1;
			} else if (!Double.isNaN(acidicPka)) {
				acidic = false;
				pkalc.pkaAcidType[atomIndex][0] = -1;
			}

			if (acidic) {
				// pkaValues is filled here only in micro mode; in the macro path the values come
				// later from the distribution.
				if (micropKaCalc) {
					pkaValues[i] = acidicPka;
				}

				pkaTypes[i] = ACIDIC;
				// Each chosen site appends its pKa in active-atom order.
				micropKaValues[ionizableAtomCount] = acidicPka;
				++ionizableAtomCount;
			} else if (basic) {
				if (micropKaCalc) {
					pkaValues[i] = basicPka;
				}

				pkaTypes[i] = BASIC;
				micropKaValues[ionizableAtomCount] = basicPka;
				++ionizableAtomCount;
			}
		}

	}

	/**
	 * Queries the acidic pKa of atom 0 and drops the result; it runs before the arrays are
	 * allocated in both paths of computeIonization.
	 */
	private void initAcidicPka() {
		pkalc.getAcidicpKa(0);
	}

	/**
	 * Rejects acidic values of 15 or more, or at least 6 above majpH (13.4 at the default 7.4);
	 * NaN stays NaN.
	 */
	private double clampAcidicPka(double pka) {
		if (pka >= 15.0D) {
			return Double.NaN;
		} else {
			return pka >= majpH + 6.0D ? Double.NaN : pka;
		}
	}

	/**
	 * Rejects basic values of -2 or less, or at least 6 below majpH (1.4 at the default 7.4).
	 */
	private double clampBasicPka(double pka) {
		if (pka <= -2.0D) {
			return Double.NaN;
		} else {
			return pka <= majpH - 6.0D ? Double.NaN : pka;
		}
	}

	/**
	 * Walks the active atoms in the same order as assignPkaTypes, so ionizableAtoms[k] pairs with
	 * micropKaValues[k].
	 */
	private void fillIonizableAtoms() {
		ionizableAtoms = new int[ionizableAtomCount];
		ionizableAtomSigns = new int[ionizableAtomCount];
		if (ionizableAtomCount == 0) {
			return;
		}

		int filled = 0;

		for (int i = 0; i < pkalc.pkaAtomCount; ++i) {
			int atomIndex = pkalc.pkaActiveAtoms[i];
			if (pkaTypes[i] == ACIDIC) {
				ionizableAtoms[filled] = atomIndex;
				ionizableAtomSigns[filled] = ACIDIC;
				++filled;
			} else if (pkaTypes[i] == BASIC) {
				ionizableAtoms[filled] = atomIndex;
				ionizableAtomSigns[filled] = BASIC;
				++filled;
			}
		}

	}

	private void updateLogPHBondCount() {
		logPHBondCount = pkalc.getlogPHBondCount();
	}

	protected void setSaltFlag(boolean flag) {
		saltFlag = flag;
	}

	protected boolean isSaltExist() {
		return saltExists;
	}

	/**
	 * When the atom's acid-type entries match the checked codes, the type entry is set to -1. One
	 * implicit hydrogen is then removed and the charge set to -1, flagging a salt. If the atom has
	 * no hydrogen it raises valenceError and returns false, leaving the atom unchanged but the
	 * type entry already cleared.
	 */
	private boolean removeCarbanionHydrogen(int atomIndex) {
		int acidType = pkalc.pkaAcidType[atomIndex][5];
		if (acidType == 1 && (pkalc.pkaAcidType[atomIndex][0] == 12 || pkalc.pkaAcidType[atomIndex][0] == 5)) {
			pkalc.pkaAcidType[atomIndex][0] = -1;
			MolAtom atom = mol.getAtom(atomIndex);
			int implicitHcount = atom.getImplicitHcount();
			if (implicitHcount == 0) {
				valenceError = true;
				return false;
			}

			atom.setImplicitHcount(implicitHcount - 1);
			atom.setCharge(-1);
			saltExists = true;
			return true;
		}

		return false;
	}

	/**
	 * Adds the calculator's per-atom increment to each slot's second value; NaN stays NaN.
	 */
	private void addCyanoIncrements() {
		for (int i = 0; i < pkalc.pkaAtomCount; ++i) {
			int atomIndex = pkalc.pkaActiveAtoms[i];
			secondPkaValues[i] += pkalc.cyanoInc[atomIndex];
		}

	}

	public int getlogPHBondCount() {
		return logPHBondCount;
	}

	/**
	 * The atom must be one of the ionizable atoms, or the search runs past the array.
	 */
	protected double getMicropKa(int atomIndex) {
		int i;
		for (i = 0; ionizableAtoms[i] != atomIndex; ++i) {
		}

		return micropKaValues[i];
	}

	/**
	 * Orders sites by ascending pKa, moving atoms, signs and values together. Sites whose values
	 * agree within 1e-8 are grouped, and a charged atom in a group swaps places with a neutral
	 * one. In the bubble sort, equal values are ordered by pkalc.setAtomSphere(atom, 1, 1.0),
	 * larger first, which also sets symmetric. Example: [9.1, 4.2, 4.2] ends as [4.2, 4.2, 9.1].
	 */
	private void sortAtomsByPka(double[] pkas) {
		Molecule molecule = getMolecule();
		int groupId = 1;
		int[] groups = new int[ionizableAtomCount];
		boolean found = false;

		// group atoms with equal pKa values
		for (int i = 0; i < ionizableAtomCount; ++i) {
			double pka = pkas[i];
			if (groups[i] == 0) {
				found = false;

				for (int j = 0; j < ionizableAtomCount; ++j) {
					if (i != j && groups[j] == 0 && Math.abs(pka - pkas[j]) < 1.0E-8D) {
						groups[i] = groupId;
						groups[j] = groupId;
						found = true;
					}
				}
			}

			// groupId advances only after a match, so group numbers stay consecutive; the
			// decrement below leaves the last number used.
			if (found) {
				++groupId;
				found = false;
			}
		}

		--groupId;

		// within a group, neutral atoms go before charged ones
		for (int i = 0; i < ionizableAtomCount; ++i) {
			if (groups[i] != 0 && molecule.getAtom(ionizableAtoms[i]).getCharge() != 0) {
				int group = groups[i];
				boolean swapped = false;

				for (int j = 0; j < ionizableAtomCount && !swapped; ++j) {
					if (j != i && groups[j] == group && molecule.getAtom(ionizableAtoms[j]).getCharge() == 0) {
						int atom = ionizableAtoms[j];
						ionizableAtoms[j] = ionizableAtoms[i];
						ionizableAtoms[i] = atom;
						int sign = ionizableAtomSigns[j];
						ionizableAtomSigns[j] = ionizableAtomSigns[i];
						ionizableAtomSigns[i] = sign;
						double value = pkas[j];
						pkas[j] = pkas[i];
						pkas[i] = value;
						swapped = true;
					}
				}
			}
		}

		symmetric = false;

		for (int pass = 1; pass < ionizableAtomCount; ++pass) {
			for (int j = 0; j < ionizableAtomCount - pass; ++j) {
				boolean swap;
				if (Math.abs(pkas[j] - pkas[j + 1]) < 1.0E-8D) {
					swap = pkalc.setAtomSphere(ionizableAtoms[j], 1, 1.0D) < pkalc.setAtomSphere(ionizableAtoms[j + 1], 1, 1.0D);
					symmetric = true;
				} else if (pkas[j] > pkas[j + 1]) {
					swap = true;
				} else {
					swap = false;
				}

				if (swap) {
					int atom = ionizableAtoms[j];
					ionizableAtoms[j] = ionizableAtoms[j + 1];
					ionizableAtoms[j + 1] = atom;
					int sign = ionizableAtomSigns[j];
					ionizableAtomSigns[j] = ionizableAtomSigns[j + 1];
					ionizableAtomSigns[j + 1] = sign;
					double value = pkas[j];
					pkas[j] = pkas[j + 1];
					pkas[j + 1] = value;
				}
			}
		}

	}

	/**
	 * Bubble sort keyed by the signs of each pair: 10·sign[j] + 5·sign[j+1] + 100. Acid-acid gives
	 * 85 (ascending) and base-base gives 115 (descending). Acid then base gives 95 and swaps when
	 * the mean pKa is above majpH; base then acid gives 105 and swaps when the mean is below.
	 * Example at 7.4: base 9 before acid 4 has a mean of 6.5, so the acid moves first. The count
	 * is then cut to maxIons, keeping the leading sites.
	 */
	private void sortByPkaOrder(double[] pkas) {
		boolean swap = false;

		for (int pass = 1; pass < ionizableAtomCount; ++pass) {
			for (int j = 0; j < ionizableAtomCount - pass; ++j) {
				switch (10 * ionizableAtomSigns[j] + 5 * ionizableAtomSigns[j + 1] + 100) {
				case 85:
					if (pkas[j] > pkas[j + 1]) {
						swap = true;
					}
					break;
				case 95:
					if (2.0D * majpH - (pkas[j] + pkas[j + 1]) < 0.0D) {
						swap = true;
					}
					break;
				case 105:
					if (2.0D * majpH - (pkas[j] + pkas[j + 1]) > 0.0D) {
						swap = true;
					}
					break;
				case 115:
					if (pkas[j] < pkas[j + 1]) {
						swap = true;
					}
					break;
				default:
					break;
				}

				if (swap) {
					int atom = ionizableAtoms[j];
					ionizableAtoms[j] = ionizableAtoms[j + 1];
					ionizableAtoms[j + 1] = atom;
					int sign = ionizableAtomSigns[j];
					ionizableAtomSigns[j] = ionizableAtomSigns[j + 1];
					ionizableAtomSigns[j + 1] = sign;
					double value = pkas[j];
					pkas[j] = pkas[j + 1];
					pkas[j + 1] = value;
					swap = false;
				}
			}
		}

		ionizableAtomCount = maxIons;
	}

	public int getBasicAtomCount() {
		return basicAtomCount;
	}

	public int getAcidicAtomCount() {
		return acidicAtomCount;
	}

	/**
	 * Removes formal charges by adjusting implicit hydrogens on charged O, N, S and P atoms,
	 * isolated anions and carbanions. A negative atom gains |charge| hydrogens, and a positive one
	 * with hydrogens loses charge hydrogens; for example, N with 3 H and charge +1 becomes N with
	 * 2 H and charge 0. A nitrogen whose bonds plus hydrogens would exceed 3, or a cation with
	 * fewer hydrogens than its charge, sets structureError. The method then returns at once,
	 * skipping later atoms and, with the dynamic prefix, the re-aromatization. Positive atoms
	 * without hydrogen keep their charge.
	 */
	public void neutralize(Molecule molecule) {
		carbanionFlag = false;
		int atomCount = molecule.getAtomCount();
		if (pkaPrefixType == DYNAMICpKaPREFIX) {
			molecule.dearomatize();
		}

		for (int i = 0; i < atomCount; ++i) {
			MolAtom atom = molecule.getAtom(i);
			int charge = atom.getCharge();
			int atno = atom.getAtno();
			boolean isolatedAnion = false;
			if (isIsolatedAnion(atom, charge)) {
				isolatedAnion = true;
			}

			if ((atno == 8 || atno == 7 || atno == 16 || atno == 15 || isolatedAnion || atno == 6 && charge == -1)
					&& charge != 0) {
				int implicitHcount = atom.getImplicitHcount();
				if (charge < 0) {
					int added = -1 * charge;
					int valence = atom.getBondCount() + (implicitHcount + added);
					if (atno == 7 && valence > 3) {
						structureError = true;
						return;
					}

					atom.setImplicitHcount(implicitHcount + added);
					atom.setCharge(0);
					if (atno == 6) {
						carbanionFlag = true;
					}
				} else if (implicitHcount > 0) {
					if (implicitHcount - charge < 0) {
						structureError = true;
						return;
					}

					atom.setImplicitHcount(implicitHcount - charge);
					atom.setCharge(0);
				}
			}
		}

		if (pkaPrefixType == DYNAMICpKaPREFIX) {
			molecule.aromatize(1);
		}

	}

	/**
	 * Single-atom form of neutralize without the element filter. It returns false when nothing
	 * changed or on a structure error, and calcMicroPkaValues treats either as a critical error.
	 */
	private boolean neutralizeAtom(Molecule molecule, int atomIndex) {
		MolAtom atom = molecule.getAtom(atomIndex);
		int charge = atom.getCharge();
		int atno = atom.getAtno();
		int implicitHcount = atom.getImplicitHcount();
		if (charge < 0) {
			int added = -1 * charge;
			int valence = atom.getBondCount() + (implicitHcount + added);
			if (atno == 7 && valence > 3) {
				structureError = true;
				return false;
			}

			atom.setImplicitHcount(implicitHcount + added);
			atom.setCharge(0);
			return true;
		}

		if (implicitHcount > 0) {
			if (implicitHcount - charge < 0) {
				structureError = true;
				return false;
			}

			atom.setImplicitHcount(implicitHcount - charge);
			atom.setCharge(0);
			return true;
		}

		return false;
	}

	/**
	 * Undoes neutralizeAtom, because adding the charge to the hydrogen count reverses the
	 * hydrogens moved there. Example: O with charge -1 and no H was given one H; restoring with -1
	 * leaves zero H and charge -1.
	 */
	private void setAtomChargeAndH(Molecule molecule, int atomIndex, int charge) {
		MolAtom atom = molecule.getAtom(atomIndex);
		atom.setImplicitHcount(atom.getImplicitHcount() + charge);
		atom.setCharge(charge);
	}

	/**
	 * Returns the first species whose bitmask contains every bit in bits. Species are stored by
	 * increasing number of set bits, so the first match is the exact one. Returns 0 for bits 0 or
	 * when nothing matches.
	 */
	public int getMsIndex(int bits) {
		for (int i = 0; i < microSpecCount; ++i) {
			if ((microSpecBitmasks[i] & bits) == bits) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Returns the ratio neutral/species for a species by chaining from its parent, which is the
	 * species without its highest ionized site. The parent's ratio (1 for the neutral form) is
	 * multiplied by 10^(pH − pKa) for a basic step or 10^(pKa − pH) for an acidic one. The step's
	 * pKa and parent are stored for recalcSpeciesOrder. With logDFlag, both values of the site are
	 * considered and chosen as in assignPkaTypes. Example: acidic 4.0 at pH 7 gives 1e-7 / 1e-4 =
	 * 1e-3.
	 */
	public double calcSpeciesRatio(int species, double pH, boolean recalc) {
		double hydrogen = Math.pow(10.0D, -pH);
		int mask = 1;
		int accumulated = 0;
		int parentBits = 0;
		int lastBit = 0;

		// the parent species is this one without its highest ionized site
		for (int i = 0; i < maxIons; ++i) {
			if ((microSpecBitmasks[species] & mask) == mask) {
				parentBits = accumulated;
				lastBit = i;
				accumulated |= mask;
			}

			mask *= 2;
		}

		int parent = getMsIndex(parentBits);
		double ratio = parent == 0 ? 1.0D : microSpecDistribution[parent - 1];
		double[] micropKa = getMicropKa(parent, lastBit, recalc);
		double basicPka = 0.0D;
		double acidicPka = 0.0D;
		// A value of 0.0 means unset; without logDFlag both stay 0.0 and the last two branches
		// below apply.
		if (logDFlag) {
			if (!Double.isNaN(micropKa[0]) && !Double.isNaN(micropKa[2])) {
				basicPka = micropKa[0];
				acidicPka = micropKa[2];
			} else if (!Double.isNaN(micropKa[1]) && !Double.isNaN(micropKa[2])) {
				basicPka = micropKa[2];
				acidicPka = micropKa[1];
			}
		}

		// acidic values are stored offset by -10000 to tell them apart from basic ones
		if (acidicPka != 0.0D && basicPka != 0.0D) {
			if (2.0D * majpH - (basicPka + acidicPka) > 0.0D) {
				if (acidicPka < ACUTOFF) {
					microKInfo[species - 1] = acidicPka - 10000.0D;
					microIndexInfo[species - 1] = parent;
					ratio = ratio * hydrogen / Math.pow(10.0D, -acidicPka);
				} else if (basicPka > BCUTOFF) {
					microKInfo[species - 1] = basicPka;
					microIndexInfo[species - 1] = parent;
					ratio = ratio * Math.pow(10.0D, -basicPka) / hydrogen;
				}
			} else if (!Double.isNaN(basicPka)) {
				microKInfo[species - 1] = basicPka;
				microIndexInfo[species - 1] = parent;
				ratio = ratio * Math.pow(10.0D, -basicPka) / hydrogen;
			} else if (!Double.isNaN(acidicPka)) {
				microKInfo[species - 1] = acidicPka - 10000.0D;
				microIndexInfo[species - 1] = parent;
				ratio = ratio * hydrogen / Math.pow(10.0D, -acidicPka);
			}
		} else if (!Double.isNaN(micropKa[0])) {
			microKInfo[species - 1] = micropKa[0];
			microIndexInfo[species - 1] = parent;
			ratio = ratio * Math.pow(10.0D, -micropKa[0]) / hydrogen;
		} else if (!Double.isNaN(micropKa[1])) {
			microKInfo[species - 1] = micropKa[1] - 10000.0D;
			microIndexInfo[species - 1] = parent;
			ratio = ratio * hydrogen / Math.pow(10.0D, -micropKa[1]);
		}

		return ratio;
	}

	private void setSpeciesDistributionFlag(boolean flag) {
		speciesDistribution = flag;
	}

	public void setlogDFlag(boolean flag) {
		logDFlag = flag;
	}

	public double[] getMicroKInfo() {
		return microKInfo;
	}

	public int[] getMicroIndexInfo() {
		return microIndexInfo;
	}

	/**
	 * Allocates the ratio tables, fills slot i-1 for each species i through calcSpeciesRatio, then
	 * orders the species by abundance. Children of one parent are contiguous, so recalc is set
	 * only when a new run starts. For 3 sites the level-2 runs are species 4–5 from species 1 and
	 * species 6 from species 2, each starting with a fresh pkalc calculation.
	 */
	public void calcSpeciesOrder(double pH) {
		speciesOrder = new int[microSpecCount];
		microSpecDistribution = new double[microSpecCount];
		microKInfo = new double[microSpecCount];
		microIndexInfo = new int[microSpecCount];

		for (int i = 0; i < microSpecCount; ++i) {
			speciesOrder[i] = i;
		}

		int level = 1;
		int[] row = getMicroSpecRow(level);
		int rowSize = row[2] - row[1] + 1;
		int count = ionizableAtomCount;
		boolean recalc = true;
		int groupSize = count;
		int groupLimit = count;
		int inGroup = 0;
		int remaining = rowSize;

		for (int i = 1; i < microSpecCount; ++i) {
			if (remaining == 0) {
				++level;
				int[] nextRow = getMicroSpecRow(level);
				remaining = nextRow[2] - nextRow[1] + 1;
				--count;
				groupSize = count;
				groupLimit = count;
				recalc = true;
				inGroup = 0;
			} else if (inGroup == groupSize) {
				recalc = true;
				--groupSize;
				inGroup = 0;
				if (groupSize == 0 & remaining != 0) {
					--groupLimit;
					groupSize = groupLimit;
					if (groupSize <= 0) {
						groupSize = 1;
					}
				}
			}

			microSpecDistribution[i - 1] = calcSpeciesRatio(i, pH, recalc);
			recalc = false;
			--remaining;
			++inGroup;
		}

		// A slot below 1 means species i+1 outnumbers the neutral form, so it moves ahead of
		// species 0.
		for (int i = 0; i < microSpecCount - 1; ++i) {
			if (microSpecDistribution[i] < 1.0D) {
				reorderSpecies(0, i + 1);
			}
		}

		// Moves species j+1 ahead of species i+1 when its amount is larger.
		for (int i = 0; i < microSpecCount - 1; ++i) {
			for (int j = i + 1; j < microSpecCount - 1; ++j) {
				if (microSpecDistribution[j] / microSpecDistribution[i] < 1.0D) {
					reorderSpecies(i + 1, j + 1);
				}
			}
		}

		setSpeciesDistributionFlag(true);
	}

	/**
	 * Rebuilds the neutral/species ratios for a new pH from microKInfo and microIndexInfo alone,
	 * without the pKa calculator, then repeats the abundance reordering. calcSpeciesOrder must
	 * already have run for the same species set. Parents have lower indexes, so each parent ratio
	 * is ready before a child reads it. Example: −9996 (acidic 4.0) at pH 7 gives 10^(4 − 7) =
	 * 1e-3.
	 */
	public void recalcSpeciesOrder(double pH) {
		for (int i = 0; i < microSpecCount; ++i) {
			speciesOrder[i] = i;
		}

		for (int i = 0; i < microSpecCount; ++i) {
			microSpecDistribution[i] = 0.0D;
		}

		Math.pow(10.0D, -pH);

		for (int i = 1; i < microSpecCount; ++i) {
			int parent = microIndexInfo[i - 1];
			double parentRatio = parent == 0 ? 1.0D : microSpecDistribution[parent - 1];
			double pka = microKInfo[i - 1];
			double ratio;
			if (pka > -9000.0D) {
				ratio = parentRatio * Math.pow(10.0D, pH - pka);
			} else {
				ratio = parentRatio * Math.pow(10.0D, pka + 10000.0D - pH);
			}

			microSpecDistribution[i - 1] = ratio;
		}

		for (int i = 0; i < microSpecCount - 1; ++i) {
			if (microSpecDistribution[i] < 1.0D) {
				reorderSpecies(0, i + 1);
			}
		}

		for (int i = 0; i < microSpecCount - 1; ++i) {
			for (int j = i + 1; j < microSpecCount - 1; ++j) {
				if (microSpecDistribution[j] / microSpecDistribution[i] < 1.0D) {
					reorderSpecies(i + 1, j + 1);
				}
			}
		}

	}

	/**
	 * When species second comes after species first, moves second into first's position and shifts
	 * the entries in between back by one; otherwise the order is unchanged. Example: [0, 1, 2, 3]
	 * with (0, 3) becomes [3, 0, 1, 2].
	 */
	private void reorderSpecies(int first, int second) {
		int firstPos;
		for (firstPos = 0; speciesOrder[firstPos] != first; ++firstPos) {
		}

		int secondPos;
		for (secondPos = 0; speciesOrder[secondPos] != second; ++secondPos) {
		}

		if (secondPos - firstPos > 1) {
			int moved = speciesOrder[secondPos];

			for (int i = 0; secondPos - i > firstPos; ++i) {
				speciesOrder[secondPos - i] = speciesOrder[secondPos - i - 1];
			}

			speciesOrder[firstPos] = moved;
		} else if (secondPos > firstPos) {
			int swap = speciesOrder[firstPos];
			speciesOrder[firstPos] = speciesOrder[secondPos];
			speciesOrder[secondPos] = swap;
		}

	}

	public Molecule getSortedMicroSpecies(int rank) {
		Molecule microSpecies;
		if (microSpecCount == 1) {
			microSpecies = getMicroSpecies(0);
		} else {
			microSpecies = getMicroSpecies(speciesOrder[rank]);
		}

		return microSpecies;
	}

	/**
	 * Converts neutral/species ratios into percentages. The top-ranked species gets a large fixed
	 * amount, every other species gets that amount divided by the ratio top/species, and the
	 * amounts are scaled to sum to 100. Species 0 has no stored ratio, so it uses 1/ratio(top),
	 * and when the neutral form is on top the stored ratio is used directly. Example with one
	 * acidic site at ratio 1e-3: order [1, 0], amounts 2e6 and 2e3, giving about 99.9 and 0.0999.
	 */
	public double[] calcMsDistribution(double pH) {
		if (ionizableAtomCount != 0) {
			// An existing species order is kept, so callers changing pH run recalcSpeciesOrder
			// first.
			if (!speciesDistribution) {
				calcSpeciesOrder(pH);
			}

			double[] amounts = new double[microSpecCount];
			amounts[speciesOrder[0]] = 1000000.0D * microSpecCount;
			int topIndex = speciesOrder[0] - 1 < 0 ? 0 : speciesOrder[0] - 1;

			for (int i = 1; i < microSpecCount; ++i) {
				int index = speciesOrder[i] - 1 < 0 ? 0 : speciesOrder[i] - 1;
				double ratio;
				if (speciesOrder[i] == 0) {
					ratio = 1.0D / microSpecDistribution[topIndex];
				} else if (speciesOrder[0] - 1 < 0) {
					ratio = microSpecDistribution[index];
				} else {
					ratio = microSpecDistribution[index] / microSpecDistribution[topIndex];
				}

				amounts[speciesOrder[i]] = amounts[speciesOrder[0]] / ratio;
			}

			double total = 0.0D;
			for (int i = 0; i < microSpecCount; ++i) {
				total += amounts[i];
			}

			for (int i = 0; i < microSpecCount; ++i) {
				microSpecDistribution[i] = 100.0D * amounts[i] / total;
			}
		}

		return microSpecDistribution;
	}

	public double getSortedMsDistribution(int rank) {
		double distribution;
		if (microSpecCount == 1) {
			distribution = 100.0D;
		} else {
			distribution = microSpecDistribution[speciesOrder[rank]];
		}

		return distribution;
	}

	public double getMsDist(int species) {
		return microSpecDistribution[species];
	}

	/**
	 * Null when no distribution is available and the molecule has ionizable sites.
	 */
	public Molecule getMainMicroSpecies() {
		Molecule molecule = null;
		if (speciesDistribution) {
			molecule = getMicroSpecies(speciesOrder[0]);
		} else if (ionizableAtomCount == 0) {
			molecule = getMicroSpecies(0);
		}

		return molecule;
	}

	/**
	 * Returns the most abundant microspecies at majpH, with pKa clamping on during any
	 * recomputation. A molecule whose SMILES differs from the stored one forces a full
	 * calculation; otherwise an existing distribution is reused at majpH without redoing site
	 * selection. The distribution flag is cleared afterwards either way. On a critical error the
	 * passed molecule is returned.
	 */
	public Molecule getMajorMicroSpecies(double majpH, Molecule molecule) {
		this.majpH = majpH;
		Molecule major = null;
		majorResonantMode = true;
		checkMoleculeChanged(molecule);
		if (speciesDistribution) {
			if (getIonizableAtomCount() != 0) {
				recalcSpeciesOrder(majpH);
				calcMsDistribution(majpH);
				major = getMicroSpecies(speciesOrder[0]);
			} else {
				major = getMicroSpecies(0);
			}

			setSpeciesDistributionFlag(false);
		} else if (!speciesDistribution) {
			setMolecule(molecule);
			calcMicroSpecies();
			if (getIonizableAtomCount() != 0) {
				calcMsDistribution(majpH);
				major = getMicroSpecies(speciesOrder[0]);
			} else {
				if (pkalc.criticalError) {
					setSpeciesDistributionFlag(false);
					majorResonantMode = false;
					return getMolecule();
				}

				major = getMicroSpecies(0);
			}

			setSpeciesDistributionFlag(false);
		}

		majorResonantMode = false;
		return major;
	}

	/**
	 * With no stored molecule, the SMILES comparison fails and the new molecule is taken.
	 */
	private void checkMoleculeChanged(Molecule molecule) {
		String smiles = molecule.toFormat("smiles");
		String previousSmiles = null;
		if (inputMolecule != null) {
			previousSmiles = inputMolecule.toFormat("smiles");
		}

		if (!smiles.equals(previousSmiles)) {
			setMolecule(molecule);
			setSpeciesDistributionFlag(false);
		}

	}

	public int getSortedMsIndex(int rank) {
		int index;
		if (microSpecCount == 1) {
			index = 0;
		} else {
			index = speciesOrder[rank];
		}

		return index;
	}

	public void calculatepKa(Molecule molecule, double pH) {
		setMolecule(molecule);
		calculatepKa(pH);
	}

	public void calculatepKa() {
		calculatepKa(1.0D);
	}

	/**
	 * Macro mode enumerates species, takes their distribution at pH and derives macro pKa values;
	 * micro mode computes per-atom values instead. An enabled pH grid is rebuilt first and the
	 * cached grid table marked stale.
	 */
	public void calculatepKa(double pH) {
		if (mspHCalcEnabled) {
			buildPhGrid();
			setMspH(false);
		}

		if (!micropKaCalc) {
			calcMicroSpecies();
			if (ionizableAtomCount != 0) {
				calcMsDistribution(pH);
				calcpKa(pH);
				if (pkaPrefixType == DYNAMICpKaPREFIX) {
					assignIonizationTypes();
				}
			}
		} else if (pkaPrefixType == DYNAMICpKaPREFIX) {
			calcMicroPkaValues();
		} else {
			calcMicroPkaValues();
		}

	}

	/**
	 * Computes per-atom pKa values for a molecule kept in its given charge state. Values of atoms
	 * that already have them are saved. Each charged atom that needs more work is neutralized
	 * alone, everything is recomputed, the value at its slot is saved, and the charge is restored.
	 * These are charged two-site atoms and charged O, N, S, P, isolated anions or carbanions
	 * without a value. Each recomputation replaces pkalc, so the slot map and multiplicities are
	 * copied first and written back at the end. Any neutralization failure clears all values.
	 */
	private void calcMicroPkaValues() {
		initMsCalculation();
		if (pkalc.criticalError) {
			resetPkaValues();
			return;
		}

		if (pkalc.pkaAtomCount == 0) {
			return;
		}

		int found = 0;
		double[] savedPkas = new double[pkalc.macropKaCount];
		double[] savedSecondPkas = new double[pkalc.macropKaCount];
		int[] charges = new int[pkalc.macropKaCount];
		int[] savedTypes = new int[pkalc.macropKaCount];
		int[] savedSecondTypes = new int[pkalc.macropKaCount];
		int[] pkaAtoms = new int[pkalc.macropKaCount];
		int[] activeAtoms = new int[pkalc.macropKaCount];

		for (int i = 0; i < pkalc.macropKaCount; ++i) {
			savedPkas[i] = Double.NaN;
			savedSecondPkas[i] = Double.NaN;
			pkaAtoms[i] = -1;
		}

		int pkaAtomNumber = 0;
		for (int i = 0; i < pkalc.MOLATOMS; ++i) {
			if (pkalc.pkaAtomIndex[i] != -1) {
				pkaAtoms[pkaAtomNumber] = i;
				++pkaAtomNumber;
			}
		}

		for (int i = 0; i < pkalc.pkaAtomCount; ++i) {
			activeAtoms[i] = pkalc.pkaActiveAtoms[i];
		}

		int[] multiplicity = new int[pkalc.pkaAtomCount];
		for (int i = 0; i < pkalc.pkaAtomCount; ++i) {
			multiplicity[i] = pkalc.aMultiplicity[i];
		}

		int macropKaCount = pkalc.macropKaCount;
		int pkaAtomCount = pkalc.pkaAtomCount;

		for (int i = 0; i < pkaAtomCount; ++i) {
			int atomIndex = activeAtoms[i];
			MolAtom atom = mol.getAtom(atomIndex);
			int charge = atom.getCharge();
			int radicalCount = atom.getRadicalCount();
			int atno = atom.getAtno();
			if (!Double.isNaN(pkaValues[i])) {
				if (charge != 0) {
					if (multiplicity[i] > 1) {
						charges[i] = charge;
					} else {
						// A charged one-site atom keeps its value but triggers a re-sort of the
						// sites, and with the dynamic prefix a retyping, before the value is
						// saved.
						sortAtomsByPka(micropKaValues);
						if (pkaPrefixType == DYNAMICpKaPREFIX) {
							assignIonizationTypes();
						}
					}
				}

				savedPkas[i] = pkaValues[i];
				savedSecondPkas[i] = secondPkaValues[i];
				savedTypes[i] = pkaTypes[i];
				savedSecondTypes[i] = secondPkaTypes[i];
				++found;
			} else if (charge != 0 && radicalCount == 0) {
				boolean isolatedAnion = false;
				if (isIsolatedAnion(atom, charge)) {
					isolatedAnion = true;
				}

				if (atno == 8 || atno == 7 || atno == 16 || atno == 15 || isolatedAnion || atno == 6 && charge == -1) {
					charges[i] = charge;
				}
			}
		}

		// charged atoms are neutralized one at a time, recalculated, then restored
		for (int i = 0; i < pkaAtomCount; ++i) {
			int atomIndex = activeAtoms[i];
			if (charges[i] != 0) {
				carbanionFlag = false;
				boolean neutralized;
				// Carbon is neutralized between dearomatize and aromatize(1). It sets
				// carbanionFlag, so the next computeIonization marks carbanions.
				if (pkalc.getSymbol(atomIndex).equals("C")) {
					mol.dearomatize();
					if (!neutralizeAtom(mol, atomIndex)) {
						pkalc.criticalError = true;
						resetPkaValues();
						return;
					}

					neutralized = true;
					mol.aromatize(1);
					carbanionFlag = true;
				} else {
					if (!neutralizeAtom(mol, atomIndex)) {
						pkalc.criticalError = true;
						resetPkaValues();
						return;
					}

					neutralized = true;
				}

				if (neutralized) {
					initMsCalculation();
					if (pkalc.criticalError) {
						resetPkaValues();
						return;
					}

					int pkaIndex = getPkaIndexOfAtom(atomIndex);
					if (pkaIndex != -1) {
						if (pkalc.criticalError) {
							resetPkaValues();
							return;
						}

						sortAtomsByPka(micropKaValues);
						if (pkaPrefixType == DYNAMICpKaPREFIX) {
							assignIonizationTypes();
						}

						savedPkas[i] = pkaValues[pkaIndex];
						savedSecondPkas[i] = secondPkaValues[pkaIndex];
						savedTypes[i] = pkaTypes[pkaIndex];
						savedSecondTypes[i] = secondPkaTypes[pkaIndex];
						// found counts only recomputed slots that produced a value.
						if (!Double.isNaN(pkaValues[pkaIndex])) {
							++found;
						}
					}

					// Restoring the charge keeps mol in its given state for the next atom.
					if (pkalc.getSymbol(atomIndex).equals("C")) {
						mol.dearomatize();
						setAtomChargeAndH(mol, atomIndex, charges[i]);
						mol.aromatize(1);
					} else {
						setAtomChargeAndH(mol, atomIndex, charges[i]);
					}
				}
			}
		}

		// Each recomputation reallocated the arrays, so fresh ones receive the saved values,
		// indexed by active-atom position.
		allocatePkaArrays(macropKaCount);

		for (int i = 0; i < macropKaCount; ++i) {
			pkaValues[i] = savedPkas[i];
			secondPkaValues[i] = savedSecondPkas[i];
			pkaTypes[i] = savedTypes[i];
			secondPkaTypes[i] = savedSecondTypes[i];
		}

		ionizableAtomCount = found;
		maxIonCounter = ionizableAtomCount;

		// The slot map is rebuilt from the atom list saved before the loop, numbering atoms in
		// index order.
		for (int i = 0; i < pkalc.MOLATOMS; ++i) {
			pkalc.pkaAtomIndex[i] = -1;
		}

		for (int i = 0; i < pkaAtoms.length; ++i) {
			if (pkaAtoms[i] != -1) {
				pkalc.pkaAtomIndex[pkaAtoms[i]] = i;
			}
		}

		pkalc.aMultiplicity = new int[pkaAtomCount];

		for (int i = 0; i < pkaAtomCount; ++i) {
			pkalc.aMultiplicity[i] = multiplicity[i];
		}

	}

	private boolean isIsolatedAnion(MolAtom atom, int charge) {
		return charge < 0 && atom.getImplicitHcount() == 0 && atom.getBondCount() == 0;
	}

	private int getPkaIndexOfAtom(int atomIndex) {
		return pkalc.pkaAtomIndex[atomIndex];
	}

	/**
	 * Clears values and types only for the current calculator's active atoms and zeroes the site
	 * counters.
	 */
	private void resetPkaValues() {
		for (int i = 0; i < pkalc.pkaAtomCount; ++i) {
			pkaValues[i] = Double.NaN;
			pkaTypes[i] = UNKNOWN;
			secondPkaValues[i] = Double.NaN;
			secondPkaTypes[i] = UNKNOWN;
		}

		ionizableAtomCount = 0;
		maxIonCounter = 0;
	}

	/**
	 * Runs calcMicroPkaValues on the molecule as is when no atom is charged. Otherwise it tries a
	 * canonical resonance form when both charge signs occur, and computes on it if that leaves no
	 * charged atoms. Failing that, it enumerates tautomers and computes on each one with no more
	 * positive or negative atoms than counted. With a single tautomer it puts back the saved
	 * molecule and computes nothing. Each run overwrites the results of the previous one.
	 */
	private void processTautomers() {
		int atomCount = mol.getAtomCount();
		int[] charged = countChargedAtoms();
		int negative = charged[0];
		int positive = charged[1];
		if (negative == 0 && positive == 0) {
			calcMicroPkaValues();
			return;
		}

		Molecule original = mol.cloneMoleculeWithDocument();
		mol.dearomatize();
		mol.aromatize(2);
		boolean resonantApplied = false;
		if (negative != 0 && positive != 0) {
			canonicResonant = new CanonicResonant();
			canonicResonant.setMolecule(mol);
			canonicResonant.calcCanonicalResonant();
			mol = canonicResonant.getCanonicResonant();
			mol.aromatize(2);
			resonantApplied = true;
		}

		if (resonantApplied) {
			charged = countChargedAtoms();
			if (charged[0] == 0 && charged[1] == 0) {
				mol.dearomatize();
				mol.aromatize(1);
				calcMicroPkaValues();
				return;
			}
		}

		tautomerization = new Tautomerization();
		tautomerization.setMolecule(mol);
		tautomerization.setSymmetryFiltering(false);
		tautomerization.setResChargeCalc(true);
		tautomerization.setResonantCalc(true);
		tautomerization.setMajorResonantCalc(true);
		tautomerization.createDACouples();
		tautomerization.setResChargeCalc(false);
		int tautomerCount = tautomerization.getTCount();
		if (tautomerCount == 1) {
			mol = original;
			return;
		}

		for (int i = 0; i < tautomerCount; ++i) {
			mol = tautomerization.getTMolecule(i);
			int negativeCount = 0;
			int positiveCount = 0;

			for (int j = 0; j < atomCount; ++j) {
				int charge = mol.getAtom(j).getCharge();
				if (charge != 0) {
					if (charge < 0) {
						++negativeCount;
					} else if (charge > 0) {
						++positiveCount;
					}
				}
			}

			if (positiveCount <= charged[1] && negativeCount <= charged[0]) {
				mol.dearomatize();
				mol.aromatize(1);
				calcMicroPkaValues();
			}
		}
	}

	private void verifyMacropKaCount() {
		int pkaAtomCount = pkalc.pkaAtomCount;
		int macropKaCount = pkalc.macropKaCount;

		for (int i = 0; i < macropKaCount; ++i) {
		}

	}

	/**
	 * Counts negative atoms in element 0 and positive atoms in element 1.
	 */
	private int[] countChargedAtoms() {
		int atomCount = mol.getAtomCount();
		int[] counts = new int[2];

		for (int i = 0; i < atomCount; ++i) {
			MolAtom atom = mol.getAtom(i);
			int charge = atom.getCharge();
			if (charge != 0) {
				// quaternary nitrogen is not counted as charged
				if (atom.getAtno() == 7 && atom.getRealBondCount() + atom.getImplicitHcount() == 4) {
					charge = 0;
				}

				if (charge < 0) {
					++counts[0];
				} else if (charge > 0) {
					++counts[1];
				}
			}
		}

		return counts;
	}

	public boolean getCriticalErrorFlag() {
		return pkalc.criticalError;
	}

	public void setMspHCalc(boolean flag) {
		mspHCalcEnabled = flag;
	}

	public void setMspH(boolean flag) {
		mspHEnabled = flag;
	}

	public void setMajorpH(double majpH) {
		this.majpH = majpH;
	}

	public void setDefaultMajpH() {
		majpH = 7.4D;
	}

	/**
	 * Returns one species' percentage across the pH grid, building the whole table on first use
	 * after calculatepKa by reusing the ratio tables at each grid pH. The table is filled only
	 * when the grid is enabled and a distribution exists; otherwise it stays zero. With no sites,
	 * species 0 is 100 % at every pH.
	 */
	public double[] getMspH(int species) {
		int count = getIonizableAtomCount();
		if (!mspHEnabled) {
			mspHDistribution = new double[microSpecCount][pHIndexMax + 1];
			if (mspHCalcEnabled & speciesDistribution) {
				if (symmetric) {
					setDegIndex();
				}

				for (int i = 0; i <= pHIndexMax; ++i) {
					recalcSpeciesOrder(pHValues[i]);
					calcMsDistribution(pHValues[i]);

					for (int j = 0; j < microSpecCount; ++j) {
						if (symmetric) {
							mspHDistribution[j][i] = degIndex[j] * microSpecDistribution[j];
						} else {
							mspHDistribution[j][i] = microSpecDistribution[j];
						}
					}
				}

				setMspH(true);
			}
		}

		if (count == 0) {
			for (int i = 0; i <= pHIndexMax; ++i) {
				mspHDistribution[0][i] = 100.0D;
			}
		}

		return mspHDistribution[species];
	}

	/**
	 * Percentages of all species at one pH, weighted by degIndex for symmetric molecules; the
	 * ratio tables from calcSpeciesOrder must exist.
	 */
	public double[] getMspH(double pH) {
		double[] distribution = new double[microSpecCount];
		if (symmetric) {
			setDegIndex();
		}

		recalcSpeciesOrder(pH);
		calcMsDistribution(pH);

		for (int i = 0; i < microSpecCount; ++i) {
			if (symmetric) {
				distribution[i] = degIndex[i] * microSpecDistribution[i];
			} else {
				distribution[i] = microSpecDistribution[i];
			}
		}

		return distribution;
	}

	/**
	 * Sets degIndex from the SMILES of every microspecies. The first of a set of identical species
	 * gets the size of the set and the others get 0. Example: two equivalent sites make species 1
	 * and 2 identical, giving 2 and 0.
	 */
	public void setDegIndex() {
		String[] smiles = new String[microSpecCount];

		for (int i = 0; i < microSpecCount; ++i) {
			smiles[i] = getMicroSpecies(i).toFormat("smiles");
		}

		if (degIndex == null || degIndex.length != microSpecCount) {
			degIndex = new int[microSpecCount];
		}

		for (int i = 0; i < microSpecCount; ++i) {
			degIndex[i] = 1;
		}

		for (int i = 0; i < microSpecCount; ++i) {
			String current = smiles[i];
			// The "deleted" marker flags entries already merged into an earlier one.
			if (!current.equals("deleted")) {
				for (int j = i + 1; j < microSpecCount; ++j) {
					if (current.equals(smiles[j])) {
						smiles[j] = "deleted";
						degIndex[j] = 0;
						degIndex[i]++;
					}
				}
			}
		}

	}

	public int getDegIndex(int species) {
		return degIndex[species];
	}

	/**
	 * Requires the grid table (mspHEnabled); otherwise it returns pI as it stands. The net charge
	 * at each grid pH is the sum of (basic − acidic ionized sites) × percent / 100. The charges
	 * are sorted by falling magnitude together with their pH indexes, and the pH with the smallest
	 * magnitude becomes pI. Example: +0.1 at pH 6 and −0.05 at pH 7 give pI 7. macroCharge is left
	 * in that sorted order, not in pH order.
	 */
	public double calcpI() {
		if (mspHEnabled) {
			getSpeciesCharge(microSpecCount - 1);
			pI = Double.NaN;
			macroCharge = new double[pHIndexMax + 1];
			int[] order = new int[pHIndexMax + 1];

			for (int i = 0; i <= pHIndexMax; ++i) {
				order[i] = i;
			}

			for (int i = 0; i <= pHIndexMax; ++i) {
				double charge = 0.0D;

				for (int j = 0; j < microSpecCount; ++j) {
					int[] speciesCharge = getSpeciesCharge(j);
					charge += (speciesCharge[1] - speciesCharge[0]) * mspHDistribution[j][i] / 100.0D;
				}

				macroCharge[i] = charge;
			}

			for (int i = 0; i <= pHIndexMax - 1; ++i) {
				for (int j = i + 1; j <= pHIndexMax; ++j) {
					if (Math.abs(macroCharge[i]) < Math.abs(macroCharge[j])) {
						double swap = macroCharge[i];
						macroCharge[i] = macroCharge[j];
						macroCharge[j] = swap;
						int index = order[i];
						order[i] = order[j];
						order[j] = index;
					}
				}
			}

			pI = pHValues[order[pHIndexMax]];
		}

		return pI;
	}

	public double[] getMacroChargeDist() {
		return macroCharge;
	}

	public Molecule getMspHMolecule(int species) {
		return getMicroSpecies(species);
	}

	public double[] getpH() {
		return pHValues;
	}

	/**
	 * Grid points run from pHLower in steps of pHStep, with the count rounded. The defaults 0 to
	 * 14 with step 1 give 15 points, and step 0.5 gives 29.
	 */
	private void buildPhGrid() {
		pHIndexMax = (int) Math.round((pHUpper - pHLower) / pHStep);
		pHValues = new double[pHIndexMax + 1];

		for (int i = 0; i <= pHIndexMax; ++i) {
			pHValues[i] = pHLower + i * pHStep;
		}

	}

	public void setpHL(double pH) {
		pHLower = pH;
	}

	public void setpHU(double pH) {
		pHUpper = pH;
	}

	public void setpHS(double step) {
		pHStep = step;
	}

	public int[] getSpecialGroups() {
		return pkalc.pg.carboxy;
	}

	public boolean isSymmetric() {
		return symmetric;
	}
}
