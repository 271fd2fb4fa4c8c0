package org.solvatro.apt.jrider.v1;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {

	@Test
	public void carsUnderThrottleLeaveTheGridAndEscapeEndsTheRace()
	{
		Game game=new Game(Landscape.generate("race",8),2);
		Trajectory[] grid={game.cars[0].getTrajectory(),game.cars[1].getTrajectory()};
		// Accelerate (0x04) for both players, each in its own five bits.
		for (int i=0;i<4000;i++) assertTrue(game.tick(0x04|(0x04<<5)));
		for (int i=0;i<2;i++)
		{
			Trajectory t=game.cars[i].getTrajectory();
			// Tens of metres along the road, past the start line.
			assertTrue(Math.hypot(t.x-grid[i].x,t.y-grid[i].y)>(30000<<12));
			assertTrue(game.laps[i].getCount()<10);
		}
		// A key word with bit 30 set makes tick return false, and the race ends.
		assertFalse(game.tick(1<<30));
	}
}
