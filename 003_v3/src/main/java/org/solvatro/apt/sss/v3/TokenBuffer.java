package org.solvatro.apt.sss.v3;

//==============================================================================
// A growable buffer of tokens. Tokens are appended one at a time, and the
// contents can be copied out as an array.
//=//===========================================================================

public class TokenBuffer {

  /**
   * Starts at 10 slots and doubles when full: 10, 20, 40 and so on.
   */
  private Token[] buffer = new Token[10];
  private int used = 0;

  public TokenBuffer append(Token t) {
    if (used == buffer.length) {
      Token[] old = buffer;
      buffer = new Token[2 * old.length];
      System.arraycopy(old, 0, buffer, 0, used);
    }
    buffer[used++] = t;
    return this;
  }

  public int length()
    { return used; }

  public Token get(int index) {
    // The array may be larger than used, so indices past used are rejected even though the array
    // holds them. Negative indices fail in the array access.
    if (index >= used) {
      throw new ArrayIndexOutOfBoundsException();
    }
    return buffer[index];
  }

  /**
   * Returns a copy sized to used. Changing it does not affect the buffer.
   */
  public Token[] toArray() {
    Token[] ans = new Token[used];
    System.arraycopy(buffer, 0, ans, 0, used);
    return ans;
  }

  //--------------------------------------------------------------------------
  // Convert this into a readable string
  //---------------------------------------------------------------------------

  public String toString() {
    StringBuffer ans = new StringBuffer("TokenBuffer[");
    for (int i = 0; i < used; ++i) {
      ans.append("\n  ").append(buffer[i]);
    }
    return ans.append("\n]").toString();
  }

}
