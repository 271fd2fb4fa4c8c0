package org.solvatro.apt.jrider.v1;

/**
 * A viewpoint: its position, its horizontal view direction (wx,wy), of length 0x10000, and its
 * roll as a sine and cosine, also at 0x10000.
 */
public class Camera
{
	/**
	 * Unrolled: a sine of 0 and a cosine of 0x10000, so the horizon lies level.
	 */
	public Camera(int x, int y, int z, int wx, int wy)
	{
		this(x,y,z,wx,wy,0,0x10000);
	}
	
	public Camera(int x, int y, int z, int wx, int wy, int sin, int cos)
	{
		this.x=x;
		this.y=y;
		this.z=z;
		this.wx=wx;
		this.wy=wy;
		this.sin=sin;
		this.cos=cos;
	}
	
	public final int	x, y, z;
	public final int	wx, wy;
	public final int	sin, cos;	// Roll: positive leans the view to the right.
}
