/*
 * Edits a music source file through two synchronized views: a canvas-drawn three-voice tracker
 * backed by a MusicGrid, and a CodeArea holding the text form. Every grid edit writes into the
 * model, then calls changed(), which marks the tab dirty, copies model values back into the
 * controls under the updating guard, recompiles to report the byte count, and redraws. Switching
 * tabs converts between the views: grid to text through toText, and text to grid through
 * MusicGrid.parse, staying on text when parsing fails. Playback compiles the current source,
 * renders it offline with AySynth, and steps a Timeline playhead over the grid at the step
 * duration. Imports run on a background Task and replace the grid when they succeed.
 */
package fr.lansavel.ui;

import fr.lansavel.gen.AySynth;
import fr.lansavel.gen.MusicGrid;
import fr.lansavel.gen.MusicImport;
import fr.lansavel.gen.SoundCompiler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;

/**
 * Editeur de musique. Deux vues synchronisees :
 * - Grille : un tracker a 3 voies qui se manipule au clavier et a la souris.
 * - Texte : le format source.
 */
public class MusicEditor extends EditorTab
{
    /**
     * Row height in pixels, used by draw to lay out rows and by the mouse handler to map a Y
     * position back to a row: a click at y=40 gives row first()+2.
     */
    private static final int RH = 18;
    /**
     * Width of the row-number column; the voice columns start right after it.
     */
    private static final int NUMW = 46;
    /**
     * Width of one voice column; 46 + 3 * 112 = 382 pixels, which fits inside the 384-pixel
     * canvas.
     */
    private static final int CW = 112;

    /**
     * The model being edited, not final: it is replaced when the grid tab re-parses the text and
     * when an import succeeds.
     */
    private MusicGrid grid;
    private final CodeArea text = new CodeArea();
    private final TabPane tabs = new TabPane();
    private final Tab gridTab = new Tab("Grille");
    private final Tab textTab = new Tab("Texte");

    /**
     * The width stays fixed; the height follows the surrounding pane, see buildGrid.
     */
    private final Canvas canvas = new Canvas(384, 400);
    /**
     * Its value is the index of the top visible row (first()); draw recomputes its max each time,
     * so the range follows the grid size and the canvas height.
     */
    private final ScrollBar vbar = new ScrollBar();

    // Curseur : ligne, voie, et selection
    private int row = 0, voice = 0;
    /**
     * Selection bounds as row indexes, -1 when there is no selection; selA is the anchor and selB
     * the moving end, in either order, so readers always take min and max.
     */
    private int selA = -1, selB = -1;

    /**
     * Octave for typed and piano notes: midi = 12 * (octave + 1) + offset, so octave 4 with offset
     * 0 gives 60.
     */
    private int octave = 4;       // octave de saisie
    /**
     * Number of rows the cursor moves down after a note, silence or clear; 0 keeps it on the same
     * row.
     */
    private int editStep = 1;
    /**
     * Row shown as playing, -1 while stopped.
     */
    private int playRow = -1;

    // Controles
    private final Spinner<Integer> speed = new Spinner<>(0, 255, 51);
    /**
     * These spinners write into grid fields through listeners that do nothing while updating is
     * true.
     */
    private final Spinner<Integer> step = new Spinner<>(1, 4095, 36);
    private final Spinner<Integer> rows = new Spinner<>(1, 4000, 64);
    private final Spinner<Integer> octaveS = new Spinner<>(0, 8, 4);
    private final Spinner<Integer> stepS = new Spinner<>(0, 16, 1);
    /**
     * The first entry, "voie", means no volume on the note (-1); the others are 15 down to 0.
     */
    private final ComboBox<String> volBox = new ComboBox<>();
    private final ComboBox<Integer> chan = new ComboBox<>(FXCollections.observableArrayList(0, 1, 2));
    private final CheckBox loop = new CheckBox("Boucle");
    /**
     * Per-voice controls, filled in buildGrid; loadSettings skips a voice while its entries are
     * still null.
     */
    private final CheckBox[] used = new CheckBox[3];
    private final CheckBox[] noiseC = new CheckBox[3];
    @SuppressWarnings("unchecked")
    private final Spinner<Integer>[] vol = new Spinner[3], rel = new Spinner[3];
    @SuppressWarnings("unchecked")
    private final Spinner<Integer>[] noiseP = new Spinner[3];
    private final Label bpm = new Label();
    private final Label size = new Label();
    private final Label status = new Label();

    /**
     * Two separate synths: previewNote stops only preview and stopPlay stops only synth, so a key
     * preview does not cut the song.
     */
    private final AySynth synth = new AySynth();
    private final AySynth preview = new AySynth();
    private final Timeline playhead = new Timeline();
    /**
     * Holds clones of rows, taken on copy and again on paste, so editing pasted cells never
     * changes the clipboard.
     */
    private List<String[]> clipboard = new ArrayList<>();
    /**
     * True when the file text does not parse as a grid; the grid tab is then disabled and the text
     * area is the only source.
     */
    private boolean rawSound;       // bruitage charge en texte direct

    /**
     * Set while loadSettings pushes model values into the controls, so their listeners skip
     * writing back into the grid and calling changed() again; also while switchTab goes back to a
     * text that is not a grid, so that text is not rewritten.
     */
    private boolean updating;

    /**
     * Builds the grid view before loadSettings, because loadSettings fills the per-voice control
     * arrays that buildGrid creates.
     */
    public MusicEditor(Path file) throws Exception
    {
        super(file);

        // Falls back to an empty MusicGrid when parse returns null, so the grid code always has a
        // model to read even while its tab is disabled.
        String content = Files.readString(file, StandardCharsets.UTF_8);
        grid = MusicGrid.parse(content);
        rawSound = (grid == null);
        if (rawSound) grid = new MusicGrid();

        // Loaded before the listener below is added, so this first fill does not mark the tab
        // dirty.
        text.replaceText(content);
        text.setParagraphGraphicFactory(LineNumberFactory.get(text));
        text.getStyleClass().add("asm");
        // Only edits made while the text tab is shown mark the tab dirty, re-highlight and
        // recount; in the grid view the text area is not the source.
        text.textProperty().addListener((a, b, c) -> {
            if (tabs.getSelectionModel().getSelectedItem() == textTab)
            {
                dirty.set(true);
                text.setStyleSpans(0, SoundEditor.hl(c));
                updateSize();
            }
        });
        text.setStyleSpans(0, SoundEditor.hl(text.getText()));

        textTab.setContent(new VirtualizedScrollPane<>(text));
        gridTab.setContent(buildGrid());
        gridTab.setClosable(false);
        textTab.setClosable(false);
        tabs.getTabs().addAll(gridTab, textTab);

        // A raw sound can only be edited as text, so the grid tab is disabled and the text tab
        // opens first.
        if (rawSound)
        {
            gridTab.setDisable(true);
            tabs.getSelectionModel().select(textTab);
            status.setText("Bruitage (instructions directes) : édition en texte.");
        }
        // Added after the forced select(textTab) above, so that selection does not run switchTab
        // during construction.
        tabs.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> switchTab(b));

        Button play = new Button("▶ Écouter");
        Button playFrom = new Button("▶ Depuis le curseur");
        Button stop = new Button("■ Stop");
        Button importBtn = new Button("Importer MIDI / MP3 / WAV…");
        // play(0) plays from the top; playFrom starts at the cursor row.
        play.setOnAction(e -> play(0));
        playFrom.setOnAction(e -> play(row));
        stop.setOnAction(e -> stopPlay());
        importBtn.setOnAction(e -> importMusic());
        ToolBar bar = new ToolBar(play, playFrom, stop, new Separator(), importBtn,
                new Separator(), size);

        setContent(new BorderPane(tabs, bar, null, statusBox(), null));
        // Closing the tab stops both the audio and the playhead timeline.
        setOnClosed(e -> stopPlay());

        loadSettings();
        updateSize();
        // Cleared last, so the tab opens clean whatever the setup steps touched.
        dirty.set(false);
    }

    private HBox statusBox()
    {
        HBox box = new HBox(status);
        box.setPadding(new Insets(3, 8, 3, 8));
        return box;
    }

    /**
     * Assembles the tracker (canvas plus vertical scrollbar), the settings panel on the right and
     * the preview piano at the bottom, and wires mouse, wheel and keyboard to the canvas.
     */
    private BorderPane buildGrid()
    {
        // Zone du tracker
        vbar.setOrientation(Orientation.VERTICAL);
        vbar.valueProperty().addListener((o, a, b) -> draw());

        Pane cpane = new Pane(canvas);
        cpane.setMinSize(0, 0);
        // The canvas height follows the pane, so visible() grows with the window and draw fills
        // the new space.
        cpane.heightProperty().addListener((o, a, b) -> { canvas.setHeight(b.doubleValue()); draw(); });
        cpane.setPrefWidth(canvas.getWidth());
        canvas.setFocusTraversable(true);

        canvas.setOnMousePressed(e ->
        {
            canvas.requestFocus();
            e.consume();
            // Maps the click to a cell: row = y / RH + first(), voice = (x - NUMW) / CW; for
            // x=200, (200 - 46) / 112 truncates to 1, voice B.
            int tr = (int)(e.getY() / RH) + first();
            int tv = (int)((e.getX() - NUMW) / CW);
            // Clicks below the last row are ignored and change neither the cursor nor the
            // selection.
            if (tr < 0 || tr >= grid.size()) return;
            // Shift-click keeps the existing anchor, or anchors at the current row, and moves the
            // other end to the clicked row; a plain click drops the selection.
            if (e.isShiftDown())
            {
                if (selA < 0) selA = row;
                selB = tr;
            }
            else { selA = selB = -1; }
            row = tr;
            if (tv >= 0 && tv < 3) voice = tv;
            draw();
        });
        canvas.setOnScroll(e ->
        {
            // Each wheel event moves three rows in the direction of deltaY's sign, clamped to [0,
            // max].
            vbar.setValue(Math.max(0, Math.min(vbar.getMax(), vbar.getValue()
                - Math.signum(e.getDeltaY()) * 3)));
        });
        canvas.setOnKeyPressed(this::key);
        canvas.setOnKeyTyped(this::typed);

        HBox center = new HBox(cpane, vbar);
        HBox.setHgrow(cpane, Priority.NEVER);

        // Panneau de controle
        speed.setEditable(true);
        step.setEditable(true);
        rows.setEditable(true);
        for (Spinner<?> s : List.of(speed, step, rows, octaveS, stepS)) s.setPrefWidth(85);

        speed.valueProperty().addListener((o, a, b) -> { if (!updating) { grid.speed = b; changed(false); } });
        step.valueProperty().addListener((o, a, b) -> { if (!updating) { grid.step = b; changed(false); } });
        // When the grid shrinks, the cursor and the selection are clamped into range.
        rows.valueProperty().addListener((o, a, b) ->
        {
            if (updating) return;
            grid.resize(b);
            keepInGrid();
            changed(true);
        });
        // Octave and step are entry settings only, not stored in the grid, so they need no
        // updating guard and no changed().
        octaveS.valueProperty().addListener((o, a, b) -> octave = b);
        stepS.valueProperty().addListener((o, a, b) -> editStep = b);
        chan.setOnAction(e -> { if (!updating) { grid.channel = chan.getValue(); changed(false); } });
        loop.setOnAction(e -> { if (!updating) { grid.loop = loop.isSelected(); changed(false); } });

        volBox.getItems().add("voie");
        for (int v = 15; v >= 0; v--) volBox.getItems().add(Integer.toString(v));
        volBox.setValue("voie");

        // Aide au tempo : noire -> duree d'un pas
        Spinner<Integer> qbpm = new Spinner<>(30, 300, 120);
        qbpm.setEditable(true);
        qbpm.setPrefWidth(85);
        Button setQ = new Button("Fixer");
        setQ.setOnAction(e ->
        {
            grid.setStepSeconds(60.0 / (4 * qbpm.getValue()));
            loadSettings();
            changed(false);
        });

        GridPane panel = new GridPane();
        panel.setHgap(6); panel.setVgap(6);
        // Running row index for the panel; each add uses it and then increments it.
        int r = 0;
        panel.add(new Label("Tempo"), 0, r++, 3, 1);
        panel.addRow(r++, new Label("vitesse"), speed);
        panel.addRow(r++, new Label("durée d'un pas"), step);
        panel.addRow(r++, new Label("noire ="), qbpm, setQ);
        panel.add(bpm, 0, r++, 3, 1);
        panel.addRow(r++, new Label("lignes"), rows);
        panel.addRow(r++, new Label("canal DMA"), chan);
        panel.add(loop, 0, r++, 2, 1);
        panel.add(new Separator(), 0, r++, 3, 1);

        // vi is a per-iteration copy, because the lambdas below need an effectively final index.
        for (int v = 0; v < 3; v++)
        {
            int vi = v;
            used[v] = new CheckBox("Voie " + (char)('A' + v));
            vol[v] = new Spinner<>(0, 15, 12);
            rel[v] = new Spinner<>(0, 15, 8);
            noiseP[v] = new Spinner<>(0, 31, 6);
            noiseC[v] = new CheckBox("bruit");
            for (Spinner<?> s : List.of(vol[v], rel[v], noiseP[v])) s.setPrefWidth(70);

            used[v].setOnAction(e -> { if (!updating) { grid.used[vi] = used[vi].isSelected(); changed(true); } });
            vol[v].valueProperty().addListener((o, a, b) -> { if (!updating) { grid.volume[vi] = b; changed(false); } });
            rel[v].valueProperty().addListener((o, a, b) -> { if (!updating) { grid.release[vi] = b; changed(false); } });
            // grid.noise holds the noise period, or -1 when the voice plays tones; ticking the box
            // stores the spinner's current period.
            noiseC[v].setOnAction(e -> { if (!updating) { grid.noise[vi] = noiseC[vi].isSelected() ? noiseP[vi].getValue() : -1; changed(true); } });
            noiseP[v].valueProperty().addListener((o, a, b) ->
            {
                if (updating) return;
                // While noise is off, period changes stay in the spinner only and are picked up
                // when the box is ticked.
                if (grid.noise[vi] >= 0) { grid.noise[vi] = b; changed(false); }
            });

            panel.add(used[v], 0, r++, 3, 1);
            panel.addRow(r++, new Label("  volume"), vol[v], new Label("relâche"), rel[v]);
            panel.addRow(r++, new Label("  "), noiseC[v], new Label("période"), noiseP[v]);
        }

        panel.add(new Separator(), 0, r++, 3, 1);
        panel.add(new Label("Saisie"), 0, r++, 3, 1);
        panel.addRow(r++, new Label("octave"), octaveS);
        panel.addRow(r++, new Label("avance (lignes)"), stepS);
        panel.addRow(r++, new Label("volume note"), volBox);

        Button t12m = new Button("-12"), t1m = new Button("-1"), t1p = new Button("+1"), t12p = new Button("+12");
        for (Button b : new Button[]{ t12m, t1m, t1p, t12p })
        {
            // Each button gets its own semitone delta, captured by its handler.
            int d = (b == t12m ? -12 : b == t1m ? -1 : b == t1p ? 1 : 12);
            b.setOnAction(e -> transpose(d));
        }
        panel.add(new Label("transposer la sélection"), 0, r++, 3, 1);
        panel.add(new HBox(4, t12m, t1m, t1p, t12p), 0, r++, 3, 1);

        Button ins = new Button("Insérer ligne"), del = new Button("Supprimer ligne");
        // Inserts a blank row at the cursor; delete keeps at least one row and clamps the cursor
        // and the selection to the new last row.
        ins.setOnAction(e -> { grid.rows.add(row, new String[]{ "", "", "" }); changed(true); });
        del.setOnAction(e -> { if (grid.size() > 1) { grid.rows.remove(row); keepInGrid(); changed(true); } });
        panel.add(new HBox(4, ins, del), 0, r++, 3, 1);

        // The key map described here matches KEYMAP below: the lower row gives offsets 0 to 11,
        // the upper row 12 to 23.
        Label help = new Label("""
            Clavier (AZERTY) : W S X D C V G B H N J , = do à si ;
            A É Z " E R ( T - Y È U = octave du dessus.
            Espace : silence   Suppr : vider   Tab / ← → : voie
            Maj + clic ou Maj + ↑↓ : sélection   Ctrl+C / Ctrl+V : copier / coller
            Une case vide prolonge la note précédente.""");
        help.setStyle("-fx-font-size: 11px;");
        panel.add(help, 0, r, 3, 1);
        panel.setPadding(new Insets(8));

        ScrollPane sp = new ScrollPane(panel);
        sp.setFitToWidth(true);
        sp.setPrefWidth(370);

        // Tracker in the center, settings panel on the right, piano at the bottom.
        return new BorderPane(center, null, sp, piano(), null);
    }

    /** Piano d'apercu : 3 octaves a partir de l'octave de saisie. */
    private HBox piano()
    {
        Pane pane = new Pane();
        final int WHITE = 24;
        int x = 0;
        List<Region> blacks = new ArrayList<>();
        // Indexed by semitone s; a '1' marks a black key. Only the first 12 characters are read.
        final String acc = "0101001010100";     // touches noires
        for (int oct = 0; oct < 3; oct++)
        {
            for (int s = 0; s < 12; s++)
            {
                boolean black = acc.charAt(s) == '1';
                // Offset from C of the entry octave; pressing the key sends 12 * (octave + 1) +
                // offset and then gives focus back to the canvas so keyboard entry goes on.
                int midi = oct * 12 + s;
                Region key = new Region();
                if (black)
                {
                    key.setStyle("-fx-background-color: #222; -fx-border-color: #000;");
                    key.setPrefSize(16, 38);
                    key.setLayoutX(x - 8);
                    blacks.add(key);
                }
                else
                {
                    key.setStyle("-fx-background-color: white; -fx-border-color: #555;");
                    key.setPrefSize(WHITE, 62);
                    key.setLayoutX(x);
                    x += WHITE;
                    pane.getChildren().add(key);
                }
                key.setOnMousePressed(e ->
                {
                    enterNote(12 * (octave + 1) + midi);
                    canvas.requestFocus();
                    e.consume();
                });
            }
        }
        // Black keys are added after all the white ones so they are drawn on top.
        pane.getChildren().addAll(blacks);
        pane.setPrefSize(x + 2, 64);

        Label t = new Label("Piano : 3 octaves à partir de l'octave de saisie");
        VBox box = new VBox(2, t, pane);
        HBox h = new HBox(box);
        h.setPadding(new Insets(4, 8, 6, 8));
        return h;
    }

    /**
     * Top visible row, the scrollbar value truncated.
     */
    private int first() { return (int) vbar.getValue(); }
    /**
     * Whole rows that fit in the canvas, at least 1; 400 / 18 gives 22.
     */
    private int visible() { return Math.max(1, (int)(canvas.getHeight() / RH)); }

    /**
     * Repaints the whole canvas on every call, from background and shading up to the cells and
     * column lines.
     */
    private void draw()
    {
        var g = canvas.getGraphicsContext2D();
        double w = canvas.getWidth(), h = canvas.getHeight();
        g.setFill(Color.web("#1e1f29"));
        g.fillRect(0, 0, w, h);
        g.setFont(Font.font("DejaVu Sans Mono", 13));

        int first = first(), vis = visible();
        // Max is size minus visible rows, so the last page stays full: 64 rows with 22 visible
        // gives 42.
        vbar.setMax(Math.max(0, grid.size() - vis));
        vbar.setVisibleAmount(vis);

        int a = Math.min(selA, selB), b = Math.max(selA, selB);

        for (int i = 0; i < vis && first + i < grid.size(); i++)
        {
            int rr = first + i;
            double y = i * RH;
            // Shades every 16th row more strongly than every 4th row.
            if (rr % 16 == 0) { g.setFill(Color.web("#2f3142")); g.fillRect(0, y, w, RH); }
            else if (rr % 4 == 0) { g.setFill(Color.web("#262734")); g.fillRect(0, y, w, RH); }

            // Selection et curseur de lecture
            if (selA >= 0 && rr >= a && rr <= b)
            {
                g.setFill(Color.web("#3d4f7a"));
                g.fillRect(NUMW, y, 3 * CW, RH);
            }
            if (rr == playRow)
            {
                g.setFill(Color.web("#5a3d1a"));
                g.fillRect(0, y, w, RH);
            }
            if (rr == row)
            {
                g.setFill(Color.web("#44475a"));
                g.fillRect(NUMW + voice * CW, y, CW, RH);
            }

            // Numero de ligne
            g.setFill(Color.web("#6c7086"));
            g.fillText(String.format("%3d", rr), 6, y + 14);

            // Cell display: an unused voice shows a dot, an empty cell "···" (it extends the
            // previous note), a code starting with "-" shows "===" (the silence written by Space),
            // any other code shows its note name, or BRUIT for a voice in noise mode.
            for (int v = 0; v < 3; v++)
            {
                String code = grid.rows.get(rr)[v];
                double x = NUMW + v * CW + 8;
                if (!grid.used[v])
                {
                    g.setFill(Color.web("#444"));
                    g.fillText("  ·", x, y + 14);
                    continue;
                }
                if (code.isEmpty())
                {
                    g.setFill(Color.web("#4a4d5e"));
                    g.fillText("···", x, y + 14);
                }
                else if (code.startsWith("-"))
                {
                    g.setFill(Color.web("#ff79c6"));
                    g.fillText("===", x, y + 14);
                }
                else
                {
                    int midi = MusicGrid.midiOf(code);
                    String name = grid.noise[v] >= 0 ? "BRUIT"
                        : midi < 0 ? code : MusicGrid.noteName(midi);
                    g.setFill(Color.web(grid.noise[v] >= 0 ? "#ffb86c" : "#8be9fd"));
                    g.fillText(String.format("%-4s", name), x, y + 14);
                    String vvol = MusicGrid.volOf(code);
                    g.setFill(Color.web("#f1fa8c"));
                    // The cell volume goes in a second column 52 pixels to the right, upper-cased,
                    // or " ." when the note has none.
                    g.fillText(vvol.isEmpty() ? " ." : " " + vvol.toUpperCase(Locale.ROOT), x + 52, y + 14);
                }
            }
        }
        g.setStroke(Color.web("#555"));
        // Four separators at the voice boundaries; the 0.5 offset puts each 1-pixel line on a
        // pixel center.
        for (int v = 0; v <= 3; v++) g.strokeLine(NUMW + v * CW + 0.5, 0, NUMW + v * CW + 0.5, h);
        g.setFill(Color.web("#bbb"));
    }

    /**
     * Scrolls as little as possible to bring the cursor into view: with first=0, 22 visible rows
     * and row 25, the value becomes 4.
     */
    private void ensureVisible()
    {
        int first = first(), vis = visible();
        if (row < first) vbar.setValue(row);
        else if (row >= first + vis) vbar.setValue(row - vis + 1);
    }

    // =================================================================
    //  Clavier
    // =================================================================

    private void key(KeyEvent e)
    {
        // Handles navigation, editing and clipboard keys; notes arrive through typed(), which sees
        // the characters the layout produces.
        KeyCode k = e.getCode();
        boolean shift = e.isShiftDown();

        // Ctrl shortcuts are tested before the switch and return at once; Ctrl+X copies and then
        // blanks the same range.
        if (e.isControlDown() && k == KeyCode.C) { copy(); e.consume(); return; }
        if (e.isControlDown() && k == KeyCode.V) { paste(); e.consume(); return; }
        if (e.isControlDown() && k == KeyCode.X) { copy(); clearSel(); e.consume(); return; }

        // The row before the move becomes the anchor when Shift starts a new selection.
        int old = row;
        switch (k)
        {
            case UP -> row = Math.max(0, row - 1);
            case DOWN -> row = Math.min(grid.size() - 1, row + 1);
            case PAGE_UP -> row = Math.max(0, row - 16);
            case PAGE_DOWN -> row = Math.min(grid.size() - 1, row + 16);
            case HOME -> row = 0;
            case END -> row = grid.size() - 1;
            // Adding 2 modulo 3 steps back one voice with wrap-around: 0 becomes 2.
            case LEFT -> voice = (voice + 2) % 3;
            case RIGHT, TAB -> voice = (voice + 1) % 3;
            case SPACE -> { set("-"); advance(); }
            case DELETE, BACK_SPACE ->
            {
                // Delete clears the whole selection if there is one; otherwise it empties the cell
                // and moves down like an entry.
                if (selA >= 0) clearSel();
                else { set(""); advance(); }
            }
            // Other keys return without consuming, so typed() and other handlers still receive
            // them.
            default -> { return; }
        }
        // Only vertical moves change the selection: with Shift they extend it, without Shift they
        // drop it. Left, right and editing keys keep it.
        if (k == KeyCode.UP || k == KeyCode.DOWN || k == KeyCode.PAGE_UP
            || k == KeyCode.PAGE_DOWN || k == KeyCode.HOME || k == KeyCode.END)
        {
            if (shift)
            {
                if (selA < 0) selA = old;
                selB = row;
            }
            else selA = selB = -1;
        }
        e.consume();
        ensureVisible();
        draw();
    }

    private void typed(KeyEvent e)
    {
        // With Ctrl held no note is entered, so Ctrl+C or Ctrl+V only run the clipboard actions in
        // key().
        if (e.isControlDown()) return;
        // Lower-cased so a shifted letter maps like the plain one, for example 'W' like 'w'.
        String ch = e.getCharacter().toLowerCase(Locale.ROOT);
        Integer s = KEYMAP.get(ch);
        if (s == null) return;
        enterNote(12 * (octave + 1) + s);
        e.consume();
    }

    private static final String KEYS_LOW = "wsxdcvgbhnj,", KEYS_HIGH = "aézertyu";
    /**
     * Maps a typed character to a semitone offset above C of the entry octave: 'w' gives 0 and 'a'
     * gives 12.
     */
    private static final java.util.Map<String, Integer> KEYMAP = new java.util.HashMap<>();
    static
    {
        for (int i = 0; i < KEYS_LOW.length(); i++)
            KEYMAP.put(String.valueOf(KEYS_LOW.charAt(i)), i);
        // Strings rather than chars, keyed the same way as the lower row, because typed() looks up
        // the event's character as a String.
        String[] hi = { "a", "é", "z", "\"", "e", "r", "(", "t", "-", "y", "è", "u" };
        for (int i = 0; i < hi.length; i++) KEYMAP.put(hi[i], 12 + i);
    }

    private void enterNote(int midi)
    {
        // Typing into an unused voice turns it on, and loadSettings ticks its checkbox.
        if (!grid.used[voice])
        {
            grid.used[voice] = true;
            loadSettings();
        }
        String vv = volBox.getValue();
        // A null or "voie" choice gives -1, so the note carries no volume of its own.
        int vol = (vv == null || vv.equals("voie")) ? -1 : Integer.parseInt(vv);
        set(MusicGrid.make(midi, vol));
        previewNote(midi);
        advance();
        ensureVisible();
        draw();
    }

    private void advance()
    {
        // Clamped to the last row, so entries at the end of the grid keep overwriting the last
        // row.
        row = Math.min(grid.size() - 1, row + editStep);
    }

    private void set(String code)
    {
        // Writes the cell under the cursor in place; every single-cell edit goes through here and
        // then refreshes through changed().
        grid.rows.get(row)[voice] = code;
        changed(false);
    }

    private void copy()
    {
        clipboard = new ArrayList<>();
        // Without a selection only the cursor row is copied; rows are cloned so later edits do not
        // change the clipboard.
        int a = selA < 0 ? row : Math.min(selA, selB);
        int b = selA < 0 ? row : Math.max(selA, selB);
        for (int r = a; r <= b; r++) clipboard.add(grid.rows.get(r).clone());
        status.setText(clipboard.size() + " ligne(s) copiée(s)");
    }

    private void paste()
    {
        // Overwrites from the cursor down and never grows the grid: a 10-row clipboard pasted at
        // row 60 of 64 writes only 4 rows.
        for (int k = 0; k < clipboard.size() && row + k < grid.size(); k++)
            grid.rows.set(row + k, clipboard.get(k).clone());
        changed(true);
    }

    /** Cursor and selection clamped into a grid that shrank: row 70 with 64 rows becomes row 63. */
    private void keepInGrid()
    {
        row = Math.min(row, grid.size() - 1);
        selA = Math.min(selA, grid.size() - 1);
        selB = Math.min(selB, grid.size() - 1);
    }

    private void clearSel()
    {
        // Blanks all three voices of each row in the range; without a selection, only the cursor
        // row.
        int a = Math.min(selA, selB), b = Math.max(selA, selB);
        if (selA < 0) a = b = row;
        for (int r = a; r <= b; r++) grid.rows.set(r, new String[]{ "", "", "" });
        changed(true);
    }

    /** Transpose les notes dans la selection (ou tout si pas de selection). */
    private void transpose(int st)
    {
        // Without a selection the whole grid is transposed.
        int a = selA < 0 ? 0 : Math.min(selA, selB);
        int b = selA < 0 ? grid.size() - 1 : Math.max(selA, selB);
        for (int r = a; r <= b; r++)
            for (int v = 0; v < 3; v++)
            {
                // Noise voices are skipped, as are cells with no note (midiOf < 0): empty,
                // silence, or codes it cannot read.
                if (grid.noise[v] >= 0) continue;
                String code = grid.rows.get(r)[v];
                int midi = MusicGrid.midiOf(code);
                if (midi < 0) continue;
                String vvol = MusicGrid.volOf(code);
                // The cell volume is read as hexadecimal ("c" gives 12) and written back with the
                // shifted note through make.
                grid.rows.get(r)[v] = MusicGrid.make(midi + st,
                    vvol.isEmpty() ? -1 : Integer.parseInt(vvol, 16));
            }
        changed(true);
    }

    /**
     * Common refresh after every model edit: marks dirty, resyncs the controls, recounts the size
     * and redraws.
     */
    private void changed(boolean structural)
    {
        dirty.set(true);
        loadSettings();
        updateSize();
        draw();
    }

    private void loadSettings()
    {
        // Guard on: the setValue and setSelected calls below fire listeners, which must not write
        // back into the grid.
        updating = true;
        speed.getValueFactory().setValue(grid.speed);
        step.getValueFactory().setValue(grid.step);
        rows.getValueFactory().setValue(grid.size());
        chan.setValue(grid.channel);
        loop.setSelected(grid.loop);
        for (int v = 0; v < 3; v++)
        {
            if (used[v] == null) continue;
            used[v].setSelected(grid.used[v]);
            vol[v].getValueFactory().setValue(grid.volume[v]);
            rel[v].getValueFactory().setValue(grid.release[v]);
            noiseC[v].setSelected(grid.noise[v] >= 0);
            // The period spinner is only updated when noise is on, so it keeps the last period for
            // when the box is ticked.
            if (grid.noise[v] >= 0) noiseP[v].getValueFactory().setValue(grid.noise[v]);
        }
        // Shows the step length in milliseconds and the grid's bpm figure.
        bpm.setText("un pas = %.0f ms  (noire = %.1f si 4 pas par temps)"
            .formatted(grid.stepSeconds() * 1000, grid.bpm()));
        updating = false;
    }

    private String currentText()
    {
        // The grid is the source only when its tab is shown and the file is not raw; otherwise the
        // text area is.
        return (tabs.getSelectionModel().getSelectedItem() == gridTab && !rawSound)
            ? grid.toText() : text.getText();
    }

    private void updateSize()
    {
        // Two bytes per compiled word: 3200 words give 6400 bytes, shown in red with the RAM
        // warning; compile errors also turn it red.
        SoundCompiler.Result r = SoundCompiler.compile(currentText());
        int bytes = r.words.size() * 2;
        size.setText(bytes + " octets" + (r.errors.isEmpty() ? "" : "  -  erreur : " + String.join(" ; ", r.errors)));
        size.setStyle(bytes <= 6000 && r.errors.isEmpty() ? "" : "-fx-text-fill: #c1121f;");
        if (bytes > 6000) size.setText(size.getText() + "  (gros : vérifier la place en RAM, DMA_RAM)");
    }

    private void switchTab(Tab selected)
    {
        // Entering the text view rewrites the text from the grid, except for a raw sound, whose
        // text stays as it is, or when the view goes back to a text that is not a grid.
        if (selected == textTab && !rawSound && !updating)
        {
            boolean keep = dirty.get();     // afficher le texte ne modifie pas le son
            text.replaceText(grid.toText());
            dirty.set(keep);
            text.setStyleSpans(0, SoundEditor.hl(text.getText()));
        }
        else if (selected == gridTab)
        {
            // Entering the grid view re-parses the text; when it is not a grid, the text tab is
            // selected again, keeping the text, and the current grid stays unchanged.
            MusicGrid g = MusicGrid.parse(text.getText());
            if (g == null)
            {
                status.setText("Le texte n'est pas une grille (durées /n ou instructions directes) : resté en texte.");
                updating = true;    // le texte saisi n'est pas réécrit
                tabs.getSelectionModel().select(textTab);
                updating = false;
                return;
            }
            grid = g;
            keepInGrid();   // grille raccourcie dans le texte
            loadSettings();
            draw();
        }
        updateSize();
    }

    // =================================================================
    //  Lecture : rendu offline puis curseur qui defile a la bonne vitesse
    // =================================================================

    private void play(int fromRow)
    {
        // Stops any running playback first, so only one song and one playhead run at a time.
        stopPlay();
        String source;
        // To start mid-song from the grid, the grid is serialized and parsed again to get a
        // separate copy, then the rows before fromRow are dropped.
        if (fromRow > 0 && !rawSound && tabs.getSelectionModel().getSelectedItem() == gridTab)
        {
            MusicGrid g = MusicGrid.parse(grid.toText());
            g.rows = new ArrayList<>(g.rows.subList(fromRow, g.size()));
            // Les notes en cours au depart reprennent de la cellule precedente
            for (int v = 0; v < 3; v++)
            {
                // An empty first cell would extend a note that is no longer in the copy, so it
                // takes the code of the nearest non-empty cell at or above fromRow in the full
                // grid: start at row 14 with voice A empty back to row 10, and row 0 gets row 10's
                // code.
                if (g.rows.get(0)[v].isEmpty())
                    for (int r = fromRow; r >= 0; r--)
                        if (!grid.rows.get(r)[v].isEmpty())
                        {
                            g.rows.get(0)[v] = grid.rows.get(r)[v];
                            break;
                        }
            }
            source = g.toText();
        }
        else source = currentText();

        SoundCompiler.Result r = SoundCompiler.compile(source);

        double rate = 120.0;
        // The whole source is rendered offline before sound starts; r.speed comes from the
        // compiled result.
        synth.play(AySynth.render(r.words, r.speed, rate));

        // The playhead only runs in the grid view; in text view the sound plays without it.
        if (!rawSound && tabs.getSelectionModel().getSelectedItem() == gridTab)
        {
            playRow = fromRow;
            playhead.getKeyFrames().setAll(new KeyFrame(
                Duration.seconds(grid.stepSeconds()), e ->
                {
                    // Each keyframe, one step long, moves the playhead down one row; past the end
                    // it wraps to 0 when the grid loops, and otherwise stops playback.
                    playRow++;
                    if (playRow >= grid.size())
                    {
                        if (!grid.loop) { stopPlay(); return; }
                        playRow = 0;
                    }
                    int first = first(), vis = visible();
                    if (playRow < first || playRow >= first + vis)
                        vbar.setValue(Math.min(vbar.getMax(), playRow));
                    draw();
                }));
            // Runs until stopPlay; the keyframe itself ends non-looping songs.
            playhead.setCycleCount(Timeline.INDEFINITE);
            playhead.play();
        }
    }

    private void stopPlay()
    {
        // Stops the song audio and the timeline, and clears the playhead highlight with a redraw.
        synth.stop();
        playhead.stop();
        playRow = -1;
        draw();
    }

    /** Ecoute immediate d'une note a la saisie, a volume fixe. */
    private void previewNote(int midi)
    {
        // Voices in noise mode get no preview.
        if (grid.noise[voice] >= 0) return;
        preview.stop();
        // Preview a volume fixe 12, independant du volume de la note
        String src = "vitesse 0\nduree 3000\nvolume A 12\nrelache A 0\nA: "
            + MusicGrid.noteName(Math.max(12, Math.min(107, midi))) + "\n";
        // The note is clamped to 12..107 before naming, so 120 plays as 107; the small source is
        // compiled like a song and rendered at speed 0.
        preview.play(AySynth.render(
            SoundCompiler.compile(src).words, 0, 0.3));
    }

    // =================================================================
    //  Import MIDI / audio
    // =================================================================

    private void importMusic()
    {
        FileChooser fc = new FileChooser();
        fc.setTitle("Musique à importer");
        fc.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("Musiques",
                "*.mid", "*.midi", "*.mp3", "*.wav", "*.ogg", "*.flac", "*.m4a"),
            new FileChooser.ExtensionFilter("Tous", "*.*"));
        // Owned by the canvas's window; returns at once when the chooser is cancelled.
        File file = fc.showOpenDialog(canvas.getScene().getWindow());
        if (file != null) importFile(file);
    }

    /** Options d'import demandées puis conversion du fichier choisi, en tâche de fond. */
    void importFile(File file)
    {

        // MIDI is chosen from the file extension alone; every other file goes through audio
        // decoding.
        boolean midi = file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(mid|midi)$");
        MusicImport.Options opt = new MusicImport.Options();

        Dialog<ButtonType> d = new Dialog<>();
        d.setTitle("Importer " + file.getName());
        // 0, the spinner's start value, leaves the tempo to the file (MIDI) or to detection
        // (audio), as its label says.
        Spinner<Double> sBpm = new Spinner<>(0.0, 300.0, 0.0, 1.0);
        Spinner<Double> sStart = new Spinner<>(0.0, 3600.0, 0.0, 1.0);
        Spinner<Double> sLen = new Spinner<>(5.0, 600.0, 45.0, 5.0);
        Spinner<Double> sSens = new Spinner<>(0.02, 0.6, 0.12, 0.02);
        Spinner<Integer> sStep = new Spinner<>(1, 8, 4);
        Spinner<Integer> sTrans = new Spinner<>(-36, 36, 0);
        CheckBox drums = new CheckBox(midi ? "Batterie (canal 10) sur la voie C en bruit"
            : "Attaques aiguës (batterie) sur la voie C en bruit");
        CheckBox release = new CheckBox("Articulation (volume réduit aux 2/3 de chaque note)");
        CheckBox looping = new CheckBox("Musique en boucle");
        drums.setSelected(true);
        release.setSelected(true);
        looping.setSelected(true);

        for (Spinner<?> s : List.of(sBpm, sStart, sLen, sSens, sStep, sTrans))
        {
            s.setEditable(true);
            s.setPrefWidth(95);
        }

        GridPane p = new GridPane();
        p.setHgap(8); p.setVgap(8);
        p.setPadding(new Insets(12));
        int y = 0;
        p.addRow(y++, new Label("Tempo (noires/min, 0 = " + (midi ? "celui du fichier" : "détection") + ")"), sBpm);
        p.addRow(y++, new Label("Pas par temps (4 = double croche)"), sStep);
        p.addRow(y++, new Label("Début (s)"), sStart);
        p.addRow(y++, new Label("Durée maximale (s)"), sLen);
        p.addRow(y++, new Label("Transposition (demi-tons)"), sTrans);
        // The sensitivity row is shown only for audio, though its value is copied into the options
        // either way.
        if (!midi) p.addRow(y++, new Label("Sensibilité (seuil, plus petit = plus de notes)"), sSens);
        p.add(drums, 0, y++, 2, 1);
        p.add(release, 0, y++, 2, 1);
        p.add(looping, 0, y++, 2, 1);
        p.add(new Label(midi
            ? "MIDI : notes exactes. A = partie la plus aiguë, B = la plus grave, C = les autres (ou la batterie)."
            : "MP3 / WAV : analyse du spectre (somme des harmoniques) pour retrouver mélodie (A), basse (B) et une voix\nintermédiaire (C). Résultat « chiptune » approximatif : idéal pour une mélodie claire. MP3, OGG, FLAC : ffmpeg requis."),
            0, y, 2, 1);
        d.getDialogPane().setContent(p);
        d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        d.initOwner(canvas.getScene().getWindow());
        // Cancel or closing the dialog aborts without changing anything.
        if (d.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        opt.bpm = sBpm.getValue();
        opt.stepsPerBeat = sStep.getValue();
        opt.start = sStart.getValue();
        opt.maxSeconds = sLen.getValue();
        opt.transpose = sTrans.getValue();
        opt.threshold = sSens.getValue();
        opt.drums = drums.isSelected();
        opt.release = release.isSelected();
        opt.loop = looping.isSelected();

        status.setText("Import en cours…");
        // The import runs off the JavaFX thread; progress text is passed back through
        // Platform.runLater because status is a scene control.
        Task<MusicGrid> task = new Task<>()
        {
            @Override protected MusicGrid call() throws Exception
            {
                java.util.function.Consumer<String> prog = s -> Platform.runLater(() -> status.setText(s));
                // Audio files are decoded first, with the same progress callback, and then
                // analysed into a grid.
                return midi ? MusicImport.fromMidi(file, opt, prog)
                    : MusicImport.fromAudio(MusicImport.decode(file, prog), opt, prog);
            }
        };
        task.setOnSucceeded(e ->
        {
            // Runs on the JavaFX thread: the imported grid replaces the model, keeping the chosen
            // DMA channel (0 when none is chosen).
            grid = task.getValue();
            grid.channel = chan.getValue() == null ? 0 : chan.getValue();
            // An import turns a raw sound into a grid file, so the grid tab is enabled again.
            if (rawSound)
            {
                rawSound = false;
                gridTab.setDisable(false);
            }
            // Le texte d'abord : passer sur la grille relit le texte.
            text.replaceText(grid.toText());
            tabs.getSelectionModel().select(gridTab);
            // Cursor and scroll go back to the top of the new grid before the refresh, and the
            // selection is dropped.
            row = 0;
            selA = selB = -1;
            vbar.setValue(0);
            changed(true);
            status.setText("Importé : " + file.getName() + " - " + grid.size()
                + " pas. Écoutez, puis retouchez la grille si besoin.");
        });
        task.setOnFailed(e ->
        {
            status.setText("Échec de l'import");
            // Reports the exception message in a modal alert.
            new Alert(Alert.AlertType.ERROR, "Import impossible : "
                + task.getException().getMessage()).showAndWait();
        });
        Thread t = new Thread(task, "import");
        // Daemon, so an unfinished import does not keep the application alive on exit.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void save() throws Exception
    {
        Files.writeString(file, currentText(), StandardCharsets.UTF_8);
        if (tabs.getSelectionModel().getSelectedItem() == gridTab && !rawSound)
            text.replaceText(grid.toText());     // resynchronisé propre
        dirty.set(false);
    }
}
