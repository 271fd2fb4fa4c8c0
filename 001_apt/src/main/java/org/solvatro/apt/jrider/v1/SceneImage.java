package org.solvatro.apt.jrider.v1;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * A window showing the land and the faces of a Frame, as the lens sees them from the frame's
 * camera. The picture is drawn column by column in LandGen.ICM's colours and scaled to the
 * window.
 */
public class SceneImage extends ImageCanvas {
    private final Lens lens;
    private final byte[] pixels;
    private final int[] zbuf;
    private final byte[] cbuf;
    private Frame frame;
    private Landscape land;

    public SceneImage(Lens lens, int width, int height, String title) {
        this(lens, width, height, title,
             new BufferedImage(lens.width, lens.height, BufferedImage.TYPE_BYTE_INDEXED, LandGen.ICM));
    }

    private SceneImage(Lens lens, int width, int height, String title, BufferedImage image) {
        super(width, height, image, title);
        this.lens = lens;
        // The image's own pixel array, so writes here show in the image without a copy.
        pixels = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
        // One column's depths and colours, reused for every column.
        zbuf = new int[lens.height];
        cbuf = new byte[lens.height];
    }

    /**
     * Starts a new frame, seen from camera, with no faces yet.
     */
    public Frame reset(Camera camera, Landscape land) {
        this.land = land;
        frame = new Frame(camera, lens);
        return frame;
    }

    /**
     * Draws the frame and shows it.
     */
    public void doFrame() {
        Camera c = frame.camera;
        int w = lens.width;
        int h = lens.height;
        // Slopes in 0x10000ths: a column and a row apart, and of the bottom row's centre.
        int zdv = 0x10000 / lens.lensv;
        int udw = 0x10000 / lens.lensu;
        // The centre of the bottom row: with h 256 and zdv 256, -32640.
        int bottom = ((1 - h) * zdv) >> 1;
        Face faces = frame.faces;

        for (int u = 0; u < w; u++) {
            // Across the view, right of it is (wy, -wx).
            int du = ((2*u + 1 - w) * udw) >> 1;
            int xdw = c.wx + (int)(((long)c.wy * du) >> 16);
            int ydw = c.wy - (int)(((long)c.wx * du) >> 16);
            // A rolled camera tilts the horizon: rolled right, it rises on the right.
            int zdw = bottom - (int)((long)du * c.sin / Math.max(c.cos, 0x2000));

            land.render(c.x, c.y, c.z, xdw, ydw, zdw, zdv, zbuf, cbuf, 128, u);
            if (faces != null) faces = faces.drawAll(u, zbuf, cbuf);

            // The column goes to pixel u of each row v.
            for (int v = 0; v < h; v++)
                pixels[u + w*v] = cbuf[v];
        }
        // Shown only after every column is drawn.
        super.doFrame();
    }
}
