package beldetia.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;

/**
 * Finds where the classes are loaded from.
 */
public class FindCodeBase {

    /**
     * Returns the folder or jar file the classes load from as a local path, the location as a
     * URL string when it is not a local file, or null when it is not known.
     */
    public static String getCodeBaseDir() {
        CodeSource source = FindCodeBase.class.getProtectionDomain().getCodeSource();
        URL location = source == null ? null : source.getLocation();
        if (location == null) {
            return null;
        }
        if (!"file".equals(location.getProtocol())) {
            return location.toString();
        }
        try {
            return new File(location.toURI()).getPath();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return location.toString();
        }
    }

    /**
     * True when the string starts with a URL scheme such as "http:" or "file:". A Windows drive
     * letter ("C:") is not taken for a scheme.
     */
    public static boolean isURL(String s) {
        return s.matches("[A-Za-z][A-Za-z0-9+.-]+:.*");
    }
}
