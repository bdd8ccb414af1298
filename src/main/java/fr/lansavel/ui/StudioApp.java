/*
 * Main JavaFX window of a studio for building Amstrad CPC, CPC+ and GX4000 programs: a project
 * tree, editor tabs picked by file extension, and a bottom tab pane (console, problems, search,
 * debugger, profile, crash report). Opening a project loads `Project` and its saved breakpoints
 * and watches, then rebuilds the tree, the toolbar and the main source tab. `build` saves every
 * editor, runs `Builder` on a daemon thread with a copy of the breakpoint map, and on success
 * keeps the result in `lastBuild`. With F5 it then starts either the external emulator or an
 * integrated `EmuWindow`; both call `connectDebugger`, which attaches the `DebugPanel` and keeps
 * the emulator's breakpoints mirrored in `liveBps`. A `--snapshot` argument runs a scripted
 * sequence of UI steps, one every 700 ms, and exits at the end.
 */
package fr.lansavel.ui;

import fr.lansavel.build.Builder;
import fr.lansavel.build.CrashAnalyzer;
import fr.lansavel.build.DebugClient;
import fr.lansavel.build.Emulator;
import fr.lansavel.build.ProjectFactory;
import fr.lansavel.build.Settings;
import fr.lansavel.emu.Cpc;
import fr.lansavel.emu.EmuWindow;
import fr.lansavel.gen.AssetCompiler;
import fr.lansavel.model.Animation;
import fr.lansavel.model.Palette;
import fr.lansavel.model.Project;
import fr.lansavel.model.RasterTable;
import fr.lansavel.model.Sprite;
import fr.lansavel.model.Target;
import fr.lansavel.model.TileMap;
import fr.lansavel.model.Tileset;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;

/**
 * Every handler below runs on the JavaFX application thread except `Task.call` in `build` and the
 * Builder/emulator output callbacks, which post back through `Platform.runLater`.
 */
public class StudioApp extends Application {

    private Stage stage;
    /**
     * Null until a project is opened; menu items built by `item()` check it at click time, and
     * most other actions assume it is set.
     */
    private Project project;
    /**
     * Loaded once when the application object is created; written back when a project is opened
     * (last project path) and when the settings dialog is confirmed.
     */
    private final Settings settings = Settings.load();

    /**
     * Each TreeItem holds a Path: the root is the project directory, folder nodes are directories
     * registered in `labels`, and leaves are regular files; `ProjectCell` tells these apart by
     * that map.
     */
    private final TreeView<Path> tree = new TreeView<>();
    private final TabPane editors = new TabPane();
    private final TextArea console = new TextArea();
    /**
     * Its whole text is replaced by `log` whenever a message starts with "== Profil sur"; other
     * log lines go to the console instead.
     */
    private final TextArea profText = new TextArea("Débogage > Mesurer les performances (Ctrl+F6), ou le bouton « Profil 5 s » de l'onglet Débogage,\npendant que le programme tourne : le rapport s'affiche ici.");
    private Tab profTab;
    private final ListView<Builder.Message> problems = new ListView<>();
    /** Résultats de la recherche dans le projet (double-clic = ouvrir à la bonne place). */
    private final ListView<Hit> hits = new ListView<>();
    private Tab searchTab;
    private final TabPane bottom = new TabPane();
    private final Label status = new Label("Prêt");

    private final ToggleGroup targetGroup = new ToggleGroup();
    private final ComboBox<Integer> ramBox = new ComboBox<>();
    /**
     * Screen modes offered in the toolbar; the new-project dialog offers only 0 and 1.
     */
    private final ComboBox<Integer> modeBox = new ComboBox<>(
            FXCollections.observableArrayList(0, 1, 2));

    /**
     * Drives the external emulator; the integrated one is tracked separately in `emuWindow`.
     */
    private final Emulator emulator = new Emulator();
    /** Fenêtre de l'émulateur intégré (null avec Caprice32 externe). */
    private EmuWindow emuWindow;
    /**
     * Only used to name the connected emulator in the `connectDebugger` log line; set true by
     * `launchIntegrated` and false before an external run.
     */
    private boolean integratedLaunch;
    /**
     * Keyed by project-relative path with forward slashes (see `relKey`), values are 1-based line
     * numbers; `AsmEditor` works with 0-based lines, so `openFile` subtracts 1 and
     * `breakpointsChanged` adds 1. The TreeMap keeps the `.breakpoints` file sorted by path.
     */
    private final Map<String, Set<Integer>> breakpoints = new TreeMap<>();
    /**
     * Set while code itself changes the toolbar controls, so the target, RAM and mode listeners
     * ignore those changes instead of treating them as user edits (and saving or reverting again).
     */
    private boolean updatingUi;
    private BorderPane root;
    /** Panneau de débogage (pas à pas, registres, mémoire, piles) en bas. */
    private DebugPanel debugPanel;
    private Tab debugTab;
    private Tab crashTab;
    /** Rapport d'analyse de plantage (onglet « Plantage ») : lignes cliquables, copiables. */
    private final ListView<CrashAnalyzer.Item> crashList = new ListView<>();
    private final CheckMenuItem crashGuard =
            new CheckMenuItem("Détecter les plantages automatiquement");
    /**
     * Last successful build; it supplies the source-to-address mapping used by
     * `syncLiveBreakpoints`, and stays null until a build succeeds.
     */
    private Builder lastBuild;
    /** Adresses de points d'arrêt actuellement actifs dans l'émulateur (synchronisés). */
    private final Set<Integer> liveBps = new HashSet<>();
    /** Éditeur sur lequel la ligne courante (PC) est surlignée. */
    private AsmEditor pcEditor;
    /** Séparateur éditeurs / panneau du bas. */
    private SplitPane center;
    /** Libellé d'affichage de chaque dossier de l'arborescence. */
    private final Map<Path, String> labels = new HashMap<>();

    /** Nom imposé au prochain nouveau projet (mode instantané). */
    private String snapNewName;
    /** Modèle de jeu (indice de ProjectFactory.GAMES) du prochain nouveau projet instantané. */
    private int snapGame = -1;

    @Override
    public void start(Stage stage) {
        this.stage = stage;

        // The console is output-only; `build` clears it and `log` appends to it.
        console.setEditable(false);
        console.getStyleClass().add("console");
        // Cells are reused while scrolling, so both style classes are removed on every update
        // before the one matching the current message is added back.
        problems.setCellFactory(lv -> new ListCell<>() {
            @Override protected void updateItem(Builder.Message m, boolean empty) {
                super.updateItem(m, empty);
                // Errors and warnings get a fixed-width prefix so the list lines up, e.g. "Erreur
                // " followed by the message's own `toString`.
                setText(empty || m == null ? null :
                        (m.error() ? "Erreur  " : "Avert.  ") + m);
                getStyleClass().removeAll("problem-error", "problem-warning");
                if (!empty && m != null) {
                    getStyleClass().add(m.error() ? "problem-error" : "problem-warning");
                }
            }
        });
        // Double-clicking a message that carries a file opens it at the message's line; messages
        // without a file do nothing.
        problems.setOnMouseClicked(e -> {
            Builder.Message m = problems.getSelectionModel().getSelectedItem();
            if (e.getClickCount() == 2 && m != null && m.file() != null) {
                openFile(m.file(), m.line());
            }
        });
        Tab tabConsole = new Tab("Console", console);
        Tab tabProblems = new Tab("Problèmes", problems);
        tabConsole.setClosable(false);
        tabProblems.setClosable(false);
        searchTab = new Tab("Recherche", hits);
        searchTab.setClosable(false);

        // Panneau de débogage : les événements du débogueur (ligne courante, statut)
        // pilotent le studio.
        debugPanel = new DebugPanel(new DebugPanel.Host() {
            // Debugger events drive the studio: a stop or step highlights the PC line, status text
            // goes to the status bar, and a crash report fills the "Plantage" tab.
            @Override public void showPc(Builder.SourceLine line, int pc) {
                showPcLine(line);
            }

            @Override public void debugStatus(String s) { status.setText(s); }

            @Override public void debugEnded() {
                // When the debug session ends, no breakpoint is live any more, so the mirror is
                // emptied; `connectDebugger` rebuilds it on the next connection.
                liveBps.clear();
            }

            @Override public void watchesChanged() { saveWatches(); }

            @Override public void log(String s) { StudioApp.this.log(s); }

            @Override public void crashReport(CrashAnalyzer.Report r) {
                showCrashReport(r);
            }
        });
        debugTab = new Tab("Débogage", debugPanel);
        debugTab.setClosable(false);
        profText.setEditable(false);
        profText.getStyleClass().add("console");
        profTab = new Tab("Profil", profText);
        profTab.setClosable(false);

        // Panneau « Plantage » : rapport de l'analyse de plantage.
        // Lignes cliquables (double-clic), copiables en entier ou sélection multiple
        // (Ctrl+C dans la liste, bouton « Copier le rapport »).
        crashList.getStyleClass().add("crash-report");
        // Two help lines shown until the first report replaces the list; they have no `src`, so
        // double-clicking them opens nothing.
        crashList.getItems().add(new CrashAnalyzer.Item(
                "Aucune analyse. Quand un jeu lancé par F5 plante (sortie du programme, pile hors de sa zone, HALT interruptions coupées,"));
        crashList.getItems().add(new CrashAnalyzer.Item(
                "retour en &0000), il s'arrête et l'analyse s'affiche ici. Jeu figé : Débogage > Analyser le plantage (Ctrl+F7)."));
        crashList.setCellFactory(lv -> new ListCell<>() {
            {
                setWrapText(true);
                // le retour à la ligne suit la largeur de la liste, un peu plus étroite
                // pour laisser la place à la barre de défilement.
                prefWidthProperty().bind(lv.widthProperty().subtract(24));
                // `NEGATIVE_INFINITY` is JavaFX's USE_PREF_SIZE, so the cell cannot grow past the
                // bound preferred width and long lines wrap instead of widening the list.
                setMaxWidth(Double.NEGATIVE_INFINITY);
            }
            @Override protected void updateItem(CrashAnalyzer.Item it, boolean empty) {
                super.updateItem(it, empty);
                // Cells are recycled, so every crash style class is removed before the one for the
                // current item is applied.
                getStyleClass().removeAll("crash-h", "crash-title", "crash-src", "crash-tip");
                if (empty || it == null) {
                    setText(null);
                    setTooltip(null);
                } else {
                    setText(it.text());
                    if (it.style() != null) {
                        // Any line starting with "== " is drawn as a title whatever its style;
                        // other styled lines get "crash-" plus their style, matching the classes
                        // removed above (h, src, tip).
                        getStyleClass().add(it.text().startsWith("== ")
                                ? "crash-title" : "crash-" + it.style());
                    }
                    // The tooltip appears only for lines linked to a source location, which are
                    // also the only lines a double-click can open.
                    setTooltip(it.src() == null ? null : new Tooltip(
                            "Double-clic : ouvrir " + it.src().file() + " ligne " + it.src().line()));
                }
            }
        });
        crashList.setOnMouseClicked(e -> {
            var it = crashList.getSelectionModel().getSelectedItem();
            // Report locations are relative to the project directory, so a project must be open to
            // resolve them.
            if (e.getClickCount() == 2 && it != null && it.src() != null && project != null) {
                openFile(project.dir.resolve(it.src().file()), it.src().line());
            }
        });
        // Sélection libre (Maj/Ctrl + clic, Ctrl+A) et Ctrl+C, plus un menu
        // contextuel « Copier / Copier tout / Tout sélectionner ».
        crashList.getSelectionModel().setSelectionMode(javafx.scene.control.SelectionMode.MULTIPLE);
        MenuItem miCopySel = new MenuItem("Copier la sélection");
        miCopySel.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN));
        miCopySel.setOnAction(e -> copyCrash(true));
        MenuItem miCopyAll = new MenuItem("Copier tout le rapport");
        miCopyAll.setOnAction(e -> copyCrash(false));
        MenuItem miSelectAll = new MenuItem("Tout sélectionner");
        miSelectAll.setAccelerator(new KeyCodeCombination(KeyCode.A, KeyCombination.SHORTCUT_DOWN));
        miSelectAll.setOnAction(e -> crashList.getSelectionModel().selectAll());
        crashList.setContextMenu(new ContextMenu(miCopySel, miCopyAll, miSelectAll));
        // Ctrl+C in the list copies only the selected lines; the event is consumed so it is not
        // handled again further up.
        crashList.setOnKeyPressed(e -> {
            if (e.isShortcutDown() && e.getCode() == KeyCode.C) {
                copyCrash(true);
                e.consume();
            }
        });
        Button btnCopy = new Button("Copier le rapport");
        btnCopy.setFocusTraversable(false);
        btnCopy.setOnAction(e -> copyCrash(false));
        Label hint = new Label("ou sélectionner des lignes (Maj/Ctrl + clic, Ctrl+A) puis Ctrl+C ; clic droit pour le menu");
        hint.setStyle("-fx-opacity: 0.7;");
        HBox crashTools = new HBox(8, btnCopy, hint);
        crashTools.setAlignment(Pos.CENTER_LEFT);
        crashTools.setPadding(new Insets(2, 4, 2, 4));
        VBox crashBox = new VBox(crashTools, crashList);
        VBox.setVgrow(crashList, Priority.ALWAYS);
        crashTab = new Tab("Plantage", crashBox);
        crashTab.setClosable(false);
        bottom.getTabs().addAll(tabConsole, tabProblems, searchTab, debugTab, profTab, crashTab);
        hits.getStyleClass().add("search-hit");
        hits.setCellFactory(lv -> new ListCell<>() {
            @Override protected void updateItem(Hit h, boolean empty) {
                super.updateItem(h, empty);
                // Formats "path line : text": relative path left-aligned in 28 characters, line
                // right-aligned in 5, then the stripped source line, e.g. "src/main.asm …    42 :
                // ld a,1". Without a project only the raw text is shown.
                setText(empty || h == null ? null : project == null ? h.text()
                        : "%-28s %5d : %s".formatted(project.dir.relativize(h.file()),
                        h.line(), h.text().strip()));
            }
        });
        hits.setOnMouseClicked(e -> {
            Hit h = hits.getSelectionModel().getSelectedItem();
            if (e.getClickCount() == 2 && h != null) openAt(h);
        });

        tree.setShowRoot(true);
        tree.setCellFactory(v -> new ProjectCell());
        tree.setOnMouseClicked(e -> {
            TreeItem<Path> item = tree.getSelectionModel().getSelectedItem();
            // Only regular files open; a double-click on the root or a folder does not open an
            // editor.
            if (e.getClickCount() == 2 && item != null && item.getValue() != null
                    && Files.isRegularFile(item.getValue())) {
                openFile(item.getValue(), 0);
            }
        });

        editors.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
        // Onglet quitté : on ferme ses suggestions (popup de saisie semi-automatique).
        editors.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            // Leaving an assembler tab hides its completion popup so it does not stay on screen
            // above another tab.
            if (oldTab instanceof AsmEditor oldEd) oldEd.hideAssist();
        });
        center = new SplitPane(editors, bottom);
        center.setOrientation(Orientation.VERTICAL);
        // Editors take 74% of the height at start; `connectDebugger` and `showCrashReport` shrink
        // this to give the bottom panel more room.
        center.setDividerPositions(0.74);
        SplitPane main = new SplitPane(tree, center);
        main.setDividerPositions(0.20);
        // The tree keeps its width when the window is resized; the extra space goes to the
        // editors.
        SplitPane.setResizableWithParent(tree, false);

        // The BorderPane arguments are center, top, right, bottom, left: the menu bar and toolbar
        // are stacked on top and the status bar sits at the bottom.
        root = new BorderPane(main, new VBox(menuBar(), toolBar()), null, statusBar(), null);
        Scene scene = new Scene(root, 1280, 820);
        scene.getStylesheets().add(
                StudioApp.class.getResource("/fr/lansavel/studio.css").toExternalForm());
        stage.setScene(scene);
        stage.setTitle("GX Studio");
        // Closing the window is cancelled if the user cancels the save prompt; otherwise the
        // emulator and any debugger connection are stopped first.
        stage.setOnCloseRequest(e -> {
            if (!confirmDiscard()) e.consume();
            else stopEmulator();
        });
        stage.show();

        // Retour au studio : les fichiers modifiés hors du studio sont repris.
        stage.focusedProperty().addListener((o, was, isNow) -> {
            if (isNow && project != null) {
                // Each time the window regains focus, open files are compared with the disk; the
                // check is deferred with `runLater` so it and any dialog it opens run after the
                // focus event has been handled.
                Platform.runLater(this::syncFromDisk);
            }
        });

        // Start-up order: "--snapshot projectDir outDir [steps…]" (at least three arguments), else
        // a first argument that is a project folder, else the last opened project if it still has
        // `projet.gxs`, else the welcome tab.
        List<String> raw = getParameters().getRaw();
        if (raw.size() >= 3 && raw.get(0).equals("--snapshot")) {
            snapshotMode(Paths.get(raw.get(1)), Paths.get(raw.get(2)),
                    raw.subList(3, raw.size()));
        } else if (!raw.isEmpty() && Files.exists(Paths.get(raw.get(0)).resolve("projet.gxs"))) {
            openProject(Paths.get(raw.get(0)));
        } else if (!settings.lastProject.isBlank()
                && Files.exists(Paths.get(settings.lastProject).resolve("projet.gxs"))) {
            openProject(Paths.get(settings.lastProject));
        } else {
            showWelcome();
        }
    }

    // ===== Menus et barre d'outils ===========================================

    private MenuBar menuBar() {
        // Every entry is created through `item()`, so entries that need a project show a message
        // instead of running while none is open.
        Menu fileMenu = new Menu("Fichier");
        fileMenu.getItems().addAll(
                item("Nouveau projet…", "Shortcut+Shift+N", this::newProject),
                item("Ouvrir un projet…", "Shortcut+O", this::openProjectDialog),
                new SeparatorMenuItem(),
                item("Enregistrer", "Shortcut+S", this::saveCurrent),
                item("Tout enregistrer", "Shortcut+Shift+S", this::saveAll),
                new SeparatorMenuItem(),
                item("Quitter", "Shortcut+Q", () -> {
                    if (confirmDiscard()) { stopEmulator(); Platform.exit(); }
                }));

        Menu projectMenu = new Menu("Projet");
        projectMenu.getItems().addAll(
                item("Nouveau fichier source…", null, this::newSource),
                item("Nouveau sprite…", null, this::newSprite),
                item("Nouveau son…", null, this::newSound),
                item("Importer une image PNG…", null, this::importImage),
                new SeparatorMenuItem(),
                item("Nouveau jeu de tuiles…", null, this::newTileset),
                item("Nouvelle carte…", null, this::newMap),
                item("Nouvelle animation…", null, this::newAnimation),
                item("Nouvelle scène (niveau)…", null, this::newScene),
                item("Nouvelle table de rasters…", null, this::newRaster),
                new SeparatorMenuItem(),
                item("Propriétés du projet…", null, this::projectProperties),
                item("Mettre à jour la bibliothèque (lib/)", null, this::updateLib),
                item("Ouvrir le dossier build/ (fichiers générés)", null,
                        () -> openFile(project.build().resolve("gen.asm"), 0)));

        Menu buildMenu = new Menu("Construire");
        // F7 only builds; F5 builds and then starts the emulator chosen in the settings.
        buildMenu.getItems().addAll(
                item("Compiler", "F7", () -> build(false)),
                item("Compiler et lancer", "F5", () -> build(true)),
                item("Arrêter l'émulateur", "Shift+F5", this::stopEmulator),
                item("Émulateur seul (sans projet)…", "Shortcut+F5", this::openFreeEmulator),
                new SeparatorMenuItem(),
                item("Point d'arrêt sur la ligne", "F9", () -> {
                    if (current() instanceof AsmEditor ed) ed.toggleBreakpointAtCaret();
                }),
                item("Supprimer tous les points d'arrêt", null, this::clearBreakpoints));

        // Détection des plantages : choix mémorisé dans les préférences.
        Preferences prefs = Preferences.userNodeForPackage(StudioApp.class);
        // The crash-detection choice is stored in the user's Preferences under "crashGuard"
        // (default on) and is saved as soon as it is toggled; `connectDebugger` reads it at each
        // connection.
        crashGuard.setSelected(prefs.getBoolean("crashGuard", true));
        crashGuard.setOnAction(e -> prefs.putBoolean("crashGuard", crashGuard.isSelected()));

        Menu debugMenu = new Menu("Débogage");
        // "Lancer avec le débogueur" is the same as F5: a debugger is attached every time the
        // emulator reports its debug port.
        debugMenu.getItems().addAll(
                item("Lancer avec le débogueur", null, () -> build(true)),
                item("Continuer", "F8", () -> debugPanel.cont()),
                item("Pause", "F6", () -> debugPanel.pause()),
                item("Pas à pas (entre dans les CALL)", "F11", () -> debugPanel.step()),
                item("Pas principal (passe les CALL)", "F10", () -> debugPanel.stepOver()),
                item("Sortir de la routine", "Shift+F11", () -> debugPanel.stepOut()),
                item("Mesurer les performances (profil 5 s)", "Ctrl+F6",
                        () -> debugPanel.profile(5)),
                item("Analyser le plantage (ou le jeu figé)", "Ctrl+F7",
                        () -> debugPanel.analyzeCrash()),
                crashGuard,
                new SeparatorMenuItem(),
                item("Point d'arrêt sur la ligne", null, () -> {
                    if (current() instanceof AsmEditor ed) ed.toggleBreakpointAtCaret();
                }),
                item("Ajouter la variable sous le curseur", "Shortcut+Shift+W",
                        this::watchWordAtCaret),
                item("Afficher l'onglet Débogage", null, () ->
                        bottom.getSelectionModel().select(debugTab)));

        Menu settingsMenu = new Menu("Outils");
        settingsMenu.getItems().addAll(
                item("Émulateur seul (sans projet)…", null, this::openFreeEmulator),
                item("Réglages (rasm, émulateur, Caprice32)…", null, this::settingsDialog));

        Menu helpMenu = new Menu("Aide");
        helpMenu.getItems().addAll(
                item("Routines de la bibliothèque…", "F1", this::libraryHelp),
                item("Documentation de GX Studio (PDF)", null,
                        () -> openDoc("GX_Studio_documentation.pdf")),
                item("Manuel de l'émulateur intégré (PDF)", null,
                        () -> openDoc("Emulateur_integre_LansaVel.pdf")),
                item("Manuel de l'émulateur intégré (PDF, English)", null,
                        () -> openDoc("Emulateur_integre_LansaVel_en.pdf")),
                item("Manuel : fonctionnement interne de l'émulateur (PDF)", null,
                        () -> openDoc("Emulateur_fonctionnement_interne.pdf")),
                item("Fiche : plan mémoire et périphériques des CPC (PDF)", null,
                        () -> openDoc("Fiche_plan_memoire_CPC.pdf")),
                item("Installation rapide (PDF)", null,
                        () -> openDoc("Installation_rapide_LansaVel.pdf")),
                new SeparatorMenuItem(),
                item("À propos", null, this::about));

        Menu editMenu = new Menu("Édition");
        editMenu.getItems().addAll(
                item("Rechercher…", "Shortcut+F", () -> {
                    if (current() instanceof AsmEditor ed) ed.showFind(false);
                }),
                item("Remplacer…", "Shortcut+H", () -> {
                    if (current() instanceof AsmEditor ed) ed.showFind(true);
                }),
                item("Suivant", "F3", () -> {
                    if (current() instanceof AsmEditor ed) ed.findNext(true);
                }),
                item("Précédent", "Shift+F3", () -> {
                    if (current() instanceof AsmEditor ed) ed.findNext(false);
                }),
                new SeparatorMenuItem(),
                item("Rechercher dans le projet…", "Shortcut+Shift+F",
                        this::searchProject),
                item("Aller à la définition", "F12", this::gotoDefinition),
                new SeparatorMenuItem(),
                item("Compléter le code", "Shortcut+Space", () -> {
                    if (current() instanceof AsmEditor ed) ed.complete();
                }),
                item("Aide / paramètres de la fonction", "Shortcut+Shift+Space", () -> {
                    if (current() instanceof AsmEditor ed) ed.helpAtCaret();
                }),
                item("Aller à la ligne…", "Shortcut+G", this::gotoLineDialog));

        // Menu order in the bar is fixed here and differs from the order in which the menus are
        // built above.
        return new MenuBar(fileMenu, editMenu, projectMenu, buildMenu, debugMenu,
                settingsMenu, helpMenu);
    }

    /**
     * Whether an action needs a project is decided from its label prefix, so renaming a label can
     * change that behavior; e.g. "Manuel de l'émulateur…" starts with "Manuel" and works without a
     * project.
     */
    private MenuItem item(String text, String accel, Runnable action) {
        MenuItem mi = new MenuItem(text);
        if (accel != null) mi.setAccelerator(KeyCombination.keyCombination(accel));
        // Les éléments qui ont besoin d'un projet affichent un message tant qu'aucun
        // projet n'est ouvert.
        boolean noProjectNeeded = text.startsWith("Nouveau projet") || text.startsWith("Ouvrir un projet")
                || text.equals("Quitter") || text.startsWith("Réglages")
                || text.startsWith("À propos") || text.startsWith("Émulateur seul")
                || text.startsWith("Documentation") || text.startsWith("Manuel")
                || text.startsWith("Installation rapide") || text.startsWith("Fiche");
        // The project check happens when the item is clicked, not when it is created, so the same
        // items work once a project is opened.
        mi.setOnAction(e -> {
            if (noProjectNeeded || project != null) action.run();
            else alert("Ouvrez ou créez d'abord un projet.");
        });
        return mi;
    }

    /**
     * Unlike menu items, the Compile and Run buttons do nothing when no project is open instead of
     * showing a message.
     */
    private ToolBar toolBar() {
        Button bNew = new Button("Nouveau");
        Button bOpen = new Button("Ouvrir");
        Button bSave = new Button("Enregistrer");
        Button bBuild = new Button("⚙ Compiler (F7)");
        Button bRun = new Button("▶ Lancer (F5)");
        bNew.setOnAction(e -> newProject());
        bOpen.setOnAction(e -> openProjectDialog());
        bSave.setOnAction(e -> saveAll());
        bBuild.setOnAction(e -> { if (project != null) build(false); });
        bRun.setOnAction(e -> { if (project != null) build(true); });
        bRun.setStyle("-fx-font-weight: bold;");

        HBox targetBox = new HBox(8, new Label("Cible :"));
        for (Target t : Target.values()) {
            // The button text is chosen per target: CPC, CPC+, or GX4000 for any other value.
            RadioButton rb = new RadioButton(t == Target.CPC ? "CPC" :
                    t == Target.CPC_PLUS ? "CPC+" : "GX4000");
            rb.setUserData(t);
            rb.setToggleGroup(targetGroup);
            // The tooltip is built from the target's flags: `plus` picks the
            // cartridge/hardware-sprite or disk/software-sprite text, and `keyboard` false adds
            // the joysticks-only note.
            rb.setTooltip(new Tooltip(t.label + (t.plus
                    ? " : cartouche, sprites matériels, DMA" : " : disquette, sprites logiciels")
                    + (t.keyboard ? "" : " (pas de clavier : manettes seulement)")));
            targetBox.getChildren().add(rb);
        }
        targetBox.setAlignment(Pos.CENTER_LEFT);
        targetBox.getStyleClass().add("target-box");
        targetGroup.selectedToggleProperty().addListener((o, ov, nv) -> {
            // The previous toggle is passed along so `changeTarget` can restore it if the user
            // cancels.
            if (!updatingUi && nv != null) changeTarget((Target) nv.getUserData(), ov);
        });

        // RAM and mode changes are written straight to `projet.gxs` by `saveProjectFile`, with no
        // separate confirmation.
        ramBox.setOnAction(e -> {
            if (!updatingUi && project != null && ramBox.getValue() != null) {
                project.ramKb = ramBox.getValue();
                saveProjectFile();
            }
        });
        modeBox.setOnAction(e -> {
            if (!updatingUi && project != null && modeBox.getValue() != null) {
                project.screenMode = modeBox.getValue();
                saveProjectFile();
                // Editors redraw because the screen mode changes how pixels and inks are shown;
                // every tab is cast to `EditorTab`, which holds once `openProject` has cleared the
                // welcome tab.
                editors.getTabs().forEach(t -> ((EditorTab) t).refresh());
            }
        });

        return new ToolBar(bNew, bOpen, bSave, new Separator(), bBuild, bRun,
                new Separator(), targetBox,
                new Label("RAM :"), ramBox, new Label("Ko"),
                new Separator(), new Label("Mode écran :"), modeBox);
    }

    private HBox statusBar() {
        HBox box = new HBox(status);
        box.setPadding(new Insets(3, 8, 3, 8));
        return box;
    }

    // ===== Gestion des projets ===============================================

    private void showWelcome() {
        // Shown when no project is available; the welcome tab is not an `EditorTab`, and
        // `openFile` removes it when the first file opens.
        Label title = new Label("GX Studio");
        title.setStyle("-fx-font-size: 30px; -fx-font-weight: bold;");
        Label info = new Label("Atelier de création de jeux pour Amstrad CPC, CPC+ et GX4000\n"
                + "(assembleur rasm, émulateur Caprice32)");
        info.setTextAlignment(TextAlignment.CENTER);
        Button bNew = new Button("Nouveau projet…");
        Button bOpen = new Button("Ouvrir un projet…");
        bNew.setOnAction(e -> newProject());
        bOpen.setOnAction(e -> openProjectDialog());
        VBox box = new VBox(16, title, info, new HBox(10, bNew, bOpen));
        ((HBox) box.getChildren().get(2)).setAlignment(Pos.CENTER);
        box.setAlignment(Pos.CENTER);
        Tab welcome = new Tab("Bienvenue", box);
        // Replaces every tab, so this must only run when no editor needs keeping.
        editors.getTabs().setAll(welcome);
    }

    /**
     * Flow: offer to save dirty editors, show the dialog, then create the folder with
     * `ProjectFactory.create` and open it. `snapNewName` and `snapGame`, set by the snapshot
     * script, preselect fields once and are then cleared.
     */
    private void newProject() {
        if (!confirmDiscard()) return;
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Nouveau projet");
        dialog.initOwner(stage);

        TextField nameField = new TextField("MonJeu");
        // Defaults to the settings' projects directory; the project gets its own subfolder named
        // after the game.
        TextField dirField = new TextField(Settings.defaultProjectsDir().toString());
        Button browse = new Button("…");
        browse.setOnAction(e -> {
            File dir = new DirectoryChooser().showDialog(dialog.getOwner());
            if (dir != null) dirField.setText(dir.getPath());
        });

        ToggleGroup tg = new ToggleGroup();
        HBox targets = new HBox(10);
        ComboBox<Integer> ram = new ComboBox<>();
        // This local mode list offers only modes 0 and 1, unlike the toolbar's 0–2.
        ComboBox<Integer> mode = new ComboBox<>(FXCollections.observableArrayList(0, 1));
        for (Target t : Target.values()) {
            RadioButton rb = new RadioButton(t.label);
            rb.setUserData(t);
            rb.setToggleGroup(tg);
            targets.getChildren().add(rb);
        }
        // Picking a machine refills the RAM list with that target's choices and picks the first
        // one, and sets mode 1 for plus targets and 0 for CPC. Calling `selectToggle` below runs
        // this once, so the fields start filled.
        tg.selectedToggleProperty().addListener((o, ov, nv) -> {
            Target t = (Target) nv.getUserData();
            ram.setItems(FXCollections.observableArrayList(
                    Arrays.stream(t.ramChoices()).boxed().toList()));
            ram.setValue(t.ramChoices()[0]);
            mode.setValue(t.plus ? 1 : 0);
        });
        // Selects the third toggle, i.e. the third `Target` constant in enum order, which the code
        // comment names as GX4000; the template handler below relies on the same index.
        tg.selectToggle(tg.getToggles().get(2)); // GX4000 par défaut

        // Langage : assembleur pur ou C (SDCC) + assembleur.
        ToggleGroup tgLang = new ToggleGroup();
        RadioButton rbAsm = new RadioButton("Assembleur Z80");
        RadioButton rbC = new RadioButton("C (SDCC) + assembleur");
        rbAsm.setToggleGroup(tgLang);
        rbC.setToggleGroup(tgLang);
        // Assembly is the default language unless the snapshot name or a game template forces C
        // below.
        rbAsm.setSelected(true);

        // Nom imposé (mode instantané) : en C ; le suffixe « #0 » impose le mode écran 0.
        if (snapNewName != null) {
            // A "#0" suffix is stripped and forces mode 0, e.g. "Casse#0" becomes name "Casse" in
            // mode 0. The name is used once and then cleared so later dialogs start normal.
            if (snapNewName.endsWith("#0")) {
                snapNewName = snapNewName.substring(0, snapNewName.length() - 2);
                mode.setValue(0);
            }
            nameField.setText(snapNewName);
            rbC.setSelected(true);
            snapNewName = null;
        }
        // Modèles de jeu (ProjectFactory.GAMES) : codés en C, avec l'API de la bibliothèque
        // des modèles (gdk) et un premier niveau à modifier dans l'éditeur de scène.
        ComboBox<String> templateBox = new ComboBox<>();
        templateBox.getItems().add("Projet de départ (un vaisseau, un ennemi)");
        // Entry 0 of the combo is the starter project, so game template `i` in
        // `ProjectFactory.GAMES` sits at combo index `i + 1`; element [1] is the label and [0] the
        // template id used at creation.
        for (String[] g : ProjectFactory.GAMES) {
            templateBox.getItems().add("Modèle de jeu : " + g[1]);
        }
        templateBox.getSelectionModel().select(0);
        // The preset template is selected before the action handler is installed below, so it only
        // picks the entry; the C/mode/target locks are applied when the user changes the selection
        // later.
        if (snapGame >= 0) { // modèle de jeu imposé (mode instantané)
            templateBox.getSelectionModel().select(snapGame + 1);
            snapGame = -1;
        }
        Label templateHint = new Label();
        templateHint.setWrapText(true);
        templateHint.setMaxWidth(520);
        // Game templates force C, a plus target and mode 0, and disable the choices that conflict.
        // Order matters: switching to a plus target runs the listener above, which sets mode 1,
        // and `mode.setValue(0)` comes after it so mode 0 wins.
        templateBox.setOnAction(e -> {
            int g = templateBox.getSelectionModel().getSelectedIndex();
            boolean game = g > 0;
            if (game) { // un jeu est un programme C, sur CPC+/GX4000 en mode 0
                rbC.setSelected(true);
                if (!((Target) tg.getSelectedToggle().getUserData()).plus) tg.selectToggle(tg.getToggles().get(2));
                mode.setValue(0);
            }
            rbAsm.setDisable(game);
            mode.setDisable(game); // mode 0 imposé pour un jeu
            // Every non-plus target toggle is disabled while a game template is selected and
            // enabled again when the starter project is picked.
            for (Toggle t : tg.getToggles()) ((RadioButton) t).setDisable(game && !((Target) t.getUserData()).plus);
            // The hint names the first level file by combo index: 4 gives plateau1.scn, 5 gives
            // salle1.scn, other games niveau1.scn.
            templateHint.setText(game ? "Jeu de départ en C avec l'API des modèles (lib/gdk)"
                    + " et un niveau à modifier dans l'éditeur de scène (Scènes > "
                    + (g == 4 ? "plateau1" : g == 5 ? "salle1" : "niveau1") + ".scn). CPC+ / GX4000, mode 0." : "");
        });
        Label targetInfo = new Label("CPC : disquette .dsk, sprites logiciels en mode 0, son par interruption.\n"
                + "CPC+ / GX4000 : cartouche .cpr, sprites matériels, rasters, son DMA (GX4000 : 64 Ko, pas de clavier).");

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(10);
        grid.setPadding(new Insets(14));
        grid.addRow(0, new Label("Nom du jeu :"), nameField);
        grid.addRow(1, new Label("Dossier parent :"), new HBox(4, dirField, browse));
        grid.addRow(2, new Label("Machine :"), targets);
        grid.addRow(3, new Label("Mémoire (Ko) :"), ram);
        grid.addRow(4, new Label("Mode écran :"), mode);
        grid.addRow(5, new Label("Langage :"), new HBox(10, rbAsm, rbC));
        grid.addRow(6, new Label("Modèle :"), templateBox);
        grid.add(templateHint, 1, 7);
        grid.add(targetInfo, 0, 8, 2, 1);
        HBox.setHgrow(dirField, Priority.ALWAYS);
        dirField.setPrefColumnCount(30);

        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        // A blank name falls back to "MonJeu". The folder name replaces anything outside letters,
        // digits, "_" and "-", e.g. "Mon Jeu!" gives folder "Mon_Jeu_", while the project keeps
        // "Mon Jeu!" as its display name.
        String name = nameField.getText().trim().isEmpty() ? "MonJeu" : nameField.getText().trim();
        Path dir = Paths.get(dirField.getText()).resolve(name.replaceAll("[^A-Za-z0-9_-]", "_"));
        try {
            Target target = (Target) tg.getSelectedToggle().getUserData();
            int gameIdx = templateBox.getSelectionModel().getSelectedIndex();
            // Combo index 0 (starter project) passes a null template; otherwise the selected
            // game's id string.
            String template = gameIdx > 0 ? ProjectFactory.GAMES.get(gameIdx - 1)[0] : null;
            ProjectFactory.create(dir, name, target, ram.getValue(), mode.getValue(),
                    settings.templatesDir(), rbC.isSelected(), template);
            // Opening reuses the normal path, so the new project also becomes the remembered last
            // project.
            openProject(dir);
            log("Projet créé : " + dir);
        } catch (Exception e) {
            error("Création impossible", e);
        }
    }

    private void openProjectDialog() {
        if (!confirmDiscard()) return;
        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle("Dossier du projet (contenant projet.gxs)");
        File dir = dc.showDialog(stage);
        if (dir == null) return;
        // A folder counts as a project only if it directly contains `projet.gxs`.
        if (!Files.exists(dir.toPath().resolve("projet.gxs"))) {
            alert("Ce dossier ne contient pas de projet.gxs");
            return;
        }
        openProject(dir.toPath());
    }

    /**
     * Step order matters: breakpoints and watches are loaded before any editor opens, so a
     * reopened `AsmEditor` shows its saved breakpoints. Tabs are cleared before the tree and
     * toolbar are rebuilt for the new project.
     */
    private void openProject(Path dir) {
        try {
            // `project` is replaced only if loading succeeds; a failure leaves the previously open
            // project in place and shows an error.
            project = Project.load(dir.toAbsolutePath().normalize()); // chemins comparables à ceux des onglets
            settings.lastProject = dir.toAbsolutePath().toString();
            settings.save();
            loadBreakpoints();
            loadWatches();
            editors.getTabs().clear();
            refreshTree();
            updateToolbar();
            stage.setTitle("GX Studio - " + project.name + " (" + project.target.label + ")");
            Path main = dir.resolve(project.mainFile);
            if (Files.exists(main)) openFile(main, 0);
            status.setText("Projet " + project.name + " : " + dir);
            // Projet avec l'ancienne bibliothèque son DMA : proposer de la corriger.
            if (ProjectFactory.oldDmaLib(project)) {
                // The library check is deferred so its dialog appears after the project window has
                // been filled in.
                Platform.runLater(this::offerDmaFix);
            }
        } catch (Exception e) {
            error("Ouverture impossible", e);
        }
    }

    /**
     * Brackets every programmatic control change with `updatingUi` so the listeners do not save or
     * change the target while the toolbar is being synced.
     */
    private void updateToolbar() {
        updatingUi = true;
        for (Toggle t : targetGroup.getToggles()) {
            if (t.getUserData() == project.target) targetGroup.selectToggle(t);
        }
        ramBox.setItems(FXCollections.observableArrayList(
                Arrays.stream(project.target.ramChoices()).boxed().toList()));
        ramBox.setValue(project.ramKb);
        // The RAM list is disabled when the target offers a single size, since there is nothing to
        // choose.
        ramBox.setDisable(project.target.ramChoices().length == 1);
        modeBox.setValue(project.screenMode);
        updatingUi = false;
    }

    private void changeTarget(Target newTarget, Toggle previous) {
        if (project == null || newTarget == project.target) return;
        // Only a switch between plus and non-plus targets changes the library; e.g. CPC+ to GX4000
        // keeps it and skips the confirmation.
        boolean libChanges = newTarget.plus != project.target.plus;
        if (libChanges) {
            Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                    "Passer de " + project.target.label + " à " + newTarget.label
                    + " change de bibliothèque :\n"
                    + (newTarget.plus
                        ? "sprites matériels, rasters et son DMA (cartouche)."
                        : "sprites logiciels et son par interruption (disquette).")
                    + "\n\nLa bibliothèque correspondante sera ajoutée dans lib/, "
                    + "mais votre code (src/) doit être adapté : le plus simple est "
                    + "de partir d'un nouveau projet pour cette cible.\n\nContinuer ?",
                    ButtonType.OK, ButtonType.CANCEL);
            a.initOwner(stage);
            if (a.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
                // Cancelling restores the previous toggle with `updatingUi` set, so the restore
                // does not call `changeTarget` again.
                updatingUi = true;
                targetGroup.selectToggle(previous);
                updatingUi = false;
                return;
            }
        }
        project.target = newTarget;
        // Called only after `project.target` holds the new target, and before the save and toolbar
        // refresh that show its RAM value.
        project.fixRam();
        if (libChanges) {
            // The screen mode is reset only on a library change: 1 for plus targets, 0 otherwise.
            project.screenMode = newTarget.plus ? 1 : 0;
            try {
                // If the library copy fails, the error is shown but the new target is still saved
                // below.
                ProjectFactory.updateLib(project, settings.templatesDir());
            } catch (Exception e) {
                error("Bibliothèque", e);
            }
        }
        saveProjectFile();
        updateToolbar();
        refreshTree();
        editors.getTabs().forEach(t -> ((EditorTab) t).refresh());
        stage.setTitle("GX Studio - " + project.name + " (" + project.target.label + ")");
        log("Cible : " + newTarget.label + ", " + project.ramKb + " Ko"
                + (newTarget.keyboard ? "" : " (manettes seulement)"));
    }

    /**
     * Failures only show an error dialog; callers carry on as if the save succeeded.
     */
    private void saveProjectFile() {
        try {
            project.save();
        } catch (Exception e) {
            error("Enregistrement du projet", e);
        }
    }

    private void projectProperties() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Propriétés du projet");
        dialog.initOwner(stage);
        TextField name = new TextField(project.name);
        TextField main = new TextField(project.mainFile);
        TextField defines = new TextField(project.defines);
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(10);
        grid.setPadding(new Insets(14));
        grid.addRow(0, new Label("Nom :"), name);
        grid.addRow(1, new Label("Fichier principal :"), main);
        grid.addRow(2, new Label("Définitions rasm (-D) :"), defines);
        grid.add(new Label("Exemple : GOD_MODE=1, START_WAVE=4 (séparées par des virgules)"),
                1, 3);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        // Values are stored trimmed, and the tree is rebuilt so the root cell shows the new name.
        project.name = name.getText().trim();
        project.mainFile = main.getText().trim();
        project.defines = defines.getText().trim();
        saveProjectFile();
        refreshTree();
    }

    /**
     * Copie le rapport d'analyse de plantage : la sélection multiple de la liste si
     * {@code selectionOnly} et qu'elle n'est pas vide, sinon le rapport entier.
     */
    private void copyCrash(boolean selectionOnly) {
        // The selection or the whole list is copied into an immutable list first, then each line
        // ends with a newline; e.g. three selected lines give three text lines and the status "3
        // ligne(s)…".
        List<CrashAnalyzer.Item> chosen =
                selectionOnly && !crashList.getSelectionModel().getSelectedItems().isEmpty()
                        ? List.copyOf(crashList.getSelectionModel().getSelectedItems())
                        : List.copyOf(crashList.getItems());
        StringBuilder sb = new StringBuilder();
        for (CrashAnalyzer.Item it : chosen) {
            sb.append(it.text()).append('\n');
        }
        javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
        cc.putString(sb.toString());
        javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
        status.setText(chosen.size() + " ligne(s) du rapport copiée(s) dans le presse-papiers");
    }

    private void offerDmaFix() {
        ButtonType fix = new ButtonType("Corriger dma.asm", ButtonBar.ButtonData.YES);
        ButtonType later = new ButtonType("Plus tard", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert a = new Alert(Alert.AlertType.WARNING, "", fix, later);
        a.initOwner(stage);
        a.setTitle("Bibliothèque son (DMA)");
        a.setHeaderText("Ce projet utilise l'ancienne bibliothèque son lib/plus/dma.asm");
        a.setContentText(
                "Avant la 0.8.6, un son terminé pouvait être relancé par erreur quand un autre son "
                + "démarrait : le canal DMA lisait alors la RAM comme des instructions et le jeu "
                + "pouvait se figer (interruption DMA sans fin), sur la vraie console comme dans "
                + "l'émulateur.\n\n"
                + "« Corriger dma.asm » remplace seulement ce fichier par la version corrigée du "
                + "studio (le reste de lib/ n'est pas touché). Recompilez ensuite (F7).");
        // USE_PREF_SIZE as minimum height keeps the long explanation from being cut off in the
        // dialog.
        a.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
        // Closing the dialog counts as "Plus tard"; only the explicit button replaces the file.
        if (a.showAndWait().orElse(later) == fix) {
            try {
                ProjectFactory.fixDmaLib(project, settings.templatesDir());
                log("lib/plus/dma.asm remplacé par la version 0.8.6 (sons DMA sans blocage). Recompiler (F7).");
                refreshTree();
            } catch (Exception e) {
                error("Bibliothèque", e);
            }
        }
    }

    /**
     * Copies the library for the current target from the templates folder into the project, then
     * refreshes the tree to show new or changed files.
     */
    private void updateLib() {
        try {
            ProjectFactory.updateLib(project, settings.templatesDir());
            log("Bibliothèque mise à jour depuis " + settings.templatesDir());
            refreshTree();
        } catch (Exception e) {
            error("Bibliothèque", e);
        }
    }

    // ===== Arborescence du projet ============================================

    private void refreshTree() {
        // The whole tree is rebuilt each time; each folder node is registered in `labels` so
        // `ProjectCell` can tell folders from files.
        TreeItem<Path> root = new TreeItem<>(project.dir);
        root.setExpanded(true);
        root.getChildren().add(folder("Code (src)",
                project.dir.resolve("src"), ".asm", ".inc", ".c", ".h"));
        root.getChildren().add(folder("Sprites", project.assets("sprites"), ".spr"));
        root.getChildren().add(folder("Sons", project.assets("sons"), ".snd"));
        root.getChildren().add(folder("Palettes", project.assets("palettes"), ".pal"));
        root.getChildren().add(folder("Images", project.assets("images"), ".png"));
        root.getChildren().add(folder("Décors : tuiles", project.assets("tuiles"), ".til"));
        root.getChildren().add(folder("Décors : cartes", project.assets("cartes"), ".map"));
        root.getChildren().add(folder("Animations", project.assets("animations"), ".ani"));
        root.getChildren().add(folder("Scènes (niveaux)", project.assets("scenes"), ".scn", ".txt"));
        // On a non-plus target the Rasters folder label gets a note that rasters apply only to
        // CPC+ and GX4000.
        root.getChildren().add(folder("Rasters" + (project.target.plus ? "" : " (CPC+/GX)"),
                project.assets("rasters"), ".ras"));
        TreeItem<Path> lib = folder("Bibliothèque (lib)",
                project.dir.resolve("lib"), ".asm", ".inc", ".c", ".h");
        // The library folder starts collapsed, unlike the other folders.
        lib.setExpanded(false);
        root.getChildren().add(lib);
        tree.setRoot(root);
    }

    /**
     * A missing directory still gives an empty, labelled node, so the folder's context menu can
     * create its first file.
     */
    private TreeItem<Path> folder(String label, Path dir, String... exts) {
        labels.put(dir, label);
        TreeItem<Path> item = new TreeItem<>(dir);
        item.setExpanded(true);
        if (Files.isDirectory(dir)) {
            // `Files.walk` is recursive, so files in subfolders are listed flat under the folder
            // node; I/O errors are ignored and leave a partial or empty folder.
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path f : s.filter(Files::isRegularFile).sorted().toList()) {
                    String n = f.toString().toLowerCase(Locale.ROOT);
                    // The extension test is done on the lowercased path, so "HERO.SPR" matches
                    // ".spr".
                    if (Arrays.stream(exts).anyMatch(n::endsWith)) {
                        item.getChildren().add(new TreeItem<>(f));
                    }
                }
            } catch (Exception ignored) {}
        }
        return item;
    }

    /** Cellule d'arborescence : libellé affiché et menu contextuel selon le type. */
    private class ProjectCell extends TreeCell<Path> {
        /**
         * Three kinds of rows: the project root (name, target, RAM), folders found in `labels` (a
         * context menu based on the label prefix), and files (text relative to their folder, plus
         * a thumbnail for sprites).
         */
        @Override
        protected void updateItem(Path path, boolean empty) {
            super.updateItem(path, empty);
            // Cells are reused for other rows, so the menu and graphic from a previous item are
            // cleared first.
            setContextMenu(null);
            setGraphic(null);
            if (empty || path == null) {
                setText(null);
                return;
            }
            if (project != null && path.equals(project.dir)) {
                setText(project.name + "  [" + project.target.label + ", "
                        + project.ramKb + " Ko]");
                return;
            }
            // The folder menu is chosen by label prefix, so "Décors : tuiles" and "Décors :
            // cartes" must stay distinct prefixes; folders with no matching entry get no menu.
            if (labels.containsKey(path)) { // dossier
                setText(labels.get(path));
                ContextMenu cm = new ContextMenu();
                String l = labels.get(path);
                if (l.startsWith("Code")) cm.getItems().add(menu("Nouveau fichier source…", StudioApp.this::newSource));
                if (l.startsWith("Sprites")) cm.getItems().add(menu("Nouveau sprite…", StudioApp.this::newSprite));
                if (l.startsWith("Sons")) cm.getItems().add(menu("Nouveau son…", StudioApp.this::newSound));
                if (l.startsWith("Images")) cm.getItems().add(menu("Importer une image PNG…", StudioApp.this::importImage));
                if (l.startsWith("Décors : tuiles")) cm.getItems().add(menu("Nouveau jeu de tuiles…", StudioApp.this::newTileset));
                if (l.startsWith("Décors : cartes")) cm.getItems().add(menu("Nouvelle carte…", StudioApp.this::newMap));
                if (l.startsWith("Animations")) cm.getItems().add(menu("Nouvelle animation…", StudioApp.this::newAnimation));
                if (l.startsWith("Scènes")) cm.getItems().add(menu("Nouvelle scène…", StudioApp.this::newScene));
                if (l.startsWith("Rasters")) cm.getItems().add(menu("Nouvelle table de rasters…", StudioApp.this::newRaster));
                setContextMenu(cm.getItems().isEmpty() ? null : cm);
            } else { // fichier
                // Files are named relative to their folder node, e.g. src/ui/menu.asm under the
                // src folder shows as "ui/menu.asm".
                setText((getTreeItem().getParent() == null || getTreeItem().getParent().getValue() == null
                        ? path.getFileName().toString()
                        : getTreeItem().getParent().getValue().relativize(path).toString()));
                // Sprite thumbnails are rendered on every cell update with the current sprite
                // palette and shown 16 pixels high without smoothing; load errors just leave no
                // icon.
                if (path.toString().endsWith(".spr")) {
                    try {
                        Image img = SwingFXUtils.toFXImage(
                                SpriteEditor.thumbnail(Sprite.load(path), sprPalette(), project.target), null);
                        ImageView iv = new ImageView(img);
                        iv.setFitHeight(16);
                        iv.setPreserveRatio(true);
                        iv.setSmooth(false);
                        setGraphic(iv);
                    } catch (Exception ignored) {}
                }
                ContextMenu cm = new ContextMenu(
                        StudioApp.menu("Ouvrir", () -> openFile(path, 0)),
                        StudioApp.menu("Renommer…", () -> rename(path)),
                        StudioApp.menu("Supprimer", () -> delete(path)));
                // "Dupliquer" is offered for sprites only and inserted at index 1, right after
                // "Ouvrir".
                if (path.toString().endsWith(".spr")) {
                    cm.getItems().add(1, StudioApp.menu("Dupliquer", () -> duplicate(path)));
                }
                setContextMenu(cm);
            }
        }
    }

    /**
     * Static helper for the tree context menus, which need no project check.
     */
    private static MenuItem menu(String text, Runnable action) {
        MenuItem mi = new MenuItem(text);
        mi.setOnAction(e -> action.run());
        return mi;
    }

    // ===== Éditeurs ===========================================================

    private EditorTab current() {
        // The welcome tab and other non-editor tabs give null, so callers test with `instanceof`.
        Tab t = editors.getSelectionModel().getSelectedItem();
        return t instanceof EditorTab ed ? ed : null;
    }

    /** Ouvre un fichier dans son éditeur dédié ; {@code line} > 0 = atteindre la ligne. */
    public void openFile(Path file, int line) {
        // Paths are compared absolute and normalized, so "src/../src/main.asm" and "src/main.asm"
        // reach the same tab.
        Path norm = file.toAbsolutePath().normalize();
        for (Tab t : editors.getTabs()) {
            if (t instanceof EditorTab ed
                    && ed.file.toAbsolutePath().normalize().equals(norm)) {
                editors.getSelectionModel().select(t);
                // For a file that is already open, only assembler-type editors move to the
                // requested line.
                if (line > 0 && ed instanceof AsmEditor ae) ae.gotoLine(line);
                return;
            }
        }
        try {
            String n = norm.getFileName().toString().toLowerCase(Locale.ROOT);
            EditorTab tab;
            // The editor class is chosen by extension; any other file (.asm, .inc, .c, .h, .txt,
            // etc.) opens in the text editor `AsmEditor`.
            if (n.endsWith(".spr")) tab = new SpriteEditor(norm, () -> project, this::sprPalette);
            else if (n.endsWith(".pal")) tab = new PaletteEditor(norm, () -> project, this::palettesChanged);
            else if (n.endsWith(".snd")) tab = new MusicEditor(norm);
            else if (n.endsWith(".png")) tab = new ImageViewer(norm, () -> project, this::screenPalette);
            else if (n.endsWith(".til")) tab = new TilesetEditor(norm, () -> project,
                    this::screenPalette, this::tilesetEdited);
            else if (n.endsWith(".map")) tab = new MapEditor(norm, () -> project, this::screenPalette,
                    this::liveTileset, this::tilesetNames, this::tilesetImported);
            else if (n.endsWith(".ani")) tab = new AnimEditor(norm, () -> project,
                    this::sprPalette, this::projectSprites);
            else if (n.endsWith(".scn")) tab = new SceneEditor(norm, () -> project, this::screenPalette,
                    this::sprPalette, this::liveTileset, this::projectSprites,
                    () -> build(true)); // test rapide dans l'émulateur
            else if (n.endsWith(".ras")) tab = new RasterEditor(norm, () -> project, this::screenPalette);
            else {
                String key = relKey(norm);
                Set<Integer> bps = breakpoints.getOrDefault(key, Set.of()).stream()
                        .map(l -> l - 1).collect(java.util.stream.Collectors.toSet());
                tab = new AsmEditor(norm, bps, () -> breakpointsChanged(norm));
            }
            // Removes the welcome tab (or any non-editor tab) before the first real editor is
            // added.
            editors.getTabs().removeIf(t -> !(t instanceof EditorTab)); // pas d'onglet d'accueil
            editors.getTabs().add(tab);
            editors.getSelectionModel().select(tab);
            // Closing a modified tab asks Yes/No/Cancel: Cancel consumes the event and keeps the
            // tab; if the save fails the error is shown and the tab still closes, because the
            // event is not consumed.
            tab.setOnCloseRequest(ev -> {
                if (tab.isDirty()) {
                    Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                            tab.file.getFileName() + " a été modifié. L'enregistrer ?",
                            ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
                    a.initOwner(stage);
                    ButtonType r = a.showAndWait().orElse(ButtonType.CANCEL);
                    if (r == ButtonType.CANCEL) ev.consume();
                    else if (r == ButtonType.YES) {
                        try { tab.save(); } catch (Exception e) { error("Enregistrement", e); }
                    }
                }
            });
            // A newly created editor jumps to the line on the next pulse, after the tab has been
            // added and selected.
            if (line > 0 && tab instanceof AsmEditor ae) {
                Platform.runLater(() -> ae.gotoLine(line));
            }
        } catch (Exception e) {
            error("Ouverture de " + norm.getFileName(), e);
        }
    }

    /** Palette du fichier indiqué : version ouverte dans l'éditeur si besoin. */
    private Palette livePalette(String fileBase) {
        // Editors that are open win over the disk, so unsaved palette edits are seen at once by
        // the sprite, map and image editors.
        Path path = project.assets("palettes").resolve(fileBase + ".pal");
        for (Tab t : editors.getTabs()) {
            if (t instanceof PaletteEditor pe && pe.file.toAbsolutePath().equals(path.toAbsolutePath())) {
                return pe.palette();
            }
        }
        try {
            // A missing file falls back to the default screen palette for "ecran" and the default
            // sprite palette for any other name; a read error gives an empty `Palette`.
            return Files.exists(path) ? Palette.load(path)
                    : fileBase.equals("ecran") ? AssetCompiler.defaultScreen() : AssetCompiler.defaultSprites();
        } catch (Exception e) {
            return new Palette();
        }
    }

    /** Palette de l'écran du projet (ecran.pal avec repli sur la palette par défaut). */
    private Palette screenPalette() {
        return livePalette("ecran");
    }

    /** Palette des sprites : sprites.pal en CPC+/GX, écran sinon. */
    private Palette sprPalette() {
        // Plus targets have a separate sprite palette; on CPC, sprites are drawn with the screen
        // inks.
        return project.target.plus ? livePalette("sprites") : livePalette("ecran");
    }

    /** Une palette a changé : rafraîchir les autres éditeurs et l'arborescence
     *  (miniatures des sprites). */
    private void palettesChanged() {
        // The palette editors themselves are skipped; every other editor and the tree's sprite
        // thumbnails are redrawn.
        for (Tab t : editors.getTabs()) {
            if (t instanceof PaletteEditor) continue;
            if (t instanceof EditorTab ed) ed.refresh();
        }
        tree.refresh();
    }

    /**
     * Saves only the selected tab, then refreshes the tree so sprite thumbnails show the saved
     * content.
     */
    private void saveCurrent() {
        EditorTab ed = current();
        if (ed == null) return;
        try {
            ed.save();
            status.setText("Enregistré : " + ed.file.getFileName());
            tree.refresh();
        } catch (Exception e) {
            error("Enregistrement", e);
        }
    }

    /**
     * Réconciliation avec le disque : onglet dont le fichier a été modifié hors du studio.
     * Éditeur non touché → relu silencieusement ; éditeur modifié → choix
     * (version du disque / garder l'éditeur).
     */
    private void syncFromDisk() {
        // Iterates over a copy of the tab list so changes to the tabs during reloads or dialogs do
        // not disturb the loop.
        for (Tab tab : List.copyOf(editors.getTabs())) {
            if (!(tab instanceof EditorTab ed) || !ed.changedOnDisk()) continue;
            try {
                // An unmodified editor is reloaded without asking; only editors changed both on
                // disk and in the studio bring up the choice.
                if (!ed.isDirty()) {
                    ed.reloadFromDisk();
                    log("== " + ed.file.getFileName() + " relu : il a été modifié hors du studio");
                    continue;
                }
                ButtonType disk = new ButtonType("Version du disque", ButtonBar.ButtonData.YES);
                ButtonType keep = new ButtonType("Garder l'éditeur", ButtonBar.ButtonData.NO);
                Alert a = new Alert(Alert.AlertType.WARNING, "", disk, keep);
                a.initOwner(stage);
                a.setTitle("Fichier modifié hors du studio");
                a.setHeaderText(ed.file.getFileName()
                        + " a changé sur le disque et dans l'éditeur");
                a.setContentText("Version du disque : relit le fichier (les modifications "
                        + "de l'éditeur sont perdues).\nGarder l'éditeur : l'enregistrement "
                        + "écrasera la version du disque.");
                // Closing the dialog counts as keeping the editor's content.
                if (a.showAndWait().orElse(keep) == disk) {
                    ed.reloadFromDisk();
                    log("== " + ed.file.getFileName() + " relu depuis le disque");
                } else {
                    ed.keepEditor();
                }
            } catch (Exception e) {
                error("Relecture de " + ed.file.getFileName(), e);
            }
        }
    }

    private boolean saveAll() {
        // Reconciles with the disk first, so a file changed outside the studio is not silently
        // overwritten by an editor that was never touched.
        syncFromDisk();
        for (Tab t : editors.getTabs()) {
            if (t instanceof EditorTab ed && ed.isDirty()) {
                try {
                    ed.save();
                } catch (Exception e) {
                    error("Enregistrement de " + ed.file.getFileName(), e);
                    // Stops at the first failed save and returns false; `build` and
                    // `confirmDiscard` then abort what they were about to do.
                    return false;
                }
            }
        }
        tree.refresh();
        return true;
    }

    /** Propose d'enregistrer les fichiers modifiés ; false = abandonner l'opération. */
    private boolean confirmDiscard() {
        // With nothing modified, no dialog is shown and the caller goes ahead.
        boolean dirty = editors.getTabs().stream()
                .anyMatch(t -> t instanceof EditorTab ed && ed.isDirty());
        if (!dirty) return true;
        Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                "Des fichiers sont modifiés. Les enregistrer ?",
                ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
        a.initOwner(stage);
        ButtonType r = a.showAndWait().orElse(ButtonType.CANCEL);
        // Yes goes ahead only if every save works, No goes ahead without saving, and Cancel or
        // closing the dialog aborts.
        if (r == ButtonType.YES) return saveAll();
        return r == ButtonType.NO;
    }

    // ===== Nouveaux éléments du projet =======================================

    private String ask(String title, String content, String defaultValue) {
        TextInputDialog d = new TextInputDialog(defaultValue);
        d.setTitle(title);
        d.setHeaderText(null);
        d.setContentText(content);
        d.initOwner(stage);
        // Returns the trimmed answer, or null for Cancel or a blank entry, so callers only test
        // for null.
        return d.showAndWait().map(String::trim).filter(s -> !s.isEmpty()).orElse(null);
    }

    /**
     * Lowercases and replaces anything outside a–z, 0–9, "_", "@" and "-" with "_", e.g. "Mon
     * Héros" becomes "mon_h_ros".
     */
    private static String fileName(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_@-]", "_");
    }

    private void newSprite() {
        String name = ask("Nouveau sprite",
                "Nom du sprite (devient F_NOM dans le code) :", "sprite");
        if (name == null) return;
        // The sanitized name is used for the file; the prompt says the code symbol is derived from
        // the name.
        Path file = project.assets("sprites").resolve(fileName(name) + ".spr");
        try {
            if (Files.exists(file)) {
                alert("Ce sprite existe déjà.");
                return;
            }
            // A new sprite starts as a blank 16×16 image.
            new Sprite(16, 16).save(file);
            refreshTree();
            openFile(file, 0);
        } catch (Exception e) {
            error("Nouveau sprite", e);
        }
    }

    private void newSound() {
        String name = ask("Nouveau son",
                "Nom du son (devient NOM_OFS, NOM_SPEED, NOM_CH) :", "son");
        if (name == null) return;
        Path file = project.assets("sons").resolve(fileName(name) + ".snd");
        try {
            if (Files.exists(file)) {
                alert("Ce son existe déjà.");
                return;
            }
            // The sounds folder may not exist yet in older projects, so it is created before
            // writing.
            Files.createDirectories(file.getParent());
            // Starter sound in the text format opened by `MusicEditor`: one channel, speed,
            // duration, volume and release lines, and a short note line for voice A.
            Files.writeString(file, "; " + name + "\n"
                    + "canal 0\n"
                    + "vitesse 51\n"
                    + "duree 24\n"
                    + "volume A 12\n"
                    + "relache A 8\n"
                    + "A: C5 E5 G5 C6*2\n");
            refreshTree();
            openFile(file, 0);
        } catch (Exception e) {
            error("Nouveau son", e);
        }
    }

    private void newSource() {
        String name = ask("Nouveau fichier source",
                "Nom du fichier (.asm, ou .c pour du C) :", "module");
        if (name == null) return;
        // The language is chosen by a ".c" ending, in any letter case; every other name becomes an
        // .asm file.
        boolean isC = name.trim().toLowerCase(Locale.ROOT).endsWith(".c");
        String ext = isC ? ".c" : ".asm";
        // A typed .asm or .c extension is stripped before sanitizing so it is not doubled, e.g.
        // "Player.C" becomes src/player.c.
        Path file = project.dir.resolve("src")
                .resolve(fileName(name.trim().replaceAll("(?i)\\.(asm|c)$", "")) + ext);
        try {
            if (Files.exists(file)) {
                alert("Ce fichier existe déjà.");
                return;
            }
            if (isC) {
                // Files are written in ISO-8859-1, the same charset `lines` and `libraryHelp` use
                // to read sources.
                Files.writeString(file, "/* " + file.getFileName() + " : compile automatiquement"
                        + " avec les autres fichiers .c de src/ */\n#include \"gx.h\"\n\n",
                        StandardCharsets.ISO_8859_1);
            } else {
                // The assembler header reminds the user to include the file from the main source;
                // nothing here adds that include.
                Files.writeString(file, ";============================================================================="
                        + "\n; " + file.getFileName() + "\n; (a inclure dans "
                        + project.mainFile + " : include \"" + file.getFileName() + "\")\n"
                        + ";=============================================================================\n\n",
                        StandardCharsets.ISO_8859_1);
            }
            refreshTree();
            openFile(file, 0);
        } catch (Exception e) {
            error("Nouveau fichier", e);
        }
    }

    /** Version « live » d'un jeu de tuiles : l'éditeur ouvert s'il existe (modifs non
     *  enregistrées), sinon le fichier sur le disque. Lu par l'éditeur de carte. */
    private Tileset liveTileset(String name) {
        // Returns the open editor's own `Tileset` object, not a copy, so the map editor draws
        // unsaved tile edits at once.
        Path p = project.assets("tuiles").resolve(name + ".til").toAbsolutePath();
        for (Tab t : editors.getTabs()) {
            if (t instanceof TilesetEditor te && te.file.toAbsolutePath().equals(p)) return te.ts;
        }
        try {
            // A missing or unreadable tileset gives null; callers such as `newMap` fall back to
            // 8×8 tiles.
            return Files.exists(p) ? Tileset.load(p) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Noms des jeux de tuiles du projet (pour le sélecteur de l'éditeur de carte). */
    private List<String> tilesetNames() {
        // Base names without extension; any listing error gives an empty list, which `newMap`
        // treats as "no tileset yet".
        try {
            return project.list("tuiles", "til").stream().map(Project::baseName).toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    /** Le jeu de tuiles a été modifié dans son éditeur : rafraîchir les cartes ouvertes. */
    private void tilesetEdited() {
        // Only map editors depend on tilesets, so only they are redrawn.
        for (Tab t : editors.getTabs()) {
            if (t instanceof MapEditor me) me.refresh();
        }
    }

    /** Jeu de tuiles importé depuis une carte : signalé à son éditeur s'il est ouvert,
     *  sinon enregistré sur le disque. */
    private void tilesetImported(String name, Tileset ts) {
        Path p = project.assets("tuiles").resolve(name + ".til").toAbsolutePath();
        for (Tab t : editors.getTabs()) {
            if (t instanceof TilesetEditor te && te.file.toAbsolutePath().equals(p)) {
                // When the tileset is open, the import is reported to its editor rather than
                // written, so the editor's in-memory copy is not overwritten behind its back.
                te.externalChange();
                return;
            }
        }
        try {
            ts.save(p);
        } catch (Exception e) {
            error("Jeu de tuiles", e);
        }
    }

    /** Tous les sprites du projet par nom (pour l'éditeur de scène) : version de
     *  l'éditeur ouvert si besoin, sinon le disque. */
    private Map<String, Sprite> projectSprites() {
        // Keys are lowercase base names in sorted order; open sprite editors supply their unsaved
        // sprite. Any error stops the loop and returns the sprites gathered so far.
        Map<String, Sprite> map = new TreeMap<>();
        try {
            for (Path sf : project.list("sprites", "spr")) {
                Sprite live = null;
                for (Tab t : editors.getTabs()) {
                    if (t instanceof SpriteEditor se
                            && se.file.toAbsolutePath().equals(sf.toAbsolutePath())) {
                        live = se.sprite();
                    }
                }
                map.put(Project.baseName(sf).toLowerCase(Locale.ROOT),
                        live != null ? live : Sprite.load(sf));
            }
        } catch (Exception ignored) {}
        return map;
    }

    /** Nom du nouvel élément demandé, vérifié inédit ; null = abandon (existant signalé). */
    private Path newAsset(String sub, String ext, String dialogTitle, String prompt, String def) {
        // Shared by the asset creators: returns the target path, or null when the user cancels or
        // the file already exists (after a message).
        String name = ask(dialogTitle, prompt, def);
        if (name == null) return null;
        Path file = project.assets(sub).resolve(fileName(name) + "." + ext);
        if (Files.exists(file)) {
            alert("Ce fichier existe déjà.");
            return null;
        }
        return file;
    }

    private void newTileset() {
        Path file = newAsset("tuiles", "til", "Nouveau jeu de tuiles",
                "Nom (devient TILES_NOM dans le code) :", "decor");
        if (file == null) return;
        try {
            Tileset ts = new Tileset();
            ts.w = 8;
            ts.h = 8;
            // Tile 0 is left empty; tile 1 is filled and flagged as an example solid tile.
            ts.addTile(); // tuile 0 vide
            int solid = ts.addTile();
            int[][] px = ts.tiles.get(solid);
            // Fills with ink 3 when the screen mode has at least four inks, otherwise with its
            // last ink (ink 1 when it has two).
            for (int[] row : px) Arrays.fill(row, Math.min(3, Gfx.inks(project.screenMode) - 1));
            ts.flags.set(solid, 1); // exemple solide
            ts.save(file);
            refreshTree();
            openFile(file, 0);
        } catch (Exception e) {
            error("Nouveau jeu de tuiles", e);
        }
    }

    private void newMap() {
        List<String> tilesets = tilesetNames();
        if (tilesets.isEmpty()) {
            alert("Créez d'abord un jeu de tuiles (Projet > Nouveau jeu de tuiles).");
            return;
        }
        Path file = newAsset("cartes", "map", "Nouvelle carte",
                "Nom (devient MAP_NOM dans le code) :", "niveau1");
        if (file == null) return;
        try {
            TileMap map = new TileMap();
            // New maps use the project's first tileset by name; `newMap` requires at least one.
            map.tileset = tilesets.get(0);
            Tileset ts = liveTileset(map.tileset);
            int tw = ts == null ? 8 : ts.w;
            int th = ts == null ? 8 : ts.h;
            // Sized to fill one screen: 160 pixels wide in mode 0, 320 otherwise, by 200 high;
            // e.g. 8×8 tiles give 20×25 in mode 0 and 40×25 in mode 1. Each dimension is at least
            // 1.
            map.resize(Math.max(1, (project.screenMode == 0 ? 160 : 320) / tw),
                    Math.max(1, 200 / th)); // carte de la taille de l'écran
            map.save(file);
            refreshTree();
            openFile(file, 0);
        } catch (Exception e) {
            error("Nouvelle carte", e);
        }
    }

    private void newScene() {
        Path file = newAsset("scenes", "scn", "Nouvelle scène",
                "Nom (devient SCN_NOM dans le code) :", "niveau2");
        if (file == null) return;
        try {
            fr.lansavel.model.GameScene scene = new fr.lansavel.model.GameScene();
            // type de jeu hérité du premier niveau existant
            List<Path> existing = project.list("scenes", "scn");
            if (!existing.isEmpty()) {
                // A new level takes its game type from the first existing scene and its map from
                // the first map, so levels of one game stay consistent.
                scene.type = fr.lansavel.model.GameScene.load(existing.get(0)).type;
            }
            List<Path> maps = project.list("cartes", "map");
            if (!maps.isEmpty()) scene.map = Project.baseName(maps.get(0));
            scene.save(file);
            // le catalogue de l'éditeur de scène est créé avec la première scène
            Path catalog = fr.lansavel.model.SceneCatalog.file(project);
            // The catalog is written only if absent, so user edits to it are never replaced; its
            // player object uses the first sprite, or an empty name when there are none.
            if (!Files.exists(catalog)) {
                Files.writeString(catalog,
                    "; GX Studio - catalogue de l'editeur de scene\n"
                    + "; objet NOM sprite=IMAGE prop=defaut ... ; zone NOM couleur=#RGB prop=defaut ...\n"
                    + "objet joueur sprite=" + (project.list("sprites", "spr").isEmpty()
                        ? "" : Project.baseName(project.list("sprites", "spr").get(0)))
                    + "   ; depart du joueur\n"
                    + "zone declencheur couleur=#F80 action=0   ; une zone a programmer\n");
            }
            refreshTree();
            openFile(file, 0);
        } catch (Exception e) {
            error("Nouvelle scène", e);
        }
    }

    private void newAnimation() {
        Path file = newAsset("animations", "ani", "Nouvelle animation",
                "Nom (devient ANIM_NOM dans le code) :", "marche");
        if (file == null) return;
        try {
            new Animation().save(file);
            refreshTree();
            openFile(file, 0);
        } catch (Exception e) {
            error("Nouvelle animation", e);
        }
    }

    /**
     * On a CPC target the user is warned but can still create the table.
     */
    private void newRaster() {
        if (!project.target.plus) {
            alert("Les rasters sont réservés au CPC+ et à la GX4000 : la table sera ignorée pour un CPC.");
        }
        Path file = newAsset("rasters", "ras", "Nouvelle table de rasters",
                "Nom (devient RASTER_NOM dans le code) :", "ciel");
        if (file == null) return;
        try {
            // départ : un dégradé vertical, remis à 0 en fin de table
            RasterTable rt = new RasterTable();
            int start = 8, end = 96;
            for (int l = start; l <= end; l += 8) {
                double t = (double) (l - start) / (end - start);
                int r = (int) Math.round(2 + 6 * t), b = (int) Math.round(12 - 6 * t);
                // The colour is packed as 0xRGB, red in bits 8-11 and blue in bits 0-3, e.g.
                // r=2 b=12 gives 0x20C and r=8 b=6 gives 0x806.
                rt.entries.add(new RasterTable.Entry(l, 0, (r << 8) | b));
            }
            rt.entries.add(new RasterTable.Entry(end + 8, 0, 0));
            rt.save(file);
            refreshTree();
            openFile(file, 0);
        } catch (Exception e) {
            error("Nouvelle table de rasters", e);
        }
    }

    private void importImage() {
        FileChooser fc = new FileChooser();
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "Images PNG", "*.png"));
        File src = fc.showOpenDialog(stage);
        if (src == null) return;
        try {
            Path file = project.assets("images").resolve(
                    fileName(src.getName().replaceAll("(?i)\\.png$", "")) + ".png");
            Files.createDirectories(file.getParent());
            // The copy overwrites an image that already has the same sanitized name, without
            // asking.
            Files.copy(src.toPath(), file, StandardCopyOption.REPLACE_EXISTING);
            refreshTree();
            openFile(file, 0);
        } catch (Exception e) {
            error("Import", e);
        }
    }

    private void rename(Path path) {
        String base = Project.baseName(path);
        // The extension is whatever follows the base name, e.g. ".spr", and is kept when renaming.
        String ext = path.getFileName().toString().substring(base.length());
        String newName = ask("Renommer", "Nouveau nom :", base);
        if (newName == null) return;
        try {
            // Only unmodified tabs of that file are closed before the move; a modified tab stays
            // open on the old path.
            editors.getTabs().removeIf(t -> t instanceof EditorTab ed
                    && ed.file.equals(path) && !ed.isDirty());
            // The new name goes through `fileName` like every created asset.
            Files.move(path, path.resolveSibling(fileName(newName) + ext));
            refreshTree();
        } catch (Exception e) {
            error("Renommer", e);
        }
    }

    private void duplicate(Path spr) {
        try {
            // The copy gets a "_2" suffix; if that file already exists, `Files.copy` fails and the
            // error is shown.
            Path dst = spr.resolveSibling(Project.baseName(spr) + "_2.spr");
            Files.copy(spr, dst);
            refreshTree();
            openFile(dst, 0);
        } catch (Exception e) {
            error("Dupliquer", e);
        }
    }

    private void delete(Path path) {
        Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                "Supprimer " + path.getFileName() + " ?", ButtonType.OK, ButtonType.CANCEL);
        a.initOwner(stage);
        if (a.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        try {
            // Any tab on the file is closed without saving, since the user has confirmed the
            // deletion.
            editors.getTabs().removeIf(t -> t instanceof EditorTab ed && ed.file.equals(path));
            Files.delete(path);
            refreshTree();
        } catch (Exception e) {
            error("Supprimer", e);
        }
    }

    // ===== Points d'arrêt =====================================================

    private String relKey(Path file) {
        // Both paths are made absolute and normalized, and backslashes become "/", so keys match
        // across platforms, e.g. C:\p\src\main.asm in project C:\p gives "src/main.asm".
        return project.dir.toAbsolutePath().normalize()
                .relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/');
    }

    private void loadBreakpoints() {
        breakpoints.clear();
        Path file = project.dir.resolve(".breakpoints");
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    // Each line is "path:line"; splitting at the last colon keeps paths that
                    // contain colons. A bad number stops reading, because the exception ends the
                    // loop.
                    int i = line.lastIndexOf(':');
                    if (i > 0) {
                        breakpoints.computeIfAbsent(line.substring(0, i), k -> new TreeSet<>())
                                .add(Integer.parseInt(line.substring(i + 1).trim()));
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /** Points d'arrêt modifiés dans un éditeur : persistance + synchro live. */
    private void breakpointsChanged(Path file) {
        // Only the editor of this file updates the map; a file left with no breakpoints is removed
        // from it so no empty keys are written.
        for (Tab t : editors.getTabs()) {
            if (t instanceof AsmEditor ed && ed.file.equals(file)) {
                Set<Integer> lines = new TreeSet<>();
                for (int i : ed.breakpoints) lines.add(i + 1);
                if (lines.isEmpty()) breakpoints.remove(relKey(file));
                else breakpoints.put(relKey(file), lines);
            }
        }
        StringBuilder sb = new StringBuilder();
        // The whole `.breakpoints` file is rewritten from the map at each change, one "path:line"
        // per line, sorted by path.
        breakpoints.forEach((k, v) -> v.forEach(l -> sb.append(k).append(':').append(l).append('\n')));
        try { Files.writeString(project.dir.resolve(".breakpoints"), sb.toString()); }
        catch (Exception ignored) {}
        status.setText(breakpoints.values().stream().mapToInt(Set::size).sum() + " point(s) d'arrêt");
        // Changes also reach the running emulator when a debugger is connected.
        syncLiveBreakpoints();
    }

    /** Pousse les points d'arrêt actuels vers l'émulateur en cours.
     *  Le mapping source→adresse vient de la dernière compilation : un source
     *  modifié depuis est signalé (recompiler). */
    private void syncLiveBreakpoints() {
        // Nothing is sent without a connection or a successful build, because addresses come only
        // from the last build.
        if (!debugPanel.connected() || lastBuild == null) return;
        Set<Integer> wanted = new HashSet<>();
        breakpoints.forEach((file, lines) -> lines.forEach(l -> {
            Integer pc = lastBuild.addressOf(file, l);
            if (pc != null) wanted.add(pc);
        }));
        // Iterates over a copy because `liveBps` is changed inside the loop; addresses no longer
        // wanted are removed from the emulator.
        for (int pc : new ArrayList<>(liveBps)) {
            if (!wanted.contains(pc)) {
                debugPanel.client().removeBreakpoint(pc);
                liveBps.remove(pc);
            }
        }
        for (int pc : wanted) {
            // `add` returns true only for an address not yet live, so each breakpoint is sent
            // once; lines with no known address are skipped.
            if (liveBps.add(pc)) debugPanel.client().addBreakpoint(pc);
        }
        // Unsaved assembler edits mean line numbers may no longer match the last build's
        // addresses, so the status bar says so.
        boolean edited = editors.getTabs().stream()
                .anyMatch(t -> t instanceof AsmEditor ed && ed.dirty.get());
        if (edited) {
            status.setText(status.getText()
                    + " (source modifié depuis la compilation : adresses approximatives, recompiler)");
        }
    }

    /**
     * Clears the map, every open editor and the saved file, then the live breakpoints through the
     * sync step.
     */
    private void clearBreakpoints() {
        breakpoints.clear();
        for (Tab t : editors.getTabs()) {
            if (t instanceof AsmEditor ed) ed.clearBreakpoints();
        }
        try { Files.deleteIfExists(project.dir.resolve(".breakpoints")); }
        catch (Exception ignored) {}
        syncLiveBreakpoints();
    }

    // ===== Émulation =========================================================

    private void stopEmulator() {
        // The debugger connection is closed before the emulators, then the external emulator and
        // the integrated window are both stopped, whichever is running.
        if (debugPanel.client() != null) debugPanel.client().close();
        emulator.stop();
        if (emuWindow != null) {
            emuWindow.close();
            emuWindow = null;
        }
    }

    /**
     * The settings checkbox picks between the integrated emulator and the external Caprice32.
     */
    private boolean useIntegrated() {
        return settings.integratedEmu;
    }

    // ===== Documentation (menu « Aide ») =====================================

    /** Ouvre un PDF du dossier doc/. */
    private void openDoc(String nom) {
        // Looks the PDF up through `EmuWindow.openDocument`; a false result shows the missing path
        // under doc/.
        if (!EmuWindow.openDocument(nom, this::log)) {
            alert("Document introuvable : doc/" + nom);
        }
    }

    /** Émulateur intégré seul, sans projet. */
    private void openFreeEmulator() {
        // Opens the integrated emulator with no program, independently of any project; its log
        // lines are posted back to the FX thread.
        try {
            EmuWindow.openFree(null, null, null,
                    s -> Platform.runLater(() -> log(s)));
        } catch (Exception e) {
            alert("Émulateur : " + e.getMessage());
        }
    }

    /**
     * Only one integrated window is kept: an existing one is closed before a new one starts.
     */
    private void launchIntegrated(Builder b) throws Exception {
        if (emuWindow != null) emuWindow.close();
        integratedLaunch = true;
        int code = Emulator.model(project);
        // The model code from `Emulator.model` maps 3 to CPC 6128+, 1 to CPC 664, and any other
        // value to CPC 6128.
        Cpc.Model model = code == 3
                ? Cpc.Model.CPC6128PLUS
                : code == 1 ? Cpc.Model.CPC664 : Cpc.Model.CPC6128;
        // The 664 always gets 64 KB; the others get at least 128 KB, e.g. a 64 KB CPC project runs
        // on a 6128 with 128 KB.
        int ram = model == Cpc.Model.CPC664 ? 64
                : Math.max(128, project.ramKb);
        // GX4000 projects always run with 128 KB, whatever `ramKb` says.
        if (project.target == Target.GX4000) ram = 128;
        log("== Émulateur intégré : " + (model == Cpc.Model.CPC6128PLUS
                ? (project.target == Target.GX4000 ? "GX4000" : "CPC 6128+")
                        + ", cartouche " + project.output().getFileName()
                : (model == Cpc.Model.CPC664 ? "CPC 664, 64 Ko"
                        : "CPC 6128, " + ram + " Ko") + ", disquette " + project.output().getFileName()
                        + ", run\"" + project.shortName()));
        // The program is started by typing `run"` with the short name and a newline; the port
        // callback connects the debugger with this build's addresses.
        EmuWindow window = EmuWindow.launch(model, ram, project.output(),
                "run\"" + project.shortName() + "\n",
                "GX Studio - émulateur CPC - " + project.name, stage,
                s -> Platform.runLater(() -> log(s)),
                port -> connectDebugger(port, b));
        // Commandes de débogage de la fenêtre de l'émulateur, relayées au panneau Débogage.
        window.setDebug(new EmuWindow.Debug() {
            @Override public void pause() { debugPanel.pause(); }
            @Override public void cont() { debugPanel.cont(); }
            @Override public void step() { debugPanel.step(); }
            @Override public void stepOver() { debugPanel.stepOver(); }
        });
        // Fenêtre fermée ou autre programme chargé : le débogueur est déconnecté.
        window.setOnClose(() -> {
            // On close the debugger is dropped; `emuWindow` is cleared only if it still refers to
            // this window, so a late callback from an old window cannot clear a newer one.
            if (debugPanel.client() != null) debugPanel.client().close();
            if (emuWindow == window) emuWindow = null;
        });
        // Loading another program in the emulator also ends the session and clears the PC
        // highlight, since the build's addresses no longer apply.
        window.setOnDetach(() -> {
            if (debugPanel.client() != null) debugPanel.client().close();
            showPcLine(null);
            if (emuWindow == window) emuWindow = null;
            log("== Émulateur : un autre programme a été chargé (F12) : le débogueur "
                    + "n'est plus relié au projet");
        });
        emuWindow = window;
    }

    /** Connecte le débogueur du studio à l'émulateur (Caprice32 ou émulateur intégré) :
     *  surveillance des plantages, points d'arrêt synchronisés. */
    private void connectDebugger(int port, Builder b) {
        // Order: attach the panel, send crash-guard commands if enabled, reset the emulator's
        // breakpoints to this build's, then enlarge the bottom panel.
        try {
            DebugClient client = new DebugClient(port, debugPanel);
            boolean plus = project.target.plus;
            debugPanel.attach(client, b, plus);
            // Surveillance des plantages : commandes préparées par CrashAnalyzer,
            // envoyées après avoir testé la prise en charge de histrom.
            if (crashGuard.isSelected()) {
                // The guard commands come from `CrashAnalyzer` for this build; "histrom 1" is sent
                // first to see if the emulator answers "HISTROM".
                List<String> cmds = CrashAnalyzer.guardCommands(b, plus);
                client.command("histrom 1", reply -> {
                    boolean hasHist = reply.startsWith("HISTROM");
                    if (!cmds.isEmpty()) {
                        client.command(cmds.get(0), r -> {
                            // Only the first guard command's reply is checked: anything not
                            // starting with "OK" means crash detection is unavailable, while OK
                            // without histrom means only the stack watch is limited.
                            if (!r.startsWith("OK")) {
                                Platform.runLater(() -> log("== Détection des plantages "
                                        + "indisponible : ce Caprice32 n'a pas le correctif GX Studio 0.6.2 "
                                        + "(caprice32/LISEZMOI.txt) ; Ctrl+F7 donne une analyse partielle"));
                            } else if (!hasHist) {
                                Platform.runLater(() -> log("== Caprice32 avec l'ancien correctif "
                                        + "0.6.1 : surveillance de la pile coupée (relancer construire-outils "
                                        + "pour le correctif 0.6.2)"));
                            }
                        });
                    }
                    // Sans histrom, la surveillance de la pile couvre toute la mémoire.
                    for (int i = 1; i < cmds.size(); i++) {
                        String cmd = cmds.get(i);
                        // Without histrom, every "guard sp" command is widened to the whole
                        // address range 0000–FFFF.
                        if (!hasHist && cmd.startsWith("guard sp ")) {
                            cmd = "guard sp 0000 FFFF";
                        }
                        client.command(cmd, r -> {});
                    }
                    if (plus) client.cont(); // la cartouche attendait sa garde (EmuWindow.launch)
                });
            }
            // The emulator's list is cleared and refilled from `b.breakpointAddrs`, so `liveBps`
            // matches exactly what was sent.
            liveBps.clear();
            client.clearBreakpoints();
            for (int pc : b.breakpointAddrs) {
                client.addBreakpoint(pc);
                liveBps.add(pc);
            }
            syncLiveBreakpoints(); // F9 pendant la compilation
            if (plus && !crashGuard.isSelected()) client.cont();
            // The editors are shrunk to 60% only if they take more than 62%, so a layout the user
            // already made smaller is left alone.
            if (center.getDividerPositions()[0] > 0.62) center.setDividerPositions(0.6);
            log("== Débogueur relié à " + (integratedLaunch ? "l'émulateur intégré" : "Caprice32")
                    + " (port " + port + ") : F6 pause, F8 continuer, F10/F11 pas à pas,"
                    + " onglet Débogage ; fenêtre de l'émulateur : F11 plein écran, F12 menu");
        } catch (Exception e) {
            log("Débogueur : connexion impossible (" + e.getMessage() + ")");
        }
    }

    /** Affiche le rapport d'analyse de plantage (onglet « Plantage ») et l'ouvre
     *  à l'avant-plan ; localise la ligne fautive si elle est connue. */
    private void showCrashReport(CrashAnalyzer.Report r) {
        // The report replaces the list, including the initial help lines.
        crashList.getItems().setAll(r.items);
        // assez de place au rapport par rapport à l'éditeur
        if (center.getDividerPositions()[0] > 0.50) center.setDividerPositions(0.45);
        // The Crash tab is selected before `showPcLine`, which switches to the Debug tab, and
        // selected again at the end so the report stays in front.
        bottom.getSelectionModel().select(crashTab);
        log("== Analyse du plantage : " + r.title);
        status.setText("Plantage : " + r.title);
        if (r.where != null) showPcLine(r.where);
        bottom.getSelectionModel().select(crashTab);
    }

    /** Surligne la ligne courante (PC) dans son source (ouvert si besoin) ;
     *  null = effacer le surlignage. */
    private void showPcLine(Builder.SourceLine sl) {
        // The previous PC highlight is always cleared first; a null line or no project stops here
        // with nothing highlighted.
        if (pcEditor != null) { pcEditor.setPcLine(-1); pcEditor = null; }
        if (sl == null || project == null) return;
        // Source lines are relative to the project directory and 1-based; the editor gets `line -
        // 1`.
        Path source = project.dir.resolve(sl.file());
        openFile(source, 0);
        for (Tab t : editors.getTabs()) {
            if (t instanceof AsmEditor ed
                    && ed.file.toAbsolutePath().normalize().equals(source.toAbsolutePath().normalize())) {
                editors.getSelectionModel().select(t);
                ed.setPcLine(sl.line() - 1);
                pcEditor = ed;
            }
        }
        if (bottom.getSelectionModel().getSelectedItem() != debugTab) {
            bottom.getSelectionModel().select(debugTab);
        }
    }

    /** Ajoute le mot sous le curseur comme surveillance (variable ou étiquette). */
    private void watchWordAtCaret() {
        // Only works in a text editor, and only when a word is under the caret.
        if (!(current() instanceof AsmEditor ed)) return;
        String word = ed.wordAtCaret();
        if (word.isEmpty()) return;
        List<String> names = new ArrayList<>(debugPanel.watchNames());
        // A watch already in the list is not added twice.
        if (!names.contains(word)) names.add(word);
        debugPanel.setWatches(names);
        saveWatches();
        bottom.getSelectionModel().select(debugTab);
    }

    /** Les surveillances sont enregistrées dans le fichier .watches du projet. */
    private void saveWatches() {
        // One watch name per line in `.watches`; write errors are ignored.
        try {
            Files.write(project.dir.resolve(".watches"), debugPanel.watchNames());
        } catch (Exception ignored) {}
    }

    /**
     * No file means no watches; read errors leave the panel as it was.
     */
    private void loadWatches() {
        try {
            Path f = project.dir.resolve(".watches");
            debugPanel.setWatches(Files.exists(f) ? Files.readAllLines(f) : List.of());
        } catch (Exception ignored) {}
    }

    // ===== Construction ======================================================

    private void build(boolean andRun) {
        // Nothing happens without a project or if any save fails, so the build always sees saved
        // files.
        if (project == null || !saveAll()) return;
        console.clear();
        problems.getItems().clear();
        // Output starts on the Console tab (index 0); a failed build switches to Problems (index
        // 1).
        bottom.getSelectionModel().select(0);
        status.setText("Compilation…");
        // The breakpoint map is copied on the FX thread before the worker starts, so the worker
        // does not read the live map while editors change it.
        Map<String, Set<Integer>> bpSnapshot = new HashMap<>(breakpoints);
        // Builder output lines come from the worker thread and are posted to the FX thread before
        // being added to the console.
        Builder b = new Builder(project, settings,
                s -> Platform.runLater(() -> console.appendText(s + "\n")));
        Task<Boolean> task = new Task<>() {
            @Override protected Boolean call() throws Exception {
                return b.build(bpSnapshot);
            }
        };
        task.setOnSucceeded(e -> {
            problems.getItems().setAll(b.messages);
            // Success and failure handlers run on the FX thread; `getValue` is the boolean
            // returned by `build`.
            if (task.getValue()) {
                status.setText("Compilation réussie : " + project.output().getFileName()
                        + (b.breakpointAddrs.isEmpty() ? ""
                           : " - " + b.breakpointAddrs.size() + " point(s) d'arrêt"));
                lastBuild = b;
                debugPanel.setMap(b);
                if (andRun) {
                    try {
                        // Any previous debugger connection and PC highlight are dropped before a
                        // new run starts.
                        if (debugPanel.client() != null) debugPanel.client().close();
                        showPcLine(null);
                        // External emulator: the integrated window is closed, the process is
                        // started, and the debug port callback is posted to the FX thread.
                        if (!useIntegrated()) {
                            if (emuWindow != null) { emuWindow.close(); emuWindow = null; }
                            integratedLaunch = false;
                            emulator.run(project, settings,
                                    s -> Platform.runLater(() -> console.appendText(s + "\n")),
                                    port -> Platform.runLater(() -> connectDebugger(port, b)));
                            // Pas de connexion au bout de 5 s : signaler que le débogage
                            // dans le studio est indisponible avec ce Caprice32.
                            PauseTransitionHelper.after(5000, () -> {
                                // Five seconds after an external launch, if the emulator is still
                                // running with no debugger connected, the console explains that
                                // debugging in the studio is unavailable with that Caprice32.
                                if (!debugPanel.connected() && emulator.running()) {
                                    console.appendText("== Débogage dans le studio indisponible : ce "
                                            + "Caprice32 n'a pas le correctif GX Studio 0.4 "
                                            + "(caprice32/LISEZMOI.txt). Au point d'arrêt, Caprice32 "
                                            + "ouvre ses propres outils (Maj+F2).\n");
                                }
                            });
                        } else {
                            // Integrated emulator: any external process is stopped first so only
                            // one emulator runs.
                            emulator.stop();
                            launchIntegrated(b);
                        }
                    } catch (Exception ex) {
                        error("Émulateur", ex);
                    }
                }
            } else {
                // Counts only error messages, not warnings, e.g. "2 erreur(s)".
                status.setText("Échec de la compilation : "
                        + b.messages.stream().filter(Builder.Message::error).count() + " erreur(s)");
                bottom.getSelectionModel().select(1); // onglet Problèmes
                // The first error linked to a file is opened at its line.
                b.messages.stream().filter(m -> m.error() && m.file() != null).findFirst()
                        .ifPresent(m -> openFile(m.file(), m.line()));
            }
        });
        task.setOnFailed(e -> {
            status.setText("Erreur");
            error("Compilation", task.getException());
        });
        // A daemon thread, so a build still running does not keep the JVM alive after the window
        // closes.
        Thread t = new Thread(task, "build");
        t.setDaemon(true);
        t.start();
    }

    public void log(String text) {
        // le rapport du profileur (Ctrl+F6 / bouton « Profil 5 s ») a son onglet dédié
        if (text.startsWith("== Profil sur")) {
            // Profiler reports replace the Profile tab's text instead of the console, are echoed
            // to standard output, and bring that tab to the front.
            profText.setText(text);
            System.out.println(text); // copiable aussi dans un terminal (zone non éditable)
            bottom.getSelectionModel().select(profTab);
            return;
        }
        console.appendText(text + "\n");
    }

    // ===== Recherche dans le projet ===========================================

    /** Un résultat de recherche : fichier, ligne (1), colonne de la trouvaille. */
    public record Hit(Path file, int line, int col, String text) {}

    /** Tous les fichiers texte du projet : sources, bibliothèque et générés. */
    private List<Path> sourceFiles() {
        // Walks src and lib recursively, keeping .asm, .inc, .c and .h in sorted order; a missing
        // folder is skipped.
        List<Path> files = new ArrayList<>();
        for (String d : List.of("src", "lib")) {
            Path dir = project.dir.resolve(d);
            if (!Files.isDirectory(dir)) continue;
            try (var s = Files.walk(dir)) {
                s.filter(p -> p.toString().matches(".*\\.(asm|inc|c|h)$")).sorted().forEach(files::add);
            } catch (Exception ignored) {}
        }
        // Generated files from build/ are added after the sources, only if a build has produced
        // them.
        for (String g : List.of("gen.asm", "config.inc", "gen.h")) { // générés après compilation
            Path p = project.build().resolve(g);
            if (Files.exists(p)) files.add(p);
        }
        return files;
    }

    /** Lignes du fichier — celles de l'éditeur ouvert si besoin (non enregistrées). */
    private List<String> lines(Path file) {
        // An open text editor supplies its current text, so searches see unsaved edits; `split`
        // with -1 keeps trailing empty lines so numbering matches the editor.
        for (Tab t : editors.getTabs()) {
            if (t instanceof AsmEditor ed && ed.file.toAbsolutePath().equals(file.toAbsolutePath())) {
                return Arrays.asList(ed.area.getText().split("\n", -1));
            }
        }
        try {
            // Disk files are read as ISO-8859-1, the charset used to write sources; an unreadable
            // file gives no lines.
            return Files.readAllLines(file, StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return List.of();
        }
    }

    /** Boîte de saisie du texte + options, puis lance la recherche. */
    private void searchProject() {
        Dialog<ButtonType> dlg = new Dialog<>();
        dlg.setTitle("Rechercher dans le projet");
        dlg.initOwner(stage);
        // A single-line selection in the current editor prefills the search term; a multi-line
        // selection is ignored.
        TextField term = new TextField(current() instanceof AsmEditor ed
                && !ed.area.getSelectedText().contains("\n") ? ed.area.getSelectedText() : "");
        term.setPrefColumnCount(32);
        CheckBox cbCase = new CheckBox("Respecter les majuscules");
        CheckBox cbWord = new CheckBox("Mot entier");
        CheckBox cbRegex = new CheckBox("Expression régulière");
        CheckBox cbLib = new CheckBox("Inclure la bibliothèque (lib/) et les fichiers générés");
        cbLib.setSelected(true);
        VBox box = new VBox(8, new Label("Texte à chercher dans tous les fichiers .asm / .inc / .c / .h :"),
                term, cbCase, cbWord, cbRegex, cbLib);
        box.setPadding(new Insets(12));
        dlg.getDialogPane().setContent(box);
        dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Focus goes to the field after the dialog is shown, so typing starts in the term box.
        Platform.runLater(term::requestFocus);
        // Cancel or an empty term does nothing.
        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK || term.getText().isEmpty()) return;
        searchProjectRun(term.getText(), cbCase.isSelected(), cbWord.isSelected(),
                cbRegex.isSelected(), cbLib.isSelected());
    }

    /** Cherche dans tous les fichiers du projet et remplit l'onglet « Recherche ». */
    private void searchProjectRun(String term, boolean matchCase, boolean wholeWord,
                                  boolean regex, boolean withLib) {
        // Plain text is escaped with `Pattern.quote`; only in regex mode is the term used as a
        // pattern.
        String pattern = regex ? term : Pattern.quote(term);
        // Whole word also treats "." and "@" before, and "@" after, as word characters: "loop"
        // matches "jr loop" and "(loop)" but not ".loop", "loop@" or "loop2".
        if (wholeWord) pattern = "(?<![\\w.@])" + pattern + "(?![\\w@])";
        Pattern re;
        try {
            re = Pattern.compile(pattern, matchCase ? 0 : Pattern.CASE_INSENSITIVE);
        } catch (Exception e) {
            alert("Expression invalide : " + e.getMessage());
            return;
        }
        List<Hit> found = new ArrayList<>();
        for (Path file : sourceFiles()) {
            String rel = project.dir.relativize(file).toString();
            // With lib and generated files excluded, only paths under src are searched.
            if (!withLib && !rel.startsWith("src")) continue;
            List<String> ls = lines(file);
            // Results stop at 5000 hits, and each line gives at most one hit (its first match).
            for (int i = 0; i < ls.size() && found.size() < 5000; i++) {
                Matcher m = re.matcher(ls.get(i));
                // Lines are stored 1-based and the column is the 0-based start of the match.
                if (m.find()) found.add(new Hit(file, i + 1, m.start(), ls.get(i)));
            }
        }
        showHits(found, "« " + term + " »");
    }

    /** Affiche les résultats dans l'onglet « Recherche » et bascule dessus. */
    private void showHits(List<Hit> found, String what) {
        // Replaces earlier results, puts the count in the tab title and brings the tab to the
        // front.
        hits.getItems().setAll(found);
        searchTab.setText("Recherche (" + found.size() + ")");
        bottom.getSelectionModel().select(searchTab);
        status.setText(found.size() + " résultat(s) pour " + what + " - double-clic pour ouvrir");
    }

    /** Ouvre un résultat (fichier, ligne, colonne). */
    private void openAt(Hit hit) {
        openFile(hit.file(), hit.line());
        // The column jump is deferred because `openFile` may itself defer the line jump for a new
        // editor; the next pulse runs after it and sets the exact column.
        Platform.runLater(() -> {
            if (current() instanceof AsmEditor ed) ed.gotoLineAndColumn(hit.line(), hit.col());
        });
    }

    /** F12 : saute à la définition du mot sous le curseur (étiquette, constante, macro). */
    private void gotoDefinition() {
        // Works only in a text editor with a word under the caret.
        if (!(current() instanceof AsmEditor ed)) return;
        String word = ed.wordAtCaret();
        if (word.isEmpty()) return;
        // A leading "." is dropped from the word (the pattern allows an optional dot), and the
        // rest is quoted so symbols are matched literally.
        String w = Pattern.quote(word.startsWith(".") ? word.substring(1) : word);
        // lignes de définition : « étiquette: », « .étiquette: »,
        // « nom equ »/« nom = », « VAR nom, », « macro nom », « nom » en colonne 0
        Pattern def = Pattern.compile("^(\\.?" + w + "\\s*:|\\.?" + w + "\\s+(equ|=)\\b" + "|\\s*VAR\\s+" + w + "\\s*,"
                        + "|\\s*macro\\s+" + w + "\\b" + "|" + w + "(\\s|$))",
                Pattern.CASE_INSENSITIVE);
        // Only lines starting in column 0, or starting with VAR or macro after indentation, are
        // tested, e.g. "player_x equ 5" matches while "  ld a,(player_x)" is skipped.
        List<Hit> found = new ArrayList<>();
        for (Path file : sourceFiles()) {
            List<String> ls = lines(file);
            for (int i = 0; i < ls.size(); i++) {
                String l = ls.get(i);
                // seules les lignes non indentées, ou commençant par VAR ou macro, sont retenues
                if (l.isEmpty() || (Character.isWhitespace(l.charAt(0))
                        && !l.trim().toUpperCase(Locale.ROOT).startsWith("VAR")
                        && !l.trim().toLowerCase(Locale.ROOT).startsWith("macro"))) continue;
                if (def.matcher(l).find()) found.add(new Hit(file, i + 1, 0, l));
            }
        }
        if (found.isEmpty()) {
            status.setText("Définition de « " + word
                    + " » introuvable (étiquette générée par rasm ou faute de frappe ?)");
            return;
        }
        // A single definition is opened directly; several are listed in the Search tab.
        if (found.size() == 1) {
            openAt(found.get(0));
            status.setText("Définition de « " + word + " »");
        } else {
            showHits(found, "la définition de « " + word + " »");
        }
    }

    /** Aller à une ligne précise de l'éditeur courant. */
    private void gotoLineDialog() {
        if (!(current() instanceof AsmEditor ed)) return;
        // The prompt shows the valid range and defaults to the caret's line, +1 because paragraphs
        // are 0-based.
        String s = ask("Aller à la ligne", "Numéro de ligne (1 à "
                + ed.area.getParagraphs().size() + ") :",
                Integer.toString(ed.area.getCurrentParagraph() + 1));
        if (s == null) return;
        try {
            // Non-numeric input is ignored with no message.
            ed.gotoLine(Integer.parseInt(s.trim()));
        } catch (NumberFormatException ignored) {
        }
    }

    // ===== Réglages, aide ====================================================

    private void settingsDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Réglages");
        dialog.initOwner(stage);
        TextField rasm = new TextField(settings.rasm);
        TextField caprice = new TextField(settings.caprice);
        TextField capOpts = new TextField(settings.capriceOptions);
        TextField templates = new TextField(settings.templates);
        TextField sdcc = new TextField(settings.sdcc);
        for (TextField f : List.of(rasm, caprice, capOpts, templates, sdcc)) {
            f.setPrefColumnCount(36);
        }
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(10);
        grid.setPadding(new Insets(14));
        grid.addRow(0, new Label("rasm :"), rasm, pick(rasm, false));
        grid.addRow(1, new Label("Caprice32 (facultatif) :"), caprice, pick(caprice, false));
        grid.addRow(2, new Label("Options Caprice32 :"), capOpts);
        grid.add(new Label("ex. : -O system.limit_speed=1   (-O section.option=valeur, voir cap32.cfg)"), 1, 3);
        grid.addRow(4, new Label("Dossier des modèles :"), templates, pick(templates, true));
        // Shows the resolved templates folder used when the field is left empty.
        grid.add(new Label("vide = " + settings.templatesDir()), 1, 5);
        grid.addRow(6, new Label("Compilateur C (sdcc) :"), sdcc, pick(sdcc, false));
        grid.add(new Label("pour les projets en C (sudo apt install sdcc)"), 1, 7);
        // Cochée : émulateur intégré. Décochée : le Caprice32 défini ci-dessus.
        CheckBox integrated = new CheckBox("Émulateur intégré (CPC, CPC+, GX4000)");
        integrated.setSelected(settings.integratedEmu);
        grid.add(integrated, 1, 8);
        grid.add(new Label("décoché : Caprice32 externe ci-dessus (facultatif, pour "
                + "comparer ; non installé par le pack)"), 1, 9);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        // Fields are saved trimmed; an empty sdcc field becomes "sdcc", so the compiler is then
        // looked up by that name.
        settings.rasm = rasm.getText().trim();
        settings.caprice = caprice.getText().trim();
        settings.capriceOptions = capOpts.getText().trim();
        settings.templates = templates.getText().trim();
        // vide = sdcc
        settings.sdcc = sdcc.getText().trim().isEmpty() ? "sdcc" : sdcc.getText().trim();
        settings.integratedEmu = integrated.isSelected();
        settings.save();
    }

    /**
     * The "…" button fills the field with a chosen directory or file; cancelling leaves the field
     * unchanged.
     */
    private Button pick(TextField field, boolean dir) {
        Button b = new Button("…");
        b.setOnAction(e -> {
            File f = dir ? new DirectoryChooser().showDialog(stage)
                         : new FileChooser().showOpenDialog(stage);
            if (f != null) field.setText(f.getPath());
        });
        return b;
    }

    /** Liste les routines de la bibliothèque active avec leur documentation. */
    private void libraryHelp() {
        // Shows routines of the project's own lib/, so the list follows the library copied for the
        // current target.
        if (project == null) return;
        StringBuilder sb = new StringBuilder();
        // Every .asm file under lib/, in sorted order, gets a "==== path" header.
        try (var s = Files.walk(project.dir.resolve("lib"))) {
            for (Path p : s.filter(f -> f.toString().endsWith(".asm")).sorted().toList()) {
                sb.append("==== ").append(project.dir.relativize(p)).append('\n');
                for (String line : Files.readAllLines(p, StandardCharsets.ISO_8859_1)) {
                    // Only comment lines of the form "; name: text" with a lowercase name are
                    // kept, shown without the ";", e.g. "; sprite_draw: HL = data" becomes
                    // "sprite_draw: HL = data".
                    if (line.matches(";\\s*[a-z_0-9]+\\s*:.*")) {
                        sb.append("  ").append(line.substring(1).trim()).append('\n');
                    }
                }
            }
        } catch (Exception e) {
            sb.append(e.getMessage());
        }
        TextArea area = new TextArea(sb.toString());
        area.setEditable(false);
        area.getStyleClass().add("console");
        Stage help = new Stage();
        help.initOwner(stage);
        help.setTitle("Routines de la bibliothèque ("
                + (project.target.plus ? "CPC+ / GX4000" : "CPC") + ")");
        help.setScene(new Scene(area, 820, 600));
        help.show();
    }

    private void about() {
        Alert a = new Alert(Alert.AlertType.INFORMATION);
        a.initOwner(stage);
        a.setTitle("À propos de GX Studio");
        a.setHeaderText("GX Studio 0.8.9 - Environnement de Développement CPC / CPC+ / GX4000");
        // --- Logo ---
        ImageView logoView = new ImageView();
        // If the logo resource cannot be loaded, the error goes to standard error and the dialog
        // is shown without it.
        try {
            Image logo = new Image(getClass().getResourceAsStream("/fr/lansavel/logo.jpeg"));
            logoView.setImage(logo);
            logoView.setFitWidth(128);
            logoView.setPreserveRatio(true);
            logoView.setSmooth(true);
        } catch (Exception e) {
            System.err.println("Impossible de charger le logo : " + e.getMessage());
        }
        // --- Signature ---
        Text authorSignature = new Text("(c) 2026 Jean Dupré [Jdp]");
        authorSignature.setStyle("-fx-font-family: 'Courier New'; -fx-font-weight: bold; -fx-fill: #333333;");
        // --- Description ---
        Text description = new Text("Enseignant & Développeur Passionné d'Architecture 8-bits.\n"
                + "Outil de cross-développement ASM / C optimisé pour Amstrad.\n\n"
                + "Assembleur : rasm (Édouard Bergé) - Compilateur C : SDCC\n"
                + "Émulateur : Caprice32 - Interface : JavaFX, RichTextFX");
        description.setStyle("-fx-text-alignment: center;");
        // --- Assemblage dans un Layout vertical ---
        VBox content = new VBox(15); // Espace de 15px entre les éléments
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(10));
        content.getChildren().addAll(logoView, authorSignature, description);
        a.getDialogPane().setContent(content);
        a.getDialogPane().getStylesheets().add(
                getClass().getResource("/fr/lansavel/studio.css").toExternalForm());
        a.showAndWait();
    }

    /**
     * Modal and owned by the main window, so it blocks until dismissed.
     */
    private void alert(String text) {
        Alert a = new Alert(Alert.AlertType.INFORMATION, text, ButtonType.OK);
        a.initOwner(stage);
        a.setHeaderText(null);
        a.showAndWait();
    }

    /**
     * The error goes to the console with its exception text as well as to a modal dialog, so it
     * stays visible after the dialog closes.
     */
    private void error(String title, Throwable t) {
        log("ERREUR " + title + " : " + t);
        Alert a = new Alert(Alert.AlertType.ERROR, title + " :\n" + t.getMessage(), ButtonType.OK);
        a.initOwner(stage);
        a.showAndWait();
    }

    /** Script de pilotage (--snapshot projet dossier [étapes…]) : étapes
        fichier[:ligne], @shot:nom, etc. La fin du script quitte le programme. */
    private void snapshotMode(Path projectDir, Path outDir, List<String> args) {
        // The project is opened before the script is built, since the default script uses
        // `project.mainFile`.
        openProject(projectDir);
        List<Runnable> steps = new ArrayList<>();
        List<String> script = args.isEmpty() ? List.of(
                project.mainFile, "@shot:ui1_main",
                "assets/sprites/vaisseau.spr", "@shot:ui2_vaisseau",
                "assets/sons/musique.snd", "@shot:ui3_musique",
                "assets/palettes/ecran.pal", "@shot:ui4_ecran",
                project.mainFile + ":120", "@bp:120",
                "@build", "@shot:ui9_build", "@clearbp") : args;
        // Each argument becomes one or more queued `Runnable`s; `runSteps` then runs them 700 ms
        // apart.
        for (String arg : script) {
            if (arg.startsWith("@shot:")) {
                // "@shot:name" saves the main window as name.png in the output folder.
                steps.add(() -> shot(outDir.resolve(arg.substring(6) + ".png")));
            } else if (arg.startsWith("@bp:")) {
                steps.add(() -> { // bascule un point d'arrêt dans l'éditeur actif
                    if (current() instanceof AsmEditor ed)
                        ed.toggleBreakpoint(Integer.parseInt(arg.substring(4)) - 1);
                });
            } else if (arg.equals("@build")) {
                // The three empty steps that follow add about 2.1 s before the next real step, so
                // the build has time to finish.
                steps.add(() -> build(false));
                steps.add(() -> {});
                steps.add(() -> {});
                steps.add(() -> {}); // laisser le temps à la compilation
            } else if (arg.equals("@clearbp")) {
                steps.add(this::clearBreakpoints);
            } else if (arg.equals("@run")) {
                steps.add(() -> build(true)); // compile et lance l'émulateur
            } else if (arg.startsWith("@wait:")) {
                // "@wait:ms" becomes ms/700 empty steps, rounded down: "@wait:3000" gives 4 steps,
                // about 2.8 s; values below 700 add none.
                for (int i = 0, n = Integer.parseInt(arg.substring(6)) / 700; i < n; i++)
                    steps.add(() -> {}); // attendre (émulateur qui s'affiche, etc.)
            } else if (arg.startsWith("@dbg:")) {
                steps.add(() -> { // contrôle du débogueur
                    switch (arg.substring(5)) {
                        case "cont" -> debugPanel.cont();
                        case "pause" -> debugPanel.pause();
                        case "step" -> debugPanel.step();
                        case "over" -> debugPanel.stepOver();
                        case "out" -> debugPanel.stepOut();
                        case "analyze" -> debugPanel.analyzeCrash();
                    }
                });
            } else if (arg.startsWith("@key:")) {
                // "@key:a:b:0/1" sends two integers and a pressed flag ("1" pressed, anything else
                // released) to the emulator, if a debugger client exists.
                steps.add(() -> { // touche envoyée à l'émulateur (@key:a:b:0/1)
                    String[] p = arg.split(":");
                    if (debugPanel.client() != null)
                        debugPanel.client().key(Integer.parseInt(p[1]),
                                Integer.parseInt(p[2]), p[3].equals("1"));
                });
            } else if (arg.startsWith("@emushot:")) {
                steps.add(() -> { // capture faite par l'émulateur lui-même
                    if (debugPanel.client() != null)
                        debugPanel.client().screenshot(
                                outDir.resolve(arg.substring(9) + ".png").toAbsolutePath().toString());
                });
            } else if (arg.startsWith("@prof:")) {
                steps.add(() -> debugPanel.profile(Integer.parseInt(arg.substring(6))));
            } else if (arg.startsWith("@watch:")) {
                steps.add(() -> {
                    List<String> ws = new ArrayList<>(debugPanel.watchNames());
                    ws.add(arg.substring(7));
                    debugPanel.setWatches(ws);
                });
            } else if (arg.startsWith("@mem:")) {
                steps.add(() -> debugPanel.setMemAddress(arg.substring(5)));
            } else if (arg.equals("@stop")) {
                steps.add(this::stopEmulator); // arrêt de l'émulateur
            } else if (arg.startsWith("@insert:")) {
                steps.add(() -> { // insère/supprime des lignes (@insert:ligne(1base):nb)
                    String[] p = arg.split(":");
                    if (current() instanceof AsmEditor ae) {
                        int n = Integer.parseInt(p[2]);
                        if (n >= 0) {
                            ae.area.insertText(Integer.parseInt(p[1]) - 1, 0, "\n".repeat(n));
                        } else {
                            int line = Integer.parseInt(p[1]) - 1;
                            ae.area.deleteText(line, 0, line - n, 0);
                        }
                    }
                });
            } else if (arg.equals("@save")) {
                steps.add(this::saveAll); // enregistre tous les éditeurs modifiés
            } else if (arg.startsWith("@goto:")) {
                steps.add(() -> {
                    String[] p = arg.split(":");
                    if (current() instanceof AsmEditor e) {
                        e.gotoLineAndColumn(Integer.parseInt(p[1]), Integer.parseInt(p[2]));
                        e.area.requestFocus();
                    }
                });
            } else if (arg.startsWith("@type:")) {
                steps.add(() -> {
                    if (current() instanceof AsmEditor e) {
                        for (char c : arg.substring(6).replace("\\n", "\n").toCharArray()) {
                            javafx.event.Event.fireEvent(e.area, new javafx.scene.input.KeyEvent(
                                javafx.scene.input.KeyEvent.KEY_TYPED, String.valueOf(c), "",
                                KeyCode.UNDEFINED, false, false, false, false));
                        }
                    }
                });
            } else if (arg.startsWith("@keys:")) { // touches pressées (CTRL+ / SHIFT+ possibles)
                steps.add(() -> {
                    if (current() instanceof AsmEditor e) {
                        for (String k : arg.substring(6).split(",")) {
                            // "@keys:" takes comma-separated KeyCode names with optional "CTRL+"
                            // or "SHIFT+" prefixes, e.g. "CTRL+S"; each becomes a KEY_PRESSED
                            // event fired on the editor area.
                            boolean ctrl = k.contains("CTRL+"), shift = k.contains("SHIFT+");
                            KeyCode code = KeyCode.valueOf(k.replace("CTRL+", "").replace("SHIFT+", ""));
                            javafx.event.Event.fireEvent(e.area, new javafx.scene.input.KeyEvent(
                                javafx.scene.input.KeyEvent.KEY_PRESSED, "", "",
                                code, shift, ctrl, false, false));
                        }
                    }
                });
            } else if (arg.startsWith("@xshot:")) { // capture de tout l'écran X
                steps.add(() -> {
                    try {
                        Files.createDirectories(outDir);
                        // "@xshot:name" runs the external `import` program to capture the whole X
                        // root window and waits for it to finish.
                        new ProcessBuilder("import", "-window", "root",
                            outDir.resolve(arg.substring(7) + ".png").toString())
                            .inheritIO().start().waitFor();
                    } catch (Exception ex) {
                        System.err.println("capture : " + ex);
                    }
                });
            } else if (arg.startsWith("@find:")) {
                steps.add(() -> {
                    if (current() instanceof AsmEditor e) {
                        // The caret goes back to the start so the search finds the first match in
                        // the file.
                        e.area.selectRange(0, 0); // curseur ramené en tête
                        e.showFind(arg.startsWith("@find:R"));
                        // "@find:Rtext" opens replace mode and searches "text"; "@find:text" opens
                        // plain find.
                        e.setFindText(arg.substring(arg.startsWith("@find:R") ? 7 : 6));
                        e.findNext(true); // trouve et sélectionne la première occurrence
                    }
                });
            } else if (arg.startsWith("@psearch:")) { // recherche dans le projet (onglet Recherche)
                // Project search with case ignored, whole word on, regex off and library included.
                steps.add(() -> searchProjectRun(arg.substring(9), false, true, false, true));
            } else if (arg.startsWith("@def:")) {
                steps.add(() -> {
                    String[] p = arg.split(":");
                    if (current() instanceof AsmEditor e) {
                        e.gotoLineAndColumn(Integer.parseInt(p[1]), Integer.parseInt(p[2]));
                        gotoDefinition();
                    }
                });
            } else if (arg.startsWith("@scroll:")) {
                steps.add(() -> { // position de défilement de l'éditeur
                    String[] p = arg.split(":");
                    Tab tab = editors.getSelectionModel().getSelectedItem();
                    if (tab != null && tab.getContent() != null) {
                        // Every ScrollPane found inside the current tab gets the horizontal and
                        // vertical values given as "@scroll:h:v".
                        for (javafx.scene.Node n : tab.getContent().lookupAll(".scroll-pane")) {
                            if (n instanceof javafx.scene.control.ScrollPane sp) {
                                sp.setHvalue(Double.parseDouble(p[1]));
                                sp.setVvalue(Double.parseDouble(p[2]));
                            }
                        }
                    }
                });
            } else if (arg.startsWith("@bottom:")) {
                // Bottom tabs by index: 0 Console, 1 Problems, 2 Search, 3 Debug, 4 Profile, 5
                // Crash.
                steps.add(() -> bottom.getSelectionModel()
                        .select(Integer.parseInt(arg.substring(8))));
            } else if (arg.startsWith("@new:") || arg.startsWith("@newc:")
                    || arg.startsWith("@props:") || arg.startsWith("@about:")) {
                // capture d'une boîte de dialogue modale : une pause programmée avant
                // son ouverture la capture puis la ferme.
                // @newc:NOM = projet en C pré-sélectionné.
                steps.add(() -> {
                    // The text after the first ":" names the screenshot file.
                    String name = arg.substring(arg.indexOf(':') + 1);
                    if (arg.startsWith("@newc:")) {
                        // « nom@modèle » = modèle de jeu imposé,
                        // « nom#0 » = mode écran 0
                        String[] np = name.split(":", 2);
                        // For "@newc:shot:Name@template#0", the screenshot is "shot", the new
                        // project name "Name#0" (its "#0" forcing mode 0 in the dialog), and
                        // "template" selects the matching `ProjectFactory.GAMES` entry.
                        name = np[0];
                        // Without a second part, the project name defaults to "Casse-Brique C".
                        snapNewName = np.length > 1 ? np[1] : "Casse-Brique C";
                        int at = snapNewName.indexOf('@');
                        if (at > 0) {
                            String mdl = snapNewName.substring(at + 1).replaceAll("#.*", "");
                            snapNewName = snapNewName.substring(0, at) + snapNewName.substring(at + 1 + mdl.length());
                            // The last GAMES entry whose id equals the template name wins; with no
                            // match, `snapGame` stays unchanged.
                            for (int i = 0; i < ProjectFactory.GAMES.size(); i++)
                                if (ProjectFactory.GAMES.get(i)[0].equals(mdl)) snapGame = i;
                        }
                    }
                    final String shotName = name;
                    // The timer is started before the modal dialog opens; `showAndWait` runs a
                    // nested event loop, so it still fires 900 ms later, captures every window
                    // other than the main one and closes it, which lets the dialog call return.
                    PauseTransitionHelper.after(900,
                        () -> {
                            // toutes les fenêtres autres que la fenêtre principale
                            for (javafx.stage.Window win : new ArrayList<>(
                                    javafx.stage.Window.getWindows())) {
                                // Only Stage windows are captured; each is saved as the same file,
                                // so with several open windows the last one written remains.
                                if (win != stage && win instanceof Stage dlg) {
                                    try {
                                        WritableImage img = dlg.getScene().snapshot(null);
                                        Files.createDirectories(outDir);
                                        ImageIO.write(
                                            SwingFXUtils.fromFXImage(img, null),
                                            "png", outDir.resolve(shotName + ".png").toFile());
                                    } catch (Exception ex) {
                                        System.err.println("capture : " + ex);
                                    }
                                    dlg.close();
                                }
                            }
                        });
                    // "@new" and "@newc" open the new-project dialog, "@about" the about box, and
                    // "@props" the project properties.
                    if (arg.startsWith("@new")) newProject();
                    else if (arg.startsWith("@about")) about();
                    else projectProperties();
                });
            } else {
                // Any other argument is a file relative to the project, optionally "file:line".
                Path file = projectDir.resolve(arg);
                int line = 0;
                int i = arg.lastIndexOf(':');
                if (i > 1) { // évite la lettre de lecteur
                    file = projectDir.resolve(arg.substring(0, i));
                    line = Integer.parseInt(arg.substring(i + 1));
                }
                final Path f = file;
                final int l = line;
                steps.add(() -> openFile(f, l));
            }
        }
        // The last step stops any emulator and quits, so a snapshot run always ends on its own.
        steps.add(() -> { stopEmulator(); Platform.exit(); });
        runSteps(steps, 0);
    }

    /**
     * Each step runs 700 ms after the previous one returns; a step blocked in a modal dialog
     * therefore delays the rest until that dialog closes.
     */
    private void runSteps(List<Runnable> steps, int i) {
        if (i >= steps.size()) return;
        // The step runs inside `runLater`, so it starts after the timer callback returns rather
        // than inside the animation pulse.
        PauseTransitionHelper.after(700, () -> Platform.runLater(() -> {
            steps.get(i).run();
            runSteps(steps, i + 1);
        }));
    }

    private void shot(Path file) {
        try {
            Files.createDirectories(file.getParent());
            // Captures only the main window's scene; dialogs and emulator windows need the
            // "@new…", "@emushot" or "@xshot" steps.
            WritableImage image = stage.getScene().snapshot(null);
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file.toFile());
        } catch (Exception e) {
            System.err.println("capture : " + e);
        }
    }

    /** Exécute une action après un délai (PauseTransition). */
    static class PauseTransitionHelper {
        /**
         * Each call makes a one-shot `PauseTransition`; the action runs on the FX thread when it
         * ends, and nothing is kept to cancel it.
         */
        static void after(int ms, Runnable action) {
            PauseTransition pt = new PauseTransition(Duration.millis(ms));
            pt.setOnFinished(e -> action.run());
            pt.play();
        }
    }
}
