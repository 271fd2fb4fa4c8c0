package org.solvatro.apt.jrider.v1;

/**
 * A point and its velocity. Positions are world units, which wrap round the world (2^32 units
 * square, about a kilometre, so 4096 units are about a millimetre); velocities are world units per
 * tick, and a tick is a millisecond of game time.
 */
public class Trajectory
{
	public Trajectory(int x, int y, int z)
	{
		this.x=x;
		this.y=y;
		this.z=z;
	}
	
	public int	x, y, z;
	/**
	 * The constructor does not set these, so a new trajectory starts at rest.
	 */
	public int	vx, vy, vz;
}
