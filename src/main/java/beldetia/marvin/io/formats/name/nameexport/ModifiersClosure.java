/*
 * A Part tied to one atom whose description is the fixed text given at construction, stored
 * together with its owning modifiers.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

class ModifiersClosure extends Part
{
    private final String text;
    private final Modifiers owner;

    ModifiersClosure(Modifiers modifiers, MolAtom molatom, String s)
    {
        super(molatom);
        this.owner = modifiers;
        text = s;
    }

    String describe()
    {
        return text;
    }
}
