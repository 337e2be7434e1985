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
 * closures, and dots between the parts. A reaction is written as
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
        writeAtom(mol.getAtom(a), sb);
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
                writeBond(bond, sb);
            } else {
                numberUsed[ringNumber[bond]] = false;
            }
            int r = ringNumber[bond];
            sb.append(r < 10 ? String.valueOf(r) : "%" + r);
        }
        ArrayList children = new ArrayList();
        for (int k = 0; k < ctab[a].length; k++) {
            int b = ctab[a][k];
            if (b != from && !visited[b] && !closures[a].contains(Integer.valueOf(b))) {
                children.add(Integer.valueOf(b));
            }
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
            writeBond(btab[a][b], sb);
            write(b, a, sb);
            if (!last) {
                sb.append(')');
            }
        }
    }

    private void writeBond(int index, StringBuilder sb) {
        MolBond b = mol.getBond(index);
        switch (b.getType()) {
            case 1:
                if (isAromatic(b.getAtom1()) && isAromatic(b.getAtom2())) {
                    sb.append('-');
                }
                break;
            case 2:
                sb.append('=');
                break;
            case 3:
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

    private static void writeAtom(MolAtom a, StringBuilder sb) {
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
        if (atno != MolAtom.LIST && ORGANIC.contains(" " + a.getSymbol() + " ") && hFollows
                && a.getCharge() == 0 && a.getMassno() == 0 && a.getAtomMap() == 0 && a.getRadical() == 0) {
            sb.append(symbol);
            return;
        }
        sb.append('[');
        if (a.getMassno() > 0) {
            sb.append(a.getMassno());
        }
        sb.append(symbol);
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
