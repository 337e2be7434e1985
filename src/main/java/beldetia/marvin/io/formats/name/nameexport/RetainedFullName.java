package beldetia.marvin.io.formats.name.nameexport;

abstract class RetainedFullName {
    private static String[] ethyneNames = {
        "ethyne",
        "acetylene"
        };
    private static String[] traditionalNames = {
        "2-(acetyloxy)benzoic acid", "aspirin",
                "1,3,7-trimethylpurine-2,6-dione", "caffeine",
                "methylbenzene", "toluene",
    };
    static String lookupFullName(String formula) {
        if (Options.noDict) {
            return null;
        }
        String name = findPair(formula, ethyneNames);
        if (name == null && Options.traditionalFullNames) {
            name = findPair(formula, traditionalNames);
        }
        return name;
    }
    static String findPair(String formula, String[] pairs) {
        for (int i = pairs.length; (i -= 2) >= 0;) {
            if (pairs[i].equals(formula)) {
                return pairs[i+1];
            }
        }
        return null;
    }
}
