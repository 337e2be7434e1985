package beldetia.struc;

import java.util.ArrayList;

/**
 * A reaction: reactants, agents and products. It holds the atoms and bonds of its components
 * (the same objects), in the order the components were added.
 */
public class RxnMolecule extends Molecule {
    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 1;
    public static final int AGENTS = 2;

    private ArrayList[] components = {new ArrayList(), new ArrayList(), new ArrayList()};
    private boolean arrow;

    public int getReactantCount() {
        return components[REACTANTS].size();
    }

    public int getAgentCount() {
        return components[AGENTS].size();
    }

    public int getProductCount() {
        return components[PRODUCTS].size();
    }

    public Molecule getReactant(int i) {
        return (Molecule) components[REACTANTS].get(i);
    }

    public Molecule getAgent(int i) {
        return (Molecule) components[AGENTS].get(i);
    }

    public Molecule getProduct(int i) {
        return (Molecule) components[PRODUCTS].get(i);
    }

    public int getComponentCount(int type) {
        return components[type].size();
    }

    /**
     * @param type 0 reactants, 1 products, 2 agents
     */
    public Molecule getComponent(int type, int i) {
        return (Molecule) components[type].get(i);
    }

    /**
     * Adds a component, and its atoms and bonds to the reaction.
     * @param type 0 reactants, 1 products, 2 agents
     */
    public void addComponent(Molecule m, int type) {
        components[type].add(m);
        fuse(m);
    }

    /**
     * Removes and returns a component.
     * @param type 0 reactants, 1 products, 2 agents
     */
    public Molecule removeComponent(int type, int i) {
        return (Molecule) components[type].remove(i);
    }

    public void setReactionArrow() {
        arrow = true;
    }

    public boolean isReaction() {
        return true;
    }
}
