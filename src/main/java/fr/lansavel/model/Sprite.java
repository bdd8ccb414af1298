/*
 * Stores a sprite as a grid of ink numbers from 0 to 15, and reads and writes it as text with one
 * character per pixel. The position of a character in HEX is its ink, so '.' is 0 and 'f' is 15.
 * load, fromRows, resized and copy each build a new Sprite; only save writes a file.
 */
package fr.lansavel.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Sprite aux encres 0-15 (16x16 par defaut). Format texte :
 *
 *   size 16 16
 *   8888888888888888
 *   ...
 *
 * (un caractere par pixel, '.' = 0 puis 1-9 et a-f).
 */
public class Sprite {

    public static final String HEX = ".123456789abcdef";
    public int w, h;
    /**
     * Indexed px[y][x]: h rows of w inks.
     */
    public int[][] px;

    public Sprite(int w, int h) {
        this.w = w;
        this.h = h;
        this.px = new int[h][w];
    }

    public Sprite copy() {
        Sprite copy = new Sprite(w, h);
        // Each row is cloned, so editing the copy leaves this sprite unchanged.
        for (int y = 0; y < h; y++) copy.px[y] = px[y].clone();
        return copy;
    }

    public static Sprite load(Path path) throws IOException {
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        // Without a size line the sprite is 16x16.
        int w = 16, h = 16;
        List<String> rows = new ArrayList<>();
        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("size")) {
                String[] p = line.split("\\s+");
                w = Integer.parseInt(p[1]);
                h = Integer.parseInt(p[2]);
            } else {
                rows.add(line);
            }
        }
        Sprite sprite = new Sprite(w, h);
        // Short rows and missing rows stay at ink 0; extra rows and columns are ignored.
        for (int y = 0; y < h && y < rows.size(); y++) {
            String row = rows.get(y);
            for (int x = 0; x < w && x < row.length(); x++) {
                // Letters are lowercased first, so 'A' reads as 10; an unknown character gives -1
                // and becomes 0.
                int v = HEX.indexOf(Character.toLowerCase(row.charAt(x)));
                sprite.px[y][x] = Math.max(v, 0);
            }
        }
        return sprite;
    }

    public void save(Path path) throws IOException {
        StringBuilder sb = new StringBuilder("# GX Studio - sprite\nsize " + w + " " + h + "\n");
        for (int y = 0; y < h; y++) {
            // The mask keeps the index within HEX, so a value of 17 is written as '1'.
            for (int x = 0; x < w; x++) sb.append(HEX.charAt(px[y][x] & 0xF));
            sb.append('\n');
        }
        Files.createDirectories(path.getParent());
        Files.writeString(path, sb.toString(), StandardCharsets.UTF_8);
    }

    /** Nouvelle dimension (contenu conservé, découpage ou vide). */
    public Sprite resized(int nw, int nh) {
        // Growing pads with ink 0 and shrinking crops the right and bottom; 16x16 to 8x24 keeps
        // the left 8 columns, and rows 16 to 23 stay empty.
        Sprite copy = new Sprite(nw, nh);
        for (int y = 0; y < Math.min(h, nh); y++)
            for (int x = 0; x < Math.min(w, nw); x++) copy.px[y][x] = px[y][x];
        return copy;
    }

    /** Sprite construit à partir de lignes de caractères hexadécimaux. */
    public static Sprite fromRows(String... rows) {
        // The width comes from the first row. Characters are matched without lowercasing, so
        // uppercase letters give 0.
        Sprite sprite = new Sprite(rows[0].length(), rows.length);
        for (int y = 0; y < rows.length; y++)
            for (int x = 0; x < rows[y].length(); x++)
                sprite.px[y][x] = Math.max(0, HEX.indexOf(rows[y].charAt(x)));
        return sprite;
    }
}
