package org.solvatro.apt.jrider.v1;

/**
 * The axes of a body in world space, each of length 2^14, and its angular velocity about the
 * world axes in 2^-18 radians per tick.
 */
public class Orientation
{
	public Orientation(int xx, int xy, int xz, int yx, int yy, int yz, int zx, int zy, int zz)
	{
		this.xx=xx;
		this.xy=xy;
		this.xz=xz;
		this.yx=yx;
		this.yy=yy;
		this.yz=yz;
		this.zx=zx;
		this.zy=zy;
		this.zz=zz;
	}
	
	/**
	 * Axes of length 0x4000 (2^14) along the world axes, and no spin.
	 */
	public static final Orientation ID=new Orientation(0x4000,0,0,0,0x4000,0,0,0,0x4000);
	
	/**	<p>The point at body offset <code>dx,dy,dz</code> from <code>t</code>, moving at the
	  velocity of <code>t</code> plus that of the spin. Body offsets are in units of 4096 world
	  units, about a millimetre.</p>
	*/
	public Trajectory translate(Trajectory t, int dx, int dy, int dz)
	{
		// Axes at 2^14 times offsets at 2^12 world units: >>2 gives world units.
		int rx=(xx*dx+yx*dy+zx*dz)>>2;
		int ry=(xy*dx+yy*dy+zy*dz)>>2;
		int rz=(xz*dx+yz*dy+zz*dz)>>2;
		Trajectory ans=new Trajectory(t.x+rx,t.y+ry,t.z+rz);
		// w x r, with w in 2^-18 radians per tick.
		ans.vx=t.vx+(int)(((long)wy*rz-(long)wz*ry)>>18);
		ans.vy=t.vy+(int)(((long)wz*rx-(long)wx*rz)>>18);
		ans.vz=t.vz+(int)(((long)wx*ry-(long)wy*rx)>>18);
		return ans;
	}
	
	public int	xx, xy, xz;	// Body x axis.
	public int	yx, yy, yz;	// Body y axis.
	public int	zx, zy, zz;	// Body z axis.
	public int	wx, wy, wz;	// Angular velocity.
}
