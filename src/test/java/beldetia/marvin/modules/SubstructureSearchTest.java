/*
 * Tests substructure matching: setQuery and setTarget load molecules, findFirst and findNext step
 * through the mappings, and getResult gives, for each query atom, the index of the target atom it
 * maps to. Options such as ignored bond or atom type and excluded atoms are set on the same object
 * and apply to the next findFirst. A negative entry marks a query atom with no target atom: -1 for
 * an excluded atom, other negative values for matched query hydrogens.
 */
package beldetia.marvin.modules;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SubstructureSearchTest {

    static Molecule smiles(String s) throws IOException {
        Molecule m = new Molecule();
        new SmilesImport().readMol(s, m);
        return m;
    }

    static SubstructureSearch search(String query, String target) throws IOException {
        SubstructureSearch ss = new SubstructureSearch();
        ss.setQuery(smiles(query));
        ss.setTarget(smiles(target));
        return ss;
    }

    /** All matches through findFirst/findNext, as strings of the mappings. */
    static List<String> matches(SubstructureSearch ss) {
        List<String> all = new ArrayList<>();
        for (boolean ok = ss.findFirst(); ok; ok = ss.findNext()) {
            all.add(Arrays.toString(ss.getResult()));
        }
        return all;
    }

    @Test
    void benzeneMapsOntoTheXyleneRingInEveryWay() throws IOException {
        SubstructureSearch ss = search("c1ccccc1", "Cc1ccc(C)cc1");
        List<String> all = matches(ss);
        // Twelve mappings: six rotations times two directions around the ring.
        assertEquals(12, all.size());
        assertEquals(12, new HashSet<>(all).size());
        // Target atoms 0 and 5 are the methyl groups, and the rest are ring atoms.
        Set<Integer> ring = Set.of(1, 2, 3, 4, 6, 7);
        for (boolean ok = ss.findFirst(); ok; ok = ss.findNext()) {
            Set<Integer> image = new HashSet<>();
            for (int t : ss.getResult()) {
                image.add(t);
            }
            assertEquals(ring, image);
        }
    }

    @Test
    void ignoredBondAndAtomTypesWidenTheMatches() throws IOException {
        SubstructureSearch ss = search("C=C", "CCC");
        assertEquals(0, matches(ss).size());
        ss.setIgnoreBondType(true);
        // With bond type ignored, C=C maps onto each of the two C–C bonds in both directions,
        // giving 4 mappings.
        assertEquals(4, matches(ss).size());

        ss = search("NC", "CC");
        assertEquals(0, matches(ss).size());
        ss.setIgnoreAtomType(true);
        // With atom type ignored, N–C maps onto the single C–C bond both ways, giving 2 mappings.
        assertEquals(2, matches(ss).size());
    }

    @Test
    void atomListMatchesItsElementsOnly() throws IOException {
        // The list atom maps only to N (index 1) and O (index 2), never to C.
        assertEquals(List.of("[1]", "[2]"), matches(search("[#7,#8]", "CNO")));
        // Only the O at index 2 can take the list atom, and its carbon neighbour at index 1 takes
        // the C.
        assertEquals(List.of("[2, 1]"), matches(search("[#7,#8]C", "CCO")));
    }

    @Test
    void searchCollectsTheMatchesOfAnAnyAtomQuery() throws IOException {
        SubstructureSearch ss = search("*C", "CCO");
        // search collects every match at once. For * followed by C in CCO the pairs are (1,0),
        // (0,1) and (2,1), giving 3.
        assertTrue(ss.search());
        assertEquals(3, ss.getResultCount());
    }

    @Test
    void excludedTargetAtomsAreNotMatched() throws IOException {
        SubstructureSearch ss = search("C=O", "O=CCC=O");
        // Each carbonyl group gives one mapping, listed with C first as in the query.
        assertEquals(List.of("[1, 0]", "[3, 4]"), matches(ss));
        // Exclusions add up on the object: excluding atom 0 removes the first carbonyl, and
        // excluding atom 4 as well leaves no match.
        ss.excludeTargetAtom(0);
        assertEquals(List.of("[3, 4]"), matches(ss));
        ss.excludeTargetAtom(4);
        assertEquals(0, matches(ss).size());
    }

    @Test
    void excludedQueryAtomsAreLeftUnmapped() throws IOException {
        SubstructureSearch ss = search("C=CO", "C=CC");
        ss.excludeQueryAtom(2);
        // The excluded O stays -1 while C=C maps onto target atoms 0 and 1 in both orders.
        assertEquals(List.of("[0, 1, -1]", "[1, 0, -1]"), matches(ss));
        ss = search("OCC", "OCC");
        assertEquals(List.of("[0, 1, 2]"), matches(ss));
        ss.excludeQueryAtom(0);
        // Without the exclusion, O can only map to O, so there is a single mapping. With O
        // excluded, C–C maps onto target atoms 1 and 2 in both orders.
        assertEquals(List.of("[-1, 2, 1]", "[-1, 1, 2]"), matches(ss));
        ss = search("[H]C", "O=C=O");
        ss.excludeQueryAtom(1);
        // With the carbon excluded, the lone query hydrogen finds no match in O=C=O.
        assertEquals(0, matches(ss).size());
    }

    @Test
    void hydrogenAndSeveralFragmentsInTheQuery() throws IOException {
        // A bracketed H in the query matches against the target's implicit hydrogens, and its
        // entry in the result is negative.
        assertEquals(List.of("[-3, 1, 2]"), matches(search("[H]C=O", "CC=O")));
        assertEquals(List.of("[-2, 0, 1]"), matches(search("[H]C=O", "C=O")));
        assertEquals(0, matches(search("[H][H]", "CC")).size());
        // In this two-fragment query the ring maps 12 ways and the separate C can only take
        // toluene's methyl, giving 12 × 1 = 12. Benzene has no spare carbon, so it gives no match.
        assertEquals(12, matches(search("c1ccccc1.C", "Cc1ccccc1")).size());
        assertEquals(0, matches(search("c1ccccc1.C", "c1ccccc1")).size());
        SubstructureSearch ss = search("C.C", "CC");
        assertTrue(ss.findFirst());
        // The two disconnected query atoms map to different target atoms, and the first result
        // takes them in index order.
        assertArrayEquals(new int[] {0, 1}, ss.getResult());
    }

    @Test
    void aLaterTargetMayHaveMoreAtomsAndHydrogens() throws IOException {
        SubstructureSearch ss = search("[H]C", "CC");
        ss.setIgnoreAtomType(true);
        matches(ss);
        // A reused search given a larger target must give the same matches as a fresh one, so
        // nothing from the first target may carry over.
        ss.setTarget(smiles("CCC"));
        SubstructureSearch fresh = search("[H]C", "CCC");
        fresh.setIgnoreAtomType(true);
        assertEquals(matches(fresh), matches(ss));
    }
}
