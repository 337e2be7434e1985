package beldetia.struc;

/**
 * The document a molecule belongs to.
 */
public class MDocument {
    private Molecule mainMolecule;

    public MDocument(Molecule m) {
        mainMolecule = m;
        m.setDocument(this);
    }
}
