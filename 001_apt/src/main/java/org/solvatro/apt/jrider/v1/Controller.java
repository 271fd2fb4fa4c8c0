/*
 * Turns AWT key events into a bitmask of held keys, where bit i is set while the key at
 * keyCodes[i] is down, and records that mask once per elapsed millisecond. Key events arrive on
 * the AWT thread while getKeyData runs on the game thread; both go through fill and the shared
 * buffer, so all three are synchronized. Each getKeyData call returns the masks recorded since the
 * previous call and empties the buffer.
 */
package org.solvatro.apt.jrider.v1;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Provides a simple controller interface: A single method, getKeyData()
 * returns an array of keystates.
 */
public class Controller implements KeyListener {
    
    public Controller(int[] keyCodes) {
        this.keyCodes = keyCodes;
        this.current = 0;
        this.lastTime = System.currentTimeMillis();
        this.used = 0;
    }

    /**
     * Only the first 31 key codes are searched, so keyCodes needs at least 31 entries and only
     * bits 0 to 30 are used.
     */
    public int decode(KeyEvent e) {
        int code = e.getKeyCode();
        for (int i = 0; i < 31; i++) {
            if (keyCodes[i] == code) return i;
        }
        return -1;
    }

    /**
     * print out the current key assignments.
     */
    public void printKeys(int numCars) {
        // keyCodes holds five actions per car in ACTIONS order, with the quit key at index 30.
        for (int i = 0; i < numCars; i++) {
            System.out.println("Car " + i + ":");
            for (int j = 0; j < 5; j++) {
                System.out.println("  " + ACTIONS[j] + ":"
                        + KeyEvent.getKeyText(keyCodes[i*5+j]));
            }
        }
        System.out.println("Quit:" + KeyEvent.getKeyText(keyCodes[6*5]));
    }

    public static final String[] PLAYERS = {
        "Red", "Green", "Yellow", "Blue", "Magenta", "Cyan",
    };
    public static final String[] ACTIONS = {
        "left", "right", "accelerate", "brake", "change gear"
    };
    
    
    /**
     * There are six rows of five keys, and the sixth row has none (-1). The last entry is quit,
     * which maps to bit 30.
     */
    public static final int[] DEFAULT_KEYS = {
        KeyEvent.VK_Z, KeyEvent.VK_X, KeyEvent.VK_F,  KeyEvent.VK_C,  KeyEvent.VK_G,
        KeyEvent.VK_COMMA, KeyEvent.VK_PERIOD, KeyEvent.VK_QUOTE, KeyEvent.VK_SLASH, KeyEvent.VK_NUMBER_SIGN,
        KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD2, KeyEvent.VK_NUMPAD6, KeyEvent.VK_NUMPAD3, KeyEvent.VK_ADD,
        KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_CONTROL,
        KeyEvent.VK_Q, KeyEvent.VK_E, KeyEvent.VK_3, KeyEvent.VK_W, KeyEvent.VK_4,
        -1, -1, -1, -1, -1,
        KeyEvent.VK_ESCAPE,
    };

    public synchronized int[] getKeyData() {
        fill();
        int[] ans = new int[used];
        System.arraycopy(BUF, 0, ans, 0, used);
        used = 0;
        return ans;
    }

    // KeyListener implementation.

    public synchronized void keyPressed(KeyEvent e) {
        int code = decode(e);
        if (code == -1) return;
        // fill runs before current changes, so the elapsed milliseconds are recorded with the old
        // state.
        fill();
        current |= (1 << code);
    }

    public synchronized void keyReleased(KeyEvent e) {
        int code = decode(e);
        if (code == -1) return;
        fill();
        current &= ~(1 << code);
    }

    public void keyTyped(KeyEvent e) {}

    /**
     * Appends current once for each millisecond since the last call, capped at 1000 entries. If
     * the consumer falls behind, later samples are dropped until getKeyData drains the buffer.
     */
    private void fill() {
        long time = System.currentTimeMillis();
        int newUsed = used + (int) (time - lastTime);
        if (newUsed > BUF.length) newUsed = BUF.length;
        while (used < newUsed) BUF[used++] = current;
        lastTime = time;
    }

    private final int[] BUF = new int[1000];
    private int[] keyCodes;
    private int current;
    private long lastTime;
    private int used;
    
    /**
     * Test harness.  Just displays keys that are typed.
     * @param args command-line arguments.
     */
    public static void main(String[] args) {
        if (args.length != 0) throw new IllegalArgumentException(
            "Syntax: java org.solvatro.apt.jrider.v1.Controller");
        
        Controller me = new Controller(DEFAULT_KEYS);
        java.awt.Frame frame = new java.awt.Frame("Testing Controller");
        frame.addKeyListener(me);
        frame.setVisible(true);
        frame.requestFocus();
        
        while (true) {
            int[] keyData = me.getKeyData();
            if (keyData.length > 0) {
                System.out.println(
                    "keyData[0] = " + Integer.toHexString(keyData[0]) + ", "
                    + "keyData.length = " + keyData.length
                );
                // Exits when the quit key, bit 30, is held in the first sample.
                if ((keyData[0] & (1 << 30)) != 0) System.exit(0); 
            }
        }
        
    }
}
