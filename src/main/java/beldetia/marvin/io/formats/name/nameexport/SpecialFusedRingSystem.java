/*
 * Base for fused ring systems that have their own naming scheme. createSpecialSystem asks
 * Polyacene, Polyalene, Polyphenylene and Polyhelicene in that order and returns the first
 * non-null result, or null. Instances keep their RingSystem, report themselves as terminal ring
 * systems and never allow elision.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

abstract class SpecialFusedRingSystem extends SimplePart {

    RingSystem ringSystem;

    static SpecialFusedRingSystem createSpecialSystem(Molecule molecule, int[] indices, RingSystem ringSystem) {
        SpecialFusedRingSystem result;

        result = Polyacene.create(molecule, indices, ringSystem);
        if (result != null) {
            return result;
        }
        result = Polyalene.create(molecule, indices, ringSystem);
        if (result != null) {
            return result;
        }
        result = Polyphenylene.create(molecule, indices, ringSystem);
        if (result != null) {
            return result;
        }
        result = Polyhelicene.create(molecule, indices, ringSystem);
        if (result != null) {
            return result;
        }

        return null;
    }

    SpecialFusedRingSystem(final Molecule molecule, int[] indices, RingSystem ringSystem) {
        super(molecule, indices);
        this.ringSystem = ringSystem;
    }

    boolean isTerminal() {
        return true;
    }

    boolean isRingSystem() {
        return true;
    }

    boolean allowsElision() {
        return false;
    }
}
