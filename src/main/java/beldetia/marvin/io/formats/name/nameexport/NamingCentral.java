package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

/**
 * <code>NamingCentral</code> generates the name of a molecule for {@link IUPACNamer}.
 * It canonicalizes the molecule, rejects molecules with multiple radicals,
 * builds the name from the parts found by the topology analysis while holding
 * a common lock, and finally applies retained names.
 *
 * @see Compound#buildName()
 */
class NamingCentral
{
    final static Object lock = new Object();

    static TopologyAnalyser topologyAnalyser;

    String generateName(Molecule mol) throws IUPACNamer.Error
    {
        if (mol.getAtomCount() == 0) {
            return "";
        }
        try {
            boolean implicitize = true;
            Molecule canonized = Canonicalizer.canonicalize(mol, implicitize);
            checkRadicals(canonized);

            String name;
            synchronized (lock) {
                Part[] parts = prepareParts(canonized);
                Compound compound = new Compound(parts);
                name = compound.buildName();
                name = applyRetainedNames(name);
            }
            return name;
        } catch (Throwable e) {
            throw new IUPACNamer.Error("Name generation failed", e);
        }
    }

    /**
     * Rejects molecules containing more than one radical atom.
     */
    void checkRadicals(Molecule mol)
    {
        if (hasMultipleRadicals(mol)) {
            throw new IUPACNamer.UnsupportedError("Multiple radicals are not supported");
        }
    }

    private boolean hasMultipleRadicals(Molecule mol)
    {
        boolean found = false;
        for (int i = mol.getAtomCount(); --i >= 0; ) {
            MolAtom a = mol.getAtom(i);
            if (a.getRadicalCount() > 0) {
                if (found) {
                    return true;
                } else {
                    found = true;
                }
            }
        }
        return false;
    }

    /** Returns the <code>Part</code>s found by the topology analysis of the molecule.
     * @param molecule used as <code>globalMolecule</code> and analysed by a new <code>TopologyAnalyser</code>
     * @return <code>Part</code>[]
     * @see #generateName(Molecule)
     * @see TopologyAnalyser#analyse()
     * @see Part
     * @see SubmoleculeBuilder
     */
    static Part[] prepareParts(Molecule molecule)
    {
        SubmoleculeBuilder.globalMolecule = molecule;
        topologyAnalyser = new TopologyAnalyser(molecule);

        return topologyAnalyser.analyse();
    }

    /**
     * Replaces systematic names by retained ones, e.g. methanoic acid by formic acid.
     */
    String applyRetainedNames(String name)
    {
        name = StringUtil.replaceAll(name, "methanoic acid", "formic acid");
        name = StringUtil.replaceAll(name, "ethanoic acid", "acetic acid");
        name = StringUtil.replaceAll(name, "methanoate", "formate");
        name = StringUtil.replaceAll(name, "ethanoate", "acetate");
        name = StringUtil.replaceAll(name, "methanamid", "formamid");
        name = StringUtil.replaceAll(name, "ethanamid", "acetamid");
        name = StringUtil.replaceAll(name, "methanenitrile", "formonitrile");
        name = StringUtil.replaceAll(name, "ethanenitrile", "acetonitrile");
        name = StringUtil.replaceAll(name, "methanehydrazid", "formohydrazid");
        name = StringUtil.replaceAll(name, "ethanehydrazid", "acetohydrazid");
        name = StringUtil.replaceAll(name, "methanal", "formaldehyde");
        name = StringUtil.replaceAll(name, "ethanal", "acetaldehyde");

        name = StringUtil.replaceAll(name, "phenylcarbonyl", "benzoyl");
        name = StringUtil.replaceAll(name, "benzenecarbonyl", "benzoyl");
        name = StringUtil.replaceAll(name, "benzene-1-carbonyl", "benzoyl");

        name = StringUtil.replaceAll(name, "-1,4-oxazine", "-oxazine");

        if (Options.traditionalGroups) {
            name = applyTraditionalGroups(name);
        }

        // whole names with a retained form
        String newName = RetainedFullName.lookupFullName(name);
        if (newName != null) {
            name = newName;
        }

        return name;
    }

    String applyTraditionalGroups(String name)
    {
        name = StringUtil.replaceAll(name, "benzene-1,2-dicarboxylate", "phthalate");
        return name;
    }

}
