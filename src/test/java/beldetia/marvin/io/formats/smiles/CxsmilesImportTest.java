/*
 * Tests the CXSMILES reader on atom lists with any-bonds, label blocks, two-digit ring closures,
 * multicenter atoms, coordinate bonds, R-group labels and feature blocks after fragment groups.
 * One test also pulls the structure strings out of the naming code's Java sources with a regular
 * expression and checks that each of them parses. read parses into a fresh Molecule on every call.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.Sgroup;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CxsmilesImportTest {
    /**
     * This is a relative path, so the dictionary test must run with the project root as the
     * working directory.
     */
    static final String NAMING = "src/main/java/beldetia/marvin/io/formats/name/nameexport/";
    /**
     * Two methyl-cyclopentadienyl fragments, each bound through a multicenter atom. The m: block
     * gives atoms 0 and 2 the five ring atoms they stand for, and the COORDINATE block makes bonds
     * 0 and 1 coordinate bonds.
     */
    static final String FERROCENE = "*[#23,#24,#26,#27,#28,#44,#76]*.[#6]-c1cccc1.[#6]-c1cccc1 "
            + "|m:0:4.5.6.7.8,2:10.11.12.13.14,COORDINATE:0.0,1.1|";

    static Molecule read(String s) throws IOException {
        Molecule m = new Molecule();
        new CxsmilesImport().readMol(s, m);
        return m;
    }

    /**
     * The SMILES arguments of the given constructor calls in a source file: the last of the
     * string arguments, their pieces joined.
     */
    static List<String> smilesIn(String file, String call) throws IOException {
        // Reads the whole source file with the platform default charset.
        String src = new String(Files.readAllBytes(Paths.get(NAMING + file)));
        // Matches one or more double-quoted literals, each optionally followed by "+", so a string
        // split over several lines, such as "CC" + "O", is taken as a whole.
        String lit = "(?:\"[^\"]*\"\\s*\\+?\\s*)+";
        // Matches the call name followed by one or two argument groups, and group 2 is set only
        // when a second string argument follows a comma. The call name goes into the pattern
        // unescaped.
        Matcher m = Pattern.compile(call + "\\(\\s*(" + lit + ")(?:,\\s*(" + lit + "))?").matcher(src);
        List<String> all = new ArrayList<>();
        while (m.find()) {
            // The last string argument is the SMILES: for Structure("x", "CCO") group 2 gives
            // "CCO", and with a single argument group 1 is used.
            String args = m.group(2) != null ? m.group(2) : m.group(1);
            // First the quote-plus-quote seams are removed, turning "CC" + "O" into "CCO", and
            // then the outer quotes are stripped.
            all.add(args.replaceAll("\"\\s*\\+\\s*\"", "").replaceAll("^\"|\"\\s*$", ""));
        }
        return all;
    }

    @Test
    void labelsListsAnyBondsAndTwoDigitClosures() throws IOException {
        Molecule m = read("[S,Se,Te,P,As,Sb]1~c2ccccc2Oc3ccccc13 |$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|");
        // The bracketed list becomes one list atom that keeps the atomic numbers in written order,
        // and the ~ bond is read as single.
        assertEquals(MolAtom.LIST, m.getAtom(0).getAtno());
        assertArrayEquals(new int[] {16, 34, 52, 15, 33, 51}, m.getAtom(0).getList());
        assertEquals(MolBond.SINGLE, m.getBond(0).getType());
        assertEquals("10", m.getAtom(0).getAliasstr());
        assertEquals("4a", m.getAtom(6).getAliasstr());
        assertEquals("9a", m.getAtom(13).getAliasstr());

        // The label 2a^1 is kept as written, caret included.
        m = read("c1cc2c3c1cccc3cc4ccccc24 |$2;1;10b;2a^1;2a;3;4;5;5a;6;6a;7;8;9;10;10a$|");
        assertEquals("2a^1", m.getAtom(3).getAliasstr());
        // %10 is a two-digit closure, so C%10CC%10 is a three-membered ring with three bonds. The
        // empty third label leaves atom 2 without an alias.
        m = read("C%10CC%10 |$1;2;$|");
        assertEquals(3, m.getBondCount());
        assertEquals("2", m.getAtom(1).getAliasstr());
        assertNull(m.getAtom(2).getAliasstr());
    }

    @Test
    void multicenterAndCoordinateBonds() throws IOException {
        Molecule m = read(FERROCENE);
        // Fifteen atoms: the list atom, the two multicenter atoms, and twice a methyl carbon plus
        // five ring atoms.
        assertEquals(15, m.getAtomCount());
        assertEquals(MolAtom.MULTICENTER, m.getAtom(0).getAtno());
        assertEquals(MolAtom.LIST, m.getAtom(1).getAtno());
        assertEquals(MolAtom.MULTICENTER, m.getAtom(2).getAtno());
        assertEquals(2, m.getSgroupCount());
        for (int i = 0; i < 2; i++) {
            Sgroup sg = m.getSgroup(i);
            assertEquals(Sgroup.ST_MULTICENTER, sg.getType());
            assertEquals(5, sg.getAtomCount());
            // Each multicenter group starts with the first atom of its ring: atom 4 for the first
            // ring and atom 10 for the second, which is 4 + 6 × i.
            assertSame(m.getAtom(4 + 6 * i), sg.getAtom(0));
        }
        assertEquals(MolBond.COORDINATE, m.getBond(0).getType());
        assertEquals(MolBond.COORDINATE, m.getBond(1).getType());
        assertSame(m.getAtom(0), m.getBond(0).getAtom1());
        assertSame(m.getAtom(1), m.getBond(1).getAtom1());
        // Bond 3 joins the first two atoms of the first ring.
        assertEquals(MolBond.AROMATIC, m.getBond(3).getType());
    }

    @Test
    void everyDictionaryAndSpecialPartStringReads() throws IOException {
        // 85 is the number of Structure constructions in Dictionary.java, so this count must
        // change whenever an entry is added or removed there.
        List<String> dictionary = smilesIn("Dictionary.java", "new Structure");
        assertEquals(85, dictionary.size());
        for (String s : dictionary) {
            Molecule m = read(s);
            assertTrue(m.getAtomCount() > 0, s);
            // A string that carries a label block must leave atom 0 with an alias.
            if (s.contains("|$")) {
                assertTrue(m.getAtom(0).getAliasstr() != null, s);
            }
        }
        List<String> special = smilesIn("SpecialPart.java", "super");
        // The test expects SpecialPart to pass exactly the FERROCENE string to its super
        // constructor.
        assertEquals(List.of(FERROCENE), special);
    }

    @Test
    void rGroupLabelOnAnAtomOtherThanAny() throws IOException {
        // _R1 turns the any atom into R-group 1, while _R2 on the nitrogen leaves it a nitrogen.
        Molecule m = read("C*N |$;_R1;_R2$|");
        assertEquals(MolAtom.RGROUP, m.getAtom(1).getAtno());
        assertEquals(1, m.getAtom(1).getRgroup());
        assertEquals(7, m.getAtom(2).getAtno());
    }

    @Test
    void featuresAfterFragmentGroupsOutsideAReaction() throws IOException {
        // f:0.1 groups atoms 0 and 1 into one fragment, and the ^1:2 block after it must still be
        // applied, giving atom 2 a RAD1 radical.
        assertEquals(MolAtom.RAD1, read("CC.O |f:0.1,^1:2|").getAtom(2).getRadical());
    }
}
