package org.solvatro.apt.jrider.v1;

import org.solvatro.apt.screen.v4.Screen;

/**
 * Terrain as a pyramid of square grids. land[s] holds (1<<s)² cells in bit-interleaved order. Each
 * cell is one int: height in the top 24 bits and a colour byte below, whose low 3 bits carry
 * shading. log2size may be at most 12, the reach of BI.
 */
public class Landscape {
    private int log2size;
    private Camber[] cambers;
    private int[][] land;


    //-------------------------------------------------------------------------------------------------
    // Constructor

    public Landscape(int log2size, int[] heights, byte[] colours, Camber[] cambers) {
        this.log2size  = log2size;
        this.cambers   = cambers;

        int size = 1 << log2size;

        if (heights.length != size*size)
            throw new IllegalArgumentException("heights.length is wrong");

        if (colours.length != size*size)
            throw new IllegalArgumentException("colours.length is wrong");

        land = new int[log2size+1][];
        int[] level = land[log2size] = new int[size*size];

        for (int y=0; y<size; y++)
            for (int x=0; x<size; x++) {
                int index = x + size*y;

                // & binds tighter than |, so this is the height with its low byte cleared, or'd
                // with the colour byte.
                level[BI[x]+2*BI[y]] = heights[index] & ~255 | colours[index] & 255;
            }

        // Each coarser level keeps the largest of each cell's four children, so a coarse cell is
        // never lower than any point it covers. render and drawSkidMark rely on this.
        for (int s = log2size-1; s >= 0; s--) {
            size /= 2;

            int[] finer = level;
            level = land[s] = new int[size*size];

            for (int y=0; y<size; y++)
                for (int x=0; x<size; x++) {
                    int index = BI[x] + 2*BI[y];

                    // The children of coarse cell index sit at 4*index..4*index+3 in the finer
                    // level. Comparing whole words picks the highest child, with the colour byte
                    // only breaking height ties.
                    level[index] = finer[4*index];

                    if (level[index] < finer[4*index+1])
                        level[index] = finer[4*index+1];

                    if (level[index] < finer[4*index+2])
                        level[index] = finer[4*index+2];

                    if (level[index] < finer[4*index+3])
                        level[index] = finer[4*index+3];
                }
        }

        // Fixed seed, so the same inputs always give the same shading and the same checksum.
        int seed = 874265341;

        for (int s=log2size; s>=0; s--) {
            size = 1 << s;

            level = land[s];

            int m     = size - 1;
            // Coarser cells are twice as wide, so one more bit of shift makes a given slope give
            // the same gradient on every level.
            int shift = 32 - s - 8;

            for (int y=0; y<size; y++)
                for (int x=0; x<size; x++) {
                    int index = BI[x] + 2*BI[y];

                    // Colours 0xb8..0xbf keep their low bits and get no shading.
                    if ((level[index] & 0xf8) == 0xb8) {
                        continue;
                    }

                    // x-1&m is (x-1)&m, so neighbours wrap round the map edge.
                    int gradX = (level[BI[x-1&m] + 2*BI[y]] - level[BI[x+1&m] + 2*BI[y]]) >> shift;
                    int gradY = (level[BI[x] + 2*BI[y-1&m]] - level[BI[x] + 2*BI[y+1&m]]) >> shift;

                    int dist = gradX*gradX+gradY*gradY+0x10000;

                    level[index] &= ~7;

                    seed *= 794835797;

                    // Counts j = r+32, r+64, ... (r random, 0..31) below a bound that shrinks as
                    // the slope grows. Flat ground has dist 0x10000, so the test is j*j < 0x10000,
                    // j < 256, giving seven steps. Shade is therefore at most 7, which fits the
                    // three cleared bits.
                    for (int j = 32 + (seed >>> 27); ((((dist>>8) * j) >> 8) * j) < 0x10000; j += 32) {
                        level[index]++;
                    }

                }

        }
    }


    //-------------------------------------------------------------------------------------------------
    // Static generator

    public static Landscape generate(String seed, int log2size) {
        // Each stage draws from its own Random keyed by seed plus a suffix, so one seed always
        // gives the same world. The road is cut before smoothing, water is placed against the
        // lowest camber, and trees come last.
        System.out.print("Generating landscape...");

        LandGen landGen = new LandGen(new Random(seed + "Land"), log2size);

        System.out.print(" track...");
        Track track = new Track(new Random(seed + "Track"), landGen, 26);

        for (int i = 0; i < 20000; i++) {
            track.improve();
        }

        Camber[] cambers = track.getCambers(-1, 0x06000000);
        landGen.drawRoad(cambers);

        System.out.print(" smoothing...");
        landGen.smooth();
        landGen.smooth();
        landGen.smooth();

        System.out.print(" water...");
        int minZ = Integer.MAX_VALUE;
        for (int i = 0; i < cambers.length; i++)
            if (cambers[i].z < minZ)
                minZ = cambers[i].z;

        // Water sits 0x00400000 below the lowest camber, so no road point lies under it.
        landGen.addWater(minZ - 0x00400000);

        System.out.print(" trees...");
        landGen.addTrees(new Random(seed + "Trees"));

        System.out.print(" lighting...");
        Landscape landscape = new Landscape(log2size, landGen.getHeights(), landGen.getColours(), cambers);

        System.out.println("\nFinished.");

        return landscape;
    }


    //-------------------------------------------------------------------------------------------------
    // Other methods

    /**
     * Get a number which should be always the same for a given landscape.
     */
    public int getCheckSum() {
        // Each cell is counted once for every later cell, so moving values between cells changes
        // the sum; int overflow just wraps. Reads the finest level, shading and skid marks
        // included.
        int[] level = land[log2size];

        int running = 0;
        int total   = 0;

        for (int i = 0; i < level.length; i++) {
            running += level[i];
            total   += running;
        }


        return total;
    }

    /**
     * Get the height for any point on the landscape.
     *
     * @param x  x co-ordinate (0 thru 0x100000000).
     * @param y  y co-ordinate (0 thru 0x100000000).
     * @return the z co-ordinate.
     */
    public int getHeight(int x, int y) {
        // Cell centres lie HSQ, half a cell, in from the edges, so x0 and x1 are the cells either
        // side of x. >>> on 32-bit coordinates wraps them round the map. With log2size 10, SHIFT
        // is 22 and dx is bits 14..21 of x-HSQ.
        int SHIFT = 32 - log2size;
        int HSQ   = 1<<(SHIFT-1);

        int[] level = land[log2size];

        int x0 = (x-HSQ) >>> SHIFT;
        int x1 = (x+HSQ) >>> SHIFT;
        int y0 = (y-HSQ) >>> SHIFT;
        int y1 = (y+HSQ) >>> SHIFT;

        int h0 = level[BI[x0]+2*BI[y0]] >> 8;
        int h1 = level[BI[x1]+2*BI[y0]] >> 8;
        int h2 = level[BI[x0]+2*BI[y1]] >> 8;
        int h3 = level[BI[x1]+2*BI[y1]] >> 8;

        int dx = (x-HSQ-(x0<<SHIFT)) >>> (SHIFT-8);   // 8-bit fraction
        int dy = (y-HSQ-(y0<<SHIFT)) >>> (SHIFT-8);   // 8-bit fraction

        // Bilinear blend on heights with the colour byte dropped. The result is back in height
        // units, with dy supplying the low 8 bits.
        h0 = (h0 + (dx*(h1-h0) + 128 >> 8));
        h2 = (h2 + (dx*(h3-h2) + 128 >> 8));

        return (h0<<8) + dy*(h2-h0);   // 8-bit fraction
    }

    /**
     * Get the colour for any point on the landscape.
     *
     * @param x  x co-ordinate.
     * @param y  y co-ordinate.
     * @param octave  desired resolution in bits.
     * @return the colour at the desired resolution.
     */
    public byte getColour(int x, int y, int octave) {
        // Octaves above the finest level are clamped. Lower ones read a coarser level, whose
        // colour is that of the highest cell below.
        if (octave > log2size)
            octave = log2size;

        int SHIFT = 32 - octave;

        return (byte)land[octave][BI[x >>> SHIFT]+2*BI[y >>> SHIFT]];
    }

    /**
     * Get the complete set of cambers of this landscape.
     */
    public Camber[] getCambers() {
        return cambers;
    }

    /**
     * Draw a skid mark on this landscape.
     *
     * @param x  x co-ordinate.
     * @param y  y co-ordinate.
     */
    public void drawSkidMark(int x, int y) {
        int SHIFT = 32 - log2size;
        int index = BI[x >>> SHIFT]+2*BI[y >>> SHIFT];

        for (int n = log2size; n >= 0; n--) {
            int[] level = land[n];

            int old = level[index];

            // Only colours 0x10..0x17 take marks. ^0x18 turns them into 0x08..0x0f and keeps the
            // shade, so a second mark on the same cell stops here.
            if ((old & 0xf8) != 0x10) {
                return;
            }

            level[index] ^= 0x18;

            // The parent copied this cell only if it was not below its siblings index^1..^3.
            // Otherwise the coarser level shows another cell and is left alone. Level 0, a single
            // cell, has no parent.
            if (n == 0 || old < level[index^1] || old < level[index^2] || old < level[index^3]) {
                return;
            }

            index >>= 2;
        }
    }

    /**
     * Render any portion of the landscape.
     *
     * @param x, y, z  viewpoint.
     * @param xdw, ydw, zdw  viewpoint orientation
     * @param zdv  viewpoint zdv.
     * @param zbuf  where to write the distance.
     * @param cbuf  where to write the colour.
     * @param detail  level of detail.
     * @param seed  used to ensure against Moire patterns.
     */
    public void render(int x, int y, int z, int xdw, int ydw, int zdw, int zdv, int[] zbuf, byte[] cbuf, int detail, int seed) {
        // Fills one column from the bottom pixel upward. w is the distance along the ray and z its
        // height. Each hit moves to the next pixel up by steepening the ray.
        int v = zbuf.length - 1;

        int w     =  0;
        int wzdv  = w*zdv;

        // octave  = resolution as log2
        // dw      = resolution
        // dwzdv   = resolution*zdv
        // wlimit  = resolution*detail*2

        int octave  = log2size + 2;
        int dw      = 1 << (16 - octave);
        int dwzdv   = dw*zdv;
        int dwxdw   = dw*xdw;
        int dwydw   = dw*ydw;
        int dwzdw   = dw*zdw;
        // Steps double whenever w reaches wlimit, and from octave log2size down each round reads
        // one coarser level. The first two rounds stay at full resolution with finer steps.
        int wlimit  = (dw*detail)*2;

        seed ^= 485643875 * seed;

        int ditherX = seed * 1398475395;
        int ditherY = seed * 2028745485;

        while (w < 0x20000) {
            int res   = (octave <= log2size ? octave : log2size);
            int shift = 32 - res;

            int[] levels = land[res];

            // Per-column offset of up to a quarter cell at this level. It is taken off again after
            // the round, so it never accumulates.
            x += (ditherX >> (res+1));
            y += (ditherY >> (res+1));

            while (w < wlimit) {
                int hc = levels[BI[x >>> shift] + 2*BI[y >>> shift]];

                while (z < hc) {
                    zbuf[v] = w;
                    cbuf[v] = (byte)hc;

                    if (--v < 0) {
                        return;
                    }

                    z += wzdv;

                    dwzdw += dwzdv;
                }

                w += dw;

                wzdv += dwzdv;

                x += dwxdw;
                y += dwydw;

                z += dwzdw;
            }

            if (dwzdw > 0 && z > land[0][0]) {
                // Ray is rising and above the highest point of the landscape

                break;
            }

            x -= (ditherX >> (res+1));
            y -= (ditherY >> (res+1));

            octave--;

            dw     *= 2;
            dwzdv  *= 2;
            dwxdw  *= 2;
            dwydw  *= 2;
            dwzdw  *= 2;
            wlimit *= 2;
        }

        // Fade to horizon

        int lim = ((xdw>>2)*(xdw>>2) + (ydw>>2)*(ydw>>2)) >> 14;

        if (lim > 0x8000) {
            zdw >>= 1;
            zdv >>= 1;

            lim >>= 2;
        }

        int fade = ((0x0c000 - lim) >> 1);

        for (int i = 0; i < 3; i++)
            fade = fade * (0x0c000 - ((((fade*fade) >> 14) * lim) >> 14)) >> 15;

        int cdv = (zdv*fade) >> 14;

        int c = (((zdw + (zbuf.length-1 - v)*zdv)*fade) >> 14) - 0x10000;

        for (;  v >= 0;  v--) {
            // Sky gets w<<8, which for positive w is beyond any terrain distance written.
            zbuf[v] = w << 8;

            // c at or below -0x10000 gives 0xe0, c >= 0 gives 0xff. For example c = -0x8000 gives
            // c>>11 = -16, which is 0xf0.
            cbuf[v] = (byte)(c >=0 ? 0xff : c < -0x10000 ? 0xe0 : c >> 11);

            c += cdv;

        }
    }

    //-------------------------------------------------------------------------------------------------
    // Fast bit interleave (for x and y co-ordinates used in full-resolution land and colour maps)

    private static final int[] BI = new int[0x1000];

    static {
        // BI[i] spreads the bits of i onto even positions, e.g. BI[5]: 0b101 becomes 0b10001 = 17.
        // BI[x]+2*BI[y] then interleaves x and y.
        for (int i = 1; i < 0x1000; i++)
            BI[i] = (BI[i>>1] << 2) | (i & 1);
    }


    //-------------------------------------------------------------------------------------------------
    // Testing

    public static void main(String[] args) {
        if (args.length != 1) {
            throw new IllegalArgumentException("Syntax: java org.solvatro.apt.jrider.v1.Landscape <seed>");
        }

        Landscape landscape = Landscape.generate(args[0], 10);

        Screen screen = new Screen(512, 256, "Testing Landscape");

        int[] pixels = screen.getPixels();

        int[] zbuf = new int[256];
        byte[] cbuf = new byte[256];

        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        for (int py = 0, px = 0;;) {
            int pz = landscape.getHeight(px, py) + 0x01000000;

            for (int u=1; u<512; u+=2) {
                landscape.render(px, py, pz, (u-256)<<8, 0x10000, -0x08000, 256, zbuf, cbuf, 128, u);

                for (int v=0; v<256; v++) {
                    int i = 66576*(cbuf[v] & 0xff);

                    pixels[u   + 512*v] = i;
                    pixels[u-1 + 512*v] = i;
                }
            }

            screen.doFrame();

            py += 0x400000;

        }
    }
}
