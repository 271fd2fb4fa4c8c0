package org.solvatro.apt.jrider.v1;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

/**
 * Shows an image in a window, scaled to width x height. Closing the window ends the program.
 */
public class ImageCanvas extends Canvas {
    private final BufferedImage image;

    public ImageCanvas(int width, int height, BufferedImage image, String title) {
        this.image = image;
        setSize(width, height);
        java.awt.Frame frame = new java.awt.Frame(title);
        frame.addWindowListener(new WindowAdapter() {
            // Closing any one window ends the whole program, the other windows with it.
            public void windowClosing(WindowEvent e) { System.exit(0); }
        });
        frame.add(this);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Shows the image's current pixels now.
     */
    public void doFrame() {
        Graphics g = getGraphics();
        // getGraphics is null until the canvas can be shown, and then the frame is skipped.
        if (g != null) {
            paint(g);
            g.dispose();
        }
    }

    public void paint(Graphics g) {
        // Scaled to the canvas's current size, so resizing the window stretches the picture.
        g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
    }

    /**
     * Skipping the default background clear avoids flicker.
     */
    public void update(Graphics g) { paint(g); }
}
