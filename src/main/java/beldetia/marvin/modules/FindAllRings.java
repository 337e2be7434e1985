package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CEdge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.IntVector;

import java.util.BitSet;
import java.util.Vector;

public class FindAllRings implements CallbackIface {
	
	protected Vector rings;
	
	private MoleculeGraph graph;
	
	private int edgeCount;
	
	private int nodeCount;
	
	private int [][] pathNeighbours;
	
	private Vector pathEdges;
	
	private Vector pathAtoms;
	
	private int [] pathCounts;

	private IntVector [][] pathsByAtom;
	
	private IntVector freeSlots;
	
	protected int [][] ringIdxes;
	
	private int activeAtomCount;

    private int maxRingSize = MAXRINGSIZE;
    public static final int MAXRINGSIZE = 18;

    private int maxRingCount = MAXNUMBEROFRINGS;
    public final static int MAXNUMBEROFRINGS = 1000;

	private int initialListCapacity;
	
	private BitSet tmpAtomSet = null;
	private BitSet emptyAtomSet = null;

    int searchCounter = 0;
    public final static int SUGGESTED_STEP_LIMIT = 50;
    private int stepLimit = 0;

    boolean ringCountLimitHit = false;
    boolean stepCountLimitHit = false;

    /**
     * Creates a non-initialized FindAllRings object, you must call the
     * methods with Callback interface.
     */
	public FindAllRings() {
		rings = new Vector();
		freeSlots = new IntVector();
		ringIdxes = null;
	}

	/**
	 * Creates a FindAllRings object.
	 */
	public FindAllRings(MoleculeGraph graph) {
		this();
		setGraph(graph);
	}

	/**
	 * Initializes internal structures.
	 */
	public void setGraph(MoleculeGraph g) {

		graph = (g instanceof RgMolecule) ? g.getGraphUnion() : g;
		nodeCount = graph.getNodeCount();
		edgeCount = graph.getEdgeCount();
		rings.removeAllElements();
		freeSlots.removeAllElements();
		activeAtomCount = 0;

		tmpAtomSet = new BitSet(nodeCount);
		emptyAtomSet = new BitSet(nodeCount);

		ringIdxes = null;
	}

    /**
     * If {@link #startRingSearch(int, boolean, int)} has been called then a call to
     * {@link #timeoutReached()} should be made to check if the search has finished successfully or because
     * of the timeout, before calling this method.
     *
     * @return The calculated ring indices.
     * @see #startRingSearch(int, boolean, int)
     * @see #timeoutReached()
     */
    public int[][] getRings() {
		return ringIdxes;
	}

    /**
     * If {@link #startRingSearch(int, boolean, int)} has been called then a call to
     * {@link #timeoutReached()} should be made to check if the search has finished successfully or because
     * of the timeout, before calling this method.
     *
     * @see #getRings()
     */
    public int getRingsize() {
		return rings.size();
	}

    /**
     * Calling this method is equivalent with calling startRingSearch(maxSize, true, 1000), meaning that only
     * aromatic rings up to the given size will be searched for and the maximum number of rings will be 1000.
     *
     * @see #startRingSearch(int, boolean, int)
     */
    public void startRingSearch(int maxSize) {
        startRingSearch(maxSize, true, MAXNUMBEROFRINGS);
    }

    /**
     * Calling this method is equivalent with calling startRingSearch(maxSize, aromaticOnly, 1000), meaning that only
     * rings up to the given size will be searched for and the maximum number of rings will be 1000.
     *
     * @param aromaticOnly if only aromatic rings should be searched.
     *
     * @see #startRingSearch(int, boolean, int)
     */
    public void startRingSearch(int maxSize, boolean aromaticOnly) {
        startRingSearch(maxSize, aromaticOnly, MAXNUMBEROFRINGS);
    }

    /**
     * Calls startRingSearch(maxSize, aromaticOnly, maxCount, 0), i.e. searches without a step limit.
     *
     * @see #startRingSearch(int, boolean, int, int)
     */
    public void startRingSearch(int maxSize, boolean aromaticOnly, int maxCount) {
        startRingSearch(maxSize, aromaticOnly, maxCount, 0);
    }

    /**
     *
     * Starts the ring search with a given timeout based on the number of steps the calculation took.
     * For average molecules a limit of {@link #SUGGESTED_STEP_LIMIT} is usually enough.
     * You can check if the timeout was reached by calling the #timeoutReached() method after a call to this method.
     *
     * A call to the #getRings() or #getRingsize() should be preceded by a call to the #timeoutReached()
     * or #ringCountLimitReached() or #stepCountLimitReached() method.
     *
     * See more details in @link FindAllRings#setGraph(MoleculeGraph)
     *
     * @param maxSize maximum allowed ring size - 0 means unlimited.
     * @param aromaticOnly if only aromatic rings should be searched.
     * @param maxCount maximum number of rings to return - 0 means unlimited.
     * @param stepLimitInMillions calculation step limit in millions - 0 means unlimited.
     *
     * @see #timeoutReached()
     * @see #stepCountLimitReached()
     * @see #SUGGESTED_STEP_LIMIT
     */
    public void startRingSearch(int maxSize, boolean aromaticOnly, int maxCount, int stepLimitInMillions) {

        maxRingSize = maxSize;
        maxRingCount = maxCount;
        stepLimit = stepLimitInMillions * 1000000;
        initialListCapacity = maxSize > 0 ? maxSize : 10;

        searchCounter = 0;
        ringCountLimitHit = false;
        stepCountLimitHit = false;

        initSearch(aromaticOnly);

        boolean limitCheckOK = true;

        try {
            for (int atoCount = 0; activeAtomCount > 0 && limitCheckOK; atoCount++)
                limitCheckOK = processAtom(selectNextAtom());
        } catch (TimeoutException e) {
            stepCountLimitHit = true;
        }

        ringIdxes = extractRingIndexes(graph, rings);

        pathNeighbours = null;
        pathsByAtom = null;
        pathEdges = null;
        pathAtoms = null;
        pathCounts = null;

        tmpAtomSet = null;
        emptyAtomSet = null;
    }

    public boolean ringCountLimitReached() {
        return ringCountLimitHit;
    }

    public boolean stepCountLimitReached() {
        return stepCountLimitHit;
    }

    public boolean timeoutReached() {
        return ringCountLimitHit || stepCountLimitHit;
    }
	
	/**
	 * Populates the internal structures. 
	 */
	private void initSearch(boolean aromaticOnly) {
		int edIdx;
		
		rings.removeAllElements();
		freeSlots.removeAllElements();
		activeAtomCount = 0;
		tmpAtomSet = new BitSet(nodeCount);
		emptyAtomSet = new BitSet(nodeCount);
		pathsByAtom = new IntVector[nodeCount][];
		pathNeighbours = new int[nodeCount][];
		pathCounts = new int[nodeCount];

		MolAtom atom;
		int slotCount;

		for (int i = 0; i < nodeCount; i++) {
			atom = graph.getAtom(i);
			if (aromaticOnly && !aromAtom(atom)) pathCounts[i] = -1;
			else {
				pathsByAtom[i] = new IntVector[slotCount = atom.getEdgeCount() + 1];
				pathNeighbours[i] = new int[slotCount];
				for (int j = 0; j < slotCount; j++) pathNeighbours[i][j] = -1;
				activeAtomCount++;
			}
		}

		pathEdges = new Vector();
		// Allocate space for edge lists describing the paths.
        for (edIdx = 0; edIdx < edgeCount; edIdx++) pathEdges.addElement(null);

        pathAtoms = new Vector();
        for (edIdx = 0; edIdx < edgeCount; edIdx++) pathAtoms.addElement(null);

        CEdge ed;
		int atom1, atom2;
		
		for (edIdx = 0; edIdx < edgeCount; edIdx++) {
			ed = graph.getEdge(edIdx);
			atom1 = graph.indexOf(ed.getNode1()); 
			atom2 = graph.indexOf(ed.getNode2());
			if (atom1 != atom2 && pathsByAtom[atom1] != null && pathsByAtom[atom2] != null) addEdgePair(atom1, atom2, edIdx);
		}
		
	}

	private void addEdgePair(int atom1, int atom2, int edgeIdx) {
		addEdgeEntry(atom1, atom2, edgeIdx);
		addEdgeEntry(atom2, atom1, edgeIdx);
	}
	
	private void addEdgeEntry(int atom1, int atom2, int edgeIdx) {
		final int emptySlot = findOrAddSlot(atom1, atom2, true);
		IntVector path = pathsByAtom[atom1][emptySlot];
		if (path == null) {
			pathsByAtom[atom1][emptySlot] = path = new IntVector();
		}
		path.addElement(edgeIdx);
		pathCounts[atom1]++;
	}
	
	private int selectNextAtom() {
		
		int bestAtomIdx = -1;
		
		int minCount = Integer.MAX_VALUE;
		int pathCount;
		
		for (int atomIdx = 0; atomIdx < pathsByAtom.length; atomIdx++) {
			if ((pathCount = pathCounts[atomIdx]) >= 0 && pathCount < minCount) {
				minCount = pathCount;
				bestAtomIdx = atomIdx;
			}
		}
		
		return bestAtomIdx;
	}
	
	private boolean processAtom(int atomIdx) throws TimeoutException {
		
		IntVector [] paths = pathsByAtom[atomIdx];
		IntVector path1, path2;
	
		int atNeigh1, atNeigh2;
		int backSlot;
		
		for (int slot = 0; slot < paths.length; slot++) {
			
			if ((path1 = paths[slot]) != null && (atNeigh1 = pathNeighbours[atomIdx][slot]) != atomIdx) {
				for (int slot2 = slot; slot2 < paths.length; slot2++) {
					if ((path2 = paths[slot2]) != null && (atNeigh2 = pathNeighbours[atomIdx][slot2]) != atomIdx) {
						mergeAllPairs(path1, path2, atomIdx, atNeigh1, atNeigh2);
					}
				}
				
				backSlot = findSlot(atNeigh1, atomIdx);
				
				pathCounts[atNeigh1] -= pathsByAtom[atNeigh1][backSlot].size();
				pathsByAtom[atNeigh1][backSlot] = null;
				pathNeighbours[atNeigh1][backSlot] = -1;
				
			} else if (path1 != null) {
				for (int pathIdx = 0, pathIdxend = path1.size(); pathIdx < pathIdxend; pathIdx++) {
                    if (maxRingCount > 0 && rings.size() >= maxRingCount) {
                        ringCountLimitHit = true;
                        return false;
                    }
					rings.addElement(pathEdges.elementAt(path1.elementAt(pathIdx)));
				}
			}
		}
		
		removeAtom(atomIdx);
		return true;
	}

	private void removeAtom(int atomIdx) {
		
		IntVector [] paths = pathsByAtom[atomIdx];
		
		for (int slots = 0; slots < paths.length; slots++) {
			if (paths[slots] != null) {
				for(int pathIdx = paths[slots].size()-1; pathIdx >= 0; pathIdx--) removeEdge(paths[slots].elementAt(pathIdx));
				paths[slots] = null;
			}
		}
		
		pathsByAtom[atomIdx] = null;
		pathNeighbours[atomIdx] = null;
		pathCounts[atomIdx] = -1;
		activeAtomCount--;
	}
	
	private void removeEdge(int edgeIdx) {
		pathEdges.setElementAt(null, edgeIdx);
        pathAtoms.setElementAt(null, edgeIdx);
		freeSlots.addElement(edgeIdx);
	}
	
	private int allocEdgeSlot() {
		
		int pos = -1;
		int prevSize = -1;
		
		if ((prevSize = freeSlots.size() - 1) >= 0) {
			pathEdges.setElementAt(createEdgeList(), pos = freeSlots.elementAt(prevSize));
            pathAtoms.setElementAt(createAtomList(), pos);
			freeSlots.removeElementAt(prevSize);
		} else {
            pos = pathEdges.size();
            pathEdges.addElement(createEdgeList());
            pathAtoms.addElement(createAtomList());
        }

		return pos;
	}
	
	private IntVector createEdgeList() {
		return new IntVector(initialListCapacity);
	}

    private IntVector createAtomList() {
        return new IntVector(initialListCapacity);
    }

	private boolean canMerge(int path1, int path2, int atomIdx, int atIdLeft, int atIdRight) throws TimeoutException {

        if (stepLimit > 0) {
            if (searchCounter++ > stepLimit) {
                throw this.new TimeoutException();
            }
        }

        IntVector edges1 = (IntVector)pathEdges.elementAt(path1);
        IntVector edges2 = (IntVector)pathEdges.elementAt(path2);
		int pathSum = (edges1 != null ? edges1.size() : 1) + (edges2 != null ? edges2.size() : 1);

		// path size exceeds the size limit
		if (maxRingSize > 0 && pathSum > maxRingSize) return false;

        IntVector atoms1 = (IntVector)pathAtoms.elementAt(path1);
        IntVector atoms2 = (IntVector)pathAtoms.elementAt(path2);

		// path share some atoms
		if (!areDisjoint(atoms1, atoms2)) return false;

        // allow user to enforce more restrictive rules
        return checkEdgeCompatibility(atoms1, atoms2, atomIdx, atIdLeft, atIdRight);
	}

    protected boolean checkEdgeCompatibility(IntVector atoms1, IntVector atoms2, int atomIdx, int atIdLeft, int atIdRight) {
        return true;
    }

    private void mergeAllPairs(IntVector list1, IntVector list2, int atomIdx, int atIdLeft, int atIdRight) throws TimeoutException {
		int pathIdxEnd1, pathIdxEnd2;
		int pathIdx1, pathIdx2;
		
		for (pathIdx1 = 0, pathIdxEnd1 = list1.size(); pathIdx1 < pathIdxEnd1; pathIdx1++) {
			int path1 = list1.elementAt(pathIdx1);
			// check if the second list is the same as the first one
			pathIdx2 = (list1 == list2) ? pathIdx1 + 1 : 0;
			for (pathIdxEnd2 = list2.size(); pathIdx2 < pathIdxEnd2; pathIdx2++) {
				int path2 = list2.elementAt(pathIdx2);
				
				if (canMerge(path1, path2, atomIdx, atIdLeft, atIdRight)) mergePaths(path1, path2, atomIdx, atIdLeft, atIdRight);
			}
		}
	}
	
	private void mergePaths(int path1, int path2, int atomIdx, int atIdLeft, int atIdRight) {
		
		IntVector edges1 = (IntVector)pathEdges.elementAt(path1);
		IntVector edges2 = (IntVector)pathEdges.elementAt(path2);

        IntVector atoms1 = (IntVector)pathAtoms.elementAt(path1);
        IntVector atoms2 = (IntVector)pathAtoms.elementAt(path2);
		
		final int mergedIdx = allocEdgeSlot();
        IntVector mergedEdges = (IntVector) pathEdges.elementAt(mergedIdx);
        IntVector mergedAtoms = (IntVector) pathAtoms.elementAt(mergedIdx);

        appendAll(mergedEdges, edges1, edges2);
        appendAll(mergedAtoms, atoms1, atoms2);

		if (edges1 == null) {
			mergedEdges.addElement(graph.indexOf(graph.getAtom(atomIdx).getEdgeTo(
					graph.getAtom(atIdLeft))));
		}
		
		if (edges2 == null) {
			mergedEdges.addElement(graph.indexOf(graph.getAtom(atomIdx).getEdgeTo(
					graph.getAtom(atIdRight))));
		}

        mergedAtoms.addElement(atomIdx);
		
		addPathEntry(atIdLeft, atIdRight, mergedIdx);
		if (atIdLeft != atIdRight) 	addPathEntry(atIdRight, atIdLeft, mergedIdx);
	}
	
	private void addPathEntry(int atIdLeft, int atIdRight, int mergedIdx) {
		int emptySlot = findOrAddSlot(atIdLeft, atIdRight, true);
		IntVector path = pathsByAtom[atIdLeft][emptySlot];
		if (path == null) pathsByAtom[atIdLeft][emptySlot] = path = new IntVector();
		
		path.addElement(mergedIdx);
		pathCounts[atIdLeft]++;
	}
	
	private int findSlot(int atomIdx, int neighIdx) {
		return findOrAddSlot(atomIdx, neighIdx, false);
	}
	
	private int findOrAddSlot(int atomIdx, int neighIdx, boolean addNew) {
		
		int [] newNeighArray;
		IntVector [] newEdgeArray;
		
		int emptySlot = -1;
		int [] neighArray = pathNeighbours[atomIdx];
		
		for (int slot = 0; slot < neighArray.length; slot++) {
			if (neighArray[slot] == neighIdx) return slot; // the neighbor exists already ?
			else if (emptySlot == -1 && neighArray[slot] == -1) emptySlot = slot; // if the neighbor is not found this is an empty slot
		}
		
		if (!addNew) return -1;
		if (emptySlot != -1) {
			neighArray[emptySlot] = neighIdx;
			return emptySlot;
		}
		
		// re-allocate the array
		final int oldLen = neighArray.length;
		final int newLen = oldLen * 2;
		
		System.arraycopy(neighArray, 0, newNeighArray = new int[newLen], 0, oldLen);
		pathNeighbours[atomIdx] = newNeighArray;
			
		System.arraycopy(pathsByAtom[atomIdx], 0, newEdgeArray  = new IntVector[newLen], 0, oldLen);
		pathsByAtom[atomIdx] = newEdgeArray;
		
		pathNeighbours[atomIdx][oldLen] = neighIdx;
		
		for(int i = oldLen + 1; i < newLen; i++) pathNeighbours[atomIdx][i] = -1;
		return oldLen;
	}

    private boolean areDisjoint(IntVector atomList1, IntVector atomList2) {

        if (atomList1 == null || atomList2 == null) return true;

        tmpAtomSet.and(emptyAtomSet);

        for (int i = atomList1.size() -1; i >= 0; i--) {
            tmpAtomSet.set(atomList1.elementAt(i));
        }

        for (int i = atomList2.size() -1; i >= 0; i--) {
            if (tmpAtomSet.get(atomList2.elementAt(i))) return false;
        }

        return true;
    }
	
	private static void appendAll(IntVector dest, IntVector list1, IntVector list2) {
        if (list1 != null) dest.addAll(list1);
        if (list2 != null) dest.addAll(list2);
	}


    /**
	 * Returns if a specific atom can be regarded as an aromatic atom.
	 */
	public static boolean aromAtom(MolAtom atom) {
		
		if (atom.hasValenceError()) return false;
		final int atno = atom.getAtno();
		
		if (atom.getQPropAsInt("DO_NOT_AROMATIZE") >= 0) return false; // aromaticity is disabled
		if (atom.getQueryAromaticity() == 2) return false;
		if (atno == MolAtom.LIST || atno == MolAtom.NOTLIST) return true;
		
		if (atno == 6) { // carbon -- we must check the neighbors
			if (atom.getCharge() != 0) return true; // charged carbon
			
			int br, num;
			num = 0;
			for (int i = 0; i < atom.getEdgeCount(); i++) {
				if ((br = ((MolBond)atom.getEdge(i)).getType()) == MolBond.DOUBLE || br == 7) num++;
				if (br == MolBond.AROMATIC) return true;
			}
			return num == 1;
		}
		
		if (aromElements(atno)) {
			return atom.getEdgeCount() < 5;
		}
		return false;
	}
	
	/**
	 * Definition of aromatic elements
	 */
	public static boolean aromElements(int atno) {
		return (atno > 4 && atno < 9) ||
		       (atno > 13 && atno < 17) || 
		       (atno == 33) ||	// As  arsenic
		       (atno == 34) ||	// Se selenium
		       (atno == 52) ||	// Te  tellurium
		       (atno == MolAtom.LIST) ||
		       (atno == MolAtom.NOTLIST) ||
               (atno == MolAtom.ANY) || (atno == MolAtom.HETERO) || (atno == MolAtom.PSEUDO);
	}
	
	/**
	 * Converts the ring list into an int array array
	 */
	private int[][] extractRingIndexes(MoleculeGraph graph, Vector rings) {
		
		int[][] ctab = graph.getCtab();
		int[][] btab = graph.getBtab();
		
		BitSet activeBonds = new BitSet(edgeCount);
		
		int edge_idx, first_bond, next_edge;
		int[][] ringIndexes = new int[rings.size()][];
		int[] ringAtoms = new int[graph.getEdgeCount()];
		
		for (int ringIdx = 0; ringIdx < ringIndexes.length; ringIdx++) {
			// get the path edge list
			IntVector pedges = (IntVector) rings.elementAt(ringIdx);

            // initialize the bits
			first_bond = edgeCount;
			activeBonds.clear();
			for (int epIdx = pedges.size() -1; epIdx >= 0; epIdx--) {
				activeBonds.set(edge_idx = pedges.elementAt(epIdx));
				first_bond = Math.min(edge_idx, first_bond);
			}
			
			// find first atom
			int count = 0;
			int freeStep = 0;
			int neigh = 0;
			
			int currentAtom = graph.indexOf(graph.getBond(first_bond).getAtom1());
			
			do
			{
				int found = 0;
				neigh = -1;

				int [] neighArray = ctab[currentAtom];

				for (int i = neighArray.length - 1; i >= 0 && found == 0; i--) {
					neigh = neighArray[i];
					next_edge = btab[currentAtom][neigh];
					if (activeBonds.get(next_edge)) {
						ringAtoms[count++] = neigh;
						activeBonds.clear(next_edge);
						found = 1;
					}
					freeStep = (found == 0 && i == 0) ? 1 : 0;
				}
				currentAtom = neigh;
				
			} while (count < pedges.size() && freeStep == 0);

			System.arraycopy(ringAtoms, 0, ringIndexes[ringIdx] = new int[count], 0, count);
		}
		
		return ringIndexes;
	}

	private static int firstSetBit(int[] array) {
		
		final int nn = 31;
		
		for (int i = 0; i < array.length; i++) {
			int bi = array[i];
			for (int j = nn; j >= 0; j--) {
				if ((bi & (1 << j)) != 0) return (nn - j) + i * 32;
			}
		}
		
		return array.length * 32;
	}

	/**
	 * Callback
	 */
    public Object callback(String functionName, Object argObj) {
        if (functionName.equals("setGraph")) {
            setGraph((MoleculeGraph) argObj);
        } else if (functionName.equals("findAllrings")) {
            return null;
        }
        
        return null;
    }

    public int[][][] getAromaticAndAliphaticRings() {
        Vector ar = new Vector(ringIdxes.length);
        Vector al = new Vector(ringIdxes.length);
        for (int i=0; i<ringIdxes.length; ++i) {
            if (isAromatic(ringIdxes[i])) {
                ar.add(ringIdxes[i]);
            } else {
                al.add(ringIdxes[i]);
            }
        }
        int[][] ar2 = new int[ar.size()][];
        ar.toArray(ar2);
        int[][] al2 = new int[al.size()][];
        al.toArray(al2);
        return new int[][][] {ar2, al2};
    }

    protected boolean isAromatic(int[] ring) {
        MoleculeGraph gr = getGraph();
        int x;
        for (int i = 0; i < ring.length; i++) {
            x = (i+1) % ring.length;
            MolBond mb = (MolBond) gr.getAtom(ring[i]).getEdgeTo(gr.getAtom(ring[x]));
            if (mb.getType() != MolBond.AROMATIC) return false;
        }
        return true;
    }

    protected MoleculeGraph getGraph() {
        return graph;
    }

    private class TimeoutException extends Exception {
    }

}
