/*
 * Tests des onglets d'édition sous Xvfb. Le test écrit les fichiers d'un projet CPC+ (mode 1),
 * le studio les ouvre (openFile), chaque éditeur est mené par ses commandes comme le ferait
 * l'utilisateur puis enregistré (Fichier > Enregistrer), et le fichier est relu par son modèle.
 * JavaFX est démarré une fois (ou repris s'il l'est déjà) ; tout le travail se fait sur son fil.
 */
package fr.lansavel.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javafx.application.ParametersImpl;

import fr.lansavel.gen.MusicGrid;
import fr.lansavel.gen.MusicImport;
import fr.lansavel.model.Animation;
import fr.lansavel.model.GameScene;
import fr.lansavel.model.Palette;
import fr.lansavel.model.RasterTable;
import fr.lansavel.model.Sprite;
import fr.lansavel.model.TileMap;
import fr.lansavel.model.Tileset;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.*;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.fxmisc.richtext.CodeArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test builds its editor the same way: project() writes the files and starts StudioApp on a
 * new Stage, then open() returns the selected tab after openFile. Each test then drives the
 * editor's controls inside fx() and saves with menu("Fichier", "Enregistrer") before reloading the
 * file through its model. Controls are found by walking the tab's node tree, so list indices and
 * text prefixes follow the layout. Mouse and key events are built by hand and fired at nodes.
 * close() shuts the stage after each test.
 */
class EditorsTest {

    /**
     * Two 4x2 tiles: tile 0 is blank with flags 0, tile 1 uses inks 3 and 2 with flags 1.
     */
    private static final String TILES = "size 4 2\ntile 0 flags 0\n....\n....\ntile 1 flags 1\n3333\n3223\n";
    @TempDir Path dir;
    private Stage stage;
    private StudioApp app;

    @BeforeAll
    static void fx() { StudioAppTest.fx(); }

    @AfterEach
    void close() throws Exception {
        // stage stays null when project() was never called or failed before creating it, and then
        // nothing is closed.
        if (stage != null) fx(() -> { stage.close(); return null; });
    }

    /**
     * Runs c on the JavaFX thread through StudioAppTest and returns its result. Every helper below
     * that touches nodes has to be called inside it.
     */
    static <T> T fx(Callable<T> c) throws Exception { return StudioAppTest.fx(c); }

    /** Écrit les fichiers (chemin, contenu, …) dans un projet CPC+ mode 1 et démarre le studio dessus. */
    private void project(String... files) throws Exception {
        Files.createDirectories(dir.resolve("src"));
        // A CPC_PLUS target in mode 1, which the cell sizes assumed in the mouse coordinates below
        // depend on.
        Files.writeString(dir.resolve("projet.gxs"), "name=Essai\ntarget=CPC_PLUS\nram=128\nmode=1\nmain=src/main.asm\n");
        Files.writeString(dir.resolve("src/main.asm"), "start:\n\tret\n");
        // files holds path and content pairs; an odd count fails on files[i + 1] with an index
        // exception.
        for (int i = 0; i < files.length; i += 2) {
            Path p = dir.resolve(files[i]);
            Files.createDirectories(p.getParent());
            Files.writeString(p, files[i + 1]);
        }
        fx(() -> {
            app = new StudioApp();
            // Registers the project directory as the application's launch parameter before start
            // runs.
            ParametersImpl.registerParameters(app, new ParametersImpl(List.of(dir.toString())));
            stage = new Stage();
            app.start(stage);
            return null;
        });
    }

    /** Ouvre le fichier comme un double-clic dans l'arbre ; renvoie son onglet. */
    @SuppressWarnings("unchecked")
    private <T extends EditorTab> T open(String file) throws Exception {
        return fx(() -> {
            app.openFile(dir.resolve(file), 0);
            // The first tab pane of the scene holds the editors, and the newly opened file's tab
            // is its selected one. The unchecked cast leaves a wrong type to fail where the caller
            // assigns it.
            TabPane tabs = (TabPane) stage.getScene().getRoot().lookupAll(".tab-pane").iterator().next();
            return (T) tabs.getSelectionModel().getSelectedItem();
        });
    }

    private void menu(String menu, String item) {
        MenuBar bar = (MenuBar) stage.getScene().getRoot().lookup(".menu-bar");
        // Menu and item are matched on their exact text, and a missing one throws. fire() runs the
        // item's action at once, on the current thread.
        bar.getMenus().stream().filter(m -> m.getText().equals(menu)).flatMap(m -> m.getItems().stream())
                .filter(i -> item.equals(i.getText())).findFirst().orElseThrow().fire();
    }

    /** Répond OK au dialogue qui va s'ouvrir, après avoir saisi {@code text} s'il y en a un. */
    private static void answer(String text) {
        // The runnable is queued with runLater because the caller is on the JavaFX thread and is
        // about to open the dialog. It runs only once that thread yields, by which time the dialog
        // is among the open windows.
        Platform.runLater(() -> {
            for (Window w : Window.getWindows())
                if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane p) {
                    // With null text, the dialog's defaults are kept and only OK is pressed.
                    if (text != null) ((TextField) p.lookup(".text-field")).setText(text);
                    ((Button) p.lookupButton(ButtonType.OK)).fire();
                    // Only the first dialog found is answered.
                    return;
                }
        });
    }

    /** Les nœuds de l'onglet, y compris ceux des barres d'outils, défilements et onglets internes. */
    private static List<Node> nodes(Node n, List<Node> out) {
        out.add(n);
        // ToolBar items, ScrollPane and TitledPane content, and TabPane tab contents are followed
        // through their own properties, not through the children list. ComboBoxBase nodes are not
        // descended into, so a combo box counts once.
        List<? extends Node> kids = n instanceof ToolBar t ? t.getItems()
                : n instanceof ScrollPane s ? List.of(s.getContent())
                : n instanceof TitledPane t ? List.of(t.getContent())
                : n instanceof TabPane t ? t.getTabs().stream().map(Tab::getContent).toList()
                : n instanceof Parent p && !(n instanceof ComboBoxBase) ? p.getChildrenUnmodifiable() : List.of();
        // Depth-first with parents before children, so the indices the tests use, such as get(2)
        // or get(5), follow layout order.
        for (Node k : kids) nodes(k, out);
        return out;
    }

    private static <T> List<T> all(Tab ed, Class<T> c) {
        // Every node of the tab that is an instance of c, in the walk's order.
        return nodes(ed.getContent(), new ArrayList<>()).stream().filter(c::isInstance).map(c::cast).toList();
    }

    /** Le contrôle de l'onglet dont le texte commence ainsi. */
    private static <T extends Labeled> T find(Tab ed, Class<T> c, String text) {
        // Controls with null text are skipped, and the first one whose text starts with the prefix
        // wins, so "1" picks the first label beginning with 1. None found throws.
        return all(ed, c).stream().filter(b -> b.getText() != null && b.getText().startsWith(text)).findFirst().orElseThrow();
    }

    private static void mouse(Node n, EventType<MouseEvent> type, double x, double y, MouseButton b) {
        // x and y are local to n and converted to scene coordinates; screen coordinates stay 0.
        Point2D s = n.localToScene(x, y);
        // One click, no modifier keys, the primary or secondary button-down flag set to match b,
        // stillSincePress true and no pick result. Because it is fired at n, the event still
        // bubbles up to its parents.
        Event.fireEvent(n, new MouseEvent(type, s.getX(), s.getY(), 0, 0, b, 1, false, false, false, false,
                b == MouseButton.PRIMARY, false, b == MouseButton.SECONDARY, false, false, true, null));
    }

    private static void press(Node n, double x, double y, MouseButton b) {
        // A press is a pressed event followed by a released one at the same point, with no clicked
        // event in between.
        mouse(n, MouseEvent.MOUSE_PRESSED, x, y, b);
        mouse(n, MouseEvent.MOUSE_RELEASED, x, y, b);
    }

    /**
     * Only a clicked event at (1,1), enough for swatches and thumbnails that act on a click.
     */
    private static void click(Node n) { mouse(n, MouseEvent.MOUSE_CLICKED, 1, 1, MouseButton.PRIMARY); }

    /** Une image du studio : feuilles de style, mise en page, nettoyage du focus. */
    private static void pulse() { com.sun.javafx.tk.Toolkit.getToolkit().firePulse(); }

    /**
     * The first canvas in walk order is taken as the editor's drawing area.
     */
    private static Canvas canvas(Tab ed) { return all(ed, Canvas.class).get(0); }

    // ===== Sprite =====

    @Test
    void spriteDrawsFillsAndSaves() throws Exception {
        // A blank 4x2 sprite.
        project("assets/sprites/ship.spr", "size 4 2\n....\n....\n");
        SpriteEditor ed = open("assets/sprites/ship.spr");
        fx(() -> {
            Canvas c = canvas(ed);                                   // cases de 22 x 22 sur CPC+
            find(ed, ToggleButton.class, "Crayon").fire();           // recliqué, il reste choisi
            press(c, 33, 11, MouseButton.PRIMARY);                   // crayon, encre 1 en (1,0)
            // Only panes with a click handler are counted, so index 5 is the sixth of them.
            click(all(ed, javafx.scene.layout.StackPane.class).stream()
                    .filter(n -> n.getOnMouseClicked() != null).toList().get(5));   // encre 5
            find(ed, ToggleButton.class, "Remplir").fire();
            // With 22-pixel cells, (77,33) is cell (3,1). The fill turns every transparent cell
            // joined to it into ink 5, which is every cell except (1,0). The secondary press then
            // clears (0,1), giving the expected rows.
            press(c, 77, 33, MouseButton.PRIMARY);
            find(ed, ToggleButton.class, "Crayon").fire();
            press(c, 11, 33, MouseButton.SECONDARY);                 // transparent en (0,1)
            menu("Fichier", "Enregistrer");
            // Saving through the menu clears the dirty flag.
            assertFalse(ed.isDirty());
            return null;
        });
        // Rows are read back through Sprite.load, so the file is checked, not the editor.
        assertEquals("[[5, 1, 5, 5], [0, 5, 5, 5]]",
                Arrays.deepToString(Sprite.load(dir.resolve("assets/sprites/ship.spr")).px));
    }

    // ===== Palette =====

    @Test
    void paletteSetsAnInkColourAndSaves() throws Exception {
        project("assets/palettes/ecran.pal", "0 #000\n1 #00F\n2 #F80\n3 #FFF\n");
        PaletteEditor ed = open("assets/palettes/ecran.pal");
        fx(() -> {
            // Ink buttons show their index and colour on two lines, so "2\n#F80" names ink 2 with
            // its current colour.
            find(ed, Button.class, "2\n#F80").fire();
            List<Slider> rgb = all(ed, Slider.class);
            // Sliders 1 and 2 set green to 0 and blue to 8, leaving red at F, so #F80 becomes
            // #F08. The button label follows at once, before saving.
            rgb.get(1).setValue(0);
            rgb.get(2).setValue(8);
            assertEquals("2\n#F08", find(ed, Button.class, "2\n").getText());
            menu("Fichier", "Enregistrer");
            return null;
        });
        Palette p = Palette.load(dir.resolve("assets/palettes/ecran.pal"));
        // Only the four inks written in the file are compared.
        assertEquals(List.of(0x000, 0x00F, 0xF08, 0xFFF), Arrays.stream(p.rgb, 0, 4).boxed().toList());
    }

    // ===== Jeu de tuiles =====

    @Test
    void tilesetPaintsAPixelSetsFlagsAndSaves() throws Exception {
        project("assets/tuiles/decor.til", TILES);
        TilesetEditor ed = open("assets/tuiles/decor.til");
        fx(() -> {
            click(find(ed, Label.class, "1"));                       // vignette de la tuile 1
            click(all(ed, javafx.scene.layout.StackPane.class).stream()
                    .filter(n -> n.getOnMouseClicked() != null).toList().get(2));   // encre 2
            Canvas c = canvas(ed);                                   // cases de 30 x 30 en mode 1
            // With 30-pixel cells, (45,15) is (1,0), painted with ink 2, and the secondary press
            // at (15,45) clears (0,1). Tile 1 goes from 3333/3223 to 3233/0223.
            press(c, 45, 15, MouseButton.PRIMARY);
            press(c, 15, 45, MouseButton.SECONDARY);
            CheckBox solid = find(ed, CheckBox.class, "Solide");
            solid.fire();                                            // 1 -> 0
            // The spinner showing 0 once Solide is cleared is the attribute byte. 5 has bit 0 set,
            // which the next line sees as Solide selected again, so the saved flags are [0, 5].
            all(ed, Spinner.class).stream().filter(s -> s.getValue().equals(0)).findFirst().orElseThrow()
                    .getValueFactory().setValue(5);                  // octet d'attributs
            assertTrue(solid.isSelected());
            menu("Fichier", "Enregistrer");
            return null;
        });
        Tileset ts = Tileset.load(dir.resolve("assets/tuiles/decor.til"));
        assertEquals("[[3, 2, 3, 3], [0, 2, 2, 3]]", Arrays.deepToString(ts.tiles.get(1)));
        assertEquals(List.of(0, 5), ts.flags);
    }

    // ===== Carte =====

    @Test
    void mapPaintsCellsAndSaves() throws Exception {
        project("assets/tuiles/decor.til", TILES,
                "assets/cartes/niveau1.map", "tuiles decor\nsize 4 3\n00 00 00 00\n00 01 01 00\n01 01 01 01\n");
        MapEditor ed = open("assets/cartes/niveau1.map");
        fx(() -> {
            Canvas c = canvas(ed);                                   // cases de 8 x 4 (zoom 2)
            click(find(ed, Label.class, "1"));                       // tuile 1 comme pinceau
            find(ed, ToggleButton.class, "Crayon").fire();           // recliqué, il reste choisi
            // Cells are 8 pixels wide and 4 high, so (28,2) is column 3, row 0.
            press(c, 28, 2, MouseButton.PRIMARY);                    // crayon en (3,0)
            find(ed, ToggleButton.class, "Rectangle").fire();
            // Dragging along y = 6 (row 1) from x = 4 to x = 30 covers columns 0 to 3, so row 1
            // becomes all tile 1; row 2 already was.
            mouse(c, MouseEvent.MOUSE_PRESSED, 4, 6, MouseButton.PRIMARY);
            mouse(c, MouseEvent.MOUSE_DRAGGED, 30, 6, MouseButton.PRIMARY);
            mouse(c, MouseEvent.MOUSE_RELEASED, 30, 6, MouseButton.PRIMARY);
            menu("Fichier", "Enregistrer");
            return null;
        });
        TileMap m = TileMap.load(dir.resolve("assets/cartes/niveau1.map"));
        assertEquals("decor", m.tileset);
        assertEquals("[[0, 0, 0, 1], [1, 1, 1, 1], [1, 1, 1, 1]]", Arrays.deepToString(m.cells));
    }

    // ===== Animation =====

    @Test
    void animationOrdersFramesSetsDelayAndModeAndSaves() throws Exception {
        project("assets/sprites/ship.spr", "size 2 1\n11\n", "assets/sprites/ship2.spr", "size 2 1\n22\n",
                "assets/animations/marche.ani", "images ship\n");
        AnimEditor ed = open("assets/animations/marche.ani");
        fx(() -> {
            // The first list holds the project's sprites and the second the animation's frames, in
            // walk order.
            List<ListView> lists = all(ed, ListView.class);
            lists.get(0).getSelectionModel().select("ship2");
            find(ed, Button.class, "Ajouter").fire();
            // ship2 was appended at index 1, and Monter moves it before ship.
            lists.get(1).getSelectionModel().select(1);
            find(ed, Button.class, "Monter").fire();
            // Spinner 0 holds the frame delay; combo box 0 gives the mode, index 2 being saved as
            // 2.
            all(ed, Spinner.class).get(0).getValueFactory().setValue(9);
            all(ed, ComboBox.class).get(0).getSelectionModel().select(2);
            menu("Fichier", "Enregistrer");
            return null;
        });
        Animation a = Animation.load(dir.resolve("assets/animations/marche.ani"));
        assertEquals(List.of("ship2", "ship"), a.frames);
        assertEquals(9, a.delay);
        assertEquals(2, a.mode);
    }

    // ===== Scène =====

    private static final String CATALOG = "objet joueur sprite=ship vie=3\nzone porte couleur=#0F0 destination=@scene\n";

    /**
     * One string per entry, in file order: kind, x, y, w, h and parameters.
     */
    private static String entries(Path scn) throws Exception {
        return GameScene.load(scn).entries.stream()
                .map(e -> e.kind + " " + e.x + " " + e.y + " " + e.w + " " + e.h + " " + e.params).toList().toString();
    }

    @Test
    void scenePlacesAnObjectAndAZoneWithParametersAndSaves() throws Exception {
        // The sprite has a size and no rows. The catalogue declares an object joueur on sprite
        // ship with vie=3, and a zone porte whose destination is a scene.
        project("assets/sprites/ship.spr", "size 8 4\n", "assets/scenes/objets.txt", CATALOG,
                "assets/scenes/niveau1.scn", "type platform\n");
        SceneEditor ed = open("assets/scenes/niveau1.scn");
        fx(() -> {
            // The tool palette is the list holding "Sélection"; its items 1 and 2 are the
            // catalogue's object and zone.
            ListView<?> palette = all(ed, ListView.class).stream()
                    .filter(l -> l.getItems().contains("Sélection")).findFirst().orElseThrow();
            Canvas c = canvas(ed);                                   // zoom 2 : x = 1 px, y = 2 px
            palette.getSelectionModel().select(1);                   // objet joueur (32 x 8)
            press(c, 200, 200, MouseButton.PRIMARY);                 // centré sur (200,100), aimanté
            // The object's vie field is found by its default text 3, and the ActionEvent commits
            // it as Enter would.
            TextField vie = all(ed, TextField.class).stream().filter(t -> t.getText().equals("3")).findFirst().orElseThrow();
            vie.setText("5");
            vie.fireEvent(new ActionEvent());
            palette.getSelectionModel().select(2);                   // zone porte, tracée
            mouse(c, MouseEvent.MOUSE_PRESSED, 0, 0, MouseButton.PRIMARY);
            // Dragging from (0,0) to (128,80) canvas pixels gives a zone 128 wide and 40 high in
            // scene units, y being halved.
            mouse(c, MouseEvent.MOUSE_DRAGGED, 128, 80, MouseButton.PRIMARY);
            mouse(c, MouseEvent.MOUSE_RELEASED, 128, 80, MouseButton.PRIMARY);
            pulse();                                                 // habillage des nouveaux champs
            ComboBox<String> dest = all(ed, ComboBox.class).stream()
                    .filter(b -> b.getItems().contains("niveau1")).findFirst().orElseThrow();
            dest.getSelectionModel().select("niveau1");
            menu("Fichier", "Enregistrer");
            return null;
        });
        // The object was snapped to (192,96) with no size of its own, and the zone keeps only its
        // destination among its parameters.
        assertEquals("[joueur 192 96 0 0 {vie=5}, porte 0 0 128 40 {destination=niveau1}]",
                entries(dir.resolve("assets/scenes/niveau1.scn")));
    }

    @Test
    void sceneFieldLeftForAnotherEntryGoesToItsOwnEntry() throws Exception {
        project("assets/scenes/objets.txt", CATALOG,
                "assets/scenes/niveau1.scn", "objet joueur 32 100 vie=3\nobjet joueur 200 80 vie=4\n");
        SceneEditor ed = open("assets/scenes/niveau1.scn");
        fx(() -> {
            // The entry list is the one without "Sélection"; selecting index 0 shows the first
            // joueur's fields.
            ListView<?> list = all(ed, ListView.class).stream()
                    .filter(l -> !l.getItems().contains("Sélection")).findFirst().orElseThrow();
            list.getSelectionModel().select(0);
            // Each pair gives a field's current text on entry 0 and its new text: x goes from 32
            // to 48, vie from 3 to 7.
            for (String[] f : new String[][] {{"32", "48"}, {"3", "7"}}) {
                TextField tf = all(ed, TextField.class).stream().filter(t -> t.getText().equals(f[0])).findFirst().orElseThrow();
                tf.requestFocus();
                assertTrue(tf.isFocused());
                tf.setText(f[1]);                                    // saisi sans Entrée…
                list.getSelectionModel().select(1);                  // …puis l'autre entrée choisie
                pulse();                                             // le champ retiré perd le focus
                // Reselecting entry 0 brings back its fields, so the next search finds its value.
                list.getSelectionModel().select(0);
            }
            menu("Fichier", "Enregistrer");
            return null;
        });
        // The second entry is unchanged, so each edit left by losing focus went to entry 0, the
        // one it was typed for.
        assertEquals("[joueur 48 100 0 0 {vie=7}, joueur 200 80 0 0 {vie=4}]",
                entries(dir.resolve("assets/scenes/niveau1.scn")));
    }

    @Test
    void sceneRedrawsTheTilesOfAnotherMapsTileset() throws Exception {
        // decor and autre have the same tiles, but autre uses ink 1 where decor uses ink 3. Maps a
        // and b each hold tile 1 of their own tileset, and the scene starts on map a.
        project("assets/palettes/ecran.pal", "0 #000\n1 #00F\n2 #F80\n3 #FFF\n", "assets/tuiles/decor.til", TILES,
                "assets/tuiles/autre.til", TILES.replace("3", "1"),     // autant de tuiles, autres encres
                "assets/cartes/a.map", "tuiles decor\nsize 1 1\n01\n", "assets/cartes/b.map", "tuiles autre\nsize 1 1\n01\n",
                "assets/scenes/niveau1.scn", "carte a\n");
        SceneEditor ed = open("assets/scenes/niveau1.scn");
        fx(() -> {
            // The snapshot is taken on the JavaFX thread; ink 3 is #FFF, opaque white.
            assertEquals(0xFFFFFFFF, canvas(ed).snapshot(null, null).getPixelReader().getArgb(6, 3));   // encre 3
            // Switching the scene to map b has to redraw it with autre's tiles.
            all(ed, ComboBox.class).stream().filter(b -> b.getItems().contains("b")).findFirst().orElseThrow().setValue("b");
            // Ink 1 is #00F, opaque blue.
            assertEquals(0xFF0000FF, canvas(ed).snapshot(null, null).getPixelReader().getArgb(6, 3));   // encre 1
            return null;
        });
    }

    // ===== Rasters =====

    @Test
    void rasterPutsAndDeletesLinesAndSaves() throws Exception {
        // Each line of the file gives a raster line, a mode and a 12-bit colour.
        project("assets/rasters/ciel.ras", "8 0 #00F\n16 0 #22C\n104 0 #000\n");
        RasterEditor ed = open("assets/rasters/ciel.ras");
        fx(() -> {
            TableView<?> view = all(ed, TableView.class).get(0);
            view.getSelectionModel().select(1);                      // ligne 16
            find(ed, Button.class, "Supprimer").fire();
            List<Spinner> s = all(ed, Spinner.class);
            // Spinner 0 is the line and spinner 1 the mode; the sliders then set red 15, green 8
            // and blue 0, making #F80.
            s.get(0).getValueFactory().setValue(50);
            s.get(1).getValueFactory().setValue(1);
            List<Slider> rgb = all(ed, Slider.class);
            rgb.get(0).setValue(15);
            rgb.get(1).setValue(8);
            rgb.get(2).setValue(0);
            find(ed, Button.class, "Ajouter / remplacer").fire();
            menu("Fichier", "Enregistrer");
            return null;
        });
        assertEquals(List.of(new RasterTable.Entry(8, 0, 0x00F), new RasterTable.Entry(50, 1, 0xF80),
                new RasterTable.Entry(104, 0, 0)), RasterTable.load(dir.resolve("assets/rasters/ciel.ras")).entries);
    }

    @Test
    void newRasterTableStartsWithARedToBlueGradient() throws Exception {
        // An empty project: only the project file and main.asm.
        project();
        fx(() -> {
            // Queued before the menu fires, so it types ciel into the name dialog and presses OK.
            answer("ciel");
            menu("Projet", "Nouvelle table de rasters…");
            TabPane tabs = (TabPane) stage.getScene().getRoot().lookupAll(".tab-pane").iterator().next();
            // The new table opens in a raster editor straight away.
            assertInstanceOf(RasterEditor.class, tabs.getSelectionModel().getSelectedItem());
            return null;
        });
        List<RasterTable.Entry> e = RasterTable.load(dir.resolve("assets/rasters/ciel.ras")).entries;
        assertEquals(new RasterTable.Entry(8, 0, 0x20C), e.get(0));      // rouge 2, bleu 12
        assertEquals(new RasterTable.Entry(96, 0, 0x806), e.get(11));    // rouge 8, bleu 6
    }

    // ===== Musique =====

    private static final String SONG = "canal 0\nvitesse 51\nduree 36\nvolume A 12\nrelache A 8\n"
            + "A: C4 . E4 . G4!a - . . C5*2 . .\nB: C3*4 G2*4\n";

    @Test
    void musicEntersAGridNoteAndSaves() throws Exception {
        project("assets/sons/musique.snd", SONG);
        MusicEditor ed = open("assets/sons/musique.snd");
        fx(() -> {
            TabPane views = all(ed, TabPane.class).get(0);
            views.getSelectionModel().select(1);                     // voir le texte ne modifie rien
            views.getSelectionModel().select(0);
            assertFalse(ed.isDirty());
            Canvas c = canvas(ed);                                   // lignes de 18 px, voies de 112 px après 46
            // x = 46 + 112 + 10 = 168 lies 10 pixels into voice B, and y = 23 falls in row 1,
            // which spans pixels 18 to 35.
            press(c, 46 + 112 + 10, 18 + 5, MouseButton.PRIMARY);     // ligne 1, voie B ; le clic remonte aux onglets
            // Le clavier va, comme au vrai, à ce qui a le focus de la scène après le clic.
            Event.fireEvent(stage.getScene().getFocusOwner(), new KeyEvent(KeyEvent.KEY_TYPED, "w", "", KeyCode.UNDEFINED,
                    false, false, false, false));                    // do, octave 4 ; le curseur descend en ligne 2
            // LEFT moves the cursor from voice B to voice A without changing its row, which is 2
            // after the typed note.
            Event.fireEvent(stage.getScene().getFocusOwner(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.LEFT,
                    false, false, false, false));                    // voie A
            Event.fireEvent(stage.getScene().getFocusOwner(), new KeyEvent(KeyEvent.KEY_TYPED, "x", "", KeyCode.UNDEFINED,
                    false, false, false, false));                    // ré, octave 4
            menu("Fichier", "Enregistrer");
            return null;
        });
        MusicGrid g = MusicGrid.parse(Files.readString(dir.resolve("assets/sons/musique.snd")));
        // Row 1 of voice A was a dot in the text and reads back empty. Voice B gets C4 there, and
        // row 0 of voice B keeps its C3.
        assertEquals(List.of("", "C4"), List.of(g.rows.get(1)[0], g.rows.get(1)[1]));
        assertEquals("D4", g.rows.get(2)[0]);
        assertEquals("C3", g.rows.get(0)[1]);
    }

    @Test
    void musicImportFromTheTextTabIsKept() throws Exception {
        project("assets/sons/musique.snd", SONG);
        // Eight notes, 60 to 67, one per 96-tick quarter.
        Sequence seq = new Sequence(Sequence.PPQ, 96);
        Track t = seq.createTrack();
        for (int i = 0; i < 8; i++) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + i, 100), i * 96L));
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + i, 0), i * 96L + 90));
        }
        File mid = dir.resolve("air.mid").toFile();
        MidiSystem.write(seq, 0, mid);
        MusicEditor ed = open("assets/sons/musique.snd");
        fx(() -> {
            all(ed, TabPane.class).get(0).getSelectionModel().select(1);   // onglet « Texte »
            // The options dialog is answered OK with its defaults, matching new
            // MusicImport.Options() below.
            answer(null);                                                   // options par défaut
            // The import starts while the Text tab is shown.
            ed.importFile(mid);
            return null;
        });
        // The import ends after the call returns, so the status label starting with Importé is
        // polled on the JavaFX thread every 100 ms, up to 150 times (15 seconds).
        for (int i = 0; i < 150 && fx(() -> all(ed, Label.class).stream().noneMatch(l -> l.getText().startsWith("Importé"))); i++)
            Thread.sleep(100);
        fx(() -> { menu("Fichier", "Enregistrer"); return null; });
        // The saved file must equal the text of the same import run directly, so the imported grid
        // survives being made from the Text tab.
        assertEquals(MusicImport.fromMidi(mid, new MusicImport.Options(), s -> { }).toText(),
                Files.readString(dir.resolve("assets/sons/musique.snd")));
    }

    @Test
    void musicTextThatIsNotAGridIsKept() throws Exception {
        project("assets/sons/musique.snd", SONG);
        MusicEditor ed = open("assets/sons/musique.snd");
        fx(() -> {
            TabPane views = all(ed, TabPane.class).get(0);
            views.getSelectionModel().select(1);
            CodeArea text = all(ed, CodeArea.class).get(0);
            text.replaceText("A: C4/2 E4\n");                        // une durée /n : pas une grille
            views.getSelectionModel().select(0);                     // on reste en texte
            // Switching back is refused: the selection returns to the Text tab and the text is
            // left as typed.
            assertEquals(1, views.getSelectionModel().getSelectedIndex());
            assertEquals("A: C4/2 E4\n", text.getText());
            return null;
        });
    }

    /**
     * A key press carrying only the shift flag, when asked for, fired at n.
     */
    private static void key(Node n, KeyCode k, boolean shift) {
        Event.fireEvent(n, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", k, shift, false, false, false));
    }

    @Test
    void musicSelectionAndCursorStayInAShorterGrid() throws Exception {
        project("assets/sons/musique.snd", SONG);
        MusicEditor ed = open("assets/sons/musique.snd");
        fx(() -> {
            Canvas c = canvas(ed);
            key(c, KeyCode.END, true);                               // lignes 0 à 11 choisies
            // The fourth spinner sets the grid to 6 rows, shorter than the 0 to 11 selection.
            all(ed, Spinner.class).get(3).getValueFactory().setValue(6);   // « lignes »
            // Delete acts on a selection that now reaches past the last row.
            key(c, KeyCode.DELETE, false);
            // One row is removed, leaving 5 rows with rows 0 to 4 selected.
            all(ed, Button.class).stream().filter(b -> b.getText().equals("Supprimer ligne")).findFirst().orElseThrow().fire();
            key(c, KeyCode.DELETE, false);                           // lignes 0 à 4
            TabPane views = all(ed, TabPane.class).get(0);
            views.getSelectionModel().select(1);
            // The text replaces the grid with 3 rows: C4, D4 and E4.
            all(ed, CodeArea.class).get(0).replaceText("A: C4 D4 E4\n");   // grille de 3 lignes
            views.getSelectionModel().select(0);
            // Delete clears the three rows. The typed w then writes C4 on row 2, the last row, so
            // the cursor that END left past the end is kept inside the grid.
            key(c, KeyCode.DELETE, false);
            Event.fireEvent(c, new KeyEvent(KeyEvent.KEY_TYPED, "w", "", KeyCode.UNDEFINED, false, false, false, false));
            menu("Fichier", "Enregistrer");
            return null;
        });
        MusicGrid g = MusicGrid.parse(Files.readString(dir.resolve("assets/sons/musique.snd")));
        assertEquals(List.of("", "", "C4"), g.rows.stream().map(r -> r[0]).toList());
    }

    // ===== Image =====

    @Test
    void imageViewerShowsTheImageInTheProjectInks() throws Exception {
        project("assets/palettes/ecran.pal", "0 #000\n1 #00F\n2 #F80\n3 #FFF\n");
        Files.createDirectories(dir.resolve("assets/images"));
        // An 8x2 ARGB image whose pixels start fully transparent; only (0,0) is set.
        BufferedImage img = new BufferedImage(8, 2, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, 0xFFEE9911);                                // le plus proche : encre 2
        ImageIO.write(img, "png", dir.resolve("assets/images/logo.png").toFile());
        ImageViewer ed = open("assets/images/logo.png");
        fx(() -> {
            // Mode 1 holds four pixels per byte, so 8 x 2 = 16 pixels make 4 bytes.
            assertTrue(find(ed, Label.class, "8 x 2 pixels").getText().contains("= 4 octets (mode 1, 4 couleurs)"));
            // The second ImageView shows the converted image.
            javafx.scene.image.Image conv = all(ed, ImageView.class).get(1).getImage();
            // The converted image is 16 wide, twice the source, so each source pixel covers two
            // columns and (2,0) comes from source pixel (1,0).
            assertEquals(16, (int) conv.getWidth());
            // Ink 2, #F80, is drawn as 0xFFFF8800.
            assertEquals(0xFFFF8800, conv.getPixelReader().getArgb(0, 0));
            assertEquals(0xFF000000, conv.getPixelReader().getArgb(2, 0));   // transparent : encre 0
            return null;
        });
    }
}
