/*
 * Holds one group of rings fused through shared edges, each ring an array of atom indices, with a
 * parallel list storing each ring's edges as {adjacent ring index, shared atom, shared atom}.
 * Recognition fills it through addRing and addEdge and records spiro neighbours in adjacentSystems
 * and sharedAtoms. buildSubmolecule and remapIndices then move atom indices into a submolecule,
 * and createPart picks a naming class. findChainOrder, isOppositeAttachment and
 * getAttachmentPoints walk the edge lists to order linearly fused rings and number their atoms.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

public class RingSystem implements Cloneable {
	
	/**
	 * Counters shared by all instances and not reset here: systems that reached the fused naming
	 * attempts in createPart, and how many of those fell back to bridged naming.
	 */
	public static int fusedRingSystems = 0;
	public static int fusedNamedAsBridged = 0;
	
    Molecule molecule;
    ArrayList rings = new ArrayList();
    IntVector adjacentSystems = new IntVector();
    IntVector sharedAtoms = new IntVector();
    ArrayList links = new ArrayList();
    
    /**
     * Set when two rings share more than two atoms; it makes hasMultipleLargeRings false, so
     * createPart skips every fused namer.
     */
    boolean bridged = false;
    
    /**
     * Deep copy made by buildSubmolecule and remapped to submolecule atom indices, while this
     * object keeps its own indices.
     */
    RingSystem snapshot;

    private static final boolean debug = false;
    
	/**
	 * Returns the first non-null result, from most specific to most general: a named part, then a
	 * monocycle when the source has one SSSR ring. Only non-bridged systems with two or more rings
	 * of at least five atoms then try the benzo-heterocycle, special and general fused namers.
	 * Anything left is named as carbon-bridged.
	 */
	SimplePart createPart(Molecule source, int[] atomIndices) {
		SimplePart part;
		
		part = Search.findNamedPart(source, atomIndices);
		if (part != null) return part;
		
		if (source.getSSSR().length == 1) return new Monocycle(source, atomIndices);
		
		if (hasMultipleLargeRings()) {
			fusedRingSystems++;
			
			part = BenzoHeterocycle.createBenzoHeterocycle(source, atomIndices);
			if (part != null) return part;
			
			part = SpecialFusedRingSystem.createSpecialSystem(source, atomIndices, this);
			if (part != null) return part;
			
			part = GeneralFusedRingSystem.create(source, atomIndices, this);
			if (part != null) return part;
			
			fusedNamedAsBridged++;
		}
		
		return new CarbonBridgedRingSystem(source, atomIndices);
	}
	
    /**
     * Rings, ring arrays, edge lists and edge arrays are all copied, because remapIndices rewrites
     * those arrays in place and must not alter the original when run on a snapshot.
     */
    public Object clone() {
    	RingSystem copy;
    	try {
			copy = (RingSystem)super.clone();
		} catch (CloneNotSupportedException ex) {
			throw JavaLangUtil.newRuntimeException(ex);
		}
        
        copy.rings = (ArrayList)rings.clone();
        for (int i = rings.size(); --i >= 0;) copy.rings.set(i, ((int[])rings.get(i)).clone());

        copy.adjacentSystems = (IntVector)adjacentSystems.clone();
        copy.sharedAtoms = (IntVector)sharedAtoms.clone();
        
        copy.links = (ArrayList)links.clone();
        for (int i = links.size(); --i >= 0;) {
        	ArrayList ringEdges = (ArrayList)links.get(i);
        	if (ringEdges == null) continue;
        	ArrayList ringEdgesCopy = (ArrayList)ringEdges.clone();
        	copy.links.set(i, ringEdgesCopy);
        	for (int j = ringEdgesCopy.size(); --j >= 0;) {
        		ringEdgesCopy.set(j, ((int[])ringEdgesCopy.get(j)).clone());
        	}
        }
                
        return copy;
    }
    
    /**
     * Stops at the second ring of five or more atoms; ring sizes 6, 3, 5 give true, sizes 6, 4, 3
     * give false.
     */
    boolean hasMultipleLargeRings() {
    	if (bridged) return false;
    	int count = 0;
    	for (int i = rings.size(); --i >= 0;) {
    		int[] ring = (int[])rings.get(i);
    		if (ring.length >= 5) {
    			count++;
    			if (count >= 2) return true;
    		}
    	}
    	return false;
    }

    void addRing(int[] atoms) {
        rings.add(atoms);
        // Keeps links index-aligned with rings; null means the ring has no edges yet.
        links.add(null);
    }
    
    int[] getRingAt(int index) {
    	return (int[])rings.get(index);
    }
    
    int[][] getRingArrays() {
    	return Util.listToIntArrays(rings);
    }
    
    /**
     * Rings are found by identity, since int[] equality is reference equality, so the arrays
     * passed must be the ones stored by addRing. Only ring1's list gets the edge.
     */
    void addEdge(int[] ring1, int[] ring2, int atomIndex1, int atomIndex2) {
    	int index1 = rings.indexOf(ring1);
    	int index2 = rings.indexOf(ring2);
    	
    	ArrayList ringEdges = (ArrayList)links.get(index1); 
    	if (ringEdges == null) {
    		links.set(index1, ringEdges = new ArrayList());
    	}
    	
		int[] link = new int[] { index2, atomIndex1, atomIndex2 };
    	ringEdges.add(link);
    }
    
	/**
	 * @return array of ring edges; rings[ringEdges[0]] <-- atoms (ringEdges[1], ringEdges[2]) and adjacent
	 */
	int[][] getEdges(int ringIndex) {
		return Util.listToIntArrays((ArrayList)links.get(ringIndex));
	}
	
	/**
	 * @return an array with two elements: atom indices of common edge between ringIndex1 and ringIndex2; or <code>null</code>
	 */
	int[] getLinkToRing(int ringIndex1, int ringIndex2) {
		int[][] ringLinks = getEdges(ringIndex1);
		for (int i = ringLinks.length; --i >= 0;) { int[] link = ringLinks[i];
			if (link[0] == ringIndex2) return new int[] { link[1], link[2] }; 
		}
		return null;
	}
	
	/**
	 * @return an array with two elements: adjacent ring number, the other ATOM (not attached to ATOM passed in) or <code>null</code>  
	 */
	int[] getLinkOnAtom(int ringNum, int atomIndex) {
		int[][] ringLinks = getEdges(ringNum);
		for (int i = ringLinks.length; --i >= 0;) { int[] link = ringLinks[i];
			if (link[1] == atomIndex) return new int[] { link[0], link[2] };
			if (link[2] == atomIndex) return new int[] { link[0], link[1] };
		}
		return null;
	}
	
	/**
	 * Returns ring indices from one end of a linear chain to the other, or null when a ring has no
	 * edges, has more than two, or the rings close a cycle.
	 */
	int[] findChainOrder() {
		IntVector chain = collectChain(new boolean[rings.size()], 0, -1, new IntVector(), true, false);
		if (chain == null) return null;
		return chain.toArray();
	}
	
    /**
     * all rings must have max 2 adjacent rings
     * all rings are visited and added to IntVector result     
     */
	private IntVector collectChain(boolean[] processedRings, int ringNum, int previousRingNum, IntVector result, boolean finisher, boolean addFirst) {
		if (processedRings[ringNum]) return null;
		processedRings[ringNum] = true;
		if (!finisher) {
			if (addFirst) result.add(0, ringNum);
			else result.add(ringNum);
		}
		int[][] ringEdges = getEdges(ringNum);
		if (ringEdges == null || ringEdges.length == 0 || ringEdges.length > 2) return null;
		for (int i = ringEdges.length; --i >= 0;) { int[] link = ringEdges[i];
			int adjacent = link[0];
			if (adjacent == previousRingNum) continue; //do not go back in the chain
			result = collectChain(processedRings, adjacent, ringNum, result, false, addFirst);
			if (result == null) return null;
			if (finisher && result.size()>0) {
				result.add(0, ringNum);
				addFirst = true;
				finisher = false;
			}
		}
		return result;
	}
	
	/**
	 * Detects opposite edge attachment of the ring designated by ringPos0 to the rings corresponding to
	 * ringPos1 and ringPos2 based on ring size and attachment atoms only, going around the ring.
	 * @param ringPos1 ring position number of first ring
	 * @param ringPos0 ring position number of the ring in between
	 * @param ringPos2 ring position number of second ring
	 */
	boolean isOppositeAttachment(int ringPos1, int ringPos0, int ringPos2)
	{
		// Starts at link1[0] on the middle ring and steps away from link1[1], counting steps until
		// an atom of link2 appears; step ringSize - 1 is one step backward that keeps the modulo
		// non-negative. On a six-ring with link1 at positions 0 and 1 and link2 at 3 and 4, the
		// walk visits 5 then 4, and stepCount 2 + 1 == 3 gives true. Odd rings accept either
		// nearly opposite edge.
		int[] ring = getRingAt(ringPos0);
		int ringSize = ring.length;
		
		int[] link1 = getLinkToRing(ringPos1, ringPos0);
		int[] link2 = getLinkToRing(ringPos0, ringPos2);

		int indexOfLinkOnRing = Util.indexOfInt(link1[0], ring);
		int step = ring[(indexOfLinkOnRing + 1) % ringSize] == link1[1] ? ringSize - 1 : 1;

		int stepCount = 0, atom;
		while (true) {
			++stepCount;
			atom = ring[(indexOfLinkOnRing + step * stepCount) % ringSize];
			if (atom == link2[0] || atom == link2[1]) break;
		};
		
		if (ringSize % 2 == 0) return stepCount + 1 == ringSize / 2; 
		else return stepCount == ringSize / 2 || stepCount + 1 == ringSize / 2;
	}

	/**
	 * Numbers the atoms starting from both ends of the chain, in both directions.
	 */
	int[][] getAttachmentPoints(int[] chain, int atomCount) {
		// Uses the snapshot when present, so numbering is in submolecule atom indices after
		// buildSubmolecule.
		if (snapshot != null) return snapshot.getAttachmentPoints(chain, atomCount);
		
		// Each row is indexed by atom index, with zero meaning unnumbered; rows 0 and 1 start on
		// the first chain ring going forward and backward, rows 2 and 3 on the last ring.
		int[][] indices = new int[4][atomCount];
		int n = chain.length - 1;
		findNumberingStart(chain[0], 0, 1, indices[0]);
		findNumberingStart(chain[0], -1, -1, indices[1]);
		findNumberingStart(chain[n], 0, 1, indices[2]);
		findNumberingStart(chain[n], 1, -1, indices[3]);
		return indices;
	}
	
	/**
	 * Moves the cursor off fusion atoms, then back while the preceding atom is also free, so
	 * numbering starts at the first free atom after a fusion atom in the given direction.
	 */
	void findNumberingStart(int ringIndex, int cursor, int increment, int[] output) {
		int[] ring = getRingAt(ringIndex);
		int ringSize = ring.length;
		cursor = (cursor + ringSize) % ringSize;
		while (getLinkOnAtom(ringIndex, ring[cursor]) != null) {
			cursor = (cursor + ringSize + increment) % ringSize;
		}
		while (getLinkOnAtom(ringIndex, ring[(cursor + ringSize - increment) % ringSize]) == null) {
			cursor = (cursor + ringSize - increment) % ringSize;
		}
		numberFrom(ringIndex, cursor, increment, output);
	}
	
	void numberFrom(int ringIndex, int cursor, int increment, int[] output) {
		int ringSize = getRingAt(ringIndex).length;
		propagateNumbering(ringIndex, cursor, (cursor + ringSize - increment) % ringSize, output, 0, 0);
	}
	
    private void propagateNumbering(int ringIndex, int cursor, int prevCursor, int[] output, int number, int letter) {
    	int[] ring = getRingAt(ringIndex);
    	// Direction comes from the two cursors; a backward step becomes ringSize - 1.
    	int ringSize = ring.length, increment = cursor - prevCursor;
    	if (increment < 0) increment += ringSize;
    	int[] link;
    	while ((link = getLinkOnAtom(ringIndex, ring[cursor])) == null)	{
			// Meeting an already numbered atom ends the walk around the system.
			if (output[ring[cursor]] != 0) return; //skip already numbered part
			letter = 0;
			output[ring[cursor]] = ++number;
			cursor = (cursor + increment) % ringSize;
		}
		
		// A fusion carbon keeps the last number and takes a letter, so after atoms 1 to 4 it
		// becomes 4a and the next 4b; a fusion heteroatom gets the next number instead.
		if (molecule.getAtom(ring[cursor]).getAtno() == Chem.C) ++letter;
		else ++number;
		output[ring[cursor]] = Util.packLocant(number, 0, letter, 0);
		
    	// link holds {adjacent ring, other shared atom}, and the new cursor sits on the far side
    	// of the fusion atom from that other atom, so the walk leaves the shared edge. With the
    	// fusion atom at 2 and the other at 3 on a six-ring, (2 - 3 + 6) % 6 = 5 and the cursor is
    	// (2 + 5) % 6 = 1, a backward walk.
    	int adjacentRing = link[0], adjacentSize = getRingAt(adjacentRing).length;
    	int nextCursor = Util.indexOfInt(ring[cursor], getRingAt(adjacentRing));
		// continue on the adjacent ring, moving away from the shared edge
		propagateNumbering(/*ringNum=*/adjacentRing,
			( nextCursor + ((nextCursor - Util.indexOfInt(link[1], getRingAt(adjacentRing)) + adjacentSize) % adjacentSize) ) % adjacentSize,
			nextCursor, output, number, letter);
	}
    
	SubmoleculeBuilder buildSubmolecule(Molecule source) {
		SubmoleculeBuilder builder = new SubmoleculeBuilder(source);
		
		for (int i = 0, n = rings.size(); i < n; i++) {
			builder.addRing((int[])rings.get(i));
		}
		
        // Only the clone is remapped here, which is why clone copies the arrays.
        snapshot = (RingSystem)clone();
        snapshot.remapIndices(builder);
		return builder;
	}

	/**
	 * Adds each ring's consecutive bonds plus the closing bond from last atom to first.
	 */
	void addRingBonds(SubmoleculeBuilder builder) {
		for (int i = 0, n = rings.size(); i < n; i++) {
			int[] ring = (int[])rings.get(i);
			for (int j = 1; j < ring.length; j++) {
				builder.addBond(ring[j - 1], ring[j]);
			}
			builder.addBond(ring[ring.length - 1], ring[0]);
		}
	}
	
    /**
     * Rewrites atom indices in place; link[0] and adjacentSystems index rings and systems, not
     * atoms, so they stay unchanged.
     */
    void remapIndices(SubmoleculeBuilder sub) {
    	molecule = sub.getSubmolecule();
    	
    	for (int i = 0, n = rings.size(); i < n; i++) {
    		int[] ring = (int[])rings.get(i);
    		for (int j = ring.length; --j >= 0;) {
    			ring[j] = sub.getCopyIndex(ring[j]);
    		}
    	}
    	for (int i = sharedAtoms.size(); --i >= 0;) {
    		sharedAtoms.set(i, sub.getCopyIndex(sharedAtoms.get(i)));
    	}
    	for (int i = links.size(); --i >= 0;) {
        	ArrayList ringEdges = (ArrayList)links.get(i);
        	if (ringEdges == null) continue;
    		for (int j = ringEdges.size(); --j >= 0;) { int[] link = (int[])ringEdges.get(j);
    			link[1] = sub.getCopyIndex(link[1]);
    			link[2] = sub.getCopyIndex(link[2]);
    		}
    	}
    }
	
    /**
     * Valid only for a one-ring system; any other count throws Error.
     */
    public int[] getRing() {
		if (rings.size() != 1) throw new Error();
		return (int[])rings.get(0);
    }

	public int getRingSize() {
		return getRing().length;
    }
    
	public String toString() {
		StringBuffer sb = new StringBuffer();
        
		sb.append("Rings: " + rings.size() + "\n");
		for (int i = 0; i < rings.size(); i++) {
			sb.append(Util.print((int[])rings.get(i)) + "\n");
            }

		sb.append(Util.print(adjacentSystems.toArray())).append("\n");
		sb.append(Util.print(sharedAtoms.toArray())).append("\n");
        
		return sb.toString();
    }

	
	int toSubmoleculeIndex(int parentIndex) {
		return SubmoleculeBuilder.indexOf(molecule.getAtom(parentIndex));
	}

}
