/*
 * Stand-in for the licensing exception of the original product, which is not part of this
 * project. LicenseHandler, a stand-in that always refuses, throws it from every licence check.
 */
package beldetia.license;

/**
 * Thrown when a licensed component is used without a licence. Unchecked, so that it passes
 * through methods that declare other exceptions.
 */
public class LicenseException extends RuntimeException {
    public LicenseException(String message) {
        super(message);
    }
}
