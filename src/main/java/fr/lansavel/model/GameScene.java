/*
 * Holds a scene as a map reference plus a list of placed objects and zones, read from and written
 * to a line-based text format. tokens splits each line, keeping quoted text together. load turns
 * the object and zone lines into Entry values, and save writes them back in the same shape. copy
 * duplicates the scene, entries included, so the copy can be edited on its own.
 */
package fr.lansavel.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Carte de scene : reference de carte, objets places et zones.
 *
 * <pre>
 * type shmup_h
 * carte Intro
 * objet ENNEMI  20 15  portrait="ennemi_1"
 * objet DECOR    0 20
 * zone  PORTE    0  6  4 6  effet=entree destination="Niveau2"
 * </pre>
 *
 * x est en pixels (mode 2), y en lignes. Une {@link Entry} marquee zone a un
 * rectangle w x h, un objet n'a que sa position x,y.
 */
public class GameScene {

    /**
     * TYPES and TYPE_LABELS are parallel, so a label belongs to the type at the same index.
     */
    public static final List<String> TYPES = List.of(
            "shmup_h", "shmup_v", "platform", "board", "adventure");
    public static final List<String> TYPE_LABELS = List.of(
            "Shoot'em up horizontal", "Shoot'em up vertical", "Plateforme",
            "Écran fixe (plateau)", "Aventure (point & click)");

    public String type = "shmup_h";
    public String map = "";
    public final List<Entry> entries = new ArrayList<>();

    public static class Entry {
        /**
         * The zone flag decides whether w and h are read and written. An object keeps them at 0.
         */
        public boolean zone;             // false = objet
        public String kind;              // nom de type (ENNEMI, PORTE)
        public int x, y, w, h;           // zone : rectangle ; objet : x,y
        /**
         * Insertion order is kept, so save writes parameters in the order they were read.
         */
        public final LinkedHashMap<String, String> params = new LinkedHashMap<>();

        /**
         * The copy gets its own params map, so adding or removing keys on it leaves the original
         * untouched.
         */
        public Entry copy() {
            Entry e = new Entry();
            e.zone = zone;
            e.kind = kind;
            e.x = x;
            e.y = y;
            e.w = w;
            e.h = h;
            e.params.putAll(params);
            return e;
        }
    }

    public static GameScene load(Path file) throws IOException {
        GameScene s = new GameScene();
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            List<String> t = tokens(raw);
            if (t.isEmpty()) continue;
            switch (t.get(0)) {
                // A type line with no value keeps the previous type, while an empty carte line
                // resets the map to "".
                case "type" -> { if (t.size() > 1) s.type = t.get(1); }
                case "carte" -> s.map = t.size() > 1 ? t.get(1) : "";
                case "objet", "zone" -> {
                    Entry e = new Entry();
                    e.zone = t.get(0).equals("zone");
                    // The count of fixed tokens, from the keyword to the last coordinate: 6 for a
                    // zone because it adds w and h, 4 for an object. It is also the index where
                    // key=value parameters start.
                    int i = e.zone ? 6 : 4;
                    // A line that is too short is dropped without error; break leaves the case.
                    if (t.size() < i) break;
                    e.kind = t.get(1);
                    // num turns a non-numeric coordinate into 0 instead of rejecting the line.
                    e.x = num(t.get(2));
                    e.y = num(t.get(3));
                    if (e.zone) {
                        e.w = num(t.get(4));
                        e.h = num(t.get(5));
                    }
                    for (int j = i; j < t.size(); j++) {
                        String tok = t.get(j);
                        int eq = tok.indexOf('=');
                        // Tokens without '=' or starting with '=' are skipped. Quotes stay in the
                        // value, so portrait="ennemi_1" stores the text with its quotes and save
                        // writes it back unchanged.
                        if (eq > 0) e.params.put(tok.substring(0, eq), tok.substring(eq + 1));
                    }
                    s.entries.add(e);
                }
                default -> { /* ligne inconnue : ignoree */ }
            }
        }
        return s;
    }

    public void save(Path file) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("# GX Studio - scene (x en pixels mode 2, y en lignes)\n");
        sb.append("type ").append(type).append('\n');
        sb.append("carte ").append(map).append('\n');
        for (Entry e : entries) {
            sb.append(e.zone ? "zone " : "objet ").append(e.kind)
                    .append(' ').append(e.x).append(' ').append(e.y);
            if (e.zone) sb.append(' ').append(e.w).append(' ').append(e.h);
            for (var p : e.params.entrySet()) {
                sb.append(' ').append(p.getKey()).append('=').append(p.getValue());
            }
            sb.append('\n');
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
    }

    public GameScene copy() {
        GameScene s = new GameScene();
        s.type = type;
        s.map = map;
        for (Entry e : entries) s.entries.add(e.copy());
        return s;
    }

    static int num(String s) {
        // A number with a sign is accepted, and anything else gives 0.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** Decoupe en mots, guillemets compris ; ';' ou un '#' en tete de ligne commence un commentaire. */
    public static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quote = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Quote characters are kept in the token. While a quote is open, whitespace and ';'
            // are plain text, so an unclosed quote runs to the end of the line.
            if (c == '"') { quote = !quote; cur.append(c); continue; }
            // '#' only starts a comment before any token has begun. For `objet A 1 2 n="a b" ; x`
            // the result is objet, A, 1, 2, n="a b".
            if (!quote && (c == ';' || (c == '#' && cur.isEmpty() && out.isEmpty()))) break;
            if (!quote && Character.isWhitespace(c)) {
                if (cur.length() > 0) { out.add(cur.toString()); cur.setLength(0); }
            } else cur.append(c);
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }
}
