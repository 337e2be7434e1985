/*
 * Maps a finished systematic name to a retained name by looking it up in pair tables. The lookup
 * is disabled by Options.noDict, the ethyne pair is always checked, and the traditional pairs are
 * checked only when Options.traditionalFullNames is set and no ethyne match was found.
 */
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
    static String lookupFullName(String systematicName) {
        if (Options.noDict) {
            return null;
        }
        String name = findPair(systematicName, ethyneNames);
        if (name == null && Options.traditionalFullNames) {
            name = findPair(systematicName, traditionalNames);
        }
        return name;
    }
    static String findPair(String systematicName, String[] pairs) {
        // Steps back in twos from pairs.length-2 and only matches even entries, so a retained name
        // given as input maps to nothing. With ethyneNames, i=0 matches "ethyne" and returns
        // "acetylene".
        for (int i = pairs.length; (i -= 2) >= 0;) {
            if (pairs[i].equals(systematicName)) {
                return pairs[i+1];
            }
        }
        return null;
    }
}
