/*
 * Edits an Animation loaded from the tab's file: an ordered list of sprite names, a delay counted
 * in 1/50 s steps, and a play mode index. Every edit goes through changed(), which marks the tab
 * dirty and calls refresh(). refresh re-reads the sprite map into cache, rebuilds both lists and
 * restarts the preview timeline from frame 0. tick() draws the current frame and advances idx
 * according to the mode, and SpriteCell draws thumbnails from the same cache.
 */
package fr.lansavel.ui;

import fr.lansavel.model.Animation;
import fr.lansavel.model.Palette;
import fr.lansavel.model.Project;
import fr.lansavel.model.Sprite;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Supplier;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/** Éditeur d'animations de sprites : compose la liste d'images (dans l'ordre) et un délai (en
 *  images de 1/50 s). L'aperçu joue à la vitesse réelle. */
public class AnimEditor extends EditorTab {

    /**
     * Mutated in place by the controls and written back only by save().
     */
    private final Animation anim;
    /**
     * The suppliers are read again on every refresh and tick, so target, palette and sprite
     * changes appear without reopening the tab.
     */
    private final Supplier<Project> project;
    private final Supplier<Palette> palette;
    private final Supplier<Map<String, Sprite>> sprites;

    private final ListView<String> available = new ListView<>();
    private final ListView<String> seq = new ListView<>();
    /**
     * Allowed range is 1..255; the initial 6 is replaced by the loaded anim.delay in the
     * constructor.
     */
    private final Spinner<Integer> delay = new Spinner<>(1, 255, 6);
    /**
     * The item order defines anim.mode. Index 0 loops, 1 plays once and holds the last frame, and
     * any other value ping-pongs, which tick() relies on.
     */
    private final ComboBox<String> mode = new ComboBox<>(FXCollections.observableArrayList(
            "boucle", "une fois", "aller-retour"));
    private final ImageView preview = new ImageView();
    private final Label step = new Label();
    private final Timeline timeline = new Timeline();
    /**
     * Index of the frame the next tick shows; dir is only used in ping-pong mode and is always +1
     * or -1.
     */
    private int idx = 0;
    private int dir = 1;
    /**
     * Snapshot of the sprite map taken by refresh(); until then it is empty and cells show "?".
     */
    private Map<String, Sprite> cache = Map.of();

    public AnimEditor(Path file, Supplier<Project> project, Supplier<Palette> palette,
                      Supplier<Map<String, Sprite>> sprites) throws Exception {
        super(file);
        this.project = project;
        this.palette = palette;
        this.sprites = sprites;
        this.anim = Animation.load(file);

        available.setCellFactory(lv -> new SpriteCell());
        seq.setCellFactory(lv -> new SpriteCell());

        Button add = new Button("Ajouter \u2192");
        Button up = new Button("Monter");
        Button down = new Button("Descendre");
        Button rm = new Button("Retirer");
        add.setOnAction(e -> addSel());
        available.setOnMouseClicked(e -> { if (e.getClickCount() == 2) addSel(); });
        up.setOnAction(e -> move(-1));
        down.setOnAction(e -> move(1));
        rm.setOnAction(e -> {
            int i = seq.getSelectionModel().getSelectedIndex();
            if (i >= 0) { anim.frames.remove(i); changed(); }
        });

        // Values are pushed into the controls before their listeners are attached, so loading does
        // not call changed().
        delay.getValueFactory().setValue(anim.delay);
        delay.valueProperty().addListener((o, a, b) -> { anim.delay = b; changed(); });
        mode.getSelectionModel().select(anim.mode);
        mode.setOnAction(e -> { anim.mode = mode.getSelectionModel().getSelectedIndex(); changed(); });
        delay.setPrefWidth(80);

        VBox availCol = new VBox(6, new Label("Sprites du projet"), available, add);
        VBox seqCol = new VBox(6, new Label("Images de l'animation (dans l'ordre)"), seq,
                new HBox(6, up, down, rm));
        VBox ctrlCol = new VBox(10,
                new Label("Délai : images (1/50 s) par étape"), delay,
                new Label("Mode"), mode,
                new Separator(),
                new Label("Aperçu (vitesse réelle)"), preview, step,
                new Label("Dans le programme :\n  ld ix,mon_etat (5 octets)\n  ld hl,ANIM_NOM\n  call anim_start\n"
                        + "puis à chaque image :\n  call anim_step  ; A = image\n  (A -> B de spr_set ou D de sw_set)"));
        // Pads all three columns alike.
        for (VBox v : List.of(availCol, seqCol, ctrlCol)) v.setPadding(new Insets(10));
        VBox.setVgrow(available, Priority.ALWAYS);
        VBox.setVgrow(seq, Priority.ALWAYS);

        HBox root = new HBox(availCol, seqCol, ctrlCol);
        HBox.setHgrow(seqCol, Priority.ALWAYS);
        setContent(root);

        timeline.setCycleCount(Timeline.INDEFINITE);
        // Without this the indefinite timeline would keep ticking after the tab is closed.
        setOnClosed(e -> timeline.stop());
        refresh();
        // Leaves a freshly opened tab without the "* " title marker.
        dirty.set(false);
    }

    /**
     * Appends without checking, so the same sprite may appear several times in the sequence.
     */
    private void addSel() {
        String s = available.getSelectionModel().getSelectedItem();
        if (s != null) { anim.frames.add(s); changed(); }
    }

    /**
     * d is -1 for up and +1 for down. For example, i=0 and d=-1 gives j=-1, which is rejected, as
     * is any move with no selection (i=-1). The selection is set to j after changed(), because
     * refresh replaces the list items.
     */
    private void move(int d) {
        int i = seq.getSelectionModel().getSelectedIndex();
        int j = i + d;
        if (i >= 0 && j >= 0 && j < anim.frames.size()) {
            Collections.swap(anim.frames, i, j);
            changed();
            seq.getSelectionModel().select(j);
        }
    }

    private void changed() { dirty.set(true); refresh(); }

    @Override
    public void refresh() {
        cache = sprites.get();
        // The TreeSet orders the available sprite names alphabetically.
        available.setItems(FXCollections.observableArrayList(new TreeSet<>(cache.keySet())));
        int sel = seq.getSelectionModel().getSelectedIndex();
        seq.setItems(FXCollections.observableArrayList(anim.frames));
        // Keeps the selection by index, clamped to the last frame after a removal. An emptied list
        // gives select(-1).
        if (sel >= 0) seq.getSelectionModel().select(Math.min(sel, anim.frames.size() - 1));
        idx = 0; dir = 1;
        timeline.stop();
        // une étape toutes les 'delay' images de 20 ms
        timeline.getKeyFrames().setAll(new KeyFrame(
                Duration.millis(20.0 * anim.delay), e -> tick()));
        timeline.play();
        // Shows the first frame at once instead of after one period; this call also advances idx.
        tick();
    }

    private void tick() {
        if (anim.frames.isEmpty()) { preview.setImage(null); step.setText("(vide)"); return; }
        // Keeps idx inside the list if it has shrunk.
        idx = Math.min(idx, anim.frames.size() - 1);
        Sprite sp = cache.get(anim.frames.get(idx));
        boolean plus = project.get().target.plus;
        if (sp != null) preview.setImage(Gfx.sprite(sp, palette.get(), project.get().target,
                plus ? 8 : 16, 8));
        step.setText("image " + (idx + 1) + " / " + anim.frames.size() + " : " + anim.frames.get(idx));
        int n = anim.frames.size();
        // For ping-pong with n=3, idx runs 0,1,2,1,0,1, and dir flips on reaching either end; with
        // n=1 it stays on 0. Mode 1 stops on n-1.
        switch (anim.mode) {
            case 0 -> idx = (idx + 1) % n;
            case 1 -> idx = Math.min(idx + 1, n - 1);
            default -> {
                if (n > 1) { idx += dir; if (idx == 0 || idx == n - 1) dir = -dir; }
            }
        }
    }

    @Override
    public void save() throws Exception { anim.save(file); dirty.set(false); }

    /**
     * Thumbnails use a quarter of the preview scale (2 or 4 horizontally, 2 vertically).
     */
    private class SpriteCell extends ListCell<String> {
        @Override protected void updateItem(String name, boolean empty) {
            super.updateItem(name, empty);
            if (empty || name == null) { setText(null); setGraphic(null); return; }
            setText(name);
            Sprite sp = cache.get(name);
            setGraphic(sp == null ? new Label("?") : new ImageView(
                    Gfx.sprite(sp, palette.get(), project.get().target, project.get().target.plus ? 2 : 4, 2)));
        }
    }
}
