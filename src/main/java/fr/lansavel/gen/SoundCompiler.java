/*
 * Turns a small music text into a table of 16-bit words for a PSG sound chip. The kind of a word
 * is set by its high bits: a register load is `register<<8|value`, a pause is 0x1000 plus a frame
 * count, a repeat is 0x2000 plus a count, and 0x4000 marks loop and stop. compile reads the source
 * once. Header directives fill per-voice settings, and raw directives queue words in `immediate`.
 * It then lays the voices out on a tick timeline and emits only the register changes between
 * ticks, with pause words covering the time in between.
 */
package fr.lansavel.gen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Compilateur son : d'un langage texte vers une table de mots (chargement de
 * registre PSG, pause, repetition, boucle, arret).
 *
 * <pre>
 * vitesse 5        ; vitesse de lecture (0-255)
 * canal 2          ; 0..2
 * duree 42         ; ticks de base d'une note
 * boucle           ; rejoue en boucle (sinon la musique s'arrete a la fin)
 * volume A 12      ; volume initial 0-15
 * relache A 8      ; A redescend au volume indique aux 2/3 de la duree
 * tone A 200       ; periode directe (non transposee)
 * bruit B 14       ; voie B en canal bruit
 *
 * A : DO4*2 D4 E4 F4 G4 A4 A#4 DO5*2
 * B : G3 . . G3 . . C3 . . C3 . .
 * C : -
 * </pre>
 *
 * Une note peut porter sa duree en multiple ({@code DO4*2}) ou en fraction
 * ({@code DO4/2}) et un volume propre en hexadecimal ({@code DO4!8}) ;
 * {@code .} tient la note precedente, {@code -} coupe, {@code bruit V X} passe
 * la voie V en bruit de periode X. Les voies A/B/C sont jouees ensemble.
 *
 * <p>Le fichier compile deroule la partition sur la duree de la voie la plus
 * longue et n'envoie que les registres qui changent.
 */
public class SoundCompiler {

    // --- Encodage des mots ------------------------------------------------------
    public static int load(int register, int value) { return register << 8 | (value & 0xFF); }
    /**
     * The frame count is clamped to 1..4095, so pause(0) still waits one frame and pause(5000)
     * waits 4095. compile splits longer gaps into several pauses itself.
     */
    public static int pause(int frames) { return 0x1000 | Math.max(1, Math.min(0x0FFF, frames)); }
    /**
     * The count is masked rather than clamped, so repeat(4097) wraps to a count of 1.
     */
    public static int repeat(int count) { return 0x2000 | (count & 0x0FFF); }
    public static final int STOP = 0x4000 | 0x020;
    public static final int LOOP = 0x4000 | 0x001;

    /**
     * Errors are collected here as text per line instead of thrown, so one bad line does not stop
     * the rest of the source from compiling.
     */
    public static class Result {
        public final List<Integer> words = new ArrayList<>();
        public int speed = 51;
        public int channel = 0;          // voie (0..2)
        public final List<String> errors = new ArrayList<>();
    }

    // --- Table de periodes : PERIODE = 62500 / FREQUENCE -----------------------
    private static final String[] NOTES =
            {"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"};

    /**
     * The last character is the octave digit and the rest is the name, with DO accepted for C and
     * only sharps known. The MIDI number is (octave+1)*12+idx, and equal temperament around 440 Hz
     * at number 69 gives the frequency. For A4 that is 5*12+9 = 69, so 440 Hz and a period of
     * round(62500/440) = 142.
     */
    public static int period(String note) {
        String n = note.toUpperCase(Locale.ROOT);
        if (n.isEmpty()) throw new IllegalArgumentException("note manquante");
        int octave = n.charAt(n.length() - 1) - '0';
        String name = n.substring(0, n.length() - 1).replace("DO", "C");
        int idx = Arrays.asList(NOTES).indexOf(name);
        if (idx < 0 || octave < 0 || octave > 9) {
            throw new IllegalArgumentException("note inconnue : " + note);
        }
        double freq = 440.0 * Math.pow(2, ((octave + 1) * 12 + idx - 69) / 12.0);
        return (int) Math.round(62500.0 / freq) & 0x0FFF;
    }

    // --- Compilation ------------------------------------------------------------

    public static Result compile(String source) {
        Result r = new Result();
        // This default is used until a duree line changes it. Since notes are only laid out after
        // all lines are read, the last duree line wins for every voice.
        int baseDur = 42;
        boolean loop = false;
        // The arrays are indexed by voice, 0 = A, 1 = B, 2 = C. A noise value of -1 means the
        // voice plays tones, and a release of 0 means no release step.
        int[] volume = {12, 11, 10};
        int[] release = {8, 7, 0};
        int[] noise = {-1, -1, -1};
        // A TreeMap makes voices lay out in A, B, C order, and repeated lines for the same voice
        // append to its token list.
        Map<Integer, List<String>> voices = new TreeMap<>();
        List<Integer> immediate = new ArrayList<>();

        int lineNo = 0;
        for (String raw : source.split("\n")) {
            lineNo++;
            // ';' starts a comment anywhere on the line. A line starting with '#' is skipped only
            // if it has no ':', so a '#' line holding a colon is still parsed.
            String line = raw.replaceAll(";.*", "").strip();
            if (line.isEmpty() || (line.startsWith("#") && !line.contains(":"))) continue;
            try {
                // Voice lines are matched before keywords, case-insensitively. A line such as "C :
                // -" adds its tokens to voice 2.
                if (line.matches("(?i)[ABC]\\s*:.*")) {
                    int v = Character.toUpperCase(line.charAt(0)) - 'A';
                    String body = line.substring(line.indexOf(':') + 1).trim();
                    voices.computeIfAbsent(v, k -> new ArrayList<>())
                            .addAll(Arrays.asList(body.split("\\s+")));
                    continue;
                }
                // A missing argument throws ArrayIndexOutOfBounds and a bad number throws
                // NumberFormatException. The catch below turns either into one error for this
                // line.
                String[] t = line.split("\\s+");
                switch (t[0].toLowerCase(Locale.ROOT)) {
                    case "vitesse", "speed" -> r.speed = Integer.parseInt(t[1]) & 0xFF;
                    // A value of 4 gives channel 1. Volume, release and noise values below are
                    // stored without a range check.
                    case "canal", "channel" -> r.channel = Integer.parseInt(t[1]) % 3;
                    case "duree", "durée", "length" -> baseDur = Integer.parseInt(t[1]);
                    case "boucle" -> loop = true;
                    case "volume" -> volume[voice(t[1])] = Integer.parseInt(t[2]);
                    case "relache", "relâche", "release" -> release[voice(t[1])] = Integer.parseInt(t[2]);
                    case "bruit" -> noise[voice(t[1])] = Integer.parseInt(t[2]);
                    // The period is split across two registers: the low byte goes to 2v and the
                    // rest to 2v+1.
                    case "tone" -> {
                        int v = voice(t[1]), p = Integer.parseInt(t[2]);
                        immediate.add(load(2 * v, p & 0xFF));
                        immediate.add(load(2 * v + 1, p >> 8));
                    }
                    case "vol" -> immediate.add(load(8 + voice(t[1]), Integer.parseInt(t[2])));
                    case "noise" -> immediate.add(load(6, Integer.parseInt(t[1])));
                    case "load" -> immediate.add(load(Integer.parseInt(t[1]), Integer.parseInt(t[2])));
                    // Directives de sequence :
                    case "pause" -> immediate.add(pause(Integer.parseInt(t[1])));
                    case "repeat" -> immediate.add(repeat(Integer.parseInt(t[1])));
                    case "loop" -> immediate.add(LOOP);
                    case "stop" -> immediate.add(STOP);
                    default -> r.errors.add("ligne " + lineNo + " : mot inconnu '" + t[0] + "'");
                }
            } catch (RuntimeException e) {
                r.errors.add("ligne " + lineNo + " : " + e.getMessage());
            }
        }

        // The `immediate` words are copied alone when the source has no voice line, and ahead of
        // the voices otherwise.
        if (voices.isEmpty()) {
            // Registres bruts seulement : recopies tels quels.
            r.words.addAll(immediate);
        } else {
            // Mise en forme plate : pour chaque tick, la liste des registres a
            // envoyer. On produit le delta avec le tick precedent.
            TreeMap<Integer, List<Integer>> score = new TreeMap<>();
            // The length in ticks of the longest voice. The output timeline ends here.
            int total = 0;
            for (var e : voices.entrySet()) {
                int ch = e.getKey();
                // The running start tick of the current token within this voice.
                int t = 0;
                for (String tok0 : e.getValue()) {
                    if (tok0.isEmpty()) continue;
                    int dur = baseDur;
                    String note = tok0;
                    // Only one of '*' or '/' is handled per token, and it comes after any '!'
                    // volume, as in DO4!8*2. With duration 42, DO4*2 lasts 84, DO4/2 lasts 21, and
                    // DO4/100 is raised to 1. A bad count or a zero fraction is logged and the base
                    // duration stays.
                    if (note.contains("*")) {
                        try { dur *= Integer.parseInt(note.substring(note.indexOf('*') + 1)); }
                        catch (NumberFormatException ex) { r.errors.add("duree invalide : " + tok0); }
                        note = note.substring(0, note.indexOf('*'));
                    } else if (note.contains("/")) {
                        try { dur = Math.max(1, baseDur / Integer.parseInt(note.substring(note.indexOf('/') + 1))); }
                        catch (NumberFormatException | ArithmeticException ex) { r.errors.add("duree invalide : " + tok0); }
                        note = note.substring(0, note.indexOf('/'));
                    }
                    // The tick entry is created even for '.', so the hold still marks a time
                    // boundary in the output.
                    List<Integer> tick = score.computeIfAbsent(t, k -> new ArrayList<>());
                    int vol = volume[ch];
                    if (note.contains("!")) {
                        // The hex volume is masked to 0..15. On a parse error the voice default
                        // stays in use and an error is logged.
                        try { vol = Integer.parseInt(note.substring(note.indexOf('!') + 1), 16) & 0x0F; }
                        catch (NumberFormatException ex) { r.errors.add("volume invalide : " + note); }
                        note = note.substring(0, note.indexOf('!'));
                    }
                    // '-' only silences the voice's volume register. '.' adds nothing, so the
                    // previous registers keep sounding.
                    if (note.equals("-")) {
                        tick.add(load(8 + ch, 0));
                    } else if (!note.equals(".")) {
                        try {
                            // A noise voice writes the noise period to register 6 instead, and the
                            // note name is not looked up.
                            if (noise[ch] >= 0) tick.add(load(6, noise[ch]));
                            else {
                                int p = period(note);
                                tick.add(load(2 * ch, p & 0xFF));
                                tick.add(load(2 * ch + 1, p >> 8));
                            }
                            tick.add(load(8 + ch, vol));
                            // Relache : a 2/3 de la note, seul le volume
                            // redescend -- les frequences restent.
                            int rel = release[ch] > 0
                                    ? Math.min(release[ch], Math.max(0,
                                    vol - (volume[ch] - release[ch]))) : 0;
                            // The release event lands at two thirds of the note, rounded down, so
                            // 42 ticks gives tick t+28. Notes shorter than 3 ticks get no release.
                            if (release[ch] > 0 && dur >= 3) {
                                score.computeIfAbsent(t + dur * 2 / 3, k -> new ArrayList<>())
                                        .add(load(8 + ch, rel));
                            }
                        } catch (IllegalArgumentException ex) {
                            // An unknown note is reported, but t still advances below, so the
                            // notes after it keep their timing.
                            r.errors.add(ex.getMessage());
                        }
                    }
                    t += dur;
                }
                total = Math.max(total, t);
            }
            r.words.addAll(immediate);
            // When looping, the table opens with a repeat of the maximum count, after the
            // `immediate` words, and the LOOP word is added after the last tick.
            if (loop) r.words.add(repeat(0x0FFF));
            List<Integer> times = new ArrayList<>(score.keySet());
            final int end = total;
            // Release events scheduled at or beyond the end of the longest voice are dropped.
            times.removeIf(k -> k >= end);
            // Tick 0 is forced in, so any silence before the first event is still covered by a
            // pause.
            if (times.isEmpty() || times.get(0) != 0) times.add(0, 0);
            // Registres du PSG : n'envoyer un registre que si sa valeur change.
            int[] last = new int[16];
            Arrays.fill(last, -1);
            for (int i = 0; i < times.size(); i++) {
                int t = times.get(i);
                for (int load : score.getOrDefault(t, List.of())) {
                    int sreg = (load >> 8) & 0x0F, sval = load & 0xFF;
                    // The check spans all voices. If two voices write the same value to register 6
                    // on one tick, it is sent only once.
                    if (last[sreg] == sval) continue;
                    last[sreg] = sval;
                    r.words.add(load);
                }
                // The gap reaches to the next event tick, or to `total` for the last one. It is
                // split into pauses of at most 4095, so a gap of 5000 becomes 4095 then 905.
                int gap = (i + 1 < times.size() ? times.get(i + 1) : total) - t;
                while (gap > 0) {
                    int p = Math.min(gap, 0x0FFF);
                    r.words.add(pause(p));
                    gap -= p;
                }
            }
            if (loop) {
                r.words.add(LOOP);
            } else {
                // Couper le PSG a la fin (sinon la derniere note tient).
                for (int ch : voices.keySet()) r.words.add(load(8 + ch, 0));
            }
        }
        // Fin : trois mots STOP terminent la table.
        r.words.add(STOP);
        // The three STOP words are also added in the raw-register case.
        r.words.add(STOP);
        r.words.add(STOP);
        return r;
    }

    /**
     * Only the first character counts, case-insensitively, so "b" and "Bass" both give 1.
     */
    private static int voice(String s) {
        int v = Character.toUpperCase(s.charAt(0)) - 'A';
        if (v < 0 || v > 2) throw new IllegalArgumentException("voie A, B ou C attendue : " + s);
        return v;
    }
}
