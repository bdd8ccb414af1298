/*
 * Holds 16 colours of 12 bits each and converts them between the forms the tool uses. These are
 * #RGB text in the file, the 27-colour firmware set with three levels per channel, the hardware
 * word with R and G swapped, and 24-bit RGB for the screen. shown combines the firmware
 * conversions so that a non-plus target displays the nearest colour it can produce.
 */
package fr.lansavel.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** 16 entrees de couleur, 4 bits par composante. */
public class Palette {

    /** 16 x 12 bits : R dans bits 8-11, G dans 4-7, B dans 0-3. */
    public final int[] rgb = new int[16];

    public static Palette load(Path file) throws IOException {
        Palette p = new Palette();
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String line = raw.strip();
            // Comment lines are skipped. Valid lines are "index #RGB" pairs, and indices not
            // listed stay 0.
            if (line.isEmpty() || (line.startsWith("#") && !line.matches("#[0-9a-fA-F]{3}"))
                    || line.startsWith(";")) continue;
            String[] t = line.split("\\s+");
            if (t.length < 2) continue;
            // A non-numeric index throws NumberFormatException out of load. An index outside 0..15
            // is ignored.
            int idx = Integer.parseInt(t[0]);
            if (idx < 0 || idx >= 16) continue;
            // The '#' is optional and the value is masked to 12 bits.
            p.rgb[idx] = Integer.parseInt(t[1].replace("#", ""), 16) & 0xFFF;
        }
        return p;
    }

    public void save(Path file) throws IOException {
        StringBuilder sb = new StringBuilder("; GX Studio - palette (indice, couleur #RGB sur 4 bits)\n");
        for (int i = 0; i < 16; i++) {
            // Three hex digits with zero padding, so 0x0F0 is written as #0F0.
            sb.append(i).append(String.format(" #%03X%n", rgb[i]));
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
    }

    public static Palette of(int... rgb12) {
        Palette p = new Palette();
        // Only the first 16 values are copied, and missing entries stay 0.
        System.arraycopy(rgb12, 0, p.rgb, 0, Math.min(16, rgb12.length));
        return p;
    }

    // --- Palette firmware : 27 couleurs = 3 niveaux par canal (0, 6, 15) ---
    private static final int[] LEVEL = {0, 6, 15};

    /** Couleur RGB 12 bits (4-4-4) d'une couleur firmware 0-26. */
    public static int firmwareToRgb(int i) {
        // The index is 9g + 3r + b with each level from 0 to 2. So 26 gives 0xFFF, and 5 (g 0, r
        // 1, b 2) gives 0x60F.
        int g = i / 9, r = (i / 3) % 3, b = i % 3;
        return (LEVEL[r] << 8) | (LEVEL[g] << 4) | LEVEL[b];
    }

    /** Indice firmware (0-26) le plus proche d'une couleur RGB 12 bits. */
    public static int rgbToFirmware(int rgb) {
        int best = 0, bestD = Integer.MAX_VALUE;
        // This is a full scan. Because of the strict <, a tie keeps the lowest index.
        for (int i = 0; i < 27; i++) {
            int d = dist(firmwareToRgb(i), rgb);
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    public static int dist(int a, int b) {
        int dr = ((a >> 8) & 15) - ((b >> 8) & 15);
        int dg = ((a >> 4) & 15) - ((b >> 4) & 15);
        int db = (a & 15) - (b & 15);
        // A squared difference per 4-bit channel, weighted 4 for green, 3 for red and 2 for blue.
        return dr * dr * 3 + dg * dg * 4 + db * db * 2;
    }

    /** Mot ASIC d'une couleur RGB 12 bits : G dans bits 8-11, R dans 4-7, B dans 0-3. */
    public static int asicWord(int rgb) {
        // 0xF60 becomes 0x6F0.
        return (((rgb >> 4) & 15) << 8) | (((rgb >> 8) & 15) << 4) | (rgb & 15);
    }

    /** Conversion 4 bits -> 8 bits (x17), pour l'affichage a l'ecran. */
    public static int toRgb24(int rgb12) {
        // Multiplying by 17 maps 0..15 onto 0..255 exactly, since 15*17 = 255.
        int r = ((rgb12 >> 8) & 15) * 17, g = ((rgb12 >> 4) & 15) * 17, b = (rgb12 & 15) * 17;
        return (r << 16) | (g << 8) | b;
    }

    /** Valeur affichee par l'editeur pour une cible : exacte sur cible plus, quantifiee sinon. */
    public static int shown(int rgb, Target t) {
        return t.plus ? rgb : firmwareToRgb(rgbToFirmware(rgb));
    }
}
