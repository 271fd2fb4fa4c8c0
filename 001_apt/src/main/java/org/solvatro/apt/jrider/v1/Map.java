/*
 * Shows the landscape as a top-down colour map in an indexed image that uses LandGen's colour
 * model, and draws a 3x3 marker for each team. The map's size, 1<<log2size, may differ from the
 * landscape's, because getColour clamps the requested resolution to the landscape's own. Image y
 * runs opposite to landscape y through the bitwise complement in setPos and drawLand.
 */
package org.solvatro.apt.jrider.v1;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

public class Map {
    private Landscape land;

    private int log2size;

    private byte[] pixels;

    private ImageCanvas canvas;

    public Map(Landscape land, int log2size, String title) {
        this.land      = land;
        this.log2size  = log2size;

        int size  = 1 << log2size;

        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_INDEXED, LandGen.ICM);
        pixels = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();

        drawLand(0, 0, size, size);

        canvas = new ImageCanvas(size, size, image, title);
    }

    public void setPos(int team, int x, int y) {
        int shift = 32 - log2size;

        // Restores the land under the team's previous marker first; before the first call that
        // position is 0,0, so the block wraps round to the far edges.
        drawLand(lastX[team]-1, lastY[team]-1, 3, 3);

        lastX[team] = x >>> shift;
        // ~ flips y so that larger landscape y appears higher on the map; drawLand applies ~ again
        // to recover the landscape coordinate.
        lastY[team] = ~(y >>> shift);

        drawRect(lastX[team]-1, lastY[team]-1, 3, 3, (byte)(0x8f + 8*team));
    }

    public void doFrame() {
        canvas.doFrame();
    }

    private void drawLand(int x, int y, int w, int h) {
        int m = (1<<log2size)-1;
        int shift = 32 - log2size;

        // Pixel indices wrap with mask m, so a block crossing an edge continues on the opposite
        // side.
        for (int py = y; py < y+h; py++)
            for (int px = x; px < x+w; px++)
                pixels[(px&m) + ((py&m)<<log2size)] = land.getColour(px<<shift, ~py<<shift, log2size);
    }

    private void drawRect(int x, int y, int w, int h, byte colour) {
        int m = (1<<log2size)-1;

        for (int py = y; py < y+h; py++)
            for (int px = x; px < x+w; px++)
                pixels[(px&m) + ((py&m)<<log2size)] = colour;
    }

    /**
     * One entry per team, so team must be 0 to 5.
     */
    private final int[] lastX = new int[6];
    private final int[] lastY = new int[6];

    public static void main(String[] args) {
        if (args.length != 1) {
            throw new IllegalArgumentException("Syntax java org.solvatro.apt.jrider.v1.Map <seed>");
        }

        Landscape land = Landscape.generate(args[0], 10);

        new Map(land, 9, "Testing Map");
    }
}
