/*
 * Builds a compound's name from its parts. A single part is described directly; otherwise each
 * part becomes a Name, the names are sorted with nameOrder, and runs of equal text are merged
 * under a count prefix before being joined.
 */
package beldetia.marvin.io.formats.name.nameexport;

import java.util.Arrays;
import java.util.Comparator;

public class Compound {
   // Higher rank first, then simple names, then hydrogen last, otherwise alphabetical.
   static final Comparator nameOrder = new Comparator() {
      public int compare(Object first, Object second) {
         Name firstName = (Name)first;
         Name secondName = (Name)second;
         // The reversed subtraction sorts ranks in descending order: ranks 1 and 3 give 2, so the
         // rank-3 name comes first.
         int rankDiff = secondName.rank - firstName.rank;
         if (rankDiff != 0) {
            return rankDiff;
         } else if (firstName.simple != secondName.simple) {
            return (!firstName.simple) ? 1 : -1;
         } else if (firstName.text == "hydrogen") {
            return 1;
         } else if (secondName.text == "hydrogen") {
            return -1;
         } else {
            return firstName.text.compareTo(secondName.text);
         }
      }
   };
   Part[] parts;
   
   Compound(Part[] parts) {
      this.parts = parts;
   }
   
   String buildName() {
      if (this.parts.length == 1) {
         return this.parts[0].describe();
      } else {
         Name[] names = new Name[this.parts.length];
         int index = this.parts.length;
         // Walks backwards but fills the same index, so the names keep the parts' positions until
         // they are sorted.
         while (--index >= 0) {
            Name name = this.toName(this.parts[index]);
            if (name != null) {
               names[index] = name;
            } else {
               throw new Error("Unsupported multipart molecule because of " + this.parts[index].describe());
            }
         }
         Arrays.sort(names, nameOrder);
         // Any ranked (non-simple) name makes the separator a space; a list of only simple names
         // is joined with a semicolon.
         String separator = (this.hasNonSimple(names) ? " " : "; ");
         StringBuffer buffer = new StringBuffer();
         for (int i = 0; i < names.length; ++i) {
            if (i > 0) {
               buffer.append(separator);
            }
            String text = names[i].text;
            // count identical consecutive names to merge them with a multiplier
            int count = 1;
            // Only adjacent matches are counted, so merging relies on the sort having grouped
            // equal texts.
            while (i + count < names.length && text.equals(names[i + count].text)) {
               ++count;
            }
            if (count > 1) {
               // A non-simple text without a hyphen takes the greek prefix directly; any other
               // text is wrapped, so three simple "X" names become distributivePrefix(3) + "(X)".
               if (!names[i].simple && text.indexOf('-') == -1) {
                  text = Chem.greek(count) + text;
               } else {
                  text = Chem.distributivePrefix(count) + '(' + text + ')';
               }
            }
            buffer.append(text);
            // Skips the rest of the run: with count 3 at i = 0, i becomes 2 and the loop moves on
            // to 3.
            i += count - 1;
         }
         return buffer.toString();
      }
   }
   
   Name toName(Part part) {
      int limit = part.limit();
      // Integer.MAX_VALUE marks an unlimited part, which becomes a simple name of rank 0; any
      // other limit becomes the rank.
      return (limit != Integer.MAX_VALUE) ? new Name(part.describe(), limit) : new Name(part.describe());
   }
   
   boolean hasNonSimple(Name[] names) {
      int index = names.length;
      while (--index >= 0) {
         if (!names[index].simple) {
            return true;
         }
      }
      return false;
   }
   
   /**
    * The ranked constructor leaves simple false, and the text-only constructor leaves rank 0.
    */
   class Name {
      String text;
      int rank;
      boolean simple;
      
      Name(String text, int rank) {
         this.text = text;
         this.rank = rank;
      }
      
      Name(String text) {
         this.text = text;
         this.simple = true;
      }
   }
}
