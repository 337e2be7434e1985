package beldetia.struc;

import java.util.ArrayList;

/**
 * A molecule with R-group definitions around its root structure.
 */
public class RgMolecule extends Molecule {
    private Molecule root;
    private ArrayList rgroups = new ArrayList();

    public Molecule getRoot() {
        return root != null ? root : this;
    }

    public int getRgroupCount() {
        return rgroups.size();
    }
}
