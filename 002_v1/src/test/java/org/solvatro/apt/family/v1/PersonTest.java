/*
 * Checks that Person.read followed by Person.write gives back exactly the text that was read. It
 * also checks that reading a MARRIAGE record links each child to that marriage's parents.
 */
package org.solvatro.apt.family.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Before;
import org.junit.Test;

public class PersonTest {

	@Before
	public void clear() {
		Person.PEOPLE.clear();
	}

	/**
	 * Reads the text into the cleared registry and writes every record back out. Equality with the
	 * input shows that write keeps the input's order and layout for these records.
	 */
	static String roundTrip(String text) throws IOException {
		Person.read(new StringReader(text));
		StringWriter out = new StringWriter();
		Person.write(out);
		return out.toString();
	}

	@Test
	public void readThenWriteGivesBackTheRecords() throws IOException {
		String text = "PERSON ann F Ann Smith BORN 1900 York DIED 1980 Leeds TITLES Dr PROFESSION doctor\n"
			+ "NOTE ann Moved twice\n"
			+ "PERSON bob M Bob Smith BORN 1898 Hull\n"
			+ "PERSON cat ? Cat Smith\n"
			+ "MARRIAGE bob ann 1925 Hull CHILDREN cat\n";
		assertEquals(text, roundTrip(text));
		// The first id in the MARRIAGE record becomes the father of each listed child.
		assertSame(Person.PEOPLE.get("bob"), ((Person) Person.PEOPLE.get("cat")).parents.father);
	}

	@Test
	public void marriageWithoutWeddingReadsBack() throws IOException {
		String text = "PERSON a M A\nPERSON b F B\nPERSON c ? C\nPERSON d M D\nPERSON e F E\n"
			+ "MARRIAGE a b CHILDREN c\nMARRIAGE d e CHILDREN\n";
		assertEquals(text, roundTrip(text));
		Person.Marriage parents = ((Person) Person.PEOPLE.get("c")).parents;
		assertSame(Person.PEOPLE.get("a"), parents.father);
		// With no year or place before CHILDREN, the marriage has a null wedding. An empty
		// children list also reads and writes back unchanged.
		assertEquals(null, parents.wedding);
	}
}
