package org.solvatro.apt.jrider.v1;

/**
 * One picture in the making: the camera and lens it is seen through, and the faces to draw over
 * the land (a Face list, null when empty).
 */
public class Frame
{
	public Frame(Camera camera, Lens lens)
	{
		this.camera=camera;
		this.lens=lens;
	}
	
	public final Camera	camera;
	public final Lens	lens;
	/**
	 * Model.project merges each new face into this list, which stays null until a face is added.
	 */
	public Face	faces;
}
