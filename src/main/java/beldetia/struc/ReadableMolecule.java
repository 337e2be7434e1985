package beldetia.struc;

/**
 * A molecule representation that can be read atom by atom.
 */
public interface ReadableMolecule {
}
