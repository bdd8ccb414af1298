/*
 * Le CRTC 6845 tel que le CPC l'utilise (R0-R9, R12-R13), cadencé à un caractère par µs, et le
 * moniteur qui en reçoit l'image : synchros ligne et trame, adresse vidéo, rendu des modes 0-3 en
 * 768 x 270 points (16 points par µs), défilement fin, rupture et sprites du Plus. Une trame est
 * signalée à chaque VSYNC, ou au plus tard après 340 lignes : le moniteur décroche de lui-même.
 */
package fr.lansavel.emu;

import java.util.Arrays;

final class Crtc {

    private final Cpc cpc;

    /** Image visible : 270 lignes de 768 points, ARGB opaque. */
    final int[] screen = new int[768 * 270];

    int vduFrameCompleted;
    int interrupt_sl, split_sl, split_addr;     // Plus : ligne d'interruption, ligne et adresse de rupture

    private static final int[] MASK = {255, 255, 255, 255, 127, 31, 127, 127, 255, 31, 127, 31, 63, 255, 63, 255, 63, 255};
    private final int[] reg = new int[18];
    private int sel;

    // ---- compteurs du 6845 ----
    private int hcc, vlc, vcc, maRow, sline;
    private boolean adjust;
    private int adjLeft, hsCount, vsCount;

    // ---- moniteur ----
    private int mx, my;                         // µs depuis la synchro ligne, lignes depuis la synchro trame
    private int mode;
    private int hs, vs;                         // défilement fin du Plus
    private boolean ext;
    private int sprRow = -1, sprY, sprX;        // ligne affichée à compléter par les sprites

    /** Stylo de chaque point (8 par octet) pour chaque mode : [mode << 11 | octet << 3 | point]. */
    private static final byte[] PENS = new byte[4 * 256 * 8];

    static {
        for (int v = 0; v < 256; v++) {
            for (int i = 0; i < 8; i++) {
                int p1 = i >> 1, p0 = i >> 2;
                PENS[2 << 11 | v << 3 | i] = (byte) (v >> 7 - i & 1);
                PENS[1 << 11 | v << 3 | i] = (byte) (v >> 7 - p1 & 1 | (v >> 3 - p1 & 1) << 1);
                PENS[v << 3 | i] = (byte) (v >> 7 - p0 & 1 | (v >> 3 - p0 & 1) << 1 | (v >> 5 - p0 & 1) << 2 | (v >> 1 - p0 & 1) << 3);
                PENS[3 << 11 | v << 3 | i] = (byte) (v >> 7 - p0 & 1 | (v >> 3 - p0 & 1) << 1);
            }
        }
    }

    Crtc(Cpc cpc) {
        this.cpc = cpc;
        Arrays.fill(screen, Cpc.rgb(0, 0, 0));
    }

    /** Registres de l'écran standard 50 Hz (312 lignes, 40 x 25 caractères). */
    void reset() {
        int[] std = {63, 40, 46, 0x8E, 38, 0, 25, 30, 0, 7, 0, 0, 0x30, 0};
        System.arraycopy(std, 0, reg, 0, std.length);
        sel = hcc = vlc = vcc = sline = adjLeft = hsCount = vsCount = 0;
        adjust = false;
        maRow = 0x3000;
        interrupt_sl = split_sl = split_addr = 0;
        updateSkew();
    }

    /** Le défilement fin (Plus, &6804) a changé. */
    void updateSkew() {
        hs = cpc.asic.hscroll;
        vs = cpc.asic.vscroll;
        ext = cpc.asic.extend_border;
    }

    /** f : 0 sélection (&BCxx), 1 écriture (&BDxx). */
    void write(int f, int v) {
        if (f == 0) sel = v & 31;
        else if (f == 1 && sel < 16) reg[sel] = v & MASK[sel];
    }

    /** f : 3 lecture (&BFxx) ; seuls R14-R17 se relisent. */
    int read(int f) {
        if (f != 3) return 0xFF;
        return sel >= 14 && sel < 18 ? reg[sel] : 0;
    }

    boolean vsyncOn() { return vsCount > 0; }

    /** Une µs : un caractère affiché, puis les compteurs avancent. */
    void cycle() {
        render();
        mx++;
        if (hsCount > 0) hsCount--;
        if (hcc == reg[0]) {
            hcc = 0;
            endLine();
        } else {
            hcc = hcc + 1 & 255;
        }
        if (hcc == reg[2] && hsCount == 0) {
            hsCount = (reg[3] & 15) == 0 ? 16 : reg[3] & 15;
            if (mx >= 56) newLine();
            mode = cpc.mode();
            cpc.hsync(sline);
        } else if (mx >= 72) {
            newLine();
        }
    }

    private void endLine() {
        sline++;
        if (vsCount > 0) vsCount--;
        if (adjust) {
            vlc = vlc + 1 & 31;
            if (--adjLeft <= 0) newFrame();
        } else if (vlc == reg[9]) {
            vlc = 0;
            maRow = maRow + reg[1] & 0x3FFF;
            if (vcc == reg[4]) {
                if (reg[5] > 0) { adjust = true; adjLeft = reg[5]; vcc = vcc + 1 & 127; }
                else newFrame();
            } else {
                vcc = vcc + 1 & 127;
            }
        } else {
            vlc = vlc + 1 & 31;
        }
        if (cpc.plus && split_sl != 0 && sline == split_sl) maRow = split_addr & 0x3FFF;
        if (!adjust && vlc == 0 && vcc == reg[7] && vsCount == 0) {
            vsCount = (reg[3] >> 4) == 0 ? 16 : reg[3] >> 4;
            cpc.vsync();
            if (my >= 200) newFrameOnScreen();
        }
    }

    private void newFrame() {
        vcc = vlc = sline = 0;
        adjust = false;
        maRow = (reg[12] << 8 | reg[13]) & 0x3FFF;
    }

    /** Synchro ligne du moniteur : les sprites complètent la ligne achevée. */
    private void newLine() {
        if (cpc.plus && sprRow >= 0 && sprRow < 270)
            cpc.asic.spriteSpan(screen, sprRow * 768, 0, 768, sprY, sprX, reg[1], reg[6] * (reg[9] + 1));
        sprRow = -1;
        mx = 0;
        if (++my >= 340) newFrameOnScreen();
    }

    /** Retour de trame du moniteur : la trame est complète (frontière hors des lignes visibles). */
    private void newFrameOnScreen() {
        my = 0;
        vduFrameCompleted = 1;
    }

    /** Dessine le caractère courant (16 points) à la position du faisceau. */
    private void render() {
        int y = my - 37, col = mx - 14;
        boolean rowOn = vcc < reg[6] && !adjust;
        if (hcc == 0 && rowOn) { sprRow = y; sprY = vcc * (reg[9] + 1) + vlc; sprX = col * 16; }
        if (y < 0 || y >= 270 || col < 0 || col >= 48) return;
        int o = y * 768 + col * 16, end = y * 768 + 768;
        int[] pal = cpc.gaPalette;
        if (hsCount > 0 || vsCount > 0) { Arrays.fill(screen, o, o + 16, Cpc.rgb(0, 0, 0)); return; }
        if (!rowOn || hcc >= reg[1] || ext && cpc.plus && hcc == 0) { Arrays.fill(screen, o, o + 16, pal[16]); return; }
        int sh = cpc.plus ? hs : 0;
        if (sh > 0 && hcc == 0) Arrays.fill(screen, o, o + sh, pal[16]);
        int ma = maRow + hcc & 0x3FFF;
        int ra = (cpc.plus ? vlc + vs : vlc) & 7;
        int a = (ma & 0x3000) << 2 | ra << 11 | (ma & 0x3FF) << 1;
        int m = mode << 11;
        for (int b = 0; b < 2; b++) {
            int v = cpc.mem[a + b] & 0xFF;
            for (int i = 0; i < 8; i++) {
                int px = o + sh + b * 8 + i;
                if (px < end) screen[px] = pal[PENS[m | v << 3 | i]];
            }
        }
    }
}
