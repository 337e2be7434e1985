/*
 * Holds element data indexed by atomic number: parallel symbol and name tables, a column (group)
 * computed from the atomic number, and lists of valences. The static block fills the valence rows
 * by looking up each symbol with findAtomicNumber, so SYMBOLS must be initialized first, which its
 * place ahead of the block ensures. Elements with no table entry keep a null row, which
 * getOxstateCount reports as zero.
 */
package beldetia.struc;

/**
 * Element data: symbols, names, columns and the usual valences (oxidation states).
 */
public class PeriodicSystem {
    /**
     * Index 0 is a placeholder so that each element sits at its atomic number, here 1 to 109; the
     * getters treat 0, negative and too large numbers as no element.
     */
    private static final String[] SYMBOLS = {"",
        "H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne",
        "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar", "K", "Ca",
        "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn",
        "Ga", "Ge", "As", "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr",
        "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In", "Sn",
        "Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd",
        "Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb",
        "Lu", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg",
        "Tl", "Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra", "Ac", "Th",
        "Pa", "U", "Np", "Pu", "Am", "Cm", "Bk", "Cf", "Es", "Fm",
        "Md", "No", "Lr", "Rf", "Db", "Sg", "Bh", "Hs", "Mt"};

    /**
     * Matches SYMBOLS entry by entry, so one atomic number indexes both tables.
     */
    private static final String[] NAMES = {"",
        "Hydrogen", "Helium", "Lithium", "Beryllium", "Boron", "Carbon", "Nitrogen", "Oxygen",
        "Fluorine", "Neon", "Sodium", "Magnesium", "Aluminium", "Silicon", "Phosphorus", "Sulfur",
        "Chlorine", "Argon", "Potassium", "Calcium", "Scandium", "Titanium", "Vanadium",
        "Chromium", "Manganese", "Iron", "Cobalt", "Nickel", "Copper", "Zinc", "Gallium",
        "Germanium", "Arsenic", "Selenium", "Bromine", "Krypton", "Rubidium", "Strontium",
        "Yttrium", "Zirconium", "Niobium", "Molybdenum", "Technetium", "Ruthenium", "Rhodium",
        "Palladium", "Silver", "Cadmium", "Indium", "Tin", "Antimony", "Tellurium", "Iodine",
        "Xenon", "Caesium", "Barium", "Lanthanum", "Cerium", "Praseodymium", "Neodymium",
        "Promethium", "Samarium", "Europium", "Gadolinium", "Terbium", "Dysprosium", "Holmium",
        "Erbium", "Thulium", "Ytterbium", "Lutetium", "Hafnium", "Tantalum", "Tungsten",
        "Rhenium", "Osmium", "Iridium", "Platinum", "Gold", "Mercury", "Thallium", "Lead",
        "Bismuth", "Polonium", "Astatine", "Radon", "Francium", "Radium", "Actinium", "Thorium",
        "Protactinium", "Uranium", "Neptunium", "Plutonium", "Americium", "Curium", "Berkelium",
        "Californium", "Einsteinium", "Fermium", "Mendelevium", "Nobelium", "Lawrencium",
        "Rutherfordium", "Dubnium", "Seaborgium", "Bohrium", "Hassium", "Meitnerium"};

    /** Usual valences of the main-group elements and common oxidation states of the others. */
    private static final int[][] OXSTATES = new int[SYMBOLS.length][];
    static {
        // Each entry is a symbol followed by its states, separated by single spaces.
        String[] table = {
            "H 1", "Li 1", "Be 2", "B 3", "C 4", "N 3 5", "O 2", "F 1", "Na 1", "Mg 2", "Al 3",
            "Si 4", "P 3 5", "S 2 4 6", "Cl 1 3 5 7", "K 1", "Ca 2", "Sc 3", "Ti 2 3 4",
            "V 2 3 4 5", "Cr 2 3 6", "Mn 2 3 4 6 7", "Fe 2 3", "Co 2 3", "Ni 2 3", "Cu 1 2",
            "Zn 2", "Ga 3", "Ge 2 4", "As 3 5", "Se 2 4 6", "Br 1 3 5 7", "Rb 1", "Sr 2", "Y 3",
            "Zr 4", "Nb 3 5", "Mo 2 3 4 5 6", "Tc 7", "Ru 2 3 4 6 8", "Rh 2 3 4", "Pd 2 4",
            "Ag 1", "Cd 2", "In 3", "Sn 2 4", "Sb 3 5", "Te 2 4 6", "I 1 3 5 7", "Xe 2 4 6 8",
            "Cs 1", "Ba 2", "La 3", "Ce 3 4", "Hf 4", "Ta 5", "W 2 4 5 6", "Re 4 6 7",
            "Os 2 3 4 6 8", "Ir 2 3 4 6", "Pt 2 4", "Au 1 3", "Hg 1 2", "Tl 1 3", "Pb 2 4",
            "Bi 3 5", "Po 2 4", "At 1 3 5 7", "Fr 1", "Ra 2", "Ac 3", "Th 4", "U 3 4 5 6"};
        for (int i = 0; i < table.length; i++) {
            // For "N 3 5" the split gives three parts, the states array becomes {3, 5} and it is
            // stored in the row for atomic number 7.
            String[] parts = table[i].split(" ");
            int[] states = new int[parts.length - 1];
            for (int j = 1; j < parts.length; j++) {
                states[j - 1] = Integer.parseInt(parts[j]);
            }
            OXSTATES[findAtomicNumber(parts[0])] = states;
        }
    }

    public static String getSymbol(int atno) {
        return atno > 0 && atno < SYMBOLS.length ? SYMBOLS[atno] : "";
    }

    public static String getName(int atno) {
        return atno > 0 && atno < NAMES.length ? NAMES[atno] : "";
    }

    /**
     * Returns the atomic number of an element symbol (first letter upper case), or 0.
     */
    public static int findAtomicNumber(String symbol) {
        // Linear, case-sensitive search that starts at 1, so the placeholder is never matched and
        // "CL" gives 0.
        for (int i = 1; i < SYMBOLS.length; i++) {
            if (SYMBOLS[i].equals(symbol)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the column (group 1-18) of the element; lanthanides and actinides are in column 3.
     */
    public static int getColumn(int atno) {
        if (atno <= 0 || atno >= SYMBOLS.length) {
            return 0;
        }
        if (atno == 1) {
            return 1;
        }
        if (atno == 2) {
            return 18;
        }
        // Periods 2 and 3 have eight members each: oxygen (8) gives (8 - 3) % 8 = 5 and column 5 +
        // 11 = 16, while sodium (11) wraps to position 0 and column 1.
        if (atno <= 18) {
            int pos = (atno - 3) % 8; // periods 2 and 3: columns 1, 2, 13-18
            return pos < 2 ? pos + 1 : pos + 11;
        }
        // Periods 4 and 5 fill all 18 columns in order, so iron (26) gives (26 - 19) % 18 + 1 = 8.
        if (atno <= 54) {
            return (atno - 19) % 18 + 1;
        }
        int pos = (atno - 55) % 32; // periods 6 and 7 with the f block
        if (pos < 2) {
            return pos + 1;
        }
        // Positions 2 to 16 hold lanthanum to lutetium or actinium onward, all put in column 3;
        // from position 17 the columns run on from 4, so hafnium (72) has position 17 and column
        // 4, and meitnerium (109) has position 22 and column 9.
        if (pos < 17) {
            return 3;
        }
        return pos - 13;
    }

    /**
     * Returns the number of valences (oxidation states) listed for the element.
     */
    public static int getOxstateCount(int atno) {
        // Zero both for numbers outside the table and for elements with no row.
        return atno > 0 && atno < OXSTATES.length && OXSTATES[atno] != null ? OXSTATES[atno].length : 0;
    }

    /**
     * Expects atno to have a row and i to be below getOxstateCount(atno); states come back in the
     * order the table lists them.
     */
    public static int getOxstate(int atno, int i) {
        return OXSTATES[atno][i];
    }
}
