/*
 * Tests des modeles de jeux (templates/games, lib/gdk) : new avec l'id du jeu sur GX4000 comme la
 * ligne de commande, construction, puis le jeu dans l'emulateur integre : le defilement avance, le
 * vaisseau suit le joystick 1, un ennemi de la scene devient un sprite materiel visible. Et un
 * modele de jeu sur CPC est refuse.
 */
package fr.lansavel.build;

import static org.junit.jupiter.api.Assertions.*;

import fr.lansavel.emu.Cpc;
import fr.lansavel.emu.EmuSession;
import fr.lansavel.model.Project;
import fr.lansavel.model.Target;
import java.io.*;
import java.net.Socket;
import java.nio.file.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class GameTest {

    @ParameterizedTest
    @ValueSource(strings = {"shmup_h", "shmup_v"})
    void shootEmUpTourne(String id, @TempDir Path dir) throws Exception {
        Project p = ProjectFactory.create(dir.resolve("jeu"), "Mon Jeu", Target.GX4000, 64, 1,
                StarterTest.TEMPLATES, true, id);
        assertTrue(Files.exists(p.dir.resolve("assets/scenes/niveau1.scn")));
        assertTrue(Files.exists(p.dir.resolve("assets/scenes/objets.txt")));
        Builder b = StarterTest.build(p);
        EmuSession s = new EmuSession(Cpc.Model.CPC6128PLUS, 128, Files.readAllBytes(p.output()));
        AtomicInteger frames = new AtomicInteger();
        s.setSound(false);
        s.setMaxSpeed(true);
        s.setView(new EmuSession.View() {
            public void frame(int[] argb) { frames.incrementAndGet(); }
            public void state(boolean paused, String reason) { }
        });
        int port = s.startServer();
        s.start();
        try (Socket so = new Socket("127.0.0.1", port)) {
            var in = new BufferedReader(new InputStreamReader(so.getInputStream()));
            var out = new PrintWriter(so.getOutputStream(), true);
            boolean h = id.equals("shmup_h");
            int cam = b.symbols.get(h ? "GDK_CAM_X" : "GDK_CAM_Y"), x = b.symbols.get("_VAISSEAU_X"),
                    y = b.symbols.get("_VAISSEAU_Y");
            while (StarterTest.ram(in, out, y, 2) == 0 && frames.get() < 3000)   // niveau charge
                StarterTest.waitFrames(frames, 5);
            assertEquals(-1, enemy(in, out), "ennemi avant le defilement");
            int c0 = StarterTest.ram(in, out, cam, 2), x0 = StarterTest.ram(in, out, x, 2),
                    y0 = StarterTest.ram(in, out, y, 2);
            s.key(9, 3, true);                                      // joystick 1 : droite et haut
            s.key(9, 0, true);
            StarterTest.waitFrames(frames, 20);
            int c1 = StarterTest.ram(in, out, cam, 2);
            assertTrue(h ? c1 > c0 : c1 < c0, "defilement " + c0 + " -> " + c1);
            assertTrue(StarterTest.ram(in, out, x, 2) > x0);
            assertTrue(StarterTest.ram(in, out, y, 2) < y0);
            s.key(9, 3, false);
            s.key(9, 0, false);
            boolean seen = false;
            for (int i = 0; i < 100 && !seen; i++) {
                StarterTest.waitFrames(frames, 5);
                seen = enemy(in, out) >= 0;
            }
            assertTrue(seen, "aucun ennemi visible");
        } finally {
            s.close();
        }
    }

    /** Premier sprite materiel 4-15 (les ennemis) qui a une image et une position dans l'ecran, -1 sinon. */
    static int enemy(BufferedReader in, PrintWriter out) throws IOException {
        for (int n = 4; n < 16; n++) {
            if (mem(in, out, 0x4000 + 256 * n, 256).matches("0*")) continue;   // pas d'image
            int r = Integer.reverseBytes((int) Long.parseLong(mem(in, out, 0x6000 + 8 * n, 4), 16));
            int sx = (short) r, sy = (short) (r >> 16);
            if (sx >= 0 && sx < 640 && sy >= 0 && sy < 200) return n;
        }
        return -1;
    }

    /** Octets en hexadecimal vus par le Z80 (la page de l'ASIC est en &4000-&7FFF). */
    static String mem(BufferedReader in, PrintWriter out, int addr, int n) throws IOException {
        out.println(String.format("mem %04X %d", addr, n));
        return in.readLine().split(" ")[2];
    }

    // new avec un modele de jeu sur CPC : refuse avec le message de ProjectFactory
    @Test
    void jeuSurCpcRefuse(@TempDir Path dir) {
        var e = assertThrows(IOException.class, () -> ProjectFactory.create(dir, "Mon Jeu", Target.CPC, 128, 0,
                StarterTest.TEMPLATES, true, "shmup_h"));
        assertEquals("Les modeles de jeux sont pour le CPC+ et la GX4000 (sprites materiels)", e.getMessage());
    }
}
