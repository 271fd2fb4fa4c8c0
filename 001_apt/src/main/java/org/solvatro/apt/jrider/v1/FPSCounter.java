/*
 * Sums per-frame times in milliseconds and, every 1000 frames, prints the average frames per
 * second overall and divided by num.
 */
package org.solvatro.apt.jrider.v1;

public class FPSCounter {
	public FPSCounter() {
		totTime = 0;
		count = 0;
	}
    public void doFrame(int time, int num) {
		totTime += time;
        if (++count < 1000) return;
        float fps = (float) ((1000 * 1000d) / totTime);
        System.out.println(
            "fps: "+fps+" ("+fps/num+" each)");
		totTime = 0;
        count = 0;
    }
	private int totTime;
    private int count;
	
}
