package org.solvatro.apt.sss.v3;

//==============================================================================
// A Token represents text in a Sentence, with an additional context, the
// type.
//=//===========================================================================

public class Token {

  public final int type;
  public final Sentence sentence;

  public final int start;
  public final int length;

  public Token(int type, Sentence sentence, int start, int length) {
    this.type = type;
    this.sentence = sentence;
    this.start = start;
    this.length = length;
  }

  /**
   * The error covers the whole token. Only the first error per block of the sentence is kept.
   */
  public void addError(String message)
    { sentence.addError(message, start, length); }

  //--------------------------------------------------------------------------
  // Tokens are "equal" if and only if the characters in the tokens are the
  // same, as judged by String.equals(), regardless of their types.
  //---------------------------------------------------------------------------

  public final String toString()
    { return sentence.getString(start, length); }

  /**
   * Hashes the text to match equals, so tokens act as hash keys by spelling.
   */
  public int hashCode()
    { return toString().hashCode(); }

  /**
   * Type is ignored, so a string token and a word with the same characters are equal.
   */
  public boolean equals(Object that)
    { return that != null && that instanceof Token &&
             this.toString().equals(that.toString()); }

  //==============================================================[ Constants ]

  public static final int TYPE_COMMENT    = 1; // Comment
  public static final int TYPE_WORD       = 2; // Word
  public static final int TYPE_CONSTANT   = 3; // Constant
  public static final int TYPE_IDENTIFIER = 4; // Identifier
  public static final int TYPE_STRING     = 5; // String Literal
  public static final int TYPE_NUMBER     = 6; // Numeric Literal
  public static final int TYPE_CHAR       = 7; // Character Literal
  public static final int TYPE_ROUND      = 8; // Bracket like '(' and ')'
  public static final int TYPE_SQUARE     = 9; // Bracket like '[' and ']'
  public static final int TYPE_BRACE      = 10; // Bracket like '{' and '}'

}
