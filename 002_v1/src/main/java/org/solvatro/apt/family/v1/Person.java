/*
 * Loads a family tree from a line-based text format into a static registry of people keyed by
 * string, and writes it back in the same format. read accepts PERSON, NOTE and MARRIAGE lines in
 * any order. A key seen before its PERSON line becomes a placeholder person, and reaching the end
 * of input with any placeholder still unresolved is an error. Marriage links both ways: its
 * constructor registers itself with both spouses, and addChild sets the child's parents. write
 * emits people sorted by key with their notes, then each marriage once; main reads a file and
 * echoes it to standard output.
 */
package org.solvatro.apt.family.v1;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class Person {

	/**
	 * Registration in PEOPLE happens before the fields are set, and a duplicate key throws, so
	 * reading two files that share a key in one run fails.
	 */
	public Person(String key) {
		if (PEOPLE.containsKey(key)) throw new IllegalArgumentException("There is already a Person " + key + " so you can't create another");
		PEOPLE.put(key, this);
		this.key = key;
		this.marriages = new Marriage[0];
		this.notes = new String[0];
	}

	/**
	 * Raw map from key to Person, shared by every read and write; write iterates over a sorted
	 * copy of its keys.
	 */
	static public final Map PEOPLE = new HashMap();

	public final String key;
	public Sex sex;
	public String titles, names, qualifications, profession;
	public Event birth, death;
	public Marriage parents;
	public Marriage[] marriages;
	public String[] notes;






	/**
	 * Two passes: PERSON and NOTE lines go out first, sorted by key, while marriages are gathered
	 * in first-seen order; all MARRIAGE lines follow, after every person.
	 */
	static public void write(Writer out) throws IOException {
		// Identity-based, because Marriage does not override equals; each marriage is reachable
		// from both spouses and from each child, so without this set it would be written several
		// times.
		Set ms = new HashSet();
		LinkedList mlist = new LinkedList();
		for (Iterator it = new TreeSet(PEOPLE.keySet()).iterator(); it.hasNext(); ) {
			Person p = (Person) PEOPLE.get(it.next());
			out.write(p.toString());
			out.write('\n');
			for (int i=0; i<p.notes.length; i++) {
				out.write("NOTE ");
				out.write(p.key);
				out.write(' ');
				out.write(p.notes[i]);
				out.write('\n');
			}
			if (p.parents!=null && !ms.contains(p.parents)) {
				ms.add(p.parents);
				mlist.add(p.parents);
			}
			for (int i=0; i<p.marriages.length; i++) {
				// the set makes sure each marriage is written only once
				if (!ms.contains(p.marriages[i])) {
					ms.add(p.marriages[i]);
					mlist.add(p.marriages[i]);
				}
			}
		}
		for (Iterator it = mlist.iterator(); it.hasNext(); ) {
			out.write(it.next().toString());
			out.write('\n');
		}
	}

	static public void read(Reader in) throws IOException {
		final BufferedReader br = new BufferedReader(in);
		/* Sometimes we create a Person when we encounter it before we encounter
		 * a PERSON line for it: if we run out of lines before all these people
		 * have had a PERSON line, then the file was in error. */
		final Set pNotDone = new HashSet();
		while (true) {

			final String line = br.readLine();
			if (line==null) {
				/* run out of lines */
				if (pNotDone.size() != 0) {
					StringBuffer sb = new StringBuffer("PERSON lines needed for:");
					for (Iterator it = pNotDone.iterator(); it.hasNext(); ) {
						sb.append(' ').append(it.next());
					}
					throw new RuntimeException(sb.toString());
				}
				return;
			}
			final StringTokenizer st = new StringTokenizer(line);
			// Blank lines and lines starting with a lone "#" token are skipped.
			if (!st.hasMoreTokens()) continue; /* blank line */
			String t = st.nextToken();
			if (t.equals("#")) continue; /* comment */
	/* Person */
			if (t.equals("PERSON")) {
				t = st.nextToken();
				System.out.println("PERSON " + t);
				Person p;
				// A key already in PEOPLE but not in pNotDone had a PERSON line before, so new
				// Person throws; a second PERSON line for one key is therefore rejected.
				if (pNotDone.contains(t)) {
					/* we encountered this key before: flag it as done */
					p = (Person) PEOPLE.get(t);
				} else {
					/* this key is fresh to us, so don't flag it */
					p = new Person(t);
				}
				pNotDone.remove(t); /* flag this done whichever route was chosen above */
				// The sex token is optional; if it is absent, sex keeps its value (null for a
				// fresh person).
				if (st.hasMoreTokens()) {
					t=st.nextToken();
					if (t.equals("?")) p.sex=null;
					else if (t.equals("M")) p.sex=Sex.MALE;
					else if (t.equals("F")) p.sex=Sex.FEMALE;
					else throw new RuntimeException("Sex should be ?, M or F");
				}
				// Tracks which field bare words go to: leading words become names, a keyword
				// switches the target, and after BORN or DIED a bare word throws. Example: "PERSON
				// k1 M Ann Lee BORN t1 p1 PROFESSION miller" gives names "Ann Lee", birth (t1, p1)
				// and profession "miller".
				char field='n';
				while (st.hasMoreTokens()) {
					t=st.nextToken();
					if (t.equals("BORN")) {
						field='?';
						// Exactly two tokens are consumed; if one is missing, StringTokenizer
						// throws NoSuchElementException.
						p.birth=new Event(st.nextToken(), st.nextToken());
					} else if (t.equals("DIED")) {
						field='?';
						p.death=new Event(st.nextToken(), st.nextToken());
					} else if (t.equals("PROFESSION")) {
						field='p';
					} else if (t.equals("TITLES")) {
						field='t';
					} else if (t.equals("QUALIFICATIONS")) {
						field='q';
					} else switch (field) {
					case 'n':
						// Words are joined with single spaces, so a field split across keywords
						// accumulates: "PROFESSION a TITLES b PROFESSION c" gives profession "a
						// c".
						p.names=p.names==null?t:p.names + ' ' + t;
						break;
					case 'p':
						p.profession=p.profession==null?t:p.profession + ' ' + t;
						break;
					case 'q':
						p.qualifications=p.qualifications==null?t:p.qualifications + ' ' + t;
						break;
					case 't':
						p.titles=p.titles==null?t:p.titles + ' ' + t;
						break;
					case '?':
						throw new RuntimeException("Expected BORN, DIED, PROFESSION, TITLES or QUALIFICATIONS but found " + t);
					default:
						break;
					}
				}
			} else
	/* NOTE */
			if (t.equals("NOTE")) {
				t=st.nextToken();
				System.out.println("NOTE " + t);
				Person p = (Person) PEOPLE.get(t);
				if (p==null) {
					pNotDone.add(t);
					p=new Person(t);
				}
				// At least one word must follow the key, or nextToken throws; runs of whitespace
				// in the note collapse to single spaces.
				final StringBuffer sb = new StringBuffer(st.nextToken());
				while (st.hasMoreTokens()) sb.append(' ').append(st.nextToken());
				p.addNote(sb.toString());
			} else
	/* MARRIAGE */
			if (t.equals("MARRIAGE")) {
				final String ft=st.nextToken(), mt=st.nextToken();
				System.out.println("MARRIAGE " + ft + " " + mt);
				Person fp=(Person) PEOPLE.get(ft);
				if (fp==null) {
					pNotDone.add(ft);
					fp=new Person(ft);
				}
				Person mp=(Person) PEOPLE.get(mt);
				if (mp==null) {
					pNotDone.add(mt);
					mp=new Person(mt);
				}
				// The constructor has already appended m to both spouses' marriages arrays.
				Marriage m = new Marriage(fp, mp);
				// The wedding is optional, but if it is present it must be two tokens, time then
				// place, before CHILDREN.
				t = st.hasMoreTokens() ? st.nextToken() : "CHILDREN";
				if (!t.equals("CHILDREN")) {
					m.wedding = new Event(t, st.nextToken());
					t = st.hasMoreTokens() ? st.nextToken() : "CHILDREN";
				}
				if (!t.equals("CHILDREN")) throw new RuntimeException("Expected CHILDREN but found " + t);
				while (st.hasMoreTokens()) {
					t=st.nextToken();
					Person p = (Person) PEOPLE.get(t);
					if (p==null) {
						pNotDone.add(t);
						p=new Person(t);
					}
					// Throws if the child already has parents, so a child listed in two MARRIAGE
					// lines is rejected.
					m.addChild(p);
				}
	/* other */
			} else {
				throw new RuntimeException("Don't know what to do with lines beginning " + t);
			}

		}
	}

	/**
	 * Grows the array by one on each call, copying the existing entries.
	 */
	public void addMarriage(final Marriage m) {
		final Marriage[] old = marriages;
		marriages = new Marriage[old.length+1];
		System.arraycopy(old, 0, marriages, 0, old.length);
		marriages[old.length]=m;
	}

	public void addNote(final String n) {
		final String[] old = this.notes;
		this.notes = new String[old.length+1];
		System.arraycopy(old, 0, this.notes, 0, old.length);
		this.notes[old.length]=n;
	}

	static public final class Marriage {
		public final Person father, mother;
		public Event wedding;
		public Person[] children;
		public Marriage(Person father, Person mother) {
			this.father=father;
			this.mother=mother;
			father.addMarriage(this);
			mother.addMarriage(this);
			this.children=new Person[0];
		}

		public void addChild(final Person p) {
			// Each person belongs to at most one parental marriage.
			if (p.parents!=null) throw new IllegalArgumentException(p.key + " already has parents.");
			p.parents=this;
			Person[] old = children;
			this.children=new Person[old.length+1];
			System.arraycopy(old, 0, this.children, 0, old.length);
			this.children[old.length]=p;
		}

		/**
		 * Produces exactly the form that read's MARRIAGE branch parses, with the wedding as "time
		 * place".
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer("MARRIAGE");
			sb.append(' ');
			sb.append(this.father.key);
			sb.append(' ');
			sb.append(this.mother.key);
			if (this.wedding!=null) {
				sb.append(' ');
				sb.append(this.wedding);
			}
			sb.append(" CHILDREN");
			for (int i=0; i<children.length; i++) {
				sb.append(' ');
				sb.append(this.children[i].key);
			}
			return sb.toString();
		}
	}

	/**
	 * The fields come out in a fixed order, which read does not require. Names appear bare
	 * straight after the sex token, which matches read's default name field; a null sex is printed
	 * as "?".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("PERSON");
		sb.append(' ');
		sb.append(this.key);
		sb.append(' ');
		sb.append(this.sex==null?"?":this.sex.toString());
		if (this.names!=null) {
			sb.append(' ');
			sb.append(this.names);
		}
		if (this.birth!=null) {
			sb.append(" BORN ");
			sb.append(this.birth);
		}
		if (this.death!=null) {
			sb.append(" DIED ");
			sb.append(this.death);
		}
		if (this.titles!=null) {
			sb.append(" TITLES ");
			sb.append(this.titles);
		}
		if (this.qualifications!=null) {
			sb.append(" QUALIFICATIONS ");
			sb.append(this.qualifications);
		}
		if (this.profession!=null) {
			sb.append(" PROFESSION ");
			sb.append(this.profession);
		}
		return sb.toString();
	}





	/**
	 * Besides the rewritten data, output also includes the trace lines that read prints to
	 * System.out.
	 */
	static public void main(String[] args) throws IOException {
		if (args.length!=1) throw new IllegalArgumentException("Syntax: java org.solvatro.apt.family.v1.Person <filename>");
		String filename = args[0];

		Reader in = new FileReader(filename);
		read(in);
		in.close();

		System.out.println("\n\nFile successfully read.\n\n");

		Writer out = new OutputStreamWriter(System.out);
		write(out);
		// A flush is needed because the writer is never closed and may still be buffering output.
		out.flush();
	}

}
