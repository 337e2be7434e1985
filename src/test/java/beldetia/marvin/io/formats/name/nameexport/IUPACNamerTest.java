package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IUPACNamerTest {

    static String name(String smiles, int timeout) throws IUPACNamer.Error {
        return IUPACNamerThread.generateName(Util.moleculeFromSmiles(smiles), timeout, true);
    }

    static void assertNames(String[][] cases) throws IUPACNamer.Error {
        StringBuilder wrong = new StringBuilder();
        for (String[] c : cases) {
            String got = name(c[0], 0);
            if (!c[1].equals(got)) {
                wrong.append(c[0]).append(": ").append(got).append(" (expected ").append(c[1]).append(")\n");
            }
        }
        assertEquals("", wrong.toString());
    }

    @Test
    void namesBehindTheLicenceCheck() throws IUPACNamer.Error {
        String[][] cases = {
            {"CCCCCC", "hexane"},
            {"CC(C)CCC", "2-methylpentane"},
            {"C1CCCCC1", "cyclohexane"},
            {"c1ccccc1", "benzene"},
            {"c1ccc2ccccc2c1", "naphthalene"},
            {"c1ccncc1", "pyridine"},
            {"C1CCC2(CC1)CCCC2", "spiro[4.5]decane"},
            {"C1CC2CCC1C2", "bicyclo[2.2.1]heptane"},
            {"CCO", "ethanol"},
            {"CC(=O)O", "acetic acid"},
            {"CC(C)=O", "propan-2-one"},
            {"CCN", "ethanamine"},
            {"CCCl", "chloroethane"},
            {"CCOCC", "ethoxyethane"},
            {"OC(=O)c1ccccc1", "benzoic acid"},
            {"CCOC(C)=O", "ethyl acetate"},
            {"NC(Cc1ccccc1)C(=O)O", "2-amino-3-phenylpropanoic acid"},
        };
        assertNames(cases);
    }

    @Test
    void rulesTheNamesRestOn() throws IUPACNamer.Error {
        String[][] cases = {
            // a principal carbon group keeps its carbon in the chain; others are cited as prefixes
            {"N#CCC(=O)O", "2-cyanoacetic acid"},
            {"O=CCCC(=O)O", "4-oxobutanoic acid"},
            // a suffix not at a chain end takes its locant
            {"CCCC(C)=O", "pentan-2-one"},
            {"CC(C)S(=O)(=O)O", "propane-2-sulfonic acid"},
            // ring names: dictionary, Hantzsch-Widman, saturated dictionary rings
            {"Oc1ccncc1", "pyridin-4-ol"},
            {"c1cc[nH]c1", "1H-pyrrole"},
            {"C1CNCCO1", "morpholine"},
            // rings are senior to chains, and ethers on rings are prefixes
            {"CC(C)c1ccccc1", "(propan-2-yl)benzene"},
            {"CCOc1ccccc1", "ethoxybenzene"},
            {"C1CCC(CC1)Oc1ccccc1", "(cyclohexyloxy)benzene"},
            // charge pairs, amines, one-atom parents, one-carbon chains on rings
            {"[O-][N+](=O)c1ccccc1", "nitrobenzene"},
            {"CCN(CC)CC", "N,N-diethylethanamine"},
            {"CCN(C)CCO", "2-[ethyl(methyl)amino]ethan-1-ol"},
            {"C[Si](C)(C)C", "tetramethylsilane"},
            {"OCc1ccccc1", "phenylmethanol"},
            {"O=C(c1ccccc1)c1ccccc1", "diphenylmethanone"},
            {"Cc1ccccc1Cc1ccccc1", "1-benzyl-2-methylbenzene"},
            // acyl prefixes: a ketone carbon cited with its chain
            {"CC(=O)c1ccccc1C(=O)O", "2-acetylbenzoic acid"},
            {"O=C(O)c1ccccc1OC(C)=O", "2-(acetyloxy)benzoic acid"},
            {"CC(=O)Nc1ccccc1C(=O)O", "2-acetamidobenzoic acid"},
            {"O=CN(C)c1ccccc1C(=O)O", "2-(N-methylformamido)benzoic acid"},
            {"CS(C)=O", "(methanesulfinyl)methane"},
            {"C[N+](C)(C)C", "tetramethylazanium"},
            // a nitrogen between rings is cited on the senior ring; hydro prefixes join their neighbours
            {"c1ccccc1Nc1ccccc1", "N-phenylbenzenamine"},
            {"CC1CCC2CCCCC2C1", "2-methyldecahydronaphthalene"},
            // ring double bonds count for locants; a lone one needs none
            {"CC1=CCCCC1", "1-methylcyclohex-1-ene"},
            {"C1=CCCC1", "cyclopentene"},
            // more than two acids: carboxylic acid suffixes, the acid carbons out of the chain
            {"OC(=O)CC(O)(CC(O)=O)C(O)=O", "2-hydroxypropane-1,2,3-tricarboxylic acid"},
            // an ester cited as a prefix, and an acyl cyanide
            {"OC(=O)c1ccccc1C(=O)OC", "2-(methoxycarbonyl)benzoic acid"},
            {"CC(=O)C#N", "acetyl cyanide"},
            // the principal chain holds the most -OH groups before it is the longest
            {"CCCCC(CC)CO", "2-ethylhexan-1-ol"},
            {"OCC(CO)CCC", "2-propylpropane-1,3-diol"},
            // a radical hetero atom at the end of the chain stays in it
            {"CC[NH] |^1:2|", "ethylaminyl"},
            // fused rings: an interior atom's locant, a helicene numbered from either end of its chain,
            // a hydro six-membered carbocycle fused as benzo
            {"C1CC2CCCC3CCCC1C23C", "2a^{1}-methyldodecahydroacenaphthylene"},
            {"c1cc2ccc3c(c2c4ccccc14)c5c(cc3)ccc6c5c7ccccc7cc6O", "heptahelicen-6-ol"},
            {"c1cc2cc3c(cc2cn1)CCCC3", "6,7,8,9-tetrahydrobenzo[g]isoquinoline"},
        };
        assertNames(cases);
    }

    static final String[][] CENTRES = {
        {"N[C@@H](C)C(=O)O", "(2S)-2-aminopropanoic acid"},
        {"C[C@H](N)C(=O)O", "(2S)-2-aminopropanoic acid"},
        {"OC(=O)[C@@H]1CCCN1", "(2S)-pyrrolidine-2-carboxylic acid"},
        {"N[C@H](C)C(=O)O", "(2R)-2-aminopropanoic acid"},
        {"CC[C@@H](C)O", "(2R)-butan-2-ol"},
        {"[H][C@@](N)(C)C(=O)O", "(2R)-2-aminopropanoic acid"},
        {"CC(N)C(=O)O", "2-aminopropanoic acid"},
        {"C[C@@H]1CC[C@H](C)CC1", "1,4-dimethylcyclohexane"},
    };

    static final String[][] DOUBLE_BONDS = {
        {"F/C=C/F", "(E)-1,2-difluoroethene"},
        {"F/C=C\\F", "(Z)-1,2-difluoroethene"},
        {"C/C=C\\C", "(2Z)-but-2-ene"},
        {"C\\C=C\\CC(=O)O", "(3E)-pent-3-enoic acid"},
        {"CC=CC |t:1|", "(2E)-but-2-ene"},
        {"C/C=C/C=C\\C", "(2Z,4E)-hexa-2,4-diene"},
        {"OC/C=C(\\C)CCC=C(C)C", "(2E)-3,7-dimethylocta-2,6-dien-1-ol"},
        {"CC(/C)=C/C", "2-methylbut-2-ene"},
    };

    @Test
    void parityGivesRAndS() throws IUPACNamer.Error {
        assertNames(CENTRES);
    }

    @Test
    void directionalBondsGiveEAndZ() throws IUPACNamer.Error {
        assertNames(DOUBLE_BONDS);
    }

    @Test
    void writtenSmilesKeepsTheStereo() throws IUPACNamer.Error {
        for (String[][] cases : new String[][][] {CENTRES, DOUBLE_BONDS}) {
            for (String[] c : cases) {
                String written = Util.moleculeFromSmiles(c[0]).toFormat("smiles");
                assertEquals(c[1], name(written, 0), c[0] + " written as " + written);
            }
        }
    }

    @Test
    void prefixedResiduesKeepTheirStems() {
        String[][] cases = {{"DCys", "D-cysteinyl"}, {"LTrp", "L-tryptophyl"}, {"MeAsp", "N-methyl-\u03b1-aspartyl"}};
        for (String[] c : cases) {
            Molecule m = Util.moleculeFromSmiles("NC(CC(=O)O)C(=O)OC");
            SuperatomSgroup residue = new SuperatomSgroup(m, c[0]);
            for (int i = 0; i < 8; i++) {
                m.setSgroupParent(m.getAtom(i), residue, true);
            }
            assertEquals(c[1], AminoAcid.getSubstituentName(residue.getSuperAtom()), c[0]);
        }
    }

    @Test
    void workerThreadEmptyMoleculeAndTwoRadicalCentres() throws IUPACNamer.Error {
        assertEquals("ethanol", name("CCO", 5));
        assertEquals("", IUPACNamerThread.generateName(new Molecule(), 0, true));
        IUPACNamer.Error e = assertThrows(IUPACNamer.Error.class, () -> name("[CH2]CC[CH2] |^1:0,3|", 0));
        assertTrue(e.getCause() instanceof IUPACNamer.UnsupportedError, String.valueOf(e.getCause()));
    }

    @Test
    void publicCallsAndMainStopAtTheLicenceCheck() {
        assertThrows(LicenseException.class, () -> IUPACNamer.generateName(Util.moleculeFromSmiles("CCO")));
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("CCO\nC1CC\nc1ccccc1\n".getBytes()));
            System.setOut(new PrintStream(buf));
            IUPACNamer.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String text = buf.toString();
        assertEquals(3, text.split("Could not generate name:", -1).length - 1, text);
    }
}
