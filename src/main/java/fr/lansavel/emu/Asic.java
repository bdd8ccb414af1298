/*
 * Emulates the Plus ASIC, updating its internal state while mirroring registers into the shared
 * register page of cpc.mem. registerPageWrite decodes CPU writes to 0x4000-0x7FFF into sprite,
 * palette, scroll, raster and DMA state, and tells the caller whether the raw byte should still be
 * stored. dmaCycle runs the three DMA command lists once per call and raises Z80 interrupts.
 * getInterruptVector answers the acknowledge. spriteSpan composites sprites into a line buffer
 * using the palette that setPalette and gaInkWritten keep in cpc.gaPalette. pokeLockSequence
 * drives the locked flag, and only getInterruptVector consults it.
 */
package fr.lansavel.emu;

import java.util.Arrays;

/**
 * The CPC Plus ASIC : 16 hardware sprites, a 32-entry RGB palette, hardware
 * screen scrolling, a programmable raster-line interrupt and three DMA
 * channels. {@link #locked} is set while the ASIC is disabled, until the
 * 16-byte unlock sequence has been written in a row.
 */
final class Asic {

    private final Cpc cpc;

    Asic(Cpc cpc) {
        this.cpc = cpc;
    }

    /** Reads one byte of the register page (0x4000-0x7FFF). */
    private int regPage(int addr) {
        // The mask keeps the low 14 bits, so any 0x4000-0x7FFF address, or any other address with
        // the same low bits, lands in the 16 KB block starting at cpc.REGPAGE.
        return cpc.mem[cpc.REGPAGE + (addr & 0x3FFF)] & 0xFF;
    }

    private void setRegPage(int addr, int value) {
        cpc.mem[cpc.REGPAGE + (addr & 0x3FFF)] = (byte) value;
    }

    static final int NB_DMA_CHANNELS = 3;                   // DMA channels

    /**
     * Cleared only by pokeLockSequence after a full sequence. While set, getInterruptVector
     * returns 0xFF and touches no pending flag.
     */
    boolean locked = true;                                  // true while the ASIC is disabled
    /**
     * Index of the next expected byte of LOCK_SEQ. When it equals LOCK_SEQ.length, the next
     * written byte unlocks.
     */
    int lockSeqPos;

    boolean extend_border;                                  // Extend Border Mode
    /**
     * Set only from register 0x6804, which gives 0-15 here and 0-7 for vscroll.
     */
    int hscroll;                                            // Horizontal Screen Offset (Hard Scroll)
    int vscroll;                                            // Vertical Screen Offset (Hard Scroll)

    /*
     * Sprites. Each sprite is a 16x16 bitmap; there are 16 of them.
     */
    final int[][][] sprites = new int[16][16][16];          // Sprite Bitmap Data (16 pixels x 16)
    final int[] spritesX = new int[16];                     // Sprite X Coords
    final int[] spritesY = new int[16];                     // Sprite Y Coords
    /**
     * Decoded scale 0, 1, 2 or 4. Zero means the sprite is not drawn by spriteSpan.
     */
    final int[] spritesMagX = new int[16];                  // Sprite X Magnify
    final int[] spritesMagY = new int[16];                  // Sprite Y Magnify

    boolean raster_int_pending;                             // Raster Interrupt Pending
    /**
     * Stored masked with 0xF9. Bits 3-7 form the vector base, and bit 0 set keeps requests pending
     * after an acknowledge.
     */
    int interrupt_vector = 1;                               // Interrupt Vector Register

    /** DMA channel state. */
    static final class Dma {
        /**
         * Always even when loaded from 0x6Cx0, so the second byte of a command word stays in the
         * same 16 KB bank. It advances by 2 per executed command.
         */
        int sourceAddress;          // DMA channel x source address (DMA_Cx register, even)
        int loopAddress;            // DMA channel x loop address
        int prescaler;              // DMA channel x prescaler (DMA_Px register)
        /**
         * Commands still to wait. Each tick lasts prescaler+1 calls of dmaCycle.
         */
        int pauseTicks;             // DMA channel x pause ticks
        int tickCycles;             // DMA channel x tick cycle
        int loops;                  // DMA channel x remaining loops
        boolean enabled;            // DMA channel x on/off (DCSR bit 0-2)
        boolean intPending;         // DMA channel x interrupt pending
        /**
         * Returns the channel to its power-on state. Besides reset(), a DCSR write that clears a
         * channel's enable bit also calls it, which forgets the source address and prescaler too.
         */
        void reset() { sourceAddress = 0; loopAddress = 0; prescaler = 0; pauseTicks = 0; tickCycles = 0; loops = 0; enabled = false; intPending = false; }
    }
    final Dma[] dma = { new Dma(), new Dma(), new Dma() };

    /* Per-ink colour components (0..1), used when the RGB palette becomes active. */
    private final double[] colR = new double[32];
    private final double[] colG = new double[32];
    private final double[] colB = new double[32];
    /**
     * True when the ink's colour comes from the RGB components instead of the standard GA palette.
     * setPalette only rewrites inks with this flag set.
     */
    private final boolean[] colSet = new boolean[32];

    /**
     * The register page and colSet are left as they are; only the decoded state is cleared.
     */
    void reset() {
        locked = true;
        lockSeqPos = 0;
        extend_border = false;
        hscroll = 0;
        vscroll = 0;
        for (int i = 0; i < 16; i++) {
            spritesX[i] = spritesY[i] = spritesMagX[i] = spritesMagY[i] = 0;
            for (int j = 0; j < 16; j++) {
                Arrays.fill(sprites[i][j], 0);
            }
        }
        raster_int_pending = false;
        interrupt_vector = 1;
        for (Dma d : dma) {
            d.reset();
        }
    }

    /**
     * The ASIC follows the CPC palette: whenever the GA writes an ink, the
     * matching RGB colour is dropped so the standard palette takes over again.
     */
    void gaInkWritten(int ink) {
        if (ink >= 0 && ink < 32) {
            colSet[ink] = false;
        }
    }

    /** The magic sequence (16 bytes) that unlocks the ASIC. */
    private static final int[] LOCK_SEQ = {
            0x00, 0x00, 0xFF, 0x77, 0xB3, 0x51, 0xA8, 0xD4,
            0x62, 0x39, 0x9C, 0x46, 0x2B, 0x15, 0x8A, 0xCD
    };

    /** Feeds the unlock state machine with one written byte. */
    void pokeLockSequence(int v) {
        // A nonzero byte starts a match. Each later byte advances the position whether or not it
        // matches, but a mismatch then restarts at 1, or at 2 for a zero byte. The byte written
        // after position 16 is reached clears locked and restarts the matcher.
        int seqlen = LOCK_SEQ.length;
        if (lockSeqPos == 0) {
            if (v > 0) lockSeqPos = 1;
        } else if (lockSeqPos < seqlen) {
            if (v == LOCK_SEQ[lockSeqPos]) {
                lockSeqPos++;
            } else {
                lockSeqPos++;
                if (lockSeqPos == seqlen) locked = true;
                lockSeqPos = (v == 0) ? 2 : 1;
            }
        } else if (lockSeqPos == seqlen) {
            locked = false;
            lockSeqPos = (v == 0) ? 0 : 1;
        }
    }

    /** Maps the 2-bit magnification field to its 1/2/4 sprite scale (3 -> 4). */
    private static int decodeMagnification(int mag) {
        // Example: field 2 gives 2 and field 3 gives 4. Field 0 gives 0, which hides the sprite.
        mag &= 0x3;
        return (mag == 3) ? 4 : mag;
    }

    /** The DMA control word stored in the register page (DCSR, 0x6C0F). */
    int readDcsr() { return regPage(0x6C0F); }

    /** Rebuilds the DCSR word (status bits) from {@link #dma} state. */
    int computeDcsr() {
        // Starts from the stored byte so bits 3 and 7, which no channel owns, keep their value.
        // Bits 0-2 are the enable flags of channels 0-2, and bits 6, 5 and 4 are their interrupt
        // flags. Example: only channel 1 enabled with an interrupt pending gives 0x22 plus any
        // untouched bits.
        int w = readDcsr();
        for (int i = 0; i < NB_DMA_CHANNELS; i++) {
            if (dma[i].enabled) w |= (1 << i); else w &= ~(1 << i);
            if (dma[i].intPending) w |= (0x40 >> i); else w &= ~(0x40 >> i);
        }
        return w & 0xFF;
    }

    /**
     * Mirrors a DCSR update to every address of the 0x6C00-0x6C0F block.
     */
    void updateDcsr(int v) {
        // Every byte of 0x6C00-0x6C0F is overwritten, including the source address and prescaler
        // bytes stored there.
        for (int i = 0x6C00; i <= 0x6C0F; i++) {
            setRegPage(i, v & 0xFF);
        }
    }

    /**
     * One DMA step for every enabled channel: a command word is read from RAM
     * (PSG-register writes go straight to the sound chip), with the prescaler
     * pausing between commands and LOOP/INT/STOP commands handled here.
     */
    void dmaCycle() {
        int dcsr = readDcsr();
        boolean changed = false;
        for (int i = 0; i < NB_DMA_CHANNELS; i++) {
            Dma ch = dma[i];
            if (!ch.enabled) continue;
            boolean execute = true;

            // A channel in pause executes nothing until pauseTicks drains. Example: pauseTicks 2
            // and prescaler 1 skip three calls and execute on the fourth, when pauseTicks reaches
            // 0.
            if (ch.pauseTicks > 0) {
                if (ch.tickCycles < ch.prescaler) {
                    ch.tickCycles = (ch.tickCycles + 1) & 0xFF;
                    execute = false;
                } else {
                    ch.tickCycles = 0;
                    if (--ch.pauseTicks > 0) execute = false;
                }
            }
            if (!execute) continue;

            // Fetch the command word through the current memory configuration
            int bank = (ch.sourceAddress & 0xC000) >> 14;
            // Example: source 0x8002 gives bank 2 and offset 0x0002, which is resolved through the
            // bank table of the current GA RAM configuration.
            int addr = (ch.sourceAddress & 0x3FFF);
            int base = cpc.membankConfig[cpc.gaRAMconfig & 7][bank];
            int w = (cpc.mem[base + addr] & 0xFF) | ((cpc.mem[base + addr + 1] & 0xFF) << 8);

            // Bits 0-11 are the argument and bits 12-14 select the command. Bit 15 is ignored.
            int value = w % 4096;                              // 4095 max
            int cmd = (w & 0x7000) >> 12;

            // Example: word 0x0807 writes 7 to sound-chip register 8.
            if (cmd == 0) {
                // PSG register change
                cpc.psg.setRegister((w & 0xF00) >> 8, w & 0xFF);
            } else {
                // Command bits combine, so one word can set a pause, a loop and the control
                // actions together, applied in that order.
                if ((cmd & 1) != 0) {
                    // PAUSE & PRESCALE
                    ch.pauseTicks = value;
                    ch.tickCycles = 0;
                }
                if ((cmd & 2) != 0) {
                    // LOOP
                    ch.loops = value;
                    // The loop address is the address of the LOOP word itself. The increment below
                    // then makes a jump back resume at the word after it.
                    ch.loopAddress = ch.sourceAddress;
                }
                if ((cmd & 4) != 0) {
                    // bit 0 loop, bit 4 interrupt, bit 5 stop dma
                    if ((w & 0x0001) != 0 && ch.loops > 0) {
                        // Jumps back only while loops remain. Once the count reaches 0 the word
                        // falls through to the next command.
                        --ch.loops;
                        ch.sourceAddress = ch.loopAddress;      // Use loop address
                    }
                    if ((w & 0x0010) != 0) {
                        ch.intPending = true;
                        // Raises the Z80 request directly. getInterruptVector later decides which
                        // channel is reported.
                        cpc.z80.int_pending = 1;
                    }
                    if ((w & 0x0020) != 0) {
                        ch.enabled = false;
                        dcsr &= ~(1 << i);
                        changed = true;
                    }
                }
            }
            // This runs for every executed command, including a jump back and a stop, so a
            // re-enabled channel continues after the STOP word.
            ch.sourceAddress += 2;
            // Any channel that executes forces a DCSR rewrite, even when its bits did not change.
            if (ch.enabled) {
                dcsr |= (1 << i);
                changed = true;
            } else {
                dcsr &= ~(1 << i);
                changed = true;
            }
            if (ch.intPending) {
                dcsr |= (0x40 >> i);
                changed = true;
            }
        }
        if (changed) updateDcsr(dcsr);
    }

    /**
     * Interrupt acknowledge : returns the vector of the highest priority
     * pending request and releases it, re-raising the IRQ when another
     * request is still pending.
     */
    int getInterruptVector() {
        // 0xFF is returned while locked. Otherwise -1 marks that no request has been chosen yet.
        int vector = 0xFF;
        if (!locked) {
            vector = -1;
            boolean overflow = false;
            // Raster Interrupt (Highest priority)
            if (raster_int_pending) {
                // Example: vector register 0x50 gives 0x56 for the raster interrupt.
                vector = (interrupt_vector & 0xF8) | 6;
                // With bit 0 of the vector register set, the request stays pending and is reported
                // again on the next acknowledge.
                if ((interrupt_vector & 1) == 0) raster_int_pending = false;
            }
            // DMA Channel Interrupts
            int n = 0;
            // Channels are scanned from 2 down to 0 with low bits 0, 2 and 4. Example: vector
            // register 0x50 and only channel 0 pending gives 0x54.
            for (int i = NB_DMA_CHANNELS - 1; i >= 0; i--, n += 2) {
                if (dma[i].intPending) {
                    // Only the first request found is released. Any other one sets overflow, so
                    // the Z80 is interrupted again.
                    if (vector >= 0) {
                        overflow = true;    // another interrupt still pending
                    } else {
                        vector = (interrupt_vector & 0xF8) | n;
                        if ((interrupt_vector & 1) == 0) dma[i].intPending = false;
                    }
                }
            }
            // An acknowledge with nothing pending still returns the raster vector.
            if (vector < 0) vector = (interrupt_vector & 0xF8) | 6;   // default: raster vector
            if (overflow) cpc.z80.int_pending = 1;                    // Set IRQ again
            // Refreshes the DCSR interrupt bits after any request was released.
            updateDcsr(computeDcsr());
        }
        return vector & 0xFF;
    }

    /** Recomputes the palette entries from the per-ink RGB components and scrIntensity. */
    private void setPalette() {
        for (int ink = 0; ink < 32; ink++) {
            if (colSet[ink]) {
                // Components are in sixteenths, so scrIntensity 10 maps 15/16 to 239. Larger
                // intensities are clamped at 255.
                int r = Math.min(255, (int) (colR[ink] * (cpc.scrIntensity / 10.0) * 255));
                int g = Math.min(255, (int) (colG[ink] * (cpc.scrIntensity / 10.0) * 255));
                int b = Math.min(255, (int) (colB[ink] * (cpc.scrIntensity / 10.0) * 255));
                cpc.gaPalette[ink] = Cpc.rgb(r, g, b);
            }
        }
    }

    /**
     * Handles a write to the ASIC register page (0x4000-0x7FFF). Returns
     * {@code true} when the caller must still store the byte in the shared page.
     */
    boolean registerPageWrite(int addr, int v) {
        // Addresses outside the page are not handled here and are stored by the caller.
        if (addr < 0x4000 || addr > 0x7FFF) return true;

        if (addr < 0x5000) {
            // 4000-4FFF : sprite graphic data (bits 8-11 = sprite number,
            // bits 4-7 = line, bits 0-3 = column)
            int sprite = (addr & 0x0F00) >> 8;
            int line = (addr & 0x00F0) >> 4;
            int off = addr & 0x000F;
            int bitmap = v & 0x0F;    // 4-bit pixel
            setRegPage(addr, bitmap);
            if (bitmap > 0) bitmap += 16;             // sprite inks start at palette entry 16
            sprites[sprite][off][line] = bitmap;    // indexed by column, then line
            return false;
        } else if (addr >= 0x6000 && addr < 0x6080) {
            // 6000-607F : sprite X and Y positions + magnification
            int sprite = (addr - 0x6000) >> 3;
            int prop = addr & 0x07;
            switch (prop) {
                case 0: {
                    // X low byte
                    int posx = (spritesX[sprite] & 0xFF00) | v;
                    // X is 10 bits. Values above 767 are treated as negative: 1023 becomes 0xFFFF
                    // and, after the short cast, -1.
                    posx &= 1023;
                    if (posx > 767) posx |= 0xFC00; // negative value 10 bits extend to 16
                    spritesX[sprite] = (short) posx;
                    // Returns true so the caller also stores the raw low byte at addr.
                    setRegPage(addr + 4, v);
                    return true;
                }
                case 1: {
                    // X high byte
                    int posx = (spritesX[sprite] & 0x00FF) | (v << 8);
                    posx &= 1023;
                    if (posx > 767) posx |= 0xFC00;
                    spritesX[sprite] = (short) posx;
                    // The high byte stored is taken from the sign-extended value, not from v.
                    setRegPage(addr, posx >> 8 & 255);
                    setRegPage(addr + 4, posx >> 8 & 255);
                    return false;
                }
                case 2: {
                    // Y low byte
                    int posy = (spritesY[sprite] & 0xFF00) | v;
                    posy &= 511;
                    // Y is 9 bits. Values above 255 are negative, so 0x1FF becomes -1.
                    if (posy > 255) posy |= 0xFE00;         // negative value 9 bits extend to 16
                    spritesY[sprite] = (short) posy;
                    setRegPage(addr + 4, v);
                    return true;
                }
                case 3: {
                    // Y high byte
                    int posy = (spritesY[sprite] & 0x00FF) | (v << 8);
                    posy &= 511;
                    if (posy > 255) posy |= 0xFE00;
                    spritesY[sprite] = (short) posy;
                    setRegPage(addr, posy >> 8 & 255);
                    setRegPage(addr + 4, posy >> 8 & 255);
                    return false;
                }
                case 4: {
                    // Magnification
                    spritesMagX[sprite] = decodeMagnification(v >> 2);
                    spritesMagY[sprite] = decodeMagnification(v);
                    return false;
                }
            }
            return false;
        } else if (addr >= 0x6400 && addr < 0x6440) {
            // 6400-643F : RGB palette entries
            int entry = (addr & 0x3F) >> 1;
            if (addr % 2 == 1) {
                // Odd bytes carry green in the low nibble. Even bytes carry red in the high nibble
                // and blue in the low nibble.
                colG[entry] = (v & 0x0F) / 16.0;
                setRegPage(addr, v & 0x0F);   // masked
            } else {
                colR[entry] = ((v & 0xF0) >> 4) / 16.0;
                colB[entry] = (v & 0x0F) / 16.0;
                setRegPage(addr, v);
            }
            // Any write makes the ink follow the RGB components until gaInkWritten clears it. The
            // whole palette is then recomputed.
            colSet[entry] = true;
            setPalette();
            return false;
        } else if (addr >= 0x6800 && addr < 0x6806) {
            // 6800-6805 : interrupt line, screen split, screen offset, interrupt vector
            Crtc c = cpc.crtc;
            switch (addr) {
                case 0x6800:
                    c.interrupt_sl = v;               // raster interrupt line
                    break;
                case 0x6801:
                    c.split_sl = v;
                    break;
                case 0x6802:
                    // 0x6802 sets the high byte and 0x6803 replaces the low byte while keeping
                    // bits 8-13.
                    c.split_addr &= 0x00FF;
                    c.split_addr |= v << 8;
                    break;
                case 0x6803:
                    c.split_addr &= 0x3F00;
                    c.split_addr |= v;
                    break;
                case 0x6804:
                    hscroll = v & 0x0F;
                    vscroll = (v >> 4) & 0x07;
                    extend_border = (v >> 7) != 0;                // Border extension
                    // The scroll values have just changed, and the CRTC skew depends on them.
                    c.updateSkew();
                    break;
                case 0x6805:
                    // Bits 1-2 are cleared because getInterruptVector puts the source number
                    // there.
                    interrupt_vector = v & 0xF9;
                    break;
            }
            return true;
        } else if (addr >= 0x6808 && addr < 0x6810) {
            // 6808-680F : plain storage
            return true;
        } else if (addr >= 0x6C00 && addr < 0x6C0B) {
            // 6C00-6C0A : DMA source address and prescaler
            Dma ch = dma[(addr & 0xC) >> 2];
            // Bits 2-3 select the channel and bits 0-1 select the byte. Example: 0x6C05 is the
            // high source byte of channel 1. Byte 3 of each group only reaches storage.
            switch (addr & 3) {
                case 0:
                    ch.sourceAddress &= 0xFF00;
                    ch.sourceAddress |= v & 0xFE;
                    break;
                case 1:
                    ch.sourceAddress &= 0x00FF;
                    ch.sourceAddress |= v << 8;
                    break;
                case 2:
                    ch.prescaler = v;
                    break;
            }
            return true;
        } else if (addr == 0x6C0F) {
            // 6C0F : DCSR - DMA control bits (DMA enable / disable & DMA interrupt acknowledge)
            int dcsr = regPage(0x6C0F);
            // A clear enable bit fully resets the channel. A set bit in position 6-i acknowledges
            // and clears that channel's interrupt.
            for (int i = 0; i < NB_DMA_CHANNELS; i++) {
                dma[i].enabled = ((v & (1 << i)) != 0);
                if (dma[i].enabled) {
                    dcsr |= (1 << i);
                } else {
                    dcsr &= ~(1 << i);
                    dma[i].reset();
                }
                if ((v & (0x40 >> i)) != 0) {
                    dma[i].intPending = false;
                    dcsr &= ~(0x40 >> i);
                }
            }
            updateDcsr(dcsr);
            // updateDcsr has already stored the byte, so the caller must not.
            return false;
        }
        // Any other address is stored by the caller
        return true;
    }

    /**
     * Draws the sprites overlapping one screen line, in priority order (sprite
     * 15 first, sprite 0 on top), writing palette colours directly into buf.
     */
    void spriteSpan(int[] buf, int base, int x0, int x1, int y, int originX, int cols, int rows) {
        // The checks keep buf[base + x] in range for every x below 768.
        if (y < 0 || y >= rows || base < 0 || base + 768 > buf.length) return;
        // Visible horizontal range : the screen area, narrowed on the left
        // when the border extension is on.
        int sl = Math.max(Math.max(x0, originX + (extend_border ? 16 : 0)), 0);
        // The span is clipped to [x0, x1), the display columns and the 768-pixel buffer. With
        // border extension, the first 16 pixels are left out.
        int sr = Math.min(Math.min(x1, originX + cols * 16), 768);
        if (sl >= sr) return;
        int[] pal = cpc.gaPalette;
        // Sprites are drawn from 15 down to 0, so a lower-numbered sprite overwrites a higher one
        // where they overlap.
        for (int s = 15; s >= 0; s--) {
            int mx = spritesMagX[s], my = spritesMagY[s];
            if (mx == 0 || my == 0) continue;      // unused sprite
            int sy = spritesY[s];
            if (y < sy || y >= sy + 16 * my) continue;
            int sx = originX + spritesX[s];        // X may be negative
            int from = Math.max(sl, sx);
            int to = Math.min(sr, sx + 16 * mx);
            if (from >= to) continue;              // sprite off the current line
            int[][] data = sprites[s];
            // Integer division replicates pixels. Example: magnification 2 at X 100 shows column 2
            // at x = 105.
            int src = (y - sy) / my;
            for (int x = from; x < to; x++) {
                int idx = data[(x - sx) / mx][src];
                // Pixel 0 is transparent, so whatever is already in buf shows through.
                if (idx == 0) continue;
                buf[base + x] = pal[idx];
            }
        }
    }
}
