package beldetia.struc;

/**
 * Holds named properties of a structure or a document.
 */
public interface MPropertyContainer {
}
