/*
 * Tile-map editor tab: it loads a TileMap, draws it on a canvas whose cell size comes from the
 * tileset, the screen-mode aspect and the zoom, and lets the user set cells to a brush tile with
 * pencil, rectangle, flood-fill or pick tools. Mouse press, drag and release drive the tools, and
 * every editing press first pushes a full map copy onto a bounded undo stack that Ctrl+Z pops.
 * refresh resynchronises the tileset combo, size spinners and tile palette from the suppliers and
 * clears the image cache, while the updating flag stops those programmatic changes from counting
 * as edits. Importing an image hands the slicing to TilesetEditor.importImage and reports the
 * changed tileset through the callback.
 */
package fr.lansavel.ui;

import fr.lansavel.model.Palette;
import fr.lansavel.model.Project;
import fr.lansavel.model.TileMap;
import fr.lansavel.model.Tileset;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

/**
 * Carte de tuiles : peinture a la souris, outils crayon / rectangle / pot / pipette, grille et cadre
 * ecran, import d'images en tuiles.
 */
public class MapEditor extends EditorTab {

    /**
     * Replaced wholesale by undo(), so the handlers always read this field instead of keeping
     * their own reference.
     */
    private TileMap map;
    /**
     * Resolved in refresh from map.tileset; null when the map names no tileset, in which case
     * cells measure 16 px and draw as red squares.
     */
    private Tileset ts;
    private final Supplier<Project> project;
    private final Supplier<Palette> palette;
    private final Function<String, Tileset> tilesets;
    private final Supplier<List<String>> tilesetNames;
    private final BiConsumer<String, Tileset> onTilesetChanged;
    /**
     * Brush tile index, set by the pick tool and by palette clicks; it is not range-checked, so an
     * index past the tileset paints cells that render red.
     */
    private int cur = 1;                 // tuile brosse courante

    private final Canvas canvas = new Canvas();
    private final FlowPane palBox = new FlowPane(3, 3);
    private final ComboBox<String> tsBox = new ComboBox<>();
    private final Spinner<Integer> wSpin = new Spinner<>(1, 1024, 40);
    private final Spinner<Integer> hSpin = new Spinner<>(1, 1024, 25);
    private final ComboBox<Integer> zoom = new ComboBox<>(FXCollections.observableArrayList(1, 2, 3, 4));
    private final CheckBox grid = new CheckBox("Grille");
    private final CheckBox frame = new CheckBox("Cadre écran");
    private final ToggleGroup tools = new ToggleGroup();
    private final Label status = new Label();

    /**
     * Whole-map snapshots, newest at the head; pushUndo caps the stack at 50 entries.
     */
    private final Deque<TileMap> undo = new ArrayDeque<>();
    /**
     * Scaled tile images indexed by tile number; a zero-length array makes img reallocate it at
     * the tileset's size, which is how refresh and a zoom change invalidate it.
     */
    private Image[] cache = new Image[0];

    /**
     * rx0 = -1 means no rectangle drag is in progress; otherwise (rx0, ry0) is the anchor cell and
     * (rx1, ry1) the current one, in either order.
     */
    private int rx0 = -1, ry0 = -1, rx1, ry1;   // rectangle en cours
    /**
     * True while refresh writes the combo and spinners, so their handlers do not push undo entries
     * or mark the tab dirty for values that came from the map itself.
     */
    private boolean updating;

    public MapEditor(Path mapFile, Supplier<Project> project, Supplier<Palette> palette, Function<String, Tileset> tilesets,
                     Supplier<List<String>> tilesetNames, BiConsumer<String, Tileset> onTilesetChanged)
            throws Exception {
        super(mapFile);
        this.project = project;
        this.palette = palette;
        this.tilesets = tilesets;
        this.tilesetNames = tilesetNames;
        this.onTilesetChanged = onTilesetChanged;
        map = TileMap.load(mapFile);

        ToggleButton bPencil = new ToggleButton("Crayon"), bRect = new ToggleButton("Rectangle"),
                bFill = new ToggleButton("Remplir"), bPick = new ToggleButton("Pipette");
        // tool() reads the user data of the selected toggle, which is why each button carries its
        // tool key string.
        for (ToggleButton b : List.of(bPencil, bRect, bFill, bPick)) b.setToggleGroup(tools);
        bPencil.setUserData("pencil");
        bRect.setUserData("rect");
        bFill.setUserData("fill");
        bPick.setUserData("pick");
        bPencil.setSelected(true);
        // Un outil reste toujours choisi : recliquer l'outil actif ne le désélectionne pas.
        tools.selectedToggleProperty().addListener((o, a, b) -> { if (b == null) a.setSelected(true); });

        tsBox.setOnAction(e -> {
            if (updating || tsBox.getValue() == null) return;
            map.tileset = tsBox.getValue();
            dirty.set(true);
            refresh();
        });
        wSpin.setPrefWidth(80);
        hSpin.setPrefWidth(80);
        wSpin.setEditable(true);
        hSpin.setEditable(true);
        // The undo entry is taken before resize so Ctrl+Z restores the previous size; the v !=
        // map.w test unboxes v and skips events where the size did not change.
        wSpin.valueProperty().addListener((o, a, v) -> {
            if (!updating && v != map.w) {
                pushUndo();
                map.resize(v, map.h);
                dirty.set(true);
                redraw();
            }
        });
        hSpin.valueProperty().addListener((o, a, v) -> {
            if (!updating && v != map.h) {
                pushUndo();
                map.resize(map.w, v);
                dirty.set(true);
                redraw();
            }
        });
        zoom.setValue(2);
        // Cached images were built at the old zoom, so the cache must be emptied before redrawing.
        zoom.setOnAction(e -> {
            cache = new Image[0];
            redraw();
        });
        grid.setSelected(true);
        frame.setSelected(true);
        grid.setOnAction(e -> redraw());
        frame.setOnAction(e -> redraw());

        Button importer = new Button("Importer PNG…");
        importer.setTooltip(new Tooltip("Découpe une image en tuiles (ajoutées au jeu de tuiles) et en fait la carte"));
        importer.setOnAction(e -> importPng());
        ToolBar bar = new ToolBar(new Label("Tuiles :"), tsBox, new Separator(),
                bPencil, bRect, bFill, bPick, new Separator(), new Label("Taille :"), wSpin, new Label("x"), hSpin,
                new Separator(), new Label("Zoom"), zoom, grid, frame, new Separator(), importer);

        canvas.setOnMousePressed(e -> press(e));
        canvas.setOnMouseDragged(e -> drag(e));
        canvas.setOnMouseReleased(e -> release(e));
        // Cells are indexed [row][column], so the status shows x,y but reads cells[y][x].
        canvas.setOnMouseMoved(e -> {
            int[] c = cell(e);
            status.setText(c == null ? "" : "case " + c[0] + "," + c[1] + "  tuile " + map.cells[c[1]][c[0]]);
        });
        ScrollPane sc = new ScrollPane(canvas);
        ScrollPane sp = new ScrollPane(palBox);
        sp.setFitToWidth(true);
        sp.setPrefWidth(200);
        palBox.setPadding(new Insets(6));
        HBox statusBar = new HBox(status);
        statusBar.setPadding(new Insets(4, 8, 4, 8));
        Label astuce = new Label("Clic gauche : peindre avec la tuile choisie (à gauche)  -  clic droit : prendre la tuile  -  Ctrl+Z : annuler");
        // BorderPane order is center, top, right, bottom, left: the map canvas in the middle and
        // the tile palette on the left.
        BorderPane root = new BorderPane(sc, new VBox(bar, astuce), null, statusBar, sp);
        astuce.setPadding(new Insets(2, 8, 2, 8));
        root.setOnKeyPressed(e -> {
            if (e.isControlDown() && e.getCode() == KeyCode.Z) undo();
        });
        setContent(root);
        // refresh can assign a default tileset name to the map; dirty is cleared afterwards so
        // opening the tab does not count as an edit.
        refresh();
        dirty.set(false);
    }

    private int mode() {
        return project.get().screenMode;
    }

    /**
     * Rebuilds every view of the map state; called after undo, brush changes and imports as well
     * as from outside the tab.
     */
    @Override
    public void refresh() {
        updating = true;
        tsBox.setItems(FXCollections.observableArrayList(tilesetNames.get()));
        // A map without a tileset name takes the first available one.
        if (map.tileset.isEmpty() && !tsBox.getItems().isEmpty()) map.tileset = tsBox.getItems().get(0);
        tsBox.setValue(map.tileset);
        wSpin.getValueFactory().setValue(map.w);
        hSpin.getValueFactory().setValue(map.h);
        updating = false;
        ts = map.tileset.isEmpty() ? null : tilesets.apply(map.tileset);
        cache = new Image[0];
        palBox.getChildren().clear();
        if (ts != null) {
            Palette pal = palette.get();
            for (int i = 0; i < ts.tiles.size(); i++) {
                final int ii = i;
                // Palette thumbnails are always rendered at scale 3, independent of the canvas
                // zoom.
                ImageView v = new ImageView(Gfx.tile(ts.tiles.get(i), pal, project.get().target, mode(), 3));
                Label lab = new Label(Integer.toString(i), v);
                lab.setContentDisplay(ContentDisplay.TOP);
                lab.setStyle("-fx-padding: 2; -fx-border-color: " + (i == cur ? "#e76f51" : "transparent")
                        + "; -fx-border-width: 2;");
                // Clicking a thumbnail rebuilds the whole palette through refresh so the highlight
                // border moves to the new brush.
                lab.setOnMouseClicked(e -> {
                    cur = ii;
                    refresh();
                });
                palBox.getChildren().add(lab);
            }
        }
        redraw();
    }

    /**
     * Cell width in pixels is tile width times Gfx.aspect for the screen mode times zoom; for
     * example, an 8-pixel tile with an aspect of 2 at zoom 2 gives 32.
     */
    private double tw() {
        return ts == null ? 16 : ts.w * Gfx.aspect(mode()) * zoom.getValue();
    }

    private double th() {
        return ts == null ? 16 : ts.h * zoom.getValue();
    }

    /**
     * Indices beyond the tileset return null so the caller draws a red placeholder; the cache is
     * reallocated whenever the tile count differs from its length, such as after an import adds
     * tiles.
     */
    private Image img(int idx) {
        if (ts == null || idx >= ts.tiles.size()) return null;
        if (cache.length != ts.tiles.size()) cache = new Image[ts.tiles.size()];
        if (cache[idx] == null)
            cache[idx] = Gfx.tile(ts.tiles.get(idx), palette.get(), project.get().target, mode(), zoom.getValue());
        return cache[idx];
    }

    /**
     * Full repaint: resize the canvas to the map, draw the tiles, then overlay the grid, the
     * screen frames and the rectangle preview in that order so the overlays stay on top.
     */
    private void redraw() {
        canvas.setWidth(map.w * tw());
        canvas.setHeight(map.h * th());
        GraphicsContext g = canvas.getGraphicsContext2D();
        g.setFill(Color.gray(0.15));
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        for (int y = 0; y < map.h; y++)
            for (int x = 0; x < map.w; x++) {
                Image im = img(map.cells[y][x]);
                if (im != null) g.drawImage(im, x * tw(), y * th());
                else {
                    g.setFill(Color.web("#a00"));
                    g.fillRect(x * tw(), y * th(), tw(), th());
                }
            }
        if (grid.isSelected()) {
            g.setStroke(Color.gray(1, 0.18));
            g.setLineWidth(1);
            // The 0.5 offset centres a 1-pixel line on a pixel so JavaFX draws it sharp instead of
            // blurred over two pixels.
            for (int x = 0; x <= map.w; x++) g.strokeLine(x * tw() + .5, 0, x * tw() + .5, map.h * th());
            for (int y = 0; y <= map.h; y++) g.strokeLine(0, y * th() + .5, map.w * tw(), y * th() + .5);
        }
        if (frame.isSelected() && ts != null) {
            // Tiles per screen are the mode's pixel width (160, 320 or 640) and 200 pixel rows
            // divided by the tile size; for example, mode 1 with 8x8 tiles gives 40 x 25, matching
            // the default spinner values.
            int ecx = (mode() == 0 ? 160 : mode() == 1 ? 320 : 640) / ts.w, ecy = 200 / ts.h;
            g.setStroke(Color.web("#ffd166"));
            g.setLineWidth(2);
            // One frame per screen-sized block, inset by 1 pixel so adjacent frames stay
            // distinguishable.
            for (int sy = 0; sy * ecy < map.h; sy++)
                for (int sx = 0; sx * ecx < map.w; sx++)
                    g.strokeRect(sx * ecx * tw() + 1, sy * ecy * th() + 1, ecx * tw() - 2, ecy * th() - 2);
        }
        if (rx0 >= 0) {           // apercu du rectangle en cours
            g.setStroke(Color.web("#e76f51"));
            g.setLineWidth(2);
            // The preview starts at the smaller corner and spans both end cells; for example, rx0
            // = 5 and rx1 = 2 give x = 2 and a width of 4 tiles.
            int x = Math.min(rx0, rx1), y = Math.min(ry0, ry1);
            g.strokeRect(x * tw(), y * th(), (Math.abs(rx1 - rx0) + 1) * tw(), (Math.abs(ry1 - ry0) + 1) * th());
        }
    }

    /**
     * Maps canvas pixels to a cell by truncating division, returning null outside the map so
     * callers can ignore the event.
     */
    private int[] cell(MouseEvent e) {
        int x = (int) (e.getX() / tw()), y = (int) (e.getY() / th());
        return x < 0 || y < 0 || x >= map.w || y >= map.h ? null : new int[]{x, y};
    }

    private String tool() {
        return (String) tools.getSelectedToggle().getUserData();
    }

    private void press(MouseEvent e) {
        int[] c = cell(e);
        if (c == null) return;
        // The right button always picks regardless of tool, and picking pushes no undo entry since
        // the map is unchanged.
        if (e.getButton() == MouseButton.SECONDARY || tool().equals("pick")) {
            cur = map.cells[c[1]][c[0]];
            refresh();
            return;
        }
        // One snapshot per press, so a whole pencil stroke or rectangle drag undoes in one step;
        // for rect it is taken here even though the cells change only on release.
        pushUndo();
        switch (tool()) {
            case "rect" -> {
                rx0 = rx1 = c[0];
                ry0 = ry1 = c[1];
                redraw();
            }
            case "fill" -> {
                flood(c[0], c[1], map.cells[c[1]][c[0]], cur);
                dirty.set(true);
                redraw();
            }
            default -> paint(c);
        }
    }

    private void drag(MouseEvent e) {
        int[] c = cell(e);
        // Drags only extend a rectangle started by a press or continue pencil strokes; fill and
        // pick ignore them.
        if (c == null || e.getButton() == MouseButton.SECONDARY) return;
        if (tool().equals("rect") && rx0 >= 0) {
            rx1 = c[0];
            ry1 = c[1];
            redraw();
        } else if (tool().equals("pencil")) paint(c);
    }

    /**
     * Commits the inclusive rectangle between anchor and current cell with the brush, then clears
     * rx0 to end the preview.
     */
    private void release(MouseEvent e) {
        if (tool().equals("rect") && rx0 >= 0) {
            for (int y = Math.min(ry0, ry1); y <= Math.max(ry0, ry1); y++)
                for (int x = Math.min(rx0, rx1); x <= Math.max(rx0, rx1); x++) map.cells[y][x] = cur;
            rx0 = -1;
            dirty.set(true);
            redraw();
        }
    }

    private void paint(int[] c) {
        // Skipping unchanged cells avoids redrawing while the pointer moves within one cell.
        if (map.cells[c[1]][c[0]] == cur) return;
        map.cells[c[1]][c[0]] = cur;
        dirty.set(true);
        // mise a jour rapide : redessine juste la case modifiee si possible
        GraphicsContext g = canvas.getGraphicsContext2D();
        // Only the touched cell is redrawn; if the brush has no image the canvas keeps its old
        // picture until the next full redraw.
        Image im = img(cur);
        if (im != null) g.drawImage(im, c[0] * tw(), c[1] * th());
    }

    /**
     * Four-neighbour fill using an explicit queue instead of recursion, so large regions cannot
     * overflow the stack; neighbours are queued unchecked and discarded when polled if out of
     * bounds or no longer equal to from.
     */
    private void flood(int sx, int sy, int from, int to) {
        // Without this guard, cells already set to to would still match from and be queued again
        // forever.
        if (from == to) return;
        Deque<int[]> st = new ArrayDeque<>();
        st.add(new int[]{sx, sy});
        while (!st.isEmpty()) {
            int[] p = st.poll();
            if (p[0] < 0 || p[1] < 0 || p[0] >= map.w || p[1] >= map.h || map.cells[p[1]][p[0]] != from) continue;
            map.cells[p[1]][p[0]] = to;
            st.add(new int[]{p[0] + 1, p[1]});
            st.add(new int[]{p[0] - 1, p[1]});
            st.add(new int[]{p[0], p[1] + 1});
            st.add(new int[]{p[0], p[1] - 1});
        }
    }

    private void pushUndo() {
        undo.push(map.copy());
        // push adds at the head, so removeLast drops the oldest snapshot once more than 50 are
        // held.
        if (undo.size() > 50) undo.removeLast();
    }

    /**
     * Restoring swaps in the snapshot, and refresh then resets spinners and combo under updating,
     * so the restore itself pushes no new undo entry.
     */
    private void undo() {
        if (undo.isEmpty()) return;
        map = undo.pop();
        dirty.set(true);
        refresh();
    }

    /**
     * The tileset must be resolved first because the import adds tiles to it; the map size
     * reported afterwards is read after importImage has run.
     */
    private void importPng() {
        if (ts == null) {
            new Alert(Alert.AlertType.WARNING, "Choisissez d'abord un jeu de tuiles.").showAndWait();
            return;
        }
        FileChooser fc = new FileChooser();
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.png", "*.gif", "*.bmp"));
        File f = fc.showOpenDialog(canvas.getScene().getWindow());
        if (f == null) return;
        try {
            pushUndo();
            int added = TilesetEditor.importImage(ts, ImageIO.read(f), palette.get(), project.get(), map);
            // The map's undo snapshot was taken before the call, but the tileset is shared through
            // this callback rather than kept in the snapshot.
            onTilesetChanged.accept(map.tileset, ts);  // les tuiles importees vont dans le jeu de tuiles
            dirty.set(true);
            refresh();
            new Alert(Alert.AlertType.INFORMATION, "Carte de " + map.w + " x " + map.h + " cases ; "
                    + added + " tuile(s) ajoutée(s) au jeu « " + map.tileset + " ».").showAndWait();
        } catch (Exception ex) {
            // Any failure, including a file ImageIO cannot read, is shown as an error dialog
            // instead of propagating.
            new Alert(Alert.AlertType.ERROR, "Import impossible : " + ex.getMessage()).showAndWait();
        }
    }

    @Override
    public void save() throws Exception {
        map.save(file);
        dirty.set(false);
    }
}
