/*
 * L'émulateur extérieur (réglage caprice32) lancé par Emulator.run sur son stand-in
 * stubs/caprice32/cap32 : le port annoncé par GXDEBUG sert le débogueur.
 */
package fr.lansavel.build;

import static org.junit.jupiter.api.Assertions.*;

import fr.lansavel.model.Project;
import fr.lansavel.model.Target;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds a minimal GX4000 cartridge, launches the external emulator setting through Emulator.run
 * via a generated shell wrapper, and talks to the debug port that the run reports. The port
 * arrives through a CompletableFuture completed by Emulator.run's callback, so the client connects
 * only once it is known. The client is closed and the emulator is stopped before the first log
 * line is checked for the model option.
 */
class EmulatorTest {

    @TempDir Path dir;

    @Test
    void standInServesTheDebugger() throws Exception {
        // The project is built in code rather than from a template, then saved so that
        // Project.load can read it back below.
        Project p = new Project(dir);
        p.name = "Carto";
        p.target = Target.GX4000;
        p.fixRam();
        p.save();
        Files.createDirectories(dir.resolve("src"));
        // This is a one-bank cartridge that disables interrupts and spins in place, giving the
        // emulator a steady program to serve.
        Files.writeString(dir.resolve("src/main.asm"), " buildcpr\n bank 0\n org #0000\n di\nboucle: jr boucle\n");
        Settings s = new Settings();
        s.rasm = Path.of("stubs/rasm/rasm").toAbsolutePath().toString();
        Builder b = new Builder(Project.load(dir), s, m -> {});
        // The empty map requests no breakpoints.
        assertTrue(b.build(Map.of()), () -> b.messages.toString());
        // Le stand-in trouve les classes du studio par $CLASSPATH (target/lib/ n'existe qu'après package).
        Path cap = dir.resolve("cap32");
        // The wrapper passes the test JVM's class path to the stub and hands on every argument
        // through "$@".
        Files.writeString(cap, "#!/bin/sh\nCLASSPATH='" + System.getProperty("java.class.path") + "' exec '"
                + Path.of("stubs/caprice32/cap32").toAbsolutePath() + "' \"$@\"\n");
        assertTrue(cap.toFile().setExecutable(true));
        s.caprice = cap.toString();
        List<String> log = new CopyOnWriteArrayList<>();
        CompletableFuture<Integer> port = new CompletableFuture<>();
        Emulator emulator = new Emulator();
        emulator.run(Project.load(dir), s, log::add, port::complete);
        // The port wait is capped at 90 seconds. The finally block stops the emulator even when
        // the connection or the regs request fails.
        try (DebugClient c = new DebugClient(port.get(90, TimeUnit.SECONDS), new DebugClient.Listener() {
                public void stopped(String reason, DebugClient.Regs regs) {}
                public void running() {}
                public void closed() {}
            })) {
            String regs = c.ask("regs");
            // A missing reply shows the collected emulator log as the failure message.
            assertNotNull(regs, log::toString);
            assertTrue(regs.startsWith("REGS PC="), regs);
        } finally {
            emulator.stop();
        }
        assertTrue(log.get(0).contains("-O system.model=3"), log.get(0));
    }
}
