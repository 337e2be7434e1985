package beldetia.struc;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * An atom of a molecule. Besides the elements, some atomic numbers stand for query and
 * special atoms: 110 atom list, 111 lone pair, 112 any atom, 113 any atom but H and C,
 * 115 R-group, 116 S-group (superatom), 117 pseudo atom, 118 multicenter atom, 238 negated
 * atom list.
 */
public class MolAtom extends CNode implements Cloneable {
    public static final int LIST = 110;
    public static final int LONE_PAIR = 111;
    public static final int ANY = 112;
    public static final int HETERO = 113;
    public static final int RGROUP = 115;
    public static final int SGROUP = 116;
    public static final int PSEUDO = 117;
    public static final int MULTICENTER = 118;
    public static final int NOTLIST = 238;

    /** Hybridization states set by {@link Molecule#calcHybridization()}. */
    public static final int HS_S = 1;
    public static final int HS_SP = 2;
    public static final int HS_SP2 = 3;
    public static final int HS_SP3 = 4;

    /**
     * Radical codes: 1 monovalent, 2 divalent, 3 trivalent, 6 divalent singlet, 10 divalent
     * triplet; the lowest two bits give the number of unpaired valences.
     */
    public static final int RAD1 = 1;

    private static final int[] H_BEARING = {1, 5, 6, 7, 8, 9, 14, 15, 16, 17, 33, 34, 35, 52, 53};

    private int atno;
    private int charge;
    private int radical;
    private int massno;
    /** The implicit hydrogen count when it is fixed, -1 when it follows from the valence. */
    private int fixedHcount = -1;
    private int atomMap;
    private int[] list;
    private int rgroup;
    private String aliasstr;
    private String querystr;
    private Hashtable qprops;
    private String extraLabel;
    private int attach;
    private int flags;
    private int setSeq;
    private int hybridizationState;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private int minRepetitions;
    private int maxRepetitions;
    private int[] linkNodeOuterAtoms = {0, 1};
    private double x, y, z;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    /**
     * Returns a copy of the atom without its bonds.
     */
    public Object clone() {
        try {
            MolAtom a = (MolAtom) super.clone();
            a.edges = new ArrayList();
            a.parent = null;
            a.qprops = qprops == null ? null : (Hashtable) qprops.clone();
            a.linkNodeOuterAtoms = (int[]) linkNodeOuterAtoms.clone();
            return a;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    // static element data

    public static String nameOf(int atno) {
        return PeriodicSystem.getName(atno);
    }

    public static int numoxstatesOf(int atno) {
        return PeriodicSystem.getOxstateCount(atno);
    }

    public static int oxstateOf(int atno, int i) {
        return PeriodicSystem.getOxstate(atno, i);
    }

    public static int getColumn(int atno) {
        return PeriodicSystem.getColumn(atno);
    }

    // element, charge, isotope, radical

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(int massno) {
        this.massno = massno;
    }

    public int getRadical() {
        return radical;
    }

    public void setRadical(int radical) {
        this.radical = radical;
    }

    /**
     * Returns the number of valences taken by unpaired electrons.
     */
    public int getRadicalCount() {
        return radical & 3;
    }

    public String getSymbol() {
        switch (atno) {
            case LIST: return "L";
            case NOTLIST: return "L";
            case LONE_PAIR: return "LP";
            case ANY: return "A";
            case HETERO: return "Q";
            case RGROUP: return "R" + rgroup;
            case PSEUDO: return aliasstr != null ? aliasstr : "*";
            case MULTICENTER: return "*";
            default: return PeriodicSystem.getSymbol(atno);
        }
    }

    public boolean isPseudo() {
        return atno == PSEUDO;
    }

    // bonds

    public int getBondCount() {
        return edges.size();
    }

    public MolBond getBond(int i) {
        return (MolBond) edges.get(i);
    }

    public int getLigandIndex(MolAtom atom) {
        for (int i = 0; i < edges.size(); i++) {
            if (getLigand(i) == atom) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasAromaticBond() {
        for (int i = 0; i < edges.size(); i++) {
            if (getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    // valence and hydrogens

    private static boolean bearsHydrogen(int z) {
        for (int i = 0; i < H_BEARING.length; i++) {
            if (H_BEARING[i] == z) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for elements whose hydrogens follow from their valence; a charged atom is taken as
     * the element it is isoelectronic with.
     */
    private boolean hasStandardValence() {
        return bearsHydrogen(atno) && bearsHydrogen(atno - charge);
    }

    private int aromaticBondCount() {
        int n = 0;
        for (int i = 0; i < edges.size(); i++) {
            if (getBond(i).getType() == MolBond.AROMATIC) {
                n++;
            }
        }
        return n;
    }

    /**
     * The sum of the bond orders, aromatic bonds counted as single and coordinate bonds not
     * counted.
     */
    private int bondOrderSum() {
        int sum = 0;
        for (int i = 0; i < edges.size(); i++) {
            int type = getBond(i).getType();
            sum += type == MolBond.DOUBLE || type == MolBond.TRIPLE ? type : type == MolBond.COORDINATE ? 0 : 1;
        }
        return sum;
    }

    /**
     * True when the aromatic bonds of the atom take one more valence: the double bond of a
     * Kekule structure. It is so when that still fits the lowest valence of the element.
     */
    boolean takesAromaticDouble() {
        if (!hasStandardValence() || aromaticBondCount() == 0) {
            return false;
        }
        int used = bondOrderSum() + getRadicalCount() + (fixedHcount > 0 ? fixedHcount : 0) + 1;
        return used <= PeriodicSystem.getOxstate(atno - charge, 0);
    }

    public int getImplicitHcount() {
        if (fixedHcount >= 0) {
            return fixedHcount;
        }
        if (!hasStandardValence()) {
            return 0;
        }
        int eff = atno - charge;
        int used = bondOrderSum() + getRadicalCount() + (takesAromaticDouble() ? 1 : 0);
        for (int i = 0; i < PeriodicSystem.getOxstateCount(eff); i++) {
            int v = PeriodicSystem.getOxstate(eff, i);
            if (v >= used) {
                return v - used;
            }
        }
        return 0;
    }

    /**
     * Fixes the implicit hydrogen count; a negative value lets it follow from the valence again.
     */
    public void setImplicitHcount(int count) {
        fixedHcount = count < 0 ? -1 : count;
    }

    /**
     * Returns the number of hydrogen atoms bonded to this atom as atoms.
     */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < edges.size(); i++) {
            if (((MolAtom) getLigand(i)).getAtno() == 1) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the number of bonds the atom takes, hydrogens included.
     */
    public int getValence() {
        return bondOrderSum() + (takesAromaticDouble() ? 1 : 0) + getImplicitHcount();
    }

    public boolean hasValenceError() {
        if (!hasStandardValence()) {
            return false;
        }
        int eff = atno - charge;
        int n = PeriodicSystem.getOxstateCount(eff);
        return getValence() + getRadicalCount() > PeriodicSystem.getOxstate(eff, n - 1);
    }

    /**
     * Lets a fixed hydrogen count follow from the valence again when it no longer fits.
     */
    public void valenceCheck() {
        if (fixedHcount >= 0 && hasValenceError()) {
            fixedHcount = -1;
        }
    }

    /**
     * True for a hydrogen atom that can be made implicit: uncharged, no isotope, no radical,
     * bonded by one single bond to an atom other than hydrogen.
     */
    public boolean isImplicitizableH(int options) {
        if (atno != 1 || charge != 0 || massno != 0 || radical != 0 || edges.size() != 1) {
            return false;
        }
        return getBond(0).getType() == MolBond.SINGLE && ((MolAtom) getLigand(0)).getAtno() != 1;
    }

    public int getHybridizationState() {
        return hybridizationState;
    }

    void setHybridizationState(int state) {
        hybridizationState = state;
    }

    // query features

    public int[] getList() {
        return list;
    }

    public void setList(int[] list) {
        this.list = list;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int rgroup) {
        this.rgroup = rgroup;
    }

    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String querystr) {
        this.querystr = querystr;
    }

    public Object getQProp(String key) {
        return qprops == null ? null : qprops.get(key);
    }

    /**
     * Sets a query property; null removes it.
     */
    public void setQProp(String key, Object value) {
        if (value == null) {
            if (qprops != null) {
                qprops.remove(key);
            }
            return;
        }
        if (qprops == null) {
            qprops = new Hashtable();
        }
        qprops.put(key, value);
    }

    /**
     * Returns an integer query property, or -1 when it is not set.
     */
    public int getQPropAsInt(String key) {
        Object v = getQProp(key);
        return v instanceof Integer ? ((Integer) v).intValue() : -1;
    }

    /**
     * Returns the query valence ("v"), or -1 when it is not set.
     */
    public int getValenceProp() {
        return getQPropAsInt("v");
    }

    /**
     * Returns the query aromaticity ("a"): 1 aromatic, 2 not aromatic, 0 not set.
     */
    public int getQueryAromaticity() {
        return Math.max(getQPropAsInt("a"), 0);
    }

    boolean isQuery() {
        return atno == LIST || atno == NOTLIST || atno == ANY || atno == HETERO
                || (qprops != null && !qprops.isEmpty() && (qprops.containsKey("H") || qprops.containsKey("v")
                || qprops.containsKey("a")));
    }

    // labels

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int map) {
        atomMap = map;
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String alias) {
        aliasstr = alias;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String label) {
        extraLabel = label;
    }

    public void clearExtraLabel() {
        extraLabel = null;
    }

    public int getAttach() {
        return attach;
    }

    public void setAttach(int attach) {
        this.attach = attach;
    }

    public void setSetSeq(int seq) {
        setSeq = seq;
    }

    // stereo and extended features

    public int getFlags() {
        return flags;
    }

    public void setFlags(int value, int mask) {
        flags = (flags & ~mask) | (value & mask);
    }

    public void setStereoGroupType(int type) {
        stereoGroupType = type;
    }

    public void setStereoGroupNumber(int number) {
        stereoGroupNumber = number;
    }

    public void setMinRepetitions(int n) {
        minRepetitions = n;
    }

    public void setMaxRepetitions(int n) {
        maxRepetitions = n;
    }

    public void setLinkNodeOuterAtom(int i, int ligandIndex) {
        linkNodeOuterAtoms[i] = ligandIndex;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
