package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

abstract class SaturationAnalyser {
	
	static final int ALL_SINGLE = 1;
	static final int DOUBLE_PRESENT = 2;
	static final int TRIPLE_PRESENT = 3;


	/**
	 * Fused ring systems only have annodots (hydro) on atoms; all other ring types put modifiers on unsaturated bonds
	 */
	static void analyseSaturationMapped(SimplePart part, int[] indexMap, IntVector spiroAtomIndices, Modifiers modifiers) {
		Molecule mol = part.originalMolecule;
		if (part.isFused()) addAtomModifiers(part.originalMolecule, part.isSpiro(), spiroAtomIndices, indexMap, modifiers);		
		else addBondModifiers(mol, indexMap, modifiers);
	}
	static void analyseSaturation(SimplePart part, Modifiers modifiers) {
		Molecule mol = part.originalMolecule;
		if (part.isFused()) addAtomModifiers(mol, part.isSpiro() || !part.isRingSystem(), null, null, modifiers);		
		else addBondModifiers(mol, null, modifiers);
	}
	

	static int getBondClass(Molecule mol) {
		int result = ALL_SINGLE;
		for (int i = mol.getBondCount(); --i >= 0;) {
			int type = mol.getBond(i).getType();
			if (type == MolBond.TRIPLE) return TRIPLE_PRESENT;
			if (type != MolBond.SINGLE) result = DOUBLE_PRESENT;
		}
		return result;
	}
	
	/**
	 * @return whether all bonds are single or double and no bond between atoms with valence other than 2
	 * and at most 2 edges repeats the type of the bond checked before it
	 */
	static boolean isAlternating(Molecule mol) {
		int lastType = -1;
		for (int i = mol.getBondCount(), type; --i >= 0;) {
			MolBond bond = mol.getBond(i); type = bond.getType();

			if (type != MolBond.SINGLE && type != MolBond.DOUBLE) return false;
			if (lastType != -1
					&& bond.getAtom1().getValence() != 2 && bond.getAtom1().getEdgeCount() <= 2
					&& bond.getAtom2().getValence() != 2 && bond.getAtom2().getEdgeCount() <= 2
					&& type == lastType) return false;
			lastType = type;
		}
		return true;
	}
	
	static boolean isAllSingle(Molecule mol) {
		for (int i = mol.getBondCount(); --i >= 0;)
			if (mol.getBond(i).getType() != MolBond.SINGLE) return false;
		return true;
	}
	
	/**
	 * Returns indices of atoms with modifier 'a' in fused parts
	 * @param onlySaturated if set, a molecule with only single bonds yields no atoms
	 */
	private static int[] findSaturatedAtoms(Molecule mol, boolean onlySaturated) {
		if (onlySaturated && isAllSingle(mol)) return Util.emptyInts;
		
		IntVector saturatedAtomIndices = new IntVector();
		for (int index = mol.getAtomCount(), valence; --index >= 0;) {
			MolAtom atom = mol.getAtom(index);
			valence = Chem.valenceState(atom);
			if (!Options.indicateSubstitutedHydrogens) {
				atom = SubmoleculeBuilder.originalAtom(atom);
			}
			if (atom.getImplicitHcount() != 0 
					|| Chem.isRadical(atom) 
					|| valence != 0 && valence != 2) {
				
				boolean saturated = true;
				for (int b = atom.getBondCount(); --b>=0;) {
					if (atom.getBond(b).getType() != MolBond.SINGLE) {
						saturated = false;
						break;
					}
				}
				if (saturated) saturatedAtomIndices.add(index);
			}
		}
		return saturatedAtomIndices.toArray();
	}

	/**
	 * @param spiroAtomIndices atoms which may be unsaturated elsewhere, if <code>null</code>, all atoms addressed
	 * @param indexMap index map from source (in case of spiro parts) to original Molecule, may be <code>null</code> if there are no spiro parts
	 */
	private static void addAtomModifiers(Molecule mol, boolean onlySaturated, IntVector spiroAtomIndices, int[] indexMap, Modifiers modifiers) {
		int[] saturatedAtomIndices = findSaturatedAtoms(mol, onlySaturated);
		
		if (spiroAtomIndices != null) {
			saturatedAtomIndices = Util.elementsNotIn(spiroAtomIndices, saturatedAtomIndices);
		}
		
		if (saturatedAtomIndices.length > 0) {
			int[] mapped = saturatedAtomIndices;
			if (indexMap != null) {
				mapped = Util.remapIndices(indexMap, mapped);
			}
			modifiers.addPermutation(mapped);
		}
	}
	
	/**
	 * @param indexMap to map by, may be <code>null</code> if no remapping needed
	 */
	private static void addBondModifiers(Molecule source, int[] indexMap, Modifiers modifiers) {
		for (int i = source.getEdgeCount(), t; --i >= 0;) { MolBond b = source.getBond(i);
			if ((t = b.getType()) == MolBond.SINGLE) continue;
			int index1 = source.indexOf(b.getAtom1()), 
				index2 = source.indexOf(b.getAtom2());
			
			if (indexMap != null) { index1 = indexMap[index1]; index2 = indexMap[index2]; }
			
			modifiers.addBond(t, index1, index2);
		}
	}

}
