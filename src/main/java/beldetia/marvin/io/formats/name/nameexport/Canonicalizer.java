/*
 * Prepares a molecule for naming, working only on a clone. Superatom groups that are amino acids
 * are contracted and all other superatom groups are ungrouped. If nothing was contracted,
 * hydrogens are made explicit, or with implicitize made implicit. In the implicit case the bond
 * stereo bits are first stored in a weak map that getStereoBits reads later. The clone is then
 * dearomatized, and adjacent +1/-1 atom pairs are merged into a bond of higher order.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Map;
import java.util.WeakHashMap;

public class Canonicalizer {

    // stereo bits of the bonds, kept before the hydrogens are implicitized
    private static Map stereoByBond = new WeakHashMap();

    /**
     * Bonds never recorded give 0. Keys are held weakly, so an entry disappears once its bond is
     * no longer reachable.
     */
    static int getStereoBits(MolBond bond) {
        Object stereoBits = stereoByBond.get(bond);
        return stereoBits == null ? 0x00 : ((Integer) stereoBits).intValue();
    }

    public static Molecule canonicalize(Molecule mol) {
        return canonicalize(mol, false);
    }

    static Molecule canonicalize(Molecule mol, boolean implicitize) {
        // The clone keeps the caller's molecule unchanged by everything below.
        mol = (Molecule) mol.clone();

        // The hydrogen step is skipped entirely when at least one amino acid superatom was
        // contracted.
        if (!contractAminoAcids(mol))
            if (!implicitize)
                mol.hydrogenize(false);
            else {
                // Only bonds of the clone with nonzero CTU bits get an entry, keyed by the bond
                // object itself.
                int bondIndex = mol.getBondCount();
                while (--bondIndex >= 0) {
                    MolBond bond = mol.getBond(bondIndex);
                    int stereoBits = mol.getStereo2(mol.getBond(bondIndex)) & MolBond.CTUMASK;
                    if (stereoBits != 0)
                        stereoByBond.put(bond, new Integer(stereoBits));
                }
                mol.implicitizeHydrogens(161);
            }
        mol.dearomatize();
        combineChargePairs(mol);
        return mol;
    }

    private static boolean contractAminoAcids(Molecule mol) {
        boolean result = false;
        int s = mol.getSgroupCount();
        // Walks the groups from last to first. The result is true if at least one amino acid
        // superatom was contracted.
        while (--s >= 0) {
            if (!(mol.getSgroup(s) instanceof SuperatomSgroup))
                continue;
            SuperatomSgroup sgroup = (SuperatomSgroup) mol.getSgroup(s);
            if (AminoAcid.isAminoAcid(sgroup.getSuperAtom())) {
                sgroup.contract(0);
                result = true;
            } else
                mol.ungroupSgroup(sgroup);
        }
        return result;
    }

    // Turns neighbouring +1/-1 charged atoms into a bond of higher order.
    private static void combineChargePairs(Molecule mol) {
        // For each +1 atom not held by keepsCharge, its bonds are tried from last to first.
        // Example: a single bond between N+ and O- has its type raised by one, and both charges
        // become 0. A single N+ to N- bond is left as it is.
        int atomIndex = mol.getAtomCount();
        while (--atomIndex >= 0) {
            MolAtom atom = mol.getAtom(atomIndex);
            if (atom.getCharge() != +1 || Chem.keepsCharge(atom))
                continue;
            int bondIndex = atom.getBondCount();
            while (--bondIndex >= 0) {
                MolAtom ligand = (MolAtom) atom.getLigand(bondIndex);
                if (ligand.getCharge() != -1 || Chem.keepsCharge(ligand))
                    continue;
                MolBond bond = atom.getBond(bondIndex);
                // Only single and double bonds qualify for raising.
                if (bond.getType() != MolBond.SINGLE && bond.getType() != MolBond.DOUBLE)
                    continue;
                if (atom.getAtno() == Chem.N && ligand.getAtno() == Chem.N && bond.getType() == MolBond.SINGLE)
                    continue;
                if (atom.getRadical() != 0 || ligand.getRadical() != 0)
                    continue;
                bond.setType(bond.getType() + 1);
                atom.setCharge(0);
                ligand.setCharge(0);
                mol.valenceCheck();
                // The atom now has charge 0, so no further neighbour may pair with it.
                break;
            }
        }
    }

}
