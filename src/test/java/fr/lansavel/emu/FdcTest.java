package fr.lansavel.emu;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

/** Le uPD765 par ses ports (&FB7E état, &FB7F données), sur une disquette faite en mémoire. */
class FdcTest {

    /** Envoie une commande, puis lit tout ce que le contrôleur rend (données puis résultat). */
    private static byte[] command(Cpc cpc, int... cmd) {
        for (int v : cmd) {
            assertEquals(0x80, cpc.in(0xFB7E) & 0xC0, "prêt à recevoir");
            cpc.out(0xFB7F, v);
        }
        var out = new ByteArrayOutputStream();
        while ((cpc.in(0xFB7E) & 0xC0) == 0xC0) out.write(cpc.in(0xFB7F));
        return out.toByteArray();
    }

    /** Image « MV - CPC » d'une piste, secteurs &C1 et &C2 de 512 octets. */
    private static byte[] image() {
        byte[] d = new byte[0x100 + 0x100 + 1024];
        System.arraycopy("MV - CPCEMU Disk-File\r\n".getBytes(), 0, d, 0, 23);
        d[0x30] = 1; d[0x31] = 1; d[0x33] = 5;                        // 1 piste, 1 face, &500 par piste
        System.arraycopy("Track-Info\r\n".getBytes(), 0, d, 0x100, 12);
        d[0x114] = 2; d[0x115] = 2;
        for (int s = 0; s < 2; s++) { d[0x118 + 8 * s + 2] = (byte) (0xC1 + s); d[0x118 + 8 * s + 3] = 2; }
        for (int i = 0; i < 1024; i++) d[0x200 + i] = (byte) (i * 7);
        return d;
    }

    @Test
    void readIdAndData() throws Exception {
        Cpc cpc = new Cpc(Cpc.Model.CPC6128, 128);
        cpc.fdc.driveA.load(image());
        assertEquals(0, command(cpc, 0x07, 0).length);                   // recalibrage
        assertArrayEquals(new byte[] {0x20, 0}, command(cpc, 0x08));     // fin de recherche, piste 0
        byte[] id = command(cpc, 0x4A, 0);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, (byte) 0xC1, 2}, id);
        byte[] r = command(cpc, 0x46, 0, 0, 0, 0xC1, 2, 0xC2, 0x2A, 0xFF);
        assertEquals(1024 + 7, r.length);
        for (int i = 0; i < 1024; i++) assertEquals((byte) (i * 7), r[i]);
        // fin de cylindre à EOT : ST0 &40, ST1 &80, C+1, R=1
        assertArrayEquals(new byte[] {0x40, (byte) 0x80, 0, 1, 0, 1, 2}, java.util.Arrays.copyOfRange(r, 1024, 1031));
    }

    @Test
    void notReadyWithoutDisk() {
        Cpc cpc = new Cpc(Cpc.Model.CPC6128, 128);
        byte[] id = command(cpc, 0x4A, 0);
        assertEquals(0x48, id[0] & 0xF8);
    }
}
