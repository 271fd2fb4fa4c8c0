/*
 * Holds a half-built parse tree as unchanging chains that point backwards: each node links to its
 * previous sibling, and a NonTerminal holds the productions completed under it. Shifts add
 * Terminals, opens add NonTerminals with no productions, and reduces replace the enclosing
 * NonTerminal with one holding one more production, so parse paths on the stack can share a
 * prefix.
 */
package org.solvatro.apt.sss.v3;

/**
 * A partly built parse tree, used while parsing. Each node links back to the
 * previous sibling, so the tree can be put back together in the correct order.
 */
abstract class PartTree
{
   public PartTree(PartTree prev, boolean isTerminal) {
		this.prev = prev;
		this.isTerminal = isTerminal;
	}
	 
	 public final PartTree prev;
	 public final boolean isTerminal;
	 public abstract Tree toTree();
	 public abstract String toString();
	 
	 static class Terminal extends PartTree {
	    public final Tree.Terminal t;
		 public Terminal(PartTree prev, Tree.Terminal t) { super(prev, true); this.t = t; }
		  public Tree toTree() { return t; }
		  public String toString() { return "PartTree.Terminal[t=" + t + ", prev=" + prev + "]"; }
	 }
	 
	 static class NonTerminal extends PartTree {
	    /**
	     * Newest production first; null until the first reduce, which makes toTree give an empty
	     * production list.
	     */
	    public final Production repeats;
		 public NonTerminal(PartTree prev, Production repeats) { super(prev, false); this.repeats = repeats; }
	    public Tree toTree() { return new Tree.NonTerminal(Production.toArray(repeats)); }
		  public String toString() { return "PartTree.NonTerminal[repeats=" + repeats + ", prev=" + prev + "]"; }
	 }
	 
	 static class Production {
		 public Production(Production prev, Tree.Production last) { this.prev = prev; this.last = last; }
		 public final Production prev;
		 public final Tree.Production last;
		 /**
		  * Counts the chain, then fills from the end so the oldest comes first: a chain of c back
		  * to b back to a gives [a, b, c].
		  */
		 public static Tree.Production[] toArray(Production p) {
			  int i = 0;
			  for (Production q = p; q != null; q = q.prev) ++i;
			  Tree.Production[] ans = new Tree.Production[i];
			  for (Production q = p; q != null; q = q.prev) ans[--i] = q.last;
			  return ans;
		 }
		  public String toString() { return "PartTree.Production[last=" + last + ", prev=" + prev + "]"; }
	 }
}
