/*
 * Holds a tileset: tiles of one shared size, each with a flags byte kept in a parallel list at the
 * same index. Every method that adds or replaces tiles updates both lists together, so
 * tiles.get(n) and flags.get(n) always describe the same tile. load reads sections in file order
 * and never returns an empty set. save writes sections that load can read back.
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
 * Jeu de tuiles : des tuiles de w x h pixels, plus des drapeaux par
 * tuile (bit 0 = solide). Format texte :
 * en-tête `size w h`, puis une section par tuile (`tile <n> flags <f>`)
 * composée de h lignes de caractères hexadécimaux (encres de l'écran).
 */
public class Tileset {

    public int w = 8, h = 8;
    public final List<int[][]> tiles = new ArrayList<>();
    /**
     * Same length and order as tiles; bit 0 marks a solid tile.
     */
    public final List<Integer> flags = new ArrayList<>();

    public static Tileset load(Path path) throws IOException {
        Tileset set = new Tileset();
        int[][] current = null;
        int row = 0;
        for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("size")) {
                String[] parts = line.split("\\s+");
                set.w = Integer.parseInt(parts[1]);
                set.h = Integer.parseInt(parts[2]);
            } else if (line.startsWith("tile")) {
                String[] parts = line.split("\\s+");
                int flag = 0;
                // Flags are decimal and masked to 8 bits, so "flags 257" stores 1; a missing flags
                // entry means 0.
                for (int i = 1; i + 1 < parts.length; i++)
                    if (parts[i].equals("flags")) flag = Integer.parseInt(parts[i + 1]);
                // The grid uses the current size, so a size line must come before the tile
                // sections it applies to.
                current = new int[set.h][set.w];
                set.tiles.add(current);
                set.flags.add(flag & 0xFF);
                row = 0;
            } else if (current != null && row < set.h) {
                for (int x = 0; x < set.w && x < line.length(); x++)
                    current[row][x] = Math.max(0,
                            Sprite.HEX.indexOf(Character.toLowerCase(line.charAt(x))));
                row++;
            }
        }
        // Callers can rely on tile 0 existing.
        if (set.tiles.isEmpty()) set.addTile(); // jamais vide
        return set;
    }

    public void save(Path path) throws IOException {
        StringBuilder sb = new StringBuilder("""
                # GX Studio - jeu de tuiles (encres de l'ecran ; flags : bit 0 = solide)
                """ + "size " + w + " " + h + "\n");
        for (int t = 0; t < tiles.size(); t++) {
            sb.append("tile ").append(t).append(" flags ").append(flags.get(t)).append('\n');
            for (int[] row : tiles.get(t)) {
                for (int v : row) sb.append(Sprite.HEX.charAt(v & 0xF));
                sb.append('\n');
            }
        }
        Files.createDirectories(path.getParent());
        Files.writeString(path, sb.toString(), StandardCharsets.UTF_8);
    }

    /** Ajoute une tuile vide ; renvoie son numéro. */
    public int addTile() {
        tiles.add(new int[h][w]);
        flags.add(0);
        return tiles.size() - 1;
    }

    /** Duplique la tuile {@code n} en fin de jeu ; renvoie son numéro. */
    public int duplicate(int n) {
        int[][] copy = new int[h][];
        // Rows are cloned, so editing the duplicate leaves tile n unchanged; its flags are copied
        // as well.
        for (int y = 0; y < h; y++) copy[y] = tiles.get(n)[y].clone();
        tiles.add(copy);
        flags.add(flags.get(n));
        return tiles.size() - 1;
    }

    /** Redimensionne toutes les tuiles (recadrage ou remplissage). */
    public void resize(int nw, int nh) {
        for (int t = 0; t < tiles.size(); t++) {
            int[][] old = tiles.get(t);
            int[][] grid = new int[nh][nw];
            // Each tile is cropped or padded with ink 0 from the top-left corner, e.g. 8x8 to 16x8
            // keeps every pixel and adds 8 empty columns.
            for (int y = 0; y < Math.min(h, nh); y++)
                for (int x = 0; x < Math.min(w, nw); x++) grid[y][x] = old[y][x];
            tiles.set(t, grid);
        }
        w = nw;
        h = nh;
    }

    /** Numéro d'une tuile de contenu identique, ou -1. */
    public int find(int[][] pixels) {
        for (int t = 0; t < tiles.size(); t++)
            if (Arrays.deepEquals(tiles.get(t), pixels)) return t;
        return -1;
    }
}
