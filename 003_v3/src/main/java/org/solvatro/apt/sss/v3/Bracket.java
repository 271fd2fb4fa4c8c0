package org.solvatro.apt.sss.v3;

//==============================================================================
// A Bracket is a matched pair of brackets and the tokens between them, folded
// into one token that spans from the opening bracket to the closing one.
//=//===========================================================================

public class Bracket extends Token {

  public final Token opening;
  public final Token closing;
  private final Token[] contents;

  /**
   * The type is TYPE_ROUND, TYPE_SQUARE or TYPE_BRACE, from the opening
   * character.
   */
  public Bracket(Sentence sentence, Token opening, Token[] contents, Token closing) {
    // The type is TYPE_ROUND plus the index in OPENERS, so TYPE_ROUND, TYPE_SQUARE and TYPE_BRACE
    // must be consecutive in that order.
    super(Token.TYPE_ROUND + OPENERS.indexOf(sentence.get(opening.start)),
          sentence,
          opening.start,
          closing.start + closing.length - opening.start);
    this.opening = opening;
    this.closing = closing;
    this.contents = contents;
  }

  /** Returns a copy of the tokens between the brackets. */
  public Token[] toArray()
    { return contents.clone(); }

  /**
   * True for ( with ), [ with ] and { with }.
   */
  public static boolean matches(Token opening, Token closing) {
    // Only single-character tokens can be brackets.
    if (opening.length != 1 || closing.length != 1) {
      return false;
    }
    int kind = OPENERS.indexOf(opening.sentence.get(opening.start));
    // kind is -1 when the opening token is not one of "([{".
    return kind >= 0 && CLOSERS.charAt(kind) == closing.sentence.get(closing.start);
  }

  private static final String OPENERS = "([{";
  private static final String CLOSERS = ")]}";

}
