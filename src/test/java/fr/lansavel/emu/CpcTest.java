package fr.lansavel.emu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** La machine telle que la session la mène : cartouche du Plus, clavier par le PPI et le PSG. */
class CpcTest {

    private static void put(byte[] b, int at, int... v) {
        for (int i = 0; i < v.length; i++) b[at + i] = (byte) v[i];
    }

    /** .cpr d'une page : déverrouille l'ASIC, bord rouge par la palette du Plus, marque, IM 1 et HALT. */
    private static byte[] cartridge() {
        byte[] p = new byte[0x4000];
        put(p, 0x00, 0xF3, 0xC3, 0x40, 0x00);                          // di ; jp &0040
        put(p, 0x38, 0xF5, 0x3A, 0x01, 0x80, 0x3C, 0x32, 0x01, 0x80,   // push af ; (&8001)++
                0xF1, 0xFB, 0xC9);                                      // pop af ; ei ; ret
        put(p, 0x40, 0x31, 0xF0, 0xBF, 0x01, 0x00, 0xBC, 0x21, 0x80, 0x00, 0x1E, 0x11, // sp, bc=&BC00, hl=séquence, e=17
                0x7E, 0xED, 0x79, 0x23, 0x1D, 0x20, 0xF9,              // out (c),(hl)+ ×17
                0x01, 0xB8, 0x7F, 0xED, 0x49,                          // RMR2 &B8 : page de registres
                0x21, 0xF0, 0x00, 0x22, 0x20, 0x64,                    // (&6420) = &00F0 : bord rouge
                0x3E, 0x5A, 0x32, 0x00, 0x80,                          // (&8000) = &5A
                0xED, 0x56, 0xFB, 0x76, 0x18, 0xFD);                   // im 1 ; ei ; halt ; jr halt
        put(p, 0x80, 0xFF, 0x00, 0xFF, 0x77, 0xB3, 0x51, 0xA8, 0xD4, 0x62, 0x39, 0x9C, 0x46, 0x2B, 0x15, 0x8A, 0xCD, 0xEE);
        byte[] b = new byte[20 + 0x4000];
        put(b, 0, 'R', 'I', 'F', 'F', 12 + 0x4000 & 0xFF, 12 + 0x4000 >> 8, 0, 0, 'A', 'M', 'S', '!', 'c', 'b', '0', '0', 0, 0x40, 0, 0);
        System.arraycopy(p, 0, b, 20, p.length);
        return b;
    }

    @Test
    void cartridgeRuns() throws Exception {
        Cpc cpc = new EmuSession(Cpc.Model.CPC6128PLUS, 128, cartridge()).cpc;
        for (int frames = 0; frames < 5; ) {
            cpc.z80.step();
            if (cpc.crtc.vduFrameCompleted != 0) { cpc.crtc.vduFrameCompleted = 0; cpc.frameDone(); frames++; }
        }
        assertEquals(0x5A, cpc.mem[0x8000]);
        assertEquals(Cpc.rgb(239, 0, 0), cpc.screen()[0]);
        assertTrue(Arrays.stream(cpc.screen()).allMatch(c -> c >>> 24 == 0xFF));
        assertTrue((cpc.mem[0x8001] & 0xFF) >= 20, "interruptions : " + cpc.mem[0x8001]);
    }

    /** Ligne du clavier lue comme le système la lit : registre 14 du PSG par le port A du PPI. */
    private static int row(Cpc cpc, int row) {
        cpc.out(0xF40E, 14);
        cpc.out(0xF6C0, 0xC0);       // sélection du registre
        cpc.out(0xF600, 0);
        cpc.out(0xF792, 0x92);       // port A en entrée
        cpc.out(0xF640 | row, 0x40 | row);
        int v = cpc.in(0xF400);
        cpc.out(0xF782, 0x82);
        return v;
    }

    @Test
    void keyboard() {
        assertArrayEquals(new int[] {8, 1, 1}, Keyboard.forChar('"'));
        assertArrayEquals(new int[] {8, 1, 0}, Keyboard.forChar('2'));
        Cpc cpc = new Cpc(Cpc.Model.CPC6128, 128);
        int[] k = Keyboard.forChar('"');
        cpc.key(k[0], k[1], true);
        assertEquals(0xFD, row(cpc, 8));
        assertEquals(0xFF, row(cpc, 2));
        cpc.key(k[0], k[1], false);
        assertEquals(0xFF, row(cpc, 8));
    }
}
