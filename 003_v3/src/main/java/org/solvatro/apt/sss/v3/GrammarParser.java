/*
 * Reads grammar text written in a small notation and turns it into a Grammar object. The notation
 * is itself described by the static GRAMMAR, PRODUCTION and DECLARATION non-terminals, and
 * postProcess converts the raw tree of a parsed text. Named non-terminals are converted in file
 * order, the single ROOT item is converted against all of them, and bracket items are resolved
 * last so their contents may name any non-terminal in the file. Errors are attached to tokens of
 * the source Sentence and collected rather than thrown; the entry points print the sentence's
 * error report and throw IllegalArgumentException when no grammar results.
 */
package org.solvatro.apt.sss.v3;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Parse a grammar.
 *
 */
public class GrammarParser extends Parser {

    /**
     * Passes DECLARATION_PLUS as the top grammar, so a grammar text is one or more declarations.
     */
    private GrammarParser() {
        super(DECLARATION_PLUS);
    }

    /**
     * One item of a production. Each keyword maps to the terminal type of the same name, which
     * processGrammars uses. A quoted string becomes a keyword. An identifier may be followed by
     * ?, * or +.
     */
    public static final Grammar.NonTerminal GRAMMAR = new Grammar.NonTerminal(
           new Grammar.Production[] {
               new Grammar.Production(
                  "GramComment",
                  new Grammar[] {
                     new Grammar.Terminal(Token.TYPE_COMMENT)
                  }),
               new Grammar.Production(
                  "Comment",
                  new Grammar[] {
                     new Grammar.Keyword("COMMENT")
                  }),
               new Grammar.Production(
                  "Word",
                  new Grammar[] {
                     new Grammar.Terminal(Token.TYPE_STRING)
                  }),
               new Grammar.Production(
                  "Constant",
                  new Grammar[] {
                     new Grammar.Keyword("CONSTANT")
                  }),
               new Grammar.Production(
                  "Identifier",
                  new Grammar[] {
                     new Grammar.Keyword("IDENTIFIER")
                  }),
               new Grammar.Production(
                  "Round",
                  new Grammar[] {
                     new Grammar.Keyword("ROUND"),
                     new GrammarInBracket(Token.TYPE_ROUND)
                  }),
               new Grammar.Production(
                  "Square",
                  new Grammar[] {
                     new Grammar.Keyword("SQUARE"),
                     new GrammarInBracket(Token.TYPE_ROUND)
                  }),
               new Grammar.Production(
                  "Brace",
                  new Grammar[] {
                     new Grammar.Keyword("BRACE"),
                     new GrammarInBracket(Token.TYPE_ROUND)
                  }),
               new Grammar.Production(
                  "String",
                  new Grammar[] {
                     new Grammar.Keyword("STRING")
                  }),
               new Grammar.Production(
                  "Number",
                  new Grammar[] {
                     new Grammar.Keyword("NUMBER")
                  }),
               new Grammar.Production(
                  "Char",
                  new Grammar[] {
                     new Grammar.Keyword("CHAR")
                  }),
               new Grammar.Production(
                  "Exact",
                  new Grammar[] {
                     new Grammar.Terminal(Token.TYPE_IDENTIFIER)
                  }),
               new Grammar.Production(
                  "Option",
                  new Grammar[] {
                     new Grammar.Terminal(Token.TYPE_IDENTIFIER),
                     new Grammar.Keyword("?")
                  }),
               new Grammar.Production(
                  "Star",
                  new Grammar[] {
                     new Grammar.Terminal(Token.TYPE_IDENTIFIER),
                     new Grammar.Keyword("*")
                  }),
               new Grammar.Production(
                  "Plus",
                  new Grammar[] {
                     new Grammar.Terminal(Token.TYPE_IDENTIFIER),
                     new Grammar.Keyword("+")
                  }),


           },
           false,
           false);
    /**
     * Built with the same flags that processGrammars gives an identifier followed by +, so it
     * stands for one or more GRAMMAR items; it describes the contents of each production's braces.
     */
    public static final Grammar.NonTerminal GRAMMAR_PLUS =
           new Grammar.NonTerminal(GRAMMAR, false, true);

    /**
     * Items inside a non-terminal's braces: either a comment token, or a constant naming the
     * production followed by braces holding its items.
     */
    public static final Grammar.NonTerminal PRODUCTION = new Grammar.NonTerminal(
           new Grammar.Production[] {
               new Grammar.Production(
                  "ProdComment",
                  new Grammar[] {
                     new Grammar.Terminal(Token.TYPE_COMMENT)
                  }),
               new Grammar.Production(
                  "Production",
                  new Grammar[] {
                     new Grammar.Terminal(Token.TYPE_CONSTANT),
                     new Grammar.Terminal(Token.TYPE_BRACE) {
                         // The braces after a production's constant hold one or more grammar
                         // items.
                         public Grammar getGrammarOfContents() {
                             return GrammarParser.GRAMMAR_PLUS;
                         }
                     }
                  }),
           },
           false,
           false);
    public static final Grammar.NonTerminal PRODUCTION_PLUS =
           new Grammar.NonTerminal(PRODUCTION, false, true);

    /**
     * Top-level items: a comment, a definition written as an identifier, ::= and braces, or ROOT
     * followed by one grammar item naming what the whole grammar matches.
     */
    public static final Grammar.NonTerminal DECLARATION = new Grammar.NonTerminal(
           new Grammar.Production[] {
               new Grammar.Production(
                  "DecComment",
                  new Grammar[] {
                     new Grammar.Terminal(Token.TYPE_COMMENT)
                  }),
               new Grammar.Production(
                  "NonTerminal",
                  new Grammar[] {
                     new Grammar.Terminal(Token.TYPE_IDENTIFIER),
                     new Grammar.Keyword("::="),
                     new Grammar.Terminal(Token.TYPE_BRACE) {
                         // The braces after ::= hold one or more productions.
                         public Grammar getGrammarOfContents() {
                             return GrammarParser.PRODUCTION_PLUS;
                         }
                     }
                  }),
               new Grammar.Production(
                  "Root",
                  new Grammar[] {
                     new Grammar.Keyword("ROOT"),
                     GRAMMAR
                  }),
           },
           false,
           false);
    public static final Grammar.NonTerminal DECLARATION_PLUS =
           new Grammar.NonTerminal(DECLARATION, false, true);

    /**
     * Must stay below DECLARATION_PLUS: static fields initialise in textual order, and the
     * constructor reads DECLARATION_PLUS, which would still be null if this line came first.
     */
    public static final GrammarParser PARSER = new GrammarParser();

    /**
     * Parses the whole string as a grammar text; a null result prints the errors collected on the
     * sentence to standard error and becomes an IllegalArgumentException.
     */
    public static Grammar fromString(String grammar) {
        Sentence sentence = new Sentence(grammar.toCharArray());
        Grammar ans = (Grammar) PARSER.parse(sentence);
        if (ans == null) {
            sentence.printErrorReport(System.err, 100);
            throw new IllegalArgumentException("Could not understand the grammar");
        }
        return ans;
    }

    /**
     * Any IOException caught here comes from opening the file, because fromInputStream handles its
     * own read errors; the stack trace is printed before the exception is rethrown as
     * IllegalArgumentException.
     */
    public static Grammar fromFile(String filename) {
        try {
            return fromInputStream(new FileInputStream(filename));
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Could not open the grammar file");
        }
    }

    public static Grammar fromInputStream(InputStream in) {
        BufferedReader reader;
        CharArrayWriter writer;

        try {
            // An InputStreamReader built without a charset decodes with the platform default
            // charset.
            reader = new BufferedReader(new InputStreamReader(in));
            writer = new CharArrayWriter();
            char[] chars = new char[100];
            int  used;
            // Copies the stream in chunks of up to 100 chars until read returns -1 at end of
            // stream; used is how many chars the current chunk holds.
            while ((used = reader.read(chars)) != -1)
                writer.write(chars, 0, used);

            // Closing the reader also closes the stream passed in, so callers cannot reuse it
            // afterwards.
            reader.close();
            writer.close();

            Sentence sentence = new Sentence(writer.toCharArray());
            Grammar ans = (Grammar) PARSER.parse(sentence);
            if (ans == null) {
                sentence.printErrorReport(System.err, 100);
                throw new IllegalArgumentException("Could not understand the grammar");
            }
            return ans;
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Could not read the grammar");
        }
    }

    /**
     * Converts the raw declaration tree into a Grammar in three passes, returning null if any
     * error was recorded. A non-terminal's productions are converted as soon as it is declared, so
     * a plain identifier inside them can only name earlier declarations; bracket contents wait
     * until every declaration is known, which allows recursion such as an expression whose ROUND
     * item names that same expression.
     */
    public Object postProcess(Tree raw) {
        Tree.NonTerminal decs = (Tree.NonTerminal) raw;
        // Placeholder for a definition whose productions had errors, so later references find the
        // name and report no extra "not defined" error.
        Grammar.NonTerminal EMPTY =
              new Grammar.NonTerminal(new Grammar.Production[0], false, false);
        boolean isOkay = true;

        Tree.Production root = null;
        // Maps each declared name to its Grammar.NonTerminal and is filled in declaration order.
        HashMap defs = new HashMap();
        // Worklist of UpdatableBracket items whose contents still await conversion;
        // processGrammars appends to it.
        LinkedList brackets = new LinkedList();

        // First pass
        for (int i = 0; i < decs.length; i++) {
            Tree.Production p = decs.get(i);
            if (p.name.equals("DecComment")) {
            }
            else if (p.name.equals("NonTerminal")) {
                Token identifier = p.getT(0).t;
                String name = identifier.toString();
                // A duplicate is reported but still processed, and its definition replaces the
                // earlier one in defs for any later reference.
                if (defs.containsKey(name)) {
                    identifier.addError("This non-terminal is already defined.");
                    isOkay = false;
                }
                // Item 2 is the braces token; its contents are parsed with PRODUCTION_PLUS through
                // the anonymous Terminal in DECLARATION.
                Tree parsed = p.getT(2).parse();
                if (parsed == null)
                    isOkay = false;
                else {
                    // Runs before the put below, so this non-terminal is not yet in defs and its
                    // own productions cannot name it directly.
                    Grammar.Production[] prods =
                          processProductions(defs, brackets, parsed);
                    if (prods == null) {
                        defs.put(name, EMPTY);
                        isOkay = false;
                    }
                    else
                        defs.put(name,
                                 new Grammar.NonTerminal(prods, false, false));
                }
            }
            else if (p.name.equals("Root")) {
                // Both ROOT tokens get an error so the extra one can be located; the first
                // declaration stays in root.
                if (root != null) {
                    root.getT(0).t
                          .addError("There may only be one root declaration (this is the first).");
                    p.getT(0).t
                          .addError("There may only be one root declaration (this is not the first).");
                    isOkay = false;
                }
                else
                    root = p;
            }
            else
                throw new RuntimeException("What to do with " + p.name + "?");
        }

        // Second pass
        Grammar ans = null;
        if (root == null) {
            // The sentence is reached through the first declaration's token, and the error spans
            // the whole text, from 0 to its length.
            Sentence sentence = decs.get(0).getT(0).t.sentence;
            sentence.addError("A grammar specification must have a ROOT declaration", 0, sentence.length);
            isOkay = false;
        }
        else {
            // Item 1 of a Root is its single GRAMMAR item; every declaration is in defs by now, so
            // it may name any of them.
            Grammar[] parts = processGrammars(defs, brackets, root.get(1));
            if (parts == null)
                isOkay = false;
            else {
                // One item converts to one Grammar, so any other count is treated as an internal
                // error.
                if (parts.length != 1) throw new RuntimeException("Eh?");
                ans = parts[0];
            }
        }

        // Third pass
        while (brackets.size() != 0) {
            // Takes from the end; processGrammars may append nested brackets, for example
            // ROUND(SQUARE(Expr)), which this loop then handles before the list empties.
            UpdatableBracket bracket = (UpdatableBracket) brackets.removeLast();
            // spec is the bracket written after the keyword, whose contents parse as one GRAMMAR
            // item.
            Tree parsed = bracket.spec.parse();
            if (parsed == null)
                isOkay = false;
            else {
                Grammar[] parts = processGrammars(defs, brackets, parsed);
                if (parts == null)
                    isOkay = false;
                else {
                    if (parts.length != 1) throw new RuntimeException("Eh?");
                    // Until this assignment the bracket's getGrammarOfContents returns null.
                    bracket.gOfC = parts[0];
                }
            }
        }

        return isOkay ? ans : null;
    }

    /**
     * Converts the productions in one non-terminal's braces, checking that their constants are
     * distinct within this non-terminal and that no production can match empty input. Every
     * production is still examined after an error so all problems are reported, but any failure
     * makes the result null.
     */
    private Grammar.Production[] processProductions(Map defs,
                                                    List brackets,
                                                    Tree raw) {
        Tree.NonTerminal prods = (Tree.NonTerminal) raw;
        HashSet names = new HashSet();
        LinkedList list = new LinkedList();
        boolean isOkay = true;

        for (int i = 0; i < prods.length; i++) {
            Tree.Production prod = prods.get(i);
            if (prod.name.equals("ProdComment")) {
            }
            else if (prod.name.equals("Production")) {
                Token constant = prod.getT(0).t;
                String name = constant.toString();
                // HashSet.add returns false when the name was already seen, which marks the
                // duplicate.
                if (! names.add(name)) {
                    constant.addError("The productions of a non-terminal must have different identifying constants.");
                    isOkay = false;
                }
                Tree.Terminal brace = prod.getT(1);
                Tree parsed = brace.parse();
                if (parsed == null)
                    isOkay = false;
                else {
                    Grammar[] parts = processGrammars(defs, brackets, parsed);
                    if (parts == null)
                        isOkay = false;
                    else {
                        // A production matches empty input only when every part is an optional
                        // non-terminal; the first Terminal or non-optional part ends the loop. For
                        // example, parts A? B* are rejected, while A? STRING is accepted because
                        // STRING converts to a Terminal.
                        boolean allAcceptEmptyString = true;
                        for (int j = 0; allAcceptEmptyString && j < parts.length; j++) {
                            allAcceptEmptyString &=
                                  (parts[j] instanceof Grammar.Terminal) ? false :
                                        ((Grammar.NonTerminal) parts[j]).isOptional;
                        }
                        if (allAcceptEmptyString) {
                            brace.t.addError("At least one of these parts must be a terminal or a non-optional non-terminal. You cannot write a production that accepts the empty string.");
                            isOkay = false;
                        }
                        list.add(new Grammar.Production(name, parts));
                    }
                }
            }
            else
                throw new RuntimeException("What to do with " +
                                           "'" + prod.name + "'?");
        }

        return (! isOkay) ? null :
              (Grammar.Production[]) list.toArray(
                    new Grammar.Production[list.size()]);
    }

    /**
     * Converts a list of grammar items into Grammar objects, one per item except comment tokens,
     * which yield nothing. Identifiers are looked up in defs as it stands at the time of the call,
     * and bracket items are registered in brackets for postProcess to fill in later. Returns null
     * if any item had an error.
     */
    private Grammar[] processGrammars(Map defs,
                                      List brackets,
                                      Tree raw) {
        Tree.NonTerminal grams = (Tree.NonTerminal) raw;
        LinkedList list = new LinkedList();
        boolean isOkay = true;

        for (int i = 0; i < grams.length; i++) {
            Tree.Production gram = grams.get(i);
            if (gram.name.equals("GramComment")) {
            }
            else if (gram.name.equals("Comment")) {
                // The COMMENT keyword, unlike a comment token in the grammar text, adds a Terminal
                // that matches comment tokens.
                list.add(new Grammar.Terminal(Token.TYPE_COMMENT));
            }
            else if (gram.name.equals("Word")) {
                Token t = gram.getT(0).t;
                // The string's value is lexed again on its own. It is accepted only if it yields
                // exactly one word token.
                String s = ((SSSString) t).value;
                Lex lex = new Lex(new Sentence(s.toCharArray()));
                if (lex.numTokens != 1|| lex.getToken(0).type != Token.TYPE_WORD) {
                    t.addError("You cannot use this as a keyword, because it would not lex as a single keyword, separator or punctuation word token.");
                    isOkay = false;
                }
                else
                    list.add(new Grammar.Keyword(lex.getToken(0).toString()));
            }
            else if (gram.name.equals("Constant")) {
                list.add(new Grammar.Terminal(Token.TYPE_CONSTANT));
            }
            else if (gram.name.equals("Identifier")) {
                list.add(new Grammar.Terminal(Token.TYPE_IDENTIFIER));
            }
            else if (gram.name.equals("Round") ||
                     gram.name.equals("Square") ||
                     gram.name.equals("Brace")) {
                // The token is kept so its contents can be parsed in the third pass.
                UpdatableBracket bracket = new UpdatableBracket(
                      gram.name.equals("Round") ? Token.TYPE_ROUND :
                            (gram.name.equals("Square") ? Token.TYPE_SQUARE : Token.TYPE_BRACE),
                      gram.getT(1));
                // The same object goes into both lists, so filling gOfC in the third pass also
                // updates the Grammar returned here.
                list.add(bracket);
                brackets.add(bracket);
            }
            else if (gram.name.equals("String")) {
                list.add(new Grammar.Terminal(Token.TYPE_STRING));
            }
            else if (gram.name.equals("Number")) {
                list.add(new Grammar.Terminal(Token.TYPE_NUMBER));
            }
            else if (gram.name.equals("Char")) {
                list.add(new Grammar.Terminal(Token.TYPE_CHAR));
            }
            else if (gram.name.equals("Exact") ||
                     gram.name.equals("Option") ||
                     gram.name.equals("Star") ||
                     gram.name.equals("Plus")) {
                // Item 0 is the identifier token in all four forms.
                Token identifier = ((Tree.Terminal) gram.get(0)).t;
                Grammar.NonTerminal exact =
                      (Grammar.NonTerminal) defs.get(identifier.toString());
                // During the first pass defs holds only earlier declarations, while for ROOT and
                // bracket contents it holds all of them.
                if (exact == null) {
                    identifier.addError("This non-terminal is not defined. Non-terminals must be defined before they are used.");
                    isOkay = false;
                }
                else if (gram.name.equals("Option")) {
                    // Wrapping leaves the shared definition unchanged: ? gives optional and not
                    // repeated, * optional and repeated, + not optional and repeated.
                    list.add(new Grammar.NonTerminal(exact, true, false));
                }
                else if (gram.name.equals("Star")) {
                    list.add(new Grammar.NonTerminal(exact, true, true));
                }
                else if (gram.name.equals("Plus")) {
                    list.add(new Grammar.NonTerminal(exact, false, true));
                }
                else
                    list.add(exact);
            }
            else
                throw new RuntimeException("What to do with " +
                                           "'" + gram.name + "'?");
        }

        return (! isOkay) ? null :
              (Grammar[]) list.toArray(new Grammar[list.size()]);
    }

    /**
     * Terminal of the given bracket type whose contents parse as one GRAMMAR item; GRAMMAR uses
     * it, with round brackets, for the item after ROUND, SQUARE and BRACE.
     */
    private static class GrammarInBracket extends Grammar.Terminal {
        public GrammarInBracket(int type) {
            super(type);
        }

        public Grammar getGrammarOfContents() {
            return GRAMMAR;
        }
    }

    /**
     * Terminal matching a bracket token of the given type, whose contents grammar is supplied by
     * postProcess after all declarations are known; spec keeps the bracket from the grammar text
     * that describes those contents.
     */
    private static class UpdatableBracket extends Grammar.Terminal {
        public UpdatableBracket(int type,
                                Tree.Terminal spec) {
            super(type);
            this.spec = spec;
        }
        public Grammar getGrammarOfContents() {
            return gOfC;
        }
        /**
         * Null until the third pass of postProcess sets it.
         */
        public Grammar gOfC = null;
        public Tree.Terminal spec;
    }


    public static void main(String[] args) throws IOException
    {
        // Expects exactly one argument, the grammar file name, and prints the resulting grammar
        // through its toString.
        if (args.length != 1) throw new IllegalArgumentException("Syntax: java org.solvatro.apt.sss.v3.GrammarParser <grammar filename>");
        Grammar g = fromFile(args[0]);
        System.out.println("grammar = " + g);
    }

}
