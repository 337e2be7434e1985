/*
 * Splits a molecule into naming parts (ring systems, chains, groups) and links them into a
 * parent-and-substituent tree. analyse first handles whole-molecule cases: a single fragment with
 * no ring systems, or a first ring-system part as large as the molecule. Otherwise it records the
 * owning part of each atom, builds parallel arrays of parts and per-part neighbour lists, then
 * repeatedly asks ParentFinder for the next parent and attaches its neighbours recursively.
 * registerPart must run before linkParts so that atomParts already marks atoms owned by ring
 * parts.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.List;

public class TopologyAnalyser {
  Molecule molecule;
  /**
   * Marks atoms already visited by neighbour collection or traversal, so that each atom joins at
   * most one new part.
   */
  boolean[] atomAssigned;
  /**
   * Maps a molecule atom index to its owning part, or null while the atom belongs to none.
   */
  Part[] atomParts;
  Part[] parts;
  Part currentPart;
  /**
   * Parallel to parts: entry i lists the contacts of part i, or is null when it has none.
   */
  Neighbour[][] neighbours;

  private final boolean verbose = false;

  TopologyAnalyser(Molecule mol) {
	molecule = mol;
	atomAssigned = new boolean[molecule.getAtomCount()];
	atomParts = new Part[molecule.getAtomCount()];
  }

  Part[] analyse() {
	SpecialPart.find(molecule);
	Part[] pars = RingSystemRecognizer.recognize(molecule);
	if (pars.length == 0 && molecule.getFragCount() == 1) {
		Part p = Acyclic.buildPart(molecule);
		if (p instanceof SimplePart)
		  assignRadical((SimplePart) p);
		return new Part[] {p};
	}
	if (pars.length > 0 && molecule.getAtomCount() == pars[0].originalMolecule.getAtomCount()) {
	    if (pars[0] instanceof SimplePart)
		  assignRadical((SimplePart) pars[0]);
	    return new Part[] {pars[0]};
	}
	// Registering every ring part first lets collectNeighbours tell ligands in other ring parts
	// from atoms still needing a part.
	for (int i = pars.length; --i >= 0; )
	  registerPart(pars[i]);
	linkParts(pars);
	List l = new ArrayList();
	// Ends when ParentFinder returns null; each non-null result is one top-level part of the
	// answer.
	do {
	  currentPart = nextPart();
	  if (currentPart != null)
	    l.add(currentPart);
	} while (currentPart != null);
	return (Part[]) l.toArray(new Part[l.size()]);
  }

  Part nextPart() {
	currentPart = ParentFinder.find(parts, neighbours);
	if (currentPart == null)
	  return null;
	if (currentPart instanceof SimplePart)
	  assignRadical((SimplePart) currentPart);
	// attachNeighbours nulls this slot, so this part cannot be picked or attached again.
	int idx = Util.indexOfIdentity(currentPart, parts);
	attachNeighbours(idx);
	return currentPart;
  }

  /**
   * pl and nl are kept the same length: nl entry i holds the neighbour list of part i. Atoms still
   * unvisited after neighbour collection become unbound parts with no neighbours.
   */
  private void linkParts(Part[] pars) {
	List pl = new ArrayList();
	List nl = new ArrayList();
	for (int i = pars.length; --i >= 0; ) {
	  pl.add(pars[i]);
	  nl.add(null);
	}
	for (int i = pars.length; --i >= 0; )
	  collectNeighbours(pars[i], pl, nl);
	for (int i = molecule.getAtomCount(); --i >= 0; ) {
	  if (!atomAssigned[i]) {
		Part p = createPart(molecule.getAtom(i), null, pl, true);
		pl.add(p);
		nl.add(null);
	  }
	}
	parts = (Part[]) pl.toArray(new Part[pl.size()]);
	neighbours = new Neighbour[nl.size()][];
	for (int i = nl.size(); --i >= 0; ) {
	  List lst = (List) nl.get(i);
	  if (lst != null)
		neighbours[i] = (Neighbour[]) lst.toArray(new Neighbour[lst.size()]);
	}
  }

  private void registerPart(Part p) {
	for (int i = p.nodeCount(); --i >= 0; ) {
	  int idx = molecule.indexOf(SubmoleculeBuilder.originalAtom(p.atomAt(i)));
	  atomParts[idx] = p;
	}
  }

  private void assignRadical(final SimplePart p) {
	for (int i = p.nodeCount(); --i >= 0; ) {
	  MolAtom a  = p.atomAt(i);
	  if (Chem.isRadical(SubmoleculeBuilder.originalAtom(a))) {
		p.addRadicals(a, 0);
		break;
	  }
	}
  }

  /**
   * Each bond from an atom of p to an atom outside p adds two Neighbour entries, one on each side,
   * and marks both atoms visited.
   */
  private void collectNeighbours(Part p, List pl, List nl) {
	for (int i = p.nodeCount(); --i >= 0; ) {
	  MolAtom a = SubmoleculeBuilder.originalAtom(p.atomAt(i));
	  atomAssigned[molecule.indexOf(a)] = true;
	  for (int j = a.getEdgeCount(); --j >= 0; ) {
		MolAtom n = (MolAtom) a.getLigand(j);
		int nidx = molecule.indexOf(n);
		atomAssigned[nidx] = true;
		Part nb = atomParts[nidx];
		if (nb == p)
		  continue;
		int npidx;
		if (nb == null) {
		  nb = createPart(n, (MolBond) a.getEdgeTo(n), pl, false);
		  // The Acyclic builder may append extra parts to pl; nl is padded for them and they
		  // become substituents of p with label -1. E.g. if pl grows to 5 while nl has 3, pl[3]
		  // and pl[4] are added.
		  if (pl.size() > nl.size()) {
			int dif = pl.size() - nl.size();
			Part[] substs = new Part[dif];
			int[] labels = new int[dif];
			for (int k = dif; --k >= 0; ) {
			  substs[k] = (Part) pl.get(nl.size());
			  labels[k] = -1;
			  nl.add(null);
			}
			((SimplePart) p).modifiers.addParts(labels, substs);
		  }
		  npidx = pl.size();
		  pl.add(nb);
		  nl.add(null);
		} else {
		  npidx = pl.indexOf(nb);
		}
		addNeighbour(p, npidx, pl, nl, nidx, a, n);
		// The reverse entry points from nb back to p, with the index of atom a.
		addNeighbour(nb, pl.indexOf(p), pl, nl, molecule.indexOf(a), n, a);
	  }
	}
  }

  private void addNeighbour(Part p0, int p1idx, List pl, List nl, int tidx, MolAtom fa, MolAtom ta) {
	int p0idx = pl.indexOf(p0);
	List neighbourList = (List) nl.get(p0idx);
	if (neighbourList == null) {
	  neighbourList = new ArrayList();
	  nl.set(p0idx, neighbourList);
	}
	neighbourList.add(new Neighbour(p1idx, tidx, fa, ta));
  }

  /**
   * Clears parts[idx] before recursing, so the walk never re-enters this part. Each remaining
   * neighbour is rebuilt relative to its bond if needed, attached to a sibling part on the same
   * atom or collected as a substituent, and then recursed into.
   */
  private void attachNeighbours(int idx) {
	Part p = parts[idx];
	parts[idx] = null;
	Neighbour[] nbs = neighbours[idx];
	if (nbs == null)
	  return;
	ArrayList subs = new ArrayList();
	IntVector labels = new IntVector();
	SimplePart sp = null;
	if (p instanceof SimplePart)
	  sp = (SimplePart) p;
	for (int i = nbs.length; --i >= 0; ) {
	  Neighbour nb = nbs[i];
	  Part np = parts[nb.partIndex];
	  if (np == null)
		continue;
	  // Rebuilt from the bonded atom so that its numbering follows the attachment point; labels is
	  // padded with -1 to stay as long as subs for any substituents the builder added.
	  if (np instanceof Chain) {
		Chain c = (Chain) np;
		c.molecule.clearExtraLabels();
		parts[nb.partIndex] = np = buildChainPart(c.molecule, nb.fromAtom,
												   nb.toAtom, c.locants, subs);
		while (subs.size() > labels.size())
		  labels.add(-1);
	  } else if (np instanceof CharacteristicGroup) {
		MolBond b = (MolBond) nb.fromAtom.getEdgeTo(nb.toAtom);
		if (np.originalMolecule != null && nb.part != currentPart) {
		  np.originalMolecule.clearExtraLabels();
		  parts[nb.partIndex] = np = new Acyclic(np.originalMolecule,
				SubmoleculeBuilder.localAtom(nb.toAtom, np.originalMolecule), b, null, subs, this).buildPlain();
		} else
		  ((CharacteristicGroup) np).setBond(b);
	  }
	  np.sourceAtom = nb.fromAtom;
	  Part sibling = p.findSameAtomPart(np);
	  if (sibling != null) {
		sibling.attachChild(np);
	  } else {
		if (sp != null) {
		  int si;
		  // indices holds molecule atom indices per local atom, so the label is the local position
		  // of the attachment atom.
		  if (sp.indices != null)
			si = Util.indexOfInt(molecule.indexOf(nb.fromAtom), sp.indices);
		  else
			si = sp.originalMolecule.indexOf(SubmoleculeBuilder.localAtom(nb.fromAtom, sp.originalMolecule));
		  labels.add(si);
		}
		subs.add(np);
	  }
	  // An ether parent stands in for its operand: its slot is cleared, neighbours of the operand
	  // are attached instead, and the generic handling below is skipped.
	  if (np instanceof EtherParent) {
		EtherParent ep = (EtherParent) np;
		ep.selectParent(p);
		parts[nb.partIndex] = null;
		attachNeighbours(Util.indexOfIdentity(ep.getOperand(), parts));
		continue;
	  }
	  if (np.originalMolecule != null
		  && !(np instanceof Chain) && !(np instanceof EtherSubstituent)) {
		np.atom = SubmoleculeBuilder.localAtom(nb.toAtom, np.originalMolecule);
		int atomIdx = np.originalMolecule.indexOf(np.atom);
		MolBond b = (MolBond) nb.toAtom.getEdgeTo(nb.fromAtom);
		if (np instanceof SimplePart) {
		  SimplePart pp = (SimplePart) np;
		  // The first attachment sets a suffix chosen by bond type; later ones only add another
		  // attachment atom.
		  if (pp.modifiers.getSuffixName() == null) {
			pp.modifiers.setSuffix(atomIdx, Chem.suffixes[b.getType()]);
			pp.modifiers.setTerminalBond(b, false);
		  } else
			pp.modifiers.addAttachment(atomIdx);
		} else {
		  np.setLabel(Chem.suffixes[b.getType()]);
		}
	  }
	  attachNeighbours(nb.partIndex);
	}
	if (subs.size() == 0)
	  return;
	// Non-simple parts receive substituents without locants; parts that are neither get none.
	if (sp == null) {
	  if (p instanceof SubstituablePart)
		((SubstituablePart) p).appendParts((Part[]) subs.toArray(new Part[subs.size()]));
	  return;
	}
	sp.modifiers.assignLocants(p.originalMolecule, labels, subs);
	sp.modifiers.addParts(labels.toArray(), (Part[]) subs.toArray(new Part[subs.size()]));
  }

  /**
   * Grows a submolecule from atom a over atoms in no part. ilabels holds, for each boundary pair,
   * the local index of the pair's second atom. Every atom of the new part is recorded in
   * atomParts.
   */
  private Part createPart(MolAtom a, MolBond b, List pl, boolean unbound) {
	SubmoleculeBuilder sb = new SubmoleculeBuilder(molecule);
	sb.copyAtom(a).valenceCheck();
	traverseMolecule(a, sb);
	Molecule sm = sb.getSubmolecule();
	int[] l2o = sb.sourceIndices.toArray();

	IntVector ilabels;
	if (sb.pairCount == 0)
	  ilabels = null;
	else {
	  ilabels = new IntVector();
	  for (int i = 0; i < sb.pairCount / 2; i++) {
		MolAtom ja = sb.bondAtomPairs[2 * i + 1];
		ilabels.add(Util.indexOfInt(molecule.indexOf(ja), l2o));
	  }
	}
	Part p = unbound ?
	  Acyclic.buildPart(sm) :
	  new Acyclic(sm, null, b, l2o, (ArrayList) pl, ilabels, this).build(false, true);
	for (int i = sm.getAtomCount(); --i >= 0; )
	  atomParts[l2o[i]] = p;
    return p;
  }

  private Part buildChainPart(Molecule m, MolAtom fa, MolAtom ta, int[] locants, ArrayList subs) {
	// A one-atom chain is tried as a simple group first, falling back to a plain acyclic build.
	if (m.getAtomCount() == 1) {
	  Part p = SimpleGroup.createGroup(fa, ta);
	  if (p != null)
		return p;
	}
	MolBond b = (MolBond) fa.getEdgeTo(ta);
	MolAtom a = SubmoleculeBuilder.localAtom(ta, m);
	return new Acyclic(m, a, b, locants, subs, this).buildPlain();
  }

  /**
   * Depth-first; ligands in existing parts are recorded as boundary pairs and not entered.
   */
  private void traverseMolecule(MolAtom a, SubmoleculeBuilder mb) {
	for (int i = a.getEdgeCount(); --i >= 0; ) {
	  MolAtom n = (MolAtom) a.getLigand(i);
	  int nidx = molecule.indexOf(n);
	  if (atomParts[nidx] != null) {
		mb.addAtomPair(n, a);
		continue;
	  }
	  if (atomAssigned[nidx])
		continue;
	  atomAssigned[nidx] = true;
	  mb.connectAtoms(a, n);
	  traverseMolecule(n, mb);
	}
  }

  Part getPart(MolAtom a) {
	return atomParts[molecule.indexOf(a)];
  }

  /**
   * Links two parts across a bond: fromAtom lies in the owning part, toAtom (molecule index
   * toAtomIndex) in the part at partIndex.
   */
  static class Neighbour {
	int partIndex;
	int toAtomIndex;
	MolAtom fromAtom;
	MolAtom toAtom;
	Part part;

	Neighbour(int pidx, int tidx, MolAtom fa, MolAtom ta) {
	  partIndex = pidx;
	  toAtomIndex = tidx;
	  fromAtom = fa;
	  toAtom = ta;
	}
  }
}
