package fr.lansavel.build;

import static org.junit.jupiter.api.Assertions.*;

import fr.lansavel.emu.Cpc;
import fr.lansavel.emu.EmuSession;
import fr.lansavel.model.Project;
import fr.lansavel.model.Target;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Le débogueur de bout en bout, sans fenêtre : une cartouche construite par Builder tourne dans
 * une EmuSession avec son serveur ; un DebugClient s'y relie comme le studio (connectDebugger).
 */
class DebuggerTest {

    @TempDir Path dir;
    final List<String> log = new ArrayList<>();
    final LinkedBlockingQueue<Object[]> stops = new LinkedBlockingQueue<>();
    EmuSession session;
    DebugClient client;
    Builder map;
    List<String> src;

    @AfterEach
    void fin() {
        if (client != null) client.close();
        if (session != null) session.close();
    }

    /**
     * Nouveau projet GX4000 du modèle de départ, le texte donné inséré dans sa boucle principale
     * (après « call wait_frame »), la routine donnée ajoutée à la fin ; construit avec des points
     * d'arrêt sur les lignes de src/main.asm qui contiennent les textes donnés, lancé en pause,
     * puis relié comme le studio (EmuWindow.launch, StudioApp.connectDebugger).
     */
    private void lancer(String insertion, String routine, String... bps) throws Exception {
        Project p = ProjectFactory.create(dir.resolve("jeu"), "Mon Jeu", Target.GX4000, 64, 1,
                Path.of("templates").toAbsolutePath(), false, null);
        Path main = p.dir.resolve("src/main.asm");
        String texte = Files.readString(main, StandardCharsets.ISO_8859_1);
        int boucle = texte.indexOf("\n", texte.indexOf("call wait_frame", texte.indexOf("boucle:"))) + 1;
        Files.writeString(main, texte.substring(0, boucle) + insertion + texte.substring(boucle) + routine, StandardCharsets.ISO_8859_1);
        src = Files.readAllLines(main, StandardCharsets.ISO_8859_1);
        Settings s = new Settings();
        s.rasm = Path.of("stubs/rasm/rasm").toAbsolutePath().toString();
        map = new Builder(p, s, log::add);
        Set<Integer> lignes = new java.util.HashSet<>();
        for (String b : bps) lignes.add(ligne(b));
        assertTrue(map.build(Map.of("src/main.asm", lignes)), String.join("\n", log));
        session = new EmuSession(Cpc.Model.CPC6128PLUS, 128, Files.readAllBytes(p.output()));
        session.setSound(false);
        int port = session.startServer();
        session.pauseUser();                                       // comme EmuWindow.launch
        session.start();
        while (!session.isPaused()) Thread.sleep(1);               // (la fenêtre s'affiche avant la connexion)
        client = new DebugClient(port, new DebugClient.Listener() {
            public void stopped(String reason, DebugClient.Regs regs) { stops.add(new Object[]{reason, regs}); }
            public void running() { }
            public void closed() { }
        });
        client.command("histrom 1", r -> { });
        for (String c : CrashAnalyzer.guardCommands(map, true)) client.command(c, r -> { });
        client.clearBreakpoints();
        for (int a : map.breakpointAddrs) client.addBreakpoint(a);
        client.cont();
    }

    /** Numéro (à partir de 1) de la dernière ligne du source qui contient le texte. */
    private int ligne(String texte) {
        for (int i = src.size() - 1; i >= 0; i--) if (src.get(i).contains(texte)) return i + 1;
        throw new AssertionError(texte);
    }

    private DebugClient.Regs arret(String raison) throws InterruptedException {
        Object[] s = stops.poll(5, TimeUnit.SECONDS);
        assertNotNull(s, "pas d'arrêt " + raison);
        assertEquals(raison, s[0]);
        return (DebugClient.Regs) s[1];
    }

    private int adresse(String texte) { return map.addressOf("src/main.asm", ligne(texte)); }

    @Test
    void pointArretPasMemoireProfil() throws Exception {
        lancer("", "", "sprite 0 : le vaisseau", "call read_joy");
        assertEquals(adresse("sprite 0 : le vaisseau"), arret("bp").get("PC"));   // code de départ, passé en un éclair
        client.cont();
        DebugClient.Regs r = arret("bp");
        assertEquals(adresse("call read_joy"), r.get("PC"));
        assertEquals(new Builder.SourceLine("src/main.asm", ligne("call read_joy")), map.lineAt(r.get("PC")));
        assertEquals(map.symbols.get("STACK_TOP"), r.get("SP"));
        client.step();                                             // entre dans read_joy
        r = arret("step");
        assertEquals(map.symbols.get("READ_JOY"), r.get("PC"));
        assertEquals(map.symbols.get("STACK_TOP") - 2, r.get("SP"));
        client.stepOut();                                          // revient après le call
        assertEquals(adresse("E = commandes"), arret("step").get("PC"));
        client.cont();
        assertEquals(adresse("call read_joy"), arret("bp").get("PC"));
        client.stepOver();                                         // read_joy passé d'un coup
        assertEquals(adresse("E = commandes"), arret("step").get("PC"));
        // les variables écrites par le programme, lues à travers la mémoire vue par le Z80 et en RAM
        int y = map.symbols.get("VAISSEAU_Y");
        assertArrayEquals(new byte[]{(byte) (184 - 16)}, client.askMemory(y, 1));
        byte[][] ram = new byte[1][];
        client.ram(map.symbols.get("FRAME_COUNT"), 2, d -> ram[0] = d);
        client.askMemory(0, 1);                                    // réponses dans l'ordre : ram est servi avant
        assertTrue((ram[0][0] & 0xFF | ram[0][1] << 8) > 0);

        client.clearBreakpoints();
        client.command("prof clear", x -> { });
        client.command("prof on", x -> { });
        client.cont();
        Thread.sleep(1000);
        Path dump = dir.resolve("prof.bin");
        assertEquals("OK", client.ask("prof off"));
        assertEquals("OK", client.ask("prof save " + dump));
        String rapport = Profiler.report(dump, map, 1);
        assertTrue(rapport.contains("wait_frame") && rapport.contains("boucle"), rapport);
        assertTrue(rapport.matches("(?s).*temps libre.*: [5-9]\\d %.*"), rapport);
    }

    /** Longue session : les positions des traces (hist, jumps) ont passé 2^31 ; les réponses restent de la taille demandée. */
    @Test
    void traceApresLongueSession() throws Exception {
        lancer("", "");
        var pos = new java.lang.reflect.Field[]{EmuSession.class.getDeclaredField("hpos"), EmuSession.class.getDeclaredField("jpos")};
        for (var f : pos) f.setAccessible(true);
        session.post(() -> {
            try {
                for (var f : pos) f.setInt(session, Integer.MAX_VALUE);  // plusieurs heures de jeu
            } catch (IllegalAccessException e) { throw new AssertionError(e); }
        });
        Thread.sleep(500);
        String hist = client.ask("hist 16"), jumps = client.ask("jumps 4");
        assertNotNull(hist, "hist sans réponse");
        assertEquals(17, hist.split(" ").length, hist);
        assertNotNull(jumps, "jumps sans réponse");
        assertEquals(5, jumps.split(" ").length, jumps);
    }

    /** La faute arrive au premier tour de la boucle principale : la garde est déjà armée. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "jp #7000|crash:pc|jp #7000|hors du programme : &7000",
        "ld sp,#7000|crash:sp|ld sp,#7000|Débordement de pile",
        "di\\n halt|crash:halt|halt|HALT avec les interruptions coupées"})
    void plantageSurveille(String faute, String raison, String coupable, String titre) throws Exception {
        lancer(" call faute\n", "faute: " + faute.replace("\\n", "\n") + "\n ret\n");
        DebugClient.Regs r = arret(raison);
        CrashAnalyzer.Report rep = new CrashAnalyzer(client, map, true).run(raison, r);
        assertTrue(rep.title.contains(titre), rep.text());
        assertEquals(new Builder.SourceLine("src/main.asm", ligne(coupable)), rep.where, rep.text());
        assertTrue(rep.text().contains("main.asm:" + ligne(coupable)), rep.text());
    }

    /** Ctrl+F7 sur un programme figé : 1 s d'observation (prof), pause, instantané, analyse. */
    @Test
    void programmeFige() throws Exception {
        lancer(".fige: ld a,(ennemi_dx)\n cp 2\n jr nz,.fige\n", "");
        Thread.sleep(500);
        client.command("prof clear", x -> { });
        client.command("prof on", x -> { });
        Thread.sleep(1000);
        client.pause();
        DebugClient.Regs r = arret("pause");
        Path snap = dir.resolve("obs.bin");
        assertEquals("OK", client.ask("prof off"));
        assertEquals("OK", client.ask("prof save " + snap));
        CrashAnalyzer.Report rep = new CrashAnalyzer(client, map, true).run("pause", r, snap);
        assertTrue(rep.title.contains("il tourne en boucle"), rep.text());
        assertTrue(rep.where != null && rep.where.line() >= ligne(".fige:") && rep.where.line() <= ligne("jr nz,.fige"), rep.text());
    }

    /** Analyse sans carte de construction (permise par le constructeur) : boucle après DI. */
    @Test
    void boucleSansCarte() throws Exception {
        lancer(" di\n.fige: inc a\n jr .fige\n", "");
        Thread.sleep(500);
        client.pause();
        CrashAnalyzer.Report rep = new CrashAnalyzer(client, null, true).run("pause", arret("pause"));
        assertTrue(rep.title.startsWith("Boucle sans fin, interruptions coupées"), rep.text());
    }
}
