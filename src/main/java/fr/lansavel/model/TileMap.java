/*
 * Holds a map as a grid of 8-bit tile numbers tied to a tileset by name, with text load and save.
 * Tokens are read and written as hex. resize and copy work on the same cells array that load fills
 * and save writes.
 */
package fr.lansavel.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Une carte : grille de numéros de tuiles (hexadécimaux 8 bits)
 * référençant un jeu de tuiles déclaré dans l'en-tête `tuiles <jeu>`.
 */
public class TileMap {
    public String tileset = "";
    public int w = 40, h = 25;
    /**
     * Indexed cells[y][x]; the default size is 40 wide and 25 high.
     */
    public int[][] cells = new int[25][40];

    public static TileMap load(Path path) throws IOException {
        TileMap map = new TileMap();
        int row = 0;
        for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            String[] parts = line.split("\\s+");
            // A "tuiles" line with no name sets an empty tileset.
            if (parts[0].equals("tuiles")) {
                map.tileset = parts.length > 1 ? parts[1] : "";
            } else if (parts[0].equals("size")) {
                map.w = Integer.parseInt(parts[1]);
                map.h = Integer.parseInt(parts[2]);
                map.cells = new int[map.h][map.w];
            } else if (row < map.h) {
                for (int x = 0; x < map.w && x < parts.length; x++)
                    map.cells[row][x] = Integer.parseInt(parts[x], 16) & 0xFF;
                row++;
            }
        }
        return map;
    }

    public void save(Path path) throws IOException {
        StringBuilder sb = new StringBuilder(
                "# GX Studio - carte (numeros de tuiles en hexadecimal)\n"
                + "tuiles " + tileset + "\nsize " + w + " " + h + "\n");
        for (int[] row : cells) {
            for (int x = 0; x < row.length; x++)
                sb.append(x > 0 ? " " : "").append(String.format("%02X", row[x]));
            sb.append('\n');
        }
        Files.createDirectories(path.getParent());
        Files.writeString(path, sb.toString(), StandardCharsets.UTF_8);
    }

    /** Redimensionne en conservant le coin haut-gauche. */
    public void resize(int nw, int nh) {
        // Keeps the top-left corner: cells outside the new size are dropped and new cells are 0.
        int[][] grid = new int[nh][nw];
        for (int y = 0; y < Math.min(h, nh); y++)
            for (int x = 0; x < Math.min(w, nw); x++) grid[y][x] = cells[y][x];
        cells = grid;
        w = nw;
        h = nh;
    }

    public TileMap copy() {
        TileMap copy = new TileMap();
        copy.tileset = tileset;
        copy.w = w;
        copy.h = h;
        copy.cells = new int[h][];
        // Each row is cloned, so the copy can be edited on its own.
        for (int y = 0; y < h; y++) copy.cells[y] = cells[y].clone();
        return copy;
    }
}
