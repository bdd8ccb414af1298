/*
 * La machine Amstrad CPC 464/664/6128 et 6128+ (GX4000) : mémoire et commutation des ROM/RAM,
 * gate array (encres, mode, interruptions toutes les 52 lignes), PPI 8255 et clavier, liaison avec
 * le PSG, le CRTC, le FDC et, sur le Plus, l'ASIC (déverrouillage, RMR2, page de registres,
 * interruption raster, acquittement). Le Z80 n'atteint la machine que par read/write/in/out/tick/
 * intAck.
 */
package fr.lansavel.emu;

import java.io.IOException;
import java.util.Arrays;

/** Amstrad CPC 464/664/6128 et 6128+ (GX4000). */
public final class Cpc {

    public enum Model { CPC464, CPC664, CPC6128, CPC6128PLUS }

    public final Model model;
    public final int ramSize;                   // Ko
    public final boolean plus;
    final Z80 z80;
    final Crtc crtc;
    final Psg psg;
    final Fdc fdc = new Fdc();
    final Asic asic;
    /** RAM de base (64 Ko), puis les banques d'extension, puis la page de registres de l'ASIC. */
    final byte[] mem;
    final int REGPAGE;
    /** Pour chaque configuration RAM 0-7, position dans mem des 4 fenêtres de 16 Ko. */
    final int[][] membankConfig = new int[8][4];
    int gaRAMconfig, gaROMconfig, gaUpperROM;
    int scrIntensity = 10;
    /** 0-15 encres, 16 bord, 17-31 encres des sprites (Plus), en ARGB opaque. */
    final int[] gaPalette = new int[32];
    boolean watchpointReached;
    int bTapeLevel;

    // ---- ROM ----
    private static final byte[] NO_ROM = new byte[0x4000];
    static { Arrays.fill(NO_ROM, (byte) 0xFF); }
    private byte[] lowerRom = NO_ROM;
    private final byte[][] upperRoms = new byte[256][];
    private final byte[][] cart = new byte[32][];
    private int rmr2;                           // Plus : page et position de la ROM basse
    private boolean regPage;                    // Plus : page de registres en &4000-&7FFF
    private int upperPage;                      // Plus : page de cartouche vue en &C000

    // ---- lecture/écriture par fenêtre de 16 Ko ----
    private final byte[][] rdBuf = new byte[4][];
    private final int[] rdOff = new int[4];
    private final int[] wrOff = new int[4];
    private int mappedRom;                      // gaROMconfig pris en compte par map()

    // ---- gate array ----
    private int pen;
    private int gaCount;                        // compteur de lignes (interruption à 52)
    private int vsDelay;                        // lignes avant la resynchronisation après la VSYNC
    private boolean gaInt;

    // ---- PPI et clavier ----
    private int ppiA, ppiC, ppiCtl;
    private final int[] keys = new int[16];
    private int tAcc;

    public Cpc(Model model, int ramKb) {
        this.model = model;
        this.plus = model == Model.CPC6128PLUS;
        this.ramSize = Math.max(64, ramKb);
        REGPAGE = ramSize * 1024;
        mem = new byte[REGPAGE + 0x4000];
        z80 = new Z80(this);
        crtc = new Crtc(this);
        psg = new Psg(this);
        asic = new Asic(this);
        Arrays.fill(gaPalette, rgb(0, 0, 0));
        reset();
    }

    /** Couleur opaque. */
    static int rgb(int r, int g, int b) { return 0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF; }

    private static boolean tag(byte[] b, int off, String s) {
        for (int i = 0; i < 4; i++) if (off + i >= b.length || b[off + i] != s.charAt(i)) return false;
        return true;
    }

    private static int le32(byte[] b, int off) {
        return b[off] & 0xFF | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    private static byte[] page(byte[] b, int off, int len) {
        byte[] p = NO_ROM.clone();
        System.arraycopy(b, off, p, 0, Math.min(Math.min(len, 0x4000), b.length - off));
        return p;
    }

    /** Cartouche .cpr : RIFF, taille, "AMS!", puis des blocs "cbNN" (page NN, 16 Ko). */
    void loadCartridge(byte[] b) throws IOException {
        if (b == null || !tag(b, 0, "RIFF") || !tag(b, 8, "AMS!"))
            throw new IOException("ce n'est pas une cartouche .cpr (en-tête RIFF/AMS! absent)");
        Arrays.fill(cart, null);
        int off = 12, n = 0;
        while (off + 8 <= b.length) {
            int size = le32(b, off + 4);
            if (size < 0 || off + 8 + size > b.length)
                throw new IOException("bloc " + new String(b, off, 4, java.nio.charset.StandardCharsets.ISO_8859_1) + " tronqué");
            if (b[off] == 'c' && b[off + 1] == 'b' && Character.isDigit(b[off + 2]) && Character.isDigit(b[off + 3])) {
                int p = (b[off + 2] - '0') * 10 + b[off + 3] - '0';
                if (p > 31) throw new IOException("page de cartouche " + p + " hors limites (0 à 31)");
                cart[p] = page(b, off + 8, size);
                n++;
            }
            off += 8 + size + (size & 1);     // blocs RIFF alignés sur 2 octets ; blocs inconnus sautés
        }
        if (n == 0) throw new IOException("cartouche .cpr sans page (aucun bloc cbNN)");
        map();
    }

    /** 32 Ko : le système (ROM basse), puis le BASIC (ROM haute 0). */
    void loadSystemRom(byte[] b) {
        lowerRom = page(b, 0, b.length);
        if (b.length > 0x4000) upperRoms[0] = page(b, 0x4000, b.length - 0x4000);
        map();
    }

    void loadExpansionRom(int slot, byte[] b) {
        upperRoms[slot & 0xFF] = page(b, 0, b.length);
        map();
    }

    /** Remise à zéro : ROM, cartouche et disquette restent. */
    void reset() {
        z80.reset();
        gaROMconfig = gaRAMconfig = gaUpperROM = pen = gaCount = vsDelay = rmr2 = 0;
        gaInt = regPage = false;
        upperPage = 1;                             // Plus : ROM haute 0 = page 1 de la cartouche
        ppiA = ppiC = 0;
        ppiCtl = 0x82;
        crtc.reset();
        psg.reset();
        asic.reset();
        fdc.reset();
        Arrays.fill(keys, 0xFF);
        banks();
        map();
    }

    /** Touche de la matrice (ligne 9 : manette 1), active à 0. */
    void key(int row, int col, boolean pressed) {
        int m = 1 << (col & 7);
        if (pressed) keys[row & 15] &= ~m; else keys[row & 15] |= m;
    }

    int peek(int a) { return read(a & 0xFFFF); }

    void poke(int a, int v) { write(a & 0xFFFF, v & 0xFF); }

    int[] screen() { return crtc.screen; }

    void frameDone() { }

    // ---- banques ----

    /** Tables des configurations RAM 0-7, bloc d'extension de 64 Ko choisi par les bits 3-5. */
    private void banks() {
        int[][] cfg = {{0, 1, 2, 3}, {0, 1, 2, 7}, {4, 5, 6, 7}, {0, 3, 2, 7}, {0, 4, 2, 3}, {0, 5, 2, 3}, {0, 6, 2, 3}, {0, 7, 2, 3}};
        int blocks = ramSize / 64 - 1;
        int blk = blocks > 0 ? (gaRAMconfig >> 3 & 7) % blocks : 0;
        for (int c = 0; c < 8; c++)
            for (int w = 0; w < 4; w++) {
                int b = blocks > 0 ? cfg[c][w] : w;
                membankConfig[c][w] = b < 4 ? b * 0x4000 : 0x10000 + blk * 0x10000 + (b - 4) * 0x4000;
            }
    }

    private byte[] cartPage(int p) { return cart[p & 31] != null ? cart[p & 31] : NO_ROM; }

    /** Recalcule ce que voit le Z80 dans chaque fenêtre de 16 Ko. */
    private void map() {
        for (int w = 0; w < 4; w++) {
            wrOff[w] = membankConfig[gaRAMconfig & 7][w];
            rdBuf[w] = mem;
            rdOff[w] = wrOff[w];
        }
        if (plus) gaUpperROM = upperPage;
        mappedRom = gaROMconfig;
        if ((gaROMconfig & 4) == 0) {
            int w = plus ? (rmr2 >> 3 & 3) % 3 : 0;
            rdBuf[w] = plus ? cartPage(rmr2 & 7) : lowerRom;
            rdOff[w] = 0;
        }
        if ((gaROMconfig & 8) == 0) {
            rdBuf[3] = plus ? cartPage(gaUpperROM) : upperRoms[gaUpperROM] != null ? upperRoms[gaUpperROM]
                    : upperRoms[0] != null ? upperRoms[0] : NO_ROM;
            rdOff[3] = 0;
        }
        if (regPage) { rdBuf[1] = mem; rdOff[1] = REGPAGE; }
    }

    // ---- accès du Z80 ----

    int read(int addr) {
        if (gaROMconfig != mappedRom) map();    // gaROMconfig changé de l'extérieur
        int w = addr >> 14 & 3;
        return rdBuf[w][rdOff[w] + (addr & 0x3FFF)] & 0xFF;
    }

    void write(int addr, int value) {
        int w = addr >> 14 & 3;
        if (w == 1 && regPage) {
            if (asic.registerPageWrite(addr & 0xFFFF, value & 0xFF)) mem[REGPAGE + (addr & 0x3FFF)] = (byte) value;
        } else {
            mem[wrOff[w] + (addr & 0x3FFF)] = (byte) value;
        }
    }

    int in(int port) {
        int v = 0xFF;
        if ((port & 0x4000) == 0) v &= crtc.read(port >> 8 & 3);
        if ((port & 0x0800) == 0) v &= ppiRead(port >> 8 & 3);
        if ((port & 0x0480) == 0) v &= fdc.read(port);
        return v;
    }

    void out(int port, int value) {
        int v = value & 0xFF;
        if ((port & 0xC000) == 0x4000) gateArray(v);
        if ((port & 0x4000) == 0) {
            int f = port >> 8 & 3;
            if (f == 0 && plus) asic.pokeLockSequence(v);
            crtc.write(f, v);
        }
        if ((port & 0x2000) == 0) {                 // sélection de la ROM haute
            if (plus) upperPage = (v & 0x80) != 0 ? v & 0x1F : v == 7 ? 3 : 1;
            else gaUpperROM = v;
            map();
        }
        if ((port & 0x0800) == 0) ppiWrite(port >> 8 & 3, v);
        if ((port & 0x0480) == 0) fdc.write(port, v);
    }

    /** Fait avancer la machine : vidéo à 1 caractère par µs, son, FDC. */
    void tick(int tStates) {
        tAcc += tStates;
        while (tAcc >= 4) {
            tAcc -= 4;
            crtc.cycle();
        }
        psg.cycles(tStates);
    }

    /** Acquittement : libère la demande et rend l'octet du bus (vecteur IM 2 sur le Plus). */
    int intAck() {
        z80.int_pending = 0;
        if (plus && (asic.raster_int_pending || dmaInt())) {
            int v = asic.getInterruptVector();
            asic.raster_int_pending = false;
            if (gaInt) z80.int_pending = 1;
            return v;
        }
        gaInt = false;
        gaCount &= 0x1F;
        return 0xFF;
    }

    private boolean dmaInt() {
        for (Asic.Dma d : asic.dma) if (d.intPending) return true;
        return false;
    }

    // ---- gate array ----

    /** Les 32 couleurs matérielles : niveaux R, G, B (0, 1 = moitié, 2 = plein). */
    private static final String COLOURS = "111111021221001201011211201221220222200202210212001021020022000002010012101121120122100102110112";

    private void gateArray(int v) {
        switch (v >> 6) {
            case 0 -> pen = (v & 0x10) != 0 ? 16 : v & 15;
            case 1 -> {
                int c = (v & 31) * 3;
                gaPalette[pen] = rgb(level(c), level(c + 1), level(c + 2));
                asic.gaInkWritten(pen);
            }
            case 2 -> {
                if (plus && !asic.locked && (v & 0x20) != 0) {      // RMR2
                    rmr2 = v & 0x1F;
                    regPage = (v & 0x18) == 0x18;
                } else {
                    gaROMconfig = v & 0x1F;
                    if ((v & 0x10) != 0) {
                        gaCount = 0;
                        gaInt = false;
                        if (!plus || !asic.raster_int_pending && !dmaInt()) z80.int_pending = 0;
                    }
                }
                map();
            }
            default -> {
                if (ramSize > 64) { gaRAMconfig = v & 0x3F; banks(); map(); }
            }
        }
    }

    private int level(int i) {
        int l = (COLOURS.charAt(i) - '0') * 0x80;
        return Math.min(255, l * scrIntensity / 10);
    }

    /** Début de HSYNC : compteur de 52 lignes, interruption raster et DMA du Plus. */
    void hsync(int line) {
        boolean raster = plus && crtc.interrupt_sl != 0;
        if (++gaCount >= 52) { gaCount = 0; gaIrq(!raster); }
        if (vsDelay > 0 && --vsDelay == 0) {
            if (gaCount >= 32) gaIrq(!raster);
            gaCount = 0;
        }
        if (raster && line == crtc.interrupt_sl) { asic.raster_int_pending = true; z80.int_pending = 1; }
        if (plus) asic.dmaCycle();
    }

    private void gaIrq(boolean on) {
        if (on) { gaInt = true; z80.int_pending = 1; }
    }

    /** Début de VSYNC : le compteur se resynchronise 2 lignes plus tard. */
    void vsync() { vsDelay = 2; }

    /** Mode graphique (0-3) pris par le gate array. */
    int mode() { return gaROMconfig & 3; }

    // ---- PPI 8255 ----

    private int ppiRead(int r) {
        return switch (r) {
            case 0 -> (ppiCtl & 0x10) == 0 ? ppiA : psgRead();
            case 1 -> 0x7E | (crtc.vsyncOn() ? 1 : 0);       // Amstrad, 50 Hz, VSYNC en bit 0
            case 2 -> ppiC;
            default -> 0xFF;
        };
    }

    private int psgRead() {
        if ((ppiC >> 6) != 1) return 0xFF;
        return psg.regSelect == 14 ? keys[ppiC & 15] : psg.reg[psg.regSelect & 15];
    }

    private void ppiWrite(int r, int v) {
        switch (r) {
            case 0 -> ppiA = v;
            case 2 -> ppiC = v;
            case 3 -> {
                if ((v & 0x80) != 0) { ppiCtl = v; ppiA = ppiC = 0; }
                else if ((v & 1) != 0) ppiC |= 1 << (v >> 1 & 7);
                else ppiC &= ~(1 << (v >> 1 & 7));
            }
            default -> { return; }
        }
        psg.control = ppiC >> 6;
        if (psg.control == 2) psg.setRegister(psg.regSelect, ppiA);
        else if (psg.control == 3 && ppiA < 16) psg.regSelect = ppiA;
    }
}
