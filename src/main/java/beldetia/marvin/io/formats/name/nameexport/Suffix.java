/*
 * A name suffix tied to one source atom. computeName2 writes the attached parts as substituents,
 * stereo first, then the suffix text. describe renders a radical atom by its normal name. For
 * carbonyl and carboximidoyl it writes the parts in front of methanone or methanimine, each at
 * locant 0.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class Suffix extends SubstituablePart {
	String suffixText;

	public Suffix(Molecule mol, MolAtom sourceAtom, String sfx) {
		super(mol);
		suffixText = sfx;
		super.atom = sourceAtom;
	}

		@Override
		String computeName2() {
			if (parts == null) {
				//e.g. "carboxylic acid"
				return suffixText;
			}


			StringBuffer buf = new StringBuffer();
			Modifiers modifiers = new Modifiers(this);

			// The parts are read from last to first into the Modifiers.
			for (int i = parts.length; --i >= 0;) {
				Part r = parts[i];
				int locant = -1;
				// Atoms are matched through originalAtom, so copies of the same source atom count
				// as equal. A part on the suffix atom gets locant 0; any other part gets -1.
				if (SubmoleculeBuilder.originalAtom(r.sourceAtom) ==  SubmoleculeBuilder.originalAtom(atom)) {
					//the part is attached to the atom of the suffix
					locant = 0;
					// A non-senior part here must be a SimplePart, or the cast throws
					// ClassCastException.
					if (!r.isSeniorPart()) {
						((SimplePart)r).modifiers.setSuffix(-1, null);
					}
				}
				modifiers.addSubstituentPart(locant, r);
			}
			modifiers.appendStereo(null, null, buf);
			modifiers.appendSubstituentList(null, null, null, buf);
			buf.append(suffixText);
			return buf.toString();
		}

	String describe() {
		if(Chem.isRadical(atom)) {
			return getName();
		}

		String treatAs;
		if (suffixText == "carbonyl") {
			treatAs = "methanone";
		} else if (suffixText == "carboximidoyl") {
			treatAs = "methanimine";
		} else {
			// Any other suffix text is rejected with an Error.
			throw new Error("unhandled case: " + suffixText);
		}

		return renderSubstituents(parts, treatAs, this);
	}

	static String renderSubstituents(Part[] bindingRenderables, String treatAsName, Part parent) {
		StringBuffer buf = new StringBuffer();
		Modifiers modifiers = new Modifiers(parent);
		if (bindingRenderables != null) {
			for (int i = bindingRenderables.length; --i >= 0;) {
				Part r = bindingRenderables[i];
				modifiers.addSubstituentPart(0, r);
			}
		}
		modifiers.appendStereo(null, null, buf);
		modifiers.appendSubstituentList(null, null, null, buf);
		Util.appendWithElision(treatAsName, buf);
		return buf.toString();
	}
	
	@Override
	Part lookupAtomPart(MolAtom origAtom) {
		// The suffix atom, resolved to its original, maps to this part; other atoms go to the
		// inherited lookup.
		return origAtom == SubmoleculeBuilder.originalAtom(super.atom) ? this : super.lookupAtomPart(origAtom);
	}

}
