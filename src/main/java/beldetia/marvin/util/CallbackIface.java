package beldetia.marvin.util;

/**
 * A module that is driven by named calls.
 */
public interface CallbackIface {
    Object callback(String functionName, Object arg);
}
