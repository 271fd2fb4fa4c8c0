package org.solvatro.apt.jrider.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LandscapeTest {

	@Test
	public void oneSeedGivesOneWorldWithAClosedTrack()
	{
		Landscape a=Landscape.generate("one",8);
		assertEquals(a.getCheckSum(),Landscape.generate("one",8).getCheckSum());
		assertNotEquals(a.getCheckSum(),Landscape.generate("two",8).getCheckSum());

		Camber[] cs=a.getCambers();
		assertTrue(cs.length>50);
		for (int i=0;i<cs.length;i++)
		{
			Camber c=cs[i], d=cs[(i+1)%cs.length];
			// Cambers are about 2^26 apart all the way round, and the road lies on the land.
			assertEquals(1<<26,Math.hypot(d.x-c.x,d.y-c.y),1<<24);
			// Smoothing may lift or lower the road from the land, but by no more than 200
			// millimetres.
			assertEquals(0,(a.getHeight(c.x,c.y)-c.z)>>12,200);
			// Under the 0xf8 mask, 0x10 is the road colour.
			assertEquals(0x10,a.getColour(c.x,c.y,8)&0xf8);
		}
	}

	@Test
	public void skidMarkOnTheHighestCellReachesTheTop()
	{
		// Every cell is the same road, so each level shows the cell below it, up to level 0.
		Landscape land=CarTest.flat(0x10);
		land.drawSkidMark(0,0);
		// 0x08 is the skid-marked road colour.
		assertEquals(0x08,land.getColour(0,0,0)&0xf8);
		assertEquals(0x08,land.getColour(0,0,6)&0xf8);
		// Cells are 2^32/64 = 2^26 units across, so 1<<27 is two cells over and unmarked.
		assertEquals(0x10,land.getColour(1<<27,0,6)&0xf8);
	}
}
