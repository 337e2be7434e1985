/*
 * Shows a molecule in a 3D viewer for debugging, with optional atom labels and selected atoms, in
 * a single window. The viewer classes are found by reflection and set up only through named
 * callbacks. If those classes are not on the classpath, a message is printed and nothing is shown.
 * The static frame and frameShown fields are shared with waitForClose, so a caller shows a
 * molecule first and then calls waitForClose to block until the user closes the window.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MoleculeGraph;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;

// Utility functions for debugging
class DebugUtil {
    // 3D display of a molecule
    // Nothing is shown while a previously opened frame is still visible
    static void show(MoleculeGraph g) {
        showWithLabels(g, null, null);
    }

    // Show molecule with atom numbers displayed
    static void showWithAtomNumbers(MoleculeGraph g) {
        // Labels are 0-based atom indices, so a molecule with 3 atoms is labelled "0", "1" and
        // "2".
        String[] labels = new String[g.getAtomCount()];
        for (int i = 0; i < labels.length; ++i) {
            labels[i] = Integer.toString(i);
        }
        showWithLabels(g, labels, null);
    }

    /**
     * Each entry of locants is turned into a locant string by Util.formatLocant, and the labels
     * keep the order of locants.
     */
    static void showWithLocants(MoleculeGraph g, int[] locants) {
        String[] labels = new String[locants.length];
        for (int i = 0; i < locants.length; ++i) {
            labels[i] = Util.formatLocant(locants[i]);
        }
        showWithLabels(g, labels, null);
    }

    /**
     * Holds the most recently opened window; a new one is created only after this one is no longer
     * visible.
     */
    static private JFrame frame;
    /**
     * Set when a window is opened and cleared by waitForClose, so each opened window is waited for
     * at most once.
     */
    static private boolean frameShown;

    static void showWithLabels(MoleculeGraph g, Object[] labels, int[] selectedAtoms) {
        if (frame != null && frame.isVisible()) { return; }
        g = (MoleculeGraph)g.clone();
        // A null labels array means no createAtomLabels call is made; otherwise the labels are
        // handed over as a new list.
        ArrayList labelList = labels == null ? null : new ArrayList(Arrays.asList(labels));
        try {
            // Probing for this class first means a missing viewer gives one printed message and an
            // early return instead of a reflection stack trace.
            Class.forName("beldetia.marvin.space.gui.MSpace");
        } catch (ClassNotFoundException e) {
            System.err.println(e.toString());
            return;
        }
        try {
            JPanel panel = new JPanel();
            panel.setSize(400, 400);
            // The viewer is built through its boolean constructor with true, and every later
            // setting goes through the generic callback interface.
            CallbackIface mSpaceEasy = (CallbackIface) Class.forName("beldetia.marvin.space.MSpaceEasy").getConstructor(
                    boolean.class).newInstance(Boolean.TRUE);
            mSpaceEasy.callback("addCanvas", panel);
            mSpaceEasy.callback("addPopupMenu", null);
            mSpaceEasy.callback("setLicenseKey", null);
            mSpaceEasy.callback("setSize", new Object[]{new Integer(800), new Integer(600)});
            mSpaceEasy.callback("setProperty", new Object[]{"SynchronMode", "true"});
            mSpaceEasy.callback("setProperty", new Object[]{"Ligand.DrawType", "BallAndWire"});
            Object molecule = mSpaceEasy.callback("addMoleculeTo", new Object[]{g, new Integer(0)});
            if (labelList != null) {
                mSpaceEasy.callback("createAtomLabels", new Object[]{molecule, labelList});
            }
            if (selectedAtoms != null) {
                // selectAtom is looked up on the runtime class of the object returned by
                // addMoleculeTo and is invoked once for each index in selectedAtoms.
                Method method = molecule.getClass().getMethod("selectAtom", new Class[]{int.class});
                for (int i = 0; i < selectedAtoms.length; ++i) {
                    method.invoke(molecule, new Object[]{new Integer(selectedAtoms[i])});
                }
            }
            frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(panel);
            frame.pack();
            frame.show();
            frameShown = true;
            return;
        } catch (Exception e) {
            // Any failure while building the viewer or the frame is printed, and no window is
            // opened.
            e.printStackTrace(System.err);
            return;
        }
    }

    // Blocks until the frame opened by showWithLabels has been closed
    static void waitForClose() {
        if (frame == null || !frameShown) { return; }
        // Polls every 100 ms until the frame reports visible, then clears frameShown, then polls
        // until it is closed; interrupts are swallowed and polling goes on.
        while (frameShown && !frame.isVisible()) {
            try { Thread.sleep(100); } catch (InterruptedException e) { }
        }
        frameShown = false;
        while (frame.isVisible()) {
            try { Thread.sleep(100); } catch (InterruptedException e) { }
        }
    }
}
