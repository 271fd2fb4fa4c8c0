package org.solvatro.apt.sss.v3;

import java.io.CharArrayWriter;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Random;

//==============================================================================
// Represents a character buffer and a set of errors.
//=//===========================================================================

public class Sentence {

  public final int length;             // == cs.length (just more convenient)

  private final char[] cs;             // All the characters in a sentence.
  /**
   * 4 means each slot of es covers 16 characters.
   */
  private static final int ERROR_BLOCK = 4;  // log2 of the number of chars covered by each item in es
  private final Error[] es;            // At most one error is kept per block of characters

  /**
   * Counts only kept errors. Errors dropped because their block is full are not counted.
   */
  private int errorCount = 0;          // takes into account ERROR_BLOCK

  public Sentence(char[] cs) {
    this.cs = cs;
    this.length = cs.length;
    // The extra slot lets an error at index == length fit. For example, length 32 gives (33 >> 4)
    // + 1 = 3 slots, and index 32 lands in slot 2.
    this.es = new Error[((length + 1) >> ERROR_BLOCK) + 1];
  }

  //--------------------------------------------------------------------------
  // Read the indicated character - the index must be within the range
  // 0..length-1.
  //---------------------------------------------------------------------------

  public char get(int index)
    { return cs[index]; }

  //--------------------------------------------------------------------------
  // Return a string formed by the characters starting at index and continuing
  // for length characters.
  //---------------------------------------------------------------------------

  public String getString(int index, int length)
    { return new String(cs, index, length); }

  //--------------------------------------------------------------------------
  // Mark an error on the sentence. An error starts at the character identified
  // by index and continues for length characters. An error index may be equal
  // to length. Only the first error in each block is kept.
  //---------------------------------------------------------------------------

  public void addError(String message, int index, int length) {
    // The first error in a 16-character block wins. Later ones there are dropped silently even at
    // other characters, e.g. indices 3 and 15 share slot 0.
    int n = index >> ERROR_BLOCK;
    if (es[n] != null) {
      return;
    }
    es[n] = new Error(message, index, length);
    ++errorCount;
  }

  //--------------------------------------------------------------------------
  // Mark an error at the end. This is equivalent to addError(message, length,
  // 0).
  //---------------------------------------------------------------------------

  public void addErrorAtEnd(String message)
    { addError(message, length, 0); }

  //--------------------------------------------------------------------------
  // Return the number of errors in this sentence. This function takes into
  // account the possible effects of ERROR_BLOCK.
  //---------------------------------------------------------------------------

  public int countErrors()
    { return errorCount; }

  //--------------------------------------------------------------------------
  // Nicely print to the stream the errors in this sentence. For each error,
  // the line containing it is printed, complete with a caret or range of
  // carets marking the error. At most maxErrors errors are printed.
  //---------------------------------------------------------------------------

  public void printErrorReport(PrintStream out, int maxErrors) {
    int line = 1;
    int start = 0; // index in cs of where the line starts
    // i == length is treated as a final line end, so a last line without a trailing newline is
    // still reported.
    for (int i = 0; i <= length; ++i) {
      if (i != length && get(i) != '\n') {
        continue;
      }
      // A block can span lines, so the check below keeps only errors starting in this line,
      // including at the newline at i. Errors print in order of their start.
      for (int j = start >> ERROR_BLOCK; j <= i >> ERROR_BLOCK; ++j)
      {
        Error e = es[j];
        if (e == null || e.index < start || e.index > i) {
          continue;
        }
        // Print the line, the indication of where the error occurred
        out.println("Line " + line + ":");
        out.println(getString(start, i - start));
        // Tabs are echoed so the carets line up under tab-indented text.
        for (int k = start; k < e.index; ++k) {
          out.print((get(k) == '\t') ? '\t' : ' ');
        }
        int end = e.index + e.length;
        for (int k = e.index; k < i && k < end; ++k) {
          out.print('^');
        }
        // A zero-length error, or one ending on the newline, still gets a caret at i.
        if (e.length == 0 || i + 1 == end) {
          out.print('^');
        }
        out.println();
        // The error runs past this line, and only this first line is drawn.
        if (i + 1 < end) {
          out.println("(continues for another " + (end - i) + " characters)");
        }
        out.println(e.message);
        out.println();
        if (--maxErrors <= 0) {
          return;
        }
      }
      ++line;
      start = i + 1;
    }
  }

  //--------------------------------------------------------------------------
  // Each reported error consists of a message, and a range of characters in the
  // sentence.
  //---------------------------------------------------------------------------

  private static class Error {
    final String message;
    final int index;
    final int length;
    Error(String message, int index, int length) {
      this.message = message;
      this.index = index;
      this.length = length;
    }
  }

  //--------------------------------------------------------------------------
  // Read a file into a character sequence.
  //---------------------------------------------------------------------------

  public static Sentence readFile(String filename)
    throws IOException
  {
    // FileReader decodes with the platform default charset.
    FileReader    fr  = new FileReader(filename);
    CharArrayWriter caw = new CharArrayWriter();
    char[] cs = new char[100];
    try {
      while (true) {
        int used = fr.read(cs);
        if (used == -1) {
          break;
        }
        caw.write(cs, 0, used);
      }
    } finally {
      fr.close();
    }
    return new Sentence(caw.toCharArray());
  }

  public static void main(String[] args)
    throws IOException
  {
    if (args.length != 1) {
      throw new IllegalArgumentException(
          "Syntax: java org.solvatro.apt.sss.v3.Sentence <filename>"
        );
    }

    Sentence me = readFile(args[0]);
    Random rand = new Random();
    for (int i = 0; i < 20; ++i) {
      // nextInt needs a positive bound, so an empty file throws here.
      int p = rand.nextInt(me.length);
      int q = rand.nextInt(me.length);
      if (p < q) {
        me.addError("Error message " + i, p, (q - p));
      }
    }
    me.printErrorReport(System.out, 1000000);
  }

}
