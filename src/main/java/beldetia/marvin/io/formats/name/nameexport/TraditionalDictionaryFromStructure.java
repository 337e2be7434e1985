package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Gets the (preferred) traditional name of a molecule by looking up its
 * dictionary SMILES in the traditional name dictionary. When several names
 * are found, the one that also appears as a value of the traditional
 * name export dictionary is preferred.
 */
class TraditionalDictionaryFromStructure {
    private static HashMap preferredNames;

    static String getPreferredName(Molecule molecule) throws IUPACNamer.Error {
        String smiles = Util.getDictionarySmiles(molecule);
        List names = beldetia.naming.n2s.Dictionary.getTraditionalDict().smilesToNames(smiles);
        // No dictionary match throws NoCommonName rather than returning null.
        if (names == null) {
            throw new IUPACNamer.NoCommonName();
        }
        // With the all option, every name is returned, one per line.
        if (State.getOptions().all) {
            return Util.join(names, '\n');
        }
        if (names.size() == 1) {
            return (String) names.get(0);
        }
        for (Iterator i = names.iterator(); i.hasNext();) {
            String name = (String) i.next();
            initPreferredNames();
            // The preferred name is the first one, in dictionary order, that is also a value in
            // the export dictionary.
            if (preferredNames.containsKey(name)) {
                return name;
            }
        }
        System.err.println("Unexpected structure which has no preferred traditional name for export: " + smiles);
        // If no name is preferred, the first name is returned and a warning is printed.
        return (String) names.get(0);     // Better return something
    }

    /**
     * The preferred-name set is built once on first use; the build is not synchronized.
     */
    private static void initPreferredNames() {
        if (preferredNames != null) {
            return;
        }
        preferredNames = new HashMap();
        for (Iterator i = TraditionalDictionary.entries().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String key = (String) e.getValue();
            preferredNames.put(key, Boolean.TRUE);
        }
    }
}
