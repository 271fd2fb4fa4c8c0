package org.solvatro.apt.sss.v3;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * NDFA stands for non-deterministic finite automaton. An NDFA built from a
 * grammar has an initial state and a final state, joined by transitions which
 * shift terminals, open non-terminals, reduce productions, or do nothing.
 */
public class NDFA
{
	 /*
	  * This next section just represents the data structure.
	  * It can be used for looping, and deciding where to go to next.
	  */
	 public static class Transition {
		  public final State to;
		  /**
		   * A Terminal means shift, a NonTerminal means open.
		   */
		  public final Grammar g; // Null for reduce and no-op
		  public final Grammar.Production p; // Non-null only for reduce
		  private Transition(State to, Grammar g, Grammar.Production p) { this.to = to; this.g = g; this.p = p; }
		  public Transition(State to) { this(to, null, null); } // No-op
		  public Transition(State to, Grammar.Terminal g) { this(to, g, null); } // Shift
		  public Transition(State to, Grammar.NonTerminal g) { this(to, g, null); } // Open
		  public Transition(State to, Grammar.Production p) { this(to, null, p); } // Reduce
		  /**
		   * Cached per transition, so each bracket terminal builds its contents NDFA only once.
		   */
		  public NDFA ndfa = null; // NDFA for the contents of a bracket; built when first needed.
		  public String toString() {
				if (g == null) return p == null ? "No-op" : ("Reduce[" + p.name + "]");
				return g.isTerminal ? ("Shift[" + g.toString() + "]") : "Open";
		  }
	 }
	 
	 public static class State {
		  /**
		   * Starts with 10 slots and doubles when full; only the first 'used' entries are valid.
		   */
		  private Transition[] transitions = new Transition[10];
		  private int used = 0;
		  public int count() { return used; }
		  public Transition get(int index) {
				if (index >= used)
					 throw new ArrayIndexOutOfBoundsException();
				return transitions[index];
		  }
		  public Transition[] toArray() {
				Transition[] ans = new Transition[used];
				System.arraycopy(transitions, 0, ans, 0, used);
				return ans;
		  }
		  public void add(Transition t) {
				if (used >= transitions.length) {
					 Transition[] old = transitions;
					 transitions = new Transition[old.length * 2];
					 System.arraycopy(old, 0, transitions, 0, used);
				}
				transitions[used++] = t;
		  }
	 }
	 
    public final State initialState;
    public final State finalState;
    public NDFA(State initialState, State finalState) { this.initialState = initialState; this.finalState = finalState; }
	 
	 /** This builds and returns an NDFA corresponding to 'grammar', from 'init' to 'fin'. */
	 public static NDFA make(State init, State fin, Grammar grammar) {
		  if (grammar.isTerminal) {
				Grammar.Terminal g = (Grammar.Terminal) grammar;
				init.add(new Transition(fin, g));
		  } else {
				Grammar.NonTerminal g = (Grammar.NonTerminal) grammar;
				// Optional and repeatable (zero or more): the productions loop from fin back to
				// fin, so taking the open transition alone matches nothing.
				State open = (g.isOptional && g.isRepeatable) ? fin : new State();
				init.add(new Transition(open, g));
				for (int i = 0; i < g.numProds; i++)
					 makeProduction(open, fin, g.get(i));
				// Optional only: a no-op lets the productions be skipped.
				if (g.isOptional && !g.isRepeatable) open.add(new Transition(fin));
				// Repeatable only (one or more): after one production, a no-op goes back for
				// another.
				if (!g.isOptional && g.isRepeatable) fin.add(new Transition(open));
		  }
		  return new NDFA(init, fin);
	 }
	 
	 public static NDFA makeProduction(State init, State fin, Grammar.Production production) {
		  State last = init;
		  for (int i = 0; i < production.numParts; i++) {
				last = make(last, new State(), production.get(i)).finalState;
		  }
		  // The reduce fires after all of the production's parts, and the parser pops exactly
		  // numParts partial trees for it.
		  last.add(new Transition(fin, production)); // Reduce
		  return new NDFA(init, fin);
	 }
	 
    /** Lists the transitions reachable from the initial state. For information only */
    public String toString() {
		 StringBuffer ans = new StringBuffer("NDFA[");
		 ans.append("\n  initialState = 0");
		 // Numbers states in order of discovery; the DFS order sets which numbers appear, not the
		 // structure.
		 HashMap done = new HashMap();
		 LinkedList toDo = new LinkedList();
		 int count = 0;
		 done.put(initialState, new Integer(0));
		 toDo.addLast(initialState);
		 
		 while (toDo.size() != 0) {
			  State q = (State) toDo.removeLast();
			  if (q == finalState)
					ans.append("\n  finalState = ").append(done.get(finalState));
			  Transition[] ts = q.toArray();
			  for (int i = 0; i < ts.length; i++) {
					if (!done.containsKey(ts[i].to)) {
						 done.put(ts[i].to, new Integer(done.size()));
						 toDo.addLast(ts[i].to);
					}
					ans.append("\n  from ").append(done.get(q));
					ans.append(" to ").append(done.get(ts[i].to));
					ans.append(" label ").append(ts[i]);
					++count;
			  }
		 }
		 ans.append("\n  (total of ").append(count).append(" transitions)");
		 return ans.append("\n]").toString();
    }
}
