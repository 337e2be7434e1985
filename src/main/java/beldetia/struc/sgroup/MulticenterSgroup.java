package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A multicenter group: a central pseudo atom standing for a set of atoms that a coordinate
 * bond reaches as a whole.
 */
public class MulticenterSgroup extends Sgroup {
    private MolAtom centralAtom;

    public MulticenterSgroup(Molecule parent) {
        super(parent, ST_MULTICENTER);
    }

    public void setCentralAtom(MolAtom atom) {
        centralAtom = atom;
    }

    public Sgroup cloneSgroup(Molecule m, MolAtom[] oldAtoms, MolAtom[] newAtoms) {
        MulticenterSgroup sg = (MulticenterSgroup) super.cloneSgroup(m, oldAtoms, newAtoms);
        sg.centralAtom = map(centralAtom, oldAtoms, newAtoms);
        return sg;
    }
}
