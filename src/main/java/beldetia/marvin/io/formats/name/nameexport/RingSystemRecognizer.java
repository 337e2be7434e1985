/*
 * Groups a molecule's SSSR rings into naming parts in two passes. Depth-first search first joins
 * rings sharing at least two atoms into RingSystem objects with their shared edges, then joins
 * systems sharing any atom into spiro trees. Each tree becomes one Part: a lone system names
 * itself through createPart, while several systems are built into one submolecule and named by
 * SpiroNamer.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Iterator;

abstract class RingSystemRecognizer {

    /**
     * Visit states: 0 unvisited, VISITING while a system's neighbours are explored, VISITED
     * afterwards; collectSpiroTrees relies on VISITING being below VISITED.
     */
    static final int VISITING = 1;
    static final int VISITED = 2;


	/**
	 * Recognizes standard mono/bicycles, carbon-bridged ring systems, spiro-compounds.
	 */
	static Part[] recognize(Molecule source) {
		// Ring arrays are copied because remapIndices later rewrites them in place.
		int[][] rings = copyRings(source.getSSSR());

		boolean[] visited = new boolean[rings.length];

        ArrayList fusedSystems = new ArrayList();
		for (int i = 0; i < rings.length; i++) {
			collectFusedRings(i, rings, visited, fusedSystems, null);
        }
		RingSystem[] systemsArray = (RingSystem[])fusedSystems.toArray(
				new RingSystem[fusedSystems.size()]);
        
		int[] visits = new int[fusedSystems.size()];
		ArrayList spiroTrees = new ArrayList();
		for (int i = 0; i < fusedSystems.size(); i++) {
			collectSpiroTrees(i, systemsArray, visits, spiroTrees, null);
        }
        
        Part[] parts = new Part[spiroTrees.size()];
        int index = 0;
        for (Iterator it = spiroTrees.iterator(); it.hasNext();) {
            RingTree tree = (RingTree)it.next();
            parts[index++] = tree.toPart(source);
        }
        return parts;
    }
	
	/**
	 * @return clone of the original array
	 */
	private static int[][] copyRings(int[][] rings) {
		int[][] copy = new int[rings.length][];
		for (int i = rings.length; --i >= 0; ) {
			copy[i] = rings[i].clone();
		}
		return copy;
	}

    
	/**
	 * Recursively collects fused ring systems, initial call is made from {@link #recognize}.
	 * Rings with more than 2 common atoms mark the system as bridged.
	 * 
	 * @param number ring index
	 */
	static void collectFusedRings(int number, int[][] rings, boolean[] visited, ArrayList fusedSystems, RingSystem system) {
		if (visited[number]) return;
		visited[number] = true;
		
		if (system == null) {
			fusedSystems.add(system = new RingSystem());
		}
		
		system.addRing(rings[number]);
		
		for (int i = 0; i < rings.length; i++) {
			if (i == number) continue;

			int[] common = Util.intersectionUpTo(rings[number], rings[i], 2);
			
			int size = common[0];
			if (size >= 2) {
				// Recursing before addEdge puts ring i into the same system, so addEdge's identity
				// lookup finds it. Each ring records its own edges when visited, so a shared edge
				// is stored in both rings' lists.
				collectFusedRings(i, rings, visited, fusedSystems, system);
				
				if (size > 2) {
					system.bridged = true;
				} else if (size == 2) {
					system.addEdge(rings[number], rings[i], common[1], common[2]);
                }
            }
        }
     }

	
	static void collectSpiroTrees(int index, RingSystem[] systems, int[] visits, ArrayList trees, RingTree tree) {
		// Any state from VISITING up blocks re-entry, yet a neighbour still VISITING on the
		// recursion path is linked below; linkSystems ignores pairs that are already adjacent.
		if (visits[index] >= VISITING) return;
		
		visits[index] = VISITING;
		RingSystem system = systems[index];
		
		if (tree == null) trees.add(tree = new RingTree(systems.length));
		tree.addSystem(system);
		
		for (int i = 0; i < systems.length; i++) {
			if (i == index) continue;
			if (visits[i] == VISITED) continue;
			
			int atomIndex = findSharedAtomIndex(system, systems[i]);
			
			if (atomIndex >= 0) {
				collectSpiroTrees(i, systems, visits, trees, tree);
				// Linking after the recursion guarantees both systems are already in tree.systems,
				// which linkSystems searches by identity.
				tree.linkSystems(system, systems[i], atomIndex);
			}
		}
		
		visits[index] = VISITED;
	}
	
	/**
	 * @return atom index in system1 common with system2, -1 if not found 
	 */
	private static int findSharedAtomIndex(RingSystem system1, RingSystem system2) {
		for (int i = 0; i < system1.rings.size(); i++) {
		     for (int j = 0; j < system2.rings.size(); j++) {
		    	 int[] result = Util.intersectionUpTo(
		    		(int[])system1.rings.get(i), (int[])system2.rings.get(j), 1);
		    	 // result[0] is the count found, so the first common atom of any ring pair is
		    	 // returned.
		    	 if (result[0] != 0) return result[1];
             }
        }
		return -1;
	}


	static class RingTree {
		RingSystem[] systems;
		int count = 0;
		
		boolean allSingleRings = true;
		IntVector spiroAtoms = new IntVector();
		
		/**
		 * Capacity is the total number of systems, enough even if one tree takes them all.
		 */
		RingTree(int capacity) {
			systems = new RingSystem[capacity];
		}
		
		void addSystem(RingSystem system) {
			systems[count++] = system;
			if (system.rings.size() > 1) allSingleRings = false;
		}
		
		void linkSystems(RingSystem system1, RingSystem system2, int sharedAtom) {
			int id1 = Util.indexOfIdentity(system1, systems);
			int id2 = Util.indexOfIdentity(system2, systems);
			
			if (system1.adjacentSystems.indexOf(id2) != -1) return;
			
			// An atom becomes a spiro atom only if system1 already shares it through an earlier
			// link, so it joins at least three systems.
			if ((spiroAtoms.indexOf(sharedAtom) == -1) && (system1.sharedAtoms.indexOf(sharedAtom) != -1)) {
				spiroAtoms.add(sharedAtom);
			}
			
			system1.adjacentSystems.add(id2);
			system1.sharedAtoms.add(sharedAtom);
			system2.adjacentSystems.add(id1);
			system2.sharedAtoms.add(sharedAtom);
		}

		Part toPart(Molecule source) {
			// A lone system is named in its own submolecule. Several systems share one submolecule
			// built from all their ring bonds, and every system plus spiroAtoms is remapped into
			// it before SpiroNamer runs.
			if (count == 1) {
				RingSystem system = systems[0];
				SubmoleculeBuilder sub = system.buildSubmolecule(source);
				system.remapIndices(sub);
				return system.createPart(sub.getSubmolecule(), sub.sourceIndices.toArray());
			}
			
			SubmoleculeBuilder builder = new SubmoleculeBuilder(source);
			for (int i = count; --i >= 0;) systems[i].addRingBonds(builder);
			for (int i = count; --i >= 0;) systems[i].remapIndices(builder);
			for (int i = spiroAtoms.size(); --i >= 0;) {
				spiroAtoms.set(i, builder.getCopyIndex(spiroAtoms.get(i)));
			}
			
			return SpiroNamer.create(this, builder.getSubmolecule());
		}
	}

}
