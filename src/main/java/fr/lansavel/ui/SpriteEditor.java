/*
 * Edits a pixel sprite on a zoomed canvas, with drawing tools, whole-sprite transforms, width and
 * height spinners, a 16-ink palette bar and a small preview. spr holds the current Sprite, whose
 * cells are ink indexes with 0 drawn as transparent. Every modification first pushes a copy onto a
 * bounded undo stack, then marks the tab dirty and redraws both the canvas and the preview. The
 * project target, read through plus(), decides the cell aspect, the preview pixel width, the
 * maximum width and the hint text. refresh reapplies all of these.
 */
package fr.lansavel.ui;

import fr.lansavel.model.Palette;
import fr.lansavel.model.Project;
import fr.lansavel.model.Sprite;
import fr.lansavel.model.Target;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

public class SpriteEditor extends EditorTab {
    /**
     * Reassigned by resize, shift, import and undo, so a Sprite reference taken earlier may no
     * longer be the one being edited.
     */
    private Sprite spr;
    private final Supplier<Project> project;
    private final Supplier<Palette> palette;
    /**
     * Ink painted by left clicks; the pipette and clicks on the palette bar change it.
     */
    private int pen = 1;
    private final Canvas canvas = new Canvas();
    private final ImageView preview = new ImageView();
    private final HBox palBox = new HBox(2);
    private final ToggleGroup tools = new ToggleGroup();
    /**
     * Most recent snapshot first; pushUndo drops the oldest once there are more than 50.
     */
    private final Deque<Sprite> undo = new ArrayDeque<>();
    /**
     * Width steps by 2 within 2 to 64, height by 1 within 1 to 64; both start at 16 until set from
     * the loaded sprite.
     */
    private final Spinner<Integer> wSpin = new Spinner<>(2, 64, 16, 2);
    private final Spinner<Integer> hSpin = new Spinner<>(1, 64, 16);
    private final Label info = new Label();
    private final CheckBox grid = new CheckBox("Grille");

    public SpriteEditor(Path file, Supplier<Project> project, Supplier<Palette> palette) throws Exception {
        super(file);
        this.project = project;
        this.palette = palette;
        spr = Sprite.load(file);

        ToggleButton pencil = new ToggleButton("Crayon");
        ToggleButton fill = new ToggleButton("Remplir");
        ToggleButton pick = new ToggleButton("Pipette");
        for (var b : List.of(pencil, fill, pick))
            b.setToggleGroup(tools);
        // The user data carries the tool name that mouse reads from the selected toggle; selecting
        // the pencil gives the group a selection from the start.
        pencil.setUserData("pencil");
        fill.setUserData("fill");
        pick.setUserData("pick");
        pencil.setSelected(true);
        // Un outil reste toujours choisi : recliquer l'outil actif ne le désélectionne pas.
        tools.selectedToggleProperty().addListener((o, a, b) -> { if (b == null) a.setSelected(true); });
        Button mirrH = new Button("Miroir ↔");
        Button mirrV = new Button("Miroir ↕");
        Button clear = new Button("Effacer");
        Button left = new Button("←");
        Button right = new Button("→");
        Button up = new Button("↑");
        Button down = new Button("↓");
        Button importPng = new Button("Importer PNG…");
        Button symm = new Button("Symétrie gauche→droite");
        // Swaps each row end for end in place; with an odd width the middle cell stays put.
        mirrH.setOnAction(e -> edit(() -> {
            for (int[] row : spr.px)
                for (int x = 0; x < row.length / 2; x++) {
                    int t = row[x];
                    row[x] = row[row.length - 1 - x];
                    row[row.length - 1 - x] = t;
                }
        }));
        // Arrays.asList is backed by spr.px, so reversing the list reverses the row order of the
        // array itself.
        mirrV.setOnAction(e -> edit(() -> Collections.reverse(Arrays.asList(spr.px))));
        // Copies the left half mirrored onto the right half, overwriting it; in a row of width 4,
        // x=0 goes to 3 and x=1 to 2.
        symm.setOnAction(e -> edit(() -> {
            for (int[] row : spr.px)
                for (int x = 0; x < row.length / 2; x++)
                    row[row.length - 1 - x] = row[x];
        }));
        clear.setOnAction(e -> edit(() -> {
            for (int[] row : spr.px)
                Arrays.fill(row, 0);
        }));
        left.setOnAction(e -> shift(-1, 0));
        right.setOnAction(e -> shift(1, 0));
        up.setOnAction(e -> shift(0, -1));
        down.setOnAction(e -> shift(0, 1));
        importPng.setOnAction(e -> importPng());
        grid.setSelected(true);
        grid.setOnAction(e -> redraw());

        wSpin.getValueFactory().setValue(spr.w);
        hSpin.getValueFactory().setValue(spr.h);
        wSpin.setPrefWidth(70);
        hSpin.setPrefWidth(70);
        // The comparison skips the edit when undo or import sets the spinner to the width already
        // in spr, so those paths push no extra snapshot.
        wSpin.valueProperty().addListener((o, a, b) -> {
            if (b != spr.w)
                edit(() -> spr = spr.resized(b, spr.h));
        });
        hSpin.valueProperty().addListener((o, a, b) -> {
            if (b != spr.h)
                edit(() -> spr = spr.resized(spr.w, b));
        });

        ToolBar tb = new ToolBar(pencil, fill, pick, new Separator(), mirrH, mirrV, symm, left, right, up, down,
                clear, new Separator(), importPng, grid);
        HBox sizes = new HBox(6, new Label("Taille :"), wSpin, new Label("x"), hSpin);
        sizes.setAlignment(Pos.CENTER_LEFT);
        VBox side = new VBox(10, new Label("Aperçu (taille réelle x2)"), preview, sizes, info,
                new Label("Clic gauche : dessiner\nClic droit : transparent\nCtrl+Z : annuler"));
        side.setPadding(new javafx.geometry.Insets(10));

        // Press and drag share one handler; mouse tells them apart by event type.
        canvas.setOnMousePressed(this::mouse);
        canvas.setOnMouseDragged(this::mouse);
        canvas.setOnMouseReleased(e -> {
        });
        ScrollPane sp = new ScrollPane(new StackPane(canvas));
        sp.setFitToWidth(true);
        sp.setFitToHeight(true);
        BorderPane root = new BorderPane(sp, tb, side, palBox, null);
        palBox.setPadding(new javafx.geometry.Insets(6));
        root.setOnKeyPressed(e -> {
            if (e.isControlDown() && e.getCode() == javafx.scene.input.KeyCode.Z)
                undo();
        });
        setContent(root);
        // dirty is cleared after construction so the freshly loaded sprite counts as unmodified.
        refresh();
        dirty.set(false);
    }

    private boolean plus() {
        return project.get().target.plus;
    }

    /**
     * Under the plus target a sprite wider than 16 is narrowed here without an undo snapshot. The
     * palette bar is rebuilt from scratch each time, which is also how a new pen gets its
     * highlighted border.
     */
    @Override
    public void refresh() {
        boolean plus = plus();
        if (plus && spr.w > 16)
            spr = spr.resized(16, spr.h);
        info.setText(plus
                ? "Sprite matériel : 16 pixels de large au plus,\n"
                        + "plus haut que 16 : images 16x16 empilées\n(palette des sprites, 15 couleurs)"
                : "Sprite logiciel mode 0\n(palette de l'écran ; largeur paire)");
        palBox.getChildren().clear();
        Palette p = palette.get();
        for (int i = 0; i < 16; i++) {
            final int idx = i;
            StackPane cell = new StackPane();
            cell.setPrefSize(30, 30);
            // Ink 0 shows a two-tone gradient instead of a colour; other cells show the palette
            // colour as the target displays it.
            cell.setStyle("-fx-background-color: "
                    + (i == 0 ? "linear-gradient(to bottom right, #ccc 50%, #888 50%)"
                            : web(Palette.shown(p.rgb[i], project.get().target)))
                    + "; -fx-border-color: " + (i == pen ? "#ff0" : "#333") + "; -fx-border-width: "
                    + (i == pen ? 3 : 1) + ";");
            cell.getChildren().add(new Label(i == 0 ? "0" : ""));
            cell.setOnMouseClicked(e -> {
                pen = idx;
                refresh();
            });
            Tooltip.install(cell, new Tooltip(i == 0 ? "0 : transparent" : "encre " + i));
            palBox.getChildren().add(cell);
        }
        redraw();
    }

    /**
     * Formats a 12-bit palette value as six hex digits, so 0xF80 gives #FF8800.
     */
    private static String web(int rgb4096) {
        return String.format("#%06X", Palette.toRgb24(rgb4096));
    }

    /**
     * Cells are 22 by 22 canvas pixels for plus, and otherwise 34 wide by 17 high, twice as wide
     * as tall.
     */
    private double cw() {
        return plus() ? 22 : 34;
    }

    private double ch() {
        return plus() ? 22 : 17;
    }

    /**
     * The canvas is resized to the sprite on every call, so a resize or import needs only this
     * redraw.
     */
    private void redraw() {
        double cw = cw(), ch = ch();
        canvas.setWidth(spr.w * cw);
        canvas.setHeight(spr.h * ch);
        GraphicsContext g = canvas.getGraphicsContext2D();
        Palette p = palette.get();
        Target t = project.get().target;
        for (int y = 0; y < spr.h; y++)
            for (int x = 0; x < spr.w; x++) {
                int c = spr.px[y][x];
                // Transparent cells alternate two greys by coordinate parity to form a
                // checkerboard.
                if (c == 0)
                    g.setFill(((x + y) & 1) == 0 ? Color.gray(0.8) : Color.gray(0.65));
                else
                    g.setFill(Color.web(web(Palette.shown(p.rgb[c], t))));
                g.fillRect(x * cw, y * ch, cw, ch);
            }
        if (grid.isSelected()) {
            g.setStroke(Color.gray(0.3, 0.5));
            g.setLineWidth(1);
            // Using <= also draws the closing edges, so a width of 16 needs 17 vertical lines.
            for (int x = 0; x <= spr.w; x++)
                g.strokeLine(x * cw, 0, x * cw, spr.h * ch);
            for (int y = 0; y <= spr.h; y++)
                g.strokeLine(0, y * ch, spr.w * cw, y * ch);
        }
        // Each cell becomes pw by ph preview pixels, 2x2 for plus and 4x2 otherwise, so a 16x16
        // mode 0 sprite gives a 64x32 image.
        int pw = plus() ? 2 : 4, ph = 2;
        WritableImage img = new WritableImage(spr.w * pw, spr.h * ph);
        PixelWriter writer = img.getPixelWriter();
        for (int y = 0; y < spr.h * ph; y++)
            for (int x = 0; x < spr.w * pw; x++) {
                // Integer division maps each image pixel back to its cell.
                int c = spr.px[y / ph][x / pw];
                writer.setArgb(x, y,
                        c == 0 ? 0xFF000010 : 0xFF000000 | Palette.toRgb24(Palette.shown(p.rgb[c], t)));
            }
        preview.setImage(img);
    }

    /**
     * Cells come from dividing pointer coordinates by the cell size, and points outside the
     * sprite, which drags can reach, are ignored. The right button paints ink 0. The pipette only
     * copies a cell's ink into pen, without touching the sprite or the undo stack.
     */
    private void mouse(MouseEvent e) {
        int x = (int) (e.getX() / cw()), y = (int) (e.getY() / ch());
        if (x < 0 || y < 0 || x >= spr.w || y >= spr.h)
            return;
        String tool = (String) tools.getSelectedToggle().getUserData();
        int c = e.getButton() == MouseButton.SECONDARY ? 0 : pen;
        if (tool.equals("pick")) {
            pen = spr.px[y][x];
            refresh();
            return;
        }
        // Only the press pushes a snapshot, so a whole pencil stroke with its drags undoes in one
        // step.
        if (e.getEventType() == MouseEvent.MOUSE_PRESSED)
            pushUndo();
        if (tool.equals("fill")) {
            if (e.getEventType() == MouseEvent.MOUSE_PRESSED)
                flood(x, y, spr.px[y][x], c);
        } else
            spr.px[y][x] = c;
        dirty.set(true);
        redraw();
    }

    /**
     * Breadth-first four-way fill: a queued point is skipped when it lies off the sprite or no
     * longer holds from; otherwise it is recoloured and its four neighbours are queued.
     */
    private void flood(int x, int y, int from, int to) {
        // Needed because with from equal to to, recoloured cells would still match and neighbours
        // would queue each other forever.
        if (from == to)
            return;
        Deque<int[]> q = new ArrayDeque<>();
        q.add(new int[] { x, y });
        while (!q.isEmpty()) {
            int[] p = q.poll();
            if (p[0] < 0 || p[1] < 0 || p[0] >= spr.w || p[1] >= spr.h || spr.px[p[1]][p[0]] != from)
                continue;
            spr.px[p[1]][p[0]] = to;
            q.add(new int[] { p[0] + 1, p[1] });
            q.add(new int[] { p[0] - 1, p[1] });
            q.add(new int[] { p[0], p[1] + 1 });
            q.add(new int[] { p[0], p[1] - 1 });
        }
    }

    /**
     * Moves every cell one step into a fresh sprite with wrap-around; adding the size before the
     * modulo keeps indexes non-negative, so shifting left at x=0 in width 16 gives (0-1+16)%16=15.
     */
    private void shift(int dx, int dy) {
        edit(() -> {
            Sprite s2 = new Sprite(spr.w, spr.h);
            for (int y = 0; y < spr.h; y++)
                for (int x = 0; x < spr.w; x++)
                    s2.px[(y + dy + spr.h) % spr.h][(x + dx + spr.w) % spr.w] = spr.px[y][x];
            spr = s2;
        });
    }

    private void pushUndo() {
        undo.push(spr.copy());
        if (undo.size() > 50)
            undo.removeLast();
    }

    /**
     * Restores the latest snapshot and syncs the spinners, whose listeners then see matching sizes
     * and push nothing. The popped state is discarded, and dirty is set even when the result
     * equals the saved file.
     */
    private void undo() {
        if (undo.isEmpty())
            return;
        spr = undo.pop();
        wSpin.getValueFactory().setValue(spr.w);
        hSpin.getValueFactory().setValue(spr.h);
        dirty.set(true);
        redraw();
    }

    /**
     * The snapshot comes first, so the runnable may mutate spr or replace it; dirty and redraw
     * follow in every case.
     */
    private void edit(Runnable r) {
        pushUndo();
        r.run();
        dirty.set(true);
        redraw();
    }

    private void importPng() {
        FileChooser fc = new FileChooser();
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.png", "*.gif", "*.bmp"));
        File f = fc.showOpenDialog(canvas.getScene().getWindow());
        if (f == null)
            return;
        try {
            BufferedImage img = ImageIO.read(f);
            // Width is rounded up to even, then capped at 16 for plus or 64 otherwise, and height
            // is capped at 64; a 17x70 image becomes 18x64, or 16x64 under plus.
            int w = Math.min(plus() ? 16 : 64, img.getWidth() + (img.getWidth() & 1));
            int h = Math.min(64, img.getHeight());
            Palette p = palette.get();
            Target t = project.get().target;
            edit(() -> {
                spr = new Sprite(w, h);
                // Both bounds are checked because the rounded width can pass the image width by
                // one column, which stays ink 0.
                for (int y = 0; y < h && y < img.getHeight(); y++)
                    for (int x = 0; x < w && x < img.getWidth(); x++) {
                        int argb = img.getRGB(x, y);
                        // Pixels with alpha below 128 stay transparent ink 0.
                        if (argb >>> 24 < 128)
                            continue;
                        // Keeps the top four bits of each 8-bit channel to form a 12-bit value;
                        // RGB 0xFF8040 gives 0xF84.
                        int rgb = (argb >> 20 & 15) << 8 | (argb >> 12 & 15) << 4 | (argb >> 4 & 15);
                        // Only inks 1 to 15 are searched, so opaque pixels never become ink 0;
                        // only a strictly smaller distance replaces best, so ties keep the lower
                        // index.
                        int best = 1, bd = Integer.MAX_VALUE;
                        for (int i = 1; i < 16; i++) {
                            int d = Palette.dist(Palette.shown(p.rgb[i], t), rgb);
                            if (d < bd) {
                                bd = d;
                                best = i;
                            }
                        }
                        spr.px[y][x] = best;
                    }
            });
            // The spinners are set after edit has replaced spr, so their listeners find matching
            // sizes and add no second snapshot.
            wSpin.getValueFactory().setValue(spr.w);
            hSpin.getValueFactory().setValue(spr.h);
        } catch (Exception ex) {
            new Alert(Alert.AlertType.ERROR, "Image illisible : " + ex.getMessage()).showAndWait();
        }
    }

    /**
     * Returns the live sprite, not a copy, so it reflects later edits and may be replaced by them.
     */
    public Sprite sprite() {
        return spr;
    }

    @Override
    public void save() throws Exception {
        // dirty is cleared only when Sprite.save does not throw.
        spr.save(file);
        dirty.set(false);
    }

    /** Image du sprite en taille réelle ; l'encre 0 reste transparente. */
    public static BufferedImage thumbnail(Sprite s, Palette p, Target t) {
        // Ink 0 cells are skipped and keep the new image's zero pixels, which are fully
        // transparent in ARGB.
        BufferedImage im = new BufferedImage(s.w, s.h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < s.h; y++)
            for (int x = 0; x < s.w; x++)
                if (s.px[y][x] != 0)
                    im.setRGB(x, y, 0xFF000000 | Palette.toRgb24(Palette.shown(p.rgb[s.px[y][x]], t)));
        return im;
    }
}
