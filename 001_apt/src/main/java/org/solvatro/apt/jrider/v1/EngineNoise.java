/*
 * Mixes one synthetic engine tone per channel into an 8-bit mono stream at 11025 Hz on its own
 * thread. Each channel keeps a phase accumulator advanced by a step set through setRevs. run sums
 * the waveform values of all channels for each sample, averages them, and writes 64-byte blocks
 * until shutup sets the flag. If the line cannot be obtained, the thread is never started.
 */
package org.solvatro.apt.jrider.v1;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Class to generate engine noises for multiple vehicles.
 */
public class EngineNoise extends Thread {
    
    public EngineNoise(int numChannels) {
        this.numChannels = numChannels;
        phase = new int[numChannels];
        dPhase = new int[numChannels];
        shouldStop = false;
        
        try {
            line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(
                    SourceDataLine.class,
                    new AudioFormat(SAMPLE_RATE,8,1,true,true),
                    BUFFER_LENGTH));
            line.open();
        } catch (LineUnavailableException e) {
            line = null;
        } catch (IllegalArgumentException e) {
        }
        if (line != null) {
            this.start();
        } else {
            System.out.println("Game will play without sound.");
        }
    }
    
    public void setRevs(int channel, int rpm) {
        // This step is added to the channel's phase on every sample, so pitch rises linearly with
        // rpm.
        dPhase[channel] = (int) (rpm * 152.17424F);
    }
    
    public void shutup() {
        shouldStop = true;
    }

    public void run() {
        setPriority(MAX_PRIORITY);
        line.start();
        while (!shouldStop) {
            for (int i = 0; i < BUF.length; i++) {
                int tot = 0;
                for (int j = 0; j < numChannels; j++) {
                    // Phase may wrap on int overflow, which does no harm because only bits 16 to
                    // 23 index the 256-entry waveform.
                    phase[j] += dPhase[j];
                    tot += WAVE[0xff & phase[j] >> 16];
                }
                // Dividing by the channel count keeps the mix within byte range.
                BUF[i] = (byte) (tot / numChannels);
            }
            // write blocks until the line accepts the data, which paces the loop.
            line.write(BUF,0,BUF.length);
        }
        line.stop();
        line.close();
    }
    
    /** test harness.
     * @param args command-line arguments.
     */
    public static void main(String[] args) {
        EngineNoise me = new EngineNoise(2);
        for (int i = 500; i < 5000; i += 10) {
            me.setRevs(0, i);
            me.setRevs(1, i * 5/7);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
        me.shutup();
    }
    
    private static final float SAMPLE_RATE = 11025;
    private static final int BUFFER_LENGTH = 2048;
    private static final byte[] BUF = new byte[64];
    private static final byte[] WAVE = new byte[256];
    static {
        for (int i = 0; i < 256; i++) {
            // A parabola running from 127 at both ends down to about -127 in the middle.
            WAVE[i] = (byte) ((i * (i-255) + (127*64) + 32) >> 6);
        }
    }
    private int numChannels;
    private int[] phase;
    private int[] dPhase;
    private volatile boolean shouldStop;
    private SourceDataLine line;
}
