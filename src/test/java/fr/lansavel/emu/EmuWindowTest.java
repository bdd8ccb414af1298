/*
 * Tests de la fenêtre de l'émulateur sous Xvfb, sur une cartouche construite par stubs/rasm et
 * ouverte par openFree comme le fait la commande emu : images, capture rapide du menu, clavier
 * jusqu'à la matrice du CPC, changement de machine au menu, documents des menus Aide. JavaFX est
 * démarré une fois.
 */
package fr.lansavel.emu;

import static org.junit.jupiter.api.Assertions.*;

import fr.lansavel.build.Builder;
import fr.lansavel.build.Settings;
import fr.lansavel.model.Project;
import fr.lansavel.model.Target;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmuWindowTest {

    @TempDir static Path dir;
    static Path cpr;
    EmuWindow win;

    @BeforeAll
    static void setUp() throws Exception {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException dejaDemarre) {
            // JavaFX déjà lancé par une autre classe de tests
        }
        Platform.setImplicitExit(false);
        Project p = new Project(dir);
        p.name = "Carto";
        p.target = Target.GX4000;
        p.fixRam();
        p.save();
        Files.createDirectories(dir.resolve("src"));
        // Stylos 0 et 1 bleu et rouge, une moitié de l'écran en stylo 1, puis une boucle.
        Files.writeString(dir.resolve("src/main.asm"), """
                 buildcpr
                 bank 0
                 org #0000
                 di
                 ld bc,#7F89
                 out (c),c
                 ld bc,#7F00
                 out (c),c
                 ld c,#44
                 out (c),c
                 ld bc,#7F01
                 out (c),c
                 ld c,#4C
                 out (c),c
                 ld hl,#C000
                 ld de,#C001
                 ld bc,#1FFF
                 ld (hl),#F0
                 ldir
                boucle: jr boucle
                """);
        Settings s = new Settings();
        s.rasm = Path.of("stubs/rasm/rasm").toAbsolutePath().toString();
        Builder b = new Builder(Project.load(dir), s, m -> {});
        assertTrue(b.build(Map.of()), () -> b.messages.toString());
        cpr = dir.resolve("build/carto.cpr");
    }

    @AfterEach
    void close() throws Exception {
        if (win != null) fx(() -> { win.close(); return null; });
    }

    static <T> T fx(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /** Lit un état de la machine sur le fil de l'émulateur. */
    static <T> T emu(EmuSession s, Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        s.post(() -> {
            try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        return f.get(10, TimeUnit.SECONDS);
    }

    private void open() throws Exception {
        win = fx(() -> EmuWindow.openFree(cpr, null, null, s -> {}));
    }

    /** Appui (ou relâchement) d'une touche dans la fenêtre, comme au clavier. */
    private void key(KeyCode code, boolean down) throws Exception {
        fx(() -> {
            Event.fireEvent(win.stage().getScene(), new KeyEvent(down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED,
                    "", "", code, false, false, false, false));
            return null;
        });
    }

    private void press(KeyCode... codes) throws Exception {
        for (KeyCode c : codes) {
            key(c, true);
            key(c, false);
        }
    }

    /** Ligne de la matrice du clavier lue comme le firmware : PPI, puis registre 14 du PSG. */
    private int row(int r) throws Exception {
        Cpc cpc = win.session().cpc;
        return emu(win.session(), () -> {
            cpc.out(0xF700, 0x92);
            cpc.psg.regSelect = 14;
            cpc.out(0xF600, 0x40 | r);
            return cpc.in(0xF400);
        });
    }

    @Test
    void theAideMenusFindTheirDocuments() {
        // Seul le résultat compte : un ouvreur absent ou en échec pendant le test est sans effet.
        for (String nom : new String[] { "GX_Studio_documentation.pdf", EmuWindow.MANUAL,
                "Emulateur_integre_LansaVel_en.pdf", "Emulateur_fonctionnement_interne.pdf",
                "Fiche_plan_memoire_CPC.pdf", "Installation_rapide_LansaVel.pdf" })
            assertTrue(EmuWindow.openDocument(nom, null), nom);
    }

    @Test
    void cartridgeShowsFrames() throws Exception {
        open();
        ImageView view = (ImageView) ((StackPane) ((BorderPane) win.stage().getScene().getRoot()).getCenter())
                .getChildren().get(0);
        int colours = 0;
        for (int i = 0; i < 100 && colours < 3; i++) {
            Thread.sleep(100);
            colours = fx(() -> {
                Image im = view.getImage();
                Set<Integer> seen = new HashSet<>();
                for (int y = 0; y < 540; y += 4)
                    for (int x = 0; x < 768; x += 4) seen.add(im.getPixelReader().getArgb(x, y));
                return seen.size();
            });
        }
        assertTrue(colours >= 3, "bord, stylos 0 et 1 : " + colours + " couleurs");
    }

    @Test
    void menuQuickShotWritesAFullPicture() throws Exception {
        String home = System.getProperty("user.home");
        Path captures = dir.resolve("maison/Documents/LansaVel-captures");
        Files.createDirectories(captures.getParent());
        System.setProperty("user.home", dir.resolve("maison").toString());
        try {
            open();
            // F12, puis « Capture d'écran (PNG) », deux lignes au-dessus de la dernière.
            press(KeyCode.F12, KeyCode.END, KeyCode.UP, KeyCode.UP, KeyCode.ENTER);
            emu(win.session(), () -> null);      // la capture est faite sur le fil de l'émulateur
            File[] png = captures.toFile().listFiles((d, n) -> n.endsWith(".png"));
            assertEquals(1, png.length);
            BufferedImage im = ImageIO.read(png[0]);
            assertEquals(768, im.getWidth());
            assertEquals(540, im.getHeight());
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void keysReachTheKeyboardMatrix() throws Exception {
        open();
        key(KeyCode.A, true);
        assertEquals(0xFF & ~(1 << 5), row(8), "A : ligne 8, bit 5");
        key(KeyCode.A, false);
        assertEquals(0xFF, row(8));
        // Flèches = manette (par défaut) : haut sur la ligne 9 ; & d'un clavier AZERTY : le 1.
        key(KeyCode.UP, true);
        assertEquals(0xFF & ~1, row(9));
        key(KeyCode.AMPERSAND, true);
        assertEquals(0xFF & ~1, row(8), "& : touche 1");
    }

    @Test
    void menuChangesTheMachine() throws Exception {
        open();
        EmuSession before = win.session();
        // Machine : la ligne sous « Charger » (« Lancer » est grisé sans disquette), ▶ : 6128+ → 464.
        press(KeyCode.F12, KeyCode.DOWN, KeyCode.RIGHT, KeyCode.ENTER);
        assertNotSame(before, win.session());
        assertEquals(Cpc.Model.CPC464, win.session().model());
        assertEquals(64, win.session().ramKb());
    }
}
