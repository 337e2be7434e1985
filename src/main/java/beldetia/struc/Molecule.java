package beldetia.struc;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.sgroup.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A molecule: atoms, bonds, S-groups and properties.
 */
public class Molecule extends MoleculeGraph {
    private String name;
    private int dim;
    private boolean absStereo = true;
    private MDocument document;
    private Hashtable properties = new Hashtable();
    private ArrayList sgroups = new ArrayList();

    public Molecule() {
    }

    /**
     * @param parent not used
     * @param atomCapacity expected number of atoms
     * @param bondCapacity expected number of bonds
     */
    public Molecule(Object parent, int atomCapacity, int bondCapacity) {
        nodes.ensureCapacity(atomCapacity);
        edges.ensureCapacity(bondCapacity);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void add(MolAtom atom) {
        addNode(atom);
    }

    public void add(MolBond bond) {
        addEdge(bond);
    }

    public void removeNode(MolAtom atom) {
        super.removeNode(atom);
    }

    /**
     * Adds a new atom of the given atomic number at the given index, or reuses the atom there.
     */
    public MolAtom reuseAtom(int atno, int index) {
        if (index < getAtomCount()) {
            MolAtom atom = getAtom(index);
            atom.setAtno(atno);
            return atom;
        }
        MolAtom atom = new MolAtom(atno);
        add(atom);
        return atom;
    }

    /**
     * Adds the atoms and bonds of the given molecule to this one.
     */
    public void fuse(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            add(m.getAtom(i));
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            add(m.getBond(i));
        }
        sgroups.addAll(m.sgroups);
    }

    public Object clone() {
        return cloneMolecule();
    }

    /**
     * Returns a copy with new atoms and bonds, in the same order.
     */
    public Molecule cloneMolecule() {
        Molecule m = newInstance();
        copyTo(m);
        return m;
    }

    public Molecule cloneMoleculeWithDocument() {
        Molecule m = cloneMolecule();
        m.document = document;
        return m;
    }

    Molecule newInstance() {
        try {
            return (Molecule) getClass().newInstance();
        } catch (Exception e) {
            return new Molecule();
        }
    }

    private void copyTo(Molecule m) {
        int n = getAtomCount();
        MolAtom[] oldAtoms = new MolAtom[n];
        MolAtom[] newAtoms = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            oldAtoms[i] = getAtom(i);
            newAtoms[i] = (MolAtom) oldAtoms[i].clone();
            m.add(newAtoms[i]);
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            m.add(b.cloneBond(newAtoms[indexOf(b.getAtom1())], newAtoms[indexOf(b.getAtom2())]));
        }
        for (int i = 0; i < sgroups.size(); i++) {
            m.sgroups.add(((Sgroup) sgroups.get(i)).cloneSgroup(m, oldAtoms, newAtoms));
        }
        m.name = name;
        m.dim = dim;
        m.absStereo = absStereo;
        m.properties = (Hashtable) properties.clone();
    }

    /**
     * Returns the fragments (connected parts) as new molecules of the given class holding the
     * same atom and bond objects.
     */
    public CGraph[] findFrags(Class cls) {
        int[] frag = fragIds();
        int count = getFragCount();
        Molecule[] frags = new Molecule[count];
        for (int f = 0; f < count; f++) {
            try {
                frags[f] = (Molecule) cls.newInstance();
            } catch (Exception e) {
                frags[f] = new Molecule();
            }
        }
        ArrayList atoms = new ArrayList(nodes);
        for (int i = 0; i < atoms.size(); i++) {
            frags[frag[i]].add((MolAtom) atoms.get(i));
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            frags[frag[atoms.indexOf(b.getAtom1())]].add(b);
        }
        return frags;
    }

    /**
     * Returns the molecule in the given format, "name" or "smiles", options after a colon
     * (e.g. "name:u,timeout=30"). An unknown format or option, or a failed export, is an
     * unchecked exception.
     */
    public String toFormat(String format) {
        int colon = format.indexOf(':');
        String name = colon < 0 ? format : format.substring(0, colon);
        String moduleClass;
        if (name.equals("smiles")) {
            moduleClass = "beldetia.marvin.io.formats.smiles.SmilesExport";
        } else if (name.equals("name")) {
            moduleClass = "beldetia.marvin.io.formats.name.nameexport.NameExportModule";
        } else {
            throw new IllegalArgumentException("Unknown export format: " + name);
        }
        MolExportModule module = (MolExportModule) MarvinModule.load(moduleClass);
        try {
            Object header = module.open(format, null);
            Object body = module.convert(this);
            return (header == null ? "" : header.toString()) + body;
        } catch (MolExportException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // properties and document

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public void setAbsStereo(boolean abs) {
        absStereo = abs;
    }

    public MDocument getDocument() {
        return document;
    }

    void setDocument(MDocument doc) {
        document = doc;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public void clearProperties() {
        properties.clear();
    }

    public void clearExtraLabels() {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).clearExtraLabel();
        }
    }

    public void setAtomSetSeqs(int seq) {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).setSetSeq(seq);
        }
    }

    public void setBondSetSeqs(int seq) {
        for (int i = 0; i < getBondCount(); i++) {
            getBond(i).setSetSeq(seq);
        }
    }

    public boolean isQuery() {
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).isQuery()) {
                return true;
            }
        }
        return false;
    }

    public boolean isReaction() {
        return false;
    }

    // S-groups

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return (Sgroup) sgroups.get(i);
    }

    /**
     * Adds the atom to the S-group (or removes it), registering the S-group in this molecule.
     */
    public void setSgroupParent(MolAtom atom, Sgroup sg, boolean add) {
        if (!sgroups.contains(sg)) {
            sgroups.add(sg);
        }
        if (add) {
            sg.add(atom);
        } else {
            sg.remove(atom);
        }
    }

    /**
     * Expands the superatom S-group and removes it, leaving its atoms in the molecule.
     */
    public void ungroupSgroup(SuperatomSgroup sg) {
        sg.expand(0);
        sgroups.remove(sg);
    }

    // stereo

    /**
     * Sets the atom parities (the flags 0x30 of each atom, defined as {@link #getChirality}
     * tells). Returns true when all were set.
     */
    public boolean setParity(int[] parities) {
        for (int i = 0; i < parities.length && i < getAtomCount(); i++) {
            getAtom(i).setFlags(parities[i], 0x30);
        }
        return parities.length == getAtomCount();
    }

    /**
     * Returns the R/S chirality of the atom: 128 (R) or 256 (S) for a centre of four ligands
     * whose parity is set, 0 where none is set or two ligands have the same priority.
     * <p>
     * The parity (atom flags 16 and 32, as every reader sets them) is defined by atom indices,
     * as in molfiles: number the ligands by increasing index, an implicit hydrogen last; with the
     * last one pointing away from the viewer, the other three run clockwise for 16 (parity 1)
     * and counterclockwise for 32 (parity 2). Whatever reorders the atoms keeps the relative
     * order of a centre's ligands, or mends the parity (as {@link #implicitizeHydrogens} does).
     * <p>
     * The priorities are the Cahn-Ingold-Prelog ones by atomic number: compared sphere by
     * sphere, each atom's substituents in decreasing order, double and triple bonds and ring
     * closures adding duplicate atoms, an implicit hydrogen lowest.
     */
    public int getChirality(int i) {
        MolAtom a = getAtom(i);
        int parity = a.getFlags() & 0x30;
        int n = a.getBondCount();
        if ((parity != 16 && parity != 32) || n + a.getImplicitHcount() != 4) {
            return 0;
        }
        int[] lig = {-1, -1, -1, -1};
        for (int k = 0; k < n; k++) {
            lig[k] = indexOf(a.getLigand(k));
        }
        java.util.Arrays.sort(lig, 0, n);
        // sorting by decreasing priority: each swap turns the sense of rotation
        boolean clockwise = parity == 16;
        for (int k = 1; k < 4; k++) {
            for (int j = k; j > 0; j--) {
                int d = comparePriority(i, lig[j - 1], lig[j]);
                if (d == 0) {
                    return 0;
                }
                if (d > 0) {
                    break;
                }
                int t = lig[j];
                lig[j] = lig[j - 1];
                lig[j - 1] = t;
                clockwise = !clockwise;
            }
        }
        return clockwise ? 128 : 256;
    }

    /**
     * Compares the priorities of two ligands (atom indices, -1 for an implicit hydrogen) of the
     * centre; 0 when the spheres give no difference.
     */
    private int comparePriority(int centre, int l1, int l2) {
        ArrayList s1 = new ArrayList();
        ArrayList s2 = new ArrayList();
        s1.add(new int[] {centre, l1 < 0 ? -1 : l1});
        s2.add(new int[] {centre, l2 < 0 ? -1 : l2});
        ArrayList k1 = new ArrayList();
        ArrayList k2 = new ArrayList();
        k1.add(Integer.valueOf(sphereAtno((int[]) s1.get(0))));
        k2.add(Integer.valueOf(sphereAtno((int[]) s2.get(0))));
        while (s1.size() < 10000) {
            for (int k = 0; k < k1.size() || k < k2.size(); k++) {
                int d = (k < k1.size() ? ((Integer) k1.get(k)).intValue() : 0)
                        - (k < k2.size() ? ((Integer) k2.get(k)).intValue() : 0);
                if (d != 0) {
                    return d;
                }
            }
            if (s1.isEmpty() && s2.isEmpty()) {
                return 0;
            }
            k1.clear();
            k2.clear();
            s1 = nextSphere(s1, k1);
            s2 = nextSphere(s2, k2);
        }
        return 0;
    }

    /**
     * Returns the atoms of the next sphere, each path's substituents in decreasing order (equal
     * atoms by their own substituents), and adds their atomic numbers to the key, at least six
     * places for each path (0 for none).
     */
    private ArrayList nextSphere(ArrayList sphere, ArrayList key) {
        ArrayList next = new ArrayList();
        for (int s = 0; s < sphere.size(); s++) {
            ArrayList subs = substituents((int[]) sphere.get(s));
            subs.sort((x, y) -> java.util.Arrays.compare(rankKey((int[]) x), rankKey((int[]) y)));
            for (int k = 0; k < Math.max(6, subs.size()); k++) {
                key.add(Integer.valueOf(k < subs.size() ? sphereAtno((int[]) subs.get(k)) : 0));
            }
            next.addAll(subs);
        }
        return next;
    }

    /**
     * Returns the substituents of the last atom of the path. A path holds atom indices from the
     * centre; a duplicate atom or a hydrogen is minus its atomic number alone and has none.
     */
    private ArrayList substituents(int[] p) {
        ArrayList subs = new ArrayList();
        int last = p[p.length - 1];
        MolAtom a = last < 0 ? null : getAtom(last);
        for (int j = 0; a != null && j < a.getBondCount(); j++) {
            int b = indexOf(a.getLigand(j));
            int atno = getAtom(b).getAtno();
            int type = a.getBond(j).getType();
            boolean inPath = false;
            for (int k = 0; k < p.length; k++) {
                inPath |= p[k] == b;
            }
            if (b != p[p.length - 2]) {
                int[] q = java.util.Arrays.copyOf(p, p.length + 1);
                q[p.length] = b;
                subs.add(inPath ? new int[] {-atno} : q);
            }
            for (int k = type == MolBond.DOUBLE || type == MolBond.TRIPLE ? type - 1 : 0; k > 0; k--) {
                subs.add(new int[] {-atno});
            }
        }
        for (int k = a == null ? 0 : a.getImplicitHcount(); k > 0; k--) {
            subs.add(new int[] {-1});
        }
        return subs;
    }

    /**
     * The atomic number of the path's atom, then those of its substituents in decreasing order,
     * all negated: the higher in priority, the lower the key.
     */
    private int[] rankKey(int[] p) {
        ArrayList subs = substituents(p);
        int[] key = new int[Math.max(7, subs.size() + 1)];
        key[0] = -sphereAtno(p);
        for (int k = 0; k < subs.size(); k++) {
            key[k + 1] = -sphereAtno((int[]) subs.get(k));
        }
        java.util.Arrays.sort(key, 1, subs.size() + 1);
        return key;
    }

    private int sphereAtno(int[] path) {
        int last = path[path.length - 1];
        return last < 0 ? -last : getAtom(last).getAtno();
    }

    /**
     * Returns the cis/trans relation of the senior ligands at the two ends of the bond, by the
     * priorities of {@link #getChirality}; 0 when an end has two ligands of equal priority. The
     * flags themselves refer to the ligands of lowest index ({@link MolBond#transformCT}).
     */
    public int getStereo2(MolBond bond) {
        int ct = bond.getFlags() & MolBond.CTUMASK;
        if (ct != MolBond.CIS && ct != MolBond.TRANS) {
            return ct;
        }
        MolAtom s1 = seniorLigand(bond.getAtom1(), bond.getAtom2());
        MolAtom s2 = seniorLigand(bond.getAtom2(), bond.getAtom1());
        // turning the relation between two pairs of ligands is the same either way
        return s1 == null || s2 == null ? 0 : bond.transformCT(s1, s2, ct);
    }

    /** The ligand of highest priority besides the other end; null when none is higher than all. */
    private MolAtom seniorLigand(MolAtom atom, MolAtom other) {
        int centre = indexOf(atom);
        int best = -1;
        boolean tie = atom.getImplicitHcount() > 1;
        for (int k = 0; k < atom.getBondCount(); k++) {
            if (atom.getLigand(k) == other) {
                continue;
            }
            int l = indexOf(atom.getLigand(k));
            int d = best < 0 && atom.getImplicitHcount() == 0 ? 1 : comparePriority(centre, l, best);
            tie = d == 0 || d < 0 && tie;
            best = d > 0 ? l : best;
        }
        return best < 0 || tie ? null : getAtom(best);
    }

    // valence, hydrogens, hybridization

    public void valenceCheck() {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).valenceCheck();
        }
    }

    public void calcHybridization() {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            int doubles = 0, triples = 0, aromatic = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                int t = a.getBond(j).getType();
                doubles += t == MolBond.DOUBLE ? 1 : 0;
                triples += t == MolBond.TRIPLE ? 1 : 0;
                aromatic += t == MolBond.AROMATIC ? 1 : 0;
            }
            int hs = a.getAtno() == 1 ? MolAtom.HS_S
                    : triples > 0 || doubles > 1 ? MolAtom.HS_SP
                    : doubles > 0 || aromatic > 0 ? MolAtom.HS_SP2 : MolAtom.HS_SP3;
            a.setHybridizationState(hs);
        }
    }

    /**
     * Removes the explicit hydrogen atoms that can be implicit (add = false) or turns the
     * implicit hydrogens into atoms (add = true).
     */
    public void hydrogenize(boolean add) {
        if (!add) {
            implicitizeHydrogens(0);
            return;
        }
        for (int i = getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = getAtom(i);
            int h = a.getAtno() == 1 ? 0 : a.getImplicitHcount();
            a.setImplicitHcount(0);
            for (int k = 0; k < h; k++) {
                MolAtom ha = new MolAtom(1);
                add(ha);
                add(new MolBond(a, ha, MolBond.SINGLE));
            }
        }
    }

    /**
     * Removes the hydrogen atoms that can be implicit; their neighbours keep their hydrogen
     * count and their configuration (the hydrogen now counts last for the parity).
     */
    public void implicitizeHydrogens(int options) {
        for (int i = getAtomCount() - 1; i >= 0; i--) {
            MolAtom h = getAtom(i);
            if (!h.isImplicitizableH(options)) {
                continue;
            }
            MolAtom a = (MolAtom) h.getLigand(0);
            int count = a.getImplicitHcount() + 1;
            int parity = a.getFlags() & 0x30;
            int passed = 0;
            for (int k = 0; k < a.getBondCount(); k++) {
                passed += indexOf(a.getLigand(k)) > i ? 1 : 0;
            }
            if (passed % 2 == 1 && (parity == 16 || parity == 32)) {
                a.setFlags(48 - parity, 0x30);
            }
            removeNode(h);
            if (a.getImplicitHcount() != count) {
                a.setImplicitHcount(count);
            }
        }
    }

    // aromaticity

    public void aromatize() {
        aromatize(1);
    }

    /**
     * Turns the bonds of aromatic rings into aromatic (type 4) bonds. A ring, or two fused
     * rings together, is aromatic when each of its atoms gives pi electrons and they number
     * 4n+2. Hydrogen counts are kept.
     * @param method 1 or 2; both use the same rule here
     */
    public void aromatize(int method) {
        int[] hcounts = hydrogenCounts();
        int[][] rings = getSSSR();
        ArrayList systems = new ArrayList();
        for (int i = 0; i < rings.length; i++) {
            systems.add(rings[i]);
        }
        for (int i = 0; i < rings.length; i++) {
            for (int j = i + 1; j < rings.length; j++) {
                int[] union = fusedUnion(rings[i], rings[j]);
                if (union != null) {
                    systems.add(union);
                }
            }
        }
        int[][] btab = getBtab();
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int s = 0; s < systems.size(); s++) {
                int[] atoms = (int[]) systems.get(s);
                if (allAromatic(atoms) || !isAromaticSystem(atoms)) {
                    continue;
                }
                for (int i = 0; i < atoms.length; i++) {
                    for (int j = i + 1; j < atoms.length; j++) {
                        int b = btab[atoms[i]][atoms[j]];
                        if (b >= 0 && inRingOf(b, atoms, rings, btab)) {
                            getBond(b).setType(MolBond.AROMATIC);
                        }
                    }
                }
                changed = true;
            }
        }
        keepHydrogenCounts(hcounts);
    }

    private int[] hydrogenCounts() {
        int[] h = new int[getAtomCount()];
        for (int i = 0; i < h.length; i++) {
            h[i] = getAtom(i).getImplicitHcount();
        }
        return h;
    }

    private void keepHydrogenCounts(int[] h) {
        for (int i = 0; i < h.length; i++) {
            if (getAtom(i).getImplicitHcount() != h[i]) {
                getAtom(i).setImplicitHcount(h[i]);
            }
        }
    }

    /** The atoms of two rings sharing exactly one bond, or null. */
    private static int[] fusedUnion(int[] r1, int[] r2) {
        int shared = 0;
        for (int i = 0; i < r1.length; i++) {
            for (int j = 0; j < r2.length; j++) {
                shared += r1[i] == r2[j] ? 1 : 0;
            }
        }
        if (shared != 2) {
            return null;
        }
        int[] u = new int[r1.length + r2.length - 2];
        System.arraycopy(r1, 0, u, 0, r1.length);
        int k = r1.length;
        for (int j = 0; j < r2.length; j++) {
            boolean in = false;
            for (int i = 0; i < r1.length; i++) {
                in |= r1[i] == r2[j];
            }
            if (!in) {
                u[k++] = r2[j];
            }
        }
        return u;
    }

    /** True when the bond lies on one of the SSSR rings inside the atom set. */
    private static boolean inRingOf(int bond, int[] atoms, int[][] rings, int[][] btab) {
        for (int r = 0; r < rings.length; r++) {
            if (!contains(atoms, rings[r])) {
                continue;
            }
            for (int k = 0; k < rings[r].length; k++) {
                if (btab[rings[r][k]][rings[r][(k + 1) % rings[r].length]] == bond) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(int[] set, int[] sub) {
        for (int i = 0; i < sub.length; i++) {
            if (indexIn(set, sub[i]) < 0) {
                return false;
            }
        }
        return true;
    }

    private static int indexIn(int[] set, int a) {
        for (int i = 0; i < set.length; i++) {
            if (set[i] == a) {
                return i;
            }
        }
        return -1;
    }

    private boolean allAromatic(int[] atoms) {
        for (int i = 0; i < atoms.length; i++) {
            if (!getAtom(atoms[i]).hasAromaticBond()) {
                return false;
            }
        }
        return true;
    }

    private boolean isAromaticSystem(int[] atoms) {
        int pi = 0;
        for (int i = 0; i < atoms.length; i++) {
            int e = piElectrons(atoms[i], atoms);
            if (e < 0) {
                return false;
            }
            pi += e;
        }
        return pi % 4 == 2;
    }

    /**
     * The pi electrons an atom gives to a ring system, or -1 when it breaks aromaticity.
     */
    private int piElectrons(int index, int[] system) {
        MolAtom a = getAtom(index);
        int atno = a.getAtno();
        int charge = a.getCharge();
        boolean exoDouble = false;
        MolAtom exoPartner = null;
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond b = a.getBond(j);
            MolAtom other = (MolAtom) a.getLigand(j);
            boolean inside = indexIn(system, indexOf(other)) >= 0;
            int t = b.getType();
            if (inside && (t == MolBond.DOUBLE || t == MolBond.AROMATIC)) {
                return 1;
            }
            if (!inside && t == MolBond.DOUBLE) {
                exoDouble = true;
                exoPartner = other;
            }
            if (t == MolBond.TRIPLE) {
                return -1;
            }
        }
        if (exoDouble) {
            int p = exoPartner.getAtno();
            return atno == 6 && (p == 7 || p == 8 || p == 16) ? 0 : -1;
        }
        int connections = a.getBondCount() + a.getImplicitHcount();
        if (atno == MolAtom.LIST || atno == MolAtom.ANY || atno == MolAtom.HETERO || atno == MolAtom.NOTLIST) {
            return 1;
        }
        switch (atno - charge) {
            case 5: // C+, B
                return atno == 6 || atno == 5 ? 0 : -1;
            case 7: // N, P-like lone pair donors; C-
            case 15:
            case 33:
                return connections == 3 ? 2 : -1;
            case 8: // O, S, Se, Te; N-
            case 16:
            case 34:
            case 52:
                return connections == 2 ? 2 : -1;
            default:
                return -1;
        }
    }

    /**
     * Turns the aromatic (type 4) bonds into single and double bonds of a Kekule structure.
     * Hydrogen counts are kept.
     */
    public void dearomatize() {
        int n = getAtomCount();
        int[] hcounts = hydrogenCounts();
        boolean[] needs = new boolean[n];
        boolean any = false;
        for (int i = 0; i < n; i++) {
            needs[i] = getAtom(i).takesAromaticDouble();
            any |= getAtom(i).hasAromaticBond();
        }
        if (!any) {
            return;
        }
        int[][] ctab = getCtab();
        int[][] btab = getBtab();
        int[] mate = new int[n];
        java.util.Arrays.fill(mate, -1);
        int[] budget = {200000};
        if (!matchAll(needs, mate, ctab, btab, budget)) {
            matchGreedy(needs, mate, ctab, btab);
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            if (b.getType() == MolBond.AROMATIC) {
                int a1 = indexOf(b.getAtom1());
                int a2 = indexOf(b.getAtom2());
                b.setType(mate[a1] == a2 ? MolBond.DOUBLE : MolBond.SINGLE);
            }
        }
        keepHydrogenCounts(hcounts);
    }

    /**
     * Pairs the atoms that need a double bond along aromatic bonds, by depth-first search that
     * takes the atom with the fewest choices first. Returns true when all are paired; otherwise
     * nothing is paired.
     */
    private boolean matchAll(boolean[] needs, int[] mate, int[][] ctab, int[][] btab, int[] budget) {
        int best = -1;
        int bestChoices = Integer.MAX_VALUE;
        for (int i = 0; i < needs.length; i++) {
            if (needs[i] && mate[i] < 0) {
                int choices = choices(i, needs, mate, ctab, btab);
                if (choices < bestChoices) {
                    best = i;
                    bestChoices = choices;
                }
            }
        }
        if (best < 0) {
            return true;
        }
        if (bestChoices == 0 || --budget[0] < 0) {
            return false;
        }
        for (int k = 0; k < ctab[best].length; k++) {
            int j = ctab[best][k];
            if (canPair(best, j, needs, mate, btab)) {
                mate[best] = j;
                mate[j] = best;
                if (matchAll(needs, mate, ctab, btab, budget)) {
                    return true;
                }
                mate[best] = -1;
                mate[j] = -1;
            }
        }
        return false;
    }

    /**
     * Pairs what can be paired, greedily, when no Kekule structure pairs every atom.
     */
    private void matchGreedy(boolean[] needs, int[] mate, int[][] ctab, int[][] btab) {
        for (int i = 0; i < needs.length; i++) {
            for (int k = 0; k < ctab[i].length && needs[i] && mate[i] < 0; k++) {
                int j = ctab[i][k];
                if (canPair(i, j, needs, mate, btab)) {
                    mate[i] = j;
                    mate[j] = i;
                }
            }
        }
    }

    private int choices(int i, boolean[] needs, int[] mate, int[][] ctab, int[][] btab) {
        int choices = 0;
        for (int k = 0; k < ctab[i].length; k++) {
            choices += canPair(i, ctab[i][k], needs, mate, btab) ? 1 : 0;
        }
        return choices;
    }

    private boolean canPair(int i, int j, boolean[] needs, int[] mate, int[][] btab) {
        return needs[j] && mate[j] < 0 && getBond(btab[i][j]).getType() == MolBond.AROMATIC;
    }
}
