package org.solvatro.apt.sss.v3;

//==============================================================================
// An escape sequence in a string or character literal: a backslash, the
// character's code in hexadecimal digits [0-9A-F], then a slash. For example
// \22/ is a double quote. Errors are reported to the Sentence.
//=//===========================================================================

public class Escape {

  public final boolean isOkay;
  public final int value;   // the character's code; not meaningful if !isOkay
  public final int length;  // characters used, at least 1

  private Escape(boolean isOkay, int value, int length) {
    this.isOkay = isOkay;
    this.value = value;
    this.length = length;
  }

  //--------------------------------------------------------------------------
  // Lex an escape starting at the given index, which must be a backslash.
  //---------------------------------------------------------------------------

  public static Escape lex(Sentence sentence, int start) {

    int i = start; // index of character being examined

    if (i >= sentence.length || sentence.get(i) != '\\')
      throw new IllegalArgumentException("Escapes must start with a backslash");

    ++i;
    int value = 0;
    while (i < sentence.length) {
      char c = sentence.get(i);
      // Only upper-case hex digits are taken; a lower-case letter ends the digits.
      if (c >= '0' && c <= '9')
        value = value * 16 + (c - '0');
      else if (c >= 'A' && c <= 'F')
        value = value * 16 + (c - 'A' + 10);
      else
        break;
      ++i;
    }

    // No digits followed the backslash. The length returned is 1, covering only the backslash.
    if (i == start + 1) {
      sentence.addError(
        "There's a digit missing here. " +
        "An escape is a backslash, the character's code in hexadecimal " +
        "digits (0-9, A-F), then a slash. For example \\22/ is a \" character.",
        i,
        1);
      return new Escape(false, 0, i - start);
    }

    // The error points at the character that should be the slash. The length returned stops before
    // it.
    if (i >= sentence.length || sentence.get(i) != '/') {
      sentence.addError(
        "There's a / character missing here. " +
        "An escape must end with a slash after its hexadecimal digits.",
        i,
        1);
      return new Escape(false, 0, i - start);
    }

    // The length includes the slash. For \22/ the value is 0x22, 34, and the length is 4.
    return new Escape(true, value, i + 1 - start);
  }

}
