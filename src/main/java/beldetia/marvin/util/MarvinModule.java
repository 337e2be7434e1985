package beldetia.marvin.util;

/**
 * Loads modules (such as export formats) by class name.
 */
public class MarvinModule {
    private static int loadsInProgress = 0;

    /**
     * True while a module is being loaded.
     */
    public static synchronized boolean isModuleLoadingInProgress() {
        return loadsInProgress > 0;
    }

    /**
     * Creates an instance of the named module class.
     */
    public static Object load(String className) {
        synchronized (MarvinModule.class) {
            loadsInProgress++;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot load module " + className + ": " + e, e);
        } finally {
            synchronized (MarvinModule.class) {
                loadsInProgress--;
            }
        }
    }
}
