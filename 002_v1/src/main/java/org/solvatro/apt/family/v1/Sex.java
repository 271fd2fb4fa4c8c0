/*
 * Two fixed instances, MALE and FEMALE, printed as the letter M or F that Person.read accepts.
 */
package org.solvatro.apt.family.v1;

public class Sex {
	private Sex(char mf) {
		this.mf = mf;
	}

	public final char mf;

	public static final Sex MALE = new Sex('M');
	public static final Sex FEMALE = new Sex('F');






	public String toString() {
		return "" + mf;
	}

}
