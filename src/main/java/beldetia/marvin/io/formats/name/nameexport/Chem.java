/*
 * Turns atomic numbers and atom state into the pieces of systematic chemical names. It covers
 * seniority ranks, replacement prefixes, standard valences, multiplying prefixes, alkane and
 * hetero-ring stems, radical counts and ion suffixes. greekPrefix underlies the multiplying,
 * distributive and alkane helpers. seniority feeds parentSeniority and the six-membered ring
 * suffix choice, and standardValence feeds radicalCount and hasNonStandardBondingNumber. Methods
 * that read charge, valence or alias first map a submolecule atom to its original via
 * SubmoleculeBuilder.originalAtom, so results reflect the full molecule. Everything is static and
 * holds no state, so calls need no set-up or order.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.modules.LonePairCounter;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Holds only static constants and static methods and keeps no instance data, so nothing has to be
 * created before use.
 */
public abstract class Chem
{
    /* Atomic numbers */
    public static final int H = 1;
    public static final int He = 2;
    public static final int Li = 3;
    public static final int Be = 4;
    public static final int B = 5;
    /**
     * Carbon has no entry in seniority; parentSeniority handles it as its own case, giving it rank
     * 0.
     */
    public static final int C = 6;
    public static final int N = 7;
    public static final int O = 8;
    public static final int F = 9;
    public static final int Ne = 10;
    public static final int Na = 11;
    public static final int Mg = 12;
    public static final int Al = 13;
    public static final int Si = 14;
    public static final int P = 15;
    public static final int S = 16;
    public static final int Cl = 17;
    public static final int Ar = 18;
    public static final int K = 19;
    public static final int Ca = 20;
    public static final int Sc = 21;
    public static final int Ti = 22;
    public static final int V = 23;
    public static final int Cr = 24;
    public static final int Mn = 25;
    public static final int Fe = 26;
    public static final int Co = 27;
    public static final int Ni = 28;
    public static final int Cu = 29;
    public static final int Zn = 30;
    public static final int Ga = 31;
    public static final int Ge = 32;
    public static final int As = 33;
    public static final int Se = 34;
    public static final int Br = 35;
    public static final int Kr = 36;
    public static final int Rb = 37;
    public static final int Sr = 38;
    public static final int Y = 39;
    public static final int Zr = 40;
    public static final int Nb = 41;
    public static final int Mo = 42;
    public static final int Tc = 43;
    public static final int Ru = 44;
    public static final int Rh = 45;
    public static final int Pd = 46;
    public static final int Ag = 47;
    public static final int Cd = 48;
    public static final int In = 49;
    public static final int Sn = 50;
    public static final int Sb = 51;
    public static final int Te = 52;
    public static final int I = 53;
    public static final int Xe = 54;
    public static final int Cs = 55;
    public static final int Ba = 56;
    public static final int La = 57;
    public static final int Ce = 58;
    public static final int Pr = 59;
    public static final int Nd = 60;
    public static final int Pm = 61;
    public static final int Sm = 62;
    public static final int Eu = 63;
    public static final int Gd = 64;
    public static final int Tb = 65;
    public static final int Dy = 66;
    public static final int Ho = 67;
    public static final int Er = 68;
    public static final int Tm = 69;
    public static final int Yb = 70;
    public static final int Lu = 71;
    public static final int Hf = 72;
    public static final int Ta = 73;
    public static final int W = 74;
    public static final int Re = 75;
    public static final int Os = 76;
    public static final int Ir = 77;
    public static final int Pt = 78;
    public static final int Au = 79;
    public static final int Hg = 80;
    public static final int Tl = 81;
    public static final int Pb = 82;
    public static final int Bi = 83;
    public static final int Po = 84;
    public static final int At = 85;
    public static final int Rn = 86;
    public static final int Fr = 87;
    public static final int Ra = 88;
    public static final int Ac = 89;
    public static final int Th = 90;
    public static final int Pa = 91;
    public static final int U = 92;
    public static final int Np = 93;
    public static final int Pu = 94;
    public static final int Am = 95;
    public static final int Cm = 96;
    public static final int Bk = 97;
    public static final int Cf = 98;
    public static final int Es = 99;
    public static final int Fm = 100;
    public static final int Md = 101;
    public static final int No = 102;
    public static final int Lr = 103;
    public static final int Rf = 104;
    public static final int Db = 105;
    public static final int Sg = 106;
    public static final int Bh = 107;
    public static final int Hs = 108;
    public static final int Mt = 109;
    public static final int Ds = 110;
    /**
     * Rg is 111, above the 109 limit that elementPrefixChecked enforces, so it has a constant but
     * no replacement prefix.
     */
    public static final int Rg = 111;
    
    /**
     * Indexed by radical count: 0 gives "e", 1 "yl", 2 "ylidene", 3 "ylidyne"; ionSuffix and
     * getSuffix index it directly, so an index above 3 throws ArrayIndexOutOfBoundsException.
     */
    static final String[] suffixes = {
        "e", "yl", "ylidene", "ylidyne"
    };
    
    
    /**
     * Astatine is not counted, although standardValence does give it valence 1.
     */
    static boolean isHalogen(MolAtom atom)
    {
        int atno = atom.getAtno();
        return atno == F || atno == Cl || atno == Br || atno == I;
    }
    
    
    /**
     * A charged O, S, Se or Te is rejected before the element test; polonium is never counted.
     */
    static boolean isChalcogen(MolAtom atom)
    {
        if (atom.getCharge() != 0)
        {
            return false;
        }
        int atno = atom.getAtno();
        return atno == O || atno == S || atno == Se || atno == Te;
    }
    
    
    /**
     * Ranks the elements of groups 13 to 17 from 1 (Tl) to 22 (F); a higher number means more
     * senior. Groups run 13, 14, 15, 16, 17 in rising order, and within a group the value rises
     * going up. For example B is 5, Si 9, N 14, O 18 and F 22. Carbon and every element not listed
     * get -1.
     */
    public static int seniority(int atno)
    {
        switch(atno)
        {
        case N:
            return 14;
        case B:
            return 5;
        case O:
            return 18;
        case F:
            return 22;
            
        case Al:
            return 4;
        case Si:
            return 9;
        case P:
            return 13;
        case S:
            return 17;
        case Cl:
            return 21;
            
        case Ga:
            return 3;
        case Ge:
            return 8;
        case As:
            return 12;
        case Se:
            return 16;
        case Br:
            return 20;
            
        case In:
            return 2;
        case Sn:
            return 7;
        case Sb:
            return 11;
        case Te:
            return 15;
        case I:
            return 19;
            
        case Tl:
            return 1;
        case Pb:
            return 6;
        case Bi:
            return 10;
        }
        return -1;
    }
    
    
    /**
     * Builds a parent ranking from seniority: carbon is 0, group 16 is shifted down to 1..4, and
     * groups 13 to 15 are shifted up by five to 6..19. For example O: 18-14=4, N: 14+5=19, Tl:
     * 1+5=6. Halogens (19..22) fall through to -1.
     */
    public static int parentSeniority(int atno)
    {
        if (atno == C)
        {
            return 0;
        }
        int sen = seniority(atno);
        if (sen <= 14)
        {
            return sen + 5;
        }
        if (sen <= 18)
        {
            return sen - 14;
        }
        return -1;
    }
    
    
    /**
     * An atom that is never a parent hydride in a small part (carbon, halogens, and chalcogens, whose
     * ethers are named as oxy and sulfanyl prefixes): small molecules of these rank as -1.
     */
    static boolean isTrivialAtom(MolAtom atom)
    {
        return parentSeniority(atom.getAtno()) <= parentSeniority(O);
    }
    
    
    public static String greek(int count)
    {
        return greekPrefix(count, false);
    }
    
    
    /**
     * The alt flag is set only on recursive calls for the units digit of a compound number. It
     * turns 1 into "hen" and 2 into "do", giving forms like "hentriaconta", and it keeps 0 as "".
     */
    private static String greekPrefix(int count, boolean alt)
    {
        switch(count)
        {
        // Zero yields an empty string, which lets multiples of ten such as 30 come out as just
        // "triaconta".
        case 0:
            return "";
        case 1:
            return alt ? "hen" : "mono";
        case 2:
            return alt ? "do" : "di";
        case 3:
            return "tri";
        case 4:
            return "tetra";
        case 5:
            return "penta";
        case 6:
            return "hexa";
        case 7:
            return "hepta";
        case 8:
            return "octa";
        case 9:
            return "nona";
        case 10:
            return "deca";
        case 11:
            return "undeca";
        case 12:
            return "dodeca";
        case 13:
            return "trideca";
        case 14:
            return "tetradeca";
        case 15:
            return "pentadeca";
        case 16:
            return "hexadeca";
        case 17:
            return "heptadeca";
        case 18:
            return "octadeca";
        case 19:
            return "nonadeca";
        case 20:
            return "icosa";
        case 21:
            return "henicosa";
        // Counts 22 to 99 are split into units and tens; for example 23 gives greekPrefix(3, true)
        // + "cosa" = "tricosa", and 31 gives "hen" + "triaconta". Values of 100 or more, and
        // negatives, drop through to the decimal digits, e.g. "100".
        default:
            switch(count / 10)
            {
            case 2:
                return greekPrefix(count % 10, true) + "cosa";
            case 3:
                return greekPrefix(count % 10, true) + "triaconta";
            case 4:
                return greekPrefix(count % 10, true) + "tetraconta"; 
            case 5:
                return greekPrefix(count % 10, true) + "pentaconta"; 
            case 6:
                return greekPrefix(count % 10, true) + "hexaconta"; 
            case 7:
                return greekPrefix(count % 10, true) + "heptaconta"; 
            case 8:
                return greekPrefix(count % 10, true) + "octaconta"; 
            case 9:
                return greekPrefix(count % 10, true) + "nonaconta"; 
            default:
                return "" + count;
            }
        }
    }
    
    
    /**
     * Used where a single item takes no prefix, so 1 yields "" while 2 yields "di".
     */
    static String greekPrefixOmitOne(int count)
    {
        switch(count)
        {
        case 1:
            return ""; 
        default:
            return greek(count);
        }
    }  


    /**
     * Differs from greek only for 1 (empty) and 2 ("bi" instead of "di"); distributivePrefix
     * builds on it for counts of four and up.
     */
    static String greekPrefixBi(int count)
    {
        switch(count)
        {
        case 1:
            return "";
        case 2:
            return "bi";
        default:
            return greek(count);
        }
    }
    
    
    /**
     * Counts 2 and 3 have fixed forms; from 4 the basic prefix gets "kis", e.g. 4 gives "tetra" +
     * "kis" = "tetrakis".
     */
    static String distributivePrefix(int count)
    {
        switch(count)
        {
        case 1:
            return "";
        case 2:
            return "bis";
        case 3:
            return "tris";
        default:
            return greekPrefixBi(count) + "kis";
        }
    }
 
          
    /**
     * Counts 1 to 4 use the trivial stems; above that the multiplying prefix takes "ne", e.g. 5
     * gives "penta" + "ne" = "pentane".
     */
    static String alkaneName(int count)
    {
        switch(count)
        {
        case 1:
            return "methane";
        case 2:
            return "ethane";
        case 3:
            return "propane";
        case 4:
            return "butane";
        default:
            return greek(count) + "ne";
        }
    }
    
    
    /**
     * For counts above 4 the final vowel of the multiplying prefix is dropped before the suffix,
     * e.g. 5 with "yl" gives "pent" + "yl" = "pentyl". Count must be at least 1: for 0 the empty
     * stem makes substring throw.
     */
    static String alkaneStemWithSuffix(int count, String suffix)
    {
        String stem;
        
        switch(count)
        {
        case 1:
            return "meth" + suffix;
        case 2:
            return "eth" + suffix;
        case 3:
            return "prop" + suffix;
        case 4:
            return "but" + suffix;
        default:
            stem = greek(count);
            return stem.substring(0, stem.length() - 1) + suffix;
        }
    }   
    
    
    /**
     * Picks the ring-size ending for an unsaturated hetero ring. Sizes 3 and 6 read het, so het
     * must hold at least one element there; sizes outside 3..10 return null.
     */
    static String heteroRingSuffix(int size, HeteroAnalyser.HeteroAtom[] het)
    {
        switch(size)
        {
        case 3:
            // The "irine" form needs both the first and the last hetero atom in het to be
            // nitrogen; any other mix gives "irene".
            return (het[0].atno == N && het[het.length - 1].atno == N) ?
                    "irine" : "irene";
        case 4:
            return "ete";
        case 5:
            return "ole";
        case 6:
            // Only the last hetero atom in het decides the six-membered ending.
            HeteroAnalyser.HeteroAtom ha = het[het.length - 1];
            int atno = ha.atno;
            int sen = Chem.seniority(atno);
            // "ine" results for nitrogen, group 14 (seniority 6..9), Bi and group 16. "inine"
            // results for group 13 (seniority 5 or less, which includes unlisted elements at -1),
            // for P, As and Sb (11..13) and for halogens (19..22). For example O with seniority 18
            // gives "ine", and P with 13 gives "inine".
            return  (atno == N || (6 <= sen && sen <= 9)) ? "ine" : 
                    ((5 < sen && !(11 <= sen && sen <= 13) && !(19 <= sen && sen <= 22)) ? "ine" : "inine");
        case 7:
            return "epine";
        case 8:
            return "ocine";
        case 9:
            return "onine";
        case 10:
            return "ecine";  
        default:
            return null;
        }
    }


    /**
     * Saturated counterpart of heteroRingSuffix: sizes 3 to 5 choose on whether any hetero atom is
     * nitrogen, and sizes 7 to 10 have fixed endings.
     */
    static String saturatedHeteroRingSuffix(int size, HeteroAnalyser.HeteroAtom[] het)
    {
        switch(size)
        {
        case 3:
            return containsNitrogen(het) ? "iridine" : "irane";
        case 4:
            return containsNitrogen(het) ? "etidine" : "etane";
        case 5:
            return containsNitrogen(het) ? "olidine" : "olane";
        case 6:
            HeteroAnalyser.HeteroAtom ha = het[het.length - 1];
            int atno = ha.atno;
            int sen = Chem.seniority(atno);
            // The last hetero atom decides again. Nitrogen, seniority 0..9, 11..13 or 19..22 give
            // "inane", so only Bi, group 16 and unlisted elements (-1) give "ane". For example O
            // gives "ane" and P gives "inane".
            return  (atno == N || (6 <= sen && sen <= 9)) ? "inane" : 
                    ((0 <= sen && sen <= 5) || (11 <= sen && sen <= 13) ||
                    (19 <= sen && sen <= 22) ? "inane" : "ane");
        case 7:
            return "epane";
        case 8:
            return "ocane";
        case 9:
            return "onane";
        case 10:
            return "ecane";  
        default:
            return null;
        }
    }


    static String elementPrefix(int atno)
    {
        return elementPrefixChecked(atno, false, true);
    }
    
    
    static String elementPrefixAlt(int atno, boolean alt)
    {
        return elementPrefixChecked(atno, alt, true);
    }
    
    
    /**
     * The first switch covers elements whose prefix does not depend on alt, except Al and In,
     * where alt picks "aluma" or "indiga". The second switch is consulted only when alt is false.
     * So with alt true, any element outside the first switch either throws Error (error true) or
     * returns null (error false).
     */
    static String elementPrefixChecked(int atno, boolean alt, boolean error)
    {
        // Numbers above 109 are rejected before any lookup with IUPACNamer.UnsupportedError, a
        // different error type from the one thrown at the end.
        if (atno > 109)
        {
            throw new IUPACNamer.UnsupportedError("Invalid element number: " + atno);
        }
        
        switch(atno)
        {
        case B:
            return "bora";
        case C:
            return "carba";
        case N:
            return "aza";
        case O:
            return "oxa";
        case F:
            return "fluora";
        case Al:
            return alt ? "aluma" : "alumina";
        case Si:
            return "sila";
        case P:
            return "phospha";
        case S:
            return "thia";
        case Cl:
            return "chlora";
        case Ga:
            return "galla";
        case Ge:
            return "germa";
        case As:
            return "arsa";
        case Se:
            return "selena";
        case Br:
            return "broma";
        case In:
            return alt ? "indiga" : "inda";
        case Sn:
            return "stanna";
        case Sb:
            return "stiba";
        case Te:
            return "tellura";
        case I:
            return "ioda";
        case Hg:
            return "mercura";
        case Tl:
            return "thalla";
        }
        if (!alt)
        {
            switch(atno)
            {              
            case He:
                return "hela";
            case Li:
                return "litha";
            case Be:
                return "berylla";
            case Ne:
                return "neona";
            case Na:
                return "soda";
            case Mg:
                return "magnesa";
            case Ar:
                return "argona";
            case K:
                return "potassa";
            case Ca:
                return "calca";
            case Sc:
                return "scanda";
            case Ti:
                return "titana";
            case V:
                return "vanada";
            case Cr:
                return "chroma";
            case Mn:
                return "mangana";
            case Fe:
                return "ferra";
            case Co:
                return "cobalta"; 
            case Ni:
                return "nickela";
            case Cu:
                return "cupra";
            case Zn:
                return "zinca";
            case Kr:
                return "kryptona";
            case Rb:
                return "rubida";
            case Sr:
                return "stronta";
            case Y:
                return "yttra";
            case Zr:
                return "zircona";
            case Nb:
                return "nioba";
            case Mo:
                return "molybda";
            case Tc:
                return "techneta";
            case Ru:
                return "ruthena";
            case Rh:
                return "rhoda";
            case Pd:
                return "pallada";
            case Ag:
                return "argenta";
            case Cd:
                return "cadma";
            case Xe:
                return "xenona";
            case Cs:
                return "caesa";
            case Ba:
                return "bara";
            case La:
                return "lanthana";
            case Ce:
                return "cera";
            case Pr:
                return "praseodyma";
            case Nd:
                return "neodyma";
            case Pm:
                return "prometha";
            case Sm:
                return "samara";
            case Eu:
                return "europa";
            case Gd:
                return "gadolina";
            case Tb:
                return "terba";
            case Dy:
                return "dysprosa";
            case Ho:
                return "holma";
            case Er:
                return "erba";
            case Tm:
                return "thula";
            case Yb:
                return "ytterba";
            case Lu:
                return "luteta";
            case Hf:
                return "hafna";
            case Ta:
                return "tantala";
            case W:
                return "tungsta";
            case Re:
                return "rhena";
            case Os:
                return "osma";
            case Ir:
                return "irida";
            case Pt:
                return "platina";
            case Au:
                return "aura";
            case Pb:
                return "plumba";
            case Bi:
                return "bisma";
            case Po:
                return "polona";
            case At:
                return "astata";
            case Rn:
                return "radona";
            case Fr:
                return "franca";
            case Ra:
                return "rada";
            case Ac:
                return "actina";
            case Th:
                return "thora";
            case Pa:
                return "protactina";
            case U:
                return "urana";
            case Np:
                return "neptuna";
            case Pu:
                return "plutona";
            case Am:
                return "america";
            case Cm:
                return "cura";
            case Bk:
                return "berkela";
            case Cf:
                return "californa";
            case Es:
                return "einsteina";
            case Fm:
                return "ferma";
            case Md:
                return "mendeleva";
            case No:
                return "nobela";
            case Lr:
                return "lawrenca";
            case Rf:
                return "rutherforda";
            case Db:
                return "dubna";
            case Sg:
                return "seaborga";
            case Bh:
                return "bohra";
            case Hs:
                return "hassa";
            case Mt:
                return "meitnera";
            case Ds:
                return "darmstadta";
            }
        }
        if (error)
        {
            throw new Error("Unsupported element number: " + atno);
        }
        return null;
    }
    
    
    /**
     * S and O get their own acidic forms. Every other element goes through the alt table with
     * error off, so elements outside the main replacement set yield null rather than throwing.
     */
    static String acidicElementPrefix(int atno)
    {
        if (atno == S)
        {
            return "sulfa";
        }
        else if (atno == O)
        {
            return "oxida";
        }
        return elementPrefixChecked(atno, true, false);
    }
    
    
    /**
     * Builds the "-io" substituent name of a metal element from its English name. A few names get
     * fixed stems; the rest are shortened by their ending.
     */
    static String metalIonName(String element)
    {
        if (element == "arsenic")
        {
            return "arsenio";
        }
        if (element == "copper")
        {
            return "cuprio";
        }
        if (element == "gold")
        {
            return "aurio";
        }
        if (element == "iron")
        {
            return "ferrio";
        }
        if (element == "lead")
        {
            return "plumbio";
        }
        if (element == "manganese")
        {
            return "manganio";
        }
        if (element == "phosphorus")
        {
            return "phosphorio";
        }
        if (element == "silicon")
        {
            return "silicio";
        }
        if (element == "silver")
        {
            return "argentio";
        }
        if (element == "tin")
        {
            return "stannio";
        }
        
        // The name must be non-empty, since charAt(len - 1) is read when no suffix matches.
        int len = element.length();
        String stem = element;
        // "ium" must be tested before "um", or "sodium" would keep its "i" and give "sodiio"
        // instead of "sod" + "io" = "sodio".
        if (element.endsWith("ium"))
        {
            stem = element.substring(0, len - 3);
        }
        else if (element.endsWith("um"))
        {
            stem = element.substring(0, len - 2);
        }
        else if (element.endsWith("ine"))
        {
            stem = element.substring(0, len - 3);
        }
        else if (element.charAt(len - 1) == 'y')
        {
            stem = element.substring(0, len - 1);
        }
        return stem + "io";
    }
    
    
    /**
     * Scans the hetero-atom array from the end and returns on the first nitrogen; an empty array
     * gives false.
     */
    private static boolean containsNitrogen(HeteroAnalyser.HeteroAtom[] hets)
    {
        for (int i = hets.length; --i >= 0;)
        {
            if (hets[i].atno == N)
            {
                return true;
            }
        }
        return false;
    }

    
    /**
     * Gives the group-based valence for groups 13 to 17 (3, 4, 3, 2, 1 by group, including At and
     * Po) and -1 for every other element.
     */
    public static int standardValence(int atno)
    {
        switch(atno)
        {
        case F:
        case Cl:
        case Br:
        case I:
        case At:
            return 1;
        case O:
        case S:
        case Se:
        case Te:
        case Po:
            return 2;
        case B:
        case N:
        case Al:
        case P:
        case Ga:
        case As:
        case In:
        case Sb:
        case Tl:
        case Bi:
            return 3;
        case C:
        case Si:
        case Ge:
        case Sn:
        case Pb:
            return 4;
        }
        return -1;
    }
    

    /**
     * Compares the atom's bonding number with its standard valence. Elements without a standard
     * valence, and atoms whose bonding number is 0, are never reported; for example a phosphorus
     * with bonding number 5 against standard 3 returns true.
     */
    public static boolean hasNonStandardBondingNumber(MolAtom atom)
    {
        int standardBondingNo = standardValence(atom.getAtno());
        int bondingNo = bondingNumber(atom);
        if (standardBondingNo < 0 || bondingNo == 0)
        {
            return false;
        }
        return (bondingNo != standardBondingNo);
    }
    
    
    /**
     * Uses charge-adjusted valence, so this can differ from effectiveRadicalCount, which also
     * discounts "substituent" atoms.
     */
    public static boolean isRadical(MolAtom atom)
    {
        return radicalCount(atom, false) > 0;
    }
    
    
    /**
     * Counts radicals on the atom as given, but reads the alias from the original atom. An
     * original whose alias is "substituent" has one subtracted from the count.
     */
    public static int effectiveRadicalCount(MolAtom atom, boolean ignoreValence)
    {
        int count = radicalCount(atom, ignoreValence);
        MolAtom orig = SubmoleculeBuilder.originalAtom(atom);
        if ("substituent".equals(orig.getAliasstr()))
        {
            count--;
        }
        return count;
    }
    
    
    /**
     * An explicit radical count on the atom wins outright; otherwise a count is inferred from
     * valence.
     */
    public static int radicalCount(MolAtom atom, boolean ignoreValence)
    {
        int num = atom.getRadicalCount();
        if (num > 0)
        {
            return num;
        }
        int atno = atom.getAtno();
        // Br with valence 7 and F with valence 3 are taken as having no radical, ahead of the
        // oxidation-state check.
        if ((atno == Br && atom.getValence() == 7) ||
            (atno == F && atom.getValence() == 3))
        {
            return 0;
        }
        // Unless ignoreValence is set, the absolute charge is added to the valence before
        // comparison, so a charged atom is tested at a higher effective valence.
        int val = atom.getValence();
        if (!ignoreValence)
        {
            val += Math.abs(atom.getCharge());
        }
        // If the effective valence equals any oxidation state MolAtom lists for the element, the
        // atom is taken as saturated and has no radical.
        for (int i = MolAtom.numoxstatesOf(atno); --i >= 0;)
        {
            if (val == MolAtom.oxstateOf(atno, i))
            {
                return 0;
            }
        }
        // Otherwise the missing valences relative to the standard valence are the radical count,
        // clamped at 0. For example, standard 4 with effective valence 3 gives 1. Elements with no
        // standard valence give 0.
        int bond = standardValence(atno);
        if (bond == -1)
        {
            return 0;
        }
        bond = bond - val;
        if (bond < 0)
        {
            bond = 0;
        }
        return bond;
    }
    
    
    /**
     * Maps to the original atom first; effectiveRadicalCount then maps again through originalAtom
     * itself.
     */
    static boolean hasEffectiveRadical(MolAtom  atom)
    {
        return (effectiveRadicalCount(SubmoleculeBuilder.originalAtom(atom), false) > 0);
    }
    
    
    /**
     * type is an index into suffixes, so only 0 to 3 are valid.
     */
    static String getSuffix(int type)
    {
        return suffixes[type];
    }
    
    
    /**
     * Charge and radical count come from the cation argument, while the anion argument decides the
     * ionic type that picks the suffix. Returns null when the cation is neutral and has no
     * radical.
     */
    static String ionSuffix(MolAtom cation, MolAtom anion, boolean prefixedWithGreek, boolean addradical)
    {
        String suffix = null;
        
        int charge = cation.getCharge();
        int radicalcount = Chem.radicalCount(cation, false);

        if (charge == 0 && radicalcount == 0)
        {
            return null;
        }
        
        int aniontype = Chem.ionicType(anion);
        switch(aniontype)
        {
        // Type 0 gets "ide" only for charge -1; any other charge leaves suffix null, which is
        // handled below.
        case 0:
            if (charge == -1)
            {
                suffix = "ide";
            }
            break;
        case 1:
            suffix = "ylium";
            break;
        case -1:
            suffix = "uide";
            break;
        case -2:
            suffix = "ide";
            break;
        case 2:
            suffix = "ium";
            break;
        case 3:
            suffix = "ium+ylium";
            break;
        // Any ionic type outside -2..3 is treated as an internal error.
        default:
            throw new Error("Unknown case");
        }
        // With no ionic suffix, the plain radical ending is returned when addradical is set. If
        // the radical count is 0 this is "e".
        if (suffix == null)
        {
            return addradical ? suffixes[radicalcount] : null;
        }
        // For |charge| above 1 the suffix is multiplied, e.g. charge -2 with type -2 gives "di" +
        // "ide" = "diide". The combined "ium+ylium" form is never multiplied.
        if (prefixedWithGreek && (aniontype != 3) && Math.abs(charge) > 1)
        {
            suffix = Chem.greekPrefixOmitOne(Math.abs(charge)) + suffix;
        }

        // The radical ending is joined through Util.appendWithElision rather than plain
        // concatenation, so the join follows that helper's elision rule.
        if (addradical && radicalcount != 0)
        {
            StringBuffer buf = new StringBuffer();
            buf.append(suffix);
            Util.appendWithElision(suffixes[radicalcount], buf);
            suffix = buf.toString();
        }
        
        return suffix;
    }
    
    
    /**
     * The case labels refer to constants declared below; this compiles because they are static
     * final compile-time constants.
     */
    public static String stereoDescriptorString(int descriptor)
    {
        switch(descriptor)
        {
        case STEREO_CIS:
            return "Z";
        case STEREO_TRANS:
            return "E";
        case STEREO_R:
            return "R";
        case STEREO_S:
            return "S";
        default:
            throw new Error("Unknown stereodescriptor");
        }
    }
    
    public static final int STEREO_CIS = 0;
    public static final int STEREO_TRANS = 1;
    public static final int STEREO_R = 2;
    public static final int STEREO_S = 3;
    
    /**
     * Maps the chirality codes 128 and 256 to STEREO_R and STEREO_S; any other value throws Error
     * rather than returning a default.
     */
    public static int chiralStereoConstant(int chirality)
    {
        switch(chirality)
        {
        case 128:
            return STEREO_R;
        case 256:
            return STEREO_S;
        default:
            throw new Error("Unknown chirality");
        }
    }
    
    
    /**
     * Maps bond codes 64 and 128 to STEREO_TRANS and STEREO_CIS; other values throw Error.
     */
    public static int bondStereoConstant(int bondchirality)
    {
        switch(bondchirality)
        {
        case MolBond.TRANS:
            return STEREO_TRANS;
        case MolBond.CIS:
            return STEREO_CIS;
        default:
            throw new Error("Unknown bond stereo");
        }
    }   

    
    /**
     * Reads both counts from the atom as given, not from its original atom.
     */
    static int totalHydrogenCount(MolAtom atom)
    {
        return atom.getImplicitHcount() + atom.getExplicitHcount();
    }
    
    
    /**
     * The ionic type is computed on the original atom inside its full parent molecule, so it
     * reflects neighbours that may not exist in a submolecule. The getParentAtom result is not
     * used.
     */
    static int ionicType(MolAtom atom)
    {
        SubmoleculeBuilder.getParentAtom(atom);
        MolAtom orig = SubmoleculeBuilder.originalAtom(atom);
        return LonePairCounter.getIonicType((MoleculeGraph)orig.getParent(), orig);
    }
    
    
    /**
     * Ionic type of the atom as given, inside its own molecule; ionicType reads the original atom.
     */
    static int valenceState(MolAtom atom)
    {
        return LonePairCounter.getIonicType((MoleculeGraph)atom.getParent(), atom);
    }
    
    
    /**
     * True when the charge cannot be traded for one more bond: the uncharged atom with one more
     * valence would be in none of the oxidation states MolAtom lists for the element.
     */
    static boolean keepsCharge(MolAtom atom)
    {
        int val = atom.getValence() + 1;
        for (int i = MolAtom.numoxstatesOf(atom.getAtno()); --i >= 0;)
        {
            if (val == MolAtom.oxstateOf(atom.getAtno(), i))
            {
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * Starts from the valence of the original atom and corrects it by its charge. The ionic type
     * decides the sign: types -1 and 1 add the charge, and -2 and 2 subtract it. For example type
     * 2 with charge +1 and valence 4 gives 3. Other types leave the valence unchanged.
     */
    static int bondingNumber(MolAtom atom)
    {
        MolAtom orig = SubmoleculeBuilder.originalAtom(atom);
        int bonding = orig.getValence();
        int charge = orig.getCharge();
        
        switch(Chem.ionicType(atom))
        {
        case -1:
            bonding += charge;
            break;
        case -2:
            bonding -= charge;
            break;
        case 1:
            bonding += charge;
            break;
        case 2:
            bonding -= charge;
            break;
        }
        
        // radical codes grouped by the number of unpaired valences they add; with no code the
        // radicals are those radicalCount infers from the valence
        switch(orig.getRadical())
        {
        case 0:
            bonding += radicalCount(orig, false);
            break;
        case 1:
            bonding++;
            break;
        case 2:
        case 6:
        case 10:
            bonding += 2;
            break;
        case 3:
        case 7:
        case 11:
            bonding += 3;
            break;
        }
        
        return bonding;
    }
    
    
    /**
     * Tests membership in any ring of the parent's smallest set of smallest rings; the atom must
     * belong to a parent, since its index is looked up there.
     */
    static boolean isInRing(MolAtom atom)
    {
        CGraph mol = atom.getParent();
        int ia = mol.indexOf(atom);
        int[][] rings = mol.getSSSR();
        for (int i = rings.length; --i >= 0;)
        {
            if (Util.contains(rings[i], ia))
            {
                return true;
            }
        }
        return false;
    }
    
    
}
