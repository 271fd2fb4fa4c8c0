package org.solvatro.apt.jrider.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CarTest {

	/**
	 * 0x1a000000 world units above height 0.
	 */
	static final int GROUND=0x1a000000;

	/* A flat land of one colour, 64 cells square. */
	static Landscape flat(int colour)
	{
		int[] heights=new int[64*64];
		byte[] colours=new byte[64*64];
		Arrays.fill(heights,GROUND);
		Arrays.fill(colours,(byte)colour);
		// log2 size 6 gives 64 by 64 cells, with no cambers.
		return new Landscape(6,heights,colours,new Camber[0]);
	}

	/* Runs the car for some ticks, as Car's main does, with the given keys. */
	static void run(Car car, Landscape land, int keys, int ticks)
	{
		CollisionSphere[] spheres=new CollisionSphere[10];
		for (int i=0;i<ticks;i++)
		{
			int used=car.getSpheres(spheres,0);
			for (int j=0;j<used;j++) spheres[j].hitLand(land);
			car.tick(keys,true);
		}
	}

	@Test
	public void carSettlesDrivesAndTurns()
	{
		Landscape land=flat(0x20);
		// 1<<24 units is 4096 millimetres, about 4 metres above the ground.
		Car car=new Car(0,0,GROUND+(1<<24),new PlayerConfig(true,true,0,"Red"));
		run(car,land,0,3000);
		// Dropped from 4 metres, it stands on its wheels: the point 500 above the chassis is
		// about 900 (millimetres) above the ground.
		Camera c=car.getCamera(0,land);
		// >>12 turns world units into millimetres, since 4096 units are about a millimetre.
		assertEquals(900,(c.z-GROUND)>>12,100);
		int x0=c.x, y0=c.y;

		run(car,land,0x04,3000);
		c=car.getCamera(0,land);
		// Forward is +y: three seconds of throttle take it tens of metres.
		assertTrue((c.y-y0)>>12>20000);
		// Drift sideways is within 3 metres.
		assertEquals(0,(c.x-x0)>>12,3000);
		assertTrue(car.getRevs()>3000);

		int x1=c.x, y1=c.y;
		run(car,land,0x04|0x01,2000);
		c=car.getCamera(0,land);
		// Steering left turns it towards -x, and it keeps its wheels.
		assertTrue((c.x-x1)>>12<-5000);
		assertTrue((c.y-y1)>>12>0);
		assertEquals(900,(c.z-GROUND)>>12,150);
		run(car,land,0x04,2000);
		assertTrue(car.getRevs()>3000);
	}

	@Test
	public void carDroppedSlidingSidewaysKeepsItsHeading()
	{
		Landscape land=flat(0x20);
		// 1<<22 units is 1024 millimetres above the ground.
		Trajectory t=new Trajectory(0,0,GROUND+(1<<22));
		// 8000 units a tick is about 1950 millimetres a second.
		t.vx=8000;
		Car car=new Car(t,Orientation.ID,new PlayerConfig(true,true,0,"Red"));
		run(car,land,0,3000);
		// The four wheels grip alike, so it turns by little more than half a degree.
		assertTrue(Math.abs(car.getFixedCamera().wx)<1500);
	}

	@Test
	public void deepContactPushesOutAndFrictionOpposesTheSlide()
	{
		// Sunk 1000 (millimetres), the normal force is at its cap, with CollisionSphere's own
		// mu of 512.
		Landscape land=flat(0x20);
		// 1000<<12 units is 1000 millimetres below the ground.
		RigidBody b=new RigidBody(50,2,2,2,0,0,GROUND-(1000<<12));
		new CollisionSphere(b.getTrajectory(),b.getOrientation(),500,1,2,512,2,b).hitLand(land);
		assertTrue(b.getTrajectory().vz>0);
		b=new RigidBody(50,2,2,2,0,0,GROUND-(1000<<12));
		b.accelerate(1000,0,0);
		new CollisionSphere(b.getTrajectory(),b.getOrientation(),500,1,2,512,2,b).hitLand(land);
		assertTrue(b.getTrajectory().vx<1000);
	}

	@Test
	public void rigidBodyAcceleratesAndSpins()
	{
		RigidBody b=new RigidBody(100,100,100,100,0,0,0);
		b.accelerate(0,0,-40);
		b.tick();
		b.tick();
		Trajectory t=b.getTrajectory();
		// accelerate changes the velocity once, and each tick adds the velocity to the position:
		// after two ticks z is 2 * -40.
		assertEquals(-40,t.vz);
		assertEquals(-80,t.z);

		// A force through the centre pushes without turning; one 1000 (millimetres) along +x
		// pushing +y turns the body about +z, by (1000*16384>>14)/100 = 10 a tick.
		b.applyForce(0,16384,0,t.x,t.y,t.z);
		assertEquals(0,b.getOrientation().wz);
		b.applyForce(0,16384,0,t.x+(1000<<12),t.y,t.z);
		Orientation o=b.getOrientation();
		// Two forces of 16384 on a mass of 100: 2*16384/100 = 327.68, truncated to 327.
		assertEquals(327,b.getTrajectory().vy);
		assertEquals(10,o.wz);
		assertEquals(0,o.wx);
		// 10000 ticks of a millisecond is ten seconds.
		for (int i=0;i<10000;i++) b.tick();
		// 10 * 2^-18 radians a tick, less than an Orientation's 2^-14 shows, for ten seconds
		// turn it by 0.38 radians.
		o=b.getOrientation();
		assertEquals((int)(16384*Math.cos(0.38147)),o.xx,50);
		assertEquals((int)(16384*Math.sin(0.38147)),o.xy,50);
		assertEquals(16384,o.zz,2);
	}
}
