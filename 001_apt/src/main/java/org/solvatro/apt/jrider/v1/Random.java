package org.solvatro.apt.jrider.v1;

/**
 * Random numbers keyed by a string: one string always gives the same numbers, so one seed always
 * gives one world.
 */
public class Random extends java.util.Random
{
	public Random(String seed)
	{
		// String.hashCode and java.util.Random are both fixed by Java, so a seed gives one world
		// on any JVM; strings with equal hashes give the same world.
		super(seed.hashCode());
	}
}
