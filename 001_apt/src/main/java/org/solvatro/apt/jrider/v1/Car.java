package org.solvatro.apt.jrider.v1;

/**	<p>Each car consists of five <code>RigidBody</code>s - the chassis and the
  four wheels. The chassis coordinate system is x left to right, y backwards to
  forwards, z down to up.</p>
*/
public class Car
{
	public Car(Trajectory t, Orientation o, PlayerConfig config)
	{
		this.config=config;
		
		chassis=new RigidBody(300,300,75,300,o.translate(t,0,0,400),o);
		wheelFL=new RigidBody(50,4,4,4,o.translate(t,-1200,1500,500),o);
		wheelFR=new RigidBody(50,4,4,4,o.translate(t,1200,1500,500),o);
		wheelFR.flipXY();
		wheelBL=new RigidBody(50,4,4,4,o.translate(t,-1200,-1000,500),o);
		wheelBR=new RigidBody(50,4,4,4,o.translate(t,1200,-1000,500),o);
		wheelBR.flipXY();
		
		revs=12800;
		steer=0;
		gear=1;
		justChangedGear=false;
		
		/* Initial chase-camera direction, along the car's forward axis. */
		wx=o.yx<<2;
		wy=o.yy<<2;
	}
	
	public Car(int x, int y, int z, PlayerConfig config)
	{
		this(new Trajectory(x,y,z),Orientation.ID,config);
	}
	
	/**	<p>Advances the car by one step. Bits of <code>keyMask</code>:</p>
			<table>
				<tr><th>0x01</th><td>Steer Left</td></tr>
				<tr><th>0x02</th><td>Steer Right</td></tr>
				<tr><th>0x04</th><td>Accelerate</td></tr>
				<tr><th>0x08</th><td>Brake</td></tr>
				<tr><th>0x10</th><td>Change Gear</td></tr>
			</table>
	*/
	public void tick(int keyMask, boolean withGravity)
	{
		if (withGravity)
		{
			chassis.accelerate(0,0,-40);
			wheelFL.accelerate(0,0,-40);
			wheelFR.accelerate(0,0,-40);
			wheelBL.accelerate(0,0,-40);
			wheelBR.accelerate(0,0,-40);
		}
		
		/* Need current trajectory for most of the following, so grab it once here. */
		Trajectory t=chassis.getTrajectory();
		Orientation o=chassis.getOrientation();
		
		// Rounds steer to the nearest step of 2^21 and clamps to +-128 table steps; steer is kept
		// within about +-2^28, which is 128 steps.
		int a=Math.max(-128,Math.min(128,(steer+0x00100000)>>21));
		int ax=AX[128+a];
		int ay=AY[128+a];
		// Front-left axle: the steer table entry at 128+a rotated into world space through the
		// chassis x and y axes, so the result stays at scale 2^14.
		int axFL=(ax*o.xx+ay*o.yx)>>14;
		int ayFL=(ax*o.xy+ay*o.yy)>>14;
		int azFL=(ax*o.xz+ay*o.yz)>>14;
		ax=AX[128-a];
		ay=AY[128-a];
		// The front-right wheel reads the mirrored table entry at 128-a with the y term negated,
		// so both wheels turn the same way but by different angles.
		int axFR=(ax*o.xx-ay*o.yx)>>14;
		int ayFR=(ax*o.xy-ay*o.yy)>>14;
		int azFR=(ax*o.xz-ay*o.yz)>>14;
		// The left wheels negate the returned spin and the right wheels pass a negated axle, so
		// forward rolling reads the same sign on both sides.
		int wFL=-axle(wheelFL,o.translate(t,-800,1500,40),o,axFL,ayFL,azFL);
		int wFR=axle(wheelFR,o.translate(t,800,1500,40),o,-axFR,-ayFR,-azFR);
		int wBL=-axle(wheelBL,o.translate(t,-800,-1000,10),o,o.xx,o.xy,o.xz);
		int wBR=axle(wheelBR,o.translate(t,800,-1000,10),o,-o.xx,-o.xy,-o.xz);
		
		
		
		/* Compute average speed of the driven wheels. */
		boolean dead=false;
		// An axle returning Integer.MIN_VALUE has lost its wheel; any lost driven wheel, or no
		// driven wheels at all, marks the drivetrain dead and w becomes 0.
		int w=0;
		int wn=0;
		if (config.fwd)
		{
			wn+=2;
			if (wFL==Integer.MIN_VALUE) dead=true;
			else w+=wFL;
			if (wFR==Integer.MIN_VALUE) dead=true;
			else w+=wFR;
		}
		if (config.bwd)
		{
			wn+=2;
			if (wBL==Integer.MIN_VALUE) dead=true;
			else w+=wBL;
			if (wBR==Integer.MIN_VALUE) dead=true;
			else w+=wBR;
		}
		if (wn==0) dead=true;
		w=(dead?0:w/wn);
		
		// Steering rate falls as speed rises, with speed floored at 1024. For example, v=1024
		// gives steerQuantum=2^19, while v=4096 gives 2^17.
		int v=Math.max(w>>4,1024);
		int steerQuantum=(1<<29)/v;
		if ((keyMask&0x01)!=0 && steer>-(1<<28)) steer-=(steerQuantum<<1);
		if ((keyMask&0x02)!=0 && steer<(1<<28)) steer+=(steerQuantum<<1);
		// Self-centring: steer drifts back towards zero by one quantum per tick, and a key press
		// adds two, so holding a key still moves the wheel.
		if (steer!=0) steer+=(steer<0?1:-1)*steerQuantum;
		
		/* Apply drive torque to the driven wheels, pulling the revs towards the
		  wheel speed times the gear ratio. */
		if (!dead && revs>12800)
		{
			int revTarget=w*GEARS[gear];
			// The error is one eighth of the gap between target revs and current revs. Revs move
			// by half of that, and the wheels get the reaction scaled by the gear ratio and shared
			// among the driven wheels.
			int et=(Math.max(revTarget,12800)-revs)>>3;
			revs+=et>>1;
			int wt=-et*GEARS[gear]/wn;
			if (config.fwd)
			{
				wheelTorque(wt,axFL,ayFL,azFL,wheelFL);
				wheelTorque(wt,axFR,ayFR,azFR,wheelFR);
			}
			if (config.bwd)
			{
				wheelTorque(wt,o.xx,o.xy,o.xz,wheelBL);
				wheelTorque(wt,o.xx,o.xy,o.xz,wheelBR);
			}
		}
		int maxRevs=(((keyMask&0x04)!=0)?128000:12800);
		// The throttle pulls revs towards 128000 by 1/512 of the gap each tick; without throttle
		// they decay towards 12800 by 1/1024.
		revs+=(maxRevs-revs)>>((keyMask&0x04)!=0?9:10);
		
		/* Brakes. Only pairs of wheels whose speeds are near the extreme wheel
		  speed are braked, as a simple form of ABS. */
		if ((keyMask&0x08)!=0)
		{
			int maxW=Integer.MIN_VALUE;
			int minW=Integer.MAX_VALUE;
			if (wFL!=Integer.MIN_VALUE)
			{
				if (wFL>maxW) maxW=wFL;
				if (wFL<minW) minW=wFL;
			}
			if (wFR!=Integer.MIN_VALUE)
			{
				if (wFR>maxW) maxW=wFR;
				if (wFR<minW) minW=wFR;
			}
			if (wBL!=Integer.MIN_VALUE)
			{
				if (wBL>maxW) maxW=wBL;
				if (wBL<minW) minW=wBL;
			}
			if (wBR!=Integer.MIN_VALUE)
			{
				if (wBR>maxW) maxW=wBR;
				if (wBR<minW) minW=wBR;
			}
			// When all wheels spin forwards, only wheels within maxW/16 plus ABS_THRESHOLD of the
			// fastest one are braked; the next line mirrors this for all wheels spinning
			// backwards.
			if (minW>0) minW=maxW-(maxW>>4)-ABS_THRESHOLD;
			if (maxW<0) maxW=minW-(minW>>4)+ABS_THRESHOLD;
			// A Integer.MIN_VALUE speed from a lost wheel is below minW, so that pair is never
			// braked.
			if (wFL>=minW && wFL<=maxW && wFR>=minW && wFR<=maxW)
			{
				wheelTorque(wFL>0?-1500:1500,axFL,ayFL,azFL,wheelFL);
				wheelTorque(wFR>0?-1500:1500,axFR,ayFR,azFR,wheelFR);
			}
			if (wBL>=minW && wBL<=maxW && wBR>=minW && wBR<=maxW)
			{
				wheelTorque(wBL>0?-500:500,o.xx,o.xy,o.xz,wheelBL);
				wheelTorque(wBR>0?-500:500,o.xx,o.xy,o.xz,wheelBR);
			}
		}
		
		/* Change to the other gear that best matches the current wheel speed. */
		if ((keyMask&0x10)!=0)
		{
			// Changes gear only once per press, on the edge; holding the key does not cycle
			// through the gears.
			if (!justChangedGear)
			{
				int newGear=0;
				int best=Integer.MAX_VALUE;
				for (int i=0;i<GEARS.length;i++)
					if (i!=gear)
					{
						// 64000/GEARS[i] is taken as the wheel speed that suits gear i, and the
						// current gear is excluded, so the key always changes gear. Index 0 is
						// reverse.
						int error=Math.abs(64000/GEARS[i]-w);
						if (error<best)
						{
							best=error;
							newGear=i;
						}
					}
				gear=newGear;
				System.out.println(config.name+": "+(gear==0?"gear = R":"gear = "+gear));
			}
			justChangedGear=true;
		}
		else justChangedGear=false;
		
		/* Aerodynamic force at the back of the car, along a normal tilted mostly
		  along the chassis z axis. */
		Trajectory aero=o.translate(t,0,-1250,750);
		aerofoil(aero,(o.zx*8-o.yx)>>10,(o.zy*8-o.yy)>>10,(o.zz*8-o.yz)>>10);
		
		chassis.tick();
		wheelFL.tick();
		wheelFR.tick();
		wheelBL.tick();
		wheelBR.tick();
		
		/* Update chase cam direction. */
		wx+=t.vx>>6;
		wy+=t.vy>>6;
		int f=(wx*wx+wy*wy)>>16;
		wx-=(wx*f)>>17;
		wy-=(wy*f)>>17;
	}
	
	/**	<p>Stores this car's collision spheres in <code>spheres</code> starting
	  at index <code>used</code>, and returns the new number of used entries.</p>
	*/
	public int getSpheres(CollisionSphere[] spheres, int used)
	{
		Trajectory t=chassis.getTrajectory();
		Orientation o=chassis.getOrientation();
		spheres[used++]=new CollisionSphere(o.translate(t,0,2000,0),o,250,1,10,128,20,chassis);
		spheres[used++]=new CollisionSphere(o.translate(t,0,1000,125),o,375,1,10,128,20,chassis);
		spheres[used++]=new CollisionSphere(o.translate(t,0,0,500),o,250,1,10,128,20,chassis);
		spheres[used++]=new CollisionSphere(o.translate(t,0,-875,125),o,375,1,10,128,20,chassis);
		spheres[used++]=new CollisionSphere(o.translate(t,-750,0,0),o,250,1,10,128,20,chassis);
		spheres[used++]=new CollisionSphere(o.translate(t,750,0,0),o,250,1,10,128,20,chassis);
		
		t=wheelFL.getTrajectory();
		o=wheelFL.getOrientation();
		spheres[used++]=new CollisionSphere(o.translate(t,100,0,0),o,500,1,2,WCOF,2,wheelFL);
		t=wheelFR.getTrajectory();
		o=wheelFR.getOrientation();
		spheres[used++]=new CollisionSphere(o.translate(t,100,0,0),o,500,1,2,WCOF,2,wheelFR);
		t=wheelBL.getTrajectory();
		o=wheelBL.getOrientation();
		spheres[used++]=new CollisionSphere(o.translate(t,100,0,0),o,500,1,2,WCOF,2,wheelBL);
		t=wheelBR.getTrajectory();
		o=wheelBR.getOrientation();
		spheres[used++]=new CollisionSphere(o.translate(t,100,0,0),o,500,1,2,WCOF,2,wheelBR);
		return used;
	}
	
	public void addFacesTo(Frame f, boolean inCar)
	{
		Model m=(inCar?Model.COCKPITS:Model.CARS)[config.colour];
		m.project(chassis.getTrajectory(),chassis.getOrientation(),f);
		m=Model.WHEEL;
		m.project(wheelFL.getTrajectory(),wheelFL.getOrientation(),f);
		m.project(wheelFR.getTrajectory(),wheelFR.getOrientation(),f);
		m.project(wheelBL.getTrajectory(),wheelBL.getOrientation(),f);
		m.project(wheelBR.getTrajectory(),wheelBR.getOrientation(),f);
	}
	
	public Trajectory getTrajectory()
	{
		return chassis.getTrajectory();
	}
	
	public int getRevs()
	{
		// The stored revs are divided by 26 for display, so 128000 reads as about 4923.
		return revs/26;
	}
	
	public int getGear()
	{
		return gear;
	}
	
	public Camera getCamera(int dist, Landscape land)
	{
		Orientation o=chassis.getOrientation();
		Trajectory t=o.translate(chassis.getTrajectory(),0,+500,+500);
		// The camera sits behind the car along the chase direction; dist>>16 is used as the
		// multiplier on wx and wy.
		int cx=t.x-wx*(dist>>16);
		int cy=t.y-wy*(dist>>16);
		// The camera is held at least 2^20 above the ground below it.
		int cz=Math.max(land.getHeight(cx,cy)+(1<<20),t.z+(dist>>2));
		return new Camera(cx,cy,cz,wx,wy);
	}
	
	/* Set up a camera fixed to the car chassis, looking forwards and rolling
	  with the car. */
	public Camera getFixedCamera()
	{
		Orientation o=chassis.getOrientation();
		Trajectory t=o.translate(chassis.getTrajectory(),0,+500,+500);
		int wx=o.yx;
		int wy=o.yy;
		// Divides by the largest absolute component so the shifted values do not overflow, then
		// runs five Newton-style steps that bring the length to 2^15.
		int f=wx;
		if (f<-wx) f=-wx;
		if (f< wy) f= wy;
		if (f<-wy) f=-wy;
		if (f==0) f=1;
		wx=(wx<<15)/f;
		wy=(wy<<15)/f;
		for(int i=0;i<5;i++)
		{
			f=(wx*wx+wy*wy-(1<<30))>>16;
			wx-=(f*wx)>>15;
			wy-=(f*wy)>>15;
		}
		// Roll is measured as the chassis z axis against the horizontal view direction, then
		// normalised to a unit pair in the same way.
		int sin=(o.zx*wy-o.zy*wx)>>15;
		int cos=o.zz;
		f=sin;
		if (f<-sin) f=-sin;
		if (f< cos) f= cos;
		if (f<-cos) f=-cos;
		if (f==0) f=1;
		sin=(sin<<15)/f;
		cos=(cos<<15)/f;
		for(int i=0;i<5;i++)
		{
			f=(sin*sin+cos*cos-(1<<30))>>16;
			sin-=(f*sin)>>15;
			cos-=(f*cos)>>15;
		}
		return new Camera(t.x,t.y,t.z,wx<<1,wy<<1,sin<<1,cos<<1);
	}
	
	/* Axle constraint.
	  Holds the wheel to its mount at t on the chassis, with its axis along
	  ax,ay,az (scale 2^14). o is the chassis orientation.
	  Returns the wheel's spin about the axle relative to the chassis, or
	  <code>Integer.MIN_VALUE</code> if the wheel is too far from its mount. */
	private int axle(RigidBody wheel, Trajectory t, Orientation o, int ax, int ay, int az)
	{
		Orientation wo=wheel.getOrientation();
		Trajectory wt=wo.translate(wheel.getTrajectory(),400,0,0);
		/* First find the co-ordinates of the wheel relative to the mount. */
		int x=(wt.x-t.x)>>12;
		int y=(wt.y-t.y)>>12;
		int z=(wt.z-t.z)>>12;
		/* Give up if the wheel has come too far from its mount. */
		final int B=500;
		// Offsets are in units of 2^12; more than 500 on any axis counts as a broken axle.
		if (x>B || x<-B) return Integer.MIN_VALUE;
		if (y>B || y<-B) return Integer.MIN_VALUE;
		if (z>B || z<-B) return Integer.MIN_VALUE;
		/* Split the offset into its component along the chassis z axis and the
		  rest. */
		int n=(x*o.zx+y*o.zy+z*o.zz)>>14; /* Dot product. */
		int xt=x-((n*o.zx)>>14);
		int yt=y-((n*o.zy)>>14);
		int zt=z-((n*o.zz)>>14);
		/* Same for the relative velocity. */
		int vx=(wt.vx-t.vx)>>2;
		int vy=(wt.vy-t.vy)>>2;
		int vz=(wt.vz-t.vz)>>2;
		int vn=(vx*o.zx+vy*o.zy+vz*o.zz)>>14; /* Dot product. */
		int vxt=vx-((vn*o.zx)>>14);
		int vyt=vy-((vn*o.zy)>>14);
		int vzt=vz-((vn*o.zz)>>14);
		/* Spring and damper forces holding the wheel to its mount. */
		int FK= 20; /* Damping of the sideways velocity. */
		int FC=100; /* Damping of the velocity along the chassis z axis. */
		// The vertical part is a soft suspension spring with strong damping, while the sideways
		// part is ten times stiffer and holds the wheel in place.
		int fn=(n+((FC*vn)>>10))*40;
		int fx=(xt+((FK*vxt)>>10))*400+((fn*o.zx)>>14);
		int fy=(yt+((FK*vyt)>>10))*400+((fn*o.zy)>>14);
		int fz=(zt+((FK*vzt)>>10))*400+((fn*o.zz)>>14);
		chassis.applyForce(fx,fy,fz,wt.x,wt.y,wt.z);
		// Equal and opposite forces at the same point keep the momentum of the chassis and wheel
		// together unchanged.
		wheel.applyForce(-fx,-fy,-fz,wt.x,wt.y,wt.z);
		/* Apply a torque to the wheel to make it pivot around the axis properly. */
		int wax=(ay*wo.xz-az*wo.xy)>>14;
		int way=(az*wo.xx-ax*wo.xz)>>14;
		int waz=(ax*wo.xy-ay*wo.xx)>>14;
		int wx=wo.wx-o.wx;
		int wy=wo.wy-o.wy;
		int wz=wo.wz-o.wz;
		/* Get the component of the relative angular velocity along the axle. */
		int wn=(wx*ax+wy*ay+wz*az)>>14; /* Dot product. */
		int wxt=wx-((wn*ax)>>14);
		int wyt=wy-((wn*ay)>>14);
		int wzt=wz-((wn*az)>>14);
		/* Torque turning the wheel's axis onto the axle and damping any relative
		  spin other than about the axle. */
		int tx=((wax+5*wxt)*20000)>>14;
		int ty=((way+5*wyt)*20000)>>14;
		int tz=((waz+5*wzt)*20000)>>14;
		chassis.applyTorque(tx,ty,tz);
		wheel.applyTorque(-tx,-ty,-tz);
		return wn;
	}
	
	/* Wheel torque. Applies torque t about the axis ax,ay,az (scale 2^14) to the
	  chassis, and the opposite torque to the wheel. */
	private void wheelTorque(int t, int ax, int ay, int az, RigidBody wheel)
	{
		int tx=(t*ax)>>14;
		int ty=(t*ay)>>14;
		int tz=(t*az)>>14;
		chassis.applyTorque(tx,ty,tz);
		wheel.applyTorque(-tx,-ty,-tz);
	}
	
	/* Aerodynamic force at the position of 'at', opposing the velocity
	  component along the normal nx,ny,nz. */
	private void aerofoil(Trajectory at, int nx, int ny, int nz)
	{
		int nv=(at.vx*nx+at.vy*ny+at.vz*nz)>>16;
		// Quadratic drag opposing the normal velocity, divided by |n|^2 so that the length of the
		// normal only sets the direction.
		int nv2=(nv*((nv<0)?nv:-nv))/((nx*nx+ny*ny+nz*nz)>>8);
		int fx=(nv2*nx)>>6;
		int fy=(nv2*ny)>>6;
		int fz=(nv2*nz)>>6;
		chassis.applyForce(fx,fy,fz,at.x,at.y,at.z);
	}
	
	private static final int[] AX=new int[257];
	private static final int[] AY=new int[257];
	static
	{
		/* Steer table: axle directions, scale 2^14, for each steering position,
		  with Ackermann geometry for the two front wheels. */
		AX[128]=1<<14;
		AY[128]=0;
		// Index 128 is straight ahead, set above, because tan(0) would divide by zero. Each step
		// is 0.005 rad of steer. x is the turn radius for a 2500 wheelbase, and each wheel's angle
		// uses its 800 offset from the centre line.
		for(int i=0;i<257;i++) if (i!=128)
		{
			double x=2500.0/Math.tan(0.005*(i-128));
			double a=Math.atan(2500.0/(800.0+x));
			AX[i]=(int)Math.round((1<<14)*Math.cos(a));
			AY[i]=(int)Math.round((1<<14)*(-Math.sin(a)));
		}
	}
	
	/**
	 * Index 0 is reverse, and its negative ratio makes the revs target negative wheel speed.
	 */
	private static final int[] GEARS={-10,+10,7,5,4,3};
	
	/* Coefficient of friction for the wheels, scale 256. */
	private static final int WCOF=384;
	
	/* Margin of wheel speed within which the brakes are applied. */
	private static final int ABS_THRESHOLD=0x100;
	
	/* Instance Data Follows. */
	private PlayerConfig config;
	private RigidBody chassis;
	private RigidBody wheelFL, wheelFR, wheelBL, wheelBR;
	private int revs;
	private int steer;
	private int gear;
	private boolean justChangedGear;
	private int wx, wy; // Chase-camera direction.
	
	/** Main. Car moves around, test cases. */
	public static void main(String[] args)
	{
		/* Process Arguments. */
		if (args.length<1 || args.length>2) throw new IllegalArgumentException("Syntax: java org.solvatro.apt.jrider.v1.Car <seed> [<slow>]");
		int slow=(args.length>=2?Integer.parseInt(args[1]):1);
		
		/* Create the landscape. */
		Landscape land=Landscape.generate(args[0],11);
		final int numCars=6;
		
		/* Create the 'scene'. */
		Lens lens=new Lens(256,256,128,256);
		SceneImage si=new SceneImage(lens,512,256,"Testing Car");
		
		/* Create individual cars. */
		Car[] me=new Car[numCars];
		for(int i=0;i<numCars;i++)
		{
			PlayerConfig config=new PlayerConfig(false,false,i,"Car "+i);
			// Cars start stacked vertically, 2^24 apart, so they do not overlap.
			me[i]=new Car(0+(0<<20),0+(0<<19),0x20000000+(i<<24),config);
		}
		
		/* Create the collision sphere array. */
		CollisionSphere[] CSS=new CollisionSphere[10*numCars];
		
		/* Enter main loop. */
		long time=System.currentTimeMillis()+1000L;
		FPSCounter fpsc=new FPSCounter();
		for(boolean quit=false;!quit;)
		{
			/* Camera following Car[0] from a fixed direction. */
			Trajectory t=me[0].chassis.getTrajectory();
			int wx=39321;
			int wy=-52428;
			int cx=t.x-(wx<<10);
			int cy=t.y-(wy<<10);
			final int CAMERA_HEIGHT=(16<<20);
			/* Keep the camera above the land. */
			int cz=Math.max(t.z+CAMERA_HEIGHT,land.getHeight(cx,cy)+(1<<20));
			Camera c=new Camera(cx,cy,cz,wx,wy);
			
			/* Render the scene. */
			Frame f=si.reset(c,land);
			for(int i=0;i<numCars;i++) me[i].addFacesTo(f,false);
			si.doFrame();
			
			/* Do the calculations required for X milliseconds. */
			long nextTime=System.currentTimeMillis();
			fpsc.doFrame((int)(nextTime-time),1);
			while(time<nextTime)
			{
				time+=slow;
				
				/* Do collision detection. */
				int used=0;
				for(int i=0;i<numCars;i++) used=me[i].getSpheres(CSS,used);
				// Each pair of spheres is tested once, with j<i, and every sphere is also tested
				// against the land.
				for(int i=0;i<used;i++)
				{
					CSS[i].hitLand(land);
					for(int j=0;j<i;j++) CSS[i].hitSphere(CSS[j]);
				}
				
				/* Advance motion. */
				for(int i=0;i<numCars;i++) me[i].tick(0,true);
			}
		}
	}
}
