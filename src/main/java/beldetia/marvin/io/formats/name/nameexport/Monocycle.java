/*
 * Names a part made of a single ring and chooses numberings for it. buildRingName turns the
 * heteroatoms, ring size and bond class into a stem: a retained name when a single N, O, S, Se or
 * Te allows one, otherwise prefixes plus a ring suffix, or cyclo with an alkane stem, or an
 * annulene name. appendName adds heteroatom locants or the full heteroatom name. The numbering
 * methods expand a single un-numbered skeleton into candidate pairs of skeleton and forward or
 * reverse numbering. Each pair starts at an atom chosen by modifier locants, heteroatom seniority
 * or the given indices.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <code>Monocycle</code> is a cyclic <code>Part</code> with only one ring.
 *
 */
public
class Monocycle extends SimplePart
{
    Monocycle(Molecule molecule, int[] ring)
    {
        super(molecule, ring);
    }

    /**
     * A single candidate whose skeleton and numbering are both unset.
     */
    int[][][] getLocants()
    {
        return new int[][][] {
            { null, null }
        };
    }

    /**
     * Decides whether the heteroatoms need to be named with prefixes.
     */
    boolean needsHeteroName(HeteroAnalyser.HeteroAtom[] heteroAtoms)
    {
        int natoms = heteroAtoms.length;
        int order = originalMolecule.getAtomCount();
        // Prefixes are needed only with at least two heteroatoms. They are not needed when every
        // ring atom is a heteroatom and the first and last share an element, or when two
        // heteroatoms sit in a three-membered ring. Example: 2 heteroatoms in 6 atoms gives true,
        // and 2 in 3 atoms gives false.
        return natoms > 1
                && (natoms != order || heteroAtoms[0].atno != heteroAtoms[natoms - 1].atno)
                && (natoms != 2 || order != 3);
    }

    void appendName(int[] locantSequence, int[] numbering, boolean needsLocants,
                    boolean sorted, boolean useFundamentalName, StringBuffer sb)
    {
        HeteroAnalyser hetero = new HeteroAnalyser(this);
        HeteroAnalyser.HeteroAtom[] heteroAtoms = HeteroAnalyser.collectSortedHeteroAtoms(originalMolecule, numbering, indices, sorted);
        // A ring without heteroatoms adds nothing.
        if (heteroAtoms.length == 0) {
            return;
        }
        // When a fundamental name is requested for a ring that fails the simple-ring test, the
        // full heteroatom name replaces the locants.
        if (useFundamentalName && !isTrivialRing()) {
            sb.append(hetero.buildHeteroName(locantSequence, numbering));
            return;
        }
        // Otherwise locants are written only if some heteroatom has excess valence or
        // needsHeteroName asks for prefixes.
        if (!hetero.anyExcessValence(heteroAtoms)
                && !needsHeteroName(heteroAtoms)) {
            return;
        }

        hetero.appendLocants(heteroAtoms, needsLocants, sb);
    }

    String buildName(int[] arrangement, int[] bestNumbering, boolean useFundamentalName, boolean radicalCompositeName)
    {
        return nameRingWithFlag(arrangement, bestNumbering, useFundamentalName, radicalCompositeName, false);
    }

    /**
     * The flag allows the annulene name for carbocycles.
     */
    String nameRingWithFlag(int[] arrangement, int[] bestNumbering, boolean useFundamentalName, boolean radicalCompositeName, boolean allowAnnulene)
    {
        String stem;
        // In a composite radical name, only the cyclo stem is returned.
        if (radicalCompositeName) {
            stem = "cyclo";
        } else {
            int order = originalMolecule.getAtomCount();
            stem = buildRingName(originalMolecule, bestNumbering, useFundamentalName, false, allowAnnulene, order);
        }
        return stem;
    }

    /**
     * Builds a monocyclic name from the ring atoms of the molecule.
     * @param fundamentalName allows the names of saturated heteromonocycles
     * @param allowOptimization prefixes the heteroatoms of carbocyclic names and allows the "ine" ending
     * @param allowAnnulene allows the annulene name for carbocycles
     * @param order number of atoms in the ring
     */
    static String buildRingName(Molecule molecule, int[] numbering, boolean fundamentalName, boolean allowOptimization, boolean allowAnnulene, int order)
    {
        StringBuffer result = new StringBuffer();
        HeteroAnalyser.HeteroAtom[] heteroAtoms = HeteroAnalyser.collectHeteroAtoms(molecule, numbering, null);
        boolean hetero = (heteroAtoms != null && heteroAtoms.length > 0);
        int bondClass = SaturationAnalyser.getBondClass(molecule);
        // Heteroatom-based names apply only to rings of at most 10 atoms whose heteroatoms are all
        // supported and whose bond class is not 3. Every other ring goes to the cyclo or annulene
        // branch below.
        if (hetero && order <= 10 && HeteroAnalyser.allHeteroSupported(molecule) && bondClass != 3) {
            // The saturated form is used only when a fundamental name is requested and the bond
            // class is 1.
            boolean minimize = fundamentalName && bondClass == 1;
            HeteroAnalyser.appendMultipliedAtoms(heteroAtoms, true, result);
            if (minimize) {
                // A five- or six-membered ring with a single N returns a retained name outright,
                // discarding the prefixes already written to result.
                if (heteroAtoms.length == 1) {
                    int atno = heteroAtoms[0].atno;
                    switch (order) {
                        case 5:
                            switch (atno) {
                                case Chem.N: return "pyrrolidine";
                            }
                            break;
                        case 6:
                            switch (atno) {
                                case Chem.N: return "piperidine";
                            }
                            break;
                    }
                }
                // Remaining saturated cases add the saturated ring suffix for this size and these
                // heteroatoms after the multiplied prefixes.
                Util.appendWithElision(Chem.saturatedHeteroRingSuffix(order, heteroAtoms), result);
            }
            else {
                if (heteroAtoms.length == 1) {
                    int atno = heteroAtoms[0].atno;
                    switch (order) {
                        case 5:
                            switch (atno) {
                                case Chem.N: return "pyrrole";
                                case Chem.O: return "furan";
                                case Chem.S: return "thiophene";
                                case Chem.Se: return "selenophene";
                                case Chem.Te: return "tellurophene";
                            }
                            break;
                        case 6:
                            switch (atno) {
                                case Chem.N: return "pyridine";
                                case Chem.O: return "pyran";
                                case Chem.S:
                                case Chem.Se:
                                case Chem.Te:
                                    // For a six-membered ring with a single S, Se or Te, opyran is
                                    // appended after the element prefix already in result.
                                    Util.appendWithElision("opyran", result);
                                    return result.toString();
                            }
                            break;
                    }
                }

                Util.appendWithElision(Chem.heteroRingSuffix(order, heteroAtoms), result);
            }
            return result.toString();
        }
        // Outside the heteroatom branch, heteroatom prefixes are written only when optimization is
        // allowed.
        if (allowOptimization && heteroAtoms != null) {
            HeteroAnalyser.appendMultipliedAtoms(heteroAtoms, true, result);
        }
        // The annulene form needs a carbocycle, for example order 8 gives [8]annulene. Otherwise
        // the name is cyclo plus the alkane stem, ending in ine for bond class 2 under
        // optimization and ane in all other cases.
        if (allowAnnulene && !hetero) {
            result.append('[').append(order).append("]annulene");
        } else {
            String root = Chem.alkaneStemWithSuffix(order, (allowOptimization && bondClass == 2) ? "ine" : "ane");
            result.append("cyclo").append(root);
        }
        return result.toString();
    }

    /**
     * A trivially named ring containing atoms other than carbon.
     */
    boolean isSimpleHeteroRing()
    {
        return isTrivialRing() && HeteroAnalyser.hasNonCarbon(originalMolecule);
    }

    boolean isTrivialRing()
    {
        // The ring size is the length of the first SSSR ring. The other two conditions match the
        // heteroatom test in buildRingName.
        int order = originalMolecule.getSSSR()[0].length;
        return order <= 10 && HeteroAnalyser.allHeteroSupported(originalMolecule) && SaturationAnalyser.getBondClass(originalMolecule) != 3;
    }

    /**
     * Determines whether locants are used or can be omitted.
     */
    boolean needsLocants()
    {
        if (isSimpleHeteroRing()) {
            return true;
        }
        // With non-carbon atoms present, any counted modifier requires locants.
        int amount = modifiers.getTotalCount();
        if (HeteroAnalyser.hasNonCarbon(originalMolecule)) {
            return amount != 0;
        }
        // double bonds count too (cyclohexa-1,3-diene, cyclohex-2-en-1-ol), and so does the yl of an
        // unsaturated ring (cyclohex-1-en-1-yl); only a lone one (cyclohexene, cyclohexyl) needs none
        int unsaturation = modifiers.getUnsaturationCount();
        String function = modifiers.getSuffixName();
        // Example with no other counted modifiers: an unsaturation count of 1 and a yl suffix give
        // 1 + 1 = 2, so locants are needed, while an unsaturation of 1 alone gives 1.
        if (unsaturation > 0 && function != null && function.startsWith("yl")) amount++;
        return amount + unsaturation > 1;
    }

    int[][][] applyLocantsWithVector(int[][][] data, IntVector atomIndices, boolean allowReverseNumbering)
    {
        // Input with more than one candidate or with a numbering already set is returned as it is;
        // only a single un-numbered skeleton is expanded.
        if (data.length > 1 || data[0][1] != null) {
            return data;
        }
        int[] skeleton = data[0][0];
        int n = originalMolecule.getAtomCount();
        int[] reverseNumbering;
        int[] forwardNumbering;
        // With reverse numbering allowed, exactly one start atom must be given, and it yields a
        // reverse and a forward candidate.
        if (allowReverseNumbering) {
            if (atomIndices.size() != 1) {
                throw new Error("Not handled yet");
            }
            int atomIndex = atomIndices.get(0);
            reverseNumbering = Util.reverseNumbering(atomIndex, n);
            forwardNumbering = Util.forwardNumbering(atomIndex, n);
            return new int[][][] {
                {skeleton, reverseNumbering},
                {skeleton, forwardNumbering},
            };
        }

        ArrayList data2 = new ArrayList();
        // Seniority among non-carbon atoms picks the start atoms first. The given atom indices are
        // used only when the ring is all carbon, and if neither yields anything the input comes
        // back unchanged.
        addSeniorityAlternatives(skeleton, data2);
        if (data2.size() == 0 && atomIndices != null) {
            for (int i = 0; i < atomIndices.size(); i++) {
                int atomIndex = atomIndices.get(i);
                reverseNumbering = Util.reverseNumbering(atomIndex, n);
                forwardNumbering = Util.forwardNumbering(atomIndex, n);
                data2.add(new int[][] {
                        skeleton, reverseNumbering});
                data2.add(new int[][] {
                    skeleton, forwardNumbering});
            }
        }
        if (data2.size() == 0) {
            return data;
        }
        else {
            return Util.listToIntArrayArrays(data2);
        }
    }

    int[][][] applyModifiers(int[][][] data, Modifiers modifiers)
    {
        if (data.length > 1 || data[0][1] != null) {
            return data;
        }
        int[] arrangement = data[0][0];

        ArrayList data2 = new ArrayList();

        // A suffix name with a set principal locant fixes the start atom and ends the search at
        // once.
        if (modifiers.getSuffixName() != null && modifiers.principalLocant != -1) {
            addIndexAlternatives(modifiers.principalLocant, arrangement, data2);
            return Util.listToIntArrayArrays(data2);
        }

        // The first tier combines the principal locants with every suffix locant.
        addArrayAlternatives(modifiers.principalLocants, arrangement, data2);
        if (!modifiers.suffixes.isEmpty()) {
            for (Iterator i = modifiers.suffixes.iterator(); i.hasNext(); ) {
                addIndexAlternatives(((Modifiers.Suffix)i.next()).locant, arrangement, data2);
            }
        }
        if (data2.size() != 0) {
            return Util.listToIntArrayArrays(data2);
        }

        // Later tiers run only if earlier ones produced nothing: hydro atoms together with double-
        // and triple-bond atoms, then valid substituent locants.
        addArrayAlternatives(modifiers.hydroAtoms(), arrangement, data2);
        addVectorAlternatives(modifiers.doubleBondAtoms, arrangement, data2);
        addVectorAlternatives(modifiers.tripleBondAtoms, arrangement, data2);
        if (data2.size() != 0) {
            return Util.listToIntArrayArrays(data2);
        }

        addArrayAlternatives(Substituent.validLocants(modifiers.substituents), arrangement, data2);
        if (data2.size() != 0) {
            return Util.listToIntArrayArrays(data2);
        }

        // With no usable locants at all, the single candidate stays un-numbered.
        return data;
    }

    private void addVectorAlternatives(IntVector atomIndices, int[] arrangement, ArrayList data)
    {
        addArrayAlternatives(atomIndices.toArray(), arrangement, data);
    }

    private void addArrayAlternatives(int[] atomIndices, int[] arrangement, ArrayList data)
    {
        if (atomIndices == null) {
            return;
        }
        // Entries of -1 mark absent atoms and are skipped. Indices are visited from last to first,
        // so the candidate pairs come out in reverse index order.
        for (int i = atomIndices.length; --i >= 0; ) {
            if (atomIndices[i] == -1) {
                continue;
            }
            addIndexAlternatives(atomIndices[i], arrangement, data);
        }
    }

    private void addIndexAlternatives(int atomIndex, int[] arrangement, ArrayList data)
    {
        int n = originalMolecule.getAtomCount();
        // Each start atom yields two candidates sharing one arrangement: the reverse numbering,
        // then the forward numbering over all n atoms.
        int[] reverseNumbering = Util.reverseNumbering(atomIndex, n);
        int[] forwardNumbering = Util.forwardNumbering(atomIndex, n);
        data.add(new int[][] {
            arrangement, reverseNumbering});
        data.add(new int[][] {
            arrangement, forwardNumbering});
    }

    private void addSeniorityAlternatives(int[] skeleton, ArrayList candidates)
    {
        int n = originalMolecule.getAtomCount();
        // Keeps only non-carbon atoms of the highest seniority value seen. A higher value clears
        // earlier candidates, a lower one is skipped, and a tie adds another pair. Example: values
        // 3, 5 and 5 leave four candidates, two for each atom of seniority 5.
        int highestSeniority = -1;
        MolAtom atom;
        int[] reverseNumbering, forwardNumbering;
        for (int i = 0; i < n; i++) {
            atom = originalMolecule.getAtom(i);
            int atno = atom.getAtno();
            if (atno == Chem.C) {
                continue;
            }
            int seniority = Chem.seniority(atno);
            if (seniority < highestSeniority) {
                continue;
            }
            if (seniority > highestSeniority) {
                highestSeniority = seniority;
                candidates.clear();
            }
            reverseNumbering = Util.reverseNumbering(i, n);
            forwardNumbering = Util.forwardNumbering(i, n);
            candidates.add(new int[][] {
                skeleton, reverseNumbering});
            candidates.add(new int[][] {
                skeleton, forwardNumbering});
        }
    }

    boolean isFused()
    {
        // A ring with a simple name that contains non-carbon atoms reports itself as fused.
        return isSimpleHeteroRing();
    }

    boolean matchesHeteroAtoms(HeteroAnalyser.HeteroAtom[] atoms)
    {
        return needsHeteroName(atoms);
    }

    boolean isMonocyclic()
    {
        return true;
    }
}
