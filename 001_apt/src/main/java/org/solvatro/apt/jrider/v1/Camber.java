package org.solvatro.apt.jrider.v1;

public class Camber
{
	public int	x;
	public int	y;
	public int	z;
	
	public int	xx;
	public int	xy;
	public int	xz;
	
	/* Flags for whether a car that hits the edge of the track is 'on the barrier' on
	  that side. */
	public boolean	barrierLeft;
	public boolean	barrierRight;
}
