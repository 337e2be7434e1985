/*
 * Maps systematic names to traditional names using a bundled UTF-8 table that is loaded on first
 * use. Each line is decoded by NamingDataLoader.read and split at its first tab, and two entries
 * are added in code.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.io.formats.name.util.NamingDataLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Set;

class TraditionalDictionary {

    /**
     * Lookup table mapping systematic names to traditional names, loaded lazily
     * from a tab-delimited resource. Every entry must contain a tab character
     * separating the systematic name from the traditional name.
     */
    private static HashMap cache = null;

    static String lookup(String systematicName) {
        // Returns null for a name that is not in the table.
        return (String) getCache().get(systematicName);
    }

    private static HashMap getCache() {
        if (cache == null) {
            cache = load();
        }
        return cache;
    }

    static Set entries() {
        // Returns the map's live entry set rather than a copy.
        return getCache().entrySet();
    }

    private static synchronized HashMap load() {
        HashMap map = new HashMap();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(TraditionalDictionary.class.getResourceAsStream("/beldetia/naming/n2s/table2.dat"), "UTF-8"))) {
            for (;;) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                String s = NamingDataLoader.read(line);
                // Only the first tab splits the line; any later tabs stay in the traditional name.
                int tabPos = s.indexOf('\t');
                if (tabPos == -1) {
                    throw new IUPACNamer.Failure("Invalid traditional name export dictionary entry: " + s);
                }
                String systematicName = s.substring(0, tabPos);
                String traditionalName = s.substring(tabPos + 1);
                // When a systematic name appears twice, the later line wins.
                map.put(systematicName, traditionalName);
            }
        } catch (IOException e) {
            // After a read error the entries loaded so far are kept, and the two entries below are
            // still added.
            e.printStackTrace();
        }
        // These are put after the file is read, so they override any file entries with the same
        // keys.
        map.put("methylbenzene", "toluene"); // virtual entry
        map.put("1,3,7-trimethylpurine-2,6-dione", "caffeine"); // virtual entry
        return map;
    }
}
