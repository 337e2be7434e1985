/*
 * Builds a catalogue of named ring parent structures and sorts it for lookup. Each entry is parsed
 * from a CXSMILES string whose $...$ block gives the locant of every pattern atom. The inner
 * Structure objects are created while the structures field initializes, and each parses its string
 * with the owning Dictionary's parser into a query Molecule. Entries whose patterns allow several
 * elements override classify. It receives a molecule and an array indexed by pattern atom
 * position, reads the matched atom and returns a specific name or null. The constructor then sorts
 * the array with dictionaryOrder, and getStructures hands out that sorted array.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Each instance owns its own parser and parses every entry again, so building a Dictionary repeats
 * all the parsing work.
 */
public
class Dictionary
{
    // Must be initialized before the structures, whose constructors use it.
    private CxsmilesImport parser = new CxsmilesImport();

    /**
     * Each entry gives a name, a CXSMILES pattern and optionally aromatic=false. The $...$ block
     * lists one locant per atom in SMILES order: for naphthalene the first atom gets 7 and the
     * fourth gets 4a. Bracketed lists such as [n,as,p] let one pattern cover several elements;
     * those entries pass no name and override classify instead. Declaration order matters only for
     * entries that dictionaryOrder ranks equal, because the sort keeps such entries in this order.
     */
    Structure[] structures =
    {
        new Structure(
                "benzene",
                "c1ccccc1",
                false),
        new Structure(
                "pyridazine",
                "n1ncccc1 |$1;2;3;4;5;6$|")
                        .markVariable(),
        new Structure(
                "pyrimidine",
                "n1cnccc1 |$1;2;3;4;5;6$|")
                        .markVariable(),
        new Structure(
                "imidazolidine",
                "N1CNCC1 |$1;2;3;4;5$|",
                false),
        new Structure(
                "imidazole",
                "n1cncc1 |$1;2;3;4;5$|"),
        new Structure(
                "piperazine",
                "C1CNCCN1 |$3;2;1;6;5;4$|",
                false),
        new Structure(
                "pyrazine",
                "c1cnccn1 |$3;2;1;6;5;4$|"),
        new Structure(
                "pyrazolidine",
                "N1NCCC1 |$1;2;3;4;5$|",
                false),
        new Structure(
                "pyrazole",
                "n1nccc1 |$1;2;3;4;5$|"),
        new Structure(
                "morpholine",
                "O1CCNCC1 |$1;2;3;4;5;6$|",
                false),
        new Structure(
                "thiomorpholine",
                "S1CCNCC1 |$1;2;3;4;5;6$|",
                false),
        new Structure(
                "selenomorpholine",
                "[Se]1CCNCC1 |$1;2;3;4;5;6$|",
                false),
        new Structure(
                "telluromorpholine",
                "[Te]1CCNCC1 |$1;2;3;4;5;6$|",
                false),
        new Structure(
                "adamantane",
                "C1C2CC3CC1CC(C2)C3 " +
                "|$9;5;4;3;2;1;8;7;6;10$|"),
        new Structure(
                "ovalene",
                "c1cc2ccc3cc4ccc5ccc6ccc7cc8ccc1c9c2c3c%10c4c5c6c7c%10c89 " +
                "|$11;10;9a;9;8;7a;7;6a;6;5;4a;4;3;2a;2;1;14a;14;13a;13;12;11a;11a^1;9a^1;7a^1;6a^2;6a^1;4a^1;2a^1;14a^1;13a^2;13a^1$|"),
        new Structure(
                "pyranthrene",
                "c1ccc2c(c1)cc3ccc4cc5c6ccccc6cc7ccc8cc2c3c4c8c57 " +
                "|$10;11;12;12a;8a;9;8;7a;7;6;5a;5;4b;4a;4;3;2;1;16a;16;15a;15;14;13a;13;12b;7a^1;5a^1;13a^1;4b^1$|"),
        new Structure(
                "coronene",
                "c1cc2ccc3ccc4ccc5ccc6ccc1c7c2c3c4c5c67 " +
                "|$12;11;10a;10;9;8a;8;7;6a;6;5;4a;4;3;2a;2;1;12a;12a^1;10a^1;8a^1;6a^1;4a^1;2a^1$|"),
        new Structure(
                "rubicene",
                "c1ccc2c(c1)c3cccc4c5c6ccccc6c7cccc(c2c34)c57 " +
                "|$12;13;14;14a;10b;11;10a;10;9;8;7c;7b;7a;7;6;5;4;3b;3a;3;2;1;14c;14b;7c^1;3a^1$|"),
        new Structure(
                "perylene",
                "c1cc2cccc3c4cccc5cccc(c(c1)c23)c45 " +
                "|$5;4;3a;3;2;1;12b;12a;12;11;10;9a;9;8;7;6b;6a;6;3a^1;6b^1$|"),
        new Structure(
                "picene",
                "c1ccc2c(c1)ccc3c2ccc4c5ccccc5ccc34 " +
                "|$10;11;12;12a;8a;9;8;7;6b;12b;13;14;14a;14b;1;2;3;4;4a;5;6;6a$|"),
        new Structure(
                "pleiadene",
                "c1ccc2cc3cccc4cccc(cc2c1)c34 " +
                "|$10;9;8;7a;7;6a;6;5;4;3a;3;2;1;12a;12;11a;11;3a^1$|"),
        new Structure(
                "chrysene",
                "c1ccc2c(c1)ccc3c4ccccc4ccc23 " +
                "|$8;9;10;10a;6a;7;6;5;4b;4a;4;3;2;1;12a;12;11;10b$|"),
        new Structure(
                "pyrene",
                "c1cc2ccc3cccc4ccc(c1)c2c34 " +
                "|$2;1;10a;10;9;8a;8;7;6;5a;5;4;3a;3;3a^1;5a^1$|"),
        new Structure(
                "fluoranthene",
                "c1ccc2c(c1)c3cccc4cccc2c34 " +
                "|$8;9;10;10a;6b;7;6a;6;5;4;3a;3;2;1;10b;3a^1$|"),
        new Structure(
                "anthracene",
                "c1ccc2cc3ccccc3cc2c1 " +
                "|$7;6;5;10a;10;4a;4;3;2;1;9a;9;8a;8$|"),
        new Structure(
                "phenanthrene",
                "c1ccc2c(c1)ccc3ccccc23 " +
                "|$7;6;5;4b;8a;8;9;10;10a;1;2;3;4;4a$|"),
        new Structure(
                "phenalene",
                "c1ccc2cccc3cccc1c23 " +
                "|$1;2;3;3a;4;5;6;6a;7;8;9;9a;3a^1$|"),
        new Structure(
                "fluorene",
                "c1c2ccccc2c3ccccc13 " +
                "|$9;8a;8;7;6;5;4b;4a;4;3;2;1;9a$|"),
        new Structure(
                "s-indacene",
                "c1cc2cc3cccc3cc2c1 " +
                "|$2;3;3a;4;4a;5;6;7;7a;8;8a;1$|"),
        new Structure(
                "as-indacene",
                "c1cc2ccc3cccc3c2c1 " +
                "|$2;3;3a;4;5;5a;6;7;8;8a;8b;1$|"),
        new Structure(
                "azulene",
                "c1cc2cccccc2c1 " +
                "|$2;1;8a;8;7;6;5;4;3a;3$|"),
        new Structure(
                "naphthalene",
                "c1ccc2ccccc2c1 " +
                "|$7;6;5;4a;4;3;2;1;8a;8$|"),
        new Structure(
                "indene",
                "c1cc2ccccc2c1 " +
                "|$2;3;3a;4;5;6;7;7a;1$|"),
        new Structure(
                "acenaphthylene",
                "c1cc2cccc3cccc1c23 " +
                "|$1;2;2a;3;4;5;5a;6;7;8;8a;2a^1$|"),
        new Structure(
                "aceanthrylene",
                "c1cc2c3c1cccc3cc4ccccc24 " +
                "|$2;1;10b;2a^1;2a;3;4;5;5a;6;6a;7;8;9;10;10a$|"),
        new Structure(
                "acephenanthrylene",
                "c1cc2cc3ccccc3c4cccc1c24 " +
                "|$4;5;5a;6;6a;7;8;9;10;10a;10b;1;2;3;3a;3a^1$|"),
        new Structure(
                "1,7-phenanthroline",
                "c1cnc2c(c1)ccc3ncccc23 " +
                "|$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
        new Structure(
                "1,8-phenanthroline",
                "c1cnc2c(c1)ccc3cnccc23 " +
                "|$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
        new Structure(
                "1,9-phenanthroline",
                "c1cnc2c(c1)ccc3ccncc23 " +
                "|$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
        new Structure(
                "1,10-phenanthroline",
                "c1cnc2c(c1)ccc3cccnc23 " +
                "|$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
        new Structure(
                "2,7-phenanthroline",
                "c1cnc2ccc3ccncc3c2c1 " +
                "|$9;8;7;6a;6;5;4a;4;3;2;1;10b;10a;10$|"),
        new Structure(
                "2,8-phenanthroline",
                "c1cc2ccc3cnccc3c2cn1 " +
                "|$3;4;4a;5;6;6a;7;8;9;10;10a;10b;1;2$|"),
        new Structure(
                "2,9-phenanthroline",
                "c1cc2ccc3ccncc3c2cn1 " +
                "|$3;4;4a;5;6;6a;7;8;9;10;10a;10b;1;2$|"),
        new Structure(
                "3,7-phenanthroline",
                "c1cnc2ccc3cnccc3c2c1 " +
                "|$9;8;7;6a;6;5;4a;4;3;2;1;10b;10a;10$|"),
        new Structure(
                "3,8-phenanthroline",
                "c1cc2c(ccc3cnccc23)cn1 " +
                "|$2;1;10b;4a;5;6;6a;7;8;9;10;10a;4;3$|"),
        new Structure(
                "4,7-phenanthroline",
                "c1cnc2ccc3ncccc3c2c1 " +
                "|$2;3;4;4a;5;6;6a;7;8;9;10;10a;10b;1$|"),
        new Structure(
                "perimidine",
                "c1cc2cccc3nccc(c1)c23 " +
                "|$5;6;6a;7;8;9;9a;1;2;3;3a;4;3a^1$|"),
        new Structure(
                "c1ccc2[n,as,p]c3ccccc3cc2c1 " +
                "|$2;3;4;4a;10;10a;5;6;7;8;8a;9;9a;1$|")
        {
            // Index 4 is the fifth SMILES atom, the [n,as,p] list atom labelled 10, so the element
            // found there in the matched molecule picks the name. An element outside the three
            // cases reaches the default and throws an Error, which is not an Exception and so
            // escapes catch (Exception) blocks.
            String classify(Molecule query, int[] atomMapping)
            {
                switch (query.getAtom(atomMapping[4]).getAtno())
                {
                    case Chem.N:
                        return "acridine";
                    case Chem.P:
                        return "acridophosphine";
                    case Chem.As:
                        return "acridarsine";
                    default:
                        throw new Error("Unhandled case");
                }
            }
        },
        new Structure(
                "c1ccc2c(c1)c[n,as,p]c3ccccc23 " +
                "|$8;9;10;10a;6a;7;6;5;4a;4;3;2;1;10b$|")
        {
            // Index 7 is the [n,as,p] atom, labelled 5 in the list: c1, c, c, c2, c, c1 and c
            // count atoms 0 to 6 before it.
            String classify(Molecule query, int[] atomMapping)
            {
                switch (query.getAtom(atomMapping[7]).getAtno())
                {
                    case Chem.N:
                        return "phenanthridine";
                    case Chem.P:
                        return "phosphanthridine";
                    case Chem.As:
                        return "arsanthridine";
                    default:
                        throw new Error("Unhandled case");
                }
            }
        },
        new Structure(
                "carbazole",
                "c1ccc2c(c1)nc3ccccc23 " +
                "|$2;3;4;4a;9a;1;9;8a;8;7;6;5;4b$|"),
        new Structure(
                "pteridine",
                "c1cnc2ncncc2n1 " +
                "|$6;7;8;8a;1;2;3;4;4a;5$|"),
        new Structure(
                "cinnoline",
                "c1ccc2nnccc2c1 " +
                "|$6;7;8;8a;1;2;3;4;4a;5$|"),
        new Structure(
                "quinazoline",
                "c1ccc2ncncc2c1 " +
                "|$6;7;8;8a;1;2;3;4;4a;5$|"),
        new Structure(
                "quinoxaline",
                "c1ccc2nccnc2c1 " +
                "|$6;7;8;8a;1;2;3;4;4a;5$|"),
        new Structure(
                "1,5-naphthyridine",
                "c1cnc2cccnc2c1 " +
                "|$3;2;1;8a;8;7;6;5;4a;4$|"),
        new Structure(
                "1,6-naphthyridine",
                "c1cnc2ccncc2c1 " +
                "|$3;2;1;8a;8;7;6;5;4a;4$|"),
        new Structure(
                "1,7-naphthyridine",
                "c1cnc2cnccc2c1 " +
                "|$3;2;1;8a;8;7;6;5;4a;4$|"),
        new Structure(
                "1,8-naphthyridine",
                "c1cnc2ncccc2c1 " +
                "|$3;2;1;8a;8;7;6;5;4a;4$|"),
        new Structure(
                "2,6-naphthyridine",
                "c1cc2cnccc2cn1 " +
                "|$3;4;4a;5;6;7;8;8a;1;2$|"),
        new Structure(
                "2,7-naphthyridine",
                "c1cc2ccncc2cn1 " +
                "|$3;4;4a;5;6;7;8;8a;1;2$|"),
        new Structure(
                "phthalazine",
                "c1ccc2cnncc2c1 " +
                "|$6;7;8;8a;1;2;3;4;4a;5$|"),
        new Structure(
                "c1ccc2[n,as,p]cccc2c1 " +
                "|$6;7;8;8a;1;2;3;4;4a;5$|")
        {
            // Reads index 4, the list atom at locant 1. This entry and the next share the same
            // skeleton and differ only in whether the list atom sits at locant 1 or 2.
            String classify(Molecule query, int[] atomMapping)
            {
                switch (query.getAtom(atomMapping[4]).getAtno())
                {
                    case Chem.N:
                        return "quinoline";
                    case Chem.P:
                        return "phosphinoline";
                    case Chem.As:
                        return "arsinoline";
                    default:
                        throw new Error("Unhandled case");
                }
            }
       },
        new Structure(
                "c1ccc2c[n,as,p]ccc2c1 " +
                "|$6;7;8;8a;1;2;3;4;4a;5$|")
        {
            // Same scheme with the list atom one place further along, at index 5, which is locant
            // 2.
            String classify(Molecule query, int[] atomMapping)
            {
                switch (query.getAtom(atomMapping[5]).getAtno())
                {
                    case Chem.N:
                        return "isoquinoline";
                    case Chem.P:
                        return "isophosphinoline";
                    case Chem.As:
                        return "isoarsinoline";
                    default:
                        throw new Error("Unhandled case");
                }
            }
       },
        new Structure(
                "c1cc[n,as,p]2ccccc2c1 " +
                "|$2;3;4;5;6;7;8;9;9a;1$|")
        {
            // Index 3 is the bridgehead list atom at locant 4. The atomic number is kept in a
            // local so the Error message can name the element through PeriodicSystem.getName.
            String classify(Molecule query, int[] atomMapping)
            {
                int atno = query.getAtom(atomMapping[3]).getAtno();
                switch (atno)
                {
                    case Chem.N:
                        return "quinolizine";
                    case Chem.P:
                        return "phosphinolizine";
                    case Chem.As:
                        return "arsinolizine";
                    default:
                        throw new Error("Unhandled case: " +
                                PeriodicSystem.getName(atno));
                }
            }
       },
       new Structure(
               "purine",
               "c1nc2cncnc2n1 "
               + "|$8;7;5;6;1;2;3;4;9$|"),
        new Structure(
                "indazole",
                "n1ncc2ccccc12 " +
                "|$1;2;3;3a;4;5;6;7;7a$|"),
        new Structure(
                "c1cc2ccccc2[n,as,p]1 " +
                "|$2;3;3a;4;5;6;7;7a;1$|")
        {
            // Index 8 is the last SMILES atom, the ring-closing list atom at locant 1.
            String classify(Molecule query, int[] atomMapping)
            {
                switch (query.getAtom(atomMapping[8]).getAtno())
                {
                    case Chem.N:
                        return "indole";
                    case Chem.P:
                        return "phosphindole";
                    case Chem.As:
                        return "arsindole";
                    default:
                        throw new Error("Unhandled case");
                }
            }
       },
        new Structure(
                "c1[n,as,p]cc2ccccc12 " +
                "|$3;2;1;7a;7;6;5;4;3a$|")
        {
            // Index 1 is the list atom at locant 2, which lies between the carbons at locants 1
            // and 3.
            String classify(Molecule query, int[] atomMapping)
            {
                switch (query.getAtom(atomMapping[1]).getAtno())
                {
                    case Chem.N:
                        return "isoindole";
                    case Chem.P:
                        return "isophosphindole";
                    case Chem.As:
                        return "isoarsindole";
                    default:
                        throw new Error("Unhandled case");
                }
            }
       },
        new Structure(
                "c1cc2cccc[n,as,p]2c1 " +
                "|$2;1;8a;8;7;6;5;4;3$|")
        {
            // Index 7 is the bridgehead list atom, labelled 4 in the locant list.
            String classify(Molecule query, int[] atomMapping)
            {
                switch (query.getAtom(atomMapping[7]).getAtno())
                {
                    case Chem.N:
                        return "indolizine";
                    case Chem.P:
                        return "phosphindolizine";
                    case Chem.As:
                        return "arsindolizine";
                    default:
                        throw new Error("Unhandled case");
                }
            }
       },
       new Structure(
               "pyrrolizine",
               "c1cc2cccn2c1 " +
               "|$2;1;7a;7;6;5;4;3$|"),
       new Structure(
               "xanthene",
               "c1ccc2oc3ccccc3cc2c1 " +
               "|$2;3;4;4a;10;10a;5;6;7;8;8a;9;9a;1$|"),
        new Structure(
                "thioxanthene",
                "c1c2ccccc2sc3ccccc13 " +
                "|$9;9a;1;2;3;4;4a;10;10a;5;6;7;8;8a$|"),
        new Structure(
                "selenoxanthene",
                "c1c2ccccc2[Se]c3ccccc13 " +
                "|$9;9a;1;2;3;4;4a;10;10a;5;6;7;8;8a$|"),
        new Structure(
                "telluroxanthene",
                "c1c2ccccc2[Te]c3ccccc13 " +
                "|$9;9a;1;2;3;4;4a;10;10a;5;6;7;8;8a$|"),
        new Structure(
                "C1[O,S,Se,Te]c2ccccc2CC1 " +
                "|$2;1;8a;8;7;6;5;4a;4;3$|")
        {
            // The parameter query shadows the Structure field of the same name, so every atom and
            // bond read here comes from the molecule passed in, not from the pattern. Atoms 0, 9
            // and 8 are the ring carbons at locants 2, 3 and 4. When both the 2–3 and 3–4 bonds
            // are single, null is returned instead of a name, so callers must accept a null
            // classification.
            String classify(Molecule query, int[] atomMapping)
            {
                MolAtom first = query.getAtom(atomMapping[0]);
                MolAtom middle = query.getAtom(atomMapping[9]);
                MolAtom last = query.getAtom(atomMapping[8]);

                // getEdgeTo returns an edge that is cast to MolBond so that getType can be
                // compared with MolBond.SINGLE.
                MolBond b1 = (MolBond) first.getEdgeTo(middle);
                MolBond b2 = (MolBond) middle.getEdgeTo(last);

                // fully saturated ring part: no chromene
                if (b1.getType() == MolBond.SINGLE &&
                        b2.getType() == MolBond.SINGLE)
                {
                    return null;
                }

                // The atom at index 1 is the chalcogen at locant 1, and it selects the prefix.
                switch (query.getAtom(atomMapping[1]).getAtno())
                {
                    case Chem.O:
                        return "chromene";
                    case Chem.S:
                        return "thiochromene";
                    case Chem.Se:
                        return "selenochromene";
                    case Chem.Te:
                        return "tellurochromene";
                    default:
                        throw new Error("Unhandled case");
                }
            }
       },
        new Structure(
                "C1[O,S,Se,Te]C=Cc2ccccc12 " +
                "|$1;2;3;4;4a;5;6;7;8;8a$|")
        {
            // Atoms 2, 3 and 4 are locants 3, 4 and 4a. Null is returned when both the 3–4 and
            // 4–4a bonds in the passed molecule are single. Index 1 is the chalcogen at locant 2.
            String classify(Molecule query, int[] atomMapping)
            {
                MolAtom first = query.getAtom(atomMapping[2]);
                MolAtom middle = query.getAtom(atomMapping[3]);
                MolAtom last = query.getAtom(atomMapping[4]);

                MolBond b1 = (MolBond) first.getEdgeTo(middle);
                MolBond b2 = (MolBond) middle.getEdgeTo(last);

                // fully saturated ring part: no isochromene
                if (b1.getType() == MolBond.SINGLE &&
                        b2.getType() == MolBond.SINGLE)
                {
                    return null;
                }

                switch (query.getAtom(atomMapping[1]).getAtno())
                {
                    case Chem.O:
                        return "isochromene";
                    case Chem.S:
                        return "isothiochromene";
                    case Chem.Se:
                        return "isoselenochromene";
                    case Chem.Te:
                        return "isotellurochromene";
                    default:
                        throw new Error("Unhandled case");
                }
            }
       },
        new Structure(
                "c1ccc2[N,O,S,Se,Te,P,As,Si,B]c3ccccc3[N,O,S,Se,Te,P,As,Si,B]c2c1 " +
                "|$2;3;4;4a;5;5a;6;7;8;9;9a;10;10a;1$|")
        {
            // Both list atoms must be the same element: index 4 at locant 5 and index 11 at locant
            // 10. A mixed pair such as N and O returns null, and only a matching pair reaches the
            // switch.
            String classify(Molecule query, int[] atomMapping)
            {
                int atno = query.getAtom(atomMapping[4]).getAtno();
                if (atno != query.getAtom(atomMapping[11]).getAtno())
                {
                    return null;
                }

                switch (atno)
                {
                    case Chem.N:
                        return "phenazine";
                    case Chem.O:
                        return "oxanthrene";
                    case Chem.S:
                        return "thianthrene";
                    case Chem.Se:
                        return "selenanthrene";
                    case Chem.Te:
                        return "telluranthrene";
                    case Chem.P:
                        return "phosphanthrene";
                    case Chem.As:
                        return "arsanthrene";
                    case Chem.Si:
                        return "silanthrene";
                    case Chem.B:
                        return "boranthrene";
                    default:
                        throw new Error("Unhandled case");
                }
            }
       },
        new Structure(
                "n1c2ccccc2[O,S,Se,Te]c3ccccc13 " +
                "|$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|")
        {
            // Index 7 is the chalcogen at locant 5, across the middle ring from the nitrogen at
            // index 0, which is labelled 10.
            String classify(Molecule query, int[] atomMapping)
            {
                switch (query.getAtom(atomMapping[7]).getAtno())
                {
                    case Chem.O:
                        return "phenoxazine";
                    case Chem.S:
                        return "phenothiazine";
                    case Chem.Se:
                        return "phenoselenazine";
                    case Chem.Te:
                        return "phenotellurazine";
                    default:
                        throw new Error("Unhandled case");
                }
            }
       },
        new Structure(
                "n1c2ccccc2[P,As]c3ccccc13 " +
                "|$5;4a;4;3;2;1;10a;10;9a;9;8;7;6;5a$|")
        {
            // Same skeleton as the entry above but with its own locant list. Here the nitrogen at
            // index 0 is 5, and the [P,As] atom at index 7 is 10.
            String classify(Molecule query, int[] atomMapping)
            {
                switch (query.getAtom(atomMapping[7]).getAtno())
                {
                    case Chem.P:
                        return "phenophosphazinine";
                    case Chem.As:
                        return "phenarsazinine";
                    default:
                        throw new Error("Unhandled case");
                }
            }
       },
        new Structure(
                "[S,Se,Te,P,As,Sb]1~c2ccccc2Oc3ccccc13 " +
                "|$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|")
        {
            // Index 0 is the list atom at locant 10. The ~ before the next ring atom is the SMARTS
            // any-bond symbol, and the ring oxygen sits at locant 5.
            String classify(Molecule query, int[] atomMapping)
            {
                switch (query.getAtom(atomMapping[0]).getAtno())
                {
                    case Chem.S:
                        return "phenoxathiine";
                    case Chem.P:
                        return "phenoxaphosphinine";
                    case Chem.As:
                        return "phenoxarsinine";
                    case Chem.Se:
                        return "phenoxaselenine";
                    case Chem.Te:
                        return "phenoxatellurine";
                    case Chem.Sb:
                        return "phenoxastibinine";
                    default:
                        throw new Error("Unhandled case");
                }
            }
       },
        new Structure(
                "phenothiarsinine",
                "[As]1~c2ccccc2Sc3ccccc13 " +
                "|$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|"),
        new Structure(
                "phenomercurazine",
                "c1ccc2[hg]c3ccccc3nc2c1 " +
                "|$3;2;1;10a;10;9a;9;8;7;6;5a;5;4a;4$|"),
        new Structure(
                "adamantane",
                "C1C2CC3CC1CC(C2)C3 " +
                "|$2;3;4;5;9;1;8;7;10;6$|"),
        new Structure(
                "cubane",
                "C12C3C4C1C5C2C3C45 " +
                "|$1;2;3;4;7;6;5;8$|"),
        new Structure(
                "prismane",
                "C12C3C1C4C2C34 " +
                "|$1;2;6;5;4;3$|"),
    };

    /**
     * Sorts the array in place after the field initializers have built every entry. Arrays.sort on
     * objects is stable, so entries that compare equal keep their declaration order. The raw
     * Comparator casts both arguments to Structure and compares their query molecules.
     */
    public Dictionary()
    {
        Arrays.sort(structures, new Comparator()
        {
            public int compare(Object o, Object o2)
            {
                Structure pattern1 = (Structure) o;
                Structure pattern2 = (Structure) o2;
                return dictionaryOrder(pattern1.query, pattern2.query);
            }
        });
    }

    public Structure[] getStructures()
    {
        // Returns the sorted array itself, not a copy, so writes to it change this Dictionary's
        // entries.
        return structures;
    }

    /**
     * Orders two queries first by ParentFinder.compareMoleculeGraphs with its flag set to true.
     * Only on a tie does it fall back to compareBondTypes. The final return is reached only when
     * both comparisons give 0, so it yields 0.
     */
    public static int dictionaryOrder(Molecule mol1, Molecule mol2)
    {
        int res = ParentFinder.compareMoleculeGraphs(mol1, mol2, true);
        if (res != 0)
        {
            return res;
        }
        // The sign is reversed, so a pair that compareBondTypes ranks 1 comes out as -1 here. What
        // that method orders first is ordered last by the dictionary.
        res = - ParentFinder.compareBondTypes(mol1, mol2);
        if (res != 0)
        {
            return res;
        }
        return res;
    }

    /**
     * Compares the heteroatom content of two queries. Each query is turned into HeteroAnalyser
     * atoms keyed by the locants in its atom labels, and the result is whatever compareHeteroSets
     * returns for the two sets.
     */
    static int compareHeteroAtoms(Molecule query, Molecule query2)
    {
        return
                HeteroAnalyser.compareHeteroSets(toHeteroAtoms(query),
                        toHeteroAtoms(query2));
    }


    private static HeteroAnalyser.HeteroAtom[] toHeteroAtoms(Molecule query)
    {
        // skeleton has one slot per atom, in the parser's atom order, and slot i holds the parsed
        // locant of atom i. For the naphthalene entry, skeleton[3] comes from the label 4a.
        int[] skeleton = new int[query.getAtomCount()];
        int i = skeleton.length;
        // Walks from the last index down to 0. Each slot is written exactly once, so the direction
        // does not change the result.
        while (--i >= 0)
        {
            skeleton[i] = Util.parseLocant(query.getAtom(i).getAliasstr());
        }
        // The array of locants is handed over together with the query itself, and null is passed
        // as the third argument.
        return HeteroAnalyser.collectHeteroAtoms(query, skeleton, null);
    }

    /**
     * Static accessor that inner Structure constructors call with Dictionary.this to reach the
     * enclosing instance's parser.
     */
    static CxsmilesImport getParser(Dictionary instance)
    {
        return instance.parser;
    }

    /**
     * A non-static inner class, so every Structure is bound to the Dictionary that created it and
     * can reach that instance's parser. Entries without a name depend on an overridden classify.
     */
    public
    class Structure
    {
        /**
         * name is null for entries built with the one-argument constructor, and toString then
         * returns null as well.
         */
        String name;
        /**
         * query is the parsed pattern. Its atom order defines the indices that the classify
         * overrides look up in atomMapping.
         */
        Molecule query;
        /**
         * aromatic becomes true through the two-argument constructor and is false only for entries
         * that pass false explicitly.
         */
        boolean aromatic;
        /**
         * variable stays false unless markVariable is called, as it is for the pyridazine and
         * pyrimidine entries.
         */
        boolean variable;

        Structure(String name_, String smiles)
        {
            this(name_, smiles, true);
        }

        /**
         * Parses the CXSMILES into a fresh Molecule using the enclosing Dictionary's parser.
         */
        Structure(String name_, String smiles, boolean aromatic_)
        {
            name = name_;
            query = new Molecule();
            aromatic = aromatic_;
            try
            {
                getParser(Dictionary.this).readMol(smiles, query);
            }
            catch (IOException e)
            {
                // A parse failure's IOException is rethrown unchecked through JavaLangUtil. A
                // single malformed entry therefore makes new Dictionary() fail during field
                // initialization.
                throw JavaLangUtil.newRuntimeException(e);
            }
        }

        /**
         * Used for pattern entries with element lists. Because the name is null, such an entry
         * needs an overriding classify to produce any name.
         */
        Structure(String smiles)
        {
            this(null, smiles);
        }

        /**
         * Returns this so the call can be chained straight after the constructor inside the array
         * initializer.
         */
        Structure markVariable()
        {
            variable = true;
            return this;
        }

        /**
         * Default for fixed-element entries: ignores both arguments and returns the stored name.
         * Overrides return null instead when their extra checks fail.
         */
        String classify(Molecule query, int[] atomMapping)
        {
            return name;
        }

        /**
         * Returns the bare name, which is null for unnamed pattern entries.
         */
        public String toString()
        {
            return name;
        }

        /**
         * Returns the stored Molecule itself, so changes made by a caller alter this entry's
         * pattern.
         */
        public Molecule getQuery()
        {
            return query;
        }
    }
}
