/*
 * Runs an emulator debug session from a JavaFX panel. Buttons send run, pause and step commands
 * through a DebugClient. The Listener callbacks stopped, running and closed are moved onto the FX
 * thread with Platform.runLater, and they update the shared fields stopped, last and prev. Each
 * stop redraws registers and flags from last, then reads the stack, a 256-byte memory dump and
 * every watch asynchronously. Typed addresses go through resolve, which accepts hex, decimal or
 * Builder symbols plus an offset. C-line stepping, the timed profile and the crash analysis all
 * build on this state, and nothing is sent until attach supplies a client.
 */
package fr.lansavel.ui;

import fr.lansavel.build.Builder;
import fr.lansavel.build.CrashAnalyzer;
import fr.lansavel.build.DebugClient;
import fr.lansavel.build.Profiler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/** Panneau de debogage : boutons d'execution, registres, pile,
 *  memoire et watches, tous relies aux commandes du serveur de debug Caprice32. */
public class DebugPanel extends BorderPane implements DebugClient.Listener {

    /**
     * Callbacks into the owning window. The panel calls them from event handlers or from runLater
     * blocks, so they run on the FX thread.
     */
    public interface Host {
        /**
         * Called with (null, -1) when execution resumes or the session ends, which clears the
         * current-line marker.
         */
        void showPc(Builder.SourceLine line, int pc);
        void debugStatus(String s);
        void debugEnded();
        void watchesChanged();
        void log(String s);
        /** Rapport d'analyse de plantage : a afficher (onglet Plantage). */
        void crashReport(CrashAnalyzer.Report report);
    }

    /**
     * This order sets the grid layout (two columns of eight, filled top-down) and the redraw order
     * in update. Each name is also the key passed to Regs.get.
     */
    private static final String[] REGS = {"PC", "SP", "AF", "BC", "DE", "HL", "IX",
        "IY", "AF'", "BC'", "DE'", "HL'", "I", "R", "IM", "IFF1"};

    private final Host host;
    private DebugClient client;
    private Builder map;
    /**
     * last is the register set of the most recent stop and prev is the one before it. update
     * compares them to highlight changed values, and attach resets both to null.
     */
    private DebugClient.Regs last, prev;
    /**
     * True from a stopped event until the next running or closed event. Every execution command
     * checks it together with connected().
     */
    private boolean stopped;

    // barre d'etat
    private final Label state = new Label("Pas de session : F5 lance le programme avec le débogueur");
    /**
     * Enabled states of the run-control buttons are recomputed in update from connected() and
     * stopped; bProf and bCrash are also toggled while a measurement or analysis is running.
     */
    private final Button bCont = new Button("▶ Continuer");
    private final Button bPause = new Button("⏸ Pause");
    private final Button bStep = new Button("↓ Pas à pas");      // descend
    private final Button bOver = new Button("↷ Pas principal");  // enjambe
    private final Button bOut = new Button("↑ Sortir");          // remonte
    private final Button bProf = new Button("⏱ Profil 5 s");
    private final Button bCrash = new Button("🩺 Analyser le plantage");
    /** Programme en cartouche (CPC+/GX4000), transmis a l'analyse */
    private boolean cartridge;
    /** Analyse apres le prochain arrêt (demarrée via le bouton Analyse) */
    private boolean analyzeOnStop;
    /** Dernier arrêt du a un plantage detecte */
    private boolean lastWasCrash;
    /** Raison du dernier arrêt */
    private String lastReason;

    // registres
    private final Map<String, Label> regLabels = new LinkedHashMap<>();
    /**
     * Holds the F register as letters: upper case for a set bit, lower case for a clear bit.
     */
    private final Label flags = new Label();

    // pile
    private final ListView<String> stack = new ListView<>();

    // memoire
    private final TextField memAddr = new TextField("&C000");
    private final TextArea memView = new TextArea();
    private final CheckBox memRam = new CheckBox("RAM");

    // watches
    private final ListView<String> watches = new ListView<>();
    /**
     * This list is the source for the watch rows, which are rebuilt by index, so row i shows
     * watchNames.get(i); the remove button relies on that mapping.
     */
    private final List<String> watchNames = new ArrayList<>();
    private final TextField watchField = new TextField();
    /** Une fenetre d'observation a precede l'analyse */
    private boolean observed;

    // pas a pas au niveau des lignes C
    private Builder.SourceLine cFrom;
    /**
     * cFrom is non-null only while a C-line step is in progress. cOver chooses stepOver or step
     * for the repeated steps, and cCount counts them against the 2000-step limit in stopped.
     */
    private boolean cOver;
    private int cCount;

    /**
     * Builds the toolbar, register grid, stack, variables and memory panes and wires each button
     * to its command method. The final update call leaves the run buttons disabled because no
     * client is attached yet.
     */
    public DebugPanel(Host host) {
        this.host = host;
        getStyleClass().add("debug-panel");

        bCont.setTooltip(new Tooltip("F8 : reprendre l'exécution"));
        bPause.setTooltip(new Tooltip("F6 : arrêter le programme là où il est"));
        bStep.setTooltip(new Tooltip("F11 : une instruction (entre dans les CALL)"));
        bOver.setTooltip(new Tooltip("F10 : une instruction ; un CALL, RST, LDIR, DJNZ est exécuté en entier"));
        bOut.setTooltip(new Tooltip("Maj+F11 : continue jusqu'au RET de la routine en cours"));
        bProf.setTooltip(new Tooltip("Mesure pendant 5 secondes ou le programme passe son temps (résultat dans la console)"));
        bCrash.setTooltip(new Tooltip("Ctrl+F7 : arrête le programme s'il tourne et explique pourquoi il plante ou reste figé (sortie du code, pile, mauvaise page, boucle sans fin...). Lancé tout seul quand un plantage est détecté."));
        bCrash.setOnAction(e -> analyzeCrash());
        // Using the preferred size as the minimum keeps the HBox from shrinking button text when
        // the panel is narrow.
        for (Button b : List.of(bCont, bPause, bStep, bOver, bOut, bProf, bCrash)) {
            b.setMinWidth(Region.USE_PREF_SIZE);
        }
        bProf.setOnAction(e -> profile(5));
        bCont.setOnAction(e -> cont());
        bPause.setOnAction(e -> pause());
        bStep.setOnAction(e -> step());
        bOver.setOnAction(e -> stepOver());
        bOut.setOnAction(e -> stepOut());
        HBox buttons = new HBox(6, bCont, bPause, bStep, bOver, bOut,
            new Separator(Orientation.VERTICAL), bProf, bCrash);
        buttons.setAlignment(Pos.CENTER_LEFT);
        VBox top = new VBox(4, buttons, state);
        top.setPadding(new Insets(2, 2, 6, 2));

        // registres (grille nom / valeur)
        GridPane regGrid = new GridPane();
        regGrid.setHgap(6);
        regGrid.setVgap(2);
        for (int i = 0; i < REGS.length; i++) {
            Label n = new Label(REGS[i]);
            Label v = new Label("----");
            n.getStyleClass().add("reg-name");
            v.getStyleClass().add("reg-value");
            regLabels.put(REGS[i], v);
            // Index i goes to column (i/8)*2 for the name and the next column for the value, on
            // row i%8. PC..IY fill columns 0-1 and AF'..IFF1 fill columns 2-3; for example i=9
            // (BC') lands in column 2, row 1.
            regGrid.add(n, (i / 8) * 2, i % 8);
            regGrid.add(v, (i / 8) * 2 + 1, i % 8);
        }
        flags.getStyleClass().add("reg-value");
        // Row 8 lies below both register columns. The label spans columns 0-1 and the flags string
        // spans columns 2-3.
        regGrid.add(new Label("Drapeaux"), 0, 8, 2, 1);
        regGrid.add(flags, 2, 8, 2, 1);
        TitledPane regsPane = titled("Registres Z80", regGrid);

        // pile
        stack.getStyleClass().add("mono");
        stack.setPrefWidth(250);
        TitledPane stackPane = titled("Pile (SP)", stack);

        // memoire
        memView.setEditable(false);
        memView.getStyleClass().add("mono");
        memView.setPrefColumnCount(42);
        memView.setWrapText(false);
        memAddr.setPrefColumnCount(12);
        memAddr.setPromptText("adresse ou étiquette");
        memAddr.setOnAction(e -> refreshMemory());
        Button go = new Button("Afficher");
        go.setOnAction(e -> refreshMemory());
        go.setText("↻");
        go.setTooltip(new Tooltip("Afficher (adresse &C000, #C000, étiquette, étiquette+10)"));
        // When this is checked, refreshMemory reads through client.ram instead of client.memory.
        memRam.setTooltip(new Tooltip("Lire la RAM elle-même : sur CPC+/GX4000 la cartouche (ROM) masque &0000-&3FFF et &C000-&FFFF en lecture ; cocher pour voir l'écran ou les variables qui sont dessous"));
        memRam.setOnAction(e -> refreshMemory());
        HBox memBar = new HBox(6, memAddr, go, memRam);
        memBar.setAlignment(Pos.CENTER_LEFT);
        VBox memBox = new VBox(4, memBar, memView);
        VBox.setVgrow(memView, Priority.ALWAYS);
        TitledPane memPane = titled("Mémoire", memBox);

        // watches
        watches.getStyleClass().add("mono");
        watches.setPrefWidth(400);
        watches.setTooltip(new Tooltip("étiquette, adresse, octet en décimal, hexadécimal et signé, puis le mot de 16 bits"));
        watchField.setPromptText("étiquette (ex. ball_x) ou &adresse");
        watchField.setOnAction(e -> addWatch());
        Button add = new Button("+");
        Button remove = new Button("−");
        add.setOnAction(e -> addWatch());
        // The selected index maps straight to watchNames because refreshWatches builds one row per
        // name, in order. An index of -1 (nothing selected) is ignored.
        remove.setOnAction(e -> {
            int i = watches.getSelectionModel().getSelectedIndex();
            if (i >= 0 && i < watchNames.size()) {
                watchNames.remove(i);
                refreshWatches();
                host.watchesChanged();
            }
        });
        HBox watchBar = new HBox(4, watchField, add, remove);
        VBox watchBox = new VBox(4, watchBar, watches);
        VBox.setVgrow(watches, Priority.ALWAYS);
        TitledPane varsPane = titled("Variables", watchBox);

        regsPane.setMinWidth(Region.USE_PREF_SIZE);
        memPane.setMinWidth(330);
        stack.setPrefWidth(220);
        watches.setPrefWidth(300);
        HBox centre = new HBox(8, regsPane, stackPane, varsPane, memPane);
        // Only the variables pane takes the extra width; the other three panes keep their
        // preferred or minimum sizes.
        HBox.setHgrow(varsPane, Priority.ALWAYS);

        setTop(top);
        setCenter(centre);
        update();
    }

    /**
     * Non-collapsible, and an unbounded max height lets each pane fill the full height of the
     * centre HBox.
     */
    private static TitledPane titled(String title, Node content) {
        TitledPane tp = new TitledPane(title, content);
        tp.setCollapsible(false);
        tp.setMaxHeight(Double.MAX_VALUE);
        return tp;
    }

    // ---------------- cycle de vie de la session

    public void attach(DebugClient client, Builder map, boolean cartridge) {
        // Starts a new session. Both register snapshots are cleared so no highlight compares
        // against the previous session, and the crash and pending-analysis flags are reset. Until
        // the first stopped event, last is null, so stepping cannot start a C-line step and
        // runAnalysis does nothing.
        this.client = client;
        this.map = map;
        this.cartridge = cartridge;
        this.lastWasCrash = false;
        this.analyzeOnStop = false;
        stopped = false;
        prev = null;
        last = null;
        state.setText("Programme en cours d'exécution");
        update();
    }

    /**
     * Replaces only the symbol map. Later calls to resolve, symbolAt, symbolNear and cStepBegin
     * use the new map.
     */
    public void setMap(Builder map) {
        this.map = map;
    }

    /**
     * A client that reports isClosed counts as disconnected, even before the closed callback
     * clears the field.
     */
    public boolean connected() {
        return client != null && !client.isClosed();
    }

    /** L'emulation est arretee par le debogueur (boutons d'execution actifs) */
    public boolean isStopped() {
        return connected() && stopped;
    }

    public DebugClient client() {
        return client;
    }

    public void cont() {
        if (!connected() || !stopped) {
            return;
        }
        // Clears the current-line marker before resuming, since the stopped PC is about to become
        // stale.
        host.showPc(null, -1);
        // Apres un plantage, on rearme la detection avant de reprendre
        if (lastWasCrash) {
            client.command("guard arm", r -> {});
            // Cleared here so only the first resume after a crash sends guard arm; the reply is
            // ignored.
            lastWasCrash = false;
        }
        client.cont();
    }

    /** Bouton « Analyser le plantage » : explique pourquoi le programme plante
     *  ou reste fige. A l'arret, on analyse l'etat courant ; s'il tourne, on
     *  l'observe 1 s, on l'arrete puis on lance l'analyse. */
    public void analyzeCrash() {
        // Needs the map as well as the link, because CrashAnalyzer takes the map and resolves
        // symbols through it.
        if (!connected() || map == null) {
            host.log("== Analyse du plantage : lancer d'abord le jeu avec F5 (débogueur relié)");
            return;
        }
        // When already stopped, the analysis uses the stored registers and reason. With no reason
        // recorded, it is labelled pause.
        if (stopped) {
            runAnalysis(lastReason == null ? "pause" : lastReason, last);
            return;
        }
        // Programme en marche : fenetre d'observation de 1 s avant l'arret
        host.log("== Analyse : observation du programme pendant 1 seconde…");
        // Stays disabled through the observation window. runAnalysis disables it again, and its
        // FX-thread callback enables it once the report is ready.
        bCrash.setDisable(true);
        client.command("prof clear", r -> {});     // couverture neuve pour la fenetre
        client.command("prof on", r -> {});
        // The PauseTransition handler runs on the FX thread, so it reads stopped and analyzeOnStop
        // on the same thread as the runLater callbacks that write them.
        PauseTransition observe = new PauseTransition(Duration.seconds(1));
        observe.setOnFinished(e -> {
            if (!connected()) {
                return;
            }
            // Tells runAnalysis to fetch a profile snapshot covering the one-second window.
            observed = true;
            // L'analyse se lance au prochain arret ; si deja arrete, tout de suite
            analyzeOnStop = true;
            // The pause produces a stopped event. That handler sees analyzeOnStop, clears it and
            // calls runAnalysis with the new registers.
            if (!stopped) {
                client.pause();
            } else {
                analyzeOnStop = false;
                runAnalysis(lastReason, last);
            }
        });
        observe.play();
    }

    /** Lance l'analyse dans un thread a part (les appels au serveur y sont
     *  bloquants) : apres une observation, recupere d'abord l'instantane du
     *  profil (prof save), puis renvoie le rapport sur le thread de l'UI. */
    private void runAnalysis(String reason, DebugClient.Regs regs) {
        // With no registers there is no state to analyze, for example before the first stop, so
        // the call returns.
        if (regs == null || !connected()) {
            return;
        }
        bCrash.setDisable(true);
        // The client and map are copied to locals so the worker keeps its own references, even if
        // closed sets client to null or setMap replaces the map meanwhile.
        DebugClient cl = client;
        Builder map = this.map;
        boolean withSnapshot = observed;
        // Reset at once, so a later analysis that had no observation window does not ask for a
        // snapshot.
        observed = false;
        Thread t = new Thread(() -> {
            CrashAnalyzer.Report report;
            Path snap = null, tmp = null;
            try {
                if (withSnapshot) {
                    snap = tmp = Files.createTempFile("gxobs", ".bin");
                    // Profiling is switched off before the save, so the snapshot covers only the
                    // observation window.
                    cl.ask("prof off");
                    // A reply other than OK, or a file under 256 KiB (256 << 10 = 262144 bytes),
                    // drops the snapshot, and the analyzer then runs with a null path.
                    if (!"OK".equals(cl.ask("prof save " + snap.toAbsolutePath()))
                            || Files.size(snap) < (256 << 10)) {
                        snap = null;       // pas d'instantané fiable
                    }
                    // Leaves the profile counters empty after the snapshot is taken.
                    cl.ask("prof clear");
                }
                report = new CrashAnalyzer(cl, map, cartridge).run(reason, regs, snap);
            } catch (Exception e) {
                report = new CrashAnalyzer.Report();
                report.title = "Analyse impossible : " + e;
                report.items.add(new CrashAnalyzer.Item("== " + report.title));
            }
            // The temp file is removed whether the snapshot was kept or rejected above.
            if (tmp != null) {
                try { Files.deleteIfExists(tmp); } catch (Exception e) { /* best effort */ }
            }
            CrashAnalyzer.Report r = report;
            Platform.runLater(() -> {
                bCrash.setDisable(false);
                host.crashReport(r);
            });
        }, "analyse-plantage");
        // A daemon thread, so a pending analysis does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Sent only while running; the resulting stop arrives through stopped.
     */
    public void pause() {
        if (connected() && !stopped) {
            client.pause();
        }
    }

    /**
     * cStepBegin records the C line before the step is sent, and stopped then keeps stepping until
     * the PC leaves that line.
     */
    public void step() {
        if (connected() && stopped) {
            cStepBegin(false);
            client.step();
        }
    }

    public void stepOver() {
        if (connected() && stopped) {
            cStepBegin(true);
            client.stepOver();
        }
    }

    /** Memorise la ligne source C de depart si le PC y est (sinon : pas-à-pas
     *  instruction classique) */
    private void cStepBegin(boolean over) {
        // Cleared first, so a step from assembly code, or with no map or registers yet, stays a
        // single-instruction step.
        cFrom = null;
        if (map == null || last == null) {
            return;
        }
        Builder.SourceLine l = map.lineAt(last.get("PC"));
        // Only lines mapped to a .c file start a C-line step. For example, a PC on main.c:42 sets
        // cFrom to that line and resets cCount to 0.
        if (l != null && l.file().endsWith(".c")) {
            cFrom = l;
            cOver = over;
            cCount = 0;
        }
    }

    /** Profil : mesure pendant quelques secondes ou le programme passe son
     *  temps (commandes prof du Caprice32 corrige), puis affiche le rapport
     *  dans la console. Le programme est relance s'il etait arrete. */
    public void profile(int seconds) {
        if (!connected() || map == null) {
            host.log("== Profil : lancer d'abord le programme avec F5 (Caprice32 corrigé 0.5.1)");
            return;
        }
        // A stopped program is resumed so there is something to measure; cont also clears the PC
        // marker and re-arms crash detection if needed.
        if (stopped) {
            cont();
        }
        host.log("== Profil : mesure pendant " + seconds + " s, jouez normalement...");
        bProf.setDisable(true);
        // Local copy, so the report uses the map that was current when measuring began.
        Builder map = this.map;
        client.command("prof clear", r -> {});
        // Only the prof on reply is checked. A reply not starting with OK is logged as the command
        // being unavailable, and the button is enabled again.
        client.command("prof on", r -> {
            if (!r.startsWith("OK")) {
                Platform.runLater(() -> {
                    host.log("== Profil indisponible : ce Caprice32 n'a pas le correctif GX Studio 0.5.1 (commande prof)");
                    bProf.setDisable(false);
                });
            }
        });
        // After the given number of seconds, the handler switches profiling off, saves the
        // counters to a temp file and passes it to Profiler.report. The button stays disabled
        // until the save reply arrives or an error occurs.
        PauseTransition pause = new PauseTransition(Duration.seconds(seconds));
        pause.setOnFinished(e -> {
            if (!connected()) {
                bProf.setDisable(false);
                return;
            }
            try {
                Path snap = Files.createTempFile("gxprof", ".bin");
                client.command("prof off", r -> {});
                // The reply callback moves to the FX thread before it touches the button or the
                // host.
                client.command("prof save " + snap.toAbsolutePath(), r -> Platform.runLater(() -> {
                    bProf.setDisable(false);
                    try {
                        if (r.startsWith("OK")) {
                            host.log(Profiler.report(snap, map, seconds));
                        }
                        // The temp file is deleted whether or not the save reply was OK.
                        Files.deleteIfExists(snap);
                    } catch (Exception ex) {
                        host.log("== Profil : " + ex.getMessage());
                    }
                }));
            } catch (Exception ex) {
                // Reached when the temp file cannot be created; the button is enabled again so the
                // user can retry.
                bProf.setDisable(false);
                host.log("== Profil : " + ex.getMessage());
            }
        });
        pause.play();
    }

    public void stepOut() {
        if (connected() && stopped) {
            host.showPc(null, -1);
            client.stepOut();
        }
    }

    // ---------------- watches et memoire

    public List<String> watchNames() {
        // Returns the backing list itself, so changes made by a caller show in the view only after
        // the next refreshWatches.
        return watchNames;
    }

    /** Affiche une adresse ou étiquette dans le panneau memoire */
    public void setMemAddress(String target) {
        // Setting the text alone does not trigger the field's action, so the dump is refreshed
        // explicitly.
        memAddr.setText(target);
        refreshMemory();
    }

    /**
     * Replaces all watches and redraws them. Unlike the add and remove buttons, it does not call
     * host.watchesChanged.
     */
    public void setWatches(Collection<String> names) {
        watchNames.clear();
        watchNames.addAll(names);
        refreshWatches();
    }

    // ---------------- evenements du serveur

    @Override
    public void stopped(String reason, DebugClient.Regs regs) {
        // Server callback. All of its work runs in a runLater block, so the panel's fields and
        // controls are changed on the FX thread.
        Platform.runLater(() -> {
            stopped = true;
            // prev takes the old last before last is replaced, which gives update the pair to
            // compare for highlights.
            prev = last;
            last = regs;
            int pc = regs.get("PC");
            Builder.SourceLine l = map == null ? null : map.lineAt(pc);
            // pas-à-pas C : on relance un pas tant que le PC reste sur la ligne C
            // d'origine (ou, en pas simple, hors du programme). Garde-fou :
            // 2000 pas max.
            if (cFrom != null && "step".equals(reason) && ++cCount < 2000
                    && (l == null && !cOver
                        || l != null && l.file().equals(cFrom.file())
                        && l.line() == cFrom.line())) {
                last = regs;
                if (cOver) client.stepOver();
                else client.step();
                return;
            }
            // Any stop that reaches here ends the C step, including a breakpoint or pause during
            // it, because the condition needs the reason step.
            cFrom = null;
            String where = l == null
                ? String.format("&%04X (hors du programme : ROM, firmware ou données)", pc)
                : String.format("&%04X  %s:%d", pc, l.file(), l.line());
            // Reasons not listed are shown as received.
            String why = switch (reason) {
                case "bp" -> "Point d'arrêt";
                case "step" -> "Pas à pas";
                case "pause" -> "Pause";
                case "watch" -> "Surveillance mémoire";
                case "crash:pc" -> "PLANTAGE : sortie du programme";
                case "crash:sp" -> "PLANTAGE : pile hors de sa zone";
                case "crash:halt" -> "PLANTAGE : HALT interruptions coupées";
                case "crash:reset" -> "PLANTAGE : retour en &0000";
                default -> reason;
            };
            lastReason = reason;
            // Any reason starting with crash: counts as a crash. lastWasCrash makes cont re-arm
            // detection and makes update add the crash style.
            boolean crash = reason.startsWith("crash:");
            lastWasCrash = crash;
            state.setText("Arrêté (" + why + ") en " + where
                + (crash ? " — analyse en cours…" : ""));
            host.showPc(l, pc);
            host.debugStatus((crash ? "PLANTAGE détecté en " : "Débogage : arrêté en ") + where);
            update();
            // Issues the stack, memory and watch reads, using the registers just stored in last.
            refreshAll();
            // Plantage detecte OU analyse demandee par l'utilisateur : rapport
            // automatique dans l'onglet Plantage
            if (crash || analyzeOnStop) {
                // Cleared before the call, so a crash that arrives while a user analysis is
                // pending runs the analysis once.
                analyzeOnStop = false;
                if (crash) {
                    host.log("== PLANTAGE détecté (" + why + ") en " + where
                        + " : analyse dans l'onglet Plantage");
                }
                runAnalysis(reason, regs);
            }
        });
    }

    @Override
    public void running() {
        // Only the run state changes; last and prev are kept, so the registers still show the
        // previous stop.
        Platform.runLater(() -> {
            stopped = false;
            state.setText("Programme en cours d'exécution");
            update();
        });
    }

    @Override
    public void closed() {
        Platform.runLater(() -> {
            // Clearing client makes connected() false, so update disables the buttons and later
            // commands return without sending.
            client = null;
            stopped = false;
            state.setText("Session terminée (émulateur fermé)");
            host.showPc(null, -1);
            host.debugEnded();
            update();
        });
    }

    // ---------------- mise a jour de l'interface

    private void update() {
        // Called after every state change. It sets the buttons from connected() and stopped, then
        // redraws registers and flags from last.
        boolean live = connected();
        bCont.setDisable(!live || !stopped);
        bStep.setDisable(!live || !stopped);
        bOver.setDisable(!live || !stopped);
        bOut.setDisable(!live || !stopped);
        bPause.setDisable(!live || stopped);
        bCrash.setDisable(!live);
        // Style classes are removed before being added, so each one is present at most once.
        state.getStyleClass().remove("debug-state-crash");
        if (live && stopped && lastWasCrash) {
            state.getStyleClass().add("debug-state-crash");
        }

        // Style de la ligne d'état selon arrêt / exécution
        state.getStyleClass().removeAll("debug-state-run", "debug-state-stop");
        if (live) {
            state.getStyleClass().add(stopped ? "debug-state-stop" : "debug-state-run");
        }

        // Before the first stop, the register values keep their initial ---- text.
        if (last == null) {
            return;
        }
        for (String name : REGS) {
            Label l = regLabels.get(name);
            int value = last.get(name);
            l.setText(name.equals("IM") || name.equals("IFF1")
                ? Integer.toString(value)
                : ((name.equals("I") || name.equals("R"))
                ? String.format("%02X", value) : String.format("%04X", value)));
            // R is never highlighted because the Z80 refresh register changes on almost every
            // instruction.
            boolean changed = prev != null && prev.get(name) != value && !name.equals("R");
            l.getStyleClass().remove("reg-changed");
            if (changed) {
                l.getStyleClass().add("reg-changed");
            }
            // The tooltip names the label whose address equals this register value, if there is
            // one.
            String sym = symbolAt(value);
            l.setTooltip(sym == null ? null : new Tooltip(sym));
        }
        // drapeaux : majuscule = à 1, minuscule = à 0
        int f = last.get("AF") & 0xFF;
        String[] fn = {"S", "Z", "-", "H", "-", "P/V", "N", "C"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (fn[i].equals("-")) {
                continue;
            }
            boolean bit = ((f >> (7 - i)) & 1) != 0;
            sb.append(bit ? fn[i] : fn[i].toLowerCase(Locale.ROOT)).append(' ');
        }
        flags.setText(sb.toString().trim());
        flags.setTooltip(new Tooltip(
            "Majuscule = drapeau à 1 : S signe, Z zéro, H demi-retenue, "
            + "P/V parité/débordement, N soustraction, C retenue"));
    }

    private void refreshAll() {
        refreshStack();
        refreshMemory();
        refreshWatches();
    }

    private void refreshStack() {
        if (!connected() || last == null) {
            return;
        }
        int sp = last.get("SP");
        // Reads 16 bytes at SP, which is the top eight stack words, as little-endian pairs, so
        // bytes 34 12 give 1234. Each row shows the address wrapped to 16 bits, the word and the
        // nearest program label.
        client.memory(sp, 16, data -> Platform.runLater(() -> {
            List<String> lines = new ArrayList<>();
            // The test i + 1 < data.length stops at the last whole pair if fewer bytes come back.
            for (int i = 0; i + 1 < data.length; i += 2) {
                int v = (data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8);
                String sym = symbolNear(v);
                lines.add(String.format("%04X: %04X %s", (sp + i) & 0xFFFF, v,
                    sym == null ? "" : sym));
            }
            stack.getItems().setAll(lines);
        }));
    }

    private void refreshMemory() {
        if (!connected()) {
            return;
        }
        // A null result covers both an unknown label and a malformed number; the dump is replaced
        // by a message.
        Integer a = resolve(memAddr.getText());
        if (a == null) {
            memView.setText("Adresse ou étiquette inconnue : " + memAddr.getText());
            return;
        }
        // The dump starts at the 16-byte boundary at or below the address, so &C00A shows from
        // &C000. It covers 256 bytes as 32 rows of eight.
        int base = a & 0xFFF0;
        Consumer<byte[]> show = data -> Platform.runLater(() -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < data.length; i += 8) {
                sb.append(String.format("%04X  ", (base + i) & 0xFFFF));
                StringBuilder ascii = new StringBuilder();
                for (int j = 0; j < 8 && i + j < data.length; j++) {
                    int b = data[i + j] & 0xFF;
                    sb.append(String.format("%02X ", b));
                    // Only printable ASCII (0x20 to 0x7E) is shown as a character; every other
                    // byte becomes a dot.
                    ascii.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
                }
                sb.append(' ').append(ascii).append('\n');
            }
            memView.setText(sb.toString());
        });
        // The checkbox is read at each refresh, so toggling it and refreshing switches the source
        // of the same 256 bytes.
        if (memRam.isSelected()) {
            client.ram(base, 256, show);
        } else {
            client.memory(base, 256, show);
        }
    }

    /**
     * Duplicate expressions are accepted and each gets its own row; blank input is ignored.
     */
    private void addWatch() {
        String expr = watchField.getText().trim();
        if (expr.isEmpty()) {
            return;
        }
        watchNames.add(expr);
        watchField.clear();
        refreshWatches();
        host.watchesChanged();
    }

    /**
     * Fills one placeholder row per name first, so row indices match watchNames. Each row is then
     * replaced when its two-byte read returns, and unresolved names are marked at once.
     */
    private void refreshWatches() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < watchNames.size(); i++) {
            lines.add(String.format("%-16s ?", watchNames.get(i)));
        }
        watches.getItems().setAll(lines);
        if (!connected()) {
            return;
        }
        for (int i = 0; i < watchNames.size(); i++) {
            final int idx = i;
            String expr = watchNames.get(i);
            Integer addr = resolve(expr);
            if (addr == null) {
                watches.getItems().set(idx, String.format("%-16s étiquette inconnue", expr));
                continue;
            }
            client.memory(addr, 2, data -> Platform.runLater(() -> {
                // A reply can arrive after the list has shrunk, so rows past the current size are
                // skipped. A reply shorter than two bytes leaves the placeholder.
                if (idx >= watches.getItems().size() || data.length < 2) {
                    return;
                }
                int b0 = data[0] & 0xFF;
                // Example: bytes FF 01 show byte 255, #FF, signed -1 and word 511.
                int word = b0 | ((data[1] & 0xFF) << 8);
                watches.getItems().set(idx, String.format(
                    "%-10s &%04X = %3d #%02X (%4d) mot %5d",
                    expr, addr, b0, b0, (byte) b0, word));
            }));
        }
    }

    // ---------------- résolution d'adresses (&C000, #C000, $C000, étiquette)

    /** Résout une adresse : &hexa, #hexa, $hexa, 0xhexa, decimal ou étiquette
     *  du programme (nom exact, avec prefixe _, m_<module>__nom ou .nom),
     *  suivie eventuellement de +decalage */
    public Integer resolve(String text) {
        // Blank text returns null, which callers show as an unknown address.
        String t = text.trim();
        if (t.isEmpty()) {
            return null;
        }
        // Expression simple etiquette+decalage (ex. video_buffer+10)
        int plus = t.lastIndexOf('+');
        int offset = 0;
        if (plus > 0) {
            Integer off = resolve(t.substring(plus + 1));
            if (off == null) {
                return null;
            }
            offset = off;
            t = t.substring(0, plus).trim();
        }
        try {
            if (t.startsWith("&") || t.startsWith("#") || t.startsWith("$")) {
                // Results are masked to 16 bits, so &FFFF+2 wraps to &0001.
                return (Integer.parseInt(t.substring(1), 16) + offset) & 0xFFFF;
            }
            if (t.toLowerCase(Locale.ROOT).startsWith("0x")) {
                return (Integer.parseInt(t.substring(2), 16) + offset) & 0xFFFF;
            }
            if (t.matches("\\d+")) {
                return (Integer.parseInt(t) + offset) & 0xFFFF;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (map == null) {
            return null;
        }
        // Names are upper-cased before lookup, matching the upper-case M_ and __ forms tested
        // below.
        String key = t.toUpperCase(Locale.ROOT);
        // Search order: the exact name, then with a leading underscore, then any M_<module>__name,
        // then any key ending in .name. In the last two, the first match in the map's iteration
        // order wins.
        Integer v = map.symbols.get(key);
        if (v == null) {
            v = map.symbols.get("_" + key);
        }
        if (v == null) {  // nom C prefixe m_<module>__nom
            for (Map.Entry<String, Integer> e : map.symbols.entrySet()) {
                if (e.getKey().startsWith("M_") && e.getKey().endsWith("__" + key)) {
                    v = e.getValue();
                    break;
                }
            }
        }
        if (v == null) {
            for (Map.Entry<String, Integer> e : map.symbols.entrySet()) {
                if (e.getKey().endsWith("." + key)) {
                    v = e.getValue();
                    break;
                }
            }
        }
        return v == null ? null : (v + offset) & 0xFFFF;
    }

    /** Nom du symbole pointe par une adresse (etiquette exacte du programme) */
    private String symbolAt(int addr) {
        // Scans every symbol for an exact address match. It skips names that are not labels,
        // dot-local names and shadowed names, and returns the first hit in lower case.
        if (map == null) {
            return null;
        }
        for (Map.Entry<String, Integer> e : map.symbols.entrySet()) {
            if (e.getValue() == addr && map.labels.contains(e.getKey())
                    && !e.getKey().startsWith(".")
                    && !map.shadowed.contains(e.getKey())) {
                return e.getKey().toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

    // nom C : retire le prefixe m_<module>__ ou le _ de tete
    private static String cName(String key) {
        // The non-greedy match removes everything up to the first __ after m_, ignoring case, so
        // M_GAME__BALL_X gives BALL_X.
        String c = key.replaceFirst("(?i)^m_.*?__", "");
        if (c.length() != key.length()) {
            return c;
        }
        // le _ de tete est retire, mais pas le __ des noms internes
        if (key.startsWith("_") && key.length() > 1 && !key.startsWith("__")) {
            return key.substring(1);
        }
        return key;
    }

    /** Etiquette la plus proche en dessous (ex. video_buffer+10) avec fichier
     *  et ligne source, a moins de 512 octets, jamais les étiquettes internes.
     *  Rien hors du programme. */
    private String symbolNear(int addr) {
        if (map == null) {
            return null;
        }
        // Addresses outside the source map return null before any symbol is searched.
        Builder.SourceLine loc = map.lineAt(addr);
        if (loc == null) {
            return null;
        }
        String best = null;
        int bestV = -1;
        for (Map.Entry<String, Integer> e : map.symbols.entrySet()) {
            int v = e.getValue();
            // Keeps the highest qualifying label at or below addr that is less than 512 bytes
            // away. For example, a label at &4000 and addr &400A give name+10, followed by the
            // file and line of addr.
            if (v <= addr && v > bestV && addr - v < 512
                    && map.labels.contains(e.getKey())
                    && !e.getKey().startsWith(".")
                    && !map.shadowed.contains(e.getKey())
                    && !e.getKey().matches(".*\\.(L\\d+|__L.*|D_.*)")) {  // internes locaux
                bestV = v;
                best = e.getKey();
            }
        }
        if (best == null) {
            return null;
        }
        String name = cName(best);
        // Only the file name is shown; everything up to the last slash is dropped.
        String file = loc.file().substring(loc.file().lastIndexOf('/') + 1);
        return name.toLowerCase(Locale.ROOT)
            + (addr > bestV ? "+" + (addr - bestV) : "")
            + " (" + file + ":" + loc.line() + ")";
    }
}
