package beldetia.util;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * Replaces every occurrence of a literal string.
     */
    public static String replaceAll(String s, String from, String to) {
        return s.replace(from, to);
    }
}
