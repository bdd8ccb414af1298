/*
 * Renders an AY register program into a mono 16-bit PCM array, and plays such an array. render
 * reads one program word per tick of 64 µs unless a wait is pending. Each tick it clocks three
 * square-wave tone generators and a 17-bit noise shift register eight steps, averages their gated
 * volume levels and resamples the result to RATE. play streams a finished array on a daemon
 * thread, and stop bumps a volatile count that the thread compares with its own between 2048-byte
 * writes.
 */
package fr.lansavel.gen;

import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Rendu logiciel d'une musique AY : execute le programme d'ecritures de registres
 * (generateurs de tons + bruit, volume logarithmique) et mixe les trois canaux
 * en PCM mono 16 bits a 44100 Hz.
 */
public class AySynth {
    // Courbe de gain du volume 0..15 (logarithmique).
    private static final double[] VOL = {0, .0137, .0205, .0291, .0423, .0618, .0847, .1369, .1691, .2647, .3527, .4499, .5711, .6873, .8482, 1.0};
    public static final int RATE = 44100;

    /**
     * Rend la musique : 'ticSeconds' secondes max, arrete plus tot une fois le
     * programme termine et le PSG reste silencieux.
     */
    public static short[] render(List<Integer> program, int speed, double ticSeconds) {
        int[] r = new int[16];
        // Register 7 is the mixer mask: a set bit 0..2 forces that channel's tone gate high, and a
        // set bit 3..5 does the same for noise. The value 0x1C therefore starts with tone A, tone
        // B and noise C audible.
        r[7] = 0x1C;
        int pc = 0, wait = 0, loopPc = 0, loopN = 0;
        boolean running = true;
        int[] tone = new int[3]; boolean[] up = new boolean[3];
        int noiseCnt = 0, noise = 1, noiseBit = 0;

        int maxSamples = (int) (ticSeconds * RATE);
        short[] out = new short[maxSamples];
        int n = 0;
        double tickSamp = 2.8224; // echantillons par ligne de 64 us a 44100 Hz
        double acc = 0;
        int silent = 0;
        double sumG = 0; int cnt = 0;

        while (n < maxSamples) {
            if (running) {
                if (wait > 0) wait--;
                else if (pc < program.size()) {
                    int w = program.get(pc++);
                    // The top nibble selects the operation: 0 writes the low byte to the register
                    // in bits 8..11, 1 waits, 2 opens a loop, and any other value ends a loop (bit
                    // 0) or the program (bit 5).
                    switch (w & 0xF000) {
                        case 0x0000 -> r[(w >> 8) & 0xF] = w & 0xFF;
                        // The fetch tick counts as one, hence the minus one: a count of 2 at speed
                        // 0x33 gives 2*52-1 = 103 waiting ticks plus the fetch, 104 in all.
                        case 0x1000 -> wait = (w & 0xFFF) * (speed + 1) - 1;
                        case 0x2000 -> { loopN = w & 0xFFF; loopPc = pc; }
                        default -> {
                            // loopN is decremented before the jump, so a loop opened with count N
                            // plays its body N+1 times, and once when N is 0. Only one loop level
                            // exists, since loopPc is a single value.
                            if ((w & 1) != 0) { if (loopN > 0) { loopN--; pc = loopPc; } }
                            else if ((w & 0x20) != 0) running = false;
                        }
                    }
                } else running = false;
            }

            // une ligne = 8 pas des generateurs de tons et de bruit, mixage moyenne
            double g = 0;
            for (int s = 0; s < 8; s++) {
                for (int c = 0; c < 3; c++) {
                    // The 12-bit period comes from the fine and coarse registers. Zero is raised
                    // to 1 so the counter still toggles.
                    int per = (r[c * 2] | ((r[c * 2 + 1] & 0xF) << 8));
                    if (per < 1) per = 1;
                    if (++tone[c] >= per) { tone[c] = 0; up[c] = !up[c]; }
                }
                int np = r[6] & 0x1F; if (np < 1) np = 1;
                // Noise advances every 2*np generator steps, with np taken from the 5-bit register
                // 6.
                if (++noiseCnt >= np * 2) {
                    noiseCnt = 0;
                    // The new top bit is the XOR of bits 0 and 3. Because the state starts at 1
                    // and this step is invertible, the register never reaches zero.
                    noise = (noise >> 1) | ((((noise ^ (noise >> 3)) & 1)) << 16);
                    noiseBit = noise & 1;
                }
                // sortie haute si chaque source est desactivee ou a l'etat haut
                for (int c = 0; c < 3; c++) {
                    boolean on = ((r[7] & (1 << c)) != 0) || up[c];
                    boolean nz = ((r[7] & (8 << c)) != 0) || noiseBit != 0;
                    if (on && nz) g += VOL[r[8 + c] & 0xF];
                }
            }
            // A tick's level g/8 spans 0..3, one full VOL step per channel.
            sumG += g / 8; cnt++;
            acc += tickSamp;
            // Since tickSamp is above 1, every tick emits two or three samples of its own mean, so
            // cnt is 1 here.
            if (acc >= 1.0) {
                double mean = sumG / cnt;
                for (; acc >= 1.0 && n < maxSamples; acc -= 1.0) {
                    // The mean spans 0..3, so samples span -6000..30000 and the clamp is only a
                    // guard.
                    out[n++] = (short) Math.max(-32768.0, Math.min(32767.0, mean * 12000 - 6000));
                }
                sumG = 0; cnt = 0;
            }
            // Counts consecutive ticks with all three volume registers at zero, including ticks
            // while the program is still running.
            silent = (r[8] | r[9] | r[10]) == 0 ? silent + 1 : 0;
            if (!running && silent > 2000) break; // queue d'extinction epuisee
        }
        short[] res = new short[n];
        System.arraycopy(out, 0, res, 0, n);
        return res;
    }

    /** Joue l'echantillon pcm (mono 16 bits) sur le thread d'arriere-plan. */
    public void play(short[] pcm) {
        // The thread keeps the count it started with, so a stop() made before a new play() still
        // ends it.
        int run = stops;
        // Samples are written as little-endian byte pairs to match the non-big-endian format. The
        // RATE/5-byte line buffer holds 4410 frames, a tenth of a second.
        Thread t = new Thread(() -> {
            AudioFormat fmt = new AudioFormat(RATE, 16, 1, true, false);
            try (SourceDataLine line = AudioSystem.getSourceDataLine(fmt)) {
                line.open(fmt, RATE / 5); line.start();
                byte[] buf = new byte[2048]; int i = 0;
                while (i < pcm.length && stops == run) {
                    int k = 0;
                    while (k < buf.length && i < pcm.length) {
                        buf[k++] = (byte) pcm[i]; buf[k++] = (byte) (pcm[i] >> 8); i++;
                    }
                    line.write(buf, 0, k);
                }
                // After stop the queued audio is not drained, so playback ends soon after the
                // current write.
                if (stops == run) line.drain();
                line.stop();
            } catch (Exception e) {
                System.err.println("son indisponible : " + e.getMessage());
            }
        }, "ay-play");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Written by the caller's thread and read by the playback thread, hence volatile.
     */
    private volatile int stops;

    public void stop() { stops++; }
}
