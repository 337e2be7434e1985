package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class HeteroAnalyser {
    SimplePart          part;
    boolean               namedByRule = false;

    private static final Comparator positionComparator
        = new Comparator() {
            public int compare(Object o1, Object o2)
            {
                HeteroAtom h1 = (HeteroAtom) o1, h2 = (HeteroAtom) o2;
                int diff = h1.position - h2.position;
                if (diff != 0) return diff;
                return h1.primes - h2.primes;
            }
        };

    private static final Comparator seniorityComparator
        = new Comparator() {
            public int compare(Object o1, Object o2) {
                HeteroAtom h1 = (HeteroAtom) o1;
                HeteroAtom h2 = (HeteroAtom) o2;
                return Chem.seniority(h2.atno) - Chem.seniority(h1.atno);
            }
        };

    private static final Comparator valenceComparator
        = new Comparator() {
            public int compare(Object o1, Object o2) {
                HeteroAtom h1 = (HeteroAtom) o1;
                HeteroAtom h2 = (HeteroAtom) o2;
                if (h1.isTarget || h2.isTarget) {
                    return 0;
                }
                int val1 = getExcessValence(h1.atom);
                int val2 = getExcessValence(h2.atom);
                return val2 - val1;
            }
        };

    HeteroAnalyser(SimplePart part)
    {
        this.part = part;
    }

    /**
     * Builds the hetero atom part of the name for the skeleton of this part.
     *
     * @param heteroNumbering the numbering passed on to the part's prefix builder
     * @param skeletonNumbering the numbering of the skeleton atoms
     */
    String buildHeteroName(int[] heteroNumbering, int[] skeletonNumbering)
    {
        HeteroAtom[] prefixHetero = collectPrimaryHeteroAtoms(part.originalMolecule, skeletonNumbering, null);
        boolean hasHeteros = prefixHetero.length > 0;

        StringBuffer result = new StringBuffer();
        if (part.isFused() && !(part instanceof BenzoHeterocycle)) {
            boolean allowHeteroSuffix = anyExcessValence(prefixHetero) || part.matchesHeteroAtoms(prefixHetero);
            if (allowHeteroSuffix) {
                appendLocants(prefixHetero, false, result);
            }
        } else {
            // Skeletons made only of hetero atoms are named on their own
            if (!appendRepeatedHeteroName(heteroNumbering, skeletonNumbering, prefixHetero, hasHeteros, result)) {
                if (part instanceof BenzoHeterocycle) {
                    appendHeteroAtoms(prefixHetero, false, result);
                } else {
                    appendAtomList(prefixHetero, false, !part.needsLocants() && (!hasHeteros || part.modifiers.getSuffixName() == null), result);
                }
            } else {
                namedByRule = true;
            }
        }
        return result.toString();
    }

    /**
     * Names a skeleton whose atoms are all hetero atoms, either of a single element or of
     * two alternating elements.
     * @return false if the skeleton cannot be named this way
     */
    private boolean appendRepeatedHeteroName(int[] heteroNumbering, int[] skeletonNumbering, HeteroAtom[] prefixHetero, boolean hasHeteros, StringBuffer result)
    {
        int n = prefixHetero.length;
        if (n > 1 && n == part.nodeCount() && !part.isFused()) {
            if (prefixHetero[0].atno == prefixHetero[prefixHetero.length - 1].atno) {
                int atno = prefixHetero[0].atno;
                appendExcessPrefixes(prefixHetero, skeletonNumbering, null, result);
                result.append(part.buildName(heteroNumbering, skeletonNumbering, true, true));
                result.append(Chem.greek(n));
                String shortName = Chem.acidicElementPrefix(atno);
                if (shortName == null) {
                    result.append(PeriodicSystem.getName(atno).toLowerCase());
                } else {
                    result.append(shortName);
                    result.append("ne");
                }
                return true;
            } else {
                int mindex = 0;
                // Locate where the element changes; a second change rules this form out
                for (int i = 1; i < prefixHetero.length; ++i) {
                    if (prefixHetero[i].atno != prefixHetero[mindex].atno) {
                        if (mindex != 0) {
                            return false;
                        }
                        mindex = i;
                    }
                }
                int cmpatno = prefixHetero[mindex].atno;
                // Neighbours must be of the other element
                for (int i = 0; i < n; ++i) {
                    MolAtom heteroAtom = prefixHetero[i].atom;
                    for (int k = heteroAtom.getEdgeCount(); --k >= 0; ) {
                        if (i == mindex) {
                            cmpatno = prefixHetero[0].atno;
                        }
                        if (((MolAtom) heteroAtom.getLigand(k)).getAtno() != cmpatno) return false;
                    }
                }
                // Both elements at least trivalent: state the element at locant 1
                if (Chem.standardValence(prefixHetero[0].atno) >= 3 && Chem.standardValence(prefixHetero[mindex].atno) >= 3 && !(part instanceof Chain)) {
                    result.append('1').append(PeriodicSystem.getSymbol(part.atomAt(Util.indexOfInt(1, skeletonNumbering)).getAtno())).append('-');
                }
                result.append(part.buildName(heteroNumbering, skeletonNumbering, hasHeteros, true));
                result.append(Chem.greek(n - mindex));
                result.append(Chem.elementPrefix(prefixHetero[mindex].atno));
                Util.appendWithElision(Chem.elementPrefix(prefixHetero[0].atno), result);
                result.append("ne");
                return true;
            }
        }
        return false;
    }

    static boolean hasNonCarbon(MoleculeGraph g)
    {
        for (int i = g.getAtomCount(); --i >= 0; ) {
            if (g.getAtom(i).getAtno() != Chem.C) return true;
        }
        return false;
    }

    /** Appends the hetero atom prefix of the molecule; returns whether it has any hetero atoms. */
    static boolean appendHeteroPrefix(Molecule mol, int[] numbering, int[] multiplicities, boolean terminalODash, StringBuffer result)
    {
        HeteroAtom[] track = collectPrimaryHeteroAtoms(mol, numbering, multiplicities);
        appendAtomList(track, terminalODash, false, result);
        return track.length > 0;
    }

    /** Returns the locants of the hetero atoms, each followed by its negated bonding number if that is nonstandard. */
    int[] getHeteroLocants(int[] skeleton, int[] multiplicities)
    {
        return toLocants(collectSortedHeteroAtoms(part.originalMolecule, skeleton, multiplicities, multiplicities == null));
    }

    /** Returns the "best" skeleton numberings according the comparators in this class. */
    static int[][][] selectBestNumbering(Molecule mol, int[][][] numberings)
    {
        return selectBestNumberingAt(mol, null, numberings);
    }

    /**
     * Returns the numberings whose hetero atoms compare best.
     * @param targetAtom atom left out of the bonding number comparison, or null
     */
    static int[][][] selectBestNumberingAt(Molecule mol, MolAtom targetAtom, int[][][] numberings)
    {
        ArrayList best = new ArrayList(numberings.length);
        int[][] firstNumbering = numberings[0];
        best.add(firstNumbering);
        HeteroAtom[] previous = collectHeteroAtomsAt(mol, firstNumbering[1], null, targetAtom);
        for (int ne = 1; ne < numberings.length; ++ne) {
            int[][] current = numberings[ne];
            HeteroAtom[] now = collectHeteroAtomsAt(mol, current[1], null, targetAtom);
            int cmp = compareHeteroSets(previous, now);
            if (cmp < 0) continue;
            if (cmp > 0) {
                // A better numbering was found
                best.clear();
                firstNumbering = current;
                previous = now;
            }
            best.add(current);
        }
        return Util.listToIntArrayArrays(best);
    }

    /**
     * Compares two hetero atom sets by locants, then by element seniority, then by
     * bonding number.
     */
    static int compareHeteroSets(HeteroAtom[] h1, HeteroAtom[] h2)
    {
        int cmp = Util.pointToPointComparison(h1, h2, positionComparator);
        if (cmp != 0) return cmp;
        cmp = Util.pointToPointComparison(h1, h2, seniorityComparator);
        if (cmp != 0) return cmp;
        return Util.pointToPointComparison(h1, h2, valenceComparator);
    }

    /**
     * Collects the hetero atoms of the molecule, sorted by locant.
     * @param skeleton the locants, parallel to the atoms of the molecule
     * @param multiplicities flag values parallel to the atoms of the molecule, or null
     */
    static HeteroAtom[] collectHeteroAtoms(Molecule mol, int[] skeleton, int[] multiplicities)
    {
        return collectHeteroAtomsAt(mol, skeleton, multiplicities, null);
    }
    static HeteroAtom[] collectHeteroAtomsAt(Molecule mol, int[] skeleton, int[] multiplicities, MolAtom targetAtom)
    {
        return collectFilteredHeteroAtoms(mol, skeleton, multiplicities, targetAtom, true);
    }
    /** Same as {@link #collectSortedHeteroAtoms} with the primaryOnly flag set. */
    static HeteroAtom[] collectPrimaryHeteroAtoms(Molecule mol, int[] skeleton, int[] multiplicities)
    {
        return collectSortedHeteroAtoms(mol, skeleton, multiplicities, true);
    }
    /** Collects the filtered hetero atoms, sorted by seniority. */
    static HeteroAtom[] collectSortedHeteroAtoms(Molecule mol, int[] skeleton, int[] multiplicities, boolean primaryOnly)
    {
        HeteroAtom[] a = collectFilteredHeteroAtoms(mol, skeleton, multiplicities, null, primaryOnly);
        Arrays.sort(a, seniorityComparator);
        return a;
    }
    /**
     * @param skeleton the locants, parallel to the atoms of the molecule
     * @param targetAtom the atom to be marked as target, or null
     */
    static HeteroAtom[] collectFilteredHeteroAtoms(Molecule mol, int[] skeleton, int[] multiplicities, MolAtom targetAtom, boolean primaryOnly)
    {
        int sz = mol.getAtomCount();
        ArrayList track = new ArrayList(sz);
        for (int ne = 0; ne < sz; ++ne) {
            MolAtom atom = mol.getAtom(ne);
            if (atom.getAtno() == Chem.C || atom.getAtno() > 109) {
                continue;
            }

            int access = multiplicities == null? 0: multiplicities[ne];
            boolean elided      = GeneralSpiroNamer.hasFlag(access, 1);
            boolean noprefix    = GeneralSpiroNamer.hasFlag(access, 2);
            if ((!primaryOnly || !elided || noprefix) && (primaryOnly || elided)) {
                int primes    = GeneralSpiroNamer.stripFlags(access);
                HeteroAtom hetero     = new HeteroAtom(atom, skeleton[ne], primes, elided, noprefix, atom == targetAtom);
                track.add(hetero);
            }
        }

        HeteroAtom[] a = (HeteroAtom[]) track.toArray(new HeteroAtom[track.size()]);
        Arrays.sort(a, positionComparator);
        return a;
    }

    /**
     * Appends the locant of this hetero atom into the given StringBuffer.
     *
     * @param terminalODash
     *      if set, nothing is appended for an atom without primes and with a standard bonding number
     * @return whether anything was appended
     */
    private static boolean appendHeteroAtom(HeteroAtom h, boolean terminalODash, StringBuffer sb)
    {
        if (terminalODash && h.primes == 0 && !hasExcessValence(h)) {
            return false;
        }
        sb.append(h.position);
        for (int k = h.primes; k-- > 0; ) {
            sb.append('\'');
        }
        int neg = getExcessValence(h.atom);
        if (neg > 0) {
            appendLambda(neg, sb);
        }
        return true;
    }

    /** Appends the notation for the given lambda number. */
    static void appendLambda(int neg, StringBuffer sb)
    {
        if (Options.unicode) {
            sb.append('\u03BB').append(Util.unicodeSuperscriptNumber(neg));
        } else {
            sb.append("$l^{").append(neg).append('}');
        }
    }

    /** Appends locants and replacement prefixes for the given hetero atoms, grouping
     *  consecutive atoms of the same element. */
    static void appendAtomList(HeteroAtom[] track, boolean terminalODash, boolean prefixByIPrime, StringBuffer sb)
    {
        for (int ne = 0; ne < track.length; ++ne) {
            if (track[ne].elided && !hasExcessValence(track[ne])) continue;
            if (sb.length() > 0) {
                Util.appendHyphen(sb);
            }
            if (terminalODash) sb.append('[');
            boolean appended = appendHeteroAtom(track[ne], prefixByIPrime && track.length == 1, sb);
            int execount = 1;
            // Append the following atoms of the same element, and count them
            while (ne + 1 < track.length
                    && track[ne + 1].atno == track[ne].atno
                    && (
                    !Chem.hasNonStandardBondingNumber(track[ne].atom)
                            || !Chem.hasNonStandardBondingNumber(track[ne + 1].atom)
                            || track[ne + 1].atom.getValence() == track[ne].atom.getValence()
            )
            ) {
                sb.append(',');
                ++ne;
                appendHeteroAtom(track[ne], false, sb);
                ++execount;
            }
            if (appended) {
                sb.append(terminalODash? ']': '-');
            }
            if (! track[ne].elided) {
                if (execount > 1) {
                    sb.append(Chem.greek(execount));
                }
                sb.append(Chem.elementPrefix(track[ne].atno));
            }
        }
    }
    /**
     * Appends the locants of the given atoms, comma separated, either in square
     * brackets or followed by a hyphen.
     */
    private static void appendHeteroAtoms(HeteroAtom[] track, boolean terminalODash, StringBuffer sb)
    {
        if (track.length == 0) {
            return;
        }
        if (terminalODash) {
            sb.append('[');
        }
        for (int ne = 0; ne < track.length; ++ne) {
            if (ne > 0) {
                sb.append(',');
            }
            appendHeteroAtom(track[ne], false, sb);
        }
        sb.append(terminalODash?']':'-');
    }

    /** Constructs the locant array from the given hetero atoms; a nonstandard bonding
     * number follows its locant as a negative value. */
    int[] toLocants(HeteroAtom[] track)
    {
        IntVector prefs = new IntVector();
        for (int i = 0; i < track.length; ++i) {
            HeteroAtom hetero = track[i];
            prefs.add(part.needsLocants()? hetero.position: 0);
            if (hetero.suppressed) continue;
            int neg = getExcessValence(hetero.atom);
            if (neg > 0) {
                prefs.add(-neg);
            }
        }
        return prefs.toArray();
    }
    /** Appends the given hetero atom list to the string buffer, as numerical prefices. */
    void appendLocants(HeteroAtom[] track, boolean terminalODash, StringBuffer sb)
    {
        int[] locants = toLocants(track);
        appendLocantArray(locants, terminalODash, sb);
    }
    /** Appends the locants in the locants array, supplied with superscript lambda exponents
     * @param terminalODash whether the locants are put in square brackets instead of being followed by a hyphen */
    static void appendLocantArray(int[] locants, boolean terminalODash, StringBuffer sb)
    {
        if (terminalODash) sb.append('[');
        for (int i = 0; i < locants.length; ++i) {
            if (i > 0) sb.append(',');
            if (locants[i] != 0) sb.append(locants[i]);
            if (i + 1 < locants.length && locants[i + 1] < 0) {
                appendLambda(-locants[++i], sb);
            }
        }
        sb.append(terminalODash? ']': '-');
    }
    /**
     * @param track a parsed list of hetero atoms in the skeleton
     * @param terminalODash passed on to the element stem lookup
     */
    static void appendMultipliedAtoms(HeteroAtom[] track, boolean terminalODash, StringBuffer sb)
    {
        for (int ne = 0; ne < track.length; ++ne) {
            int elidedExcount = 1;
            // Jump over the following atoms of the same element, and count them
            while (ne + 1 < track.length && track[ne + 1].atno == track[ne].atno) {
                ++ne;
                ++elidedExcount;
            }
            if (elidedExcount > 1) {
                sb.append(Chem.greek(elidedExcount));
            }
            Util.appendMerging(Chem.elementPrefixAlt(track[ne].atno, terminalODash), sb);
        }
    }
    /**
     * Returns true if any atom in the array has an excess valence.
     * Suppressed atoms in the array are ignored.
     */
    boolean anyExcessValence(HeteroAtom[] track)
    {
        for (int ne = track.length; --ne >= 0; ) {
            if (!track[ne].suppressed && hasExcessValence(track[ne])) {
                return true;
            }
        }
        return false;
    }
    /** Returns true if the atom has a positive nonstandard bonding number. */
    private static boolean hasExcessValence(HeteroAtom hetero)
    {
        return getExcessValence(hetero.atom) > 0;
    }
    /** Returns the bonding number if it differs from the standard valence, otherwise -1. */
    static int getExcessValence(MolAtom atom)
    {
        int atomVal = Chem.bondingNumber(atom);
        int itemVal = Chem.standardValence(atom.getAtno());
        if (itemVal < 0) return -1;
        return atomVal != itemVal? atomVal: -1;
    }

    /**
     * Appends the locants of the hetero atoms with nonstandard bonding numbers,
     * followed by a hyphen.
     *
     * @param mol the molecule
     * @param sb the string buffer to write the prefices into
     * @param numbering the numbering array, parallel to mol
     */
    static void appendHeteroPrefixes(Molecule mol, int[] numbering, int[] multiplicities, StringBuffer sb)
    {
        HeteroAtom[] excesses
                = collectFilteredHeteroAtoms(mol, numbering, multiplicities, null, true);
        appendExcessPrefixes(excesses, numbering, multiplicities, sb);
    }

    /**
     * Appends the locants of the given hetero atoms that have nonstandard bonding
     * numbers, comma separated and followed by a hyphen.
     */
    static void appendExcessPrefixes(HeteroAtom[] excesses, int[] numbering, int[] multiplicities, StringBuffer sb)
    {
        int count = 0;
        for (int ne = 0; ne < excesses.length; ne++) {
            if (!hasExcessValence(excesses[ne])) {
                continue;
            }
            if (count++ == 0) {
                if (sb.length() > 0) {
                    Util.appendHyphen(sb);
                }
            } else {
                sb.append(',');
            }
            appendHeteroAtom(excesses[ne], false, sb);
        }
        if (count > 0) {
            sb.append('-');
        }
    }

    private static void markLocantRange(Molecule mol, int[] skeleton, int[] multiplicities)
    {
        int startPos = skeleton[0] + skeleton[1] + 2;
        int[] positions = new int[startPos];
        int ne = 0;
        for (int i = 0; i < multiplicities.length; i++) {
            if (0 < multiplicities[i] && multiplicities[i] <= startPos) {
                positions[ne++] = i;
            }
        }
        Util.displayNumbering(mol, multiplicities);
    }

    /** Returns true if all atoms are supported by naming. */
    static boolean allHeteroSupported(Molecule mol)
    {
        for (int i = mol.getAtomCount(); --i >= 0; ) {
            int atno = mol.getAtom(i).getAtno();
            if (atno != Chem.C) {
                if (Chem.elementPrefixChecked(atno, true, false) == null) return false;
            }
        }
        return true;
    }

    static class HeteroAtom {
        MolAtom atom;
        int       atno;
        int       position;
        int       primes;
        boolean     suppressed;
        boolean     elided;
        boolean     isTarget;

        HeteroAtom(MolAtom atom, int position, int primes, boolean elided, boolean noprefix, boolean istarget)
        {
            this.atom = atom;
            this.atno = atom.getAtno();
            this.position = position;
            this.primes = primes;
            this.suppressed = noprefix;
            this.elided = elided;
            this.isTarget = istarget;
        }

    }
}
