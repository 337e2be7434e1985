/*
 * Builds small molecules from atomic numbers and bond triples, passes each through the logP
 * plugin's setMolecule and hands the prepared molecule to a fresh logP calculator. The tests check
 * the microspecies values and their ranking, that per-atom increments add up, how counter-ion
 * concentrations act, which neutral form the other logP variants use, and which structures raise
 * the error flags.
 */
package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The calculator behind the licence check, on molecules the plugin's setMolecule prepared. The
 * expected values are sums of the published Wildman-Crippen contributions, checked to 0.001.
 */
class logPTest {
    private static final double TOL = 0.001;

    /** Builds a molecule: atoms by atomic number, bonds as (atom1, atom2, type) triples. */
    static Molecule mol(int[] atnos, int... bonds) {
        Molecule m = new Molecule();
        for (int z : atnos) {
            m.add(new MolAtom(z));
        }
        for (int i = 0; i < bonds.length; i += 3) {
            m.add(new MolBond(m.getAtom(bonds[i]), m.getAtom(bonds[i + 1]), bonds[i + 2]));
        }
        return m;
    }

    static Molecule charged(Molecule m, int atom, int charge) {
        m.getAtom(atom).setCharge(charge);
        return m;
    }

    /**
     * Kekulé ring over atoms 0 to 5: bonds 0-1, 2-3 and 4-5 are double, the other three single.
     */
    static final int[] RING = {0, 1, 2, 1, 2, 1, 2, 3, 2, 3, 4, 1, 4, 5, 2, 5, 0, 1};

    static Molecule ethanol() {
        return mol(new int[] {6, 6, 8}, 0, 1, 1, 1, 2, 1);
    }

    static Molecule benzene() {
        return mol(new int[] {6, 6, 6, 6, 6, 6}, RING);
    }

    /**
     * The oxygen becomes atom 6, singly bonded to ring atom 0.
     */
    static Molecule phenol() {
        Molecule m = benzene();
        m.add(new MolAtom(8));
        m.add(new MolBond(m.getAtom(0), m.getAtom(6), 1));
        return m;
    }

    static Molecule octanol() {
        return mol(new int[] {6, 6, 6, 6, 6, 6, 6, 6, 8},
                0, 1, 1, 1, 2, 1, 2, 3, 1, 3, 4, 1, 4, 5, 1, 5, 6, 1, 6, 7, 1, 7, 8, 1);
    }

    static Molecule aceticAcid() {
        // Atoms are the methyl carbon, the carboxyl carbon, the doubly bonded oxygen and the
        // singly bonded oxygen, which acetate gives charge -1.
        return mol(new int[] {6, 6, 8, 8}, 0, 1, 1, 1, 2, 2, 1, 3, 1);
    }

    static Molecule acetate() {
        return charged(aceticAcid(), 3, -1);
    }

    /** Returns a calculator set to the molecule as the logP plugin prepares it. */
    static logP calc(Molecule m) throws PluginException {
        // Only the plugin's preparation is used; the calculator receives plugin.getCalcMolecule(),
        // not the input molecule.
        CalculatorPlugin plugin = CalculatorPlugin.create("beldetia.marvin.calculations.logPPlugin", null);
        plugin.setParameters(new Properties());
        plugin.setMolecule(m);
        logP calc = new logP();
        calc.setMolecule(plugin.getCalcMolecule());
        return calc;
    }

    @Test
    void valuesAreThePublishedCrippenSumsInTheMeasuredOrder() throws PluginException {
        double ethanol = calc(ethanol()).calclogPMicro();
        double benzene = calc(benzene()).calclogPMicro();
        double octanol = calc(octanol()).calclogPMicro();
        double acid = calc(aceticAcid()).calclogPMicro();
        double acetate = calc(acetate()).calclogPMicro();
        // The sums are checked to 0.001; against measured data only the order is compared, since
        // ethanol, for one, comes out near zero here.
        assertEquals(-0.0014, ethanol, TOL);
        assertEquals(1.6866, benzene, TOL);
        assertEquals(1.3922, calc(phenol()).calclogPMicro(), TOL);
        assertEquals(2.3392, octanol, TOL);
        assertEquals(0.0909, acid, TOL);
        // measured: acetate < ethanol (-0.31) < acetic acid (-0.17) < benzene (2.13) < octanol (3.0)
        assertTrue(acetate < ethanol && ethanol < acid && acid < benzene && benzene < octanol);
    }

    @Test
    void incrementsSumToTheMicroValue() throws PluginException {
        for (Molecule m : new Molecule[] {phenol(), acetate()}) {
            logP calc = calc(m);
            double sum = 0;
            // Loops over the input atoms (7 for phenol, 4 for acetate); slots 1 and 2 of each
            // increment array are summed and must give the micro value to 1e-9.
            for (int i = 0; i < m.getAtomCount(); i++) {
                double[] inc = calc.getAtomlogPIncrement(i);
                sum += inc[1] + inc[2];
            }
            assertEquals(calc.calclogPMicro(), sum, 1e-9);
        }
    }

    @Test
    void counterIonsMoveChargedSpeciesOnly() throws PluginException {
        logP acetate = calc(acetate());
        logP ethanol = calc(ethanol());
        double acetateBefore = acetate.calclogPMicro();
        double ethanolBefore = ethanol.calclogPMicro();
        // Raising the sodium/potassium concentration to 1.0 lifts the anion by more than 0.1,
        // while uncharged ethanol keeps its value exactly even with chloride raised too.
        acetate.setNaKIonConcentration(1.0);
        ethanol.setNaKIonConcentration(1.0);
        ethanol.setCloridIonConcentration(1.0);
        assertTrue(acetate.calclogPMicro() > acetateBefore + 0.1);
        assertEquals(ethanolBefore, ethanol.calclogPMicro(), 1e-12);
        acetate.setCloridIonConcentration(0.0);
        // With cations at 1.0 and chloride at 0, acetate must sit log10(11/2), about 0.740, above
        // a freshly prepared calculator.
        assertEquals(acetate.calclogPMicro(), calc(acetate()).calclogPMicro() + Math.log10(11.0 / 2.0), 1e-9);
    }

    @Test
    void neutralFormOfACarboxylateIsTheAcid() throws PluginException {
        logP acetate = calc(acetate());
        double acid = calc(aceticAcid()).calclogPMicro();
        // For the carboxylate the neutral, true and pI-based values all equal the acid's micro
        // value, while its own micro value lies more than one unit below it.
        assertEquals(acid, acetate.calclogPNeutral(), 1e-9);
        assertEquals(acid, acetate.calclogPTrue(), 1e-9);
        assertEquals(acid, acetate.calclogDpI(), 1e-9);
        assertTrue(acetate.calclogPMicro() < acid - 1);

        logP ethanol = calc(ethanol());
        // An uncharged molecule has equal micro, neutral and pI-based values.
        assertEquals(ethanol.calclogPMicro(), ethanol.calclogPNeutral(), 1e-12);
        assertEquals(ethanol.calclogPMicro(), ethanol.calclogDpI(), 1e-12);

        // tetramethylammonium cannot be uncharged: its true logP is the ionic one
        logP quat = calc(charged(mol(new int[] {7, 6, 6, 6, 6}, 0, 1, 1, 0, 2, 1, 0, 3, 1, 0, 4, 1), 0, 1));
        // Nitrogen 0 carries +1 and four single-bonded carbons.
        assertEquals(quat.calclogPMicro(), quat.calclogPTrue(), 1e-12);
    }

    @Test
    void errorFlagsDetectTheirStructures() throws PluginException {
        logP ok = calc(phenol());
        assertFalse(ok.getCriticalErrorFlag() || ok.getAromaticAzaError() || ok.getTautomericError()
                || ok.getCovalentHydrationError());

        // pentavalent carbon
        logP bad = new logP();
        // Set straight on a logP instance, skipping the plugin: carbon 0 has five single bonds.
        bad.setMolecule(mol(new int[] {6, 6, 6, 6, 6, 6}, 0, 1, 1, 0, 2, 1, 0, 3, 1, 0, 4, 1, 0, 5, 1));
        assertTrue(bad.getCriticalErrorFlag());

        // aromatic five-membered ring c1ccnc1: the nitrogen lacks its hydrogen
        Molecule aza = mol(new int[] {6, 6, 6, 7, 6}, 0, 1, 4, 1, 2, 4, 2, 3, 4, 3, 4, 4, 4, 0, 4);
        logP azaDirect = new logP();
        azaDirect.setMolecule(aza);
        // All five ring bonds have type 4; the flag is raised both on the raw molecule and after
        // the plugin prepares it.
        assertTrue(azaDirect.getAromaticAzaError());
        assertTrue(calc(aza).getAromaticAzaError());
        aza.getAtom(3).setImplicitHcount(1); // pyrrole
        // Setting the molecule again on the same calculator clears the flag once nitrogen 3 has
        // its hydrogen.
        azaDirect.setMolecule(aza);
        assertFalse(azaDirect.getAromaticAzaError());

        // vinyl alcohol, an enol
        assertTrue(calc(mol(new int[] {6, 6, 8}, 0, 1, 2, 1, 2, 1)).getTautomericError());
        // Acetic acid, whose OH sits on a carbon that also has a C=O, must not be flagged.
        assertFalse(calc(aceticAcid()).getTautomericError());

        // acetaldehyde hydrate, a gem-diol
        assertTrue(calc(mol(new int[] {6, 6, 8, 8}, 0, 1, 1, 1, 2, 1, 1, 3, 1)).getCovalentHydrationError());
    }
}
