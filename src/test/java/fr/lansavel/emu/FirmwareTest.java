/*
 * Assembles a CPC project with the rasm at stubs/rasm into build/essai.dsk, boots an emulated 6128
 * with that disk, types a run" command and waits for 300 frames, then reads memory and Z80
 * registers on the emulator thread. build() has to run before run(), because run() inserts the
 * disk image that build() writes. on() has to be called before close(). The tests check three
 * things: that run loads and starts the program, that the firmware's cassette-input calls read a
 * second file from the disk, and that an unknown name leaves the firmware in charge.
 */
package fr.lansavel.emu;

import static org.junit.jupiter.api.Assertions.*;

import fr.lansavel.build.Builder;
import fr.lansavel.build.Settings;
import fr.lansavel.model.Project;
import fr.lansavel.model.Target;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Le firmware de remplacement (stubs/firmware) : un projet CPC construit par le Builder, puis
 * RUN"NOM tapé au clavier de l'EmuSession comme le fait EmuWindow.launch.
 */
class FirmwareTest {

    @TempDir Path dir;

    /** Construit un projet CPC dont main.asm est {@code code} (en &1000) suivi de {@code after}. */
    private Builder build(String code, String after) throws Exception {
        Project p = new Project(dir);
        p.name = "Essai";
        p.target = Target.CPC;
        p.ramKb = 128;
        p.save();
        Files.createDirectories(dir.resolve("src"));
        // The user code sits between the labels cpc_start and code_end at &1000, and
        // build/save.inc is included after it. Anything in after follows that include, which is
        // where the second test adds its extra file.
        Files.writeString(dir.resolve("src/main.asm"), "        org #1000\ncpc_start:\n" + code
                + "code_end:\n        include \"../build/save.inc\"\n" + after);
        Settings s = new Settings();
        // The assembler path is resolved against the working directory, so the tests must run from
        // the project root.
        s.rasm = Path.of("stubs/rasm/rasm").toAbsolutePath().toString();
        Builder b = new Builder(p, s, m -> {});
        // The callback above drops build messages, but they stay in b.messages and are printed
        // only when the build fails.
        assertTrue(b.build(Map.of()), () -> b.messages.toString());
        return b;
    }

    /** Tape run"NAME à la trame 75 d'un 6128 avec la disquette, laisse passer 300 trames. */
    private EmuSession run(String name) throws Exception {
        EmuSession s = new EmuSession(Cpc.Model.CPC6128, 128);
        AtomicInteger frames = new AtomicInteger();
        s.setView(new EmuSession.View() {
            public void frame(int[] argb) { frames.incrementAndGet(); }
            public void state(boolean paused, String reason) {}
        });
        s.insertDisk(dir.resolve("build/essai.dsk"));
        // Max speed lets the 300 frames pass in far less than real time.
        s.setMaxSpeed(true);
        s.typeText("run\"" + name + "\n", 75);
        s.start();
        // Polls every 100 ms, at most 600 times (60 seconds), and stops as soon as 300 frames have
        // been counted.
        for (int i = 0; i < 600 && frames.get() < 300; i++) Thread.sleep(100);
        assertTrue(frames.get() >= 300, "trames : " + frames.get());
        return s;
    }

    /** Lit l'état de la machine sur le fil de l'émulateur. */
    private static <T> T on(EmuSession s, Supplier<T> job) throws Exception {
        var f = new CompletableFuture<T>();
        // If job throws on the emulator thread, the future is never completed, so the wait ends
        // with a timeout after 10 seconds.
        s.post(() -> f.complete(job.get()));
        return f.get(10, TimeUnit.SECONDS);
    }

    /**
     * Reads a little-endian word: mem[a] = 0x34 and mem[a+1] = 0x12 give 0x1234.
     */
    private static int word(Cpc c, int a) { return c.mem[a] & 0xFF | (c.mem[a + 1] & 0xFF) << 8; }

    @Test
    void runLoadsAndStartsTheProgram() throws Exception {
        Builder b = build("        ld hl,#1234\n        ld (#4000),hl\nboucle: jr boucle\n", "");
        EmuSession s = run("ESSAI");
        // All four values are read in one posted job, so they come from the same moment of the
        // running machine.
        int[] st = on(s, () -> new int[] {word(s.cpc, 0x4000), s.cpc.z80.PC, s.cpc.gaROMconfig, s.cpc.z80.IFF1});
        s.close();
        assertEquals(0x1234, st[0]);
        // PC on BOUCLE shows the program reached its endless loop; symbol names are looked up in
        // upper case.
        assertEquals(b.symbols.get("BOUCLE"), st[1]);
        // Both bits 2 and 3 of the gate array ROM configuration must be set.
        assertEquals(0x0C, st[2] & 0x0C, "ROM basse et haute coupées");
        assertEquals(1, st[3], "interruptions permises");
    }

    @Test
    void casInReadsASecondFileOfTheDisk() throws Exception {
        // 20000 octets : deux entrées de répertoire (16 Ko chacune), 20 blocs
        byte[] data = new byte[20000];
        // Each byte depends on its index and its 256-byte page, so shifted or repeated pages show
        // up: i = 256 gives 3329, byte 0x01, where i = 0 gives 0x00.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 13 + i / 256);
        Files.write(dir.resolve("donnees.bin"), data);
        // The program calls the firmware's CAS IN OPEN (&BC77) with the 11-character name and
        // stores the returned length (BC) and load address (DE) at &4002 and &4004. It then calls
        // CAS IN DIRECT (&BC83) into &5000 and CAS IN CLOSE (&BC7A). The marker 0x1234 reaches
        // &4000 only if neither jr nc was taken. The after text writes the data file to the same
        // disk image as DONNEES.BIN, with load address &4000.
        build("""
                        ld b,11
                        ld hl,nom
                        ld de,#3000
                        call #BC77
                        jr nc,fin
                        ld (#4002),bc
                        ld (#4004),de
                        ld hl,#5000
                        call #BC83
                        jr nc,fin
                        call #BC7A
                        ld hl,#1234
                        ld (#4000),hl
                fin:    jr fin
                nom:    db "DONNEES.BIN"
                """, "        bank\n        org #4000\n        incbin \"" + dir.resolve("donnees.bin")
                + "\"\n        save \"DONNEES.BIN\",#4000,20000,DSK,\"" + dir.resolve("build/essai.dsk") + "\"\n");
        // The program name is typed in lower case here.
        EmuSession s = run("essai");
        // The copy starts at &4000, so offset 0x1000 in got is address &5000, where the file was
        // read.
        byte[] got = on(s, () -> java.util.Arrays.copyOfRange(s.cpc.mem, 0x4000, 0x5000 + data.length));
        s.close();
        assertEquals(0x1234, got[0] & 0xFF | (got[1] & 0xFF) << 8, "ouvert et lu");
        assertEquals(20000, got[2] & 0xFF | (got[3] & 0xFF) << 8, "longueur de l'en-tête");
        assertEquals(0x4000, got[4] & 0xFF | (got[5] & 0xFF) << 8, "adresse de chargement");
        assertArrayEquals(data, java.util.Arrays.copyOfRange(got, 0x1000, got.length));
    }

    @Test
    void runOfAMissingNameStartsNothing() throws Exception {
        build("        ld hl,#1234\n        ld (#4000),hl\nboucle: jr boucle\n", "");
        EmuSession s = run("AUTRE");
        int[] st = on(s, () -> new int[] {word(s.cpc, 0x4000), s.cpc.z80.PC, word(s.cpc, 0x1000)});
        s.close();
        assertNotEquals(0x1234, st[0]);
        assertTrue(st[1] >= 0x8000 && st[1] < 0xC000, "le firmware garde la main : " + Integer.toHexString(st[1]));
        // A zero word at &1000 means the program's first bytes were never loaded there.
        assertEquals(0, st[2], "rien de chargé");
    }
}
