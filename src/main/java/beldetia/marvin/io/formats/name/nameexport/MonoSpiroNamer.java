/*
 * Names a spiro compound made of one central ring system, system 0 of the tree, and the systems
 * joined to it. Components are inserted in order: the nucleus first, with the locant of the first
 * shared atom, then each adjacent system with the locant of its shared atom. The leading locant
 * comes from the first inserted component's first ordered locant, and no primes are used.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

/**
 * Names a spiro compound built from a central ring system
 * and the ring systems adjacent to it.
 * @see UnbranchedSpiroNamer
 */
public
class MonoSpiroNamer extends UnbranchedSpiroNamer
{
    MonoSpiroNamer(RingSystemRecognizer.RingTree ringTree, Molecule molecule)
    {
        super(ringTree, molecule);
    }

    void computePartNames()
    {
        RingSystem nucleus = tree.systems[0];
        GeneralSpiroNamer.NameComponent component = nameRingSystem(0, nucleus);
        IntVector adj = nucleus.adjacentSystems;
        for (int i = 0; i < adj.size(); i++) {
            int adjacent = adj.get(i);
            int shared = nucleus.sharedAtoms.get(i);
            // The nucleus component gets only the first shared atom as its locant and is inserted
            // once; the variable is then reused for each adjacent system.
            if (i == 0) {
                component.addLocant(shared);
                insertComponent(component);
            }
            component = nameRingSystem(adjacent, tree.systems[adjacent]);
            component.addLocant(shared);
            insertComponent(component);
        }
    }

    protected String getFirstPrime(int depth, String primes)
    {
        return "";
    }

    int getLeadingLocant(int depth, IntVector locantOrder, int[] locants)
    {
        return locants[((GeneralSpiroNamer.NameComponent) components.get(0)).locantOrder.get(0)];
    }

    int getTrailingLocant(int depth, IntVector locantOrder, int[] locants)
    {
        return locants[locantOrder.get(0)];
    }
}
