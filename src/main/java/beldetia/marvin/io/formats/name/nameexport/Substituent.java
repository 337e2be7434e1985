/*
 * Pairs a naming part with a locant, modifiers and an optional marker, and renders the part's name
 * with brackets when needed. ORDER puts space-marked substituents first, then those with a locant,
 * then the rest by Util.compareForOrdering on their names. locants() sorts the given list with
 * ORDER and returns the locants in that order. validLocants keeps only non-negative locants, in
 * list order.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A Substituent with a locant of Integer.MAX_VALUE has no locant.
 */
public class Substituent {
	Part part;
	int locant;
	boolean multiplicative;
	String marker;
	Modifiers modifiers;
	boolean elided = false;


	Substituent(Part r, Modifiers modifiers, int locant, boolean multiplicative, String marker) {
		this.part = r;
		this.modifiers = modifiers;
		this.locant = locant;
		this.multiplicative = multiplicative;

		if (marker != null) {
			// An empty marker is stored as null and any other is interned. isSpace depends on
			// this, because it compares by reference with the " " literal.
			this.marker = marker == "" ? null : marker.intern();
		}
	}


	/**
	 * Returns the owner recorded in modifiers, not the part field, which supplies the name.
	 */
	Part getPart() {
		return modifiers.owner;
	}


	String getName() {
		String n = part.getName();

		//enclose n in brackets when needed
		boolean needOuterBrackets = (!isSpace() || locant >= 0 && Character.isDigit(n.charAt(0)))
			&& (part.requiresBrackets() || (locant < 0 || marker != null || getPart().isSeniorPart()) && n.indexOf('-') != -1);

		// The bracket test needs two things. First, the substituent has no space marker, or it has
		// a non-negative locant and a name starting with a digit. Second, the part requires
		// brackets, or the name has a hyphen while the locant is negative, a marker is set or the
		// owner is senior. Names ending in '-' stay unwrapped.
		if (needOuterBrackets && n.charAt(n.length() - 1) != '-') {
			n = Util.wrapInBrackets(n);
		}

		// Space-marked substituents get sodio/potassio rendered as sodium/potassium.
		if (isSpace()) {
			n = translateSalt(n);
		}

		return n;
	}

	boolean isSpace() {
		return marker == " ";
	}


	boolean hasLocant() {
		return locant != Integer.MAX_VALUE;
	}


	String translateSalt(String n) {
		final String interned = n.intern();
		if (interned == "sodio") {
			return "sodium";
		}
		if (interned == "potassio") {
			return "potassium";
		}
		return interned;
	}


	static final Comparator ORDER = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			Substituent s1 = (Substituent)o1;
			Substituent s2 = (Substituent)o2;
			if (s1.isSpace() != s2.isSpace()) {
				return s1.isSpace() ? -1 : 1;
			} else if (s1.hasLocant() != s2.hasLocant()) {
				return s1.hasLocant() ? -1 : 1;
			}
			return Util.compareForOrdering(s1.getName(), s2.getName());
		}
	};


	static void sort(ArrayList substituents) {
		Collections.sort(substituents, ORDER);
	}


	static int[] locants(ArrayList substituents) {
		if (substituents == null) {
			return null;
		}
		// The caller's list is sorted in place as a side effect.
		sort(substituents);
		int[] locants = new int[substituents.size()];
		int i = 0;
		for (Iterator it = substituents.iterator(); it.hasNext();) {
			Substituent substituent = (Substituent)it.next();
			locants[i++] = substituent.locant;
		}
		return locants;
	}


	/**
	 * Returns the non-negative locants of the substituents
	 */
	static int[] validLocants(ArrayList substituents) {
		if (substituents == null) {
			return null;
		}
		IntVector locants = new IntVector(substituents.size());
		for (Iterator it = substituents.iterator(); it.hasNext();) {
			Substituent substituent = (Substituent)it.next();
			if (substituent.locant >= 0) {
				locants.add(substituent.locant);
			}
		}
		return locants.toArray();
	}
}
