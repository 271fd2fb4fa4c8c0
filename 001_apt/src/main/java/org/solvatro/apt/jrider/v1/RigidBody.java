package org.solvatro.apt.jrider.v1;

/**	<p>A rigid body: its mass, its moments of inertia about its own x, y and z
  axes, and its motion. Forces and torques change the velocities at once;
  <code>tick()</code> then moves and turns the body by one tick.</p>
  <p>Inside, positions and velocities keep 16 more bits than a
  <code>Trajectory</code> shows, the angular velocity 16 more bits than an
  <code>Orientation</code>, and the axes have length 2^30 rather than 2^14, so
  that small forces and slow turns are not lost to rounding.</p>
*/
public class RigidBody extends CollisionSphere.Body
{
	public RigidBody(int mass, int ix, int iy, int iz, Trajectory t, Orientation o)
	{
		this.mass=mass;
		this.ix=ix;
		this.iy=iy;
		this.iz=iz;
		// 16 bits of fraction below a Trajectory's units.
		x=(long)t.x<<16;
		y=(long)t.y<<16;
		z=(long)t.z<<16;
		vx=(long)t.vx<<16;
		vy=(long)t.vy<<16;
		vz=(long)t.vz<<16;
		wx=(long)o.wx<<16;
		wy=(long)o.wy<<16;
		wz=(long)o.wz<<16;
		// Axes of 2^14 shifted by 16 have length 2^30.
		a[0]=(long)o.xx<<16;
		a[1]=(long)o.xy<<16;
		a[2]=(long)o.xz<<16;
		a[3]=(long)o.yx<<16;
		a[4]=(long)o.yy<<16;
		a[5]=(long)o.yz<<16;
		a[6]=(long)o.zx<<16;
		a[7]=(long)o.zy<<16;
		a[8]=(long)o.zz<<16;
	}
	
	public RigidBody(int mass, int ix, int iy, int iz, int x, int y, int z)
	{
		this(mass,ix,iy,iz,new Trajectory(x,y,z),Orientation.ID);
	}
	
	/* Adds straight to the velocity, whatever the mass (gravity). */
	public void accelerate(int ax, int ay, int az)
	{
		vx+=(long)ax<<16;
		vy+=(long)ay<<16;
		vz+=(long)az<<16;
	}
	
	/**	<p>Applies a force at the world point <code>px,py,pz</code>. The velocity
	  changes by force/mass; the torque is the offset of the point from the
	  centre (in units of 4096 world units) cross the force, /2^14.</p>
	*/
	public void applyForce(int fx, int fy, int fz, int px, int py, int pz)
	{
		// Shifted before dividing, so the fraction is kept; mass must not be zero.
		vx+=((long)fx<<16)/mass;
		vy+=((long)fy<<16)/mass;
		vz+=((long)fz<<16)/mass;
		// Int subtraction wraps round the world as positions do.
		long rx=(px-(int)(x>>16))>>12;
		long ry=(py-(int)(y>>16))>>12;
		long rz=(pz-(int)(z>>16))>>12;
		// (r x f)>>14, kept with 16 bits of fraction: <<2.
		spin((ry*fz-rz*fy)<<2,(rz*fx-rx*fz)<<2,(rx*fy-ry*fx)<<2);
	}
	
	/* Applies a torque about the world axes. */
	public void applyTorque(int tx, int ty, int tz)
	{
		spin((long)tx<<16,(long)ty<<16,(long)tz<<16);
	}
	
	/* Changes the angular velocity by torque over the moment of inertia about
	  each of the body's axes. The torque carries 16 bits of fraction. */
	private void spin(long tx, long ty, long tz)
	{
		// The torque along each body axis: axis>>14 has length 2^16, and >>16 takes that back out.
		long bx=(tx*(a[0]>>14)+ty*(a[1]>>14)+tz*(a[2]>>14))>>16;
		long by=(tx*(a[3]>>14)+ty*(a[4]>>14)+tz*(a[5]>>14))>>16;
		long bz=(tx*(a[6]>>14)+ty*(a[7]>>14)+tz*(a[8]>>14))>>16;
		// Each moment of inertia must be non-zero.
		bx/=ix;
		by/=iy;
		bz/=iz;
		// Back from body axes to world axes, again at length 2^16 then >>16.
		wx+=(bx*(a[0]>>14)+by*(a[3]>>14)+bz*(a[6]>>14))>>16;
		wy+=(bx*(a[1]>>14)+by*(a[4]>>14)+bz*(a[7]>>14))>>16;
		wz+=(bx*(a[2]>>14)+by*(a[5]>>14)+bz*(a[8]>>14))>>16;
	}
	
	/* Moves and turns the body by one tick. */
	public void tick()
	{
		x+=vx;
		y+=vy;
		z+=vz;
		/* Turn each axis by w x axis; w is in 2^-18 radians per tick, with 8 of
		  its 16 bits of fraction kept here. */
		long sx=wx>>8;
		long sy=wy>>8;
		long sz=wz>>8;
		for (int i=0;i<9;i+=3)
		{
			// The old components are copied first, so all three updates use the axis from before
			// this tick.
			long ax=a[i], ay=a[i+1], az=a[i+2];
			a[i]+=(sy*az-sz*ay)>>26;
			a[i+1]+=(sz*ax-sx*az)>>26;
			a[i+2]+=(sx*ay-sy*ax)>>26;
		}
		/* Keep the axes square and of length 2^30: x as it is, y square to x,
		  and z = x cross y. */
		normalise(0);
		// Taking the part of y along x away (Gram-Schmidt) makes y square to x.
		long d=(a[0]*a[3]+a[1]*a[4]+a[2]*a[5])>>30;
		a[3]-=(d*a[0])>>30;
		a[4]-=(d*a[1])>>30;
		a[5]-=(d*a[2])>>30;
		normalise(3);
		// z is rebuilt from x and y, so any drift in z is dropped, and only x keeps its own
		// direction.
		a[6]=(a[1]*a[5]-a[2]*a[4])>>30;
		a[7]=(a[2]*a[3]-a[0]*a[5])>>30;
		a[8]=(a[0]*a[4]-a[1]*a[3])>>30;
	}
	
	/* One Newton step towards length 2^30 for the axis at a[i]. */
	private void normalise(int i)
	{
		// f is 3 minus the squared length over 2^60, in 2^30ths; >>31 halves. At length exactly
		// 2^30, f is 2^31 and the axis is unchanged.
		long f=(3L<<30)-((a[i]*a[i]+a[i+1]*a[i+1]+a[i+2]*a[i+2])>>30);
		a[i]=(a[i]*f)>>31;
		a[i+1]=(a[i+1]*f)>>31;
		a[i+2]=(a[i+2]*f)>>31;
	}
	
	/* Turns the body half round its z axis. */
	public void flipXY()
	{
		// Negating x and y leaves z = x cross y unchanged; the spin is not touched.
		for (int i=0;i<6;i++) a[i]=-a[i];
	}
	
	public Trajectory getTrajectory()
	{
		// >>16 rounds down, towards minus infinity, for negative values too.
		Trajectory t=new Trajectory((int)(x>>16),(int)(y>>16),(int)(z>>16));
		t.vx=(int)(vx>>16);
		t.vy=(int)(vy>>16);
		t.vz=(int)(vz>>16);
		return t;
	}
	
	public Orientation getOrientation()
	{
		Orientation o=new Orientation(
			(int)(a[0]>>16),(int)(a[1]>>16),(int)(a[2]>>16),
			(int)(a[3]>>16),(int)(a[4]>>16),(int)(a[5]>>16),
			(int)(a[6]>>16),(int)(a[7]>>16),(int)(a[8]>>16));
		o.wx=(int)(wx>>16);
		o.wy=(int)(wy>>16);
		o.wz=(int)(wz>>16);
		return o;
	}
	
	private final int	mass;
	private final int	ix, iy, iz;	// Moments of inertia about the body's axes.
	private long	x, y, z;	// Position, <<16.
	private long	vx, vy, vz;	// Velocity, <<16.
	private long	wx, wy, wz;	// Angular velocity about the world axes, <<16.
	private final long[]	a=new long[9];	// Axes x, y and z, each of length 2^30.
}
