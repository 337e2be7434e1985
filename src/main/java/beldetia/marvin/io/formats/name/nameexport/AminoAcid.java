/*
 * Recognizes amino acid residues, which are atoms with atomic number 116 whose symbol holds a
 * three-letter style code, optionally with a D/L or N-methyl prefix, and turns them into full or
 * substituent names. getAminoAcidName strips the prefixes, looks up the code and puts the prefix
 * back. The substituent names reuse it: getStemName trims the name to a stem, and for aspartic and
 * glutamic acid it inspects the superatom group's attach atoms to choose the alpha or side-chain
 * form. getLinkedSubstituentName briefly expands the superatom group to find which outside atom
 * the residue is bonded through.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Collects methods used to check if a molecule or substructure is an amino
 * acid and also how to create a substituent name of amino acid groups.
 *
 */
public class AminoAcid {
	/**
	 * Checks if the specified atom is a residue representing an amino acid.
	 */
	static boolean isAminoAcid(MolAtom residueAtom) {
		return getAminoAcidName(residueAtom) != null;
	}

	/**
	 * Checks if the specified array consists of only one atom defining an
	 * amino acid.
	 */
	static boolean isSingleAminoAcid(MolAtom[] rootAtoms) {
		return rootAtoms.length == 1 && isAminoAcid(rootAtoms[0]);
	}

	/**
	 * Returns the name of the amino acid represented by the specified residue
	 * atom, or null if that atom is not an amino acid.
	 */
	static String getAminoAcidName(MolAtom residueAtom) {
		// Any other atomic number, or a null symbol, means the atom is not an amino acid.
		if(residueAtom.getAtno() != MolAtom.SGROUP) return null;
		String symbol = residueAtom.getSymbol();
		if(symbol == null) return null;
		String prefix = null;
		// && binds tighter than ||, so the test is for length 4, or for length 5 with '-' at index
		// 1. "DSer" and "L-Ala" both give the prefix plus the last three letters, while "5Hyl" is
		// kept as it is.
		if(symbol.length() == 4 || symbol.length() == 5 &&
		   symbol.charAt(1) == '-') {
			// handle D or L config. prefixes which need be removed
			char c = symbol.charAt(0);
			if(c == 'D' || c == 'L') {
				prefix = c + "-";
				symbol = symbol.substring(symbol.length() - 3);
			}
		}
		// "MeAla" gives "N-methyl" and "Ala". This replaces any D/L prefix set above, and the
		// length of at least 5 keeps "Met" from being split.
		if(symbol.startsWith("Me") && symbol.length() >= 5) {
			// handle N-methyl group
			prefix = "N-methyl";
			symbol = symbol.substring(2);
		}
		String name = lookupAminoAcidName(symbol);
		if(name == null) return null;
		return prefix == null ? name : prefix + name;
	}

	private static String lookupAminoAcidName(String symbol) {
		// Interned so that the == comparisons below match the literal codes.
		String key = symbol.intern();
		// common amino acids
		if(key == "Ala") return "alanine";
		else if(key == "Arg") return "arginine";
		else if(key == "Asn") return "asparagine";
		else if(key == "Asp") return "aspartic acid";
		else if(key == "Cys") return "cysteine";
		else if(key == "Gln") return "glutamine";
		else if(key == "Glu") return "glutamic acid";
		else if(key == "Gly") return "glycine";
		else if(key == "His") return "histidine";
		else if(key == "Ile") return "isoleucine";
		else if(key == "Leu") return "leucine";
		else if(key == "Lys") return "lysine";
		else if(key == "Met") return "methionine";
		else if(key == "Phe") return "phenylalanine";
		else if(key == "Pro") return "proline";
		else if(key == "Ser") return "serine";
		else if(key == "Thr") return "threonine";
		else if(key == "Trp") return "tryptophan";
		else if(key == "Tyr") return "tyrosine";
		else if(key == "Val") return "valine";
		// rare amino acids
		else if(key == "5Hyl") return "5-hydroxylysine";
		else if(key == "3Hyp") return "3-hydroxyproline";
		else if(key == "4Hyp") return "4-hydroxyproline";
		else if(key == "Abu") return "2-aminobutyric acid";
		else if(key == "Aib") return "2-aminoisobutyric acid";
		else if(key == "Orn") return "ornithine";
		else if(key == "Sar") return "sarcosine";
		else if(key == "Thi") return "\u03b2-(2-thienyl)-L-alanine";
		else if(key == "Nva") return "norvaline";
		else if(key == "Nle") return "norleucine";
		else if(key == "aIle") return "alloisoleucine";
		else if(key == "aThr") return "allothreonine";
		else if(key == "pGlu") return "pyroglutamic acid";
		else return null;
	}

	/**
	 * Returns the substituent name of the specified amino acid residue, like
	 * "serine" --&gt; "seryl".
	 */
	static String getSubstituentName(MolAtom residue) {
		return getLinkedSubstituentName(residue, null);
	}

	/**
	 * Returns the substituent name of the amino acid residue linked to the
	 * specified atom.  If the residue is attached through an atom other than
	 * carbon or nitrogen, that atom's symbol is inserted (like "-O-yl"),
	 * otherwise the plain form (like "seryl") is returned.
	 */
	static String getLinkedSubstituentName(MolAtom residue,
	                                              MolAtom linkAtom) {
		MolAtom attachAtom = null;
		// Without a link atom no attach atom is looked up, and the plain "yl" form is returned.
		if(linkAtom != null) attachAtom = findOriginalNeighbor(linkAtom, residue);
		String stemName = getStemName(residue);
		if(attachAtom == null || attachAtom.getAtno() == Chem.C
				|| attachAtom.getAtno() == Chem.N) {
			return stemName + "yl";
		}
		// Example: serine attached through oxygen gives "ser-O-yl".
		return stemName + '-' + attachAtom.getSymbol() + '-' + "yl";
	}

	private static String getStemName(MolAtom residueAtom) {
		String name = getAminoAcidName(residueAtom);
		// A D/L or N-methyl prefix is taken off and put back in front of the stem.
		int cut = name.startsWith("N-methyl") ? 8 : name.startsWith("D-") || name.startsWith("L-") ? 2 : 0;
		String prefix = name.substring(0, cut);
		name = name.substring(cut).intern();
		// These two names get stems that the general trimming below would not produce, giving
		// "cysteinyl" and "tryptophyl".
		if(name == "cysteine") {
			name = "cystein";
		} else if(name == "tryptophan") {
			name = "tryptoph";
		} else if(name == "aspartic acid" || name == "glutamic acid") {
			// alpha form if the carbon attach atom has a carbon bearing a nitrogen
			boolean alpha = findLigandByAtomicNumber(findLigandByAtomicNumber(
					findCarbonAttachAtom(((SgroupAtom)residueAtom).getSgroup()), 6), 7) != null;
			if(name == "aspartic acid") {
				name = alpha ? "\u03b1-aspart" : "\u03b2-aspart";
			} else {
				name = alpha ? "\u03b1-glutam" : "\u03b3-glutam";
			}
			if(cut == 8) prefix += '-';
		} else if(name.endsWith("ic acid")) {
			// Example: "pyroglutamic acid" becomes "pyroglutam"; an "ine" name such as "alanine"
			// becomes "alan", giving "alanyl".
			name = name.substring(0, name.length() - "ic acid".length());
		} else { // ends with "ine"
			name = name.substring(0, name.length() - "ine".length());
		}
		return prefix + name;
	}

	/**
	 * Returns the atom outside the superatom group of the second atom that is
	 * bonded to the original of the first atom, or null if there is none.
	 */
	static MolAtom findOriginalNeighbor(MolAtom linkAtom,
	                                           MolAtom residueAtom) {
		MolAtom originalLinkAtom = SubmoleculeBuilder.originalAtom(linkAtom);
		SuperatomSgroup unexpandedSmt =
				((SgroupAtom)SubmoleculeBuilder.originalAtom(residueAtom)).
				getSgroup();
		boolean expanded = false;
		try {
			// The group is expanded only to read its crossing bonds, and the finally block
			// contracts it on every exit path, but only if expand reported a change.
			expanded = unexpandedSmt.expand(0);
			MolBond[] crossingBonds = unexpandedSmt.findCrossingBonds();
			for(int i = crossingBonds.length; --i >= 0;) {
				MolBond bond = crossingBonds[i];
				if(bond.getAtom1() == originalLinkAtom) {
					return bond.getAtom2();
				} else if(bond.getAtom2() == originalLinkAtom) {
					return bond.getAtom1();
				}
			}
			return null;
		} finally {
			if(expanded) unexpandedSmt.contract(0);
		}
	}

	/**
	 * Returns a carbon attach atom of the superatom group, or else the first
	 * atom found with an attachment, or null.
	 */
	private static MolAtom findCarbonAttachAtom(SuperatomSgroup sgroup) {
		MolAtom[] attachAtoms = sgroup.getAttachAtoms();
		// Carbon attach atoms win, scanning from the end; otherwise the first group atom found
		// from the end with a nonzero attach value is used.
		for(int i = attachAtoms.length; --i >= 0;) {
			MolAtom residueAtom = attachAtoms[i];
			if(residueAtom.getAtno() == Chem.C) {
				return residueAtom;
			}
		}
		for(int i = sgroup.getAtomCount(); --i >= 0;) {
			MolAtom residueAtom = sgroup.getAtom(i);
			if(residueAtom.getAttach() != 0) {
				return residueAtom;
			}
		}
		return null;
	}

	private static MolAtom findLigandByAtomicNumber(MolAtom atom,
	                                                       int atno) {
		for(int i = atom.getBondCount(); --i >= 0;) {
			MolAtom ligand = (MolAtom)atom.getLigand(i);
			if(ligand.getAtno() == atno) {
				return ligand;
			}
		}
		return null;
	}
}
