package org.solvatro.apt.sss.v3;

import java.io.IOException;

/** Stores the indentation levels and bracket depths of the lines of text
 *  in a sentence. This uses the lex array for the sentence to process the
 *  text and find brackets and whitespace etc. Lines that begin inside a
 *  comment token are not recorded as lines.
 */
public class Indentation {

    /** Construct and perform a full analysis.
     *  @param  lex     the preprocessed version of the sentence.
     */
    public Indentation(Lex lex) {
        this.sentence = lex.sentence;

        //---------------------------------------------------------------
        // Find the line starts and indentation.
        //---------------------------------------------------------------
        IntBuffer starts = new IntBuffer(), indents = new IntBuffer();
        int line, i, pos, j;

        // First, get the line start and indentation.
        j = 0;
        // A line is recorded only if the first token that reaches it starts on it and is not a
        // comment. Lines that begin inside a token, blank lines and comment-only lines
        // get no entry.
        for (i = 0; i < sentence.length; ) {
            line = i;
            pos = 0;
            while (i < sentence.length) {
                // A '\n' among leading whitespace means the line was blank, so the start moves to
                // the next line. A '\r' resets the column.
                char c = sentence.get(i++);
                if (c == '\n') {
                    line = i; pos = 0;
                }
                else if (c == '\r') {
                    pos = 0;
                }
                else if (c == ' ') {
                    pos++;
                }
                else if (c == '\t') {
                    // Advance to the next multiple of 8. For example, 3 becomes 8 and 8 becomes
                    // 16.
                    pos += 8; pos &= 0xFFFFFFF8;
                }
                else break;
            }
            // We now know that the line starts at position line, and the
            // indentation of the line is pos.
            for (; j < lex.numTokens; j++) {
                Token t = lex.getToken(j);
                if (t.start >= line && t.type != Token.TYPE_COMMENT) {
                    starts.append(line);
                    indents.append(pos);
                }
                // Stop at the first token reaching this line. j is not advanced, so the next line
                // sees that token again and skips it only if it ends before that line.
                if (t.start + t.length > line)
                    break;
            }

            // Skip to the end of the line.
            for (; i < sentence.length && sentence.get(i) != '\n'; i++) ;
        }

        this.starts = starts.toArray();
        this.indents = indents.toArray();
        this.numLines = this.starts.length;
        this.depths = new int[numLines];

        // Now, find the depths.
        int d = 0, nextLine, minDepth = 0, maxDepth = 0;
        j = 0;
        for (line = 0; line < numLines; line++) {
            nextLine = (line + 1 < numLines) ?
                       getLineStart(line + 1) : sentence.length;

            // A line's depth is the lowest depth reached while on it. So "foo(" is at 0, the next
            // line at 1, and ") bar" back at 0. Tokens on unrecorded lines count towards the
            // previous recorded line.
            depths[line] = d;
            for (; j < lex.numTokens; j++) {
                Token t = lex.getToken(j);
                if (t.start >= nextLine) break;

                // Only single-character tokens are counted, so brackets inside strings or comments
                // don't change the depth.
                if (t.length == 1) {
                    char c = sentence.get(t.start);
                    if (c == '(' || c == '[' || c == '{')
                        d++;
                    else if (c == ')' || c == ']' || c == '}')
                        d--;

                    if (d < depths[line])
                        depths[line] = d;
                }
            }

            if (depths[line] < minDepth)
                minDepth = depths[line];
            else if (depths[line] > maxDepth)
                maxDepth = depths[line];
        }

        //---------------------------------------------------------------
        // Now output errors if things are not okay.
        //---------------------------------------------------------------

        // Check that the difference in brackets and indentation agrees.
        boolean okay = true;
        // Between consecutive lines, deeper means more indented, shallower means less, and equal
        // means the same. The error goes on the deeper line, or on the later one when they are
        // equal.
        for (line = 1; line < numLines; line++) {
            int dp = getLineIndentation(line) - getLineIndentation(line-1);
            int dd = getLineDepth(line) - getLineDepth(line-1);
            if (dd > 0) {
                okay &= (dp > 0);
                if (dp <= 0)
                    addIndentationError("This line is enclosed in more brackets or braces than the previous line, and must therefore be indented more.",
                                        line);
            }
            else if (dd < 0) {
                okay &= (dp < 0);
                if (dp >= 0)
                    addIndentationError("This line is enclosed in more brackets or braces than the next line, and must therefore be indented more.",
                                        line-1);
            }
            else {
                okay &= (dp == 0);
                if (dp < 0)
                    addIndentationError("This line is enclosed in the same number of brackets or braces as the previous line, and must therefore be indented by the same amount. Perhaps you have forgotten to close a bracket or brace?",
                                        line);
                if (dp > 0)
                    addIndentationError("This line is enclosed in the same number of brackets or braces as the next line, and must therefore be indented by the same amount. Perhaps you have forgotten to open a bracket or brace?",
                                        line-1);
            }
        }

        // Okay, now just check that given d = 1,2 .. the indentation
        // increases as the depth increases. Giving an error if it has
        // already decreased back below d.
        if (okay) {
            // Indexed by depth minus minDepth, because depth goes negative when closes outnumber
            // opens. Slot k holds the latest line whose depth is at most k. Slots start at 0, the
            // first line.
            int[] lastLineAtDepth = new int[maxDepth - minDepth + 1];
            for (line = 0; line < numLines; line++) {
                pos = getLineIndentation(line);
                d = getLineDepth(line);

                // Only lines at the outermost depth must have zero indentation.
                if (d == minDepth && pos != 0)
                    addIndentationError("This line is not enclosed in any brackets or braces and must therefore not be indented.",
                                        line);
                // Finds the nearest earlier line deeper than this one, which must be indented
                // more. Only the first such line is checked.
                for (int d2 = d + 1; d2 < maxDepth; d2++) {
                    int last = lastLineAtDepth[d2 - minDepth];
                    if (d < getLineDepth(last)) {
                        if (pos >= getLineIndentation(last))
                            addIndentationError("This line is enclosed in more brackets or braces than a later line and must therefore be indented more than " + pos + " spaces. " +
                                                "Perhaps there is an open bracket or brace missing?",
                                                last);
                        break;
                    }
                }

                // The latest line at or above this depth. If it is shallower, this line must be
                // indented more. If it is at the same depth, this line must match it exactly.
                int last = lastLineAtDepth[d - minDepth];
                if (d > getLineDepth(last)) {
                    if (pos <= getLineIndentation(last))
                        addIndentationError("This line is enclosed in more brackets or braces than an earlier line and must therefore be indented more than " + getLineIndentation(last) + " spaces. " +
                                            "Perhaps there is a close bracket or brace missing?",
                                            line);
                }
                else if (pos != getLineIndentation(last)) {
                    addIndentationError("This line is enclosed in the same number of brackets or braces as an earlier line and must therefore be indented by " + getLineIndentation(last) + " spaces. " +
                                        "Perhaps there is a bracket matching error?",
                                        line);
                }

                for (int d2 = d; d2 < maxDepth; d2++)
                    lastLineAtDepth[d2 - minDepth] = line;
            }
        }


    }

    /** Find the position at which a line starts.
     *  @param  line    the line to find the start of.
     *  @return the position at which the line starts.
     */
    public int getLineStart(int line) {
        return starts[line];
    }

    /** Find the indentation level for a line.
     *  @param  line    the line to find the indentation level for.
     *  @return this is just the number of spaces at the start of the line.
     *          Note that tab characters skip to the next position that is
     *          a multiple of 8.
     */
    public int getLineIndentation(int line) {
        return indents[line];
    }

    /** Find the bracket depth for a line (starting at 0).
     *  @param  line    the line to find the bracket depth for.
     */
    public int getLineDepth(int line) {
        return depths[line];
    }

    /** Add an error message about the indentation.
     *  @param  message     the error message.
     *  @param  line        the line the error message is about.
     */
    public void addIndentationError(String message, int line) {
        // The error covers the line's indentation, counted in columns, so a line with no
        // indentation gets an empty span.
        sentence.addError(message, getLineStart(line), getLineIndentation(line));
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length != 1) throw new IllegalArgumentException("Syntax: java org.solvatro.apt.sss.v3.Indentation <filename>");
        Sentence sentence = Sentence.readFile(args[0]);
        Lex lex = new Lex(sentence);
        Indentation me = new Indentation(lex);

        if (sentence.countErrors() != 0)
            sentence.printErrorReport(System.out, 1000000);
        else
            System.out.println("No errors.");

        System.out.println(me.numLines + " lines");
        for (int i = 0; i < me.numLines; i++)
            System.out.println("Line " + i + " starts at " + me.getLineStart(i) + ", has indentation " + me.getLineIndentation(i) + " and has depth " + me.getLineDepth(i));
    }

    public final Sentence sentence;
    public final int numLines;
    private final int[] starts;
    private final int[] indents;
    private final int[] depths;
}
