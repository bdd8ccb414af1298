/*
 * Runs a JavaFX window around an emulated CPC session. The session pushes frames and run-state
 * changes through the View callbacks, which are copied over and redrawn on the JavaFX thread.
 * Keyboard filters and gamepad events are turned into (row, bit) presses and sent back to the
 * session. The window owns the current session and can swap it at run time when a disk, cartridge
 * or machine changes, carrying sound, speed and held gamepad bits over and detaching any debug
 * screen. The on-screen menu freezes the session while open and takes every key. Static entry
 * points build a session, wrap it in a window and, in the standalone modes, start JavaFX and block
 * until the window closes.
 */
package fr.lansavel.emu;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;
import java.util.prefs.Preferences;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import javax.imageio.ImageIO;

/**
 * Fenêtre JavaFX de l'émulateur intégré : affiche les images de l'{@link EmuSession},
 * transmet clavier et manettes au CPC, et porte le menu à l'écran ({@link EmuOsd},
 * <b>F12</b>) ainsi que le plein écran (<b>F11</b>).
 */
public final class EmuWindow implements EmuSession.View {

    /** Session courante, remplacée au changement de machine ou de cartouche. */
    private EmuSession session;
    /**
     * Created without an owner; the constructor sets the owner before the first show, since JavaFX
     * only accepts initOwner before a stage is shown.
     */
    private final Stage stage = new Stage();

    // ---- vue ---------------------------------------------------------------------------

    private final WritableImage image =
            new WritableImage(768, 540);
    /**
     * Shows image scaled to the screen pane; pixels only reach it through image's pixel writer, on
     * the JavaFX thread.
     */
    private final ImageView view = new ImageView(image);
    /**
     * Staging copy of one 768×540 ARGB frame. frame() fills it on the caller's thread and the
     * JavaFX thread reads it, with drawPending keeping the two from overlapping.
     */
    private final int[] pending = new int[768 * 540];
    /**
     * True from the moment a frame is copied into pending until the JavaFX thread has written it
     * to image; while it is true, new frames are dropped rather than queued.
     */
    private final AtomicBoolean drawPending = new AtomicBoolean();
    private final Label status = new Label("");
    private final ToggleButton pauseBtn = new ToggleButton("Pause");
    private final CheckBox joystick = new CheckBox("Flèches = manette");
    private final CheckBox fast = new CheckBox("Vitesse max");
    private final CheckBox sound = new CheckBox("Son");
    /**
     * Key codes currently held; lets a key pressed under auto-repeat reach the CPC only once, and
     * is emptied by releaseAll.
     */
    private final Set<KeyCode> down = new HashSet<>();

    /** Écran au centre, barre d'outils en haut, barre d'état en bas. */
    private final BorderPane root;

    // ---- mise en page --------------------------------------------------------------------

    private final HBox bar;
    /**
     * bar and foot are kept as fields so fullScreenChanged can detach them from root and put them
     * back.
     */
    private final HBox foot;
    /**
     * Stacks the image, the menu node and the full-screen hint; its height sets the menu's size.
     */
    private final StackPane screen;
    // ---- menu à l'écran -----------------------------------------------------------------

    private final EmuOsd osd;
    /** « F11 : fenêtre … » : aide rappelée à chaque passage en plein écran. */
    private final Label fsHint = new Label("F11 : fenêtre      F12 : menu");
    /**
     * Hides fsHint three seconds after each entry into full screen; playFromStart restarts the
     * count when toggled again.
     */
    private final PauseTransition fsHintTimer = new PauseTransition(Duration.seconds(3));
    /**
     * When non-null, pause, continue, step and step-over go here instead of to the session;
     * replaceSession clears it.
     */
    private Debug debug;
    /**
     * The callbacks and the log default to no-ops so they can always be run without a null check.
     */
    private Runnable onClose = () -> {};
    private Runnable onDetach = () -> {};
    private java.util.function.Consumer<String> log = s -> {};
    /**
     * Title prefix; disk, cartridge and machine labels are appended after " - ".
     */
    private final String baseTitle;

    /**
     * frames counts every drawn frame; fpsFrames and fpsTime form the measuring window for the
     * rate shown in the status bar.
     */
    private long frames;
    private long fpsFrames;
    private long fpsTime = System.nanoTime();
    /**
     * Set false by either shutdown path (hiding the stage or close() on a hidden stage); volatile
     * so isOpen can be read from any thread.
     */
    private volatile boolean running = true;
    /** Dernière cartouche vue, pour la recharger sur CPC 6128 Plus. */
    private byte[] lastCartridge;

    // ---- manettes -----------------------------------------------------------------------

    /** Lecture des manettes du système. */
    private Gamepad gamepad;
    /**
     * Last six-bit state seen for pad 0 and pad 1; padState diffs against it, and releaseAll keeps
     * the bits it holds pressed.
     */
    private final int[] padBits = new int[2];

    // ---- mappage clavier fixe -----------------------------------------------------------

    /** Préférence : dernier dossier des disquettes. */
    private static final String PREF_DIR = "dossierEmulateur";

    /**
     * Fixed host-key to CPC-key table, consulted last by map(); each value starts with the row and
     * bit passed to session.key.
     */
    private static final Map<KeyCode, int[]> KEYS = new HashMap<>();
    static {
        // Letters are found by KeyCode name, so 'Q' gives KeyCode.Q and the CPC key for 'Q'.
        for (char c = 'A'; c <= 'Z'; c++) {
            KEYS.put(KeyCode.valueOf(String.valueOf(c)), Keyboard.forChar(c));
        }
        // Digit-row keys use their DIGITn names, so i = 3 gives KeyCode.DIGIT3 and the CPC '3'.
        for (int i = 0; i <= 9; i++) {
            KEYS.put(KeyCode.valueOf("DIGIT" + i), Keyboard.forChar((char) ('0' + i)));
            KEYS.put(KeyCode.valueOf("NUMPAD" + i), Keyboard.FKEYS[i]);
        }
        // F1 to F5 go to the CPC function key at the same index.
        for (int i = 1; i <= 5; i++) {
            KEYS.put(KeyCode.valueOf("F" + i), Keyboard.FKEYS[i]);
        }
        KEYS.put(KeyCode.SPACE, Keyboard.SPACE);
        KEYS.put(KeyCode.ENTER, Keyboard.RETURN);
        KEYS.put(KeyCode.ESCAPE, Keyboard.ESC);
        KEYS.put(KeyCode.BACK_SPACE, Keyboard.DEL);
        KEYS.put(KeyCode.DELETE, Keyboard.CLR);
        KEYS.put(KeyCode.TAB, Keyboard.TAB);
        KEYS.put(KeyCode.CAPS, Keyboard.CAPS);
        KEYS.put(KeyCode.SHIFT, Keyboard.SHIFT);
        // Reached through map() only when azertyRow does not claim MINUS, that is while the
        // keyboard is not known to be AZERTY.
        KEYS.put(KeyCode.MINUS, Keyboard.forChar('-'));
        // Pavé numérique
        KEYS.put(KeyCode.SUBTRACT, Keyboard.forChar('-'));
        KEYS.put(KeyCode.COMMA, Keyboard.forChar(','));
        KEYS.put(KeyCode.PERIOD, Keyboard.forChar('.'));
        KEYS.put(KeyCode.DECIMAL, new int[]{0, 7});
        KEYS.put(KeyCode.SLASH, Keyboard.forChar('/'));
        KEYS.put(KeyCode.DIVIDE, Keyboard.forChar('/'));
        KEYS.put(KeyCode.SEMICOLON, Keyboard.forChar(';'));
        // Ponctuation et symboles directs
        KEYS.put(KeyCode.COLON, Keyboard.forChar(':'));
        KEYS.put(KeyCode.OPEN_BRACKET, Keyboard.forChar('['));
        KEYS.put(KeyCode.CLOSE_BRACKET, Keyboard.forChar(']'));
        KEYS.put(KeyCode.BACK_SLASH, Keyboard.forChar('\\'));
        KEYS.put(KeyCode.AT, Keyboard.forChar('@'));
        KEYS.put(KeyCode.CIRCUMFLEX, Keyboard.forChar('^'));
        KEYS.put(KeyCode.DEAD_CIRCUMFLEX, Keyboard.forChar('^'));
        // EQUALS, CIRCUMFLEX and DEAD_CIRCUMFLEX all land on the same CPC '^' key.
        KEYS.put(KeyCode.EQUALS, Keyboard.forChar('^'));
    }

    /**
     * Registers as the session's view first, then builds the screen stack, toolbar, status bar,
     * scene key filters, full-screen and close handling, and starts gamepad reading last.
     */
    public EmuWindow(EmuSession session, String baseTitle, Window owner) {
        this.session = session;
        this.baseTitle = baseTitle;
        session.setView(this);
        // Only a non-null cartridge is kept, so a disk-only session leaves lastCartridge as it
        // was.
        if (session.cartridge != null) {
            lastCartridge = session.cartridge;
        }
        stage.setTitle(baseTitle);
        if (owner != null) {
            stage.initOwner(owner);
        }

        // Smoothing off keeps CPC pixels sharp at any size; the preserved ratio keeps the 768:540
        // shape inside the pane.
        view.setPreserveRatio(true);
        view.setSmooth(false);

        // Built before screen because its node goes into the stack; the menu calls back into this
        // window.
        osd = new EmuOsd(this);

        fsHint.setStyle("-fx-background-color: rgba(0,0,0,0.6); -fx-text-fill: #ffff80;"
                + " -fx-font-family: 'Monospaced'; -fx-font-size: 16px;"
                + " -fx-padding: 6 12 6 12;");
        fsHint.setVisible(false);
        // Mouse-transparent so the hint never takes clicks meant for the screen or menu beneath
        // it.
        fsHint.setMouseTransparent(true);
        StackPane.setAlignment(fsHint, Pos.BOTTOM_CENTER);
        StackPane.setMargin(fsHint, new Insets(0, 0, 24, 0));
        fsHintTimer.setOnFinished(e -> fsHint.setVisible(false));

        screen = new StackPane(view, osd.node(), fsHint);
        screen.setStyle("-fx-background-color: black;");
        screen.setMinSize(200, 140);
        // Remplissage entier du panneau, conservation du format
        view.fitWidthProperty().bind(screen.widthProperty());
        view.fitHeightProperty().bind(screen.heightProperty());
        // The menu follows every height change, and openOsd also sizes it at each opening.
        screen.heightProperty().addListener((o, ov, nv) -> osd.resize(nv.doubleValue()));

        Button stepBtn = new Button("Pas");
        stepBtn.setTooltip(new Tooltip("Une instruction (F7) ; pas par-dessus : F10"));
        Button resetBtn = new Button("Réinitialiser");
        Button screenBtn = new Button("Capture…");
        Button insertBtn = new Button("Disquette…");
        Button menuBtn = new Button("Menu (F12)");
        menuBtn.setTooltip(new Tooltip("Menu à l'écran : charger une disquette ou une cartouche,"
                + " machine, plein écran (F11)…"));

        pauseBtn.setTooltip(new Tooltip("Pause / continuer (F6 / F8)"));
        // Par défaut, les flèches pilotent la manette 1 ;
        // décoché, les flèches redeviennent le curseur du CPC.
        joystick.setSelected(true);
        joystick.setTooltip(new Tooltip(
                "Flèches : manette 1, Ctrl : tir 1, Alt : tir 2.\n"
                + "Décoché : flèches = curseur du CPC, Ctrl = CONTROL, Alt = COPY."));
        fast.setTooltip(new Tooltip("Sans limite de vitesse (chargements, attentes)"));

        // The toggle's own state picks the action; state() later sets it again from the session's
        // real running flag.
        pauseBtn.setOnAction(e -> {
            if (pauseBtn.isSelected()) {
                pause();
            } else {
                cont();
            }
            refocus();
        });
        stepBtn.setOnAction(e -> {
            step();
            refocus();
        });
        resetBtn.setOnAction(e -> {
            // Reads this.session at click time, so the button follows any later session swap.
            this.session.reset();
            refocus();
        });
        fast.setOnAction(e -> {
            this.session.setMaxSpeed(fast.isSelected());
            refocus();
        });
        sound.setSelected(true);
        sound.setTooltip(new Tooltip("Son de l'AY-3-8912 (coupé en vitesse max)"));
        sound.setOnAction(e -> {
            this.session.setSound(sound.isSelected());
            refocus();
        });
        joystick.setOnAction(e -> refocus());
        menuBtn.setOnAction(e -> openOsd(false));
        screenBtn.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Image PNG", "*.png"));
            fc.setInitialFileName("capture.png");
            File f = fc.showSaveDialog(stage);
            if (f != null) {
                // The session is captured now and saveShot runs through its post, so a swap before
                // the shot runs doesn't change whose screen is saved.
                EmuSession s = this.session;
                s.post(() -> saveShot(s, f));
            }
            refocus();
        });
        insertBtn.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    "Disquette CPC ou cartouche", "*.dsk", "*.DSK", "*.cpr", "*.CPR"));
            Path start = startDir();
            if (start != null && Files.isDirectory(start)) {
                fc.setInitialDirectory(start.toFile());
            }
            File f = fc.showOpenDialog(stage);
            if (f != null) {
                rememberDir(f.toPath().getParent());
                // The extension alone decides, in any case: .cpr loads a cartridge, anything else
                // goes through loadDisk.
                if (f.getName().toLowerCase().endsWith(".cpr")) {
                    loadCartridge(f.toPath());
                } else if (loadDisk(f.toPath())) {
                    // Menu ouvert pour lancer un programme de la disquette.
                    openOsdRun();
                }
            }
            refocus();
        });

        // Les contrôles ne prennent jamais le focus : le clavier reste au CPC.
        Control[] controls = {pauseBtn, stepBtn, resetBtn, joystick, fast, sound,
                screenBtn, insertBtn, menuBtn};
        for (Control control : controls) {
            control.setFocusTraversable(false);
        }

        bar = new HBox(8, pauseBtn, stepBtn, resetBtn, new Separator(),
                joystick, fast, sound, new Separator(),
                screenBtn, insertBtn, menuBtn);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(4, 6, 4, 6));

        // Barre d'état en pied, séparée de l'image.
        foot = new HBox(status);
        foot.setPadding(new Insets(2, 6, 2, 6));

        // BorderPane order is center, top, right, bottom, left: image in the middle, toolbar on
        // top, status bar below.
        root = new BorderPane(screen, bar, null, foot, null);
        Scene scene = new Scene(root, 800, 600);

        // Clavier : filtres d'événements de la scène, qui passent avant les
        // gestionnaires des contrôles.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, ev -> keyDown(ev));
        scene.addEventFilter(KeyEvent.KEY_RELEASED, ev -> keyUp(ev));
        // Les frappes de texte ne servent pas : consommées.
        scene.addEventFilter(KeyEvent.KEY_TYPED, ev -> ev.consume());

        // Losing focus releases every key the CPC holds, since the matching key-up events go to
        // another window.
        stage.focusedProperty().addListener((o, was, is) -> {
            if (!is) {
                releaseAll();
            }
        });

        // Ni touche ni message de sortie du plein écran : F11 s'en charge et Échap
        // reste une touche du CPC.
        stage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
        stage.setFullScreenExitHint("");
        // Gouverne la barre, la barre d'état et le curseur (caché en jeu, visible dès
        // qu'un menu est ouvert). Déclenché par la bascule réelle, donc aussi quand
        // le système sort tout seul du plein écran.
        stage.fullScreenProperty().addListener((o, was, is) -> fullScreenChanged(is));

        stage.setScene(scene);
        // When the stage is shown, hiding it is the shutdown path: flag, gamepad, session, then
        // the owner's callback, in that order.
        stage.setOnHidden(e -> {
            running = false;
            if (gamepad != null) {
                gamepad.stop();
            }
            this.session.close();
            onClose.run();
        });

        // Every later use of gamepad is guarded by a null check.
        gamepad = Gamepad.start(new Gamepad.Sink() {
            @Override
            public void state(int pad, int bits) {
                // Through runLater, like info: padBits and session belong to the JavaFX thread.
                Platform.runLater(() -> padState(pad, bits));
            }

            @Override
            public void info(String line) {
                // Info lines go through runLater before touching the status label and the log.
                Platform.runLater(() -> {
                    status.setText(line);
                    log.accept("== Émulateur intégré : " + line);
                });
            }
        });
    }

    /** Écran de débogage qui pilote pause et pas à pas à la place de la session. */
    public void setDebug(Debug debug) {
        this.debug = debug;
    }

    /** Rappelé à la fermeture de la fenêtre. */
    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    /** Rappelé quand l'écran de débogage est détaché (changement de machine ou de
     *  cartouche). */
    public void setOnDetach(Runnable onDetach) {
        this.onDetach = onDetach;
    }

    /** Journal ; {@code null} : aucun. */
    public void setLog(java.util.function.Consumer<String> log) {
        // A null log becomes a no-op, keeping the field non-null.
        this.log = log != null ? log : s -> {};
    }

    public Stage stage() {
        return stage;
    }

    public EmuSession session() {
        return session;
    }

    public void show() {
        stage.show();
        // Focus goes back to the image so key presses aren't picked up by a control.
        refocus();
    }

    public void close() {
        // Closing a shown stage fires the OnHidden handler, which does the shutdown.
        if (stage.isShowing()) {
            stage.close();
        } else {
            // Fenêtre non affichée : pas d'événement OnHidden,
            // l'extinction passe par ici.
            running = false;
            if (gamepad != null) {
                gamepad.stop();
            }
            session.close();
        }
    }

    public boolean isOpen() {
        return running;
    }

    private void refocus() {
        view.requestFocus();
    }

    // ---- pause / contrôle ----------------------------------------------------------------

    private void pause() {
        // With a debug screen attached it decides pause and resume; otherwise the session's user
        // pause is used.
        if (debug != null) {
            debug.pause();
        } else {
            session.pauseUser();
        }
    }

    private void cont() {
        if (debug != null) {
            debug.cont();
        } else {
            session.resumeUser();
        }
    }

    private void step() {
        if (debug != null) {
            debug.step();
        } else {
            session.stepUser();
        }
    }

    private void stepOver() {
        if (debug != null) {
            debug.stepOver();
        } else {
            // With no debug screen, step-over falls back to the session's single user step.
            session.stepUser();
        }
    }

    /**
     * Runs on the session thread through post. The 768×540 image is rebuilt from a source of
     * 768-pixel rows, each written to two output lines.
     */
    private static boolean saveShot(EmuSession session, File f) {
        int w = 768;
        int h = 540;
        int[] src = session.cpc.screen();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Chaque ligne source est écrite deux fois (doublement vertical).
        for (int y = 0; y < h; y++) {
            img.setRGB(0, y, w, 1, src, (y / 2) * w, w);
        }
        try {
            return ImageIO.write(img, "png", f);
        } catch (Exception ex) {
            // capture manquée : quickShot l'annonce
            return false;
        }
    }

    // ---- vue : menu à l'écran, barre, plein écran, curseur -------------------------------

    /** Plein écran, pour le menu et F11. */
    boolean isFullScreen() {
        return stage.isFullScreen();
    }

    void toggleFullScreen() {
        // Only the request is made here; the fullScreen listener adjusts the bars, cursor and hint
        // once the switch really happens.
        stage.setFullScreen(!stage.isFullScreen());
    }

    /**
     * Entrée ou sortie du plein écran : retire ou remet la barre et la barre d'état,
     * met à jour le curseur et, à l'entrée, rappelle comment en sortir.
     */
    private void fullScreenChanged(boolean full) {
        // A null top and bottom remove the bars, so the screen gets the whole window.
        root.setTop(full ? null : bar);
        root.setBottom(full ? null : foot);
        updateCursor();
        if (full) {
            fsHint.setVisible(true);
            fsHintTimer.playFromStart();
        } else {
            fsHint.setVisible(false);
        }
        refocus();
    }

    /** En jeu plein écran le curseur se cache ; il revient dès que le menu est ouvert. */
    private void updateCursor() {
        // Hidden only when both full-screen and no menu is open; every other combination shows the
        // default cursor.
        stage.getScene().setCursor(stage.isFullScreen() && !osd.isOpen()
                ? Cursor.NONE : Cursor.DEFAULT);
    }

    // ---- menu à l'écran (OSD) ------------------------------------------------------------

    /** Ouvre le menu à l'écran (<b>F12</b>, bouton « Menu ») ; le CPC est figé tant
     *  qu'il est ouvert. {@code start} est transmis à {@link EmuOsd}. */
    private void openOsd(boolean start) {
        // Repeated F12 or button presses do nothing while the menu is already open.
        if (osd.isOpen()) {
            return;
        }
        // Les touches appuyées pour ouvrir ne doivent pas coller dans le CPC.
        releaseAll();
        // The hold is set before the menu appears so the CPC is frozen the whole time; osdClosed
        // lifts it.
        session.setHold(true);
        // Sized from the current height because the height listener only fires on changes.
        osd.resize(screen.getHeight());
        osd.open(start);
        updateCursor();
    }

    /** La disquette vient d'entrer : ouvre le menu sur le lancement d'un programme.
     *  N'agit pas si le menu est déjà ouvert. */
    private void openOsdRun() {
        if (osd.isOpen()) {
            return;
        }
        releaseAll();
        session.setHold(true);
        osd.resize(screen.getHeight());
        osd.openRun();
        updateCursor();
    }

    /** L'overlay s'est refermé : le CPC repart (voir setHold). */
    void osdClosed() {
        // Lifts the hold set when the menu opened and hands the keyboard back to the CPC.
        session.setHold(false);
        updateCursor();
        refocus();
    }

    // ---- accès du menu ------------------------------------------------------------------

    boolean joystickOnArrows() {
        return joystick.isSelected();
    }

    void setJoystickOnArrows(boolean on) {
        joystick.setSelected(on);
    }

    /**
     * Menu setters update the checkbox and the session together so the toolbar stays in step with
     * the menu.
     */
    void setSound(boolean on) {
        sound.setSelected(on);
        session.setSound(on);
    }

    void setFast(boolean on) {
        fast.setSelected(on);
        session.setMaxSpeed(on);
    }

    /** Description des manettes détectées. */
    String gamepads() {
        // "aucune" when no gamepad reader started; otherwise the reader's own description.
        return gamepad == null ? "aucune" : gamepad.describe();
    }

    byte[] lastCartridge() {
        return lastCartridge;
    }

    /** Message dans la barre d'état. */
    void status(String msg) {
        status.setText(msg);
    }

    void quit() {
        stage.close();
    }

    /** Capture immédiate dans LansaVel-captures, sous ~/Documents ou, à défaut, sous
     *  le dossier personnel. */
    void quickShot() {
        // Uses Documents under the home folder when it exists, else the home folder itself, with
        // LansaVel-captures below either.
        Path home = Paths.get(System.getProperty("user.home"));
        Path dir = (Files.isDirectory(home.resolve("Documents"))
                ? home.resolve("Documents") : home).resolve("LansaVel-captures");
        // The name carries a timestamp down to the second.
        Path f = dir.resolve("capture-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
                + ".png");
        EmuSession s = session;
        // Folder creation and writing run on the session thread; the status update is sent back to
        // the JavaFX thread afterwards.
        s.post(() -> {
            try {
                Files.createDirectories(dir);
            } catch (Exception ex) {
                // dossier non créé : l'écriture de la capture échouera
            }
            boolean ok = saveShot(s, f.toFile());
            Platform.runLater(() -> {
                status.setText((ok ? "Capture : " : "Capture impossible : ") + f);
                log.accept("== Émulateur intégré : capture " + (ok ? "" : "impossible ") + f);
            });
        });
    }

    // ---- dossier des disquettes ------------------------------------------------------------

    /**
     * Dossier de départ du choix de fichier : préférence si posée et encore présente,
     * sinon dossier de la disquette insérée, sinon dossier personnel.
     */
    Path startDir() {
        try {
            // Any exception from Preferences falls through to the next choice instead of failing
            // the file dialog.
            String pref = Preferences.userNodeForPackage(EmuWindow.class).get(PREF_DIR, null);
            if (pref != null && Files.isDirectory(Paths.get(pref))) {
                return Paths.get(pref);
            }
        } catch (Exception e) {
            // préférences inaccessibles : on continue avec le reste
        }
        // Current disk's folder, made absolute; a bare file name with no parent skips this choice.
        Path inserted = session.disk();
        if (inserted != null && inserted.getParent() != null) {
            return inserted.toAbsolutePath().getParent();
        }
        return Paths.get(System.getProperty("user.home"));
    }

    void rememberDir(Path dir) {
        // A path with no parent gives null here and nothing is stored.
        if (dir == null) {
            return;
        }
        try {
            Preferences.userNodeForPackage(EmuWindow.class)
                    .put(PREF_DIR, dir.toAbsolutePath().toString());
        } catch (Exception e) {
            // préférence perdue : l'ouverture suivante retombera sur le dossier de la disquette
        }
    }

    // ---- chargements à chaud ----------------------------------------------------------------

    /**
     * Recharge une cartouche {@code .cpr} à chaud : nouvelle session sur CPC 6128 Plus,
     * son et vitesse repris, manettes resynchronisées.
     *
     * @return vrai si la cartouche est entrée (faux : motif dans la barre d'état)
     */
    boolean loadCartridge(Path file) {
        try {
            // The whole file is read before any swap, so an unreadable file leaves the running
            // session untouched.
            byte[] code = Files.readAllBytes(file);
            replaceSession(new EmuSession(Cpc.Model.CPC6128PLUS, 128, code),
                    "cartouche " + file.getFileName());
            // Stored only after a successful swap, ready for later switches to the 6128 Plus.
            lastCartridge = code;
            return true;
        } catch (Exception e) {
            status.setText("Cartouche illisible : " + e.getMessage());
            return false;
        }
    }

    /** Insère une disquette sans redémarrer ; sur un 464 ou un 6128 Plus, la machine
     *  repasse d'abord en 6128.
     *
     * @return vrai si l'insertion a été demandée (faux : motif dans la barre d'état)
     */
    boolean loadDisk(Path file) {
        try {
            // A Plus or a 464 is first replaced with a fresh 128 KB 6128; other models keep
            // running and only the disk changes.
            if (session.plus() || session.model() == Cpc.Model.CPC464) {
                replaceSession(new EmuSession(Cpc.Model.CPC6128, 128), "CPC 6128");
            }
            // Insertion faite par la session elle-même.
            EmuSession s = session;
            // The insert runs on the session thread; a failure there reaches the status bar later
            // through runLater, after this method has returned.
            s.post(() -> {
                try {
                    s.insertDisk(file);
                } catch (Exception ex) {
                    Platform.runLater(() -> status.setText(
                            "Disquette illisible : " + ex.getMessage()));
                }
            });
            // Attente bornée (500 ms au plus) que la disquette soit dans le lecteur.
            for (int i = 0; i < 100 && !file.equals(s.disk()); i++) {
                Thread.sleep(5);
            }
            // The title shows the file name even if the wait ran out before the disk was in.
            stage.setTitle(baseTitle + " - " + file.getFileName());
            return true;
        } catch (Exception e) {
            status.setText("Disquette illisible : " + e.getMessage());
            return false;
        }
    }

    /** Change de machine : nouvelle session du modèle choisi, son, vitesse et manettes
     *  repris. La disquette insérée est remise, sauf sur 464 et 6128 Plus. */
    void changeMachine(Cpc.Model m) {
        try {
            // Read before the swap, since the new session starts with no disk.
            Path disc = session.disk();
            // The 6128 Plus gets 128 KB and the last cartridge; the 6128 gets 128 KB, any other
            // model 64 KB.
            EmuSession s = m == Cpc.Model.CPC6128PLUS
                    ? new EmuSession(m, 128, lastCartridge)
                    : new EmuSession(m, m == Cpc.Model.CPC6128 ? 128 : 64);
            replaceSession(s, EmuOsd.label(m));
            // Posted after start, so the new session's own thread does the insert.
            if (disc != null && m != Cpc.Model.CPC464 && m != Cpc.Model.CPC6128PLUS) {
                s.post(() -> {
                    try {
                        s.insertDisk(disc);
                    } catch (Exception ex) {
                        // disquette perdue : la machine tourne, sans lecteur
                    }
                });
            }
        } catch (Exception e) {
            status.setText("Machine : " + e.getMessage());
        }
    }

    /**
     * Remplace la session courante sans rouvrir la fenêtre ; un écran de débogage
     * branché est détaché.
     */
    private void replaceSession(EmuSession neu, String label) {
        // The old session is detached from this view before closing, so it can't push frames or
        // states into the window afterwards.
        EmuSession old = session;
        old.setView(null);
        old.close();
        if (debug != null) {
            debug = null;
            // A debug screen was bound to the old session, so it is dropped and the owner told.
            onDetach.run();
        }
        session = neu;
        neu.setLog(log);
        neu.setView(this);
        neu.setSound(sound.isSelected());
        neu.setMaxSpeed(fast.isSelected());
        // The hold is set before start so a new session created behind an open menu never runs a
        // frame.
        if (osd.isOpen()) {
            // Menu ouvert : la nouvelle session reste figée.
            neu.setHold(true);
        }
        neu.start();
        // Les manettes encore tenues sont renvoyées à la nouvelle session.
        for (int i = 0; i < 2; i++) {
            int b = padBits[i];
            padBits[i] = 0;
            padState(i, b);
        }
        stage.setTitle(baseTitle + " - " + label);
        log.accept("== Émulateur intégré : " + label);
    }

    // ---- manettes ------------------------------------------------------------------------

    /**
     * État d'une manette (six bits) ; seuls les bits qui changent sont envoyés au CPC.
     */
    private void padState(int pad, int bits) {
        // Only pads 0 and 1 have a matrix row; any other index is ignored.
        if (pad < 0 || pad > 1) {
            return;
        }
        // Manette 1 : ligne 9 de la matrice clavier, manette 2 : ligne 6
        int row = pad == 0 ? 9 : 6;
        int prev = padBits[pad];
        padBits[pad] = bits;
        EmuSession s = session;
        for (int b = 0; b < 6; b++) {
            // Bits compared one by one: prev = 0b000001 and bits = 0b000011 differ only in bit 1,
            // so one key(row, 1, true) is sent.
            if (((prev ^ bits) >> b & 1) != 0) {
                s.key(row, b, (bits >> b & 1) != 0);
            }
        }
    }

    // ---- nouvelle image --------------------------------------------------------------------

    @Override
    public void frame(int[] pixels) {
        // Only one frame waits for the JavaFX thread at a time; frames that arrive before it is
        // drawn are skipped.
        if (!drawPending.compareAndSet(false, true)) {
            return;                                // dernière trame encore non dessinée
        }
        // The copy happens only after the flag is won, so the JavaFX thread is never reading
        // pending at that moment.
        System.arraycopy(pixels, 0, pending, 0, pending.length);
        Platform.runLater(() -> {
            image.getPixelWriter().setPixels(0, 0, 768, 540,
                    PixelFormat.getIntArgbInstance(), pending, 0, 768);
            // Cleared after setPixels has read pending, which lets the next frame overwrite it.
            drawPending.set(false);
            frames++;
            fpsFrames++;
            long now = System.nanoTime();
            // The status is refreshed at most once a second and never while paused, leaving a stop
            // message in place.
            if (now - fpsTime > 1_000_000_000L && !session.isPaused()) {
                // Rate is frames × 1e9 / elapsed ns in integer arithmetic: 62 frames over 1.25 s
                // gives 62e9 / 1.25e9 = 49.
                status.setText(String.format("En marche - %d images/s - %s",
                        fpsFrames * 1_000_000_000L / (now - fpsTime),
                        session.plus() ? "CPC+ / GX4000, cartouche"
                                : EmuOsd.label(session.model()) + (session.disk() != null
                                ? ", disquette A : " + session.disk().getFileName()
                                : ", pas de disquette")));
                fpsFrames = 0;
                fpsTime = now;
            }
        });
    }

    // ---- notifications de la session --------------------------------------------------------

    @Override
    public void state(boolean running, String msg) {
        Platform.runLater(() -> {
            // A "quit" message shuts the window instead of updating the controls.
            if ("quit".equals(msg)) {
                close();                            // le CPC s'est éteint
                return;
            }
            // The pause toggle follows the session's real state, whether or not it came from the
            // toolbar.
            pauseBtn.setSelected(!running);
            pauseBtn.setText(running ? "Pause" : "Continuer");
            if (!running) {
                status.setText("Arrêté : " + msg + "  (F8 continuer, F7 pas à pas, F10 pas par-dessus)");
            } else {
                // A fresh measuring window on resume keeps paused time out of the next rate.
                fpsFrames = 0;
                fpsTime = System.nanoTime();
            }
        });
    }

    // ---- mappage clavier -------------------------------------------------------------------

    // Préférence : chiffres du pavé numérique = ligne des chiffres du CPC (sinon touches
    // de fonction du CPC). Vrai par défaut.
    private static final String PREF_PAVE = "paveChiffres";
    /**
     * Field initializers here, including azerty and undefDown below, run before the constructor
     * body even though they are written after it.
     */
    private boolean numpadDigits = pref(PREF_PAVE, true);

    /** Clavier probablement AZERTY : français, hors Canada et Suisse. */
    private static boolean guessAzerty() {
        // Only a starting guess; azertyRow and byText can set azerty to true later.
        Locale loc = Locale.getDefault();
        return loc.getLanguage().equals("fr")
                && !loc.getCountry().equals("CA")
                && !loc.getCountry().equals("CH");
    }

    private static boolean pref(String key, boolean def) {
        try {
            // Unreadable preferences give the default instead of an exception.
            return Preferences.userNodeForPackage(EmuWindow.class).getBoolean(key, def);
        } catch (Exception e) {
            return def;
        }
    }

    boolean numpadDigits() {
        return numpadDigits;
    }

    void setNumpadDigits(boolean numpadDigits) {
        // The field changes first, so the new mode applies even when storing the preference fails.
        this.numpadDigits = numpadDigits;
        try {
            Preferences.userNodeForPackage(EmuWindow.class).putBoolean(PREF_PAVE, numpadDigits);
        } catch (Exception e) {
            // préférence non enregistrée
        }
    }

    /** Clavier AZERTY supposé ou constaté. */
    private boolean azerty = guessAzerty();

    /** Ligne et colonne de la touche d'un caractère, sans la majuscule. */
    private static int[] digit(char c) {
        // Keeps only row and bit, so the press carries nothing beyond the key position.
        int[] k = Keyboard.forChar(c);
        return new int[] {k[0], k[1]};
    }

    /** Ligne des chiffres d'un clavier AZERTY reçue par ses symboles ; les symboles
     *  propres à l'AZERTY font constater ce clavier. */
    private int[] azertyRow(KeyCode c) {
        switch (c) {
            // '&' arriving as AMPERSAND becomes the CPC '1'. QUOTE and MINUS exist on other
            // layouts too, so they map to digits only once azerty is true; a null lets map() go
            // on.
            case AMPERSAND:         azerty = true; return digit('1');
            case QUOTEDBL:          azerty = true; return digit('3');
            case LEFT_PARENTHESIS:  azerty = true; return digit('5');
            case UNDERSCORE:        azerty = true; return digit('8');
            case RIGHT_PARENTHESIS: azerty = true; return digit('-');
            case QUOTE:             return azerty ? digit('4') : null;
            case MINUS:             return azerty ? digit('6') : null;
            default:                return null;
        }
    }

    /** Touche sans code (macOS) reconnue par son texte : chiffres AZERTY accentués,
     *  chiffres, et caractères tapés sans majuscule sur le CPC ; sinon {@code null}. */
    private int[] byText(String t) {
        // Only single-character texts are considered; empty, null or longer texts give null.
        if (t == null || t.length() != 1) {
            return null;
        }
        switch (t.charAt(0)) {
            // These accented letters sit on the AZERTY digit row, so 'é' becomes the CPC '2' and
            // confirms the layout.
            case 'é': azerty = true; return digit('2');
            case 'è': azerty = true; return digit('7');
            case 'ç': azerty = true; return digit('9');
            case 'à': azerty = true; return digit('0');
            default:
                char c = t.charAt(0);
                // A plain digit text maps straight to the CPC digit.
                if (c >= '0' && c <= '9') {
                    return digit(c);
                }
                int[] k = Keyboard.forChar(c);
                // Other characters map only when forChar knows them and their third entry is zero,
                // the no-shift case described above.
                return k != null && k[2] == 0 ? new int[] {k[0], k[1]} : null;
        }
    }

    private int[] map(KeyCode c) {
        // Order of lookup: AZERTY digit symbols, keypad digits, arrows with Ctrl and Alt according
        // to the checkbox, then the fixed KEYS table.
        boolean arrows = joystick.isSelected();
        int[] row = azertyRow(c);
        if (row != null) {
            return row;
        }
        // Pavé numérique : ligne des chiffres ou touches de fonction selon la préférence
        if (c.isKeypadKey() && c.isDigitKey()) {
            // The keypad digit is the last character of the key's name, so a key named "Numpad 7"
            // gives n = 7.
            int n = c.getName().charAt(c.getName().length() - 1) - '0';
            // n = 7 goes to the CPC '7' when numpadDigits is true, otherwise to FKEYS[7].
            return numpadDigits ? digit((char) ('0' + n)) : Keyboard.FKEYS[n];
        }
        switch (c) {
            case UP:    return arrows ? Keyboard.JOY_UP : Keyboard.CUR_UP;
            case DOWN:  return arrows ? Keyboard.JOY_DOWN : Keyboard.CUR_DOWN;
            case LEFT:  return arrows ? Keyboard.JOY_LEFT : Keyboard.CUR_LEFT;
            case RIGHT: return arrows ? Keyboard.JOY_RIGHT : Keyboard.CUR_RIGHT;
            case CONTROL: return arrows ? Keyboard.JOY_FIRE1 : Keyboard.CONTROL;
            case ALT, ALT_GRAPH: return arrows ? Keyboard.JOY_FIRE2 : Keyboard.COPY;
            default:
                return KEYS.get(c);
        }
    }

    private void keyDown(KeyEvent e) {
        // Le menu OSD engloutit les touches tant qu'il est ouvert.
        if (osd.isOpen()) {
            osd.key(e);
            return;
        }
        KeyCode c = e.getCode();
        switch (c) {
            // Control keys are handled on the host side and consumed, so they never reach the CPC.
            case F6 -> {
                pause();
                e.consume();
                return;
            }
            case F8 -> {
                cont();
                e.consume();
                return;
            }
            case F7 -> {
                step();
                e.consume();
                return;
            }
            case F10 -> {
                stepOver();
                e.consume();
                return;
            }
            case F11 -> {
                toggleFullScreen();
                e.consume();
                return;
            }
            case F12 -> {
                openOsd(false);
                e.consume();
                return;
            }
            default -> { }
        }
        // Consumed even when unmapped, so no control ever sees a key meant for the CPC.
        e.consume();                                // les autres touches vont au CPC
        // Touche sans code (macOS) : reconnue par son texte.
        if (c == KeyCode.UNDEFINED) {
            int[] k = byText(e.getText());
            // Une touche déjà enfoncée n'est pas renvoyée.
            if (k != null && undefDown.stream().noneMatch(p -> p[0] == k[0] && p[1] == k[1])) {
                undefDown.add(k);
                session.key(k[0], k[1], true);
            }
            return;
        }
        int[] k = map(c);
        if (k == null) {
            return;
        }
        // Under auto-repeat the code is already in down, so no second press is sent.
        if (down.add(c)) {
            session.key(k[0], k[1], true);
        }
    }

    private void keyUp(KeyEvent e) {
        // Consumed before the menu check, so key releases never reach controls even while the menu
        // is open.
        e.consume();
        if (osd.isOpen()) {
            return;
        }
        KeyCode code = e.getCode();
        if (code == KeyCode.UNDEFINED) {
            // Relâché sans code : toutes les touches sans code appuyées sont relâchées.
            for (int[] k : undefDown) {
                session.key(k[0], k[1], false);
            }
            undefDown.clear();
            return;
        }
        int[] k = map(code);
        if (k == null) {
            return;
        }
        // The release is sent even if the press was never recorded, which does no harm.
        down.remove(code);
        session.key(k[0], k[1], false);
        // Pavé : l'autre voie est relâchée aussi, la préférence a pu changer depuis l'appui.
        if (code.isKeypadKey() && code.isDigitKey()) {
            int n = code.getName().charAt(code.getName().length() - 1) - '0';
            int[] alt = numpadDigits ? Keyboard.FKEYS[n] : digit((char) ('0' + n));
            session.key(alt[0], alt[1], false);
        }
        // Idem pour la case « Flèches = manette », qui a pu changer depuis l'appui.
        int[] alt = joystick.isSelected() ? alt(code, false) : alt(code, true);
        if (alt != null) {
            session.key(alt[0], alt[1], false);
        }
    }

    /** Codes d'une flèche, de Ctrl ou d'Alt sur la voie manette ({@code joy}) ou
     *  clavier ; {@code null} pour les autres touches. */
    private static int[] alt(KeyCode c, boolean joy) {
        // Same pairs as map() but with the path chosen by the caller instead of the checkbox.
        return switch (c) {
            case UP    -> joy ? Keyboard.JOY_UP : Keyboard.CUR_UP;
            case DOWN  -> joy ? Keyboard.JOY_DOWN : Keyboard.CUR_DOWN;
            case LEFT  -> joy ? Keyboard.JOY_LEFT : Keyboard.CUR_LEFT;
            case RIGHT -> joy ? Keyboard.JOY_RIGHT : Keyboard.CUR_RIGHT;
            case CONTROL -> joy ? Keyboard.JOY_FIRE1 : Keyboard.CONTROL;
            case ALT, ALT_GRAPH -> joy ? Keyboard.JOY_FIRE2 : Keyboard.COPY;
            default -> null;
        };
    }

    /** Touches sans code (macOS) appuyées, relâchées toutes ensemble. */
    private final List<int[]> undefDown = new ArrayList<>();

    /**
     * Clears rows 0 to 9, bits 0 to 7, except those held by a pad, then forgets both held-key
     * lists.
     */
    private void releaseAll() {
        // Les touches tenues par une manette restent appuyées.
        for (int r = 0; r < 10; r++) {
            for (int b = 0; b < 8; b++) {
                // With padBits[0] = 0b000100, row 9 bit 2 stays pressed while the rest of row 9 is
                // released.
                boolean pad0 = r == 9 && (padBits[0] >> b & 1) != 0;
                boolean pad1 = r == 6 && (padBits[1] >> b & 1) != 0;
                if (!pad0 && !pad1) {
                    session.key(r, b, false);
                }
            }
        }
        down.clear();
        undefDown.clear();
    }

    // ---- documentation -------------------------------------------------------------------

    /** Nom du manuel de l'émulateur (voir {@link #openDocument}). */
    public static final String MANUAL = "Emulateur_integre_LansaVel.pdf";

    /**
     * Ouvre un document avec l'application associée du système, dans un thread démon :
     * cherche doc/nom puis pack/modele/nom dans chaque dossier de {@link Gamepad#homes()}.
     *
     * @return vrai si le fichier a été trouvé et l'ouverture lancée (faux : {@code log}
     *         reçoit le motif)
     */
    public static boolean openDocument(String nom, java.util.function.Consumer<String> log) {
        // A null log becomes a no-op so the failure and success messages can always be sent.
        if (log == null) {
            log = s -> { };
        }
        Path trouve = null;
        // Folders are tried in the order homes() gives; in each, doc comes before pack/modele, and
        // the first file found wins.
        for (Path home : Gamepad.homes()) {
            for (Path f : new Path[] { home.resolve("doc").resolve(nom),
                    home.resolve("pack").resolve("modele").resolve(nom) }) {
                if (trouve == null && Files.isRegularFile(f)) {
                    trouve = f.toAbsolutePath();
                }
            }
            if (trouve != null) {
                break;
            }
        }
        if (trouve == null) {
            log.accept("== Documentation introuvable : doc/" + nom);
            return false;
        }
        final Path pdf = trouve;
        final java.util.function.Consumer<String> journal = log;
        // Launching the viewer runs on its own thread so the caller never waits on an external
        // process.
        Thread ouvreur = new Thread(() -> {
            String os = System.getProperty("os.name", "").toLowerCase();
            try {
                if (os.startsWith("windows")) {
                    // start treats its first quoted argument as a window title, so an empty title
                    // goes first and the quoted path second.
                    new ProcessBuilder("cmd", "/c", "start", "\"\"", "\"" + pdf + "\"").start();
                } else if (os.contains("mac")) {
                    new ProcessBuilder("open", pdf.toString()).start();
                } else {
                    new ProcessBuilder("xdg-open", pdf.toString()).start();
                }
            } catch (Exception ex) {
                // If starting the command throws, the AWT Desktop opener is tried before reporting
                // failure.
                try {
                    Desktop.getDesktop().open(pdf.toFile());
                } catch (Exception ex2) {
                    journal.accept("== Impossible d'ouvrir " + pdf + " : " + ex2.getMessage());
                }
            }
        }, "doc");
        // Daemon, so it never keeps the JVM alive.
        ouvreur.setDaemon(true);
        ouvreur.start();
        // True means the launch was started; a failure inside the thread only reaches the log
        // later.
        log.accept("== Documentation : " + pdf);
        return true;
    }

    /** Ouvre le manuel de l'émulateur ; le résultat s'affiche dans la barre d'état. */
    void openManual() {
        // The result goes both to the log and to the status bar.
        if (!openDocument(MANUAL, log)) {
            status.setText("Manuel introuvable : doc/" + MANUAL);
        } else {
            status.setText("Manuel de l'émulateur ouvert (doc/" + MANUAL + ")");
        }
    }

    // ---- émulateur seul ------------------------------------------------------------------

    /**
     * Lance l'émulateur seul, avec son serveur de débogage, et attend la fermeture de
     * la fenêtre.
     *
     * @param model modèle de CPC lancé à froid
     * @param ram   RAM en Ko : 64 ou 128
     * @param disk  disquette insérée à froid (fichier {@code .dsk}) ou
     *              cartouche {@code .cpr}, ou {@code null}
     * @param typed texte tapé au démarrage, ou {@code null}
     * @param title titre de la fenêtre
     * @return 0, ou 1 si l'ouverture a échoué
     * @throws Exception si l'attente est interrompue
     */
    public static int runStandalone(Cpc.Model model, int ram, Path disk, String typed,
                                    String title) throws Exception {
        // No owner window, log lines to standard output, and the debug server's port printed once
        // it is known.
        return runAlone(() -> launch(model, ram, disk, typed, title, null,
                System.out::println, port ->
                        System.out.println("== serveur de débogage : 127.0.0.1:" + port)));
    }

    /**
     * Émulation libre, sans serveur de débogage (voir {@link #openFree}), jusqu'à la
     * fermeture de la fenêtre.
     */
    public static int runFree(Path cart, Cpc.Model model) throws Exception {
        return runAlone(() -> openFree(cart, model, null, System.out::println));
    }

    /** Ouverture de la fenêtre de l'émulateur seul. */
    @FunctionalInterface
    private interface Opener {
        /**
         * Called on the JavaFX thread; the window it returns must already be shown.
         */
        EmuWindow open() throws Exception;
    }

    /** Démarre JavaFX, ouvre la fenêtre et attend sa fermeture ; 1 si l'ouverture a
     *  échoué. */
    private static int runAlone(Opener opener) throws Exception {
        // Counted down either when the window closes or when opening fails, so await can't block
        // forever on a failed start.
        java.util.concurrent.CountDownLatch closed =
                new java.util.concurrent.CountDownLatch(1);
        Exception[] failure = new Exception[1];
        // Platform.startup runs the opener on the JavaFX thread; JavaFX can be started this way
        // only once per JVM.
        Platform.startup(() -> {
            try {
                opener.open().setOnClose(closed::countDown);
            } catch (Exception e) {
                failure[0] = e;
                closed.countDown();
            }
        });
        // The calling thread blocks here until the window closes.
        closed.await();
        // JavaFX is shut down once the window is gone, whatever the outcome.
        Platform.exit();
        if (failure[0] != null) {
            System.err.println("Émulateur : " + failure[0].getMessage());
            return 1;
        }
        return 0;
    }

    /**
     * Fenêtre d'émulation libre, sur le thread JavaFX. Une disquette est insérée et
     * son programme probable lancé ; sans fichier, le menu s'ouvre au démarrage.
     *
     * @param file   disquette ou cartouche, ou {@code null}
     * @param model  machine sans cartouche ({@code null} = 6128 ; un 6128 Plus
     *               devient un 6128)
     * @param owner  fenêtre propriétaire, ou {@code null}
     * @param log    journal ou {@code null}
     * @throws Exception si la cartouche ou la disquette ne se lit pas
     */
    public static EmuWindow openFree(Path file, Cpc.Model model, Window owner,
                                     java.util.function.Consumer<String> log) throws Exception {
        // A null model means a 6128.
        Cpc.Model base = model != null ? model : Cpc.Model.CPC6128;
        // The file name's extension, in any case, picks cartridge or disk.
        boolean cartridge = file != null
                && file.getFileName().toString().toLowerCase().endsWith(".cpr");
        // Sans cartouche, un 6128 Plus est remplacé par un 6128.
        EmuSession session = cartridge
                ? new EmuSession(Cpc.Model.CPC6128PLUS, 128, Files.readAllBytes(file))
                : new EmuSession(base == Cpc.Model.CPC6128PLUS ? Cpc.Model.CPC6128 : base,
                        base == Cpc.Model.CPC6128 || base == Cpc.Model.CPC6128PLUS ? 128 : 64);
        session.setLog(log);
        String title = "GX Studio - émulateur";
        if (file != null && !cartridge) {
            // The disk goes in before the session starts, and an unreadable disk throws out of
            // this method.
            session.insertDisk(file);
            // Programme probable de la disquette, lancé par RUN".
            try {
                // A catalog that can't be read or gives no likely entry leaves the CPC at its
                // prompt.
                DskCatalog.Entry entry = DskCatalog.guess(DskCatalog.read(file));
                if (entry != null) {
                    session.typeText("run\"" + entry.runName() + "\n", 75);
                }
            } catch (Exception e) {
                // catalogue illisible : pas de lancement automatique
            }
        }
        EmuWindow emulator = new EmuWindow(session, title
                + (file != null ? " - " + file.getFileName() : ""), owner);
        emulator.setLog(log);
        // The window is built before the session starts, so the view is registered before the
        // first frame.
        session.start();
        emulator.show();
        if (file != null) {
            // Dossier du fichier retenu pour le prochain choix.
            emulator.rememberDir(file.toAbsolutePath().getParent());
        } else {
            // Sans fichier, le menu s'ouvre au démarrage.
            Platform.runLater(() -> emulator.openOsd(true));
        }
        return emulator;
    }

    /**
     * Fenêtre émulateur avec serveur de débogage.
     *
     * @param model Modèle du CPC à émuler.
     * @param ram RAM en Ko : 64 ou 128.
     * @param disk Disquette ou cartouche à insérer à froid, ou {@code null}.
     * @param typed Texte tapé au démarrage, ou {@code null}.
     * @param title Titre de la fenêtre.
     * @param owner Fenêtre propriétaire (JavaFX).
     * @param log Journal, ou {@code null}.
     * @param started Rappelé avec le port du serveur de débogage une fois lancé.
     * @return La fenêtre émulateur.
     * @throws Exception Si l'image ne se lit pas.
     */
    public static EmuWindow launch(Cpc.Model model, int ram, Path disk, String typed, String title,
                                   Window owner, java.util.function.Consumer<String> log,
                                   IntConsumer started) throws Exception {
        boolean cartridge = disk != null
                && disk.getFileName().toString().toLowerCase().endsWith(".cpr");
        // With a cartridge the model argument is ignored in favour of the 6128 Plus, but the given
        // RAM size is kept.
        EmuSession s = cartridge
                ? new EmuSession(Cpc.Model.CPC6128PLUS, ram, Files.readAllBytes(disk))
                : new EmuSession(model, ram);
        s.setLog(log);
        if (disk != null && !cartridge) {
            s.insertDisk(disk);
        }
        EmuWindow emulator = new EmuWindow(s, title, owner);
        emulator.setLog(log);
        // Serveur de débogage démarré avant l'émulation.
        int dbgPort = s.startServer();
        // Cartouche lancée du studio (owner) : en pause jusqu'à ce que son débogueur ait posé points d'arrêt et garde (cont).
        if (cartridge && owner != null) s.pauseUser();
        s.start();
        // Texte tapé au démarrage, sauf avec une cartouche.
        if (typed != null && !cartridge) {
            s.typeText(typed, 75);
        }
        emulator.show();
        if (started != null) {
            // The port is passed on only after the window is shown.
            started.accept(dbgPort);
        }
        return emulator;
    }

    /**
     * Écran de débogage : quand il est branché, il remplace la pause et le pas à pas
     * de la session.
     */
    public interface Debug {
        /**
         * Called instead of the session's user pause whenever a debug screen is attached.
         */
        void pause();

        /**
         * Resumes the CPC in place of the session's user resume.
         */
        void cont();

        /**
         * Runs one instruction; bound to F7 and the "Pas" button.
         */
        void step();

        /** Pas par-dessus : un appel de sous-routine s'exécute jusqu'au retour. */
        void stepOver();
    }
}
