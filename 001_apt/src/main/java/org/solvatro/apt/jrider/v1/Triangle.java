package org.solvatro.apt.jrider.v1;

/**
 * A flat triangle on the screen. Corners are given in 1/256 of a pixel, with the depth w in the
 * units that Landscape.render writes into the z-buffer. A pixel is covered when its centre is.
 */
public class Triangle extends Face {

    private Triangle(int l, int t, int r, int b, int order, int dist, byte colour, int[] us, int[] vs) {
        super(l, t, r, b, order, dist, colour);
        this.us = us;
        this.vs = vs;
    }

    /**
     * Make a triangle face.
     * @return the face, or null when it covers no pixel of the width x height picture, or when a
     * corner is not in front of the camera (w &lt;= 0).
     */
    public static Face make(int u0, int v0, int w0,
            int u1, int v1, int w1,
            int u2, int v2, int w2,
            int order, byte colour, int width, int height) {
        if (w0 <= 0 || w1 <= 0 || w2 <= 0) return null;

        // Columns and rows whose centres, at 128/256 of a pixel, lie in [min, max).
        int l = (int) Math.max(((long) Math.min(u0, Math.min(u1, u2)) + 127) >> 8, 0);
        int r = (int) Math.min(((long) Math.max(u0, Math.max(u1, u2)) + 127) >> 8, width);
        int t = (int) Math.max(((long) Math.min(v0, Math.min(v1, v2)) + 127) >> 8, 0);
        int b = (int) Math.min(((long) Math.max(v0, Math.max(v1, v2)) + 127) >> 8, height);
        if (l >= r || t >= b) return null;

        // The nearest corner, so that paint lying on the road is in front of it.
        int dist = Math.min(w0, Math.min(w1, w2));

        return new Triangle(l, t, r, b, order, dist, colour, new int[] {u0, u1, u2}, new int[] {v0, v1, v2});
    }

    /**
     * Fills the rows between the two edges that the centre line of column u crosses.
     */
    protected void draw(int u, int[] zbuf, byte[] cbuf) {
        long x = ((long) u << 8) + 128;
        long top = Long.MAX_VALUE;
        long bottom = Long.MIN_VALUE;

        for (int i = 0, j = 2; i < 3; j = i++) {
            // Edges are half-open, so a corner on the line counts for one side only.
            if ((us[i] <= x) == (us[j] <= x)) continue;
            // The two ends lie on opposite sides of x, so us[j] - us[i] is never 0. The arithmetic
            // is done in long because the product can exceed an int.
            long v = vs[i] + (((long) vs[j] - vs[i]) * (x - us[i])) / ((long) us[j] - us[i]);
            if (v < top) top = v;
            if (v > bottom) bottom = v;
        }
        // When no edge crosses the column, top is still Long.MAX_VALUE.
        if (top > bottom) return;

        // Rows are rounded like columns: a row's centre is at 256*row+128.
        vline((int) ((top + 127) >> 8), (int) ((bottom + 127) >> 8), zbuf, cbuf);
    }

    private final int[] us;
    private final int[] vs;
}
