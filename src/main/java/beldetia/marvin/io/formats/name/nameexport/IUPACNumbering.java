/*
 * Exposes molecule numbering through IUPACNumberingIFace by passing each call, with its
 * explicit-hydrogen flag, to NamingCentral.numberMolecule.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.io.IUPACNumberingIFace;
import beldetia.struc.Molecule;

public class IUPACNumbering implements IUPACNumberingIFace  {
	public boolean numberMolecule(Molecule mol, boolean addExplicitH) {
		return NamingCentral.numberMolecule(mol, addExplicitH);
	}
}
