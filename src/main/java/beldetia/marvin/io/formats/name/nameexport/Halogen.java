/*
 * Names a halogen part by turning each 'a' in the element prefix of the halogen atom into 'o', and
 * gives it the largest possible order value.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

/** A part naming a halogen atom. */
public class Halogen extends Part {
    MolAtom halogenAtom;

    Halogen(MolAtom atom, MolAtom halogenAtom)
    {
        super(atom);
        this.halogenAtom = halogenAtom;
    }
    String describe()
    {
        // Every 'a' in the prefix is replaced, not only a final one.
        return Chem.elementPrefix(halogenAtom.getAtno()).replace('a', 'o');
    }
    int getOrder()
    {
        return Integer.MAX_VALUE;
    }
}
