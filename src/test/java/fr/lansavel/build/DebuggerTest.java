package fr.lansavel.build;

import static org.junit.jupiter.api.Assertions.*;

import fr.lansavel.emu.Cpc;
import fr.lansavel.emu.EmuSession;
import fr.lansavel.model.Project;
import fr.lansavel.model.Target;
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

    static final String PROGRAMME = """
             buildcpr
             bank 0
             org #0000
            STACK_TOP equ #C000
            VPTR equ #8000
             di
             ld sp,STACK_TOP
             jp debut
             org #0038
             ei
             ret
            debut:
             im 1
             ei
            boucle:
             call travail
             call wait_frame
             jr boucle
            travail:
             ld hl,VPTR
             inc (hl)
             ld a,(hl)
             ld (VPTR+1),a
             ret
            wait_frame:
             halt
             ret
            """;

    @AfterEach
    void fin() {
        if (client != null) client.close();
        if (session != null) session.close();
    }

    /** Construit src/main.asm (points d'arrêt sur les lignes données), lance la cartouche et s'y relie. */
    private void lancer(String programme, boolean garde, String... bps) throws Exception {
        Project p = new Project(dir);
        p.name = "Essai";
        p.target = Target.GX4000;
        p.fixRam();
        Files.createDirectories(dir.resolve("src"));
        p.save();
        Files.writeString(dir.resolve("src/main.asm"), programme);
        src = programme.lines().toList();
        Settings s = new Settings();
        s.rasm = Path.of("stubs/rasm/rasm").toAbsolutePath().toString();
        map = new Builder(Project.load(dir), s, log::add);
        Set<Integer> lignes = new java.util.HashSet<>();
        for (String b : bps) lignes.add(ligne(b));
        assertTrue(map.build(Map.of("src/main.asm", lignes)), String.join("\n", log));
        session = new EmuSession(Cpc.Model.CPC6128PLUS, 128, Files.readAllBytes(p.output()));
        session.setSound(false);
        int port = session.startServer();
        session.start();
        client = new DebugClient(port, new DebugClient.Listener() {
            public void stopped(String reason, DebugClient.Regs regs) { stops.add(new Object[]{reason, regs}); }
            public void running() { }
            public void closed() { }
        });
        // Comme StudioApp.connectDebugger : garde, puis points d'arrêt de la construction.
        if (garde) for (String c : CrashAnalyzer.guardCommands(map, true)) client.command(c, r -> { });
        client.clearBreakpoints();
        for (int a : map.breakpointAddrs) client.addBreakpoint(a);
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
        lancer(PROGRAMME, true, "call travail");
        DebugClient.Regs r = arret("bp");
        assertEquals(adresse("call travail"), r.get("PC"));
        assertEquals(new Builder.SourceLine("src/main.asm", ligne("call travail")), map.lineAt(r.get("PC")));
        assertEquals(0xC000, r.get("SP"));
        client.step();                                             // entre dans travail
        r = arret("step");
        assertEquals(map.symbols.get("TRAVAIL"), r.get("PC"));
        assertEquals(0xBFFE, r.get("SP"));
        client.stepOut();                                          // revient après le call
        assertEquals(adresse("call wait_frame"), arret("step").get("PC"));
        client.stepOver();                                         // wait_frame passé d'un coup
        assertEquals(adresse("jr boucle"), arret("step").get("PC"));
        byte[] m = client.askMemory(0x8000, 2);
        assertEquals(2, m.length);
        assertTrue(m[0] != 0 && m[0] == m[1], m[0] + " " + m[1]);

        client.clearBreakpoints();
        client.command("prof clear", x -> { });
        client.command("prof on", x -> { });
        client.cont();
        Thread.sleep(600);
        Path dump = dir.resolve("prof.bin");
        assertEquals("OK", client.ask("prof off"));
        assertEquals("OK", client.ask("prof save " + dump));
        String rapport = Profiler.report(dump, map, 1);
        assertTrue(rapport.contains("wait_frame") && rapport.contains("boucle") && rapport.contains("travail"), rapport);
        assertTrue(rapport.matches("(?s).*temps libre.*: (9\\d|100) %.*"), rapport);
    }

    /** Début commun des programmes qui plantent : une seconde d'attente (la garde s'arme), puis la faute. */
    static final String DEBUT = PROGRAMME.substring(0, PROGRAMME.indexOf("boucle:")) + " ld b,50\nattente: halt\n djnz attente\n";

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "jp #7000|crash:pc|jp #7000|hors du programme : &7000",
        "ld sp,VPTR-#100|crash:sp|ld sp,VPTR-#100|Débordement de pile",
        "di\\n halt|crash:halt|halt|HALT avec les interruptions coupées"})
    void plantageSurveille(String faute, String raison, String coupable, String titre) throws Exception {
        String prog = DEBUT + " " + faute.replace("\\n", "\n") + "\n nop\n";
        lancer(prog, true);
        DebugClient.Regs r = arret(raison);
        CrashAnalyzer.Report rep = new CrashAnalyzer(client, map, true).run(raison, r);
        assertTrue(rep.title.contains(titre), rep.text());
        assertEquals(new Builder.SourceLine("src/main.asm", ligne(coupable)), rep.where, rep.text());
        assertTrue(rep.text().contains("main.asm:" + ligne(coupable)), rep.text());
    }

    /** Ctrl+F7 sur un programme figé : 1 s d'observation (prof), pause, instantané, analyse. */
    @Test
    void programmeFige() throws Exception {
        String prog = DEBUT + "fige: ld a,(VPTR)\n cp 1\n jr nz,fige\n";
        lancer(prog, true);
        Thread.sleep(1500);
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
        assertTrue(rep.where != null && rep.where.line() >= ligne("fige:") && rep.where.line() <= ligne("jr nz,fige"), rep.text());
    }
}
