package org.solvatro.apt.jrider.v1;

/**
 * A closed loop of road on the land. The loop is a ring of control points; improve() makes small
 * random changes and keeps those that make the road better to drive (gentle bends and slopes,
 * even spacing, and no part of the loop crossing or coming close to another). getCambers then
 * rounds the corners off and lays cambers along it.
 */
public class Track {
    private static final int POINTS  = 24;
    /**
     * 3 << 27 is 402653184 units, about 0.094 of the world across (about 94 m).
     */
    private static final int MIN_GAP = 3 << 27;     // least distance between parts of the loop
    private static final int STEP    = 1 << 25;     // largest move of a point in one change

    private final Random random;
    private final LandGen land;
    private final int log2spacing;
    private final int[] xs = new int[POINTS];
    private final int[] ys = new int[POINTS];
    private final double length;                    // length the control point spacing aims at
    private double score;

    /**
     * Starts as a ring about a random point, each control point at a random radius of a fifth to
     * two fifths of the world across.
     * @param log2spacing  log2 of the distance between cambers, in world units.
     */
    public Track(Random random, LandGen land, int log2spacing) {
        this.random      = random;
        this.land        = land;
        this.log2spacing = log2spacing;

        int cx = random.nextInt();
        int cy = random.nextInt();
        double radius = 0.3 * 4294967296.0;

        for (int i = 0; i < POINTS; i++) {
            double r = radius * (2 + 2 * random.nextDouble()) / 3;
            // r stays under 0.4 * 2^32, about 1.7e9, which fits an int. The int addition wraps
            // round the world as positions do.
            xs[i] = cx + (int)(r * Math.cos(2 * Math.PI * i / POINTS));
            ys[i] = cy + (int)(r * Math.sin(2 * Math.PI * i / POINTS));
        }
        // The chord between neighbouring points at the mean radius: 0.6 * 2^32 * sin(pi/24), about
        // 3.36e8 units.
        length = 2 * radius * Math.sin(Math.PI / POINTS);
        // Taken before any improve(), so the first move is judged against the starting ring.
        score  = score();
    }

    /**
     * Moves one control point a little, and keeps the move only if the track is better for it.
     */
    public void improve() {
        int i  = random.nextInt(POINTS);
        int ox = xs[i];
        int oy = ys[i];

        // Each axis moves by a whole number in [-STEP, STEP]; 2*STEP+1 is 2^26+1, which fits
        // nextInt.
        xs[i] += random.nextInt(2*STEP+1) - STEP;
        ys[i] += random.nextInt(2*STEP+1) - STEP;

        double s = score();
        // Strictly less, so ties are rejected, including an infinite score against an infinite
        // one. The score never rises.
        if (s < score) {
            score = s;
        } else {
            // Restoring the point keeps xs and ys matching the stored score.
            xs[i] = ox;
            ys[i] = oy;
        }
    }

    /**
     * Lower is better: bends, slopes and uneven spacing add to it, and any two parts of the loop
     * closer than MIN_GAP make it infinite.
     */
    private double score() {
        double s = 0;

        for (int i = 0; i < POINTS; i++) {
            int j = (i+1) % POINTS;
            int k = (i+2) % POINTS;
            // Int differences wrap round the world as positions do.
            double ax = xs[j] - xs[i], ay = ys[j] - ys[i];
            double bx = xs[k] - xs[j], by = ys[k] - ys[j];
            double a = Math.sqrt(ax*ax + ay*ay);
            double b = Math.sqrt(bx*bx + by*by);

            // Bend at point j: 1 - cos of the turn.
            s += 1 - (ax*bx + ay*by) / (a*b);

            // Spacing.
            s += (a - length) * (a - length) / (length * length);

            // Slope, from the land under four points of the span.
            int z = land.getHeight(xs[i], ys[i]);
            for (int q = 1; q <= 4; q++) {
                int z2 = land.getHeight(xs[i] + (int)(ax*q/4), ys[i] + (int)(ay*q/4));
                double slope = (z2 - z) / (a/4);
                // Each of the four quarter spans adds ten times its squared slope.
                s += 10 * slope * slope;
                z = z2;
            }

            // Other spans of the loop, not next to this one.
            for (int n = i+3; n < i+POINTS-2; n++) {
                int p = n % POINTS;
                int p2 = (n+1) % POINTS;
                if (gap(xs[i], ys[i], xs[j], ys[j], xs[p], ys[p], xs[p2], ys[p2]) < MIN_GAP)
                    return Double.POSITIVE_INFINITY;
            }
        }
        return s;
    }

    /**
     * The least distance between the spans a0-a1 and b0-b1; 0 if they cross.
     */
    private static double gap(int a0x, int a0y, int a1x, int a1y, int b0x, int b0y, int b1x, int b1y) {
        // Measured from a0, so that the wrap of the world does not matter.
        double ax = a1x - a0x, ay = a1y - a0y;
        double cx = b0x - a0x, cy = b0y - a0y;
        // Built as c plus b's own difference, so b1 stays on the same side of the wrap as b0 even
        // when span b straddles it.
        double dx = cx + (b1x - b0x), dy = cy + (b1y - b0y);

        // c and d give which side of line a each end of b lies on; e and f give which side of line
        // b each end of a lies on.
        double c = ax*cy - ay*cx, d = ax*dy - ay*dx;
        double e = cx*(dy-cy) - cy*(dx-cx), f = (cx-ax)*(dy-cy) - (cy-ay)*(dx-cx);
        // Only strictly opposite signs on both count as a crossing. A touching span falls through
        // to the distances, which give 0 there anyway.
        if ((c < 0) != (d < 0) && (e < 0) != (f < 0))
            return 0;

        // When the spans do not cross, the least distance is from one of the four ends to the
        // other span.
        return Math.min(Math.min(toSpan(cx, cy, 0, 0, ax, ay), toSpan(dx, dy, 0, 0, ax, ay)),
                        Math.min(toSpan(0, 0, cx, cy, dx, dy), toSpan(ax, ay, cx, cy, dx, dy)));
    }

    /**
     * The distance from point p to the span from s0 to s1.
     */
    private static double toSpan(double px, double py, double s0x, double s0y, double s1x, double s1y) {
        double sx = s1x - s0x, sy = s1y - s0y;
        double t = ((px - s0x)*sx + (py - s0y)*sy) / (sx*sx + sy*sy);
        // Clamped so the nearest point lies on the span and not on the line beyond it.
        t = Math.max(0, Math.min(1, t));
        double x = s0x + t*sx - px, y = s0y + t*sy - py;
        return Math.sqrt(x*x + y*y);
    }

    /**
     * Cambers along the loop, in lap order, evenly spaced, with the start line at the first. The
     * corners of the ring are rounded off first. Each camber's road height follows the land,
     * smoothed along the loop; its cross axis points right of the direction of travel, as long as
     * halfWidth, and is level.
     * @param count  the number of cambers, or -1 for one every 2^log2spacing world units.
     * @param halfWidth  half the width of the road, in world units.
     */
    public Camber[] getCambers(int count, int halfWidth) {
        // Round the corners off by cutting each at a quarter and three quarters, three times.
        int[] px = (int[]) xs.clone();
        int[] py = (int[]) ys.clone();
        // 24 points become 48, then 96, then 192.
        for (int r = 0; r < 3; r++) {
            int n = px.length;
            int[] qx = new int[2*n];
            int[] qy = new int[2*n];
            for (int i = 0; i < n; i++) {
                int dx = px[(i+1) % n] - px[i];
                int dy = py[(i+1) % n] - py[i];
                qx[2*i]   = px[i] + (dx >> 2);
                qy[2*i]   = py[i] + (dy >> 2);
                // Subtracting the floored quarter from dx makes the two cuts symmetric. For dx of
                // 10 they land at +2 and +8.
                qx[2*i+1] = px[i] + dx - (dx >> 2);
                qy[2*i+1] = py[i] + dy - (dy >> 2);
            }
            px = qx;
            py = qy;
        }

        int n = px.length;
        // at[0] is 0 and at[n] is the whole loop, including the closing span back to point 0.
        double[] at = new double[n+1];     // distance along the loop to each point
        for (int i = 0; i < n; i++) {
            double dx = px[(i+1) % n] - px[i], dy = py[(i+1) % n] - py[i];
            at[i+1] = at[i] + Math.sqrt(dx*dx + dy*dy);
        }
        if (count < 0)
            count = (int)Math.round(at[n] / (1L << log2spacing));

        int[] cx = new int[count];
        int[] cy = new int[count];
        int[] cz = new int[count];
        // d only grows with c, so i only moves forward. d stays below at[n], so i stays below n.
        for (int c = 0, i = 0; c < count; c++) {
            double d = at[n] * c / count;
            while (at[i+1] < d) i++;
            double f = (d - at[i]) / (at[i+1] - at[i]);
            cx[c] = px[i] + (int)(f * (px[(i+1) % n] - px[i]));
            cy[c] = py[i] + (int)(f * (py[(i+1) % n] - py[i]));
            // Heights are taken from the land here and smoothed below.
            cz[c] = land.getHeight(cx[c], cy[c]);
        }

        // Smooth the road's height along the loop.
        for (int r = 0; r < 16; r++) {
            // The copy makes every value in a pass come from the previous pass.
            int[] z = (int[]) cz.clone();
            for (int c = 0; c < count; c++)
                cz[c] = (z[(c+count-1) % count] >> 2) + (z[c] >> 1) + (z[(c+1) % count] >> 2);
        }

        Camber[] cs = new Camber[count];
        for (int c = 0; c < count; c++) {
            // Direction of travel from the camber before to the camber after.
            double dx = cx[(c+1) % count] - cx[(c+count-1) % count];
            double dy = cy[(c+1) % count] - cy[(c+count-1) % count];
            double l = Math.sqrt(dx*dx + dy*dy);

            cs[c] = new Camber();
            cs[c].x  = cx[c];
            cs[c].y  = cy[c];
            cs[c].z  = cz[c];
            // (dy, -dx) scaled to halfWidth is the right-hand side of travel. For travel along +y
            // it points along +x.
            cs[c].xx = (int)(halfWidth * dy / l);
            cs[c].xy = (int)(-halfWidth * dx / l);
        }
        return cs;
    }
}
