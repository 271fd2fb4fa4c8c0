/*
 * Tests bracket matching, which folds each bracketed run of Lex tokens into one Bracket token
 * holding its contents, and the indentation check that compares each line's indent with its
 * bracket depth.
 */
package org.solvatro.apt.sss.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {

  @Test
  public void bracketsFoldIntoBracketTokens() {
    Sentence sentence = new Sentence("a (b [c] {d}) e".toCharArray());
    Match match = Match.make(new Lex(sentence));
    // The top level keeps only a, the round bracket and e; inner brackets nest inside it, and
    // toString gives back the source text.
    assertEquals(3, match.numTokens);
    Bracket round = (Bracket) match.getToken(1);
    assertEquals(Token.TYPE_ROUND, round.type);
    assertEquals("(b [c] {d})", round.toString());
    Token[] contents = round.toArray();
    assertEquals(3, contents.length);
    assertEquals(Token.TYPE_SQUARE, contents[1].type);
    assertEquals(Token.TYPE_BRACE, contents[2].type);
    assertEquals("d", ((Bracket) contents[2]).toArray()[0].toString());
  }

  @Test
  public void unmatchedBracketIsAnError() {
    Sentence sentence = new Sentence("a (b] c".toCharArray());
    // A closer of the wrong kind and a closer with no opener both make Match.make return null and
    // report an error.
    assertNull(Match.make(new Lex(sentence)));
    assertTrue(LexTest.errors(sentence).contains("This bracket matches the wrong kind of bracket."));

    sentence = new Sentence("a ) c".toCharArray());
    assertNull(Match.make(new Lex(sentence)));
    assertTrue(LexTest.errors(sentence).contains("This bracket is not matched."));
  }

  @Test
  public void wronglyIndentedLineIsAnError() {
    Sentence sentence = new Sentence("a {\n  b\n c\n}\n".toCharArray());
    Indentation indentation = new Indentation(new Lex(sentence));
    // Line index 2, the third line, is at the same bracket depth as the line before but indented
    // differently, so it is reported with a caret under it.
    assertEquals(4, indentation.numLines);
    assertEquals(1, indentation.getLineDepth(2));
    assertTrue(LexTest.errors(sentence).contains("Line 3:\n c\n^\nThis line is enclosed in the same number of brackets"));
  }
}
