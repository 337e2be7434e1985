package beldetia.marvin.io.formats.name.nameexport;

// This is a record class only - it does not implement any functionality.
public class S2NOptions implements Cloneable {
    public boolean unicode;
    // If true substitutions on locanted carbons with a substituted hydrogen should be a substitution with modified suffix,
    // otherwise simple suffix
    public boolean indicateSubstitutedHydrogens;
    // Whether locants are always indicated strictly
    public boolean strictLocants;
    // If true, italics are treated specially when ordering names, otherwise just normal alphabetical order.
    public boolean italicsSpecialForOrdering;
    // If true the locants for substitutions on saturated atoms are minimized first.
    public boolean minimizeSaturatedAtomsFirst;
    // If true substituted unsaturations are named using traditional style groups (benzoyl, salicyl, ...)
    public boolean traditionalGroups;
    // If true we try to name whole molecules using traditional names (imidazole, piperidine, ...)
    public boolean traditionalFullNames;
    // If true we don't use any traditional names
    public boolean noDict;
    // If true then enclosing brackets are minimized
    public boolean minimizeBrackets;
    // Only for traditional names, the common names should be used 
    public boolean common;
    // Only for traditional names, all possible names should be returned, use newline to separate them
    public boolean all;

    /**
     * These are fresh presets. Fields not set here, such as unicode, noDict, common and all, stay
     * false.
     */
    public static S2NOptions IUPAC() {
        S2NOptions options = new S2NOptions();
        options.indicateSubstitutedHydrogens = true;
        options.strictLocants = true;
        options.italicsSpecialForOrdering = true;
        options.minimizeSaturatedAtomsFirst = true;
        options.traditionalGroups = false;
        options.traditionalFullNames = false;
        options.minimizeBrackets = false;
        return options;
    }

    /**
     * The traditional preset turns on traditional groups, whole-molecule names and minimal
     * brackets, and uses loose locants.
     */
    public static S2NOptions traditional() {
        S2NOptions options = new S2NOptions();
        options.indicateSubstitutedHydrogens = false;
        options.strictLocants = false;
        options.italicsSpecialForOrdering = true;
        options.minimizeSaturatedAtomsFirst = false;
        options.traditionalGroups = true;
        options.traditionalFullNames = true;
        options.minimizeBrackets = true;
        return options;
    }
}
