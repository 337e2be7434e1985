package beldetia.marvin.modules;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Structure searching implementation by statemachine.
 * The search algorithm works in <i>minimal images</i> (<tt>StaticMolecule</tt>s),
 * so you <b>MUST NOT use graph modifiers</b> (such as <tt>Molecule.clean</tt> or
 * <tt>Molecule.aromatize</tt>)
 * on the query or on the substrate between <b>setting the molecules and finishing the search</b>.
 * (Calls to one of the set methods or <tt>findFirst</tt>/<tt>search</tt> finish a search.)
 *
 */
public class SubstructureSearch {
    /* default for <code>minCommonSize</code> */
    public static final int DEFAULT_MIN_COMMON_SIZE = 3;

    /*------  molecules  --------*/
    // query molecule (pattern)
    private StaticMolecule queryMolecule = null;
    // target molecule (where we find queryMolecule)
    private StaticMolecule targetMolecule = null;

    /*------  control flags  -------*/
    // true if the query atom sorting is pending (meaning unsorted)
    private boolean sortPending = true;
    // near duplicate eliminating parameter
    private int minCommonSize = DEFAULT_MIN_COMMON_SIZE;

    // if true then there is no atom type checking
    private boolean ignoreAtomType = false;
    // if true then there is no bond type checking
    private boolean ignoreBondType = false;
    // if true then there is no charge checking
    private boolean ignoreCharge = true;
    // if true then there is no hybridization checking
    private boolean ignoreHybridization = true;
    // if true then there is no isotope mass number checking
    private boolean ignoreIsotopes = true;
    // if true then no atom property checking
    private boolean ignoreQueryProperties = true;
    // if true then no radical checking
    private boolean ignoreRadicals = true;


    // optional restriction mask for query (suppression)
    private boolean[] queryAtomMask = null;
    // optional restriction mask for target (suppression)
    private boolean[] targetAtomMask = null;

    /*--- state of the search ---*/
    // the (last) result
    private int[] lastResult = null;
    // sorted query atom indices
    private int[] queryOrder = null;
    // collected results
    private Vector results = new Vector();

    /*------  state of the search tree traversal  -------*/
    /* representation of <code>queryMolecule</code> */
    // count of atoms in the search tree
    private int treeSize = 0;
    // index in <code>queryMolecule</code> at given order
    private int[] route = null;
    // query atoms already put into the search tree
    private boolean[] visited = null;
    /* auxiliary structures for the traversal created on search start */
    // struct for building the search tree
    private Queue queue = new Queue();
    // auxiliary structure to store the atomic compatibility
    private boolean[] adequateAtoms = null; // key: queryAtomIndex*targetAtomCount+targetAtomIndex = the mapping possibility
    // state of the search tree
    // size of enumerates the possible target atoms for an order
    private int[] baseCount = null;
    // the current selected candidate of an order
    private int[] state = null;

    // the search has done (i. e. we indexed the last element of the last list)
    private boolean exhausted = false;
    // the search is in the depth of tree (or we are in exhausted state)
    private int depth = 0;

    // TARGET ATOM STORAGE
    // candidates[i][j] -> j-th possible image of i-th query atom, fill ends by -1, we use -1 in other places too
    private int[][] candidates = null;

    // two special values are used:
    // -1: the image of the query atom is hidden (image is empty) or
    //     the query atom is not a H atom but it's neighbor is already mapped
    //     by image of a H atom
    // -2 - k: query atom is a H atom mapped by k-th target hydrogen:
    //     if image is k-th H atom then we store it with the encoded code -2-k
    /* match data */
    // order of the parent node in the search tree, -1 means the previous order
    private int[] parentNode = null;

    // true for target atoms used by the current (partial) match
    private boolean[] targetUsed = null;
    // true for orders holding an assigned candidate
    private boolean[] levelMatched = null;
    // order of a query atom in the search tree
    private int[] queryPos = null;
    private int matchedCount = 0;
    private int[] scratchIndex = null;
    private boolean matchFlag = false;

    private int[] atomTypeCounts = new int[239]; // indexed by atom type, query types up to 238

    /**
     * Sets the <b>query</b> and the <b>target</b> molecules.
     * @see #setQuery(Molecule query)
     * @see #setTarget(Molecule target)
     */
    public void setMolecules(Molecule query, Molecule target) throws SearchException {
        checkNoCoordinateBonds(query);
        checkNoCoordinateBonds(target);

        queryMolecule = new StaticMolecule(query);
        sortPending = true;

        targetMolecule = new StaticMolecule(target);

        // reset atom masks
        queryAtomMask = null;
        targetAtomMask = null;
    }

    /**
     * Sets the <b>query</b> and the <b>target</b> molecules.
     * @see #setQuery(Molecule query)
     * @see #setTarget(Molecule target)
     */
    public void setMolecules(StaticMolecule query, StaticMolecule target) {
        queryMolecule = query;
        sortPending = true;

        targetMolecule = target;

        // reset atom masks
        queryAtomMask = null;
        targetAtomMask = null;
    }

    /**
     * Sets the <b>query</b> molecule.
     * @see #setMolecules(Molecule query, Molecule target)
     */
    public void setQuery(Molecule query) throws SearchException {
        checkNoCoordinateBonds(query);

        queryMolecule = new StaticMolecule(query);
        queryAtomMask = null;

        sortPending = true;
    }

    /**
     * Sets the <b>target</b> molecule.
     * @see #setMolecules(Molecule query, Molecule target)
     */
    public void setTarget(Molecule target) throws SearchException {
        checkNoCoordinateBonds(target);
        targetMolecule = new StaticMolecule(target);
        targetAtomMask = null;
    }


    private void checkNoCoordinateBonds(Molecule mol) throws SearchException {
        int atomCount = mol.getAtomCount();
        for (int a = 0; a < atomCount; a++) {
            if (mol.getAtom(a).getAtno() == MolAtom.MULTICENTER) {
                throw new SearchException("Coordinate bonds are not supported by this version of SubstructureSearch.");
            }
        }
    }

    /**
     * Ignore atom type mismatches if true.
     */
    public void setIgnoreAtomType(boolean b) {
        ignoreAtomType = b;
    }

    /**
     * Ignore hybridization mismatches if true.
     * @param b
     */
    public void setIgnoreHybridization(boolean b) {
        ignoreHybridization = b;
    }

    /**
     * Ignore charge mismatches if true.
     * @param b
     */
    public void setIgnoreCharge(boolean b) {
        ignoreCharge = b;
    }

    /**
     * Ignore isotope mass number mismatches if true.
     * @param b
     */
    public void setIgnoreIsotopes(boolean b) {
        ignoreIsotopes = b;
    }

    /**
     * Ignore bond type mismatches if true.
     * @param b
     */
    public void setIgnoreBondType(boolean b) {
        ignoreBondType = b;
    }

    /**
     * Ignore 'v' and 'H' properties.
     * @param b
     */
    public void setIgnoreQueryProperties(boolean b) {
        ignoreQueryProperties = b;
    }

    /**
     * Ignore radical mismatches if true.
     * @param b
     */
    public void setIgnoreRadicals(boolean b) {
        ignoreRadicals = b;
    }

    //------------------ atom mask based controls ---------------

    /**
     * Adjusts the <b>target</b> atom mask:
     * only the specified <b>target</b> atoms are available for matching.
     * @param atomList indices of allowed atoms
     */
    public void restrictMatching(int[] atomList) {
        targetAtomMask = new boolean[targetMolecule.getAtomCount()];
        for (int i = 0; i < atomList.length; i++) {
            targetAtomMask[atomList[i]] = true;
        }
    }

    /**
     * Adjusts both atom masks simultaneously:
     * the specified atoms are excluded from matching.
     * @param queryAtomList excluded query atoms
     * @param targetAtomList excluded target atoms
     */
    public void excludeAtoms(int[] queryAtomList, int[] targetAtomList) {
        if (queryAtomMask == null) { // allocate
            queryAtomMask = new boolean[queryMolecule.getAtomCount()];
            fillArray(queryAtomMask, true);
        }
        if (targetAtomMask == null) { // allocate
            targetAtomMask = new boolean[targetMolecule.getAtomCount()];
            fillArray(targetAtomMask, true);
        }
        for (int i = 0; i < queryAtomList.length; i++) {
            queryAtomMask[queryAtomList[i]] = false;
        }
        sortPending = true;
        for (int i = 0; i < targetAtomList.length; i++) {
            targetAtomMask[targetAtomList[i]] = false;
        }
    }

    /**
     * Temporary exclusion of <b>query</b> atom with the specified index from matching.
     * @param atomIndex index of the excluded atom
     */
    public void excludeQueryAtom(int atomIndex) {
        if (queryAtomMask == null) { // allocate
            queryAtomMask = new boolean[queryMolecule.getAtomCount()];
            fillArray(queryAtomMask, true);
        }
        queryAtomMask[atomIndex] = false;
        sortPending = true;
    }

    /**
     * Temporary exclusion of <b>target</b> atom with the specified index from matching.
     * @param atomIndex index of the excluded atom
     */
    public void excludeTargetAtom(int atomIndex) {
        if (targetAtomMask == null) { // allocate
            targetAtomMask = new boolean[targetMolecule.getAtomCount()];
            fillArray(targetAtomMask, true);
        }
        targetAtomMask[atomIndex] = false;
    }

    //-----------------------------------------------------------

    /**
     * Starts a complete processing of current settings (does counting atom types,
     * then collects all matches).
     * @return true if at least one match was found, false otherwise
     */
    public boolean search() {
        countAtomTypes();
        if (!findFirst()) {
            return false;
        }

        while (findNext()) {
        }
        return true;
    }

    /**
     * Starts searching the first occurrence of the query pattern from scratch.<br>
     *
     * WARNING:
     * You must call this for a new search.
     * You have to do this for example if you changed the <b>target</b> or
     * one of the atom masks.
     * @see #search
     *
     * @return true if the pattern found in the <b>target</b>
     */
    public boolean findFirst() {
        if (queryMolecule.getAtomCount() > targetMolecule.getAtomCount() + targetMolecule.getImplicitHCount()) { // query H atoms may map to implicit H
            return false;
        }

        prepareSearch();
        buildTree(queryOrder[0]); // Go from here!
        resetState();

        exhausted = treeSize == 0; // nothing to map
        depth = 0;

        while (!exhausted) {
            if (searchFromDepth()) {
                return true;
            } else { // backtracking usual here
                backtrack();
            }
        }

        return false;
    }

    /**
     * After having called findFirst(), this
     * sets the new state to the position of the next
     * result.
     * @see #findFirst
     *
     * @return true if a further match was found
     */
    public boolean findNext() {
        if (exhausted) {
            return false;
        }

        lastResult = null;
        backtrack(); //at the end, we have to find the next as a starting position
        while (!exhausted) {
            if (searchFromDepth()) {
                return true;
            }
            backtrack();
        }

        return false;
    }

    /**
     * Returns the <b>query atom index</b>-array of the <b>last match</b>.
     * A given element of the returned array is the <b>target index</b>
     * whose atom is a mapping of the <b>query atom</b> having that index.
     * @return the mapping
     * @see #getResult(int matchIndex)
     * @see #getResultCount()
     */
    public int[] getResult() {
        return lastResult;
    }

    /**
     * Returns the count of matches stored so far.
     * @see #getResult()
     * @see #getResult(int)
     * @return the count of stored matches
     */
    public int getResultCount() {
        return results.size();
    }

    /**
     * Returns the n-th result of the searching.
     * @see #getResult()
     * @see #getResultCount()
     * @param n sequence index of the match (in stored result set)
     * @return the n-th match
     */
    public int[] getResult(int n) {
        return (int[]) results.get(n);
    }

    /**
     * Engine of the core statemachine.
     * From the current depth to the last one the current candidate
     * of every depth is assigned; if all assignments succeed the
     * match is recorded.
     *
     * @return true only if we hit the last node of the search tree
     */
    private boolean searchFromDepth() {
        while (depth != treeSize) {
            if (!tryAssign()) { /* possibility is invalid but not exhausted */
                return false;
            }
            depth++;
        }

        depth--; /* going up on the top in the loop */

        recordMatch();
        return lastResult != null;
    }

    /**
     * We try to use the current candidate of <b>currentOrder</b>
     * @return true if validImage(order, currentCandidate) given
     * @see #queryPos
     * @see #state
     */
    private boolean tryAssign() {
        int m = candidates[depth][state[depth]];

		/*
                 * First order:
                 * if  it has no candidate after it -> no possibility
                 * check candidate validity
                 */
        if (depth == 0 || parentNode[depth] == -2) {
            if (state[depth] == baseCount[depth] - 1) {
                return false;
            } else {
                if (!atomMatches(route[depth], m) || targetUsed[m]) {
                    return false;
                }
            }

            targetUsed[m] = true;
            levelMatched[depth] = true;
            matchedCount++;
            return true;
        }

		/*
                 * Here, there is no candidate -> lowerLevel is Invalid
                 */
        if (state[depth] == baseCount[depth] - 1) {
            return false; /* cand = -1 and only -1-es are after it */
        } else if (m > -1 && targetUsed[m]) { /* invalid atom distribution */
            return false;
        }

		/*-------  a good candidate  -------*/
		/*
                 * If current order contains valid atom mapping then check mapping order
                 * relations:
                 * If current order is a leaf then it is the latest possibility
                 * (callers should know it)
                 * check at current order constraints too
                 */
        int parentOrder = (parentNode[depth] == -1) ? depth - 1 : parentNode[depth];
        if (state[parentOrder] == baseCount[parentOrder] - 1 && state[depth] != baseCount[depth] - 1) {
            return false; /* parent=-1 and the distribution isn't valid */
        }

		/*
                 * Check the parent and current query atom: is there enough volum to connecto
                 * each other?
                 * Navigate data is coding in specially. See the doc. of candidates
                 */
        if (!checkParentLink(parentOrder)) {
            return false;
        }
		/*-- the link doesn't break the bond-order's mapping --*/
        if (m > -1) {
            targetUsed[m] = true;
        }

        levelMatched[depth] = true;
        matchedCount++;
        return true;
    }

    /**
     * Check the bond-order's ivariance between parent and current
     * query atom mapping.
     *
     * @param parentOrder order of the parent atom in treeNode
     * @return true if number of bonds and bonds order do not change
     */
    private boolean checkParentLink(int parentOrder) {
        int parentAtomIndex = (state[parentOrder] == baseCount[parentOrder] - 1) ? -1 : candidates[parentOrder][state[parentOrder]];
        int queryAtomIndex = route[depth];
        int candidateAtomIndex = (state[depth] == baseCount[depth] - 1) ? -1 : candidates[depth][state[depth]];

        if (candidateAtomIndex < -1) {
            // (candidate < -1) means that the current candidate is a H atom
            if (queryMolecule.getAtomType(queryAtomIndex) != 1
                    || -2 - parentAtomIndex != candidateAtomIndex
                    || !checkHydrogenCount(depth, route[parentOrder], parentAtomIndex)) {
                return false;
            }
        } else {
            int parentCandidateBondOrder = 0;
            if (candidateAtomIndex != -1 && parentAtomIndex != -1) {
                parentCandidateBondOrder = targetMolecule.getBondOrder(candidateAtomIndex, parentAtomIndex);

                if (parentCandidateBondOrder == 0) { /*- parent to candidate is a missing bond -*/
                    return false;
                }
            }

            if (candidateAtomIndex != -1 && !atomMatches(queryAtomIndex, candidateAtomIndex)) {
                return false;
            }
            int parentQueryAtomIndex = route[parentOrder];
            if (parentCandidateBondOrder != 0 && !ignoreBondType && queryMolecule.getBondOrder(queryAtomIndex, parentQueryAtomIndex) != parentCandidateBondOrder) {
                return false;
            }
            if (candidateAtomIndex != -1 && !checkNeighborBonds(parentQueryAtomIndex, queryAtomIndex, candidateAtomIndex)) {
                return false;
            }
        }
        return true;
    }

    private boolean checkHydrogenCount(int depth, int ignored, int atomIndex) {
        int count = 0;
        int implicitHCount = targetMolecule.getImplicitHCount(atomIndex);
        for (int i = 0; i < depth; i++) {
            count += (candidates[i][state[i]] == (-2 - atomIndex)) ? 1 : 0;
            if (count > implicitHCount) {
                return false;
            }
        }
        return true;
    }

    private boolean checkNeighborBonds(int parent, int queryAtom, int atomBeingChecked) {
        for (int i = 0; i < queryMolecule.getNeighborCount(queryAtom); i++) {
            int neighbor = queryMolecule.getNeighbor(queryAtom, i);
            if (neighbor != parent && isQueryAtomEnabled(neighbor)) {
                int pos = queryPos[neighbor];
                if (pos <= depth) {
                    int trg = candidates[pos][state[pos]];
                    if (trg == -1) {
                        return true;
                    }
                    int b = targetMolecule.getBondOrder(atomBeingChecked, trg);
                    if (b == 0) {
                        return false;
                    }
                    if (!ignoreBondType) {
                        int qb = queryMolecule.getBondOrder(queryAtom, neighbor);
                        if (qb != b) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks the validity of <b>targetAtom</b> image for <b>queryAtom</b>.
     * @return true if <b>targetAtom</b> is an adequate image for <b>queryAtom</b>
     */
    private boolean atomMatches(int queryAtom, int targetAtom) {
        int queryAt, targetAt;
        queryAt = queryMolecule.getAtomType(queryAtom);
        targetAt = targetMolecule.getAtomType(targetAtom);

        // query types: 110 atom list, 238 negated atom list, 113 any but H and C, 112 any atom
        if (!ignoreAtomType) { // matching of the atom
            if (queryAt == MolAtom.LIST) {
                if (!queryMolecule.inAtomList(queryAtom, targetAt)) {
                    return false;
                }
            } else if (queryAt == MolAtom.NOTLIST) {
                if (queryMolecule.inAtomList(queryAtom, targetAt)) {
                    return false;
                }
            } else if (queryAt == MolAtom.HETERO) {
                if (targetAt == 1 || targetAt == 6) {
                    return false;
                }
            } else if (queryAt != MolAtom.ANY && queryAt != targetAt) {
                return false;
            }
        }

        if (!ignoreRadicals) { // radical checking
            if (queryMolecule.getRadical(queryAtom) != targetMolecule.getRadical(targetAtom)) {
                return false;
            }
        }

        if (!ignoreHybridization && queryMolecule.getHybridizationState(queryAtom) != targetMolecule.getHybridizationState(targetAtom)) {
            return false;
        }

        if (!ignoreCharge && queryMolecule.getCharge(queryAtom) != targetMolecule.getCharge(targetAtom)) {
            return false;
        }

        if (!ignoreIsotopes && queryMolecule.getMassno(queryAtom) != targetMolecule.getMassno(targetAtom)) {
            return false;
        }

        if (!ignoreQueryProperties) {
            return checkQueryProperties(queryAtom, targetAtom);
        }

        return true;
    }

    private boolean checkQueryProperties(int queryAtom, int targetAtom) {
        int val = queryMolecule.getQueryProperty("v", queryAtom);
        if (val != -1) {
            if (val != targetMolecule.getValence(targetAtom)) {
                return false;
            }
        }
        val = queryMolecule.getQueryProperty("H", queryAtom);
        if (val != -1) {
            if (targetMolecule.getHCount(targetAtom) != val) {
                return false;
            }
        }
        return true;
    }

    /**
     * Make a step back before looking for alternative match.
     */
    private void backtrack() {
        while (true) {
            if (levelMatched[depth]) {
                int m = candidates[depth][state[depth]];
                if (m > -1) {
                    targetUsed[m] = false;
                }
                levelMatched[depth] = false;
                matchedCount--;
            }
            if (state[depth] < baseCount[depth] - 1) {
                state[depth]++;
                exhausted = false;
                break;
            } else {
                if (depth == 0) {
                    exhausted = true;
                    break;
                } else {
                    state[depth--] = 0;
                }
            }
        }
    }

    /**
     * Creates the search spanning-tree of the query atoms
     * by breadth-first traversal.
     */
    private void buildTree(int queryAtom) {
        treeSize = 0;

        for (int i = 0; i < visited.length; i++) {
            visited[i] = false;
        }

        if (queryAtom == -1 || !isQueryAtomEnabled(queryAtom)) { // -1: only hydrogen or excluded atoms
            return;
        }

        queue.push(-1);
        queue.push(queryAtom);

        expandTree();
        for (int i = 1; i < queryMolecule.getAtomCount(); i++) { // the other fragments of the query
            if (queryOrder[i] != -1 && !visited[queryOrder[i]]) {
                queue.push(-1);
                queue.push(queryOrder[i]);
                expandTree();
            }
        }
    }

    private void expandTree() {
        while (!queue.isEmpty()) {
            int parentAtomIndex = queue.pop();
            int currentAtomIndex = queue.pop();
            if (currentAtomIndex == -1 || visited[currentAtomIndex]) {
                continue;
            }

            visited[currentAtomIndex] = true;
            route[treeSize++] = currentAtomIndex;

            int neighborCount = queryMolecule.getNeighborCount(currentAtomIndex);
            for (int i = 0; i < neighborCount; i++) {
                int neighbor = queryMolecule.getNeighbor(currentAtomIndex, i);
                if (neighbor != parentAtomIndex && isQueryAtomEnabled(neighbor)) {
                    queue.push(currentAtomIndex);
                    queue.push(neighbor);
                }
            }
        }
    }

    private boolean isQueryAtomEnabled(int queryAtomIndex) {
        return queryAtomMask == null || queryAtomMask[queryAtomIndex];
    }

    private boolean isTargetEnabled(int targetAtomIndex) {
        return targetAtomMask == null || targetAtomMask[targetAtomIndex];
    }

    private void resetState() {
        int targetAtomCount = targetMolecule.getAtomCount();

        for (int i = 0; i < treeSize; i++) {
            int atomIndex = route[i];
            queryPos[atomIndex] = i;
            baseCount[i] = 0;
            int cElemCount = 0;
            for (int j = 0; j < targetAtomCount; j++) {
                if (isTargetEnabled(j) && adequateAtoms[atomIndex * targetAtomCount + j]) {
                    candidates[i][cElemCount++] = j;
                }
            }
            int atomType = queryMolecule.getAtomType(atomIndex);

            /* possibly mapping H or H2 */
            if (atomType == 1) {
                int neighbor = queryMolecule.getNeighbor(atomIndex, 0);
                for (int j = 0; j < targetAtomCount; j++) {
                    if (isTargetEnabled(j) && adequateAtoms[neighbor * targetAtomCount + j] && targetMolecule.getImplicitHCount(j) > 0) {
                        candidates[i][cElemCount++] = -2 - j;
                    }
                }
            }
            candidates[i][cElemCount++] = -1;
            baseCount[i] = cElemCount;
        }
        for (int i = 0; i < treeSize; i++) {
            parentNode[i] = -1;
        }
        for (int i = 1; i < treeSize; i++) {
            int b = queryMolecule.getBondOrder(route[i], route[i - 1]);
            if (b == 0) {
                int j;
                for (j = i - 2; j >= 0; j--) {
                    if (queryMolecule.getBondOrder(route[i], route[j]) != 0) {
                        break;
                    }
                }
                parentNode[i] = j < 0 ? -2 : j; // -2: first atom of a further fragment
            }
        }
        for (int i = 0; i < state.length; i++) {
            state[i] = 0;
            levelMatched[i] = false;
        }
        for (int i = 0; i < targetUsed.length; i++) {
            targetUsed[i] = false;
        }
        matchedCount = 0;
    }

    private boolean isCandidate(int queryAtomIndex, int targetAtomIndex) {
        int queryAt = queryMolecule.getAtomType(queryAtomIndex);
        int targetAt = targetMolecule.getAtomType(targetAtomIndex);

        if (!ignoreAtomType) {
            if (queryAt != MolAtom.ANY && (queryAt != MolAtom.HETERO || (targetAt == 1 || targetAt == 6)) && (queryAt != MolAtom.LIST || !queryMolecule.inAtomList(queryAtomIndex, targetAt)) && (queryAt != MolAtom.NOTLIST || queryMolecule.inAtomList(queryAtomIndex, targetAt)) && targetAt != queryAt) {
                return false;
            }
        }

        if (!ignoreHybridization && queryMolecule.getHybridizationState(queryAtomIndex) != targetMolecule.getHybridizationState(targetAtomIndex)) {
            return false;
        }

        if (!ignoreCharge && queryMolecule.getCharge(queryAtomIndex) != targetMolecule.getCharge(targetAtomIndex)) {
            return false;
        }

        if (queryMolecule.getExplicitHCount(queryAtomIndex) > targetMolecule.getImplicitHCount(targetAtomIndex)) {
            return false;
        }

        if (queryMolecule.getNeighborCount(queryAtomIndex) - queryMolecule.getHCount(queryAtomIndex) > targetMolecule.getNeighborCount(targetAtomIndex)) {
            return false;
        }
        return true;
    }

    private void recordMatch() {
        if (matchedCount < minCommonSize) {
            return; /* small duplicate elimination */
        }

        int[] renderedMatch = new int[queryMolecule.getAtomCount()];
        for (int i = 0; i < renderedMatch.length; i++) {
            renderedMatch[i] = -1;
        }
        for (int i = 0; i <= depth; i++) {
            renderedMatch[route[i]] = candidates[i][state[i]];
        }

        if (isNewMatch(renderedMatch)) {
            lastResult = renderedMatch;
            results.addElement(renderedMatch);
        }
    }

    private boolean isNewMatch(int[] match) {
        for (int i = 0; i < results.size(); i++) {
            int[] m = (int[]) results.elementAt(i);
            boolean isEqualMatch = true;

            for (int j = 0; isEqualMatch && j < m.length; j++) {
                isEqualMatch = m[j] == match[j];
            }

            if (isEqualMatch) {
                return false; /* Match already in the result vector */
            }
        }
        return true;
    }

    private void countAtomTypes() {
        for (int i = 0; i < atomTypeCounts.length; i++) {
            atomTypeCounts[i] = 0;
        }
        for (int i = 0; i < queryMolecule.getAtomCount(); i++) {
            atomTypeCounts[queryMolecule.getAtomType(i)]++;
        }
    }

    private void prepareSearch() {
        allocateBuffers();
        lastResult = null;
        results.removeAllElements();
        minCommonSize = 0; // every query atom not excluded has to be mapped
        for (int i = 0; i < queryMolecule.getAtomCount(); i++) {
            minCommonSize += isQueryAtomEnabled(i) ? 1 : 0;
        }

        clearArray(scratchIndex);
        matchFlag = false;

        if (sortPending) {
            sortQueryAtoms();
        }
        fillAdequateAtoms();
        sortPending = false;
    }

    // Sort atom IDs to improve search
    private void sortQueryAtoms() {
        int atomCount = queryMolecule.getAtomCount();

        for (int i = 0; i < atomCount; i++) {
			/* excluded and hydrogen atoms are marked by -1 */
            queryOrder[i] = (!isQueryAtomEnabled(i) || queryMolecule.getAtomType(i) == 1) ? -1 : i;
        }

        for (int i = 0; i < atomCount - 1; i++) {
            int atom = queryOrder[i];
            int atomType;
            int least = atom == -1 ? Integer.MAX_VALUE : rankQueryAtom(atom, queryMolecule.getAtomType(atom));
            for (int j = i + 1; j < atomCount; j++) {
                int a = queryOrder[j];
                if (a == -1) {
                    continue; // skipped
                }
                atomType = queryMolecule.getAtomType(a);
                int r = rankQueryAtom(a, atomType);
                if (r < least) {
                    int temp = queryOrder[i];
                    queryOrder[i] = queryOrder[j];
                    queryOrder[j] = temp;

                    atom = queryOrder[i];
                    least = r;
                }
            }
        }
    }

    private int rankQueryAtom(int atom, int atomType) {
        int rank;

        /* special rank */
        switch (atomType) {
            case 6:
            case MolAtom.LIST:
            case MolAtom.ANY:
            case MolAtom.HETERO:
                rank = 6;
                break;

            default:
                rank = 2 * atomTypeCounts[atomType];
                break;
        }

        rank += queryMolecule.getNeighborCount(atom);

        return rank;
    }

    private void fillAdequateAtoms() {
        for (int qi = 0; qi < queryMolecule.getAtomCount(); qi++) {
            for (int ti = 0; ti < targetMolecule.getAtomCount(); ti++) {
                adequateAtoms[qi * targetMolecule.getAtomCount() + ti] = isCandidate(qi, ti);
            }
        }
    }

    private void fillArray(boolean[] data, boolean value) {
        for (int i = 0; i < data.length; i++) {
            data[i] = value;
        }
    }

    private void clearArray(int[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }
    }

    private void allocateBuffers() {
        int queryAtomCount = queryMolecule.getAtomCount();
        int targetAtomCount = targetMolecule.getAtomCount();
        int targetImplicitHCount = targetMolecule.getImplicitHCount();

        // auxiliary structures (those are build on search start)
        if (route != null && queryAtomCount <= route.length) { // enough memory ?
            int size = 0;
            if (candidates != null) {
                size = candidates[0].length;
                for (int i = 1; i < candidates.length; i++) {
                    if (candidates[i].length < size) {
                        size = candidates[i].length;
                    }
                }
                if (targetUsed.length < size) {
                    size = targetUsed.length;
                }
            }

            if (candidates == null || targetAtomCount > size || targetAtomCount + targetImplicitHCount >= candidates[0].length) { // re-allocate memory
                candidates = new int[route.length][targetAtomCount + targetImplicitHCount + 1];
                targetUsed = new boolean[targetAtomCount];
                scratchIndex = new int[targetAtomCount];
            }

            if (queryAtomCount * targetAtomCount > adequateAtoms.length) {
                adequateAtoms = new boolean[queryAtomCount * targetAtomCount];
            }
            return;
        } // else allocate memory:

        // (re)allocate tree state storage
        queryOrder = new int[queryAtomCount];
        route = new int[queryAtomCount];

        visited = new boolean[queryAtomCount];

        baseCount = new int[queryAtomCount];
        state = new int[queryAtomCount];

        parentNode = new int[queryAtomCount];

        levelMatched = new boolean[queryAtomCount];

        candidates = new int[queryAtomCount][targetAtomCount + targetImplicitHCount + 1];
        targetUsed = new boolean[targetAtomCount];

        queryPos = new int[queryAtomCount];

        queue.reset(4 * queryAtomCount);

        // scratch buffers
        scratchIndex = new int[targetAtomCount];

        // (re)allocate adequate storage
        if (adequateAtoms == null || queryAtomCount * targetAtomCount > adequateAtoms.length) {
            adequateAtoms = new boolean[queryAtomCount * targetAtomCount];
        }
    }

    /**
     * Dump state and flags to System.out.
     * Primarly used for debugging.
     */
    public void dump() {
        System.out.println("=== dump ===");
        for (int i = 0; i < queryMolecule.getAtomCount(); i++) {
            for (int j = 0; j < targetMolecule.getAtomCount(); j++) {
                System.out.println("adequateAtoms[ " + i + " , " + j + " ] = " + adequateAtoms[i * targetMolecule.getAtomCount() + j]);
            }
        }
        System.out.println("treeSize = " + treeSize);
        for (int i = 0; i < treeSize; i++) {
            System.out.println("route[ " + i + " ] = " + route[i]);
        }
        for (int i = 0; i < treeSize; i++) {
            System.out.println("baseNumber[ " + i + " ] = " + baseCount[i]);
        }
        for (int i = 0; i < treeSize; i++) {
            System.out.println("state[ " + i + " ] = " + state[i]);
        }
        for (int i = 0; i < treeSize; i++) {
            System.out.print("valueToTargetAtomIndex[ " + i + " ] = ");
            for (int k = 0; k < candidates[i].length; k++) {
                System.out.print(candidates[i][k] + " ");
            }
            System.out.println();
        }
        for (int i = 0; i < treeSize; i++) {
            System.out.println("parentQueryNode[ " + i + " ]= " + parentNode[i]);
        }
        for (int i = 0; i < treeSize; i++) {
            System.out.println("queryAtomIndexToPos[ " + i + " ]= " + queryPos[i]);
        }

        if (lastResult != null) {
            for (int i = 0; i < lastResult.length; i++) {
                System.out.println("lastSSMap[" + i + "]=" + lastResult[i]);
            }
        }
        System.out.println("=== ---- ===");
    }

    public static void main(String[] args) throws IOException {
        String substrateSmiles = "*[Fe]*.Cc1cccc1.Cc1cccc1 |m:0:4.5.6.7.8,2:10.11.12.13.14,COORDINATIVE:0.0,1.1|";
        String querySmiles = "*[#23,#24,#26,#27,#28,#44,#76]*.[#6]-c1cccc1.[#6]-c1cccc1 |m:0:4.5.6.7.8,2:10.11.12.13.14,COORDINATIVE:0.0,1.1|";
        MolInputStream in = new MolInputStream(new ByteArrayInputStream(querySmiles.getBytes()));
        Molecule query = new MolImporter(in, "smiles").read();
        Molecule substrate = new Molecule();
        SmilesImport smi = new SmilesImport();
        smi.readMol(substrateSmiles, substrate);
        printMatches(query, substrate);
    }

    static void printMatches(Molecule q, Molecule s) {
        SubstructureSearch ss = new SubstructureSearch();
        ss.setTarget(s);
        ss.setQuery(q);
        ss.setIgnoreAtomType(true);
        ss.setIgnoreBondType(true);
        ss.setIgnoreHybridization(true);
        ss.setIgnoreCharge(true);

        for (boolean ok = ss.findFirst(); ok; ok = ss.findNext()) {
            System.out.print("match");
            printMatch(ss);
            System.out.println();
        }
    }

    static void printMatch(SubstructureSearch ss) {
        int[] match = ss.getResult();
        for (int i = 0; i < match.length; i++) {
            System.out.print(match[i] + ", ");
        }
    }

    private class Queue {
        private int[] items;
        private int head;
        private int tail;
        private boolean empty;

        public Queue() {
            this.items = null;
            this.head = -1;
            this.tail = -1;
            this.empty = true;
        }

        public void reset(int size) {
            if (items == null || size > items.length) {
                items = new int[size];
            }
            clear();
        }

        public void clear() {
            this.head = 0;
            this.tail = -1;
            this.empty = true;
        }

        public boolean isEmpty() {
            return this.empty;
        }

        public void push(int value) throws RuntimeException {
            if (isFull()) {
                throw new RuntimeException("Queue overflow.");
            }
            tail = (tail + 1) % items.length;
            items[tail] = value;
            empty = false;
        }

        private int pop() throws RuntimeException {
            if (empty) {
                throw new RuntimeException("Queue underflow.");
            }
            int v = items[head];
            empty = head == tail;
            head = (head + 1) % items.length;
            return v;
        }

        private boolean isFull() {
            return !empty && ((tail + 1) % items.length == head);
        }
    }

    public class SearchException extends RuntimeException {
        public SearchException(String err) {
            super(err);
        }
    }
}
