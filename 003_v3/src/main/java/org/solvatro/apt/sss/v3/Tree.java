package org.solvatro.apt.sss.v3;

/**
 * A Tree is simply a way of organising tokens according to the rules of some
 * grammar.
 */

public abstract class Tree {

  //===========================================================[ Public Stuff ]

  public final boolean isTerminal;

  //========================================================[ Supporting Code ]

  private Tree(boolean isTerminal)
    { this.isTerminal = isTerminal; }

  public String toString() {
    StringBuffer ans = new StringBuffer();
    dump(ans, "");
    return ans.toString();
  }

  //====================================================[ Terminal Subclasses ]

  /**
   * This class exists to provide a wrapper for a token. This is used as a leaf
   * node in a tree.
   */

  public static class Terminal extends Tree {

    public Token t;

    public Terminal(Token t)  {
      super(true);
      this.t = t;
    }

    /**
     * Parse the contents of a bracket token. A plain Terminal does not
     * represent a bracket, so this always throws.
     */

    public Tree parse() {
      throw new RuntimeException("This Terminal does not represent a bracket");
    }

  }

  //======================================================[ NonTerminal Stuff ]

  /**
   * A NonTerminal represents a repeated series of production rules. The use of
   * the NonTerminal class makes it simple to iterate through a list of items
   * produced by a repeat expression.
   */

  public static class NonTerminal extends Tree {

    public final int length;
    private Production[] repeats;

    public NonTerminal(Production[] repeats) {
      super(false);
      this.repeats = repeats;
      // The array is kept, not copied, and length is fixed at construction.
      this.length = repeats.length;
    }

    public Production get(int index)
      { return repeats[index]; }

    /**
     * Return a production, without needing to specify an index. If there are
     * no productions, null is returned. If there are more than one, then an
     * exception is thrown.
     */

    public Production get() {
      // Null for zero items lets an optional item be tested for null. More than one throws
      // IllegalArgumentException.
      if (length == 0)
        return null;
      else if (length == 1)
        return get(0);
      else
        throw new IllegalArgumentException("Which one?");
    }

  }

  //=========================================================[ Production Stuff ]

  /**
   * A Production is the structure that a given NonTerminal will break into. It
   * provides a simple way to use the Tree data structure.
   */

  public static class Production {

    public final String name;
    public final int numParts;
    private final Tree[] parts;

    public Production(String name, Tree[] parts) {
      this.name = name;
      this.parts = parts;
      this.numParts = parts.length;
    }

    public Tree get(int index)
      { return parts[index]; }

    /**
     * Throws ClassCastException if that part is not a Terminal. getNT does the same for a
     * NonTerminal.
     */
    public Terminal getT(int index)
      { return (Terminal) get(index); }

    public NonTerminal getNT(int index)
      { return (NonTerminal) get(index); }

    /**
     * Null when the optional part is absent. Throws if that part repeated more than once.
     */
    public Production getP(int index)
      { return getNT(index).get(); }

    public String toString() {
      StringBuffer ans = new StringBuffer("Tree.Production[");
      ans.append("name=").append(name);
      for (int i = 0; i < numParts; ++i) {
        ans.append(", get(").append(i).append(")=").append(get(i));
      }
      return ans.append("]").toString();
    }

  }

  //==================================================[ Internal Dump Method ]

  private void dump(StringBuffer sb, String prefix) {
    // A terminal prints as "\_" plus the token text. A nonterminal prints as "\ " with its item
    // count, then each production name and its parts.
    if (this.isTerminal) {
      sb.append(prefix).append("\\_").append(
        ((Terminal) this).t).append('\n');
    } else {
      NonTerminal nt = (NonTerminal) this;
      sb.append(prefix).append("\\ ").append(nt.length);
      sb.append((nt.length == 1) ? " item\n" : " items\n");
      for (int i = 0; i < nt.length; ++i) {
        // The last child gets blank indentation instead of " |", so no bar runs below the final
        // branch.
        String newPrefix = prefix + ((i == nt.length - 1) ? "  " : " |");
        Production p = nt.get(i);
        sb.append(newPrefix).append("\\ ").append(p.name).append('\n');
        for (int j = 0; j < p.numParts; ++j) {
          p.get(j).dump(sb, newPrefix + ((j == p.numParts - 1) ? "  " : " |"));
        }
      }
    }
  }

}
