package org.solvatro.apt.jrider.v1;

/**
 * A shape made of triangles, with vertices at body offsets (units of 4096 world units, about a
 * millimetre). The shapes here are plain placeholders: boxes for the cars and the cockpit, and an
 * eight-sided prism for a wheel.
 */
public class Model {

    private final int[] vertices;   // x, y, z for each vertex
    private final int[] triangles;  // three vertex indices for each triangle, anticlockwise seen from outside
    private final byte[] colours;   // one for each triangle

    private Model(int[] vertices, int[] triangles, byte[] colours) {
        this.vertices  = vertices;
        this.triangles = triangles;
        this.colours   = colours;
    }

    /**
     * Projects the model, placed at t and turned by o, into the frame as ORDER_OBJECT faces, in the
     * way LapCounter.addFacesTo projects its points. Triangles facing away are left out.
     */
    public void project(Trajectory t, Orientation o, Frame frame) {
        Camera camera = frame.camera;
        Lens lens     = frame.lens;

        // In 256ths of a pixel, as are us and vs: width<<7 is width*256/2.
        int centreu = lens.width << (8-1);
        int centrev = lens.height << (8-1);

        int lensu = lens.lensu << 8;
        int lensv = lens.lensv << 8;

        int n = vertices.length / 3;
        int[] us = new int[n];
        int[] vs = new int[n];
        int[] ws = new int[n];

        for (int i = 0; i < n; i++) {
            int dx = vertices[3*i], dy = vertices[3*i+1], dz = vertices[3*i+2];

            // Axes at 2^14 times offsets at 2^12 world units: >>2 gives world units.
            int px = t.x + ((o.xx*dx + o.yx*dy + o.zx*dz) >> 2) - camera.x;
            int py = t.y + ((o.xy*dx + o.yy*dy + o.zy*dz) >> 2) - camera.y;
            int pz = t.z + ((o.xz*dx + o.yz*dy + o.zz*dz) >> 2) - camera.z;

            // w has length 0x10000, so >>16 gives world units; x runs right across the view, y
            // along it.
            long x = ((long)camera.wy * px - (long)camera.wx * py) >> 16;
            long y = ((long)camera.wx * px + (long)camera.wy * py) >> 16;

            if (y > 0) {
                us[i] = centreu + (int)((x*lensu)/y);
                vs[i] = centrev - (int)((pz*(long)lensv)/y);
            }

            // Depth in units of 2^16 world units.
            ws[i] = (int)(y >> 16);
        }

        for (int i = 0; i < triangles.length; i += 3) {
            int a = triangles[i], b = triangles[i+1], c = triangles[i+2];

            // Anticlockwise from outside shows clockwise on the screen, whose v runs down.
            if ((long)(us[b]-us[a])*(vs[c]-vs[a]) - (long)(vs[b]-vs[a])*(us[c]-us[a]) <= 0) continue;

            Face face = Triangle.make(us[a], vs[a], ws[a], us[b], vs[b], ws[b], us[c], vs[c], ws[c],
                                      Face.ORDER_OBJECT, colours[i/3], lens.width, lens.height);
            if (face != null) {
                frame.faces = face.merge(frame.faces);
            }
        }
    }

    //-------------------------------------------------------------------------------------------------
    // The shapes

    // Corners of a box, numbered x + 2y + 4z with 0 the low and 1 the high side, taken as quads
    // anticlockwise from outside: top, bottom, +x, -x, +y, -y, with their shades.
    private static final int[] BOX_FACES = {4,5,7,6, 0,2,3,1, 1,3,7,5, 0,4,6,2, 2,6,7,3, 0,1,5,4};
    /**
     * Added to each box's colour as its shade: top brightest, bottom darkest.
     */
    private static final int[] BOX_SHADES = {7, 2, 5, 5, 4, 4};

    /**
     * Boxes given as x0, x1, y0, y1, z0, z1 and a colour (its low three bits clear) each.
     */
    private static Model boxes(int[] spec) {
        // Each box takes 8 corners (24 ints) and 12 triangles (36 indices), two per face.
        int count = spec.length / 7;
        int[] vertices  = new int[count * 24];
        int[] triangles = new int[count * 36];
        byte[] colours  = new byte[count * 12];

        for (int k = 0; k < count; k++) {
            for (int c = 0; c < 8; c++) {
                // Bit 0 of the corner number picks x0 or x1, bit 1 y0 or y1, bit 2 z0 or z1.
                vertices[24*k + 3*c]     = spec[7*k     + (c & 1)];
                vertices[24*k + 3*c + 1] = spec[7*k + 2 + (c >> 1 & 1)];
                vertices[24*k + 3*c + 2] = spec[7*k + 4 + (c >> 2)];
            }
            for (int f = 0; f < 6; f++) {
                int[] q = {BOX_FACES[4*f], BOX_FACES[4*f+1], BOX_FACES[4*f+2], BOX_FACES[4*f+3]};
                int i = 36*k + 6*f;
                // Corner indices are offset by 8k, since all boxes share one vertex array.
                triangles[i]   = 8*k + q[0];
                triangles[i+1] = 8*k + q[1];
                triangles[i+2] = 8*k + q[2];
                // Split as q0 q1 q2 and q0 q2 q3, so both halves keep the quad's winding.
                triangles[i+3] = 8*k + q[0];
                triangles[i+4] = 8*k + q[2];
                triangles[i+5] = 8*k + q[3];
                colours[12*k + 2*f] = colours[12*k + 2*f + 1] = (byte)(spec[7*k + 6] + BOX_SHADES[f]);
            }
        }
        return new Model(vertices, triangles, colours);
    }

    /**
     * A wheel round its collision sphere: radius 500 about the body's x axis, centred at offset
     * (100,0,0), from x = 0 to x = 200. Dark tyre, light hubs.
     */
    private static Model wheel() {
        int[] vertices  = new int[16 * 3];
        int[] triangles = new int[(8*2 + 6*2) * 3];
        byte[] colours  = new byte[8*2 + 6*2];

        for (int k = 0; k < 8; k++) {
            // Eight rim points, 45 degrees apart, round the x axis.
            int y = (int)Math.round(500 * Math.cos(k * Math.PI / 4));
            int z = (int)Math.round(500 * Math.sin(k * Math.PI / 4));
            vertices[3*k]       = 0;
            vertices[3*k+1]     = y;
            vertices[3*k+2]     = z;
            vertices[3*(k+8)]   = 200;
            vertices[3*(k+8)+1] = y;
            vertices[3*(k+8)+2] = z;
        }
        int i = 0;
        for (int k = 0; k < 8; k++) {
            int k1 = (k+1) & 7;
            int[] tri = {k, k1, k1+8,  k, k1+8, k+8};
            System.arraycopy(tri, 0, triangles, 3*i, 6);
            // Tyre shades (0x00 upwards), the upper half lighter.
            colours[i++] = colours[i++] = (byte)(k < 4 ? 5 : 3);
        }
        // Six triangles fanning out from vertex 0 or 8 cover each octagonal hub.
        for (int k = 1; k < 7; k++) {
            // The outer hub faces +x, the inner one -x.
            int[] tri = {8, k+8, k+9,  0, k+1, k};
            System.arraycopy(tri, 0, triangles, 3*i, 6);
            // Paint block: shade 5 outside, 3 inside.
            colours[i++] = (byte)(0x28 + 5);
            colours[i++] = (byte)(0x28 + 3);
        }
        return new Model(vertices, triangles, colours);
    }

    public static final Model WHEEL = wheel();

    /** Cars in the players' colours, 0x88 upwards, in Controller.PLAYERS' order. */
    public static final Model[] CARS = new Model[6];

    /** What shows ahead of the in-car camera at chassis offset (0,500,500): the bonnet. */
    public static final Model[] COCKPITS = new Model[6];

    static {
        for (int i = 0; i < 6; i++) {
            // The players' blocks: 0x88, 0x90, up to 0xb0.
            int colour = 0x88 + 8*i;
            CARS[i] = boxes(new int[] {
                -800, 800, -1600, 2300, -250, 300, colour,   // body
                -650, 650,  -900,  600,  300, 800, 0x48,     // cabin
            });
            COCKPITS[i] = boxes(new int[] {
                -800, 800,   900, 2300,  -250, 300, colour,
            });
        }
    }
}
