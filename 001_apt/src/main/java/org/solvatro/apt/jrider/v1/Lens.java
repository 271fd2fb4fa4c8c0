package org.solvatro.apt.jrider.v1;

/**
 * The size of a picture in pixels, and its focal lengths in pixels across and up: a ray's slope
 * steps by 0x10000/lensu a column and 0x10000/lensv a row.
 */
public class Lens
{
	/**
	 * lensu and lensv must not be zero: SceneImage divides 0x10000 by each.
	 */
	public Lens(int width, int height, int lensu, int lensv)
	{
		this.width=width;
		this.height=height;
		this.lensu=lensu;
		this.lensv=lensv;
	}
	
	public final int	width, height;
	public final int	lensu, lensv;
}
