package org.solvatro.apt.sss.v3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Parses sentences according to a grammar. Override "postProcess" to convert
 * the parse tree to something that can be manipulated more easily.
 */
public class Parser
{
	 public Parser(Grammar grammar) {
		  ndfa = make(grammar);
	 }
	  
    /**
     * Caches NDFAs per grammar so that shared bracket grammars are only built once.
     */
    private NDFA make(Grammar grammar) {
		  NDFA ans = (NDFA) ndfas.get(grammar);
		  if (ans == null) {
			  ans = NDFA.make(new NDFA.State(), new NDFA.State(), grammar);
				ndfas.put(grammar, ans);
		  }
		  return ans;
    }
    
    /** The Grammar-to-NDFA mapping within the parser */
    private HashMap ndfas = new HashMap();
    
    /** The NDFA of the whole grammar. */
    public final NDFA ndfa;
    
    public Object parse(Sentence sentence) {
        Lex lex = new Lex(sentence);
        Match match = Match.make(lex);
		  new Indentation(lex);
			// Indentation runs after Match, but its errors still stop parsing.
			if (sentence.countErrors() != 0 || match == null)
				return null;
			Tree raw = parseTokens(ndfa, match.toArray(), null);
			return raw == null ? null : postProcess(raw);
		}
		 
	  /** A stack of pending parser positions: state, token index and partial tree. */
	  private static class Stack {
			public final NDFA.State q;
			public final int pos;
			public final PartTree pt;
			public final Stack next;
			public Stack(NDFA.State q, int pos, PartTree pt, Stack next) {
				this.q = q; this.pos = pos; this.pt = pt; this.next = next;
			}
	  }

	  /**
	   * Backtracking depth-first search over the NDFA, using an immutable linked stack so that
	   * alternatives share their partial trees. The first path that reaches the final state at the
	   * end of the tokens wins. 'after' is only used in messages as what follows the tokens.
	   */
	  public Tree parseTokens(NDFA ndfa, Token[] tokens, Token after) {
			String afterString = (after == null) ? "end of sentence" : ('\"'+ after.toString() +'\"');
			int best = 0; // Highest point reached = location to report from
			TreeSet expected = new TreeSet(); // The expectations at that point
			Stack stack = new Stack(ndfa.initialState, 0, null, null);
		  while (stack != null) {
				NDFA.State q = stack.q;
				int pos = stack.pos;
				PartTree pt = stack.pt;
				stack = stack.next;
				if (q == ndfa.finalState) {
					if (pos == tokens.length) // Final state and end of string?
						return pt.toTree();
					// Only the expectations at the furthest position reached are kept, so the
					// error points where parsing got furthest.
					if (pos > best) { best = pos; expected = new TreeSet(); }
					if (pos >= best) expected.add(afterString);
				}
				for (int i = q.count() - 1; i >= 0; --i) { // Push in reverse, so the first transition is tried first
					NDFA.Transition trans = q.get(i);
					if (trans.g == null) { // No-op or reduce
						if (trans.p == null) {
							stack = new Stack(trans.to, pos, pt, stack);
						} else {
							// Partial trees are linked newest first, so they are filled from the
							// last part backwards. Example: numParts 2 takes pt, then pt.prev.
							Tree[] parts = new Tree[trans.p.numParts];
							PartTree newPT = pt;
							for (int j = parts.length - 1; j >= 0; --j) {
								parts[j] = newPT.toTree();
								newPT = newPT.prev;
							}
							Tree.Production prod = new Tree.Production(trans.p.name, parts);
							// Below a production's parts there is always the NonTerminal pushed by
							// its open transition. The new production is added to that node's
							// repeats, which gathers the repetitions.
							PartTree.NonTerminal pnt = (PartTree.NonTerminal) newPT;
							newPT = new PartTree.NonTerminal(pnt.prev, new PartTree.Production(pnt.repeats, prod));
							stack = new Stack(trans.to, pos, newPT, stack);
						}
					} else if (trans.g.isTerminal) {
						Grammar.Terminal g = (Grammar.Terminal) trans.g;
						if (pos < tokens.length && g.accepts(tokens[pos])) {
							PartTree newPT = new PartTree.Terminal(pt, new Terminal(tokens[pos], trans));
							stack = new Stack(trans.to, pos + 1, newPT, stack);
						} else {
							if (pos > best) { best = pos; expected = new TreeSet(); }
							if (pos >= best) expected.add(g.toString());
						}
					} else {
						// A null repeats marks a fresh non-terminal with no productions yet;
						// reductions later replace this node.
						PartTree newPT = new PartTree.NonTerminal(pt, null);
						stack = new Stack(trans.to, pos, newPT, stack);
					}
				}
		  }
		  
		  StringBuffer sb = new StringBuffer("Expected: ");
		  Iterator it = expected.iterator();
		  if (it.hasNext()) {
				sb.append(it.next());
				while (it.hasNext())
					 sb.append(" or ").append(it.next());
		  }
		  sb.append(", but not ");
		  if (best < tokens.length) {
				sb.append("\"").append(tokens[best]).append("\".");
				tokens[best].addError(sb.toString());
		  } else {
				sb.append(afterString).append(".");
				if (after != null)
					 after.addError(sb.toString());
				else if (best > 0)
					 tokens[best - 1].sentence.addErrorAtEnd(sb.toString());
		  }
		  
			return null;
	  }
	  
	  /** Override this to convert the raw parse tree. By default it is returned unchanged. */
	  public Object postProcess(Tree raw) {
			return raw;
	 	}
		
		/** This just proves your grammar works. */
		public void interactiveTest() {
			 try {
				  BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				  for (;;) {
						StringBuffer sb = new StringBuffer();
						String prompt = "\n>";
						for (;;) {
							 System.out.print(prompt);
							 String line = in.readLine();
							 if (line == null) {
								  System.out.println("Exit.");
								  return;
							 }
							 // A blank line ends the input; the lines gathered so far are parsed
							 // as one sentence.
							 if ("".equals(line)) break;
							 sb.append(line).append('\n');
							 prompt = ".";
						}
						Sentence sentence = new Sentence(sb.toString().toCharArray());
						Object tree = parse(sentence);
						if (tree == null)
							 sentence.printErrorReport(System.out, 10);
						else
							 System.out.println(tree);
				  }
			 } catch (IOException e) {
				  e.printStackTrace();
			 }
		 }
		 
	  /**
		* A terminal which remembers its transition, so that the contents of a
		* bracket can be parsed when asked for. */
	 private class Terminal extends Tree.Terminal {
		  public final NDFA.Transition trans;
		  public Terminal(Token t, NDFA.Transition trans) { super(t); this.trans = trans; }
		  @Override
		  public Tree parse() { // Parses the contents of the bracket
				if (trans.ndfa == null) {
					Grammar.Terminal g = (Grammar.Terminal) trans.g;
					// Built lazily, so bracket contents are parsed only when a caller asks for
					// them.
					trans.ndfa = Parser.this.make(g.getGrammarOfContents());
				}
				Bracket b = (Bracket) t;
				return Parser.this.parseTokens(trans.ndfa, b.toArray(), b.closing);
		  }
	 }
}
