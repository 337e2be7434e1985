/*
 * Ether that joins two candidate parts, one of which is chosen as the parent structure while the
 * other becomes the named operand. selectParent must run before naming, because composeName throws
 * while no parent is chosen.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class EtherParent extends Ether {

    Part leftPart;
    Part rightPart;
    Part parentPart;
    MolAtom connectAtom;

    public EtherParent(Molecule mol, MolAtom originalAtom, int atomicNumber, 
            Part leftPart, Part rightPart, MolAtom connectAtom) {
        super(mol, atomicNumber);
        this.sourceAtom = originalAtom;
        this.leftPart = leftPart;
        this.rightPart = rightPart;
        this.connectAtom = connectAtom;
    }

    /**
     * Any candidate other than leftPart makes rightPart the parent. A simple operand then gets a
     * radical on its atom bonded to connectAtom.
     */
    void selectParent(Part parentCandidate) {
        if (leftPart == parentCandidate) {
            parentPart = leftPart;
            setOperand(rightPart);
        } else {
            parentPart = rightPart;
            setOperand(leftPart);
        }
        if (getOperand() instanceof SimplePart) {
            connectToAtom((SimplePart)getOperand(), connectAtom);
        }
    }
    
    
    /**
     * Scans the part's atoms from last to first, maps each one back to the source molecule, and
     * stops at the first atom bonded to connectAtom, passing that bond's type to addRadicals.
     */
    private void connectToAtom(SimplePart part, MolAtom connectAtom) {
        Molecule m = part.originalMolecule;
        for (int i = m.getAtomCount(); --i >= 0;) {
            MolAtom atom = m.getAtom(i);
            MolAtom originalAtom = SubmoleculeBuilder.originalAtom(atom);
            MolBond bond = (MolBond)originalAtom.getEdgeTo(connectAtom);
            if (bond != null) {
                part.addRadicals(atom, bond.getType());
                break;
            }
        }
    }
    
    String composeName() {
        if (parentPart == null) {
            throw new Error("Unset parent for ether");
        }
        return super.composeName();
    }

}
