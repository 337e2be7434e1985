package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

/** A match of a characteristic group's query structure. */
class GroupMatch {
    GroupDictionary.Structure structure;
    int[]                        atomIndices;    // matched atom indices, parallel to the query atoms
    ArrayList                      extras;

    GroupMatch(GroupDictionary.Structure structure, int[] atoms, ArrayList extras)
    {
        this.structure = structure;
        this.atomIndices = atoms;
        this.extras = extras;
    }

    /** Copies the alias labels of the query structure to the matched atoms in the given Acyclic instance and to their originals. */
    void applyLabels(Acyclic acyclic, CharacteristicGroup cg)
    {
        Molecule mol = acyclic.molecule;
        Molecule qmol = structure.query;
        boolean nullify = structure.name != null && structure.name.endsWith("urea") && countExternalNeighbours(acyclic) == 1;
        int ne = atomIndices.length;
        for (; --ne >= 0; ) {
            MolAtom aatom = mol.getAtom(atomIndices[ne]);
            MolAtom qatom = qmol.getAtom(ne);
            MolAtom oatom = acyclic.toOriginal(aatom);
            String label = nullify ? "" : qatom.getAliasstr();
            if (label == null) {
                aatom.clearExtraLabel();
                oatom.clearExtraLabel();
            } else {
                aatom.setExtraLabel(label);
                oatom.setExtraLabel(label);
            }
        }
    }

    /** Returns the number of ligands connected to the matched atoms that are not themselves matched. */
    private int countExternalNeighbours(Acyclic acyclic)
    {
        Molecule graph = acyclic.molecule;
        int n = 0;
        for (int ne = atomIndices.length; --ne >= 0; ) {
            MolAtom matom = acyclic.toOriginal(graph.getAtom(atomIndices[ne]));
            for (int i = matom.getEdgeCount(); --i >= 0; ) {
                MolAtom latom = (MolAtom) matom.getLigand(i);
                MolAtom local = SubmoleculeBuilder.localAtom(latom, graph);
                if (local == null) local = latom;
                if (Util.indexOfInt(graph.indexOf(local), atomIndices) == -1) n++;
            }
        }
        return n;
    }

    /** Maps the original atoms of the match to the given part in the registry. */
    void registerParts(Molecule mol, HashMap registry, Part part)
    {
        Molecule qmol = structure.query;
        int ne = atomIndices.length;
        for (; --ne >= 0; ) {
            // query atoms with atomic number 112 are not registered
            if (qmol.getAtom(ne).getAtno() == MolAtom.ANY) continue;
            registry.put(SubmoleculeBuilder.originalAtom(mol.getAtom(atomIndices[ne])), part);
        }
    }

    /** Puts all non-null atoms in the given array as keys pointing to the given Part in the part's atom map. */
    static void registerAtoms(MolAtom[] atoms, Part part)
    {
        if (atoms == null || part.atomParts == null) return;
        for (int ne = atoms.length; --ne >= 0; ) {
            MolAtom matom = atoms[ne];
            if (matom == null) continue;
            part.atomParts.put(matom, part);
        }
    }

    /** Returns the original atoms of the match, with null for query atoms of atomic number 112. */
    MolAtom[] mapAtoms(Acyclic acyclic)
    {
        Molecule mol = acyclic.molecule;
        Molecule qmol = structure.query;
        MolAtom[] result = new MolAtom[atomIndices.length];
        for (int ne = atomIndices.length; --ne >= 0; ) {
            if (qmol.getAtom(ne).getAtno() == MolAtom.ANY) continue;
            result[ne] = SubmoleculeBuilder.originalAtom(mol.getAtom(atomIndices[ne]));
        }
        return result;
    }
}
