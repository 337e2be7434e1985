/*
 * Translates English names into a target language read from a user dot file, using a remote HTTP
 * translation service. loadLanguage looks up the language only once; when there is no language,
 * translate returns the name unchanged. Only the last successful source and translation pair is
 * cached. On any failed request or unexpected reply, the original name is returned.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.naming.n2s.Standardize;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

class NameTranslator {
    final static Logger logger = Logger.getLogger("beldetia.marvin.io.formats.name.nameexport.NameTranslator");

    static synchronized String translate(String name) {
        loadLanguage();
        if (language == null) {
            return name;
        }
        // This one-entry cache lets the same name repeated in a row skip the request.
        if (name.equals(lastSource)) {
            return lastTranslation;
        }
        try {
            logger.finer("Translating '" + name + "'...");
            // The language pair is English to the configured language, with the separator written
            // URL-encoded.
            String url = "https://ajax.googleapis.com/ajax/services/language/translate?v=1.0&q=" + URLEncoder.encode(name, "UTF-8") + "&langpair=en%7C" + language;
            String text = UtilLegacy.readURL(url, "http://s2n-client.example");
            final String ending = "\"responseStatus\": 200}\n";
            // A reply counts as a success only if it ends with exactly this status text including
            // the newline; anything else is logged and the name stays untranslated and uncached.
            if (text.endsWith(ending)) {
                logger.finest("Google response: " + text);
                text = text.replaceFirst("^.*translatedText\":\"([^\"]*)\".*$", "$1").trim();
                // The escaped ampersand is restored before HTML entities are decoded.
                text = Standardize.decodeHTML(text.replace("\\u0026", "&"));
                lastSource = name;
                lastTranslation = text;
                logger.finer("Translated name: " + text);
                name = text;
            } else {
                logger.finer("Translation failed: " + text);
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Translation failed", e);
        }
        return name;
    }

    static String lastSource;
    static String lastTranslation;

    // "?" means the language has not been looked up yet, null means no translation
    private static String language = "?";

    // Load user language from the "naming/s2n-language.txt" dot file
    private static synchronized void loadLanguage() {
        if (language != "?") { return; }
        // The language is set to null before the file is read, so a missing or unreadable file is
        // not looked up again and means no translation.
        language = null;
        logger.finest("Searching for desired s2n language");
        try {
            final File languageFile = DotfileUtil.getDotFileWithEnsuredPath("naming/s2n-language.txt");
            if (!languageFile.exists()) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("No s2n language file: " + languageFile + ". No translation will be performed.");
                }
                return;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(languageFile))) {
                // Only the first line is used; an empty file gives null, which also turns
                // translation off.
                language = reader.readLine();
            }
            logger.fine("s2n language: " + language);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Getting s2n language failed", e);
        }
    }
}
