package beldetia.marvin.plugin;

import beldetia.license.Licensable;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.CGraph;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.sgroup.Sgroup;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Base class of calculator plugins.
 */
public abstract class CalculatorPlugin implements Licensable{

    //plugin directory
    public static final String PLUGIN_DIR = "/xjars";

    //special attribute of the manifest, specifies name of the plugin class
    //  in the following plugin JAR file:
    //  Plugin-Class: plugin.class.name
    public static final String PLUGIN_CLASS_KEY = "Plugin-Class";
    
    //cache with URLClassLoader items
    //  key: JAR URL - value: URLClassLoader of the JAR
    private static Hashtable loaderCache = new Hashtable();
    
    //  Message constants

    protected static final String CRITICAL_ERROR_MSG =
        "Inconsistent molecular structure.";

    protected static final String INCORRECT_AROMATIC_NITROGEN_REMARK =
        "Aromatic nitrogen is not specified correctly.";

    protected static final String INSTABLE_TAUTOMERIC_FORM_REMARK =
        "Instable tautomeric form.";

    protected static final String COVALENT_HYDRATION_ERROR_REMARK =
        "Covalent hydration occurred.";
        
    protected String licenseEnvironment="";


    //  RGB triplets used to mark chemical significant differences

    public static final int RED = 0xFF0000;

    public static final int BLUE = 0x0000FF;

    protected static final int CALCRGB_OFF = 0x000020;

    
    //  indicate ATOM/MOLECULE mode for results of type
    //  getAtomResult/getMoleculeResult

    public static final int ATOM = 1;

    public static final int MOLECULE = 2;

    protected static final Double NAN = new Double(Double.NaN);

    //  default error margin
    //    1) used to check if the sum of the atom-wise contributions is close
    //    enough to the molecular prediction value
    //    2) ensures a suitable precision
    //    its value is the maximum tolerated error
    public static final double EPSILON = 0.1;

    //  support for calculator plugins jared separately

    private ClassLoader pluginLoader = null;

    //  dimension of the input molecule

    private int inputDim = -1;

    //  molecule returned by the setMolecule methods

    private Molecule sourceMolecule = null;

    //  molecule returned by the getCalcMolecule method

    private Molecule calcMolecule = null;

    //  atom indexing of sourceMolecule and calcMolecule are the same
    //  or different?

    private boolean originalAtomsKept = true;

    //  aromatic bonds in the input molecule?

    private boolean inputAromatized = false;

    //  fmt: formatting of scalar values

    private DecimalFormat formatter = new DecimalFormat();

    //  decimal places in scalar values

    private int doublePrecision = 2;

    //  maps the atoms of calcMolecule to those of sourceMolecule

    private int[] atomIndexMap = null;

    //  atom count of calcMolecule and display molecule (if desired)

    private int atomCount = 0;

    /*  returns an URL for the resource specified by resourceName
     *
     *  returns null when code base is not a local directory (or in Java Web Start)
     *    or accessing resources failed for some reason
     */
    public static URL getPluginResource(String resourceName) {
        String codeBaseDir = FindCodeBase.getCodeBaseDir();
        if (Environment.APPLET) {
            try {
                URL url =  new URL(codeBaseDir);
                return new URL(url, "plugins/" + resourceName);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
        } else if (Environment.JAVAWEBSTART) {
            return null;
        } else if (codeBaseDir == null || FindCodeBase.isURL(codeBaseDir)) {
            return null;
        } else {
            File codeFile = new File(codeBaseDir);
            File resourceFile = new File(codeFile, "plugins/" + resourceName);
            if (!resourceFile.exists()) {
                File codeFileUp = codeFile.getParentFile();
                resourceFile = new File(codeFileUp, "plugins/" + resourceName);
            }
            if (!resourceFile.exists()) {
                return null;
            }
            try {
                return resourceFile.toURL();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /*  returns a string attribute in a Jar file manifest
     */
    public static String readAttribute(String attribute, String pluginName)
            throws PluginException {
        try {
            //  resource is in plugins dir
            URL location = getPluginResource(pluginName);
            if (location == null) {
                throw new PluginException("Plugin JAR not found: " + pluginName);
            }
            try (JarFile jar = new JarFile(location.getFile())) {
                Manifest man = jar.getManifest();
                if (man == null) {
                    return null;
                }
                return man.getMainAttributes().getValue(attribute);
            }
        } catch (IOException e) {
            throw new PluginException(e);
        }
    }

    /* Returns the plugin with the given plugin class and JAR name.
     * If neither of the parameters is specified, throws an exception.
     * Otherwise, extracts the unspecified parameter from the JAR manifest if possible.
     *
     * Finally, tries to obtain and return an instance of the desired CalculatorPlugin.
     * Throws an exception when fails to build the instance because of unset information
     * or some other reason.
     */
    public static CalculatorPlugin create(String pluginClassName,
            String pluginName) throws PluginException {
        if (pluginClassName == null) {
            if (pluginName == null) {
                throw new PluginException("No plugin class name and no plugin JAR" +
                    " specified.");
            }
            pluginClassName = readAttribute(PLUGIN_CLASS_KEY, pluginName);
            if (pluginClassName == null) {
                throw new PluginException("No plugin class name specified.");
            }
        }
        Class pluginClass = null;
        URLClassLoader pluginLoader = null;

        try {
            pluginClass = Class.forName(pluginClassName);
        } catch (ClassNotFoundException e) {
            if (pluginName != null) {
                URL pluginURL = getPluginResource(pluginName);
                if (pluginURL != null) {
                    boolean cached = loaderCache.containsKey(pluginURL);
                    /*  use cached URLClassLoader if available
                     *  create a new one for this JAR file otherwise
                     */
                    if (cached) {
                        pluginLoader = (URLClassLoader)loaderCache.get(pluginURL);
                    } else {
                        if (cachedPluginClass == null) {
                            cachedPluginClass = classForName(
                                    "beldetia.marvin.plugin.CalculatorPlugin");
                        }
                        ClassLoader base = cachedPluginClass.getClassLoader();
                        pluginLoader = URLClassLoader.newInstance(
                                new URL[]{pluginURL}, base);
                    }
                    try {
                        pluginClass = pluginLoader.loadClass(pluginClassName);
                        if (!cached) {
                            loaderCache.put(pluginURL, pluginLoader);
                        }
                    } catch (ClassNotFoundException e2) {
                    }
                }
            }
        }
        if (pluginClass == null) {
            throw new PluginException("Plugin class not found: " + pluginClassName);
        }

        CalculatorPlugin instance = null;
        try {
            instance = (CalculatorPlugin)pluginClass.newInstance();
        } catch (InstantiationException e) {
            throw new PluginException(e);
        } catch (IllegalAccessException e) {
            throw new PluginException(e);
        } catch (SecurityException e) {
            throw new PluginException(e);
        } catch (ClassCastException e) {
            throw new PluginException(e);
        }
        instance.pluginLoader = pluginLoader;
        return instance;
    }

    /* helper for loading the implementation of an internal class*/
    public final Class loadClass(String className) throws PluginException {
        Class someClass = null;
        try {
            someClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            if (pluginLoader != null) {
                try {
                    someClass = pluginLoader.loadClass(className);
                } catch (ClassNotFoundException e2) {
                    someClass = null;
                }
            }
        }
        return someClass;
    }

    /*  returns true when the given molecule 
     *    is actually an RgMolecule 
     *  and 
     *    uses R-groups
     */
    protected static boolean isRgrouped(Molecule m) {
        if (m instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule)m;
            if (rgm.getRgroupCount() > 0) return true;
            for (int i = m.getAtomCount() - 1; i >= 0; i--) {
                if (rgm.getAtom(i).getAtno() == MolAtom.RGROUP) {
                    return true;
                }
            }
        }
        return false;
    }

    /*  true if at least one atom in m is pseudo
     */
    protected static boolean containsPseudoAtom(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).isPseudo()) return true;
        }
        return false;
    }

    /*  true if m contains at least one multicenter sgroup
     */
    protected static boolean containsMulticenterSgroup(Molecule m) {
        for (int i = 0; i < m.getSgroupCount(); i++) {
            if (m.getSgroup(i).getType() == Sgroup.ST_MULTICENTER) return true; // multicenter
        }
        return false;
    }

    /*  true if m contains at least one SRU sgroup
     */
    protected static boolean containsSRUSgroup(Molecule m) {
        for (int i = 0; i < m.getSgroupCount(); i++) {
            if (m.getSgroup(i).getType() == 2) return true; // SRU
        }
        return false;
    }

    /*  true if g contains at least one coordinate bond
     */
    protected static boolean containsCoordinateBond(MoleculeGraph g) {
        for (int i = 0; i < g.getBondCount(); i++) {
            if (g.getBond(i).getType() == MolBond.COORDINATE) { // coordinate bond
                return true;
            }
        }
        return false;
    }

    /*  converts explicit hydrogen atoms to implicit ones
     */
    protected static void dehydrogenize(Molecule m) {
        m.implicitizeHydrogens(63);
    }

    /*  returns a copy of the given String with its whitespaces removed
     */
    protected static String removeWhitespace(String data) {
        StringBuffer sb = new StringBuffer();
        int len = data.length();
        for (int i = 0; i < len; i++) {
            char c = data.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return new String(sb);
    }

    /*  returns the MDocument(Parts) of the given molecule
     *    - m.getDocument() may produce 'null'
     */
    public static MDocument getDocument(Molecule m) {
        MDocument doc = m.getDocument();
        if (doc == null) {
            doc = new MDocument(m);
        }
        return doc;
    }

    //  constructor
    //    - sets up the number formatter

    public CalculatorPlugin() {
        setDoublePrecision(doublePrecision);
    }
        
    public boolean isLicensed() {
        return true;
    }
    /*  Stores the environment used in licensing the plugin.
     */
    public void setLicenseEnvironment(String environment) {
        licenseEnvironment = environment;
    }

    /*  checks validity of the requested calculation type
     */
    protected void checkType(String resultType, String[] types)
            throws PluginException {
        for (int i = 0; i < types.length; i++) {
            if (resultType.equalsIgnoreCase(types[i])) return;
        }
        throw new PluginException("Invalid type: " + resultType);
    }

    //  number formatting

    public final int getDoublePrecision() {
        return doublePrecision;
    }

    /*  "inf" =
     *    arbitrary decimals (up to 10)
     *  otherwise =
     *    the given number of explicit decimals
     */
    protected final void setDoublePrecision(String decStr) {
        formatter.setGroupingUsed(false);
        if (decStr != null) {
            try {
                if (!decStr.equals("inf")) {
                    int dec = Integer.parseInt(decStr);
                    setDoublePrecision(dec, true);
                } else {
                    setDoublePrecision(10, false);
                }
            } catch (NumberFormatException e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
    }

    /*  Sets up minimum double precision.
     *
     *  Same as setDoublePrecision(d, true)
     *    with decimal padding
     */
    public final void setDoublePrecision(int d) {
        setDoublePrecision(d, true);
    }

    /*  Sets up double precision.
     *
     *  d > 0: d decimals, padded with '0' or '#' according to the
     *  padZero parameter
     *  d <= 0:  no decimals
     */
    public final void setDoublePrecision(int d, boolean padZero) {
        formatter.setGroupingUsed(false);
        doublePrecision = d;
        if (d > 0) {
            StringBuffer pattern = new StringBuffer();
            pattern.append("###0.");
            int x = padZero ? '0' : '#';
            for (int i = 0; i < d; i++) {
                pattern.append((char)x);
            }
            formatter.applyPattern(new String(pattern));
        } else {
            formatter.applyPattern("###0");
        }
    }

    public final String format(double x) {
        if (Double.isNaN(x)) {
            return new String("");
        } else {
            return formatter.format(x);
        }
    }
    
    /*  returns a String representation of the given number
     *  padded with spaces on its left in order to align it to the decimal point
     */
    public final String format(double x, int decWidth) {
        String sx = format(x);
        int i = sx.indexOf(".");
        if (i == -1) {
            i = sx.length();
        }
        StringBuffer ssx = new StringBuffer();
        for (int j = i; j < decWidth; j++) {
            ssx.append(' ');
        }
        ssx.append(sx);
        return new String(ssx);
    }

    public final StringBuffer format(double x, StringBuffer sb) {
        if (Double.isNaN(x)) {
            return sb;
        } else {
            return formatter.format(x, sb, new FieldPosition(0));
        }
    }

    /*  returns the contents of the array in a formatted form
     */
    public final String format(double[][] x, int decWidth) {
        StringBuffer sb = new StringBuffer();
        for (int n = 0; n < x[0].length; n++) {
            if (n > 0) sb.append("\n");
            sb.append(format(x[0][n], decWidth) + "\t" +
                    format(x[1][n], decWidth));
        }
        return new String(sb);
    }

    public void setProgressMonitor(MProgressMonitor monitor) {
    }
    
    public final Molecule setMolecule(Molecule input)
	throws PluginException {
	return setMolecule(input, true);
    }

    public Molecule setMolecule(Molecule input, boolean standardize)
            throws PluginException {
        return setMolecule(input, standardize, true);
    }

    public Molecule setMolecule(Molecule input, boolean standardize,
            boolean keepIndexing) throws PluginException {
        //  is input aromatized?
        inputAromatized = false;
        int iN = 0;
        while (!inputAromatized && iN < input.getAtomCount()) {
            inputAromatized |= input.getAtom(iN).hasAromaticBond();
            iN++;
        }
        //  make a copy of the input to keep indexing
        Molecule copy = input.cloneMoleculeWithDocument();
        //  store copy atom count
        int copyAtomCount = copy.getAtomCount();
        //  save atom references in a Vector
        Vector atoms = null;
        if (keepIndexing) {
            atoms = new Vector(copyAtomCount);
            for (int n = 0; n < copyAtomCount; n++) {
                atoms.addElement(copy.getAtom(n));
            }
        }
        if (standardize) {
            //  copy will be standardized
            copy = createStandardizedMolecule(copy);
            //  remove temporary labels from the MoleculeGraph
            copy.clearExtraLabels();
            copy.setAtomSetSeqs(0);
            copy.setBondSetSeqs(0);
        }
        //  create atom index map
        if (keepIndexing) {
            atomCount = copyAtomCount;
            atomIndexMap = new int[copyAtomCount];
            for (int i = 0; i < copyAtomCount; i++) {
                MolAtom atom = (MolAtom)atoms.elementAt(i);
                atomIndexMap[i] = copy.indexOf(atom);
            }
        }
        //  set input molecule given to the plugin
        Molecule cm = getMainMolecule(createModifiedInputMolecule(copy));
        if (!keepIndexing) {
            atomCount = cm.getAtomCount();
            atomIndexMap = null;
        }
	setInputMolecule(cm);
        inputDim = cm.getDim();
        //  can results be assigned to the atoms of input?
        originalAtomsKept = keepIndexing;
        //  CalculatorPlugin.getCalcMolecule()
        calcMolecule = cm;
        //  CalculatorPlugin.setMolecule
        sourceMolecule = keepIndexing ? input : cm;
        return sourceMolecule;
    }

    //  Allows subclasses to modify the input molecule
    //  of calculation in its derived form.

    protected Molecule createModifiedInputMolecule(Molecule input)
            throws PluginException {
        return input;
    }

    //  returns the dimension of the input molecule

    public int getInputMolDim() {
        return inputDim;
    }

    public Molecule getCalcMolecule() {
        return calcMolecule;
    }
    
    protected Molecule createStandardizedMolecule(Molecule m,boolean isMsCalc) throws PluginException{
        return createStandardizedMolecule(m);
    }
    
    //  Creates a standardized molecule from the given one.
    //  If the plugin doesn't take care of multi-fragment molecules,
    //  returns only the largest fragment of the standardized input.

    protected Molecule createStandardizedMolecule(Molecule input)
            throws PluginException {
        Molecule mol = input;
        if (!handlesMultiFragmentMolecules() && input.getFragCount() > 1) {
            CGraph[] frags = input.findFrags(mol.getClass());
            int maxIndex = 0;
            int maxAtomCount = frags[0].getNodeCount();
            for (int i = 1; i < frags.length; i++) {
                if (frags[i].getNodeCount() > maxAtomCount) {
                    maxIndex = i;
                    maxAtomCount = frags[maxIndex].getNodeCount();
                }
            }
            mol = (Molecule)frags[maxIndex];
        }
        standardize(mol);
        return mol;
    }

    //  Allows subclasses to obtain a customized molecule from the given one.

    protected Molecule getMainMolecule(Molecule m) throws PluginException {
        return m;
    }

    /*  Returns a clone of the input molecule of the calculation.
     *  Returns a properly aromatized molecule if desired.
     */
    protected Molecule getDisplayMolecule() throws PluginException {
        Molecule displayMolecule = sourceMolecule.cloneMoleculeWithDocument();
        //  remove all 'old' property values
        displayMolecule.clearProperties();
        //  dearomatize the calculated molecule if the original was not aromatized
        if (!originalAtomsKept && !inputAromatized) {
            displayMolecule.dearomatize();
        }
        return displayMolecule;
    }

    //  Returns whether the calculator can handle
    //  multi-fragment molecules.

    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /*  Can be overridden by subclasses.
     */
    protected boolean isMsCalc() {
        return false;
    }

    //  Sets global parameters or global defaults of the calculator plugin.
    //    - global parameters alter the behavior of calculator plugins entirely
    //    - global default parameters set up fall-back default values of the
    //    plugin
    //
    //  Throws a PluginException when something is wrong with these parameters.

    public void setParameters(Properties params) throws PluginException {
    }

    /*  All calculator plugins should return with
     *  pH value according to the parameters if possible.
     *
     *  Returns NaN otherwise.
     */
    public double getpH() {
        return Double.NaN;
    }

    //  checks validity of the given Molecule

    public void checkMolecule(Molecule m)
	throws PluginException {
	if(m.isQuery()) {
	    throw new PluginException("Calculation result is not defined for "+
				      "query molecules.");
	}
	if (containsPseudoAtom(m)) {
	    throw new PluginException("Calculation result is not defined for "+
				      "molecules with pseudo atoms.");
	}
	if (containsSRUSgroup(m)) {
	    throw new PluginException("Calculation result is not defined for "+
				      "molecules with SRU S-groups.");
	}
	if (containsMulticenterSgroup(m)) {
	    throw new PluginException("Calculation result is not defined for "+
				      "molecules with multicenter S-groups.");
	}
	if (containsCoordinateBond(m)) {
	    throw new PluginException("Calculation result is not defined for "+
				      "molecules with coordinate bonds.");
	}
    }


    //  input molecule setters/getters
    //  setInputMolecule(inputMolecule) @ CalculatorPlugin

    protected abstract void setInputMolecule(Molecule m)
	throws PluginException;
    
    //  Starts the calculation.
    //
    //  Returns whether the calculation was successful.

    public abstract boolean run() throws PluginException;

    //   Result getters

    //  indicates whether the calculator produced an error

    public boolean isOK() {
        return getErrorMessage().length() == 0 &&
                getWarningMessage().length() == 0;
    }

    //  returns an error message generated by the calculator

    public String getErrorMessage() {
        return new String("");
    }

    //  returns a warning message generated by the calculator

    public String getWarningMessage() {
        return new String("");
    }

    /* Return a message which describes the result or the problem if any.
     */
    public final String getResultMessage() {
        String res = getErrorMessage();
        if (res.length() == 0)
            res = getWarningMessage();
        return res;
    }

    /*  returns a remark to the calculation result if any
     */
    public String getRemark() {
        return null;
    }

    //  Returns the result types supported by the calculator.
    //  null - no type specified

    public Object[] getResultTypes() {
        return null;
    }

    /*  returns a string representation of the given resultType
     */
    public String getTypeString(Object resultType) {
        return resultType.toString();
    }

    /*  returns the domain of the specified resultType (MOLECULE/ATOM)
     */
    public int getResultDomain(Object resultType) {
        return MOLECULE;
    }

    /*  returns the number of specified resultType values
     */
    public int getResultCount(Object resultType) {
        return 1;
    }

    /*  returns the i'th value of the specified result type
     *
     *  i is a 0-based values index
     */
    public Object getResult(Object resultType, int i)
        throws PluginException {
        return null;
    }

    //  returns a special string representation of the i'th value
    //  of the specified result type

    public String getResultAsString(Object resultType, int i, 
            Object options) throws PluginException {
        return null;
    }

    //  returns an overall string representation of the values
    //  of the specified result type

    public String getResultsAsString(Object resultType, int i, 
            Object options) throws PluginException {
        return getResultAsString(resultType, i, options);
    }

    //  returns the RGB color of the i'th value of the specified result type

    public int getResultAsRGB(Object resultType, int i, 
            Object options) throws PluginException {
        return 0x00;
    }

    //  returns the RGB color of the overall result of the specified result type

    public long getResultsAsRGB(Object resultType, int i, 
            Object options) throws PluginException {
        return getResultAsRGB(resultType, i, options);
    }

    /*  returns true when the i'th result value of this result type
     *  can be regarded as neglectable in some 'typical' context
     */
    public boolean isNegligibleResult(Object resultType, int atomIndex,
            Object options) throws PluginException {
        return false;
    }

    //  returns the i'th value of the specified result type
    //  based on the String representation of its index

    public Object getResult(Object resultType, String index)
        throws PluginException {
        return getResult(resultType, (index != null) ? Integer.parseInt(index) :
            0);
    }

    //  gets the Molecule the result is assigned to

    public Molecule getResultMolecule() throws PluginException {
        return null;
    }

    /*  returns the result molecules
     */
    public Molecule[] getResultMolecules() throws PluginException {
        return null;
    }

    public PluginMDocSource getResultSource() throws PluginException {
        return null;
    }

    // -----------------------------------------------------------------------
    // Methods for the first result type from this point
    // -----------------------------------------------------------------------

    public int getResultDomain() {
        return getResultDomain(getResultTypes()[0]/*type*/);
    }

    //  returns the number of result values

    public int getResultCount() {
        return getResultCount(getResultTypes()[0]/*type*/);
    }

    //  returns the i'th value of the result

    public Object getResult(int i) throws PluginException {
        return getResult(getResultTypes()[0]/*type*/, i);
    }

    public Object getResult(String id)
        throws PluginException {
        return getResult(getResultTypes()[0]/*type*/, id);
    }

    //  returns a special string representation of the i'th result value

    public String getResultAsString(int i, Object options)
        throws PluginException {
        return getResultAsString(getResultTypes()[0]/*type*/, i, options);
    }

    //  returns a special string representation of the overall result

    public String getResultsAsString(int i, Object options)
        throws PluginException {
        return getResultAsString(i, options);
    }

    //  returns an RGB triplet for the i'th result value

    public int getResultAsRGB(int i, Object options) throws PluginException {
        return getResultAsRGB(getResultTypes()[0]/*type*/, i, options);
    }

    //  returns an RGB triplet of the overall result

    public long getResultsAsRGB(int i, Object options) throws PluginException {
        return getResultAsRGB(i, options);
    }

    // -----------------------------------------------------------------------
    // Methods for the first result type up to this point
    // -----------------------------------------------------------------------

    public final int getAtomCount() {
        return atomCount;
    }

    public final int getAtomIndex(int n) {
        return (atomIndexMap == null) ? n : atomIndexMap[n];
    }

    public final boolean isInputMoleculeAromatized() {
        return inputAromatized;
    }

    //  Dearomatizes the molecule, standardizes its ionic groups
    //  and aromatizes it again.
    public void standardize(Molecule m) {
        m.dearomatize();
        standardizeIonicGroups(m);
        m.aromatize(1);
    }

    /*  converts these groups into their canonical tautomeric forms
     *    donor-acceptor pairs at the same positions
     */
    protected static void standardizeIonicGroups(Molecule m) {
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = m.getAtom(i);
            if (atom.getAtno() == 7 && atom.getCharge() == 1) { // N+
                int radical = atom.getRadical();
                if (radical != 2 &&
                    radical != 6 &&
                    radical != 10) {
                    for (int j = atom.getEdgeCount() - 1; j >= 0; j--) { 
                        MolAtom a = (MolAtom)atom.getLigand(j);     // O-
                        if (a.getAtno() == 8) {
                            MolBond bond = (MolBond)atom.getEdge(j);
                            if (bond.getType() == MolBond.SINGLE &&
                                    a.getCharge() == -1) {
                                neutralizeChargePair(m, atom, a, bond);
                                break;
                            }
                        }
                    }
                }
            } else if (atom.getAtno() == 16 && atom.getCharge() == 1) { // S+
                int carbonLigandCount = 0; // neutral C ligands
                MolBond O_bond = null;
                MolAtom O_atom = null; // O-
                for (int i2 = atom.getEdgeCount() - 1; i2 >= 0; i2--) {
                    MolAtom a = (MolAtom)atom.getLigand(i2);
                    if (a.getAtno() == 8) {
                        MolBond bond = (MolBond)atom.getEdge(i2);
                        if (bond.getType() == MolBond.SINGLE &&
                            a.getCharge() == -1) {
                            O_bond = bond;
                            O_atom = a;
                        }
                    } else if (a.getAtno() == 6 &&
                                ((MolBond)atom.getEdge(i2)).getType() == MolBond.SINGLE && 
                                a.getCharge() == 0) { // C
                        carbonLigandCount++;
                    }
                }
                if (O_bond != null && carbonLigandCount >= 2) {
                    neutralizeChargePair(m, atom, O_atom, O_bond);
                }
            }
        }
    }

    /*  neutralizes both charged atoms
     *    - the bond stays single if the positively charged atom has an
     *      H atom to lose (an explicit one is removed),
     *      otherwise it is converted to double bond
     */
    private static void neutralizeChargePair(Molecule m,
                                             MolAtom atom1, MolAtom atom2,
                                             MolBond bond) {
        MolAtom positiveAtom = (atom1.getCharge() > 0) ? atom1 : atom2;
        int bndTyp = MolBond.DOUBLE;
        if (positiveAtom.getImplicitHcount() > 0) {
            bndTyp = MolBond.SINGLE;
        } else {
            for (int i = positiveAtom.getEdgeCount() - 1; i >= 0; i--) {
                MolAtom a = (MolAtom)positiveAtom.getLigand(i);
                if (a.isImplicitizableH(0)) {
                    m.removeNode(a);
                    bndTyp = MolBond.SINGLE;
                    break;
                }
            }
        }
        bond.setType(bndTyp);
        atom1.setCharge(0);
        atom2.setCharge(0);
        atom1.valenceCheck();
        atom2.valenceCheck();
    }

    /*  decharges these groups by migrating their electrons
     */
    protected static void standardizeNeutralGroups(Molecule m) {
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = m.getAtom(i);
            if (atom.getAtno() == 7 && atom.getCharge() == 0) { // N
                for (int j = atom.getEdgeCount() - 1; j >= 0; j--) { 
                    MolAtom a = (MolAtom)atom.getLigand(j);     // O
                    if (a.getAtno() == 8 && a.getCharge() == 0) {
                        MolBond bond = (MolBond)atom.getEdge(j);
                        int type = bond.getType();
                        if (type == MolBond.SINGLE || type == MolBond.DOUBLE) {
                            createChargePair(m, atom, a, bond);
                        }
                        break;
                    }
                }
            } else if (atom.getAtno() == 16 && atom.getCharge() == 0) { // S
                int carbonLigandCount = 0; //   2* C
                MolBond O_bond = null;
                MolAtom O_atom = null; // O
                for (int i2 = atom.getEdgeCount() - 1; i2 >= 0; i2--) {
                    MolAtom a = (MolAtom)atom.getLigand(i2);
                    if (a.getAtno() == 8) {
                        MolBond bond = (MolBond)atom.getEdge(i2);
                        if (bond.getType() == MolBond.DOUBLE &&
                            a.getCharge() == 0) {
                            O_bond = bond;
                            O_atom = a;
                        }
                    } else if (a.getAtno() == 6 &&
                                ((MolBond)atom.getEdge(i2)).getType() == MolBond.SINGLE &&
                                a.getCharge() == 0) { // C
                        carbonLigandCount++;
                    }
                }
                if (O_bond != null && carbonLigandCount >= 2) {
                    createChargePair(m, atom, O_atom, O_bond);
                }
            }
        }
    }

    /*  charges the donor atom positively and the acceptor atom negatively
     *    - a single bond is kept and an H atom of the acceptor is removed
     *    - any other bond is converted to single bond
     */
    private static void createChargePair(Molecule m,
                                         MolAtom donorAtom, MolAtom acceptorAtom,
                                         MolBond bond) {
        if (bond.getType() == MolBond.SINGLE) {
            for (int i = acceptorAtom.getEdgeCount() - 1; i >= 0; i--) {
                MolAtom a = (MolAtom)acceptorAtom.getLigand(i);
                if (a.isImplicitizableH(0)) {
                    m.removeNode(a);
                    break;
                }
            }
        } else {
            bond.setType(MolBond.SINGLE);
        }
        donorAtom.setCharge(1);
        acceptorAtom.setCharge(-1);
        donorAtom.valenceCheck();
        acceptorAtom.valenceCheck();
    }

    /*  returns whether the plugin supports multithreaded run.
     */
    public boolean isMultiThreadedRunEnabled() {
        return true;
    }
    //Class.forName wrapper
     static Class cachedPluginClass;
     static Class classForName(String className) {
         try {
                return Class.forName(className);
         } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError();
                error.initCause(e);
                throw error;
         }
     }
}
