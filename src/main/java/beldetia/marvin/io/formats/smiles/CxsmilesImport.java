/*
 * Applies the extended feature block that follows a SMILES string to a molecule or reaction that
 * has already been built. parseExtendedFeatures reads the block one character at a time. A letter
 * selects a feature state, a decimal number is applied according to the current state, and the '$'
 * alias and '(' coordinate sections are consumed where they appear. Atom and bond numbers from the
 * text pass through remapAtomIndex or remapBondIndex, with offsets taken from per-component counts
 * when asReaction finds a reaction. Fuse requests move components through detachComponent, and the
 * normal exits finish with setDimensionAndParity.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.io.IOException;

/**
 * Adds the extended feature parser to SmilesImport; the static helpers below read only their
 * arguments and keep no state between calls.
 */
public class CxsmilesImport extends SmilesImport {
    final static int ATOM_TYPE_ONE = 1;
    /**
     * State in which each number is an atom to put into the current stereo group; EXTENDED_START -
     * 1 is the state where the next number is read as the group number first.
     */
    final static int EXTENDED_START = 2;
    /**
     * The dimension value is built from these: 0 means no coordinates, DIM_2D (2) means a nonzero
     * Y was seen, and DIM_2D | DIM_3D_FLAG (3) means a nonzero Z was seen.
     */
    static final int NO_DIM = 0;
    static final int DIM_2D = 2;
    static final int DIM_3D_FLAG = 1;

    /**
     * Reads BeldeTia Extended SMILES information: atom and bond flags, atom dimension,
     * components to fuse.
     *
     * @param index index of the first character of the extended features
     * @return the index where parsing stopped
     */
    int parseExtendedFeatures(int index, String expr, Molecule mol) throws IOException {
        char c;
        int i;
        int value, state;
        // Only the '(' coordinate section raises this value, and it never goes down; it is applied
        // to the molecule at every normal exit.
        int dim = NO_DIM;

        // atom and bond index offsets
        int countAtoms = mol.getAtomCount();
        // These counts are taken before any lone pair nodes are added, so the range checks below
        // compare raw text numbers against the atom count at entry.
        int countBonds = mol.getBondCount();
        // Each new lone pair node gets the next index after the atoms that existed at entry, so
        // successive lone pairs take distinct slots.
        int newLonepairNode = countAtoms;
        // Indexed by the remapped bond index, so a bond that gets both 'c' and 't' ends up with
        // value 3.
        int[] bondflags = new int[countBonds]; // bit 1: cis already set, bit 2: trans already set

        // STEREO GROUPS
        int stereoGroupType = -1;
        int stereoGroupNumber = -1;
        int radicalType = -1;
        int followingAtomIdx = -1;

        MolAtom atom = null;
        // Holds the multicenter group of the current central atom until a ',' after a bonding atom
        // starts a new centre.
        MulticenterSgroup sgroup = null;
        int special_bond = 0;
        Molecule molFrom = null;
        Molecule parentMol = null;
        // Counts the components already removed by fusing; each removal shifts every later
        // component index down by one, so text numbers are reduced by this count.
        int fuseIndex = 0;

        int index0, len;
        len = expr.length();
        // Null when the input is not a reaction; all offsets are then 0 and both remap methods
        // return the index unchanged.
        final RxnMolecule rxnMol = asReaction(mol);

        // Atom and Bond offsets between fragment types (0: reactants, 1: products, 2: agents):
        int atomOffset_reactant = countAtomsInComponents(rxnMol, RxnMolecule.REACTANTS);
        int atomOffset_agent = countAtomsInComponents(rxnMol, RxnMolecule.AGENTS);
        int atomOffset_product = countAtomsInComponents(rxnMol, RxnMolecule.PRODUCTS);
        int bondOffset_reactant = countBondsInComponents(rxnMol, RxnMolecule.REACTANTS);
        int bondOffset_agent = countBondsInComponents(rxnMol, RxnMolecule.AGENTS);
        int bondOffset_product = countBondsInComponents(rxnMol, RxnMolecule.PRODUCTS);

        // With state -1, numbers that come before any feature letter match no branch and are
        // ignored.
        state = -1;

        for(i = index; i < len; i++) {
            value = 0;
            c = expr.charAt(i);
            // 'r' clears the absolute stereo flag and leaves the state unchanged.
            if( c == 'r' ) { 
                mol.setAbsStereo(false);
            } else if( c == 'a' ) { 
                // 'a' goes straight to atom numbers with no group number, and the group number is
                // not stored on its atoms (see below).
                stereoGroupType = 1;  state = EXTENDED_START; 
            } else if( c == 'o' ) { 
                // 'o' and '&' expect a group number first; the following numbers are atoms in that
                // group.
                stereoGroupType = 2;  state = EXTENDED_START - 1;
            } else if( c == '&' ) { 
                stereoGroupType = 3;  state = EXTENDED_START - 1;
            } else if( c == 'w' ) { state = 3;
            } else if( c == 'f' ) { state = 5;
            } else if( c == 'c' ) { state = 7;
            } else if( c == 't' ) { state = 8;
            } else if( c == 'u' ) { state = 9;
            } else if( c == '@' ) {
                // For "@@" the first '@' has already selected state 10, and the second one
                // upgrades it to 11.
                state = i > 0 && expr.charAt(i - 1) == '@' ? 11 : 10;
            } else if( c == '^' ) { 
                state = 12; 
            } else if( c == 'L' ) {
                // Only "LP" (lone pairs) and "LN" (link nodes) change the state and consume the
                // second letter; with any other next letter the state stays as it was.
                char cNext = expr.charAt(i + 1);
                if (cNext == 'P') {
                    state = 14; 
                    i++;
                } else if (cNext == 'N') {
                    state = 19;
                    i++;
                }
            } else if( c == 'm' ) {
                state = 15;
            } else if( c == 'C' ) {
                String s2 = "COORDINATE";
                // Consumes the letters of "COORDINATE" after the 'C' one at a time; state 17 is
                // set on the first matching letter, and the loop stops at the first mismatch with
                // i on the last letter it matched.
                for( int j = 1; j < s2.length(); j++ ) {
                    char c2 = expr.charAt(i + 1);
                    if( c2 == s2.charAt(j) ) {
                        state = 17;
                        special_bond = MolBond.COORDINATE;
                        i++;
                    } else {
                        break;
                    }
                } 
            } else if( c >= '0' && c <= '9' ) {
                // Builds the decimal value; "12," gives 12. The i-- leaves i on the first
                // non-digit so the outer loop's i++ processes that character next.
                for( ; i < len; i++ ) {
                    c = expr.charAt(i);
                    if( c >= '0' && c <= '9' ) {
                       value = 10 * value + (c - '0');
                    } else {
                       i--;
                       break;
                    }
                } // for next char
                // The first number after 'o' or '&' is the group number; the state then switches
                // to atom numbers.
                if( state == EXTENDED_START - 1 ) {
                    stereoGroupNumber = value;   state = EXTENDED_START;
                } else if( state == EXTENDED_START ) {
                    index0 = remapAtomIndex(value, atomOffset_reactant, atomOffset_product, atomOffset_agent);
                    MolAtom groupAtom = mol.getAtom(index0);
                    // The type is set on every group atom, but the group number is stored only for
                    // types 2 and 3.
                    if( groupAtom != null ) {
                        groupAtom.setStereoGroupType(stereoGroupType);
                        if( stereoGroupType != 1 ) {
                            groupAtom.setStereoGroupNumber(stereoGroupNumber);
                        }
                    } else {
                        throw new MolFormatException(
                            "Extended Feature import error.\n"+
                            "Could not set atom "+index0+" to group"+stereoGroupNumber+
                            ". The atom doesn't exist.");
                    }
                } else if( state == 3 ) {
                    // Wiggly input alternates an atom number and a bond number; the atom is stored
                    // here and is used by the next bond.
                    followingAtomIdx =
                        remapAtomIndex(value, atomOffset_reactant, atomOffset_product, atomOffset_agent);
                    atom = mol.getAtom(followingAtomIdx);
                    state = 4;
                } else if( state == 4 ) {
                    index0 = 
                        remapBondIndex(value, bondOffset_reactant, bondOffset_product, bondOffset_agent);
                    MolBond bond = mol.getBond(index0);
                    if( bond != null && atom != null ) {
                        // following atom: set wiggly bond at this atom
                        bond.setFlags(48, 48);
                        if( bond.getNode1() != atom ) {
                            bond.swap();
                        }
                        atom.setFlags(48, 48);
                        state = 3;
                    } else {
                        throw new MolFormatException(
                            "Extended Feature import error.\n"+
                            "Could not set wiggly bond "+index0+
                            ". The bond, or the from atom "+
                            "doesn't exist.");
                    }
                } else if( state == 5 ) {
                    // Without a reaction the numbers are skipped and the state stays 5, so a whole
                    // fuse list is ignored.
                    if( rxnMol == null ) {
                        continue;   // no fragments to fuse outside a reaction
                    }
                    // The first number of a group names the target component, which stays in the
                    // reaction.
                    molFrom = detachComponent(rxnMol, value - fuseIndex, false);
                    state = 6;
                } else if( state == 6 ) {
                    // Each later number is removed from the reaction and fused into the target.
                    // For "f:0.1.2": the target is 0, then 1 is removed (fuseIndex 1), then 2 - 1
                    // = 1 picks the former component 2.
                    molFrom.fuse(detachComponent(rxnMol, value - fuseIndex, true));
                    fuseIndex++;
                } else if( state == 7 ) {
                    index0 =
                        remapBondIndex(value, bondOffset_reactant, bondOffset_product, bondOffset_agent);
                    MolBond bond = mol.getBond(index0);
                    if (bond != null) {
                        int cisprom = 0;
                        // Unless only trans was recorded, the reference atoms are the lowest-index
                        // neighbour of each end other than the opposite end. For a bond 3-4 where
                        // atom 3 has neighbours {2,4,7} and atom 4 has {3,5}, the references are 2
                        // and 5.
                        if (bondflags[index0] != 2) {
                            int min1 = Integer.MAX_VALUE;
                            int min2 = Integer.MAX_VALUE;
                            int[][] ctab = mol.getCtab();
                            int ln = mol.indexOf(bond.getAtom1());
                            int rn = mol.indexOf(bond.getAtom2());
                            int[] leftN = ctab[ln];
                            int[] rightN = ctab[rn];
                            for (int lrn = 0; lrn < leftN.length; lrn++) {
                                int l_idx = leftN[lrn];
                                if (l_idx != rn && l_idx < min1) {
                                    min1 = l_idx;
                                }
                            }
                            // An end atom with no neighbour besides the other end gives no
                            // reference, so cis cannot be stated and the parse fails.
                            if (min1 == Integer.MAX_VALUE) {
                                throw new MolFormatException("CIS bond cannot be set for bond " + index0
                                        + " between atoms " + (mol.indexOf(bond.getAtom1()) + 1) + ","
                                        + (mol.indexOf(bond.getAtom2()) + 1));
                            }
                            for (int rrn = 0; rrn < rightN.length; rrn++) {
                                int r_idx = rightN[rrn];
                                if (r_idx != ln && r_idx < min2) {
                                    min2 = r_idx;
                                }
                            }
                            if (min2 == Integer.MAX_VALUE) {
                                throw new MolFormatException("CIS bond cannot be set for bond " + index0
                                        + " between atoms " + (mol.indexOf(bond.getAtom1()) + 1) + ","
                                        + (mol.indexOf(bond.getAtom2()) + 1));
                            }
                            // transformCT turns "cis with respect to min1 and min2" into the flag
                            // value stored on the bond.
                            cisprom = bond.transformCT(mol.getAtom(min1), mol.getAtom(min2), MolBond.CIS);
                        } else {
                            // Cis after trans on the same bond gives both bits, without computing
                            // references.
                            cisprom = MolBond.CIS | MolBond.TRANS;
                        }
                        // Records cis (bit 1) so that a later 't' on this bond gives both flags.
                        bondflags[index0] = bondflags[index0] | 1;
                        bond.setFlags(cisprom, MolBond.CTUMASK);
                    }
                } else if( state == 8 ) {
                    index0 =
                        remapBondIndex(value, bondOffset_reactant, bondOffset_product, bondOffset_agent);
                    MolBond bond = mol.getBond(index0);
                    if (bond != null) {
                        int transprom = 0;
                        // Mirrors the cis branch: the same lowest-index reference atoms are used,
                        // and if only cis was recorded the result is CIS | TRANS.
                        if (bondflags[index0] != 1) {
                            int ln = mol.indexOf(bond.getAtom1());
                            int rn = mol.indexOf(bond.getAtom2());
                            int[][] ctab = mol.getCtab();
                            int[] leftN = ctab[ln];
                            int min1 = Integer.MAX_VALUE;
                            for (int lrn = 0; lrn < leftN.length; lrn++) {
                                int l_idx = leftN[lrn];
                                if (l_idx != rn && l_idx < min1) {
                                    min1 = l_idx;
                                }
                            }
                            if (min1 == Integer.MAX_VALUE) {
                                throw new MolFormatException("TRANS bond cannot be set for bond " + index0
                                        + " between atoms " + (mol.indexOf(bond.getAtom1()) + 1) + ","
                                        + (mol.indexOf(bond.getAtom2()) + 1));
                            }
                            int[] rightN = ctab[rn];
                            int min2 = Integer.MAX_VALUE;
                            for (int rrn = 0; rrn < rightN.length; rrn++) {
                                int r_idx = rightN[rrn];
                                if (r_idx != ln && r_idx < min2) {
                                    min2 = r_idx;
                                }
                            }
                            if (min2 == Integer.MAX_VALUE) {
                                throw new MolFormatException("TRANS bond cannot be set for bond " + index0
                                        + " between atoms " + (mol.indexOf(bond.getAtom1()) + 1) + ","
                                        + (mol.indexOf(bond.getAtom2()) + 1));
                            }
                            transprom = bond.transformCT(mol.getAtom(min1), mol.getAtom(min2), MolBond.TRANS);
                        } else {
                            transprom = MolBond.CIS | MolBond.TRANS;
                        }
                        // Records trans (bit 2) so that a later 'c' on this bond gives both flags.
                        bondflags[index0] = bondflags[index0] | 2;
                        bond.setFlags(transprom, MolBond.CTUMASK);
                    }
                } else if( state == 9 ) {
                    index0 =
                        remapBondIndex(value, bondOffset_reactant, bondOffset_product, bondOffset_agent);
                    MolBond bond = mol.getBond(index0);
                    if (bond != null) {
                        // Adds bit 0x100 to the bond's current flags, writing only the bits in
                        // CTUMASK.
                        bond.setFlags(bond.getFlags() | 0x100, MolBond.CTUMASK);
                    }
                } else if( state == 10 ) {
                    index0 =
                        remapAtomIndex(value, atomOffset_reactant, atomOffset_product, atomOffset_agent);
                    MolAtom parityAtom = mol.getAtom(index0);
                    if( parityAtom != null ) {
                        parityAtom.setFlags(16, 48);   // parity = 1
                    }
                } else if( state == 11 ) {
                    index0 =
                        remapAtomIndex(value, atomOffset_reactant, atomOffset_product, atomOffset_agent);
                    MolAtom parityAtom = mol.getAtom(index0);
                    if( parityAtom != null ) {
                        parityAtom.setFlags(32, 48);  // parity = 2
                    }
                } else if( state == 12 ) {
                    // Text codes 1 to 5 map to radical values 1, 2, 6, 10 and 3; any other code is
                    // rejected.
                    radicalType = 
                        (value == 1)? 1
                        :(value == 2)? 2
                        :(value == 3)? 6
                        :(value == 4)? 10
                        :(value == 5)? 3
                        : 0;
                    if (radicalType == 0) {
                        throw new MolFormatException("Radical type not supported.");
                    }
                    // Every later number is an atom that receives this radical type, until a new
                    // letter changes the state.
                    state = 13;
                } else if( state == 13 ) {
                    index0 =
                        remapAtomIndex(value, atomOffset_reactant, atomOffset_product, atomOffset_agent);
                    MolAtom radicalAtom = mol.getAtom(index0);
                    if (radicalAtom != null) {
                        radicalAtom.setRadical(radicalType);
                    } else {
                        throw new MolFormatException(
                                "Extended Feature import error.\n"+
                                "Could not set atom "+index0+" to radical"+radicalType+
                                ". The atom doesn't exist.");
                    }
                } else if (state == 14) { //LONEPAIRS
                    // The range check uses the raw text number before remapping, against the atom
                    // count at entry.
                    if (value < 0 || value >= countAtoms) {
                        throw new MolFormatException(
                                "Extended Feature import error.\n" +
                                "Could not set the lone pair to the atom " + value);
                    }
                    MolAtom sourceAtom =
                            mol.getAtom(remapAtomIndex(value, atomOffset_reactant, atomOffset_product, atomOffset_agent));
                    // Each number adds a new lone pair node bonded to its atom with a single bond,
                    // so "LP:0.0" gives atom 0 two lone pairs.
                    MolAtom loneP = mol.reuseAtom(MolAtom.LONE_PAIR, newLonepairNode++);
                    mol.add(new MolBond(sourceAtom, loneP, MolBond.SINGLE));

                } else if (state == 15) { //MULTICENTER
                    if (value < 0 || value >= countAtoms) {
                        throw new MolFormatException(
                                "Extended Feature import error.\n" +
                                "Could not set MULTICENTER atom " + value);
                    }
                    MolAtom centralA = mol.getAtom(
                            remapAtomIndex(
                                    value, atomOffset_reactant,
                                    atomOffset_product,
                                    atomOffset_agent));
                    // The central atom becomes a multicenter atom, and a new group is created on
                    // that atom's parent molecule.
                    centralA.setAtno(MolAtom.MULTICENTER);
                    parentMol = (Molecule) centralA.getParent();
                    sgroup = new MulticenterSgroup(parentMol);
                    sgroup.setCentralAtom(centralA);
                    state = 16;
                } else if (state == 16) { //Bonding atoms
                    // c still holds the character after the number, since the digit loop stops on
                    // it; a ',' makes the next number a new centre, but this number is still added
                    // to the current group.
                    if (c == ',') {
                        state = 15;
                    }
                    if (value < 0 || value >= countAtoms) {
                        throw new MolFormatException(
                                "Extended Feature import error.\n" +
                                "Could not set MULTICENTER atom " + value);
                    }
                    MolAtom connectedA = mol.getAtom(
                            remapAtomIndex(
                                    value, atomOffset_reactant,
                                    atomOffset_product,
                                    atomOffset_agent));
                    // Each bonding atom becomes a member of the current multicenter group.
                    parentMol.setSgroupParent(connectedA, sgroup, true);

                } else if (state == 17) { // SPECIAL BONDS
                    if (value < 0 || value >= countAtoms) {
                        throw new MolFormatException(
                                "Extended Feature import error.\n" +
                                "Could not set special bond to atom " + value);
                    }
                    // Special bonds alternate an atom number and a bond number, like wiggly bonds;
                    // the atom decides the bond's direction.
                    atom = mol.getAtom(
                            remapAtomIndex(
                                    value, atomOffset_reactant, atomOffset_product,
                                    atomOffset_agent));
                    state = 18;
                } else if (state == 18) { //Set SPECIAL bond
                    index0 = remapBondIndex(value, bondOffset_reactant, 
                            bondOffset_product, bondOffset_agent);
                    MolBond bond = mol.getBond(index0);
                    if (bond == null || atom == null) {
                        throw new MolFormatException(
                                "Extended Feature import error.\n" +
                                "Could not set special bond " + index0);
                    }
                    // Gives the bond the type chosen by the keyword and swaps it so that the
                    // stored atom is node1.
                    bond.setType(special_bond);
                    if (bond.getNode1() != atom) {
                        bond.swap();
                    }
                    state = 17;
                } else if (state == 19) {
                    if (value < 0 || value >= countAtoms) {
                        throw new MolFormatException(
                                "Extended Feature import error.\n" +
                                "Could not set Link Node " + value);
                    }
                    // Link node input is atom, minimum and maximum, and optionally two outer atom
                    // numbers.
                    atom = mol.getAtom(
                            remapAtomIndex(
                                    value, atomOffset_reactant, atomOffset_product,
                                    atomOffset_agent));
                    state = 20;
                } else if (state == 20) {
                    if (value >= 0) {
                        atom.setMinRepetitions(value);
                    } else {
                        throw new MolFormatException(
                                "Extended Feature import error.\n" +
                                "Link Node minimum repetition " + value);
                    }
                    state = 21;
                } else if (state == 21) {
                    if (value >= 0) {
                        atom.setMaxRepetitions(value);
                    } else {
                        throw new MolFormatException(
                                "Extended Feature import error.\n" +
                                "Link Node maximum repetition " + value);
                    }
                    // A '.' right after the maximum brings two outer atom numbers; otherwise
                    // ligand indices 0 and 1 are used as the outer atoms.
                    if (expr.charAt(i + 1) != '.') {
                        atom.setLinkNodeOuterAtom(0, 0);
                        atom.setLinkNodeOuterAtom(1, 1);
                        state = 19;
                    } else {
                        state = 22;
                    }
                } else if (state == 22) {
                    if (value >= 0) {
                        // The outer atom numbers are looked up directly with getNode and are not
                        // remapped; the link node stores each one as its ligand index.
                        MolAtom outer_atom = (MolAtom) mol.getNode(value);
                        atom.setLinkNodeOuterAtom(0, atom.getLigandIndex(outer_atom));
                    }
                    state = 23;
                } else if (state == 23) {
                    if (value >= 0) {
                        MolAtom outer_atom = (MolAtom) mol.getNode(value);
                        atom.setLinkNodeOuterAtom(1, atom.getLigandIndex(outer_atom));
                    }
                    state = 19;
                }
            } else if( c == '$' ) {    // atom alias definition
                // The alias section lists one entry per atom, separated by ';'; no counts the
                // separators, so "$;;Foo$" gives atom 2 the alias Foo.
                int no = 0;
                int start;
                for( i++ ; i < len; i++ ) {
                    c = expr.charAt(i);
                    if( c == ';' ) {
                        no++;
                    } else if( c == '$' || c == ',' ) { // last alias definition
                        break;
                    } else if( c == '|' || c == ' '|| c == '\t' ) { // end of extended SMILES expression
                        setDimensionAndParity(mol, dim);
                        return i;
                    } else {
                        start = i;
                        for( ; i < len && c != '$' && c != ';'; i++, c = expr.charAt(i) ) {
                        }
                        String alias = expr.substring(start, i);
                        int aliasLen = alias.length();
                        MolAtom aliasAtom = mol.getAtom(
                                remapAtomIndex(no, atomOffset_reactant, atomOffset_product, atomOffset_agent) );
                        // A "_p" suffix makes the atom a pseudo atom whose alias is the text
                        // without the suffix.
                        if (alias.charAt(aliasLen - 1) == 'p' && alias.charAt(aliasLen - 2) == '_' ) {
                            aliasAtom.setAtno(MolAtom.PSEUDO);
                            aliasAtom.setAliasstr( alias.substring(0, aliasLen - 2) );
                        } else if ( alias.charAt(0) == '_' &&  alias.charAt(1) == 'R') {
                            int ix = 0;
                            for(int k = 2; k < aliasLen; k++) {
                                char ch1 = alias.charAt(k);
                                if (ch1 < '0' || ch1 > '9') {
                                    break;
                                }
                                ix = ix * 10 + (ch1 - '0');
                            }
                            if( aliasAtom.getAtno() == MolAtom.ANY ||
                                "[$([#1,*])]".equals(aliasAtom.getQuerystr()) ) {
                                aliasAtom.setQuerystr(null);
                                aliasAtom.setAtno(MolAtom.RGROUP);
                                aliasAtom.setRgroup(ix);
                            }
                        } else {
                            aliasAtom.setAliasstr( alias );
                        }
                        // Steps back so the outer for's i++ lands on the ';' or '$' that ended the
                        // alias, which is then handled normally.
                        i--;
                    }
                } // for next char
            } else if( c == '(' ) {   // atom coordinates
                // The coordinate section gives one "x,y,z" entry per atom, separated by ';', with
                // the atom number counted in no.
                int no = 0;
                i++;    // initial '(' char
                int end, start;
                while( i < len ) {
                    c = expr.charAt(i);
                    if( c == ';' ) {
                        no++;
                        i++;
                        continue;
                    } else if( c == ')' ) {
                        break;
                    } else if( c == '|' || c == ' ' || c == '\t') {  // end of extended SMILES expression
                        setDimensionAndParity(mol, dim);
                        return i;
                    }
                    double[] val = new double[3];
                    start = i;
                    // find the coordinates, until ';' or ')'
                    for(; i < len && c != ')' && c != ';'; i++, c = expr.charAt(i)) {
                    }
                    // The text of one entry, between the current position and the next ';' or ')'.
                    String position = expr.substring(start, i);
                    int posLen = position.length();
                    MolAtom coordAtom = mol.getAtom(
                        remapAtomIndex(no, atomOffset_reactant, atomOffset_product, atomOffset_agent) );
                    if( posLen == 0 ) {
                        coordAtom.setXYZ(0, 0, 0);
                    } else {
                        // A field is read only when a comma follows it, and Z is everything after
                        // the second comma. "1.5,-2,0.3" gives (1.5, -2, 0.3), while "1,2" gives
                        // (1, 0, 0) because the Y field has no comma after it; an empty field
                        // counts as 0.
                        int k = 0;     // parse X, Y, Z, values
                        start = end = start;
                        for(int j = start; j < i; j++) {
                            c = expr.charAt(j);
                            if(k < 2 && c == ',' ) {
                                String axis = expr.substring(end, j);
                                val[k++] = (axis.length() == 0)? 0 : Double.valueOf(axis).doubleValue();
                                end = j + 1;     // skip ','
                            } else if( k == 2 ) {
                                String axis = expr.substring(end, i);
                                val[k++] = (axis.length() == 0)? 0 : Double.valueOf(axis).doubleValue();
                            }
                        }
                        coordAtom.setXYZ(val[0], val[1], val[2]);
                        // set dimension
                        if (dim == NO_DIM) {
                            if (val[2] != 0.0) {
                                dim = DIM_2D | DIM_3D_FLAG;
                            } else if (val[1] != 0.0) {
                                dim = DIM_2D;
                            }
                        } else if (dim == DIM_2D && val[2] != 0.0) {
                            dim = DIM_2D | DIM_3D_FLAG;
                        }
                    }
                }
                // When any coordinates were found in a reaction, the reaction arrow is set after
                // the section.
                if (dim > NO_DIM && rxnMol != null) {
                    rxnMol.setReactionArrow();
                }
            } else {
                // ',' and ':' are separators; in state 6 they end the current fuse group, so the
                // next number is a new target, while '.' keeps the state.
                if( c == ',' || c == ':' ) {
                    state = ( state == 6 )? 5 : state;
                } else if( c != '.' ) {  // unexpected character
                    // A '|', space or tab ends the block; any other character fails the parse.
                    if (c != '|' && c != ' ' && c != '\t') {
                       throw new MolFormatException(""+c+": unknown BeldeTia Extended SMILES feature");
                    } else { // end of extended SMILES expression
                        break;
                    }
                }
            }
        } // for next char

        // The returned index is where the caller resumes after the block.
        setDimensionAndParity(mol, dim);
        return i;
    }

    /**
     * Treats index as a flat position over reactants, then agents, then products. With 2 reactants
     * and 1 agent, index 2 is agent 0 and index 3 is product 0. With exclude set, it returns what
     * removeComponent gives for that slot; otherwise it gets the component in place.
     */
    Molecule detachComponent(RxnMolecule rxnMol, int index, boolean exclude) {
        int ri = rxnMol.getReactantCount();
        int ai = rxnMol.getAgentCount();
        Molecule molecule = null;

        // component types: 0 reactants, 2 agents, 1 products
        if (index < ri) {
            molecule = exclude ?
                    rxnMol.removeComponent(RxnMolecule.REACTANTS, index) :
                    rxnMol.getReactant(index);
        } else if (index < ri + ai) {
            molecule = exclude ?
                    rxnMol.removeComponent(RxnMolecule.AGENTS, index - ri) :
                    rxnMol.getAgent(index - ri);
        } else {
            molecule = exclude ?
                    rxnMol.removeComponent(RxnMolecule.PRODUCTS, index - ri - ai) :
                    rxnMol.getProduct(index - ri - ai);
        }

        return molecule;
    }

    /**
     * Stores the dimension on the molecule. Only for exactly 2D, it collects each atom's flag bits
     * 0x70 and calls setParity with them. The result is false only when that call returns true.
     */
    static boolean setDimensionAndParity(Molecule mol, int dimension) {
        boolean is2D = true;
        mol.setDim(dimension);
        if (dimension == DIM_2D) {
            final int atomCount = mol.getAtomCount();
            final int[] parity = new int[atomCount];
            for (int j = 0; j < atomCount; j++) {
                parity[j] = mol.getAtom(j).getFlags() & 0x70;
            }
            is2D = !mol.setParity(parity);
        }
        return is2D;
    }

    /**
     * Maps a number counted in reactant, agent, product order onto one counted in reactant,
     * product, agent order; the arguments are the reactant, product and agent atom counts. With 5
     * reactant, 3 agent and 4 product atoms, text 6 (an agent) becomes 6 + 4 = 10, and text 9 (a
     * product) becomes 9 - 3 = 6.
     */
    static int remapAtomIndex(int atomIndex, int start, int shiftOffset, int agentCount) {
        int remapIndex = atomIndex;

        if (atomIndex < start) {
            remapIndex = atomIndex;
        } else if (atomIndex < agentCount + start) {
            remapIndex = atomIndex + shiftOffset;
        } else {
            remapIndex = atomIndex - agentCount;
        }
        return remapIndex;
    }

    /**
     * The same reordering as remapAtomIndex, using bond counts; with all counts 0 every index is
     * returned unchanged.
     */
    static int remapBondIndex(int bondIndex, int start, int shiftOffset, int agentCount) {
        int remapIndex = bondIndex;

        if (bondIndex < start) {
            remapIndex = bondIndex;
        } else if (bondIndex < agentCount + start) {
            remapIndex = bondIndex + shiftOffset;
        } else {
            remapIndex = bondIndex - agentCount;
        }
        return remapIndex;
    }

    /**
     * Returns the molecule itself if it is a reaction, or the root of an R-group molecule if that
     * root is a reaction; otherwise null.
     */
    static RxnMolecule asReaction(Molecule mol) {
        RxnMolecule reaction = null;
        if (mol instanceof RxnMolecule) {
            reaction = (RxnMolecule)mol;
        } else if (mol instanceof RgMolecule) {
            mol = ((RgMolecule) mol).getRoot();
            if (mol instanceof RxnMolecule) {
                reaction = (RxnMolecule) mol;
            }
        }
        return reaction;
    }

    // type: 0 reactants, 1 products, 2 agents
    static int countAtomsInComponents(RxnMolecule rxnMol, int type) {
        // No reaction means no offsets, so 0 is returned; a type that is not one of the three
        // constants also gives 0.
        if (rxnMol == null) return 0;
        int atomCount = 0;

        if (type == RxnMolecule.REACTANTS) {
            for(int i = 0; i < rxnMol.getReactantCount(); i++) {
                // Sums getNodeCount over every component of the requested type.
                atomCount += rxnMol.getReactant(i).getNodeCount();
            }
        } else if (type == RxnMolecule.PRODUCTS) {
            for(int i = 0; i < rxnMol.getProductCount(); i++) {
                atomCount += rxnMol.getProduct(i).getNodeCount();
            }
        } else if (type == RxnMolecule.AGENTS) {
            for(int i = 0; i < rxnMol.getAgentCount(); i++) {
                atomCount += rxnMol.getAgent(i).getNodeCount();
            }
        }
        return atomCount;
    }

    // type: 0 reactants, 1 products, 2 agents
    static int countBondsInComponents(RxnMolecule rxnMol, int type) {
        // Same as countAtomsInComponents, but sums edge counts; with no reaction it returns 0.
        if (rxnMol == null) return 0;
        int bondCount = 0;

        if (type == RxnMolecule.REACTANTS) {
            for(int i = 0; i < rxnMol.getReactantCount(); i++) {
                bondCount += rxnMol.getReactant(i).getEdgeCount();
            }
        } else if (type == RxnMolecule.PRODUCTS) {
            for(int i = 0; i < rxnMol.getProductCount(); i++) {
                bondCount += rxnMol.getProduct(i).getEdgeCount();
            }
        } else if (type == RxnMolecule.AGENTS) {
            for(int i = 0; i < rxnMol.getAgentCount(); i++) {
                bondCount += rxnMol.getAgent(i).getEdgeCount();
            }
        }
        return bondCount;
    }
}
