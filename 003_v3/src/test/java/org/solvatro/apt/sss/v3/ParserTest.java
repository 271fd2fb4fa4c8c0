/*
 * Tests reading a grammar from text into NonTerminal, Production and Terminal items, then parsing
 * a Sentence with it into a Tree, where a bracket's contents are parsed by a later call on that
 * bracket's terminal and failures report what was expected.
 */
package org.solvatro.apt.sss.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ParserTest {

  /**
   * Uses each kind of item: quoted keywords, token kinds such as NUMBER, a bracket kind with a
   * contents grammar, and the suffixes *, + and ?; ROOT names the start item.
   */
  static final String GRAMMAR =
      "# every kind of item\n"
    + "value ::= {\n"
    + "    Num { NUMBER }\n"
    + "    Text { STRING }\n"
    + "    List { SQUARE(value*) }\n"
    + "}\n"
    + "statement ::= {\n"
    + "    Set { \"LET\" IDENTIFIER \"=\" value }\n"
    + "    Print { \"PRINT\" value+ }\n"
    + "    Maybe { \"TRY\" value? \"END\" }\n"
    + "}\n"
    + "ROOT statement+\n";

  @Test
  public void grammarWithEachKindOfItem() {
    Grammar.NonTerminal root = (Grammar.NonTerminal) GrammarParser.fromString(GRAMMAR);
    // The root is statement+, so it is repeatable but not optional, with one production per
    // alternative of statement.
    assertTrue(root.isRepeatable && !root.isOptional);
    assertEquals(3, root.numProds);
    Grammar.Production set = root.get(0);
    assertEquals("Set", set.name);
    assertEquals(4, set.numParts);
    assertTrue(set.get(0).isTerminal);
    assertEquals("\"LET\"", set.get(0).toString());
    assertEquals("identifier", set.get(1).toString());
    assertTrue(((Grammar.NonTerminal) root.get(1).get(1)).isRepeatable);
    assertTrue(((Grammar.NonTerminal) root.get(2).get(1)).isOptional);
    Grammar.NonTerminal value = (Grammar.NonTerminal) set.get(3);
    Grammar.Terminal square = (Grammar.Terminal) value.get(2).get(0);
    assertEquals(Token.TYPE_SQUARE, square.type);
    // The square terminal carries its own grammar for the contents, value*, which is both optional
    // and repeatable.
    Grammar.NonTerminal contents = (Grammar.NonTerminal) square.getGrammarOfContents();
    assertTrue(contents.isOptional && contents.isRepeatable);
    assertEquals("Num", contents.get(0).name);
  }

  @Test
  public void grammarWithoutRootIsRefused() {
    try {
      GrammarParser.fromString("value ::= {\n    Num { NUMBER }\n}\n");
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("Could not understand the grammar", e.getMessage());
    }
  }

  @Test
  public void parserAcceptsTextAndParsesBracketContents() {
    Parser parser = new Parser(GrammarParser.fromString(GRAMMAR));
    Sentence sentence = new Sentence("LET x = [1 \"a\"]\nTRY END\n".toCharArray());
    // The second statement matches Maybe with its optional value left out.
    Tree.NonTerminal tree = (Tree.NonTerminal) parser.parse(sentence);
    assertEquals(2, tree.length);
    assertEquals("Maybe", tree.get(1).name);
    Tree.Production list = tree.get(0).getNT(3).get();
    assertEquals("List", list.name);
    // The bracket's contents are parsed by this separate call, against the grammar carried by the
    // SQUARE terminal.
    Tree.NonTerminal contents = (Tree.NonTerminal) list.getT(0).parse();
    assertEquals(2, contents.length);
    assertEquals("Text", contents.get(1).name);
  }

  @Test
  public void parserReportsWhatItExpected() {
    Parser parser = new Parser(GrammarParser.fromString(GRAMMAR));
    Sentence sentence = new Sentence("LET 5 = 1\n".toCharArray());
    assertNull(parser.parse(sentence));
    assertTrue(LexTest.errors(sentence).contains("Expected: identifier, but not \"5\"."));

    // Here the top-level parse succeeds; the bad item inside the brackets shows up only when the
    // contents are parsed, and the expected items include the closing bracket since value* may end
    // there.
    sentence = new Sentence("LET x = [1 LET]\n".toCharArray());
    Tree.NonTerminal tree = (Tree.NonTerminal) parser.parse(sentence);
    assertNull(tree.get(0).getNT(3).get().getT(0).parse());
    assertTrue(LexTest.errors(sentence).contains("Expected: \"]\" or number or square brackets or string, but not \"LET\"."));
  }
}
