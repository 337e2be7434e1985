package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/** Tests a given structure for characteristic groups and iterates through the results. */
public class GroupSearch {
    private Molecule            molecule;
    private SubstructureSearch  searcher;
    int                           index = -1;
    private boolean                  filterByAtomCount;

    GroupSearch(Molecule molecule)
    {
        this.molecule = molecule;
        searcher = new SubstructureSearch();
        searcher.setTarget(molecule);
        // a target made of a single element only matches queries of equal size
        filterByAtomCount = isHomoatomic(molecule);
    }

    /** Tries to find the next matching group.
     * @return false if no further group can be matched in the structure. */
    boolean nextMatch()
    {
        return searchNext();
    }

    /**
     * Locates the next "match", i.e. the next group and the match in it.
     *
     * @return false if there are no more matches to find.
     */
    private boolean searchNext()
    {
        // If current index == -1, that means that the first group hasn't been matched yet.
        // This means that we have to apply query options to the first group, and then just match it.
        if (index == -1) {
            applyQueryOptions(GroupDictionary.structures[++index]);
            if (matchCurrent()) {
                return true;
            }
        }
        // Otherwise look for a further match of the current group.
        else if (searcher.findNext()) {
            return true;
        }
        // if nothing has been matched, start from next index
        do {
            // if index reached the size of the dictionary, then return false.
            if (++index == GroupDictionary.structures.length) {
                return false;
            }
            // if still have groups to search, then apply query options on search
            applyQueryOptions(GroupDictionary.structures[index]);
        } while (!matchCurrent());
        // if the group has been matched, then return true
        return true;
    }

    /** Sets the search options on the underlying SubstructureSearch instance according to the
     * given structure entry. */
    void applyQueryOptions(GroupDictionary.Structure structure)
    {
        searcher.setIgnoreCharge(structure.ignoreCharge);
        searcher.setIgnoreQueryProperties(structure.ignoreQueryProperties);
        searcher.setQuery(structure.query);
    }

    /** Searches for the first match of the current query structure.
     * @return false if there was no match */
    boolean matchCurrent()
    {
        if (filterByAtomCount && GroupDictionary.structures[index].query.getAtomCount() != molecule.getAtomCount()) {
            return false;
        }
        return searcher.findFirst();
    }

    /** Returns the structure of the group matched with index {@link #index}.
     * @see GroupDictionary#structures */
    GroupDictionary.Structure currentStructure()
    {
        return GroupDictionary.structures[index];
    }

    /** Returns the matched target atom indices, parallel to the query atoms. */
    int[] getMatchedAtoms()
    {
        return searcher.getResult();
    }

    /** Returns the index of the atom outside the match that the first matched atom is bonded to,
     * -1 if there is none, or -2 if there are several. */
    int getLinkAtomIndex()
    {
        // Groups flagged so link at their first matched atom
        if (currentStructure().linkAtFirstAtom) return getFirstAtomIndex();
        int link = -1;
        int[] matches = searcher.getResult();
        MolAtom firstAtom = molecule.getAtom(matches[0]);
        for (int i = firstAtom.getBondCount(); --i >= 0; ) {
            MolAtom ligand = ((MolAtom) firstAtom.getLigand(i));
            int ligandIndex = molecule.indexOf(ligand);
            int queryIndex = Util.indexOfInt(ligandIndex, matches);
            // A neighbour matched by query atom 1 with atomic number 112 is the link
            if (queryIndex == 1 && currentStructure().query.getAtom(queryIndex).getAtno() == MolAtom.ANY) {
                return ligandIndex;
            }
            // A neighbour outside the match
            if (queryIndex == -1) {
                if (link == -1) {
                    link = ligandIndex;
                } else {
                    // More than one neighbour outside the match.
                    return -2;
                }
            }
        }
        return link;
    }

    /** Returns the index of the first matched atom. */
    int getFirstAtomIndex()
    {
        return searcher.getResult()[0];
    }
    /** Returns the query molecule of the current group. */
    Molecule currentQueryMolecule()
    {
        return GroupDictionary.structures[index].query;
    }

    /** Returns true if all atoms in the given molecule have the same atomic number. */
    boolean isHomoatomic(Molecule mol)
    {
        int atno = mol.getAtom(0).getAtno();
        for (int i = mol.getAtomCount(); --i >= 1; ) {
            if (mol.getAtom(i).getAtno() != atno) return false;
        }
        return true;
    }
}
