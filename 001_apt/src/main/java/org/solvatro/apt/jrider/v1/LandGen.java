package org.solvatro.apt.jrider.v1;

import java.awt.image.IndexColorModel;

/**
 * Generates the land: a height map of hills and valleys, 2^log2size cells square, wrapping at its
 * edges as the world does, with heights in world units and a colour byte for each cell. Colours
 * are multiples of 8 here; their low three bits are the shade that Landscape adds by slope.
 */
public class LandGen {
    private final int log2size;
    private final int size;
    private final int[] heights;    // indexed x + size*y
    private final byte[] colours;

    public LandGen(Random random, int log2size) {
        this.log2size = log2size;
        this.size     = 1 << log2size;
        heights = new int[size*size];
        colours = new byte[size*size];

        // Midpoint displacement on the wrapping grid: each round fills the centres of the squares,
        // then the centres of their edges, from the average of four neighbours plus a random
        // offset that shrinks with the step. Heights stay below TOP, under the 0x20000000 from
        // which Car's main drops its cars.
        int m = size - 1;
        // Only one corner is seeded: on the wrapping grid all four corners of the first square are
        // cell 0.
        heights[0] = BASE;
        int amplitude = 0x02800000;

        // The offset's range falls to three fifths each halving: 0x02800000, then 0x01800000.
        for (int step = size; step > 1; step /= 2, amplitude = amplitude / 5 * 3) {
            int half = step / 2;

            for (int y = half; y < size; y += step)
                for (int x = half; x < size; x += step)
                    heights[x + size*y] = (heights[(x-half&m) + size*(y-half&m)] / 4
                                         + heights[(x+half&m) + size*(y-half&m)] / 4
                                         + heights[(x-half&m) + size*(y+half&m)] / 4
                                         + heights[(x+half&m) + size*(y+half&m)] / 4)
                                         + random.nextInt(2*amplitude+1) - amplitude;

            // Rows at multiples of step start at half, the midpoints of horizontal edges; the rows
            // between start at 0, the midpoints of vertical edges.
            for (int y = 0; y < size; y += half)
                for (int x = (y + half) % step; x < size; x += step)
                    heights[x + size*y] = (heights[(x-half&m) + size*y] / 4
                                         + heights[(x+half&m) + size*y] / 4
                                         + heights[x + size*(y-half&m)] / 4
                                         + heights[x + size*(y+half&m)] / 4)
                                         + random.nextInt(2*amplitude+1) - amplitude;
        }

        // Colours by height and slope: sand low down, grass above, rock where steep or high.
        int shift = 32 - log2size;
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int i = x + size*y;
                int h = heights[i] = Math.min(heights[i], TOP);
                // Height change across one cell, in 256ths of a cell's width.
                int slope = Math.abs(heights[(x+1&m) + size*y] - h) + Math.abs(heights[x + size*(y+1&m)] - h);
                // In long, so the <<8 cannot overflow. A rise of 2^21 over a cell with shift 21
                // gives 256.
                slope = (int)(((long)slope << 8) >> shift);
                // Rock is tested first, so a steep or high cell is rock even where it lies low
                // enough for sand.
                colours[i] = (byte)(slope > 200 || h > BASE + 0x02000000 ? ROCK : h < BASE - 0x01800000 ? SAND : GRASS);
            }
    }

    /**
     * Lays the road along the cambers (in lap order, a closed loop): cells within a camber's
     * half-width of the centre line take the road's height, tilted by its cross-slope, and the
     * road colour; for another half-width either side the land is blended into it.
     */
    public void drawRoad(Camber[] cs) {
        int shift = 32 - log2size;
        // The land as it was, so each shoulder blends towards untouched land even where an earlier
        // span changed it.
        int[] land = (int[]) heights.clone();

        // The blended shoulders first, then the road itself, so no shoulder covers road.
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < cs.length; i++) {
                Camber c0 = cs[i];
                // The last camber joins the first, closing the loop.
                Camber c1 = cs[(i+1) % cs.length];

                // Steps of a quarter of a cell along the span and across the road.
                int along  = (int)(Math.max(Math.abs((long)(c1.x-c0.x)), Math.abs((long)(c1.y-c0.y))) >> (shift-2)) + 1;
                // s runs over twice this either side: the road out to across, the shoulder beyond
                // it.
                int across = (int)(Math.max(Math.abs((long)c0.xx), Math.abs((long)c0.xy)) >> (shift-2)) + 1;

                for (int a = 0; a <= along; a++) {
                    // Centre line and cross axis at a/along of the way, in 2^16ths.
                    long f = ((long)a << 16) / along;
                    int x  = c0.x  + (int)(((c1.x-c0.x) * f) >> 16);
                    int y  = c0.y  + (int)(((c1.y-c0.y) * f) >> 16);
                    int z  = c0.z  + (int)(((long)(c1.z-c0.z) * f) >> 16);
                    long xx = c0.xx + (((long)(c1.xx-c0.xx) * f) >> 16);
                    long xy = c0.xy + (((long)(c1.xy-c0.xy) * f) >> 16);
                    long xz = c0.xz + (((long)(c1.xz-c0.xz) * f) >> 16);

                    for (int s = -2*across; s <= 2*across; s++) {
                        // The casts wrap round the world, and >>> maps a negative coordinate to
                        // the cells at the far edge.
                        int i2 = ((int)(x + xx*s/across) >>> shift) + size*((int)(y + xy*s/across) >>> shift);
                        int road = z + (int)(xz*s/across);
                        // From -across at the centre line to +across at the shoulder's far edge; 0
                        // is the road's edge, which counts as road.
                        int out = Math.abs(s) - across;   // how far past the road's edge, in steps

                        if (pass == 1 && out <= 0) {
                            heights[i2] = road;
                            colours[i2] = ROAD;
                        } else if (pass == 0 && out > 0) {
                            // At out = across the cell is untouched land; at across/2 it is
                            // halfway between road and land.
                            heights[i2] = road + (int)((long)(land[i2] - road) * out / across);
                        }
                    }
                }
            }
    }

    /**
     * Blurs the heights by a 3x3 kernel (1 2 1 each way), wrapping at the edges.
     */
    public void smooth() {
        int m = size - 1;
        // The horizontal pass goes to this copy, so the vertical pass reads only blurred rows;
        // each >>2 divides by the weights' sum of 4.
        int[] row = new int[size*size];

        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                row[x + size*y] = (heights[(x-1&m) + size*y] + 2*heights[x + size*y] + heights[(x+1&m) + size*y]) >> 2;

        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                heights[x + size*y] = (row[x + size*(y-1&m)] + 2*row[x + size*y] + row[x + size*(y+1&m)]) >> 2;
    }

    /**
     * Cells below z become water at height z, darker where deeper.
     */
    public void addWater(int z) {
        for (int i = 0; i < heights.length; i++)
            if (heights[i] < z) {
                // One shade darker for each 2^21 world units of depth: shade 7 at the shore, shade
                // 0 from 7*2^21 down.
                colours[i] = (byte)(WATER + 7 - Math.min(7, (z - heights[i]) >> 21));
                heights[i] = z;
            }
    }

    /**
     * Plants trees, each a cone a few metres high, on grass away from road and water.
     */
    public void addTrees(Random random) {
        int m = size - 1;
        // r cells either way of the centre: about a metre, or one cell where cells are larger.
        int r = 1 << Math.max(0, log2size - 10);

        // One try per 1024 cells, 4096 with log2size 11; a failed try is not made up, so there are
        // fewer trees than tries.
        for (int n = size*size >> 10; n > 0; n--) {
            int x = random.nextInt(size);
            int y = random.nextInt(size);

            boolean clear = true;
            // Only plain grass counts, so road, water, rock, sand and earlier trees within 3r
            // cells all keep a tree away.
            for (int dy = -3*r; dy <= 3*r && clear; dy++)
                for (int dx = -3*r; dx <= 3*r && clear; dx++)
                    clear = colours[(x+dx&m) + size*(y+dy&m)] == GRASS;
            if (!clear) continue;

            // Taken before the loop, since the loop overwrites the centre cell.
            int base = heights[x + size*y];
            for (int dy = -r; dy <= r; dy++)
                for (int dx = -r; dx <= r; dx++) {
                    int i = (x+dx&m) + size*(y+dy&m);
                    // Falls with the distance in cells along x plus along y: with r 1, the full
                    // 0x01800000 at the centre, two thirds beside it, a third at the corners.
                    heights[i] = base + 0x01800000 * (2*r + 1 - Math.abs(dx) - Math.abs(dy)) / (2*r + 1);
                    colours[i] = TREE;
                }
        }
    }

    /**
     * The array itself, so later changes here show in it.
     */
    public int[] getHeights() {
        return heights;
    }

    public byte[] getColours() {
        return colours;
    }

    /**
     * The height of the cell under a world point.
     */
    public int getHeight(int x, int y) {
        int shift = 32 - log2size;
        // >>> keeps the top log2size bits of each coordinate, whatever their sign.
        return heights[(x >>> shift) + size*(y >>> shift)];
    }

    private static final int BASE = 0x1a000000;    // the height about which the land lies
    private static final int TOP  = 0x1e000000;

    //-------------------------------------------------------------------------------------------------
    // The palette

    private static final byte ROAD  = 0x10;
    private static final byte SAND  = 0x18;
    private static final byte GRASS = 0x20;
    private static final byte ROCK  = 0x38;
    private static final byte TREE  = 0x40;
    /**
     * Over 0x7f, so it needs the cast; the byte cast in addWater keeps the same low bits.
     */
    private static final byte WATER = (byte)0xb8;

    /**
     * Eight shades of each colour, from dark (low bits 0) to bright (7), in blocks of eight:
     * 0x00 tyres, 0x08 skid-marked road, 0x10 road, 0x18 sand, 0x20 grass, 0x28 paint (0x2f the
     * dashes ahead), 0x38 rock, 0x40 trees, 0x48 glass; 0x88 to 0xb7 the six players
     * (red, green, yellow, blue, magenta, cyan); 0xb8 water, shaded by depth; 0xe0 to 0xff the sky,
     * from the horizon to overhead. The rest are greys.
     */
    public static final IndexColorModel ICM;

    static {
        int[] base = new int[32];
        for (int i = 0; i < 32; i++)
            base[i] = 0x808080;
        int[] named = {
            0x00, 0x303030,  0x01, 0x202020,  0x02, 0x707070,  0x03, 0xc8b078,
            0x04, 0x50a030,  0x05, 0xffffff,  0x07, 0x9a8060,
            0x08, 0x207020,  0x09, 0x405870,
            0x11, 0xff2020,  0x12, 0x20e020,  0x13, 0xf0e020,  0x14, 0x2040ff,
            0x15, 0xe020e0,  0x16, 0x20e0e0,  0x17, 0x2060c0,
        };
        for (int i = 0; i < named.length; i += 2)
            base[named[i]] = named[i+1];

        byte[] r = new byte[256], g = new byte[256], b = new byte[256];
        for (int i = 0; i < 256; i++) {
            // Each block of eight indices shares one base colour; water's block is 0x17.
            int rgb = base[i >> 3];
            // Shade 0 is half as bright as shade 7.
            int f = (i & 7) + 7;
            if (i >= 0xe0) {
                // Sky: pale blue at the horizon to deep blue overhead.
                int s = i - 0xe0;
                // s runs from 0 at the horizon to 31 overhead.
                rgb = (0xc0 - 4*s) << 16 | (0xd8 - 3*s) << 8 | 0xff;
                f = 14;
            }
            r[i] = (byte)(((rgb >> 16) & 255) * f / 14);
            g[i] = (byte)(((rgb >> 8) & 255) * f / 14);
            b[i] = (byte)((rgb & 255) * f / 14);
        }
        ICM = new IndexColorModel(8, 256, r, g, b);
    }
}
