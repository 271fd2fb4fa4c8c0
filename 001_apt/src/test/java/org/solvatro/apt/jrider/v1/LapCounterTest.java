package org.solvatro.apt.jrider.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LapCounterTest {

	static Trajectory at(Camber c)
	{
		return new Trajectory(c.x,c.y,c.z);
	}

	@Test
	public void lapIsCountedAndTimed()
	{
		Landscape land=Landscape.generate("laps",8);
		Camber[] cs=land.getCambers();
		int n=cs.length;
		LapCounter lc=new LapCounter(land,0);

		// From the grid, a few cambers before the start line, to the line.
		for (int i=n-3;i<n;i++) assertFalse(lc.tick(at(cs[i])));
		assertTrue(lc.tick(at(cs[0])));
		assertEquals(0,lc.getLapCount());
		// -1 until a whole lap has been timed.
		assertEquals(-1,lc.getLast());

		// Standing still passes nothing; a lap a tick a camber takes n+5 ticks.
		for (int i=0;i<5;i++) assertFalse(lc.tick(at(cs[0])));
		for (int i=1;i<n;i++) assertFalse(lc.tick(at(cs[i])));
		assertTrue(lc.tick(at(cs[0])));
		assertEquals(1,lc.getLapCount());
		// Timed from the line: 5 ticks standing, n-1 ticks round, and 1 back onto the line.
		assertEquals(n+5,lc.getLast());
		assertEquals(n+5,lc.getBest());
	}
}
