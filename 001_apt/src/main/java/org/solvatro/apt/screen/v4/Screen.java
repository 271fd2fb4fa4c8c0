/*
 * Shows an int array of 0xRRGGBB pixels on an AWT canvas through an animated image source. Callers
 * write into the array from getPixels, then call doFrame to publish it, and paint draws the
 * resulting image. Key listeners keep a set of held key codes that readKey queries, and a motion
 * listener records the last pointer position.
 */
package org.solvatro.apt.screen.v4;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;

public class Screen extends Canvas {
  private int width, height;
  private int [] pixels;
  private MemoryImageSource source;
  private Image image;
  private Hashtable keysPressed;
  private int mouseX, mouseY;

  public Screen(int width, int height) {
    this.width=width;
    this.height=height;
    setSize(width,height);
    pixels=new int[width*height];
    // The 24-bit direct model reads each int as red, green and blue bytes, so the top byte is
    // ignored; the scan width equals width, so a pixel's index is y*width+x.
    source=new MemoryImageSource(
      width, height, new DirectColorModel(24,0xff0000,0x00ff00,0x0000ff),
      pixels, 0, width);
    source.setAnimated(true);
    keysPressed=new Hashtable();
    mouseX=mouseY=0;
    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        Integer key=new Integer(e.getKeyCode());
        keysPressed.put(key,key);
      }
      public void keyReleased(KeyEvent e) {
        Integer key=new Integer(e.getKeyCode());
        keysPressed.remove(key);
      }
    });
    addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseDragged(MouseEvent e) { mouseMoved(e); }
      public void mouseMoved(MouseEvent e) {
        mouseX=e.getX(); mouseY=e.getY();
      }
    });
  }
  public Screen(int width, int height, String title) {
    this(width,height);
    Frame frame=new Frame(title);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) { System.exit(0); }
    });
    frame.add(this);
    frame.pack();
    frame.setVisible(true);
  }
  public int getWidth() { return width; }
  public int getHeight() { return height; }
  public int [] getPixels() { return pixels; }
  public void doFrame() { source.newPixels(); }
  public boolean readKey(int keyCode) {
    return keysPressed.contains(new Integer(keyCode));
  }
  public int getMouseX() { return mouseX; }
  public int getMouseY() { return mouseY; }

  /**
   * Spreads the low 24 bits of n across the channels, three bits per round: bit 0 goes to red, bit
   * 1 to green and bit 2 to blue, with the first triple ending in each channel's top bit, so 1
   * gives 0x800000 and 7 gives 0x808080.
   */
  public static int sequenceColour(int n) {
    int ans=0;
    for (int i=0; i<8; i++) {
      ans<<=1;
      if ((n&1)!=0) ans|=0x10000;
      if ((n&2)!=0) ans|=0x0100;
      if ((n&4)!=0) ans|=0x0001;
      n>>>=3;
    }
    return ans;
  }
  public void paint(Graphics g) {
    if (image==null) image=createImage(source);
    if (image!=null) g.drawImage(image,0,0,this);
  }
  /**
   * Calls paint directly instead of the default update, which clears the background first and
   * would flicker.
   */
  public void update(Graphics g) { paint(g); }

  public static void main(String [] args) {
    int W=640, H=480;
    Screen me=new Screen(W,H,"Test");
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    int [] pixels=me.getPixels();
    while (true) {
      int time=(int) System.currentTimeMillis();
      int i=0;
      for (int y=0; y<H; y++)
        for (int x=0; x<W; x++) {
          int c1=( 5*time + x*x - y*y ) >> 6;
          int c2=( 3*time + (x*y*2) ) >> 6;
          int c3=( 7*time + x*x + y*y ) >> 6;
          pixels[i++]=((c1&255)<<16)|((c2&255)<<8)|(c3&255);
        }
      me.doFrame();
    }
  }
}
