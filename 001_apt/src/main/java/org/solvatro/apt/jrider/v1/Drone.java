package org.solvatro.apt.jrider.v1;

/**
 * Abstract class describing the interface for Drones, the AI car controllers.
 */
public abstract class Drone {
    public abstract void reset(Landscape land, Car car);

    /** What to do on the next simulation cycle.
     * @param c the car being controlled.
     * @return the set of keys that we want to press.
     */
    public abstract int tick(Car c);
}
