package org.solvatro.apt.sss.v3;

//==============================================================================
// A SSS String consists of a quote character, followed by a run of characters
// and escape sequences, terminated with a quote character. All characters up to
// the end quote count as the string itself, even if there are some lexical
// errors. Errors are reported to the Sentence, and a SSSString is returned
// regardless; its value is null if there was a problem.
//=//===========================================================================

public class SSSString extends Token {

  public final String value; // null if there are errors

  public SSSString(Sentence sentence, int start, int length, String value) {
    super(Token.TYPE_STRING, sentence, start, length);
    this.value = value;
  }

  //--------------------------------------------------------------------------
  // Lex a SSSString from the sentence, starting at the given index. This
  // expects the item at the index to be a double quote (e.g. "). It is an
  // illegal argument to call lex() if the characters at the index are not
  // at the start of a string.
  //---------------------------------------------------------------------------

  public static SSSString lex(Sentence sentence, int start) {

    int i = start; // index of character being examined

    // Unlike other lexing problems, a missing opening quote throws instead of adding a sentence
    // error.
    if (i >= sentence.length || sentence.get(i) != '\"')
      throw new IllegalArgumentException("Literal strings must start " +
                                         "with a double quote character");

    ++i;
    StringBuffer value = new StringBuffer();
    boolean isOkay = true;

    while (i < sentence.length) {

      char c = sentence.get(i);

      if (c == '\"') {
        // The length counts both quotes. A bad escape anywhere makes the value null, but the whole
        // string is still consumed.
        return new SSSString(sentence,
                             start,
                             i + 1 - start,
                             isOkay ? value.toString() : null);
      }

      if (c == '\\') {
        // A bad escape still advances by its length, so lexing carries on to the closing quote.
        Escape e = Escape.lex(sentence, i);
        if (e.isOkay)
          value.append((char) e.value);
        else
          isOkay = false;
        i += e.length;
      } else {
        value.append(c);
        ++i;
      }
    }

    // The error covers everything from the opening quote to the end of the sentence.
    sentence.addError(
      "This string does not end. " +
      "There is a \" character missing somewhere.",
      start,
      i - start);

    return new SSSString(sentence, start, i - start, null);
  }

  public static void main(String[] args) { // testing
    String s = "BEFORE \"\\22/Hello, World!\\22/\" AFTER";
    Sentence sentence = new Sentence(s.toCharArray());
    // Index 7 is the opening quote, just after "BEFORE ".
    SSSString me = SSSString.lex(sentence, 7);
    sentence.printErrorReport(System.out, 1000000);
    System.out.println("me = '" + me + "'");
    System.out.println("me.value = '" + me.value + "'");
  }

}
