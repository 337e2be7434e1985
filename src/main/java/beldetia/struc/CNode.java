package beldetia.struc;

import java.util.ArrayList;

/**
 * A node of a graph: it keeps its edges in the order they were added.
 */
public abstract class CNode {
    ArrayList edges = new ArrayList();
    CGraph parent;

    public int getEdgeCount() {
        return edges.size();
    }

    public CEdge getEdge(int i) {
        return (CEdge) edges.get(i);
    }

    /**
     * Returns the node at the other end of the i-th edge.
     */
    public CNode getLigand(int i) {
        return getEdge(i).getOtherNode(this);
    }

    /**
     * Returns the edge between this node and the given one, or null when they are not joined.
     */
    public CEdge getEdgeTo(CNode node) {
        for (int i = 0; i < edges.size(); i++) {
            CEdge e = (CEdge) edges.get(i);
            if (e.getOtherNode(this) == node) {
                return e;
            }
        }
        return null;
    }

    /**
     * The graph this node was added to last.
     */
    public CGraph getParent() {
        return parent;
    }
}
