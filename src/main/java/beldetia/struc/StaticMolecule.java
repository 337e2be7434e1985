package beldetia.struc;

import beldetia.util.BondClassifier;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class provides a static molecule implementation to optimize
 * molecule comparison. It accepts a template molecule and creates
 * a static matrix representation of it.
 * Atom types are stored in an array and bonds are stored in a triangular
 * matrix of bond types. The molecule may also contain pseudoatoms,
 * which are ignored during this process, however atom
 * lists, as well as RGroup and SGroup atom types are identified and
 * retrieved by the corresponding keys.
 *
 * todo - exclude unconvertable atoms INCLUDING their atom !!! maps!!
 * todo - optional aromaticity check
 */
public class StaticMolecule implements ReadableMolecule, Serializable
{
    public static final int MAX_ATOM_COUNT = 255;

    public static final byte BOND_SINGLE = 1;
    public static final byte BOND_DOUBLE = 2;
    public static final byte BOND_TRIPLE = 3;
    public static final byte BOND_NORMALIZED = 4;
    public static final byte BOND_UNKNOWN = 5;
    public static final byte BOND_RING = 32;
    
    public static final String[] QUERY_PROPERTY_NAME = {"v", "H"};
    
    private boolean perceiveRingBonds = false;
    
    private String name;
    
    private short[] bondOrders;
    
    private short[][] neighbors;  
    
    /** the count of bonds, which are not connected to pseudo atoms
     */
    private int bondCount;
    private short[] atomTypes;
    private int[] extendedAtomTypes;
    private byte[][] atomLists;
    private byte[] hybridizationStates;
    private byte[] implicitHCounts;
    private byte[] explicitHCounts;
    /** contains the valences of the atoms */    
    private byte[] valences;
    /**
     * contains values computed from query properties
     */
    private byte[][] queryProperties;
    private byte[] radicals;
    
    private byte[] charges;
    private short[] massNumbers;
    
    /** atom maps are stored as shorts since they may exceed the byte range
     */
    private short[] atomMaps;
        
    /** R-group ids, -1 for atoms which are not R-groups */
    private short[] rGroupIds;
    private String[] sGroupIds;
    
    private int bondIterAtom;
    private int bondIterNeighbor;
    private int currentBondIndex;
    
    private static ThreadLocal classifierHolder = new ThreadLocal()
                                                  {
                                                      protected synchronized Object initialValue()
                                                      {
                                                          return new BondClassifier();
                                                      }
                                                  };
    
    private static BondClassifier getBondClassifier()
    {
	return (BondClassifier) classifierHolder.get();
    }
    
    public StaticMolecule()
    {  
    }
    
    public StaticMolecule(int atomCount)
    {
        allocate(atomCount);
    }
    
    public StaticMolecule(Molecule mol)
    {
        name = mol.getName();
        int pseudoCount = countPseudoAtoms(mol);
        allocate(mol.getAtomCount() - pseudoCount);
        readMolecule(mol);
    }
    
    public StaticMolecule(Molecule mol, boolean perceiveRingBonds)
    {
        name = mol.getName();
        int pseudoCount = countPseudoAtoms(mol);
        allocate(mol.getAtomCount() - pseudoCount);
        this.perceiveRingBonds = perceiveRingBonds;
        readMolecule(mol);
    }
    
    public void addAtom(int idx, byte atomType)
    {
        atomTypes[idx] = atomType;
    }
    
    public void addBond(int idx1, int idx2, byte bondType)
    {
        bondOrders[bondIndex(idx1, idx2)] = bondType;
        addNeighbor(idx1, idx2);
        addNeighbor(idx2, idx1);
        ++bondCount;
    }

    public void addBond(int idx1, int idx2, int bondType)
    {
        bondOrders[bondIndex(idx1, idx2)] = (byte) bondType;
        addNeighbor(idx1, idx2);
        addNeighbor(idx2, idx1);
        ++bondCount;
    }
    
    private void addNeighbor(int idx1, int idx2)
    {
        if(neighbors[idx1] == null)
        {
            neighbors[idx1] = new short[1];
            neighbors[idx1][0] = (short) idx2;
            return;
        }
        short[] old = neighbors[idx1];
        neighbors[idx1] = new short[old.length+1];
        for(int i=0; i<old.length; i++)
        {
            neighbors[idx1][i] = old[i];
        }
        neighbors[idx1][old.length] = (short) idx2;
    }

    public Molecule toMolecule()
    {
        Molecule mol = new Molecule(null, neighbors.length, bondCount);
        MolAtom[] atoms = new MolAtom[neighbors.length];
        for(int i=0; i<neighbors.length; i++) {
            atoms[i] = new MolAtom(getAtomType(i));
            if(atomMaps != null && atomMaps[i] > 0) {
                atoms[i].setAtomMap(atomMaps[i]);
            }
            mol.add(atoms[i]);
        }
        for(int i=0; i<neighbors.length; i++)
        {
            for(int j=0; j<i; j++)
            {
                if(getBondOrder(i, j) != 0)
                {
                    mol.add(new MolBond(atoms[i], atoms[j],
                                        getBondOrder(i,j)));
                }
            }
        }
        return mol;
    }

    public Molecule toMolecule(int[] attachmentPoints)
    {
	if(attachmentPoints == null) {
	    return this.toMolecule();
	}
        Molecule mol = new Molecule(null, neighbors.length + attachmentPoints.length, bondCount);
        MolAtom[] atoms = new MolAtom[neighbors.length + attachmentPoints.length];
        for(int i=0; i<neighbors.length; i++) {
            mol.add(atoms[i] = new MolAtom(getAtomType(i)));
        }
        for(int i=0; i<neighbors.length; i++) {
            for(int j=0; j<i; j++) {
                if(getBondOrder(i, j) != 0) {
                    mol.add(new MolBond(atoms[i], atoms[j],
                                        getBondOrder(i,j)));
                }
            }
        }
	for(int i=0; i<attachmentPoints.length; i++) {
	    MolAtom rg = new MolAtom(MolAtom.RGROUP);
	    rg.setRgroup(i+1);
	    mol.add(rg);
	    mol.add(new MolBond(atoms[attachmentPoints[i]], rg, MolBond.SINGLE));
	}
        return mol;
    }

    public Molecule toColoredMolecule(int[] hits)
    {
        Molecule mol = new Molecule(null, neighbors.length, bondCount);
        MolAtom[] atoms = new MolAtom[neighbors.length];
        for(int i=0; i<neighbors.length; i++) {
            mol.add(atoms[i] = new MolAtom(getAtomType(i)));
        }
        for(int i=0; i<neighbors.length; i++)
        {
            for(int j=0; j<i; j++)
            {
                if(getBondOrder(i, j) != 0)
                {
                    MolBond b;
                    mol.add(b = new MolBond(atoms[i], atoms[j],
                                        getBondOrder(i,j)));
                    if(isBondInList(i, j, hits))
                    {
                        b.setSetSeq(2);
                        b.getAtom1().setSetSeq(2);
                        b.getAtom2().setSetSeq(2);
                    }
                }
            }
        }
        return mol;
    }

    private boolean isBondInList(int a1, int a2, int[] hits)
    {
        for(int i=0; i<hits.length; i++)
        {
            int i1 = getAtom1(hits[i]);
            int i2 = getAtom2(hits[i]);
            if((i1 == a1 && i2 == a2) || (i1 == a2 && i2 == a1)) return true;
        }
        return false;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public void setAtomType(int atomIdx, byte atomType)
    {
        atomTypes[atomIdx] = atomType;
    }
    
    public void setAtomMap(int atomIdx, short atomMap)
    {
        atomMaps = setShortValue(atomMaps, atomIdx, atomMap);
    }
    
    public void setPerceiveRingBonds(boolean perceiveRingBonds)
    {
        this.perceiveRingBonds = perceiveRingBonds;
    }
    
    
    public void generateExtendedAtomType(boolean includingImplicitH)
    {
        extendedAtomTypes = new int[atomTypes.length];
        for(int i=0; i<extendedAtomTypes.length; i++)
        {
            extendedAtomTypes[i] = computeExtendedAtomType(i, includingImplicitH);
        }
    }
    
    private int computeExtendedAtomType(int index, boolean includingImplicitH)
    {
        int c = 0;
        int n = 0;
        int o = 0;
        int h = 0;
        int s = 0;
        short[] ns = neighbors[index];
        for(int i=0; ns != null && i<ns.length; i++)
        {
            switch(atomTypes[ns[i]])
            {
            case 6:
                ++c;
                break;
            case 7:
                ++n;
                break;
            case 8:
                ++o;
                break;
            case 1:
                if(includingImplicitH) ++h;
                break;
            default:
                ++s;
            }
        }
        int k = (atomTypes[index] << 8) + c; 
        k <<= 2;
        k += n;
        k <<= 2;
        k += o;
        k <<= 2;
        k += h;
        k <<= 2;
        k += s;
        return k;
    }
    
    public void clearAtomMap(int atomIdx)
    {
        if(atomMaps == null) return;
        atomMaps[atomIdx] = 0;
    }

    public int getAtomMap(int idx)
    {
        if(atomMaps == null) return 0;
        return atomMaps[idx];
    }

    public void clear()
    {
        name = null;
        bondCount = 0;
        bondOrders = null;
        neighbors = null;
        atomTypes = null;
        hybridizationStates = null;
    }
    
    public String getName()
    {
        return name;
    }
    
    public int getAtomCount()
    {
        return neighbors.length;
    }
    
    public int getBondCount()
    {
        return bondCount;
    }
    
    public int getMaxBondIndex()
    {
        return (neighbors.length << 8) + neighbors.length;
    }
    
    /**
     * Bond ids hold the first atom index in the upper bits and the
     * position in its neighbor list in the lowest 8 bits.
     */
    public int getFirstBondIndex()
    {
        bondIterAtom = 0;
        bondIterNeighbor = -1;
        currentBondIndex = advanceBondIterator()
                           ? (bondIterAtom << 8) + bondIterNeighbor
                           : -1;
        return currentBondIndex;
    }
    
    public int getNextBondIndex()
    {
        currentBondIndex = advanceBondIterator()
                           ? (bondIterAtom << 8) + bondIterNeighbor
                           : -1;            
        return currentBondIndex;
    }
    
    private boolean advanceBondIterator()
    {
        while(bondIterAtom < neighbors.length)
        {
            ++bondIterNeighbor;
            if(neighbors[bondIterAtom] == null || bondIterNeighbor == neighbors[bondIterAtom].length)
            {
                ++bondIterAtom;
                bondIterNeighbor = -1;
                continue;
            }
            // each bond is visited once, from its lower indexed atom
            if(bondIterAtom < neighbors[bondIterAtom][bondIterNeighbor])
            {
                 return true;
            }
        }
        return false;
    }
    
    public int getNeighborCount(int atomIdx)
    {
        if(neighbors[atomIdx] == null) return 0;
        return neighbors[atomIdx].length;
    }
    
    public int getNeighbor(int atomIdx, int nbrIdx)
    {
        return neighbors[atomIdx][nbrIdx];
    }
    
    public boolean areNeighbors(int atomIdx1, int atomIdx2)
    {
        return bondOrders[bondIndex(atomIdx1, atomIdx2)] != 0;
    }
    
    public boolean areConnected(int bondId1, int bondId2)
    {
        int a11 = bondId1 >> 8;
        int a12 = getAtom2(bondId1);
        int a21 = bondId2 >> 8;
        int a22 = getAtom2(bondId2);
        return a11 == a21 || a12 == a21 || a11 == a22 || a12 == a22;
    }
    
    public int getAtom1(int bondId)
    {
        return bondId >> 8;
    }
    
    public int getAtom1()
    {
        return bondIterAtom;
    }
    
    public int getAtom2(int bondId)
    {
        return neighbors[bondId >> 8][bondId & 255];
    }
    
    public int getAtom2()
    {
        return neighbors[bondIterAtom][bondIterNeighbor];
    }
    
    public int getAtomType(int atomIdx)
    {
        return atomTypes[atomIdx];
    }
    
    public int getExtendedAtomType(int atomIdx)
    {
        return extendedAtomTypes[atomIdx];
    }
    
    public boolean matchingExtendedAtomType(int atomIdx, int queryType)
    {
        return extendedAtomTypes[atomIdx] == queryType;
    }
    
    public int getBondType(int bondId)
    {
        return getBondOrder(bondId >> 8, getAtom2(bondId));
    }
    
    public int getBondType()
    {
        return getBondOrder(bondIterAtom, getAtom2());
    }
    
    /**
     * @param atomIdx the index of the atom to be processed
     * @param atomNo a valid (0-255) atom number
     * @return true, if the atom contains the parameter atom number
     *         in its atom list
     */
    public boolean inAtomList(int atomIdx, int atomNo)
    {
        byte[] list = atomLists[atomIdx];
        for(int i=0; i<list.length; i++)
        {
            if(list[i] == atomNo) return true;
        }
        return false;
    }
    
    /**
     * @param atomIdx the index of the atom to be processed
     * @return the number of implicit H atoms
     */
    public int getImplicitHCount(int atomIdx)
    {
        return implicitHCounts[atomIdx];
    }

    public int getImplicitHCount()
    {
	int count = 0;
	for(int i=0; i<implicitHCounts.length; i++)
	    count += implicitHCounts[i];
        return count;
    }
    
    /**
     * @param atomIdx the index of the atom to be processed
     * @return the number of explicit H atoms
     */
    public int getExplicitHCount(int atomIdx)
    {
        return explicitHCounts[atomIdx];
    }

    public int getHCount(int atomIdx)
    {
	return explicitHCounts[atomIdx] + implicitHCounts[atomIdx];
    }
    
    public int getValence(int atomIdx)
    {
        return valences[atomIdx];
    }

    /**
     * @param atomIdx the index of the atom to be processed
     * @return the hybridization state of the atom
     */
    public int getHybridizationState(int atomIdx)
    {
        return hybridizationStates[atomIdx];
    }
    
    /**
     * @param atomIdx the index of the atom to be processed
     * @return the charge of the atom
     */
    public int getCharge(int atomIdx)
    {
        if(charges == null) return 0;
        return charges[atomIdx];
    }
    
    /**
     * @param atomIdx the index of the atom to be processed
     * @return the mass number (i.e. isotop number) of the atom
     */
    public int getMassno(int atomIdx)
    {
        if(massNumbers == null) return 0;
        return massNumbers[atomIdx];
    }
    
    /**
     * @param atomIdx the index of the atom to be processed
     * @return the radical state of the atom
     */
    public int getRadical(int atomIdx)
    {
        if(radicals == null) return 0;
        return radicals[atomIdx];
    }
    
    /**
     * @param atom1Idx the index of the first atom
     * @param atom2Idx the index of the second atom
     * @return 0 if there is no bond between atom1 and atom2, otherwise
     *          the bond type without the ring bond flag
     */
    public int getBondOrder(int atom1Idx, int atom2Idx)
    {
        if(atom1Idx == atom2Idx) return 0;
        return bondOrders[bondIndex(atom1Idx, atom2Idx)] & 0x1F;
    }
    
    /**
     * @param atom1Idx the index of the first atom
     * @param atom2Idx the index of the second atom
     * @return true if the bond between atom1 and atom2 is in a ring
     */
    public boolean isRingBond(int atom1Idx, int atom2Idx)
    {
        return (bondOrders[bondIndex(atom1Idx, atom2Idx)] & BOND_RING) != 0;
    }
        
    /**
     * @param queryPropertyName - Valid key for any of the
     *        queryPropertyNames collection enumerated above
     * @param idx validIndex into the arrya corresponding to
     *        the particular queryPropertyName
     */
    public int getQueryProperty(String queryPropertyName, int idx)
    {
        return queryProperties[queryPropertyIndex(queryPropertyName)][idx];
    }
    
    public int getMap(int idx)
    {
        return 0;
    }
    
    /**
     * @param atomIdx the index of the atom to be processed
     * @return -1 if the atom is not an RGroup, otherwise the id
     */
    public int getRGroupId(int atomIdx)
    {
        if(rGroupIds == null) return -1;
        return rGroupIds[atomIdx];
    }
    
    /**
     * @param atomIdx the index of the atom to be processed
     * @return null if the atom is not an SGroup, otherwise the id
     */
    public String getSGroupId(int atomIdx)
    {
        if(sGroupIds == null) return null;
        return sGroupIds[atomIdx];
    }
    
    private int queryPropertyIndex(String qpName)
    {
        for(int i=0; i<QUERY_PROPERTY_NAME.length; i++)
        {
            if(QUERY_PROPERTY_NAME[i].equals(qpName)) return i;
        }
        return -1;
    }
    
    private void readMolecule(Molecule mol)
    {
        mol.calcHybridization();
        if(perceiveRingBonds) getBondClassifier().classify(mol);
        int stIdx = 0;
        // indices of the atoms without the pseudo atoms before them
        int[] stIndices = new int[mol.getAtomCount()];
        for(int i=0, k=0; i<stIndices.length; i++)
        {
            stIndices[i] = mol.getAtom(i).getAtno() == 118 ? -1 : k++;
        }
        MolAtom atom;
        for(int i=0; i<mol.getAtomCount(); i++)
        {
            atom = mol.getAtom(i);
            // pseudo atoms are skipped
            if(atom.getAtno() == 118)
            {
                continue;
            }
            atomTypes[stIdx] = (short) atom.getAtno();
            if(atomTypes[stIdx] == MolAtom.LIST ||
               atomTypes[stIdx] == MolAtom.NOTLIST)
            {
                atomLists[stIdx] = new byte[atom.getList().length];
                for(int j=0; j<atom.getList().length; j++)
                {
                    atomLists[stIdx][j] = (byte) atom.getList()[j];
                }
            }
            if(atomTypes[stIdx] == MolAtom.RGROUP ||
               atomTypes[stIdx] == MolAtom.SGROUP)
            {
                readSpecialAtom(mol, i, stIdx);
            }
            if(atom.getAtomMap() > 0)
            {
                atomMaps = setShortValue(atomMaps, stIdx, atom.getAtomMap());
            }
            hybridizationStates[stIdx] = (byte) atom.getHybridizationState();
            implicitHCounts[stIdx] = (byte) atom.getImplicitHcount();
            explicitHCounts[stIdx] = (byte) atom.getExplicitHcount();
            massNumbers= setShortValue(massNumbers, stIdx, atom.getMassno());
            charges = setByteValue(charges, stIdx, atom.getCharge());
            radicals = setByteValue(radicals, stIdx, atom.getRadical());
            valences = setByteValue(valences, stIdx,  atom.getValence());
            
            
            queryProperties[queryPropertyIndex("H")][stIdx] = (byte) atom.getQPropAsInt("H");
            queryProperties[queryPropertyIndex("v")][stIdx] = (byte) atom.getValenceProp();
            
            neighbors[stIdx] = new short[atom.getBondCount()];
            int counter = 0;
            for(int j=0; j<atom.getBondCount(); j++)
            {
                MolBond bond = atom.getBond(j);
                MolAtom otherAtom = getOtherAtom(bond, atom);
                if(otherAtom.getAtno() == 118) continue;

                int other = mol.indexOf(otherAtom);
                neighbors[stIdx][counter] = (short) stIndices[other];
                if(stIdx > neighbors[stIdx][counter])
                {
                    bondOrders[bondIndex(stIdx, neighbors[stIdx][counter])] =
                        (short) (bondTypeCode(bond) |
                                (perceiveRingBonds && getBondClassifier().isRingBond(i, other)
                                 ? StaticMolecule.BOND_RING : 0));
                }
                ++counter;
            }
            neighbors[stIdx] = Arrays.copyOf(neighbors[stIdx], counter);
            bondCount += counter;
            ++stIdx;
        }
        // every bond was counted from both of its atoms
        bondCount /= 2;
    }
    
    private byte[] setByteValue(byte[] old, int idx, int val)
    {
        if(val == 0) return old;
        if(old == null) old = new byte[neighbors.length];
        old[idx] = (byte) val;
        return old;
    }

    private short[] setShortValue(short[] old, int idx, int val)
    {
        if(val == 0) return old;
        if(old == null) old = new short[neighbors.length];
        old[idx] = (short) val;
        return old;
    }
    
    private void readSpecialAtom(Molecule mol, int molIdx, int atomIdx)
    {
        MolAtom atom = mol.getAtom(molIdx);
        int atno = atom.getAtno();
        if(atno == MolAtom.RGROUP)
        {
            if(rGroupIds == null)
            {
                rGroupIds = new short[mol.getAtomCount()];
                Arrays.fill(rGroupIds, (short) -1);
            }
            rGroupIds[atomIdx] = (short) atom.getRgroup();
        }
        else if(atno == MolAtom.SGROUP)
        {   
            if(sGroupIds == null)
            {
                sGroupIds = new String[mol.getAtomCount()];
            }
            sGroupIds[atomIdx] = atom.getSymbol();
        }
    }
    
    private MolAtom getOtherAtom(MolBond b, MolAtom oneAtom)
    {
        MolAtom a1 = b.getAtom1();
        if(a1.equals(oneAtom)) return b.getAtom2();
        return a1;
    }
    
    private int bondIndex(int idx1, int idx2)
    {
        return idx1 > idx2
               ? idx1*(idx1-1)/2 + idx2                   // col-row pair
               : idx2*(idx2-1)/2 + idx1;                  // row-col pair
    }
    
    private byte bondTypeCode(MolBond bond)
    {
        byte t = (byte) bond.getType();
        return t >= BOND_SINGLE && t <= BOND_NORMALIZED
               ? t
               : BOND_UNKNOWN;
    }
    
    private int countPseudoAtoms(Molecule mol)
    {
        int count = 0;
        for(int i=0; i<mol.getAtomCount(); i++)
        {
            count += mol.getAtom(i).getAtno() == 118 ? 1 : 0;
        }
        return count;
    }
    
    private void allocate(int atomCount)
    {
        bondOrders = new short[(atomCount*(atomCount-1))/2];
        neighbors = new short[atomCount][];
        atomTypes = new short[atomCount];
        atomLists = new byte[atomCount][];
        implicitHCounts = new byte[atomCount];
        explicitHCounts = new byte[atomCount];
        hybridizationStates = new byte[atomCount];
        valences = new byte[atomCount];
        queryProperties = new byte[QUERY_PROPERTY_NAME.length][atomCount];
    }
    
    private String describeBond(int bondIndex)
    {
        int a1 = bondIndex >> 8;
        return new StringBuffer().append("(").append(a1).append(" - ")
                          .append(neighbors[a1][bondIndex&255]).append(")")
                          .toString();
    }
    
    public MPropertyContainer properties() {
        return null;
    }

    public void dump(){
        System.out.println("name = " + name);
        int l = neighbors.length;
        for(int i=0; i<l; ++i){
            for(int j=0; j<l; ++j){
                if(i == j)
                    System.out.print("0 ");
                else
                    System.out.print(bondOrders[bondIndex(i, j)] + " ");
            }
            System.out.println();
        }
        System.out.println();
        System.out.println("bondCount = " + bondCount);
        for(int i=0; i<l; ++i){
            for(int j=0; j<getNeighborCount(i); ++j)
                System.out.print(neighbors[i][j] + ", ");
            System.out.println();
        }
        System.out.println();
        for(int i=0; i<l; ++i)
            System.out.print(atomTypes[i] + ", ");
    }

}
