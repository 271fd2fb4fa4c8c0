/*
 * Lexes a quoted character literal, taking the character directly or through Escape.lex after a
 * backslash, then requiring a closing quote. Problems become sentence errors and a false isOkay,
 * so a token is still returned; only a missing opening quote throws.
 */
package org.solvatro.apt.sss.v3;

public class SSSChar extends Token
{
    public SSSChar(Sentence sentence, int start, int length, int value, boolean isOkay) {
        super(Token.TYPE_CHAR, sentence, start, length);
		  this.value = value;
		  this.isOkay = isOkay;
	 } 
        
	 public static SSSChar lex(Sentence sentence, int start) {
		  int i = start;
		  if (i >= sentence.length || sentence.get(i++) != '\'')
		      throw new IllegalArgumentException("Literal character must start with a ' character");
		  int value = 0;
		  boolean isOkay = true;
		  // If the input ends just after the quote, value stays 0 and the closing-quote check
		  // below reports the error.
		  if (i < sentence.length) {
				char c = sentence.get(i);
				if (c == '\\') {
					 Escape e = Escape.lex(sentence, i);
					 if (e.isOkay)
						  value = e.value;
					 else
						  isOkay = false;
					 // Skips the whole escape even when it is bad, so the closing-quote check
					 // looks past it.
					 i += e.length;
				} else {
					 value = c;
					 ++i;
				}
		  }
		  if (i < sentence.length && sentence.get(i) == '\'') {
				++i;
		  } else {
				// The token and error cover only what was consumed: for 'AA the span is two
				// characters and the second A is left unread.
				sentence.addError("Bad character literal: the closing ' character is missing.", start, i-start);
				isOkay = false;
		  }
          
		  return new SSSChar(sentence, start, i-start, value, isOkay);
	 }
		  
    /** The character that this token represents.  Is not meaningful if !isOkay */
    public final int value;
    
    /** True if there are no errors in the character literal */
    public final boolean isOkay;
        
	 /** This does some testing of the coded lexing method */
    public static void main(String[] args) {
        String[] tests = {
		      "'", "'\\", "'\\A", "'\\A\\", "'\\A\\'",
				"'A", "'A'", "'AA", "'AA'"
				};
		  for (int i = 0; i < tests.length; ++i) {
				System.out.println("\ntests[" + i + "] = " + tests[i]);
				Sentence sentence = new Sentence(tests[i].toCharArray());
				SSSChar me = lex(sentence, 0);
				System.out.println("me = " + me);
				System.out.println("me.value = " + me.value);
				System.out.println("me.isOkay = " + me.isOkay);
				sentence.printErrorReport(System.out, 1000);
		  }
	 }
}
