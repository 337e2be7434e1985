/*
 * Computes partition coefficients (logP variants) for a single non-reaction molecule through a
 * wrapped logP calculator, driven by a comma-separated list of requested types. setParameters sets
 * the ion concentrations, requested types, precision and major-tautomer switch. run then checks
 * the license, clears every cached value to NaN and fills only the values the requested types
 * need. It also rebuilds resultTypes so that a combined logP hides sibling values that format
 * alike. getResult, getResultAsString and the getters read those cached fields, so run must come
 * before them; getResultMolecule writes per-atom results as atom labels and molecule-level ones as
 * properties.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.logP;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class logPPlugin extends CalculatorPlugin {
	private static final double defaultKationConcentration = 0.1;
	private static final double defaultAnionConcentration = 0.1;

	/**
	 * Each token given to setUserTypes is passed to checkType together with this list.
	 */
	private static String[] validTypes = { "logP", "logPTrue", "logPMicro", "logPNonionic", "logDpI", "increments", "inch" };

	/**
	 * Types actually reported; every run rebuilds this from userTypes, and before the first run it
	 * holds only logPTrue.
	 */
	private Object[] resultTypes = { "logPTrue" };
	private Object[] userTypes = { "logPTrue" };

	private logP logPCalculator = null;
	private boolean inchMode = false;

	/**
	 * Results of the last run; NaN marks a value that was not requested or not computed.
	 */
	private double logPMicroValue = Double.NaN;
	private double logPNonionicValue = Double.NaN;
	private double logDpIValue = Double.NaN;
	private double logPTrueValue = Double.NaN;
	private double logPValue = Double.NaN;

	private boolean takeMajorTautomer = false;
			
	
	public logPPlugin() {
		super();
		logPCalculator = new logP();
	}

	public boolean isLicensed() {
		return LicenseHandler.isLicensed("Partitioning Plugin Group", licenseEnvironment);
	}
	private void ensureLicensed() throws LicenseException {
		LicenseHandler.checkLicense("Partitioning Plugin Group", licenseEnvironment);
	}

	public void setParameters(Properties    params) throws PluginException
	{
		// Both concentrations stay 0.1 when the property is missing or empty; a non-numeric value
		// makes Double.valueOf throw NumberFormatException.
		double anion = defaultAnionConcentration, kation = defaultKationConcentration;
		String str;
		if( (str = params.getProperty("anion")) != null && str.length() > 0)
			anion = Double.valueOf(str).doubleValue();
		if( (str = params.getProperty("kation")) != null && str.length() > 0)
			kation = Double.valueOf(str).doubleValue();
		
		setUserTypes(params.getProperty("type"));
		// Setting either inch or implh to true turns on inchMode, which makes increment strings
		// also show the H increment.
		inchMode = "true".equalsIgnoreCase(params.getProperty("inch")) ||
			"true".equalsIgnoreCase(params.getProperty("implh"));
		
		setDoublePrecision(params.getProperty("precision"));
		logPCalculator.setCloridIonConcentration(anion);
		logPCalculator.setNaKIonConcentration(kation);

		setTakeMajorTatomericForm(
			"true".equalsIgnoreCase(params.getProperty("majortautomer")));
	}
		
	public void setCloridIonConcentration(double concentration) {
		logPCalculator.setCloridIonConcentration(concentration);
	}

	public void setNaKIonConcentration(double concentration) {
		logPCalculator.setNaKIonConcentration(concentration);
	}
	
	public void setTakeMajorTatomericForm(boolean enableNow) {
		takeMajorTautomer = enableNow;
	}

	protected final Molecule createModifiedInputMolecule(Molecule molecule) throws PluginException {
		// When enabled, the dominant tautomer replaces the input and is standardized before use;
		// otherwise the given molecule is returned as it is.
		if (takeMajorTautomer) {
			TautomerizationPlugin tautomerizer = new TautomerizationPlugin();
			tautomerizer.setLicenseEnvironment("LicenseEnvironmentForPartitioningPluginGroup");
			tautomerizer.setMolecule(molecule);
			tautomerizer.setDominantTautomerDistributionCalculation(true);
			tautomerizer.run();
			Molecule mol = tautomerizer.getStructure(0);
			standardize(mol);
			return mol;
		}
		return molecule;
    }
	
	public void setUserTypes(String listOfTypes) throws PluginException {
		if (listOfTypes == null)
			return;
		// A null list keeps the previous types; tokens are split on commas only, so any
		// surrounding spaces stay part of the name that reaches checkType.
		StringTokenizer st = new StringTokenizer(listOfTypes, ",");
		Object[] types = new Object[st.countTokens()];
		int index = 0;
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			
			checkType(s, validTypes);
			types[index++] = s;
		}
		userTypes = types;
	}

	public void checkMolecule(Molecule molecule) throws PluginException {
		super.checkMolecule(molecule);

		if (molecule.isReaction())
			throw new PluginException("Calculation is not defined for reactions.");

		if (isRgrouped(molecule))
			throw new PluginException("Calculation is not defined for molecules with R-groups.");
    }
	
	protected void setInputMolecule(Molecule molecule) throws PluginException {
		logPCalculator.setMolecule(molecule);
	}
	
	/**
	 * @return is calculation successful
	 */
	 public boolean run() throws PluginException {
		ensureLicensed();

		// Clearing first keeps values from an earlier molecule or type list out of this run's
		// results.
		logPMicroValue = logPNonionicValue = logDpIValue = logPTrueValue = logPValue = Double.NaN;
	
		for (int i = 0; i < userTypes.length; ++i) {
			String s = userTypes[i].toString();
			// Plain logP computes all three component values and keeps a combined value only when
			// they agree once formatted.
			if (s.equalsIgnoreCase("logP")) {
				logPNonionicValue = logPCalculator.calclogPNeutral();
				logDpIValue = logPCalculator.calclogDpI();
				logPMicroValue = logPCalculator.calclogPMicro();
				logPValue = consistentValue(logPMicroValue, logPNonionicValue, logDpIValue);
			} else if (s.equalsIgnoreCase("logPNonionic")) {
				logPNonionicValue = logPCalculator.calclogPNeutral();
			} else if (s.equalsIgnoreCase("logDpI")) {
				logDpIValue = logPCalculator.calclogDpI();
			} else if (s.equalsIgnoreCase("logPTrue")) {
				logPTrueValue = logPCalculator.calclogPTrue();
			} else {
				// Every other type, including increments and inch, lands here and computes the
				// micro value.
				logPMicroValue = logPCalculator.calclogPMicro();
			}
		}
		
		/* refine resultTypes not to display equal values of different types */
		Vector v = new Vector();
		for (int i = 0; i < userTypes.length; ++i) {
			if (userTypes[i].toString().equalsIgnoreCase("logP")) {
				// A consistent combined logP is shown alone; otherwise the parts are listed, e.g.
				// with formatted micro 1.23, nonionic 1.23 and pI value 0.87, consistentValue
				// gives NaN, micro matches nonionic and is skipped, and logPNonionic and logDpI
				// are added.
				if (!Double.isNaN(logPValue)) {
					/* logP will be displayed, the rest not to be displayed */
					v.addElement("logP");
					continue;
				}
				// add if different
				if (!Double.isNaN(logPMicroValue) && !format(logPMicroValue).equals(format(logPNonionicValue)))
					v.addElement("logPMicro");
				if (!Double.isNaN(logPNonionicValue))
					v.addElement("logPNonionic");
				if (!Double.isNaN(logDpIValue))
					v.addElement("logDpI");
			} else {
				v.addElement(userTypes[i]);
			}
		}
		resultTypes = new Object[v.size()];
		for (int i = 0; i < resultTypes.length; ++i)
			resultTypes[i] = v.elementAt(i);

		// Success means the calculator's critical error flag is clear; getErrorMessage reads the
		// same flag.
		return !logPCalculator.getCriticalErrorFlag();
	}

	public String getErrorMessage() {
		if (logPCalculator.getCriticalErrorFlag())
			return "Inconsistent molecular structure.";
		return "";
	}
	
	public String getRemark() {
		// Returns null when no warning flag is set; otherwise the messages are joined by newlines
		// in this fixed order.
		String sum = null;
		if (logPCalculator.getAromaticAzaError())
			sum = "Aromatic nitrogen is not specified correctly.";
		if (logPCalculator.getTautomericError())
			if (sum == null)
				sum = "Instable tautomeric form.";
			else	
				sum += "\nInstable tautomeric form.";
		if (logPCalculator.getCovalentHydrationError())
			if (sum == null)
				sum = "Covalent hydration occurred.";
			else
				sum += "\nCovalent hydration occurred.";
		return sum;
	}
	
	/**
	 * Compares formatted strings, so values equal at display precision count as consistent and NaN
	 * inputs are ignored. It returns the first present value when all present values match, NaN on
	 * any mismatch, and NaN when all three are NaN; e.g. micro NaN, nonionic 2.10 and pI value
	 * 2.10 return 2.10.
	 */
	private double consistentValue(double logPMicro, double logPNonionic, double logDpI)
	{
		String logPMicroS = (Double.isNaN(logPMicro))?null:format(logPMicro);
		String logPNonionicS = (Double.isNaN(logPNonionic))?null:format(logPNonionic);
		String logDpIS = (Double.isNaN(logDpI))?null:format(logDpI);
		
		if (logPMicroS != null)
			if (logPNonionicS != null)
				if (logDpIS != null)
					return (logPMicroS.equals(logPNonionicS) && logPMicroS.equals(logDpIS))?logPMicro:Double.NaN;
				else
					return (logPMicroS.equals(logPNonionicS))?logPMicro:Double.NaN;
			else if (logDpIS != null)
				return (logPMicroS.equals(logDpIS))?logPMicro:Double.NaN;
			else
				return logPMicro;
		else if (logPNonionicS != null)
			if (logDpIS != null)
				return (logPNonionicS.equals(logDpIS))?logPNonionic:Double.NaN;
			else
				return logPNonionic;
		else
			return logDpI;
	}
	
	public double getlogPMicro() {
		return logPMicroValue;
	}
	public double getlogPNonionic() {
		return logPNonionicValue;
	}
	public double getlogDpI() {
		return logDpIValue;
	}
	public double getlogPTrue() {
		return logPTrueValue;
	}
	
	public double getAtomlogPIncrement(int i) {
		// getAtomIndex maps the atom index to the calculator's index; -1 means there is no
		// counterpart, which gives NaN. Element 1 of the array is returned here and element 2 by
		// getAtomlogPHIncrement.
		int j = getAtomIndex(i);
		if (j == -1)
			return Double.NaN;
		return logPCalculator.getAtomlogPIncrement(j)[1];
	}
	public double getAtomlogPHIncrement(int i) {
		int j = getAtomIndex(i);
		if (j == -1)
			return Double.NaN;
		return logPCalculator.getAtomlogPIncrement(j)[2];
	}

	public Object[] getResultTypes() {
		return resultTypes;
	}

	public Object[] getUserTypes() {
		return userTypes;
	}

	public String getTypeString(Object type) {
		String str = type.toString();
		if (str.equalsIgnoreCase("logPMicro"))
			return "logP of ionic species";
		if (str.equalsIgnoreCase("logPNonionic"))
			return "logP of nonionic species";
		if (str.equalsIgnoreCase("logDpI"))
			return "logD at pI";
		if (str.equalsIgnoreCase("logPTrue"))
			return "logP";
		return str;
	}

	public int getResultDomain(Object type) {
		String str = type.toString().toLowerCase();
		// Types starting with "log" give one molecule-level result (domain 2); increments and inch
		// give one result per atom (domain 1).
		return str.startsWith("log")?MOLECULE:ATOM;
	}

	public int getResultCount(Object type) {
		String str = type.toString().toLowerCase();
		return str.startsWith("log")?1:getAtomCount();
	}

	public Object getResult(Object type, int ri) throws PluginException {
		String str = type.toString();
		
		if (str.equalsIgnoreCase("increments"))
			return new Double(getAtomlogPIncrement(ri));
		// implh is accepted here as a second spelling of inch.
		if (str.equalsIgnoreCase("inch") || str.equalsIgnoreCase("implh"))
			return new Double(getAtomlogPHIncrement(ri));

		if (str.equalsIgnoreCase("logPNonionic"))
			return new Double(logPNonionicValue);
		if (str.equalsIgnoreCase("logDpI"))
			return new Double(logDpIValue);
		if (str.equalsIgnoreCase("logPTrue"))
			return new Double(logPTrueValue);
		if (str.equalsIgnoreCase("logP"))
			return new Double(logPValue);
		// logPMicro and any unmatched type fall through to the micro value.
		return new Double(logPMicroValue);
	}

	public String getResultAsString(Object type, int ri, Object result) throws PluginException {
		String str = type.toString();

		/* handle increments */
		if (str.equalsIgnoreCase("increments")) {
			int j = getAtomIndex(ri);
			if (j == -1)
				return "";
			double[] dd = logPCalculator.getAtomlogPIncrement(j);
			// In inchMode a nonzero, non-NaN H increment is appended in parentheses, e.g.
			// dd[1]=0.5 and dd[2]=0.2 give format(0.5) + " (" + format(0.2) + ")".
			if (inchMode && dd[2] != 0.0 && !Double.isNaN(dd[2])) 
				return format(dd[1]) + " (" + format(dd[2]) + ")";
			return format(dd[1]);
		}
			
		if (result instanceof Double) {
			double d = ((Double)result).doubleValue();
			// A zero H increment prints as empty, while zero for other types still prints; NaN
			// always prints as empty.
			if (d == 0.0 || Double.isNaN(d)) {
				/* no inch wanted */
				if (str.equalsIgnoreCase("inch") || str.equalsIgnoreCase("implh"))
					return "";
			}
			if (Double.isNaN(d))
				return "";
			return format(d);
		}

		throw new PluginException("Result is not a Double object: " + result);
	}
	
	public Molecule getResultMolecule() throws PluginException {
		Molecule mol = getDisplayMolecule();

		for (int i = 0; i < resultTypes.length; ++i) {
			Object type = resultTypes[i];

			// Per-atom types set each atom's extra label, so a later per-atom type overwrites an
			// earlier one; molecule-level types become a property keyed by the type name.
			if (getResultDomain(type) == ATOM) {
				for (int j = mol.getAtomCount()-1; j >= 0; --j) {
					String str = getResultAsString(type, j, getResult(type, j));
					mol.getAtom(j).setExtraLabel(str);
				}
			} else {
				Object result = getResult(type, 0);
				String str = getResultAsString(type, 0, result);
				mol.setProperty(type.toString(), str);
			}
		}
		return mol;
	}

	public void standardize(Molecule mol) {
		dehydrogenize(mol);
		standardizeIonicGroups(mol);
		// Dearomatizing before aromatize(1) makes aromaticity be perceived again rather than kept
		// from the input.
		mol.dearomatize();
		mol.aromatize(1);
	}
}
