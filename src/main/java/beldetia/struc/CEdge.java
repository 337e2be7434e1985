package beldetia.struc;

/**
 * An edge between two nodes. Its direction (node1 to node2) matters for stereo bonds.
 */
public abstract class CEdge {
    CNode node1;
    CNode node2;

    protected CEdge(CNode node1, CNode node2) {
        this.node1 = node1;
        this.node2 = node2;
    }

    public CNode getNode1() {
        return node1;
    }

    public CNode getNode2() {
        return node2;
    }

    public CNode getOtherNode(CNode node) {
        return node == node1 ? node2 : node1;
    }

    /**
     * Reverses the direction of the edge.
     */
    public void swap() {
        CNode n = node1;
        node1 = node2;
        node2 = n;
    }
}
