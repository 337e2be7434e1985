/*
 * Matches the dictionary's query structures against an aromatized copy of a molecule and turns
 * each match into a named part. findParts walks the dictionary in order and lets matchStructure
 * claim whole SSSR rings through a shared covered array, so each ring goes to at most one part. It
 * then wraps every unclaimed ring as a plain monocycle and sorts all parts by dictionary order.
 * findNamedPart instead looks for one entry whose query is exactly as large as the whole molecule
 * and names the molecule directly. Both paths turn every match of a query into a locant mapping
 * and pass the result to createPart.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Identifies Structures in Molecule that are recognised by the Dictionary.
 */
abstract class Search {

    /**
     * Shared by all calls; the order of its structures array decides which entries are tried
     * first, so in findParts earlier entries claim rings before later ones.
     */
    private static Dictionary dictionary = new Dictionary();

    private static final boolean debugEnabled = false;

    public static SimplePart[] findParts(Molecule molecule, int[] centers) {
        ArrayList parts = new ArrayList();
        // Matching runs on an aromatized clone so the caller's molecule is left unchanged, while
        // parts are built from the original; match indices are later used on molecule, so the code
        // relies on the clone keeping the original atom order.
        Molecule aromatized = molecule.cloneMolecule();
        aromatized.aromatize();

        SubstructureSearch search = new SubstructureSearch();
        search.setTarget(aromatized);
        int[][] rings = aromatized.getSSSR();
        // covered[i] becomes true once SSSR ring i belongs to a part, and the loop below stops
        // early as soon as every ring is covered.
        boolean[] covered = new boolean[rings.length];

        for (int i = 0; i < dictionary.structures.length; i++) {
            if (Util.allTrue(covered)) {
                break;
            }
            Dictionary.Structure structure = dictionary.structures[i];
            SimplePart part = matchStructure(structure, search, molecule, rings, covered);
            if (part != null) {
                parts.add(part);
            }
        }

        // Any ring no dictionary entry claimed becomes a monocycle of its own, whose saturation
        // analysis is overridden to do nothing.
        for (int i = covered.length; --i >= 0;) {
            if (!covered[i]) {
                SubmoleculeBuilder builder = new SubmoleculeBuilder(molecule);
                builder.addRing(rings[i]);                
                SimplePart part = new Monocycle(builder.getSubmolecule(), builder.sourceIndices.toArray()) {
                    void analyseSaturation() {
                    }
                };
                parts.add(part);
            }
        }
        // Sorting by Dictionary.dictionaryOrder on each part's originalMolecule returns the parts
        // in dictionary order rather than in the order they were found.
        Collections.sort(parts, new java.util.Comparator() {
            public int compare(Object o1, Object o2) {
                SimplePart p1 = (SimplePart)o1;
                SimplePart p2 = (SimplePart)o2;
                return Dictionary.dictionaryOrder(p1.originalMolecule, p2.originalMolecule);
            }
        });

        return (SimplePart[])parts.toArray(new SimplePart[parts.size()]);
    }

    /**
     * @param search search algorithm object. Should be reset out of this method.
     * @param structure dictionary entry
     * @param molecule target molecule
     * @param rings precalculated SSSR
     * @param covered stores which rings have been included into parts so far
     */
    private static SimplePart matchStructure(Dictionary.Structure structure, SubstructureSearch search,
        Molecule molecule,
        int[][] rings, boolean[] covered) {

        Molecule query = structure.query;
        search.setQuery(query);

        // For entries marked aromatic, bond types are ignored during matching.
        search.setIgnoreBondType(structure.aromatic);

        if (!search.findFirst()) {
            return null;
        }

        // Only the first match is classified; if classification rejects it, the later matches of
        // this entry are never examined.
        String name = structure.classify(molecule, search.getResult());
        if (name == null) { // classification rejected the substructure
            return null;
        }

        ArrayList results = new ArrayList(); // array of int[]
        Molecule submolecule = null;
        int[] mainResult = null;
        do {
            int[] result = search.getResult();
            int[] resultRingMap = mapRings(rings, query, result);

            // in order to build a part for this substructure:
            // * the unmatched rings (if any) should be complete, and
            // * the current result mapping should be a submapping of the main mapping
            if (mainResult == null) {
                // The first match whose query rings all map to target rings not yet covered
                // becomes the main match. For example, if a query ring maps to -1 or to a ring an
                // earlier entry claimed, that match is skipped and continue moves on to findNext.
                boolean validResult = true;
                for (int i = resultRingMap.length; --i >= 0;) {
                    if (resultRingMap[i] < 0 || covered[resultRingMap[i]]) {
                        validResult = false;
                        break;
                    }
                }
                if (!validResult) {
                    continue;
                }
                mainResult = resultRingMap;

                // build part
                SubmoleculeBuilder builder = new SubmoleculeBuilder(molecule);
                // Marking the rings covered here, while still inside the loop, means later
                // dictionary entries can no longer claim them, so no ring ends up in two parts.
                for (int i = resultRingMap.length; --i >= 0;) {
                    covered[resultRingMap[i]] = true;
                    builder.addRing(rings[resultRingMap[i]]);
                }
                submolecule = builder.getSubmolecule();
            } else {
                // Later matches are kept only when Util.containsAll accepts their ring map against
                // the main one; each kept match becomes an extra locant numbering of the same
                // part.
                if (!Util.containsAll(resultRingMap, mainResult)) {
                    continue;
                }
            }

            results.add(result);
        } while (search.findNext());

        // Empty only when every match was skipped, in which case no rings were claimed.
        if (results.isEmpty()) {
            return null;
        }

        // Each kept match becomes one numbering: the locant parsed from each query atom's alias
        // string is stored at the position its target atom holds in the main match, so all
        // numberings share the main match's atom order. Slot 0 of each pair stays null.
        int[] mainResultAtomMap = (int[])results.get(0);
        int[][][] locants = new int[results.size()][2][];

        for (int j = results.size(); --j >= 0;) {
            int[] result = (int[])results.get(j);
            int[] mapping = new int[query.getAtomCount()];
            for (int i = query.getAtomCount(); --i >= 0;) {
                mapping[Util.indexOfInt(result[i], mainResultAtomMap)] = Util.parseLocant(query.getAtom(i).getAliasstr());
            }
            locants[j][1] = mapping;
        }

        return createPart(submolecule, mainResultAtomMap, name, query, locants);
    }

    /**
     * Each query SSSR ring is translated to target indices through result, and the target rings
     * are scanned from last to first for one Util.containsAll accepts. When none is accepted, the
     * loop leaves j at -1, which callers treat as an unmatched ring.
     */
    private static int[] mapRings(int[][] rings, Molecule query, int[] result) {
        int[][] queryRings = query.getSSSR();
        int[] resultRingMap = new int[queryRings.length];
        for (int i = queryRings.length; --i >= 0;) {
            int[] mapped = Util.remapIndices(result, queryRings[i]);
            int j = rings.length - 1;
            for (; j >= 0; j--) {
                if (Util.containsAll(mapped, rings[j])) {
                    break;
                }
            }
            resultRingMap[i] = j;
        }
        return resultRingMap;
    }

    /**
     * Identifies a part of the compound as a ring system or structure
     * listed in the data dictionary.
     */
    static SimplePart findNamedPart(Molecule molecule, int[] centers) {
        Molecule aromatized = molecule.cloneMolecule();
        aromatized.aromatize();

        SubstructureSearch search = new SubstructureSearch();
        search.setTarget(aromatized);

        for (int i = 0; i < dictionary.structures.length; i++) {
            Dictionary.Structure structure = dictionary.structures[i];
            Molecule query = structure.query;
            // Only entries with exactly as many atoms and bonds as the molecule are tried, so any
            // hit spans the whole molecule.
            if (query.getNodeCount() != molecule.getNodeCount() ||
                    query.getEdgeCount() != molecule.getEdgeCount()) {
                continue;
            }

            search.setQuery(query);
            search.setIgnoreBondType(structure.aromatic);
            if (!search.findFirst()) {
                continue;
            }
            if (structure.variable && SaturationAnalyser.getBondClass(molecule) == 1) {
                continue;
            }
            {
                String name = structure.classify(molecule, search.getResult());
                if (name == null) { // classification rejected the substructure
                    continue;
                }

                ArrayList results = new ArrayList(); // array of int[]
                do {
                    int[] result = search.getResult();
                    results.add(result);
                } while (search.findNext());

                int[][][] locants = new int[results.size()][2][];

                for (int j = results.size(); --j >= 0;) {
                    int[] result = (int[])results.get(j);
                    // Because the match covers the whole molecule, locants are indexed directly by
                    // target atom index here, not by position in a main match as in
                    // matchStructure.
                    int[] mapping = new int[molecule.getAtomCount()];
                    for (int i2 = query.getAtomCount(); --i2 >= 0;) {
                        mapping[result[i2]] = Util.parseLocant(query.getAtom(i2).getAliasstr());
                    }
                    locants[j][1] = mapping;
                }

                return createPart(molecule, centers, name, query, locants);
            }
        }
        return null;
    }

    /**
     * Only the name "benzene" gets the Benzene subclass, which ignores query and locants; every
     * other name becomes a generic Part.
     */
    private static SimplePart createPart(Molecule molecule, int[] centers, String name, Molecule query, int[][][] locants) {
        if (name.equals("benzene")) {
            return new Benzene(molecule, centers, name, query, locants);
        }

        return new Part(molecule, centers, name, query, locants);
    }

    /**
     * Fixed-name monocycle with no saturation analysis and a single empty numbering; it needs
     * locants only when its modifiers count more than one attached part.
     */
    private static class Benzene extends Monocycle {

        private final String name;

        private Benzene(Molecule molecule, int[] centers, String name, Molecule query,
            int[][][] locants) {
            super(molecule, centers);
            this.name = name;
        }
        
        void analyseSaturation() {
        }

        int[][][] getLocants() {
            return new int[][][]{{null, null}};
        }

        String buildName(int[] numbering, int[] locants, boolean elide, boolean names) {
            return name;
        }

        boolean isRingSystem() {
            return true;
        }

        boolean isNameFixed() {
            return true;
        }

        boolean isStandardized() {
            return true;
        }

        boolean needsLocants() {
            return modifiers.countAllParts() > 1;
        }
    }

    /**
     * Generic dictionary part that returns its stored locant alternatives both as locants and as
     * numbering, so getNumbering skips the resolution SimplePart would run.
     */
    private static final class Part extends SimplePart {

        private final String name;
        private final Molecule structure;
        private final int[][][] locants;

        private Part(final Molecule molecule, final int[] centers, final String name,
            final Molecule structure, final int[][][] locants) {
            super(molecule, centers);
            this.name = name;
            this.structure = structure;
            this.locants = locants;
            // The SimplePart constructor already called analyseSaturation before structure was
            // assigned; the null check turned that call into a no-op, so the real analysis happens
            // here.
            analyseSaturation();
        }

        void analyseSaturation() {
            // A query of single bonds only (morpholine) matches only single bonds and names the
            // saturated ring itself, so it takes no hydro prefixes.
            if (structure != null && !SaturationAnalyser.isAllSingle(structure)) {
                super.analyseSaturation();
            }
        }

        int[][][] getLocants() {
            return locants;
        }

        int[][][] getNumbering() {
            return getLocants();
        }

        String buildName(int[] numbering, int[] locants, boolean elide, boolean names) {
            return name;
        }

        boolean isRingSystem() {
            return true;
        }

        boolean allowsElision() {
            // Elision is allowed only when the query's first bond has type 1; this relies on the
            // query having at least one bond.
            return structure.getBond(0).getType() == MolBond.SINGLE;
        }

        boolean isStandardized() {
            return true;
        }

        boolean isTerminal() {
            return true;
        }
    }
}
