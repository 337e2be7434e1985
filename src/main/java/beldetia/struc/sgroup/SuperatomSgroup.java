package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * A group of atoms that can be shown contracted into one superatom, such as an amino acid
 * residue.
 */
public class SuperatomSgroup extends Sgroup {
    private SgroupAtom superAtom;
    private String subscript;
    private boolean expanded = true;
    /** Bonds from the superatom while contracted, with the group atom each stands for. */
    private ArrayList contractedBonds = new ArrayList();
    private ArrayList contractedAtoms = new ArrayList();
    /** Bonds inside the group while contracted. */
    private ArrayList innerBonds = new ArrayList();

    public SuperatomSgroup(Molecule parent, String subscript) {
        super(parent, ST_SUPERATOM);
        this.subscript = subscript;
        superAtom = new SgroupAtom(this);
    }

    public String getSubscript() {
        return subscript;
    }

    public MolAtom getSuperAtom() {
        return superAtom;
    }

    /**
     * Returns the bonds between the group's atoms and the other atoms.
     */
    public MolBond[] findCrossingBonds() {
        ArrayList crossing = new ArrayList();
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                if (!atoms.contains(a.getLigand(j)) && !crossing.contains(a.getBond(j))) {
                    crossing.add(a.getBond(j));
                }
            }
        }
        return (MolBond[]) crossing.toArray(new MolBond[crossing.size()]);
    }

    /**
     * Returns the group atoms that bond to atoms outside the group.
     */
    public MolAtom[] getAttachAtoms() {
        ArrayList result = new ArrayList();
        MolBond[] crossing = findCrossingBonds();
        for (int i = 0; i < crossing.length; i++) {
            MolAtom a = atoms.contains(crossing[i].getAtom1()) ? crossing[i].getAtom1() : crossing[i].getAtom2();
            if (!result.contains(a)) {
                result.add(a);
            }
        }
        return (MolAtom[]) result.toArray(new MolAtom[result.size()]);
    }

    /**
     * Replaces the group's atoms in the molecule by the superatom.
     */
    public void contract(int options) {
        if (!expanded) {
            return;
        }
        MolBond[] crossing = findCrossingBonds();
        parent.add(superAtom);
        for (int i = 0; i < crossing.length; i++) {
            MolAtom inner = atoms.contains(crossing[i].getAtom1()) ? crossing[i].getAtom1() : crossing[i].getAtom2();
            MolAtom outer = inner == crossing[i].getAtom1() ? crossing[i].getAtom2() : crossing[i].getAtom1();
            MolBond b = new MolBond(superAtom, outer, crossing[i].getFlags());
            contractedBonds.add(b);
            contractedAtoms.add(inner);
            parent.add(b);
        }
        for (int i = 0; i < parent.getBondCount(); i++) {
            MolBond b = parent.getBond(i);
            if (atoms.contains(b.getAtom1()) && atoms.contains(b.getAtom2())) {
                innerBonds.add(b);
            }
        }
        for (int i = 0; i < atoms.size(); i++) {
            parent.removeNode(getAtom(i));
        }
        expanded = false;
    }

    /**
     * Puts the group's atoms back in place of the superatom. Returns true when it was
     * contracted.
     */
    public boolean expand(int options) {
        if (expanded) {
            return false;
        }
        for (int i = 0; i < atoms.size(); i++) {
            parent.add(getAtom(i));
        }
        for (int i = 0; i < innerBonds.size(); i++) {
            parent.add((MolBond) innerBonds.get(i));
        }
        for (int i = 0; i < contractedBonds.size(); i++) {
            MolBond b = (MolBond) contractedBonds.get(i);
            parent.add(new MolBond((MolAtom) contractedAtoms.get(i), b.getAtom2(), b.getFlags()));
        }
        parent.removeNode(superAtom);
        contractedBonds.clear();
        contractedAtoms.clear();
        innerBonds.clear();
        expanded = true;
        return true;
    }
}
