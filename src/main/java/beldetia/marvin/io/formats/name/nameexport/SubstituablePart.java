/*
 * Keeps the child parts attached to a composite naming part in one array, which grows by
 * concatenation. addParts turns a list into an array, and attach wraps a single child. Both hand
 * off to appendParts, which sets each child's parent to this part and then drops the cached name.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

abstract class SubstituablePart extends Part {
	Part[] parts;


	SubstituablePart(Molecule sourceMolecule) {
		super(sourceMolecule);
	}


	SubstituablePart(MolAtom sourceAtom) {
		super(sourceAtom);
	}


	void addParts(List marginParts) {
		if (marginParts == null) {
			return;
		}
		Part[] appendedParts = (Part[])marginParts.toArray(new Part[marginParts.size()]);
		appendParts(appendedParts);
	}


	void appendParts(Part[] appendedParts) {
		for (int i = appendedParts.length; --i >= 0;) {
			appendedParts[i].parent = this;
		}

		// The first append keeps the given array itself. Later appends copy the old parts and then
		// the new ones, so parts stay in call order.
		if (parts == null) {
			parts = appendedParts;
		} else {
			Part[] oldParts = parts;
			parts = new Part[oldParts.length + appendedParts.length];
			System.arraycopy(oldParts, 0, parts, 0, oldParts.length);
			System.arraycopy(appendedParts, 0, parts, oldParts.length, appendedParts.length);
		}

		// The children have changed, so the cached name must be recomputed.
		clearCachedName();
	}
	

	void attach(Part child, int locant) {
		appendParts(new Part[] {child});
	}
	
	
}
