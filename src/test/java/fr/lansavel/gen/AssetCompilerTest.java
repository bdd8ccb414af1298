/*
 * Writes a project for the given target holding one asset of each kind, reloads it from disk and
 * runs AssetCompiler.compile. It then checks labels and equates in build/gen.asm, the sizes of the
 * generated binaries, and lines of the generated include files. The CPC run must produce no
 * messages. An image whose name suffix is not a bank number yields a single message, while the
 * sound is still compiled. The GX4000 run writes hardware sprite data and no save.inc.
 */
package fr.lansavel.gen;

import static org.junit.jupiter.api.Assertions.*;

import fr.lansavel.model.Palette;
import fr.lansavel.model.Project;
import fr.lansavel.model.Sprite;
import fr.lansavel.model.Target;
import fr.lansavel.model.TileMap;
import fr.lansavel.model.Tileset;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** L'étape des actifs de la construction, sur un projet écrit par le test. */
class AssetCompilerTest {

    @TempDir Path dir;

    private Project projet(Target t) throws Exception {
        // Each target gets its own subdirectory of the temporary directory.
        Project p = new Project(dir.resolve(t.name()));
        p.name = "Essai";
        p.target = t;
        p.ramKb = 128;
        // fixRam is applied before save, so the project file holds its result.
        p.fixRam();
        Files.createDirectories(p.dir);
        p.save();
        Files.createDirectories(p.assets("sprites"));
        // A 4x4 sprite, one ink digit per pixel.
        Sprite.fromRows("1221", "2332", "2332", "1221").save(p.assets("sprites").resolve("vaisseau.spr"));
        Palette.of(0x000, 0xfff, 0xf00, 0x0f0, 0x00f, 0xff0, 0x0ff, 0xf0f, 0x888, 0x444, 0x800, 0x080,
                0x008, 0x880, 0x088, 0x808).save(p.assets("palettes").resolve("ecran.pal"));
        Tileset ts = new Tileset();
        ts.addTile();
        // Tile 0 gets ink 3 in its first pixel and flag 1, so both its data and its TFLAGS table
        // have something to write.
        ts.tiles.get(0)[0][0] = 3;
        ts.flags.set(0, 1);
        Files.createDirectories(p.assets("tuiles"));
        ts.save(p.assets("tuiles").resolve("decor.til"));
        TileMap m = new TileMap();
        m.tileset = "decor";
        m.resize(4, 3);
        Files.createDirectories(p.assets("cartes"));
        m.save(p.assets("cartes").resolve("niveau.map"));
        Files.createDirectories(p.assets("sons"));
        Files.writeString(p.assets("sons").resolve("musique.snd"), "A : C4 E4 G4\n");
        // The project is reloaded so the compiler sees what was saved, not the objects built here.
        return Project.load(p.dir);
    }

    @Test
    void cpc() throws Exception {
        Project p = projet(Target.CPC);
        AssetCompiler ac = new AssetCompiler(p);
        ac.compile();
        // On failure the list of messages is printed.
        assertEquals(0, ac.messages.size(), ac.messages.toString());
        Path b = p.build();
        String gen = Files.readString(b.resolve("gen.asm"));
        for (String lab : new String[]{"pal_screen:", "F_VAISSEAU equ 0", "M0_VAISSEAU equ 0",
                "TILES_DECOR_N equ 1", "TFLAGS_DECOR:", "MAP_NIVEAU_W equ 4", "MAP_NIVEAU_TILES equ TILES_DECOR",
                "MUSIQUE_OFS equ 0", "snd_lists:"})
            assertTrue(gen.contains(lab), lab);
        assertEquals(472, Files.size(b.resolve("font.bin")));
        // 4x4 pixels at two pixels per byte in mode 0 make 8 bytes.
        assertEquals(8, Files.size(b.resolve("sprites_m0.bin")));
        // One byte per cell: 4 x 3 = 12.
        assertEquals(12, Files.size(b.resolve("map_niveau.bin")));
        assertTrue(Files.size(b.resolve("tiles_decor.bin")) > 0);
        assertTrue(Files.readString(b.resolve("images.inc")).contains("MAP_NIVEAU: incbin \"map_niveau.bin\""));
        assertTrue(Files.readString(b.resolve("save.inc")).contains("DSK"));
        assertTrue(Files.readString(b.resolve("config.inc")).contains("SOUND_SW        equ 1"));
    }

    @Test
    void imageANomSansBanque() throws Exception {
        // « @2x » n'est pas un numéro de banque : l'image est signalée et laissée, le reste se fait
        Project p = projet(Target.CPC);
        Files.createDirectories(p.assets("images"));
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", p.assets("images").resolve("logo@2x.png").toFile());
        AssetCompiler ac = new AssetCompiler(p);
        ac.compile();
        // Exactly one message is expected, and it starts with the image's file name.
        assertEquals(1, ac.messages.size(), ac.messages.toString());
        assertTrue(ac.messages.get(0).startsWith("logo@2x.png : "), ac.messages.toString());
        // The sound is still compiled after the image is refused.
        assertTrue(Files.readString(p.build().resolve("gen.asm")).contains("MUSIQUE_OFS equ 0"));
    }

    @Test
    void gx4000() throws Exception {
        Project p = projet(Target.GX4000);
        new AssetCompiler(p).compile();
        Path b = p.build();
        String gen = Files.readString(b.resolve("gen.asm"));
        assertTrue(gen.contains("pal_sprites: dw"));
        assertTrue(gen.contains("MUSIQUE_CH equ 0"));
        assertFalse(Files.exists(b.resolve("save.inc")));
        // 16x16 pixels par image de sprite matériel
        assertEquals(256, Files.size(b.resolve("sprites.bin")));
        assertEquals(472, Files.size(b.resolve("font.bin")));
        assertTrue(Files.readString(b.resolve("config.inc")).contains("ASIC            equ 1"));
    }
}
