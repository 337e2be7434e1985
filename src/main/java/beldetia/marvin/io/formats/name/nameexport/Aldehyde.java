/*
 * Aldehyde characteristic group whose root template atom must match a target atom bearing at least
 * one hydrogen; all other checks are left to the superclass.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

/**
 * The characteristic group class of aldehydes.
 */
class Aldehyde extends GroupDictionary.Structure {

	Aldehyde(int key, int kind, String name, String alias, String smarts) {
		super(GroupDictionary.ALDEHYDE, key, kind, name, alias, smarts);
		initAldehyde();
	}

	/**
	 * Rejects a target atom without hydrogens matched to the first atom of
	 * the template.
	 */
	boolean matchesAtom(MolAtom atom, MolAtom pattern) {
		// Only the first template atom gets the hydrogen requirement.
		if(pattern == molecule.getAtom(0)) {
			if(Chem.totalHydrogenCount(atom) == 0) return false;
		}
		return super.matchesAtom(atom, pattern);
	}
}
