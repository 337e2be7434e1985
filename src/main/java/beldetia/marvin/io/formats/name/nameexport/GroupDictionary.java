package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * The characteristic groups of substitutive nomenclature that are recognised as templates.
 * <p>
 * {@link GroupSearch} matches the entries of {@link #structures} in array order, and an atom
 * claimed by one entry is not offered to the later ones, so the entries stand in their order of
 * seniority (IUPAC P-41): acids (with their esters, acid halides, anions and cations, which
 * {@link Acid} derives from the acid entry), amides, nitriles, aldehydes, ketones, and at the end
 * the groups that are only ever cited as prefixes.
 * <p>
 * Groups made of a single terminal heteroatom are not templates: -OH, -SH, -NH2, =NH and the
 * like are named by {@link SimpleGroup} (whose order keys, {@code sortKey(18 -/+ bond, 0, atno)},
 * share the key space of {@link Structure#rank}), halogens by {@link Halogen} and ethers by
 * {@link Ether}, {@link EtherParent} and {@link EtherSubstituent}. The C=O of a ketone is an
 * entry because a chain does not shed a doubly bonded oxygen as a simple group.
 * <p>
 * Seniority classes (the first component of a rank key; lower is more senior): 4 anions,
 * 6 cations, 7 acids, 8 anhydrides, 9 esters, 10 acid halides, 11 amides, 12 hydrazides,
 * 13 imides, 14 nitriles, 15 aldehydes, 16 ketones, 17 alcohols, 19 amines, 20 imines.
 */
class GroupDictionary {

    /** Seniority classes, see {@link Structure#rank}. */
    static final int ACID = 7;
    static final int ESTER = 9;
    static final int ACID_HALIDE = 10;
    static final int AMIDE = 11;
    static final int NITRILE = 14;
    static final int ALDEHYDE = 15;
    static final int KETONE = 16;
    /** Class of the groups that are only cited as prefixes. */
    static final int PREFIX_ONLY = 0;

    /**
     * The characteristic groups in their order of seniority. Arguments: class, key (the rank
     * within the class), kind (the initial seniority class), suffix name, prefix name, template.
     */
    static Structure[] structures = {
        new Acid(0, ACID, "carboxylic acid", "carboxy", "C(=O)[OH]"),
        new Acid(1, ACID, "carbothioic O-acid", "hydroxycarbonothioyl", "C(=S)[OH]"),
        new Acid(2, ACID, "sulfonic acid", "sulfo", "S(=O)(=O)[OH]"),
        new Acid(3, ACID, "sulfinic acid", "sulfino", "S(=O)[OH]"),
        new Structure(AMIDE, 0, AMIDE, "carboxamide", "carbamoyl", "C(=O)[NH2] |$;;N$|"),
        new Structure(AMIDE, 1, AMIDE, "carbothioamide", "carbamothioyl", "C(=S)[NH2] |$;;N$|"),
        new Structure(AMIDE, 2, AMIDE, "sulfonamide", "sulfamoyl", "S(=O)(=O)[NH2] |$;;;N$|"),
        new Structure(NITRILE, 0, NITRILE, "carbonitrile", "cyano", "C#N"),
        new Aldehyde(8, ALDEHYDE, "carbaldehyde", "formyl", "C=O"),
        new Aldehyde(16, ALDEHYDE, "carbothialdehyde", "methanethioyl", "C=S"),
        new Structure(KETONE, 8, KETONE, "one", "oxo", "C=O"),
        new Structure(PREFIX_ONLY, 0, PREFIX_ONLY, null, "nitro", "N(=O)=O"),
        new Structure(PREFIX_ONLY, 1, PREFIX_ONLY, null, "azido", "N=N#N"),
        new Structure(PREFIX_ONLY, 2, PREFIX_ONLY, null, "nitroso", "N=O"),
        new Structure(PREFIX_ONLY, 3, PREFIX_ONLY, null, "sulfonyl", "S(=O)=O").elidingPrefix(),
        new Structure(PREFIX_ONLY, 4, PREFIX_ONLY, null, "sulfinyl", "S=O").elidingPrefix(),
    };

    /**
     * A characteristic group: its template, names and the flags that steer its matching in
     * {@link Acyclic#searchGroups} and its naming in {@link CharacteristicGroup}.
     */
    static class Structure {
        /** The family of the entry (7 for {@link Acid}, 15 for {@link Aldehyde}). */
        private final int classId;
        /** The rank within the seniority class, the last component of the rank key. */
        final int key;
        /** The current seniority class; {@link Acid} moves it to ester, halide, ion... */
        private int kind;
        /** The middle component of the rank key. */
        private int importance;

        /** The suffix name of the group ({@link Acid} rewrites it while matching). */
        String name;
        /** The prefix name of the group as given in the table. */
        final String alias;
        /** The template. {@link #query} and {@link #molecule} are the same molecule. */
        Molecule query;
        Molecule molecule;

        /** The suffix, null for groups only cited as prefixes. */
        String suffix;
        /** The prefix. */
        String prefix;
        /** The prefix used when the matched atom carries a radical, or null. */
        String altPrefix;
        /** The prefixes of ylides (carbon and other atoms), or null. */
        String ylideneCarbonPrefix;
        String ylideneOtherPrefix;
        /** The form the group takes as a substituent part; null if it is not built as a part. */
        String substituentForm;
        /** Text put before the name when the group is principal (such as "N-"), or null. */
        String prefixText;
        /** The acyl prefix {@link Acid} derives from a rewritten name, or null. */
        String acylName;
        /** Name of a parent structure the group forms, cited in the substituent list, or null. */
        String structureName;

        /** The order of the group among parts; Integer.MAX_VALUE when it has none. */
        int order;
        /** The rank key of the group as a principal group, -1 if it cannot be one. */
        int seniority;
        /** The bond type between the group and its parent, 0 for any. */
        int bondType = MolBond.SINGLE;
        /** Overrides the priority of the part (0: the part's own). */
        int priority;

        /** Search options applied by {@link GroupSearch}. */
        boolean ignoreCharge = true;
        boolean ignoreQueryProperties = true;
        /** The first template atom is a chain atom: it is not consumed by the group. */
        boolean firstAtomShared;
        /** The group is linked to the rest through its first atom. */
        boolean linkAtFirstAtom;
        /** The prefix is cited explicitly even for the principal group. */
        boolean explicitPrefix;
        /** The substituents on the group atoms always take locants. */
        boolean alwaysLocanted;
        /** The substituents on the group atoms take locants unless labelled. */
        boolean locanted;
        /** The group elides the suffix of its substituents. */
        boolean elidesPrefix;
        /** The position of the group on a chain is not implied by its suffix: its locant is cited. */
        boolean bracketed;
        /** The group with its substituents can be the whole parent (a functional parent). */
        boolean canBeSuffix;
        /** The group is an acid. */
        boolean acidFlag;
        /** The name can be a suffix. */
        boolean suffixEnabled;
        /** {@link #acylName} is a special prefix built from a substituent. */
        boolean specialAcyl;

        /**
         * @param classId the family of the entry
         * @param key     the rank within the seniority class
         * @param kind    the seniority class, {@link GroupDictionary#PREFIX_ONLY} for prefixes
         * @param name    the suffix name, or null
         * @param alias   the prefix name
         * @param smarts  the template: a (CX)SMILES where {@code *} is any atom, bracket hydrogen
         *                counts become the "H" query property and {@code $...$} labels the
         *                locants of the atoms (such as N)
         */
        Structure(int classId, int key, int kind, String name, String alias, String smarts)
        {
            this.classId = classId;
            this.key = key;
            this.kind = kind;
            this.name = name;
            this.alias = alias;
            suffix = name;
            prefix = alias;
            substituentForm = alias;
            // an amide bonded through its nitrogen is cited as an acylamino prefix: carboxamide
            // gives amido, carbothioamide thioamido, sulfonamide sulfonamido
            if (kind == AMIDE) altPrefix = name.replaceFirst("^carbox?", "").replaceFirst("e$", "o").intern();
            suffixEnabled = name != null && kind != PREFIX_ONLY;
            molecule = query = readTemplate(smarts);
            firstAtomShared = linkAtFirstAtom = query.getAtom(0).getAtno() == Chem.C;
            // a carbon group whose template takes three of its bonds ends a chain, and its suffix
            // implies the locant; any other group cites its locant
            int bonds = 0;
            for (int j = query.getAtom(0).getBondCount(); --j >= 0; ) {
                bonds += query.getAtom(0).getBond(j).getType();
            }
            bracketed = !firstAtomShared || bonds != 3;
            for (int i = query.getAtomCount(); --i >= 0; ) {
                if (query.getAtom(i).getCharge() != 0) ignoreCharge = false;
            }
            updateRank();
        }

        /** Marks the entry as eliding the suffix of its substituents (methanesulfonyl). */
        Structure elidingPrefix()
        {
            elidesPrefix = true;
            return this;
        }

        /** Sets up an aldehyde entry: its carbon is a chain atom bearing hydrogen. */
        void initAldehyde()
        {
            suffixEnabled = true;
            firstAtomShared = linkAtFirstAtom = true;
            bracketed = false;
            updateRank();
        }

        /** Returns the rank key of a class; lower keys are more senior. */
        static int rank(int cls, int importance, int key)
        {
            return (cls << 24) | ((importance & 0xfff) << 12) | (key & 0xfff);
        }

        /** Same as {@link #rank}. */
        static int sortKey(int cls, int importance, int key)
        {
            return rank(cls, importance, key);
        }

        int getClassId()
        {
            return classId;
        }

        int getKind()
        {
            return kind;
        }

        void setKind(int kind)
        {
            this.kind = kind;
            updateRank();
        }

        int getImportance()
        {
            return importance;
        }

        void setImportance(int importance)
        {
            this.importance = importance;
            updateRank();
        }

        boolean isLocanted()
        {
            return locanted || alwaysLocanted;
        }

        String getStructureName()
        {
            return structureName;
        }

        int getPriority()
        {
            return priority;
        }

        /** Recomputes order and seniority from the class, importance and key. */
        private void updateRank()
        {
            if (suffixEnabled && suffix != null && kind != PREFIX_ONLY) {
                seniority = order = rank(kind, importance, key);
            } else {
                seniority = -1;
                order = Integer.MAX_VALUE;
            }
        }

        /**
         * Returns the entry to use for one match in the given molecule: a fresh copy for the
         * entries that keep state while matching (Cloneable ones such as {@link Acid}), this entry
         * for the others.
         */
        Structure forMolecule(Molecule mol)
        {
            if (!(this instanceof Cloneable)) return this;
            Structure copy;
            try {
                copy = (Structure) clone();
            } catch (CloneNotSupportedException e) {
                return this;
            }
            copy.recordAtomCount(mol);
            return copy;
        }

        /** Called with the molecule the copy made by {@link #forMolecule} matches in. */
        void recordAtomCount(Molecule mol)
        {
        }

        /**
         * Tells whether the target atom (an atom of the original molecule) matches the template
         * atom: the charges are equal, and a hydrogen count given in the template is met, counting
         * each bond beyond the template bonds as a substituted hydrogen.
         */
        boolean matchesAtom(MolAtom atom, MolAtom pattern)
        {
            int atno = pattern.getAtno();
            if (atno == MolAtom.ANY || atno == MolAtom.LIST) return true;
            if (atom.getCharge() != pattern.getCharge()) return false;
            int h = pattern.getQPropAsInt("H");
            if (h < 0) return true;
            int count = Chem.totalHydrogenCount(atom);
            if (pattern == query.getAtom(0)) {
                return count <= h;
            }
            int extra = heavyBondCount(atom) - pattern.getBondCount();
            return count + Math.max(extra, 0) == h;
        }

        /** The template atom may be the root of a radical (attachment) match. */
        boolean matchesRootAtom(MolAtom atom, MolAtom pattern)
        {
            return true;
        }

        /**
         * Tells whether the target atom may be the radical (attachment) atom of the part when it
         * is matched to the template atom: the first atom always may, others if they bear
         * hydrogens (not an atom list standing for an acid hydroxyl: an ester oxygen attached to
         * the parent is cited as acyloxy).
         */
        boolean matchesRadical(MolAtom atom, MolAtom pattern)
        {
            if (pattern == query.getAtom(0)) return matchesRootAtom(atom, pattern);
            return pattern.getQPropAsInt("H") > 0;
        }

        /** The first atom is compared by its bond count too. */
        boolean checksFirstAtom()
        {
            return false;
        }

        /**
         * Tells whether the target atom may have more bonds than the template atom it is matched
         * to, the further bonds being substituents of the group.
         */
        boolean allowsExtraBonds(MolAtom atom, MolAtom pattern, Molecule mol, int[] matched)
        {
            int extra = heavyBondCount(atom) - pattern.getBondCount();
            if (extra == 0) return true; // only bonds to explicit hydrogens differ
            return extra > 0 && isValidAcylMatch(atom, pattern, mol, matched);
        }

        /**
         * Tells whether the target atom with further bonds is a valid match of the template atom.
         * Here: the template atom carries hydrogens (or is an atom list standing for a hydroxyl),
         * which substituents may replace.
         */
        boolean isValidAcylMatch(MolAtom atom, MolAtom pattern, Molecule target, int[] mapping)
        {
            return isSubstitutable(pattern);
        }

        /** The substituents found on the group atoms are named as parts of the group. */
        boolean keepsSubstituents()
        {
            return true;
        }

        /** Finishes a match: false if it is to be dropped, else the names and rank are updated. */
        boolean isApplicable()
        {
            if (!canBuildName()) return false;
            if (suffixEnabled && name != null && kind != PREFIX_ONLY) {
                suffix = name.intern();
            }
            if (acylName != null) {
                prefix = substituentForm = acylName;
            }
            updateRank();
            return true;
        }

        /** Builds the name after matching; false if it cannot be built. */
        boolean canBuildName()
        {
            return true;
        }

        public String toString()
        {
            return name != null ? name : alias;
        }

        /** A template atom with hydrogens, or an atom list, can bear substituents. */
        static boolean isSubstitutable(MolAtom pattern)
        {
            return pattern.getQPropAsInt("H") > 0 || pattern.getAtno() == MolAtom.LIST;
        }

        /** Returns the number of bonds of the atom to atoms other than hydrogen. */
        static int heavyBondCount(MolAtom atom)
        {
            int n = 0;
            for (int i = atom.getBondCount(); --i >= 0; ) {
                if (((MolAtom) atom.getLigand(i)).getAtno() != Chem.H) n++;
            }
            return n;
        }

        /**
         * Reads the template with the SMILES reader, then sets the "H" query property of the
         * bracket atoms from their hydrogen counts, makes {@code *} atoms any-atoms (112) and
         * applies the {@code $...$} labels as aliases.
         */
        static Molecule readTemplate(String smarts)
        {
            Molecule mol = new Molecule();
            try {
                new CxsmilesImport().readMol(smarts, mol);
            } catch (Exception e) {
                throw new Error("Cannot read group template " + smarts + ": " + e);
            }
            int space = smarts.indexOf(' ');
            String smiles = space < 0 ? smarts : smarts.substring(0, space);
            String[] labels = readLabels(space < 0 ? "" : smarts.substring(space));
            ArrayList atoms = scanAtoms(smiles);
            // bracket hydrogens read as atoms are dropped: the counts go to the query property
            for (int i = mol.getAtomCount(); atoms.size() < mol.getAtomCount() && --i >= 0; ) {
                if (mol.getAtom(i).getAtno() == Chem.H) mol.removeNode(mol.getAtom(i));
            }
            if (atoms.size() != mol.getAtomCount()) {
                throw new Error("Group template " + smarts + " read as " + mol.getAtomCount() + " atoms");
            }
            for (int i = mol.getAtomCount(); --i >= 0; ) {
                MolAtom atom = mol.getAtom(i);
                int h = ((Integer) atoms.get(i)).intValue();
                if (h == -2) {
                    atom.setAtno(MolAtom.ANY);
                } else if (h >= 0) {
                    atom.setQProp("H", Integer.valueOf(h));
                }
                String label = i < labels.length ? labels[i] : null;
                if (label != null && label.length() > 0) {
                    if (atom.getAliasstr() == null || atom.getAliasstr().length() == 0) {
                        atom.setAliasstr(label);
                    }
                } else if (atom.getAliasstr() != null && atom.getAliasstr().length() == 0) {
                    atom.setAliasstr(null);
                }
            }
            return mol;
        }

        /**
         * Lists the atoms of a SMILES in order: the hydrogen count of a bracket atom, -1 for an
         * atom outside brackets, -2 for {@code *}.
         */
        private static ArrayList scanAtoms(String smiles)
        {
            ArrayList atoms = new ArrayList();
            for (int i = 0; i < smiles.length(); i++) {
                char c = smiles.charAt(i);
                if (c == '[') {
                    int end = smiles.indexOf(']', i);
                    atoms.add(Integer.valueOf(bracketHydrogens(smiles.substring(i + 1, end))));
                    i = end;
                } else if (c == '*') {
                    atoms.add(Integer.valueOf(-2));
                } else if ("BCNOPSFIbcnops".indexOf(c) >= 0) {
                    atoms.add(Integer.valueOf(-1));
                    if ((c == 'B' || c == 'C') && i + 1 < smiles.length()
                        && smiles.charAt(i + 1) == (c == 'B' ? 'r' : 'l')) {
                        i++;
                    }
                }
            }
            return atoms;
        }

        /** Returns the hydrogen count written in a bracket atom, such as 2 for NH2. */
        private static int bracketHydrogens(String atom)
        {
            int i = 0;
            while (i < atom.length() && Character.isDigit(atom.charAt(i))) i++; // isotope
            if (i < atom.length()) i++; // the symbol's first letter
            while (i < atom.length() && Character.isLowerCase(atom.charAt(i))) i++;
            while (i < atom.length() && atom.charAt(i) == '@') i++;
            if (i >= atom.length() || atom.charAt(i) != 'H') return 0;
            int j = ++i;
            while (j < atom.length() && Character.isDigit(atom.charAt(j))) j++;
            return j == i ? 1 : Integer.parseInt(atom.substring(i, j));
        }

        /** Returns the atom labels of a CXSMILES extension such as {@code |$;;N$|}. */
        private static String[] readLabels(String extension)
        {
            int start = extension.indexOf('$');
            if (start < 0) return new String[0];
            int end = extension.indexOf('$', start + 1);
            if (end < 0) return new String[0];
            return extension.substring(start + 1, end).split(";", -1);
        }
    }
}
