package beldetia.marvin.util;

/**
 * The kind of environment the classes run in. This build runs only as a plain Java program,
 * never as an applet or under Java Web Start.
 */
public class Environment {
    public static final boolean APPLET = false;
    public static final boolean JAVAWEBSTART = false;
}
