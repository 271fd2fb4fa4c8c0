/*
 * Tests the HTML family page that MakeHTML.write builds for one person from records loaded by
 * Person.read. Person.read fills the static Person.PEOPLE registry, so each test clears it first.
 * Each test then checks fixed fragments of the page text.
 */
package org.solvatro.apt.family.v1;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Before;
import org.junit.Test;

public class MakeHTMLTest {

	/**
	 * Person.PEOPLE is static and shared across tests, so clearing it here keeps one test's people
	 * from showing up in the next.
	 */
	@Before
	public void clear() {
		Person.PEOPLE.clear();
	}

	@Test
	public void pageHasNamesParentsAncestorsAndDescendants() throws IOException {
		// In a MARRIAGE record the first id is the husband, then the wife, an optional year and
		// place, then CHILDREN. So Kid's parents are Dad and Mum, her spouse is Pal, and Baby is
		// her child.
		Person.read(new StringReader("PERSON dad M Dad\nPERSON mum F Mum\nPERSON kid F Kid Jones\nPERSON baby M Baby\n"
			+ "PERSON pal M Pal\nMARRIAGE dad mum 1950 Leeds CHILDREN kid\nMARRIAGE pal kid 1975 York CHILDREN baby\n"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MakeHTML.write((Person) Person.PEOPLE.get("kid"), new PrintStream(bytes), new MakeHTML.LinkStyle());
		String page = bytes.toString();
		assertTrue(page.contains("<h1>Family tree of Kid Jones</h1>"));
		assertTrue(page.contains("<tr><td>Father</td><td><a href=\"dad.html\">Dad</a></td></tr>"));
		assertTrue(page.contains("<tr><td>Mother</td><td><a href=\"mum.html\">Mum</a></td></tr>"));
		// The Married cell spans two rows because this marriage has a wedding, 1975 York, which
		// takes the second row.
		assertTrue(page.contains("<tr><td rowspan=\"2\" valign=\"top\">Married</td><td><a href=\"pal.html\">Pal</a></td></tr><tr><td>1975 York</td></tr>"));
		assertTrue(page.contains("<h2>Ancestors</h2>\n  <ul>\n  <li><a href=\"kid.html\">Kid Jones</a>\n   <ul>\n   <li><a href=\"dad.html\">Dad</a>\n   <li><a href=\"mum.html\">Mum</a>\n   </ul>\n  </ul>"));
		// Baby has no children, yet the page still writes an empty nested list under him.
		assertTrue(page.contains("<h2>Descendents</h2>\n  <ul>\n  <li><a href=\"kid.html\">Kid Jones</a>\n   <ul>\n   <li><a href=\"baby.html\">Baby</a>\n    <ul>\n    </ul>\n   </ul>\n  </ul>"));
	}

	@Test
	public void marriageWithoutWeddingHasNoWeddingRow() throws IOException {
		Person.read(new StringReader("PERSON ann F Ann Smith\nPERSON bob M Bob Brown\nMARRIAGE bob ann CHILDREN\n"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MakeHTML.write((Person) Person.PEOPLE.get("ann"), new PrintStream(bytes), new MakeHTML.LinkStyle());
		String page = bytes.toString();
		// Bob and Ann's marriage has no year or place. The page must not print a missing wedding
		// as the text null, and the Married cell spans a single row.
		assertFalse(page.contains("null"));
		assertTrue(page.contains("<tr><td rowspan=\"1\" valign=\"top\">Married</td><td><a href=\"bob.html\">Bob Brown</a></td></tr>\n"));
	}
}
