package org.solvatro.apt.sss.v3;

import java.io.IOException;

/**
 * Brackets are used to help group the material within a sentence.
 * A set of opening brackets is matched with a set of closing
 * brackets. The groups nest within each other, so they
 * can be represented by a tree.
 */
public class Match
{
    /**
     * Only created by make, once every bracket has been matched.
     */
    private Match(Sentence sentence, Token[] tokens) {
        this.sentence = sentence;
        this.tokens = tokens;
        numTokens = tokens.length;
    }
    
    /** The sentence from which the match object is computed */
    public final Sentence sentence;
    
    /** The number of tokens in this match (which may be nested inside brackets) */
    public final int numTokens;
    
    /** Read a token */
    public Token getToken(int index) { return tokens[index]; }
    
    /** Returns a copy of the tokens. */
    public Token[] toArray() { return tokens.clone(); }
    
    /** The tokens themselves */
    private final Token[] tokens;
    
    /** Matches the brackets among the tokens of 'lex'. Returns null if a bracket is not matched. */
    public static Match make(Lex lex) {
		 // Bracket errors are added to the tokens before returning null, so callers should check
		 // the sentence for errors rather than rely on the null alone.
		 try {
            // First, match all the brackets
            TokenBuffer tb = new TokenBuffer();
            int used = match(tb, lex, 0);
            // The top-level match only stops early at a closing bracket with no opener, and that
            // is the token at index 'used'.
            if (used < lex.numTokens) {
					lex.getToken(used).addError("This bracket is not matched.");
					return null;
				}
				
				return new Match(lex.sentence, tb.toArray());
		 } catch (UnmatchedBracketException e) {
				return null;
		 }
    }
    
    private static class UnmatchedBracketException extends java.lang.Exception {
        public UnmatchedBracketException() {}
        public UnmatchedBracketException(String msg) { super(msg); } // Not used so far
	 }
    
    /**
     * Appends the tokens from 'start' to tb, folding each matched bracket pair into one Bracket.
     * Returns how many tokens were used before the first unmatched closing bracket, or all of them
     * up to the end.
     */
    private static int match(TokenBuffer tb, Lex lex, int start) throws UnmatchedBracketException {
        int i = start; // just used for looping thru' the tokens.
        while (i < lex.numTokens) {
            Token t = lex.getToken(i);
            // Brackets are always single-character tokens (kind C_LONE), so longer tokens are
            // never checked.
            if (t.length == 1) { // It could be a bracket
					char c = t.sentence.get(t.start);
					if (c == ')' || c == ']' || c == '}')
						return i - start;
					if (c == '(' || c == '[' || c == '{') {
						TokenBuffer contents = new TokenBuffer();
						// On return, i points at the closing bracket, or past the end if none was
						// found.
						i += (1 + match(contents, lex, i+1));
						if (i >= lex.numTokens) {
							t.addError("This bracket is not matched.");
							throw new UnmatchedBracketException();
						}
						Token closing = lex.getToken(i);
						if (!Bracket.matches(t, closing)) {
							t.addError("This bracket matches the wrong kind of bracket.");
							closing.addError("This bracket matches the wrong kind of bracket.");
							throw new UnmatchedBracketException();
						}
						t = new Bracket(lex.sentence, t, contents.toArray(), closing);
					}
				}
            tb.append(t);
            ++i;
        }
        return lex.numTokens - start;
    }
    
    //--- Dumping them ---
    private static void dump(String prefix, Token[] tokens) {
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i] instanceof Bracket) {
                Bracket b = (Bracket) tokens[i];
                System.out.println(prefix + "[" + i + "] = Bracket " + b.opening + b.closing);
                dump(prefix + "[" + i + "]", b.toArray());
            } else {
                System.out.println(prefix + "[" + i + "] = " + tokens[i]);
            }
        }
    }
    
    //--- Testing the bracket system works ---
    public static void main(String[] args) throws IOException {
        if (args.length != 1)
			throw new IllegalArgumentException("Syntax: java org.solvatro.apt.sss.v3.Match <filename>");
        Sentence sentence = Sentence.readFile(args[0]);
        Lex lex = new Lex(sentence);
		 // Must run before make; make returns null on the first bracket error, which would hide
		 // indentation errors.
		 new Indentation(lex); // Needed, else you don't get indentation errors.
			Match me = Match.make(lex);
			if (sentence.countErrors() != 0)
				sentence.printErrorReport(System.out, 1000000);
			else
				System.out.println("No errors.");
			if (me != null)
				dump("", me.toArray());
		 }
}
