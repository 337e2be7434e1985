package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads SMILES into a molecule.
 * <p>
 * Atoms come in SMILES order and bonds in the order they are created; a ring closure bond is
 * created at its closing digit. An implicit bond between two aromatic (lowercase) atoms is
 * aromatic (type 4), any other implicit bond is single. Aromatic rings stay as written (no
 * kekulization) and no hydrogen atoms are added: a bracket atom gets the hydrogen count written
 * in it, an organic subset atom the count its valence gives.
 * <p>
 * Query features: an element list in brackets ({@code [n,as,p]}, {@code [#7,#8]}) is an atom
 * list (atomic number 110), {@code *} is any atom (112). The any bond {@code ~} is read as a
 * single bond (type 1): the model has no query bond type, and the structures written with it
 * are searched with bond types ignored. The directional bonds {@code /} and {@code \} are
 * single bonds that give the double bond between them its cis/trans flags, for the ligands
 * {@link MolBond#transformCT} refers to. {@code @} and {@code @@} (for the neighbours in the
 * order of the string, an implicit hydrogen in its place) set the atom parity flags 16 and 32,
 * which are defined by atom indices (see {@link Molecule#getChirality}).
 * <p>
 * Into a {@link RxnMolecule}, {@code reactants>agents>products} is read as a reaction: each
 * fragment of a part is a component, and the reaction holds the atoms and bonds of the
 * reactants, then of the products, then of the agents, each part in SMILES order.
 * <p>
 * After the SMILES and whitespace, a block between {@code |} characters holds extended
 * features: this class skips it, {@link CxsmilesImport} reads it. Other text after the
 * whitespace is the name of the molecule.
 */
public class SmilesImport {

    public SmilesImport() {
    }

    /**
     * Adds the atoms and bonds of the SMILES to the molecule.
     * @throws MolFormatException when the text is not a valid SMILES
     */
    public void readMol(String smiles, Molecule mol) throws IOException {
        int len = smiles.length();
        int i = skipWhitespace(smiles, mol instanceof RxnMolecule ? readReaction(smiles, (RxnMolecule) mol)
                : new Parser(smiles, mol, 0, len).parse());
        if (i < len && smiles.charAt(i) == '|') {
            int end = smiles.indexOf('|', parseExtendedFeatures(i + 1, smiles, mol));
            if (end < 0) {
                throw new MolFormatException("Extended SMILES block not closed: " + smiles);
            }
            i = skipWhitespace(smiles, end + 1);
        }
        if (i < len) {
            mol.setName(smiles.substring(i).trim());
        }
    }

    /**
     * Turns a parity between {@code @} (32) and {@code @@} (16) for the neighbours in the given
     * order and the index-based parity: '@' for the neighbours by increasing index (the
     * implicit hydrogen last) is parity 32, and each pair in the other order turns it.
     * @param ranks the indices of the neighbours in the written order
     */
    static int turnByOrder(int parity, List<Integer> ranks) {
        for (int j = 0; j < ranks.size(); j++) {
            for (int k = j + 1; k < ranks.size(); k++) {
                if (ranks.get(j) > ranks.get(k)) {
                    parity = 48 - parity;
                }
            }
        }
        return parity;
    }

    /**
     * Reads the three parts of a reaction SMILES and adds their fragments to the reaction as
     * reactants, products and agents, in this order.
     * @return the index where reading stopped
     */
    private static int readReaction(String smiles, RxnMolecule rxn) throws MolFormatException {
        int end = 0;
        while (end < smiles.length() && !Character.isWhitespace(smiles.charAt(end))) {
            end++;
        }
        int arrow1 = smiles.indexOf('>');
        int arrow2 = arrow1 < 0 ? -1 : smiles.indexOf('>', arrow1 + 1);
        if (arrow2 < 0 || arrow2 >= end || smiles.lastIndexOf('>', end - 1) != arrow2) {
            throw new MolFormatException("Reaction SMILES needs two '>': " + smiles);
        }
        Molecule[] parts = {new Molecule(), new Molecule(), new Molecule()};
        new Parser(smiles, parts[0], 0, arrow1).parse();
        new Parser(smiles, parts[1], arrow1 + 1, arrow2).parse();
        new Parser(smiles, parts[2], arrow2 + 1, end).parse();
        int[] order = {0, 2, 1};
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS};
        for (int k = 0; k < 3; k++) {
            CGraph[] frags = parts[order[k]].findFrags(Molecule.class);
            for (int f = 0; f < frags.length; f++) {
                rxn.addComponent((Molecule) frags[f], types[k]);
            }
        }
        return end;
    }

    /**
     * Reads the extended features; this version skips them.
     * @param index index just past the opening {@code |}
     * @return the index of the closing {@code |}, or an index before it
     */
    int parseExtendedFeatures(int index, String expr, Molecule mol) throws IOException {
        int end = expr.indexOf('|', index);
        return end < 0 ? expr.length() : end;
    }

    private static int skipWhitespace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * The state of reading one SMILES string.
     */
    private static class Parser {
        private static final String ORGANIC = "BCNOPSFI";
        private static final String AROMATIC = "bcnops";
        private static final int[] ORGANIC_ATNO = {5, 6, 7, 8, 15, 16, 9, 53};

        private final String s;
        private final Molecule mol;
        private final int firstAtom;
        private final int end;
        private int pos;
        private MolAtom prev;
        private int pendingBond = -1;
        /** 1 for a pending {@code /}, -1 for {@code \}: the next atom above or below this one. */
        private int pendingDir;
        /** The same, from atom 1 to atom 2, of the bonds written with them. */
        private final HashMap<MolBond, Integer> directions = new HashMap<>();
        private final ArrayDeque<MolAtom> branches = new ArrayDeque<>();
        /** The atoms of the open ring bonds by number, and the bond types written there. */
        private final HashMap<Integer, MolAtom> rings = new HashMap<>();
        private final HashMap<Integer, Integer> ringBondTypes = new HashMap<>();
        private final HashMap<Integer, Integer> ringDirs = new HashMap<>();
        /**
         * The neighbours of each atom with a parity in the order of the string: the atom itself
         * for its implicit hydrogen, the ring bond number until the ring bond is closed.
         */
        private final HashMap<MolAtom, ArrayList<Object>> order = new HashMap<>();
        private final HashSet<MolAtom> aromatic = new HashSet<>();
        /** The hydrogen counts written in bracket atoms. */
        private final LinkedHashMap<MolAtom, Integer> hydrogens = new LinkedHashMap<>();
        /** True when the last element read in brackets was written in lowercase. */
        private boolean lowercase;

        /**
         * @param start index of the first character to read
         * @param end index past the last character to read
         */
        Parser(String s, Molecule mol, int start, int end) {
            this.s = s;
            this.mol = mol;
            firstAtom = mol.getAtomCount();
            pos = start;
            this.end = end;
        }

        /**
         * Reads the SMILES up to the first whitespace or the end.
         * @return the index where reading stopped
         */
        int parse() throws MolFormatException {
            while (pos < end && !Character.isWhitespace(s.charAt(pos))) {
                char c = s.charAt(pos);
                if (c == '(') {
                    if (prev == null || pendingBond >= 0 || s.charAt(pos - 1) == '(') {
                        throw error("Unexpected '('");
                    }
                    branches.push(prev);
                    pos++;
                } else if (c == ')') {
                    if (branches.isEmpty() || pendingBond >= 0 || s.charAt(pos - 1) == '(') {
                        throw error("Unexpected ')'");
                    }
                    prev = branches.pop();
                    pos++;
                } else if (c == '.') {
                    if (prev == null || pendingBond >= 0) {
                        throw error("Unexpected '.'");
                    }
                    prev = null;
                    pos++;
                } else if (bondType(c) > 0) {
                    if (prev == null || pendingBond >= 0) {
                        throw error("Unexpected bond '" + c + "'");
                    }
                    pendingBond = bondType(c);
                    pendingDir = c == '/' ? 1 : c == '\\' ? -1 : 0;
                    pos++;
                } else if (c == '%' || (c >= '0' && c <= '9')) {
                    ringBond();
                } else if (c == '[') {
                    bracketAtom();
                } else {
                    organicAtom();
                }
            }
            if (pendingBond >= 0 || (prev == null && mol.getAtomCount() > firstAtom)) {
                throw error("Unexpected end");
            }
            if (!branches.isEmpty()) {
                throw error("Branch not closed");
            }
            if (!rings.isEmpty()) {
                throw error("Ring bond " + rings.keySet().iterator().next() + " not closed");
            }
            for (Map.Entry<MolAtom, Integer> e : hydrogens.entrySet()) {
                if (e.getKey().getImplicitHcount() != e.getValue()) {
                    e.getKey().setImplicitHcount(e.getValue());
                }
            }
            for (Map.Entry<MolAtom, ArrayList<Object>> e : order.entrySet()) {
                ArrayList<Integer> ranks = new ArrayList<>();
                for (Object neighbour : e.getValue()) {
                    ranks.add(rank(e.getKey(), neighbour));
                }
                e.getKey().setFlags(turnByOrder(e.getKey().getFlags() & 48, ranks), 48);
            }
            for (int b = 0; b < mol.getBondCount(); b++) {
                MolBond bond = mol.getBond(b);
                MolAtom x = directedLigand(bond.getAtom1(), bond.getAtom2());
                MolAtom y = directedLigand(bond.getAtom2(), bond.getAtom1());
                if (bond.getType() == MolBond.DOUBLE && x != null && y != null) {
                    boolean cis = side(bond.getAtom1(), x) == side(bond.getAtom2(), y);
                    bond.setFlags(bond.transformCT(x, y, cis ? MolBond.CIS : MolBond.TRANS), MolBond.CTUMASK);
                }
            }
            return pos;
        }

        /** The index of a neighbour, the implicit hydrogen (the atom itself) last. */
        private int rank(MolAtom atom, Object neighbour) {
            return neighbour == atom ? Integer.MAX_VALUE : mol.indexOf((MolAtom) neighbour);
        }

        /** A ligand of the atom, other than the given one, bonded to it by {@code /} or {@code \}. */
        private MolAtom directedLigand(MolAtom atom, MolAtom other) {
            for (int k = 0; k < atom.getBondCount(); k++) {
                if (atom.getLigand(k) != other && directions.containsKey(atom.getBond(k))) {
                    return (MolAtom) atom.getLigand(k);
                }
            }
            return null;
        }

        /** 1 when the ligand is above the atom, -1 when below. */
        private int side(MolAtom atom, MolAtom ligand) {
            MolBond bond = (MolBond) atom.getEdgeTo(ligand);
            return bond.getAtom1() == atom ? directions.get(bond) : -directions.get(bond);
        }

        /** Adds a neighbour to the order of the atom, if the atom has a parity. */
        private void follow(MolAtom atom, Object neighbour) {
            if (order.containsKey(atom)) {
                order.get(atom).add(neighbour);
            }
        }

        private static int bondType(char c) {
            switch (c) {
                case '-': case '~': case '/': case '\\': return MolBond.SINGLE;
                case '=': return MolBond.DOUBLE;
                case '#': return MolBond.TRIPLE;
                case ':': return MolBond.AROMATIC;
                default: return 0;
            }
        }

        private int implicitBondType(MolAtom a1, MolAtom a2) {
            return aromatic.contains(a1) && aromatic.contains(a2) ? MolBond.AROMATIC : MolBond.SINGLE;
        }

        private void ringBond() throws MolFormatException {
            if (prev == null) {
                throw error("Ring bond without atom");
            }
            int num;
            if (s.charAt(pos) == '%') {
                if (pos + 2 >= end || !isDigit(s.charAt(pos + 1)) || !isDigit(s.charAt(pos + 2))) {
                    throw error("Two digits expected after '%'");
                }
                num = 10 * (s.charAt(pos + 1) - '0') + s.charAt(pos + 2) - '0';
                pos += 3;
            } else {
                num = s.charAt(pos++) - '0';
            }
            MolAtom other = rings.remove(num);
            if (other == null) {
                rings.put(num, prev);
                ringBondTypes.put(num, pendingBond);
                ringDirs.put(num, pendingDir);
                follow(prev, num);
            } else {
                int openType = ringBondTypes.get(num);
                if (other == prev || other.getEdgeTo(prev) != null) {
                    throw error("Ring bond " + num + " joins bonded atoms");
                }
                if (openType >= 0 && pendingBond >= 0 && openType != pendingBond) {
                    throw error("Ring bond " + num + " has two bond types");
                }
                int type = pendingBond >= 0 ? pendingBond : openType >= 0 ? openType : implicitBondType(other, prev);
                MolBond bond = new MolBond(other, prev, type);
                mol.add(bond);
                int dir = pendingDir != 0 ? -pendingDir : ringDirs.get(num);
                if (dir != 0) {
                    directions.put(bond, dir);
                }
                ringDirs.remove(num);
                follow(prev, other);
                if (order.containsKey(other)) {
                    order.get(other).set(order.get(other).indexOf(num), prev);
                }
            }
            pendingBond = -1;
            pendingDir = 0;
        }

        private void organicAtom() throws MolFormatException {
            char c = s.charAt(pos);
            char next = pos + 1 < end ? s.charAt(pos + 1) : 0;
            int atno;
            boolean arom = false;
            if (c == '*') {
                atno = MolAtom.ANY;
            } else if ((c == 'C' && next == 'l') || (c == 'B' && next == 'r')) {
                atno = c == 'C' ? 17 : 35;
                pos++;
            } else if (ORGANIC.indexOf(c) >= 0) {
                atno = ORGANIC_ATNO[ORGANIC.indexOf(c)];
            } else if (AROMATIC.indexOf(c) >= 0) {
                atno = ORGANIC_ATNO[AROMATIC.indexOf(c)];
                arom = true;
            } else {
                throw error("Unexpected character '" + c + "'");
            }
            pos++;
            addAtom(new MolAtom(atno), arom);
        }

        private void bracketAtom() throws MolFormatException {
            int close = s.indexOf(']', pos);
            if (close < 0) {
                throw error("'[' not closed");
            }
            pos++;
            int massno = number(0);
            ArrayList<Integer> elements = new ArrayList<>();
            boolean arom = true;
            while (true) {
                elements.add(element());
                arom &= lowercase;
                if (peek() != ',') {
                    break;
                }
                pos++;
            }
            int parity = 0;
            if (peek() == '@') {
                pos++;
                parity = 32;
                if (peek() == '@') {
                    pos++;
                    parity = 16;
                }
            }
            int h = 0;
            if (peek() == 'H') {
                pos++;
                h = number(1);
            }
            int charge = 0;
            if (peek() == '+' || peek() == '-') {
                char sign = s.charAt(pos++);
                int unit = sign == '+' ? 1 : -1;
                charge = unit * number(1);
                while (peek() == sign) {
                    pos++;
                    charge += unit;
                }
            }
            int map = 0;
            if (peek() == ':') {
                pos++;
                map = number(-1);
                if (map < 0) {
                    throw error("Atom map number expected");
                }
            }
            if (pos != close) {
                throw error("Unexpected character '" + peek() + "' in bracket atom");
            }
            pos++;

            MolAtom atom;
            if (elements.size() == 1) {
                atom = new MolAtom(elements.get(0));
            } else {
                atom = new MolAtom(MolAtom.LIST);
                int[] list = new int[elements.size()];
                for (int i = 0; i < list.length; i++) {
                    list[i] = elements.get(i);
                }
                atom.setList(list);
            }
            atom.setMassno(massno);
            atom.setCharge(charge);
            atom.setAtomMap(map);
            if (parity != 0) {
                atom.setFlags(parity, 48);
                order.put(atom, new ArrayList<>());
            }
            addAtom(atom, arom);
            if (h > 0) {
                follow(atom, atom);
            }
            hydrogens.put(atom, h);
        }

        /**
         * Reads an element of a bracket atom: a symbol in either case, {@code #n} or {@code *}.
         */
        private int element() throws MolFormatException {
            char c = peek();
            lowercase = false;
            if (c == '*') {
                pos++;
                return MolAtom.ANY;
            }
            if (c == '#') {
                pos++;
                int atno = number(0);
                if (PeriodicSystem.getSymbol(atno).length() == 0) {
                    throw error("Unknown atomic number");
                }
                return atno;
            }
            if (!Character.isLetter(c)) {
                throw error("Element expected");
            }
            lowercase = Character.isLowerCase(c);
            String first = String.valueOf(Character.toUpperCase(c));
            char next = pos + 1 < end ? s.charAt(pos + 1) : 0;
            if (Character.isLowerCase(next) && PeriodicSystem.findAtomicNumber(first + next) > 0) {
                pos += 2;
                return PeriodicSystem.findAtomicNumber(first + next);
            }
            if (PeriodicSystem.findAtomicNumber(first) == 0) {
                throw error("Unknown element '" + c + "'");
            }
            pos++;
            return PeriodicSystem.findAtomicNumber(first);
        }

        private void addAtom(MolAtom atom, boolean arom) {
            mol.add(atom);
            if (arom) {
                aromatic.add(atom);
            }
            if (prev != null) {
                int type = pendingBond >= 0 ? pendingBond : implicitBondType(prev, atom);
                MolBond bond = new MolBond(prev, atom, type);
                mol.add(bond);
                if (pendingDir != 0) {
                    directions.put(bond, pendingDir);
                }
                follow(prev, atom);
                follow(atom, prev);
            }
            pendingBond = -1;
            pendingDir = 0;
            prev = atom;
        }

        /**
         * Reads a decimal number, or gives the default when there is none.
         */
        private int number(int dflt) {
            if (!isDigit(peek())) {
                return dflt;
            }
            int n = 0;
            while (isDigit(peek())) {
                n = 10 * n + s.charAt(pos++) - '0';
            }
            return n;
        }

        private char peek() {
            return pos < end ? s.charAt(pos) : 0;
        }

        private static boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }

        private MolFormatException error(String msg) {
            return new MolFormatException(msg + " at position " + pos + " in SMILES \"" + s + "\"");
        }
    }
}
