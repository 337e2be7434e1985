/*
 * Keeps a duplicate-free list of atoms in insertion order, with a fixed type code and a parent
 * molecule. cloneSgroup copies the group for a copied molecule by mapping each atom through
 * parallel old and new atom arrays, and subclasses such as the multicenter group map their own
 * atom references with the same helper.
 */
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * A group of atoms of a molecule with a meaning of its own.
 */
public abstract class Sgroup implements Cloneable {
    public static final int ST_SUPERATOM = 3;
    public static final int ST_MULTICENTER = 14;

    protected Molecule parent;
    protected ArrayList atoms = new ArrayList();
    private final int type;

    protected Sgroup(Molecule parent, int type) {
        this.parent = parent;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void add(MolAtom atom) {
        // Membership is tested with equals, so adding an atom twice keeps one entry.
        if (!atoms.contains(atom)) {
            atoms.add(atom);
        }
    }

    public void remove(MolAtom atom) {
        atoms.remove(atom);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return (MolAtom) atoms.get(i);
    }

    /**
     * Returns a copy for a copied molecule, its atoms mapped to the new ones.
     */
    public Sgroup cloneSgroup(Molecule m, MolAtom[] oldAtoms, MolAtom[] newAtoms) {
        try {
            // The field copy shares the atom list with the original, so a fresh list is built for
            // the mapped atoms.
            Sgroup sg = (Sgroup) super.clone();
            sg.parent = m;
            sg.atoms = new ArrayList();
            for (int i = 0; i < atoms.size(); i++) {
                sg.atoms.add(map(atoms.get(i), oldAtoms, newAtoms));
            }
            return sg;
        } catch (CloneNotSupportedException e) {
            // Not expected, as the class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }

    /**
     * Matches by identity: an atom found at oldAtoms[i] becomes newAtoms[i], and one not found is
     * returned unchanged. newAtoms must be at least as long as oldAtoms and in matching order.
     */
    protected static MolAtom map(Object atom, MolAtom[] oldAtoms, MolAtom[] newAtoms) {
        for (int i = 0; i < oldAtoms.length; i++) {
            if (oldAtoms[i] == atom) {
                return newAtoms[i];
            }
        }
        return (MolAtom) atom;
    }
}
