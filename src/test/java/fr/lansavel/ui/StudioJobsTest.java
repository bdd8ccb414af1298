/*
 * Travaux de la fenêtre principale sous Xvfb, par ses menus, sa barre d'outils, son arborescence et
 * ses boîtes : nouveau projet, créateurs « Nouveau … », import d'une image, renommer / dupliquer /
 * supprimer, propriétés du projet, réglages, recherche dans le projet, aller à la définition, F1,
 * compilation en erreur, changement de cible. Chaque boîte modale est remplie par un runLater posé
 * avant son ouverture (il s'exécute dans la boucle de showAndWait).
 */
package fr.lansavel.ui;

import static fr.lansavel.ui.StudioAppTest.fx;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.javafx.application.ParametersImpl;

import fr.lansavel.build.Settings;
import fr.lansavel.model.GameScene;
import fr.lansavel.model.Project;
import fr.lansavel.model.RasterTable;
import fr.lansavel.model.Sprite;
import fr.lansavel.model.Target;
import fr.lansavel.model.TileMap;
import fr.lansavel.model.Tileset;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StudioJobsTest {

    /**
     * JUnit gives each test a fresh temporary folder. The projects, the imported PNG and the files
     * the studio creates all go there.
     */
    @TempDir Path dir;
    /**
     * These four fields are set only by studio(), from the scene of the started application. They
     * stay null in a test until studio() has run.
     */
    private Stage stage;
    private TabPane editors, bottom;
    private TreeView<Path> tree;

    /** Les réglages du studio vont sous target/test-home, jamais dans ~/.lansavel. */
    @BeforeAll
    static void start() {
        // Setting user.home here, before the toolkit starts and before any test runs, makes every
        // later read of user.home inside the studio see the test folder.
        System.setProperty("user.home", Path.of("target", "test-home").toAbsolutePath().toString());
        // Platform.startup throws IllegalStateException when the JavaFX toolkit is already
        // running, for example after another test class in the same JVM. Ignoring it lets this
        // class run alone or after others.
        try { Platform.startup(() -> {}); } catch (IllegalStateException dejaDemarre) { }
        // Without this, closing the last stage in close() would end the JavaFX platform, and the
        // next test could no longer open a stage.
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void close() throws Exception {
        // stage is still null when studio() was never called or failed before creating it.
        if (stage != null) fx(() -> { stage.close(); return null; });
    }

    /** Studio ouvert sur ce dossier (vide : accueil). */
    @SuppressWarnings("unchecked")
    private void studio(String... args) throws Exception {
        fx(() -> {
            StudioApp app = new StudioApp();
            // Without Application.launch, nothing attaches command-line parameters to the app.
            // This internal JavaFX call registers them, so getParameters() sees the project folder
            // given by the test.
            ParametersImpl.registerParameters(app, new ParametersImpl(List.of(args)));
            stage = new Stage();
            app.start(stage);
            Node root = stage.getScene().getRoot();
            // This relies on scene-graph order: the first .tab-pane found must be the editor area
            // and the second the bottom panel. A layout that swaps them would mix up editors and
            // bottom without any error here.
            var panes = root.lookupAll(".tab-pane").iterator();
            editors = (TabPane) panes.next();
            bottom = (TabPane) panes.next();
            tree = (TreeView<Path>) root.lookup(".tree-view");
            return null;
        });
    }

    /** Studio ouvert sur un projet CPC+ écrit à la main (voir write). */
    private void project(String main) throws Exception {
        write(main);
        studio(dir.toString());
    }

    /** Projet CPC+ : src/main.asm et une routine documentée dans lib/common. */
    private void write(String main) throws Exception {
        // Each line is one key=value entry. The target is CPC_PLUS with 128 KB and screen mode 1;
        // changingTheTargetUpdatesLibAndTitle and the map size check depend on these values.
        Files.writeString(dir.resolve("projet.gxs"),
                "name=Essai\ntarget=CPC_PLUS\nram=128\nmode=1\nmain=src/main.asm\n");
        Files.createDirectories(dir.resolve("src"));
        Files.createDirectories(dir.resolve("lib/common"));
        // ISO-8859-1 is the charset Rasm uses to read sources, so the bytes written here are the
        // bytes that get assembled.
        Files.writeString(dir.resolve("src/main.asm"), main, StandardCharsets.ISO_8859_1);
        // The first line is the routine's doc comment. The F1 test expects it without "; ", and
        // the search test finds NOM_ROUTINE in it at column 2 and at column 0 of the label line.
        Files.writeString(dir.resolve("lib/common/x.asm"),
                "; nom_routine : HL=adresse -> A\nnom_routine:\n\tld a,(hl)\n\tret\n");
    }

    private void menu(String menu, String item) {
        // Only top-level items of each menu are searched; items inside a submenu are never found.
        // fire() runs the action at once, so an item that opens a modal box returns only after
        // answer() has closed that box.
        for (Menu m : ((MenuBar) stage.getScene().getRoot().lookup(".menu-bar")).getMenus())
            for (MenuItem i : m.getItems())
                if (m.getText().equals(menu) && item.equals(i.getText())) {
                    i.fire();
                    return;
                }
        fail(menu + " > " + item);
    }

    /** Remplit la prochaine boîte modale puis la valide (OK ou Oui) dès qu'elle se montre. */
    private static void answer(Consumer<DialogPane> fill) { answer(fill, 1000); }

    /**
     * Each attempt is a fresh runLater, so the event loop gets a chance to show the box between
     * tries. Posted before menu(), the first attempts run inside showAndWait's nested loop once
     * the box is up. After 1000 empty attempts the answer is dropped silently.
     */
    private static void answer(Consumer<DialogPane> fill, int tries) {
        Platform.runLater(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane p) {
                    fill.accept(p);
                    ((Button) p.lookupButton(p.getButtonTypes().contains(ButtonType.OK)
                            ? ButtonType.OK : ButtonType.YES)).fire();
                    return;
                }
            if (tries > 0) answer(fill, tries - 1);
        });
    }

    /** Réponse à une boîte de saisie (TextInputDialog). */
    private static void answer(String text) {
        // A TextInputDialog holds a single text field, so the first .text-field found is the
        // input.
        answer(p -> ((TextField) p.lookup(".text-field")).setText(text));
    }

    private static List<TextField> fields(DialogPane p) {
        // The list follows scene-graph order, and the tests index into it (0 is the name, 1 the
        // folder or main file, and so on). Reordering a dialog's fields changes what each index
        // means.
        return p.lookupAll(".text-field").stream().map(n -> (TextField) n).toList();
    }

    /** Élément du menu contextuel de la ligne de ce fichier dans l'arborescence. */
    private void treeMenu(Path file, String item) {
        // Cells are created at layout time. Forcing CSS and layout here makes the rows for newly
        // added files exist before the lookup. Only visible rows have cells, so the file must sit
        // in an expanded folder.
        tree.applyCss();
        tree.layout();
        for (Node n : tree.lookupAll(".tree-cell"))
            if (n instanceof TreeCell<?> c && file.equals(c.getItem())) {
                // orElseThrow fails the test when the row's context menu has no item with that
                // exact text.
                c.getContextMenu().getItems().stream().filter(i -> i.getText().equals(item))
                        .findFirst().orElseThrow().fire();
                return;
            }
        fail(file + " absent de l'arborescence");
    }

    private List<Path> treeFiles(String folder) {
        // Only top-level folders are matched, and folder is relative to dir, such as
        // "assets/sprites". The result lists that folder's direct children in tree order.
        return tree.getRoot().getChildren().stream()
                .filter(f -> f.getValue().equals(dir.resolve(folder)))
                .flatMap(f -> f.getChildren().stream()).map(TreeItem::getValue).toList();
    }

    /**
     * The cast fails if the selected tab is not an EditorTab.
     */
    private EditorTab current() { return (EditorTab) editors.getSelectionModel().getSelectedItem(); }

    private Tab bottomTab(String prefix) {
        // A prefix is used because the tab text carries a count, for example "Recherche (3)".
        return bottom.getTabs().stream().filter(t -> t.getText().startsWith(prefix)).findFirst().orElseThrow();
    }

    @Test
    void newProjectFromTheDialogShowsItsFolders() throws Exception {
        // With no argument the studio opens on its welcome screen, where the Fichier menu can
        // create a project.
        studio();
        fx(() -> {
            answer(p -> {
                // Field 0 is the project name and field 1 the parent folder. The folder created is
                // "Mon_Jeu": the space becomes an underscore, as pd below expects.
                fields(p).get(0).setText("Mon Jeu");
                fields(p).get(1).setText(dir.toString());
                ((RadioButton) p.lookupAll(".radio-button").iterator().next()).fire();   // CPC
            });
            menu("Fichier", "Nouveau projet…");
            Path pd = dir.resolve("Mon_Jeu");
            Project p = Project.load(pd);
            assertEquals("Mon Jeu", p.name);
            assertEquals(Target.CPC, p.target);
            // Choosing CPC stores screen mode 0, unlike the hand-written CPC+ project in write(),
            // which uses mode 1.
            assertEquals(0, p.screenMode);
            assertEquals("GX Studio - Mon Jeu (" + Target.CPC.label + ")", stage.getTitle());
            // The expected root order is src first, then the ten asset folders, then lib.
            assertEquals(List.of(pd.resolve("src"), p.assets("sprites"), p.assets("sons"), p.assets("palettes"),
                    p.assets("images"), p.assets("tuiles"), p.assets("cartes"), p.assets("animations"),
                    p.assets("scenes"), p.assets("rasters"), pd.resolve("lib")),
                    tree.getRoot().getChildren().stream().map(TreeItem::getValue).toList());
            assertTrue(tree.getRoot().getChildren().get(0).getChildren().stream()
                    .anyMatch(i -> i.getValue().equals(pd.resolve("src/main.asm"))));
            assertTrue(Files.isDirectory(pd.resolve("lib/cpc")));
            assertEquals("main.asm", current().getText());
            return null;
        });
    }

    @Test
    void eachCreatorWritesItsFileAndOpensItsEditor() throws Exception {
        project("start:\n\tret\n");
        // Each row gives the menu item, the name typed, the expected file relative to dir, and the
        // editor class. Names are normalised: "Héros" becomes h_ros.spr and "IA.c" becomes ia.c in
        // src. Row order matters, since the map uses the tileset made just before it and the scene
        // uses that map.
        Object[][] jobs = {
                {"Nouveau fichier source…", "Joueur", "src/joueur.asm", AsmEditor.class},
                {"Nouveau fichier source…", "IA.c", "src/ia.c", AsmEditor.class},
                {"Nouveau sprite…", "Héros", "assets/sprites/h_ros.spr", SpriteEditor.class},
                {"Nouveau son…", "bip", "assets/sons/bip.snd", MusicEditor.class},
                {"Nouveau jeu de tuiles…", "decor", "assets/tuiles/decor.til", TilesetEditor.class},
                {"Nouvelle carte…", "niveau1", "assets/cartes/niveau1.map", MapEditor.class},
                {"Nouvelle animation…", "marche", "assets/animations/marche.ani", AnimEditor.class},
                {"Nouvelle scène (niveau)…", "niveau2", "assets/scenes/niveau2.scn", SceneEditor.class},
                {"Nouvelle table de rasters…", "ciel", "assets/rasters/ciel.ras", RasterEditor.class}};
        for (Object[] j : jobs) {
            fx(() -> {
                // The answer is posted before the menu fires, so it is already queued when the
                // input box shows.
                answer((String) j[1]);
                menu("Projet", (String) j[0]);
                return null;
            });
            // The checks run in a second fx call, after the call that created the file has
            // returned.
            fx(() -> {
                Path f = dir.resolve((String) j[2]);
                assertTrue(Files.isRegularFile(f), f.toString());
                assertEquals(j[3], current().getClass());
                assertEquals(f, current().file);
                // The folder given to treeFiles is the parent path minus dir and one separator.
                // For example, "<dir>/assets/cartes" becomes "assets/cartes".
                assertTrue(treeFiles(f.getParent().toString().substring(dir.toString().length() + 1)).contains(f));
                return null;
            });
        }
        assertTrue(Files.readString(dir.resolve("src/ia.c")).contains("#include \"gx.h\""));
        assertTrue(Files.readString(dir.resolve("src/joueur.asm")).contains("include \"joueur.asm\""));
        assertEquals(16, Sprite.load(dir.resolve("assets/sprites/h_ros.spr")).w);
        Tileset ts = Tileset.load(dir.resolve("assets/tuiles/decor.til"));
        assertEquals(List.of(0, 1), ts.flags);
        TileMap map = TileMap.load(dir.resolve("assets/cartes/niveau1.map"));
        // 40x25 is one mode-1 screen of tiles, and "decor" is the tileset created by the previous
        // row.
        assertEquals("decor 40x25", map.tileset + " " + map.w + "x" + map.h);   // un écran en mode 1
        assertEquals("niveau1", GameScene.load(dir.resolve("assets/scenes/niveau2.scn")).map);
        assertTrue(Files.exists(fr.lansavel.model.SceneCatalog.file(Project.load(dir))));
        assertEquals(13, RasterTable.load(dir.resolve("assets/rasters/ciel.ras")).entries.size());
    }

    @Test
    void importsAPngChosenInTheFileDialog() throws Exception {
        project("start:\n\tret\n");
        // The space and the upper-case extension in the name become fond_ciel.png once imported,
        // as asserted below.
        Path png = dir.resolve("Fond Ciel.PNG");              // nom rendu fond_ciel.png
        ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        // Le sélecteur de fichiers est celui du système (GTK, sans titre) : xdotool lui donne le
        // focus, ouvre sa zone d'adresse (Ctrl+L), y tape le chemin et valide.
        assumeTrue(new ProcessBuilder("sh", "-c", "command -v xdotool").start().waitFor() == 0, "xdotool absent");
        // The script is started and never waited for, because menu() blocks in the file chooser
        // until xdotool closes it. The path reaches the script as $0. It tries every half second,
        // 60 times, skipping hidden helper windows at 0,0 or of size 1x1.
        new ProcessBuilder("sh", "-c", "for i in $(seq 60); do for w in $(xdotool search --onlyvisible --name '^$'); do "
                + "xdotool getwindowgeometry $w | grep -q 'Position: 0,0\\|1x1' && continue; "
                + "xdotool windowfocus --sync $w key ctrl+l sleep 0.3 type \"$0\"; xdotool sleep 0.3 key Return; exit; "
                + "done; sleep 0.5; done", png.toString()).start();
        fx(() -> {
            menu("Projet", "Importer une image PNG…");
            Path f = dir.resolve("assets/images/fond_ciel.png");
            // The imported file must be a byte-for-byte copy of the chosen PNG.
            assertArrayEquals(Files.readAllBytes(png), Files.readAllBytes(f));
            assertEquals(ImageViewer.class, current().getClass());
            assertEquals(List.of(f), treeFiles("assets/images"));
            return null;
        });
    }

    @Test
    void renamesDuplicatesAndDeletesInTheTree() throws Exception {
        // The sprite exists before the studio starts, so the tree lists it from the first display.
        Path a = dir.resolve("assets/sprites/a.spr");
        Files.createDirectories(a.getParent());
        new Sprite(8, 8).save(a);
        write("start:\n\tret\n");
        // Dossier donné en chemin relatif : les onglets restent fermés sur le bon fichier.
        studio(Path.of("").toAbsolutePath().relativize(dir).toString());
        // The duplicate gets the suffix _2. The rename to "Héros" becomes h_ros.spr, by the same
        // normalisation as the creators.
        Path copy = dir.resolve("assets/sprites/a_2.spr"), renamed = dir.resolve("assets/sprites/h_ros.spr");
        fx(() -> {
            treeMenu(a, "Ouvrir");
            treeMenu(a, "Dupliquer");
            // Dupliquer opens the copy in the editor, as the selected tab shows.
            assertEquals(copy, current().file);
            // Renommer asks for the new name in an input box, so its answer must be queued first.
            answer("Héros");
            treeMenu(a, "Renommer…");
            assertEquals(List.of(copy, renamed), treeFiles("assets/sprites"));
            // After the rename only main.asm and the copy's tab remain; no tab is left on a.spr or
            // h_ros.spr. This is what the relative project folder above must not break.
            assertEquals(List.of("main.asm", "a_2.spr"), editors.getTabs().stream().map(Tab::getText).toList());
            // The empty fill simply confirms the deletion prompt.
            answer(p -> { });
            treeMenu(renamed, "Supprimer");
            assertFalse(Files.exists(renamed));
            assertEquals(List.of(copy), treeFiles("assets/sprites"));
            return null;
        });
        // Width 8 comes from the original sprite, so the duplicate copied its content rather than
        // making a new default sprite, which would be 16 wide.
        assertEquals(8, Sprite.load(copy).w);
    }

    @Test
    void savesProjectPropertiesInProjetGxs() throws Exception {
        project("start:\n\tret\n");
        fx(() -> {
            answer(p -> {
                // The surrounding spaces are trimmed on save. Field 1, the main file, is left as
                // it is, so mainFile stays src/main.asm.
                fields(p).get(0).setText(" Autre nom ");
                fields(p).get(2).setText("GOD_MODE=1, START_WAVE=4");
            });
            menu("Projet", "Propriétés du projet…");
            Project p = Project.load(dir);
            assertEquals("Autre nom", p.name);
            assertEquals("src/main.asm", p.mainFile);
            assertEquals("GOD_MODE=1, START_WAVE=4", p.defines);
            tree.applyCss();
            tree.layout();
            // The root row shows the new name followed by two spaces and "[", so a rename is
            // visible without reopening the project.
            assertTrue(tree.lookupAll(".tree-cell").stream()
                    .anyMatch(n -> ((TreeCell<?>) n).getText() != null
                            && ((TreeCell<?>) n).getText().startsWith("Autre nom  [")));
            return null;
        });
    }

    @Test
    void savesTheSettings() throws Exception {
        studio();
        fx(() -> {
            answer(p -> {
                // The rasm path is trimmed. Clearing field 4 brings the sdcc setting back to
                // "sdcc", and unticking every check box turns off the integrated emulator.
                fields(p).get(0).setText(" /opt/rasm/rasm ");
                fields(p).get(4).setText("");
                p.lookupAll(".check-box").forEach(c -> ((CheckBox) c).setSelected(false));
            });
            menu("Outils", "Réglages (rasm, émulateur, Caprice32)…");
            Settings s = Settings.load();
            assertEquals("/opt/rasm/rasm", s.rasm);
            assertEquals("sdcc", s.sdcc);
            assertFalse(s.integratedEmu);
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    @Test
    void projectSearchFindsAWordInSrcAndLib() throws Exception {
        // In "\tcall nom_routine" the tab is column 0 and "call " spans columns 1 to 5, so the
        // name starts at column 6. The upper-case query still matches, giving 3 hits.
        project("start:\n\tcall nom_routine\n\tret\n");
        fx(() -> {
            answer(p -> fields(p).get(0).setText("NOM_ROUTINE"));
            menu("Édition", "Rechercher dans le projet…");
            var hits = (ListView<StudioApp.Hit>) bottomTab("Recherche").getContent();
            assertEquals("Recherche (3)", bottomTab("Recherche").getText());
            // The search also brings its result tab to the front of the bottom panel.
            assertSame(bottomTab("Recherche"), bottom.getSelectionModel().getSelectedItem());
            assertEquals(List.of("src/main.asm:2:6", "lib/common/x.asm:1:2", "lib/common/x.asm:2:0"),
                    hits.getItems().stream().map(h -> dir.relativize(h.file()) + ":" + h.line() + ":" + h.col()).toList());
            return null;
        });
    }

    @Test
    void goesToTheDefinitionOfALabel() throws Exception {
        project("start:\n\tcall nom_routine\n\tret\n");
        fx(() -> {
            ((AsmEditor) current()).gotoLineAndColumn(2, 8);
            menu("Édition", "Aller à la définition");
            return null;
        });
        // The definition opens in another tab, which is checked in a later fx call.
        fx(() -> {
            AsmEditor ed = (AsmEditor) current();
            assertEquals(dir.resolve("lib/common/x.asm"), ed.file);
            // Paragraphs count from 0, so paragraph 1 is the label line "nom_routine:" just below
            // the doc comment.
            assertEquals(1, ed.area.getCurrentParagraph());
            return null;
        });
    }

    @Test
    void f1ListsTheLibraryRoutines() throws Exception {
        project("start:\n\tret\n");
        fx(() -> {
            menu("Aide", "Routines de la bibliothèque…");
            // The help window is the only other showing window. It is closed at the end because
            // close() closes only the main stage.
            Stage help = (Stage) Window.getWindows().stream().filter(w -> w != stage && w.isShowing())
                    .findFirst().orElseThrow();
            assertEquals("Routines de la bibliothèque (CPC+ / GX4000)", help.getTitle());
            assertEquals("==== lib/common/x.asm\n  nom_routine : HL=adresse -> A\n",
                    ((TextArea) help.getScene().getRoot()).getText());
            help.close();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    @Test
    void aBuildWithAnErrorFillsProblemsAndOpensTheLine() throws Exception {
        // This writes a settings file under the test home, which points rasm at the
        // stubs/rasm/rasm script below the working folder.
        Files.createDirectories(Settings.FILE.getParent());
        Files.writeString(Settings.FILE, "rasm=" + Path.of("stubs/rasm/rasm").toAbsolutePath() + "\n");
        project("start:\n\tld a,1\n\tjp nulle_part\n\tret\n");
        fx(() -> {
            ((AsmEditor) current()).gotoLine(1);
            menu("Construire", "Compiler");
            return null;
        });
        var problems = (ListView<fr.lansavel.build.Builder.Message>) bottomTab("Problèmes").getContent();
        // The build runs in the background. This polls for the first message for up to 600 × 100
        // ms = 60 s, reading the list inside fx each time.
        for (int i = 0; i < 600 && fx(() -> problems.getItems().isEmpty()); i++) Thread.sleep(100);
        fx(() -> {
            var m = problems.getItems().get(0);
            assertTrue(m.error());
            assertEquals(dir.resolve("src/main.asm"), m.file());
            assertEquals(3, m.line());
            assertSame(bottomTab("Problèmes"), bottom.getSelectionModel().getSelectedItem());
            assertEquals(2, ((AsmEditor) current()).area.getCurrentParagraph());
            // The status bar is the HBox at the bottom of the root BorderPane, and its first child
            // is the message label.
            HBox statusBar = (HBox) ((BorderPane) stage.getScene().getRoot()).getBottom();
            assertEquals("Échec de la compilation : 1 erreur(s)", ((Label) statusBar.getChildren().get(0)).getText());
            return null;
        });
    }

    @Test
    void changingTheTargetUpdatesLibAndTitle() throws Exception {
        project("start:\n\tret\n");
        fx(() -> {
            // The empty answer confirms the target change. The first radio button in the main
            // window is taken to be the CPC target.
            answer(p -> { });
            ((RadioButton) stage.getScene().getRoot().lookupAll(".radio-button").iterator().next()).fire();
            Project p = Project.load(dir);
            assertEquals(Target.CPC, p.target);
            assertEquals(0, p.screenMode);
            // The CPC library now appears under lib/cpc, and lib/common is kept.
            assertTrue(Files.isRegularFile(dir.resolve("lib/cpc/sprite.asm")));
            assertTrue(Files.isRegularFile(dir.resolve("lib/common/x.asm")));
            assertEquals("GX Studio - Essai (" + Target.CPC.label + ")", stage.getTitle());
            return null;
        });
    }
}
