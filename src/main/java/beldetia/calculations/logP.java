package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Octanol/water partition coefficient (logP) by the atom contributions of Wildman and Crippen
 * (J. Chem. Inf. Comput. Sci. 1999, 39, 868-873): each atom gets the value of its published atom
 * type, found from its element, neighbours, bond types, aromaticity (aromatic bonds, type 4),
 * charge and hydrogen count, and each hydrogen the value of its type, found from the atom it is
 * bonded to. logP is their sum.
 * <p>
 * Charged species also partition as ion pairs with counter-ions: chloride for a cation,
 * sodium/potassium for an anion. With an association constant K for each of the |z| net charges,
 * P(micro) = P(ion) (1 + K c)^|z|, so the counter-ion concentration c changes the value of a
 * charged molecule and not that of a neutral one. The ion-pair term is shared out among the
 * charged atoms' increments, so that the increments always sum to the micro value.
 * <p>
 * There is no pKa model in this build. The uncharged form is made by giving charged acidic atoms
 * back their proton and relieving charged basic atoms of one; logD at the isoelectric point is
 * taken as the logP of that uncharged form where one exists, else as the logP of the zwitterion
 * (the charged structure) as given.
 */
public class logP {
    /** Ion-pair association constant (L/mol) of one charge with one counter-ion. */
    private static final double ION_PAIR_CONSTANT = 10.0;

    // hydrogen types
    private static final double H1 = 0.1230;  // hydrocarbon
    private static final double H2 = -0.2677; // alcohol
    private static final double H3 = 0.2142;  // amine
    private static final double H4 = 0.2980;  // acid
    private static final double HS = 0.1125;  // other

    private double chlorideConcentration = 0.1;
    private double naKConcentration = 0.1;

    /** Per atom of the given structure: its own contribution and its implicit hydrogens' sum. */
    private double[][] increments = null;
    /** Net charge of the given structure and the sum of |charge| of the atoms carrying it. */
    private int netCharge = 0;
    private double netChargeCarriers = 0;
    private MolAtom[] atoms = null;

    private double neutralSum = Double.NaN;
    private int neutralNetCharge = 0;
    private boolean hasUnchargedForm = false;

    private boolean criticalError = false;
    private boolean aromaticAzaError = false;
    private boolean tautomericError = false;
    private boolean covalentHydrationError = false;

    /**
     * Sets the chloride concentration (mol/L), the counter-ion of cations.
     */
    public void setCloridIonConcentration(double concentration) {
        chlorideConcentration = concentration;
    }

    /**
     * Sets the sodium/potassium concentration (mol/L), the counter-ion of anions.
     */
    public void setNaKIonConcentration(double concentration) {
        naKConcentration = concentration;
    }

    /**
     * Types the atoms of the molecule, makes its uncharged form and checks it for the conditions
     * the error flags report. The molecule is not changed.
     */
    public void setMolecule(Molecule mol) {
        int n = mol.getAtomCount();
        atoms = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            atoms[i] = mol.getAtom(i);
        }
        increments = contributions(mol);
        netCharge = netCharge(mol);
        netChargeCarriers = 0;
        for (int i = 0; i < n; i++) {
            int q = atoms[i].getCharge();
            if (q != 0 && (q > 0) == (netCharge > 0)) {
                netChargeCarriers += Math.abs(q);
            }
        }

        Molecule neutral = unchargedForm(mol);
        double[][] nc = contributions(neutral);
        neutralSum = 0;
        for (int i = 0; i < nc.length; i++) {
            neutralSum += nc[i][0] + nc[i][1];
        }
        neutralNetCharge = netCharge(neutral);
        hasUnchargedForm = isUncharged(neutral);

        criticalError = false;
        for (int i = 0; i < n; i++) {
            criticalError |= atoms[i].hasValenceError();
        }
        aromaticAzaError = hasAromaticAzaError(mol);
        tautomericError = hasUnstableTautomer(mol);
        covalentHydrationError = hasCovalentHydrate(mol, mol.getSSSR());
    }

    /**
     * Returns logP of the structure as given, charged atoms and ion pairs included.
     */
    public double calclogPMicro() {
        if (increments == null) {
            return Double.NaN;
        }
        double sum = 0;
        for (int i = 0; i < increments.length; i++) {
            sum += increments[i][0] + increments[i][1];
        }
        return sum + ionPairTerm(netCharge);
    }

    /**
     * Returns logP of the uncharged form: charged acidic atoms given back their proton, charged
     * basic atoms relieved of one. What cannot be uncharged (a quaternary nitrogen) stays
     * charged and pairs with its counter-ions.
     */
    public double calclogPNeutral() {
        return increments == null ? Double.NaN : neutralSum + ionPairTerm(neutralNetCharge);
    }

    /**
     * Returns logD at the isoelectric point. Without a pKa model it is logP of the uncharged form
     * where one exists, else logP of the zwitterion as given.
     */
    public double calclogDpI() {
        return hasUnchargedForm ? calclogPNeutral() : calclogPMicro();
    }

    /**
     * Returns logP of the form that counts: the uncharged form, or the ionic one as given for a
     * molecule that cannot be uncharged.
     */
    public double calclogPTrue() {
        return hasUnchargedForm ? calclogPNeutral() : calclogPMicro();
    }

    /**
     * Returns the increments of atom i: [0] their sum, [1] the atom's own contribution (with its
     * share of the ion-pair term), [2] the sum of its implicit hydrogens' contributions.
     */
    public double[] getAtomlogPIncrement(int i) {
        double own = increments[i][0];
        int q = atoms[i].getCharge();
        if (netCharge != 0 && q != 0 && (q > 0) == (netCharge > 0)) {
            own += ionPairTerm(netCharge) * Math.abs(q) / netChargeCarriers;
        }
        return new double[] {own + increments[i][1], own, increments[i][1]};
    }

    /**
     * True when the structure is inconsistent: an atom has more bonds than its valence allows.
     */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    /**
     * True when an aromatic ring with a nitrogen has no Kekule structure, for example a
     * pyrrole-type nitrogen given without its hydrogen.
     */
    public boolean getAromaticAzaError() {
        return aromaticAzaError;
    }

    /**
     * True when the structure is an unstable tautomer: an enol, thioenol, imidic acid or lactim.
     */
    public boolean getTautomericError() {
        return tautomericError;
    }

    /**
     * True when the structure carries covalently bound water: a gem-diol, or a ring carbon
     * bearing a hydroxy group next to a ring nitrogen (a hydrated heteroaromatic ring).
     */
    public boolean getCovalentHydrationError() {
        return covalentHydrationError;
    }

    private double ionPairTerm(int charge) {
        if (charge == 0) {
            return 0;
        }
        double c = charge > 0 ? chlorideConcentration : naKConcentration;
        return Math.abs(charge) * Math.log10(1 + ION_PAIR_CONSTANT * Math.max(c, 0));
    }

    private static int netCharge(Molecule mol) {
        int q = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            q += mol.getAtom(i).getCharge();
        }
        return q;
    }

    // the uncharged form

    /**
     * Returns a copy with charged acidic atoms given back their protons and charged basic atoms
     * relieved of theirs. Charge pairs on bonded atoms (nitro groups, N-oxides) are kept.
     */
    private static Molecule unchargedForm(Molecule mol) {
        Molecule m = mol.cloneMolecule();
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = m.getAtom(i);
            int q = a.getCharge();
            if (q == 0 || hasOppositeChargedNeighbour(a)) {
                continue;
            }
            int h = a.getImplicitHcount();
            if (q < 0) {
                a.setCharge(0);
                a.setImplicitHcount(h - q);
            } else if (h + explicitHcount(a) >= q) {
                for (int k = 0; k < q; k++) {
                    if (h > 0) {
                        h--;
                    } else {
                        m.removeNode(explicitH(a));
                    }
                }
                a.setCharge(0);
                a.setImplicitHcount(h);
            }
        }
        return m;
    }

    /**
     * True when the molecule has no net charge and its charged atoms all sit in bonded charge
     * pairs.
     */
    private static boolean isUncharged(Molecule m) {
        if (netCharge(m) != 0) {
            return false;
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getCharge() != 0 && !hasOppositeChargedNeighbour(a)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasOppositeChargedNeighbour(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (((MolAtom) a.getLigand(j)).getCharge() * a.getCharge() < 0) {
                return true;
            }
        }
        return false;
    }

    private static MolAtom explicitH(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            MolAtom b = (MolAtom) a.getLigand(j);
            if (b.getAtno() == 1) {
                return b;
            }
        }
        return null;
    }

    private static int explicitHcount(MolAtom a) {
        return a.getAtno() == 1 ? 0 : a.getExplicitHcount();
    }

    // atom typing

    /**
     * Returns, for each atom, its own contribution and the sum of its implicit hydrogens'. An
     * explicit hydrogen atom has its hydrogen type as its own contribution.
     */
    private static double[][] contributions(Molecule m) {
        double[][] c = new double[m.getAtomCount()][2];
        for (int i = 0; i < c.length; i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 1) {
                c[i][0] = a.getBondCount() == 0 ? HS : hydrogenType((MolAtom) a.getLigand(0));
            } else {
                c[i][0] = atomType(a);
                int h = a.getImplicitHcount();
                c[i][1] = h == 0 ? 0 : h * hydrogenType(a);
            }
        }
        return c;
    }

    private static boolean isAromatic(MolAtom a) {
        return a.hasAromaticBond();
    }

    /** Total hydrogen count: implicit and explicit. */
    private static int hcount(MolAtom a) {
        return a.getImplicitHcount() + explicitHcount(a);
    }

    /** Number of connections, hydrogens included (the SMARTS X). */
    private static int connections(MolAtom a) {
        return a.getBondCount() + a.getImplicitHcount();
    }

    private static MolAtom ligand(MolAtom a, int j) {
        return (MolAtom) a.getLigand(j);
    }

    private static int type(MolAtom a, int j) {
        return a.getBond(j).getType();
    }

    /** True for a bond that a SMARTS pattern without bond symbol matches: single or aromatic. */
    private static boolean plain(int type) {
        return type == MolBond.SINGLE || type == MolBond.AROMATIC;
    }

    private static boolean isHeavy(MolAtom b) {
        return b.getAtno() != 1;
    }

    /** Aliphatic atom other than hydrogen (SMARTS [A;!#1]). */
    private static boolean isAliphaticHeavy(MolAtom b) {
        return isHeavy(b) && !isAromatic(b);
    }

    /** Number of neighbours of the kind bonded by a plain bond. */
    private static int countPlain(MolAtom a, int what) {
        int n = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            MolAtom b = ligand(a, j);
            if (plain(type(a, j)) && matches(b, what)) {
                n++;
            }
        }
        return n;
    }

    /** True when a neighbour of the kind is bonded by a bond of the given type. */
    private static boolean hasBonded(MolAtom a, int bondType, int what) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (type(a, j) == bondType && matches(ligand(a, j), what)) {
                return true;
            }
        }
        return false;
    }

    /** Number of neighbours of the kind bonded by a bond of the given type. */
    private static int countBonded(MolAtom a, int bondType, int what) {
        int n = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            if (type(a, j) == bondType && matches(ligand(a, j), what)) {
                n++;
            }
        }
        return n;
    }

    // neighbour kinds
    private static final int ALIPHATIC_C = 0;      // C
    private static final int ALIPHATIC_HEAVY = 1;  // [A;!#1]
    private static final int AROMATIC = 2;         // a
    private static final int AROMATIC_C = 3;       // c
    private static final int HETERO = 4;           // [N,O,P,S,F,Cl,Br,I]
    private static final int ALIPHATIC_OTHER = 5;  // [A;!C;!N;!O;!P;!S;!F;!Cl;!Br;!I;!#1]
    private static final int ALIPHATIC_N = 6;      // N
    private static final int ALIPHATIC_O = 7;      // O
    private static final int ALIPHATIC_S = 8;      // S
    private static final int ALIPHATIC_NONC = 9;   // [!C;A;!#1]
    private static final int NONC_HEAVY = 10;      // [!#1;!#6]
    private static final int HEAVY = 11;           // [!#1]
    private static final int ALIPHATIC_CNO = 12;   // [C,N,O]
    private static final int CNOS = 13;            // [#6,#7,#8,#16]

    private static boolean matches(MolAtom b, int what) {
        int z = b.getAtno();
        boolean arom = isAromatic(b);
        switch (what) {
            case ALIPHATIC_C: return z == 6 && !arom;
            case ALIPHATIC_HEAVY: return isAliphaticHeavy(b);
            case AROMATIC: return arom;
            case AROMATIC_C: return z == 6 && arom;
            case HETERO:
                return !arom && (z == 7 || z == 8 || z == 15 || z == 16)
                        || z == 9 || z == 17 || z == 35 || z == 53;
            case ALIPHATIC_OTHER:
                return isAliphaticHeavy(b) && z != 6 && z != 7 && z != 8 && z != 15 && z != 16
                        && z != 9 && z != 17 && z != 35 && z != 53;
            case ALIPHATIC_N: return z == 7 && !arom;
            case ALIPHATIC_O: return z == 8 && !arom;
            case ALIPHATIC_S: return z == 16 && !arom;
            case ALIPHATIC_NONC: return isAliphaticHeavy(b) && z != 6;
            case NONC_HEAVY: return z != 1 && z != 6;
            case HEAVY: return z != 1;
            case CNOS: return z == 6 || z == 7 || z == 8 || z == 16;
            case ALIPHATIC_CNO: return !arom && (z == 6 || z == 7 || z == 8);
            default: throw new IllegalArgumentException("kind " + what);
        }
    }

    private static double atomType(MolAtom a) {
        switch (a.getAtno()) {
            case 6: return isAromatic(a) ? aromaticCarbon(a) : aliphaticCarbon(a);
            case 7: return nitrogen(a);
            case 8: return oxygen(a);
            case 9: return a.getCharge() == 0 ? 0.4202 : -2.996;   // F, Hal (ionic)
            case 17: return a.getCharge() == 0 ? 0.6895 : -2.996;  // Cl, Hal
            case 35: return a.getCharge() == 0 ? 0.8456 : -2.996;  // Br, Hal
            case 53: return a.getCharge() == 0 ? 0.8857 : -2.996;  // I, Hal
            case 15: return 0.8612;                                 // P
            case 16:
                if (isAromatic(a)) {
                    return 0.6237;                                  // S3 aromatic
                }
                return a.getCharge() == 0 ? 0.6482 : -0.0024;       // S1 aliphatic, S2 ionic
            default:
                return metal(a);
        }
    }

    /**
     * Me1 (main-group metals and metalloids), Me2 (transition metals); alkali ions are ionic
     * (Hal).
     */
    private static double metal(MolAtom a) {
        int col = PeriodicSystem.getColumn(a.getAtno());
        if (col == 1 && a.getCharge() > 0) {
            return -2.996;
        }
        return col == 1 || col == 2 || col >= 13 && col <= 16 ? -0.3808 : -0.0025;
    }

    private static double aliphaticCarbon(MolAtom a) {
        int h = hcount(a);
        int x = connections(a);
        int nC = countPlain(a, ALIPHATIC_C);
        int nHet = countPlain(a, HETERO);
        int nAliph = countPlain(a, ALIPHATIC_HEAVY);
        int nArom = countPlain(a, AROMATIC);
        int dC = countBonded(a, MolBond.DOUBLE, ALIPHATIC_C);
        if (h == 4 || h == 3 && nC >= 1 || h == 2 && nC >= 2) {
            return 0.1441;   // C1 primary, secondary aliphatic
        }
        if (h == 1 && nC >= 3 || h == 0 && nC >= 4) {
            return 0.0;      // C2 tertiary, quaternary aliphatic
        }
        if (h == 3 && nHet >= 1 || h == 2 && x == 4 && nHet >= 1 && nAliph >= 2) {
            return -0.2035;  // C3 primary, secondary heteroatom-bonded
        }
        if (x == 4 && nHet >= 1 && (h == 1 && nAliph >= 3 || h == 0 && nAliph >= 4)) {
            return -0.2051;  // C4 tertiary, quaternary heteroatom-bonded
        }
        if (hasBonded(a, MolBond.DOUBLE, ALIPHATIC_NONC)) {
            return -0.2783;  // C5 C = heteroatom
        }
        if (dC >= 1 && (h == 2 || h == 1 && nAliph >= 1 || h == 0 && nAliph >= 2) || dC >= 2) {
            return 0.1551;   // C6 C = C aliphatic
        }
        if (x == 2 && hasBonded(a, MolBond.TRIPLE, ALIPHATIC_HEAVY)) {
            return 0.0017;   // C7 acetylene, nitrile
        }
        if (h == 3 && countPlain(a, AROMATIC_C) >= 1) {
            return 0.08452;  // C8 primary aromatic carbon
        }
        if (h == 3 && nArom >= 1) {
            return -0.1444;  // C9 primary aromatic heteroatom
        }
        if (x == 4 && nArom >= 1) {
            switch (h) {
                case 2: return -0.0516;  // C10 secondary aromatic
                case 1: return 0.1193;   // C11 tertiary aromatic
                case 0: return -0.0967;  // C12 quaternary aromatic
                default: break;
            }
        }
        if (dC >= 1 && nArom >= 1 || hasBonded(a, MolBond.DOUBLE, AROMATIC_C)) {
            return 0.2640;   // C26 C = C aromatic
        }
        if (x == 4 && countPlain(a, ALIPHATIC_OTHER) >= 1) {
            return 0.2148;   // C27 aliphatic heteroatom (Si, B, ...)
        }
        return 0.08129;      // CS
    }

    private static double aromaticCarbon(MolAtom a) {
        if (hcount(a) == 0 && countBonded(a, MolBond.SINGLE, ALIPHATIC_OTHER) >= 1) {
            return -0.5443;  // C13 aromatic heteroatom-bonded
        }
        for (int j = 0; j < a.getBondCount(); j++) {
            if (!plain(type(a, j))) {
                continue;
            }
            switch (ligand(a, j).getAtno()) {
                case 9: return 0.0;      // C14 aromatic F
                case 17: return 0.2450;  // C15 aromatic Cl
                case 35: return 0.1980;  // C16 aromatic Br
                case 53: return 0.0;     // C17 aromatic I
                default: break;
            }
        }
        if (hcount(a) >= 1) {
            return 0.1581;   // C18 aromatic CH
        }
        int ar = countBonded(a, MolBond.AROMATIC, AROMATIC);
        if (ar >= 3) {
            return 0.2955;   // C19 aromatic bridgehead
        }
        if (ar >= 2) {
            if (countBonded(a, MolBond.SINGLE, AROMATIC) >= 1) {
                return 0.2713;   // C20 quaternary aromatic, aromatic-bonded
            }
            if (countBonded(a, MolBond.SINGLE, ALIPHATIC_C) >= 1) {
                return 0.1360;   // C21 quaternary aromatic, carbon-bonded
            }
            if (countBonded(a, MolBond.SINGLE, ALIPHATIC_N) >= 1) {
                return 0.4619;   // C22 aromatic N-bonded
            }
            if (countBonded(a, MolBond.SINGLE, ALIPHATIC_O) >= 1) {
                return 0.5437;   // C23 aromatic O-bonded
            }
            if (countBonded(a, MolBond.SINGLE, ALIPHATIC_S) >= 1) {
                return 0.1893;   // C24 aromatic S-bonded
            }
            if (hasBonded(a, MolBond.DOUBLE, ALIPHATIC_CNO)) {
                return -0.8186;  // C25 aromatic =C, =N, =O
            }
        }
        return 0.08129;      // CS
    }

    private static double nitrogen(MolAtom a) {
        int h = hcount(a);
        int q = a.getCharge();
        if (isAromatic(a)) {
            if (q == 0) {
                return -0.3239;  // N11 unprotonated aromatic
            }
            return q > 0 ? -1.119 : -0.4806;  // N12 protonated aromatic, NS
        }
        int nAliph = countBonded(a, MolBond.SINGLE, ALIPHATIC_HEAVY);
        int nArom = countBonded(a, MolBond.SINGLE, AROMATIC);
        boolean dA = hasBonded(a, MolBond.DOUBLE, ALIPHATIC_HEAVY);
        if (q == 0 && a.getValence() == 5) {
            return -0.3396;      // N13, the pentavalent form of N+ in nitro groups and N-oxides
        }
        if (q == 0) {
            if (h == 2 && nAliph >= 1) {
                return -1.019;   // N1 primary amine
            }
            if (h == 1 && nAliph >= 2) {
                return -0.7096;  // N2 secondary amine
            }
            if (h == 2 && nArom >= 1) {
                return -1.027;   // N3 primary aromatic amine
            }
            if (h == 1 && nArom >= 1 && nAliph + nArom >= 2) {
                return -0.5188;  // N4 secondary aromatic amine
            }
            if (h == 1 && dA) {
                return 0.08387;  // N5 imine
            }
            if (dA && nAliph >= 1) {
                return 0.1836;   // N6 substituted imine
            }
            if (nAliph >= 3) {
                return -0.3187;  // N7 tertiary amine
            }
            if (nArom >= 1 && nAliph + nArom >= 3) {
                return -0.4458;  // N8 tertiary aromatic amine
            }
            if (hasBonded(a, MolBond.TRIPLE, ALIPHATIC_HEAVY)) {
                return 0.01508;  // N9 nitrile
            }
            return -0.4806;      // NS
        }
        if (q > 0) {
            if (h >= 1) {
                return -1.950;   // N10 protonated amine
            }
            int heavy = a.getBondCount();
            if (nAliph >= 4
                    || hasBonded(a, MolBond.DOUBLE, ALIPHATIC_HEAVY) && nAliph >= 1 && heavy >= 3
                    || hasBonded(a, MolBond.DOUBLE, ALIPHATIC_C) && countBonded(a, MolBond.DOUBLE, ALIPHATIC_N) >= 1) {
                return -0.3396;  // N13 quaternary N
            }
            if (hasBonded(a, MolBond.TRIPLE, HEAVY) || countBonded(a, MolBond.DOUBLE, ALIPHATIC_N) >= 2) {
                return 0.2887;   // N14 other ionized nitrogen
            }
            return -0.4806;      // NS
        }
        return 0.2887;           // N14 other ionized nitrogen (N-)
    }

    private static double oxygen(MolAtom a) {
        if (isAromatic(a)) {
            return 0.1552;   // O1 aromatic
        }
        int h = hcount(a);
        int q = a.getCharge();
        if (h == 1 || h == 2) {
            return -0.2893;  // O2 alcohol
        }
        int nAliph = countBonded(a, MolBond.SINGLE, ALIPHATIC_HEAVY);
        int nArom = countBonded(a, MolBond.SINGLE, AROMATIC);
        if (nAliph >= 2) {
            return -0.0684;  // O3 aliphatic ether
        }
        if (nArom >= 1 && nAliph + nArom >= 2) {
            return -0.4195;  // O4 aromatic ether
        }
        if (a.getBondCount() == 1 && a.getImplicitHcount() == 0) {
            MolAtom b = ligand(a, 0);
            int t = type(a, 0);
            int z = b.getAtno();
            if (t == MolBond.DOUBLE && (z == 7 || z == 8) || q < 0 && z == 7) {
                return 0.0335;   // O5 oxide (N, O)
            }
            if (q < 0 && z == 16) {
                return -0.3339;  // O6 oxide (S)
            }
            if (q < 0 && matches(b, ALIPHATIC_C) && hasBonded(b, MolBond.DOUBLE, ALIPHATIC_O)) {
                return -1.326;   // O12 acid (carboxylate)
            }
            if (q < 0) {
                return -1.189;   // O7 oxide (other)
            }
            if (t == MolBond.DOUBLE && matches(b, AROMATIC_C)) {
                return 0.1788;   // O8 aromatic carbonyl
            }
            if (t == MolBond.DOUBLE && matches(b, ALIPHATIC_C)) {
                return carbonylOxygen(a, b);
            }
        }
        return -0.1188;      // OS
    }

    /**
     * Types the oxygen of the carbonyl group o=c (O9 to O11).
     */
    private static double carbonylOxygen(MolAtom o, MolAtom c) {
        int h = hcount(c);
        int nC = 0, nN = 0, nO = 0, nAliph = 0, nArom = 0, nAromC = 0, nNonC = 0, dO = 0;
        for (int j = 0; j < c.getBondCount(); j++) {
            MolAtom b = ligand(c, j);
            if (b == o || !isHeavy(b)) {
                continue;
            }
            int t = type(c, j);
            if (t == MolBond.DOUBLE) {
                dO += matches(b, ALIPHATIC_O) ? 1 : 0;
                continue;
            }
            if (!plain(t)) {
                continue;
            }
            nC += matches(b, ALIPHATIC_C) ? 1 : 0;
            nN += matches(b, ALIPHATIC_N) ? 1 : 0;
            nO += matches(b, ALIPHATIC_O) ? 1 : 0;
            nAliph += matches(b, ALIPHATIC_HEAVY) ? 1 : 0;
            nArom += matches(b, AROMATIC) ? 1 : 0;
            nAromC += matches(b, AROMATIC_C) ? 1 : 0;
            nNonC += matches(b, NONC_HEAVY) ? 1 : 0;
        }
        if (h == 1 && (nC >= 1 || nN >= 1 || nO >= 1) || h == 2
                || nC >= 1 && nAliph >= 2 || connections(c) == 2 && dO >= 1) {
            return -0.1526;  // O9 carbonyl aliphatic
        }
        if (h == 1 && nAromC >= 1 || nC >= 1 && nArom >= 1 || nAromC >= 1 && (nArom >= 2 || nAliph >= 1)) {
            return 0.1129;   // O10 carbonyl aromatic
        }
        if (nNonC >= 2) {
            return 0.4833;   // O11 carbonyl heteroatom
        }
        return -0.1188;      // OS
    }

    /**
     * Returns the value of the hydrogens bonded to atom a (H1 to H4, HS).
     */
    private static double hydrogenType(MolAtom a) {
        switch (a.getAtno()) {
            case 1:
            case 6:
                return H1;
            case 7:
                return H3;
            case 8:
                break;
            default:
                return H2;
        }
        boolean amine = false, acid = false;
        for (int j = 0; j < a.getBondCount(); j++) {
            MolAtom b = ligand(a, j);
            int z = b.getAtno();
            if (z == 1) {
                continue;
            }
            boolean sp3C = matches(b, ALIPHATIC_C) && connections(b) == 4;
            if (sp3C || matches(b, AROMATIC_C) || z != 6 && z != 7 && z != 8 && z != 16) {
                return H2;   // alcohol
            }
            amine |= z == 7;
            acid |= z == 8 || z == 16 || matches(b, ALIPHATIC_C) && hasBonded(b, MolBond.DOUBLE, CNOS);
        }
        if (a.getBondCount() - explicitHcount(a) == 0) {
            return H2;       // water, hydroxide
        }
        if (amine) {
            return H3;       // hydroxylamine
        }
        return acid ? H4 : HS;
    }

    // error conditions

    /**
     * True when a Kekule structure leaves an atom short of its valence in a ring with a
     * nitrogen, or in a nitrogen: the aromatic nitrogen was given with a wrong hydrogen count.
     */
    private static boolean hasAromaticAzaError(Molecule mol) {
        Molecule m = mol.cloneMolecule();
        m.dearomatize();
        int[][] rings = m.getSSSR();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            int z = a.getAtno();
            if ((z != 6 && z != 7) || a.getCharge() != 0 || a.getRadical() != 0
                    || a.getValence() >= PeriodicSystem.getOxstate(z, 0)) {
                continue;
            }
            if (z == 7) {
                return true;
            }
            for (int r = 0; r < rings.length; r++) {
                if (indexIn(rings[r], i) && hasNitrogen(m, rings[r])) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasNitrogen(Molecule m, int[] ring) {
        for (int k = 0; k < ring.length; k++) {
            if (m.getAtom(ring[k]).getAtno() == 7) {
                return true;
            }
        }
        return false;
    }

    private static boolean indexIn(int[] set, int a) {
        for (int k = 0; k < set.length; k++) {
            if (set[k] == a) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for an OH or SH on a carbon that is doubly bonded to carbon or nitrogen (enol,
     * thioenol, imidic acid), or on an aromatic carbon next to an aromatic pyridine-type
     * nitrogen (lactim).
     */
    private static boolean hasUnstableTautomer(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom x = mol.getAtom(i);
            if ((x.getAtno() != 8 && x.getAtno() != 16) || x.getCharge() != 0 || hcount(x) == 0
                    || x.getBondCount() - explicitHcount(x) != 1) {
                continue;
            }
            MolAtom c = null;
            for (int j = 0; j < x.getBondCount(); j++) {
                if (isHeavy(ligand(x, j)) && type(x, j) == MolBond.SINGLE) {
                    c = ligand(x, j);
                }
            }
            if (c == null || c.getAtno() != 6) {
                continue;
            }
            if (!isAromatic(c)) {
                for (int j = 0; j < c.getBondCount(); j++) {
                    int z = ligand(c, j).getAtno();
                    if (type(c, j) == MolBond.DOUBLE && (z == 6 || z == 7)) {
                        return true;
                    }
                }
            } else {
                for (int j = 0; j < c.getBondCount(); j++) {
                    MolAtom n = ligand(c, j);
                    if (type(c, j) == MolBond.AROMATIC && n.getAtno() == 7 && n.getCharge() == 0
                            && hcount(n) == 0 && n.getBondCount() == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True for a saturated carbon with two hydroxy groups (gem-diol), or with a hydroxy group and
     * a nitrogen neighbour in a ring they share (a hydrated C=N of a heteroaromatic ring).
     */
    private static boolean hasCovalentHydrate(Molecule mol, int[][] rings) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom c = mol.getAtom(i);
            if (c.getAtno() != 6 || connections(c) != 4) {
                continue;
            }
            int hydroxy = 0;
            boolean ringN = false;
            for (int j = 0; j < c.getBondCount(); j++) {
                MolAtom b = ligand(c, j);
                if (type(c, j) != MolBond.SINGLE) {
                    continue;
                }
                if (b.getAtno() == 8 && b.getCharge() == 0 && hcount(b) >= 1) {
                    hydroxy++;
                }
                if (b.getAtno() == 7 && inSameRing(rings, i, mol.indexOf(b))) {
                    ringN = true;
                }
            }
            if (hydroxy >= 2 || hydroxy == 1 && ringN) {
                return true;
            }
        }
        return false;
    }

    private static boolean inSameRing(int[][] rings, int a, int b) {
        for (int r = 0; r < rings.length; r++) {
            if (indexIn(rings[r], a) && indexIn(rings[r], b)) {
                return true;
            }
        }
        return false;
    }
}
