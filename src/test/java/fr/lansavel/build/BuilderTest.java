/*
 * Builds small projects written into a temporary folder and checks what the builder produces:
 * symbol addresses, breakpoint addresses, the bytes of a GX4000 cartridge, the catalogue and
 * AMSDOS header of a CPC disk image, and the file and line reported for an error. Each test calls
 * builder() to lay out the project, runs build() with a breakpoint map, and then reads the output
 * through le() and sector().
 */
package fr.lansavel.build;

import static org.junit.jupiter.api.Assertions.*;

import fr.lansavel.emu.Disk;
import fr.lansavel.emu.DskCatalog;
import fr.lansavel.model.Project;
import fr.lansavel.model.Target;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** La construction complète (actifs, étiquettes de lignes, assembleur stubs/rasm) sur des projets écrits par le test. */
class BuilderTest {

    @TempDir Path dir;
    /**
     * Collects every message the builder logs, so a failed assertion can print the whole log.
     */
    final List<String> log = new ArrayList<>();

    /** Projet avec src/<nom> pour chaque paire (nom, texte) ; le build lance stubs/rasm/rasm. */
    private Builder builder(Target t, String... fichiers) throws Exception {
        Project p = new Project(dir);
        p.name = "Essai";
        p.target = t;
        p.fixRam();
        Files.createDirectories(dir.resolve("src"));
        p.save();
        // Arguments come in (name, text) pairs; an odd count would read past the end of the array.
        for (int i = 0; i < fichiers.length; i += 2)
            Files.writeString(dir.resolve("src").resolve(fichiers[i]), fichiers[i + 1], StandardCharsets.ISO_8859_1);
        Settings s = new Settings();
        s.rasm = Path.of("stubs/rasm/rasm").toAbsolutePath().toString();
        // The project is reloaded from the saved file rather than passed as is, so the builder
        // sees what save() wrote.
        return new Builder(Project.load(dir), s, log::add);
    }

    @Test
    void cartoucheGx4000() throws Exception {
        Builder b = builder(Target.GX4000, "main.asm", """
                 buildcpr
                 bank 0
                 org #0000
                start: di
                 ld sp,#C000
                .boucle: call routine
                 jr .boucle
                 include "util.asm"
                 include "../build/config.inc"
                 include "../build/gen.asm"
                 include "../build/images.inc"
                """, "util.asm", "routine:\n ld a,ASIC\n ret\n");
        // le RET seul et en retrait de util.asm est une ligne de code : son point d'arrêt tient
        assertTrue(b.build(Map.of("src/main.asm", Set.of(6), "src/util.asm", Set.of(3))), String.join("\n", log));
        assertEquals(0, b.symbols.get("START"));
        assertEquals(4, b.symbols.get("START.BOUCLE"));
        assertEquals(9, b.symbols.get("ROUTINE"));
        assertEquals(Set.of(4, 11), Set.copyOf(b.breakpointAddrs));
        byte[] cpr = Files.readAllBytes(dir.resolve("build/essai.cpr"));
        assertEquals("RIFFAMS!cb00", new String(cpr, 0, 4) + new String(cpr, 8, 4) + new String(cpr, 12, 4));
        assertEquals(cpr.length - 8, le(cpr, 4, 4));
        assertEquals(0x4000, le(cpr, 16, 4));
        // di ; ld sp,#C000 ; call routine ; jr .boucle ; ld a,1 ; ret
        byte[] code = {(byte) 0xF3, 0x31, 0, (byte) 0xC0, (byte) 0xCD, 9, 0, 0x18, (byte) 0xFB, 0x3E, 1, (byte) 0xC9};
        // The code is checked from offset 20, just after the 4-byte size that starts at offset 16.
        for (int i = 0; i < code.length; i++) assertEquals(code[i], cpr[20 + i], "octet " + i);
    }

    @Test
    void disquetteCpc() throws Exception {
        Builder b = builder(Target.CPC, "main.asm", """
                 org #4000
                cpc_start:
                 ld a,2
                 call #BC0E
                 ret
                code_end:
                 include "../build/save.inc"
                """);
        assertTrue(b.build(Map.of()), String.join("\n", log));
        Path img = dir.resolve("build/essai.dsk");
        assertEquals("ESSAI.BIN", DskCatalog.guess(DskCatalog.read(img)).runName());
        new Disk().load(img);
        byte[] dsk = Files.readAllBytes(img);
        int e = sector(dsk, 0);
        // The code is ld a,2 (2 bytes), call (3) and ret (1), 6 bytes in all; with the 128-byte
        // header that makes 134 bytes, which fills two 128-byte records.
        assertEquals(2, dsk[e + 15]);                            // 128 + 6 octets = 2 enregistrements
        // The block number is doubled to give the first of its two 512-byte logical sectors.
        int h = sector(dsk, 2 * (dsk[e + 16] & 0xFF));           // premier bloc : en-tête AMSDOS
        int sum = 0;
        for (int i = 0; i <= 66; i++) sum += dsk[h + i] & 0xFF;
        // The header checksum is the sum of bytes 0 to 66, stored little-endian at offset 67.
        assertEquals(sum, le(dsk, h + 67, 2));
        assertEquals(2, dsk[h + 18]);
        assertEquals(0x4000, le(dsk, h + 21, 2));                // chargement
        assertEquals(6, le(dsk, h + 24, 2));
        assertEquals(0x4000, le(dsk, h + 26, 2));                // exécution
        assertEquals(6, le(dsk, h + 64, 3));
        assertEquals(0x3E, dsk[h + 128]);
    }

    @Test
    void erreurDansUnInclus() throws Exception {
        Builder b = builder(Target.CPC, "main.asm", " org #4000\n include \"sous.asm\"\n", "sous.asm",
                "; sous-programme\nsp1: ld a,1\n ld a,(hl+1)\n ret\n");
        assertFalse(b.build(Map.of()));
        assertTrue(b.messages.stream().anyMatch(m -> m.error() && m.line() == 3
                && m.file().equals(dir.resolve("src/sous.asm"))), b.messages.toString());
    }

    private static int le(byte[] b, int o, int n) {
        int v = 0;
        // Reads n bytes little-endian from the highest byte down; bytes 00 40 give 0x4000.
        for (int i = n - 1; i >= 0; i--) v = v << 8 | b[o + i] & 0xFF;
        return v;
    }

    /** Position dans l'image du secteur logique n (piste n / 9, ID &C1 + n % 9). */
    private static int sector(byte[] dsk, int n) {
        // Logical sector 10 lies on track 1 and has ID 0xC2; the track block starts after the
        // 256-byte disk header, using the track size stored at offset 0x32.
        int t = 256 + n / 9 * le(dsk, 0x32, 2);
        // The entry count is at 0x15 and each 8-byte sector entry holds its ID at 0x1A + 8 * s;
        // the data follows the 256-byte track header in 512-byte slots, in list order.
        for (int s = 0; s < dsk[t + 0x15]; s++)
            if ((dsk[t + 0x1A + 8 * s] & 0xFF) == 0xC1 + n % 9) return t + 256 + 512 * s;
        throw new AssertionError("secteur " + n);
    }
}
