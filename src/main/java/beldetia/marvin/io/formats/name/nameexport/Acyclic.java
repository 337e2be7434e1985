/*
 * Builds a naming Part for a molecule or submolecule: a lone atom becomes MonoNuclear, and
 * otherwise an Acyclic instance finds characteristic groups and then tries several routes in
 * order. The routes are a group on the radical atom, an ether, a whole-molecule or single group,
 * and finally the best carbon chains. searchGroups fills the parallel lists matches,
 * matchParentIndexes and matchRootIndexes and writes atomStates, which every later step reads, so
 * it must run before any chain is walked or group built. Chains come from depth-first walks that
 * keep the tied best paths in candidateChains. When several chains tie, each is built on a fresh
 * copy of atomStates and selectBest picks one. Branches are named by new Acyclic instances rooted
 * at the branch atom, each with its own state arrays.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Acyclic {
   Molecule molecule;
   // per atom: -1 excluded from chains, -2 consumed by a group, >0 remaining free valences of a link atom
   int[] atomStates;
   /**
    * Indexed by molecule atom; collectSubgroup stores here, for an atom that keeps its extra
    * substituents, the index of its match's first atom, and the array is handed to Chain.create.
    */
   int[] groupRootIndexes;
   /**
    * Holds MolAtom[] chains tied for best under compareWithFirst; a strictly better chain clears
    * the list, so every entry compared equal to the first when added.
    */
   ArrayList candidateChains = new ArrayList();
   /**
    * Atom this part hangs from; walks, leaf searches and ligand loops step over it, and buildCore
    * excludes it from group matches.
    */
   MolAtom parentAtom = null;
   /**
    * Attachment atom of this part; findRadical fills it when null, and searchGroups sets it to
    * null once a match takes it in as a radical nitrogen.
    */
   MolAtom radicalAtom;
   MolBond parentBond;
   int[] chainInfo;
   ArrayList groups;
   /**
    * Link atoms whose remaining valence count in atomStates fell to 2 or below; expandGroups walks
    * chains from them after the terminal atoms.
    */
   IntVector pendingAtoms = new IntVector();
   int[] indexes;
   TopologyAnalyser topology;
   /**
    * Set when an accepted match maps a wildcard query atom, which stays free; buildGroupFromMatch
    * then declines to name the molecule from the match.
    */
   boolean hasWildcard = false;
   /**
    * matches, matchParentIndexes and matchRootIndexes are parallel: entry i holds the GroupMatch,
    * its link atom index (negative when none) and the root atom index from the search.
    */
   ArrayList matches = new ArrayList();
   IntVector matchParentIndexes = new IntVector();
   IntVector matchRootIndexes = new IntVector();
   /**
    * Position in matches of the match that took in the radical nitrogen; -1 while none has.
    */
   int radicalMatchIndex = -1;
   private static final boolean debug = false;

   /**
    * Larger molecules are built in parent mode with a suffix required and parentOnly set.
    */
   static Part buildPart(Molecule mol) {
      return mol.getAtomCount() == 1 ? new MonoNuclear(mol) : (new Acyclic(mol)).build(true, true);
   }

   /**
    * Both arrays start zero-filled, so every atom begins free and with no recorded group root.
    */
   Acyclic(Molecule molecule) {
      this.molecule = molecule;
      this.atomStates = new int[molecule.getAtomCount()];
      this.groupRootIndexes = new int[molecule.getAtomCount()];
   }

   /**
    * Substituent form: radicalAtom is the first atom of the branch and parentAtom the atom it
    * hangs from.
    */
   Acyclic(Molecule molecule, int[] chainInfo, MolAtom parentAtom, MolAtom radicalAtom, TopologyAnalyser topology) {
      this(molecule);
      this.chainInfo = chainInfo;
      this.parentAtom = parentAtom;
      this.radicalAtom = radicalAtom;
      this.topology = topology;
   }

   Acyclic(Molecule molecule, MolAtom radicalAtom, MolBond parentBond, int[] chainInfo, ArrayList groups, IntVector indexes, TopologyAnalyser topology) {
      this(molecule, radicalAtom, parentBond, chainInfo, groups, topology);
      this.indexes = indexes == null ? null : indexes.toArray();
   }

   /**
    * Bond-based form: parentBond replaces parentAtom, which stays null, so walks and ligand loops
    * step around no parent atom.
    */
   Acyclic(Molecule molecule, MolAtom radicalAtom, MolBond parentBond, int[] chainInfo, ArrayList groups, TopologyAnalyser topology) {
      this(molecule);
      this.radicalAtom = radicalAtom;
      this.parentBond = parentBond;
      this.chainInfo = chainInfo;
      this.groups = groups;
      this.topology = topology;
   }

   /**
    * Prefers the explicit parentBond; otherwise the bond from parentAtom to radicalAtom, or null
    * when there is no parent atom.
    */
   MolBond getBond() {
      return this.parentBond != null ? this.parentBond : (this.parentAtom == null ? null : (MolBond)this.parentAtom.getEdgeTo(this.radicalAtom));
   }

   MolAtom toOriginal(MolAtom atom) {
      return SubmoleculeBuilder.originalAtom(atom);
   }

   /**
    * Scans from the highest index down and keeps overwriting, so the radical atom with the lowest
    * index wins: with radicals at indexes 1 and 4 it ends at atom 1. radicalAtom is left unchanged
    * if no atom is radical.
    */
   private void findRadical() {
      int index = this.molecule.getAtomCount();

      while(true) {
         --index;
         if (index < 0) {
            return;
         }

         MolAtom atom = this.molecule.getAtom(index);
         if (Chem.isRadical(SubmoleculeBuilder.originalAtom(atom))) {
            this.radicalAtom = atom;
         }
      }
   }

   Part build(boolean requireSuffix, boolean parentOnly) {
      return this.buildCore(true, requireSuffix, parentOnly, false, false);
   }

   Part buildPlain() {
      return this.buildFromParent(false, false);
   }

   Part buildFromParent(boolean dropRadical, boolean chainOption) {
      return this.buildCore(false, false, false, dropRadical, chainOption);
   }

   /**
    * Tries the naming routes in a fixed order and returns the first non-null result; parentMode
    * adds the whole-group routes, while the other flags only steer the ether and chain builders.
    */
   private Part buildCore(boolean parentMode, boolean requireSuffix, boolean parentOnly, boolean dropRadical, boolean chainOption) {
      if (this.radicalAtom == null) {
         this.findRadical();
      }

      // Marking the parent -1 keeps searchGroups from matching across it and getTerminalAtoms from
      // starting a walk there.
      if (this.parentAtom != null) {
         int parentIndex = this.molecule.indexOf(this.parentAtom);
         if (parentIndex != -1) {
            this.atomStates[parentIndex] = -1;
         }
      }

      // Must run before the steps below, which all read the matches and states it writes.
      this.searchGroups();
      Part result = this.getRadicalParent();
      if (result != null) {
         return result;
      }

      result = this.buildEther(parentOnly);
      if (result != null) {
         if (parentMode) {
            result.originalMolecule = this.molecule;
         }
         return result;
      }

      if (parentMode) {
         result = this.buildGroupFromMatch(requireSuffix);
         if (result != null) {
            return result;
         }

         result = this.buildSingleGroup(true);
         if (result != null) {
            return result;
         }
      }

      // Fills candidateChains as a side effect and returns a Part only when a radical nitrogen's
      // group has no chain to hang on.
      result = this.expandGroups();
      if (result != null) {
         return result;
      }

      // No chain survived the walks, so the senior group is used; this gives null when there is a
      // radical or no match.
      if (this.candidateChains.size() == 0) {
         return this.buildSingleGroup(false);
      } else {
         Util.removeConsecutiveDuplicates(this.candidateChains);
         return parentMode ? this.buildMultiple(parentOnly) : this.buildChains(dropRadical, chainOption);
      }
   }

   /**
    * When a radical nitrogen sits in a match, chains are walked from that match's link atom if it
    * is carbon, with the link atom standing in as radical so every kept path contains it;
    * radicalAtom goes back to null afterwards. Otherwise walks start at the terminal atoms, or at
    * the leaves beyond the radical when there is a parent, and then at the pending link atoms.
    */
   private Part expandGroups() {
      if (this.radicalMatchIndex >= 0) {
         int parentIndex = this.matchParentIndexes.get(this.radicalMatchIndex);
         if (parentIndex != -1) {
            MolAtom parent = this.molecule.getAtom(parentIndex);
            if (parent.getAtno() == Chem.C) {
               this.radicalAtom = parent;
               this.walkChain(parent);
               this.radicalAtom = null;
            }
         }

         // No chain reached the link atom, so the matched group itself becomes the part, rooted at
         // its root atom and flagged as the radical.
         if (this.candidateChains.size() == 0) {
            CharacteristicGroup group = this.createGroupAt(this.radicalMatchIndex, this.parentAtom, this.molecule.getAtom(this.matchRootIndexes.get(this.radicalMatchIndex)));
            group.markRadical();
            return group;
         }
      } else {
         MolAtom[] starts = this.parentAtom == null ? this.getTerminalAtoms() : this.collectLeaves(this.parentAtom);
         int index = starts.length;

         while(true) {
            --index;
            if (index < 0) {
               index = this.pendingAtoms.size();

               while(true) {
                  --index;
                  if (index < 0) {
                     break;
                  }

                  MolAtom pending = this.molecule.getAtom(this.pendingAtoms.get(index));
                  this.walkChain(pending);
               }
               break;
            }

            this.walkChain(starts[index]);
         }
      }

      // Last resort: a walk from the radical itself, which may yield a one-atom chain.
      if (this.candidateChains.size() == 0 && this.radicalAtom != null) {
         this.walkChain(this.radicalAtom);
      }

      return null;
   }

   /**
    * Each tied chain is built on its own clone of the states saved here, because building marks
    * consumed atoms -2 and would hide them from the next candidate.
    */
   private Part buildMultiple(boolean parentOnly) {
      if (this.candidateChains.size() == 1) {
         return this.buildFromAtoms((MolAtom[])this.candidateChains.get(0), parentOnly);
      } else {
         Part[] parts = new Part[this.candidateChains.size()];
         int[] savedStates = this.atomStates;
         int index = this.candidateChains.size();

         while(true) {
            --index;
            if (index < 0) {
               return this.selectBest(parts);
            }

            MolAtom[] chain = (MolAtom[])this.candidateChains.get(index);
            this.atomStates = savedStates.clone();
            parts[index] = this.buildFromAtoms(chain, parentOnly);
         }
      }
   }

   /**
    * A one-atom chain whose original atom is a simple or uncharged suffix atom becomes a
    * SimpleGroup on the parent bond or parent atom instead of a chain.
    */
   private Part buildChains(boolean dropRadical, boolean chainOption) {
      Part result;
      if (this.candidateChains.size() == 1) {
         MolAtom[] chain = (MolAtom[])this.candidateChains.get(0);
         if (chain.length == 1) {
            MolAtom original = SubmoleculeBuilder.originalAtom(chain[0]);
            if (SimpleGroup.isSimpleSuffixAtom(original) || SimpleGroup.isUnchargedSuffixAtom(original)) {
               if (this.parentBond != null) {
                  return SimpleGroup.createFromBond(this.parentBond, original);
               }
               return SimpleGroup.makeGroup(this.parentAtom, chain[0]);
            }
         }

         // With a parent bond, buildChain may swap the chain for a single characteristic group;
         // without one, Chain.createWithAtoms receives the substituent parts and chainOption.
         if (this.parentBond != null) {
            result = this.buildChain(chain, dropRadical);
         } else {
            HashMap map = new HashMap();
            result = Chain.createWithAtoms(this.molecule, map, this.chainInfo, this.parentAtom, dropRadical ? null : this.radicalAtom, chain, this.buildParts(chain, map), chainOption);
         }
      } else {
         Part[] parts = new Part[this.candidateChains.size()];
         int[] savedStates = this.atomStates;
         int index = this.candidateChains.size();

         while(true) {
            --index;
            if (index < 0) {
               result = this.selectBest(parts);
               break;
            }

            MolAtom[] chain = (MolAtom[])this.candidateChains.get(index);
            // Fresh clone per candidate, for the same reason as in buildMultiple.
            this.atomStates = savedStates.clone();
            Part part;
            if (this.parentBond != null) {
               part = this.buildChain(chain, dropRadical);
            } else {
               HashMap map = new HashMap();
               part = Chain.createWithAtoms(this.molecule, map, this.chainInfo, this.parentAtom, dropRadical ? null : this.radicalAtom, chain, this.buildParts(chain, map), chainOption);
            }

            parts[index] = part;
         }
      }

      // A winning Chain registers every atom of its original molecule, walked from the last index.
      if (result.originalMolecule != null && result instanceof Chain) {
         int atomIndex = result.originalMolecule.getAtomCount();

         while(true) {
            --atomIndex;
            if (atomIndex < 0) {
               break;
            }

            result.registerAtom(result.originalMolecule.getAtom(atomIndex));
         }
      }

      return result;
   }

   /**
    * Tries, in order: a chalcogen ether around the chain, a suffix atom that is the whole
    * molecule, a lone carbon carrying a shared-first-atom group, and otherwise a plain chain.
    */
   private Part buildFromAtoms(MolAtom[] chain, boolean parentOnly) {
      Part ether = this.buildEtherChain(chain);
      if (ether != null) {
         return ether;
      } else {
         // A parent bond that touches none of the chain's original atoms does not apply to this
         // chain and is dropped.
         if (!bondTouches(this.parentBond, chain)) {
            this.parentBond = null;
         }

         if (parentOnly && this.molecule.getAtomCount() == 1 && (SimpleGroup.isSimpleSuffixAtom(chain[0]) || SimpleGroup.isUnchargedSuffixAtom(chain[0]))) {
            return SimpleGroup.createFromBond(this.parentBond, chain[0]);
         } else if (chain.length == 1 && chain[0].getAtno() == Chem.C) {
            GroupDictionary.Structure structure = this.findStructure(chain);
            if (structure == null) {
               return this.buildChain(chain, false);
            } else {
               int bestMatch = this.findBestMatch(false);
               if (bestMatch >= 0 && structure != this.getMatch(bestMatch).structure) {
                  return this.buildSingleGroup(false);
               } else {
                  MolAtom atom = chain[0];
                  int bond = atom.getBondCount();
                  MolAtom ligand;

                  // Searches from the highest bond index, skipping ligands that are excluded or
                  // consumed, that form no substituent with the carbon, or whose group value is
                  // not strictly between 0 and the structure's seniority.
                  do {
                     --bond;
                     if (bond < 0) {
                        return this.buildChain(chain, false);
                     }

                     ligand = (MolAtom)atom.getLigand(bond);
                  } while(this.atomStates[this.molecule.indexOf(ligand)] < 0 || !this.needsSubstituent(ligand, atom) || SimpleGroup.makeGroup(atom, ligand).getValue() <= 0 || SimpleGroup.makeGroup(atom, ligand).getValue() >= structure.seniority);

                  return (new Acyclic(this.molecule, this.chainInfo, null, ligand, this.topology)).build(false, parentOnly);
               }
            }
         } else {
            return this.buildChain(chain, false);
         }
      }
   }

   /**
    * Ligand groups are limited to those with a substituent form when there is a radical or the
    * chain is a lone nitrogen; when a groups list is present, a lone parent-candidate group can
    * stand in for the whole chain.
    */
   private Part buildChain(MolAtom[] chain, boolean dropRadical) {
      HashMap map = new HashMap();
      boolean substituentsOnly = this.radicalAtom != null || isSimpleNitrogen(chain);
      Part[] parts = this.buildPartsWith(chain, map, false, substituentsOnly);
      CharacteristicGroup group;
      if (this.groups != null) {
         group = this.matchSingleGroup(chain, parts);
         if (group != null) {
            group.markAsParent();
            return group;
         }
      }

      return Chain.create(this.molecule, map, this.chainInfo, dropRadical ? null : this.radicalAtom, this.parentBond, chain, parts, this.groupRootIndexes);
   }

   /**
    * True only for a one-atom nitrogen chain with charge at most +1, so neutral, anionic and +1
    * nitrogens qualify.
    */
   static boolean isSimpleNitrogen(MolAtom[] chain) {
      if (chain.length != 1) {
         return false;
      } else {
         MolAtom atom = chain[0];
         return atom.getAtno() == Chem.N && atom.getCharge() <= 1;
      }
   }

   /**
    * The bond belongs to the original molecule, so each chain atom is mapped to its original
    * before comparing; a null bond touches nothing.
    */
   private static boolean bondTouches(MolBond bond, MolAtom[] chain) {
      if (bond == null) {
         return false;
      } else {
         int index = chain.length;

         while(true) {
            --index;
            if (index < 0) {
               return false;
            }

            MolAtom original = SubmoleculeBuilder.originalAtom(chain[index]);
            if (bond.getAtom1() == original || bond.getAtom2() == original) {
               return true;
            }
         }
      }
   }

   /**
    * Applies only with no radical, no wildcard and exactly one match. When the query has as many
    * atoms as the molecule and firstAtomShared is false, the match names the molecule unless a
    * suffix is required and the structure has none. In that case the match is discarded and its
    * atoms reset to free (0) so the chain walks can use them. Otherwise a match with no link atom
    * becomes the group at its root, and anything else gives null.
    */
   private Part buildGroupFromMatch(boolean requireSuffix) {
      if (this.radicalAtom == null && !this.hasWildcard && this.matches.size() == 1) {
         GroupMatch match = this.getMatch(0);
         GroupDictionary.Structure structure = match.structure;
         if (structure.query.getAtomCount() == this.molecule.getAtomCount() && !structure.firstAtomShared) {
            if (requireSuffix && structure.suffix == null) {
               this.matches.clear();
               this.matchRootIndexes.clear();
               this.matchParentIndexes.clear();
               int index = match.atomIndices.length;

               do {
                  --index;
                  if (index < 0) {
                     return null;
                  }

                  this.atomStates[match.atomIndices[index]] = 0;
               } while(true);
            } else {
               // The link atom becomes the group's parent and the root atom its root; negative
               // indexes map to null.
               CharacteristicGroup group = this.createGroup(0, this.matchParentIndexes.get(0) < 0 ? null : this.molecule.getAtom(this.matchParentIndexes.get(0)), null, this.matchRootIndexes.get(0) < 0 ? null : this.molecule.getAtom(this.matchRootIndexes.get(0)), false);
               this.getMatch(0).applyLabels(this, group);
               return group;
            }
         } else if (this.matchParentIndexes.get(0) == -1) {
            return this.createGroupAt(0, null, this.molecule.getAtom(this.matchRootIndexes.get(0)));
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Lets a single group replace a one-atom chain: the only part must be a CharacteristicGroup
    * built on the chain atom and not on the radical. A parent candidate is returned as is; a
    * nitrogen whose group has a link instead gains a SimpleGroup from the first match's root to
    * the nitrogen.
    */
   private CharacteristicGroup matchSingleGroup(MolAtom[] chain, Part[] parts) {
      if (chain.length == 1 && parts != null && parts.length == 1) {
         Part part = parts[0];
         if (part.sourceAtom != this.radicalAtom && part.sourceAtom == chain[0] && part instanceof CharacteristicGroup) {
            CharacteristicGroup group = (CharacteristicGroup)part;
            if (group.parentCandidate) {
               return group;
            } else if (chain[0].getAtno() == Chem.N && group.link != null) {
               Part simple = SimpleGroup.makeGroup(this.molecule.getAtom(this.matchRootIndexes.get(0)), chain[0]);
               group.appendParts(new Part[]{simple});
               return group;
            } else {
               return null;
            }
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Every non-wildcard matched atom is first marked consumed (-2). If a root is given and either
    * expandRoot is set or firstAtomShared is false, each root ligand still at -1 or above, other
    * than parent and neighbour, is consumed and named as a plain substituent from the root. For
    * the radical match, root and first atom switch to the last and first matched atoms.
    */
   private CharacteristicGroup createGroup(int matchIndex, MolAtom parent, MolAtom neighbour, MolAtom root, boolean expandRoot) {
      GroupMatch match = this.getMatch(matchIndex);
      int index = match.atomIndices.length;

      do {
         --index;
         if (index < 0) {
            GroupDictionary.Structure structure = match.structure;
            ArrayList substituents = null;
            if (root != null && (expandRoot || !structure.firstAtomShared)) {
               int bond = root.getBondCount();

               while(true) {
                  --bond;
                  if (bond < 0) {
                     break;
                  }

                  MolAtom ligand = (MolAtom)root.getLigand(bond);
                  int ligandIndex = this.molecule.indexOf(ligand);
                  if (this.atomStates[ligandIndex] >= -1 && ligand != parent && ligand != neighbour) {
                     // Consumed before the recursive build, so later loops in this instance skip
                     // it.
                     this.atomStates[ligandIndex] = -2;
                     Part part = (new Acyclic(this.molecule, this.chainInfo, root, ligand, this.topology)).buildPlain();
                     if (substituents == null) {
                        substituents = new ArrayList();
                     }

                     substituents.add(part);
                  }
               }
            }

            boolean isRadicalMatch = matchIndex == this.radicalMatchIndex;
            MolAtom firstAtom = null;
            if (isRadicalMatch) {
               root = this.molecule.getAtom(match.atomIndices[match.atomIndices.length - 1]);
               firstAtom = this.molecule.getAtom(match.atomIndices[0]);
            }

            CharacteristicGroup group = CharacteristicGroup.create(parent, neighbour, root, structure, false, firstAtom);
            group.addParts(substituents);
            group.originalMolecule = this.molecule;
            group.extraAtoms = match.mapAtoms(this);
            return group;
         }

         int atno = match.structure.query.getAtom(index).getAtno();
         if (atno != MolAtom.ANY) {
            this.atomStates[match.atomIndices[index]] = -2;
         }
      } while(true);
   }

   CharacteristicGroup createGroupAt(int matchIndex, MolAtom parent, MolAtom root) {
      return this.createGroupWithLinks(matchIndex, parent, null, root, false);
   }

   /**
    * Each ligand listed in match.extras is named as a substituent hanging from its anchor, with
    * chainOption set, and added to the group before the match's labels are applied.
    */
   CharacteristicGroup createGroupWithLinks(int matchIndex, MolAtom parent, MolAtom neighbour, MolAtom root, boolean expandRoot) {
      CharacteristicGroup group = this.createGroup(matchIndex, parent, neighbour, root, expandRoot);
      GroupMatch match = this.getMatch(matchIndex);
      ArrayList extras = match.extras;
      if (extras.size() > 0) {
         ArrayList substituents = new ArrayList(extras.size());
         Iterator iterator = extras.iterator();
         // extras hold runs of: anchor atom, its ligands..., null
         while(iterator.hasNext()) {
            MolAtom anchor = (MolAtom)iterator.next();
            MolAtom ligand;
            // The inner loop stops at the null that closes a run, leaving the iterator on the next
            // anchor.
            while((ligand = (MolAtom)iterator.next()) != null) {
               substituents.add((new Acyclic(this.molecule, this.chainInfo, anchor, ligand, this.topology)).buildFromParent(false, true));
            }
         }

         if (substituents != null) {
            group.addParts(substituents);
         }
      }

      match.applyLabels(this, group);
      return group;
   }

   /**
    * The shared path buffer holds one slot per atom. reachedRadical starts true when there is no
    * radical, so every maximal path counts; otherwise only paths through the radical count.
    */
   void walkChain(MolAtom start) {
      MolAtom[] path = new MolAtom[this.molecule.getAtomCount()];
      this.walk(start, null, path, 0, this.radicalAtom == null);
   }

   /**
    * Depth-first extension along ligands other than the previous atom, the parent atom and
    * excluded (-1) atoms; sibling branches overwrite the same buffer slots beyond length. A path
    * is considered only when it can extend no further, and only if it passed the radical.
    */
   void walk(MolAtom atom, MolAtom previous, MolAtom[] path, int length, boolean reachedRadical) {
      path[length++] = atom;
      reachedRadical |= atom == this.radicalAtom;
      boolean extended = false;
      int edge = atom.getEdgeCount();

      while(true) {
         --edge;
         if (edge < 0) {
            if (!extended) {
               if (!reachedRadical) {
                  return;
               }

               // trimEnds returns the same array when nothing is cut, so length is reset only for
               // a new array.
               MolAtom[] trimmed = this.trimEnds(path, length);
               if (trimmed != path) {
                  path = trimmed;
                  length = trimmed.length;
               }

               MolAtom[] copy;
               // Copied before trimRadicalRun so the reusable buffer is not handed out;
               // trimRadicalRun may return the copy or a shorter run.
               if (length > 1) {
                  copy = new MolAtom[length];
                  System.arraycopy(path, 0, copy, 0, length);
                  path = this.trimRadicalRun(copy);
                  // a lone amine nitrogen is the principal group, not a parent: its carbon run is the chain
                  if (this.radicalAtom == null && isSimpleNitrogen(path) && path[0].getCharge() == 0) {
                     path = this.leadingRun(copy);
                  } else if (this.radicalAtom == null && path != copy && this.matches.size() > 0) {
                     MolAtom[] leading = this.leadingRun(copy);
                     if (!this.hasGroup(leading) || Chem.isChalcogen(path[0]) && path.length <= 2 && this.isEtherCandidate(path[0])) {
                        this.addCandidate(leading, leading.length);
                     }
                  }

                  length = path.length;
               }

               // Every path, trimmed or not, goes through addCandidate, which keeps only the best
               // ties.
               this.addCandidate(path, length);
            }

            return;
         }

         MolAtom ligand = (MolAtom)atom.getLigand(edge);
         if (ligand != previous && ligand != this.parentAtom && this.atomStates[this.molecule.indexOf(ligand)] != -1) {
            extended = true;
            this.walk(ligand, atom, path, length, reachedRadical);
         }
      }
   }

   private boolean hasGroup(MolAtom[] chain) {
      return this.findStructure(chain) != null;
   }

   /**
    * Only one-atom chains qualify. Scans the matches linked to that atom in order and returns the
    * first whose first atom is shared: if atom 3 links matches 0 and 2 and only match 2 shares,
    * match 2's structure is returned.
    */
   private GroupDictionary.Structure findStructure(MolAtom[] chain) {
      if (chain.length > 1) {
         return null;
      } else {
         MolAtom atom = chain[0];
         int atomIndex = this.molecule.indexOf(atom);
         int matchIndex = this.matchParentIndexes.indexOf(atomIndex);

         do {
            if (matchIndex == -1) {
               return null;
            }

            GroupDictionary.Structure structure = this.getMatch(matchIndex).structure;
            if (structure.firstAtomShared) {
               return structure;
            }

            matchIndex = this.matchParentIndexes.indexOf(atomIndex, matchIndex + 1);
         } while(true);
      }
   }

   /**
    * Compares against the current first candidate: better (<0) replaces all, equal joins, worse is
    * dropped. Only the first length atoms are copied, because walk passes its reusable buffer.
    */
   private void addCandidate(MolAtom[] chain, int length) {
      int comparison = this.compareWithFirst(chain, length);
      if (comparison <= 0) {
         if (comparison < 0) {
            this.candidateChains.clear();
         }

         MolAtom[] copy = new MolAtom[length];
         System.arraycopy(chain, 0, copy, 0, length);
         this.candidateChains.add(copy);
      }

   }

   /**
    * Folds into key every rank the atom contributes: its charge, each simple group it forms with a
    * free, non-halogen ligand, an acid rank for an amino-acid atom, and otherwise the seniority of
    * a match rooted at or linked to the atom.
    */
   void updateMinimum(MolAtom atom, int[] key) {
      if (atom.getCharge() != 0) {
         mergeRank(SimpleGroup.getChargeSortKey(atom), key);
      }

      // the simple groups on the atom (-OH, -SH, =NH, and a nitrogen whose multiple bond, if any, is to this atom)
      for (int edge = atom.getEdgeCount(); --edge >= 0;) {
         MolAtom ligand = (MolAtom)atom.getLigand(edge);
         int multiple = ((MolBond)atom.getEdge(edge)).getType() - 1;
         if (this.atomStates[this.molecule.indexOf(ligand)] >= 0 && !Chem.isHalogen(ligand) && (this.needsSubstituent(ligand, atom)
               || ligand.getAtno() == Chem.N && atom.getAtno() != Chem.N && ligand.getValence() - ligand.getImplicitHcount() - ligand.getEdgeCount() == multiple)) {
            mergeRank(SimpleGroup.makeGroup(atom, ligand).getValue(), key);
         }
      }

      if (AminoAcid.isAminoAcid(atom)) {
         mergeRank(GroupDictionary.Structure.rank(GroupDictionary.ACID, 0, 0), key);
      } else {
         int atomIndex = this.molecule.indexOf(atom);
         // A match rooted at the atom takes precedence over one linked to it.
         int matchIndex = this.matchRootIndexes.indexOf(atomIndex);
         if (matchIndex == -1) {
            matchIndex = this.matchParentIndexes.indexOf(atomIndex);
         }

         if (matchIndex == -1) {
            return;
         }

         mergeRank(this.getMatch(matchIndex).structure.seniority, key);
      }
   }

   /**
    * key[0] is the lowest rank seen and key[1] how often it occurred; -1 is ignored. From {5,1}:
    * rank 5 gives {5,2}, rank 3 gives {3,1}, and rank 7 leaves it unchanged.
    */
   private static void mergeRank(int rank, int[] key) {
      if (rank != -1 && rank <= key[0]) {
         if (rank < key[0]) {
            key[0] = rank;
            key[1] = 1;
         } else {
            ++key[1];
         }

      }
   }

   /**
    * With no candidates yet, -1 lets the first chain in.
    */
   int compareWithFirst(MolAtom[] chain, int length) {
      return this.candidateChains.size() == 0 ? -1 : this.compareWith(chain, length, (MolAtom[])this.candidateChains.get(0));
   }

   int compareWith(MolAtom[] chain, int length, MolAtom[] other) {
      return ChainComparator.compareChainsWithAcyclic(chain, length, other, this);
   }

   /**
    * A lone charged atom is ranked by charge class (4 for negative, 6 for positive) and element
    * seniority. Otherwise key starts at {MAX_VALUE, 0} and each atom's contributions lower it; a
    * chain with none keeps that key.
    */
   int[] computeKey(MolAtom[] chain, int length) {
      int[] key = new int[2];
      if (length == 1 && chain[0].getCharge() != 0) {
         MolAtom atom = chain[0];
         int chargeClass = atom.getCharge() < 0 ? 4 : 6;
         key[0] = GroupDictionary.Structure.rank(chargeClass, Chem.seniority(atom.getAtno()), 0);
         return key;
      } else {
         key[0] = Integer.MAX_VALUE;
         int index = length;

         do {
            --index;
            if (index < 0) {
               return key;
            }

            this.updateMinimum(chain[index], key);
         } while(true);
      }
   }

   Part[] buildParts(MolAtom[] chain, HashMap map) {
      return this.buildPartsWith(chain, map, false, this.radicalAtom != null);
   }

   /**
    * Returns null when the chain covers the whole molecule. A match rooted on a chain atom is
    * added if it has a substituent form, or, with no radical, if its seniority equals the chain's
    * lowest group rank. Each ligand off the chain that is not hydrogen, the parent or already
    * consumed then becomes either its rooted group or a separately built branch.
    */
   Part[] buildPartsWith(MolAtom[] chain, HashMap map, boolean dropRadical, boolean substituentsOnly) {
      if (chain.length == this.molecule.getAtomCount()) {
         return null;
      }

      // With a radical the seniority test below is false anyway, so only substituent forms
      // qualify.
      int rank = this.radicalAtom != null ? 0 : this.minGroupRank(chain);
      ArrayList parts = new ArrayList();
      int index = chain.length;

      while(--index >= 0) {
         MolAtom atom = chain[index];
         int matchIndex = this.matchRootIndexes.indexOf(this.molecule.indexOf(atom));
         if (matchIndex != -1) {
            GroupDictionary.Structure structure = this.getMatch(matchIndex).structure;
            if (structure.substituentForm != null || this.radicalAtom == null && structure.seniority == rank) {
               // Only the chain ends get a neighbour: chain[1] for the first atom and the previous
               // atom for the last; interior atoms and one-atom chains pass null.
               MolAtom neighbour = null;
               if (index == 0 && chain.length > 1) {
                  neighbour = chain[1];
               } else if (index > 0 && index == chain.length - 1) {
                  neighbour = chain[index - 1];
               }

               CharacteristicGroup group = this.createGroupWithLinks(matchIndex, atom, neighbour, atom, false);
               if (matchIndex == this.radicalMatchIndex) {
                  group.markRadical();
               }

               parts.add(group);
            }
         }

         int edge = atom.getEdgeCount();

         while(--edge >= 0) {
            MolAtom ligand = (MolAtom)atom.getLigand(edge);
            if (ligand.getAtno() == Chem.H || ligand == this.parentAtom || index != 0 && ligand == chain[index - 1]
                  || index != chain.length - 1 && ligand == chain[index + 1]) {
               continue;
            }

            int ligandIndex = this.molecule.indexOf(ligand);
            if (this.atomStates[ligandIndex] <= -2) {
               continue;
            }

            int ligandMatch = this.matchRootIndexes.indexOf(ligandIndex);
            // With substituentsOnly, a ligand group lacking a substituent form is named as an
            // ordinary branch instead.
            if (ligandMatch != -1 && substituentsOnly && this.getMatch(ligandMatch).structure.substituentForm == null) {
               ligandMatch = -1;
            }

            Part part;
            if (ligandMatch != -1) {
               CharacteristicGroup group = this.createGroupAt(ligandMatch, atom, ligand);
               if (ligandMatch == this.radicalMatchIndex) {
                  group.markRadical();
               }
               if (map != null) {
                  this.getMatch(ligandMatch).registerParts(this.molecule, map, group);
               }

               group.parentCandidate = false;
               part = group;
            } else {
               // The branch is named by a separate Acyclic with ligand as radical and atom as
               // parent, so it gets fresh state arrays.
               part = (new Acyclic(this.molecule, this.chainInfo, atom, ligand, this.topology)).buildFromParent(dropRadical, false);
            }

            if (this.radicalAtom != null && AminoAcid.isSingleAminoAcid(chain) && part.isMultiplier() && AminoAcid.findOriginalNeighbor(ligand, chain[0]).getAtno() == Chem.C) {
               continue;
            }

            parts.add(part);
         }
      }

      return (Part[])parts.toArray(new Part[parts.size()]);
   }

   /**
    * Lowest positive seniority among groups rooted on chain atoms or on their side ligands; the
    * ligands of an atom that itself roots a match are not examined. Returns MAX_VALUE when there
    * is none.
    */
   private int minGroupRank(MolAtom[] chain) {
      int minimum = Integer.MAX_VALUE;
      int index = chain.length;

      while(--index >= 0) {
         MolAtom atom = chain[index];
         int matchIndex = this.matchRootIndexes.indexOf(this.molecule.indexOf(atom));
         if (matchIndex != -1) {
            int seniority = this.getMatch(matchIndex).structure.seniority;
            if (seniority > 0 && seniority < minimum) {
               minimum = seniority;
            }
            continue;
         }

         int edge = atom.getEdgeCount();

         while(--edge >= 0) {
            MolAtom ligand = (MolAtom)atom.getLigand(edge);
            if (index != 0 && ligand == chain[index - 1]
                  || index != chain.length - 1 && ligand == chain[index + 1] || ligand == this.parentAtom) {
               continue;
            }

            int ligandIndex = this.molecule.indexOf(ligand);
            int ligandMatch = this.matchRootIndexes.indexOf(ligandIndex);
            if (this.atomStates[ligandIndex] <= -2 || ligandMatch == -1) {
               continue;
            }

            int seniority = this.getMatch(ligandMatch).structure.seniority;
            if (seniority > 0 && seniority < minimum) {
               minimum = seniority;
            }
         }
      }

      return minimum;
   }

   /**
    * The part is the radical atom's own group when a match is rooted there; null when there is no
    * radical, no match or no such root.
    */
   Part getRadicalParent() {
      if (this.radicalAtom != null && this.matches.size() != 0) {
         int atomIndex = this.molecule.indexOf(this.radicalAtom);
         int matchIndex = this.matchRootIndexes.indexOf(atomIndex);
         // a group that leaves its carbon in the chain (a ketone: oxo) does not name the whole part
         if (matchIndex != -1 && this.getMatch(matchIndex).structure.firstAtomShared && this.getMatch(matchIndex).structure.bracketed) {
            return null;
         }
         return matchIndex != -1 ? this.createGroupAt(matchIndex, this.parentAtom, this.radicalAtom) : null;
      } else {
         return null;
      }
   }

   /**
    * expandRoot is true, so every remaining ligand of the root becomes a substituent even when the
    * structure shares its first atom.
    */
   CharacteristicGroup buildSingleGroup(boolean requireSuffix) {
      int matchIndex = this.findBestMatch(requireSuffix);
      return matchIndex < 0 ? null : this.createGroupWithLinks(matchIndex, this.parentAtom, null, this.molecule.getAtom(this.matchRootIndexes.get(matchIndex)), true);
   }

   /**
    * Lowest seniority wins, with a negative seniority counting as MAX_VALUE-1; the scan runs from
    * the last match with a strict test, so the highest index wins ties. With requireSuffix only
    * structures with a suffix compete. If the winner cannot be a suffix the result is -1, even
    * when a less senior match could be: seniority 3 (can be suffix) at 0 and 2 (cannot) at 1 give
    * -1. Any radical gives -1.
    */
   int findBestMatch(boolean requireSuffix) {
      if (this.radicalAtom != null) {
         return -1;
      } else {
         int best = Integer.MAX_VALUE;
         int bestIndex = -1;
         int index = this.matches.size();

         while(true) {
            --index;
            if (index < 0) {
               return bestIndex;
            }

            GroupMatch match = this.getMatch(index);
            GroupDictionary.Structure structure = match.structure;
            if (!requireSuffix || structure.suffix != null) {
               int seniority;
               if (structure.seniority >= 0) {
                  seniority = structure.seniority;
               } else {
                  seniority = Integer.MAX_VALUE - 1;
               }

               if (seniority < best) {
                  best = seniority;
                  if (requireSuffix && !structure.canBeSuffix) {
                     bestIndex = -1;
                  } else {
                     bestIndex = index;
                  }
               }
            }
         }
      }
   }

   /**
    * Applies only over a single or absent attachment bond, to a free chalcogen with at most two
    * bonds that is the radical or the molecule's only atom. The first non-parent ligand found from
    * the highest bond index is named from the center and wrapped as an EtherSubstituent; with
    * none, buildEtherAt looks at the original molecule instead.
    */
   Part buildEther(boolean parentOnly) {
      if (this.getBond() != null && this.getBond().getType() != MolBond.SINGLE) {
         return null;
      } else {
         MolAtom center;
         if (this.radicalAtom != null) {
            center = this.radicalAtom;
         } else {
            if (this.molecule.getAtomCount() != 1) {
               return null;
            }

            center = this.molecule.getAtom(0);
         }

         if (this.atomStates[this.molecule.indexOf(center)] >= 0 && center.getBondCount() <= 2) {
            if (!Chem.isChalcogen(center)) {
               return null;
            } else {
               int bond = center.getBondCount();

               MolAtom ligand;
               do {
                  --bond;
                  if (bond < 0) {
                     return this.buildEtherAt(center, parentOnly);
                  }

                  ligand = (MolAtom)center.getLigand(bond);
               } while(ligand == this.parentAtom);

               Part part = (new Acyclic(this.molecule, this.chainInfo, center, ligand, this.topology)).buildPlain();
               return new EtherSubstituent(this.parentAtom, center, part);
            }
         } else {
            return null;
         }
      }
   }

   /**
    * True when the original atom has exactly two bonds and this copy has at most one, so the
    * fragment cut at least one of them.
    */
   boolean isEtherCandidate(MolAtom atom) {
      MolAtom original = this.toOriginal(atom);
      return original != null && original.getBondCount() == 2 && original.getBondCount() >= atom.getBondCount() + 1;
   }

   /**
    * Uses the Part that topology holds for each original neighbour other than the parent's
    * original: two such parts make an EtherParent, a single one an EtherSubstituent unless
    * parentOnly, and none gives null.
    */
   Part buildEtherAt(MolAtom atom, boolean parentOnly) {
      if (!this.isEtherCandidate(atom)) {
         return null;
      } else {
         MolAtom original = this.toOriginal(atom);
         Part first = null;
         int edge = original.getEdgeCount();

         while(true) {
            --edge;
            if (edge < 0) {
               if (first != null && !parentOnly) {
                  return new EtherSubstituent(this.parentAtom, atom, first);
               }

               return null;
            }

            MolAtom ligand = (MolAtom)original.getLigand(edge);
            if (ligand != SubmoleculeBuilder.originalAtom(this.parentAtom)) {
               Part part = this.topology.getPart(ligand);
               if (part != null) {
                  if (first != null) {
                     return new EtherParent(this.molecule, this.parentAtom, atom.getAtno(), first, part, this.toOriginal(atom));
                  }

                  first = part;
               }
            }
         }
      }
   }

   /**
    * Handles a chain of one chalcogen, or of two atoms of one chalcogen element. Parts are built
    * twice on saved-and-restored states, first dropping the radical and then keeping it, and
    * exactly two parts are needed. ParentFinder.compare against Util.randomInt(2) picks the parent
    * side; the other side's radical form becomes the ether substituent. It is attached at the
    * index of the radical form's atom in its original molecule, or -1 when that form has none.
    */
   Part buildEtherChain(MolAtom[] chain) {
      if (chain.length != 1 && (chain.length != 2 || chain[0].getAtno() != chain[1].getAtno())) {
         return null;
      } else if (!Chem.isChalcogen(chain[0])) {
         return null;
      } else {
         int[] savedStates = this.atomStates.clone();
         Part[] parts = this.buildPartsWith(chain, null, true, true);
         this.atomStates = savedStates;
         if (parts != null && parts.length == 2) {
            savedStates = this.atomStates.clone();
            Part[] partsWithRadical = this.buildPartsWith(chain, null, false, true);
            this.atomStates = savedStates;
            Part parent;
            Part parentWithRadical;
            Part other;
            if (ParentFinder.compare(parts[0], parts[1]) >= Util.randomInt(2)) {
               parent = parts[1];
               parentWithRadical = partsWithRadical[1];
               other = partsWithRadical[0];
            } else {
               parent = parts[0];
               parentWithRadical = partsWithRadical[0];
               other = partsWithRadical[1];
            }

            if (!parent.hasOrder()) {
               return null;
            } else {
               EtherSubstituent substituent;
               if (chain.length == 2) {
                  substituent = new EtherSubstituent(parent.atom, chain[0], chain[1], other);
               } else {
                  substituent = new EtherSubstituent(parent.atom, chain[0], other);
               }

               parent.attach(substituent, parentWithRadical.originalMolecule == null ? -1 : parentWithRadical.originalMolecule.indexOf(parentWithRadical.atom));
               return parent;
            }
         } else {
            return null;
         }
      }
   }

   /**
    * Index of the atom with the highest ParentFinder.atomRank; ties go to the highest index, and
    * an empty chain gives -1.
    */
   static int indexOfMaxWeight(MolAtom[] chain) {
      long maximum = Long.MIN_VALUE;
      int maxIndex = -1;
      int index = chain.length;

      do {
         --index;
         if (index < 0) {
            break;
         }

         long weight = ParentFinder.atomRank(chain[index]);
         if (weight > maximum) {
            maximum = weight;
            maxIndex = index;
         }
      } while(true);

      return maxIndex;
   }

   /**
    * Centers on the radical, or on the highest-ranked atom when there is none, and an SGROUP
    * center stands alone. A mixed chain with fewer than 4 runs of equal non-carbon elements, or
    * any chain with an element above 109, is cut to the run of the center's element around the
    * center, in reverse order. Example: [C, C, O, C] centered at 1 has one such run, so it becomes
    * [chain[1], chain[0]].
    */
   MolAtom[] trimRadicalRun(MolAtom[] chain) {
      int center;
      if (this.radicalAtom == null) {
         center = indexOfMaxWeight(chain);
      } else {
         center = Util.indexOfIdentity(this.radicalAtom, chain);
      }

      if (center == -1) {
         throw new Error("Radical not found in chain");
      }

      MolAtom centerAtom = chain[center];
      if (centerAtom.getAtno() == MolAtom.SGROUP) {
         return new MolAtom[]{centerAtom};
      }

      boolean uniform = true;
      boolean hasSpecialAtom = false;
      int heteroCount = 0;
      int previousAtno = -1;
      int index = chain.length;

      while(--index >= 0) {
         int atno = chain[index].getAtno();
         if (atno != Chem.C && atno != previousAtno) {
            ++heteroCount;
         }

         previousAtno = atno;
         uniform &= atno == centerAtom.getAtno();
         if (atno > 109) {
            hasSpecialAtom = true;
         }
      }

      if (!uniform && heteroCount < 4 || hasSpecialAtom) {
         int start;
         for(start = center; start > 0 && chain[start - 1].getAtno() == chain[center].getAtno(); --start) {
         }

         int end;
         for(end = center; end < chain.length - 1 && chain[end + 1].getAtno() == chain[center].getAtno(); ++end) {
         }

         MolAtom[] run = new MolAtom[end - start + 1];
         int runIndex = run.length;

         while(--runIndex >= 0) {
            run[runIndex] = chain[end - runIndex];
         }

         return run;
      }

      return chain;
   }

   /**
    * Prefix of atoms sharing chain[0]'s element, in original order: [N, N, C] gives [N, N]. An
    * SGROUP first atom stands alone.
    */
   MolAtom[] leadingRun(MolAtom[] chain) {
      if (chain[0].getAtno() == MolAtom.SGROUP) {
         return new MolAtom[]{chain[0]};
      } else {
         int last = 0;

         while(last < chain.length - 1 && chain[last + 1].getAtno() == chain[0].getAtno()) {
            ++last;
         }

         MolAtom[] run = new MolAtom[last + 1];
         int index = run.length;

         do {
            --index;
            if (index < 0) {
               return run;
            }

            run[index] = chain[index];
         } while(true);
      }
   }

   /**
    * Atoms that are not excluded and have at most one edge, isolated atoms included, collected
    * from the highest index down.
    */
   MolAtom[] getTerminalAtoms() {
      ArrayList terminals = new ArrayList();
      int index = this.molecule.getAtomCount();

      do {
         MolAtom atom;
         do {
            do {
               --index;
               if (index < 0) {
                  return (MolAtom[])terminals.toArray(new MolAtom[terminals.size()]);
               }
            } while(this.atomStates[index] == -1);

            atom = this.molecule.getAtom(index);
         } while(atom.getEdgeCount() > 1);

         terminals.add(atom);
      } while(true);
   }

   /**
    * Depth-first from the radical, never stepping back toward from and only through free atoms
    * (state 0 or more). Each atom with no such way forward is a leaf, so a radical with no free
    * neighbours is its own leaf.
    */
   MolAtom[] collectLeaves(MolAtom from) {
      ArrayList leaves = new ArrayList();
      this.collectLeafPaths(this.radicalAtom, from, leaves);
      return (MolAtom[])leaves.toArray(new MolAtom[leaves.size()]);
   }

   void collectLeafPaths(MolAtom atom, MolAtom previous, ArrayList leaves) {
      boolean extended = false;
      int edge = atom.getEdgeCount();

      while(true) {
         --edge;
         if (edge < 0) {
            if (!extended) {
               leaves.add(atom);
            }

            return;
         }

         MolAtom ligand = (MolAtom)atom.getLigand(edge);
         if (ligand != previous && this.atomStates[this.molecule.indexOf(ligand)] >= 0) {
            extended = true;
            this.collectLeafPaths(ligand, atom, leaves);
         }
      }
   }

   /**
    * If any part is not a Chain, the one with the highest index among those is returned. Otherwise
    * the Chain with the lowest alphabetical points wins, starting from parts[0], and ties are
    * settled by Util.randomBoolean.
    */
   Part selectBest(Part[] parts) {
      int index = parts.length;

      do {
         --index;
         if (index < 0) {
            Chain best = (Chain)parts[0];
            index = parts.length;

            while(true) {
               --index;
               if (index < 1) {
                  return best;
               }

               int comparison = ChainComparator.compareAlphabeticalPoints((Chain)parts[index], best);
               if (comparison < 0 || comparison == 0 && Util.randomBoolean()) {
                  best = (Chain)parts[index];
               }
            }
         }
      } while(parts[index] instanceof Chain);

      return parts[index];
   }

   /**
    * Same-element pairs form no group; a single bond needs a simple suffix atom, a double bond an
    * uncharged suffix atom, and any other bond type gives false.
    */
   boolean needsSubstituent(MolAtom atom, MolAtom neighbour) {
      if (atom.getAtno() == neighbour.getAtno()) {
         return false;
      } else {
         MolBond bond = (MolBond)atom.getEdgeTo(neighbour);
         switch(bond.getType()) {
         case MolBond.SINGLE:
            return SimpleGroup.isSimpleSuffixAtom(atom);
         case MolBond.DOUBLE:
            return SimpleGroup.isUnchargedSuffixAtom(atom);
         default:
            return false;
         }
      }
   }

   /**
    * Drops an end atom that is not the radical, has at most one bond in the original (or no
    * original) and forms a group with its chain neighbour, leaving it to be named as a
    * substituent. If both ends of a two-atom chain qualify, start meets end and the chain is kept
    * whole.
    */
   MolAtom[] trimEnds(MolAtom[] chain, int length) {
      if (length == 1) {
         return chain;
      } else {
         int start = 0;
         int end = length;
         MolAtom first = chain[0];
         if (first != this.radicalAtom) {
            MolAtom firstOriginal = this.toOriginal(first);
            if ((firstOriginal == null || firstOriginal.getBondCount() <= 1) && this.needsSubstituent(first, chain[1])) {
               ++start;
            }
         }

         MolAtom last = chain[length - 1];
         MolAtom lastOriginal = this.toOriginal(last);
         if (last != this.radicalAtom && (lastOriginal == null || lastOriginal.getBondCount() <= 1) && this.needsSubstituent(last, chain[length - 2])) {
            --end;
         }

         if (start == 0 && end == length) {
            return chain;
         } else if (start == end) {
            return chain;
         } else {
            MolAtom[] trimmed = new MolAtom[end - start];
            System.arraycopy(chain, start, trimmed, 0, end - start);
            return trimmed;
         }
      }
   }

   GroupMatch getMatch(int index) {
      return (GroupMatch)this.matches.get(index);
   }

   /**
    * Accepts a search hit only if none of its atoms is already excluded and each atom passes the
    * structure's checks, so an earlier match claims atoms first. Atoms are checked from the last
    * matched index down. A radical nitrogen must be the last matched atom and singly bonded to any
    * parent, and after it the first atom only needs isCompatible.
    */
   void searchGroups() {
      GroupSearch search = new GroupSearch(this.molecule);

      matchLoop:
      while(search.nextMatch()) {
         GroupDictionary.Structure structure = search.currentStructure().forMolecule(this.molecule);
         int linkIndex = search.getLinkAtomIndex();
         int[] matched = search.getMatchedAtoms();
         Molecule query = search.currentQueryMolecule();
         ArrayList extras = new ArrayList();
         boolean radicalNitrogen = false;
         int index = matched.length;

         while(--index >= 0) {
            int atomIndex = matched[index];
            if (this.atomStates[atomIndex] == -1) {
               continue matchLoop;
            }

            MolAtom atom = this.molecule.getAtom(atomIndex);
            MolAtom queryAtom = query.getAtom(index);
            MolAtom original = this.toOriginal(atom);
            if (original == null) {
               original = atom;
            }

            if (atom == this.radicalAtom && !structure.matchesRadical(original, queryAtom) || !structure.matchesAtom(original, queryAtom)) {
               continue matchLoop;
            }

            if (index == 0 && radicalNitrogen) {
               if (!this.isCompatible(queryAtom, original)) {
                  continue matchLoop;
               }
               continue;
            }

            // With a radical and a link atom, the bond from link atom to first atom must have the
            // structure's bondType when that is positive.
            if (index == 0 && this.radicalAtom != null && linkIndex >= 0) {
               MolBond linkBond = (MolBond)this.molecule.getAtom(linkIndex).getEdgeTo(atom);
               if (linkBond != null && structure.bondType > 0 && structure.bondType != linkBond.getType()) {
                  continue matchLoop;
               }
            }

            // A first atom the structure does not check, and any wildcard position, skip the
            // bond-count test.
            if (index == 0 && !structure.checksFirstAtom() || queryAtom.getAtno() == MolAtom.ANY) {
               continue;
            }

            if (original.getBondCount() != queryAtom.getBondCount() && !structure.allowsExtraBonds(original, queryAtom, this.molecule, matched)) {
               continue matchLoop;
            }

            if (atom == this.radicalAtom && atom.getAtno() == Chem.N) {
               if (index != matched.length - 1) {
                  continue matchLoop;
               }

               if (this.parentAtom != null) {
                  MolBond parentLink = (MolBond)this.toOriginal(this.radicalAtom).getEdgeTo(this.toOriginal(this.parentAtom));
                  if (parentLink == null || parentLink.getType() != MolBond.SINGLE) {
                     continue matchLoop;
                  }
               }

               radicalNitrogen = true;
            }
         }

         if (!structure.isApplicable()) {
            continue;
         }

         // Second pass: every matched atom is excluded except a shared first atom and wildcard
         // positions; atoms with more bonds than their query atom have their extra branches kept
         // or excluded by collectSubgroup.
         index = matched.length;

         while(--index >= 0) {
            int atomIndex = matched[index];
            boolean exclude = true;
            if (index == 0) {
               if (structure.firstAtomShared) {
                  exclude = false;
               }
            } else {
               MolAtom atom = this.molecule.getAtom(atomIndex);
               MolAtom queryAtom = query.getAtom(index);
               MolAtom original = this.toOriginal(atom);
               if (original == null) {
                  original = atom;
               }

               // The radical nitrogen joins this match: its future index in matches is recorded
               // and radicalAtom cleared, so later steps take the part as having no radical.
               if (atom == this.radicalAtom && atom.getAtno() == Chem.N) {
                  this.radicalMatchIndex = this.matches.size();
                  this.radicalAtom = null;
               }

               if (queryAtom.getAtno() == MolAtom.ANY) {
                  this.hasWildcard = true;
                  exclude = false;
               } else if (original.getBondCount() != queryAtom.getBondCount()) {
                  this.collectSubgroup(matched, extras, atomIndex, atom, structure.keepsSubstituents());
               }
            }

            if (exclude) {
               this.atomStates[atomIndex] = -1;
            }
         }

         // The link atom's state counts remaining valence: it starts at bond count + 1 and drops
         // by the bonds this group uses, which is the query first atom's bond count when shared
         // and 1 otherwise. A 4-bond link carbon starts at 5, and three one-bond groups bring it
         // to 2, when it is queued in pendingAtoms.
         if (linkIndex >= 0 && this.atomStates[linkIndex] >= 0) {
            if (this.atomStates[linkIndex] == 0) {
               this.atomStates[linkIndex] = this.molecule.getAtom(linkIndex).getBondCount() + 1;
            }

            int usedBonds;
            if (structure.firstAtomShared) {
               usedBonds = query.getAtom(0).getBondCount();
            } else {
               usedBonds = 1;
            }

            this.atomStates[linkIndex] -= usedBonds;
            if (this.atomStates[linkIndex] <= 2) {
               this.pendingAtoms.add(linkIndex);
            }
         }

         GroupMatch match = new GroupMatch(structure, matched, extras);
         this.matches.add(match);
         this.matchParentIndexes.add(linkIndex);
         this.matchRootIndexes.add(search.getFirstAtomIndex());
      }

      // More than 50 accepted matches aborts naming with UnsupportedError.
      if (this.matchParentIndexes.size() > 50) {
         throw new IUPACNamer.UnsupportedError("Structure is too large to be named");
      }
   }

   /**
    * Equal bond counts pass; otherwise the atom needs at least one carbon ligand.
    */
   private boolean isCompatible(MolAtom queryAtom, MolAtom atom) {
      if (atom.getBondCount() == queryAtom.getBondCount()) {
         return true;
      } else {
         int bond = atom.getBondCount();

         do {
            --bond;
            if (bond < 0) {
               return false;
            }
         } while(((MolAtom)atom.getLigand(bond)).getAtno() != Chem.C);

         return true;
      }
   }

   /**
    * When keep is set, the anchor, its ligands outside the match (parent excluded) and a closing
    * null are appended to extras, and groupRootIndexes records the match's first atom for the
    * anchor. Otherwise the anchor and every branch hanging off it outside the match are excluded.
    */
   private void collectSubgroup(int[] matched, ArrayList extras, int atomIndex, MolAtom atom, boolean keep) {
      if (keep) {
         extras.add(atom);
      } else {
         // Excluding the anchor first makes markVisited stop when its recursion comes back to it.
         int index = this.molecule.indexOf(atom);
         this.atomStates[index] = -1;
      }

      int bond = atom.getBondCount();

      do {
         MolAtom ligand;
         do {
            do {
               --bond;
               if (bond < 0) {
                  if (!keep) {
                     return;
                  }

                  extras.add(null);
                  this.groupRootIndexes[atomIndex] = matched[0];
                  return;
               }

               ligand = (MolAtom)atom.getLigand(bond);
            } while(ligand == this.parentAtom);
         } while(Util.indexOfInt(this.molecule.indexOf(ligand), matched) != -1);

         if (keep) {
            extras.add(ligand);
         } else {
            this.markVisited(ligand);
         }
      } while(true);
   }

   /**
    * Flood-fills -1 through connected atoms and stops at any atom already negative, so each atom
    * is marked at most once.
    */
   private void markVisited(MolAtom atom) {
      int index = this.molecule.indexOf(atom);
      if (this.atomStates[index] < 0) {
         return;
      }

      this.atomStates[index] = -1;
      int bond = atom.getBondCount();

      while(true) {
         --bond;
         if (bond < 0) {
            return;
         }

         this.markVisited((MolAtom)atom.getLigand(bond));
      }
   }

   /**
    * Joins the SubmoleculeBuilder index of each chain atom through Util.print.
    */
   private String printIndexes(MolAtom[] chain) {
      IntVector vector = new IntVector();

      for(int i = 0; i < chain.length; ++i) {
         vector.add(SubmoleculeBuilder.indexOf(chain[i]));
      }

      return Util.print(vector.toArray());
   }
}
