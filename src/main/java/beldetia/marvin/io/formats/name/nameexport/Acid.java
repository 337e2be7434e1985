/*
 * Names an acid characteristic group matched as a template against a target molecule, turning the
 * dictionary acid name into its substituted, anionic, cationic or acyl form. When the SMARTS has a
 * double or triple bond, the constructor turns the template's hydroxyl oxygens into list atoms so
 * that halogens, nitrile carbons and pseudo halide nitrogens can match in their place. During
 * matching, matchesAtom sorts each target atom into a substituent code and records it.
 * Substituents and charges rewrite the name through applySubstituent, adjustCharge and the suffix
 * methods, and isValidAcylMatch finalizes an anion name. Afterwards canBuildName joins the
 * recorded substituent names onto the stem. The flags nameBuilt and suffixApplied make each rename
 * happen at most once, and clone gives every copy its own substituent list.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * <p>This class represents an acid characteristic group.  It keeps track of
 * the substituent atoms found in place of the acidic hydroxyl groups and
 * builds the acid, anion, cation and acyl names accordingly.
 */
class Acid extends GroupDictionary.Structure implements Cloneable {
	/**
	 * The atom count of the molecule recorded by <code>recordAtomCount</code>.
	 */
	int originalAtomCount;

	/**
	 * The atomic numbers an acidic hydroxyl oxygen may be replaced with
	 * (O, Br, Cl, F, I, C, N).
	 */
	private static final int[] hydroxylList = {
		Chem.O,
		Chem.Br,
		Chem.Cl,
		Chem.F,
		Chem.I,
		Chem.C,
		Chem.N
	};

	/**
	 * Determines whether this acid was marked terminal.
	 */
	private boolean terminalFlag;

	/**
	 * Flag value marking that the associated partial name is already built.
	 */
	private boolean nameBuilt = false;

	/**
	 * Stores whether there is any special (negative coded) substituent among
	 * the associated atoms.
	 *
	 * @see #hasNoNegativeSubstituent
	 */
	private boolean hasNegativeSubstituent = false;

	/**
	 * Stores the substituent atoms connected to the associated part.  Uses
	 * some special negative values for pseudo halide substituents.
	 */
	private IntVector substituentAtoms;

	/**
	 * The cumulative charge of the charged atoms matched in place of acidic
	 * hydroxyl groups.
	 */
	private int chargeBalance;

	/**
	 * The number of matched atoms with exactly one hydrogen, used for the
	 * 'hydrogen' prefix.
	 */
	private int hydrogenCount = 0;

	/**
	 * Stores if this group has an anion or cation suffix applied.
	 */
	private boolean suffixApplied = false;

	/**
	 * Azide pattern: =N#N.
	 */
	private static final int[] azidePattern = {
		MolBond.DOUBLE, Chem.N, MolBond.TRIPLE, Chem.N
	};

	/**
	 * Isocyanide pattern: =C.
	 */
	private static final int[] isocyanidePattern = {
		MolBond.DOUBLE, Chem.C
	};

	/**
	 * The patterns of the isocyanate like substituents attached by a nitrogen
	 * atom.
	 */
	private static final int[] isotelluroPattern = {
		MolBond.DOUBLE, Chem.C, MolBond.DOUBLE, Chem.Te
	};
	private static final int[] isoselenoPattern = {
		MolBond.DOUBLE, Chem.C, MolBond.DOUBLE, Chem.Se
	};
	private static final int[] isothioPattern = {
		MolBond.DOUBLE, Chem.C, MolBond.DOUBLE, Chem.S
	};
	private static final int[] isocyanatePattern = {
		MolBond.DOUBLE, Chem.C, MolBond.DOUBLE, Chem.O
	};

	/** Special substituent codes. */
	private static final int AZIDE = -7;
	private static final int CYANIDE = -6;
	private static final int ISOCYANIDE = -5;
	private static final int ISOTELLUROCYANATE = -4;
	private static final int ISOSELENOCYANATE = -3;
	private static final int ISOTHIOCYANATE = -2;
	private static final int ISOCYANATE = -1;

	/**
	 * Acid constructor.
	 */
	Acid(int key, int kind, String name, String alias, String smarts) {
		super(GroupDictionary.ACID, key, kind, name, alias, smarts);
		this.acidFlag = true;
		this.suffixEnabled = true;
		// Only templates whose SMARTS has a double or triple bond get the converted hydroxyl
		// atoms; other templates keep plain oxygens.
		if(smarts.indexOf('=') != -1 || smarts.indexOf('#') != -1) {
			convertHydroxylAtoms();
		}
	}

	/**
	 * Stores the atom count of the given molecule. This may be used to
	 * detect further atoms which were added to the original molecule.
	 */
	void recordAtomCount(Molecule mol) {
		originalAtomCount = mol.getAtomCount();
	}

	/**
	 * Checks whether the recorded atom count is greater than the atom count
	 * of the template molecule.
	 */
	boolean hasExtraAtoms() {
		return originalAtomCount > molecule.getAtomCount();
	}

	/**
	 * Converts all OH atoms (except the first atom) to a special list atom
	 * of the supported atomic numbers and removes their "H" query property.
	 * This is to trick the standard SMARTS matching mechanism.
	 */
	void convertHydroxylAtoms() {
		MolAtom atom;
		// The pre-decrement makes the loop stop before index 0, so the root atom is never
		// converted: with four template atoms it visits 3, 2 and 1.
		for(int i = molecule.getAtomCount(); --i > 0;) {
			atom = molecule.getAtom(i);
			if(atom.getAtno() == Chem.O && atom.getQPropAsInt("H") == 1) {
				// The H query property is cleared so that substituents carrying no hydrogen, such
				// as a halogen, still match the list atom.
				atom.setAtno(MolAtom.LIST);
				atom.setList(hydroxylList);
				atom.setQProp("H", null);
			}
		}
	}

	/**
	 * Makes this acid terminal.
	 */
	Acid markTerminal() {
		terminalFlag = true;
		return this;
	}

	/**
	 * Checks whether no special (negative coded) substituent was added.
	 */
	boolean hasNoNegativeSubstituent() {
		return !hasNegativeSubstituent;
	}

	public Object clone() throws CloneNotSupportedException {
		Acid acid = (Acid)super.clone();
		// The constructor never assigns substituentAtoms and addSubstituent needs it, so matching
		// works on a clone that starts with its own empty list.
		acid.substituentAtoms = new IntVector();
		return acid;
	}

	/**
	 * Adds the substituent corresponding to the specified code and returns
	 * <code>true</code>.  Substituents other than oxygen are also applied
	 * to the name.
	 */
	private boolean addSubstituent(int element) {
		substituentAtoms.addElement(element);
		// Code 8 is a plain hydroxyl oxygen and leaves the name as it is; every other code goes to
		// applySubstituent, which rewrites the name.
		if(element != Chem.O) applySubstituent(element);
		return true;
	}

	/**
	 * Creates a whole name from the list of substituents and the stem name.
	 * Returns <code>null</code> if the name can not be built.
	 */
	private String buildName() {
		// applySubstituent leaves a trailing space on the name, so a name without one had no
		// substituent and is returned unchanged.
		if(!name.endsWith(" ")) return name;
		ArrayList substituents = new ArrayList(substituentAtoms.size());

		// Every recorded code must have a name: a recorded oxygen (code 8) or any unknown code
		// gives null and makes the whole build fail.
		for(int i = substituentAtoms.size(); --i >= 0;) {
			String substituent = substituentName(substituentAtoms.elementAt(i));
			if(substituent == null) return null;
			Util.insertIntoOrdered(substituent, substituents);
		}
		return name + Util.multipliedNames(substituents);
	}

    /**
     * Returns the name of the special or halide substituent.
     * @return <code>null</code> if the atom is not such a substituent.
     */
    private String substituentName(int atomCode) {
		// Negative codes are the pseudo halides assigned in matchesAtom; positive codes are the
		// atomic numbers of the halogens.
		switch(atomCode) {
			case (AZIDE):
				return "azide";
			case(CYANIDE):
				return "cyanide";
			case(ISOCYANIDE):
				return "isocyanide";
			case(ISOCYANATE):
				return "isocyanate";
			case(ISOTHIOCYANATE):
				return "isothiocyanate";
			case(ISOSELENOCYANATE):
				return "isoselenocyanate";
			case(ISOTELLUROCYANATE):
				return "isotellurocyanate";
			case(Chem.Br):
				return "bromide";
			case(Chem.Cl):
				return "chloride";
			case(Chem.I):
				return "iodide";
			case(Chem.F):
				return "fluoride";
			default: return null;
		}
	}

	/**
	 * Adjusts the name and charge balance according to the charge of the
	 * atom.  If the charge is negative, it calls <code>applyAnionSuffix()
	 * </code>, else <code>applyCationSuffix()</code>.
	 */
	void adjustCharge(MolAtom atom) {
		// matchesAtom calls this only for charges of -1 or +1, so every non-negative charge here
		// is +1 and takes the cation path.
		boolean isAnion = atom.getCharge() < 0;
		setKind(isAnion ? 4 : 6);
		if(isAnion) {
			chargeBalance--;
		} else {
			chargeBalance++;
		}

		if(isAnion) {
			applyAnionSuffix();
		} else {
			applyCationSuffix(atom);
		}
	}

	/**
	 * Finalizes the name of the acid as an anion.
	 *
	 * @throws Error if the dictionary acid name cannot be modified accordingly.
	 */
	void finalizeAcidName() {
		// Does nothing unless the kind is 7. Because it sets 9, a second call is a no-op, and an
		// earlier setKind from applySubstituent or adjustCharge also blocks it.
		if(getKind() != GroupDictionary.ACID) return;

		// The ester's prefix is the acyl name of the acid (carbonyl, sulfonyl), which
		// CharacteristicGroup.getPrefix puts after the oxy of the ester's part; it replaces the
		// anion's acyl name that applyAnionSuffix may just have derived (carboxylato).
		String acyl = toAcylName(name);
		setKind(GroupDictionary.ESTER);
		applyAnionSuffix();
		acylName = acyl;
	}

	/**
	 * A substituent occured in place of an acidic hydroxyl group.  Builds the
	 * acyl and stem names for the first such substituent.
	 *
	 * @param element  the substituent code
	 */
	void applySubstituent(int element) {
		// The negative-code flag is set for every substituent, even after the name has been built
		// by an earlier one.
		if(element < 0) {
			hasNegativeSubstituent = true;
		}
		// Only the first non-oxygen substituent rewrites the name; later ones are only recorded
		// and later joined by buildName.
		if(nameBuilt) return;
		nameBuilt = true;

		setKind(GroupDictionary.ACID_HALIDE);
		String substituentName = substituentName(element);
		int importance = 23 - Chem.seniority(element);

		switch(element) {
			case CYANIDE:
				// The recorded count drops by the substituent atoms beyond the matched one: the
				// nitrile nitrogen for cyanide, and the carbon and oxygen for isocyanate.
				originalAtomCount--;
				break;
			case ISOCYANATE:
				originalAtomCount -= 2;
				importance = 33;
				break;
			default:
				break;
		}

		setImportance(importance);

        // The == tests need interned names. Example: "carboxylic acid" with a chloride and no
        // extra atoms gives "chloride" minus its last letter, so the acyl name is
        // "carbonochloridoyl".
        if(!hasExtraAtoms() && (name == "carboxylic acid")) {
			acylName = new StringBuffer().append("carbono").
								 append(substituentName.substring(0,
								 substituentName.length() - 1)).append("oyl").toString();
			specialAcyl = true;
		} else if(!hasExtraAtoms() && (name == "carbothioic O-acid")) {
			acylName = new StringBuffer().append("carbono").
								 append(substituentName.substring(0,
								 substituentName.length() - 1)).append("othioyl").toString();
			specialAcyl = true;
		} else {
			acylName = null;
		}
		// The trailing space marks the name as substituted for buildName; for example "carboxylic
		// acid" becomes "carbonyl ".
		name = toAcylName(name) + " ";
	}

	/**
	 * Returns the acyl name of the given acid name.
	 */
	static String toAcylName(String suffixName) {
		// Examples: "thiocarbonic acid" gives "thiocarbonic"; "benzoic acid" is cut at "oic " to
		// "benzoyl"; "carbothioic O-acid" gives "carbothioyl"; "sulfonic acid" loses "ic acid" and
		// becomes "sulfonyl".
		if((suffixName == "carboxylic acid") ||
		   (suffixName == "carbonic acid")) return "carbonyl";
        if(suffixName.endsWith("carbonic acid")) {/* e.g.: thiocarbonic acid */
			return stripSuffix(suffixName, "carbonic acid") + "carbonic";
		}
		if(suffixName == "carboximidic acid") return "carbonimidoyl";
		if(suffixName == "oxalic acid") return "oxalic";
		if(suffixName == "cyanic acid") return "carbononitridic";
		suffixName = suffixName.indexOf("oic ") != -1 ?
					 suffixName.substring(0, suffixName.indexOf("oic ")) :
					 stripSuffix(suffixName, "ic acid");
		// The stem is interned so that the identity comparisons below can match literal strings.
		String key = suffixName.intern();
		if((key == "sulfon") || (key == "sulfin") || (key == "selenon") ||
		   (key == "selenin") || (key == "telluron") || (key == "tellurin")) {
			return suffixName + "yl";
		} else {
		    return suffixName + "oyl";
		}
	}

	/**
	 * Returns the total charge of the charged atoms matched by this acid.
	 */
	int getChargeBalance() {
		return chargeBalance;
	}

	/**
	 * Applies the cation suffix to the acid name.
	 *
	 * @throws Error if the acid name does not end with "ic acid"
	 */
	void applyCationSuffix(MolAtom firstAtom) {
		// Shares suffixApplied with applyAnionSuffix, so only one of the two suffixes is ever
		// applied.
		if(suffixApplied) return;
		suffixApplied = true;

		if(name.endsWith("ic acid")) {
			// The whole name gets "ium" appended; any name not ending in "ic acid" raises an Error
			// instead.
			name = name + "ium";
			name = name.intern();
			return;
		}
		throw new Error("Unhandled cation acid");
	}

	/**
	 * Applies the anion suffix to the acid name: <i>(ic|ous) acid</i> and
	 * <i>ic O-acid</i> become <i>(ate|ite)</i> and <i>ate</i>.  Finally this
	 * method determines the anion acyl prefix: it is derived from the anion
	 * name if that ends with 'ate', otherwise <code>acylName</code> is set
	 * <code>null</code>.
	 */
	void applyAnionSuffix() {
		if(suffixApplied) return;
		suffixApplied = true;

		// These four names are mapped explicitly because plain stripping would give "phosphorate"
		// or "sulfurate".
		if(name == "phosphoric acid") {
			name = "phosphate";
		} else if (name == "phosphorous acid") {
			name = "phosphite";
		} else if(name == "sulfuric acid") {
			name = "sulfate";
		} else if(name == "sulfurous acid") {
			name = "sulfite";
		} else if(name.endsWith("ic acid")) {
			name = stripSuffix(name, "ic acid") + "ate";
		} else if(name.endsWith("ous acid")) {
			name = stripSuffix(name, "ous acid") + "ite";
		} else if(name.endsWith("ic O-acid")) {
			name = stripSuffix(name, "ic O-acid") + "ate";
		} else {
			throw new Error("Incorrect acid name: "+ name);
		}
		// The name is interned so that later == comparisons against literals work.
		name = name.intern();
		if(name.endsWith("ate")) {
			// Replaces the final 'e' with 'o': "benzoate" gives "benzoato". An "ite" anion has no
			// acyl prefix.
			acylName = (name.substring(0, name.length() - 1) + 'o').intern();
		} else {
			acylName = null;
		}
	}

	/**
	 * Cuts the suffix from the given string. Example:
	 * stripSuffix("abc", "c") -> "ab"
	 */
	static String stripSuffix(String str, String suffix) {
		// Cuts by length only and never checks the text, so callers must first confirm that str
		// ends with suffix.
		return str.substring(0, str.length() - suffix.length());
	}

	/**
	 * Returns the hydrogen prefix with appropriate multiplier for this acid,
	 * followed by a space, or <code>null</code> if there is none.
	 */
	String hydrogenPrefix() {
		// No prefix is given until a suffix has been applied, even when hydrogens were counted.
		if(hydrogenCount == 0 || !suffixApplied) return null;
		return Chem.greekPrefixOmitOne(hydrogenCount) + "hydrogen ";
	}

	/**
	 * Returns the target atom mapped to the given template atom.
	 */
	MolAtom translateAtom(MolAtom patternAtom, Molecule target, int[] mapping) {
		int index = molecule.indexOf(patternAtom);
		// mapping is indexed by template atom index and holds the target atom index.
		return target.getAtom(mapping[index]);
	}

	/**
	 * Finds the template atom mapped to the given target atom.
	 */
	MolAtom findMappedAtom(MolAtom atom, Molecule target, int[] mapping) {
		// Reverse lookup: the position in mapping that holds the target index is the template
		// index, and a missing index gives null.
		int mappedIndex = Util.indexOfInt(target.indexOf(atom), mapping);
		return mappedIndex == -1 ? null : molecule.getAtom(mappedIndex);
	}

	/**
	 * Checks whether the template atom is an acidic hydroxyl oxygen with one
	 * hydrogen, or the special list atom (110) replacing it.
	 */
	boolean isAcidicAtom(MolAtom atom) {
		return (atom.getAtno() == Chem.O &&
			  atom.getQPropAsInt("H") == 1) ||
			  atom.getAtno() == MolAtom.LIST;
	}

	/**
	 * Determines whether the specified pattern atom matches the specified
	 * target atom.  Only the first atom of the template may be matched here.
	 *
	 * @return <code>true</code> if the atom will match the pattern, otherwise
	 *         <code>false</code>.
	 */
	boolean matchesRootAtom(MolAtom atom, MolAtom pattern) {
		// Root matching is allowed only when the second argument is this template's first atom.
		if(pattern != molecule.getAtom(0)) return false;
		return super.matchesRootAtom(atom, pattern);
	}

	/**
	 * Matches a target atom against a template atom.  If the template atom is
	 * an acidic hydroxyl, the target may also be a halogen, a nitrile carbon
	 * or a nitrogen of a pseudo halide substituent; the substituent is then
	 * added to this acid.
	 *
	 * @param atom    the target atom
	 * @param pattern the template atom
	 * @return <code>true</code> if the atom will match the pattern, otherwise
	 *         <code>false</code>.
	 */
	boolean matchesAtom(MolAtom atom, MolAtom pattern) {
		int charge = atom.getCharge();
		// Non-acidic template atoms are accepted on an uncharged target alone, without calling the
		// superclass check.
		if(!isAcidicAtom(pattern)) return charge == 0;

		int substituent = atom.getAtno();
		// A carbon is accepted only as a nitrile carbon, meaning it has a triple bond to a
		// nitrogen, and is coded CYANIDE.
		if(substituent == Chem.C) {
			substituent = CYANIDE;
			// check for nitrile
			boolean containsTriple = false;
			for(int i = atom.getBondCount(); --i >= 0;) {
				if(((MolAtom)atom.getLigand(i)).getAtno() == Chem.N &&
				atom.getBond(i).getType() == MolBond.TRIPLE) {
					containsTriple = true;
					break;
				}
			}
			// return false if not a nitrile
			if(!containsTriple) return false;
		}
		if(substituent == Chem.N) {
			// nitrogen attached pseudo halides
			if(matchesPattern(atom, azidePattern)) {
				substituent = AZIDE;
			} else if(matchesPattern(atom, isocyanidePattern)) {
				substituent = ISOCYANIDE;
			} else if(matchesPattern(atom, isocyanatePattern)) {
				substituent = ISOCYANATE;
			} else if(matchesPattern(atom, isothioPattern)) {
				substituent = ISOTHIOCYANATE;
			} else if(matchesPattern(atom, isoselenoPattern)) {
				substituent = ISOSELENOCYANATE;
			} else if(matchesPattern(atom, isotelluroPattern)) {
				substituent = ISOTELLUROCYANATE;
			} else {
				return false;
			}
		}
		// The code is recorded before the charge is examined.
		if(!addSubstituent(substituent)) return false;
		switch(charge) {
			case(-1):
			case(1):
				// A charged match is allowed only while no substituent has rewritten the name, and
				// a +1 charge only on an oxygen with valence 3. It then falls through to the
				// hydrogen count.
				if(nameBuilt || charge == 1 && (substituent != Chem.O || atom.getValence() != 3)) {
					return false;
				}
				adjustCharge(atom);
				// break intentionally omitted
			case(0):
				// Counts matched atoms with exactly one hydrogen, which feeds hydrogenPrefix and
				// the terminal test in canBuildName.
				if(Chem.totalHydrogenCount(atom) == 1) hydrogenCount++;
				break;
			// Charges of magnitude two or more are rejected.
			default:
				return false;
		}
		return true;
	}

	/**
	 * Returns <code>true</code> if the chain starting next to
	 * <code>atom</code> satisfies the specified pattern of bond type and
	 * atomic number pairs.  Inner chain atoms may have at most two bonds,
	 * the end atom exactly one.
	 */
	private boolean matchesPattern(MolAtom atom, int[] pattern) {
		atomSearch:
		for(int k = 0; k < pattern.length; k += 2) {
			int bondType = pattern[k];
			int neighborAtno = pattern[k + 1];
			for(int i = atom.getBondCount(); --i >= 0;) {
				if(atom.getBond(i).getType() != bondType) continue;
				MolAtom neighbor = (MolAtom)atom.getLigand(i);
				if(neighbor.getAtno() != neighborAtno) continue;
				atom = neighbor; // move to next neighbor
				int neighborBondCount = atom.getBondCount();
				if(k + 2 == pattern.length) {
					// the end atom must not have more neighbour
					if(neighborBondCount != 1) return false;
				} else if(k > 0 && neighborBondCount > 2) {
					return false;
				}
				continue atomSearch;
			}
			return false;
		}
		return true;
	}

	/**
	 * Determines whether a mapping between <code>targetAtom</code> and
	 * <code>pattern</code> is valid or not.  For carbamic acids and carbamates
	 * a nitrogen template atom must not be attached to a further nitrogen.
	 * For acidic template atoms the mapped neighbors must not have unmapped
	 * terminal oxygens or nitrogens; then the acid name is finalized.
	 *
	 * @param targetAtom the target atom.
	 * @param pattern the template atom.
	 * @return     <code>true</code> iff the atoms can be mapped.
	 */
	boolean isValidAcylMatch(MolAtom targetAtom,
	                            MolAtom pattern,
	                            Molecule target,
	                            int[] mapping) {
		// For carbamic acid and carbamate, a target atom mapped to a template nitrogen must have
		// no nitrogen neighbour.
		if(((name == "carbamic acid") || (name == "carbamate")) &&
		   pattern.getAtno() == Chem.N) {
			for(int j = targetAtom.getEdgeCount(); --j >= 0;) {
				if(((MolAtom)targetAtom.getLigand(j)).getAtno() == Chem.N) {
					return false;
				}
			}
		} else if(!isAcidicAtom(pattern)) {
			return super.isValidAcylMatch(targetAtom, pattern, target, mapping);
		} else {
			// For an acidic template atom, every mapped target neighbour is checked: an unmapped
			// single-bonded oxygen or any unmapped nitrogen next to it means more acid groups than
			// the template covers, so the match is rejected.
			for(int j = pattern.getBondCount(); --j >= 0;) {
				MolAtom neighbor = translateAtom((MolAtom)pattern.getLigand(j), target, mapping);
				if(neighbor == null) continue;
				for(int k = neighbor.getBondCount(); --k >= 0;) {
					MolAtom atom = (MolAtom)neighbor.getLigand(k);
					if(findMappedAtom(atom, target, mapping) == null &&
					   (atom.getAtno() == Chem.O && atom.getBondCount() == 1 ||
						atom.getAtno() == Chem.N)) {
						return false;
					}
				}
			}
			// An Error from applyAnionSuffix for an unsupported name turns into a rejected match
			// rather than propagating.
			try {
				finalizeAcidName();
			} catch(Error e) {
				return false;
			}
			pattern.setAliasstr(" ");
		}
		return true;
	}

	/**
	 * Returns <code>true</code> if the name can be built.  Uses the
	 * <code>buildName()</code> method.
	 * @see #buildName
	 */
	boolean canBuildName() {
		// A terminal anion that carries counted hydrogens is rejected, as is a group that has both
		// a suffix and a substituent name.
		if(terminalFlag &&
		   getKind() == GroupDictionary.ESTER &&
		   hydrogenCount > 0) return false;
		if(suffixApplied && nameBuilt) return false;
		// name is overwritten by the build result, so a failed build leaves it null.
		name = buildName();
		return name != null;
	}

	/**
	 * The further atoms of a pseudo halide (the nitrile nitrogen of a cyanide, the rest of an
	 * azide or isocyanate) are named by its substituent name, not as parts of the group ("imino").
	 */
	boolean keepsSubstituents() {
		return hasNoNegativeSubstituent();
	}

	/**
	 * Asks whether this is a carbamic acid or not.
	 */
	boolean isNotCarbamic() {
		if(name == "carbamic acid") return false;
		return true;
	}

}
