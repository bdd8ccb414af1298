/*
 * Static helpers that turn ink indices and Palette entries into JavaFX images and clickable
 * swatches. Every colour passes through Palette.shown for the target before becoming 24-bit RGB,
 * so previews match the target's rendering.
 */
package fr.lansavel.ui;

import fr.lansavel.model.Palette;
import fr.lansavel.model.Sprite;
import fr.lansavel.model.Target;

import java.util.function.IntConsumer;

import javafx.scene.control.Tooltip;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

/** Aides communes de rendu pour les éditeurs. */
public final class Gfx {

    private Gfx() {}

    /**
     * Mode 0 pixels are drawn twice as wide; other modes use 1.
     */
    public static int aspect(int screenMode) { return screenMode == 0 ? 2 : 1; }

    /**
     * Inks per mode: 16, 4, else 2.
     */
    public static int inks(int screenMode) { return screenMode == 0 ? 16 : screenMode == 1 ? 4 : 2; }

    public static int argb(Palette pal, int ink, Target t) {
        // ink & 15 keeps the index within the 16 palette entries, and alpha is forced opaque.
        return 0xFF000000 | Palette.toRgb24(Palette.shown(pal.rgb[ink & 15], t));
    }

    /** Pixels (encres) + palette -> image JavaFX, élargie selon le mode. */
    public static WritableImage tile(int[][] px, Palette pal, Target t, int mode, int scale) {
        // Needs at least one row because px[0] is read; Math.max keeps the image at least 1x1.
        // Example: w=8, scale 2, mode 0 gives 8*2*2 = 32 pixels wide.
        int h = px.length, w = px[0].length, as = aspect(mode);
        WritableImage img = new WritableImage(Math.max(1, w * scale * as), Math.max(1, h * scale));
        PixelWriter pw = img.getPixelWriter();
        int inks = inks(mode);
        for (int y = 0; y < h * scale; y++)
            for (int x = 0; x < w * scale * as; x++)
                pw.setArgb(x, y, argb(pal, px[y / scale][x / (scale * as)] % inks, t));
        return img;
    }

    /** Sprite -> image JavaFX ; index 0 = transparent (damier). */
    public static WritableImage sprite(Sprite sp, Palette pal, Target t, int scaleX, int scaleY) {
        WritableImage img = new WritableImage(sp.w * scaleX, sp.h * scaleY);
        PixelWriter pw = img.getPixelWriter();
        for (int y = 0; y < sp.h * scaleY; y++)
            for (int x = 0; x < sp.w * scaleX; x++) {
                int c = sp.px[y / scaleY][x / scaleX];
                if (c == 0) {
                    // The checkerboard squares are 4 output pixels wide whatever the scale.
                    int chk = ((x / 4 + y / 4) & 1) == 0 ? 0xFF202430 : 0xFF2A2F3D;
                    pw.setArgb(x, y, chk);
                } else {
                    pw.setArgb(x, y, argb(pal, c, t));
                }
            }
        return img;
    }

    public static String web(int rgb4) {
        // Formats a palette value as a CSS hex colour for styles.
        return String.format("#%06X", Palette.toRgb24(rgb4));
    }

    /** Bandeau cliquable des couleurs ; l'encre sélectionnée a un liseré. */
    public static HBox penStrip(Palette pal, Target t, int n, int selected, IntConsumer on, boolean transparent0) {
        HBox box = new HBox(2);
        for (int i = 0; i < n; i++) {
            final int ink = i;
            StackPane sw = new StackPane();
            sw.setPrefSize(28, 28);
            // When ink 0 stands for transparency, its swatch gets a diagonal grey split instead of
            // its palette colour.
            String bg = (i == 0 && transparent0)
                    ? "linear-gradient(to bottom right, #ccc 50%, #888 50%)"
                    : web(Palette.shown(pal.rgb[i], t));
            sw.setStyle("-fx-background-color: " + bg + "; -fx-border-color: "
                    + (i == selected ? "#ff0" : "#333") + "; -fx-border-width: " + (i == selected ? 3 : 1) + ";");
            // ink is a final copy of i so each handler reports its own swatch.
            sw.setOnMouseClicked(e -> on.accept(ink));
            Tooltip.install(sw, new Tooltip("encre " + i));
            box.getChildren().add(sw);
        }
        return box;
    }
}
