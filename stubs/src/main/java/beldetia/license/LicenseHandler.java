/*
 * Stand-in for the licence manager of the original product, which is not part of this project.
 * It ALWAYS REFUSES: isLicensed is false and checkLicense throws LicenseException, whatever the
 * component, environment, key, setting or date. No code path here can grant a licence.
 */
package beldetia.license;

/**
 * Answers licence questions, always with no.
 */
public final class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Always false: the stand-in grants no licence.
     */
    public static boolean isLicensed(String component, String environment) {
        return false;
    }

    /**
     * Always false: the stand-in grants no licence.
     */
    public boolean isLicensed(String component) {
        return false;
    }

    /**
     * Always throws: the stand-in grants no licence.
     */
    public static void checkLicense(String component, String environment) {
        throw new LicenseException("No licence for " + component
                + ": this build has a licence stand-in that always refuses.");
    }
}
