package org.solvatro.apt.jrider.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class RenderTest {

	@Test
	public void triangleIsNullBehindOrOutsideAndFillsItsColumns()
	{
		// Corners behind the camera, and a triangle right of a 16x16 picture.
		assertNull(Triangle.make(0,0,5, 4096,0,5, 0,4096,0, Face.ORDER_OBJECT,(byte)1,16,16));
		// (5000+127)>>8 is 20, beyond the 16 columns, so no column is covered.
		assertNull(Triangle.make(5000,0,5, 9000,0,5, 5000,4096,5, Face.ORDER_OBJECT,(byte)1,16,16));

		// Corners (2,2), (10,2) and (2,10) in pixels: at the centre of column 4 the triangle
		// runs from 2 to 7.5, so it covers rows 2 to 6.
		Face f=Triangle.make(512,512,5, 2560,512,5, 512,2560,5, Face.ORDER_OBJECT,(byte)9,16,16);
		int[] zbuf=new int[16];
		byte[] cbuf=new byte[16];
		// 100 is farther than the face's depth of 5, so the face is drawn.
		Arrays.fill(zbuf,100);
		for (int u=0;u<4;u++) f=f.drawAll(u,zbuf,cbuf);
		Arrays.fill(cbuf,(byte)0);
		// Columns 0 to 3 have been drawn already, so this call reaches column 4.
		f=f.drawAll(4,zbuf,cbuf);
		assertEquals("[0, 0, 9, 9, 9, 9, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0]",Arrays.toString(cbuf));

		// Land nearer than the face hides it.
		Arrays.fill(zbuf,4);
		Arrays.fill(cbuf,(byte)0);
		f.drawAll(5,zbuf,cbuf);
		// A buffer depth of 4 is nearer than the face's nearest corner at 5.
		assertEquals(0,cbuf[3]);
	}

	@Test
	public void modelProjectsInFrontOfTheCameraOnly()
	{
		Lens lens=new Lens(256,256,128,256);
		Trajectory t=new Trajectory(0,5<<24,0);
		Frame ahead=new Frame(new Camera(0,0,1<<22,0,0x10000),lens);
		Model.CARS[0].project(t,Orientation.ID,ahead);
		assertNotNull(ahead.faces);

		Frame behind=new Frame(new Camera(0,0,1<<22,0,-0x10000),lens);
		Model.CARS[0].project(t,Orientation.ID,behind);
		assertNull(behind.faces);
	}
}
