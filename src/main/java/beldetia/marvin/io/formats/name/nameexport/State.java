/*
 * Holds the state of one naming run: its options, a cache, the depth and some flags. A per-thread
 * current instance lets code reach the options through getOptions without passing State around;
 * getOptions throws NullPointerException if no state was set on the calling thread.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

import java.util.HashMap;

class State {
    boolean checked;
    Molecule molecule;
    HashMap cache;
    int depth;

    TopologyAnalyser topology;
    boolean modified;

    private static final ThreadLocal current = new ThreadLocal();

    public static void setCurrent(State state) {
        current.set(state);
    }

    /**
     * Note for who is modifying the core code: Use this method
     * only to set new S2N options.
     */
    static void setCurrent(S2NOptions options) {
        current.set(new State(options));
    }

    static State getCurrent() {
        return (State) current.get();
    }
    
    final S2NOptions options;

    /**
     * The cache starts empty and depth starts at 0, while molecule and topology stay null until
     * set.
     */
    State(S2NOptions options) {
        cache = new HashMap();
        depth = 0;
        checked = false;
        this.options = options;
    }

    static S2NOptions getOptions() {
        return getCurrent().options;
    }
}
