package org.solvatro.apt.jrider.v1;

/**
 * What a player drives: which wheels are driven, the colour (an index into Model.CARS and
 * Model.COCKPITS, in Controller.PLAYERS' order) and the name printed on a gear change.
 */
public class PlayerConfig
{
	/**
	 * Game gives every player both ends driven and colour i, the player's index.
	 */
	public PlayerConfig(boolean fwd, boolean bwd, int colour, String name)
	{
		this.fwd=fwd;
		this.bwd=bwd;
		this.colour=colour;
		this.name=name;
	}
	
	public final boolean	fwd;	// Front wheels driven.
	public final boolean	bwd;	// Back wheels driven.
	public final int	colour;
	/**
	 * Game prints it with each lap's times.
	 */
	public final String	name;
}
