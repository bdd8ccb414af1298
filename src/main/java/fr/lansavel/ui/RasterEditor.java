/*
 * Edits a table of raster entries, each a screen line, an ink and a 12-bit colour, and previews
 * their effect line by line. Selecting a row loads that entry into the spinners and sliders. Add,
 * delete and the gradient generator all edit table.entries and then call changed(). changed()
 * marks the tab dirty and calls refresh, which sorts the entries, reloads the rows, rebuilds the
 * warnings and repaints the preview from the palette supplied by another editor.
 */
package fr.lansavel.ui;

import fr.lansavel.model.Palette;
import fr.lansavel.model.Project;
import fr.lansavel.model.RasterTable;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/** Editeur des rasters CPC+ : table ligne -> encre -> couleur + apercu. */
public class RasterEditor extends EditorTab {

    private final RasterTable table;
    private final Supplier<Project> project;
    private final Supplier<Palette> palette;

    private final TableView<RasterTable.Entry> view = new TableView<>();
    private final ObservableList<RasterTable.Entry> rows = FXCollections.observableArrayList();
    private final Spinner<Integer> line = new Spinner<>(1, 197, 40);
    private final Spinner<Integer> ink = new Spinner<>(0, 15, 0);
    private final Slider r = slider(), g = slider(), b = slider();
    private final Label swatch = new Label("      ");
    private final Label warn = new Label();
    /**
     * 400 pixels tall, so each of the 200 preview lines gets a 2-pixel band.
     */
    private final Canvas preview = new Canvas(400, 400);
    /**
     * Set while load pushes an entry into the sliders, so the swatch is repainted once afterwards
     * instead of after each channel.
     */
    private boolean updating;

    public RasterEditor(Path file, Supplier<Project> project, Supplier<Palette> palette) throws Exception {
        super(file);
        this.project = project;
        this.palette = palette;
        this.table = RasterTable.load(file);

        // --- table ---
        TableColumn<RasterTable.Entry, Number> cLine = new TableColumn<>("Ligne");
        TableColumn<RasterTable.Entry, Number> cInk = new TableColumn<>("Encre");
        TableColumn<RasterTable.Entry, RasterTable.Entry> cCol = new TableColumn<>("Couleur");
        cLine.setCellValueFactory(c -> new SimpleIntegerProperty(c.getValue().line()));
        cInk.setCellValueFactory(c -> new SimpleIntegerProperty(c.getValue().ink()));
        // The colour column carries the whole entry so its cell can draw both a swatch and the hex
        // value.
        cCol.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        cCol.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(RasterTable.Entry e, boolean empty) {
                super.updateItem(e, empty);
                // The TableView reuses cells, so an empty cell must drop the text and graphic left
                // over from an earlier row.
                if (empty || e == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    Label sw = new Label("    ");
                    sw.setStyle("-fx-background-color: " + Gfx.web(e.rgb()) + "; -fx-border-color: #555;");
                    setGraphic(sw);
                    setText(String.format(" #%03X", e.rgb()));
                }
            }
        });
        cLine.setPrefWidth(70);
        cInk.setPrefWidth(60);
        cCol.setPrefWidth(120);
        view.getColumns().addAll(List.of(cLine, cInk, cCol));
        view.setItems(rows);
        view.getSelectionModel().selectedItemProperty().addListener((o, a, sel) -> {
            if (sel != null) load(sel);
        });

        Button add = new Button("Ajouter / remplacer");
        Button del = new Button("Supprimer");
        // put removes any entry on the same line whatever its ink, so the table keeps at most one
        // change per screen line.
        add.setOnAction(e -> put(new RasterTable.Entry(line.getValue(), ink.getValue(), rgb())));
        del.setOnAction(e -> {
            RasterTable.Entry sel = view.getSelectionModel().getSelectedItem();
            if (sel != null) {
                // Removes the selected entry object itself; nothing happens when no row is
                // selected.
                table.entries.remove(sel);
                changed();
            }
        });

        for (Slider s : List.of(r, g, b))
            s.valueProperty().addListener((o, a, c) -> {
                if (!updating) swatch();
            });
        line.setEditable(true);
        line.setPrefWidth(80);
        ink.setPrefWidth(70);

        GridPane form = new GridPane();
        form.setHgap(6);
        form.setVgap(6);
        form.addRow(0, new Label("Ligne"), line, new Label("Encre"), ink);
        form.addRow(1, new Label("Rouge"), r);
        form.addRow(2, new Label("Vert"), g);
        form.addRow(3, new Label("Bleu"), b, swatch);
        GridPane.setColumnSpan(r, 3);
        GridPane.setColumnSpan(g, 3);

        // --- degrade automatique ---
        Spinner<Integer> fromL = new Spinner<>(1, 197, 40), toL = new Spinner<>(1, 197, 100);
        Spinner<Integer> step = new Spinner<>(2, 50, 4), gInk = new Spinner<>(0, 15, 0);
        TextField c1 = new TextField("#00F"), c2 = new TextField("#0F0");
        for (Spinner<Integer> s : List.of(fromL, toL, step, gInk))
            s.setPrefWidth(75);
        c1.setPrefColumnCount(5);
        c2.setPrefColumnCount(5);
        for (Spinner<Integer> s : List.of(fromL, toL, step, gInk))
            s.setEditable(true);
        Button gen = new Button("Générer le dégradé");
        gen.setOnAction(e -> gradient(fromL.getValue(), toL.getValue(), step.getValue(),
                gInk.getValue(), hex(c1.getText()), hex(c2.getText())));
        GridPane grad = new GridPane();
        grad.setHgap(6);
        grad.setVgap(6);
        grad.addRow(0, new Label("De la ligne"), fromL, new Label("à"), toL);
        grad.addRow(1, new Label("Toutes les"), step, new Label("lignes, encre"), gInk);
        grad.addRow(2, new Label("Couleur début"), c1, new Label("fin"), c2);
        grad.add(gen, 1, 3, 3, 1);
        TitledPane gradPane = new TitledPane("Dégradé (« copper »)", grad);
        gradPane.setCollapsible(false);

        warn.setWrapText(true);
        warn.setStyle("-fx-text-fill: #b5651d;");

        VBox left = new VBox(8, view, new HBox(6, add, del), form, gradPane, warn);
        left.setPadding(new Insets(10));
        left.setPrefWidth(430);
        view.setPrefHeight(210);

        // --- apercu ---
        Label help = new Label("Chaque ligne du tableau change la couleur d'une encre à partir de cette ligne d'écran.\n"
                + "La couleur reste jusqu'au changement suivant, y compris en haut de l'image suivante :\n"
                + "terminez par la couleur d'origine si besoin. Dans le programme :\n"
                + "   ld hl,RASTER_NOM : call raster_start");
        help.setWrapText(true);
        help.setMaxWidth(400);
        VBox right = new VBox(8, new Label("Aperçu : chaque encre, ligne par ligne (0 à 199)"), preview, help);
        right.setPadding(new Insets(10));

        HBox all = new HBox(left, right);
        setContent(new ScrollPane(all));
        refresh();
        swatch();
        dirty.set(false);
    }

    private static Slider slider() {
        Slider s = new Slider(0, 15, 0);
        s.setMajorTickUnit(5);
        s.setMinorTickCount(4);
        s.setSnapToTicks(true);
        s.setShowTickMarks(true);
        s.setShowTickLabels(true);
        s.setPrefWidth(240);
        return s;
    }

    /**
     * Accepts a colour with or without '#'. Six digits keep the high nibble of each byte, so
     * #3366CC becomes 0x36C. Any other length is parsed as hex and cut to 12 bits, so #00F stays
     * 0x00F. Text that fails to parse gives 0.
     */
    private static int hex(String text) {
        try {
            String t = text.replace("#", "").trim();
            if (t.length() == 6) {  // RRGGBB -> 12 bits de l'ASIC
                int rr = Integer.parseInt(t, 16);
                return (rr >> 20 & 0xF) << 8 | (rr >> 12 & 0xF) << 4 | (rr >> 4 & 0xF);
            }
            return Integer.parseInt(t, 16) & 0xFFF;
        } catch (Exception e) {
            return 0;
        }
    }

    private int rgb() {
        return ((int) r.getValue() << 8) | ((int) g.getValue() << 4) | (int) b.getValue();
    }

    private void swatch() {
        swatch.setStyle("-fx-background-color: " + Gfx.web(rgb()) + "; -fx-border-color: #555;");
    }

    private void load(RasterTable.Entry e) {
        updating = true;
        line.getValueFactory().setValue(e.line());
        ink.getValueFactory().setValue(e.ink());
        r.setValue(e.rgb() >> 8 & 0xF);
        g.setValue(e.rgb() >> 4 & 0xF);
        b.setValue(e.rgb() & 0xF);
        updating = false;
        swatch();
    }

    private void put(RasterTable.Entry e) {
        table.entries.removeIf(x -> x.line() == e.line());
        table.entries.add(e);
        changed();
    }

    /**
     * Writes a linear blend from c1 to c2 on every step-th line between from and to, replacing
     * whatever entry each of those lines held, then refreshes once.
     */
    private void gradient(int from, int to, int step, int inkN, int c1, int c2) {
        if (to < from) {
            int t = from;
            from = to;
            to = t;
        }
        int n = Math.max(1, (to - from) / step);
        for (int i = 0; i <= n; i++) {
            int ln = from + i * step;
            if (ln > to)
                break;
            // Each channel is interpolated and rounded separately; halfway from #00F to #0F0,
            // green and blue are both 7.5 and round to 8.
            double k = i / (double) n;
            int rr = (int) Math.round((c1 >> 8 & 0xF) * (1 - k) + (c2 >> 8 & 0xF) * k);
            int gg = (int) Math.round((c1 >> 4 & 0xF) * (1 - k) + (c2 >> 4 & 0xF) * k);
            int bb = (int) Math.round((c1 & 0xF) * (1 - k) + (c2 & 0xF) * k);
            table.entries.removeIf(x -> x.line() == ln);
            table.entries.add(new RasterTable.Entry(ln, inkN, rr << 8 | gg << 4 | bb));
        }
        changed();
    }

    private void changed() {
        dirty.set(true);
        refresh();
    }

    @Override
    public void refresh() {
        // The preview below walks the entries with one running index, so it depends on the order
        // table.sort() leaves them in.
        table.sort();
        rows.setAll(table.entries);
        Project p = project.get();
        List<String> issues = new java.util.ArrayList<>(table.check());
        // The non-plus warning goes first, ahead of whatever table.check() reports.
        if (!p.target.plus)
            issues.add(0, "Les rasters ne sont générés que pour le CPC+ et la GX4000.");
        warn.setText(String.join("\n", issues));
        // Only the inks visible in the project's screen mode get a preview column; with 4 inks
        // each column is 100 pixels wide.
        int inksVisible = Gfx.inks(p.screenMode);
        Palette pal = palette.get();
        // A working copy of the 16 inks, so the preview never modifies pal.rgb. Ink numbers are
        // masked with & 15 below so they always index inside it.
        int[] cur = new int[16];
        for (int i = 0; i < 16; i++)
            cur[i] = pal.rgb[i];
        // les couleurs de la fin de l'image precedente restent en haut de l'image
        for (RasterTable.Entry e : table.entries)
            cur[e.ink() & 15] = e.rgb();
        GraphicsContext gc = preview.getGraphicsContext2D();
        double bw = preview.getWidth() / inksVisible;
        int idx = 0;
        // For each of the 200 lines, first applies the entries that start on that line, then
        // paints one 2-pixel band per visible ink. A colour therefore persists until the next
        // entry for the same ink.
        for (int ln = 0; ln < 200; ln++) {
            while (idx < table.entries.size() && table.entries.get(idx).line() == ln) {
                RasterTable.Entry e = table.entries.get(idx++);
                cur[e.ink() & 15] = e.rgb();
            }
            for (int i = 0; i < inksVisible; i++) {
                // On a plus target the 12-bit value is drawn as stored; otherwise it goes through
                // Palette.shown for that target, as in the palette editor.
                gc.setFill(Color.web(Gfx.web(p.target.plus ? cur[i] : Palette.shown(cur[i], p.target))));
                gc.fillRect(i * bw, ln * 2, bw, 2);
            }
            // sauter les entrees dont la ligne est deja passee (<ln)
            while (idx < table.entries.size() && table.entries.get(idx).line() < ln)
                idx++;
        }
        // Each label is stroked in black then filled in white so it stays readable over both light
        // and dark bands.
        gc.setFill(Color.WHITE);
        gc.setStroke(Color.BLACK);
        for (int i = 0; i < inksVisible; i++) {
            gc.strokeText("encre " + i, i * bw + 4, 14);
            gc.fillText("encre " + i, i * bw + 4, 14);
        }
    }

    @Override
    public void save() throws Exception {
        table.save(file);
        dirty.set(false);
    }
}
