package org.solvatro.apt.sss.v3;

//==============================================================================
// A SSS::Number token consists of:
//   a decimal digit, followed by any number of hex digits [0-9A-F],
//   optionally a '.' followed by any number of hex digits,
//   optionally one of the base characters (b, q, o, d, h), an optional
//   negative sign, and at least one decimal digit for the exponent.
// For example,
//   123
//   0.6d180
//=//===========================================================================

public class SSSNumber extends Token {

  /**
   * Lengths in characters that together cover the token: the fraction part counts its '.', and the
   * exponent part counts the base character and any '-'.
   */
  public final int integerLength;
  public final int fractionLength;  // 0 if there should be no fraction part
  public final int exponentLength;

  public SSSNumber(Sentence sentence,
                   int start,
                   int integerLength,
                   int fractionLength,
                   int exponentLength)
  {
    // For example "0.6d180" gives lengths 1, 2 and 4, so the token is 7 characters long.
    super(Token.TYPE_NUMBER,
          sentence,
          start,
          integerLength + fractionLength + exponentLength);
    this.integerLength = integerLength;
    this.fractionLength = fractionLength;
    this.exponentLength = exponentLength;
  }

  //--------------------------------------------------------------------------
  // Lex a number starting at the given index. Problems are reported to the
  // sentence as errors; a number is always returned.
  //---------------------------------------------------------------------------

  public static SSSNumber lex(Sentence sentence, int start) {

    int i = start; // index of character being examined

    // Numbers must start with 0..9

    if (i >= sentence.length || !isDigit(sentence.get(i))) {
      // With no leading digit the integer part stays empty and the rest is still lexed. The error
      // index may equal sentence.length.
      sentence.addError(
        "There's a digit missing here. " +
        "A number must start with a decimal digit, " +
        "even if it is written in hexadecimal.",
        i,
        1);
    } else {
      // Skip the leading digit and any others
      ++i;
      // Hex letters are accepted whatever the base. The base is known only after the exponent, so
      // digits are checked against it further down.
      while (i < sentence.length) {
        if (!isHexDigit(sentence.get(i)))
          break;
        ++i;
      }
    }
    int fraction = i; // first index of possible fraction part

    // Parse as a fraction if we see decimal point

    if (i < sentence.length && sentence.get(i) == '.') {
      // A '.' with no digits after it still counts, giving fractionLength 1.
      ++i;
      while (i < sentence.length) {
        if (!isHexDigit(sentence.get(i)))
          break;
        ++i;
      }
    }
    int exponent = i;  // first index of possible exponent part

    // Parse an exponent if we see one of bqohd (base) next

    if (i < sentence.length && isBase(sentence.get(i))) {
      ++i;
      if (i < sentence.length && sentence.get(i) == '-')
        ++i;
      int firstDigit = i;
      while (i < sentence.length) {
        if (!isDigit(sentence.get(i)))
          break;
        ++i;
      }
      // If base character was given, must be at least one digit after
      if (i <= firstDigit) {
        // Also raised for a lone '-' after the base character.
        sentence.addError(
          "There's a digit missing here. " +
          "If you write a number with an explicit base character, " +
          "you must also include an exponent. " +
          "The exponent must be written in decimal. " +
          "Perhaps you meant '0'?",
          i,
          1);
      }
    }

    SSSNumber ans = new SSSNumber(sentence,
                                  start,
                                  fraction - start,
                                  exponent - fraction,
                                  i - exponent);

    // Apply error checks, e.g. no '2' allowed in binary

    char max;
    // Without an exponent the base is 'd'. Otherwise it is the character isBase accepted, so the
    // default is not reached from lex.
    switch (ans.getBase()) {
      case 'h': max = 'F'; break;
      case 'd': max = '9'; break;
      case 'o': max = '7'; break;
      case 'b': max = '1'; break;
      case 'q': max = '3'; break;
      default: throw new RuntimeException("Eh?");
    }
    String msg =
      "This digit is too big for this number base. " +
      "It can be at most " + max + ".";

    // Compares character codes. '0'..'9' sort below 'A'..'F', so any letter exceeds a decimal max,
    // while every hex digit passes for 'h'.
    for (i = start; i < fraction; ++i) {
      if (sentence.get(i) > max)
        sentence.addError(msg, i, 1);
    }
    // Starting one past fraction skips the '.'. With no fraction part, fraction equals exponent
    // and this loop does nothing.
    for (i = fraction + 1; i < exponent; ++i) {
      if (sentence.get(i) > max)
        sentence.addError(msg, i, 1);
    }

    return ans;
  }

  //--------------------------------------------------------------------------
  // Accessors for the parts of the number.
  //---------------------------------------------------------------------------

  public String getIntegerDigits() {
    return sentence.getString(start, integerLength);
  }

  public String getFractionDigits() {
    // "0" both when there is no fraction and when the '.' has no digits.
    if (fractionLength < 2)
      return "0";
    int fraction = start + integerLength;
    return sentence.getString(fraction + 1, fractionLength - 1);
  }

  public char getBase() {
    if (exponentLength < 1)
      return 'd';
    int exponent = start + integerLength + fractionLength;
    return sentence.get(exponent);
  }

  public boolean isExponentNegative() {
    if (exponentLength < 2)
      return false;
    int exponent = start + integerLength + fractionLength;
    return sentence.get(exponent + 1) == '-';
  }

  public String getExponentDigits() {
    if (exponentLength < 2)
      return "0";
    int exponent = start + integerLength + fractionLength;
    int skip = (sentence.get(exponent + 1) == '-') ? 2 : 1;
    // Covers a base and '-' with no digits, e.g. "d-".
    if (exponentLength <= skip)
      return "0";
    return sentence.getString(exponent + skip, exponentLength - skip);
  }

  /**
   * Digits without the point, e.g. "0.6d180" gives "06".
   */
  public String getMantissa() {
    String ans = getIntegerDigits();
    if (fractionLength > 1)
      ans += getFractionDigits();
    return ans;
  }

  public int getRadix() {
    switch (getBase()) {
      case 'b': return 2;
      case 'q': return 4;
      case 'o': return 8;
      case 'd': return 10;
      case 'h': return 16;
      default: throw new RuntimeException("Eh?!");
    }
  }

  /**
   * Exponent minus the number of fraction digits, e.g. "0.6d180" gives 180 - 1 = 179. parseInt
   * throws NumberFormatException if the exponent is beyond int range.
   */
  public int getShift() {
    int ans = Integer.parseInt(getExponentDigits());
    if (isExponentNegative())
      ans = -ans;
    if (fractionLength > 1)
      ans -= fractionLength - 1;
    return ans;
  }

  //==========================================================[ Implementation ]

  private static boolean isDigit(char c)
    { return c >= '0' && c <= '9'; }

  /**
   * Uppercase only, so lowercase b, q, o, d and h can only begin the exponent.
   */
  private static boolean isHexDigit(char c)
    { return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F'); }

  private static boolean isBase(char c)
    { return c == 'b' || c == 'q' || c == 'o' || c == 'd' || c == 'h'; }

}
