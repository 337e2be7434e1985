package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * The atom that stands for a contracted superatom S-group.
 */
public class SgroupAtom extends MolAtom {
    private SuperatomSgroup sgroup;

    public SgroupAtom(SuperatomSgroup sgroup) {
        super(SGROUP);
        this.sgroup = sgroup;
    }

    public SuperatomSgroup getSgroup() {
        return sgroup;
    }

    public String getSymbol() {
        return sgroup.getSubscript();
    }
}
