/*
 * Names a ring system made of exactly two fused simple parts by fusion nomenclature: the attached
 * part's prefix, then a bracketed locant descriptor, then the base part's name. create checks the
 * ring system and returns null when it cannot be named this way. buildName builds a private Fusion
 * record that locates the shared atoms in both parts. It then chooses the base numbering, orients
 * the fusion bond, and picks the attached numbering with the lowest fusion locants before writing
 * the descriptor.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Fused ring system made of two parts, named by fusion nomenclature.
 */
public class GeneralFusedRingSystem extends SimplePart {

    RingSystem ringSystem;

    int[] ringOrder;

    SimplePart[] fusedParts;

    /**
     * Returns null unless the search finds exactly two parts, the rings have a chain order, and
     * each three consecutive rings in that order are attached on opposite sides; the loop checks
     * the triple ending at each index from the last down to 2.
     */
    public static SimplePart create(Molecule molecule, int[] mapping, RingSystem ringSystem) {
        SimplePart[] fusedParts = Search.findParts(molecule, mapping);
        if (fusedParts == null || fusedParts.length != 2) {
            return null;
        }
        int[] ringOrder = ringSystem.findChainOrder();
        if (ringOrder == null) {
            return null;
        }
        for (int i = ringOrder.length; --i >= 2;) {
            if (!ringSystem.isOppositeAttachment(ringOrder[i - 2], ringOrder[i - 1], ringOrder[i])) {
                return null;
            }
        }
        return new GeneralFusedRingSystem(molecule, mapping, ringSystem, ringOrder, fusedParts);
    }

    GeneralFusedRingSystem(Molecule molecule, int[] mapping, RingSystem ringSystem, 
            int[] ringOrder, SimplePart[] fusedParts) {
        super(molecule, mapping);
        this.ringSystem = ringSystem;
        this.ringOrder = ringOrder;
        this.fusedParts = fusedParts;
    } 

    /**
     * fusedParts[0] is the base and fusedParts[1] the attached part. selectBestRing must run
     * before findBestPoint, because it may swap the start and end locants that findBestPoint
     * compares.
     */
    String buildName(final int[] numbering, final int[] locants, final boolean elide, final boolean radicalCompositeName) {
        StringBuffer sb = new StringBuffer();
        Fusion ringFusion = buildFusion(fusedParts[1], fusedParts[0]);
        int[] baseNumbering = ringFusion.selectBestRing(fusedParts[0].getNumbering());
        int[] attachedNumbering = ringFusion.findBestPoint(fusedParts[1]);
        fusedParts[1].appendName(null, attachedNumbering, true, true, true, sb);
        appendFusionPrefix(fusedParts[1], attachedNumbering, sb);
        ringFusion.appendLocants(attachedNumbering, baseNumbering, sb);
        fusedParts[0].appendName(null, baseNumbering, true, true, true, sb);
        sb.append(fusedParts[0].buildNameWithFlags(null, baseNumbering, false, radicalCompositeName, true));
        return sb.toString();
    }

    /**
     * Gives one table entry per attachment set, with the first slot null and the second holding
     * the attachment locants.
     */
    int[][][] getLocants() {
        int[][] attached = ringSystem.getAttachmentPoints(ringOrder, originalMolecule.getAtomCount());
        for (int i = attached.length; --i >= 0;) {
            Util.waitForFrameClose();
        }
        int[][][] table = new int[attached.length][][];
        for (int i = attached.length; --i >= 0;) {
            table[i] = new int[][] { null, attached[i] };
        }
        return table;
    }

    /**
     * Known names map to fixed prefixes, and a cycloalkane drops its last two letters, so
     * cyclopentane becomes cyclopenta; any other name gets an o appended with elision.
     */
    void appendFusionPrefix(SimplePart part, int[] numberingTable, StringBuffer sb) {
        String name = part.buildName(null, numberingTable, false, false);
        String fusionPrefix;
        if (name == "anthracene") {
            fusionPrefix = "anthra";
        } else if (name == "benzene" || name.equals("cyclohexane")) {
            fusionPrefix = "benzo";
        } else if (name == "furan") {
            fusionPrefix = "furo";
        } else if (name == "pyridine") {
            fusionPrefix = "pyrido";
        } else if (name == "thiophene") {
            fusionPrefix = "thieno";
        } else if (name == "naphthalene") {
            fusionPrefix = "naphtho";
        } else if (name == "phenanthrene") {
            fusionPrefix = "phenanthro";
        } else if (name == "imidazole") {
            fusionPrefix = "imidazo";
        } else if (name == "pyrimidine") {
            fusionPrefix = "pyrimido";
        } else if (name.startsWith("cyclo") && name.endsWith("ane")) {
            fusionPrefix = name.substring(0, name.length() - 2);
        } else {
            sb.append(name);
            Util.appendWithElision("o", sb);
            return;
        }
        sb.append(fusionPrefix);
    }

    boolean isRingSystem() {
        return true;
    }

    boolean isFused() {
        return true;
    }

    boolean isSpiro() {
        return false;
    }

    boolean isMultiRing() {
        return true;
    }

    /**
     * Entries 1 and 3 of the match index the moved part's numbering, and entries 2 and 4 are
     * positions in the base part, which are turned into molecule atom indices.
     */
    Fusion buildFusion(SimplePart movedPart, SimplePart basePart) {
        Fusion fusion = new Fusion();
        int[] fusionPositions = Util.matchPositions(movedPart.indices, basePart.indices, 2);
        fusion.startLocant = fusionPositions[1];
        fusion.endLocant = fusionPositions[3];
        MolAtom startFusionAtom = basePart.atomAt(fusionPositions[2]);
        MolAtom endFusionAtom = basePart.atomAt(fusionPositions[4]);
        fusion.startAtomIndex = basePart.originalMolecule.indexOf(startFusionAtom);
        fusion.endAtomIndex = basePart.originalMolecule.indexOf(endFusionAtom);
        return fusion;
    }

    /**
     * Fusion bond between the parts: positions in the attached numbering, indices of the two
     * shared atoms in the base molecule, and a tie flag. selectBestRing may swap start and end, so
     * it must run before the other methods read them.
     */
    private static class Fusion {

        int startLocant;

        int endLocant;

        int startAtomIndex;

        int endAtomIndex;

        /**
         * Set by selectBestRing when another numbering matches the chosen one's lowest fusion
         * locant.
         */
        boolean tied;

        /**
         * Writes nothing when both numberings are null; otherwise it writes a descriptor such as
         * [2,3-b]. A hyphen appears only when both sides exist. On a tie the attached locants are
         * put in ascending order by swapping the stored start and end.
         */
        void appendLocants(int[] attachedNumbering, int[] baseNumbering, StringBuffer sb) {
            if (attachedNumbering == null && baseNumbering == null) {
                return;
            }
            sb.append('[');
            if (attachedNumbering != null) {
                if (tied && attachedNumbering[endLocant] < attachedNumbering[startLocant]) {
                    int swap = endLocant;
                    endLocant = startLocant;
                    startLocant = swap;
                }
                sb.append(Util.formatLocant(attachedNumbering[startLocant])).append(',').
                    append(Util.formatLocant(attachedNumbering[endLocant]));
                if (baseNumbering != null) {
                    sb.append('-');
                }
            }
            if (baseNumbering != null) {
                sb.append(letterLocant(baseNumbering));
            }
            sb.append(']');
        }

        private int minLocant(int[] numberingTable) {
            return Math.min(numberingTable[startAtomIndex], numberingTable[endAtomIndex]);
        }

        /**
         * Starts from the lower base locant of the two fusion atoms, so lowest 1 gives a and
         * lowest 2 gives b, then moves one letter further for each lettered locant whose major
         * number is not above that lowest.
         */
        char letterLocant(int[] numberingTable) {
            int lowest = minLocant(numberingTable);
            int letterLocant = 'a' + lowest - 1;
            for (int i = numberingTable.length; --i >= 0;) {
                if (Util.locantLetter(numberingTable[i]) != '\0') {
                    if (Util.locantMajor(numberingTable[i]) <= lowest) {
                        letterLocant++;
                    }
                }
            }
            return (char) letterLocant;
        }

        /**
         * Keeps the numbering with the smallest locant at the start position, breaking ties by the
         * end position; an equal candidate never replaces the current one.
         */
        int[] findBestPoint(SimplePart part) {
            int[][][] positions = part.getNumbering();
            int[] result = positions[0][1];
            for (int i = positions.length; --i >= 1;) {
                int[] trial = positions[i][1];
                if (trial[startLocant] < result[startLocant] ||
                        (trial[startLocant] == result[startLocant] && trial[endLocant] < result[endLocant])) {
                    result = trial;
                }
            }
            return result;
        }

        /**
         * Keeps the numbering whose fusion atoms have the smallest lower locant; tied ends true
         * only if another numbering equalled the best after its last improvement. The fusion is
         * then turned so the start atom carries that lower locant, swapping atom indices and
         * locants together so they stay paired.
         */
        int[] selectBestRing(int[][][] numberings) {
            int[] bestNumberingTable = numberings[0][1];
            tied = false;
            for (int i = numberings.length; --i >= 1;) {
                int[] trial = numberings[i][1];
                if (minLocant(trial) < minLocant(bestNumberingTable)) {
                    bestNumberingTable = trial;
                    tied = false;
                } else if (minLocant(trial) == minLocant(bestNumberingTable)) {
                    tied = true;
                }
            }
            if (bestNumberingTable != null && minLocant(bestNumberingTable) == bestNumberingTable[endAtomIndex]) {
                int swapAtoms = endAtomIndex;
                endAtomIndex = startAtomIndex;
                startAtomIndex = swapAtoms;
                int swapLocants = endLocant;
                endLocant = startLocant;
                startLocant = swapLocants;
            }
            return bestNumberingTable;
        }

    }
}
