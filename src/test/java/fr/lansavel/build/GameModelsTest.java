/*
 * Tests des modeles de jeux plates-formes, plateau et aventure (templates/games/platform, board,
 * adventure) : new avec l'id du jeu sur GX4000 comme la ligne de commande, construction, puis le
 * jeu dans l'emulateur integre, mene par le joystick 1 (ligne 9 de la matrice du clavier).
 */
package fr.lansavel.build;

import static org.junit.jupiter.api.Assertions.*;

import fr.lansavel.emu.EmuSession;
import fr.lansavel.model.Project;
import fr.lansavel.model.Target;
import java.io.*;
import java.net.Socket;
import java.nio.file.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameModelsTest {

    static final int DROITE = 3, FEU1 = 4;   // bits du joystick 1 sur la ligne 9

    /** Le jeu id construit et lance dans l'emulateur, lu par le serveur de debogage. */
    static class Jeu implements AutoCloseable {
        final Builder b;
        final EmuSession s;
        final AtomicInteger frames = new AtomicInteger();
        final Socket so;
        final BufferedReader in;
        final PrintWriter out;

        Jeu(Path dir, String id, String niveau) throws Exception {
            Project p = ProjectFactory.create(dir.resolve("jeu"), "Mon Jeu", Target.GX4000, 64, 1,
                    StarterTest.TEMPLATES, true, id);
            assertTrue(Files.exists(p.dir.resolve("assets/scenes/" + niveau + ".scn")));
            b = StarterTest.build(p);
            s = GameTest.start(p, frames);
            int port = s.startServer();
            so = new Socket("127.0.0.1", port);
            in = new BufferedReader(new InputStreamReader(so.getInputStream()));
            out = new PrintWriter(so.getOutputStream(), true);
            while (ram("FRAME_COUNT", 2) < 20 && frames.get() < 3000) attend(10);
        }

        int ram(String sym, int n) throws IOException { return StarterTest.ram(in, out, b.symbols.get(sym), n); }

        void attend(int n) throws InterruptedException { StarterTest.waitFrames(frames, n); }

        /** Pousse le bit du joystick pendant n images puis le relache. */
        void pousse(int bit, int n) throws InterruptedException {
            s.key(9, bit, true);
            attend(n);
            s.key(9, bit, false);
            attend(5);
        }

        public void close() throws IOException {
            so.close();
            s.close();
        }
    }

    // le joueur tombe sur la plate-forme sous son depart (rangee 17 de la carte, y = 136), puis va a droite
    @Test
    void plateformes(@TempDir Path dir) throws Exception {
        try (Jeu j = new Jeu(dir, "platform", "niveau1")) {
            j.attend(50);
            int y = j.ram("_JOUEUR_Y", 2), x = j.ram("_JOUEUR_X", 2);
            assertEquals(136 - 16, y);
            assertEquals(1, j.ram("_AU_SOL", 1));
            j.s.key(9, DROITE, true);
            j.attend(20);
            assertTrue(j.ram("_JOUEUR_X", 2) > x);
        }
    }

    // une poussee a droite : le curseur passe a la case suivante, son acteur (sprite materiel 0) 32 pixels plus loin
    @Test
    void plateau(@TempDir Path dir) throws Exception {
        try (Jeu j = new Jeu(dir, "board", "plateau1")) {
            j.attend(50);                                   // plateau dessine, boucle du jeu lancee
            assertEquals(0, j.ram("_CURSEUR_X", 1));
            assertEquals(192, sprite0x(j));
            j.pousse(DROITE, 10);
            assertEquals(1, j.ram("_CURSEUR_X", 1));
            assertEquals(224, sprite0x(j));
        }
    }

    /** x de l'acteur 0 (gdk_actors[0].x, que gdk_update donne au sprite materiel 0). */
    static int sprite0x(Jeu j) throws IOException {
        return StarterTest.ram(j.in, j.out, j.b.symbols.get("GDK_ACTORS") + 2, 2);
    }

    // le pointeur va dans la porte de droite de salle1, le feu 1 y charge salle2
    @Test
    void aventure(@TempDir Path dir) throws Exception {
        try (Jeu j = new Jeu(dir, "adventure", "salle1")) {
            assertEquals(j.b.symbols.get("SCN_SALLE1"), j.ram("GDK_SCN", 2));
            j.s.key(9, DROITE, true);
            for (int i = 0; i < 40 && j.ram("_POINTEUR_X", 2) < 584; i++) j.attend(5);
            j.s.key(9, DROITE, false);
            j.pousse(FEU1, 5);
            assertEquals(j.b.symbols.get("SCN_SALLE2"), j.ram("GDK_SCN", 2));
        }
    }
}
