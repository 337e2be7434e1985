package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.IntVector;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class Util {
    private static JFrame frame;
    private static boolean frameShown;
    static final String[] primeMarks = { "", "'", "''", "'''", "''''", "'''''" };
    private static final int nitrogenLocant = -1000;
    static final int spaceLocant = -900;
    static final int[] emptyInts = new int[0];
    private static Random rng = new Random(0L);
    public static boolean random = false;
    
    static String arrayToString(Object[] array) {
        if (array == null) {
            return "null";
        }
        return Arrays.asList(array).toString();
    }
    
    public static String print(int[] ints) {
        return "[" + printList(ints) + "]";
    }

    public static String printList(int[] ints) {
        if (ints == null) return "NULL";
        if (ints.length == 0) return "";
        StringBuffer buf = new StringBuffer("");
        int i;
        for (i = 0; i < ints.length - 1; i++)
            buf.append(ints[i]).append(',');
        buf.append(ints[ints.length - 1]);
        return buf.toString();
    }

    public static String print(int[][] intArrays) {
        if (intArrays == null) return "NULL";
        if (intArrays.length == 0) return "[]";
        StringBuffer buf = new StringBuffer("[");
        for (int i = 0; i < intArrays.length - 1; i++) {
            buf.append(print(intArrays[i])).append(',');
        }
        buf.append(print(intArrays[intArrays.length - 1])).append(']');
        return buf.toString();
    }
    
    public static String print(int[][][] intArraysArrays) {
        if (intArraysArrays == null) return "NULL";
        if (intArraysArrays.length == 0) return "[]";
        StringBuffer buf = new StringBuffer("[");
        for (int i = 0; i < intArraysArrays.length - 1; i++) {
            buf.append(print(intArraysArrays[i])).append(",\n");
        }
        buf.append(print(intArraysArrays[intArraysArrays.length - 1])).append(']');
        return buf.toString();
    }
    
    static void removeEdgeBetween(CGraph g, int a1, int a2) {
        CEdge e = g.getNode(a1).getEdgeTo(g.getNode(a2));
        if (e == null) throw new Error("Not found: " + a1 + "-" + a2);
        g.removeEdge(e);
    }
    
    static int edgeIndexBetween(CGraph g, int a1, int a2) {
        CEdge e = g.getNode(a1).getEdgeTo(g.getNode(a2));
        if (e == null) return -1;
        return g.indexOf(e);
    }
    
    static void removePath(CGraph g, int[] path) {
        for (int i = 0; i < path.length - 1; i++) {
            removeEdgeBetween(g, path[i], path[i + 1]);
        }
    }
    
    static int[][] listToIntArrays(List list) {
        int[][] array = new int[list.size()][];
        int i = 0;
        for (Iterator it = list.iterator(); it.hasNext(); )
            array[i++] = (int[]) it.next();
        return array;
    }
    
    static int[][][] listArrayToIntArrays(List[] listArray) {
        int[][][] intArrays = new int[listArray.length][][];
        for (int i = 0; i < listArray.length; i++) {
            intArrays[i] = listToIntArrays(listArray[i]);
        }
        return intArrays;
    }
    
    static int[][][] listToIntArrayArrays(List list) {
        int[][][] intArrays = new int[list.size()][][];
        int i = 0;
        for (Iterator it = list.iterator(); it.hasNext(); )
            intArrays[i++] = (int[][]) it.next();
        return intArrays;
    }
    
    static boolean containsAll(int[] ints, int[] contained) {
        if (ints.length != contained.length) {
            return false;
        }
        for (int i = ints.length; --i >= 0; ) {
            if (!contains(contained, ints[i])) return false;
        }
        return true;
    }    
    
    static boolean contains(int[] ints, int i) {
        for (int j = ints.length; --j >= 0; ) {
            if (ints[j] == i) return true;
        }
        return false;
    }
    
    static boolean containsAny(int[] ints, int[] contained) {
        for (int i = ints.length; --i >= 0; ) {
            if (contains(contained, ints[i])) return true;
        }
        return false;
    }
    
    static boolean listContainsAny(List l, int[] contained) {
        for (Iterator it = l.iterator(); it.hasNext(); ) {
            int[] ints = (int[]) it.next();
            if (containsAny(ints, contained)) return true;
        }
        return false;
    }
    
    static int[] intersectionUpTo(int[] ints1, int[] ints2, int max) {
        int[] answer = new int[max + 1];
        int n = 0;
        for (int i = ints1.length; --i >= 0; ) {
            if (contains(ints2, ints1[i])) {
                n++;
                if (n > max) break;
                answer[n] = ints1[i];
            }
        }
        answer[0] = n;
        return answer;
    }
    
    static int[] matchPositions(int[] ints1, int[] ints2, int max) {
        int[] answer = new int[max * 2 + 1];
        int n = 0;
        for (int i = ints1.length; --i >= 0; ) {
            int index = indexOfInt(ints1[i], ints2);
            if (index != -1) {
                n++;
                if (n > max) break;
                answer[n * 2 - 1] = i;
                answer[n * 2] = index;
            }
        }
        answer[0] = n;
        return answer;
    }
    
    static int indexOfInt(int i, int[] ints) {
        for (int j = 0; j < ints.length; j++) {
            if (ints[j] == i) return j;
        }
        return -1;
    }
    
    static int indexOfIdentity(Object o, Object[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == o) return i;
        }
        return -1;
    }
    
    static int indexOfAnyChar(char[] chars, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            for (int j = chars.length; --j >= 0; ) {
                if (c == chars[j]) return i;
            }
        }
        return -1;
    }
    
    static int[] reversed(int[] ints) {
        int[] result = new int[ints.length];
        int n = result.length;
        for (int i = 0; i < n; i++) {
            result[i] = ints[n - i - 1];
        }
        return result;
    }
    
    static void reverse(Object[] array) {
        if (array == null) return;
        int n = array.length - 1;
        for (int i = (n + 1) / 2; --i >= 0; ) {
            Object temp = array[i];
            array[i] = array[n - i];
            array[n - i] = temp;
        }
    }
    
    public static int pointToPointComparison(int[] ints1, int[] ints2) {
        if (ints1 == ints2) return 0;
        if (ints1 == null) return -1;
        if (ints2 == null) return 1;
        int min = Math.min(ints1.length, ints2.length);
        for (int i = 0; i < min; i++) {
            int diff = ints1[i] - ints2[i];
            if (diff != 0) return diff;
        }
        return 0;
    }
    

    public static int pointToPointComparison(int[] points1, int[] points2, IntVector sequence) {
        for (int i = 0; i < sequence.size(); i++) {
            int index = sequence.get(i);
            int first = points1[index];
            int second = points2[index];
            if (first < second) return -1;
            if (second < first) return 1;
        }
        return 0;
    }
    
    public static int pointToPointComparison(int[] points1, int[] points2, 
                                             IntVector sequence1, IntVector sequence2) {
        int size = sequence1.size();
        if (sequence2.size() != size) throw new IllegalArgumentException();
        for (int i = 0; i < size; i++) {
            int index1 = sequence1.get(i);
            int index2 = sequence2.get(i);
            int first = points1[index1];
            int second = points2[index2];
            if (first < second) return -1;
            if (second < first) return 1;
        }
        return 0;
    }
    
    public static int orderedComparison(int[] points1, int[] points2) {
        int[] copy1 = new int[points1.length];
        int[] copy2 = new int[points2.length];
        System.arraycopy(points1, 0, copy1, 0, points1.length);
        System.arraycopy(points2, 0, copy2, 0, points2.length);
        Arrays.sort(copy1);
        Arrays.sort(copy2);
        return pointToPointComparison(copy1, copy2);
    }

    public static int setComparison(int[] set1, int[] set2) {
        int[] copy1 = new int[set1.length];
        int[] copy2 = new int[set2.length];
        System.arraycopy(set1, 0, copy1, 0, set1.length);
        System.arraycopy(set2, 0, copy2, 0, set2.length);
        Arrays.sort(copy1);
        Arrays.sort(copy2);
        int i1 = 0;
        int i2 = 0;
        for (; i1 < copy1.length && i2 < copy2.length; i1++, i2++) {
            if (copy1[i1] < copy2[i2]) return -1;
            if (copy2[i2] < copy1[i1]) return 1;
            while (i1 + 1 < copy1.length && copy1[i1] == copy1[i1 + 1]) i1++;
            while (i2 + 1 < copy2.length && copy2[i2] == copy2[i2 + 1]) i2++;
        }
        return 0;
    }
    
    public static int setComparison(long[] set1, long[] set2) {
        long[] copy1 = new long[set1.length];
        long[] copy2 = new long[set2.length];
        System.arraycopy(set1, 0, copy1, 0, set1.length);
        System.arraycopy(set2, 0, copy2, 0, set2.length);
        Arrays.sort(copy1);
        Arrays.sort(copy2);
        int i1 = 0;
        int i2 = 0;
        for (; i1 < copy1.length && i2 < copy2.length; i1++, i2++) {
            if (copy1[i1] < copy2[i2]) return -1;
            if (copy2[i2] < copy1[i1]) return 1;
            while (i1 + 1 < copy1.length && copy1[i1] == copy1[i1 + 1]) i1++;
            while (i2 + 1 < copy2.length && copy2[i2] == copy2[i2 + 1]) i2++;
        }
        return 0;
    }
    
    public static int setComparison(int[] points1, int[] points2, IntVector sequence) {
        if (sequence.size() == 0) {
            return 0;
        }
        int[] sub1 = new int[sequence.size()];
        int[] sub2 = new int[sequence.size()];
        for (int i = 0; i < sequence.size(); i++) {
            sub1[i] = points1[sequence.get(i)];
            sub2[i] = points2[sequence.get(i)];
        }
        Arrays.sort(sub1);
        Arrays.sort(sub2);
        return pointToPointComparison(sub1, sub2);
    }
    
    public static int pointToPointComparison(Object[] points1, Object[] points2, Comparator comparator) {
        int min = Math.min(points1.length, points2.length);
        for (int i = 0; i < min; i++) {
            int diff = comparator.compare(points1[i], points2[i]);
            if (diff != 0) return diff;
        }
        return 0;
    }
    
    public static int alphabeticalPointToPointComparison(List numberings1, List numberings2) {
        for (Iterator it1 = numberings1.iterator(), it2 = numberings2.iterator();
             it1.hasNext() && it2.hasNext(); ) {
            String code1 = (String) it1.next();
            String code2 = (String) it2.next();
            if (code1 == null) return code2 == null ? 0 : -1;
            if (code2 == null) return 1;
            int c = lettersOnly(code1).compareTo(lettersOnly(code2));
            if (c != 0) return c;
            c = code1.compareTo(code2); 
            if (c != 0) return c;
        }
        return 0;
    }
    
    public static int comparePair(int a1, int b1, int a2, int b2) {
        if (a1 < a2) return -1;
        if (a2 < a1) return 1;
        if (b1 < b2) return -1;
        if (b2 < b1) return 1;
        return 0;
    }
    
    
    static int stepsBetween(int atom1, int atom2, int[] path) {
        int k = 0, steps = 0;
        while (path[k] != atom1) k++;
        while (path[k] != atom2) {
            steps++;
            k++;
            if (k == path.length) k = 0;
        }
        return steps - 1;
    }
    
    static int[] reverseNumbering(int locant, int length) {
        int[] numbering = new int[length];
        for (int i = 0; i < length; i++) {
            numbering[(locant + length - i) % length] = i + 1;
        }
        return numbering;
    }
    
    static int[] forwardNumbering(int locant, int length) {
        int[] numbering = new int[length];
        for (int i = 0; i < length; i++) {
            numbering[(locant + i) % length] = i + 1;
        }
        return numbering;
    }
    
    public static int[][] smallestMembers(int[][] listOfIntArrays, Comparator comparator) {
        if (listOfIntArrays.length == 0) return null;
        ArrayList result = new ArrayList();
        int[] current = listOfIntArrays[0];
        result.add(current);
        for (int i = 1; i < listOfIntArrays.length; i++) {
            int diff = comparator.compare(current, listOfIntArrays[i]);
            if (diff >= 0) {
                if (diff > 0) {
                    current = listOfIntArrays[i];
                    result.clear();
                    result.add(current);
                } else result.add(listOfIntArrays[i]);
            }
        }
        return listToIntArrays(result);
    }
    
    public static void addAll(int[] a, BitSet b) {
        for (int i = 0; i < a.length; i++) {
            b.set(a[i]);
        }
    }
    
    public static void displayMolecule(MoleculeGraph mol) {
        displayMolecule(mol, null, null);
    }
    
    public static void displayMoleculeIndexes(MoleculeGraph mol) {
        String[] atomLabels = new String[mol.getAtomCount()];
        for (int i = 0; i < atomLabels.length; i++) {
            atomLabels[i] = Integer.toString(i);
        }
        displayMolecule(mol, atomLabels, null);
    }
    
    public static void displayNumbering(MoleculeGraph mol, int[] numbering) {
        String[] atomLabels = new String[numbering.length];
        for (int i = 0; i < numbering.length; i++) {
            atomLabels[i] = formatLocant(numbering[i]);
        }
        displayMolecule(mol, atomLabels, null);
    }
    
    public static void displayMolecule(MoleculeGraph mol, Object[] atomLabels, int[] selectedAtoms) {
        if (frame != null && frame.isVisible()) {
            return;
        }
        mol = (MoleculeGraph) mol.clone();
        List atomLabelList = atomLabels == null ? null : new ArrayList(Arrays.asList(atomLabels));

        try {
            Class.forName("beldetia.marvin.space.gui.MSpace");
        } catch (ClassNotFoundException e) {
            System.err.println(e.toString());
            return;
        } 
        try {
            JPanel panel = new JPanel();
            panel.setSize(400, 400);
            
            
            CallbackIface mSpace1 = (CallbackIface) Class.forName("beldetia.marvin.space.MSpaceEasy").
                getConstructor(new Class[] { Boolean.TYPE }).newInstance(new Object[] { Boolean.TRUE });
            mSpace1.callback("addCanvas", panel);
            mSpace1.callback("addPopupMenu", null);
            mSpace1.callback("setLicenseKey", null);
            mSpace1.callback("setSize", new Object[] { new Integer(800), new Integer(600) });
            mSpace1.callback("setProperty", new Object[] { "SynchronMode", "true" });
            mSpace1.callback("setProperty", new Object[] { "Ligand.DrawType", "BallAndWire" });
            Object molecule = mSpace1.callback(
                "addMoleculeTo",  new Object[] { mol, new Integer(0) });
            if (atomLabelList != null) {
                mSpace1.callback("createAtomLabels", new Object[] { molecule, atomLabelList });
            }
            if (selectedAtoms != null) {
                Method selectAtomsMethod = molecule.getClass().getMethod("selectAtom", new Class[] { Integer.TYPE });
                for (int i = 0; i < selectedAtoms.length; i++) {
                    selectAtomsMethod.invoke(molecule, new Object[] { new Integer(selectedAtoms[i]) });                    
                }
            }
            
            frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(panel);
            frame.pack();
            frame.show();
            frameShown = true;
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }
    
    static void waitForFrameClose() {
        if (frame != null && frameShown) {
            while (frameShown && !frame.isVisible()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) { }
            }
            frameShown = false;
            while (frame.isVisible()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) { }
            }
        }
    }

    public static String labelledSmiles(Molecule molecule, int[] numbering) {
        StringBuffer result;
        molecule = (Molecule) molecule.clone();
        result = new StringBuffer(molecule.toFormat("smiles"));
        result.append(" |$");
        for (int i = 0; i < numbering.length; i++) {
            if (i > 0) {
                result.append(';');
            }
            result.append(numbering[i]);
            molecule.getAtom(i).setAliasstr(Integer.toString(numbering[i]));
        }
        result.append("$|");
        result = new StringBuffer(molecule.toFormat("cxsmiles"));
        return result.toString();
    }
    
    public static Molecule moleculeFromSmiles(String smiles) {
        InputStream is = new ByteArrayInputStream(smiles.getBytes());
        MolImporter importer;
        try {
            importer = new MolImporter(is);
            return importer.read();
        } catch (IOException e) {
            throw JavaLangUtil.newRuntimeException(e);
        }
    }
    
    public static String toSmilesOrSmarts(Molecule molecule) {
        String smiles = null;
        try {
            smiles = molecule.toFormat("cxsmiles:u");
        } catch (Throwable e) {
            try {
                smiles = molecule.toFormat("cxsmarts:u");
            } catch (Throwable t) {
            }
        }
        return smiles;
    }
    
    public static boolean equal(Molecule m1, Molecule m2) {
        return equal(m1, m2, false);
    }
    
    public static boolean equal(Molecule m1, Molecule m2, boolean verbose) {
        if (m1 == null || m2 == null) return m1 == m2;
        m1 = Canonicalizer.canonicalize(m1);
        m2 = Canonicalizer.canonicalize(m2);
        String s1, s2;
        try {
            if (m1.isQuery()) {
                if (!m2.isQuery()) return false;
                s1 = m1.toFormat("cxsmarts:u");
                s2 = m2.toFormat("cxsmarts:u");
            } else {
                if (m2.isQuery()) return false;
                s1 = m1.toFormat("cxsmiles:ufpRL");
                s2 = m2.toFormat("cxsmiles:ufpRL");  
            }
        } catch (Exception e) {
            return false;
        }
        if (s1.equals(s2)) return true;
        if (verbose) System.err.println(s1 + " != " + s2);
        return false;
    }
    
    static double calculateLogP(Molecule molecule) throws PluginException {
        Properties options = new Properties();
        options.put("type", "logP,increments");
        logPPlugin logPPlugin = new logPPlugin();
        logPPlugin.setCloridIonConcentration(0.2);
        logPPlugin.setNaKIonConcentration(0.2);
        logPPlugin.setUserTypes("logPTrue,logPMicro,increments");
        logPPlugin.setMolecule(molecule);
        logPPlugin.run();
        double logPTrue = logPPlugin.getlogPTrue();
        logPPlugin.getlogPMicro();
        return logPTrue;
    }
    
    static int insertSorted(int value, IntVector intVector) {
        int index = sortedInsertionIndex(value, intVector);
        intVector.add(index, value);
        return index;
    }
    
    static int sortedInsertionIndex(int value, IntVector intVector) {
        for (int i = 0; i < intVector.size(); i++) {
            if (intVector.get(i) >= value) return i;
        }
        return intVector.size();
    }

    static String lettersOnly(String s) {
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c)) buf.append(c);
        }
        return buf.toString();
    }
    
    static String sortKey(String name) {
        int i = 0;
        while (i < name.length() && !Character.isLowerCase(name.charAt(i))) i++;
        String answer = name.substring(i);
        if (Options.italicsSpecialForOrdering && answer.startsWith("tert-")) {
            answer = answer.substring(5);
        }
        return answer;
    }
    
    static int compareForOrdering(String s1, String s2) {
        int diff = sortKey(s1).compareTo(sortKey(s2));
        if (diff != 0) return diff;
        return compareRaw(s1, s2);
    }
    
    static int insertIntoOrdered(String value, List strings) {
        String orderingKey = sortKey(value);
        int c;
        ListIterator iter = strings.listIterator();
        while (iter.hasNext()) {
            String current = (String) iter.next();
            c = orderingKey.compareTo(sortKey(current));
            if (c == 0) {
                c = compareRaw(value, current);
            }
            if (c < 0) {
                int i = iter.previousIndex();
                iter.previous();
                iter.add(value);
                return i;
            }
        }
        strings.add(value);
        return strings.size() - 1;
    }
    
    static int compareRaw(String s1, String s2) {
        return s1.compareTo(s2);
    }
    
    static boolean isVowel(char c) {
        return c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u' || c == 'y';
    }
    
    static boolean isConsonant(char c) {
        return c >= 'b' && c <= 'z' && !isVowel(c);
    }
    
    static void dropFinalVowel(StringBuffer buf) {
        if (buf.length() == 0) return;
        int last = buf.length() - 1;
        char c = buf.charAt(last);
        if (c == ']') {
            last--;
            c = buf.charAt(last);
        }
        if (!isVowel(c)) return;
        if (c == 'y') return;
        buf.deleteCharAt(last);
    }
    
    static void appendMerging(String expression, StringBuffer buf) {
        if (expression.length() == 0) return;
        if (buf.length() > 0 && expression.charAt(0) == buf.charAt(buf.length() - 1)) {
            buf.deleteCharAt(buf.length() - 1);
        }
        buf.append(expression);
    }

    static void appendWithElision(String expression, StringBuffer buf) {
        if (expression.length() == 0) return;
        if (isVowel(expression.charAt(0))) {
            dropFinalVowel(buf);
        }
        if (expression.charAt(0) == '-' && buf.charAt(buf.length() - 1) == '-') {
            expression = expression.substring(1);
        }
        buf.append(expression);
    }
    
    static boolean vowelBeforeConsonant(StringBuffer buf, int start) {
        for (int i = start; i < buf.length(); i++) {
            char c = buf.charAt(i);
            if (isVowel(c)) {
                return true;
            }
            if (isConsonant(c)) {
                return false;
            }
        }
        return false;
    }
    
    public static boolean startsWithNumber(String s) {
        if (s.length() == 0) return false;
        char c = s.charAt(0);
        return c >= '0' && c <= '9';
    }
    
    static void appendHyphen(StringBuffer buf) {
        int length = buf.length();
        if (length == 0)
            return;
        char lastChar = buf.charAt(length - 1);
        if (lastChar == '-' || lastChar == ' ')
            return;
        buf.append('-');
    }
    
    static String primeSuffix(int primes) {
        if (primes < primeMarks.length)
            return primeMarks[primes];
        if (primes > 1000)
            throw new Error("Too big number of primes");
        StringBuffer buf = new StringBuffer(primes);
        for (int i = 0; i < primes; i++)
            buf.append('\'');
        return buf.toString();
    }
    
    static int packLocantChar(int major, int primed, char letter, int minor) {
        return packLocant(major, primed, letter!='\u0000' ? letter-96 : 0, minor);
    }
    
    // Packed locant layout: major * 10^6 + minor * 10^4 + letter * 100 + primes
    static int packLocant(int major, int primed, int letter, int minor) {
        return major * 1000000 + minor * 10000 + letter * 100 + primed;
    }

    static int combineLocant(int major, int minor) {
        if (major < 1000000) {
            return packLocant(major, minor, 0, 0);
        }
        return major | minor;
    }

    static int spiroLocant(int position, int[] numbering, int[] flags) {
        int flag = flags == null ? 0 : GeneralSpiroNamer.stripFlags(flags[position]);
        return combineLocant(numbering[position], flag);
    }
    
    static int locantMajor(int packed) {
        return packed / 1000000;
    }
    
    static int locantMinor(int packed) {
        return packed / 10000 % 100;
    }

    static int locantSuffix(int packed) {
        return packed % 100;
    }
    
    static char locantLetter(int packed) {
        int i = packed / 100 % 100;
        if (i != 0) i += 96;
        return (char) i;
    }
    
    static String formatLocant(int packed) {
        if (packed < 0) return groupLocantString(packed);
        if (packed < 1000000) return Integer.toString(packed);
        int major = locantMajor(packed);
        int suffix = locantSuffix(packed);
        char letter = locantLetter(packed);
        int minor = locantMinor(packed);
        if (suffix == 0 && letter == 0) {
            return Integer.toString(major);
        }
        StringBuffer result = new StringBuffer();
        result.append(major);
        result.append(primeSuffix(suffix));
        if (letter != 0) result.append(letter);
        if (minor > 0) result.append("^{").append(minor).append('}');
        return result.toString();
    }
    
    static int parseGroupLocant(String s) {
        if (s.equals("N")) return nitrogenLocant;
        if (s.equals("N'")) return -999;
        if (s.equals("O")) return -998;
        if (s.equals("P")) return -997;
        if (s.equals("S")) return -996;
        if (s.equals("1")) return -989;
        if (s.equals("2")) return -988;
        if (s.equals("3")) return -987;
        if (s.equals(" ")) return spaceLocant;
        throw new Error("Unhandled group locant: " + s);
    }
    
    static String groupLocantString(int code) {
        switch (code) {
            case nitrogenLocant: return "N";
            case -999: return "N'";
            case -998: return "O";
            case -997: return "P";
            case -996: return "S";
            case -989: return "1";
            case -988: return "2";
            case -987: return "3";
            case spaceLocant: return " ";
        }
        return null;
    }

    static int parseLocant(String code) {
        if (code == null) return 0;
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            ;
        }
        char suffixChar;
        int superscript = 0, primes = 0;
        int last = code.length() - 1;
        if (code.charAt(last - 1) == '^') {
            superscript = Integer.parseInt(code.substring(last));
            last -= 2;
            suffixChar = code.charAt(last);
        }
        else suffixChar = code.charAt(last);
        String majorString = code.substring(0, last);
        return packLocant(Integer.parseInt(majorString), primes, suffixChar - 96, superscript);
    }
    
    static int[] mapLocants(int[] newOrdering, int[] numbering, int[] locants) {
        int[] mapped = new int[locants.length];
        for (int i = mapped.length; --i >= 0; ) {
            int locant = locants[i];
            if (locant < 0) {
                mapped[i] = locant;
            } else {
                mapped[i] = spiroLocant(locant, newOrdering, numbering);
            }
        }
        return mapped;
    }
    
    static int[] remapIndices(int[] newIndices, int[] indices) {
        int[] mapped = new int[indices.length];
        for (int i = mapped.length; --i >= 0;) {
            mapped[i] = indices[i] < 0 ? -1 : newIndices[indices[i]];
        }
        return mapped;
    }
    
    static int[] elementsNotIn(IntVector container, int[] contained) {
        IntVector result = new IntVector();
        for (int i = 0; i < contained.length; i++) {
            if (container.indexOf(contained[i]) == -1) {
                result.add(contained[i]);
            }
        }
        return result.toArray();
    }
    
    public static int countNonZeroElements(int[] array) {
        int n = 0;
        for (int i = array.length; --i >= 0; ) {
            if (array[i] != 0) n++;
        }
        return n;
    }
    
    public static boolean allTrue(boolean[] array) {
        for (int i = array.length; --i >= 0; ) {
            if (!array[i]) return false;
        }
        return true;
    }

    static boolean randomBoolean() {
        return random ? rng.nextBoolean() : false;
    }
    
    static int randomInt(int rangeTo) {
        return random ? rng.nextInt(rangeTo) : 0;
    }

    static int[] flattenReversed(ArrayList lists) {
        IntVector result = new IntVector();
        for (Iterator it = lists.iterator(); it.hasNext(); ) {
            int[] ints = (int[]) it.next();
            for (int i = ints.length; --i >= 0; ) {
                result.add(ints[i]);
            }
        }
        return result.toArray();
    }
    
    private static final char[] openBrackets = { '(', '[', '{' };
    
    static String wrapInBrackets(String name) {
        if (name.equals("tert-butyl")) return name;       
        int i = indexOfAnyChar(openBrackets, name);
        if (i == -1) return '(' + name + ')';
        char openBracket = name.charAt(i);
        if (openBracket == '[') return '{' + name + '}';
        if (openBracket == '(') return '[' + name + ']';
        return '(' + name + ')';
    }

    static void saveMolecule(Molecule m, String fname) {
        try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(fname))) {
            os.writeObject(m);
        } catch (IOException e) {}
    }

    static void removeConsecutiveDuplicates(List list) {
        Object[] prev = null;
        for (Iterator iter = list.iterator(); iter.hasNext(); ) {
            Object[] a = (Object[]) iter.next();
            if (!Arrays.equals(prev, a)) {
                prev = a;
            } else iter.remove();
        }
    }
    
    public static void assertTrue(boolean b) {
        if (!b) throw new Error();
    }

    public static String multipliedNames(ArrayList namesWithRepetitions) {
        StringBuffer result = new StringBuffer();
        for (ListIterator iter = namesWithRepetitions.listIterator();
             iter.hasNext(); ) {
            String name = (String) iter.next();
            int i = 1;
            for (; iter.hasNext(); ) {
                if (!name.equals(iter.next())) {
                    iter.previous();
                    break;
                }
                i++;
            }
            if (result.length() != 0) result.append(' ');
            result.append(Chem.greekPrefixOmitOne(i)).append(name);
        }
        return result.toString();
    }
    
    public static String unicodeSuperscriptNumber(int i) {
        StringBuffer buf = new StringBuffer();
        boolean negative = false;
        if (i < 0) {
            negative = true;
            buf.append('\u207b');
            i = -i;
        }
        do {
            int digit = i % 10;
            char c;
            switch (digit) {
                case 1:
                    c = '\u00b9';
                    break;
                case 2:
                    c = '\u00b2';
                    break;
                case 3:
                    c = '\u00b3';
                    break;
                default:
                    c = (char) (0x2070 + digit);
                    break;
            }
            buf.insert(negative ? 1 : 0, c);
            i /= 10;
        } while (i != 0);
        return buf.toString();
    }
    
    static int minOfThree(int a, int b, int c) {
        int mi = a;
        if (b < mi) {
            mi = b;
        }
        if (c < mi) {
            mi = c;
        }
        return mi;
    }

    public static int levenshteinDistance(String s, String t) {
        int n = s.length();
        int m = t.length();
        int[][] d = new int[n + 1][m + 1];
        for (int i = 0; i <= n; i++) {
            d[i][0] = i;
        }
        for (int j = 0; j <= m; j++) {
            d[0][j] = j;
        }
        for (int i = 1; i <= n; i++) {
            char si = s.charAt(i - 1);
            for (int j = 1; j <= m; j++) {
                int cost = si == t.charAt(j - 1) ? 0 : 1;
                d[i][j] = minOfThree(d[i - 1][j] + 1,
                                     d[i][j - 1] + 1, d[i - 1][j - 1] + cost);
            }
        }
        return d[n][m];
    }
    
    static MolAtom copyAtom(MolAtom a) {
        final MolAtom clone = (MolAtom) a.clone();
        if (clone instanceof SgroupAtom) {
            SgroupAtom sgAtom = (SgroupAtom) clone;
            sgAtom.getSgroup().getAtom(0).setAttach(3);
            sgAtom.getSgroup().getAtom(1).setAttach(3);
        }
        return clone;
    }
}
