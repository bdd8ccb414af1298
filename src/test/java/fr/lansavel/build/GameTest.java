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
import fr.lansavel.model.TileMap;
import java.io.*;
import java.net.Socket;
import java.nio.file.*;
import java.util.HexFormat;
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
        AtomicInteger frames = new AtomicInteger();
        EmuSession s = start(p, frames);
        try (Socket so = new Socket("127.0.0.1", s.startServer())) {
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
            assertEquals(0, cellsOff(in, out, b, p), "caracteres de l'ecran qui ne montrent pas la carte");
        } finally {
            s.close();
        }
    }

    // routines de lib/gdk appelees du C (convention de SDCC) : tuiles, zones et chocs d'une scene
    @Test
    void kitDeJeu(@TempDir Path dir) throws Exception {
        Project p = ProjectFactory.create(dir, "Kit", Target.GX4000, 64, 0, StarterTest.TEMPLATES, true, "shmup_h");
        Files.writeString(p.dir.resolve("assets/scenes/objets.txt"), "zone sortie vers=0\n", StandardOpenOption.APPEND);
        Files.writeString(p.dir.resolve("assets/scenes/niveau1.scn"), "zone sortie 100 50 64 32 vers=7\n",
                StandardOpenOption.APPEND);
        Files.writeString(p.dir.resolve("src/main.c"), """
                #include "gdk.h"
                const uint8_t images[] = {GDK_NONE, GDK_NONE};
                uint8_t r[8];
                void main(void) {
                    const gdk_scene *s = (const gdk_scene *)SCN_NIVEAU1;
                    const gdk_zone *z;
                    gdk_load(SCN_NIVEAU1, images);
                    r[0] = gdk_tile_at(40, 4);          /* rangee 0 : roche, solide */
                    r[1] = gdk_tile_at(40, 100) | gdk_tile_at(-1, 4) | gdk_tile_at(3072, 4);
                    z = gdk_zone_at(163, 81);
                    r[2] = z == s->zones && z->p[P_SORTIE_VERS] == 7;
                    r[3] = gdk_zone_at(164, 60) == 0 && gdk_zone_at(120, 49) == 0;
                    gdk_actors[4].kind = gdk_actors[9].kind = 1;
                    gdk_actors[4].x = 100; gdk_actors[4].y = 50;
                    gdk_actors[9].x = 131; gdk_actors[9].y = 65;
                    r[4] = gdk_collide(4);
                    gdk_actors[9].x = 132;
                    r[5] = gdk_collide(4);
                    r[6] = 1;
                    for (;;) gx_wait_frame();
                }
                """);
        Builder b = StarterTest.build(p);
        AtomicInteger frames = new AtomicInteger();
        EmuSession s = start(p, frames);
        try (Socket so = new Socket("127.0.0.1", s.startServer())) {
            var in = new BufferedReader(new InputStreamReader(so.getInputStream()));
            var out = new PrintWriter(so.getOutputStream(), true);
            StarterTest.waitFrames(frames, 60);
            // solide, vide, zone trouvee, hors des zones, choc avec l'acteur 9, plus de choc, fini
            assertEquals("0100010109FF01", mem(in, out, b.symbols.get("_R"), 7).toUpperCase());
        } finally {
            s.close();
        }
    }

    static EmuSession start(Project p, AtomicInteger frames) throws IOException {
        EmuSession s = new EmuSession(Cpc.Model.CPC6128PLUS, 128, Files.readAllBytes(p.output()));
        s.setSound(false);
        s.setMaxSpeed(true);
        s.setView(new EmuSession.View() {
            public void frame(int[] argb) { frames.incrementAndGet(); }
            public void state(boolean paused, String reason) { }
        });
        s.start();
        return s;
    }

    /** Machine arretee au debut d'une image, nombre de caracteres de l'ecran (tampon circulaire de scroll.asm, depart SCR_MA) qui ne
     *  montrent pas la case de la carte (tuiles de 4 octets x 8 lignes) a la position GDK_COL0, GDK_ROW0. */
    static int cellsOff(BufferedReader in, PrintWriter out, Builder b, Project p) throws IOException {
        // arret a l'entree de wait_frame : l'image precedente est finie, ecran et carte sont a jour
        out.println(String.format("bp add %04X", b.symbols.get("WAIT_FRAME")));
        String arret;
        while (!(arret = in.readLine()).startsWith("STOP")) { }
        byte[] ram = new byte[0x10000];
        for (int a = 0x8000; a < 0x10000; a += 4096) {
            out.println(String.format("ram %04X 4096", a));
            String l;
            while (!(l = in.readLine()).startsWith("MEM ")) { }
            System.arraycopy(HexFormat.of().parseHex(l.split(" ")[2]), 0, ram, a, 4096);
        }
        int[] v = new int[3];
        String[] names = {"GDK_COL0", "GDK_ROW0", "SCR_MA"};
        for (int i = 0; i < 3; i++) v[i] = ram[b.symbols.get(names[i])] & 255 | (ram[b.symbols.get(names[i]) + 1] & 255) << 8;
        TileMap map = TileMap.load(p.assets("cartes").resolve("niveau1.map"));
        byte[] tiles = Files.readAllBytes(p.build().resolve("tiles_decor.bin"));
        int off = 0;
        for (int row = 0; row < 25; row++)
            for (int col = 0; col < 40; col++) {
                int mc = v[0] + col, t = map.cells[v[1] + row][mc / 2], w = (v[2] + 40 * row + col) & 1023;
                for (int l = 0; l < 8; l++) {
                    int a = 0xC000 + l * 0x800 + w * 2, s = t * 32 + l * 4 + (mc & 1) * 2;
                    if (ram[a] != tiles[s] || ram[a + 1] != tiles[s + 1]) { off++; break; }
                }
            }
        return off;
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
