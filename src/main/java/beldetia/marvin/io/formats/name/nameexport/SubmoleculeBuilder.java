package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.IntVector;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Constructs submolecules.
 */
public class SubmoleculeBuilder {
  Molecule source;
  private Molecule submolecule = new Molecule();
  IntVector sourceIndices = new IntVector();
  MolAtom[] atomMap; // index of source atom -> copy atom
  MolAtom[] bondAtomPairs; // atom pairs added by addAtomPair()
  int pairCount;
  
	/*
	 * Maps each copied atom to its original atom.
	 * Each copy has a reference to its original atom, but not beyond that (e.g. the original atom of an original atom is not returned).
	 * Synchronized, because naming threads copy atoms at the same time.
	 */
	private static Map originalAtoms = Collections.synchronizedMap(new WeakHashMap());

	/*
	 * The molecule in which indexOf() looks up the original atoms.
	 */
	public static Molecule globalMolecule;


  SubmoleculeBuilder(Molecule source) {
    this.source = source;
    atomMap = new MolAtom[source.getAtomCount()];
    bondAtomPairs = new MolAtom[source.getAtomCount() * 2];
  }
  
  Molecule getSubmolecule() {
  	return submolecule;
  }
  
  void addAtomPair(MolAtom atom1, MolAtom atom2) {
    bondAtomPairs[pairCount++] = atom1;
    bondAtomPairs[pairCount++] = atom2;
  }
  
  void addBond(int index1, int index2) {
    connectAtoms(source.getAtom(index1), source.getAtom(index2));
  }

  void connectAtoms(MolAtom atom1, MolAtom atom2) {
    MolBond bond = (MolBond)atom1.getEdgeTo(atom2);
    MolAtom newAtom1 = copyAtom(atom1);
    MolAtom newAtom2 = copyAtom(atom2);
    if (newAtom1.getEdgeTo(newAtom2) == null) {
      submolecule.add(new MolBond(newAtom1, newAtom2, bond.getFlags()));
    }
  }
  
  void addRing(int[] ring) {
    for (int i = 1; i < ring.length; i++) {
      addBond(ring[i - 1], ring[i]);
    }
    addBond(ring[ring.length - 1], ring[0]);
  }
   
  /**
   * Ensures that the constructed submolecule contains a copy of the given atom
   *
   * @param atom the atom of the source molecule
   */
  MolAtom copyAtom(MolAtom atom) {
    final int index = source.indexOf(atom);
    if (atomMap[index] == null) {
      MolAtom newAtom = atomMap[index] = (MolAtom)atom.clone();
      
      if (newAtom instanceof SgroupAtom) {
        // the new atom is a virtual atom that represents a chem group
        // set the attachment of the first two atoms of its sgroup
        SgroupAtom sgAtom = (SgroupAtom)newAtom;
        sgAtom.getSgroup().getAtom(0).setAttach(3);
        sgAtom.getSgroup().getAtom(1).setAttach(3);
      }

      submolecule.add(newAtom);
      sourceIndices.add(index);

      originalAtoms.put(newAtom, atom); //make note original atom for newAtom
    }
    return atomMap[index];
  }

  /**
   * Ensures that the constructed submolecule contains a copy of the given atom
   *
   * @return the index of the copied atom the submolecule.
   */
  int getCopyIndex(int atomIndex) {
    MolAtom newAtom = copyAtom(source.getAtom(atomIndex));
    return submolecule.indexOf(newAtom);
  }
  
  /**
	 * Returns the original atom of a copied atom.
	 * For other atoms returns atom.
	 */
	public static MolAtom originalAtom(MolAtom atom) {
		Object orig = originalAtoms.get(atom);
		return orig == null ? atom : (MolAtom)orig;
	}
	
	/**
	 * Returns atom's instance in mol. If no atom of mol has the same original atom, returns null
	 */
	public static MolAtom localAtom(MolAtom atom, Molecule mol) {
		MolAtom origAtom = originalAtom(atom);
		
		for (int i = mol.getAtomCount(); --i >= 0;) {
			MolAtom nextAtom = mol.getAtom(i);
			if (originalAtom(nextAtom) == origAtom) {
				return nextAtom;
			}
		}
		
		return null;
	}
	
	public static void setParentAtom(MolAtom childAtom, MolAtom parentAtom) {
		childAtom.setQProp("parentAtom", parentAtom);
	}
	
	/**
	 * Returns the parent atom stored on the given atom, or the atom itself if none is stored.
	 */
	static MolAtom getParentAtom(MolAtom partAtom) {
		final MolAtom parentAtom = (MolAtom)partAtom.getQProp("parentAtom");
		return parentAtom != null ? parentAtom : partAtom;
	}
	
	public static void setOriginalAtom(MolAtom atom, MolAtom reference) {
		reference = originalAtom(reference);
		originalAtoms.put(atom, reference);
	}
	
	/**
	 * Returns the atom index of the original atom inside the global molecule.
	 * Copies are also resolved to the original atom.
   */
	public static int indexOf(MolAtom atom) {
    if (globalMolecule == null) {
      return -2;
    }

    MolAtom origAtom = originalAtom(atom);
    if (origAtom == null) {
    	return -3;
    }
    
		return globalMolecule.indexOf(origAtom);
	}

	static String printIndices(Molecule mol, int[] indices) {
    IntVector idx = new IntVector();
    for (int i = 0; i < indices.length; i++) {
      idx.add(indexOf(mol.getAtom(indices[i])));
    }
    return Util.print(idx.toArray());
  }
  
  static String bondToString(MolBond bond) {
    return indexOf(bond.getAtom1()) + "-" + indexOf(bond.getAtom2());
  }

}
