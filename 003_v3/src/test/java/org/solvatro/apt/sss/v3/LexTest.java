/*
 * Tests the lexers: Lex over a line holding each token kind, and the string, character and number
 * lexers called at offset 0, checking that bad input is reported as errors on the Sentence.
 */
package org.solvatro.apt.sss.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LexTest {

  /**
   * Returns the Sentence's error report as text, for tests here and in the other test classes to
   * search for messages.
   */
  static String errors(Sentence sentence) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    sentence.printErrorReport(new PrintStream(bytes), 100);
    return bytes.toString();
  }

  @Test
  public void lexGivesEachKindOfToken() {
    Sentence sentence = new Sentence("# note\nWORD Constant ident \"s\" 0.6d2 'c' ( ::=\n".toCharArray());
    Lex lex = new Lex(sentence);
    int[] types = { 1, 2, 3, 4, 5, 6, 7, 2, 2 };
    assertEquals(types.length, lex.numTokens);
    for (int i = 0; i < types.length; i++) {
      assertEquals(types[i], lex.getToken(i).type);
    }
    assertEquals("::=", lex.getToken(8).toString());
    assertEquals(0, sentence.countErrors());
  }

  @Test
  public void stringEscapeGivesItsCharacter() {
    // The escapes \22/ and \41/ must give the double quote and A, and the length covers the whole
    // input including both quotes.
    Sentence sentence = new Sentence("\"\\22/Hi\\41/\"".toCharArray());
    SSSString s = SSSString.lex(sentence, 0);
    assertEquals("\"HiA", s.value);
    assertEquals(sentence.length, s.length);
    assertEquals(0, sentence.countErrors());
  }

  @Test
  public void badEscapesAreErrors() {
    // A missing closing slash makes the value null, but the length still spans the whole literal,
    // so lexing can resume after it.
    Sentence noSlash = new Sentence("\"\\22 x\"".toCharArray());
    SSSString s = SSSString.lex(noSlash, 0);
    assertNull(s.value);
    assertEquals(noSlash.length, s.length);
    assertTrue(errors(noSlash).contains("There's a / character missing here."));

    Sentence noDigits = new Sentence("'\\/'".toCharArray());
    assertEquals(false, SSSChar.lex(noDigits, 0).isOkay);
    assertTrue(errors(noDigits).contains("There's a digit missing here."));
  }

  @Test
  public void digitTooBigForItsBase() {
    // All four characters still form one base-2 number, and the digit 2 is reported because that
    // base allows at most 1.
    Sentence sentence = new Sentence("12b0".toCharArray());
    SSSNumber n = SSSNumber.lex(sentence, 0);
    assertEquals(4, n.length);
    assertEquals(2, n.getRadix());
    assertTrue(errors(sentence).contains("This digit is too big for this number base. It can be at most 1."));
  }
}
