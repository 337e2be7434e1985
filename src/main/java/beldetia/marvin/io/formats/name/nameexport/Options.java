package beldetia.marvin.io.formats.name.nameexport;

/**
 * <code>Options</code> contains some configurable parameters of the name construction process.
 */
public
class Options
{
    public static boolean indicateSubstitutedHydrogens = true;

    public static boolean strictLocants = true;

    public static boolean italicsSpecialForOrdering = true;

    public static boolean minimizeSaturatedAtomsFirst = true;

    /**
     * If set to <code>true</code>, unicode characters are used where necessary.
     * Default is <code>false</code> (ASCII).
     */
    public static boolean unicode = false;

    /**
     * Default value is <code>false</code>.
     */
    public static boolean traditionalFullNames = false;

    /**
     * If set, traditional group names (e.g. phthalate) replace the systematic ones.
     * Default value is <code>false</code>.
     */
    public static boolean traditionalGroups = false;

    /**
     * If set, no dictionary name (retained or traditional) is used for a whole molecule.
     * Default value is <code>false</code>.
     */
    public static boolean noDict = false;

    /**
     * Set by the <code>common</code> and <code>all</code> export options.
     */
    public static boolean common = false;

    public static boolean all = false;

    static {
        resetToDefault();
    }

    /**
     * Sets all parameters to their default values.
     */
    public static void resetToDefault()
    {
        IUPAC();
        unicode = false;
        noDict = false;
        common = false;
        all = false;
    }

    public static void IUPAC()
    {
        indicateSubstitutedHydrogens = true;
        strictLocants = true;
        italicsSpecialForOrdering = true;
        minimizeSaturatedAtomsFirst = true;
        traditionalGroups = false;
        traditionalFullNames = false;
    }

    public static void traditional()
    {
        indicateSubstitutedHydrogens = false;
        strictLocants = false;
        italicsSpecialForOrdering = true;
        minimizeSaturatedAtomsFirst = false;
        traditionalGroups = true;
        traditionalFullNames = true;
    }
}
