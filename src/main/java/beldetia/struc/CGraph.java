/*
 * Stores nodes and edges in lists where each element's index is its position, and also files every
 * edge under both of its nodes. getCtab and getBtab turn that structure into index tables, and
 * fragIds and getSSSR work only on those tables. getSSSR breadth-first searches from every node,
 * builds candidate cycles from shortest paths, sorts them by length and keeps those that are
 * independent as edge sets. Because removals shift later positions, any index table goes stale
 * after a removal.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;

/**
 * A graph of nodes and edges, indexed in the order they were added.
 */
public abstract class CGraph {
    /**
     * Raw lists whose positions are the node and edge indices used by every table built here.
     */
    ArrayList nodes = new ArrayList();
    ArrayList edges = new ArrayList();

    public int getNodeCount() {
        return nodes.size();
    }

    public CNode getNode(int i) {
        return (CNode) nodes.get(i);
    }

    public int getEdgeCount() {
        return edges.size();
    }

    public CEdge getEdge(int i) {
        return (CEdge) edges.get(i);
    }

    /**
     * Searches from the end and compares by identity, so it takes linear time and gives -1 for a
     * node of another graph.
     */
    public int indexOf(CNode node) {
        for (int i = nodes.size() - 1; i >= 0; i--) {
            if (nodes.get(i) == node) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(CEdge edge) {
        for (int i = edges.size() - 1; i >= 0; i--) {
            if (edges.get(i) == edge) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Does not check for a node that is already present and sets the node's parent to this graph.
     */
    void addNode(CNode node) {
        nodes.add(node);
        node.parent = this;
    }

    /**
     * Adds the edge to the graph and to both of its nodes.
     */
    void addEdge(CEdge edge) {
        edges.add(edge);
        // The node lists skip an edge they already hold, but the graph list is appended to without
        // a check.
        if (!edge.node1.edges.contains(edge)) {
            edge.node1.edges.add(edge);
        }
        if (!edge.node2.edges.contains(edge)) {
            edge.node2.edges.add(edge);
        }
    }

    public void removeEdge(CEdge edge) {
        edges.remove(edge);
        edge.node1.edges.remove(edge);
        edge.node2.edges.remove(edge);
    }

    /**
     * Removes the node and its edges.
     */
    public void removeNode(CNode node) {
        // Walks backwards because each removeEdge shrinks the node's edge list.
        for (int i = node.edges.size() - 1; i >= 0; i--) {
            removeEdge((CEdge) node.edges.get(i));
        }
        nodes.remove(node);
    }

    /**
     * Returns the neighbour indices of each node, in the order of its edges.
     */
    public int[][] getCtab() {
        int n = nodes.size();
        int[][] ctab = new int[n][];
        for (int i = 0; i < n; i++) {
            CNode node = getNode(i);
            int[] row = new int[node.getEdgeCount()];
            int k = 0;
            for (int j = 0; j < row.length; j++) {
                // A ligand that is not in this graph has index -1 and is left out, and the row is
                // then trimmed to the k entries kept.
                int other = indexOf(node.getLigand(j));
                if (other >= 0) {
                    row[k++] = other;
                }
            }
            ctab[i] = k == row.length ? row : Arrays.copyOf(row, k);
        }
        return ctab;
    }

    /**
     * Returns the edge index table: btab[i][j] is the index of the edge between nodes i and j,
     * or -1.
     */
    public int[][] getBtab() {
        int n = nodes.size();
        // The table is n by n, so memory grows with the square of the node count.
        int[][] btab = new int[n][n];
        for (int i = 0; i < n; i++) {
            Arrays.fill(btab[i], -1);
        }
        for (int e = 0; e < edges.size(); e++) {
            CEdge edge = getEdge(e);
            int a = indexOf(edge.node1);
            int b = indexOf(edge.node2);
            if (a >= 0 && b >= 0) {
                // Both directions are filled, and when two edges join the same pair, the later
                // edge index wins.
                btab[a][b] = btab[b][a] = e;
            }
        }
        return btab;
    }

    /**
     * Returns the fragment index of each node.
     */
    int[] fragIds() {
        int n = nodes.size();
        int[][] ctab = getCtab();
        // Fragments are numbered in order of their lowest node index, using a depth-first walk
        // with an explicit stack.
        int[] frag = new int[n];
        Arrays.fill(frag, -1);
        int count = 0;
        // Each node is pushed only once, when it is first marked, so n slots are enough.
        int[] stack = new int[n];
        for (int i = 0; i < n; i++) {
            if (frag[i] >= 0) {
                continue;
            }
            int top = 0;
            stack[top++] = i;
            frag[i] = count;
            while (top > 0) {
                int a = stack[--top];
                for (int j = 0; j < ctab[a].length; j++) {
                    int b = ctab[a][j];
                    if (frag[b] < 0) {
                        frag[b] = count;
                        stack[top++] = b;
                    }
                }
            }
            count++;
        }
        return frag;
    }

    public int getFragCount() {
        int count = 0;
        int[] frag = fragIds();
        for (int i = 0; i < frag.length; i++) {
            count = Math.max(count, frag[i] + 1);
        }
        return count;
    }

    /**
     * Returns the smallest set of smallest rings as lists of node indices in ring order.
     * Candidates are the cycles made of two shortest paths from a node and the edge joining
     * their ends; the shortest ones independent over GF(2) are kept.
     */
    public int[][] getSSSR() {
        int n = nodes.size();
        int m = edges.size();
        int[][] ctab = getCtab();
        int[][] btab = getBtab();
        // This is the cyclomatic number edges minus nodes plus fragments: naphthalene gives 11 -
        // 10 + 1 = 2 rings, and a tree gives 0.
        int ringCount = m - n + getFragCount();
        if (ringCount <= 0) {
            return new int[0][];
        }
        ArrayList candidates = new ArrayList();
        for (int v = 0; v < n; v++) {
            int[] pred = new int[n];
            int[] dist = new int[n];
            Arrays.fill(dist, -1);
            int[] queue = new int[n];
            int head = 0, tail = 0;
            queue[tail++] = v;
            dist[v] = 0;
            pred[v] = -1;
            // The breadth-first search leaves pred as a shortest-path tree rooted at v, and dist
            // stays -1 outside v's fragment.
            while (head < tail) {
                int a = queue[head++];
                for (int j = 0; j < ctab[a].length; j++) {
                    int b = ctab[a][j];
                    if (dist[b] < 0) {
                        dist[b] = dist[a] + 1;
                        pred[b] = a;
                        queue[tail++] = b;
                    }
                }
            }
            for (int e = 0; e < m; e++) {
                CEdge edge = getEdge(e);
                int x = indexOf(edge.node1);
                int y = indexOf(edge.node2);
                // Skips edges outside v's fragment and self-loops.
                if (x < 0 || y < 0 || dist[x] < 0 || dist[y] < 0 || x == y) {
                    continue;
                }
                int[] px = path(pred, x);
                int[] py = path(pred, y);
                // The two paths may share only the root, otherwise the cycle would repeat a node.
                if (!disjointButRoot(px, py)) {
                    continue;
                }
                // The ring is px followed by py reversed without its root. For v=0, px=[0,1,2] and
                // py=[0,3], the ring is [0,1,2,3]: it is closed by the edge 2-3 and then 3-0.
                int[] ring = new int[px.length + py.length - 1];
                System.arraycopy(px, 0, ring, 0, px.length);
                for (int k = py.length - 1, r = px.length; k >= 1; k--) {
                    ring[r++] = py[k];
                }
                // A tree edge from v itself gives px=[v] and py=[v,y], which is two nodes and no
                // cycle.
                if (ring.length < 3) {
                    continue;
                }
                candidates.add(ring);
            }
        }
        int[][] cand = (int[][]) candidates.toArray(new int[candidates.size()][]);
        // Sorting by length makes shorter rings win, and the sort is stable, so rings of equal
        // length keep the order they were generated in.
        Arrays.sort(cand, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((int[]) o1).length - ((int[]) o2).length;
            }
        });
        ArrayList basis = new ArrayList(); // reduced edge sets, each with its pivot edge
        ArrayList pivots = new ArrayList();
        ArrayList result = new ArrayList();
        for (int c = 0; c < cand.length && result.size() < ringCount; c++) {
            int[] ring = cand[c];
            BitSet set = new BitSet(m);
            for (int k = 0; k < ring.length; k++) {
                // Each consecutive pair, including the wrap from the last node to the first, gives
                // one edge bit.
                set.set(btab[ring[k]][ring[(k + 1) % ring.length]]);
            }
            // Each basis set owns a pivot bit that no other basis set has, so these XORs reduce
            // the candidate, and an empty result means it is dependent.
            for (int b = 0; b < basis.size(); b++) {
                if (set.get(((Integer) pivots.get(b)).intValue())) {
                    set.xor((BitSet) basis.get(b));
                }
            }
            int pivot = set.nextSetBit(0);
            if (pivot < 0) {
                continue;
            }
            // Clearing the new pivot from the older sets keeps every pivot unique to its own set.
            for (int b = 0; b < basis.size(); b++) {
                BitSet other = (BitSet) basis.get(b);
                if (other.get(pivot)) {
                    other.xor(set);
                }
            }
            basis.add(set);
            pivots.add(Integer.valueOf(pivot));
            // The ring itself is stored in its order, not its reduced edge set.
            result.add(ring);
        }
        return (int[][]) result.toArray(new int[result.size()][]);
    }

    /**
     * Follows pred back to the root, whose pred is -1, then fills the array backwards so the path
     * runs root to target.
     */
    private static int[] path(int[] pred, int to) {
        int len = 0;
        for (int a = to; a >= 0; a = pred[a]) {
            len++;
        }
        int[] p = new int[len];
        for (int a = to, k = len - 1; a >= 0; a = pred[a]) {
            p[k--] = a;
        }
        return p;
    }

    private static boolean disjointButRoot(int[] p1, int[] p2) {
        // Both loops start at 1 to skip the shared root.
        for (int i = 1; i < p1.length; i++) {
            for (int j = 1; j < p2.length; j++) {
                if (p1[i] == p2[j]) {
                    return false;
                }
            }
        }
        return true;
    }
}
