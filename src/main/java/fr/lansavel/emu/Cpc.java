/*
 * La machine Amstrad CPC / CPC+ : mémoire, ROM, gate array, PPI, liaison avec le Z80,
 * le CRTC, le PSG, le FDC et l'ASIC. (Squelette en cours d'écriture.)
 */
package fr.lansavel.emu;

import java.io.IOException;

/** Amstrad CPC 464/664/6128 et 6128+ (GX4000). */
public final class Cpc {

    public enum Model { CPC464, CPC664, CPC6128, CPC6128PLUS }

    public final Model model;
    public final int ramSize;
    public final boolean plus;
    final Z80 z80;
    final Crtc crtc;
    final Psg psg;
    final Fdc fdc;
    final byte[] mem;
    final int REGPAGE;
    final int[][] membankConfig = new int[8][4];
    int gaRAMconfig, gaROMconfig, gaUpperROM;
    int scrIntensity = 10;
    final int[] gaPalette = new int[32];
    boolean watchpointReached;
    int bTapeLevel;

    public Cpc(Model model, int ramKb) {
        this.model = model;
        this.ramSize = ramKb;
        this.plus = model == Model.CPC6128PLUS;
        REGPAGE = ramKb * 1024;
        mem = new byte[REGPAGE + 0x4000];
        z80 = new Z80(this);
        crtc = new Crtc(this);
        psg = new Psg(this);
        fdc = new Fdc();
    }

    static int rgb(int r, int g, int b) { return 0xFF000000 | r << 16 | g << 8 | b; }

    void loadCartridge(byte[] b) throws IOException { }
    void loadSystemRom(byte[] b) { }
    void loadExpansionRom(int slot, byte[] b) { }
    void reset() { }
    void key(int row, int col, boolean down) { }
    int peek(int a) { return read(a & 0xFFFF); }
    void poke(int a, int v) { write(a & 0xFFFF, v); }
    int[] screen() { return new int[768 * 270]; }
    void frameDone() { }

    // ---- accès du Z80 ----
    int read(int addr) { return mem[addr] & 0xFF; }
    void write(int addr, int value) { mem[addr] = (byte) value; }
    int in(int port) { return 0xFF; }
    void out(int port, int value) { }
    void tick(int tStates) { }
    int intAck() { z80.int_pending = 0; return 0xFF; }
}
