/*
 * Tests the logP plugin created by class name: parameter checking, the molecule setMolecule
 * prepares for calculation while results stay indexed like the input, run stopping with
 * LicenseException, and checkMolecule's refusal of query atoms, coordinate bonds, reactions and
 * R-groups.
 */
package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class logPPluginTest {

	/** Adds atoms by atomic number and bonds as (atom1, atom2, type) triples to m. */
	static Molecule build(Molecule m, int[] atnos, int... bonds) {
		for (int z : atnos)
			m.add(new MolAtom(z));
		for (int i = 0; i < bonds.length; i += 3)
			m.add(new MolBond(m.getAtom(bonds[i]), m.getAtom(bonds[i + 1]), bonds[i + 2]));
		return m;
	}

	/**
	 * Precision, ion concentrations and major-tautomer handling get fixed values; an unknown type
	 * makes setParameters throw, since creating the same plugin class succeeds elsewhere.
	 */
	static CalculatorPlugin createPlugin(String type) throws PluginException {
		CalculatorPlugin plugin = CalculatorPlugin.create("beldetia.marvin.calculations.logPPlugin", null);
		Properties params = new Properties();
		params.setProperty("type", type);
		params.setProperty("precision", "2");
		params.setProperty("anion", "0.1");
		params.setProperty("kation", "0.1");
		params.setProperty("majortautomer", "true");
		plugin.setParameters(params);
		return plugin;
	}

	@Test
	void standardizesTheMoleculeAndTheLicenceStandInRefusesTheRun() throws PluginException {
		// Two types, comma-separated.
		CalculatorPlugin plugin = createPlugin("logP,increments");
		// 4-nitrophenol: Kekule ring 0-5, charge-separated nitro (6-8), OH (9) with explicit H (10)
		Molecule m = build(new Molecule(), new int[] {6, 6, 6, 6, 6, 6, 7, 8, 8, 8, 1},
				0, 1, 2, 1, 2, 1, 2, 3, 2, 3, 4, 1, 4, 5, 2, 5, 0, 1,
				0, 6, 1, 6, 7, 2, 6, 8, 1, 3, 9, 1, 9, 10, 1);
		// The nitrogen and its singly bonded oxygen carry +1 and -1; the prepared molecule must
		// have neither.
		m.getAtom(6).setCharge(1);
		m.getAtom(8).setCharge(-1);
		plugin.setMolecule(m);

		Molecule calc = plugin.getCalcMolecule();
		// Hydrogen 10 is dropped and counted instead as one implicit hydrogen on oxygen 9.
		assertEquals(10, calc.getAtomCount(), "explicit H made implicit");
		assertEquals(1, calc.getAtom(9).getImplicitHcount());
		for (int i = 0; i < calc.getAtomCount(); i++)
			assertEquals(0, calc.getAtom(i).getCharge(), "nitro group uncharged");
		// The six ring bonds were added first, so they are bonds 0 to 5.
		for (int i = 0; i < 6; i++)
			assertEquals(MolBond.AROMATIC, calc.getBond(i).getType(), "ring aromatized");
		// The plugin still counts 11 atoms, the explicit hydrogen included.
		assertEquals(11, plugin.getAtomCount(), "results still indexed as the input");

		// Run throws LicenseException even after the parameters and the molecule were accepted.
		assertThrows(LicenseException.class, plugin::run);
	}

	@Test
	void rejectsUnknownTypesAndMoleculesItCannotHandle() throws PluginException {
		assertThrows(PluginException.class, () -> createPlugin("foo"));
		// A null class name with a jar that is not there also throws PluginException.
		assertThrows(PluginException.class, () -> CalculatorPlugin.create(null, "nosuch.jar"));

		CalculatorPlugin plugin = createPlugin("logP");
		// An ANY query atom, and below it an N-Fe coordinate bond, are refused; a plain C-O
		// molecule passes without throwing.
		assertThrows(PluginException.class,
				() -> plugin.checkMolecule(build(new Molecule(), new int[] {6, MolAtom.ANY}, 0, 1, 1)));
		assertThrows(PluginException.class,
				() -> plugin.checkMolecule(build(new Molecule(), new int[] {7, 26}, 0, 1, MolBond.COORDINATE)));
		plugin.checkMolecule(build(new Molecule(), new int[] {6, 8}, 0, 1, 1));
	}

	@Test
	void refusesReactionsAndRgroupMoleculesReadFromText() throws IOException, PluginException {
		CalculatorPlugin plugin = createPlugin("logP");
		// Three lines: a reaction, a molecule whose * atom has the _R1 alias and so counts as
		// carrying an R-group, and plain ethanol, which passes.
		MolImporter in = new MolImporter(new ByteArrayInputStream("CCO>>CC=O\n*CCO |$_R1;;;$|\nCCO\n".getBytes()));
		Molecule reaction = in.read();
		Molecule rgroups = in.read();
		assertEquals("Calculation is not defined for reactions.",
				assertThrows(PluginException.class, () -> plugin.checkMolecule(reaction)).getMessage());
		assertEquals("Calculation is not defined for molecules with R-groups.",
				assertThrows(PluginException.class, () -> plugin.checkMolecule(rgroups)).getMessage());
		plugin.checkMolecule(in.read());
	}
}
