/*
 * Tests des modeles de projet (templates/) : nouveau projet, construction par l'assembleur de
 * remplacement, puis execution dans l'emulateur integre, comme la ligne de commande enchaine
 * new, build et run. Aussi : changement de cible (updateLib) et bibliotheque DMA a jour.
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
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class StarterTest {

    static final Path TEMPLATES = Path.of("templates").toAbsolutePath();

    static Builder build(Project p) throws Exception {
        Settings s = new Settings();
        s.rasm = Path.of("stubs/rasm/rasm").toAbsolutePath().toString();
        Builder b = new Builder(p, s, l -> {});
        assertTrue(b.build(new HashMap<>()), () -> "construction : " + b.messages);
        assertTrue(b.messages.stream().noneMatch(Builder.Message::error), () -> b.messages.toString());
        return b;
    }

    static Project create(Path dir, Target t) throws Exception {
        return ProjectFactory.create(dir, "Mon Jeu", t, t.plus ? 64 : 128, t.plus ? 1 : 0, TEMPLATES, false, null);
    }

    // new -> build -> run : titre et sprites a l'ecran, images comptees, vaisseau mene par le joystick
    @ParameterizedTest
    @EnumSource(Target.class)
    void nouveauProjetConstruitEtTourne(Target t, @TempDir Path dir) throws Exception {
        Project p = create(dir.resolve("jeu"), t);
        Builder b = build(p);
        EmuSession s = t.plus ? new EmuSession(Cpc.Model.CPC6128PLUS, 128, Files.readAllBytes(p.output()))
                : new EmuSession(Cpc.Model.CPC6128, 128);
        AtomicInteger frames = new AtomicInteger();
        int[][] picture = new int[1][];
        s.setSound(false);
        s.setMaxSpeed(true);
        s.setView(new EmuSession.View() {
            public void frame(int[] argb) { picture[0] = argb.clone(); frames.incrementAndGet(); }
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
            for (int i = 0; i < 60 && count < 50; i++) {
                waitFrames(frames, 50);
                count = ram(in, out, b.symbols.get("FRAME_COUNT"), 2);
            }
            assertTrue(count >= 50, "frame_count = " + count);
            assertTrue(Arrays.stream(picture[0]).distinct().count() >= 4, "image d'une seule couleur");
            int x = ram(in, out, b.symbols.get("VAISSEAU_X"), 1);
            s.key(9, 3, true);                          // joystick 1 a droite
            waitFrames(frames, 20);
            assertTrue(ram(in, out, b.symbols.get("VAISSEAU_X"), 1) > x);
        } finally {
            s.close();
        }
    }

    static void waitFrames(AtomicInteger frames, int n) throws InterruptedException {
        int end = frames.get() + n;
        for (int i = 0; i < 2000 && frames.get() < end; i++) Thread.sleep(10);
    }

    /** Mot little-endian lu en RAM par le serveur de debogage ("ram ADDR n" -> "MEM ADDR hex"). */
    static int ram(BufferedReader in, PrintWriter out, int addr, int n) throws IOException {
        out.println(String.format("ram %04X %d", addr, n));
        String hex = in.readLine().split(" ")[2];
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = v << 8 | Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return v;
    }

    // changement de cible : updateLib apporte lib/plus et le projet se construit de nouveau
    @Test
    void changementDeCible(@TempDir Path dir) throws Exception {
        Project p = create(dir, Target.CPC);
        assertFalse(Files.exists(dir.resolve("lib/plus")));
        p.target = Target.GX4000;
        p.fixRam();
        p.screenMode = 1;                               // comme StudioApp.changeTarget
        ProjectFactory.updateLib(p, TEMPLATES);
        assertTrue(Files.exists(dir.resolve("lib/plus/dma.asm")));
        Files.copy(TEMPLATES.resolve("starter-plus/src/main.asm"), dir.resolve("src/main.asm"),
                StandardCopyOption.REPLACE_EXISTING);
        build(p);
        assertTrue(Files.size(p.output()) > 16384);
    }

    // la bibliotheque DMA d'un nouveau projet Plus n'est pas l'ancienne
    @Test
    void dmaAJour(@TempDir Path dir) throws Exception {
        assertFalse(ProjectFactory.oldDmaLib(create(dir, Target.CPC_PLUS)));
    }
}
