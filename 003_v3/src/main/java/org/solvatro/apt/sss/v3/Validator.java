/*
 * Parses each file named after the grammar with this grammar's parser and reports the error count
 * and report kept on that file's Sentence. postProcess walks a tree recursively, descending into
 * every part of every production and into the parsed contents of round, square and brace tokens,
 * so nested brackets are checked too.
 */
package org.solvatro.apt.sss.v3;

import java.io.IOException;

//==============================================================================
// Validates files against a grammar. This doesn't do anything smart - just
// parses a file with the given Grammar, raising errors as necessary.
//=//===========================================================================

public class Validator extends Parser {

  private Validator(Grammar g)
    { super(g); }

  public Object postProcess(Tree raw) {
    if (raw.isTerminal) {
      Tree.Terminal rawT = (Tree.Terminal) raw;
      int type = rawT.t.type;
      if (type == Token.TYPE_ROUND || type == Token.TYPE_SQUARE ||
          type == Token.TYPE_BRACE) {
        // A null result means the bracket holds nothing further to descend into.
        Tree contents = rawT.parse();
        if (contents != null) {
          postProcess(contents);
        }
      }
    } else {
      Tree.NonTerminal rawNT = (Tree.NonTerminal) raw;
      for (int i = 0; i < rawNT.length; ++i) {
        Tree.Production rawP = rawNT.get(i);
        for (int j = 0; j < rawP.numParts; ++j) {
          postProcess(rawP.get(j));
        }
      }
    }
    // Nothing is built; errors are only raised along the way.
    return null;
  }

  public static void main(String[] args)
    throws IOException
  {
    if (args.length < 1) {
      throw new IllegalArgumentException(
          "Syntax: java org.solvatro.apt.sss.v3.Validator " +
          "<filename of grammar> <file1> <file2> ..."
        );
    }

    Grammar g = GrammarParser.fromFile(args[0]);
    System.out.println("Grammar is okay.\n");

    Validator me = new Validator(g);

    // With only a grammar given, the parser's ndfa is printed instead of checking files.
    if (args.length == 1) {
      System.out.println(me.ndfa);
    }

    for (int i = 1; i < args.length; ++i) {
      System.out.print("File '" + args[i] + "' has ");
      Sentence s = Sentence.readFile(args[i]);
      me.parse(s);
      // Sentence keeps one error per 16-character block, so nearby errors count once.
      System.out.println(s.countErrors() + " errors.\n");
      if (s.countErrors() != 0) {
        s.printErrorReport(System.out, 1000000);
      }
    }
  }


}
