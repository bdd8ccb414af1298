/*
 * Draws and drives an on-screen menu overlay for the emulator window: one VBox holding a title, a
 * list of rows and a hint line, hidden until opened. Each page (main menu, file chooser, disk
 * launcher) clears and refills the shared rows list, sets sel and top, then calls render(), which
 * rebuilds every label from the row suppliers. Keys come in through key(), mouse wheel and clicks
 * are handled on the box and labels, and row actions call back into EmuWindow and its session. The
 * box must be made visible before a page is shown, because render() does nothing while it is
 * hidden.
 */
package fr.lansavel.emu;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Menu OSD de l'emulateur (fond bleu nuit, bordure jaune) : menu principal, selecteur de
 * fichier du mode "Charger" et lanceur RUN"file. Listes defilantes (pagination quand ca
 * depasse), navigation clavier (fleches, PgUp/PgDn, Home/End, initiale saut a l'entree),
 * souris (molette, clic valide une entree ou change une valeur), Entree valide, Echap ferme.
 * La taille du texte suit celle de la fenetre.
 */
final class EmuOsd
{
    /** Lignes visibles d'une liste (pagination). */
    private static final int LINES = 14;

    /**
     * Owner window; every menu action, setting and load goes through it.
     */
    private final EmuWindow win;
    private final VBox box = new VBox();
    private final Label title = new Label();
    private final VBox list = new VBox();
    private final Label hint = new Label();

    /** Une ligne : texte dynamique, action a l'entree, changement a gauche/droite (ou clic),
     *  desactivation (grise, ignoree a la navigation). */
    private record Row(Supplier<String> text, Runnable enter, IntConsumer change, Supplier<Boolean> enabled) {}

    /**
     * The current page decides what LEFT/RIGHT, Escape, Backspace and letter keys do, and whether
     * the list is paginated.
     */
    private enum Page { MAIN, FILES, RUN }
    private Page page = Page.MAIN;

    /**
     * Rebuilt by each page; sel indexes it, and top is the first row shown, which only moves on
     * the FILES page since other pages show every row.
     */
    private final List<Row> rows = new ArrayList<>();
    private int sel;
    private int top;

    /**
     * Text size in px, kept between 12 and 30 by resize().
     */
    private double font = 18;

    /* ---- etat du selecteur de fichier ---- */
    private Path dir;                        // dossier courant ; null = liste des lecteurs
    /**
     * Kept index-aligned with rows on the FILES page, so row i opens files.get(i); a null at index
     * 0 stands for the parent entry, and jump() relies on this alignment.
     */
    private final List<Path> files = new ArrayList<>();

    /* ---- etat du lanceur RUN"file ---- */
    private List<DskCatalog.Entry> catalog = List.of();

    /**
     * Pending choice, compared by reference with the session model; when they differ the row shows
     * the restart hint and Enter applies it.
     */
    private Cpc.Model machine;               // machine proposee (selecteur du menu)

    EmuOsd(EmuWindow win)
    {
        this.win = win;
        box.getChildren().addAll(title, list, hint);
        box.setAlignment(Pos.TOP_LEFT);
        box.setPadding(new Insets(14, 20, 14, 20));
        box.setSpacing(8);
        box.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        box.setVisible(false);
        // Wheel up (positive deltaY) moves one row up, wheel down one row down, whatever the
        // scroll amount.
        box.setOnScroll(e -> {
            move(e.getDeltaY() > 0 ? -1 : 1);
            e.consume();
        });
    }

    VBox node() { return box; }

    boolean isOpen() { return box.isVisible(); }

    /** Ouvre le menu : le selecteur de fichier si fileFirst, sinon le menu principal. */
    void open(boolean fileFirst)
    {
        // Visible first, otherwise the render() at the end of the page setup would return early.
        box.setVisible(true);
        // The pending machine is reset to the running model at each opening, discarding a choice
        // left unapplied.
        machine = win.session().model();
        if (fileFirst) showFiles(win.startDir());
        else showMain(1);
    }

    /** Ouvre le lanceur sur la disquette presente dans le lecteur (RUN"file). */
    void openRun()
    {
        box.setVisible(true);
        machine = win.session().model();
        showRun();
    }

    void close()
    {
        box.setVisible(false);
        win.osdClosed();
    }

    void resize(double size)
    {
        // Size divided by 30 then clamped: 600 gives 20, 300 gives 10 raised to 12, 1200 gives 40
        // lowered to 30.
        font = Math.max(12, Math.min(30, size / 30));
        render();
    }

    /* ---- pages ---- */

    private void showMain(int sel)
    {
        // The sel argument lets callers land on a chosen row: 1 is the load row, 2 the launch row.
        page = Page.MAIN;
        rows.clear();
        EmuSession s = win.session();
        rows.add(new Row(() -> "Reprendre", this::close, null, null));
        rows.add(new Row(() -> "Charger une disquette ou une cartouche…", () -> showFiles(win.startDir()), null, null));
        // The enabled supplier is read at each render and navigation, so this row stays grey and
        // is skipped while no disk is inserted.
        rows.add(new Row(() -> "Lancer un programme de la disquette…", this::showRun, null, () -> win.session().disk() != null));
        // Left/right only cycles the pending machine; Enter restarts and closes only when it
        // differs from the running model, otherwise it does nothing.
        rows.add(new Row(() -> "Machine : ◀ " + label(machine) + " ▶"
            + (machine != win.session().model() ? "   (Entrée : redémarrer)" : ""),
            () -> { if (machine != win.session().model()) { win.changeMachine(machine); close(); } },
            d -> { machine = nextMachine(machine, d); render(); }, null));
        rows.add(new Row(() -> "Réinitialiser", () -> { win.session().reset(); close(); }, null, null));
        // For these on/off rows the change handler ignores the direction, so left, right and Enter
        // all flip the setting.
        rows.add(new Row(() -> "Plein écran : " + yes(win.isFullScreen()) + "   (F11)",
            () -> { win.toggleFullScreen(); render(); }, d -> { win.toggleFullScreen(); render(); }, null));
        rows.add(new Row(() -> "Flèches = manette : " + yes(win.joystickOnArrows()),
            () -> { win.setJoystickOnArrows(!win.joystickOnArrows()); render(); },
            d -> { win.setJoystickOnArrows(!win.joystickOnArrows()); render(); }, null));
        rows.add(new Row(() -> "Pavé numérique : " + (win.numpadDigits()
            ? "chiffres (f1 à f5 : F1 à F5)" : "touches f0 à f9 (comme le CPC)"),
            () -> { win.setNumpadDigits(!win.numpadDigits()); render(); },
            d -> { win.setNumpadDigits(!win.numpadDigits()); render(); }, null));
        // Always disabled: shown for information, skipped by move() and ignored by clicks and
        // Enter.
        rows.add(new Row(() -> "Manettes USB : " + win.gamepads(), null, null, () -> false));
        rows.add(new Row(() -> "Son : " + yes(win.session().sound()),
            () -> { win.setSound(!win.session().sound()); render(); },
            d -> { win.setSound(!win.session().sound()); render(); }, null));
        rows.add(new Row(() -> "Vitesse max : " + yes(win.session().maxSpeed()),
            () -> { win.setFast(!win.session().maxSpeed()); render(); },
            d -> { win.setFast(!win.session().maxSpeed()); render(); }, null));
        rows.add(new Row(() -> "Capture d'écran (PNG)", () -> { win.quickShot(); close(); }, null, null));
        rows.add(new Row(() -> "Aide : manuel de l'émulateur (PDF)", () -> { win.openManual(); close(); }, null, null));
        rows.add(new Row(() -> "Quitter l'émulateur", win::quit, null, null));
        this.sel = sel;
        this.top = 0;
        title.setText("Retro Atelier - émulateur"
            + (s.plus() ? "   (cartouche)" : s.disk() != null ? "   (disquette " + s.disk().getFileName() + ")" : ""));
        hint.setText("↑ ↓ choisir   Entrée valider   ◀ ▶ changer   Échap / F12 reprendre");
        render();
    }

    private void showFiles(Path dir)
    {
        page = Page.FILES;
        this.dir = dir;
        files.clear();
        // A null folder means the drive list: filesystem roots only, with no parent entry.
        if (this.dir == null)
        {
            for (File root : File.listRoots()) files.add(root.toPath());
        }
        else
        {
            // Placeholder for the parent entry; pick() maps it to dir.getParent().
            files.add(null);     // ".." : dossier parent (ou liste des lecteurs)
            List<Path> folders = new ArrayList<>();
            List<Path> entries = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(this.dir))
            {
                for (Path p : stream)
                {
                    String n = p.getFileName().toString();
                    // Names starting with a dot are hidden.
                    if (n.startsWith(".")) continue;
                    if (Files.isDirectory(p)) folders.add(p);
                    else if (loadable(n)) entries.add(p);
                }
            }
            catch (Exception e)
            {
                // On a read failure only a status message is shown; whatever was gathered is still
                // listed with the parent entry, so the user can leave.
                win.status("Dossier illisible : " + this.dir);
            }
            // Case-insensitive name order, folders listed before loadable files.
            Comparator<Path> byName = Comparator.comparing(p -> p.getFileName().toString().toLowerCase());
            folders.sort(byName);
            entries.sort(byName);
            files.addAll(folders);
            files.addAll(entries);
        }
        rows.clear();
        for (Path p : files)
        {
            // The label is computed once here and captured by the row's supplier.
            String name = p == null ? "[..]  dossier parent"
                : this.dir == null ? p.toString()
                : Files.isDirectory(p) ? "[" + p.getFileName() + "]" : p.getFileName().toString();
            rows.add(new Row(() -> name, () -> pick(p), null, null));
        }
        // Selection sur la premiere ligne apres "..".
        sel = files.size() > 1 && files.get(0) == null ? 1 : 0;
        this.top = 0;
        title.setText("Charger : " + (this.dir == null ? "lecteurs" : this.dir.toString()));
        hint.setText("Entrée ouvrir   ← retour arrière : dossier parent   une lettre : aller au nom   Échap : menu");
        render();
    }

    private void pick(Path p)
    {
        if (p == null)
        {
            // dir is non-null here because the null entry only exists inside a folder; at a root
            // getParent() is null, which shows the drive list.
            showFiles(dir.getParent());     // null = vers la liste des lecteurs
        }
        else if (dir != null && !Files.isDirectory(p))
        {
            // Called before the load attempt, so it runs whether or not loading succeeds.
            win.rememberDir(dir);
            // A .cpr file is loaded as a cartridge and closes the menu on success; anything else
            // goes to loadDisk and, on success, to the launcher. On failure the file page stays.
            if (p.getFileName().toString().toLowerCase().endsWith(".cpr"))
            {
                if (win.loadCartridge(p)) close();
            }
            else if (win.loadDisk(p)) showRun();      // lecteur pret, proposer le lancement
        }
        else
        {
            // Reached for folders and for every entry of the drive list, since dir is null there.
            showFiles(p);                   // dossier : on descend dedans
        }
    }

    private void showRun()
    {
        Path disk = win.session().disk();
        // Without a disk there is nothing to list, so the main menu opens on the load row.
        if (disk == null) { showMain(1); return; }
        page = Page.RUN;
        // An unreadable catalog is treated as empty, which shows the placeholder row.
        try { catalog = DskCatalog.read(disk); }
        catch (Exception e) { catalog = List.of(); }
        rows.clear();
        DskCatalog.Entry guess = DskCatalog.guess(catalog);
        int idx = 0;
        for (DskCatalog.Entry entry : catalog)
        {
            // Matched by identity; if guess is null or absent, idx stays 0 and the first entry is
            // selected.
            if (entry == guess) idx = rows.size();
            // The full name is displayed but runName() is what gets typed after the reset.
            rows.add(new Row(() -> "RUN\"" + entry.full() + (entry.hidden() ? "   (caché)" : ""),
                () -> { win.session().resetAndType("run\"" + entry.runName() + "\n"); close(); }, null, null));
        }
        if (catalog.isEmpty())
            rows.add(new Row(() -> "(pas de catalogue AMSDOS : disquette CP/M ou protégée)", null, null, () -> false));
        rows.add(new Row(() -> "|CPM", () -> { win.session().resetAndType("|cpm\n"); close(); }, null, null));
        rows.add(new Row(() -> "Ne rien lancer (la disquette reste dans le lecteur)", this::close, null, null));
        // With an empty catalog the rows are placeholder, |CPM and "do nothing", so size - 1
        // selects the last one.
        sel = catalog.isEmpty() ? rows.size() - 1 : idx;
        top = 0;
        title.setText("Disquette " + disk.getFileName() + " : lancer (la machine redémarre)");
        hint.setText("Entrée lancer   Échap : menu");
        render();
    }

    /* ---- entrees ---- */

    /** Touches du menu (toutes consommees). */
    void key(KeyEvent e)
    {
        // Consumed before the type check so typed and released events also stay out of the
        // emulator.
        e.consume();
        if (e.getEventType() != KeyEvent.KEY_PRESSED) return;
        switch (e.getCode())
        {
            case UP -> move(-1);
            case DOWN -> move(1);
            case PAGE_UP -> move(-LINES);
            case PAGE_DOWN -> move(LINES);
            // Passing the list length makes the clamp in move() reach the first or last row.
            case HOME -> move(-rows.size());
            case END -> move(rows.size());
            case LEFT -> change(-1);
            case RIGHT -> change(1);
            case ENTER, SPACE -> activate(sel);
            case F11 ->
            {
                win.toggleFullScreen();
                render();
            }
            case F12, ESCAPE ->
            {
                if (page == Page.MAIN) close();
                else showMain(page == Page.RUN ? 2 : 1);   // retour au principal (Run : sur Lancer)
            }
            case BACK_SPACE ->
            {
                // Backspace from the drive list (dir null) goes back to the main menu.
                if (page == Page.FILES && dir != null) showFiles(dir.getParent());
                else if (page != Page.MAIN) showMain(1);
            }
            default ->
            {
                String text = e.getText();
                // Jump-to-initial only applies on the file page, and only for a single letter or
                // digit.
                if (page == Page.FILES && text != null && text.length() == 1
                    && Character.isLetterOrDigit(text.charAt(0)))
                    jump(Character.toLowerCase(text.charAt(0)));
            }
        }
    }

    private void move(int delta)
    {
        if (rows.isEmpty()) return;
        // The target is clamped first, then disabled rows are skipped in the direction of travel:
        // with no disk, sel 1 and DOWN, row 2 is greyed so sel becomes 3. If the end is reached,
        // sel is unchanged.
        int index = Math.max(0, Math.min(rows.size() - 1, sel + delta));
        int step = delta < 0 ? -1 : 1;
        while (index >= 0 && index < rows.size() && !enabled(rows.get(index))) index += step;
        if (index < 0 || index >= rows.size()) return;   // rien d'atteignable dans ce sens : sel inchange
        sel = index;
        render();
    }

    private void change(int delta)
    {
        // Rows with their own change handler get the delta; on the file page left goes to the
        // parent folder and right opens the entry like Enter.
        Row row = rows.get(sel);
        if (row.change() != null) row.change().accept(delta);
        else if (page == Page.FILES && delta < 0 && dir != null) showFiles(dir.getParent());
        else if (page == Page.FILES && delta > 0) activate(sel);
    }

    private void activate(int index)
    {
        // Bounds and enabled checks make clicks and Enter on disabled or missing rows no-ops.
        if (index < 0 || index >= rows.size()) return;
        Row row = rows.get(index);
        if (!enabled(row)) return;
        if (row.enter() != null) row.enter().run();
    }

    /** Initiale : premier fichier dont le nom commence par c, apres la selection. */
    private void jump(char c)
    {
        // Search wraps and starts after the current selection, so repeated presses cycle through
        // matches; with 5 files and sel 3 it tries 4, 0, 1, 2, then 3 last. Drive roots have no
        // file name and never match.
        for (int i = 1; i <= files.size(); i++)
        {
            int index = (sel + i) % files.size();
            Path p = files.get(index);
            if (p == null || p.getFileName() == null) continue;
            if (Character.toLowerCase(p.getFileName().toString().charAt(0)) == c)
            {
                sel = index;
                render();
                return;
            }
        }
    }

    private void render()
    {
        // Nothing is built while hidden; opening always renders again.
        if (!box.isVisible()) return;
        String fontStyle = "-fx-font-family: 'Monospaced'; -fx-font-weight: bold; -fx-font-size: " + this.font + "px;";
        box.setStyle("-fx-background-color: rgba(0,0,96,0.90); -fx-border-color: #ffff00; -fx-border-width: 2;"
            + " -fx-background-radius: 4; -fx-border-radius: 4;");
        title.setStyle(fontStyle + "-fx-text-fill: #80ffff;");
        // The hint uses the size string swapped for 70% of the font, at least 10px.
        hint.setStyle(fontStyle.replace("-fx-font-size: " + this.font, "-fx-font-size: " + Math.max(10, this.font * 0.7))
            + "-fx-text-fill: #a0a0ff;");
        // fenetre de lignes visible (pagination si la liste depasse)
        int count = rows.size();
        // Only the file page is paginated with LINES; other pages show all rows.
        int pageRows = page == Page.FILES ? LINES : count;
        // Keep sel inside the window, then clamp: 30 rows, sel 20, top 0 gives top 7, rows 7 to
        // 20, "▲ 7" above and "▼ 9" below.
        if (sel < top) top = sel;
        if (sel >= top + pageRows) top = sel - pageRows + 1;
        top = Math.max(0, Math.min(top, Math.max(0, count - pageRows)));
        list.getChildren().clear();
        if (top > 0) list.getChildren().add(more("▲ " + top + " de plus"));
        for (int i = top; i < Math.min(count, top + pageRows); i++)
        {
            Row row = rows.get(i);
            // Text suppliers are read on every render, so toggled values show at once.
            Label label = new Label((i == sel ? "▶ " : "  ") + row.text().get());
            boolean enabled = enabled(row);
            label.setStyle(fontStyle + (i == sel ? "-fx-background-color: #ffff00; -fx-text-fill: #000060;"
                : enabled ? "-fx-text-fill: #ffff80;" : "-fx-text-fill: #8080c0;") + "-fx-padding: 1 8 1 4;");
            label.setMaxWidth(Double.MAX_VALUE);
            int index = i;
            label.setOnMouseClicked(e ->
            {
                if (e.getButton() != MouseButton.PRIMARY || !enabled(row)) return;
                sel = index;
                // A single click on a row with a change handler but no Enter action steps the
                // value forward; all other enabled rows are activated like Enter.
                if (row.change() != null && e.getClickCount() == 1 && row.enter() == null) row.change().accept(1);
                else activate(index);
                // Renders the current rows, which may already belong to another page after
                // activate().
                render();
            });
            list.getChildren().add(label);
        }
        if (top + pageRows < count) list.getChildren().add(more("▼ " + (count - top - pageRows) + " de plus"));
    }

    private Label more(String text)
    {
        Label label = new Label(text);
        label.setStyle("-fx-font-family: 'Monospaced'; -fx-font-size: " + Math.max(10, this.font * 0.7)
            + "px; -fx-text-fill: #a0a0ff;");
        return label;
    }

    private static boolean enabled(Row row)
    {
        // A row with no enabled supplier is always enabled.
        return row.enabled() == null || row.enabled().get();
    }

    private static String yes(boolean value) { return value ? "oui" : "non"; }

    static boolean loadable(String name)
    {
        String lower = name.toLowerCase();
        // Case-insensitive: only .dsk and .cpr files are listed.
        return lower.endsWith(".dsk") || lower.endsWith(".cpr");
    }

    static String label(Cpc.Model model)
    {
        // Exhaustive switch over the four models, with no default branch.
        return switch (model)
        {
            case CPC464 -> "CPC 464";
            case CPC664 -> "CPC 664";
            case CPC6128 -> "CPC 6128";
            case CPC6128PLUS -> "CPC 6128+ / GX4000 (cartouche)";
        };
    }

    /** Prochaine machine du selecteur (dans un sens) : ignore le CPC+ si aucune cartouche
     *  n'a ete chargee. */
    private Cpc.Model nextMachine(Cpc.Model model, int delta)
    {
        // Steps through values() with wrap-around (+length keeps the index non-negative), skipping
        // CPC6128PLUS while no cartridge is known; after length tries without a result the current
        // model is returned.
        Cpc.Model[] all = Cpc.Model.values();
        int index = model.ordinal();
        for (int i = 0; i < all.length; i++)
        {
            index = (index + delta + all.length) % all.length;
            if (all[index] == Cpc.Model.CPC6128PLUS && win.lastCartridge() == null) continue;
            return all[index];
        }
        return model;
    }
}
