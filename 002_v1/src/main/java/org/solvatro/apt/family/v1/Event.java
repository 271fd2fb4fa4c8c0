/*
 * Holds one event's time and place, printed as the "time place" token pair that Person.read
 * parses.
 */
package org.solvatro.apt.family.v1;

public class Event {

	public final String time, place;

	public Event(String time,
	             String place) {
		this.time = time;
		this.place = place;
	}






	public String toString() {
		return time + " " + place;
	}

}
