/*
 * Names spiro assemblies whose ring systems form an unbranched chain. computePartNames starts at a
 * terminal system, walks the chain naming each system with the locants of its shared spiro atoms,
 * then picks a direction: mirrored components are compared, then end locants, then heteroatom
 * locants. If these all tie, alternativeNumbering is set and computeName decides by comparing
 * substituent structures, at random if still equal. computeName writes the compact
 * spirobi/spiroter form when the components are identical, and otherwise defers to the superclass.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.Collections;
import java.util.Iterator;

class UnbranchedSpiroNamer extends GeneralSpiroNamer {
  private boolean alternativeNumbering = false;

  UnbranchedSpiroNamer(RingSystemRecognizer.RingTree rt, Molecule m) {
	super(rt, m);
  }

  void computePartNames(){
	int terminalIdx = findTerminalSystem(0, tree.systems, new boolean[tree.systems.length]);
	nameChain(terminalIdx, new boolean[tree.systems.length], -1);
	chooseDirection();
  }

  /**
   * Depth-first from system 0 until a system with exactly one neighbour is found, which is a chain
   * end.
   */
  private int findTerminalSystem(int idx, RingSystem[] systems, boolean[] visitedSystems) {
	visitedSystems[idx] = true;
	IntVector adjs = systems[idx].adjacentSystems;
	if (adjs.size() == 1)
	  return idx;
	for (int i = 0; i < adjs.size(); i++)
	  if (!visitedSystems[adjs.get(i)])
		return findTerminalSystem(adjs.get(i), systems, visitedSystems);
	throw new Error("Impossible, there must be a terminal ring system");
  }

  /**
   * Only the first unvisited neighbour is followed. For a chain A-B-C, A gets locant l1, B gets l1
   * and l2, C gets l2.
   */
  private void nameChain(int ringIdx, boolean[] visitedSystems, int firstLocant) {
	visitedSystems[ringIdx] = true;
	RingSystem sys = tree.systems[ringIdx];
	NameComponent c = nameRingSystem(ringIdx, sys);
	if (firstLocant != -1)
	  c.addLocant(firstLocant);
	components.add(c);
	IntVector adjs = sys.adjacentSystems;
	for (int i = 0; i < adjs.size(); i++)
	  if (!visitedSystems[adjs.get(i)]) {
		int l = sys.sharedAtoms.get(i);
		c.addLocant(l);
		nameChain(adjs.get(i), visitedSystems, l);
		break;
	  }
  }

  /**
   * Negative keeps the order and positive reverses it. On a tie, both directions are numbered, and
   * the original is restored when the reversed heteroatom set compares greater.
   */
  private void chooseDirection() {
	int c = compareNumbering();
	if (c < 0)
	  return;
	if (c > 0) {
	  reverseComponents();
	  return;
	}
    computeNumbering();
  	HeteroAnalyser.HeteroAtom[] origLocants = HeteroAnalyser.collectHeteroAtoms(originalMolecule, numbering, primes);
    reverseComponents();
	computeNumbering();
	HeteroAnalyser.HeteroAtom[] altLocants = HeteroAnalyser.collectHeteroAtoms(originalMolecule, numbering, primes);
	int heteroCompare = HeteroAnalyser.compareHeteroSets(altLocants, origLocants);
	if (heteroCompare > 0)
	  reverseComponents();
	else if (heteroCompare == 0)
	  alternativeNumbering = true;
  }

  /**
   * primes holds component positions, so they are mirrored: with 3 components position 0 becomes
   * 2; -1 entries stay.
   */
  private void reverseComponents() {
	Collections.reverse(components);
	for (Iterator it = components.iterator(); it.hasNext(); )
	  ((NameComponent) it.next()).locantOrder.reverse();
	for (int i = 0; i < primes.length; i++)
	  if (primes[i] != -1)
		primes[i] = components.size() - primes[i] -1;
  }

  private int compareNumbering() {
	int size = components.size();
	// Component i is compared with its mirror; the first difference decides.
	for (int i = 0; i < size / 2; i++) {
      NameComponent c1 = (NameComponent) components.get(i);
	  NameComponent c2 = (NameComponent) components.get(size - 1 - i);
	  int c = c1.compareComponent(c2);
	  if (c > 0)
		return 1;
	  else if (c < 0)
		return -1;
    }
	// Then the fixed end locants of each mirrored pair are compared; a lower locant at the front
	// returns -1.
	for (int i = 0; i < (size + 1) / 2; i++) {
	  NameComponent c1 = (NameComponent) components.get(i);
	  NameComponent c2 = (NameComponent) components.get(size - 1 - i);
	  int c11 = fixedLocant(c1, 0);
	  int c22 = fixedLocant(c2, c2.locantOrder.size() - 1);
	  if (c11 < c22)
		return -1;
	  else if (c22 < c11)
		return 1;
	  int c12 = fixedLocant(c1, c1.locantOrder.size() - 1);
	  int c21 = fixedLocant(c2, 0);
	  if (c12 < c21)
		return -1;
	  else if (c21 < c12)
		return 1;
	}
	return 0;
  }

  /**
   * Returns the locant only when every numbering of the component agrees on it; otherwise, or when
   * the position is out of range, it returns -1.
   */
  int fixedLocant(NameComponent c, int terminalIdx) {
	if (terminalIdx >= c.locantOrder.size())
	  return -1;
	int l = c.locantOrder.get(terminalIdx);
	int[][][] numberings = c.numberings;
	int retval = numberings[0][1][l];
	for (int i = 1; i < numberings.length; i++)
	  if (numberings[i][1][l] != retval)
		return -1;
	return retval;
  }

  int getLeadingLocant(int idx, IntVector locantOrder, int[] locants) {
	// The first component leads with its first shared atom, later ones with their second.
	return locants[locantOrder.get((idx == 0) ? 0 : 1)];
  }

  int getTrailingLocant(int idx, IntVector locantOrder, int[] locants) {
	return locants[locantOrder.get(0)];
  }

  /**
   * True for at most three components that all compare equal.
   */
  private boolean isSimpleSpiro() {
	int size = components.size();
	if (size > 3)
	  return false;
	NameComponent c0 = getComponent(0);
	NameComponent c1 = getComponent(1);
	NameComponent c2 = getComponent(size - 1);
	if (c0.compareComponent(c1) != 0)
	  return false;
	if (c1.compareComponent(c2) != 0)
	  return false;
	return true;
  }

  private void renumberAlternative() {
	int[] origNumbering = numbering.clone();
	int[] origPrimes = primes.clone();
	reverseComponents();
	computeNumbering();
	int c = modifiers.compareStructures(origNumbering, origPrimes, numbering, primes);
	// The reversed numbering stays only when it compares greater, or on a tie when the random
	// choice is false.
	if (c < 0 || c == 0 && Util.randomBoolean()) {
	  reverseComponents();
	  computeNumbering();
	}
  }

  protected void computeName(StringBuffer retval) {
	if (alternativeNumbering)
	  renumberAlternative();
	int size = components.size();
	if (!isSimpleSpiro()) {
	  super.computeName(retval);
	  return;
	}
	modifiers.appendPrefix(numbering, primes, retval);
	HeteroAnalyser.appendHeteroPrefix(originalMolecule, numbering, primes, false, retval);
	if (retval.length() > 0)
	  Util.appendHyphen(retval);
	Iterator it = components.iterator();
	int idx = 0;
	NameComponent nc = null;
	String prime = "";
	// MonoSpiroNamer instances separate with commas and skip leading locants after the first
	// component; others use colons.
	boolean comma = this instanceof MonoSpiroNamer;
	while (it.hasNext()) {
	  nc = (NameComponent) it.next();
	  int[] locants = nc.getLocants();
	  if (idx > 0) {
		prime += "'";
		retval.append(getTrailingLocant(idx, nc.locantOrder, locants));
		retval.append(prime);
		retval.append(it.hasNext() ? (comma ? ',' : ':') : '-');
	  }
	  if (it.hasNext() && (idx == 0 || !comma)) {
		retval.append(getLeadingLocant(idx, nc.locantOrder, locants));
		retval.append(getFirstPrime(idx, prime)).append(',');
	  }
	  idx++;
	}
	// With three components, one spiro atom gives spiroter and more give dispiroter.
	if (size == 3) {
	  if (tree.spiroAtoms.size() == 1)
		retval.append("spiroter[");
	  else
		retval.append("dispiroter[");
	} else
	  retval.append("spirobi[");
	// The ring name comes from the last component, followed by the first component's label.
	nc.part.appendName(nc.getAtomOrder(), nc.getLocants(), true, false, false, retval);
	retval.append(getComponent(0).label);
	retval.append(']');
	modifiers.appendSuffixName(numbering, primes, true, false, retval);
  }
}
