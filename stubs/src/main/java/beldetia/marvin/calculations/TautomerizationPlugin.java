/*
 * Stand-in for the tautomerization plugin, which is not part of this project. No served package
 * predicts dominant tautomers, and a predictor would outgrow its one caller (logPPlugin with
 * majortautomer=true), so this stand-in predicts nothing: its dominant structure is the molecule
 * it was given, as setMolecule prepared it.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class TautomerizationPlugin extends CalculatorPlugin {
	private Molecule given = null;

	/**
	 * Ignored: the stand-in has one structure whether or not a distribution is asked for.
	 */
	public void setDominantTautomerDistributionCalculation(boolean enable) {
	}

	protected void setInputMolecule(Molecule molecule) throws PluginException {
		given = molecule;
	}

	public boolean run() throws PluginException {
		return true;
	}

	/**
	 * Returns the molecule given to setMolecule, as it prepared it, whatever the index.
	 */
	public Molecule getStructure(int i) {
		return given;
	}
}
