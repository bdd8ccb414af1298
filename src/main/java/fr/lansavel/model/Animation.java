/*
 * Reads and writes a sprite animation as a short text file holding frame names, a delay per step
 * and a play mode. load ignores comments and unknown keywords. save writes back the same three
 * keywords with comments that load then strips.
 */
package fr.lansavel.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Animation de sprite : une liste d'images rejouee dans le temps.
 *
 * <pre>
 * images    shph_pitch_1 shph_pitch_2 shph_pitch_3 shph_pitch_4 shph_pitch_5
 * delai     6          ; images (1/50 s) par etape
 * mode      boucle     ; boucle, une_fois ou aller_retour
 * </pre>
 */
public class Animation {

    public static final String[] MODES = {"boucle", "une_fois", "aller_retour"};

    public final List<String> frames = new ArrayList<>();
    public int delay = 6;
    /**
     * An index into MODES, which save uses directly to write the mode's name.
     */
    public int mode = 0;

    public static Animation load(Path file) throws IOException {
        Animation a = new Animation();
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // Both ';' and '#' start a comment anywhere on a line, so frame names cannot contain
            // either character.
            String line = raw.replaceAll("[;#].*", "").strip();
            if (line.isEmpty()) continue;
            String[] t = line.split("\\s+");
            switch (t[0]) {
                // Frames from several images lines are appended in order.
                case "images" -> a.frames.addAll(Arrays.asList(t).subList(1, t.length));
                // The delay is clamped to 1..255, so 0 becomes 1 and 300 becomes 255. A
                // non-numeric value throws NumberFormatException out of load.
                case "delai" -> a.delay = Math.max(1, Math.min(255, Integer.parseInt(t[1])));
                // An unknown mode name gives indexOf -1, which falls back to 0, the first mode.
                case "mode" -> a.mode = Math.max(0, Arrays.asList(MODES).indexOf(t[1]));
                default -> { /* ligne inconnue : ignoree */ }
            }
        }
        return a;
    }

    public void save(Path file) throws IOException {
        String text = "; GX Studio - animation de sprite\n"
                + "images " + String.join(" ", frames) + "\n"
                + "delai " + delay + "          ; images (1/50 s) par etape\n"
                + "mode " + MODES[mode] + "     ; boucle, une_fois ou aller_retour\n";
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }
}
