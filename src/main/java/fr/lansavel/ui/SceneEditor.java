/*
 * Edits one scene file: a toolbar picks the game type, background map, snapping, zoom and
 * overlays, a palette offers a selection tool plus the catalog's object and zone kinds, and the
 * canvas places, moves, resizes and draws entries over the map. Every change first pushes a copy
 * of the scene onto a bounded undo stack, sets dirty, then rebuilds the entry list, the property
 * panel and the canvas. Entries are stored in world units (x in mode-2 pixels, y in lines) and
 * converted to canvas pixels through scaleX and scaleY. The updating flag mutes control listeners
 * while code rewrites their values.
 */
package fr.lansavel.ui;

import fr.lansavel.model.GameScene;
import fr.lansavel.model.Palette;
import fr.lansavel.model.Project;
import fr.lansavel.model.SceneCatalog;
import fr.lansavel.model.Sprite;
import fr.lansavel.model.TileMap;
import fr.lansavel.model.Tileset;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class SceneEditor extends EditorTab {

  /**
   * Replaced as a whole by undo, so every method reads this field rather than keeping its own
   * reference.
   */
  private GameScene scene;
  /**
   * Reloaded by refresh; kind lookups return null for entry types missing from the catalog, and
   * every caller handles that case.
   */
  private SceneCatalog cat;
  /**
   * These suppliers are read on each use, but tiles and sprites are cached, so palette or sprite
   * changes show only after the caches are cleared by refresh or a zoom change.
   */
  private final Supplier<Project> project;
  private final Supplier<Palette> screenPal;
  private final Supplier<Palette> sprPal;
  private final Function<String, Tileset> tilesets;
  private final Supplier<Map<String, Sprite>> sprites;
  private final Runnable run;

  // UI
  private final Canvas canvas = new Canvas(400, 300);
  /**
   * Item 0 is always the SELECT string, followed by the object kinds and then the zone kinds.
   */
  private final ListView<Object> palette = new ListView<>();      // String "Selection" ou Kind
  private final ListView<GameScene.Entry> list = new ListView<>();
  private final VBox props = new VBox(6);
  private final javafx.scene.control.ComboBox<String> typeBox = new javafx.scene.control.ComboBox<>();
  private final javafx.scene.control.ComboBox<String> mapBox = new javafx.scene.control.ComboBox<>();
  private final javafx.scene.control.ComboBox<Integer> zoom =
      new javafx.scene.control.ComboBox<>(FXCollections.observableArrayList(1, 2, 3));
  private final javafx.scene.control.ComboBox<String> snap =
      new javafx.scene.control.ComboBox<>(FXCollections.observableArrayList("libre", "4 pixels", "case de la carte"));
  private final CheckBox grid = new CheckBox("Grille");
  private final CheckBox screens = new CheckBox("Écrans");
  private final Label status = new Label();

  /**
   * Newest snapshot at the head; pushUndo caps it at 60 entries.
   */
  private final Deque<GameScene> undo = new ArrayDeque<>();

  // Carte de fond
  private TileMap map;
  private Tileset ts;
  /**
   * Indexed by tile number; an empty array marks the cache as invalid, and tile() reallocates it
   * whenever its length differs from the tileset size.
   */
  private Image[] tileCache = new Image[0];
  /**
   * Keyed by name, scale and zoom; a null is stored for a missing sprite, so it is not looked up
   * again until the cache is cleared.
   */
  private final Map<String, Image> sprCache = new HashMap<>();

  // Interaction
  private GameScene.Entry sel;
  /**
   * Set while code fills controls or the list, so their handlers neither push undo nor reselect.
   */
  private boolean updating;
  private enum Mode { NONE, MOVE, RESIZE, DRAW }
  private Mode dragMode = Mode.NONE;
  private int pressX, pressY;   // coordonnees monde du clic
  /**
   * origX/origY hold the start position for MOVE and DRAW; origW/origH hold the start size for
   * RESIZE.
   */
  private int origX, origY, origW, origH;

  private static final String SELECT = "Sélection";

  public SceneEditor(Path file, Supplier<Project> project, Supplier<Palette> screenPal,
      Supplier<Palette> sprPal, Function<String, Tileset> tilesets,
      Supplier<Map<String, Sprite>> sprites, Runnable run) throws Exception {
    super(file);
    this.project = project;
    this.screenPal = screenPal;
    this.sprPal = sprPal;
    this.tilesets = tilesets;
    this.sprites = sprites;
    this.run = run;
    // Loaded before the controls are wired, because refresh at the end of the constructor reads
    // it.
    scene = GameScene.load(file);

    // --- Barre ---
    typeBox.getItems().setAll(GameScene.TYPE_LABELS);
    typeBox.setOnAction(e -> {
      if (updating) {
        return;
      }
      pushUndo();
      // A missing selection (index -1) is clamped to the first type; TYPE_LABELS and TYPES are
      // used as parallel lists.
      scene.type = GameScene.TYPES.get(Math.max(0, typeBox.getSelectionModel().getSelectedIndex()));
      dirty.set(true);
    });
    mapBox.setOnAction(e -> {
      if (updating || mapBox.getValue() == null) {
        return;
      }
      pushUndo();
      // The "(aucune)" choice is stored as an empty map name, which loadMap treats as no
      // background.
      scene.map = mapBox.getValue().equals("(aucune)") ? "" : mapBox.getValue();
      dirty.set(true);
      loadMap();
      redraw();
    });
    zoom.setValue(2);
    zoom.setOnAction(e -> {
      // Tiles and sprites are rendered at the zoom size, so both caches must be dropped before
      // redrawing.
      tileCache = new Image[0];
      sprCache.clear();
      redraw();
    });
    snap.setValue("4 pixels");
    grid.setSelected(true);
    screens.setSelected(true);
    grid.setOnAction(e -> redraw());
    screens.setOnAction(e -> redraw());

    Button del = new Button("Supprimer");
    del.setOnAction(e -> deleteSel());
    Button dup = new Button("Dupliquer");
    dup.setOnAction(e -> duplicateSel());
    Button reload = new Button("Recharger le catalogue");
    reload.setTooltip(new Tooltip("Relit assets/scenes/objets.txt (types d'objets et de zones)"));
    reload.setOnAction(e -> refresh());
    Button test = new Button("▶ Tester (F5)");
    test.setOnAction(e -> run.run());

    ToolBar toolBar = new ToolBar(new Label("Jeu :"), typeBox, new Label("Carte :"), mapBox,
        new Separator(), new Label("Aimanter"), snap, new Label("Zoom"), zoom, grid, screens,
        new Separator(), del, dup, reload, new Separator(), test);

    // --- Palette ---
    palette.setPrefWidth(190);
    palette.setCellFactory(lv -> new ListCell<Object>() {
      @Override
      protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          setGraphic(null);
          setTooltip(null);
          return;
        }
        if (item instanceof SceneCatalog.Kind k) {
          setText((k.zone ? "zone " : "") + k.name);
          if (k.zone) {
            Region swatch = new Region();
            swatch.setPrefSize(24, 14);
            swatch.setStyle("-fx-background-color: "
                + color(k).toString().replace("0x", "#") + "; -fx-border-color: #222;");
            setGraphic(swatch);
          } else {
            // A scale of 1.0 gives 2-pixel-wide sprite pixels and a height of k.zoom, a small
            // palette thumbnail.
            Image img = sprImage(k.sprite, 1.0, k.zoom);
            setGraphic(img == null ? null : new javafx.scene.image.ImageView(img));
          }
          setTooltip(k.comment.isEmpty() ? null : new Tooltip(k.comment));
        } else {
          setText(item.toString());
          setGraphic(null);
          setTooltip(new Tooltip("Choisir, déplacer, redimensionner"));
        }
      }
    });

    // --- Liste de la scene ---
    list.setCellFactory(lv -> new ListCell<GameScene.Entry>() {
      @Override
      protected void updateItem(GameScene.Entry e, boolean empty) {
        super.updateItem(e, empty);
        setText(empty || e == null ? null
            : (e.zone ? "zone " : "") + e.kind + "  (" + e.x + ", " + e.y + ")");
      }
    });
    list.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> {
      // The updating check keeps refreshList's own reselection from calling select again.
      if (!updating && n != null) {
        select(n);
      }
    });
    list.setPrefHeight(220);

    // --- Canvas ---
    canvas.setFocusTraversable(true);
    canvas.setOnMousePressed(this::press);
    canvas.setOnMouseDragged(this::drag);
    canvas.setOnMouseReleased(this::release);
    canvas.setOnMouseMoved(e -> {
      int[] w = world(e);
      // The tile column divides by tileScreenW and the row by the tile height; both are shown only
      // when a tileset is loaded.
      status.setText("x " + w[0] + "  y " + w[1]
          + (ts != null ? "   case " + (w[0] / tileScreenW()) + ", " + (w[1] / ts.h) : ""));
    });

    // --- Disposition ---
    VBox left = new VBox(4, new Label("Palette (glisser sur la carte)"), palette);
    VBox.setVgrow(palette, Priority.ALWAYS);
    left.setPadding(new Insets(4));

    ScrollPane propScroll = new ScrollPane(props);
    propScroll.setFitToWidth(true);
    props.setPadding(new Insets(6));
    VBox right = new VBox(4, new Label("Propriétés"), propScroll, new Label("Dans la scène"), list);
    VBox.setVgrow(propScroll, Priority.ALWAYS);
    right.setPadding(new Insets(4));
    right.setPrefWidth(260);

    Label hint = new Label("Palette : un objet → clic sur la carte pour le poser ; une zone → tracer "
        + "le rectangle.  « Sélection » : clic pour choisir, glisser pour déplacer, coin bas-droit "
        + "pour agrandir.  Suppr : effacer  •  Ctrl+D : dupliquer  •  Ctrl+Z : annuler  •  "
        + "Échap : sélection");
    hint.setWrapText(true);
    hint.setPadding(new Insets(2, 8, 2, 8));
    HBox stat = new HBox(status);
    stat.setPadding(new Insets(4, 8, 4, 8));

    BorderPane center = new BorderPane(new ScrollPane(canvas), new VBox(toolBar, hint), right, stat, left);

    center.setOnKeyPressed(e -> {
      if (e.getCode() == KeyCode.DELETE || e.getCode() == KeyCode.BACK_SPACE) {
        // Delete and Backspace inside a property field edit its text instead of removing the
        // selected entry.
        if (!(e.getTarget() instanceof TextInputControl)) {
          deleteSel();
        }
      } else if (e.isControlDown() && e.getCode() == KeyCode.Z) {
        undo();
      } else if (e.isControlDown() && e.getCode() == KeyCode.D) {
        duplicateSel();
      } else if (e.getCode() == KeyCode.ESCAPE) {
        // Index 0 is the selection tool, so Escape drops the current placing tool.
        palette.getSelectionModel().select(0);
      }
    });
    setContent(center);
    refresh();
    // The editor starts clean even though refresh has populated every control.
    dirty.set(false);
  }

  /** Recharge le catalogue, la carte et le rendu (apres modif d'objets.txt). */
  @Override
  public void refresh() {
    // While this is true, setting the type and map combos below triggers no undo push and no dirty
    // flag.
    updating = true;
    cat = SceneCatalog.load(project.get());
    java.util.List<Object> items = new java.util.ArrayList<>();
    items.add(SELECT);
    items.addAll(cat.objects());
    items.addAll(cat.zones());
    Object keep = palette.getSelectionModel().getSelectedItem();
    palette.getItems().setAll(items);
    // The palette tool survives a reload when a kind with the same zone flag and name still
    // exists; otherwise it falls back to the selection tool.
    palette.getSelectionModel().select(keep instanceof SceneCatalog.Kind k ? findKind(k) : SELECT);
    typeBox.getSelectionModel().select(Math.max(0, GameScene.TYPES.indexOf(scene.type)));
    java.util.List<String> maps = new java.util.ArrayList<>(java.util.List.of("(aucune)"));
    try {
      for (Path p : project.get().list("cartes", "map")) {
        maps.add(Project.baseName(p));
      }
    } catch (Exception ignored) {
    }
    mapBox.getItems().setAll(maps);
    mapBox.setValue(scene.map.isEmpty() ? "(aucune)" : scene.map);
    updating = false;
    // Caches are cleared on every refresh because the catalog's sprites or zooms may have changed.
    tileCache = new Image[0];
    sprCache.clear();
    loadMap();
    refreshList();
    showProps();
    redraw();
  }

  /**
   * Returns the instance from the freshly loaded catalog, so the palette can select it among its
   * new items.
   */
  private Object findKind(SceneCatalog.Kind k) {
    SceneCatalog.Kind same = cat.kind(k.zone, k.name);
    return same == null ? SELECT : same;
  }

  private void loadMap() {
    // Cleared first, so a missing file or a load error leaves the editor with no background and
    // world size 640x200; the tiles cached from the previous tileset go with it.
    map = null;
    ts = null;
    tileCache = new Image[0];
    if (scene.map.isEmpty()) {
      return;
    }
    try {
      Path mf = project.get().assets("cartes").resolve(scene.map + ".map");
      if (Files.exists(mf)) {
        map = TileMap.load(mf);
        // A map without a tileset keeps ts null; worldW, worldH and redraw then treat it as having
        // no map.
        ts = map.tileset.isEmpty() ? null : tilesets.apply(map.tileset);
      }
    } catch (Exception ignored) {
    }
  }

  private void refreshList() {
    updating = true;
    // The items are replaced with the live entries list, and the selected entry is re-selected
    // under updating so its listener stays quiet.
    list.getItems().setAll(scene.entries);
    if (sel != null) {
      list.getSelectionModel().select(sel);
    }
    updating = false;
  }

  // ========================= Annuler (jusqu'a 60) =========================

  private void pushUndo() {
    // Snapshots are taken before a change; past 60 the oldest one, at the tail, is dropped.
    undo.push(scene.copy());
    if (undo.size() > 60) {
      undo.removeLast();
    }
  }

  private void undo() {
    if (undo.isEmpty()) {
      return;
    }
    // The popped snapshot becomes the live scene; there is no redo, and sel is cleared so it no
    // longer points into the replaced scene.
    scene = undo.pop();
    sel = null;
    dirty.set(true);
    // refresh rebuilds every control, the map, the list and the canvas from the restored scene.
    refresh();
  }

  // ========================= Geometrie =========================

  private double scaleX() {
    // Zoom 2 maps one world x unit to one canvas pixel; zoom 1 halves it, and zoom 3 gives 1.5.
    return zoom.getValue() / 2.0;  // mode 2 : 1 pixel = 0.5 pixel ecran x
  }

  private double scaleY() {
    return zoom.getValue();        // 1 ligne = 1 pixel ecran y
  }

  private int tileScreenW() {
    // Tile width in world x units, for example 16-pixel tiles give 64 in screen mode 0 and 32
    // otherwise; without a tileset it is 64.
    return ts == null ? 64 : ts.w * (project.get().screenMode == 0 ? 4 : 2);
  }

  private int worldW() {
    // Without a usable map the world is a single 640x200 screen.
    return map != null && ts != null ? map.w * tileScreenW() : 640;
  }

  private int worldH() {
    return map != null && ts != null ? map.h * ts.h : 200;
  }

  private int[] world(MouseEvent e) {
    // Example at zoom 3: scaleX is 1.5 and scaleY is 3, so canvas point (100, 50) becomes world
    // (66, 16).
    return new int[] {(int) Math.floor(e.getX() / scaleX()), (int) Math.floor(e.getY() / scaleY())};
  }

  private int snapX(int v) {
    // "4 pixels" snaps x to multiples of 16 world units, for example 23 becomes 16 and 25 becomes
    // 32 because Math.round(1.5625) is 2; the tile mode snaps to tileScreenW.
    return switch (snap.getValue()) {
      case "4 pixels" -> Math.round(v / 16f) * 16;
      case "case de la carte" -> Math.round(v / (float) tileScreenW()) * tileScreenW();
      default -> v;
    };
  }

  private int snapY(int v) {
    // Without a tileset, the tile mode snaps y to 8 lines.
    int th = ts == null ? 8 : ts.h;
    return switch (snap.getValue()) {
      case "4 pixels" -> Math.round(v / 4f) * 4;
      case "case de la carte" -> Math.round(v / (float) th) * th;
      default -> v;
    };
  }

  private int[] objSize(GameScene.Entry e) {
    // Width is the sprite width times 4 and height is the sprite height times the kind's zoom; for
    // an 8x10 sprite with zoom 2 that is 32x20, and an unknown kind gives 64x32.
    SceneCatalog.Kind k = cat.kind(false, e.kind);
    Sprite sp = k == null ? null : sprites.get().get(k.sprite.toLowerCase(Locale.ROOT));
    int zm = k == null ? 2 : k.zoom;
    return new int[] {(sp == null ? 16 : sp.w) * 4, (sp == null ? 16 : sp.h) * zm};
  }

  /** Rectangle monde : zone = rect, objet = taille du sprite. */
  private Rectangle2D bounds(GameScene.Entry e) {
    if (e.zone) {
      // A zone just created with size 0 still counts as 1x1, so it can be hit.
      return new Rectangle2D(e.x, e.y, Math.max(1, e.w), Math.max(1, e.h));
    }
    int[] s = objSize(e);
    return new Rectangle2D(e.x, e.y, s[0], s[1]);
  }

  private GameScene.Entry hit(int wx, int wy) {
    // Objects are tested before any zone, so an object wins even when a later zone covers it;
    // within each group later entries, drawn on top, win.
    for (int i = scene.entries.size() - 1; i >= 0; i--) {   // derniers au-dessus
      var e = scene.entries.get(i);
      if (!e.zone && bounds(e).contains(wx, wy)) {
        return e;
      }
    }
    for (int i = scene.entries.size() - 1; i >= 0; i--) {
      var e = scene.entries.get(i);
      if (e.zone && bounds(e).contains(wx, wy)) {
        return e;
      }
    }
    return null;
  }

  // ========================= Interaction canvas =========================

  private void press(MouseEvent e) {
    // Focus goes to the canvas so the key shortcuts reach the BorderPane handler.
    canvas.requestFocus();
    int[] w = world(e);
    Object tool = palette.getSelectionModel().getSelectedItem();
    pressX = w[0];
    pressY = w[1];
    dragMode = Mode.NONE;

    // A right click only opens the menu over an entry; dragMode stays NONE, so dragging does
    // nothing.
    if (e.getButton() == MouseButton.SECONDARY) {
      GameScene.Entry hit = hit(w[0], w[1]);
      if (hit != null) {
        select(hit);
        ContextMenu menu = new ContextMenu();
        MenuItem del = new MenuItem("Supprimer");
        del.setOnAction(ev -> deleteSel());
        MenuItem dup = new MenuItem("Dupliquer");
        dup.setOnAction(ev -> duplicateSel());
        menu.getItems().addAll(del, dup);
        menu.show(canvas, e.getScreenX(), e.getScreenY());
      }
      return;
    }
    // Outil objet ou zone : pose immediate puis deplacement (objet) ou trace (zone)
    if (tool instanceof SceneCatalog.Kind k) {
      // One undo snapshot covers both the placement and the drag that follows, since drag never
      // pushes.
      pushUndo();
      var entry = new GameScene.Entry();
      entry.zone = k.zone;
      entry.kind = k.name;
      // New entries start with every catalog parameter set to its default.
      for (var p : k.params) {
        entry.params.put(p.name, p.def);
      }
      // A zone starts at size 0 at the snapped press point; drag then spans it and release may
      // give it a default size.
      if (k.zone) {
        entry.x = snapX(w[0]);
        entry.y = snapY(w[1]);
        entry.w = 0;
        entry.h = 0;
        origX = entry.x;
        origY = entry.y;
        dragMode = Mode.DRAW;
      } else {
        int[] sz = {64, 32};
        var sp = sprites.get().get(k.sprite.toLowerCase(Locale.ROOT));
        if (sp != null) {
          sz = new int[] {sp.w * 4, sp.h * k.zoom};
        }
        // The object is centred on the cursor, for example a 64x32 sprite clicked at (200, 100)
        // gives x = snapX(168) = 176 and y = snapY(84) = 84 in 4-pixel mode.
        entry.x = snapX(w[0] - sz[0] / 2);
        entry.y = snapY(w[1] - sz[1] / 2);
        origX = entry.x;
        origY = entry.y;
        dragMode = Mode.MOVE;
      }
      scene.entries.add(entry);
      sel = entry;
      dirty.set(true);
      refreshList();
      showProps();
      redraw();
      return;
    }
    // Outil selection
    GameScene.Entry hit = hit(w[0], w[1]);
    if (hit != sel) {
      select(hit);
    }
    if (hit == null) {
      return;
    }
    // A snapshot is pushed on every press on an entry, even if the mouse never moves.
    pushUndo();
    Rectangle2D b = bounds(hit);
    // The 6-pixel handle drawn in redraw, converted to world units: at zoom 2 that is 6 x units
    // and 3 lines; only zones have a resize handle.
    double hx = 6 / scaleX();
    double hy = 6 / scaleY();
    if (hit.zone && w[0] > b.getMaxX() - hx && w[1] > b.getMaxY() - hy) {
      dragMode = Mode.RESIZE;
      origW = hit.w;
      origH = hit.h;
    } else {
      dragMode = Mode.MOVE;
      origX = hit.x;
      origY = hit.y;
    }
  }

  private void drag(MouseEvent e) {
    if (sel == null || dragMode == Mode.NONE) {
      return;
    }
    int[] w = world(e);
    // Deltas are measured from the press point and added to the stored origin, so snapping does
    // not build up across drag events.
    int dx = w[0] - pressX;
    int dy = w[1] - pressY;
    switch (dragMode) {
      case MOVE -> {
        sel.x = snapX(origX + dx);
        sel.y = snapY(origY + dy);
      }
      case RESIZE -> {
        sel.w = Math.max(8, snapX(origW + dx));
        // Resizing keeps a zone at least 8 x units wide and 4 lines tall.
        sel.h = Math.max(4, snapY(origH + dy));
      }
      case DRAW -> {
        // Each corner is snapped on its own, for example press x 10 and cursor x 50 give x1 = 16
        // and x2 = 48 in 4-pixel mode, so w = 32; dragging in any direction works.
        int x1 = snapX(Math.min(pressX, w[0]));
        int y1 = snapY(Math.min(pressY, w[1]));
        int x2 = snapX(Math.max(pressX, w[0]));
        int y2 = snapY(Math.max(pressY, w[1]));
        sel.x = x1;
        sel.y = y1;
        sel.w = Math.max(8, x2 - x1);
        sel.h = Math.max(4, y2 - y1);
      }
      default -> {
      }
    }
    dirty.set(true);
    redraw();
  }

  private void release(MouseEvent e) {
    // A zone still under 16x8 at release counts as a click and gets the catalog size; since
    // drawing enforces at least 8x4, short drags fall here too.
    if (dragMode == Mode.DRAW && sel != null && (sel.w < 16 || sel.h < 8)) {
      // Clic sans tracer : taille par defaut du catalogue (64x32 si type inconnu)
      SceneCatalog.Kind k = cat.kind(true, sel.kind);
      sel.w = k == null ? 64 : k.w;
      sel.h = k == null ? 32 : k.h;
    }
    if (dragMode != Mode.NONE) {
      // The list and property fields are rebuilt only when a gesture ends, so their coordinates
      // are stale during the drag.
      refreshList();
      showProps();
      redraw();
    }
    dragMode = Mode.NONE;
  }

  private void select(GameScene.Entry e) {
    // A null entry is accepted and clears the selection.
    sel = e;
    refreshList();
    showProps();
    redraw();
  }

  private void deleteSel() {
    if (sel == null) {
      return;
    }
    pushUndo();
    scene.entries.remove(sel);
    sel = null;
    dirty.set(true);
    refreshList();
    showProps();
    redraw();
  }

  private void duplicateSel() {
    if (sel == null) {
      return;
    }
    pushUndo();
    var d = sel.copy();
    // The copy is offset 64 right and 8 down without snapping, and is appended so it draws above
    // its source.
    d.x += 64;
    d.y += 8;
    scene.entries.add(d);
    sel = d;
    dirty.set(true);
    refreshList();
    showProps();
    redraw();
  }

  // ========================= Panneau de proprietes =========================

  private void showProps() {
    // The whole panel is rebuilt for each selection change, replacing the old fields and their
    // commit listeners.
    props.getChildren().clear();
    if (sel == null) {
      Label hint = new Label("Rien n'est sélectionné.\n\nType de jeu, carte : en haut.\n"
          + "Les types d'objets et de zones (avec leurs propriétés) se décrivent dans"
          + " assets/scenes/objets.txt.");
      hint.setWrapText(true);
      props.getChildren().add(hint);
      return;
    }
    SceneCatalog.Kind k = cat.kind(sel.zone, sel.kind);
    Label head = new Label((sel.zone ? "Zone " : "Objet ") + sel.kind);
    head.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
    props.getChildren().add(head);
    if (k != null && !k.comment.isEmpty()) {
      Label c = new Label(k.comment);
      c.setWrapText(true);
      c.setStyle("-fx-text-fill: #888;");
      props.getChildren().add(c);
    }

    GridPane grid = new GridPane();
    grid.setHgap(6);
    grid.setVgap(4);
    int row = 0;
    // Les champs écrivent dans l'entrée affichée, même validés (perte du focus) après un
    // changement de sélection.
    GameScene.Entry en = sel;
    row = numRow(grid, row, "x (pixels mode 2)", sel.x, v -> en.x = v);
    row = numRow(grid, row, "y (lignes)", sel.y, v -> en.y = v);
    if (sel.zone) {
      // Typed sizes are clamped only to 1, below the 8x4 minimum used when dragging.
      row = numRow(grid, row, "largeur", sel.w, v -> en.w = Math.max(1, v));
      row = numRow(grid, row, "hauteur", sel.h, v -> en.h = Math.max(1, v));
    }
    if (k != null) {
      for (var p : k.params) {
        // A parameter absent from the entry shows its catalog default.
        String current = sel.params.getOrDefault(p.name, p.def);
        Node control;
        if (!p.choices.isEmpty()) {
          javafx.scene.control.ComboBox<String> box = new javafx.scene.control.ComboBox<>(
              FXCollections.observableArrayList(p.choices));
          // A stored value outside the choices displays the first choice but is only written once
          // the user picks one.
          box.setValue(p.choices.contains(current) ? current : p.choices.get(0));
          box.setOnAction(ev -> setParam(en, p.name, box.getValue()));
          control = box;
        } else if (p.sceneRef) {
          javafx.scene.control.ComboBox<String> box = new javafx.scene.control.ComboBox<>();
          box.getItems().add("");
          try {
            for (Path sf : project.get().list("scenes", "scn")) {
              box.getItems().add(Project.baseName(sf));
            }
          } catch (Exception ignored) {
          }
          // Scene references are shown without quotes and written back unquoted; an empty item
          // allows no reference.
          box.setValue(current.replace("\"", ""));
          box.setOnAction(ev -> setParam(en, p.name, box.getValue() == null ? "" : box.getValue()));
          control = box;
        } else {
          // Text parameters are stored in double quotes; on commit inner quotes become
          // apostrophes, so typing Le "roi" stores "Le 'roi'"; other values are trimmed.
          TextField tf = new TextField(p.text ? current.replaceAll("^\"|\"$", "") : current);
          tf.setPrefColumnCount(p.text ? 18 : 6);
          Runnable commit = () -> setParam(en, p.name,
              p.text ? "\"" + tf.getText().replace("\"", "'") + "\"" : tf.getText().trim());
          tf.setOnAction(ev -> commit.run());
          // Commits on Enter and again on focus loss; setParam ignores the second one when the
          // value is unchanged.
          tf.focusedProperty().addListener((o, was, is) -> {
            if (!is) {
              commit.run();
            }
          });
          control = tf;
        }
        grid.add(new Label(p.name), 0, row);
        grid.add(control, 1, row);
        row++;
      }
    }
    props.getChildren().add(grid);
    if (k == null) {
      props.getChildren().add(new Label("Type absent du catalogue (objets.txt) !"));
    }
  }

  private int numRow(GridPane g, int row, String label, int value,
      java.util.function.IntConsumer set) {
    TextField tf = new TextField(Integer.toString(value));
    tf.setPrefColumnCount(6);
    int[] last = {value};   // quitter le champ sans l'avoir changé ne modifie pas la scène
    Runnable commit = () -> {
      try {
        // Text that is not an integer is ignored, leaving the entry unchanged and the bad text in
        // the field.
        int v = Integer.parseInt(tf.getText().trim());
        if (v == last[0]) {
          return;
        }
        last[0] = v;
        pushUndo();
        set.accept(v);
        dirty.set(true);
        refreshList();
        redraw();
      } catch (NumberFormatException ignored) {
      }
    };
    tf.setOnAction(e -> commit.run());
    tf.focusedProperty().addListener((o, was, is) -> {
      if (!is) {
        commit.run();
      }
    });
    g.add(new Label(label), 0, row);
    g.add(tf, 1, row);
    return row + 1;
  }

  private void setParam(GameScene.Entry en, String name, String value) {
    // Compares against the stored value, not the default, so committing an unchanged default still
    // stores it once and pushes one undo step.
    if (Objects.equals(en.params.get(name), value)) {
      return;
    }
    pushUndo();
    en.params.put(name, value);
    dirty.set(true);
  }

  // ========================= Rendu =========================

  private Color color(SceneCatalog.Kind k) {
    try {
      // Accepts the colour with or without '#'; a 3-digit form such as "f80" becomes "ff8800", and
      // a bad or null colour falls back to orange.
      String c = k.color.replace("#", "");
      if (c.length() == 3) {
        c = "" + c.charAt(0) + c.charAt(0) + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2);
      }
      return Color.web("#" + c);
    } catch (Exception ex) {
      return Color.ORANGE;
    }
  }

  /** Image d'un sprite (cache). Cle nom+echelle+zoom. */
  private Image sprImage(String name, double scale, int zm) {
    String key = name + "/" + scale + "/" + zm;
    if (sprCache.containsKey(key)) {
      return sprCache.get(key);
    }
    Sprite sp = sprites.get().get(name.toLowerCase(Locale.ROOT));
    WritableImage img = null;
    if (sp != null) {
      int pw = (int) Math.max(1, Math.round(2 * scale));
      int ph = (int) Math.max(1, Math.round(zm * scale));
      img = new WritableImage(sp.w * pw, sp.h * ph);
      var writer = img.getPixelWriter();
      Palette pal = sprPal.get();
      for (int y = 0; y < sp.h * ph; y++) {
        for (int x = 0; x < sp.w * pw; x++) {
          int c = sp.px[y / ph][x / pw];
          writer.setArgb(x, y, c == 0 ? 0 : Gfx.argb(pal, c, project.get().target));
        }
      }
    }
    sprCache.put(key, img);
    return img;
  }

  private Image tile(int idx) {
    // Cells whose index is past the tileset size return null and are left undrawn.
    if (ts == null || idx >= ts.tiles.size()) {
      return null;
    }
    if (tileCache.length != ts.tiles.size()) {
      tileCache = new Image[ts.tiles.size()];
    }
    if (tileCache[idx] == null) {
      tileCache[idx] = Gfx.tile(ts.tiles.get(idx), screenPal.get(), project.get().target,
          project.get().screenMode, zoom.getValue());
    }
    return tileCache[idx];
  }

  /**
   * The canvas is at least 200x150 and is painted in layers: background, tiles, grid, screen
   * frames, zones, then objects on top.
   */
  private void redraw() {
    double W = worldW() * scaleX();
    double H = worldH() * scaleY();
    canvas.setWidth(Math.max(200, W));
    canvas.setHeight(Math.max(150, H));
    GraphicsContext g = canvas.getGraphicsContext2D();
    g.setFill(Color.gray(0.12));
    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

    if (map != null && ts != null) {
      // One tile's size in canvas pixels, so cell (x, y) is drawn at (x*tw, y*th).
      double tw = tileScreenW() * scaleX();
      double th = ts.h * scaleY();
      for (int y = 0; y < map.h; y++) {
        for (int x = 0; x < map.w; x++) {
          var img = tile(map.cells[y][x]);
          if (img != null) {
            g.drawImage(img, x * tw, y * th);
          }
        }
      }
      if (grid.isSelected()) {
        g.setStroke(Color.gray(1, 0.12));
        g.setLineWidth(1);
        for (int x = 0; x <= map.w; x++) {
          g.strokeLine(x * tw + 0.5, 0, x * tw + 0.5, H);
        }
        for (int y = 0; y <= map.h; y++) {
          g.strokeLine(0, y * th + 0.5, W, y * th + 0.5);
        }
      }
    } else {
      g.setFill(Color.gray(0.5));
      g.fillText("Pas de carte : choisissez-en une en haut (ou dessinez-la dans l'éditeur de cartes).", 10, 20);
    }

    // Quadrillage d'ecrans 640x200
    if (screens.isSelected()) {
      g.setStroke(Color.web("#ffd166", 0.7));
      g.setLineWidth(1.5);
      g.setLineDashes(6, 4);
      // Frames mark each 640x200 screen, inset by 1 pixel, across the whole world.
      for (int sy = 0; sy * 200 < worldH(); sy++) {
        for (int sx = 0; sx * 640 < worldW(); sx++) {
          g.strokeRect(sx * 640 * scaleX() + 1, sy * 200 * scaleY() + 1,
              640 * scaleX() - 2, 200 * scaleY() - 2);
        }
      }
      // Dashes are reset, otherwise the zone and object outlines below would be dashed too.
      g.setLineDashes();
    }

    // Zones d'abord (dessous)
    g.setFont(javafx.scene.text.Font.font(11));
    for (var e : scene.entries) {
      if (!e.zone) {
        continue;
      }
      SceneCatalog.Kind k = cat.kind(true, e.kind);
      Color col = k == null ? Color.RED : color(k);
      double x = e.x * scaleX(), y = e.y * scaleY();
      double w = e.w * scaleX(), h = e.h * scaleY();
      // Zones are filled with 25% of their catalog colour; unknown kinds are drawn in red.
      g.setFill(Color.color(col.getRed(), col.getGreen(), col.getBlue(), 0.25));
      g.fillRect(x, y, w, h);
      g.setStroke(col);
      g.setLineWidth(e == sel ? 3 : 1.5);
      g.strokeRect(x, y, w, h);
      g.setFill(col);
      g.fillText(e.kind + label(e), x + 4, y + 13);
      if (e == sel) {
        // This handle matches the corner area press tests for RESIZE.
        g.fillRect(x + w - 6, y + h - 6, 6, 6);   // poignee
      }
    }
    // Objets ensuite
    for (var e : scene.entries) {
      if (e.zone) {
        continue;
      }
      SceneCatalog.Kind k = cat.kind(false, e.kind);
      // The sprite is rendered at the current zoom and then drawn into the entry's bounds; a
      // missing kind or sprite gives a translucent box instead.
      var img = k == null ? null : sprImage(k.sprite, zoom.getValue(), k.zoom);
      Rectangle2D b = bounds(e);
      double x = e.x * scaleX(), y = e.y * scaleY();
      double w = b.getWidth() * scaleX(), h = b.getHeight() * scaleY();
      if (img != null) {
        g.drawImage(img, x, y, w, h);
      } else {
        g.setFill(Color.web("#e76f51", 0.6));
        g.fillRect(x, y, w, h);
      }
      if (e == sel) {
        g.setStroke(Color.web("#ffd166"));
        g.setLineWidth(2);
        g.strokeRect(x - 1, y - 1, w + 2, h + 2);
      }
      g.setFill(Color.WHITE);
      g.fillText(e.kind + label(e), x, y + h + 11);
    }
  }

  /** Petit libelle : param nom, sinon premier param a choix ou reference de scene renseigne. */
  private String label(GameScene.Entry e) {
    // The "nom" parameter wins; otherwise the first filled-in choice or scene-reference parameter
    // is used, with quotes removed and a leading space added.
    String n = e.params.get("nom");
    if (n != null && !n.isBlank()) {
      return " " + n.replace("\"", "");
    }
    SceneCatalog.Kind k = cat.kind(e.zone, e.kind);
    if (k != null) {
      for (var p : k.params) {
        if (!p.choices.isEmpty() || p.sceneRef) {
          String v = e.params.getOrDefault(p.name, p.def);
          if (!v.isBlank()) {
            return " " + v.replace("\"", "");
          }
        }
      }
    }
    return "";
  }

  @Override
  public void save() throws Exception {
    // Only the scene file is written and dirty cleared; the undo history is kept.
    scene.save(file);
    dirty.set(false);
  }
}
