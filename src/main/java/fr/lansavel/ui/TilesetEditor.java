/*
 * Edits a tileset loaded from its path: every tile appears as a clickable thumbnail, and the
 * selected tile is drawn as an enlarged pixel grid where pixels, the attribute byte and the tile
 * size can be changed. Each edit first calls pushUndo to snapshot the set, then changes ts, then
 * calls changed(), which marks the tab dirty, rebuilds the whole view through refresh and runs
 * onChange. The index sel is shared state that addresses both ts.tiles and ts.flags, which every
 * add or remove keeps the same length. The updating flag mutes the control listeners while code
 * writes values into them. The static importImage slices an image into tiles and can also fill a
 * TileMap.
 */
package fr.lansavel.ui;

import fr.lansavel.model.Palette;
import fr.lansavel.model.Project;
import fr.lansavel.model.TileMap;
import fr.lansavel.model.Tileset;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

/**
 * Éditeur du jeu de tuiles. Un tileset est une liste de tuiles de même
 * taille ; chaque tuile porte aussi ses attributs (bitfield, bit 0 = solide,
 * testé par map_solid).
 *
 * <p>Outils : dessin pixel dans l'encre choisie (gauche) ou encre 0 (droit),
 * nouvelle/dupliquer/supprimer, miroir H/V, effacer, import PNG (palette la
 * plus proche ; les tuiles identiques sont fusionnées, 256 tuiles au plus).
 */
public class TilesetEditor extends EditorTab {
  /**
   * Tiles and flags are parallel lists: entry i of flags is the attribute byte of tile i.
   */
  public final Tileset ts;
  /**
   * Both suppliers are read again on each use, so a new screen mode or palette takes effect at the
   * next refresh.
   */
  private final Supplier<Project> project;
  private final Supplier<Palette> palette;
  private final Runnable onChange;

  /**
   * Index of the edited tile; after a delete or undo it is clamped to the last valid index.
   */
  private int sel = 0;
  /**
   * Ink written by the left button; refresh clamps it below the mode's ink count.
   */
  private int pen = 1;
  private final FlowPane list = new FlowPane(4, 4);
  private final Canvas canvas = new Canvas();
  private final HBox pens = new HBox();
  private final CheckBox solid = new CheckBox("Solide (bit 0)");
  private final Spinner<Integer> flags = new Spinner<>(0, 255, 0);
  private final Spinner<Integer> wSpin = new Spinner<>(2, 32, 8);
  private final Spinner<Integer> hSpin = new Spinner<>(1, 32, 8);
  private final Label info = new Label();
  /**
   * Snapshots with the newest first, capped at 50 by pushUndo.
   */
  private final Deque<Tileset> undo = new ArrayDeque<>();
  /**
   * While true, the spinner and checkbox listeners return at once, so values set from code create
   * no undo entry and no edit.
   */
  private boolean updating;

  public TilesetEditor(Path path, Supplier<Project> project,
                       Supplier<Palette> palette, Runnable onChange) throws Exception {
    super(path);
    this.project = project;
    this.palette = palette;
    this.onChange = onChange;
    ts = Tileset.load(path);

    Button add = new Button("Nouvelle tuile");
    Button dupl = new Button("Dupliquer");
    Button del = new Button("Supprimer");
    Button mirH = new Button("Miroir ↔");
    Button mirV = new Button("Miroir ↕");
    Button clear = new Button("Effacer");
    Button importPng = new Button("Importer PNG…");
    add.setOnAction(e -> { pushUndo(); sel = ts.addTile(); changed(); });
    dupl.setOnAction(e -> { pushUndo(); sel = ts.duplicate(sel); changed(); });
    // At least one tile is always kept, because cur() and ts.flags.get(sel) need a valid index;
    // after deleting tile 4 of 5, sel becomes min(4, 3) = 3.
    del.setOnAction(e -> { if (ts.tiles.size() <= 1) return; pushUndo();
      ts.tiles.remove(sel); ts.flags.remove(sel); sel = Math.min(sel, ts.tiles.size() - 1); changed(); });
    // Swaps each column in the left half with its mirror; with a width of 7, x runs 0..2 and
    // column 3 stays in place.
    mirH.setOnAction(e -> edit(() -> { for (int[] row : cur())
      for (int x = 0; x < row.length / 2; x++) { int t = row[x]; row[x] = row[row.length - 1 - x]; row[row.length - 1 - x] = t; } }));
    // Arrays.asList is a view over the row array, so reversing it flips the tile's rows in place.
    mirV.setOnAction(e -> edit(() -> Collections.reverse(Arrays.asList(cur()))));
    clear.setOnAction(e -> edit(() -> { for (int[] row : cur()) Arrays.fill(row, 0); }));
    importPng.setOnAction(e -> importPng());
    wSpin.getValueFactory().setValue(ts.w);
    hSpin.getValueFactory().setValue(ts.h);
    wSpin.setPrefWidth(70); hSpin.setPrefWidth(70);
    // Comparing with ts.w, as well as checking updating, keeps refresh's own setValue from pushing
    // an undo entry or resizing.
    wSpin.valueProperty().addListener((o, a, b) -> { if (!updating && b != ts.w) { pushUndo(); ts.resize(b, ts.h); changed(); } });
    hSpin.valueProperty().addListener((o, a, b) -> { if (!updating && b != ts.h) { pushUndo(); ts.resize(ts.w, b); changed(); } });
    solid.setOnAction(e -> { if (updating) return;
      // Only bit 0 changes: flags 6 with the box checked gives (6 & ~1) | 1 = 7.
      ts.flags.set(sel, (ts.flags.get(sel) & ~1) | (solid.isSelected() ? 1 : 0)); flagsChanged(); });
    flags.valueProperty().addListener((o, a, b) -> { if (updating) return;
      // Writes the whole byte; flagsChanged then brings the checkbox back in line with bit 0.
      ts.flags.set(sel, b); flagsChanged(); });
    flags.setPrefWidth(80);

    ToolBar bar = new ToolBar(add, dupl, del, new Separator(), mirH, mirV, clear,
        new Separator(), importPng, new Separator(), new Label("Taille :"), wSpin, new Label("x"), hSpin);
    ScrollPane scroll = new ScrollPane(list);
    scroll.setFitToWidth(true);
    scroll.setPrefWidth(230);
    list.setPadding(new Insets(6));
    VBox side = new VBox(10, info, solid, new HBox(6, new Label("Attributs :"), flags),
        new Label("Bit 0 = solide (testé par map_solid) ;\nles autres bits sont libres\n(échelle, danger, bonus...)."),
        new Separator(), new Label("Clic gauche : encre choisie\nClic droit : encre 0 (fond)\nCtrl+Z : annuler"));
    side.setPadding(new Insets(10));
    canvas.setOnMousePressed(this::mouse);
    canvas.setOnMouseDragged(this::mouse);
    ScrollPane cscroll = new ScrollPane(new StackPane(canvas));
    cscroll.setFitToWidth(true);
    cscroll.setFitToHeight(true);
    pens.setPadding(new Insets(6));
    // BorderPane order is center, top, right, bottom, left: canvas, toolbar, side panel, pen
    // strip, thumbnail list.
    BorderPane root = new BorderPane(cscroll, bar, side, pens, scroll);
    root.setOnKeyPressed(e -> { if (e.isControlDown() && e.getCode() == KeyCode.Z) undo(); });
    setContent(root);
    refresh();
    dirty.set(false);
  }

  /** Tuile sélectionnée (grille d'indices d'encre). */
  private int[][] cur() {
    return ts.tiles.get(sel);
  }

  private int mode() {
    return project.get().screenMode;
  }

  /** Rafraîchissement demandé de l'extérieur. */
  public void externalChange() {
    dirty.set(true);
    refresh();
  }

  private void changed() {
    dirty.set(true);
    refresh();
    onChange.run();
  }

  /**
   * Only the two attribute controls are resynced, not the thumbnails or canvas, and no undo entry
   * is pushed for attribute edits.
   */
  private void flagsChanged() {
    dirty.set(true);
    updating = true;
    solid.setSelected((ts.flags.get(sel) & 1) != 0);
    flags.getValueFactory().setValue(ts.flags.get(sel));
    updating = false;
    onChange.run();
  }

  private void edit(Runnable r) {
    pushUndo();
    r.run();
    changed();
  }

  /**
   * Copies the size, each flag and each tile grid, so in-place pixel writes after the snapshot
   * leave it untouched; beyond 50 entries the oldest is dropped from the tail.
   */
  private void pushUndo() {
    Tileset snap = new Tileset();
    snap.w = ts.w;
    snap.h = ts.h;
    for (int i = 0; i < ts.tiles.size(); i++) {
      snap.tiles.add(ts.tiles.get(i));
      snap.flags.add(ts.flags.get(i));
    }
    // copie profonde des grilles
    snap.tiles.replaceAll(t -> {
      int[][] c = new int[t.length][];
      for (int y = 0; y < t.length; y++) c[y] = t[y].clone();
      return c;
    });
    undo.push(snap);
    if (undo.size() > 50) undo.removeLast();
  }

  /**
   * Restores by refilling ts's own lists rather than replacing ts, which stays the object the
   * editor draws and saves; the popped snapshot's arrays are moved in without copying.
   */
  private void undo() {
    if (undo.isEmpty()) return;
    Tileset s = undo.pop();
    ts.w = s.w;
    ts.h = s.h;
    ts.tiles.clear();
    ts.tiles.addAll(s.tiles);
    ts.flags.clear();
    ts.flags.addAll(s.flags);
    sel = Math.min(sel, ts.tiles.size() - 1);
    changed();
  }

  @Override
  public void refresh() {
    Project p = project.get();
    Palette pal = palette.get();
    // Clamping keeps pen valid after a switch to a mode with fewer inks, e.g. pen 3 becomes 1 when
    // there are 2 inks.
    int inks = Gfx.inks(mode());
    pen = Math.min(pen, inks - 1);
    // pas de la largeur : nombre de pixels par octet selon le mode
    updating = true;
    // Mode 0 gives 2, mode 1 gives 4, any other mode 8; the width spinner then steps by this
    // amount.
    int byteWidth = (mode() == 0) ? 2 : (mode() == 1) ? 4 : 8;
    ((SpinnerValueFactory.IntegerSpinnerValueFactory) wSpin.getValueFactory()).setAmountToStepBy(byteWidth);
    wSpin.getValueFactory().setValue(ts.w);
    hSpin.getValueFactory().setValue(ts.h);
    solid.setSelected((ts.flags.get(sel) & 1) != 0);
    flags.getValueFactory().setValue(ts.flags.get(sel));
    updating = false;
    // The byte count rounds up: width 10 in mode 1 gives (10 + 3) / 4 = 3 bytes per line.
    info.setText("Tuile " + sel + " / " + ts.tiles.size()
        + "\n" + ts.w + " x " + ts.h + " pixels mode " + mode()
        + "\n= " + ((ts.w + byteWidth - 1) / byteWidth) + " octets x " + ts.h + " lignes");
    // Thumbnails are rebuilt at scale 3 on every refresh, in tile order, so child i of list is
    // tile i.
    list.getChildren().clear();
    for (int i = 0; i < ts.tiles.size(); i++) {
      final int idx = i;
      ImageView iv = new ImageView(Gfx.tile(ts.tiles.get(i), pal, p.target, mode(), 3));
      Label item = new Label(Integer.toString(i), iv);
      item.setContentDisplay(ContentDisplay.TOP);
      item.setStyle("-fx-padding: 2; -fx-border-color: "
          + (i == sel ? "#e76f51" : "transparent") + "; -fx-border-width: 2;");
      item.setOnMouseClicked(e -> { sel = idx; refresh(); });
      list.getChildren().add(item);
    }
    pens.getChildren().setAll(Gfx.penStrip(pal, p.target, inks, pen,
        k -> { pen = k; refresh(); }, false));
    redraw();
  }

  /** Largeur écran d'un pixel tuile, selon le rapport d'aspect du mode. */
  private double cw() {
    return 30 * Gfx.aspect(mode());
  }

  private double ch() {
    return 30;
  }

  /**
   * The canvas is sized to the tile, then each cell is filled; the ink index is taken modulo the
   * ink count so every stored value maps to a palette entry, and the w + 1 and h + 1 grid lines
   * are stroked over the fills.
   */
  private void redraw() {
    int[][] t = cur();
    canvas.setWidth(ts.w * cw());
    canvas.setHeight(ts.h * ch());
    GraphicsContext g = canvas.getGraphicsContext2D();
    Palette pal = palette.get();
    int inks = Gfx.inks(mode());
    for (int y = 0; y < ts.h; y++)
      for (int x = 0; x < ts.w; x++) {
        g.setFill(Color.web(Gfx.web(Palette.shown(pal.rgb[t[y][x] % inks], project.get().target))));
        g.fillRect(x * cw(), y * ch(), cw(), ch());
      }
    g.setStroke(Color.gray(0.5, 0.5));
    for (int x = 0; x <= ts.w; x++) g.strokeLine(x * cw(), 0, x * cw(), ts.h * ch());
    for (int y = 0; y <= ts.h; y++) g.strokeLine(0, y * ch(), ts.w * cw(), y * ch());
  }

  /**
   * The cell comes from dividing the pointer position by the cell size, and drags outside the grid
   * are ignored.
   */
  private void mouse(MouseEvent e) {
    int x = (int) (e.getX() / cw());
    int y = (int) (e.getY() / ch());
    if (x < 0 || y < 0 || x >= ts.w || y >= ts.h) return;
    // A snapshot is taken only on press, so a whole dragged stroke is undone in one step.
    if (e.getEventType() == MouseEvent.MOUSE_PRESSED) pushUndo();
    // Writes straight into the live grid, then repaints only the canvas and this tile's thumbnail
    // instead of a full refresh.
    cur()[y][x] = (e.getButton() == MouseButton.SECONDARY) ? 0 : pen;
    dirty.set(true);
    redraw();
    // miniature : repeindre sa vignette sans tout recharger
    if (sel < list.getChildren().size()) {
      ((ImageView) ((Label) list.getChildren().get(sel)).getGraphic())
          .setImage(Gfx.tile(cur(), palette.get(), project.get().target, mode(), 3));
    }
    onChange.run();
  }

  private void importPng() {
    FileChooser fc = new FileChooser();
    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.png", "*.gif", "*.bmp"));
    File f = fc.showOpenDialog(canvas.getScene().getWindow());
    if (f == null) return;
    try {
      BufferedImage img = ImageIO.read(f);
      // The snapshot is taken only after the image has been read, so a read that throws leaves the
      // undo stack unchanged.
      pushUndo();
      int added = importImage(ts, img, palette.get(), project.get(), null);
      changed();
      new Alert(Alert.AlertType.INFORMATION,
          added + " tuile(s) ajoutée(s) (les tuiles identiques ne sont gardées qu'une fois).").showAndWait();
    } catch (Exception ex) {
      new Alert(Alert.AlertType.ERROR, "Image illisible : " + ex.getMessage()).showAndWait();
    }
  }

  /**
   * Découpe une image en tuiles de la taille du tileset, ajoute au set celles
   * qui n'y sont pas encore et, si [map] fourni, remplit la carte.
   * Renvoie le nombre de tuiles ajoutées.
   */
  public static int importImage(Tileset ts, BufferedImage img, Palette pal, Project p, TileMap map) {
    // Partial tiles are dropped by integer division: an image 100 pixels wide with 8-pixel tiles
    // gives 12 columns, and the last 4 pixel columns are ignored.
    int inks = Gfx.inks(p.screenMode);
    int added = 0;
    int cols = img.getWidth() / ts.w;
    int rows = img.getHeight() / ts.h;
    // The map is sized to the grid of tiles, never below 1 x 1.
    if (map != null) map.resize(Math.max(1, cols), Math.max(1, rows));
    for (int cy = 0; cy < rows; cy++)
      for (int cx = 0; cx < cols; cx++) {
        int[][] t = new int[ts.h][ts.w];
        for (int y = 0; y < ts.h; y++)
          for (int x = 0; x < ts.w; x++) {
            int rgb = img.getRGB(cx * ts.w + x, cy * ts.h + y);
            // RGB 24 bits réduit à 12 bits → index d'encre le plus proche (transparent = fond)
            int c12 = ((rgb >> 20 & 15) << 8) | ((rgb >> 12 & 15) << 4) | ((rgb >> 4 & 15));
            // Nearest ink by Palette.dist against the colour as shown; the strict comparison keeps
            // the lower index on a tie.
            int best = 0, bd = Integer.MAX_VALUE;
            for (int i = 0; i < inks; i++) {
              int d = Palette.dist(Palette.shown(pal.rgb[i], p.target), c12);
              if (d < bd) { bd = d; best = i; }
            }
            // Pixels with alpha below 128 become ink 0 whatever their colour.
            t[y][x] = ((rgb >>> 24) < 128) ? 0 : best;
          }
        // A negative result means no identical tile; a new one is added with flags 0 only while
        // the set holds fewer than 256 tiles.
        int found = ts.find(t);
        if (found < 0 && ts.tiles.size() < 256) {
          ts.tiles.add(t);
          ts.flags.add(0);
          found = ts.tiles.size() - 1;
          added++;
        }
        // When the set is full, found stays negative and the cell points to tile 0.
        if (map != null) map.cells[cy][cx] = Math.max(0, found);
      }
    return added;
  }

  @Override
  public void save() throws Exception {
    // Writes to the tab's file, and the tab is marked clean only after the save returns without
    // throwing.
    ts.save(file);
    dirty.set(false);
  }
}
