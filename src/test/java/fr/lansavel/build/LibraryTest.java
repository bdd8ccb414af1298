/*
 * Integration tests for the assembly library routines, from project creation to reading emulated
 * memory. Each test calls build(), which creates a starter project, adds shared assets plus its
 * own, splices library calls into main.asm and assembles it with the rasm stub. The test then runs
 * the result in an EmuSession and opens a DebugClient on it. common() compares memory with the
 * built binaries and symbol values. build() must run first because it sets the fields p and b,
 * which bin(), sym() and common() read.
 */
package fr.lansavel.build;

import static org.junit.jupiter.api.Assertions.*;

import fr.lansavel.emu.Cpc;
import fr.lansavel.emu.EmuSession;
import fr.lansavel.model.Project;
import fr.lansavel.model.Target;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Les routines de la bibliothèque pour les actifs générés (templates/lib) : un projet de départ
 * créé comme par « new », des actifs ajoutés, un main.asm qui appelle chaque routine une fois ;
 * le Builder le construit, l'EmuSession l'exécute, le débogueur lit la mémoire.
 */
class LibraryTest {

    @TempDir Path dir;
    Project p;
    Builder b;

    /**
     * Projet de départ + animation, tuiles, carte, image et {@code plus} (paires fichier, texte) ;
     * {@code code} avant la boucle du départ, {@code fin} à la fin de main.asm.
     */
    private void build(Target t, int ram, int mode, String code, String fin, String... plus) throws Exception {
        // The project lives in the jeu subfolder of the JUnit temporary directory, so each test
        // starts from an empty tree.
        p = ProjectFactory.create(dir.resolve("jeu"), "Essai", t, ram, mode, new Settings().templatesDir());
        write("animations/vole.ani", "images vaisseau ennemi\ndelai 2\nmode aller_retour\n");
        write("tuiles/decor.til", "size 8 2\ntile 0\n12345678\n9abcdef1\ntile 1 flags 1\nffff1111\n22223333\n");
        write("cartes/niveau.map", "tuiles decor\nsize 3 2\n00 01 00\n01 01 00\n");
        png("logo.png");
        // Extra assets come as path/text pairs, so an odd-length plus array makes plus[i + 1] go
        // out of bounds.
        for (int i = 0; i < plus.length; i += 2) write(plus[i], plus[i + 1]);
        Path main = p.dir.resolve("src/main.asm");
        // The spliced code fills res: byte 0 is anim_start's A, bytes 1 to 6 are six anim_step
        // results, and bytes 7 and 8 are map_solid at (1,0) and (2,1). carte holds the map size,
        // the tile size, a zero, then three pointers. If the template lacks the boucle: or titre:
        // marker, replace leaves the text unchanged and nothing is inserted.
        String s = Files.readString(main)
                .replace("\nboucle:", "\n" + """
                        VAR etat,5
                        VAR res,9
                        ld ix,etat
                        ld hl,ANIM_VOLE
                        call anim_start
                        ld hl,res
                        ld (hl),a
                        inc hl
                        ld b,6
                .t_anim:
                        call anim_step
                        ld (hl),a
                        inc hl
                        djnz .t_anim
                        ld hl,IMG_LOGO
                        ld d,IMG_LOGO_W
                        ld e,IMG_LOGO_H
                        ld b,4
                        ld c,100
                        call img_draw
                        ld ix,carte
                        ld b,40
                        ld c,24
                        call map_draw
                        ld bc,#0100
                        call map_solid
                        ld (res+7),a
                        ld bc,#0201
                        call map_solid
                        ld (res+8),a
                """ + code + "\nboucle:")
                .replace("\ntitre:", "\n" + """
                carte:  db MAP_NIVEAU_W,MAP_NIVEAU_H,TILES_DECOR_W,TILES_DECOR_H,0
                        dw MAP_NIVEAU,TILES_DECOR,TFLAGS_DECOR
                titre:""") + fin;
        Files.writeString(main, s);
        Settings st = new Settings();
        // The stub path is resolved against the working directory, so the tests must run from the
        // project root.
        st.rasm = Path.of("stubs/rasm/rasm").toAbsolutePath().toString();
        b = new Builder(Project.load(p.dir), st, m -> {});
        assertTrue(b.build(Map.of()), () -> b.messages.toString());
    }

    private void write(String asset, String text) throws Exception {
        if (asset.endsWith(".png")) { png(asset); return; }
        // The part before the first slash picks the asset folder; a name without a slash makes
        // indexOf return -1, and substring throws.
        Path f = p.assets(asset.substring(0, asset.indexOf('/'))).resolve(asset.substring(asset.indexOf('/') + 1));
        Files.createDirectories(f.getParent());
        Files.writeString(f, text);
    }

    /** Image 6x3 : blanc, vert, bleu, noir, ligne après ligne décalés. */
    private void png(String name) throws Exception {
        var img = new BufferedImage(6, 3, BufferedImage.TYPE_INT_RGB);
        int[] c = {0xFFFFFF, 0x00FF00, 0x0000FF, 0};
        // The colour index is (x + y) % 4, so each row starts one colour later; for example pixel
        // (5,2) gives 7 % 4 = 3, black.
        for (int y = 0; y < 3; y++) for (int x = 0; x < 6; x++) img.setRGB(x, y, c[(x + y) % 4]);
        ImageIO.write(img, "png", p.assets("images").resolve(name).toFile());
    }

    private byte[] bin(String name) throws Exception { return Files.readAllBytes(p.dir.resolve("build").resolve(name)); }

    /** Lance la session, laisse passer {@code n} trames, garde la dernière image. */
    private EmuSession run(EmuSession s, int n, AtomicReference<int[]> shot) throws Exception {
        AtomicInteger frames = new AtomicInteger();
        s.setView(new EmuSession.View() {
            // Only frame number n is cloned; later frames keep counting but are discarded.
            public void frame(int[] argb) { if (frames.incrementAndGet() == n) shot.set(argb.clone()); }
            public void state(boolean paused, String reason) {}
        });
        s.setSound(false);
        s.setMaxSpeed(true);
        s.start();
        // The wait is at most 600 sleeps of 100 ms, about a minute, before the assertion reports
        // the count reached.
        for (int i = 0; i < 600 && frames.get() < n; i++) Thread.sleep(100);
        assertTrue(frames.get() >= n, "trames : " + frames.get());
        return s;
    }

    private static byte[] read(DebugClient c, String verb, int a, int n) throws Exception {
        var f = new CompletableFuture<byte[]>();
        // The tests use "mem" only where the check depends on the bank or page currently mapped;
        // every other read uses "ram".
        if (verb.equals("ram")) c.ram(a, n, f::complete); else c.memory(a, n, f::complete);
        return f.get(5, TimeUnit.SECONDS);
    }

    private static DebugClient client(EmuSession s) throws Exception {
        return new DebugClient(s.startServer(), new DebugClient.Listener() {
            public void stopped(String reason, DebugClient.Regs regs) {}
            public void running() {}
            public void closed() {}
        });
    }

    private int sym(String name) { return b.symbols.get(name); }

    /** Ce que main.asm a dessiné et rangé : animation, image, carte, map_solid. */
    private void common(DebugClient c) throws Exception {
        int v = sym("F_VAISSEAU"), e = sym("F_ENNEMI");
        assertNotEquals(v, e);
        // With delay 2 and a bounce between two images, start gives V, then the steps give V E E V
        // V E. Map cell (1,0) is tile 01, which has flags 1, so it yields 1; cell (2,1) is tile
        // 00, which yields 0.
        assertArrayEquals(new byte[] {(byte) v, (byte) v, (byte) e, (byte) e, (byte) v, (byte) v, (byte) e, 1, 0},
                read(c, "ram", sym("RES"), 9), "anim_start, anim_step x6 (delai 2, aller-retour), map_solid (1,0) et (2,1)");
        byte[] img = bin("img_logo.bin");
        int w = sym("IMG_LOGO_W");
        for (int y = 0; y < 3; y++)
            assertArrayEquals(Arrays.copyOfRange(img, y * w, y * w + w), read(c, "ram", screen(4, 100 + y), w), "image ligne " + y);
        byte[] tiles = bin("tiles_decor.bin"), map = bin("map_niveau.bin");
        int tw = sym("TILES_DECOR_W");
        for (int cell = 0; cell < 6; cell++)
            for (int l = 0; l < 2; l++) {
                // Tiles are two lines high, so line l of tile t starts at (t*2 + l)*tw; for map
                // value 1 and l = 1 that is 3*tw.
                int o = (map[cell] * 2 + l) * tw;
                assertArrayEquals(Arrays.copyOfRange(tiles, o, o + tw),
                        read(c, "ram", screen(40 + cell % 3 * tw, 24 + cell / 3 * 2 + l), tw), "case " + cell + " ligne " + l);
            }
    }

    /**
     * The screen starts at &C000, with 80 bytes per character row and &800 between the lines
     * inside it; screen(4,100) = &C000 + 960 + &2000 + 4 = &E3C4.
     */
    private static int screen(int x, int y) { return 0xC000 + y / 8 * 80 + y % 8 * 0x800 + x; }

    @Test
    void plusCartridge() throws Exception {
        build(Target.CPC_PLUS, 128, 1, """
                        ld hl,RASTER_CIEL
                        call raster_start
                        ld a,1
                        call select_page
                """, "        bank 1\n        org #C000\n        db #5A,#A5\n",
                "rasters/ciel.ras", "100 0 #F80\n150 0 #001 ; retour a la couleur d'origine\n");
        var shot = new AtomicReference<int[]>();
        EmuSession s = run(new EmuSession(Cpc.Model.CPC6128PLUS, 128, bin("essai.cpr")), 100, shot);
        try (DebugClient c = client(s)) {
            common(c);
            assertArrayEquals(new byte[] {0x5A, (byte) 0xA5}, read(c, "mem", 0xC000, 2), "page 1 en &C000");
            // FRAME_COUNT must still change 300 ms later, which shows that frames are still
            // counted after the test code has run.
            byte[] t0 = read(c, "ram", sym("FRAME_COUNT"), 2);
            Thread.sleep(300);
            assertFalse(Arrays.equals(t0, read(c, "ram", sym("FRAME_COUNT"), 2)), "les images sont encore comptées");
        } finally { s.close(); }
        // colonne du milieu : l'encre 0 est #F80 (239, 127, 0) des lignes 101 à 150
        int[] f = shot.get();
        int n = 0;
        // Every other pixel row of the 768-wide picture is sampled at column 384; the 50 raster
        // lines from 101 to 150 should give about 50 hits, and the bounds allow a margin of two.
        for (int y = 0; y < 540; y += 2) if (f[y * 768 + 384] == 0xFFEF7F00) n++;
        assertTrue(n >= 48 && n <= 52, "lignes a #F80 : " + n);
    }

    @Test
    void cpcDiskWithBank() throws Exception {
        build(Target.CPC, 128, 0, """
                        ld a,IMG_FOND_BANK
                        call bank_set
                """, "", "fond@4.png", "");
        EmuSession s = new EmuSession(Cpc.Model.CPC6128, 128);
        s.insertDisk(p.output());
        s.typeText("run\"essai\n", 75);
        // More frames are allowed here than for the cartridge, because the typed command and the
        // disk load come first.
        run(s, 300, new AtomicReference<>());
        try (DebugClient c = client(s)) {
            common(c);
            byte[] bank = bin("bank4.bin");
            // This check reads through "mem" so that it sees the bank selected by bank_set, not
            // the underlying RAM.
            assertArrayEquals(bank, read(c, "mem", sym("IMG_FOND"), bank.length), "banque 4 en &4000");
        } finally { s.close(); }
    }
}
