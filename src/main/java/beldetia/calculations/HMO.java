/*
 * Computes a Hückel molecular orbital picture of a molecule's pi system: net charges, pi
 * densities, orbital energies, occupancies and the total pi energy. A caller first passes the atom
 * and neighbour tables to setHMOVariables, may choose the parameter set and the resonance flag,
 * and then calls calcHMO. That call numbers the listed pi atoms as 1-based matrix rows, may switch
 * to a less charged tautomer, and fills the Hückel matrix using the alpha and beta rule methods.
 * It then diagonalizes the matrix by Householder reduction followed by QL iteration, and fills
 * orbitals from the highest eigenvalue down. Results are kept in fields that the getters read, so
 * each calcHMO call replaces the previous results.
 */
package beldetia.calculations;

import beldetia.marvin.modules.LonePairCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * HMO Calculation.<br>
 *
 */

public class HMO {
 
    /**
     * Created again on each hasLonePairs call; it holds no state between calls that the rest of
     * the class reads.
     */
    LonePairCounter lonePairCounter;
    private double paramP1;
    private double paramP2;
    private double paramP3;
    private double paramP4;
    private Tautomerization tautomerization;
    private PolarGroups polarGroups;
    
    /**
     * Hückel matrix with 1-based indices: row and column 0 are never used, and rows 1..n are pi
     * atoms in the order given by map. calcHMO diagonalizes it in place, so afterwards column k
     * holds the eigenvector of the k-th eigenvalue.
     */
    private double[][] hamiltonian;
    public double[][] EigenVector;
    /**
     * 1-based eigenvalues; after sortEigenSystem they run from largest to smallest, and
     * computeOrbitals fills orbitals in that order.
     */
    private double[] eigenValues;
    /**
     * 0-based copy of the sorted eigenvalues: entry k is orbital k+1.
     */
    private double[] realEigenValue;
    /**
     * Per-atom values copied in setHMOVariables; atomAlpha reads them only for carbon neighbours,
     * where a value of 1 offers a candidate alpha of 0.07.
     */
    private int[] valence;
    /**
     * Per-atom group codes that are compared with NO2, CYANO, RNHSO2 and the other code constants
     * below; selectTautomer overwrites them from PolarGroups when it switches to a tautomer.
     */
    private int[] atomType;
    /**
     * For each atom, an atom index that hasDoubleBondToPartner uses to find a bond, or -1 when
     * there is none; the type-two rules test for -1 before they use it.
     */
    private int[] attachedIndex;
    /**
     * Pi electrons given by each pi atom, indexed by 1-based matrix row; assignValenceElectrons
     * sets them and computeOrbitals adds them up.
     */
    private int[] electronCounts;
    /**
     * Per-atom net pi charge, equal to core charge minus pi electron density; NaN for atoms
     * outside the pi system.
     */
    private double totalCharge[];
    private double[] piOrbitalCharge;
    /**
     * Per-atom pi electron density as a negative number, before core charges are added; NaN for
     * atoms outside the pi system.
     */
    private double[] piChargeDens;
    /**
     * Core charge of each pi atom, indexed by 1-based matrix row like electronCounts.
     */
    private int[] coreCharges;
    /**
     * Maps an atom index to its 1-based Hückel row; 0 marks an atom that is not a pi center. Rows
     * are given out in increasing atom order, and computeOrbitals and storePiChargeDens rely on
     * that when they walk atoms and rows together.
     */
    public int[] map;
    private double[] tridiagDiag;
    private double[] tridiagOff;
    /**
     * One of HOMO, LUMO, BONDING, NONBONDING or ANTIBONDING for each 1-based orbital, in
     * descending eigenvalue order.
     */
    public int[] orbType;
    /**
     * Electrons placed in each 1-based orbital: 0, 1 or 2.
     */
    private int[] occupancy;
    int electronCount = 0;
    boolean isRadical = false;
    /**
     * When true, a molecule whose pi atoms carry both signs of charge is checked for a less
     * charged tautomer. The alpha and beta rules also use their per-state branches whenever
     * chargeState is not NEUTRAL.
     */
    boolean takeResonance = false;
    /**
     * Set when selectTautomer has replaced mol, so that calcHMO can restore originalMol
     * afterwards.
     */
    boolean usedTautomer;
    /**
     * mol is the structure the rules read bonds from; selectTautomer may replace it with a
     * tautomer and keeps the caller's molecule in originalMol.
     */
    protected Molecule mol,originalMol,molCopy;
 
    public double piEnergy;
    
    private boolean hmoCalcType = true;
    /**
     * False when fewer than two pi atoms were found; calcHMO then skips diagonalization and the
     * result fields keep whatever an earlier call left there.
     */
    protected boolean calcStatus = true;
    private int parameterType = 1; 
    /**
     * One of NEUTRAL, ANION, CATION or ZWITTERION, decided in initFromMolecule and selectTautomer
     * from the signs of charged pi atoms; the rule methods read it only when takeResonance is set.
     */
    int chargeState;
    final int NEUTRAL = 0;
    final int ZWITTERION = 2;
    final int ANION = -1;
    final int CATION = 1;
    private MolAtom[] atoms;
    private int electronCorrection = 0;
    /**
     * Atom indices of the pi centers as passed to setHMOVariables; findVectorIndex searches this
     * array linearly, so being listed here is what makes an atom part of the pi system.
     */
    private int[] atomIndices;
    /**
     * bondTable[i][j] is the bond index between atoms i and j that is passed to mol.getBond;
     * sumBondOrders counts an entry of -2 as order 1.
     */
    private int[][] bondTable;
    /**
     * hydrogenTable[i] lists the neighbours of atom i. Entries at or above atomCount are treated
     * as hydrogens, and the array length serves everywhere as the atom's neighbour count,
     * hydrogens included.
     */
    private int[][] hydrogenTable;
    /**
     * Sets the matrix size, and with it the number of orbitals; it must be at least the number of
     * atoms that findVectorIndex finds, or the row numbers in map go past the matrix.
     */
    private int piAtomCount; 
    private int atomCount;
    /**
     * Orbital labels stored in orbType and printed by printResult.
     */
    public final int HOMO = 1;
    public final int LUMO = 2;
    public final int BONDING = 3;
    public final int NONBONDING = 4;
    public final int ANTIBONDING = 5;
    
    /**
     * Group codes compared with entries of atomType.
     */
    private final int RNO = 1200;
    private final int ARNO2 = 1300;
    private final int CONH2 = 200;
    private final int NO2=100;
    private final int RNHSO2=800;
    private final int CARBOXYL = 300;
    private final int CYANO = 400;
    
    /**
     * Beta values picked by index in bondBeta and betaTypeTwo; for example, index 4 (1.6) is the
     * N–N value when the first nitrogen has a double bond to its attachedIndex partner.
     */
    final double[] betaCoefficients = {1.8,1.2,0.9,1.0,1.6,0.9};
    /**
     * Alpha values picked by index in alphaTypeTwo; for example, outside the resonance branch,
     * index 2 (1.8) goes to a neutral, non-aromatic nitrogen with three neighbours and no special
     * code or partner.
     */
    final double[] alphaCoefficients = {1.6,1.5,1.8,0.7,1.0};


    /**
     * Constructs an empty HMO object.
     */
    public HMO() {
    }

    /**
     * Constructs an HMO object for the given molecule.
     */
    public HMO(Molecule mol) {
        // Only stores the molecule; setHMOVariables must still be called before calcHMO, and
        // calcHMO replaces this molecule with its own argument.
        this.mol = mol;
    }

    /**
     * Sets the mol.
     * @param mol the molecule.
     */
    public void setMolecule(Molecule mol){
       // calcHMO overwrites this field with its own argument, so this setter matters only for code
       // that reads mol before that call.
       this.mol = mol;
    }

    /**
     * Sets the take resonance flag.
     * @param takeResonance
     */
    protected void setTakeResonance(boolean takeResonance){
        this.takeResonance = takeResonance;
    }

//todo: where is the arr^2 dimension ensured? and arr[i][j] is required.
    /**
     * Householder reduction of a real symmetric matrix arr[1..n][1..n]. 
     * On output, arr is replaced by the orthogonal matrix Q effecting the transformation.
     * d returns the diagonal elements of the tridiagonal matrix, and e the off-diagonal elements, with e[1] = 0.
     * Several statements, as noted in comments, can be omitted if only eigenvalues are to be found,
     * in which case arr is not a required output.
     */
    private void tridiagonalize(double arr[][], double d[], double e[]) {
        int l;
        double scale, hh, h, g, f;
        // Arrays are 1-based: arr is (n+1) wide, and row and column 0 are never read or written.
        int n = arr[0].length - 1;

        // Works from the last row upward; each pass zeroes row i to the left of its subdiagonal
        // element with one Householder reflection.
        for (int i = n; i >= 2; i--) {
            l = i - 1;
            h = scale = 0.0;
            // When l is 1 (i == 2) there is nothing to eliminate, so the single subdiagonal
            // element is copied and h stays 0.
            if (l > 1) {
                // Scaling the row by the sum of its absolute values keeps the square sum h from
                // overflowing or underflowing; a sum of zero means the row is already reduced.
                for (int k = 1; k <= l; k++) {
                    scale += Math.abs(arr[i][k]);
                }
                if (scale == 0.0) { 
                    e[i] = arr[i][l];
                } else {
                    for (int k = 1; k <= l; k++) {
                        arr[i][k] /= scale;
                        h += arr[i][k] * arr[i][k];
                    }
                    f = arr[i][l];
                    // g takes the sign opposite to f, so that f - g adds the two magnitudes
                    // instead of cancelling them.
                    g = f >= 0.0 ? -Math.sqrt(h) : Math.sqrt(h);
                    e[i] = scale * g;
                    h -= f * g;
                    arr[i][l] = f - g;
                    f = 0.0;
                    // Stores u/h in column i for the later accumulation of Q, and forms p = A·u/h
                    // in e[1..l] while f collects u·p.
                    for (int j = 1; j <= l; j++) {
                        /* Omit following line if finding only eigenvalue:*/
                        arr[j][i] = arr[i][j] / h;
                        g = 0.0;
                        /*Form an element of A*u:*/
                        for (int k = 1; k <= j; k++) {
                            g += arr[j][k] * arr[i][k];
                        }
                        for (int k = j + 1; k <= l; k++) {
                            g += arr[k][j] * arr[i][k];
                        }
                        /*Form element of p in temporarily unused element of e:*/
                        e[j] = g / h;
                        f += e[j] * arr[i][j];
                    }
                    // hh is the scalar K that turns p into q = p - K·u in the next loop.
                    hh = f / (h + h);
                    /*Form K:*/
                    for (int j = 1; j <= l; j++) {
                        f = arr[i][j];
                        /* Note that e[l] = e[i-1] survives*/
                        e[j] = g = e[j] - hh * f;
                        for (int k = 1; k <= j; k++) {
                            /*Reduce arr*/
                            arr[j][k] -= (f * e[k] + g * arr[i][k]);
                        }
                    }
                }
            } else {
                e[i] = arr[i][l];
            }
            // d[i] holds h for now; the second loop takes a nonzero value as the sign that a
            // reflection was applied at row i.
            d[i] = h;
        }
        /*Next statement can be omitted if eigenvectors not wanted*/
        d[1] = 0.0;
        // e[1] has no subdiagonal partner; the QL routine shifts e down by one and overwrites it.
        e[1] = 0.0;
        /*Contents of this loop can be omitted if eigenvectors not
        wanted except for statement d[i] = arr[i][i];*/
        for (int i = 1; i <= n; i++) {
            l = i - 1;
            if (d[i] != 0.0) {
                /*This block skipped when i = 1*/
                for (int j = 1; j <= l; j++) {
                    g = 0.0;
                    for (int k = 1; k <= l; k++) {
                        /* Accumulate the transformation*/
                        g += arr[i][k] * arr[k][j];
                    }
                    for (int k = 1; k <= l; k++) {
                        /*form Q*P:*/
                        arr[k][j] -= g * arr[k][i];
                    }
                }
            }
            // The diagonal of the tridiagonal matrix is read back before row and column i are
            // overwritten with the identity.
            d[i] = arr[i][i];
            /*reset row and column of arr to identity*/
            arr[i][i] = 1.0;  
            for (int j = 1; j <= l; j++) {
                arr[i][j] = 0.0;
                arr[j][i] = 0.0;
            }
        }
    }


    /**
     * 1 selects the type-one alpha and beta rules and any other value the type-two rules, except
     * in bondBeta's nitro case, which tests for exactly 2.
     */
    public void setRequiredParameterType(int prmType){
        this.parameterType = prmType;
    }

    /**
     * Sets the HMO calculation type.
     *
     * @param hmoCalcType HueckelHMO calculation type
     */
    public void setHMOCalcType(boolean hmoCalcType) {
        this.hmoCalcType = hmoCalcType;
    }

    /**
     * Sets the HMO parameter vectors and variables.
     *
     * @param atomCount    number of atoms
     * @param mol          molecule object for which HMO is calculated
     * @param index        indexes of piAtoms
     * @param pAtomCnt     number of PI-electron centers
     * @param valence      valences
     * @param atomType     atom types
     * @param attachedIndex attached atom indexes
     */
    public void setHMOVariables(int atomCount,
                                Molecule mol,
                                int[] index, 
                                int pAtomCnt,
                                int[] valence,
                                int[] atomType,
                                int[] attachedIndex) {
        // Takes the atom array and the two tables from this mol, while calcHMO later reads bonds
        // through the field mol, so both should describe the same structure.
        this.atoms = mol.getAtomArray();
        this.hydrogenTable = mol.createCHtab();
        this.bondTable = mol.createBHtab();
        this.atomCount = atomCount;
        this.valence = new int[atomCount];
        this.atomType = new int[atomCount];
        this.attachedIndex = new int [atomCount];
        atomIndices = new int[atomCount];
        // Copies the first atomCount entries of each array, so every input array must have at
        // least that many.
        for (int i = 0; i < atomCount; i++) {
            atomIndices[i] = index[i];
            this.attachedIndex[i] = attachedIndex[i];
            this.valence[i] = valence[i];
            this.atomType[i] = atomType[i];
        }
        piAtomCount = pAtomCnt;
    }

    /**
     * Initializes the HMO calculation parameter set from a molecule object.
     *
     * @param  mol the {@link Molecule} for which HMO is calculated
     */
    private void initFromMolecule(Molecule mol) {
        // Index 0 is left unused so that matrix rows match the 1-based values in map.
        hamiltonian = new double[piAtomCount + 1][piAtomCount + 1];
        map = new int[atomCount];
        int piCnt = 1;
        piEnergy = 0;
        int anC = 0, catC = 0;
        chargeState = NEUTRAL;
        usedTautomer = false;
        int vectorIndex;
        // Gives rows 1, 2, 3 and so on to pi atoms in increasing atom order, and counts their
        // negative and positive formal charges.
        for (int i = 0; i < atomCount; i++) {
            vectorIndex=findVectorIndex(i);
            if (vectorIndex!=-1) {
                map[i] = piCnt;
                piCnt++;
                int chg = atoms[i].getCharge();
                if (chg < 0){
                    anC++;
                }else if (chg > 0){
                    catC++;
                }
            }
        }

    // With both signs present, takeResonance lets a tautomer search set chargeState; otherwise it
    // stays NEUTRAL. With one sign only, the state follows that sign; for example, two negative pi
    // atoms and no positive ones give ANION.
    if (anC != 0 || catC != 0) {
        if (anC != 0 && catC != 0) {
            if (takeResonance) {
              selectTautomer();
            }                                            
        }else {
            if (anC > catC) {
                chargeState = ANION; 
            }else if (catC > anC) {
                chargeState = CATION; 
            }
        }
    }
        
    // piCnt ends one above the number of pi atoms, so the calculation goes ahead only with at
    // least two pi atoms.
    updateCalcStatus(piCnt);
    if (calcStatus) {
            // Both steps read atoms, hydrogenTable, bondTable and atomType, which selectTautomer
            // may have just replaced.
            assignValenceElectrons();
            fillHamiltonian();
        }
    }

    /**
     * Selects a tautomer to HMO calculation.
     *
     */
    private void selectTautomer() {
        // The caller's molecule is kept so that it can be restored whenever no tautomer is taken.
        originalMol = mol;
        mol = originalMol.cloneMoleculeWithDocument();
        mol.dearomatize();
        mol.aromatize(2);
        // Number of matrix rows, used to visit each pi atom through findMapIndex.
        int aCnt = hamiltonian.length-1;
        //todo: check use of tautomerization
        tautomerization = new Tautomerization();
        tautomerization.setMolecule(mol);
        tautomerization.setSymmetryFiltering(false);
        tautomerization.setImplicitizeFlag(false);
        tautomerization.setResonantCalc(true);
        tautomerization.setMajorResonantCalc(true);
        tautomerization.setMaxSpeciesCount(200); 
        tautomerization.createDACouples();
        tautomerization.setResChargeCalc(false);
        tautomerization.setImplicitizeFlag(true);
        int tCount = tautomerization.getTCount();
        int chgSum = 1000;
        int targetTauto = -1;
        int minus = 0,plus = 0;
        // A single species offers no alternative, so the original molecule is used and chargeState
        // is left NEUTRAL.
        if (tCount==1) {
            mol = originalMol;
            return;
        }
        // Counts charged pi atoms in each tautomer and keeps the first one with the fewest; for
        // example, counts of 2, 0 and 1 select tautomer 1. Atoms are looked up by the original
        // numbering, so each tautomer must keep that numbering.
        for (int i = 0; i < tCount; i++) {
            mol = tautomerization.getTMolecule(i);
            int m=0,p=0,gCharge=0;
            for (int j = 1; j <= aCnt; j++) {
                int z = findMapIndex(j);
                if (z != -1) {
                    int charge = mol.getAtom(z).getCharge();
                    if (charge!=0) {
                        gCharge++;
                    }else continue;
                    if (charge < 0){
                        m++;
                    }else{
                        p++;
                    }        
                }
            }
            if (gCharge < chgSum) {
                chgSum = gCharge;
                targetTauto = i;
                plus = p;
                minus = m;
            }
        }


        // If the best tautomer still carries both signs, it is rejected: the original molecule
        // stays in use and the state becomes ZWITTERION.
        if (targetTauto != -1) {
           if (plus != 0 && minus != 0) {
              mol = originalMol;
              chargeState = ZWITTERION;
              return;
           } else if (minus > plus) {
              chargeState = ANION; 
           }else if (plus > minus) {
              chargeState = CATION; 
           }else if (plus == minus) {
              chargeState = NEUTRAL; 
           }
           
           // The chosen tautomer is re-aromatized and becomes the source of atoms, tables and
           // group codes for every later rule lookup in this run.
           mol = tautomerization.getTMolecule(targetTauto);
           mol.aromatize(1);
           atoms  = mol.getAtomArray();
           hydrogenTable = mol.createCHtab();
           bondTable = mol.createBHtab();
           polarGroups = new PolarGroups(mol);
           polarGroups.setGroups();
           // atomType is overwritten from the carboxy array of PolarGroups, entry by entry for the
           // first atomCount atoms.
           for (int i = 0; i < atomCount; i++) {
               atomType[i] = polarGroups.carboxy[i];
           }
           usedTautomer = true;
        }else {
            mol = originalMol;
        }
    }


    /**
     * Fills the Huckel matrix with Coulomb (alpha) and resonance (beta) values.
     */
    private void fillHamiltonian() {
        // Diagonal entries come from atomAlpha. For each pi neighbour, two heteroatoms use
        // bondBeta, a single heteroatom end uses its own type-one or type-two beta, and two
        // carbons get 0.7, 3.0 or 1.0.
        double b = 0.0;
        for (int i = 0; i < atomCount; i++) {
            if (findVectorIndex(i) == -1) continue;
            double x = atomAlpha(i);
            hamiltonian[map[i]][map[i]] = x;
            // Only row map[i] is written here; the mirror entry is written when the loop reaches
            // the neighbour, so symmetry needs the bond listed in both neighbour lists and a beta
            // rule that gives the same value from either end.
            int len = hydrogenTable[i].length;
            for (int k = 0; k < len; k++) {
                int n = hydrogenTable[i][k];
                // Hydrogens and atoms outside the pi system get no off-diagonal entry, which
                // leaves those matrix positions at 0.
                if (n >= atomCount || findVectorIndex(n) == -1) {
                    continue;
                }
                b = 1.0;
                if (!getAtomSymbol(n).equals("C") && !getAtomSymbol(i).equals("C")){
                    b = bondBeta(n,i);
                }
                else if (!getAtomSymbol(n).equals("C")) {
                    if (parameterType == 1) {
                        b = betaTypeOne(n);
                    }else {
                        b = betaTypeTwo(n);
                    }
                }
                else if (!getAtomSymbol(i).equals("C")) {
                    if (parameterType == 1) {
                       b = betaTypeOne(i);
                    }else {
                       b = betaTypeTwo(i);
                    }
                }
                else if (isConjugatedPair(n,i)) {
                    b = 0.7;
                }
                else if (isTripleBond(n,i)) {
                    b = 3.0;
                }
                else{
                    b = 1.0;
                }
                hamiltonian[map[i]][map[n]] = b;
            }
        }
    }

    /**
     * True when at least one of the two atoms passes isPiCenter.
     */
    private boolean isConjugatedPair(int i,int j) {
        if (isPiCenter(i) || isPiCenter(j) ) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Reads the bond through bondTable, so both atoms must be heavy atoms listed in each other's
     * neighbour tables.
     */
    private boolean isTripleBond(int i, int j) {
        if (mol.getBond(bondTable[i][j]).getType() == MolBond.TRIPLE) {
            return true;
        }else {
            return false;
        }
    }


    /**
     * Only the first argument's atomType is tested for the nitro codes, so the entries written
     * from the two ends of one bond can differ. Symbols are joined first-then-second, which is why
     * each pair is matched in both orders; for example, S then O gives "SO", O then S gives "OS",
     * and both return 1.2.
     */
    private double bondBeta(int i,int j){
        if (atomType[i] == NO2 || atomType[i] == ARNO2) {
            if (parameterType == 2) {
                return betaCoefficients[0];
            }else {
                return 0.7;
            }
        }
        else if (atomType[i] == RNHSO2 && atomType[j] == RNHSO2) {
            String a = getAtomSymbol(i);
            String b = getAtomSymbol(j);
            String y = a + b;
            if (y.equals("SO") || y.equals("OS")) {
                return 1.2;
            }else if (y.equals("SN") || y.equals("NS")) {
                return 0.5;
            }else {
                return 1.0;
            }
        }else {
            String a = getAtomSymbol(i);
            String b = getAtomSymbol(j);
            String y = a + b;
            if (y.equals("BN") || y.equals("NB")) {
                return 0.8;
            }
            else if (y.equals("SO") || y.equals("OS")) {
                return 1.2;
            }
            else if (y.equals("NN")) {
                // For two nitrogens, a CYANO code on the first one wins over a double bond to its
                // partner; hasDoubleBondToPartner needs attachedIndex of the first atom to be a
                // real atom index.
                if (isCyano(i)) {
                    return 4.0;
                }else if (hasDoubleBondToPartner(i)) {                    
                    return betaCoefficients[4];
                }
                return 1.4;
            }
            return 1.0;
        }
    }

    /**
     * Heteroatoms go to the type-one or type-two alpha table. Carbons are sorted here by neighbour
     * count and group code, and the last branch derives a small alpha from the neighbours.
     */
    private double atomAlpha(int i) {
        double alpha = 0;
        int chg = atoms[i].getCharge();
        if (!getAtomSymbol(i).equals("C")) {
            if (parameterType == 1) {
               alpha = alphaTypeOne(i);
            }
            else{
               alpha = alphaTypeTwo(i);
            }
        }
        else if (hydrogenTable[i].length == 4) {
             if (betaTypeOneHelper(i)) {
               alpha = 1.0;
             }else{
                alpha = alphaTypeOne(i);
             }
        }
        else if (atomType[i] == CYANO) {
            alpha = -0.15;
        }
        else if (hydrogenTable[i].length == 2 && (!isCarbonWithTwoNonDoubleBonds(i,chg)) ) {
           if (chg != 0) {
               alpha = 1.1;
           }else {
               alpha = 0.1;
           }
        }
        else{
           // The remaining carbons start at 0 and keep the largest candidate. Under parameter set
           // 2, a heteroatom neighbour with an ARNO2 or CYANO code, a charge or an attachedIndex
           // partner gives a tenth of its type-two alpha; for example, 1.5 gives 0.15. A
           // one-valent carbon neighbour offers 0.07, while a CYANO carbon neighbour sets 0.15
           // outright.
           int r;
           double ln;
           for (int j = 0; j < hydrogenTable[i].length; j++) {
               r = hydrogenTable[i][j];
               if (r < atomCount) {
                   if (!getAtomSymbol(r).equals("C")) {
                       if (parameterType==2){
                            int rch = atoms[r].getCharge();
                            if (atomType[r] == ARNO2) {
                                ln = 0.1 * alphaTypeTwo(r);
                            }else if (atomType[r] == CYANO) {
                                ln = 0.1 * alphaTypeTwo(r);
                            }else if (rch != 0) {
                                ln = 0.1 * alphaTypeTwo(r);
                            }else if (attachedIndex[r] != -1) {
                                ln = 0.1 * alphaTypeTwo(r);
                            }else {
                                ln = 0.0;
                            }                     
                       }else {
                           ln = 0.0;                       
                       }
                       if (ln > alpha) {
                           alpha = ln;
                       }
                   }else {
                      if (valence[r]==1) {
                          ln = 0.17-0.1;
                          if (ln > alpha) {
                              alpha = ln;
                          }
                      }else if (atomType[r] == CYANO) {
                          alpha = 0.15;
                      }
                   }
               }
           }
       }
       return alpha;
    }


    /**
     * Reads exactly the first four neighbours, so it is valid only for atoms with at least four;
     * it returns true at the first neighbour that is neither C nor H.
     */
    private boolean betaTypeOneHelper(int i){
      int r;
      for (int j = 0; j < 4; j++) {
          r = hydrogenTable[i][j];
          if(r < atomCount){
             String y = getAtomSymbol(r);
             if(!y.equals("C") && !y.equals("H")) return true;
          }
      }
      return false;
    }

    /**
     * Beta of a heteroatom by atomic number for parameter set 1. With takeResonance and a
     * non-neutral chargeState, N and O return a fixed value for that state before any other test.
     * Otherwise the atom's own charge, neighbour count and group code decide. Elements not listed
     * get 1.0.
     */
    private double betaTypeOne(int i) {
        int atno = atoms[i].getAtno();
        int len = hydrogenTable[i].length;
        int p = atoms[i].getCharge();
        switch(atno){
           //B Bor
           case 5 : return 0.7;
           //N Nitrogen
           case 7 : if (chargeState != NEUTRAL && takeResonance) {
                      switch(chargeState) {
                          case ANION: return 1.0;
                          case CATION: return 1;
                          case ZWITTERION: return 1.0;
                      }
                    }else if (p == 1) {
                      if (isCyano(i)) {
                              return 3.5;
                      }else {
                          return 2.0;
                      }
                    }else if (len==3) {
                         if (isSpecialType(i)) {
                                 return 0.7;
                         }else {
                                 return 1.0;
                         }
                    }else if (isSpecialType(i)) {
                            return 1.0;
                    }else if (atomType[i]==CYANO) { 
                             return 0.7;
                    }else {
                          return 1.0;
                    }
           //O Oxigen
           case 8 : if (chargeState != NEUTRAL&& takeResonance) {
                        switch(chargeState) {
                            case ANION: return 0.8;
                            case CATION: return 0.8;
                            case ZWITTERION: return 0.8;
                        }
                     }else {
                         if (p == 1) {
                            return 0.8;
                         }else if (p == -1 || len == 2) {
                            return 0.8;
                         }else if (len == 1) {
                            return 1.0;
                         }else {
                            return 0.7;
                         }
                     }
          //F fluorine
          case 9 : return 0.7;
          //S Sulfur
          case 16 : return 0.9;
          //Cl chloro
          case 17 : return 0.4;
          //Br bromine
          case 35 : return 0.3;
          //I iodo 
          case 53 : return 0.3;
          default : return 1.0;
        }
    }



    /**
     * Alpha by atomic number for parameter set 1; atomAlpha also uses its carbon case for
     * four-neighbour carbons under either set. For example, a neutral nitrogen with three
     * neighbours and an aromatic bond, and no special or CYANO code, gets 1.5.
     */
    private double alphaTypeOne(int i) {
        int atno = atoms[i].getAtno();
        int len = hydrogenTable[i].length;
        int p = atoms[i].getCharge();
        switch (atno) {
            case 5: return -1.0;
            case 6: 
                 if (chargeState != NEUTRAL && takeResonance) {
                 switch (chargeState) {
                   case ANION: return 0.8;
                   case CATION: return 0.8;
                   case ZWITTERION: return 0.8;
                 }
                 } else if (hasConjugatedNeighbor(i)) {
                            return 2.0;
                      }
                    return 0.8;
            case 7:
                if (chargeState != NEUTRAL && takeResonance) {
                    switch (chargeState) {
                        case ANION: return 0.5;
                        case CATION: return 0.5;
                        case ZWITTERION: return 0.5;
                    }
                }else if (p == 1) {
                    if (isCyano(i)) {
                       return 0.3;
                    }else if (isFourConnected(i)) {
                          return 0.2;
                    }else {
                          return 2.0;
                    }
                }else if (p == -1) {
                      return 0.5;
                }else if (isSpecialType(i) ) {
                      if (atomType[i] == NO2 || atomType[i] == ARNO2) {
                         return 2.0;
                      }else {
                         return 1.25;
                      }
                }else if (atomType[i] == CYANO) {
                      return 1.0;
                }else if (hydrogenTable[i].length == 3 && isAromatic(i)) {
                      return 1.5;
                }else {
                      return 0.5;
                }
            case 8:
                if (chargeState != NEUTRAL && takeResonance) {
                    switch (chargeState){
                        case ANION: return 2.0;
                        case CATION: return 2.5;
                        case ZWITTERION: return 1.0;
                    }
                }else if (p == 1) {
                    return 2.5;
                }else if (len == 2) {
                    return 2.0;
                }else if (len == 1) {
                    if (isSpecialType(i)) {
                        return 1.5;
                    }else if (p == -1) {
                        return 2.0;
                    }else {
                        return 1.0;
                    }
                }else {
                    return 3.0;
                }
           case 9: return 3.0;
           case 16:
                if (chargeState != NEUTRAL && takeResonance) {
                    switch (chargeState){
                        case ANION: return 2.0;
                        case CATION: return 1.5;
                        case ZWITTERION: return 1.0;
                        default: return 0.8;
                    }
                }else if (isSpecialType(i)) {
                    return 1.5;
                }else if (p == -1) {
                    return 2.0;
                }else {
                    return 1.5;
                }
           case 17: return 2.0;
           case 35: return 1.5;
           case 53: return 1.5;

           default : return 0.8;
        }
    }

    /**
     * Hydrogen entries are skipped; returns true at the first heavy neighbour that passes
     * isPiCenter.
     */
    private boolean hasConjugatedNeighbor(int i) {
        for (int j = 0; j < hydrogenTable[i].length; j++) {
            int r = hydrogenTable[i][j];
            if (r < atomCount && isPiCenter(r)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a carbon in the pi list that has no aromatic bond and no lone pair by
     * hasLonePairs. That test also counts any multiple bond or formal charge, so a neutral, singly
     * bonded pi-listed carbon with no lone pairs qualifies.
     */
    private boolean isPiCenter(int i){
        if (findVectorIndex(i) == -1) {
            return false;
        }else {
            if (getAtomSymbol(i).equals("C")) {
                if (!mol.getAtom(i).hasAromaticBond() && !hasLonePairs(i)) {
                    return true;
                }
            }
            return false;
        }         
    }

    /**
     * Multiple bonds and a nonzero charge return true before the lone-pair count is consulted; the
     * count comes from a LonePairCounter callback computed over the whole molecule on every call.
     */
    private boolean hasLonePairs(int i){
        int charge=0;
        MolAtom a = mol.getAtom(i);
        if (hasMultipleBond(a)) {
            return true;
        }else {
            charge = a.getCharge();
            if (charge != 0) {
                return true;
            }else {
                int[] lonePairs = new int[atomCount];
                lonePairCounter = new LonePairCounter();
                lonePairs = (int[])lonePairCounter.callback("getLonePairCount", mol);
                if (lonePairs[i] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any bond type above 1 counts as multiple.
     */
    private boolean hasMultipleBond(MolAtom a){
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType()>1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Beta by atomic number for parameter set 2, used when one end of a bond is a heteroatom.
     * Nitrogen is checked in this order: resonance state, charge, three-neighbour variants, group
     * codes, then the partner bond. For example, a neutral two-neighbour nitrogen with no codes,
     * no partner and an aromatic bond gets betaCoefficients[5], 0.9.
     */
    private double betaTypeTwo(int i) {
        int atno = atoms[i].getAtno();
        int len = hydrogenTable[i].length;
        int p = atoms[i].getCharge();
        switch(atno){
           case 5:return 0.7;
           case 7: if (chargeState != NEUTRAL&& takeResonance) {
                      switch(chargeState) {
                      case ANION: return 0.2;
                      case CATION: return 1.0;
                      case ZWITTERION: return 1.25;
                     }
                  }else if(p == 1) {
                         if (isAromatic(i)) {
                             return 1.2;
                         }else if (isFourConnected(i)) {
                             return 1.0;
                         }else if (isCyano(i)) {
                             return 1.5;
                         }else {
                             return 0.5;
                         }
                   }else if (p==-1) {
                          return 0.2;
                  }else if (len==3) {
                       if (isSpecialType(i)) {
                            if (atomType[i] == ARNO2) {
                                return betaCoefficients[1];
                            }else {
                                return 1.0;
                            }                           
                        }else if (isNonAromaticTriConnected(i)) {
                            return betaCoefficients[2];
                        }else if (isAromaticTriConnected(i)) {
                             return 1.0;
                        }else {                           
                             return 0.8;
                        }
                 }else if (isSpecialType(i)) {
                          return 1.0;
                 }else if (atomType[i] == CYANO) {
                          return 0.1;
                 }else if (attachedIndex[i] != -1) {
                          if (hasDoubleBondToPartner(i)) {
                              return betaCoefficients[3];
                          }else {
                              return 0.4;
                          }
                 }else if (isAromaticDoubleLinked(i))
                          return betaCoefficients[5];
                  else return 1.0;
          case 8: if (chargeState != NEUTRAL && takeResonance) {
                     switch(chargeState) {
                         case ANION: return 0.8;
                         case CATION: return 0.8;
                         case ZWITTERION: return 1.0;
                     }
                 }else if (p == 1) {
                       return 0.8;
                 }else if (p == -1 || len == 2) {
                       return 0.8;
                 }else if (len == 1) {
                      if (isSpecialType(i)) {
                          return 0.9;
                      }else {
                          return 1.0;
                      }
                }else {
                     return 0.7;
                }
          //F
          case 9:return 0.7;
          // Sulfur: inside the resonance branch each state returns a constant; outside it, special
          // codes give 0.2 and all others 0.9.
          case 16: if (chargeState != NEUTRAL&& takeResonance) {
                      switch(chargeState){
                          case ANION: return 0.9;
                          case CATION: return 0.9;
                          case ZWITTERION: return 1.0;
                          default: return 1.0;
                      }
                  }else {
                      if (isSpecialType(i)) {
                          return 0.2;
                      }else {
                          return 0.9;
                      }
                  }
          //Cl chloro
          case 17:return 0.4;
          //Br bromine
          case 35:return 0.3;
          //I iodo
          case 53:return 0.3;
          default:return 1.0;
        }
    }

    /**
     * Alpha by atomic number for parameter set 2; atomAlpha also takes a tenth of it for carbons
     * next to certain heteroatoms. Order matters: for example, a negative nitrogen returns 0.0
     * before any group code is read. A neutral nitrogen is checked for special code, CYANO and
     * partner before its aromatic or non-aromatic neighbour-count cases.
     */
    private double alphaTypeTwo(int i){
        int atno = atoms[i].getAtno();
        int len = hydrogenTable[i].length;
        int p = atoms[i].getCharge();
        switch (atno){
            //B Bor
            case 5 : return -1.0;
            //N nitrogen
            case 7 : if (chargeState != NEUTRAL&& takeResonance) {
                         switch (chargeState) {
                            case ANION: return 0.0;
                            case CATION: return 1.5;
                            case ZWITTERION: return 1.25;
                         }
                     }else if (p == 1) {
                         if (isAromatic(i)) {
                             return 1.5;
                         }else if (isFourConnected(i)) {
                             return 0.2;
                         }else if (isCyano(i)) {
                             return 3.0;
                         }else {
                             return 2.0;
                         }
                     }else if (p == -1) {
                         return 0.0;
                     }else if (isSpecialType(i)) {
                          if (atomType[i] == ARNO2) {
                             return alphaCoefficients[1];
                          }else {
                             return 1.25;
                          }                          
                    }else if (atomType[i] == CYANO) {
                         return 0.8;
                    }else if (attachedIndex[i] != -1) {
                          if (hasDoubleBondToPartner(i)) {
                              return alphaCoefficients[3];
                          }else {
                              return 0.5;
                          }                         
                    }else if (isNonAromaticTriConnected(i)) {
                              return alphaCoefficients[2];
                    }
                    else if (isAromaticDoubleLinked(i)) {
                             return alphaCoefficients[4];
                    }
                    else if (isAromaticTriConnected(i)) {
                             return 0.5;
                    } else {
                            return 0.5;
                    }
            //O oxygen
            case 8 : if (chargeState != NEUTRAL && takeResonance) {
                          switch(chargeState) {
                            case ANION: return 1.5;
                            case CATION: return 1.5;
                            case ZWITTERION: return 1.5;
                         }  
                     }else if (p == 1) {
                          return 2.5;
                     }else if (len == 2) {
                          return 2.0;
                     }else if (len == 1) {
                          // A one-neighbour oxygen coded ARNO2 gets alphaCoefficients[0], 1.6;
                          // other special codes give 1.5.
                          if (isSpecialType(i)) {
                              if (atomType[i] == ARNO2) {
                                  return alphaCoefficients[0];
                              }else {
                                  return 1.5;
                              }
                          }else {
                              return 1.0;
                          }
                     }else {
                          return 3.0;
                     }
            //f fluorine
            case 9 : return 3.0;
            //S sulfur
            case 16: if (chargeState != NEUTRAL && takeResonance) {
                          switch(chargeState) {
                            case ANION: return 1.5;
                            case CATION: return 1.5;
                            case ZWITTERION: return 1.5;
                            default: return 0.8;
                         }  
                     }else {
                          if (isSpecialType(i)) {
                              return 2.0;
                          }
                          return 1.5;
                    }
            //Cl chloro
            case 17 : return 2.0;
            //Br bromine
            case 35 : return 1.5;
            //I iodine
            case 53 : return 1.0;
            default : return 0.8;
        }
    }

    /**
     * "Aromatic" here means the atom has at least one aromatic bond, and the neighbour count
     * includes hydrogen entries.
     */
    private boolean isAromaticDoubleLinked(int i){
        if (isAromatic(i) && hydrogenTable[i].length == 2) {
            return true;
        }else  {
            return false;
        }
    }

    private boolean isAromaticTriConnected(int i){
        if (isAromatic(i) && hydrogenTable[i].length == 3){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Precondition: attachedIndex[i] is a real neighbour index, not -1; the method compares that
     * bond's type with DOUBLE.
     */
    private boolean hasDoubleBondToPartner(int i){
        if (mol.getBond(bondTable[i][attachedIndex[i]]).getType()==MolBond.DOUBLE) {
            return true;
        }
        return false;
    }

    private boolean isNonAromaticTriConnected(int i){
        if (!isAromatic(i) && hydrogenTable[i].length==3) {
            return true;
        }else {
            return false;
        }
    }

    private boolean isAromatic(int i){
        if (atoms[i].hasAromaticBond()) {
            return true;
        }else {
            return false;
        }
    }

    private boolean isCyano(int i){
        if (atomType[i] == CYANO) {
            return true;
        }else {
            return false;
        }
    }

    private boolean isFourConnected(int i){
        if (hydrogenTable[i].length == 4){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Matches NO2 (100), CONH2 (200), RNHSO2 (800), RNO (1200), ARNO2 (1300) and the bare codes 1,
     * 500, 600 and 700; CYANO and CARBOXYL are not included.
     */
    private boolean isSpecialType(int i){
        switch (atomType[i]){
            case 1: 
            case 100: 
            case 200: 
            case 500: 
            case 600: 
            case 700: 
            case 800: 
            case 1200: 
            case 1300: 
                     return true;
            default: return false;
        }
    }

    /**
     * Drops the unused index 0, so realEigenValue[k] is the eigenvalue of orbital k+1 in sorted
     * order.
     */
    private void storeRealEigenValues(double[] d){
        int len = d.length;
        realEigenValue = new double[len-1];
        for (int i = 0; i < len-1; i++) {
            this.realEigenValue[i]= d[i+1];
        }
    }

    /**
     * Stays null until a calcHMO call has passed the two-atom check.
     */
    public double[] getRealEigenValue(){
        return realEigenValue;
    }

    /**
     * cnt is one above the pi atom count: 3 (two pi atoms) passes, 2 (one pi atom) fails.
     */
    private void updateCalcStatus(int cnt) {
        if (cnt > 2) {
            calcStatus = true;
        }
        else {
            calcStatus = false;
        }
    }

    /**
     * Indices at or above atomCount stand for hydrogens in the neighbour table.
     */
    private String getAtomSymbol(int i) {
        if (i >= atomCount) return "H";
        return atoms[i].getSymbol();
    }

    /**
     * Returns |t| with the sign of m, positive when m is zero; for example, copySign(2.0, -0.3)
     * gives -2.0.
     */
    private double copySign(double t,double m){
        double k;
        if (m < 0) {
            k = -1.0 * Math.abs(t);
        }else {
            k = 1.0 * Math.abs(t);
        }
        
        return  k;
    }


/**
* QL algorithm with implicit shifts, to determine the eigenvalues and eigenvectors of a real,
* symmetric, tridiagonal matrix, or of a real, symmetric matrix previously reduced by tridiagonalize.
* On input, d[1..n] contains the diagonal elements of the tridiagonal matrix. On output, it returns the eigenvalues.
* The vector e[1..n] inputs the subdiagonal elements of the tridiagonal matrix, with e[1] arbitrary.
* On output e is destroyed.
* If the eigenvectors of a tridiagonal matrix are desired, the matrix z[1..n][1..n] is input as the identity matrix.
* If the eigenvectors of a matrix that has been reduced by tridiagonalize are required, then z is input as the matrix output by it.
* In either case, the kth column of z returns the normalized eigenvector corresponding to d[k].
* sign(a,b) denotes |a|* sign b (b>0, Abs(b); b0, -Abs(b); b=0, Abs(b))
* After 30 iterations without convergence the shift step is no longer performed.
*/
private void solveTridiagonalQL(double d[], double e[], double z[][]) {
        int m, iter, k, l, i;  
        double s, r, p, g, f, dd, c, b;
        // n is read from z's row length, so z must be (n+1) wide with index 0 unused, as
        // tridiagonalize leaves it.
        int n = z[0].length-1;

        // Shifts the off-diagonal elements down so that e[i] couples d[i] with d[i+1].
        for (i = 2; i <= n; i++) {
            e[i - 1] = e[i];
        }
        e[n] = 0.0;
        for (l = 1; l <= n; l++) {
            iter = 0;
            do {
                // Finds the first m ≥ l whose subdiagonal element is negligible next to its
                // diagonal neighbours, meaning that adding it to their magnitudes changes nothing
                // in double precision; m ends at n when there is none.
                for (m = l; m <= n - 1; m++) {
                    dd = Math.abs(d[m]) + Math.abs(d[m + 1]);
                    if (Math.abs(e[m]) + dd == dd){
                        break;
                    }
                }
                // m == l means d[l] has converged, and the outer loop moves on to the next l.
                if (m != l && iter <= 30) {
                    iter++;

                    // The shift comes from the leading 2x2 block; g + copySign(r, g) has magnitude
                    // |g| + r ≥ 1, so the division never uses a near-zero sum.
                    g = (d[l + 1] - d[l]) / (2.0 * e[l]);
                    r = Math.sqrt(g * g + 1.0);
                    g = d[m] - d[l] + e[l] / (g + copySign(r,g));

                    s = c = 1.0;
                    p = 0.0;
                    // Sweeps plane rotations from m-1 up to l. Each branch computes the cosine and
                    // sine from the ratio of the smaller to the larger of f and g to avoid
                    // overflow.
                    for (i = m - 1; i >= l; i--) {
                        f = s * e[i];
                        b = c * e[i];
                        if (Math.abs(f) >= Math.abs(g)) {
                            c = g / f;
                            r = Math.sqrt((c * c) + 1.0);
                            e[i + 1] = f * r;
                            c *= (s = 1.0 / r);
                        } else {
                            s = f / g;
                            r = Math.sqrt((s * s) + 1.0);
                            e[i + 1] = g * r;
                            s *= (c = 1.0 / r);
                        }
                        g = d[i + 1] - p;
                        r = (d[i] - g) * s + 2.0 * c * b;
                        p = s * r;
                        d[i + 1] = g + p;
                        g = c * r - b;
                        /* Next loop can  be omitted ----------------------------------------------------------
                        if eigenvectors are not wanted*/
                        for (k = 1; k <= n; k++) {  
                            // Applies the same rotation to columns i and i+1 of z, so that z ends
                            // with the eigenvectors in its columns.
                            f = z[k][i + 1];
                            z[k][i + 1] = s * z[k][i] + c * f;
                            z[k][i] = c * z[k][i] - s * f;
                        }               
                    }
                    // Completes the step: the accumulated shift p is removed from d[l], and e[m]
                    // is cleared as the block boundary.
                    d[l] = d[l] - p;
                    e[l] = g;
                    e[m] = 0.0;
                    
                    
                }    
            } while (m != l);
        }
    }

    /**
     *   Hueckel calc
     */
    public void calcHMO(Molecule mol){
     // Runs the whole pipeline on the argument; hamiltonian is overwritten with eigenvectors, so
     // initFromMolecule rebuilds it on every call.
     this.mol = mol;
     initFromMolecule(mol);
     if (calcStatus) {
         
        // index is the number of pi rows; eigenValues keeps the same 1-based layout.
        int index = hamiltonian[0].length-1;
        eigenValues = new double[index+1];
        tridiagDiag = new double[index+1];
        tridiagOff = new double[index+1];
        tridiagonalize(hamiltonian,tridiagDiag,tridiagOff);
        solveTridiagonalQL(tridiagDiag, tridiagOff, hamiltonian);
        for (int i = 1; i <= index; i++) {
            eigenValues[i] = tridiagDiag[i];
        }
        computeOrbitals(hamiltonian, eigenValues);
     }
     //set mol to original
        if (usedTautomer) {
            // Only mol is restored; atoms, the two tables and atomType keep the tautomer's values
            // until setHMOVariables is called again.
            this.mol = originalMol;
        }
    }

  /**
   * Print Matrix.
   * @param sz
   */
  private void printMatrix(int sz,double[][] matrix){
      int i,j;
      for (i = 1;i <= sz;i++) {
          for (j = 1;j <= sz;j++) {
              System.out.print(""+matrix[i][j]+" ");
              
          }
          System.out.println();
      }
      System.out.println();
  }


  /**
   *  Print Result.
   * @param leng length
   */
  public void printResult(int leng) {
        // Needs a completed calcHMO. Charges are printed for every atom, with NaN for atoms
        // outside the pi system, and leng must not exceed the number of orbitals.
        System.out.println();
        int i;
        for (i = 1;i <= atomCount; i++) {
            System.out.println(i+"HMO charge  "+totalCharge[i-1]);
        }
        System.out.println();

        System.out.println("EIGENVALUE");
        for (i=1;i<=leng;i++) {
            System.out.print(eigenValues[i]+" "+"("+occupancy[i]+")"+"  ");
            if (orbType[i]==HOMO) {
                System.out.println("HOMO  ");
            }else if (orbType[i] == LUMO) {
                System.out.println("LUMO");
            }else if (orbType[i] == BONDING) {
                System.out.println("BONDING");
            }else if (orbType[i] == NONBONDING) {
                System.out.println("NONBONDING");
            }else if (orbType[i] == ANTIBONDING) {
                System.out.println("ANTIBONDING");
            }
        }
        System.out.println();
        if (isRadical) {
            System.out.println("RADICAL");
        }
        System.out.println();
        System.out.println("PI ENERGY= "+piEnergy); 
    }


  public void setElectronCorrection(int eCorr){
      this.electronCorrection = eCorr;
      this.electronCorrection=0;
  }


  /**
   * Adds electronCorrection to the electron total before orbitals are filled.
   */
  private void addElectronCorrection(){
      electronCount = electronCount+electronCorrection;
  }


  // todo: ez miert egy masodik helyrl van az algoritmus megadva??? valoszinuleg a sorts...
  private void computeOrbitals(double [][] vectors,double [] values){
        // Sorting comes first, so orbital 1 has the highest eigenvalue, and the stored copies,
        // occupancies and charges all follow that order.
        sortEigenSystem(vectors, values);
        storeEigenVector(vectors);
        storeRealEigenValues(values);
        //n is matrix size;
        int n = vectors[0].length - 1;
        // get total e- count
        electronCount = 0;
        // Adds over matrix rows 1..n, because electronCounts is indexed by row, not by atom.
        for (int i = 1; i <= n; i++) {
            electronCount += electronCounts[i];
        }

        addElectronCorrection(); //adding charge correction
        // get orbitals
        piOrbitalCharge = new double[n+1];
        occupancy = new int[n+1];
        orbType = new int[n+1];
        double remainingEC = electronCount;
        isRadical = false;
        piEnergy = 0;

        // Fills orbitals in descending eigenvalue order, two electrons each, until the electrons
        // run out; the orbital that takes the last electron is the HOMO and the next one the LUMO.
        // For example, 4 electrons and eigenvalues 2, 0, 0, -2 give occupancies 2, 1, 1, 0, the
        // radical flag, the HOMO at 3, the LUMO at 4 and pi energy 4.
        for (int i = 1; i <= n; i++) {
            int electronCnt = 0;
            if (remainingEC > 0) {
                // get electron count (0,1,2)
                if (remainingEC - 2 >= 0) {
                    electronCnt = 2;
                } else if (remainingEC - 1 >= 0) {
                    electronCnt = 1;
                } else {
                    electronCnt = 0;
                }
                // degenerate orbitals sharing the last two electrons: radical
                if ((i < n) & (remainingEC == 2) && (Math.abs(eigenValues[i] - eigenValues[i+1]) < 0.0000001)) {
                    electronCnt = 1;
                    isRadical = true;
                }
                remainingEC -= electronCnt;
                // set node character
                if (remainingEC == 0) {
                    orbType[i] = HOMO;                    // homo
                    if (i < n) {
                        orbType[i + 1] = LUMO;            // lumo
                    }
                } else if (eigenValues[i] < 0) {
                    orbType[i] = ANTIBONDING;             // antibonding
                } else {
                    orbType[i] = BONDING;                 // bonding
                }
            } else {
                // An empty orbital keeps a LUMO label set earlier; otherwise it is NONBONDING when
                // its eigenvalue is zero within 1e-8 and ANTIBONDING in every other case.
                if ((orbType[i] != LUMO) & (orbType[i] != HOMO) & (orbType[i] != ANTIBONDING)) {
                    // zero eigenvalue test
                    if (Math.abs(eigenValues[i]) < 0.00000001) {
                        orbType[i] = NONBONDING;
                    } else {
                        orbType[i] = ANTIBONDING;
                    }
                }
            }

            // Each electron in orbital i subtracts the squared coefficient from every atom's
            // value; for example, 2 electrons with a coefficient of 0.5 at an atom subtract 0.5.
            for (int j = 1; j <= n; j++) {    
                piOrbitalCharge[j] += (-1) * electronCnt * vectors[j][i] * vectors[j][i];
            }
            piEnergy += electronCnt * eigenValues[i];
            occupancy[i] = electronCnt;   
        }
        // Density is stored before core charges are added, so getPiChargeDens and getTotalCharge
        // differ by exactly the core charges.
        storePiChargeDens(piOrbitalCharge);
        
        for (int i = 1; i <= n; i++) {
            piOrbitalCharge[i] = piOrbitalCharge[i] + coreCharges[i];
        }
        totalCharge = new double [atomCount];
        int j = 1;
        // Walks atoms in order and rows in step; this matches map only because rows were numbered
        // in increasing atom order.
        for (int i = 0; i < atomCount; i++) {
               if (map[i]!=0) {
                    totalCharge[i] = piOrbitalCharge[j];
                    j++;
               }else {
                 totalCharge[i] = Double.NaN;
               }
        }
        
  }


    /**
     * Sum of occupancy times eigenvalue over all orbitals; 0 if the last calcHMO stopped at the
     * two-atom check.
     */
    public double getPiEnergy(){
        return piEnergy;
    }


    /**
     * Uses the same atom-and-row walk as computeOrbitals, with NaN for atoms outside the pi
     * system.
     */
    private void storePiChargeDens(double[] charge){
        piChargeDens = new double[atomCount];
        int j = 1;
        for (int i = 0; i < atomCount; i++) {
               if (map[i] != 0) {
                    piChargeDens[i] = charge[j];
                    j++;
               }else {
                 piChargeDens[i] = Double.NaN;
               }
        }

    }


    public double[] getPiChargeDens(){
        return piChargeDens;
    }


   
   /**
    * Drops row and column 0, so row a holds pi atom a+1 and column k holds orbital k+1.
    */
   private void storeEigenVector(double[][] v){
       int len = v.length;
       EigenVector = new double[len-1][len-1];
       for (int i = 0; i < len-1; i++) {
           for (int j = 0; j < len-1; j++) {
               EigenVector[i][j]=v[i+1][j+1];
           }           
       }
   }

   public double[][] getEigenVector(){
       return EigenVector;
   } 

   
  // todo: vektor rendezes o nagysag szerint ez hogy is mukodik?
  private void sortEigenSystem(double[][] vectors, double[] values){
      // Selection sort into descending order. For each position i it finds the largest remaining
      // value, where ties go to the later index because of >=. It then swaps that value into place
      // and swaps the matching eigenvector columns. For example, values 0, 2, -1 become 2, 0, -1.
      int m;
      double max;
      int n = vectors[0].length - 1;
      for (int i = 1; i <= n - 1; i++) {
          max= values[i];
          m = i;
          for (int j = i + 1; j <= n; j++) {
              if (values[j] >= max) {
                  max = values[j];
                  m = j;
              }
          }
          if (m != i) {
              values[m] = values[i];
              values[i] = max;
              for (int j = 1; j <= n; j++) {
                  double y = vectors[j][m];
                  vectors[j][m] = vectors[j][i];
                  vectors[j][i] = y;

              }
          }
          
      }

  }


  /**
   * Sets each matrix row's core charge and the number of pi electrons its atom supplies. The
   * choice depends on element, neighbour count (hydrogens included), formal charge and sometimes
   * the bond-order sum. Combinations not listed keep 0 and 0. The reported net charge is core
   * minus density, so a neutral three-neighbour carbon with core 1 and one electron ends near zero
   * when its density is near 1.
   */
  private void assignValenceElectrons(){
      coreCharges = new int[atomCount+1];
      electronCounts = new int[atomCount+1];

      for (int i = 0; i < atomCount; i++) {
          if (map[i] != 0) {
            int j = map[i];
            int nbcTableSize = hydrogenTable[i].length;
            int chr = atoms[i].getCharge();
            String symbol = getAtomSymbol(i);
            if (symbol.equals("N")) {
                // A nitrogen with four neighbours gets core 1 and -1 electrons, which lowers the
                // molecule's electron total by one.
                if (nbcTableSize == 4) {
                    coreCharges[j] = 1;
                    electronCounts[j] = -1;
                } else if (nbcTableSize == 5 && atomType[i]==RNO) {
                    coreCharges[j] = 1;
                    electronCounts[j] = 1;
                } else if (nbcTableSize == 3) {
                    if (chr > 0) {
                        if (hasMultipleBondNeighbor(i)){
                            coreCharges[j] = 1 + chr;
                            electronCounts[j] = 1;
                        } else {
                            coreCharges[j] = chr;
                            electronCounts[j] = 0;
                        }
                    } else if (chr == 0) {
                        // Neutral three-neighbour nitrogen: a bond-order sum of 5, for example
                        // orders 2, 2 and 1, gives one electron; any other sum gives two.
                        if (sumBondOrders(i) == 5) {
                          coreCharges[j] = 2;
                          electronCounts[j] = 1;
                        } else {
                            coreCharges[j] = 2;
                            electronCounts[j] = 2;
                        }
                    }
                } else if (nbcTableSize == 2) {
                      if (chr > 0) {
                        coreCharges[j] = 1;
                        electronCounts[j] = 0;
                      } else if (chr == 0) {
                          if (sumBondOrders(i) == 4) {
                            coreCharges[j] = 2;
                            electronCounts[j] = 2;
                          } else {
                                coreCharges[j] = 1;
                                electronCounts[j] = 1;
                          }
                      } else if (chr < 0) {
                            coreCharges[j] = 1;
                            electronCounts[j] = 2;
                      }
                }else if (nbcTableSize == 1 && chr == 0) {
                      coreCharges[j] = 1;
                      electronCounts[j] = 1;
                }
            }else if (symbol.equals("C")) {
                if (nbcTableSize == 4) {
                    coreCharges[j] = 2;
                    electronCounts[j] = 2;
                }else if (nbcTableSize == 3) {
                         if (chr == 0) {
                            coreCharges[j] = 1;
                            electronCounts[j] = 1;
                        } else if (chr > 0) {
                            coreCharges[j] = chr;
                            electronCounts[j] = 0;
                        } else if (chr < 0) {
                            coreCharges[j] = 1;
                            electronCounts[j] = 2;
                        }
                }else if (nbcTableSize == 2) {
                     if (chr == 0) {
                        if (isCarbonWithTwoNonDoubleBonds(i,0)) {
                            coreCharges[j] = 2;
                            electronCounts[j] = 2;
                        } else {
                          coreCharges[j] = 1;
                          electronCounts[j] = 1;
                        }
                    } else if (chr > 0) {
                         // Positive two-neighbour carbon: a bond-order sum of 3 gives one electron
                         // and a sum of 2 gives none; other sums keep 0 and 0.
                         int t = sumBondOrders(i);
                         if (t == 3) {
                            coreCharges[j] = 2;
                            electronCounts[j] = 1;
                         } else if (t==2) {
                            coreCharges[j] = 2;
                            electronCounts[j] = 0;
                         }
                    } else if (chr < 0) {
                        int t = sumBondOrders(i);
                        if (t==3) {
                          coreCharges[j] = 0;
                          electronCounts[j] = 1;
                        }
                        if (t==2) {
                          coreCharges[j] = -2;
                          electronCounts[j] = 2;
                        }
                    }
                }
            }else if (symbol.equals("O")) {
                if (nbcTableSize == 1) {
                    if (chr == 0) {
                        coreCharges[j] = 1;
                        electronCounts[j] = 1;
                    }else if (chr<0) {
                         coreCharges[j] = 1;
                         electronCounts[j] = 2;
                    }else if (chr>0) {
                         coreCharges[j] = 2;
                         electronCounts[j] = 1;
                    }
                }else if (nbcTableSize == 2) {
                      coreCharges[j] = 2;
                      electronCounts[j] = 2;
                }
            }else if (symbol.equals("F")) {
                coreCharges[j] = 2;
                electronCounts[j] = 2;
            }else if (symbol.equals("Cl")) {
                coreCharges[j] = 2;
                electronCounts[j] = 2;
            }else if (symbol.equals("Br")) {
                coreCharges[j] = 2;
                electronCounts[j] = 2;
            }else if (symbol.equals("I")) {
                coreCharges[j] = 2;
                electronCounts[j] = 2;
            }else if (symbol.equals("B")) {
                coreCharges[j] = 0;
                electronCounts[j] = 0;
            }else if (symbol.equals("S")) {
                if (nbcTableSize == 1) {
                    if (chr == 0) {
                        coreCharges[j] = 1;
                        electronCounts[j] = 1;
                    }else if (chr < 0 ) {
                        coreCharges[j] = 1;
                        electronCounts[j] = 2;
                    }else if (chr > 0){
                         coreCharges[j] = 2;
                         electronCounts[j] = 1;
                    }
                }else if (nbcTableSize == 2) {
                      coreCharges[j] = 2;
                      electronCounts[j] = 2;
                }else if (atomType[i] == RNHSO2) {
                      coreCharges[j] = 2;
                      electronCounts[j] = 2;
                }else {
                    coreCharges[j] = 2;
                    electronCounts[j] = 2;
                }
            }else {
                  // Elements not listed: a negative charge gives -2 times the charge in electrons,
                  // so a charge of -1 gives 2.
                  if (chr < 0){
                coreCharges[j] = 1;
                electronCounts[j] = -2 * chr;
                }else if (chr > 0){
                    coreCharges[j] = 1;
                    electronCounts[j] = 0;
                }else if (chr == 0){
                    coreCharges[j] = 2;
                    electronCounts[j] = 2;
                }
            }
          }
        }
  }


  /**
   * Hydrogen entries are skipped; true when a bond to any heavy neighbour has an order above 1.
   */
  private boolean hasMultipleBondNeighbor(int i){
      for (int j = 0; j < hydrogenTable[i].length; j++) {
          int l = hydrogenTable[i][j];
            if (l < atomCount && mol.getBond(bondTable[i][l]).getType() > 1){
                return true;
          }
      }
      return false;
  }


  private boolean hasActiveNeighbor(int i){
      for (int j = 0; j < hydrogenTable[i].length; j++) {
          int l = hydrogenTable[i][j];
            if (l < atomCount) {
                boolean b = false;
                if (atoms[l].getCharge() > 0) {
                    b = true;
                }else if ((chargeState == CATION || chargeState == ZWITTERION)&& takeResonance) {
                    b = true;
                }else {
                     b = isActiveType(l);
                }
                if (b){
                    return true;
                }
            }
      }
       return false;
  }


  private boolean isActiveType(int i){
      switch (atomType[i]) {
      case 1:
      case 100:
      case 200:
      case 400:
      case 500:
      case 600:
      case 700:
      case 800:
      case 1200:
      case 1300:
      case 1400:
      case 1700:
                return true;
      default: return false;
      }
  }


  /**
   * True only when the charge is exactly 0 and there are two heavy neighbours, neither bonded by a
   * triple bond; a hydrogen among the two neighbours makes it false.
   */
  private boolean isCarbonWithTwoNonDoubleBonds(int i, int chg){
      if (hydrogenTable[i].length == 2 && chg == 0) {
            int n1 = hydrogenTable[i][0];
            int n2 = hydrogenTable[i][1];
        if (n1 < atomCount && n2 < atomCount) {
            int x = mol.getBond(bondTable[i][n1]).getType();
            int y = mol.getBond(bondTable[i][n2]).getType();
            if ( x != MolBond.TRIPLE && y != MolBond.TRIPLE){
                return true;
            }
        }    
      }
      return false;
  }

  
  /**
   * Adds the bond type of every listed neighbour and counts a bondTable entry of -2 as 1; for
   * example, a double bond, a single bond and a -2 entry add up to 4.
   */
  private int sumBondOrders(int i){
      int sz = hydrogenTable[i].length;
      int t = 0;
      for (int j = 0; j < sz; j++) {
          int k = hydrogenTable[i][j];
          if (bondTable[i][k] == -2) {
              t++;
          }else {
          t += mol.getBond(bondTable[i][k]).getType();
          }
        
      }
      return t;
  }


  public double[] getTotalCharge(){
      return totalCharge;
  }

  /**
   * Row numbers are 1-based, with 0 for atoms outside the pi system.
   */
  public int[] getMappingVector(){
     return this.map;
  }


  /**
   * Returns the 1-based position of the HOMO in descending eigenvalue order, or 0 when no orbital
   * is occupied; needs calcHMO to have filled orbType.
   */
  public int getHOMOLevel(){
      for (int i = 1; i < orbType.length; i++) {
          if (orbType[i] == HOMO) {
                return i;
          }
      }
      return 0;
  }


    public void  setP1P2P3P4(double prm1,double prm2,double prm3,double prm4) {
        paramP1 = prm1;
        paramP2 = prm2;
        paramP3 = prm3;
        paramP4 = prm4;
    }

    /**
     * Linear search of atomIndices; -1 means the atom is not a pi center, and any other result is
     * only a position in that array, not a matrix row.
     */
    private int findVectorIndex(int atNo) {
        for (int i = 0; i < atomIndices.length; i++) {
            if (atomIndices[i] == atNo) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Inverse of map: the atom whose row is a, or -1 when no atom has that row, for example when a
     * exceeds the number of pi atoms.
     */
    private int findMapIndex(int a){
        for (int i = 0; i < atomCount; i++) {
            if (map[i] == a) {
                return i;
            }            
        }
        return -1;
    }

}
