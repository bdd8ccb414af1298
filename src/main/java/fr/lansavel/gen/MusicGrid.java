/*
 * Holds a three-channel step grid and the header settings of a text music format, and converts
 * both ways. parse reads header directives and "A:"/"B:"/"C:" pattern lines, expands "note*count"
 * runs into one cell per step, and returns null for anything the grid cannot represent. toText
 * writes the same format, keeping full-line header comments from extra and writing sixteen cells
 * per pattern line. Step timing is derived from speed and step in units of 64 µs, and the note
 * helpers convert between MIDI numbers and cell text such as "C4!a".
 */
package fr.lansavel.gen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Modele de l'editeur en grille : une colonne par canal AY (A, B, C), une ligne
 * par pas de duree FIXE. Les pas vides sont materialises (".") pour que
 * l'alignement reste lisible ; les notes sont ecrites en texte + un volume
 * "!x" de 0 a f.
 */
public class MusicGrid {
    /**
     * The defaults give a step of 36*(51+1) ticks of 64 µs, about 0.12 s or 125 BPM.
     */
    public int speed = 0x33, step = 36, channel = 0;
    public boolean loop = false;
    public final int[] volume  = {12, 11, 10};
    public final int[] release = {8, 7, 0};
    public final int[] noise   = {-1, -1, -1};
    /**
     * Only channels flagged here get header directives and pattern lines in toText. parse sets the
     * flag for each letter that has a pattern line.
     */
    public final boolean[] used = {true, true, false};
    public List<String[]> rows = new ArrayList<>(); // chaque ligne : {A,B,C}
    /** Commentaires de tete preserves a la reimportation (style d'en-tete). */
    public final List<String> extra = new ArrayList<>();

    public MusicGrid() { resize(64); }

    public int size() { return rows.size(); }
    /**
     * Pads with rows of three empty cells, or drops rows from the end.
     */
    public void resize(int n) {
        while (rows.size() < n) rows.add(new String[]{"", "", ""});
        while (rows.size() > n) rows.remove(rows.size() - 1);
    }

    // ---- de/vers le texte ----

    public static MusicGrid parse(String text) {
        MusicGrid m = new MusicGrid();
        // The constructor's 64 blank rows and default used flags are cleared, so only the text
        // defines them.
        m.rows.clear();
        Arrays.fill(m.used, false);
        List<List<String>> cols = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        boolean inPatterns = false;
        for (String line : text.split("\n")) {
            // Everything from the first semicolon on is removed, so inline remarks on directive
            // lines never reach extra. Only full-line comments before the first pattern line are
            // kept.
            String l = line.replaceAll(";.*", "").strip();
            if (l.isEmpty()) {
                if (line.strip().startsWith(";") && !inPatterns) m.extra.add(line.strip());
                continue;
            }
            // Lines for the same letter append to that column, which is how the sixteen-cell lines
            // written by toText are joined back together.
            if (l.matches("(?i)[ABC]\\s*:.*")) {
                inPatterns = true;
                int v = Character.toUpperCase(l.charAt(0)) - 'A';
                m.used[v] = true;
                String body = l.substring(l.indexOf(':') + 1).trim();
                for (String tok : body.split("\\s+")) {
                    if (tok.isEmpty()) continue;
                    if (tok.contains("/")) return null; // les '/' ne sont pas acceptes par la grille
                    int rep = 1;
                    String note = tok;
                    int star = note.indexOf('*');
                    // For "E4*3!a" the count part is "3!a", and the volume "!a" is moved back onto
                    // the note. The column then receives "E4!a", "", "".
                    if (star >= 0) {
                        String count = note.substring(star + 1);
                        String vol = "";
                        if (count.contains("!")) {
                            vol = count.substring(count.indexOf('!'));
                            count = count.substring(0, count.indexOf('!'));
                        }
                        try { rep = Integer.parseInt(count); } catch (NumberFormatException e) { return null; }
                        note = note.substring(0, star) + vol;
                    }
                    // A "." cell, including the note part of ".*4", is stored as empty.
                    cols.get(v).add(note.equals(".") ? "" : note);
                    for (int i = 1; i < rep; i++) cols.get(v).add("");
                }
                continue;
            }
            // tete : directive reconnue ou echec
            String[] t = l.split("\\s+");
            // A missing argument or a voice letter past C throws an index or number exception.
            // That exception turns into null, the same as an unknown keyword.
            try {
                switch (t[0].toLowerCase(Locale.ROOT)) {
                    case "vitesse", "speed" -> m.speed = Integer.parseInt(t[1]);
                    case "duree", "durée", "length" -> m.step = Integer.parseInt(t[1]);
                    case "canal", "channel" -> m.channel = Integer.parseInt(t[1]);
                    case "boucle" -> m.loop = true;
                    case "volume" -> m.volume[voice(t[1])] = Integer.parseInt(t[2]);
                    case "relache", "relâche", "release" -> m.release[voice(t[1])] = Integer.parseInt(t[2]);
                    case "bruit" -> m.noise[voice(t[1])] = Integer.parseInt(t[2]);
                    default -> { return null; }
                }
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (!inPatterns) return null;
        // Shorter columns are padded with empty cells to the length of the longest one.
        int n = Math.max(cols.get(0).size(), Math.max(cols.get(1).size(), cols.get(2).size()));
        for (int i = 0; i < n; i++) {
            String[] row = new String[3];
            for (int v = 0; v < 3; v++)
                row[v] = i < cols.get(v).size() ? cols.get(v).get(i) : "";
            m.rows.add(row);
        }
        // Pattern lines with no tokens leave the grid empty, so it gets 16 blank rows.
        if (m.rows.isEmpty()) m.resize(16);
        return m;
    }

    private static int voice(String s) { return Character.toUpperCase(s.charAt(0)) - 'A'; }

    public String toText() {
        StringBuilder sb = new StringBuilder();
        for (String x : extra) sb.append(x).append('\n');
        // The default header line is itself a full-line comment, so a reimport keeps it in extra
        // and it is not written twice.
        if (extra.isEmpty()) {
            sb.append("; musique (GX Studio : editeur en grille)\n");
        }
        sb.append("canal ").append(channel).append('\n');
        sb.append("vitesse ").append(speed).append("          ; 1 tic = vitesse + 1 lignes\n");
        sb.append("duree ").append(step).append("            ; tics par pas de la grille\n");
        if (loop) sb.append("boucle\n");
        for (int v = 0; v < 3; v++) if (used[v]) {
            char L = (char) ('A' + v);
            sb.append("volume ").append(L).append(' ').append(volume[v]).append('\n');
            sb.append("relache ").append(L).append(' ').append(release[v]).append('\n');
            if (noise[v] >= 0) sb.append("bruit ").append(L).append(' ').append(noise[v]).append('\n');
        }
        for (int v = 0; v < 3; v++) if (used[v]) {
            char L = (char) ('A' + v);
            // Empty cells are written as ".", which parse turns back into empty cells.
            for (int i = 0; i < rows.size(); i += 16) {
                sb.append(L).append(':');
                for (int j = i; j < Math.min(rows.size(), i + 16); j++) {
                    String c = rows.get(j)[v];
                    sb.append(' ').append(c.isEmpty() ? "." : c);
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    // ---- duree du pas ----

    public double stepSeconds() { return step * (speed + 1) * 6.4e-05; }
    /** Tempo en battements par minute (un temps = 4 pas). */
    public double bpm() { return 60.0 / (stepSeconds() * 4); }

    /** Regle vitesse + duree pour viser une duree-de-pas donnee. */
    public void setStepSeconds(double s) {
        // Aims at about 48 ticks per step. For 0.12 s, ticks = 1875, speed = round(1875/48)-1 = 38
        // and step = round(1875/39) = 48, giving 0.119808 s. The clamps keep speed in 0..255 and
        // step at least 1.
        double ticks = s / (64.0 / 1000000.0);
        speed = (int) Math.max(0, Math.min(255, Math.round(ticks / 48) - 1));
        step = (int) Math.max(1, Math.round(ticks / (speed + 1)));
    }

    // ---- notes ----

    public static final String[] NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    /** Nom de note a partir d'un numero midi (ex. 60 -> C4). */
    public static String noteName(int midi) {
        // Expects a non-negative number. make clamps to 12..107, that is C0..B7, so the octave
        // stays the single digit that midiOf reads.
        return NAMES[midi % 12] + (midi / 12 - 1);
    }

    /**
     * Parses "C#4!a" by dropping the volume, reading the last character as the octave and the rest
     * as a case-insensitive name from NAMES: 12*(4+1)+1 = 61. Null, empty or "-"-prefixed cells,
     * unknown names and cells too short to hold both give -1.
     */
    public static int midiOf(String cell) {
        if (cell == null || cell.isEmpty() || cell.startsWith("-")) return -1;
        String n = cell.contains("!") ? cell.substring(0, cell.indexOf('!')) : cell;
        try {
            int oct = n.charAt(n.length() - 1) - '0';
            String nom = n.substring(0, n.length() - 1).toUpperCase(Locale.ROOT);
            int idx = Arrays.asList(NAMES).indexOf(nom);
            if (idx < 0) return -1;
            return 12 * (oct + 1) + idx;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Volume eventuel d'une case ("!x"), ou "" si absent. */
    public static String volOf(String cell) {
        // For "C4!a" returns "a". Everything after the first "!" is taken as it is.
        return cell != null && cell.contains("!") ? cell.substring(cell.indexOf('!') + 1) : "";
    }

    public static String make(int midi, int vol) {
        // A negative vol omits the suffix. Otherwise the low four bits are written as one hex
        // digit, so make(60, 10) gives "C4!a".
        return noteName(Math.max(12, Math.min(107, midi))) + (vol >= 0 ? "!" + Integer.toHexString(vol & 0xF) : "");
    }
}
