/*
 * Edits one 16-ink palette loaded from a file and saves it back. The swatch grid picks the ink to
 * edit. refresh then rebuilds the chooser: three 0–15 sliders when the target's plus flag is set,
 * or a 27-button firmware grid otherwise. Every edit writes pal.rgb[sel] and goes through
 * changed(), which marks the tab dirty, redraws the swatches and runs onChange. The project is
 * read through the supplier on each redraw, so a target change shows at the next refresh.
 */
package fr.lansavel.ui;

import fr.lansavel.model.Palette;
import fr.lansavel.model.Project;
import fr.lansavel.model.Target;

import java.nio.file.Path;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Editeur d'une palette de 16 encres : nuancier firmware sur CPC,
 * curseurs RGB 12 bits sur CPC+.
 */
public class PaletteEditor extends EditorTab {

    private final Palette pal;
    private final Supplier<Project> project;
    private final Runnable onChange;

    /**
     * Index into pal.rgb of the ink being edited; it starts on ink 1 and only a swatch click
     * changes it.
     */
    private int sel = 1;
    private final GridPane swatches = new GridPane();
    private final VBox chooser = new VBox(8);
    private final Slider r = slider(), g = slider(), b = slider();
    private final Label value = new Label();
    /**
     * Set while refresh pushes the stored colour into the sliders, so their listeners do not write
     * a half-updated colour back.
     */
    private boolean updating;

    public PaletteEditor(Path file, Supplier<Project> project, Runnable onChange) throws Exception {
        super(file);
        this.project = project;
        this.onChange = onChange;
        this.pal = Palette.load(file);

        swatches.setHgap(4);
        swatches.setVgap(4);
        for (Slider s : new Slider[]{r, g, b})
            s.valueProperty().addListener((o, a, c) -> {
                if (updating) return;
                // Packs the three nibbles as 0x0RGB: red 15, green 8, blue 0 gives 0xF80. The
                // whole ink is rewritten from all three sliders on each change.
                pal.rgb[sel] = ((int) r.getValue() << 8) | ((int) g.getValue() << 4)
                        | (int) b.getValue();
                changed();
            });

        boolean sprite = file.getFileName().toString().startsWith("sprites");
        Label legend = new Label(sprite
                ? "Palette des sprites matériels : couleurs 1 à 15 (0 = transparent)."
                : "Palette de l'écran : encres 0 à 15 (mode 1 : encres 0 à 3 ; mode 0 : les 16).\n"
                + "Sur CPC, les sprites logiciels utilisent aussi cette palette.");

        VBox box = new VBox(12, legend, swatches, new Separator(), chooser);
        box.setPadding(new Insets(12));
        setContent(new ScrollPane(box));
        refresh();
        // Neither construction nor the first refresh calls changed(), so the freshly loaded tab
        // starts clean.
        dirty.set(false);
    }

    private static Slider slider() {
        Slider s = new Slider(0, 15, 0);
        s.setMajorTickUnit(5);
        s.setMinorTickCount(4);
        s.setSnapToTicks(true);
        s.setShowTickLabels(true);
        s.setShowTickMarks(true);
        s.setPrefWidth(320);
        return s;
    }

    private void changed() {
        dirty.set(true);
        drawSwatches();
        onChange.run();
    }

    @Override
    public void refresh() {
        drawSwatches();
        chooser.getChildren().clear();
        if (project.get().target.plus) {
            chooser.getChildren().addAll(new Label("Encre " + sel + " :"),
                    row("Rouge", r), row("Vert", g), row("Bleu", b), value);
            // Without this flag, setting r would fire its listener while g and b still hold the
            // previous ink's values, corrupting pal.rgb[sel] and marking the tab dirty.
            updating = true;
            r.setValue(pal.rgb[sel] >> 8 & 0xF);
            g.setValue(pal.rgb[sel] >> 4 & 0xF);
            b.setValue(pal.rgb[sel] & 0xF);
            updating = false;
        } else {
            // CPC : l'encre se choisit dans le nuancier CPC (27 couleurs).
            GridPane grid = new GridPane();
            grid.setHgap(3);
            grid.setVgap(3);
            for (int fw = 0; fw < 27; fw++) {
                final int fw2 = fw;
                Button b2 = new Button(Integer.toString(fw));
                b2.setPrefSize(46, 34);
                int shown = Palette.firmwareToRgb(fw);
                boolean isCurrent = Palette.rgbToFirmware(pal.rgb[sel]) == fw;
                // Rough brightness with green counted twice, range 0 to 60. Above 20 the text is
                // black, so 0x888 (8+16+8=32) gets black text.
                int v = (shown >> 8 & 0xF) + (shown >> 4 & 0xF) * 2 + (shown & 0xF);
                b2.setStyle("-fx-background-color: " + String.format("#%06X", Palette.toRgb24(shown))
                        + "; -fx-text-fill: " + (v > 20 ? "black" : "white") + ";"
                        + (isCurrent ? "-fx-border-color: yellow; -fx-border-width: 3;" : ""));
                // changed() only redraws the swatches, so refresh is also needed to move this
                // grid's yellow border to the new choice.
                b2.setOnAction(e -> {
                    pal.rgb[sel] = Palette.firmwareToRgb(fw2);
                    changed();
                    refresh();
                });
                // Nine buttons per row give three rows for 27 colours; firmware 13 sits in column
                // 4, row 1.
                grid.add(b2, fw % 9, fw / 9);
            }
            chooser.getChildren().addAll(new Label("Encre " + sel
                    + " : couleur du CPC (numéro firmware, comme INK " + sel + ",n en BASIC)"), grid);
        }
    }

    private static HBox row(String name, Slider s) {
        Label l = new Label(name);
        l.setMinWidth(60);
        HBox h = new HBox(8, l, s);
        h.setAlignment(Pos.CENTER_LEFT);
        return h;
    }

    /**
     * Draws 16 buttons in two rows of eight. Each is labelled with its hex value on a plus target
     * or its firmware number otherwise, and clicking one selects it and rebuilds the chooser.
     */
    private void drawSwatches() {
        swatches.getChildren().clear();
        Target t = project.get().target;
        for (int i = 0; i < 16; i++) {
            final int idx = i;
            int shown = Palette.shown(pal.rgb[i], t);
            String label = i + "\n" + (t.plus ? String.format("#%03X", pal.rgb[i])
                    : "fw " + Palette.rgbToFirmware(pal.rgb[i]));
            Button b = new Button(label);
            int lum = (shown >> 8 & 0xF) + (shown >> 4 & 0xF) * 2 + (shown & 0xF);
            b.setPrefSize(64, 52);
            b.setStyle("-fx-background-color: " + String.format("#%06X", Palette.toRgb24(shown))
                    + "; -fx-text-fill: " + (lum > 20 ? "black" : "white") + ";"
                    + " -fx-border-color: " + (i == sel ? "yellow" : "#444") + ";"
                    + " -fx-border-width: " + (i == sel ? 3 : 1) + ";");
            b.setOnAction(e -> {
                sel = idx;
                refresh();
            });
            swatches.add(b, i % 8, i / 8);
        }
        // Set here because slider edits reach only drawSwatches (through changed()), which keeps
        // the text current.
        value.setText(String.format("Valeur ASIC (&0GRB) : &%04X", Palette.asicWord(pal.rgb[sel])));
    }

    public Palette palette() {
        return pal;
    }

    @Override
    public void save() throws Exception {
        pal.save(file);
        dirty.set(false);
    }
}
