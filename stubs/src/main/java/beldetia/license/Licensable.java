/*
 * Stand-in for the licensing interface of the original product, which is not part of this
 * project. Together with LicenseHandler it always refuses: nothing here can make a licence pass.
 */
package beldetia.license;

/**
 * A component that runs only under a licence.
 */
public interface Licensable {
    /**
     * True when the component may run.
     */
    boolean isLicensed();

    /**
     * Sets the environment the licence is looked up in.
     */
    void setLicenseEnvironment(String environment);
}
