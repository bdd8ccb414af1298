/*
 * Converts either a MIDI file or a decoded audio signal into a three-voice MusicGrid made of
 * fixed-length time steps. fromMidi turns note-on/off pairs into timed notes using the file's
 * tempo map, assigns channels to voices by average pitch, and then samples every step. decode
 * produces mono 22050 Hz floats, either directly from WAV or through an ffmpeg process. fromAudio
 * runs one windowed FFT per step, scores semitones by their harmonics and picks one pitch per
 * voice. Both paths take their grid settings from base() and fill cells the same way: a made note
 * starts a sound, "-" marks where a voice falls silent, and "" leaves it unchanged.
 */
package fr.lansavel.gen;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Transcription automatique ("audio vers notes").
 *
 * Deux entrées :
 *   - FICHIER MIDI : on lit les vraies notes.
 *     On distingue les voix par les canaux d'origine (la mélodie et le
 *     couplet vont souvent sur des canaux différents).
 *   - FICHIER AUDIO (WAV, ou MP3 via ffmpeg) : on fait une analyse
 *     spectrale. C'est une approximation.
 *
 * Limite assumée, comme pour tous les chips sonores : trois voix seulement,
 * une seule note par voix à un instant donné. Une piste riche devient une
 * mélodie plus un accompagnement, grosso modo.
 */
public class MusicImport {

    /**
     * Settings shared by fromMidi and fromAudio; set them before calling either.
     */
    public static class Options {
        public double bpm = 0;            // 0 = détecter / garder celui du fichier
        public int stepsPerBeat = 4;      // 4 = doubles croches
        public double start = 0;          // secondes (permet d'éviter l'intro)
        /**
         * The step count is also capped at 4000, whatever this allows.
         */
        public double maxSeconds = 45.0;
        /**
         * In fromMidi this only takes effect if channel 9 actually has notes. In fromAudio it
         * always replaces pitched voice C with drum detection.
         */
        public boolean drums = true;      // récupérer la batterie sur la voie C
        public boolean release = true;    // atténuation naturelle
        public boolean loop = true;
        public int transpose = 0;
        /**
         * Multiplied by the loudest semitone score of the whole piece; the bass uses 0.8 times
         * this floor and voice C 1.3 times.
         */
        public double threshold = 0.12; // seuil de détection (fraction du max)
    }

    // ---------------------------------------------------------------- MIDI

    private record Note(double start, double end, int pitch, int vel, int ch) {}

    /**
     * Makes two passes over all tracks merged by tick: the first collects tempo changes, so that
     * sec() knows the full tempo map before the second pass pairs notes.
     */
    public static MusicGrid fromMidi(File file, Options opt, Consumer<String> log) throws Exception {
        Sequence seq = MidiSystem.getSequence(file);
        int ppq = seq.getResolution();

        // Changements de tempo (pour transformer les ticks en secondes)
        TreeMap<Long, Integer> tempos = new TreeMap<>(); // tick -> microsec/noire
        // The default is 500000 microseconds per quarter (120 BPM) until a tempo event arrives; an
        // event at tick 0 overwrites it.
        tempos.put(0L, 500000);
        List<Note> notes = new ArrayList<>();
        // The key packs the channel above the note number, so channel 2 note 60 gives 2*256+60 =
        // 572 and equal pitches on different channels never collide.
        Map<Integer, long[]> open = new HashMap<>(); // key note/canal -> {tick, vel}

        // On lit pour connaître le tempo d'abord
        List<MidiEvent> events = new ArrayList<>();
        for (Track t : seq.getTracks())
            for (int i = 0; i < t.size(); i++) events.add(t.get(i));
        // List.sort is stable, so events on the same tick keep their track order.
        events.sort(Comparator.comparingLong(MidiEvent::getTick));

        for (MidiEvent ev : events) {
            if (ev.getMessage() instanceof MetaMessage mm && mm.getType() == 0x51) {
                byte[] d = mm.getData();
                // Tempo meta data is a 24-bit big-endian count of microseconds per quarter note.
                int us = ((d[0] & 255) << 16) | ((d[1] & 255) << 8) | (d[2] & 255);
                tempos.put(ev.getTick(), us);
            }
        }
        if (seq.getDivisionType() != Sequence.PPQ)
            throw new IOException("fichier MIDI en SMPTE non pris en charge");

        for (MidiEvent ev : events) {
            if (!(ev.getMessage() instanceof ShortMessage sm)) continue;
            int cmd = sm.getCommand(), ch = sm.getChannel();
            int key = (ch << 8) | sm.getData1();
            // A note-on with velocity 0 is treated as a note-off, as in the MIDI standard.
            boolean noteOn = cmd == ShortMessage.NOTE_ON && sm.getData2() > 0;
            boolean noteOff = cmd == ShortMessage.NOTE_OFF
                    || (cmd == ShortMessage.NOTE_ON && sm.getData2() == 0);
            if (noteOn) {
                // Retriggering a key that is still sounding ends the earlier note at the new
                // onset, so the two become consecutive notes.
                long[] prev = open.remove(key);
                if (prev != null) notes.add(new Note(sec(prev[0], tempos, ppq),
                        sec(ev.getTick(), tempos, ppq), sm.getData1(), (int) prev[1], ch));
                open.put(key, new long[]{ev.getTick(), sm.getData2()});
            } else if (noteOff) {
                // A note-off with no open note is ignored; notes still open when the events run
                // out are never added.
                long[] prev = open.remove(key);
                if (prev != null) notes.add(new Note(sec(prev[0], tempos, ppq),
                        sec(ev.getTick(), tempos, ppq), sm.getData1(), (int) prev[1], ch));
            }
        }

        // Only the first tempo entry sets the grid, so later tempo changes stretch note times but
        // not the step length. Example: 500000 gives 120 BPM, and with 4 steps per beat stepSec =
        // 0.125 s.
        double bpm = opt.bpm > 0 ? opt.bpm : 60_000_000.0 / tempos.firstEntry().getValue();
        double stepSec = 60.0 / (bpm * opt.stepsPerBeat);
        // Channel 9 is zero-based General MIDI channel 10, the percussion channel.
        boolean hasDrums = opt.drums && notes.stream().anyMatch(n -> n.ch == 9);
        log.accept(String.format("MIDI : %d notes, tempo %.0f, %s", notes.size(), bpm,
                hasDrums ? "batterie sur la voie C" : "sans batterie"));

        // Choix des 3 voix : on essaie de séparer par canal. Le canal le plus
        // aigu (mélodie) et le plus grave (basse/couplet) vont sur A et B,
        // les autres canaux sur C.
        double end = notes.stream().mapToDouble(n -> n.end).max().orElse(0);
        // voix A = canal le plus aigu, voix B = canal le plus grave,
        // voix C = tout le reste (on prend la note la plus aiguë).
        Map<Integer, Double> chPitch = new TreeMap<>();
        // Averages pitch per non-drum channel; the TreeMap keeps only channels that have notes.
        for (int c = 0; c < 16; c++) {
            if (c == 9) continue;
            int fc = c;
            notes.stream().filter(n -> n.ch == fc)
                    .mapToInt(Note::pitch).average()
                    .ifPresent(a -> chPitch.put(fc, a));
        }
        List<Integer> chans = new ArrayList<>(chPitch.keySet());
        // Sorts channels by descending average pitch.
        chans.sort((x, y) -> Double.compare(chPitch.get(y), chPitch.get(x)));
        Map<Integer, Integer> role = new HashMap<>(); // canal -> 0=A 1=B 2=C
        // The highest channel goes to A and the lowest to B, and every other channel to C. With a
        // single channel, role has size 1 and the per-step loop falls back to sorting by pitch.
        if (chans.size() >= 1) role.put(chans.get(0), 0);
        if (chans.size() >= 2) role.put(chans.get(chans.size() - 1), 1);
        for (int i = 0; i < chans.size(); i++)
            role.putIfAbsent(chans.get(i), 2);
        if (chans.size() >= 2) {
            log.accept("canaux : " + chans + " -> A = canal " + (chans.get(0) + 1)
                    + ", B = canal " + (chans.get(chans.size() - 1) + 1));
        }

        // Example: notes end at 30 s, start 0, maxSeconds 45, stepSec 0.125 gives ceil(30/0.125) =
        // 240 steps.
        int totalSteps = (int) Math.min(Math.ceil((Math.min(end, opt.start + opt.maxSeconds) - opt.start) / stepSec), 4000);
        MusicGrid g = base(opt, stepSec, hasDrums);
        g.resize(Math.max(1, totalSteps));

        // The last pitch written per voice, -2 after a silent step and -1 before anything. For
        // drum voice C it is 1 after a hit and 0 otherwise.
        int[] lastP = {-1, -1, -1};
        for (int s = 0; s < totalSteps; s++) {
            double t0 = opt.start + s * stepSec, t1 = t0 + stepSec;
            // notes actives dans ce pas, par voix
            List<Note> act = new ArrayList<>();
            boolean drumHit = false;
            for (Note n : notes) {
                // A note counts only if it overlaps the middle half of the step. With stepSec
                // 0.125 and step [1.0, 1.125), a note ending at 1.03 is skipped because it ends at
                // or before 1.03125. Drum notes, often shorter, are tested by their onset alone.
                if (n.ch != 9 && (n.end <= t0 + stepSec * 0.25 || n.start >= t1 - stepSec * 0.25)) continue;
                if (n.ch == 9) {
                    // Onsets are tested against the step shifted back a quarter, so each drum
                    // onset lands in exactly one step.
                    if (n.start >= t0 - stepSec * 0.25 && n.start < t1 - stepSec * 0.25) drumHit = true;
                    continue;
                }
                act.add(n);
            }
            Note[] pick = new Note[3];
            // Voice B keeps the lowest note of its channels and A and C the highest. Notes on C
            // channels are dropped when drums occupy C.
            if (role.size() >= 2) {
                for (Note n : act) {
                    int r = role.getOrDefault(n.ch, 2);
                    if (r == 2 && hasDrums) continue;
                    if (pick[r] == null || (r == 1 ? n.pitch < pick[r].pitch : n.pitch > pick[r].pitch))
                        pick[r] = n;
                }
            } else {
                // pas de séparation par canal : mélodie la plus aiguë sur A,
                // la plus grave sur B, celle du milieu sur C.
                act.sort(Comparator.comparingInt(Note::pitch));
                pick[0] = act.isEmpty() ? null : act.get(act.size() - 1);
                pick[1] = act.size() > 1 ? act.get(0) : null;
                // With three active notes, size/2 = 1 selects the middle pitch.
                pick[2] = act.size() > 2 && !hasDrums ? act.get(act.size() / 2) : null;
            }
            for (int v = 0; v < 3; v++) {
                String cell;
                if (hasDrums && v == 2) {
                    // "C4" marks a hit; the step right after a hit gets "-", and later steps get
                    // "".
                    cell = drumHit ? "C4" : (lastP[2] == 1 ? "-" : "");
                    lastP[2] = drumHit ? 1 : 0;
                } else {
                    Note n = pick[v];
                    // The first silent step after a note (or step 0) writes "-", and further
                    // silent steps write "".
                    if (n == null) cell = lastP[v] == -2 ? "" : "-";
                    else {
                        // A note is a fresh attack if it began no more than a quarter step before
                        // t0. A sustained note writes "" unless a different pitch was chosen than
                        // the last written one.
                        boolean attack = n.start >= t0 - stepSec * 0.25;
                        int p = n.pitch + opt.transpose;
                        cell = attack || lastP[v] != p ? MusicGrid.make(p, vol(n.vel)) : "";
                        lastP[v] = p;
                    }
                    if (n == null) lastP[v] = -2;
                }
                // Relies on g.resize having created a row array for every step.
                g.rows.get(s)[v] = cell;
            }
        }
        g.used[1] = true; g.used[2] = true;
        return g;
    }

    /**
     * Walks the tempo segments that start before tick, adding each segment's duration. Example:
     * ppq 480, tempos {0:500000, 960:250000}, tick 1440 gives 1.0 s for ticks 0 to 960 plus 0.25 s
     * for the remaining 480, so 1.25 s.
     */
    private static double sec(long tick, TreeMap<Long, Integer> tempos, int ppq) {
        double t = 0; long lastT = 0; int cur = 500000;
        for (var e : tempos.entrySet()) {
            if (e.getKey() >= tick) break;
            t += (e.getKey() - lastT) * (double) cur / ppq / 1e6;
            lastT = e.getKey(); cur = e.getValue();
        }
        return t + (tick - lastT) * (double) cur / ppq / 1e6;
    }

    /**
     * Maps velocity 0..127 to volume 7..15 on a square-root curve: 127 gives 15, 64 gives 12.68,
     * rounded to 13.
     */
    private static int vol(int vel) {
        return (int) Math.round(7 + 8 * Math.sqrt(vel / 127.0));
    }

    /**
     * Sets volumes and releases per voice; with drums, C gets noise 6 and no release. The rows are
     * emptied, so callers must resize before writing cells.
     */
    private static MusicGrid base(Options opt, double stepSec, boolean drums) {
        MusicGrid g = new MusicGrid();
        g.setStepSeconds(stepSec);
        g.loop = opt.loop;
        g.volume[0] = 13; g.volume[1] = 12; g.volume[2] = drums ? 11 : 10;
        if (opt.release) { g.release[0] = 9; g.release[1] = 8; g.release[2] = 6; }
        else { g.release[0] = 0; g.release[1] = 0; g.release[2] = 0; }
        if (drums) { g.noise[2] = 6; g.release[2] = 0; }
        Arrays.fill(g.used, true);
        g.rows.clear(); // on remplit nous-mêmes
        return g;
    }

    // ------------------------------------------------------------ AUDIO MP3

    /**
     * Décode un MP3/WAV en échantillons mono 22050 Hz.
     * Les fichiers autres que WAV passent par ffmpeg.
     */
    public static float[] decode(File file, Consumer<String> log) throws Exception {
        // Locale.ROOT keeps the extension test independent of the user's locale.
        String name = file.getName().toLowerCase(Locale.ROOT);
        File wav = file;
        if (!name.endsWith(".wav")) {
            // The temporary WAV is removed when the JVM exits.
            wav = File.createTempFile("lansavel", ".wav");
            wav.deleteOnExit();
            // Asks ffmpeg for mono 22050 Hz WAV; -y lets it overwrite the temporary file that
            // already exists.
            List<String> cmd = List.of("ffmpeg", "-y", "-loglevel", "error",
                    "-i", file.getAbsolutePath(), "-ac", "1", "-ar", "22050",
                    "-f", "wav", wav.getAbsolutePath());
            log.accept("ffmpeg : conversion en WAV…");
            Process p;
            // Failing to start the process, for example when ffmpeg is not installed, becomes an
            // IOException with an install hint.
            try { p = new ProcessBuilder(cmd).redirectErrorStream(true).start(); }
            catch (IOException e) {
                throw new IOException("ffmpeg est nécessaire pour lire les MP3 : sudo apt install ffmpeg");
            }
            // Stderr is merged into stdout and read fully before waitFor, so the output becomes
            // the error message on a non-zero exit.
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IOException("ffmpeg : " + out);
        }
        try (AudioInputStream in0 = AudioSystem.getAudioInputStream(wav)) {
            AudioFormat want = new AudioFormat(22050, 16, 1, true, false);
            // Requests 16-bit signed little-endian mono 22050 Hz. If that conversion is
            // unsupported, the original format is kept and decoded by the generic loop below.
            AudioInputStream in = AudioSystem.isConversionSupported(want, in0.getFormat())
                    ? AudioSystem.getAudioInputStream(want, in0) : in0;
            AudioFormat f = in.getFormat();
            byte[] raw = in.readAllBytes();
            int ch = f.getChannels(), bytes = f.getSampleSizeInBits() / 8;
            int n = raw.length / (ch * bytes);
            float[] out = new float[n];
            boolean be = f.isBigEndian();
            for (int i = 0; i < n; i++) {
                float acc = 0;
                for (int c = 0; c < ch; c++) {
                    int o = (i * ch + c) * bytes, s;
                    // 8-bit WAV is unsigned: it is centred on 128 and scaled up to the 16-bit
                    // range.
                    if (bytes == 1) s = ((raw[o] & 255) - 128) << 8;
                    else s = be ? (raw[o] << 8) | (raw[o + 1] & 255)
                                : (raw[o + 1] << 8) | (raw[o] & 255);
                    // Scales to roughly [-1, 1) and averages all channels into one mono sample.
                    acc += s / 32768f;
                }
                out[i] = acc / ch;
            }
            // Needed only when the converter could not deliver 22050 Hz.
            if (f.getSampleRate() != 22050) out = resample(out, f.getSampleRate(), 22050);
            return out;
        }
    }

    /**
     * Linear interpolation. From 44100 to 22050, p = 2i has no fraction, so o[i] = a[2i];
     * positions past the end clamp to the last sample.
     */
    private static float[] resample(float[] a, float from, float to) {
        int n = (int) ((double) a.length * to / from);
        float[] o = new float[n];
        for (int i = 0; i < n; i++) {
            double p = i * (double) from / to;
            int k = (int) p; double fr = p - k;
            o[i] = (float) (k + 1 < a.length ? a[k] * (1 - fr) + a[k + 1] * fr : a[Math.min(k, a.length - 1)]);
        }
        return o;
    }

    /** Détection du tempo : pics d'énergie + autocorrélation. */
    public static double detectBpm(float[] s) {
        // 512 samples is about 23.2 ms at 22050 Hz; the code assumes that sample rate.
        int hop = 512;
        double[] env = new double[s.length / hop];
        double prev = 0;
        for (int i = 0; i < env.length; i++) {
            double e = 0;
            for (int j = 0; j < hop; j++) e += s[i * hop + j] * s[i * hop + j];
            e = Math.sqrt(e);
            // Only rises in frame magnitude count, so sustained loud passages add nothing and
            // onsets stand out.
            env[i] = Math.max(0, e - prev); // flux montant
            prev = e;
        }
        double secPerHop = hop / 22050.0;
        double bestBpm = 120, bestVal = -1;
        // Tries 60 to 180 BPM in half steps. 120 BPM gives a lag of 0.5 s / 0.02322 s ≈ 21.5 hops;
        // acf handles the fraction.
        for (double bpm = 60; bpm <= 180; bpm += 0.5) {
            double lag = 60.0 / bpm / secPerHop;
            double acc = acf(env, lag);
            if (acc > bestVal) { bestVal = acc; bestBpm = bpm; }
        }
        // L'autocorrélation a tendance à trouver la moitié du tempo ; si un tempo deux
        // fois plus élevé fait au moins moitié aussi bien, on le prend (évite 70 au lieu de 140).
        if (bestBpm < 90 && acf(env, 60.0 / (bestBpm * 2) / secPerHop) > 0.5 * bestVal)
            bestBpm *= 2;
        return bestBpm;
    }

    /**
     * Interpolates the lagged envelope between l0 and l0+1. For lag 21.5 each term is
     * env[i]*(0.5*env[i+21] + 0.5*env[i+22]).
     */
    private static double acf(double[] env, double lag) {
        int l0 = (int) lag; double fr = lag - l0; double acc = 0;
        for (int i = 0; i + l0 + 1 < env.length; i++)
            acc += env[i] * (env[i + l0] * (1 - fr) + env[i + l0 + 1] * fr);
        return acc;
    }

    /**
     * Transcription par FFT.
     *
     * Idée : la fondamentale de chaque note est forte. On cumule l'énergie
     * sur les fréquences correspondant à chaque demi-ton (fondamentale + 4
     * harmoniques). On prend le plus fort parmi les aigus (voix A), parmi les
     * graves (voix B), et sans batterie un troisième au milieu (voix C) ;
     * la batterie se lit sur l'énergie du suraigu.
     */
    public static MusicGrid fromAudio(float[] audio, Options opt, Consumer<String> log) {
        double bpm = opt.bpm > 0 ? opt.bpm : detectBpm(audio);
        double stepSec = 60.0 / (bpm * opt.stepsPerBeat);
        // SR must match the 22050 Hz that decode produces. N = 4096 gives about 186 ms windows and
        // about 5.38 Hz per bin.
        final int SR = 22050, N = 4096;
        int start = (int) (opt.start * SR);
        // Example: 60 s of audio, start 10, maxSeconds 45 and stepSec 0.125 gives 45/0.125 = 360
        // steps, truncated rather than rounded up.
        int totalSteps = (int) Math.min((Math.min((double) audio.length / SR, opt.start + opt.maxSeconds)
                - opt.start) / stepSec, 4000);
        log.accept(String.format("Audio : %.1f s, tempo %.1f, %d pas",
                (double) audio.length / SR, bpm, Math.max(0, totalSteps)));
        // This happens when start lies at or beyond the end of the audio.
        if (totalSteps <= 0) throw new IllegalArgumentException("morceau trop court");

        double[] window = new double[N];
        // A Hann window, which reduces leakage between neighbouring bins.
        for (int i = 0; i < N; i++) window[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (N - 1));

        // énergie par demi-ton, pour les notes (MIDI 28..100)
        double[][] sp = new double[totalSteps][128];
        double[] band = new double[totalSteps];
        // The maxima start just above zero, so later divisions stay finite on silent input.
        double maxSp = 1e-9, maxBand = 1e-9;
        // These buffers are reused for every step, so im must be cleared each time.
        double[] re = new double[N], im = new double[N];
        for (int s = 0; s < totalSteps; s++) {
            // Centres the window on the middle of the step. For step 0 with stepSec 0.125, the
            // centre is 1378, pos = 1378 - 2048 = -670, and samples outside the audio read as
            // zero.
            int pos = start + (int) ((s + 0.5) * stepSec * SR) - N / 2;
            for (int i = 0; i < N; i++) {
                int j = pos + i;
                re[i] = (j >= 0 && j < audio.length) ? audio[j] * window[i] : 0;
                im[i] = 0;
            }
            fft(re, im);
            double[] mag = new double[N / 2];
            for (int i = 0; i < N / 2; i++) mag[i] = Math.hypot(re[i], im[i]);
            // cumul demi-ton, avec pondération des 5 premiers partiels
            for (int midi = 28; midi <= 100; midi++) {
                // Equal temperament with MIDI 69 at 440 Hz.
                double f0 = 440.0 * Math.pow(2, (midi - 69) / 12.0);
                double v = 0;
                for (int h = 1; h <= 5; h++) {
                    // on prend le max dans une petite fenêtre, l'harmonique peut
                    // tomber à +-1 case à cause de l'arrondi FFT
                    int bin = (int) Math.round(f0 * h * N / SR);
                    // Stops once a harmonic reaches the top of the spectrum. MIDI 69, h = 1 gives
                    // bin round(440*4096/22050) = 82.
                    if (bin + 1 >= N / 2) break;
                    // Taking the max over bin ±1 tolerates the harmonic falling beside its rounded
                    // bin.
                    double hv = Math.max(mag[bin], Math.max(mag[bin - 1], mag[bin + 1]));
                    // Weighting by 1/h keeps the fundamental dominant, so a note's octave does not
                    // outscore the note itself.
                    v += hv / h; // les harmoniques valent moins
                }
                sp[s][midi] = v;
                maxSp = Math.max(maxSp, v);
            }
            // batterie : énergie au-dessus de 5 kHz, où l'aigu domine
            double b = 0;
            // Starts at bin 928 (5000*4096/22050) and sums up to the Nyquist bin.
            for (int i = (int) (5000.0 * N / SR); i < N / 2; i++) b += mag[i];
            band[s] = b;
            maxBand = Math.max(maxBand, b);
        }

        MusicGrid g = base(opt, stepSec, opt.drums);
        g.resize(totalSteps);
        // Pitch (-1 for none) and volume per voice per step, kept separate so the pitches can be
        // smoothed before cells are written.
        int[][] evP = new int[3][totalSteps];
        int[][] evV = new int[3][totalSteps];
        for (int s = 0; s < totalSteps; s++) {
            int a = best(sp[s], 55, 96, -1, -1, maxSp * opt.threshold);     // mélodie : MIDI 55 à 96
            int b = best(sp[s], 28, 54, -1, -1, maxSp * opt.threshold * 0.8); // basse : MIDI 28 à 54
            // Voice C must lie away from A and B in pitch class (see near) and beat a 1.3 times
            // higher floor.
            int c = opt.drums ? -1 : best(sp[s], 48, 84, a, b, maxSp * opt.threshold * 1.30);
            int[] ps = {a, b, c};
            for (int v = 0; v < 3; v++) {
                evP[v][s] = ps[v];
                // Volume drops 4 per halving of energy relative to the loudest score, clamped to
                // 6..15; a ratio of 0.25 gives 15 - 8 = 7.
                evV[v][s] = ps[v] < 0 ? 0
                        : (int) Math.round(Math.max(6, Math.min(15, 15 + 4 * Math.log(sp[s][ps[v]] / maxSp) / Math.log(2))));
            }
        }
        // lissage : une valeur isolée entre deux voisins identiques prend leur valeur
        for (int v = 0; v < 3; v++) evP[v] = median3(evP[v]);

        double prevBand = 0;
        for (int s = 0; s < totalSteps; s++) {
            for (int v = 0; v < (opt.drums ? 2 : 3); v++) {
                // The sentinel -9 for step 0 keeps the first note from looking like a
                // continuation.
                int p = evP[v][s], pp = s > 0 ? evP[v][s - 1] : -9;
                String cell;
                // Writes "-" when a note just ended or at step 0, and "" while silence continues.
                if (p < 0) cell = (pp < 0 && s > 0) ? "" : "-";
                else {
                    // A repeated pitch is re-attacked when its energy grows by more than 1.6 times
                    // from the previous step.
                    boolean attack = p == pp && s > 0
                            && sp[s][p] > 1.6 * sp[s - 1][p]; // regain de vigueur
                    // A step that smoothing filled was silent (volume 0): it takes the volume of
                    // the step before, which holds the same pitch.
                    cell = (p == pp && !attack) ? "" : MusicGrid.make(p + opt.transpose, evV[v][s] > 0 ? evV[v][s] : evV[v][s - 1]);
                }
                g.rows.get(s)[v] = cell;
            }
            if (opt.drums) {
                // A hit needs at least 35% of the loudest band and 30% more than the previous
                // step. With max 100, previous 30 and current 40: 40 > 35 and 40 > 39, so it is a
                // hit.
                boolean hit = band[s] > maxBand * 0.35 && band[s] > prevBand * 1.3;
                // A hit writes pitch 60 with volume 9..15, and the step after it gets "-".
                g.rows.get(s)[2] = hit ? MusicGrid.make(60, (int) Math.round(9 + 6 * band[s] / maxBand))
                        : (s > 0 && !g.rows.get(s - 1)[2].isEmpty() && !g.rows.get(s - 1)[2].equals("-") ? "-" : "");
                prevBand = band[s];
            }
        }
        return g;
    }

    /**
     * Returns -1 when no pitch beats the floor; the strict comparison keeps the lower pitch on
     * ties.
     */
    private static int best(double[] sp, int lo, int hi, int skip1, int skip2, double floor) {
        int bestP = -1; double bestV = floor;
        for (int p = lo; p <= hi; p++) {
            if (near(p, skip1) || near(p, skip2)) continue; // ni unisson/octave ni demi-ton avec une autre voix
            if (sp[p] > bestV) { bestV = sp[p]; bestP = p; }
        }
        return bestP;
    }

    /**
     * True for the same pitch class or a semitone either side, in any octave: 60 vs 73 gives 1 and
     * 60 vs 71 gives 11, both near. A negative other never blocks anything.
     */
    private static boolean near(int p, int other) {
        if (other < 0) return false;
        int d = Math.abs(p - other) % 12;
        return d <= 1 || d == 11;
    }

    /**
     * Reads only the input, so corrections don't cascade. [60,62,60] becomes [60,60,60], and
     * [60,-1,60] fills the one-step gap. The end elements are never changed.
     */
    private static int[] median3(int[] a) {
        int[] o = a.clone();
        for (int i = 1; i + 1 < a.length; i++) {
            if (a[i - 1] == a[i + 1] && a[i] != a[i - 1]) o[i] = a[i - 1];
        }
        return o;
    }

    /** FFT itérative radix-2, réelle et imaginaire en place. */
    static void fft(double[] re, double[] im) {
        // n must be a power of two, which N = 4096 satisfies.
        int n = re.length;
        // Steps j through the bit-reversed order of i by incrementing from the top bit, swapping
        // each pair only once.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        // Butterfly passes of doubling size; the twiddle factor starts at 1 and is rotated by
        // angle -2π/len after each k.
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len, wr = Math.cos(ang), wi = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = a + len / 2;
                    double ur = re[b] * cr - im[b] * ci, ui = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - ur; im[b] = im[a] - ui;
                    re[a] += ur; im[a] += ui;
                    double t = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = t;
                }
            }
        }
    }
}
