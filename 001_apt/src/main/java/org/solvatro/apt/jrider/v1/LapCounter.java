/*
 * Tracks one player's progress around the landscape's ring of cambers and derives start, restart
 * and camera positions from them. tick is called once per step with the car's trajectory: it moves
 * count on to the next camber once the car has crossed it and, on reaching index 0, closes a lap
 * and updates the timings. getPanicPosition and addFacesTo both read count, so they follow the
 * car: the first restarts it at the last camber passed, the second draws markings on the next
 * twenty spans. getStartLineCamera and getPosition normalise directions to length 0x4000 with the
 * same Newton loop.
 */
package org.solvatro.apt.jrider.v1;

public class LapCounter {

    private final Camber[] cs;
    private final int pNum;

    private       int lapCount;
    private       int count;
    private       int time;
    private       int last;
    private       int best;

    public LapCounter(Landscape land, int playerNumber) {
        cs        = land.getCambers();
        pNum      = playerNumber;
        // lapCount and time stay -1 until the start line is first crossed; that crossing makes
        // lapCount 0 and starts the timer.
        lapCount  = -1;
        // count is the last camber passed; from length-4 the car crosses length-3, length-2,
        // length-1 and then 0, which counts as the first lap.
        count     = cs.length-4;   // start a few cambers before the start line
        time      = -1;
        last      = -1;
        best      = -1;
    }

    public Car getInitialPosition(PlayerConfig config) {
        Camber c = cs[cs.length+(~pNum>>1)];  // each pair of players shares a camber, counting back from the start line
        // Even players sit 96/256 of the camber's x vector to one side, odd players the same
        // distance to the other.
        int side = ((pNum & 1) == 0 ? -96 : 96);

        return getPosition(c.x+side*(c.xx>>8),
                           c.y+side*(c.xy>>8),
                           c.z+side*(c.xz>>8)+0x00400000,
                           -c.xy,
                           c.xx,
                           config);
    }

    public Car getPanicPosition(PlayerConfig config) {
        Camber c = cs[count];

        return getPosition(c.x,
                           c.y,
                           c.z+0x00400000,
                           -c.xy,
                           c.xx,
                           config);
    }

    public Camera getStartLineCamera() {
        Camber c = cs[0];

        // Scale so the larger component is at most about 0x4000, then five Newton steps pull the
        // length of (wx, wy) to 0x4000: at exactly that length l is 0x8000 and the factor l>>15 is
        // 1.
        int l = (Math.max(Math.abs(c.xx), Math.abs(c.xy))>>14) + 1;

        int wx = c.xx/l;
        int wy = c.xy/l;

        for (int i = 0; i < 5; i++) {
            l = 0x0c000 - ((wx*wx+wy*wy)>>14);

            wx = (l*wx)>>15;
            wy = (l*wy)>>15;
        }

        // The camera sits back from cs[0] against its x vector, raised, and looks along that
        // vector with a direction of length 0x10000.
        return new Camera(c.x - c.xx - 512*wx, c.y - c.xy - 512*wy, c.z - c.xz + 0x00400000, wx<<2, wy<<2);
    }

    public void addFacesTo(Frame frame) {
        Camera camera = frame.camera;
        Lens lens     = frame.lens;

        int centreu = lens.width << (8-1);
        int centrev = lens.height << (8-1);

        int lensu = lens.lensu << 8;
        int lensv = lens.lensv << 8;

        int[] xs = new int[4];
        int[] ys = new int[4];
        int[] zs = new int[4];
        int[] us = new int[4];
        int[] vs = new int[4];
        int[] ws = new int[4];

        Camber prev = cs[count];

        for (int i = 1; i <= 20; i++) {
            Camber ci = cs[(count+i)%cs.length];

            // Points a quarter and three quarters of the way from prev to ci, so each span draws
            // only its middle half and the marks come out dashed.
            int x1  = ci.x  - 3*((ci.x -prev.x )>>2);
            int y1  = ci.y  - 3*((ci.y -prev.y )>>2);
            int z1  = ci.z  - 3*((ci.z -prev.z )>>2);

            int x3  = ci.x  - 1*((ci.x -prev.x )>>2);
            int y3  = ci.y  - 1*((ci.y -prev.y )>>2);
            int z3  = ci.z  - 1*((ci.z -prev.z )>>2);

            int xx1 = ci.xx - 3*((ci.xx-prev.xx)>>2);
            int xy1 = ci.xy - 3*((ci.xy-prev.xy)>>2);
            int xz1 = ci.xz - 3*((ci.xz-prev.xz)>>2);

            int xx3 = ci.xx - 1*((ci.xx-prev.xx)>>2);
            int xy3 = ci.xy - 1*((ci.xy-prev.xy)>>2);
            int xz3 = ci.xz - 1*((ci.xz-prev.xz)>>2);

            // Corners lie one thirty-second of the interpolated x vector to either side of the
            // centre point.
            xs[0] = x1 - (xx1 >> 5);
            ys[0] = y1 - (xy1 >> 5);
            zs[0] = z1 - (xz1 >> 5);
            xs[1] = x1 + (xx1 >> 5);
            ys[1] = y1 + (xy1 >> 5);
            zs[1] = z1 + (xz1 >> 5);
            xs[2] = x3 - (xx3 >> 5);
            ys[2] = y3 - (xy3 >> 5);
            zs[2] = z3 - (xz3 >> 5);
            xs[3] = x3 + (xx3 >> 5);
            ys[3] = y3 + (xy3 >> 5);
            zs[3] = z3 + (xz3 >> 5);

            prev = ci;

            for (int j = 0; j < 4; j++) {
                // Rotate into camera space using the 16-bit fractional direction: x runs across
                // the view and y is depth.
                long x = ((long)camera.wy * (xs[j] - camera.x) - (long)camera.wx * (ys[j] - camera.y)) >> 16;
                long y = ((long)camera.wx * (xs[j] - camera.x) + (long)camera.wy * (ys[j] - camera.y)) >> 16;

                long z = zs[j] - camera.z;

                if (y > 0) {
                    // Screen coordinates carry 8 fractional bits, matching centreu and lensu.
                    us[j] = centreu + (int)((x*lensu)/y);
                    vs[j] = centrev - (int)((z*lensv)/y);
                }

                ws[j] = (int)(y >> 16);
            }

            Face face;

            // Two triangles with corners 2-1-0 and 1-2-3 cover the quad in colour 0x2f; a null
            // result is not merged.
            face = Triangle.make(us[2], vs[2], ws[2], us[1], vs[1], ws[1], us[0], vs[0], ws[0], 1, (byte)0x2f, lens.width, lens.height);
            if (face != null) {
                frame.faces = face.merge(frame.faces);
            }

            face = Triangle.make(us[1], vs[1], ws[1], us[2], vs[2], ws[2], us[3], vs[3], ws[3], 1, (byte)0x2f, lens.width, lens.height);
            if (face != null) {
                frame.faces = face.merge(frame.faces);
            }
        }
    }

    public boolean tick(Trajectory t) {
        if (time >= 0)
            time++;

        int next = (count+1)%cs.length;
        Camber c = cs[next];

        // Cross product of the car's offset from the next camber with that camber's x vector, each
        // term shifted down 16 bits to stay within int range; a negative value means the car has
        // not reached it yet, and at most one camber is passed per tick.
        if (((t.y-c.y)>>16)*(c.xx>>16) - ((t.x-c.x)>>16)*(c.xy>>16) < 0) {
            return false;
        }

        count = next;

        if (next != 0) {
            return false;
        }

        lapCount++;
        // On the first crossing time is still -1, so last and best both become -1; the first full
        // lap then sets best, because best == -1 lets any time in.
        last = time;
        time = 0;

        if (best == -1 || last < best)
            best = last;

        return true;
    }

    public int getDistance(Trajectory t) {
        Camber c = cs[count];

        // Chebyshev distance in x and y to the last camber passed; height is ignored.
        return Math.max(Math.abs(t.x - c.x), Math.abs(t.y - c.y));
    }

    public int getLapCount() {
        return lapCount;
    }

    public int getCount() {
        return count;
    }

    public int getTime() {
        return time;
    }

    public int getLast() {
        return last;
    }

    public int getBest() {
        return best;
    }

    private Car getPosition(int x, int y, int z, int yx, int yy, PlayerConfig config) {
        int l = (Math.max(Math.abs(yx), Math.abs(yy))>>14) + 1;

        yx = yx/l;
        yy = yy/l;

        for (int i = 0; i < 5; i++) {
            l = 0x0c000 - ((yx*yx+yy*yy)>>14);

            yx = (l*yx)>>15;
            yy = (l*yy)>>15;
        }

        // Rows (yy,-yx,0), (yx,yy,0), (0,0,0x4000) give a turn about the vertical axis in the same
        // 0x4000 scale.
        return new Car(new Trajectory(x, y, z),  new Orientation(yy,-yx,0,yx,yy,0,0,0,0x4000), config);
    }
}
