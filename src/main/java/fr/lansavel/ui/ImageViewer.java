/*
 * Shows a project image twice: as read, and with each pixel mapped to the nearest palette ink
 * allowed by the project's screen mode. Both views are stretched so the pixel shape matches the
 * mode. refresh() re-reads the file and both suppliers on every call, and any failure while
 * reading or converting ends up in the info label. save() does nothing, since this tab never edits
 * the file.
 */
package fr.lansavel.ui;

import fr.lansavel.model.Palette;
import fr.lansavel.model.Project;
import fr.lansavel.model.Target;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

/** Aperçu d'une image du projet (assets/images) : original vs converti dans la palette du
 *  projet, selon le mode écran (l'image est mise à l'échelle selon la forme du pixel). */
public class ImageViewer extends EditorTab {

    private final Supplier<Project> project;
    private final Supplier<Palette> palette;
    private final ImageView orig = new ImageView();
    private final ImageView conv = new ImageView();
    private final Label info = new Label();

    public ImageViewer(Path file, Supplier<Project> project, Supplier<Palette> palette) throws Exception {
        super(file);
        this.project = project;
        this.palette = palette;
        Label note = new Label("Les images de assets/images sont converties à la compilation (encre la plus proche) :\n"
                + "étiquettes IMG_NOM, IMG_NOM_W (octets), IMG_NOM_H (lignes). Sur CPC 128 Ko et plus, nommer\n"
                + "l'image nom@4.png pour la ranger dans la banque 4 (chargée au démarrage, voir bank_set).");
        VBox col = new VBox(10, note, info,
                new HBox(20, new VBox(4, new Label("Original"), orig),
                        new VBox(4, new Label("Converti"), conv)));
        col.setPadding(new Insets(12));
        setContent(new ScrollPane(col));
        refresh();
    }

    @Override
    public void refresh() {
        try {
            BufferedImage img = ImageIO.read(file.toFile());
            Project proj = project.get();
            // With a fixed vertical scale of 2, the horizontal scales 4, 2 and 1 give pixel width
            // ratios of 2, 1 and 0.5 for modes 0, 1 and 2.
            int mode = proj.screenMode, as = mode == 0 ? 4 : mode == 1 ? 2 : 1;
            int inks = mode == 0 ? 16 : mode == 1 ? 4 : 2;
            Palette pal = palette.get();
            orig.setImage(scale(img, as, 2, null, inks, proj.target));
            conv.setImage(scale(img, as, 2, pal, inks, proj.target));
            // per is pixels per byte (2, 4, 8) and widths round up to whole bytes. Example: 50
            // pixels in mode 1 give (50+3)/4 = 13 bytes per line.
            int width = img.getWidth(), per = mode == 0 ? 2 : mode == 1 ? 4 : 8;
            info.setText(String.format("%d x %d pixels -> %d octets x %d lignes = %d octets (mode %d, %d couleurs)",
                    width, img.getHeight(), (width + per - 1) / per, img.getHeight(),
                    ((width + per - 1) / per) * img.getHeight(), mode, inks));
        } catch (Exception e) {
            // ImageIO.read returns null for an unrecognised format, so that case also ends here.
            info.setText("Image illisible : " + e.getMessage());
        }
    }

    /** Affiche une image à l'échelle, en ramenant les couleurs aux encres de la palette si elle est donnée. */
    private static Image scale(BufferedImage img, int sx, int sy, Palette pal, int inks, Target target) {
        // Output is sx times wider and sy times taller than the source.
        WritableImage out = new WritableImage(img.getWidth() * sx, img.getHeight() * sy);
        PixelWriter pw = out.getPixelWriter();
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                if (pal != null) {
                    // réduire à 4 bits/canal, choisir l'encre la plus proche ; transparent -> encre 0
                    int cpc = ((rgb >> 20 & 0xF) << 8) | ((rgb >> 12 & 0xF) << 4) | (rgb >> 4 & 0xF);
                    int best = 0, bd = Integer.MAX_VALUE;
                    for (int i = 0; i < inks; i++) {
                        int d = Palette.dist(Palette.shown(pal.rgb[i], target), cpc);
                        // Strict < keeps the lowest ink on ties.
                        if (d < bd) { bd = d; best = i; }
                    }
                    // Pixels with alpha below 128 take ink 0 whatever the nearest ink. Without a
                    // palette, the original ARGB is written unchanged.
                    rgb = (rgb >>> 24 < 128) ? 0xFF000000 | Palette.toRgb24(Palette.shown(pal.rgb[0], target))
                            : 0xFF000000 | Palette.toRgb24(Palette.shown(pal.rgb[best], target));
                }
                // Copies each source pixel into an sx by sy block.
                for (int dy = 0; dy < sy; dy++)
                    for (int dx = 0; dx < sx; dx++)
                        pw.setArgb(x * sx + dx, y * sy + dy, rgb);
            }
        return out;
    }

    @Override public void save() {}
}
