package org.solvatro.apt.sss.v3;

//==============================================================================
// A Grammar describes what a Parser accepts. A terminal accepts a single
// token; a non-terminal is a choice of productions, each a sequence of
// grammars, and may be optional, repeatable or both.
//=//===========================================================================

public abstract class Grammar {

  public final boolean isTerminal;

  /**
   * The constructor is private, so only the nested classes can extend Grammar.
   */
  private Grammar(boolean isTerminal)
    { this.isTerminal = isTerminal; }

  //====================================================[ Terminal Subclasses ]

  /**
   * Accepts one token of the given type (Token.TYPE_*). A bracket terminal
   * may override getGrammarOfContents to say how its contents are parsed.
   */

  public static class Terminal extends Grammar {

    public final int type;

    public Terminal(int type) {
      super(true);
      this.type = type;
    }

    public boolean accepts(Token t)
      { return t.type == type; }

    /**
     * The grammar of a bracket's contents, or null if there is none.
     */
    public Grammar getGrammarOfContents()
      { return null; }

    public String toString()
      { return NAMES[type]; }

    // Indexed by Token.TYPE_*; used in the parser's "Expected: ..." messages.
    private static final String[] NAMES = {
      "nothing", "comment", "word", "constant", "identifier", "string",
      "number", "char", "round brackets", "square brackets", "braces"
    };

  }

  /**
   * A word token (Token.TYPE_WORD) with exactly the given text.
   */

  public static class Keyword extends Terminal {

    public final String word;

    public Keyword(String word) {
      super(Token.TYPE_WORD);
      this.word = word;
    }

    /**
     * An exact, case-sensitive match of the token's text.
     */
    public boolean accepts(Token t)
      { return t.type == Token.TYPE_WORD && word.equals(t.toString()); }

    public String toString()
      { return "\"" + word + "\""; }

  }

  //======================================================[ NonTerminal Stuff ]

  /**
   * A choice of productions. Two NonTerminals are different objects even when
   * they share their productions, because the Parser keys its NDFAs on them.
   */

  public static class NonTerminal extends Grammar {

    public final boolean isOptional;
    public final boolean isRepeatable;
    public final int numProds;
    private final Production[] productions;

    public NonTerminal(Production[] productions,
                       boolean isOptional,
                       boolean isRepeatable) {
      super(false);
      this.productions = productions;
      this.numProds = productions.length;
      this.isOptional = isOptional;
      this.isRepeatable = isRepeatable;
    }

    /**
     * The same productions as base, with other flags (x?, x* or x+).
     */
    public NonTerminal(NonTerminal base,
                       boolean isOptional,
                       boolean isRepeatable)
      { this(base.productions, isOptional, isRepeatable); }

    public Production get(int index)
      { return productions[index]; }

    /**
     * Prints every production. Bracket contents are not printed, so a rule
     * that refers to itself (only possible through a bracket) still ends.
     */
    public String toString() {
      StringBuffer ans = new StringBuffer("{");
      for (int i = 0; i < numProds; ++i) {
        ans.append(' ').append(productions[i]);
      }
      ans.append(" }");
      // Optional and repeatable prints *, repeatable alone prints +, and optional alone prints ?.
      if (isRepeatable) {
        ans.append(isOptional ? '*' : '+');
      } else if (isOptional) {
        ans.append('?');
      }
      return ans.toString();
    }

  }

  //=========================================================[ Production Stuff ]

  /**
   * One alternative of a NonTerminal: a name, and the parts in order.
   */

  public static class Production {

    public final String name;
    public final int numParts;
    private final Grammar[] parts;

    public Production(String name, Grammar[] parts) {
      this.name = name;
      this.parts = parts;
      this.numParts = parts.length;
    }

    public Grammar get(int index)
      { return parts[index]; }

    public String toString() {
      StringBuffer ans = new StringBuffer(name).append(" {");
      for (int i = 0; i < numParts; ++i) {
        ans.append(' ').append(parts[i]);
      }
      return ans.append(" }").toString();
    }

  }

}
