/*
 * Names an ether linkage as a substituent prefix: a chalcogen link atom, optionally paired with a
 * second atom of the same element, joined to an operand part whose name is turned into an oxy,
 * phenoxy, peroxy, sulfanyl, selanyl or tellanyl form. composeName drives the work. It first folds
 * in a directly nested ether of the same element, then reads the operand's name and bracketing,
 * picks the suffix through elementSuffix and baseEtherName, and finally puts any substituent
 * modifiers in front. The name and bracketed flag are stored as side effects, which is why
 * requiresBrackets recomputes the name before reading the flag.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Common base class for both substituent and parent ethers.
 */
abstract class Ether extends SimplePart {

    /**
     * Chalcogen atom linking the operand.
     */
    MolAtom linkAtom;

    /**
     * Second link atom of the same element; its presence makes the ether bridged.
     */
    MolAtom bridgeAtom;

    /**
     * Element that selects the suffix family in baseEtherName; taken from the link atom when one
     * is given, otherwise passed in.
     */
    int atomicNumber;

    String name;

    /**
     * Set by composeName: false for the phenoxy form, copied from the operand in the shortened
     * alkoxy form, and true in the other two branches.
     */
    boolean bracketed;

    /**
     * Bridged ethers are named as peroxy, disulfanyl, diselanyl or ditellanyl.
     */
    boolean bridged;

    /**
     * Set only through setOperand, so its parent link is kept; composeName replaces it when it
     * merges a nested ether.
     */
    private Part operand;

    /**
     * No link atom is stored here, so elementSuffix adds no lambda and isRadicalAtom reports
     * false.
     */
    Ether(final Molecule originalMolecule, final int atomicNumber) {
        super(originalMolecule);
        this.atomicNumber = atomicNumber;
    }


    /**
     * Ether with a single link atom.
     */
    Ether(final MolAtom originalAtom, final MolAtom linkAtom) {
        super(originalAtom);
        this.linkAtom = linkAtom;
        atomicNumber = linkAtom.getAtno();
    }

    /**
     * Ether with two link atoms; bridged when the second one is present.
     */
    Ether(final MolAtom originalAtom, final MolAtom linkAtom, final MolAtom bridgeAtom) {
        this(originalAtom, linkAtom);
        this.bridgeAtom = bridgeAtom;
        bridged = bridgeAtom != null;
    }

    String composeName() {
        // A non-bridged ether whose operand is an ether of the same element becomes one bridged
        // ether: the inner operand moves up and the inner link atom becomes the bridge, so an O-O
        // chain is named peroxy. Since bridged is then true, later calls do not merge again.
        if (!bridged && operand instanceof Ether) {
            final Ether ether = (Ether)operand;
            if (ether.linkAtom.getAtno() == atomicNumber) {
                operand = ether.operand;
                bridgeAtom = ether.linkAtom;
                bridged = true;
            }
        }
        final String parentName = operand.getName();
        // Example: an operand named 4-chlorophenyl loses its last six characters and gives
        // 4-chlorophenoxy.
        if (atomicNumber == Chem.O && !bridged && parentName.endsWith("phenyl")) {
            name = new StringBuffer(parentName.substring(0, parentName.length() - 6)).append("phenoxy").toString();
            bracketed = false;
        } else {
            final String suffix = elementSuffix();
            int chainLength = 0;
            if (suffix == "oxy") {
                chainLength = carbonChainLength(parentName);
            }
            // Example: methyl ends with ethyl, so two characters are cut and meth plus oxy gives
            // methoxy; propane loses three and gives propoxy.
            if (chainLength > 0) {
                name = new StringBuffer(parentName.substring(0, parentName.length() - chainLength)).append(suffix).toString();
                bracketed = operand.requiresBrackets();
            } else if (operand.requiresBrackets()) {
                name = new StringBuffer(Util.wrapInBrackets(parentName)).append(suffix).toString();
                bracketed = true;
            } else {
                name = new StringBuffer(parentName).append(suffix).toString();
                bracketed = true;
            }
        }

        // Modifier prefixes come first, and the ether name is joined after them with elision.
        if (modifiers.isUnmodified()) {
            return name;
        } else {
            final StringBuffer sb = new StringBuffer();
            modifiers.appendSubstituents(null, sb);
            Util.appendWithElision(name, sb);
            return sb.toString();
        }
    }

    String elementSuffix() {
        final String baseName = baseEtherName();
        // A missing link atom yields -1, which is handled the same as no excess valence.
        final int valence = linkAtom == null ? -1 : HeteroAnalyser.getExcessValence(linkAtom);
        if (valence <= 0) {
            return baseName;
        } else {
            // Excess valence puts a hyphen-enclosed lambda designation before the base name.
            final StringBuffer sb = new StringBuffer("-");
            HeteroAnalyser.appendLambda(valence, sb);
            sb.append('-').append(baseName);
            return sb.toString();
        }
    }

    /**
     * Bridged ethers take the doubled names, and a non-bridged oxygen whose link atom is a radical
     * is named oxidanyl. Any other element throws an Error.
     */
    String baseEtherName() throws Error {
        switch (atomicNumber) {
        case Chem.O:     
            return bridged ? "peroxy": isRadicalAtom() ? "oxidanyl": "oxy";
        case Chem.S: 
            return bridged ? "disulfanyl" : "sulfanyl";
        case Chem.Se:  
            return bridged ? "diselanyl" : "selanyl";
        case Chem.Te: 
            return bridged ? "ditellanyl" : "tellanyl";
        default:
            throw new Error("incorrect ether");
        }
    }

    /**
     * Returns how many trailing characters to cut before oxy is appended: 2 for a listed yl
     * ending, 3 for a listed ane ending, and 0 otherwise.
     */
    static int carbonChainLength(final String name) {
        if (name.endsWith("ethyl") || name.endsWith("propyl") || name.endsWith("butyl")) {
            return 2;
        }

        if (name.endsWith("ethane") || name.endsWith("propane") || name.endsWith("butane")) {
            return 3;
        }
        return 0;
    }

    boolean requiresBrackets() {
        composeName();
        return bracketed;
    }


    /**
     * Whether the link atom is a radical.
     */
    boolean isRadicalAtom() {
        if (linkAtom == null) {
            return false;
        }
        return Chem.isRadical(linkAtom);
    }

    int[][][] getLocants() {
        return null;
    }

    String buildName(final int[] numbering, final int[] locants, final boolean elide, final boolean radicalCompositeName) {
        return composeName();
    }

    String describe() { return composeName(); }

    /**
     * Claims the atom when it maps back to either link atom, then asks the operand, then falls
     * back to the base lookup; the operand must already be set.
     */
    Part lookupAtomPart(final MolAtom originalAtom) {
        if (linkAtom != null && originalAtom == SubmoleculeBuilder.originalAtom(linkAtom)) {
            return this;
        }
        if (bridgeAtom != null && originalAtom == SubmoleculeBuilder.originalAtom(bridgeAtom)) {
            return this;
        }
        final Part part = operand.lookupAtomPart(originalAtom);
        if (part != null) {
            return part;
        }
        return super.lookupAtomPart(originalAtom);
    }




    Part getOperand() {
        return operand;
    }

    void setOperand(final Part operand) {
        this.operand = operand;
        operand.parent = this;
    }

    /**
     * The operand is only re-linked to this ether and is not passed to the base handling for other
     * children.
     */
    void attachChild(final Part child) {
        if (child == operand) {
            child.parent = this;
        } else {
            super.attachChild(child);
        }
    }
}
