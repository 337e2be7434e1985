/*
 * Builds the name modifiers of one Part: its multiple bonds, hydro positions, stereo centres,
 * substituents, charge suffixes and principal characteristic groups. It also ranks the candidate
 * numberings of that Part. The add methods and the group selection (assignLocants, expandGroups,
 * addParts) fill the shared state first; principalGroups, principalCount, principalLocants and
 * suffixName then steer every later step. compareStructures orders two locant arrays (with
 * optional permutation arrays) by a fixed chain of tie-breaks. The append methods then write the
 * prefix, unsaturation and suffix text of the chosen numbering into a StringBuffer. Several steps
 * change state as they run: getSubstituentNames rewrites and re-sorts the substituent list, and
 * applySpecialNames can replace suffixName.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Subclass of NumberingComparator whose compare ranks numberings using only the modifiers gathered
 * here.
 */
class Modifiers
    extends NumberingComparator {

    /**
     * Part whose name these modifiers decorate; many choices depend on its runtime type (Chain,
     * Monocycle) and on its flags such as isSeniorPart and isPrefixed.
     */
    Part owner;

    /**
     * int[] entries from addPermutation; compareStructures flattens them once into permutation, so
     * permutations added after the first comparison are not seen there.
     */
    private ArrayList permutations = new ArrayList();
    private int[] permutation = null;
    
    /**
     * Both vectors are created only by collectHydro, which resets them on every call;
     * addHydroPosition and addIndicatedHydrogen depend on that having run.
     */
    private IntVector hydroPositions;
    private IntVector indicatedHydrogenPositions;

    /**
     * Flat atom-index pairs, two entries per bond, so size()/2 is the bond count; tripleBondAtoms
     * uses the same layout.
     */
    IntVector doubleBondAtoms = new IntVector();
    IntVector tripleBondAtoms = new IntVector();
    /**
     * Flat pairs of (atom locant, stereo code) as stored by addChiralCenter, read back two at a
     * time by getStereoDescriptors.
     */
    IntVector chiralCenters = new IntVector();

    /**
     * Substituent objects; null until the first addSubstituent, and set back to null by
     * applyAnisoleRule once every entry has been removed.
     */
    ArrayList substituents;
    /**
     * specialName is set by applyAnilineRule and appended after the hydro prefixes; presetName
     * replaces the whole prefix in appendPrefix.
     */
    private String specialName;
    private String presetName;

    /**
     * Charge-type suffix attached to one atom; locant is an atom index used to index locant
     * arrays. When several are present their text must be ium, ylium, ide or uide, because
     * appendSuffixes ranks only those.
     */
    class Suffix {
	int locant;
	String text;

	Suffix(int locant, String text) {
	    this.locant = locant;
	    this.text = text;
	}
    }

    ArrayList suffixes = new ArrayList();
    /**
     * A value of -1 means no principal locant; compareGroupLocants uses the field only when it is
     * non-negative.
     */
    int principalLocant = -1;
    private String suffixName = null;
    /**
     * Set by convertYlidene after it turns a terminal substituent into an acyl suffix; it makes
     * omitsPrincipalLocants report true.
     */
    private boolean suffixChanged = false;

    /**
     * The selected CharacteristicGroups, all sharing the lowest getValue. principalCount is the
     * tie count found by the selection scan, and principalLocants holds their locants, indexed in
     * step with getPrincipalGroup(j) in getBondCodes.
     */
    ArrayList principalGroups;
    int principalCount = 0;
    int[] principalLocants;
    /**
     * Prefix text of the principal group structure. prefixPosition records where appendPrefix put
     * it in the buffer, so appendPrincipalLocants can later insert locants in front of it.
     */
    String locantPrefix;
    int prefixPosition;

    /**
     * Stereo bits of the terminal bond from setTerminalBond; getBondCodes adds that bond only
     * while terminalBondFlag is false.
     */
    int bondCode;
    boolean terminalBondFlag;

    /**
     * Number of substituents produced by addGroupSubstituents, subtracted in countAllParts so that
     * expanded groups are not counted twice.
     */
    int generatedCount = 0;

    /**
     * @return the substituent with the given index.
     */
    Substituent getSubstituent(int i) {
        return (Substituent)substituents.get(i);
    }

    Modifiers(Part owner) {
	this.owner = owner;
    }

    void addPermutation(int[] p) {
        permutations.add(p);
    }

    /** The atoms of all permutations, as Monocycle starts numberings at them. */
    int[] hydroAtoms() {
        return Util.flattenReversed(permutations);
    }

    /**
     * Attachment atoms after the first one (setSuffix); they are kept here only, the suffix text
     * and its locant still come from suffixName and principalLocant.
     */
    IntVector attachmentAtoms = new IntVector();

    void addAttachment(int atom) {
        attachmentAtoms.add(atom);
    }

    void addHydroPosition(int locant) {
        // Appends without sorting; callers supply positions already in ascending order.
        hydroPositions.add(locant);
    }

    void addIndicatedHydrogen(int locant) {
        // Util.insertSorted keeps the indicated hydrogen locants ascending, which appendPrefix
        // relies on when it lists them.
        Util.insertSorted(locant, indicatedHydrogenPositions);
    }


    /**
     * Only double (2) and triple (3) bonds are recorded. A code of 4 means the structure is still
     * aromatic, and any other code is rejected; both cases throw an Error, not a checked
     * exception.
     */
    void addBond(int bondType, int loc0, int loc1) {
	IntVector bonds;
	switch (bondType) {
	case MolBond.DOUBLE:
	    bonds = doubleBondAtoms;
	    break;
	case MolBond.TRIPLE:
	    bonds = tripleBondAtoms;
	    break;
	case MolBond.AROMATIC:
	    throw new Error("The structure could not be dearomatized");
	default:
	    throw new Error("Unhandled bond type: " + bondType);
	}
	bonds.add(loc0);
	bonds.add(loc1);
    }

    void addChiralCenter(int locant, int stereoCode) {
        chiralCenters.add(locant);
        chiralCenters.add(stereoCode);
    }

    void addSuffix(int locant, String text) {
	// A null text adds nothing, so callers may pass an optional suffix straight through.
	if (text == null) return;
	suffixes.add(new Suffix(locant, text));
    }


    int getUnsaturationCount() {
        // A prefixed owner always reports zero, which makes isSaturated true for it whatever bonds
        // were recorded.
        if (owner.isPrefixed()) {
            return 0;
        }
        // Example: two double bonds and one triple bond give sizes 4 and 2, so (4 + 2) / 2 = 3.
        return (doubleBondAtoms.size() + tripleBondAtoms.size()) / 2;
    }


    boolean isSaturated() {
	return getUnsaturationCount() == 0;
    }


    boolean isUnmodified() {
	return permutations.isEmpty() && isSaturated() && substituents == null
	    && suffixName == null && specialName == null
	    && suffixes.isEmpty();
    }


    // Tests if all substituents are unlocanted.
    boolean hasNoLocants() {
	// A negative locant marks an unlocanted substituent; with no substituents at all the answer is
	// vacuously true.
	if (substituents == null) return true;
	for (int i = substituents.size(); --i >= 0; ) {
	    if (getSubstituent(i).locant >= 0) return false;
	}
	return true;
    }


    // Tests if there is a visible substituent without a locant or with a marker.
    boolean hasUnlocantedSubstituent() {
	if (substituents == null) {
	    return false;
	}
	for (int i = substituents.size(); --i >= 0; ) {
	    Substituent s = getSubstituent(i);
	    // Space substituents are ignored; any other substituent counts if it has no locant or
	    // carries a marker.
	    if (!s.isSpace() && (s.locant < 0 || s.marker != null)) {
		return true;
	    }
	}
	return false;
    }


    // Tests if locants are required for this part.
    boolean requiresLocants() {
	if (hasUnlocantedSubstituent()) return true;
	return owner.isSeniorPart();
    }


    // Collects the groups of highest order as principal groups, and
    // records the corresponding locants.

    public void assignLocants(Molecule core, IntVector coreLocants,
			      ArrayList list) {
	int value;
	int bestValue = Integer.MAX_VALUE;
	// Selection runs only while no suffix name has been set. The lowest positive getValue wins,
	// and equal values add to principalCount. Example: values 3, 2, 2 give bestValue 2 and
	// principalCount 2.
	if (suffixName == null) {
	    for (int i = list.size(); --i >= 0; ) {
		Part part = (Part)list.get(i);
		if (part == null) continue;
		// With charge suffixes present, parts without a finite limit cannot become principal.
		if (suffixes.size() > 0 && !part.hasFiniteLimit()) {
		    continue;
		}
		value = part.getValue();
		if (value > 0) {
		    if (value <= bestValue) {
			if (value < bestValue) {
			    principalCount = 1;
			} else {
			    principalCount++;
			}
			bestValue = value;
		    }
		}
	    }

	    for (int i = list.size(); --i >= 0; ) {
		Part part = (Part)list.get(i);
		if (part == null) continue;
		if (part.getValue() == bestValue) {
		    CharacteristicGroup group = (CharacteristicGroup)part;
		    if (principalGroups == null) {
			principalGroups = new ArrayList();
		    }
		    principalGroups.add(group);

		    GroupMatch.registerAtoms(group.extraAtoms, owner);

		    // With one or two principal groups the explicit prefix is dropped. With more, the
		    // group's core locant becomes the index of its prevAtom among the owner Chain's atoms.
		    if (group.explicitPrefix) {
			if (principalCount <= 2) {
			    group.explicitPrefix = false;
			} else {
			    if (group.prevAtom != null) {
				coreLocants.set(i, Util.indexOfIdentity(
						    group.prevAtom,
						    ((Chain)owner).atoms));
			    }
			}
		    }
		}
	    }
	}
	// Runs after selection so that non-principal groups are rebuilt as plain substituents; the
	// aniline check then sees the final principal group.
	expandGroups(coreLocants, list);

	applyAnilineRule();
    }


    /**
     * Same lowest-value selection as assignLocants, but applied to the substituents: principal
     * ones are moved out of the list into principalGroups, and their own parts take their place as
     * substituents.
     */
    void expandGroups() {

	if (substituents == null) {
	    return;
	}

	int value;
	int bestValue = Integer.MAX_VALUE;

	for (Iterator i = substituents.iterator(); i.hasNext(); ) {
	    Part part = ((Substituent)i.next()).part;

	    if (suffixes.size() > 0 && !part.hasFiniteLimit()) {
		continue;
	    }

	    value = part.getValue();

	    if (value > 0) {
		if (value <= bestValue) {
		    if (value < bestValue) {
			principalCount = 1;
		    } else {
			principalCount++;
		    }
		    bestValue = value;
		}
	    }
	}

	IntVector preferredLocants = null;
	// The loop walks downward because matching entries are removed from substituents inside it.
	for (int i = substituents.size(); --i >= 0; ) {
	    Substituent s = (Substituent)substituents.get(i);
	    Part part = s.part;
	    if (part.getValue() == bestValue) {
		substituents.remove(i);
		CharacteristicGroup group = (CharacteristicGroup)part;
		if (principalGroups == null) {
		    principalGroups = new ArrayList();
		}
		principalGroups.add(group);

		GroupMatch.registerAtoms(group.extraAtoms, owner);

		// The prime index is how often this locant has already been seen. Two principal groups at
		// locant 3 get indexes 0 and 1, because the count is taken before the locant is added.
		addGroupSubstituents( group, s.locant,
				      preferredLocants == null ? 0 :
				      preferredLocants.count(s.locant) );
		
		if (s.multiplicative) {
		    if (preferredLocants == null) {
			preferredLocants = new IntVector();
		    }
		    preferredLocants.add(s.locant);
		}
	    }
	}

	// Only multiplicative principal groups supply locants; principalLocants then lists them in
	// reverse substituent order.
	if (preferredLocants != null) {
	    applyAcidSuffixRules();
	    principalLocants = preferredLocants.toArray();
	}
    }

    
    /**
     * Adds each part of a characteristic group as a substituent of this owner and counts it in
     * generatedCount.
     */
    private void addGroupSubstituents(CharacteristicGroup group,
				      int locant, int primeIndex) {

	if (group.parts == null) {
	    return;
	}

	for (int j = group.parts.length; --j >= 0; ) {
	    Part part2 = group.parts[j];

	    String label = part2.sourceAtom.getExtraLabel();
	    // The element symbol is used as a fallback label unless the principal group is an
	    // unbracketed chain group with at most two occurrences.
	    if (label == null && !isAmbiguousChainPrincipal()) {
		label = part2.sourceAtom.getSymbol();
	    }

	    String marker = null;
	    int substituentLocant;
	    // Without a label the locant is the atom key of the source atom. A single principal group
	    // parses the locant from the label. With several groups the group locant is shared, and
	    // the label becomes a marker with a prime suffix (except the single-space marker) to tell
	    // the groups apart.
	    if (label == null) {
		substituentLocant = Part.atomKey(part2.sourceAtom);
	    } else if (principalCount == 1) {
		substituentLocant = Util.parseGroupLocant(label);
	    } else {
		substituentLocant = locant;
		marker = label;
		if (label != " ") {
		    marker += Util.primeSuffix(primeIndex);
		}
	    }

	    addSubstituent(true, substituentLocant, marker, part2);

	    generatedCount++;
	}
    }

 
    /**
     * Replaces every non-principal group that has a structure and no prefix with plain acyclic
     * Parts, keeping list and coreLocants parallel.
     */
    void expandGroups(IntVector coreLocants,
		      ArrayList list) {

	for (int i = list.size(); --i >= 0; ) {
	    if (!(list.get(i) instanceof CharacteristicGroup)) continue;
	    CharacteristicGroup group = (CharacteristicGroup)list.get(i);
	    if (!isPrincipal(group) && group.structure != null
		&& group.prefix == null) {

		for (int j = group.extraAtoms.length; --j >= 0; ) {
		    group.extraAtoms[j].clearExtraLabel();
		}

		// A group with no previous atom is replaced in place by one acyclic Part built from its
		// source atom towards group.atom.
		if (group.prevAtom == null) {
		    list.set(i, new Acyclic(group.originalMolecule, null,
					    group.sourceAtom, group.atom,
					    NamingCentral.topologyAnalyser)
			 .buildPlain());
		    continue;
		}

		// Otherwise the group and its core locant are removed, and one acyclic Part per ligand
		// other than prevAtom is appended with the same core locant. New entries land above i, so
		// the downward loop never revisits them.
		int core = coreLocants.remove(i);
		list.remove(i);
		int maxBonds = group.sourceAtom.getBondCount();

		for (int j = maxBonds; --j >= 0; ) {
		    MolAtom side = (MolAtom)group.sourceAtom.getLigand(j);
		    if (side == group.prevAtom) continue;

		    Part part = new Acyclic(group.originalMolecule,
				      null, group.sourceAtom, side,
				      NamingCentral.topologyAnalyser).buildPlain();
		    coreLocants.add(core);
		    list.add(part);
		}
	    }
	}
    }


    boolean isPrincipal(CharacteristicGroup group) {
	// A group counts as principal when its value equals that of the first selected principal
	// group; this needs principalGroups to be non-null before getPrincipalClass is called.
	return principalGroups != null
	    && getPrincipalClass() == group.getValue();
    }


    // Adds the secondary characteristic groups and the simple substituents
    // to the name modifiers.

    void addParts(int[] locants, Part[] parts) {

	int bestOrder = Integer.MAX_VALUE;
	IntVector finalLocants = null;
	// Acid suffix rules and the nitrogen prefix are applied only when principal groups exist.
	// finalLocants is created only when locants were supplied.
	if (principalGroups != null) {

	    bestOrder = getPrincipalClass();
	    if (locants != null) {
		finalLocants = new IntVector();
	    }

	    applyAcidSuffixRules();
	    buildNitrogenPrefix();
	}

	for (int i = parts.length; --i >= 0; ) {
	    Part part = parts[i];
	    if (part == null) continue;

	    // Parts at the principal level are expanded into their member parts with prime indexes, as
	    // in expandGroups. Other parts become substituents marked by their source atom's extra
	    // label.
	    if (part.getValue() == bestOrder) {
		CharacteristicGroup group = (CharacteristicGroup)part;
		addGroupSubstituents( group, locants == null ? -1 : locants[i],
				      finalLocants == null ? 0 :
				      finalLocants.count(locants[i]) );

		if (finalLocants != null) {
		    finalLocants.add(locants[i]);
		}
	    } else {
		String marker = part.sourceAtom == null ? null :
		    part.sourceAtom.getExtraLabel();
		addSubstituent(true, locants == null ? 0 : locants[i],
			       marker, part);
	    }
	}

	// principalLocants is replaced only if at least one principal locant was collected here, so
	// earlier values survive an empty pass.
	if (finalLocants != null && finalLocants.size() > 0) {
	    principalLocants = finalLocants.toArray();
	}

	// The owner's cached name is cleared because the modifier list has changed.
	owner.clearCachedName();
    }

    /**
     * Reports whether two non-null parts at the given value level share a locant; arrays with
     * fewer than two parts never do.
     */
    private boolean hasDuplicateLocant(Part[] parts, int level,
	    int[] locants) {
	if (parts.length < 2) {
	    return false;
	}
	IntVector vector = new IntVector();
	for (int i = parts.length; --i >= 0;) {
	    Part part = parts[i];
	    if (part == null) {
		continue;
	    }
	    if (part.getValue() == level) {
		if (vector.indexOf(locants[i]) != -1) {
		    return true;
		} else {
		    vector.add(locants[i]);
		}
	    }
	}
	return false;
    }


    void addSubstituentPart(int locant, Part part) {
	addSubstituent(true, locant, null, part);
    }


    void addSubstituentName(String name) {
	// A ModifiersClosure carrying only a name, added as non-multiplicative at locant 0.
	Part part = new ModifiersClosure(this, null, name);
	addSubstituent(false, 0, null, part);
    }


    private void addSubstituent(boolean multiplicative, int locant,
			String marker, Part part) {

	// Links the part back to the owner before it is wrapped, whatever branch follows.
	part.parent = owner;

	// Locant -900 forces the single-space marker and keeps the caller's multiplicative flag.
	// Otherwise a negative locant makes the substituent multiplicative, and Integer.MAX_VALUE
	// makes it non-multiplicative.
	if (locant == -900) {
	    marker = " ";
	} else {
	    multiplicative = (multiplicative | locant < 0)
		& (locant != Integer.MAX_VALUE);
	}

	// Example: locant -5, not multiplicative, null marker becomes multiplicative, and hidden is
	// true because the marker is not the space marker.
	boolean hidden = multiplicative & (locant >= 0 || marker != " ");

	if (substituents == null) {
	    substituents = new ArrayList();
	}

	substituents.add(new Substituent(part, this,
					 locant, hidden, marker));
	owner.clearCachedName();
    }

    // Returns all substituent names (strings result of getName())
    List getSubstituentNames() {
        if (substituents == null) {
            return Collections.EMPTY_LIST;
        }
        // applyAnisoleRule may remove entries or null the list, so the null check has to be
        // repeated afterwards.
        applyAnisoleRule();
        if (substituents == null) {
            return Collections.EMPTY_LIST;
        }
        // Sorts substituents in place, so names and getSubstituent(i) share indexes.
        // appendSubstituentList and sortSubstituentLocants depend on that alignment.
        Substituent.sort(substituents);
        ArrayList v = new ArrayList(substituents.size());
        for (int i = 0; i < substituents.size(); ++i) {
            v.add(getSubstituent(i).getName());
        }
        return v;
    }

    // Uses the aniline names for a single amine principal group
    private void applyAnilineRule() {

	if (principalGroups == null) {
	    return;
	}

	// Only a single principal group on a part for which isHeteroPart holds is renamed, and only
	// for the three amine-derived suffixes.
	if (principalCount == 1 && owner.isHeteroPart()) {
	    String suffix = getPrincipalGroup(0).formatSuffix(false);

	    if (suffix.equals("amine")) {
		specialName = "aniline";
	    } else if (suffix.equals("aminium")) {
		specialName = "anilinium";
	    } else if (suffix.equals("aminide")) {
		specialName = "anilinide";
	    }
	}
    }

    // Applies the anisole name and the oyl conversions, and drops
    // elided substituents
    private void applyAnisoleRule() {
	// The anisole name applies only without principal groups or a suffix name, and only when the
	// sole substituent is named methoxy.
	if (principalGroups == null && suffixName == null
	    && owner.isHeteroPart()) {

	    if (substituents != null && substituents.size() == 1) {
		Substituent sub = (Substituent)substituents.get(0);
		if (sub.getName().equals("methoxy")) {
		    presetName = "anisole";
		}
	    }
	}

	// Order matters: oxo conversion and elision must run before the ylidene check scans the
	// remaining substituents. Callers must ensure substituents is non-null here.
	convertOxoToOyl();

	removeHiddenSubstituents();

	convertYlidene();

	if (substituents != null && substituents.size() == 0) {
	    substituents = null;
	}
    }

    private void convertOxoToOyl() {

	if (!(owner instanceof Chain)) {
	    return;
	}

	// Only a Chain owner with at most one principal locant is changed: an oxo substituent on the
	// first principal group's source atom is dropped and the suffix becomes oyl plus that group's
	// name.
	if (principalGroups != null
	    && (principalLocants == null || principalLocants.length <= 1)) {

	    Iterator subIt = substituents.iterator();
	    while (subIt.hasNext()) {
		Substituent sub = (Substituent)subIt.next();
		if (sub.part.sourceAtom == getPrincipalGroup(0).sourceAtom) {
		    if (sub.getName() == "oxo") {
			subIt.remove();
			setSuffixName("oyl"
				      + getPrincipalGroup(0).getName());
		    }
		}
	    }
	}
    }

    private void removeHiddenSubstituents() {

        // Every substituent's part first receives the list through collectParts. A second downward
        // pass then removes the entries flagged as elided, so the remaining indexes stay valid.
        for (int i = substituents.size(); --i >= 0; ) {
	    Substituent sub = (Substituent)substituents.get(i);
	    sub.part.collectParts(substituents);
	}

        for (int i = substituents.size(); --i >= 0; ) {
	    Substituent sub = (Substituent)substituents.get(i);
	    if (!sub.elided) {
                continue;
            }
	    substituents.remove(i);
        }
    }

    private void convertYlidene() {
	if (principalGroups != null) return;
	
	// Applies only to a carbon Chain owner with the yl suffix and no principal groups. A
	// substituent on the owner's own atom index is folded into the suffix; for example oxo there
	// turns yl into oyl.
	if (suffixName == "yl" && owner instanceof Chain
	    && owner.atom.getAtno() == Chem.C) {

	    int lastIndex = owner.originalMolecule.indexOf(owner.atom);

            for (int i = substituents.size(); --i >= 0; ) {
                Substituent sub = getSubstituent(i);
                if (sub.locant == lastIndex) {
                    String subname = sub.getName();
                    String acylSuffix = null;

                    if (subname.equals("oxo")) {
                        acylSuffix = "oyl";
		    } else if (subname.equals("sulfanylidene")) {
                        acylSuffix = "thioyl";
		    } else if (subname.equals("imino")) {
                        acylSuffix = "imidoyl";
                    } else if (subname.equals("hydrazinylidene")) {
                        acylSuffix = "hydrazonoyl";
		    } else if (subname.equals("selanylidene")) {
                        acylSuffix = "selenoyl";
		    } else if (subname.equals("telluranylidene")) {
                        acylSuffix = "telluroyl";
                    }
                    if (acylSuffix != null) {
                        substituents.remove(i);
                        suffixName = acylSuffix;
			suffixChanged = true;
                    }
                }
            }
        }
    }

    // Sets the suffix of the principal group, shortened for carbon chains.

    void applyAcidSuffixRules() {
	// On a carbon chain the carbo-form suffix is shortened. Example: for carbothialdehyde (16
	// characters), substring(5, 10) gives thial.
	String suffix = getPrincipalGroup(0).getSuffix();

	if (isCarbonChain()) {
	    if (suffix == "carboxylic acid") {
		suffix = "oic acid";
	    } else if (suffix == "carboxylic acidium") {
		suffix = "oic acidium";
	    } else if (suffix == "carboxylate") {
		suffix = "oate";
	    } else if (suffix == "carbaldehyde") {
		suffix = "al";
	    } else if (suffix == "carbothialdehyde"
		       || suffix == "carboselenaldehyde"
		       || suffix == "carbotelluraldehyde") {
		suffix = suffix.substring(5, suffix.length() - 6);
	    } else if (suffix == "carboximidic acid") {
		suffix = "imidic acid";
	    } else if (suffix == "carbohydrazonic acid") {
		suffix = "hydrazonic acid";
	    } else if (suffix == "carboperoxoic acid") {
		suffix = "peroxoic acid";
	    } else if (suffix == "carbothioic S-acid") {
		suffix = "thioic S-acid";
	    } else if (suffix == "carbothioic O-acid") {
		suffix = "thioic O-acid";
	    } else if (suffix == "carboselenothioic S-acid") {
		suffix = "selenothioic S-acid";
	    } else if (suffix == "carbodithioic acid") {
		suffix = "dithioic acid";
	    } else if (suffix == "carboimidothioic acid") {
		suffix = "imidothioic acid";
	    } else if (suffix == "carboxamide") {
		suffix = "amide";
	    } else if (suffix == "carboxamidium") {
		suffix = "amidium";
	    } else if (suffix == "carboxamidylium") {
		suffix = "amidylium";
	    } else if (suffix == "carboximidamide") {
		suffix = "imidamide";
	    } else if (suffix.startsWith("carbo")
		       && (suffix.endsWith("acid") || suffix.endsWith("amide")
			   || suffix.endsWith("hydrazide") || suffix.endsWith("oate")
			   || suffix.startsWith("carbonitril"))) {
		suffix = suffix.substring(5);
	    } else if (suffix.startsWith("carbonyl") && suffix.endsWith("ide")) {
		suffix = "o" + suffix.substring(6);
	    }
	}
	// Resets the principal locant to -1 along with the new suffix.
	setSuffix(-1, suffix);
    }

    // Tests if the owner is a chain with at most two principal groups
    // and a carbon atom.
    private boolean isCarbonChain() {

	// More than two principal groups or a non-Chain owner rule out the shortened forms; otherwise
	// one carbon atom in the chain is enough.
	if (principalCount > 2 || !(owner instanceof Chain)) {
	    return false;
	}

	MolAtom[] atoms = ((Chain)owner).atoms;
	for (int i = atoms.length; --i >= 0; ) {
	    if (atoms[i].getAtno() == Chem.C) return true;
	}
	return false;
    }


    // Builds the locant prefix of the principal group structure

    private void buildNitrogenPrefix() {
	String fixText = getPrincipalGroup(0).structure == null ?
	    null : getPrincipalGroup(0).structure.prefixText;

	if (fixText == null) return;

	// A single group uses the prefix text unchanged.
	if (principalCount == 1) {
	    locantPrefix = fixText;
	    return;
	}

	String nitrogen = null;
	// With several groups a leading N- is replaced by N plus primeSuffix(i) for each group,
	// comma-separated and followed by a hyphen. The multiplying prefix for principalCount comes
	// before the remaining text.
	if (fixText.startsWith("N-")) {
	    nitrogen = "N";
	    fixText = fixText.substring(2);
	}

	StringBuffer sb = new StringBuffer();
	if (nitrogen != null) {
	    for (int i = 0; i < principalCount; i++) {
		if (i > 0) sb.append(',');
		sb.append(nitrogen).append(Util.primeSuffix(i));
	    }
	    sb.append('-');
	}

	sb.append(Chem.greekPrefixOmitOne(principalCount))
	    .append(fixText);

	locantPrefix = sb.toString();
    }


    // Sorts the locants within each run of equal substituent names
    void sortSubstituentLocants(int[] locants) {

	// Within each run of equal adjacent names the matching slice of locants is sorted. Example:
	// names chloro, chloro, methyl with locants 5, 2, 4 become 2, 5, 4. The array must be at least
	// as long as the name list.
	List list = getSubstituentNames();
	for (int i = 0; i < list.size(); ) {
	    String substituentName = (String)list.get(i);
	    int j = i;
	    do {
		j++;
	    } while (j < list.size()
		     && substituentName.equals(list.get(j)));

	    Arrays.sort(locants, i, j);
	    i = j;
	}
    }


    int compare(int[] locants0, int[] locants1) {
	// Comparison without permutation arrays for either side.
	return compareStructures(locants0, null, locants1, null);
    }


    /**
     * Returns the first non-zero result of a fixed chain of tie-breaks. The chain is: saturated
     * atoms (when the option is set), principal spiro locant, suffix locants, principal group
     * locants, bond keys, hydro and permutation sets (when the option is set), substituent locants
     * and markers, stereo locants and codes, then the saturated-atom checks when the option is
     * off.
     */
    int compareStructures(int[] l0, int[] p0, int[] l1, int[] p1) {

	// The flattened permutation is cached on first use and shared by every later comparison.
	if (permutation == null) {
	    permutation = Util.flattenReversed(permutations);
	}

	int[] mapped0 = Util.mapLocants(l0, p0, permutation);
	int[] mapped1 = Util.mapLocants(l1, p1, permutation);

	if (Options.minimizeSaturatedAtomsFirst) {
	    int check = compareSaturatedAtoms(mapped0, mapped1);
	    if (check != 0) return check;
	}

	int check = compareGroupLocants(l0, p0, l1, p1);
	if (check != 0) return check;

	// Suffix locants are compared first as sets and then position by position; ylium and uide sort
	// to the front of the list.
	if (!suffixes.isEmpty()) {
	    int[] sufLocants = getSuffixLocants();

	    int[] sufLoc0 = mapLocants(l0, p0, sufLocants);
	    int[] sufLoc1 = mapLocants(l1, p1, sufLocants);

	    check = Util.setComparison(sufLoc0, sufLoc1);
	    if (check != 0) return check;
	    check = Util.pointToPointComparison(sufLoc0, sufLoc1);
	    if (check != 0) return check;
	}

	check = compareSuffixGroups(l0, p0, l1, p1);
	if (check != 0) return check;

	// The bond key arrays carry the counter of non-consecutive bonds that getSortedBondCodes
	// stores among them, and the first entries are compared before the full sets.
	long[] doubles0 = getAllBondKeys(l0, p0);
	long[] doubles1 = getAllBondKeys(l1, p1);

	check = (int)(-doubles0[0] + doubles1[0]);
	if (check != 0) return check;

	check = Util.setComparison(doubles0, doubles1);
	if (check != 0) return check;

	// After all multiple bonds, the double bonds alone, with their stereo bits, break remaining
	// ties.
	check = Util.setComparison(getBondKeys(l0, p0),
				   getBondKeys(l1, p1));
	if (check != 0) return check;

	if (Options.minimizeSaturatedAtomsFirst) {

	    check = Util.setComparison(mapped0, mapped1);
	    if (check != 0) return check;

	    if (p0 != null) {
		check = Util.setComparison(Util.remapIndices(p0, permutation),
					   Util.remapIndices(p1, permutation));

		if (check != 0) return check;
	    }
	}

	// Called for its side effects: it applies the naming rules and sorts substituents, so
	// Substituent.locants returns locants in name order.
	getSubstituentNames();
	if (substituents != null) {
	    int[] compareLocants = Substituent.locants(substituents);
	    int[] eq0 = Util.mapLocants(l0, p0, compareLocants);
	    int[] eq1 = Util.mapLocants(l1, p1, compareLocants);

	    check = Util.orderedComparison(eq0, eq1);
	    if (check != 0) return check;

	    // After an ordered comparison the locants are sorted within each run of equal names, and
	    // then compared pointwise and by marker.
	    sortSubstituentLocants(eq0);
	    sortSubstituentLocants(eq1);

	    check = Util.pointToPointComparison(eq0, eq1);
	    if (check != 0) return check;

	    check = Util.alphabeticalPointToPointComparison(
		getSubstituentsAt(eq0, l0), getSubstituentsAt(eq1, l1));

	    if (check != 0) return check;
	}

	int[][] stereo0 = getStereoDescriptors(l0, p0);
	int[][] stereo1 = getStereoDescriptors(l1, p1);

	int[] stereoLocants0 = stereo0[0];
	int[] stereoLocants1 = stereo1[0];
	int[] stereoCodes0 = stereo0[1];
	int[] stereoCodes1 = stereo1[1];

	check = Util.pointToPointComparison(stereoLocants0, stereoLocants1);
	if (check != 0) return check;

	check = Util.pointToPointComparison(stereoCodes0, stereoCodes1);
	if (check != 0) return check;

	// When the option is off, the saturated-atom and permutation checks run here, as the last
	// criteria.
	if (!Options.minimizeSaturatedAtomsFirst) {
	    check = compareSaturatedAtoms(mapped0, mapped1);
	    if (check != 0) return check;

	    check = Util.setComparison(mapped0, mapped1);
	    if (check != 0) return check;

	    if (p0 != null) {
		check = Util.setComparison(Util.remapIndices(p0, permutation),
					   Util.remapIndices(p1, permutation));

		if (check != 0) return check;
	    }
	}

	return 0;
    }


    private int[] getSuffixLocants() {

	// The downward walk puts later suffixes first, and ylium or uide are inserted at index 0 so
	// they are compared before the others.
	IntVector v = new IntVector();
	for (int i = suffixes.size(); --i >= 0; ) {
	    Suffix suffix = (Suffix)suffixes.get(i);

	    // ylium and uide are compared first
	    if (suffix.text == "ylium" || suffix.text == "uide") {
		v.add(0, suffix.locant);
	    } else {
		v.add(suffix.locant);
	    }
	}
	return v.toArray();
    }

    private int compareSaturatedAtoms(int[] l0, int[] l1) {

	// Only an odd-length permutation decides here, by the smallest mapped locant. Both arrays are
	// sorted in place.
	boolean odd = permutation.length % 2 == 1;
	if (!odd) {
	    return 0;
	}

	Arrays.sort(l0);
	Arrays.sort(l1);

	return l0[0] - l1[0];
    }


    private int compareGroupLocants(int[] l0, int[] p0, int[] l1, int[] p1) {
	// Applies only when a suffix name and a principal locant are both set; the spiro-adjusted
	// positions of that locant are subtracted.
	if (suffixName != null && principalLocant >= 0) {
	    return Util.spiroLocant(principalLocant, l0, p0)
		- Util.spiroLocant(principalLocant, l1, p1);
	}
	return 0;
    }


    private int compareSuffixGroups(int[] l0, int[] p0, int[] l1, int[] p1) {
	// Compares principal group locants as sets, under each numbering.
	if (principalGroups != null && principalLocants != null) {
	    return Util.setComparison(Util.mapLocants(l0, p0, principalLocants),
				      Util.mapLocants(l1, p1, principalLocants));
	}
	return 0;
    }


    // Returns the markers of the numbered substituents at a given set of locants.

    List getSubstituentsAt(int[] loc, int[] permutation0) {

	List list = new ArrayList();
	for (int i = 0; i < loc.length; i++) {
	    int locant = loc[i];
	    if (locant < 0) {
		continue;
	    }
	    int mapped = Util.locantMajor(locant);
	    for (int j = substituents.size(); --j >= 0;) {
		Substituent substituent = getSubstituent(j);
		if (substituent.locant < 0) {
		    continue;
		}
		if (permutation0[substituent.locant] != mapped) {
		    continue;
		}
		list.add(substituent.marker);
	    }
	}
	return list;
    }


    long[] getBondKeys(int[] locants, int[] permutation0) {
	// Covers all double bonds, stereo bits included.
	return getBondCodes(doubleBondAtoms, locants, permutation0, false);
    }

    long[] getAllBondKeys(int[] locants, int[] permutation0) {

	return getSortedBondCodes(doubleBondAtoms, tripleBondAtoms,
				  locants, permutation0);
    }
    

    // Collects the hydro prefix and indicated hydrogen locants
    void collectHydro(int[] locants, int[] p) {

	hydroPositions = new IntVector();
	indicatedHydrogenPositions = new IntVector();

        // With no permutations both vectors stay empty, so appendPrefix writes no hydro text.
        if (permutations.size() == 0) {
            return;
        }

	for (Iterator itera = permutations.iterator(); itera.hasNext(); ) {

	    int[] perm = (int[])itera.next();

	    int[] hydro = Util.mapLocants(locants, p, perm);
	    Arrays.sort(hydro);

	    // For a substituent owner whose original molecule has a non-single bond, every mapped
	    // position of the first permutation becomes indicated hydrogen, and the loop stops.
	    if (owner.isSubstituent()
		&& !SaturationAnalyser.isAllSingle(owner.originalMolecule)) {

		for (int i = 0; i < hydro.length; i++) {
		    addIndicatedHydrogen(hydro[i]);
		}
		break;
	    }

	    // An odd-length permutation sends its lowest mapped position to indicated hydrogen and the
	    // rest to hydro. Example: mapped 2, 3, 5 give 2H plus hydro at 3 and 5. An even
	    // permutation adds hydro positions only when more than one is present.
	    int start = perm.length % 2;
	    if (hydro.length > 1) {
		for (int i = start; i < hydro.length; i++) {
		    addHydroPosition(hydro[i]);
		}
	    }
	    if (start == 1) {
		addIndicatedHydrogen(hydro[0]);
	    }
        }
    }

    // Inserts the name modifiers defined by the characteristic group,
    // the hydro prefixes, the indicated hydrogen labels, and the
    // stereodescriptors. Returns true if a preset or special name
    // was appended.

    boolean appendPrefix(int[] locants, int[] p, StringBuffer sb) {

	// A preset name stands for the whole prefix, and nothing else is written.
	if (presetName != null) {
	    sb.append(presetName);
	    return true;
	}

	if (locantPrefix != null) {
	    // The position is recorded so principal locants can later be inserted before the prefix
	    // text.
	    prefixPosition = sb.length();
	    sb.append(locantPrefix);
	}

	// The principal structure name and stereo descriptors are gathered separately and spliced into
	// the substituent list by appendSubstituentList.
	StringBuffer box = new StringBuffer();
	String mainFix = principalGroups == null ? null :
	    getPrincipalGroup(0).getStructureName();
	if (mainFix != null) {
	    box.append(mainFix);
	}

	appendStereo(locants, p, box);

	String name = box.toString();

	appendSubstituentList(locants, p, name, sb);

	// Hydro vectors are rebuilt for this numbering before they are written.
	collectHydro(locants, p);
	if (hydroPositions.size() > 0) {
	    int count = hydroPositions.size();
	    // Hydro locants are omitted when the original molecule has only single bonds; only the
	    // multiplied hydro term is written then, with no hyphen before it.
	    if (!SaturationAnalyser.isAllSingle(owner.originalMolecule)) {
		Util.appendHyphen(sb);
		int[] hydroLocants = hydroPositions.toArray();
		for (int i = 0; i < count; i++) {
		    if (i > 0) sb.append(',');
		    sb.append(Util.formatLocant(hydroLocants[i]));
		}
		sb.append('-');
	    }
	    sb.append(Chem.greekPrefixOmitOne(count)).append("hydro");
	}

	if (indicatedHydrogenPositions.size() > 0) {
	    Util.appendHyphen(sb);
	    int[] invLocants = indicatedHydrogenPositions.toArray();
	    for (int i = 0; i < invLocants.length; i++) {
		if (i > 0) sb.append(',');
		sb.append(Util.formatLocant(invLocants[i]));
		sb.append('H');
	    }
	    sb.append('-');
	}

	if (specialName == null) return false;

	sb.append(specialName);
	return true;
    }


    // Returns the sorted stereo locants and the matching stereo codes
    private int[][] getStereoDescriptors(int[] locants, int[] permutation0) {

	IntVector locantList = new IntVector();
	IntVector codes = new IntVector();

	// Non-senior owners get locant 0 for every stereo centre, so the descriptors print without
	// locants.
	boolean noLocants = !owner.isSeniorPart();
	for (int j = 0; j < chiralCenters.size(); ) {
	    int pos = chiralCenters.get(j++);
	    int stereoType = chiralCenters.get(j++);
	    int spot = noLocants ? 0 : locantOf(locants, permutation0, pos);
	    // insertSorted returns the slot it used in locantList. The stereo code goes into the same
	    // slot of codes, keeping both arrays sorted by locant and aligned.
	    codes.add(Util.insertSorted(spot, locantList),
				 Chem.chiralStereoConstant(stereoType));
	}

	// double bond locants are omitted for prefixed parts and unsaturated chains
	boolean omitBondLocants = owner.isPrefixed() || isUnsaturatedChain();

	long[] dbl = getBondCodes(doubleBondAtoms, locants, permutation0, true);
	for (int i = 0; i < dbl.length; i++) {
	    long key = dbl[i];
	    // The smaller bond locant sits above bit 33 of the key, and the low two bits hold the
	    // stereo bits. Bits 0 are skipped, 2 map to code 0 and 3 to code 1.
	    int loc0 = omitBondLocants ? 0 : (int)(key >> 33);

	    int bondBits = (int)key & 3;
	    if (bondBits == 0) {
		continue;
	    }
	    int bondCode = bondBits == 2 ? 0 : 1;

	    codes.add(Util.insertSorted(loc0, locantList), bondCode);
	}
	
	int[] stereoLocants = locantList.toArray();
	int[] stereoCodes = codes.toArray();
	return new int[][] { stereoLocants, stereoCodes };
    }


    // Maps the tetrahedral and cis/trans stereo codes to
    // strings and appends them to the StringBuffer sb.

    void appendStereo(int[] locants, int[] permutation0, StringBuffer sb) {
	int[][] d = getStereoDescriptors(locants, permutation0);
	int[] stereoLocants = d[0];
	int[] stereoCodes = d[1];

	// Writes one group of the form (locant descriptor, ...)- in which a zero locant prints only
	// the descriptor. Nothing is written when there are no descriptors.
	for (int j = 0; j < stereoLocants.length; j++) {
	    if (j == 0) sb.append('(');
	    int loc0 = stereoLocants[j];
	    if (loc0 != 0) sb.append(Util.formatLocant(loc0));
	    sb.append(Chem.stereoDescriptorString(stereoCodes[j]));
	    if (j == stereoLocants.length - 1) {
		sb.append(")-");
	    } else {
		sb.append(',');
	    }
	}
    }


    // appends a sorted list of substituents,
    // includes multiplicative prefixing and bracketing

    void appendSubstituents(int[] locants, StringBuffer sb) {
	appendSubstituentList(locants, null, null, sb);
    }


    void appendSubstituentList(int[] locants, int[] permutation0, String name,
			       StringBuffer sb) {

        // When locants are not required the whole list is written without locants.
        if (!requiresLocants()) {
            locants = null;
        }

	int index = 0;
	int lastPos = 0;
	boolean comma = false;
        int primeCounter = -1;
	int lastKey = 0;

        // Walks the sorted names. Equal adjacent names with the same space flag form one run, and
        // the run's locants are sorted into primeLocants while nodes keeps the markers in matching
        // slots.
        for (ListIterator lit = getSubstituentNames().listIterator(); lit.hasNext(); ) {
	    int firstIndex = index;
	    int count = 1;
	    String substituent = (String)lit.next();
            IntVector primeLocants = null;

	    ArrayList nodes = new ArrayList();
	    nodes.add(getSubstituent(index).marker);

	    while (lit.hasNext()) {
		if (!((String)lit.next()).equals(substituent)
		    || getSubstituent(firstIndex).isSpace()
		    != getSubstituent(index + 1).isSpace()) {
		    lit.previous();
		    break;
                }
		++index;
		++count;
		if (!getSubstituent(firstIndex).multiplicative) {
		    continue;
		}
		if (primeLocants == null) {
		    int firstLocant = locantOf(locants, permutation0,
			getSubstituent(index - 1).locant);
		    if (firstLocant != 0) {
			primeLocants = new IntVector();
			primeLocants.add(firstLocant);
		    }
		}
		int locant = locantOf(locants, permutation0,
				      getSubstituent(index).locant);
		if (locant == 0) {
		    continue;
		}
		// The insertion slot returned for the locant is reused for the marker, so nodes stays
		// aligned with primeLocants.
		int position = Util.insertSorted(locant, primeLocants);
		if (nodes != null) {
		    nodes.add(position, getSubstituent(index).marker);
                }
            }

	    boolean bracketed = false;
	    boolean trailingSpace = false;
            int marker0 = sb.length();
	    if (primeLocants == null) {
		// Without locants, markers of a locanted run are written comma-separated instead. A space
		// marker defers the hyphen to a trailing space.
		if (locants == null && getSubstituent(firstIndex).locant >= 0) {
		    if (nodes != null && nodes.get(0) != null) {
			for (int s = 0; s < count; ++s) {
			    String marker = getSubstituent(firstIndex + s).marker;
			    if (marker != null) {
				if (marker == " ") {
				    trailingSpace = true;
				} else {
				    if (s > 0) {
					sb.append(',');
				    } else if (firstIndex > lastPos) {
					sb.append('-');
				    }
				    sb.append(marker);
				}
			    }
			}
			if (!trailingSpace) {
			    sb.append('-');
			}
		    } else if (firstIndex >= lastPos) {
			// alternates bracketing of consecutive unlocanted substituents
			bracketed = comma;
			comma = !comma;
		    }
		} else {
		    int mainLoc = getSubstituent(index).locant;
		    // A negative locant is a group key. If Util gives no text for it, a letter from
		    // Part.charOfKey is used, with a prime counter that advances each time a new key
		    // appears.
		    if (mainLoc < 0) {
			String term = Util.groupLocantString(mainLoc);
			if (term == null) {
			    if (mainLoc != lastKey) {
				lastKey = mainLoc;
				++primeCounter;
			    }
			    term = new StringBuffer().append(Part.charOfKey(mainLoc))
				.append(Util.primeSuffix(primeCounter)).toString();
			}
			if (term == " ") {
			    trailingSpace = true;
			} else {
			    if (firstIndex > lastPos) sb.append('-');
			    sb.append(term).append('-');
			}
		    } else if (locants != null) {
			if (index > lastPos) sb.append('-');
			sb.append(Util.formatLocant(locantOf(locants, permutation0,
					mainLoc))).append('-');
			if (nodes != null && nodes.get(0) != null) {
			    if (nodes.get(0) == " ") {
				trailingSpace = true;
			    } else {
				sb.append(nodes.get(0)).append('-');
			    }
			}
		    }
		}
	    } else {
		if (firstIndex > lastPos) sb.append('-');
		// Example: a multiplicative chloro run whose locants map to 5 and 2 writes 2,5- followed
		// by the multiplied name.
		for (int j = 0; j < primeLocants.size(); j++) {
		    if (j > 0) sb.append(',');
		    int locant = primeLocants.get(j);
		    if (locant < 0) {
                        String orphanText = Util.groupLocantString(locant);
			if (orphanText != null) {
			    sb.append(orphanText);
			} else {
			    if (locant != lastKey) {
				lastKey = locant;
				++primeCounter;
			    }
			    sb.append(Part.charOfKey(locant)).append(Util.primeSuffix(primeCounter));
			}
		    } else {
			sb.append(Util.formatLocant(locant));
			if (nodes != null && nodes.get(j) != null) {
			    if (nodes.get(j) == " ") {
				trailingSpace = true;
			    } else {
				sb.append('-').append(nodes.get(j));
			    }
			}
		    }
		}
		sb.append('-');
	    }

	    // The principal structure and stereo text goes in front of the first run that does not end
	    // in a space. If no such run exists it is appended at the end.
	    if (name != null && !trailingSpace) {
		sb.insert(marker0, name);
		name = null;
	    }

	    if (count > 1) {
		// Names starting with a bracket, and names that need a hyphen (the latter wrapped in
		// brackets), take the distributive prefix. tert-butyl takes the Greek prefix and a hyphen,
		// and all other names take the plain Greek prefix.
		if (startsWithBracket(substituent)) {
		    sb.append(Chem.distributivePrefix(count));
		    bracketed = false;
		} else if (substituent == "tert-butyl") {
		    sb.append(Chem.greekPrefixOmitOne(count)).append('-');
		} else if (needsHyphen(substituent)) {
		    sb.append(Chem.distributivePrefix(count));
		    substituent = Util.wrapInBrackets(substituent);
		    bracketed = false;
		} else {
		    sb.append(Chem.greekPrefixOmitOne(count));
		    bracketed = false;
		}
	    } else if (bracketed && !startsWithBracket(substituent)) {
		sb.append('(');
	    } else {
		bracketed = false;
	    }

	    sb.append(substituent);
	    if (bracketed) {
		sb.append(')');
	    } else if (trailingSpace) {
		sb.append(' ');
		// After a trailing space, lastPos moves past this run so the next run does not start with
		// a hyphen.
		lastPos = index + 1;
	    }
	    index++;
        }

	if (name != null) {
	    sb.append(name);
	}
    }

    private static int locantOf(int[] locants, int[] permutation0, int atomIndex) {

	// Negative indices are group keys and are returned unchanged. Without a locant array the
	// result is 0, meaning no locant.
	if (atomIndex < 0) {
	    return atomIndex;
	}

	if (locants == null) {
	    return 0;
	}

	// The permuted position has its flags stripped before being combined with the plain locant;
	// without a permutation it is 0.
	int permutedPosition = permutation0 == null ?
	    0 : GeneralSpiroNamer.stripFlags(permutation0[atomIndex]);

	return Util.combineLocant(locants[atomIndex], permutedPosition);
    }


    private static int[] mapLocants(int[] l, int[] p, int[] sufLoc) {

	int[] mapped = new int[sufLoc.length];
	for (int j = mapped.length; --j >= 0; ) {
	    mapped[j] = locantOf(l, p, sufLoc[j]);
	}

	return mapped;
    }


    boolean startsWithBracket(String text) {
	char c = text.charAt(0);
	return c == '(' || c == '[';
    }


    boolean needsHyphen(String name) {

	// Names starting with dec, or containing a hyphen, are bracketed and take the distributive
	// prefix when multiplied.
	if (name.startsWith("dec")) {
	    return true;

	} else if (name.indexOf('-') != -1) {
	    return true;
	}

	return false;
    }



    // Packs the ordered bond locants and the stereo bits into a long
    static long encodeBond(int loc0, int loc1, int[] locants, int[] permutation0,
			   long[] errors,
			   int bondBits) {

	int bond0;
	int bond1;
	if (locants != null) {
	    bond0 = locantOf(locants, permutation0, loc0);
	    bond1 = locantOf(locants, permutation0, loc1);
	} else {
	    bond0 = bond1 = 0;
	}

	// The pair is ordered so the key does not depend on bond direction. When no locants are given
	// both ends are 0, which is not a consecutive pair.
	if (bond1 < bond0) {
	    int temporary = bond1;
	    bond1 = bond0;
	    bond0 = temporary;
	}

	if (errors != null && !isConsecutivePair(bond0, bond1)) {
	    errors[0]--;
	}

	// Layout: lower locant above bit 33, upper locant (low 31 bits) in bits 2 to 32, stereo bits
	// 0, 2 or 3 in bits 0 to 1. Example: locants 5 and 4 give (4 << 33) | (5 << 2) = 34359738388.
	return (((long)bond0) << 33) | ((bond1 & 0x7fffffffL) << 2)
	    | (bondBits == 0 ? 0L : (bondBits == MolBond.CIS ? 2L : 3L));
    }


    static int getStereoBits(MolBond bond) {

	// Looks up the matching bond between the original atoms and returns its canonical stereo bits,
	// or 0 when those atoms are not bonded.
	MolAtom a0 = SubmoleculeBuilder.originalAtom(bond.getAtom1());
	MolAtom a1 = SubmoleculeBuilder.originalAtom(bond.getAtom2());

	MolBond bond0 = (MolBond)a0.getEdgeTo(a1);
	return bond0 == null ? 0 : Canonicalizer.getStereoBits(bond0);
    }


    long[] getBondCodes(IntVector values, int[] locants,
                        int[] permutation0, boolean stereoOnly) {

	// A sorted list of encoded bonds. With stereoOnly, only stereo
	// bonds are listed, including the terminal bond, the substituent
	// bonds and the principal group bonds.
	
	int doubleCount = values.size() / 2;
	LongVector longs = new LongVector();

	for (int i = 0; i < doubleCount; i++) {
	    
	    int atom0 = values.get(i * 2);
	    int atom1 = values.get(i * 2 + 1);

	    Molecule mol = owner.originalMolecule;
	    MolBond bond0 = (MolBond)mol.getAtom(atom0).getEdgeTo(mol.getAtom(atom1));

	    // This bondCode is local to the loop; the check below the loop reads the field set by
	    // setTerminalBond.
	    int bondCode = bond0 == null ? 0 : getStereoBits(bond0);

	    if (stereoOnly && !isStereoCode(bondCode)) {
		continue;
	    }

	    long id = encodeBond(atom0, atom1, locants, permutation0,
				 null, bondCode);

	    longs.add(id);
	}

	// In stereo mode the terminal bond, the substituent attachment bonds and the principal group
	// bonds are added as zero-length pairs at a single locant.
	if (stereoOnly && !terminalBondFlag
	    && isStereoCode(bondCode)) {

	    int loc0 = owner.atomIndex();
	    long id = encodeBond(loc0, loc0, locants, permutation0,
				 null, bondCode);
	    longs.add(id);
	}

	if (stereoOnly && substituents != null) {
	    for (Iterator i = substituents.iterator(); i.hasNext(); ) {
		Substituent child = (Substituent)i.next();
		int bondCode = child.part.getBondModifier();
		if (!isStereoCode(bondCode)) {
		    continue;
		}

		long id = encodeBond(child.locant, child.locant,
				     locants, permutation0, null, bondCode);
		longs.add(id);
	    }
	}

	if (stereoOnly && principalGroups != null) {
	    for (int j = principalGroups.size(); --j >= 0; ) {
		int bondCode = getPrincipalGroup(j).getBondModifier();
		if (!isStereoCode(bondCode)) {
		    continue;
		}

		long id = encodeBond(principalLocants[j], principalLocants[j],
				     locants, permutation0, null, bondCode);
		longs.add(id);
	    }
	}

	// Sorting orders the keys by lower locant, then upper locant, then stereo bits.
	long[] longArray = longs.toArray();
	Arrays.sort(longArray);

	return longArray;
    }


    static boolean isStereoCode(int constant) {
	return constant == MolBond.CIS
	    || constant == MolBond.TRANS;
    }


    // Encodes all multiple bonds; the extra element collects the
    // negated count of non-consecutive bond locants.
    static long[] getSortedBondCodes(IntVector doubleBonds,
				     IntVector tripleBonds,
				     int[] locants, int[] permutation0) {
	
	// Slot 0 is the errors counter passed to encodeBond, decremented once per non-consecutive
	// bond; the keys fill slots 1 onwards.
	long[] bondKeys = new long[1 + (doubleBonds.size() + tripleBonds.size()) / 2];
	int codePointer = 1;

	// Pairs are read from the end of the vector, upper entry first, and encodeBond orders them
	// again.
	for (int j = doubleBonds.size(); j > 0; ) {
	    int loc1 = doubleBonds.get(--j);
	    int loc0 = doubleBonds.get(--j);
	    long key = Modifiers.encodeBond(loc1, loc0, locants, permutation0,
					    bondKeys, 0);
	    bondKeys[codePointer++] = key;
	}

	for (int j = tripleBonds.size(); j > 0; ) {
	    int loc1 = tripleBonds.get(--j);
	    int loc0 = tripleBonds.get(--j);
	    long key = Modifiers.encodeBond(loc1, loc0, locants, permutation0,
					    bondKeys, 0);
	    bondKeys[codePointer++] = key;
	}

	Arrays.sort(bondKeys);

	return bondKeys;
    }


    // used in appendMultipleBonds only

    String[] getBondLabels(IntVector values, int[] locants, int[] permutation0) {

	long[] array = getBondCodes(values, locants, permutation0, false);

	String[] strings = new String[array.length];

	for (int i = 0; i < array.length; i++) {

	    long key = array[i];
	    int atom0 = (int)(key >> 33);
	    // Masking drops the stereo bits and the sign. Values at or above 1 << 30 regain their
	    // sign: a stored -3 reads back as 2147483645, and subtracting Integer.MIN_VALUE wraps it
	    // to -3.
	    int atom1 = (int)((key >> 2) & 0x7fffffffL); // here we erase the stereo bits
	    atom1 = atom1 >= (1 << 30) ? atom1 - Integer.MIN_VALUE : atom1;

	    strings[i] = formatLocantPair(atom0, atom1);
	}
	return strings;
    }


    String formatLocantPair(int loc0, int loc1) {
	
	int int0 = Util.locantMajor(loc0);
	int int1 = Util.locantMajor(loc1);
	int prime0 = Util.locantSuffix(loc0);
	int prime1 = Util.locantSuffix(loc1);
	String s0 = Integer.toString(int0);
	if (prime0 > 0) s0 += Util.primeSuffix(prime0);
	String s1 = Integer.toString(int1);
	if (prime1 > 0) s1 += Util.primeSuffix(prime1);

	// Consecutive locants print only the first; otherwise the second follows in parentheses.
	// Example: majors 2 and 7 with no primes give 2(7).
	boolean direct = isConsecutivePair(loc0, loc1);
	return direct ? s0 : s0 + "(" + s1 + ")";
    }


    static boolean isConsecutivePair(int loc0, int loc1) {

	// The major parts must differ by exactly one, and the prime suffixes must match.
	return Util.locantMajor(loc1) == Util.locantMajor(loc0) + 1
	    && Util.locantSuffix(loc0) == Util.locantSuffix(loc1);
    }


    private boolean isUnsaturatedChain() {

	int count = getUnsaturationCount();
	if (count == 0) {
	    return false;
	}

	// A single unsaturation in a one-bond molecule with no suffixes counts. Otherwise any
	// unsaturated non-senior part does.
	if (count == 1 && suffixes.isEmpty()
	    && owner.originalMolecule.getBondCount() == 1) {
	    return true;
	}

	return !owner.isSeniorPart();
    }


    // Appends multiple bond labels, suffixes and the suffix name
    // to StringBuffer sb.

    void appendUnsaturation(int[] locants, int[] p,
			    boolean trivialName, boolean overlap, StringBuffer sb) {

	if (!owner.isSeniorPart()) {
	    locants = null;
	}

	// Such chains get a bare ene (or yne if there is no double bond) with no bond locants,
	// followed by the suffix name with infixing disabled.
	if (isUnsaturatedChain()) {
	    sb.append(doubleBondAtoms.size() > 0 ? "ene" : "yne");
	    appendSuffixName(locants, p, false, overlap, sb);
	    return;
	}

	// An a is inserted before the bond list when there is more than one double bond, or no double
	// bond and more than one triple bond, unless the name is trivial.
	boolean addA = !trivialName
	    && (doubleBondAtoms.size() > 2
		|| doubleBondAtoms.size() == 0 && tripleBondAtoms.size() > 2);
	if (addA) {
	    sb.append('a');
	}

	int bondsStart = sb.length();

	if (getUnsaturationCount() > 0) {
	    appendMultipleBonds(locants, p, sb);
	}

	if (trivialName && Util.vowelBeforeConsonant(sb, bondsStart)) {
	    sb.deleteCharAt(bondsStart - 2);
	}

	appendSuffixes(locants, p, sb);
	appendSuffixName(locants, p, true, overlap, sb);
    }


    private void appendMultipleBonds(int[] locants, int[] p, StringBuffer sb) {

	int dbl = doubleBondAtoms.size() / 2;
	// Double bonds are written as -labels- plus the multiplier and ene. The form en is used when
	// triple bonds follow, so the two endings join.
	if (dbl > 0) {
	    sb.append('-');
	    String[] labels = getBondLabels(doubleBondAtoms, locants, p);

	    for (int j = 0; j < dbl; j++) {
		sb.append(labels[j]);
		if (j + 1 < dbl) sb.append(',');
	    }
	    sb.append('-');
	    sb.append(Chem.greekPrefixOmitOne(dbl));
	    if (tripleBondAtoms.size() == 0) {
		sb.append("ene");
	    } else {
		sb.append("en");
	    }
	}

	int trp = tripleBondAtoms.size() / 2;
	if (trp > 0) {
	    sb.append('-');
	    String[] labels = getBondLabels(tripleBondAtoms, locants, p);

	    for (int j = 0; j < trp; j++) {
		sb.append(labels[j]);
		if (j + 1 < trp) sb.append(',');
	    }
	    sb.append('-');
	    sb.append(Chem.greekPrefixOmitOne(trp)).append("yne");
	}
    }


    void appendSuffixes(int[] locants, int[] p, StringBuffer sb) {

	if (suffixes.isEmpty()) return;

	// Locants appear only for senior parts, and are dropped for a lone suffix on a Chain of at
	// most two atoms with no suffix name.
	boolean withLocants = owner.isSeniorPart();
	if (withLocants && suffixName == null && suffixes.size() == 1
	    && owner instanceof Chain) {
	    
	    if (((Chain)owner).atomCount() <= 2) {
		withLocants = false;
	    }
	}

	// order: ium, ylium, ide, uide
	if (suffixes.size() > 1) {
	    Collections.sort(suffixes, new Comparator() {
		public int compare(Object o0, Object o1) {
		    Suffix s0 = (Suffix)o0;
		    Suffix s1 = (Suffix)o1;

		    int diff = rankSuffix(s0.text) - rankSuffix(s1.text);
		    if (diff != 0) return diff;

		    // Within one rank, suffixes are ordered by locant, combined with the permutation entry
		    // when there is one.
		    if (locants == null) return 0;
		    return p == null ?
			locants[s0.locant] - locants[s1.locant] :
			Util.combineLocant(locants[s0.locant], p[s0.locant])
			- Util.combineLocant(locants[s1.locant], p[s1.locant]);
		}

		private int rankSuffix(String text) {
		    if (text == "ium") return 1;
		    if (text == "ylium") return 2;
		    if (text == "ide") return 3;
		    if (text == "uide") return 4;
		    // Any other suffix text throws an Error, so only these four may occur together.
		    throw new Error();
		}
	    } );
	}

	for (ListIterator lit = suffixes.listIterator(); lit.hasNext(); ) {
	    Suffix suffix = (Suffix)lit.next();
	    String suffixText = suffix.text;

	    String locantText = null;
	    if (withLocants) {
		int mainLocant = locantOf(locants, p, suffix.locant);
		locantText = Util.formatLocant(mainLocant);
	    }

	    int primeCounter = 1;

	    // Equal consecutive texts are merged: primeCounter counts them, and their locants are
	    // joined with commas.
	    for (; lit.hasNext(); ) {
		Suffix suffix1 = (Suffix)lit.next();
		if (suffix1.text != suffixText) {
		    lit.previous();
		    break;
		}

		++primeCounter;

		if (withLocants) {
		    int localLocant = locantOf(locants, p, suffix1.locant);
		    locantText += ',' + Util.formatLocant(localLocant);
		}
	    }

	    String prefixedSuffix;
	    // A repeated ylium is bracketed after the distributive prefix; other suffixes take the
	    // Greek prefix.
	    if (primeCounter > 1 && suffixText == "ylium") {
		prefixedSuffix = Chem.distributivePrefix(primeCounter)
		    + '(' + suffixText + ')';
	    } else {
		prefixedSuffix = Chem.greekPrefixOmitOne(primeCounter) + suffixText;
	    }

	    // Without locants, an ane stem loses its last two letters before a yl-type suffix on
	    // chains for which isGroup14Chain holds.
	    if (locantText == null
		&& isGroup14Chain() && sb.toString().endsWith("ane")
		&& prefixedSuffix.startsWith("yl")) {

		sb.delete(sb.length() - 2, sb.length());
	    }

	    if (Util.isVowel(prefixedSuffix.charAt(0))) {
		Util.dropFinalVowel(sb);
	    }

	    if (locantText != null) {
		sb.append('-').append(locantText).append('-');
	    }

	    sb.append(prefixedSuffix);
	}
    }


    private boolean isGroup14Chain() {
	// True when HeteroAnalyser finds no non-carbon atom, or when the molecule is a single Si, Ge,
	// Sn or Pb atom.
	if (!HeteroAnalyser.hasNonCarbon(owner.originalMolecule)) {
	    return true;
	}
	if (owner.originalMolecule.getAtomCount() > 1) {
	    return false;
	}
	int atno = owner.originalMolecule.getAtom(0).getAtno();
	return atno == Chem.Si || atno == Chem.Ge || atno == Chem.Sn || atno == Chem.Pb;
    }


    // Appends the suffix name, with the principal locants where needed

    void appendSuffixName(int[] locants, int[] p, boolean allowInfixed,
            boolean trivialCore, StringBuffer sb) {

	// A null suffix and the space marker set by clearSuffixName both mean there is nothing to
	// append.
	if (suffixName == null || suffixName == " ") {
	    return;
	}

	if (applySpecialNames(sb)) {
	    return;
	}

	String postModifiedSuffix = getSuffixWithMultiplier();

	// When this check is true the suffix is appended directly, with elision and without principal
	// locants.
	if (omitsPrincipalLocants(trivialCore, locants)) {
	    Util.appendWithElision(postModifiedSuffix, sb);
	    return;
	}

	// Locants are written for rings other than plain chains or monocycles, for trivial cores, for
	// infixed names with hydro or unsaturation, when a suffix locant is needed, or when the
	// principal group is not at locant 1.
	if (!(owner instanceof Chain) && !(owner instanceof Monocycle)
	    || trivialCore
	    || allowInfixed && (!permutations.isEmpty() || !isSaturated())
	    || needsSuffixLocant()
	    || !isPrincipalAt(locants)) {

	    if (postModifiedSuffix != ""
		&& Util.isVowel(postModifiedSuffix.charAt(0))
		&& Util.isVowel(sb.charAt(sb.length() - 1))) {
		sb.deleteCharAt(sb.length() - 1);
	    }
	    appendPrincipalLocants(locants, p, sb);

	} else if (isSaturated() && suffixName.startsWith("yl")) {
	    sb.delete(sb.length() - 3, sb.length());
	}

	Util.appendWithElision(postModifiedSuffix, sb);
    }


    private boolean applySpecialNames(StringBuffer sb) {

	String prefix = sb.toString();

	if (prefix.endsWith("benzene")) {

	    // A benzene stem with a yl suffix, or with a single ol, becomes phen plus the suffix, for
	    // example phenol.
	    if (suffixName.startsWith("yl")
		|| suffixName.equals("ol")
                    && (principalLocants == null
                        || principalLocants.length == 1)) {

		sb.delete(sb.length() - 7, sb.length());
		sb.append("phen");
		Util.appendWithElision(getSuffixWithMultiplier(), sb);
		return true;

	    } else if ((suffixName == "carboxylic acid"
                        || suffixName == "carboxylate"
                        || suffixName == "carboxamide"
			|| suffixName == "carboxamidium"
                        || suffixName.startsWith("carbonitril")
                        || suffixName == "carbohydrazide"
                        || suffixName == "carbaldehyde")
			&& principalCount == 1) {

		// The final ene is removed, and suffixName is permanently rewritten to its shortened form:
		// carbonitrile becomes o + nitrile, giving benzonitrile.
		sb.delete(sb.length() - 3, sb.length());

                if (suffixName == "carboxylic acid") {
                    this.suffixName = "oic acid";
		} else if (suffixName == "carboxylate") {
		    this.suffixName = "oate";
                } else if (suffixName == "carboxamide") {
                    this.suffixName = "amide";
		} else if (suffixName == "carboxamidium") {
		    this.suffixName = "amidium";
		} else if (suffixName.startsWith("carbonitril")) {
                    this.suffixName = "o" + suffixName.substring(5);
                } else if (suffixName == "carbaldehyde") {
                    this.suffixName = "aldehyde";
                } else {
                    this.suffixName = "ohydrazide";
		}
		Util.appendWithElision(getSuffixWithMultiplier(), sb);
		return true;
            }

	} else if (prefix.endsWith("amine")
		   && (suffixName == "yl" || suffixName == "ylidene")) {
	    sb.delete(sb.length() - 5, sb.length());
	    sb.append(suffixName == "yl" ? "amino" : "imino");
	    return true;
	}


	// methyl -> formyl or carbonyl
	if (prefix.endsWith("methane") && suffixName.startsWith("oyl")) {
	    sb.delete(sb.length() - 7, sb.length());
	    MolAtom atom = SubmoleculeBuilder.originalAtom(
		owner.originalMolecule.getAtom(0));
	    if (atom.getImplicitHcount() + atom.getExplicitHcount() == 0) {
		sb.append("carbon");
	    } else {
		sb.append("form");
	    }
	    sb.append(suffixName.substring(1));
	    return true;
	}

	if (prefix.endsWith("ethane") && suffixName.startsWith("oyl")) {
	    sb.delete(sb.length() - 6, sb.length());
	    sb.append("acet").append(suffixName.substring(1));
	    return true;
	}

	return false;
    }


    // Appends the principal characteristic group locants

    private void appendPrincipalLocants(int[] locants,
                    int[] permutation0, StringBuffer sb) {

	if (locants == null) return;
        sb.append('-');

	// Without principal groups one spiro-adjusted locant is written for principalLocant.
	if (principalGroups == null) {
            int displacedLocant = Util.spiroLocant(
                principalLocant, locants, permutation0);
	    sb.append(Util.formatLocant(displacedLocant));

	} else {
	    int[] mainLocants = Util.mapLocants(locants, permutation0,
						principalLocants);
	    Arrays.sort(mainLocants);

	    String fixLocants = formatLocants(mainLocants);

	    // The same locants are also inserted before the prefix text at prefixPosition. That
	    // position must have been recorded by appendPrefix on this buffer.
	    if (locantPrefix != null
		&& (!permutations.isEmpty() || substituents != null)) {

		sb.insert(prefixPosition, fixLocants + '-');
	    }
	    sb.append(fixLocants);
	}
	
	sb.append('-');
    }

    private String getSuffixWithMultiplier() {
	// A count of one leaves the suffix unchanged. For larger counts each case below multiplies it
	// differently.
	if (principalCount <= 1) {
	    return suffixName;
	}

	int space = suffixName.lastIndexOf(' ');

	// Example: two groups with dioic acid give the distributive prefix, then (dioic) acid.
	if (suffixName.endsWith(" acid") && suffixName.startsWith("di")) {
	    return Chem.distributivePrefix(principalCount)
		+ '(' + suffixName.substring(0, space) + ") acid";
	}

	// Two-word suffixes that are not acids get the multiplier on both words, as in the multiplier
	// plus oyl, a space, then the multiplier plus chloride.
	if (space != -1 && !suffixName.endsWith(" acid")) {
	    StringBuffer sb = new StringBuffer();
	    String multiplier = Chem.greekPrefixOmitOne(principalCount);
	    sb.append(multiplier).append(suffixName.substring(0, space));
	    sb.append(' ');
	    sb.append(multiplier).append(suffixName.substring(1 + space));
	    return sb.toString();
	}

	if (suffixName == "imidamide" || suffixName == "olate"
	    || suffixName.endsWith("ium")) {
	    return Chem.distributivePrefix(principalCount)
		+ '(' + suffixName + ')';
	}

	String multiplier = Chem.greekPrefixOmitOne(principalCount);
	// A multiplier ending in a loses that a before a suffix starting with a vowel.
	if (multiplier.charAt(multiplier.length() - 1) == 'a'
	    && Util.isVowel(suffixName.charAt(0))) {
	    multiplier = multiplier.substring(0, multiplier.length() - 1);
	}

	return multiplier + suffixName;
    }

    private String formatLocants(int[] mainLocants) {

	if (mainLocants.length == 1) {
	    return Util.formatLocant(mainLocants[0]);
	}

	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < mainLocants.length; i++) {
	    if (i > 0) sb.append(',');
	    sb.append(Util.formatLocant(mainLocants[i]));
	}
	return sb.toString();
    }

    private boolean needsSuffixLocant() {

	// The checks run in order: charge suffixes always need a locant, yl suffixes never do, the
	// strictLocants option forces one, and short chains and hetero parts do without.
	if (!suffixes.isEmpty()) return true;

	if (owner.isSpecial() && suffixName == "") {
	    return false;
	}

	if (suffixName.startsWith("yl")) {
	    return false;
	}

	if (Options.strictLocants) {
	    return true;
	}

	if (owner instanceof Chain && ((Chain)owner).order.length <= 2) {
	    return false;
	}

	if (owner.isHeteroPart()) {
	    return false;
	}

	return true;
    }

    private boolean isPrincipalAt(int[] locants) {
	if (principalLocants == null) {
	    // Without principal locants the single principalLocant decides, and a missing locant array
	    // counts as position 1.
	    return locants == null || locants[principalLocant] == 1;
	}

	if (locants == null) {
	    return false;
	}

	return principalLocants.length == 1
	    && locants[principalLocants[0]] == 1;
    }


    private boolean omitsPrincipalLocants(boolean trivialCore, int[] locants) {

	// The checks run in order: a converted ylidene suffix always answers true, and no principal
	// groups answers false. Otherwise the answer depends on unbracketed chain groups that are
	// saturated or sit at locant 1.
	if (suffixChanged) {
	    return true;
	}

	if (principalGroups == null) {
	    return false;
	}

	if (principalLocants == null) {
	    return true;
	}

	if (!isAmbiguousChainPrincipal()) {
	    return false;
	}

	if (!trivialCore && isSaturated()) {
	    return true;
	}

	if (locants != null) {
	    for (int j = principalLocants.length; --j >= 0; ) {
		if (locants[principalLocants[j]] == 1) {
		    return true;
		}
	    }
	}
	return false;
    }

    CharacteristicGroup getPrincipalGroup(int i) {

        return (CharacteristicGroup)principalGroups.get(i);
    }

    int getPrincipalClass() {

	// Value level of the selected principal groups; principalGroups must be non-null.
	return getPrincipalGroup(0).getValue();
    }


    // Initializes the core suffix
    public void setSuffix(int locant, String suffix) {
	// The principal locant is set first, which also clears the owner's cached name.
	setPrincipalLocant(locant);
	setSuffixName(suffix);
    }


    void setPrincipalLocant(int locant) {
	this.principalLocant = locant;
	owner.clearCachedName();
    }


    void setSuffixName(String text) {
	this.suffixName = text;
    }
    
    void clearSuffixName() {
	// The space marker is not null, so isUnmodified and countSubstituents still see a suffix,
	// while appendSuffixName writes nothing.
	suffixName = " ";
    }

    String getSuffixName() {
	return suffixName;
    }

    void setTerminalBond(MolBond bond, boolean lastGroup) {
	bondCode = getStereoBits(bond);
	terminalBondFlag = lastGroup;
    }

    int getTotalCount() {

	return countSubstituents(-1);
    }

    /**
     * Counts the substituents, the principal groups and the suffixes.
     * A non-negative parameter is used as the substituent count;
     * <code>-1</code> counts the listed substituents.
     * @param namedSubstituentsCount count of named substituents
     * @return count of substituents
     */
    int countSubstituents(int namedSubstituentsCount) {
	int count = 0;
	if (namedSubstituentsCount >= 0) {
	    count += namedSubstituentsCount;
	} else if (namedSubstituentsCount == -1 && substituents != null) {
	    count += substituents.size();
	}
	// Example: with count -1, two substituents, two principal locants and one suffix, the total is
	// 2 + 2 + 1 = 5.
	if (principalGroups != null) {
	    count += principalLocants == null ? 1 : principalLocants.length;
	} else if (suffixName != null && !suffixName.startsWith("yl")) {
	    ++count;
	}
	count += suffixes.size();

	return count;
    }

    // Counts all parts. Generated substituents are not counted.
    int countAllParts() {

	// Example: three substituents of which two were generated, a suffix name with no principal
	// groups, and one double bond give 3 - 2 + 1 + 1 = 3.
	int count = 0;
	if (substituents != null) {
	    count += substituents.size();
	}
	count -= generatedCount;

	if (principalGroups != null) {
	    count += principalLocants == null ? 1 : principalLocants.length;
	} else if (suffixName != null) {
	    count++;
	}
	count += suffixes.size();
	count += doubleBondAtoms.size() / 2 + tripleBondAtoms.size() / 2;

	return count;
    }


    private boolean isAmbiguousChainPrincipal() {

	// True for an unbracketed principal structure on a Chain with at most two principal groups.
	return principalGroups != null
	    && getPrincipalGroup(0).structure != null
	    && !getPrincipalGroup(0).structure.bracketed
	    && principalCount <= 2
	    && owner instanceof Chain;
    }
}
