/*
 * Labels the functional groups of a Molecule: each atom gets a group code, group number, finer
 * type, extra property and charge state, and buildGroupTable then gathers each group number's
 * atoms into groups. setGroups must follow the constructor or setMolecule; it rebuilds the
 * neighbour and bond tables, lets isPolarAtom choose start atoms (while it also labels amidine,
 * guanidine and imine-like nitrogens), classifies each start atom by its partner's other
 * neighbours, and treats leftover two-connected O and S as alcohols, ethers or RNO. findGroupInfo
 * lets amide and sulfonamide atoms merge into a group already holding a property. Getters expose
 * the arrays and flags.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Search for hydrophil groups in a molecule.
 */
public class PolarGroups {

    /* atom is not hydrophil group atom */
    final int NO_GROUP = -1;

    /**
     * ALKOXY, ESTER and KETO share the small range 1 to 3; ESTER and KETO are written into carboxy
     * for ester-type and keto-type groups, alongside the larger codes below.
     */
    protected final int ALKOXY = 3;

    protected final int ESTER = 2;
    protected final int KETO = 1;

    /**
     * Group codes written into carboxy, one per labelled atom; they are spaced by hundreds and
     * some share values with groupProperty constants further down, which works because the two
     * sets are stored in different arrays.
     */
    protected final int NO2 = 100;
    protected final int CONH2 = 200;
    protected final int CARBOXYL = 300;
    protected final int CYANO = 400;
    protected final int PhCONH2 = 500;
    protected final int CARBAMOYL = 600;
    protected final int PhCARBAMOYL = 700;
    protected final int RNHSO2 = 800;
    protected final int ROH = 900;
    protected final int ROR = 1000;
    protected final int ArOAr = 1100;
    protected final int RNO = 1200;
    protected final int ARNO2 = 1300;
    protected final int HALOGEN = 1400;
    protected final int AMIDINE = 1500;
    protected final int GUANIDINE = 1600;
    protected final int IMIDLIKE = 1700;

    /**
     * Finer group types written into groupType, such as amide versus thioamide or carboxylic ester
     * versus thioester; SULFONAMIDE is also a groupType value despite its larger number.
     */
    protected final int CARBAMIDE = 10;
    protected final int THIOAMIDE = 11;
    protected final int THIOCARBAMIDE = 12;
    protected final int AMIDE = 13;
    protected final int COOR = 14;
    protected final int ARNHCOOR = 15;
    protected final int RNHCOOR = 16;
    protected final int CARBACID = 17;
    protected final int THIOKETO = 18;
    protected final int SULFATEESTER = 19;
    protected final int PHOSPHATEESTER = 20;
    protected final int OKETO = 21;
    protected final int CSOR = 22;
    protected final int AROR = 23;
    protected final int ARACYANO = 24;
    protected final int SULFONAMIDE = 850;

    // values to differ various groups
    protected final int RCONHR = 409;
    /**
     * RCONHR to RNHCONHR are the amide-family properties written into groupProperty and compared
     * against findGroupInfo's result: a single amide starts as RCONHR, a urea-like group as
     * RNHCONHR, and atoms that join an existing amide group turn the whole group into RCONHCOR.
     */
    protected final int RCONHCOR = 410;
    protected final int RNHCONHR = 411;
    protected final int SEMIARAESTHER = 412;
    protected final int SEMIARACARBAZID = 420;
    protected final int ALDEHYDE = 421;
    protected final int RSO2 = 422;

    /**
     * groupProperty values for ester oxygens, acids, nitrogen oxides and keto variants; PROTONATED
     * and DEPROTONATED go only into chargeState, as recorded by isPolarAtom.
     */
    protected final int ESTER_ROR = 500;
    protected final int NITRONICACID = 600;
    protected final int RSO3H = 700;
    protected final int PRE_RSO2 = 800;
    protected final int PROTONATED = 900;
    protected final int DEPROTONATED = 1000;
    protected final int ARA_KETO = 1100;
    protected final int H3PO4 = 3000;
    protected final int ISOCYANATE = 3100;
    protected final int KETENEROOT = 3200;
    protected final int SEMI_RSO2 = 3500;
    protected final int DIAZONIUM_CATION = 3600;

    /* group number of each atom, NO_GROUP if the atom is in no group */
    protected int groupIndex[];
    /* group type of each atom */
    protected int groupType[];
    /* further group property of each atom */
    protected int groupProperty[];
    /* PROTONATED / DEPROTONATED state of each atom */
    protected int chargeState[];
    /* atom indices of each group */
    protected int groups[][];
    /* group code of each atom, NO_GROUP if the atom is in no group */
    protected int carboxy[];
    /**
     * Summary flags, cleared at the start of every setGroups run and raised once a nitro, ester,
     * ether, keto or cyano group has been labelled. Inside the per-atom loop a local named
     * etherFlag hides the field, so the field is raised only in the two-connected ether branch.
     */
    boolean nitroFlag = false;
    boolean esterFlag = false;
    boolean etherFlag = false;
    boolean ketoFlag = false;
    boolean cyanoFlag = false;
    /* number of atoms */
    int atomCount;
    /**
     * Set by the constructor or setMolecule; setGroups reads it without a null check, so it must
     * be set first.
     */
    Molecule molecule;
    /**
     * chTab[i] lists the neighbour indices of atom i, where an index at or above atomCount is a
     * hydrogen slot (getAtomSymbol reports H for it); bhTab[i][j] gives the bond index passed to
     * molecule.getBond for the bond between atoms i and j.
     */
    int chTab[][];
    int bhTab[][];
    /**
     * True for atoms with at least one aromatic bond; isAromatic returns false for hydrogen
     * indices instead of reading past this array.
     */
    boolean aromaticAtom[];

    boolean canonicTauFlag = false;

    /* group count */
    protected int gCount;

    /**
     * Leaves molecule null, so setMolecule must be called before setGroups.
     */
    public PolarGroups() {
    }

    /**
     *
     * @param mol
     * 		a Molecule
     */
    public PolarGroups(Molecule mol) {
        molecule = mol;
    }

    /**
     *
     * @param mol
     * 		a Molecule
     */
    public void setMolecule(Molecule mol) {
        // Only stores the reference; the arrays, the groups table and the flags still describe the
        // previous molecule until setGroups runs again.
        molecule = mol;
    }

    /**
     * Allocates fresh per-atom arrays sized to the current atom count on every call, so arrays
     * handed out by the getters before a rerun keep their old contents rather than being
     * overwritten.
     */
    private void initAtomData() {
        atomCount = molecule.getAtomCount();

        chTab = molecule.createCHtab();
        bhTab = molecule.createBHtab();
        aromaticAtom = new boolean[atomCount];
        carboxy = new int[atomCount];
        groupIndex = new int[atomCount];
        groupType = new int[atomCount];
        groupProperty = new int[atomCount];
        chargeState = new int[atomCount];

        for (int i = 0; i < atomCount; i++) {
            aromaticAtom[i] = molecule.getAtom(i).hasAromaticBond();
        }
    }

    private MolAtom getAtom(int atomIndex) {
        return molecule.getAtom(atomIndex);
    }

    protected void setCanonicTauFlag(boolean aFlag) {
        canonicTauFlag = aFlag;
    }

    /**
     * Runs the whole labelling pass. Atoms are visited in index order and later atoms may relabel
     * earlier ones: a branch that meets an atom already carrying a group property merges into that
     * group through findGroupInfo. gCount grows by one for each new group number, and every atom
     * left with a code in carboxy must end up with a groupIndex below gCount, because
     * buildGroupTable indexes its counters by it.
     */
    protected void setGroups() {
        initAtomData();
        gCount = 0;
        nitroFlag = esterFlag = etherFlag = ketoFlag = cyanoFlag = false;

        /* init and clear arrays */
        for (int k = 0; k < atomCount; k++) {
            // NO_GROUP (-1) marks unassigned codes, group numbers, types and properties; a
            // chargeState of 0 means neither PROTONATED nor DEPROTONATED.
            carboxy[k] = NO_GROUP;
            groupIndex[k] = NO_GROUP;
            groupType[k] = NO_GROUP;
            groupProperty[k] = NO_GROUP;
            chargeState[k] = 0;
        }

        int etherCount = 0, alcoholCount = 0, nitrogenCount = 0;

        // Scratch lists of up to six neighbour indices of the partner atom, refilled for each
        // start atom; -1 marks an empty slot and the while loops further down stop at the first
        // one.
        int[] nitrogenList =
                new int[] { NO_GROUP, NO_GROUP, NO_GROUP, NO_GROUP,
                        NO_GROUP, NO_GROUP };
        int[] flagList =
                new int[] { NO_GROUP, NO_GROUP, NO_GROUP, NO_GROUP,
                        NO_GROUP, NO_GROUP };
        int[] etherList =
                new int[] { NO_GROUP, NO_GROUP, NO_GROUP, NO_GROUP,
                        NO_GROUP, NO_GROUP };
        int[] alcoholList =
                new int[] { NO_GROUP, NO_GROUP, NO_GROUP, NO_GROUP,
                        NO_GROUP, NO_GROUP };
        // tags of the nitrogen neighbors of the main chalcogen:
        // bonded to an aromatic atom or not
        int AR_TAG = 1, NOT_TAG = 2;

        // Atom i is a start atom when isPolarAtom accepts it; isPolarAtom also records chargeState
        // and may label nitrogen groups by itself, so it runs for every atom before the
        // two-connected fallback below is tried.
        for (int i = 0; i < atomCount; i++) {
            // is it a side group atom?
            if (isPolarAtom(i)) {
                String chFirst = getAtomSymbol(i);		                // which atom start the functional group
                // For a one-connected start atom this is its only neighbour; for a protonated
                // two-connected one it is simply the first entry of its neighbour list.
                int partner = chTab[i][0];						    // which atom is the partner
                boolean nitrogensAroFlag = false; //aromatic?
                boolean etherFlag = false;
                boolean alcoholFlag = false;
                boolean nitrogenFlag = false;
                boolean partnerOneCharged = false;
                // the partner has a further terminal, not negative atom
                boolean terminalFlag = false;
                // the atom itself is a nitrogen
                boolean atomIsNitrogen = false;
                // the partner is a nitrogen
                boolean partnerIsNitrogen = false;
                boolean carbonFlag = false;
                boolean chalcogenFlag = false;
                boolean halogenFlag = false;

                // When several neighbours qualify, atomO1 keeps the last alcohol-type chalcogen,
                // atomO2 the last ether-type one, partnerO1 the last terminal neutral or positive
                // one, and atomS the last carbon.
                int atomS = -1, atomO1 = -1, atomO2 = -1;// indexes of the following atoms
                int partnerO1 = -1;

                // these are the counters for the above atoms
                etherCount = 0;
                alcoholCount = 0;
                nitrogenCount = 0;

                // Initializing the Tables
                for (int j = 0; j < 6; j++) {
                    flagList[j] = -1;
                    nitrogenList[j] = -1;
                    etherList[j] = -1;
                    alcoholList[j] = -1;
                }

                // hydrogens and atoms bonded to an implicit hydrogen only are skipped
                if (!chFirst.equals("H") && partner < atomCount) {
                    if (chFirst.equals("O") || chFirst.equals("S") ||
                            chFirst.equals("Se") || chFirst.equals("Te")) {

                        if (getAtomSymbol(partner).equals("N"))
                            partnerIsNitrogen = true;

                        chalcogenFlag = true;
                        // Classifies every other heavy neighbour of the partner: two-connected
                        // chalcogens as alcohol or ether, one-connected ones as terminal or, when
                        // negative, as alcohol, and nitrogens by their neighbour count and charge,
                        // while carbons only set carbonFlag and atomS.
                        for (int j = 0; j < chTab[partner].length; j++) {
                            int neigh = chTab[partner][j];
                            // if neighbor is not the just now searched atom
                            if (neigh != i & neigh < atomCount) {
                                String cChain = getAtomSymbol(neigh);

                                if (cChain.equals("O") || cChain.equals("S") ||
                                        cChain.equals("Se") || cChain.equals("Te")) {
                                    // Worked case: in acetic acid, with i the carbonyl oxygen, the
                                    // partner carbon's other oxygen has two neighbours, one a
                                    // hydrogen, so alcoholOrEther gives ROH and alcoholFlag is
                                    // raised; in methyl acetate that oxygen's second neighbour is
                                    // a carbon, giving ROR and etherFlag.
                                    if (chTab[neigh].length == 2) {
                                        int gr = alcoholOrEther(neigh);

                                        if (gr == ROH) {
                                            atomO1 = neigh;
                                            alcoholFlag = true;
                                            alcoholList[alcoholCount] = atomO1;
                                            alcoholCount++;
                                        }
                                        else if (gr == ROR) {
                                            atomO2 = neigh;
                                            etherFlag = true;
                                            etherList[etherCount] = atomO2;
                                            etherCount++;
                                        }
                                    }
                                    else if (chTab[neigh].length == 1) {
                                        // Neutral and positive terminal chalcogens are handled
                                        // alike: both mark the partner as carrying a further
                                        // terminal atom, as the second oxygen of a sulfonyl group
                                        // does.
                                        int chargeType = getAtom(neigh).getCharge();
                                        if (chargeType == 0) {
                                            terminalFlag = true;
                                            partnerO1 = neigh;
                                        } else if (chargeType > 0) {
                                            terminalFlag = true;
                                            partnerO1 = neigh;
                                        } else if (chargeType < 0) {
                                            // a negative terminal chalcogen counts as an alcohol
                                            atomO1 = neigh;
                                            alcoholFlag = true;
                                            alcoholList[alcoholCount] = atomO1;
                                            alcoholCount++;
                                        }
                                    }

                                }
                                // if it s nitrogen
                                else if (cChain.equals("N")) {
                                    // A nitrogen is collected when it has three neighbours and no
                                    // +1 charge, four neighbours with a +1 charge, or two
                                    // neighbours with a negative charge; its flagList slot becomes
                                    // AR_TAG if any of its own neighbours is aromatic, which
                                    // decides between the aryl and alkyl branches below.
                                    if (chTab[neigh].length == 3) {
                                        if (getAtom(neigh).getCharge() != 1) {
                                            nitrogenFlag = true;
                                            nitrogenList[nitrogenCount] = neigh;
                                            flagList[nitrogenCount] = NOT_TAG;
                                            for (int o = 0; o < chTab[neigh].length;
                                                 o++)
                                                if (isAromatic(chTab[neigh][o])) {
                                                    nitrogensAroFlag = true;
                                                    flagList[nitrogenCount] = AR_TAG;
                                                }

                                            nitrogenCount++;
                                        }
                                    }
                                    else if (chTab[neigh].length == 4) {
                                        if (getAtom(neigh).getCharge() == 1) {
                                            nitrogenFlag = true;
                                            nitrogenList[nitrogenCount] = neigh;
                                            flagList[nitrogenCount] = NOT_TAG;
                                            for (int o = 0; o < chTab[neigh].length;
                                                 o++)
                                                if (isAromatic(chTab[neigh][o])) {
                                                    nitrogensAroFlag = true;
                                                    flagList[nitrogenCount] = AR_TAG;
                                                }

                                            nitrogenCount++;
                                        }
                                    }
                                    else if (chTab[neigh].length == 2) {
                                        // A two-connected nitrogen without negative charge, such
                                        // as the N of R-N=C=O, is not collected but sets
                                        // carbonFlag, so the start atom can still reach the keto
                                        // branch and its isocyanate test.
                                        if (getAtom(neigh).getCharge() < 0) {
                                            nitrogenFlag = true;
                                            nitrogenList[nitrogenCount] = neigh;
                                            flagList[nitrogenCount] = NOT_TAG;
                                            for (int o = 0; o < chTab[neigh].length;
                                                 o++)
                                                if (isAromatic(chTab[neigh][o])) {
                                                    nitrogensAroFlag = true;
                                                    flagList[nitrogenCount] = AR_TAG;
                                                }

                                            nitrogenCount++;
                                        } else
                                            carbonFlag = true;
                                    }
                                }
                                else if (cChain.equals("C")) {
                                    atomS = neigh;
                                    isMultipleBond(partner, neigh);// result is not used
                                    carbonFlag = true;
                                }
                            }
                        }
                    } else if (chFirst.equals("N")) {
                        // Reached for a nitrogen start atom, for instance the terminal nitrogen of
                        // a nitrile, whose partner is then labelled together with it in the cyano
                        // branch.
                        atomIsNitrogen = true;
                    } else if (chFirst.equals("F") || chFirst.equals("Cl") ||
                            chFirst.equals("Br") || chFirst.equals("I")) {
                        halogenFlag = true;
                    }
                }
                // the partner is a nitrogen: does it have exactly one charged oxygen?
                if (partnerIsNitrogen == true)
                    if (hasOneChargedOxygen(partner))
                        partnerOneCharged = true;
                    else
                        partnerOneCharged = false;

                // sulfonamide
                if (nitrogenFlag && terminalFlag) {
                    // Branches of this chain are tried in order and only the first match labels
                    // the atom, so a partner with a collected nitrogen and a further terminal
                    // chalcogen, as in R-SO2-NH-R, is taken as a sulfonamide before any amide
                    // test; only the first collected nitrogen joins the group.
                    carboxy[i] = RNHSO2;
                    carboxy[partner] = RNHSO2;
                    carboxy[partnerO1] = RNHSO2;
                    int partnerN = nitrogenList[0];
                    carboxy[partnerN] = CONH2;
                    // Trace for R-SO2-NH-R: the first oxygen finds no property on itself, the
                    // nitrogen or the sulfur, so info[0] is NO_GROUP and the second test below
                    // opens a new group and gives the other oxygen RCONHCOR; when the loop reaches
                    // that other oxygen, findGroupInfo returns its own property and it joins the
                    // same group number instead of opening another.
                    int[] info = findGroupInfo(i, nitrogenList, partner);
                    if (info[0] == RCONHCOR) {
                        groupIndex[i] = info[2];
                        groupIndex[partner] = info[2];
                        groupIndex[partnerO1] = info[2];
                        groupIndex[partnerN] = info[2];
                        groupType[i] = SULFONAMIDE;
                        groupType[partner] = SULFONAMIDE;
                        groupType[partnerO1] = SULFONAMIDE;
                        groupType[partnerN] = SULFONAMIDE;
                        groupProperty[i] = RCONHCOR;
                        groupProperty[partner] = RCONHCOR;
                        groupProperty[partnerO1] = RCONHCOR;
                        groupProperty[partnerN] = RCONHCOR;
                    } else if (info[0] != RCONHR && info[0] != RNHCONHR) {
                        groupIndex[i] = gCount;
                        groupIndex[partner] = gCount;
                        groupIndex[partnerO1] = gCount;
                        groupIndex[partnerN] = gCount;
                        groupType[i] = SULFONAMIDE;
                        groupType[partner] = SULFONAMIDE;
                        groupType[partnerO1] = SULFONAMIDE;
                        groupType[partnerN] = SULFONAMIDE;
                        groupProperty[i] = RCONHCOR;
                        groupProperty[partner] = RCONHCOR;
                        groupProperty[partnerO1] = RCONHCOR;
                        groupProperty[partnerN] = RCONHCOR;
                        gCount++;
                    } else {
                        // An existing RCONHR or RNHCONHR group is relabelled as RCONHCOR
                        // throughout before the sulfonamide atoms are added under its number, so
                        // no new group number is used here.
                        for (int k = 0; k < atomCount; k++)
                            if (groupIndex[k] == info[2])
                                groupProperty[k] = RCONHCOR;

                        groupIndex[i] = info[2];
                        groupIndex[partner] = info[2];
                        groupIndex[partnerO1] = info[2];
                        groupIndex[partnerN] = info[2];
                        groupType[i] = SULFONAMIDE;
                        groupType[partner] = SULFONAMIDE;
                        groupType[partnerO1] = SULFONAMIDE;
                        groupType[partnerN] = SULFONAMIDE;
                        groupProperty[i] = RCONHCOR;
                        groupProperty[partner] = RCONHCOR;
                        groupProperty[partnerO1] = RCONHCOR;
                        groupProperty[partnerN] = RCONHCOR;
                    }
                }
                // carbamoyl: R-NH-CO-OR'
                else if (nitrogenFlag && (etherFlag || alcoholFlag) &&
                        !nitrogensAroFlag) {
                    // Carbamate-like case: a non-aromatic collected nitrogen plus an ether or
                    // alcohol chalcogen. It always opens a new group without consulting
                    // findGroupInfo, leaves groupProperty untouched and codes an alcohol oxygen as
                    // CARBOXYL rather than CARBAMOYL.
                    carboxy[i] = CARBAMOYL;
                    groupIndex[i] = gCount;
                    groupType[i] = RNHCOOR;

                    if (etherFlag == true) {
                        carboxy[atomO2] = CARBAMOYL;
                        groupIndex[atomO2] = gCount;
                        groupType[atomO2] = RNHCOOR;
                    }

                    if (alcoholFlag == true) {
                        carboxy[atomO1] = CARBOXYL;
                        groupIndex[atomO1] = gCount;
                        groupType[atomO1] = RNHCOOR;
                    }

                    int partnerN = nitrogenList[0];
                    carboxy[partnerN] = CARBAMOYL;
                    groupIndex[partnerN] = gCount;
                    groupType[partnerN] = RNHCOOR;

                    carboxy[partner] = CARBAMOYL;
                    groupIndex[partner] = gCount;
                    groupType[partner] = RNHCOOR;
                    gCount++;
                }
                // aryl carbamoyl: Ar-NH-CO-OR'
                else if (nitrogenFlag && (etherFlag || alcoholFlag) &&
                        nitrogensAroFlag) {
                    // Same labelling as the branch above, but with aryl codes because a collected
                    // nitrogen touches an aromatic atom.
                    carboxy[i] = PhCARBAMOYL;
                    groupIndex[i] = gCount;
                    groupType[i] = ARNHCOOR;

                    if (etherFlag == true) {
                        carboxy[atomO2] = PhCARBAMOYL;
                        groupIndex[atomO2] = gCount;
                        groupType[atomO2] = ARNHCOOR;
                    }
                    if (alcoholFlag == true) {
                        carboxy[atomO1] = CARBOXYL;
                        groupIndex[atomO1] = gCount;
                        groupType[atomO1] = ARNHCOOR;
                    }

                    int partnerN = nitrogenList[0];
                    carboxy[partnerN] = PhCARBAMOYL;
                    groupIndex[partnerN] = gCount;
                    groupType[partnerN] = ARNHCOOR;

                    carboxy[partner] = PhCARBAMOYL;
                    groupIndex[partner] = gCount;
                    groupType[partner] = ARNHCOOR;
                    gCount++;
                }
                // aryl amide with one nitrogen
                else if (nitrogenFlag && nitrogensAroFlag && nitrogenCount == 1) {
                    // Aryl amide with one collected nitrogen: an oxygen start atom gives AMIDE,
                    // any other chalcogen THIOAMIDE. The findGroupInfo result decides whether a
                    // new RCONHR group is opened or the atoms merge into the group that already
                    // holds a property.
                    int amideType = getAtomSymbol(i).equals("O") ? AMIDE : THIOAMIDE;
                    carboxy[i] = PhCONH2;
                    carboxy[nitrogenList[0]] = PhCONH2;
                    carboxy[partner] = PhCONH2;
                    int[] info = findGroupInfo(i, nitrogenList, partner);
                    if (info[0] == NO_GROUP) {
                        groupIndex[i] = gCount;
                        groupIndex[nitrogenList[0]] = gCount;
                        groupIndex[partner] = gCount;
                        groupType[i] = amideType;
                        groupType[nitrogenList[0]] = amideType;
                        groupType[partner] = amideType;
                        groupProperty[i] = RCONHR;
                        groupProperty[nitrogenList[0]] = RCONHR;
                        groupProperty[partner] = RCONHR;
                        gCount++;
                    } else if (info[0] == RCONHR) {
                        for (int k = 0; k < atomCount; k++)
                            if (groupIndex[k] == info[2]) {
                                groupType[k] = amideType;
                                groupProperty[k] = RCONHCOR;
                            }
                        groupProperty[i] = RCONHCOR;
                        groupProperty[nitrogenList[0]] = RCONHCOR;
                        groupProperty[partner] = RCONHCOR;
                        groupType[i] = info[1];
                        groupType[nitrogenList[0]] = info[1];
                        groupType[partner] = info[1];
                        groupIndex[i] = info[2];
                        groupIndex[nitrogenList[0]] = info[2];
                        groupIndex[partner] = info[2];
                        carboxy[nitrogenList[0]] = CONH2;
                    } else if (info[0] == RCONHCOR) {
                        groupProperty[i] = info[0];
                        groupProperty[nitrogenList[0]] = info[0];
                        groupProperty[partner] = info[0];
                        groupType[i] = info[1];
                        groupType[nitrogenList[0]] = info[1];
                        groupType[partner] = info[1];
                        groupIndex[i] = info[2];
                        groupIndex[nitrogenList[0]] = info[2];
                        groupIndex[partner] = info[2];
                        carboxy[nitrogenList[0]] = CONH2;
                    } else if (info[0] == RNHCONHR) {
                        for (int k = 0; k < atomCount; k++)
                            if (groupIndex[k] == info[2]) {
                                groupType[k] = amideType;
                                groupProperty[k] = RCONHCOR;
                            }
                        groupIndex[i] = info[2];
                        groupIndex[nitrogenList[0]] = info[2];
                        groupIndex[partner] = info[2];
                        groupType[i] = amideType;
                        groupType[nitrogenList[0]] = amideType;
                        groupType[partner] = amideType;
                        groupProperty[i] = RCONHCOR;
                        groupProperty[nitrogenList[0]] = RCONHCOR;
                        groupProperty[partner] = RCONHCOR;
                        carboxy[nitrogenList[0]] = CONH2;
                    }
                }
                // aryl carbamide with two nitrogens
                else if (nitrogenFlag && nitrogensAroFlag && nitrogenCount == 2) {
                    // Two collected nitrogens, at least one aromatic: each nitrogen is coded
                    // PhCONH2 or CONH2 by its own tag. Without an earlier property a new RNHCONHR
                    // group is opened; an earlier RNHCONHR group turns into RCONHR, earlier RCONHR
                    // or RCONHCOR groups become RCONHCOR, and any other earlier property leaves
                    // the group arrays of these atoms unchanged. More than two nitrogens match
                    // none of the amide branches and fall through to the later tests.
                    int amideType = getAtomSymbol(i).equals("O") ? CARBAMIDE : THIOCARBAMIDE;
                    carboxy[i] = PhCONH2;
                    carboxy[partner] = PhCONH2;
                    carboxy[nitrogenList[0]] = flagList[0] == AR_TAG ? PhCONH2 : CONH2;
                    carboxy[nitrogenList[1]] = flagList[1] == AR_TAG ? PhCONH2 : CONH2;
                    int[] info = findGroupInfo(i, nitrogenList, partner);
                    if (info[0] == NO_GROUP) {
                        groupIndex[i] = gCount;
                        groupIndex[nitrogenList[0]] = gCount;
                        groupIndex[nitrogenList[1]] = gCount;
                        groupIndex[partner] = gCount;
                        groupType[i] = amideType;
                        groupType[nitrogenList[0]] = amideType;
                        groupType[nitrogenList[1]] = amideType;
                        groupType[partner] = amideType;
                        groupProperty[i] = RNHCONHR;
                        groupProperty[nitrogenList[0]] = RNHCONHR;
                        groupProperty[nitrogenList[1]] = RNHCONHR;
                        groupProperty[partner] = RNHCONHR;
                        gCount++;
                    } else if (info[0] != RCONHCOR && info[0] != RCONHR) {
                        if (info[0] == RNHCONHR) {
                            for (int k = 0; k < atomCount; k++)
                                if (groupIndex[k] == info[2]) {
                                    groupType[k] = amideType;
                                    groupProperty[k] = RCONHR;
                                }
                            groupIndex[i] = info[2];
                            groupIndex[nitrogenList[0]] = info[2];
                            groupIndex[nitrogenList[1]] = info[2];
                            groupIndex[partner] = info[2];
                            groupType[i] = amideType;
                            groupType[nitrogenList[0]] = amideType;
                            groupType[nitrogenList[1]] = amideType;
                            groupType[partner] = amideType;
                            groupProperty[i] = RCONHR;
                            groupProperty[nitrogenList[0]] = RCONHR;
                            groupProperty[nitrogenList[1]] = RCONHR;
                            groupProperty[partner] = RCONHR;
                            carboxy[nitrogenList[0]] = CONH2;
                            carboxy[nitrogenList[1]] = CONH2;
                        }
                    } else {
                        if (info[0] == RCONHR) {
                            for (int k = 0; k < atomCount; k++)
                                if (groupIndex[k] == info[2]) {
                                    groupType[k] = amideType;
                                    groupProperty[k] = RCONHCOR;
                                }
                        }
                        groupProperty[i] = RCONHCOR;
                        groupProperty[nitrogenList[0]] = RCONHCOR;
                        groupProperty[nitrogenList[1]] = RCONHCOR;
                        groupProperty[partner] = RCONHCOR;
                        groupType[i] = info[1];
                        groupType[nitrogenList[0]] = info[1];
                        groupType[nitrogenList[1]] = info[1];
                        groupType[partner] = info[1];
                        groupIndex[i] = info[2];
                        groupIndex[nitrogenList[0]] = info[2];
                        groupIndex[nitrogenList[1]] = info[2];
                        groupIndex[partner] = info[2];
                        carboxy[nitrogenList[0]] = CONH2;
                        carboxy[nitrogenList[1]] = CONH2;
                    }
                }
                // alkyl amide with one nitrogen
                else if (nitrogenFlag && chalcogenFlag && nitrogenCount == 1 &&
                        !partnerIsNitrogen) {
                    // Alkyl amide with one collected nitrogen on a partner that is not itself a
                    // nitrogen; the merge cases mirror the aryl branch above but use CONH2 codes.
                    int amideType = getAtomSymbol(i).equals("O") ? AMIDE : THIOAMIDE;
                    carboxy[i] = CONH2;
                    carboxy[nitrogenList[0]] = CONH2;
                    carboxy[partner] = CONH2;
                    int[] info = findGroupInfo(i, nitrogenList, partner);
                    if (info[0] == NO_GROUP) {
                        groupIndex[i] = gCount;
                        groupIndex[nitrogenList[0]] = gCount;
                        groupIndex[partner] = gCount;
                        groupType[i] = amideType;
                        groupType[nitrogenList[0]] = amideType;
                        groupType[partner] = amideType;
                        groupProperty[i] = RCONHR;
                        groupProperty[nitrogenList[0]] = RCONHR;
                        groupProperty[partner] = RCONHR;
                        gCount++;
                    } else if (info[0] == RCONHR) {
                        for (int k = 0; k < atomCount; k++)
                            if (groupIndex[k] == info[2]) {
                                groupType[k] = amideType;
                                groupProperty[k] = RCONHCOR;
                            }
                        groupProperty[i] = RCONHCOR;
                        groupProperty[nitrogenList[0]] = RCONHCOR;
                        groupProperty[partner] = RCONHCOR;
                        groupType[i] = info[1];
                        groupType[nitrogenList[0]] = info[1];
                        groupType[partner] = info[1];
                        groupIndex[i] = info[2];
                        groupIndex[nitrogenList[0]] = info[2];
                        groupIndex[partner] = info[2];
                        carboxy[nitrogenList[0]] = CONH2;
                    } else if (info[0] == RCONHCOR) {
                        groupProperty[i] = info[0];
                        groupProperty[nitrogenList[0]] = info[0];
                        groupProperty[partner] = info[0];
                        groupType[i] = info[1];
                        groupType[nitrogenList[0]] = info[1];
                        groupType[partner] = info[1];
                        groupIndex[i] = info[2];
                        groupIndex[nitrogenList[0]] = info[2];
                        groupIndex[partner] = info[2];
                        carboxy[nitrogenList[0]] = CONH2;
                    } else if (info[0] == RNHCONHR) {
                        for (int k = 0; k < atomCount; k++)
                            if (groupIndex[k] == info[2]) {
                                groupType[k] = amideType;
                                groupProperty[k] = RCONHCOR;
                            }
                        groupIndex[i] = info[2];
                        groupIndex[nitrogenList[0]] = info[2];
                        groupIndex[partner] = info[2];
                        groupType[i] = amideType;
                        groupType[nitrogenList[0]] = amideType;
                        groupType[partner] = amideType;
                        groupProperty[i] = RCONHCOR;
                        groupProperty[nitrogenList[0]] = RCONHCOR;
                        groupProperty[partner] = RCONHCOR;
                        carboxy[nitrogenList[0]] = CONH2;
                    }
                }
                // alkyl amide with two nitrogens
                else if (nitrogenFlag && chalcogenFlag && nitrogenCount == 2 &&
                        !partnerIsNitrogen) {
                    // Alkyl urea-type case with two collected nitrogens; apart from every code
                    // being CONH2 and an RNHCONHR merge giving RCONHCOR, it follows the aryl
                    // two-nitrogen branch.
                    int amideType = getAtomSymbol(i).equals("O") ? CARBAMIDE : THIOCARBAMIDE;
                    carboxy[i] = CONH2;
                    carboxy[nitrogenList[0]] = CONH2;
                    carboxy[nitrogenList[1]] = CONH2;
                    carboxy[partner] = CONH2;
                    int[] info = findGroupInfo(i, nitrogenList, partner);
                    if (info[0] == NO_GROUP) {
                        groupIndex[i] = gCount;
                        groupIndex[nitrogenList[0]] = gCount;
                        groupIndex[nitrogenList[1]] = gCount;
                        groupIndex[partner] = gCount;
                        groupType[i] = amideType;
                        groupType[nitrogenList[0]] = amideType;
                        groupType[nitrogenList[1]] = amideType;
                        groupType[partner] = amideType;
                        groupProperty[i] = RNHCONHR;
                        groupProperty[nitrogenList[0]] = RNHCONHR;
                        groupProperty[nitrogenList[1]] = RNHCONHR;
                        groupProperty[partner] = RNHCONHR;
                        gCount++;
                    } else if (info[0] == RCONHR) {
                        for (int k = 0; k < atomCount; k++)
                            if (groupIndex[k] == info[2]) {
                                groupType[k] = amideType;
                                groupProperty[k] = RCONHCOR;
                            }
                        groupProperty[i] = RCONHCOR;
                        groupProperty[nitrogenList[0]] = RCONHCOR;
                        groupProperty[nitrogenList[1]] = RCONHCOR;
                        groupProperty[partner] = RCONHCOR;
                        groupType[i] = info[1];
                        groupType[nitrogenList[0]] = info[1];
                        groupType[nitrogenList[1]] = info[1];
                        groupType[partner] = info[1];
                        groupIndex[i] = info[2];
                        groupIndex[nitrogenList[0]] = info[2];
                        groupIndex[nitrogenList[1]] = info[2];
                        groupIndex[partner] = info[2];
                        carboxy[nitrogenList[0]] = CONH2;
                        carboxy[nitrogenList[1]] = CONH2;
                    } else if (info[0] == RCONHCOR) {
                        groupProperty[i] = info[0];
                        groupProperty[nitrogenList[0]] = info[0];
                        groupProperty[nitrogenList[1]] = info[0];
                        groupProperty[partner] = info[0];
                        groupType[i] = info[1];
                        groupType[nitrogenList[0]] = info[1];
                        groupType[nitrogenList[1]] = info[1];
                        groupType[partner] = info[1];
                        groupIndex[i] = info[2];
                        groupIndex[nitrogenList[0]] = info[2];
                        groupIndex[nitrogenList[1]] = info[2];
                        groupIndex[partner] = info[2];
                        carboxy[nitrogenList[0]] = CONH2;
                        carboxy[nitrogenList[1]] = CONH2;
                    } else if (info[0] == RNHCONHR) {
                        for (int k = 0; k < atomCount; k++)
                            if (groupIndex[k] == info[2]) {
                                groupType[k] = amideType;
                                groupProperty[k] = RCONHCOR;
                            }
                        groupIndex[i] = info[2];
                        groupIndex[nitrogenList[0]] = info[2];
                        groupIndex[nitrogenList[1]] = info[2];
                        groupIndex[partner] = info[2];
                        groupType[i] = amideType;
                        groupType[nitrogenList[0]] = amideType;
                        groupType[nitrogenList[1]] = amideType;
                        groupType[partner] = amideType;
                        groupProperty[i] = RCONHCOR;
                        groupProperty[nitrogenList[0]] = RCONHCOR;
                        groupProperty[nitrogenList[1]] = RCONHCOR;
                        groupProperty[partner] = RCONHCOR;
                        carboxy[nitrogenList[0]] = CONH2;
                        carboxy[nitrogenList[1]] = CONH2;
                    }
                }
                // nitronic acid
                else if (alcoholFlag && partnerOneCharged) {
                    // This and the next two branches are reachable only for a nitrogen partner,
                    // because partnerOneCharged is computed only then; an alcohol-type chalcogen
                    // on that nitrogen, including a negatively charged terminal one, forms one
                    // NITRONICACID group with i and the nitrogen.
                    carboxy[i] = CARBOXYL;
                    groupIndex[i] = gCount;
                    groupProperty[i] = NITRONICACID;
                    carboxy[atomO1] = CARBOXYL;
                    groupIndex[atomO1] = gCount;
                    groupProperty[atomO1] = NITRONICACID;
                    carboxy[partner] = CARBOXYL;
                    groupIndex[partner] = gCount;
                    groupProperty[partner] = NITRONICACID;
                    gCount++;
                }
                // ester
                else if (etherFlag && partnerOneCharged) {

                    // An ether-type oxygen on the same nitrogen partner gives an ESTER group of i,
                    // that oxygen and the nitrogen, typed COOR, and raises esterFlag.
                    carboxy[i] = ESTER;
                    groupIndex[i] = gCount;
                    groupType[i] = COOR;

                    carboxy[atomO2] = ESTER;
                    groupIndex[atomO2] = gCount;
                    groupType[atomO2] = COOR;

                    carboxy[partner] = ESTER;
                    groupIndex[partner] = gCount;
                    groupType[partner] = COOR;

                    esterFlag = true;
                    gCount++;
                }
                else if (partnerOneCharged) {
                    // With no alcohol or ether neighbour only i and the nitrogen form the RNO
                    // group.
                    carboxy[i] = RNO;
                    groupIndex[i] = gCount;
                    carboxy[partner] = RNO;
                    groupIndex[partner] = gCount;
                    gCount++;
                }
                // nitro group
                else if (partnerIsNitrogen) {
                    // Nitrogen partner without exactly one counted terminal chalcogen, for example
                    // a neutral R-N(=O)=O where both oxygens count and hasOneChargedOxygen returns
                    // false; the group is ARNO2 when the last carbon seen on the nitrogen is
                    // aromatic, otherwise NO2.
                    int m = NO2;

                    if ((atomS != -1) && isAromatic(atomS))
                        m = ARNO2;

                    carboxy[i] = m;
                    groupIndex[i] = gCount;
                    carboxy[partner] = m;
                    groupIndex[partner] = gCount;

                    if (partnerO1 != -1) {
                        carboxy[partnerO1] = m;
                        groupIndex[partnerO1] = gCount;
                    }
                    nitroFlag = true;
                    gCount++;
                }
                //this atom is a nitrogen. A nitrile
                else if (atomIsNitrogen) {
                    // A nitrile pairs the nitrogen with its partner; ARACYANO is set when the
                    // partner touches an aromatic atom. A partner that is itself a +1 nitrogen, as
                    // the inner nitrogen of an aryl diazonium, also gives both atoms the
                    // DIAZONIUM_CATION property while they keep the CYANO code.
                    carboxy[i] = CYANO;
                    groupIndex[i] = gCount;
                    carboxy[partner] = CYANO;
                    groupIndex[partner] = gCount;

                    cyanoFlag = true;
                    if (hasAromaticNeighbor(partner)) {
                        groupType[i] = ARACYANO;
                        groupType[partner] = ARACYANO;
                    }

                    if (getAtom(partner).getCharge() == 1) {
                        if (getAtomSymbol(partner).equals("N")) {
                            groupProperty[i] = DIAZONIUM_CATION;
                            groupProperty[partner] = DIAZONIUM_CATION;
                        }
                    }
                    gCount++;
                }
                // It s possible that it is a sulphate ester or a phosphate ester
                else if (etherFlag == true && chalcogenFlag == true &&
                        alcoholFlag == true) {

                    // Ether and alcohol neighbours together: partner S selects SULFATEESTER and
                    // every other partner PHOSPHATEESTER. All ether oxygens, alcohol oxygens, a
                    // terminal oxygen, i and the partner share one group number.
                    int ma = 0;
                    int groupIndex2 = gCount;

                    if (getAtomSymbol(partner).equals("S")) // sulfate ester
                        ma = SULFATEESTER;
                    else // phosphoester
                        ma = PHOSPHATEESTER;

                    // a phosphate ester joins the group of an already found ester oxygen
                    int cnt_CH = 0;
                    // For phosphates an ether oxygen that an earlier phosphorus already marked
                    // ESTER_ROR, such as the bridge in P-O-P, redirects all atoms into that
                    // earlier group. gCount is still incremented, so the number reserved for this
                    // atom gets no members and its row in groups has length 0.
                    while ((etherList[cnt_CH] != NO_GROUP) && cnt_CH < 6) {
                        if ((ma == PHOSPHATEESTER) &&
                                (groupProperty[etherList[cnt_CH]] == ESTER_ROR))
                            groupIndex2 = groupIndex[etherList[cnt_CH]];
                        cnt_CH++;
                    }

                    cnt_CH = 0;
                    while ((etherList[cnt_CH] != NO_GROUP) && cnt_CH < 6) {
                        carboxy[etherList[cnt_CH]] = ESTER;
                        groupIndex[etherList[cnt_CH]] = groupIndex2;

                        groupType[etherList[cnt_CH]] = ma;
                        groupProperty[etherList[cnt_CH]] = ESTER_ROR;
                        cnt_CH++;
                    }

                    cnt_CH = 0;
                    // Alcohol oxygens become acid members of the group and, for a phosphate, also
                    // receive the H3PO4 property.
                    while ((alcoholList[cnt_CH] != NO_GROUP) && cnt_CH < 6) {
                        carboxy[alcoholList[cnt_CH]] = CARBOXYL;
                        groupIndex[alcoholList[cnt_CH]] = groupIndex2;

                        groupType[alcoholList[cnt_CH]] = CARBACID;
                        if (ma == PHOSPHATEESTER)
                            groupProperty[alcoholList[cnt_CH]] = H3PO4;
                        cnt_CH++;

                    }
                    if (terminalFlag) {
                        carboxy[partnerO1] = CARBOXYL;
                        groupIndex[partnerO1] = groupIndex2;
                        groupType[partnerO1] = CARBACID;
                    }
                    carboxy[i] = CARBOXYL;
                    groupIndex[i] = groupIndex2;
                    groupType[i] = CARBACID;

                    carboxy[partner] = CARBOXYL;
                    groupIndex[partner] = groupIndex2;
                    groupType[partner] = CARBACID;

                    esterFlag = true;
                    gCount++;
                }
                else if (etherFlag == true && chalcogenFlag == true) {

                    // Ether neighbours without alcohols. With a further terminal chalcogen every
                    // ether oxygen joins a SULFATEESTER (partner S) or PHOSPHATEESTER (other
                    // partners) group; otherwise it is a carboxylic ester of i, the last ether
                    // oxygen and the partner, typed CSOR when i is sulfur and COOR otherwise, as
                    // for the carbonyl oxygen of methyl acetate.
                    int cnt_CH = 0;

                    if (terminalFlag) {
                        int ma;
                        if (getAtomSymbol(partner).equals("S")) // sulfate ester
                            ma = SULFATEESTER;
                        else // phosphoester
                            ma = PHOSPHATEESTER;

                        carboxy[i] = ESTER;
                        groupIndex[i] = gCount;
                        groupType[i] = ma;

                        carboxy[partner] = ESTER;
                        groupIndex[partner] = gCount;
                        groupType[partner] = ma;

                        for (; (etherList[cnt_CH] != NO_GROUP) &&
                                cnt_CH < 6; cnt_CH++) {
                            carboxy[etherList[cnt_CH]] = ESTER;
                            groupIndex[etherList[cnt_CH]] = gCount;
                            groupType[etherList[cnt_CH]] = ma;
                            groupProperty[etherList[cnt_CH]] = ESTER_ROR;
                        }
                    } else {
                        carboxy[i] = ESTER;
                        groupIndex[i] = gCount;
                        carboxy[atomO2] = ESTER;
                        groupIndex[atomO2] = gCount;
                        carboxy[partner] = ESTER;
                        groupIndex[partner] = gCount;
                        groupProperty[atomO2] = ESTER_ROR;
                        if (getAtomSymbol(i).equals("S")) { // thioester
                            groupType[i] = CSOR;
                            groupType[atomO2] = CSOR;
                            groupType[partner] = CSOR;
                        } else {
                            groupType[i] = COOR;
                            groupType[atomO2] = COOR;
                            groupType[partner] = COOR;
                        }
                    }

                    esterFlag = true;
                    gCount++;
                }
                // acids
                else if (alcoholFlag == true && chalcogenFlag == true) {
                    // Alcohol neighbours without ethers: the acid group holds i, the partner and
                    // every alcohol oxygen. A further terminal chalcogen marks it RSO3H, as in
                    // R-SO2-OH; otherwise a non-carbon partner accepted by isHighlyPolarized gets
                    // PRE_RSO2, while a carboxylic acid keeps no property.
                    carboxy[i] = CARBOXYL;
                    groupIndex[i] = gCount;
                    groupType[i] = CARBACID;

                    carboxy[partner] = CARBOXYL;
                    groupIndex[partner] = gCount;
                    groupType[partner] = CARBACID;

                    for (int cnt_CH = 0; cnt_CH < alcoholCount; cnt_CH++) {
                        carboxy[alcoholList[cnt_CH]] = CARBOXYL;
                        groupIndex[alcoholList[cnt_CH]] = gCount;
                        groupType[alcoholList[cnt_CH]] = CARBACID;
                    }

                    if (terminalFlag) {
                        groupProperty[i] = RSO3H;
                        groupProperty[atomO1] = RSO3H;
                        groupProperty[partner] = RSO3H;
                        groupProperty[partnerO1] = RSO3H;

                        carboxy[partnerO1] = CARBOXYL;
                        groupIndex[partnerO1] = gCount;
                        groupType[partnerO1] = CARBACID;
                    } else if (!getAtomSymbol(partner).equals("C") &&
                            isHighlyPolarized(partner)) {
                        groupProperty[i] = PRE_RSO2;
                        groupProperty[atomO1] = PRE_RSO2;
                        groupProperty[partner] = PRE_RSO2;
                    }
                    gCount++;
                }
                // keto, thioketo and others
                else if (chalcogenFlag == true) {
                    // Lone chalcogen with no alcohol, ether or collected nitrogen: a keto-type
                    // pair typed OKETO for oxygen and THIOKETO otherwise. ARA_KETO for an aromatic
                    // partner survives only if none of the later properties applies: a terminal
                    // chalcogen gives RSO2, otherwise classifyNeighbors decides aldehyde or
                    // isocyanate, and a remaining case with carbonFlag gets SEMI_RSO2.
                    int ma;

                    if (getAtomSymbol(i).equals("O")) {
                        ma = OKETO;
                    } else {
                        ma = THIOKETO;
                    }

                    carboxy[i] = KETO;
                    carboxy[partner] = KETO;

                    if (isAromatic(partner)) {
                        groupProperty[partner] = ARA_KETO;
                        groupProperty[i] = ARA_KETO;
                    }
                    groupIndex[partner] = gCount;
                    groupIndex[i] = gCount;
                    groupType[i] = ma;
                    groupType[partner] = ma;

                    if (terminalFlag) {
                        groupProperty[partner] = RSO2;
                        groupProperty[i] = RSO2;
                        groupProperty[partnerO1] = RSO2;
                    }
                    else {
                        int[] neighborKind = classifyNeighbors(partner, i);

                        if (neighborKind[0] == 1) {// aldehyde
                            groupProperty[partner] = ALDEHYDE;
                            groupProperty[i] = ALDEHYDE;
                        }
                        else if (neighborKind[0] == 2) {
                            groupProperty[partner] = ISOCYANATE;
                            groupProperty[i] = ISOCYANATE;
                            // For R-N=C=O with i the oxygen, the carbon's two neighbours are O and
                            // N, so the nitrogen comes back in neighborKind[1] and also receives
                            // ISOCYANATE without being added to this group here.
                            groupProperty[neighborKind[1]] = ISOCYANATE;
                        }
                        else if (carbonFlag) {
                            groupProperty[partner] = SEMI_RSO2;
                            groupProperty[i] = SEMI_RSO2;
                        }
                    }
                    ketoFlag = true;
                    gCount++;
                }
                //Halogen
                if (halogenFlag == true) {
                    // Separate if, outside the chain: a halogen start atom never sets
                    // chalcogenFlag or any nitrogen flag, so it falls through the chain and forms
                    // a one-atom group here.
                    carboxy[i] = HALOGEN;
                    groupIndex[i] = gCount;
                    gCount++;
                }
            } else if (chTab[i].length == 2 && carboxy[i] == NO_GROUP) {
                // two-bonded atom not yet in a group
                String cch = getAtomSymbol(i);

                // Fallback for two-connected atoms that isPolarAtom rejected and that carry no
                // code yet, including from amidine or imine labels made moments before inside
                // isPolarAtom.
                if (cch.equals("S") || cch.equals("O")) {

                    // A +1 chalcogen is grouped only when one of its first two neighbours is a
                    // nitrogen; that nitrogen joins only if it has no code yet, so a nitrogen
                    // already in a group stays there.
                    if (getAtom(i).getCharge() == 1) {
                        int nitrogen = findNitrogenNeighbor(i);
                        if (nitrogen != -1) {
                            carboxy[i] = RNO;
                            groupIndex[i] = gCount;
                            if (carboxy[nitrogen] == NO_GROUP) {
                                carboxy[nitrogen] = RNO;
                                groupIndex[nitrogen] = gCount;
                            }
                            gCount++;
                        }
                    } else {
                        // Any other two-connected O or S becomes ROH when either neighbour is
                        // hydrogen and ROR otherwise, each in a one-atom group until a later start
                        // atom pulls it into its own group; ethers between two aromatic atoms
                        // become ArOAr, and ethers with one aromatic neighbour get the AROR type.
                        carboxy[i] = alcoholOrEther(i);

                        if (carboxy[i] == ROR) {
                            this.etherFlag = true;
                            if (hasTwoAromaticNeighbors(i)) {
                                carboxy[i] = ArOAr;
                                groupIndex[i] = gCount;
                            } else if (touchesAromatic(i)) {
                                groupType[i] = AROR;
                            }
                        }

                        groupIndex[i] = gCount;
                        gCount++;
                    }
                }
            }
        }
        // Must run after the loop: propagateGroupTypes only changes codes of atoms that are
        // already labelled, so group sizes are settled before buildGroupTable counts them.
        propagateGroupTypes();
        buildGroupTable();

    }

    /**
     * Prints each group row to standard output with the code, property and type of every member;
     * it reads groups, so it needs a finished setGroups run.
     */
    private void printGroups() {
        for (int gnum = 0; gnum < gCount; gnum++) {
            for (int m = 0; m < groups[gnum].length; m++) {
                System.out.print(groups[gnum][m] + "  ");
                int atomm = groups[gnum][m];
                System.out.println("atom = " + atomm + "  " + carboxy[atomm] +
                        "  " + groupProperty[atomm] + "  " +
                        groupType[atomm] + "  ");
            }
        }
    }

    // true if the bond between the two atoms is a multiple bond
    private boolean isMultipleBond(int c, int d) {
        // Any bond type above 1 counts as multiple; the bond is looked up through bhTab, so both
        // indices must be real atoms.
        if (molecule.getBond(bhTab[c][d]).getType() > 1)
            return true;

        return false;
    }

    /**
     * Two passes over the atoms: the first counts members per group number into si, the second
     * fills each row at its first -1 slot, so every row lists its atoms in ascending index order.
     * Example: coded atoms 2, 3 and 7 with group numbers 0, 0 and 1 give si = {2, 1}, groups[0] =
     * {2, 3} and groups[1] = {7}. Atoms without a code are left out.
     */
    private void buildGroupTable() {

        groups = new int[gCount][];
        int[] si = new int[gCount];

        for (int x = 0; x < atomCount; x++)
            if (carboxy[x] != NO_GROUP)
                si[groupIndex[x]]++;

        for (int x = 0; x < gCount; x++) {
            int len = si[x];
            groups[x] = new int[len];
            for (int y = 0; y < len; y++)
                groups[x][y] = -1;
        }
        for (int x = 0; x < atomCount; x++)
            if (carboxy[x] != NO_GROUP) {
                int gnum = groupIndex[x];
                int y = 0;
                while (groups[gnum][y] != -1)//find an empty place
                    y++;
                groups[gnum][y] = x;
            }
    }

    /**
     * Accepts one-connected atoms not charged -1 that either have a multiple bond to a real atom
     * or are halogens, and two-connected +1 atoms with a multiple bond to one neighbour and a
     * hydrogen as the other. A -1 charge is recorded as DEPROTONATED and the atom is rejected. As
     * a side effect every rejected two-connected nitrogen is offered to assignAmidine and then
     * assignImidLike.
     */
    private boolean isPolarAtom(int i) {
        if (chTab[i].length == 1) {
            if (getAtom(i).getCharge() == -1) {
                chargeState[i] = DEPROTONATED;
            } else {
                int x = chTab[i][0];
                if (x < atomCount &&
                        molecule.getBond(bhTab[i][x]).getType() > 1) {
                    return true;
                }
                String chFirst = getAtomSymbol(i);
                if (chFirst.equals("F") || chFirst.equals("Cl") ||
                        chFirst.equals("Br") || chFirst.equals("I")) {
                    return true;
                }
            }
        } else if (chTab[i].length == 2) {

            if (getAtom(i).getCharge() == 1) {
                int x = chTab[i][0];
                int y = chTab[i][1];

                // Worked case R=N(+)(H): with the double-bonded atom first, x is that atom and y a
                // hydrogen, so the atom is PROTONATED and accepted. If x is a real atom but singly
                // bonded, y is not examined for a multiple bond.
                if (x < atomCount) {
                    if (molecule.getBond(bhTab[i][x]).getType() > 1) {
                        if (y >= atomCount) {
                            chargeState[i] = PROTONATED;
                            return true; // R=Y(+H)-R'
                        } else
                            if (getAtomSymbol(y).equals("H")) {
                                chargeState[i] = PROTONATED;
                                return true; // R=Y(+)(H)-R'
                            }
                    }
                } else if (y < atomCount &&
                        molecule.getBond(bhTab[i][y]).getType() > 1) {
                    if (x >= atomCount) {
                        chargeState[i] = PROTONATED;
                        return true; // R=Y
                    } else
                        if (getAtomSymbol(x).equals("H")) {
                            chargeState[i] = PROTONATED;
                            return true;
                        }

                }
            } else if (getAtom(i).getCharge() == -1) {
                chargeState[i] = DEPROTONATED;
            }
        } else {
            if (getAtom(i).getCharge() == -1) {
                chargeState[i] = DEPROTONATED;
            }
        }

        if (chTab[i].length == 2 && getAtomSymbol(i).equals("N")) {
            // Only a nitrogen still without a code after the amidine test gets the imine-like
            // check, so a nitrogen already taken into an earlier amidine or guanidine keeps that
            // label.
            if (!assignAmidine(i) && carboxy[i] == NO_GROUP) {
                assignImidLike(i);
            }
        }
        return false;
    }

    /**
     * True when atom i itself has any multiple bond to a real atom; hydrogen slots are skipped
     * before bhTab is read.
     */
    private boolean hasDoubleBondNeighbor(int i) {
        for (int j = 0; j < chTab[i].length; j++) {
            int n = chTab[i][j];

            if (n < atomCount && molecule.getBond(bhTab[i][n]).getType() > 1)
                return true;
        }

        return false;
    }

    /**
     * Needs at least one single bond or hydrogen and at least one multiple bond; with several
     * multiple bonds the last one in neighbour order is paired with i. Example R-N=C=O: the
     * nitrogen pairs with the carbon, and the carbon's further C=O double bond gives the nitrogen
     * KETENEROOT.
     */
    private void assignImidLike(int i) {

        boolean singleFlag = false;
        boolean dbFlag = false;
        int dbAtm = 0;
        for (int j = 0; j < chTab[i].length; j++) {
            int n = chTab[i][j];
            if (n < atomCount) {
                if (molecule.getBond(bhTab[i][n]).getType() > 1) {
                    dbFlag = true;
                    dbAtm = n;
                } else
                    singleFlag = true;
            } else
                singleFlag = true;
        }

        if (singleFlag == true && dbFlag == true) {
            carboxy[i] = IMIDLIKE;
            groupIndex[i] = gCount;
            carboxy[dbAtm] = IMIDLIKE;
            groupIndex[dbAtm] = gCount;
            if (hasOtherDoubleBond(i, dbAtm))
                groupProperty[i] = KETENEROOT;
            gCount++;
        }
    }

    /**
     * Only an exact MolBond.DOUBLE counts, so a triple bond on dbAtm does not give KETENEROOT.
     */
    private boolean hasOtherDoubleBond(int i, int dbAtm) {
        for (int j = 0; j < chTab[dbAtm].length; j++) {
            int n2 = chTab[dbAtm][j];
            if (n2 < atomCount && n2 != i) {
                if (molecule.getBond(bhTab[n2][dbAtm]).getType() == MolBond.DOUBLE)
                    return true;
            }
        }

        return false;
    }

    /**
     * Looks for exactly one carbon double bonded to i, returning false at a second one, and
     * collects that carbon's other nitrogens that have no multiple bond and no code yet; one such
     * nitrogen makes an AMIDINE and two make a GUANIDINE of i, the carbon and those nitrogens.
     * Example R-N=C(NH2)2: both amino nitrogens qualify, nCount is 2 and all four atoms share one
     * new group.
     */
    private boolean assignAmidine(int i) {
        int nCount = 0;
        int carboxyStart[] = new int[] { -1, -1 };
        int cCount = 0;
        int cAtm = 0;

        for (int ck = 0; ck < chTab[i].length; ck++) {
            int cn1 = chTab[i][ck];
            if (cn1 < atomCount && getAtomSymbol(cn1).equals("C")) {
                if (molecule.getBond(bhTab[i][cn1]).getType() == MolBond.DOUBLE) {
                    cAtm = cn1;
                    cCount++;

                    if (cCount > 1)
                        return false;
                    for (int ck2 = 0; ck2 < chTab[cn1].length; ck2++) {
                        int nt = chTab[cn1][ck2];

                        if (nt < atomCount && getAtomSymbol(nt).equals("N")) {    // =N-...
                            if (!hasDoubleBondNeighbor(nt) && nt != i &&
                                    carboxy[nt] == NO_GROUP) {
                                carboxyStart[nCount] = nt;
                                nCount++;
                            }
                        }
                    }

                }
            }
        }
        if (nCount == 1) {
            // amidine
            carboxy[i] = AMIDINE;
            carboxy[carboxyStart[0]] = AMIDINE;
            groupIndex[i] = gCount;
            groupIndex[carboxyStart[0]] = gCount;

            carboxy[cAtm] = AMIDINE;
            groupIndex[cAtm] = gCount;
            gCount++;

            return true;
        } else if (nCount == 2) {
            //guanidine
            carboxy[i] = GUANIDINE;
            carboxy[carboxyStart[0]] = GUANIDINE;
            carboxy[carboxyStart[1]] = GUANIDINE;
            groupIndex[i] = gCount;
            groupIndex[carboxyStart[0]] = gCount;
            groupIndex[carboxyStart[1]] = gCount;

            carboxy[cAtm] = GUANIDINE;
            groupIndex[cAtm] = gCount;
            gCount++;

            return true;
        }

        return false;
    }

    /**
     * Adds up bond orders around atom i, counting each hydrogen slot as 1, and accepts two or more
     * multiple bonds or a total above 4. Example R-P(=O)(OH)2: 1 + 2 + 1 + 1 = 5, so true;
     * R-S(=O)-OH totals 4 with one multiple bond, so false.
     */
    private boolean isHighlyPolarized(int i) {

        int cnt = 0;
        int cnt2 = 0;
        int val = 0;
        for (int jk = 0; jk < chTab[i].length; jk++) {
            int ne = chTab[i][jk];
            if (ne < atomCount) {
                int db = molecule.getBond(bhTab[i][ne]).getType();
                val += db;

                if (db > 1)
                    cnt++;
            } else
                val++; // implicit hydrogen
        }
        if (cnt >= 2)
            return true;
        if (val > 4)
            return true;
        return false;
    }

    private boolean hasAromaticNeighbor(int i) {
        for (int ch = 0; ch < chTab[i].length; ch++) {
            int an = chTab[i][ch];
            if (an < atomCount && isAromatic(an))
                return true;
        }
        return false;
    }

    /**
     * Counts one-connected O or S neighbours not charged -1, plus two-connected PROTONATED ones
     * joined by a double bond, and accepts exactly one. For a nitrogen carrying =O, -O(-) and a
     * carbon only =O counts and the result is true; with two neutral terminal oxygens the count is
     * 2 and it is false. A neighbour's chargeState is set only once the main loop has passed it,
     * so the protonated case depends on atom order.
     */
    private boolean hasOneChargedOxygen(int i) {
        int chargeCount = 0;

        for (int ch = 0; ch < chTab[i].length; ch++) {
            int an = chTab[i][ch];

            if (getAtomSymbol(an).equals("O") || getAtomSymbol(an).equals("S")) {
                if (chTab[an].length == 1 && getAtom(an).getCharge() != -1)
                    chargeCount++;
                else if (chTab[an].length == 2 &&
                        chargeState[an] == PROTONATED) {
                    // a protonated chalcogen counts only if double bonded
                    if (molecule.getBond(bhTab[i][an]).getType() == MolBond.DOUBLE)
                        chargeCount++;
                }
            } // if (getAtomSymbol(an).equals("O") || getAtomSymbol(an).equals("S"))
        }
        if (chargeCount == 1)
            return true;

        return false;
    }

    /**
     * Indices at or above atomCount are hydrogen slots and report H without touching the molecule,
     * which lets callers pass neighbour indices unchecked.
     */
    private String getAtomSymbol(int i) {
        if (i >= atomCount){
            return "H";
        }
        return molecule.getAtom(i).getSymbol();
    }

    /**
     * Reads only the first two neighbours, so callers pass two-connected atoms; a hydrogen on
     * either side gives ROH, otherwise ROR.
     */
    private int alcoholOrEther(int i) {
        int partner2 = chTab[i][0];
        int other = chTab[i][1];
        if (getAtomSymbol(partner2).equals("H") ||
                getAtomSymbol(other).equals("H")) {
            return ROH;
        }
        return ROR;
    }

    /**
     * Each atom still coded ROH after the main loop takes the KETO, CARBOXYL or RNO code of a
     * bonded atom, the last such neighbour in list order winning, while its group number and type
     * stay unchanged.
     */
    private void propagateGroupTypes() {
        int index;
        for (int k = 0; k < atomCount; k++) {
            if (carboxy[k] == ROH) {
                // it is an alcohol now
                for (int j = 0; j < chTab[k].length; j++) {
                    index = chTab[k][j];
                    if (index < atomCount)
                        if (carboxy[index] == KETO ||
                                carboxy[index] == CARBOXYL ||
                                carboxy[index] == RNO) {
                            // if it is part of the carboxylic group
                            carboxy[k] = carboxy[index];
                            // put into the regarding class
                        }
                }
            }
        }
    }

    // true if one of the two neighbours is aromatic
    private boolean touchesAromatic(int i) {
        // Checks only the first two neighbours; hydrogen slots are never aromatic.
        if (isAromatic(chTab[i][0]) || isAromatic(chTab[i][1]))
            return true;

        return false;
    }

    private boolean isAromatic(int index) {
        if (index >= atomCount)
            return false;
        return aromaticAtom[index];
    }

    private boolean hasTwoAromaticNeighbors(int i) {
        // Both of the first two neighbours must be aromatic; this separates Ar-O-Ar from an ether
        // with one aromatic side.
        if (isAromatic(chTab[i][0]) && isAromatic(chTab[i][1]))
            return true;

        return false;
    }

    /**
     * Returns {kind, atom}: kind 1 when index has exactly two neighbours below atomCount plus a
     * hydrogen slot, as the carbon of R-CHO; kind 2 when it has two such neighbours, no hydrogen
     * slot and neither is carbon, with the neighbour other than xPos among the first two as atom;
     * {-1, -1} otherwise.
     */
    private int[] classifyNeighbors(int index, int xPos) {
        int ct = 0, hydrogenFlag = 0, ct2 = 0;
        int[] result = new int[] { -1, -1 };

        for (int j = 0; j < chTab[index].length; j++) {
            int sp = chTab[index][j];
            if (sp < atomCount) {
                ct++;
                if (!getAtomSymbol(sp).equals("C")) {
                    ct2++;
                }
            } else
                hydrogenFlag = 1;
        }
        if (ct == 2) {
            // aldehyde
            if (hydrogenFlag == 1) {
                result[0] = 1;
                return result;
            }
            // isocyanate
            if (hydrogenFlag == 0 && ct2 == 2) {
                result[0] = 2;
                if (chTab[index][0] != xPos) {
                    result[1] = chTab[index][0];
                } else {
                    result[1] = chTab[index][1];
                }
                return result;
            }
        }

        return result;
    }

    /*
     * returns a nitrogen atom connected to input
     */
    private int findNitrogenNeighbor(int i) {
        // Checks only the first two neighbours and prefers the first; returns -1 when neither is a
        // nitrogen, and hydrogen slots never match.
        String first = "", second = "";
        if (chTab[i][0] < atomCount) {
            first = getAtomSymbol(chTab[i][0]);
        }
        if (chTab[i][1] < atomCount) {
            second = getAtomSymbol(chTab[i][1]);
        }
        if (first.equals("N")) {
            return chTab[i][0];
        } else if (second.equals("N")) {
            return chTab[i][1];
        } else {
            return -1;
        }
    }

    /*
     * returns
     *      [0] group property of the first atom already having one
     *      [1] group type of that atom
     *      [2] group index of that atom
     * input:
     *      i the atom being processed
     *      neighborIndices the nitrogen neighbors of the partner
     *      partner the atom bonded to atom i
     */
    private int[] findGroupInfo(int i, int[] neighborIndices, int partner) {
        // Checks i, the first two collected nitrogens and the partner in that order and reports
        // the property, type and group number of the first one whose groupProperty is set; all
        // three entries stay NO_GROUP when none is. Atoms grouped without a property, such as RNO
        // or carbamate members, are not found here, so the calling branches treat them as
        // unlabelled.
        int[] result = new int[] { NO_GROUP, NO_GROUP, NO_GROUP };

        if (groupProperty[i] != NO_GROUP) {
            result[0] = groupProperty[i];
            result[1] = groupType[i];
            result[2] = groupIndex[i];
            return result;
        }
        if (neighborIndices[0] != -1 && groupProperty[neighborIndices[0]] != NO_GROUP) {
            result[0] = groupProperty[neighborIndices[0]];
            result[1] = groupType[neighborIndices[0]];
            result[2] = groupIndex[neighborIndices[0]];
            return result;
        }
        if (neighborIndices[1] != -1 && groupProperty[neighborIndices[1]] != NO_GROUP) {
            result[0] = groupProperty[neighborIndices[1]];
            result[1] = groupType[neighborIndices[1]];
            result[2] = groupIndex[neighborIndices[1]];
            return result;
        }
        if (groupProperty[partner] != NO_GROUP) {
            result[0] = groupProperty[partner];
            result[1] = groupType[partner];
            result[2] = groupIndex[partner];
            return result;
        }
        return result;
    }

    /**
     *
     * @return groupIndex
     *         groupIndex indicates the atom belongs to which group and -1 if it doesn't belong to any.
     */
    public int[] getGroupIndex() {
        // Returns the live array, not a copy, and null before the first setGroups call; a rerun
        // replaces it rather than clearing it.
        return groupIndex;
    }

    /**
     *
     * @return groupType
     */
    public int[] getGroupType() {
        return groupType;
    }

    /**
     *
     * @return groupProperty
     */
    public int[] getGroupProperty() {
        return groupProperty;
    }

    /**
     *
     * @return the group code of each atom
     */
    public int[] getGroups() {
        // carboxy holds the group code of each atom, such as KETO, CARBOXYL or ROR, with NO_GROUP
        // for unlabelled atoms.
        return carboxy;
    }

    public int[] getChargeState() {
        // Per atom PROTONATED, DEPROTONATED or 0, as recorded by isPolarAtom during setGroups.
        return chargeState;
    }

    public boolean getNitroFlag() {
        return nitroFlag;
    }

    public boolean getEsterFlag() {
        return esterFlag;
    }

    public boolean getEtherFlag() {
        // Raised only by a two-connected ether oxygen in the fallback branch of setGroups, not by
        // ester or carbamate ether oxygens.
        return etherFlag;
    }

    public boolean getKetoFlag() {
        return ketoFlag;
    }

    public boolean getCyanoFlag() {
        return cyanoFlag;
    }

}
