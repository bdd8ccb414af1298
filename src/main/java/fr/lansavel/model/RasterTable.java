/*
 * Holds raster entries (trigger line, ink, 12-bit colour) stored one per line in a text file. load
 * parses the file, skips unreadable lines and sorts by line. check walks the list in that order,
 * so its spacing test is only meaningful on sorted entries. save writes the same format back.
 */
package fr.lansavel.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * La table des modes raster : « ligne encre couleur » par ligne de
 * déclenchement. La couleur est une valeur #RGB sur 12 bits. Contrainte :
 * 2 lignes vidéo minimum entre deux glitchs.
 */
public class RasterTable {

    /**
     * One glitch: video line, ink number and colour packed as 0xRGB.
     */
    public record Entry(int line, int ink, int rgb) {
    }

    public final List<Entry> entries = new ArrayList<>();

    /** Charge la table — format léger : une ligne par glitch. */
    public static RasterTable load(Path path) throws IOException {
        RasterTable table = new RasterTable();
        for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            // Everything from the first ';' on is dropped, so "40 3 #F80 ; sky" keeps "40 3 #F80".
            String line = raw.replaceAll(";.*", "").strip();
            if (line.isEmpty() || line.startsWith("//")) continue;
            String[] parts = line.split("\\s+");
            if (parts.length < 3) continue;
            try {
                // The colour may carry a '#' and is read as hex; the mask keeps the low 12 bits,
                // so "#1F80" gives 0xF80. Tokens after the third are ignored.
                table.entries.add(new Entry(
                        Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2].replace("#", ""), 16) & 0xFFF));
            } catch (NumberFormatException ignored) {
                // ligne illisible : ignorée
            }
        }
        table.sort();
        return table;
    }

    public void save(Path path) throws IOException {
        StringBuilder sb = new StringBuilder("""
                ; GX Studio - rasters : ligne encre couleur(#RGB)
                """);
        for (Entry entry : entries) {
            // %03X pads to three digits, so 0x0F0 is written "#0F0"; the header starts with ';'
            // and is stripped on reload.
            sb.append(String.format("%d %d #%03X%n",
                    entry.line(), entry.ink(), entry.rgb()));
        }
        Files.createDirectories(path.getParent());
        Files.writeString(path, sb.toString(), StandardCharsets.UTF_8);
    }

    public void sort() {
        entries.sort(Comparator.comparingInt(Entry::line));
    }

    /** Contrôles des contraintes matérielles (message(s) ou liste vide). */
    public List<String> check() {
        List<String> problems = new ArrayList<>();
        int previous = -10;
        for (Entry entry : entries) {
            if (entry.line() < 1 || entry.line() > 197) {
                problems.add("ligne " + entry.line() + " : doit etre entre 1 et 197");
            }
            // Entries on the same line give a gap of 0 and are reported, as are neighbours such as
            // 40 and 41.
            if (entry.line() - previous < 2) {
                problems.add("ligne " + entry.line()
                        + " : trop proche de la precedente (2 lignes minimum)");
            }
            if (entry.ink() < 0 || entry.ink() > 15) {
                problems.add("ligne " + entry.line() + " : encre 0 a 15");
            }
            previous = entry.line();
        }
        return problems;
    }
}
