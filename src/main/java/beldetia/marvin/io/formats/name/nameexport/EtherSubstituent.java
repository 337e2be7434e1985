/*
 * Ether used as a substituent, with its operand set at construction and an optional bridge atom.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Ether substituent on a parent part.
 */
class EtherSubstituent extends Ether {
    
    EtherSubstituent(final MolAtom originalAtom, final MolAtom linkAtom, final Part operand) {
        super(originalAtom, linkAtom);
        setOperand(operand);
    }

    EtherSubstituent(final MolAtom originalAtom, final MolAtom linkAtom, final MolAtom bridgeAtom, final Part operand) {
        super(originalAtom, linkAtom, bridgeAtom);
        setOperand(operand);
    }

    /**
     * Flags for elision every entry in the list whose part is this ether's operand; other entries
     * are left unchanged.
     */
    void markSubstituents(final ArrayList substituents) {
        for (final Iterator iter = substituents.iterator(); iter.hasNext();) {
            final Substituent substituent = (Substituent) iter.next();
            if (substituent.part == getOperand()) {
                substituent.elided = true;
            }
        }
    }
}
