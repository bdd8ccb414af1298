/*
 * Tests des projets C : nouveau projet C (starter-cpc-c, starter-plus-c et lib/c), construction par
 * SDCC et l'assembleur de remplacement, execution dans l'emulateur integre ; erreur de compilation
 * C rapportee sur son fichier et sa ligne ; completion de gx.h (apidoc.txt) dans un fichier .c.
 */
package fr.lansavel.build;

import static org.junit.jupiter.api.Assertions.*;

import fr.lansavel.emu.Cpc;
import fr.lansavel.emu.EmuSession;
import fr.lansavel.model.Project;
import fr.lansavel.model.Target;
import fr.lansavel.ui.SymbolIndex;
import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Each test makes a project from the starter templates through create. It then either runs the
 * build in the built-in emulator and reads its memory through the session's debug server, or
 * checks the builder's messages or the symbol index directly. Memory addresses come from the
 * Builder's symbol map, where C globals appear uppercased with a leading underscore, such as
 * _VAISSEAU_X or _R. Frames are counted by a View callback, and the waits are measured in those
 * frames.
 */
class CProjectTest {

    /**
     * The two numeric arguments depend only on whether the target is a Plus machine: 64 and 1 for
     * it, 128 and 0 for the classic CPC.
     */
    static Project create(Path dir, Target t) throws Exception {
        return ProjectFactory.create(dir, "Mon Jeu", t, t.plus ? 64 : 128, t.plus ? 1 : 0,
                StarterTest.TEMPLATES, true, null);
    }

    // new ... C -> build -> run : le vaisseau (variable C vaisseau_x) suit le joystick 1
    @ParameterizedTest
    @EnumSource(value = Target.class, names = {"CPC", "GX4000"})
    void nouveauProjetCConstruitEtTourne(Target t, @TempDir Path dir) throws Exception {
        Project p = create(dir.resolve("jeu"), t);
        Builder b = StarterTest.build(p);
        // A Plus target gets the built cartridge bytes in a 6128 Plus session, while the classic
        // CPC starts a bare 6128 and receives the output as a disk below.
        EmuSession s = t.plus ? new EmuSession(Cpc.Model.CPC6128PLUS, 128, Files.readAllBytes(p.output()))
                : new EmuSession(Cpc.Model.CPC6128, 128);
        // This counter is fed by the View on every emulated frame, and the waiting helpers and the
        // 3000-frame cap read it.
        AtomicInteger frames = new AtomicInteger();
        s.setSound(false);
        s.setMaxSpeed(true);
        s.setView(new EmuSession.View() {
            public void frame(int[] argb) { frames.incrementAndGet(); }
            public void state(boolean paused, String reason) { }
        });
        // Only the disk machine needs launching: the output is inserted and run"<short name> plus
        // Enter is typed into the emulated keyboard.
        if (!t.plus) {
            s.insertDisk(p.output());
            s.typeText("run\"" + p.shortName() + "\n", 75);
        }
        int port = s.startServer();
        s.start();
        try (Socket so = new Socket("127.0.0.1", port)) {
            var in = new BufferedReader(new InputStreamReader(so.getInputStream()));
            var out = new PrintWriter(so.getOutputStream(), true);
            int count = 0;
            // This polls the program's own FRAME_COUNT word every 50 emulated frames until it
            // reaches 50. The 3000-frame cap ends the wait if the counter never moves, and the
            // joystick check below then runs anyway.
            while (count < 50 && frames.get() < 3000) {         // 50 images du programme
                StarterTest.waitFrames(frames, 50);
                count = StarterTest.ram(in, out, b.symbols.get("FRAME_COUNT"), 2);
            }
            // The position is read before the key goes down, so that the assertion compares before
            // and after.
            int x = StarterTest.ram(in, out, b.symbols.get("_VAISSEAU_X"), 1);
            s.key(9, 3, true);                                  // joystick 1 a droite
            StarterTest.waitFrames(frames, 20);
            // The check needs a strict increase, so a ship that stays in place fails.
            assertTrue(StarterTest.ram(in, out, b.symbols.get("_VAISSEAU_X"), 1) > x);
        } finally {
            s.close();
        }
    }

    // convention d'appel de SDCC dans la glue (lib/c/gx.asm) : parametres, resultats et pile
    @Test
    void glueDeGxH(@TempDir Path dir) throws Exception {
        Project p = create(dir, Target.GX4000);
        // The starter main.c is replaced by a program that stores each glue result in r and sets
        // r[4] last.
        Files.writeString(dir.resolve("src/main.c"), """
                #include "gx.h"
                const uint8_t tuiles[8] = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88};
                const uint8_t cases[4] = {0, 1, 0, 0};
                const uint8_t attr[2] = {0, 1};
                const gx_map carte = {2, 2, 2, 2, 0, cases, tuiles, attr};
                const uint8_t anim[] = {2, 1, 0, 5, 7};
                gx_anim etat;
                uint8_t r[5];
                void main(void) {
                    r[0] = gx_anim_start(etat, anim);
                    r[1] = gx_anim_step(etat);
                    r[2] = gx_tile_solid(&carte, 1, 0);
                    r[3] = gx_tile_solid(&carte, 0, 1);
                    gx_blit(tuiles, 2, 2, 10, 8);
                    gx_map_draw(&carte, 20, 16);
                    r[4] = 1;
                    for (;;) gx_wait_frame();
                }
                """);
        Builder b = StarterTest.build(p);
        AtomicInteger frames = new AtomicInteger();
        EmuSession s = GameTest.start(p, frames);
        int port = s.startServer();
        try (Socket so = new Socket("127.0.0.1", port)) {
            var in = new BufferedReader(new InputStreamReader(so.getInputStream()));
            var out = new PrintWriter(so.getOutputStream(), true);
            int r = b.symbols.get("_R");
            StarterTest.waitFrames(frames, 20);
            // Because r[4] is written after every call, reading 1 here shows that main returned
            // from all of them.
            assertEquals(1, StarterTest.ram(in, out, r + 4, 1), "main() n'a pas fini");
            // A 4-byte read is little-endian, so 0x00010705 means r[0]=5, r[1]=7, r[2]=1 and
            // r[3]=0.
            assertEquals(0x00010705, StarterTest.ram(in, out, r, 4));      // images 5 puis 7, solide 1, vide 0
            // The little-endian bytes 11 22 are the first row of tuiles drawn by gx_blit, which
            // copies 2 bytes on each of 2 rows.
            assertEquals(0x2211, StarterTest.ram(in, out, 0xC050 + 10, 2)); // image : ligne 8, x 10
            // The bytes 33 44 are the second blitted row.
            assertEquals(0x4433, StarterTest.ram(in, out, 0xC850 + 10, 2)); // ligne 9
            // Reading from the low address up gives 11 22 55 66: the first rows of tile 0 (tuiles
            // bytes 0 to 3) and tile 1 (bytes 4 to 7), side by side for cases row 0 = {0, 1}.
            assertEquals(0x66552211, StarterTest.ram(in, out, 0xC0A0 + 20, 4)); // carte : tuiles 0 et 1
        } finally {
            s.close();
        }
    }

    // etiquette .L dans un bloc __asm : definie dans la traduction, le saut vers elle s'assemble
    @Test
    void etiquetteLDansAsm(@TempDir Path dir) throws Exception {
        Project p = create(dir, Target.GX4000);
        Files.writeString(dir.resolve("src/main.c"), """
                #include "gx.h"
                uint8_t compte;
                void compter(void) {
                    __asm
                        ld b,#3
                        xor a,a
                    .Lboucle:
                        inc a
                        djnz .Lboucle
                        ld (_compte),a
                    __endasm;
                }
                void main(void) {
                    compter();
                    for (;;) gx_wait_frame();
                }
                """);
        // The test makes no assertion of its own, so its outcome rests on what StarterTest.build
        // does with the build result.
        StarterTest.build(p);
    }

    // appel d'une fonction non declaree : erreur sur src/main.c a sa ligne, construction refusee
    @Test
    void erreurCSurSaLigne(@TempDir Path dir) throws Exception {
        Project p = create(dir, Target.GX4000);
        Path c = dir.resolve("src/main.c");
        // ISO-8859-1 maps each byte to one char, so the starter file is written back byte for byte
        // with only the new line added.
        List<String> lines = new ArrayList<>(Files.readAllLines(c, StandardCharsets.ISO_8859_1));
        lines.add("void f(void) { inconnue(3); }");
        Files.write(c, lines, StandardCharsets.ISO_8859_1);
        Settings st = new Settings();
        st.rasm = Path.of("stubs/rasm/rasm").toAbsolutePath().toString();
        Builder b = new Builder(p, st, l -> {});
        assertFalse(b.build(new HashMap<>()));
        assertTrue(b.messages.stream().anyMatch(m -> m.error() && c.equals(m.file()) && m.line() == lines.size()),
                () -> b.messages.toString());
    }

    // completion dans un .c : gx_sprite avec la signature de apidoc.txt
    @ParameterizedTest
    @EnumSource(value = Target.class, names = {"CPC", "GX4000"})
    void completionDeGxH(Target t, @TempDir Path dir) throws Exception {
        create(dir, t);
        Path c = dir.resolve("src/main.c");
        var hits = SymbolIndex.complete(SymbolIndex.forFile(c, Files.readString(c, StandardCharsets.ISO_8859_1), true),
                "gx_spr", false);
        // orElseThrow fails the test when no completion is named gx_sprite.
        var sprite = hits.stream().filter(h -> h.name().equals("gx_sprite")).findFirst().orElseThrow();
        assertEquals("void gx_sprite(uint8_t n, int16_t x, int16_t y)", sprite.sig());
        assertEquals("bibliothèque (lib/c/gx.h)", sprite.origin());
        assertEquals(List.of("n", "x", "y"), sprite.params().stream().map(SymbolIndex.Param::name).toList());
    }

    // doc d'une declaration sous une autre finie par un commentaire bloc : ce commentaire n'est pas le sien
    @Test
    void docSousUneDeclarationCommentee(@TempDir Path dir) throws Exception {
        // a's block comment trails its own line; b's line comes right after it and must not take
        // that comment as its own documentation.
        var index = SymbolIndex.forFile(dir.resolve("a.c"), "int x;\nint a; /* compteur */\nint b;\n", true);
        assertEquals("compteur", SymbolIndex.find(index, "a", false).summary());
        assertEquals("", SymbolIndex.find(index, "b", false).summary());
    }
}
