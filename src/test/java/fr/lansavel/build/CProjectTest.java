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

class CProjectTest {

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
        EmuSession s = t.plus ? new EmuSession(Cpc.Model.CPC6128PLUS, 128, Files.readAllBytes(p.output()))
                : new EmuSession(Cpc.Model.CPC6128, 128);
        AtomicInteger frames = new AtomicInteger();
        s.setSound(false);
        s.setMaxSpeed(true);
        s.setView(new EmuSession.View() {
            public void frame(int[] argb) { frames.incrementAndGet(); }
            public void state(boolean paused, String reason) { }
        });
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
            while (count < 50 && frames.get() < 3000) {         // 50 images du programme
                StarterTest.waitFrames(frames, 50);
                count = StarterTest.ram(in, out, b.symbols.get("FRAME_COUNT"), 2);
            }
            int x = StarterTest.ram(in, out, b.symbols.get("_VAISSEAU_X"), 1);
            s.key(9, 3, true);                                  // joystick 1 a droite
            StarterTest.waitFrames(frames, 20);
            assertTrue(StarterTest.ram(in, out, b.symbols.get("_VAISSEAU_X"), 1) > x);
        } finally {
            s.close();
        }
    }

    // appel d'une fonction non declaree : erreur sur src/main.c a sa ligne, construction refusee
    @Test
    void erreurCSurSaLigne(@TempDir Path dir) throws Exception {
        Project p = create(dir, Target.GX4000);
        Path c = dir.resolve("src/main.c");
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
        var sprite = hits.stream().filter(h -> h.name().equals("gx_sprite")).findFirst().orElseThrow();
        assertEquals("void gx_sprite(uint8_t n, int16_t x, int16_t y)", sprite.sig());
        assertEquals("bibliothèque (lib/c/gx.h)", sprite.origin());
        assertEquals(List.of("n", "x", "y"), sprite.params().stream().map(SymbolIndex.Param::name).toList());
    }
}
