package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Writes a molecule as SMILES: depth first from the first atom of each part, brackets where
 * the organic subset does not say enough, aromatic (type 4) bonds as lowercase atoms, ring
 * closures, and dots between the parts. Atom parities are written as {@code @} and {@code @@}
 * for the order the neighbours are written in, and the cis/trans flags of double bonds as
 * {@code /} and {@code \} on a single bond at each end. A reaction is written as
 * {@code reactants>agents>products}, its components joined by dots.
 */
public class SmilesExport extends MolExportModule {
    private static final String ORGANIC = " B C N O P S F Cl Br I ";
    private static final String AROMATIC = " B C N O P S As Se Te ";

    private Molecule mol;
    private int[][] ctab;
    private int[][] btab;
    private boolean[] visited;
    /** Ring closure partners of each atom, found in the first pass. */
    private ArrayList[] closures;
    private int[] ringNumber;
    private boolean[] numberUsed = new boolean[100];
    /** The direction written on each bond from atom 1 to atom 2: 1 up, -1 down, 0 none. */
    private int[] dirs;

    public Object convert(Molecule m) {
        if (m.isReaction()) {
            RxnMolecule r = (RxnMolecule) m;
            return components(r, RxnMolecule.REACTANTS) + ">" + components(r, RxnMolecule.AGENTS) + ">"
                    + components(r, RxnMolecule.PRODUCTS);
        }
        mol = m;
        int n = m.getAtomCount();
        ctab = m.getCtab();
        btab = m.getBtab();
        assignDirections();
        closures = new ArrayList[n];
        for (int i = 0; i < n; i++) {
            closures[i] = new ArrayList();
        }
        visited = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (!visited[i]) {
                findClosures(i, -1);
            }
        }
        ringNumber = new int[m.getBondCount()];
        Arrays.fill(ringNumber, -1);
        visited = new boolean[n];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (!visited[i]) {
                if (sb.length() > 0) {
                    sb.append('.');
                }
                write(i, -1, sb);
            }
        }
        return sb.toString();
    }

    private String components(RxnMolecule r, int type) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < r.getComponentCount(type); i++) {
            sb.append(i > 0 ? "." : "").append(convert(r.getComponent(type, i)));
        }
        return sb.toString();
    }

    private void findClosures(int a, int from) {
        visited[a] = true;
        for (int k = 0; k < ctab[a].length; k++) {
            int b = ctab[a][k];
            if (b == from) {
                continue;
            }
            if (visited[b]) {
                if (!closures[a].contains(Integer.valueOf(b))) {
                    closures[a].add(Integer.valueOf(b));
                    closures[b].add(Integer.valueOf(a));
                }
            } else {
                findClosures(b, a);
            }
        }
    }

    private void write(int a, int from, StringBuilder sb) {
        visited[a] = true;
        ArrayList children = new ArrayList();
        for (int k = 0; k < ctab[a].length; k++) {
            int b = ctab[a][k];
            if (b != from && !visited[b] && !closures[a].contains(Integer.valueOf(b))) {
                children.add(Integer.valueOf(b));
            }
        }
        writeAtom(mol.getAtom(a), stereoMark(a, from, children), sb);
        for (int k = 0; k < closures[a].size(); k++) {
            int b = ((Integer) closures[a].get(k)).intValue();
            int bond = btab[a][b];
            if (ringNumber[bond] < 0) {
                int r = 1;
                while (numberUsed[r]) {
                    r++;
                }
                numberUsed[r] = true;
                ringNumber[bond] = r;
                writeBond(bond, a, sb);
            } else {
                numberUsed[ringNumber[bond]] = false;
            }
            int r = ringNumber[bond];
            sb.append(r < 10 ? String.valueOf(r) : "%" + r);
        }
        for (int k = 0; k < children.size(); k++) {
            int b = ((Integer) children.get(k)).intValue();
            if (visited[b]) {
                continue;
            }
            boolean last = k == children.size() - 1;
            if (!last) {
                sb.append('(');
            }
            writeBond(btab[a][b], a, sb);
            write(b, a, sb);
            if (!last) {
                sb.append(')');
            }
        }
    }

    /**
     * "@" or "@@" for the parity of the atom and the order its neighbours are written in: the
     * atom it is written from, its implicit hydrogen, its ring closures, its branches. "" when
     * no parity is set.
     */
    private String stereoMark(int a, int from, ArrayList children) {
        int parity = mol.getAtom(a).getFlags() & 0x30;
        if (parity != 16 && parity != 32) {
            return "";
        }
        ArrayList order = new ArrayList();
        if (from >= 0) {
            order.add(Integer.valueOf(from));
        }
        if (mol.getAtom(a).getImplicitHcount() > 0) {
            order.add(Integer.valueOf(Integer.MAX_VALUE));
        }
        order.addAll(closures[a]);
        order.addAll(children);
        return SmilesImport.turnByOrder(parity, order) == 32 ? "@" : "@@";
    }

    /**
     * Gives each double bond with a cis or trans flag a direction on a single bond at each end,
     * keeping the directions the bonds already have from other double bonds.
     */
    private void assignDirections() {
        dirs = new int[mol.getBondCount()];
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            int ct = b.getFlags() & MolBond.CTUMASK;
            if (b.getType() != MolBond.DOUBLE || (ct != MolBond.CIS && ct != MolBond.TRANS)) {
                continue;
            }
            int k1 = directable(b.getAtom1(), b.getAtom2());
            int k2 = directable(b.getAtom2(), b.getAtom1());
            if (k1 < 0 || k2 < 0) {
                continue;
            }
            // for these ligands: the flag refers to the ligands of lowest index
            ct = b.transformCT((MolAtom) mol.getBond(k1).getOtherNode(b.getAtom1()),
                    (MolAtom) mol.getBond(k2).getOtherNode(b.getAtom2()), ct);
            int s1 = sign(k1, b.getAtom1()) * dirs[k1];
            int s2 = sign(k2, b.getAtom2()) * dirs[k2];
            s1 = s1 != 0 ? s1 : s2 == 0 ? 1 : ct == MolBond.CIS ? s2 : -s2;
            s2 = s2 != 0 ? s2 : ct == MolBond.CIS ? s1 : -s1;
            dirs[k1] = sign(k1, b.getAtom1()) * s1;
            dirs[k2] = sign(k2, b.getAtom2()) * s2;
        }
    }

    /** 1 when the bond goes from the atom, -1 when it goes to it. */
    private int sign(int bond, MolAtom atom) {
        return mol.getBond(bond).getAtom1() == atom ? 1 : -1;
    }

    /**
     * A single bond of the atom, not to the other one, to give a direction: one that has a
     * direction, else the first; -1 when there is none.
     */
    private int directable(MolAtom atom, MolAtom other) {
        int found = -1;
        for (int k = 0; k < atom.getBondCount(); k++) {
            int index = mol.indexOf(atom.getBond(k));
            if (atom.getLigand(k) != other && atom.getBond(k).getType() == MolBond.SINGLE
                    && (found < 0 || dirs[found] == 0 && dirs[index] != 0)) {
                found = index;
            }
        }
        return found;
    }

    /**
     * Writes the bond from the atom {@code from}: {@code /} or {@code \} for its direction.
     */
    private void writeBond(int index, int from, StringBuilder sb) {
        MolBond b = mol.getBond(index);
        switch (b.getType()) {
            case MolBond.SINGLE:
                if (dirs[index] != 0) {
                    sb.append(sign(index, mol.getAtom(from)) * dirs[index] > 0 ? '/' : '\\');
                } else if (isAromatic(b.getAtom1()) && isAromatic(b.getAtom2())) {
                    sb.append('-');
                }
                break;
            case MolBond.DOUBLE:
                sb.append('=');
                break;
            case MolBond.TRIPLE:
                sb.append('#');
                break;
            case MolBond.AROMATIC:
                break;
            default:
                sb.append('~');
        }
    }

    private static boolean isAromatic(MolAtom a) {
        return a.hasAromaticBond() && AROMATIC.contains(" " + a.getSymbol() + " ");
    }

    /**
     * @param mark "@", "@@" or ""
     */
    private static void writeAtom(MolAtom a, String mark, StringBuilder sb) {
        int atno = a.getAtno();
        if (atno == MolAtom.ANY) {
            sb.append('*');
            return;
        }
        String symbol = atno == MolAtom.LIST ? listSymbol(a.getList()) : a.getSymbol();
        if (isAromatic(a)) {
            symbol = symbol.toLowerCase();
        }
        int h = a.getImplicitHcount();
        a.setImplicitHcount(-1);
        boolean hFollows = a.getImplicitHcount() == h;
        a.setImplicitHcount(hFollows ? -1 : h);
        if (atno != MolAtom.LIST && ORGANIC.contains(" " + a.getSymbol() + " ") && hFollows && mark.isEmpty()
                && a.getCharge() == 0 && a.getMassno() == 0 && a.getAtomMap() == 0 && a.getRadical() == 0) {
            sb.append(symbol);
            return;
        }
        sb.append('[');
        if (a.getMassno() > 0) {
            sb.append(a.getMassno());
        }
        sb.append(symbol).append(mark);
        if (h > 0 && atno != MolAtom.LIST) {
            sb.append('H');
            if (h > 1) {
                sb.append(h);
            }
        }
        int charge = a.getCharge();
        if (charge != 0) {
            sb.append(charge > 0 ? '+' : '-');
            if (Math.abs(charge) > 1) {
                sb.append(Math.abs(charge));
            }
        }
        if (a.getAtomMap() > 0) {
            sb.append(':').append(a.getAtomMap());
        }
        sb.append(']');
    }

    private static String listSymbol(int[] list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list != null && i < list.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append("#").append(list[i]);
        }
        return sb.toString();
    }
}
