/*
 * Converts generated MIDI sequences and synthetic audio into a MusicGrid through MusicImport,
 * using default options or a set tempo and a progress callback that drops its messages. The MIDI
 * grid's text is fed back to SoundCompiler and MusicGrid.parse, which ties import output to what
 * the build accepts. The audio cases only inspect rows, reading the first column through
 * MusicGrid.midiOf.
 */
package fr.lansavel.gen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Le travail de la commande import : MIDI ou WAV vers une grille, puis compilation. */
class MusicImportTest {

    @TempDir Path dir;

    @Test
    void midiVersGrilleCompilee() throws Exception {
        // At 96 ticks per quarter, notes 60, 64, 67 and 72 start every 96 ticks and last 90,
        // leaving a short gap before the next.
        Sequence seq = new Sequence(Sequence.PPQ, 96);
        Track t = seq.createTrack();
        int[] notes = {60, 64, 67, 72};
        for (int i = 0; i < notes.length; i++) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 100), i * 96L));
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 96L + 90));
        }
        File mid = dir.resolve("air.mid").toFile();
        MidiSystem.write(seq, 0, mid);

        // Default options; the progress callback ignores its messages.
        MusicGrid g = MusicImport.fromMidi(mid, new MusicImport.Options(), s -> { });
        SoundCompiler.Result r = SoundCompiler.compile(g.toText());
        assertEquals(0, r.errors.size(), r.errors.toString());
        assertTrue(r.words.size() > 10);
        // MIDI note 60 may be named C4 or C5 depending on the octave convention, so either is
        // accepted.
        assertTrue(g.toText().contains("C4") || g.toText().contains("C5"), g.toText());
        // la grille relit son texte ; une répétition illisible la refuse sans exception
        assertNotNull(MusicGrid.parse(g.toText()));
        // parse reports an unreadable repeat count by returning null, not by throwing.
        assertNull(MusicGrid.parse("A: C4*x"));
    }

    @Test
    void batterieCourte() throws Exception {
        // coups de batterie de 2 ticks (1/12 de pas) au début des pas 0 et 2
        Sequence seq = new Sequence(Sequence.PPQ, 96);
        Track t = seq.createTrack();
        // Channel 9 is the General MIDI percussion channel. Hits at ticks 0 and 48 land on steps 0
        // and 2, so a step is 24 ticks and a 2-tick hit lasts 1/12 of one.
        for (long k : new long[]{0, 48}) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 9, 36, 100), k));
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 9, 36, 0), k + 2));
        }
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100), 0));
        // The melodic note on channel 0 lasts the whole 96-tick quarter.
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 96));
        File mid = dir.resolve("batterie.mid").toFile();
        MidiSystem.write(seq, 0, mid);
        MusicGrid g = MusicImport.fromMidi(mid, new MusicImport.Options(), s -> { });
        // Both short hits survive, each giving C4 in the third column of its row.
        assertEquals("C4", g.rows.get(0)[2], g.toText());
        assertEquals("C4", g.rows.get(2)[2], g.toText());
    }

    @Test
    void wavVersGrille() throws Exception {
        // 22050 samples a second for 3 seconds: n = 66150.
        int sr = 22050, n = sr * 3;
        ByteBuffer b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            // Integer division switches the tone every 11025 samples, half a second: samples 0 to
            // 11024 play 440 Hz, then 330 Hz, and so on.
            double f = (i / (sr / 2)) % 2 == 0 ? 440 : 330;      // deux notes alternées
            b.putShort((short) (12000 * Math.sin(2 * Math.PI * f * i / sr)));
        }
        // 16-bit signed little-endian mono, matching the buffer above.
        AudioFormat fmt = new AudioFormat(sr, 16, 1, true, false);
        File wav = dir.resolve("son.wav").toFile();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b.array()), fmt, n),
                AudioFileFormat.Type.WAVE, wav);

        MusicImport.Options opt = new MusicImport.Options();
        opt.bpm = 120;
        // decode turns the WAV file into samples before fromAudio, as it would for a user's file.
        MusicGrid g = MusicImport.fromAudio(MusicImport.decode(wav, s -> { }), opt, s -> { });
        assertTrue(g.size() > 0);
        // At least one row's first column must read as a note.
        assertTrue(g.rows.stream().anyMatch(r -> MusicGrid.midiOf(r[0]) >= 0), g.toText());
    }

    @Test
    void noteEtSilenceAlternes() {
        // 440 Hz une seconde sur deux : le lissage déplace une note sur un pas muet
        int sr = 22050;
        float[] a = new float[sr * 6];
        // i / sr is the second index: even seconds hold 440 Hz at amplitude 0.4, odd seconds
        // silence.
        for (int i = 0; i < a.length; i++) a[i] = (i / sr) % 2 == 0 ? (float) (0.4 * Math.sin(2 * Math.PI * 440 * i / sr)) : 0;
        MusicImport.Options opt = new MusicImport.Options();
        opt.bpm = 15;
        MusicGrid g = MusicImport.fromAudio(a, opt, s -> { });
        // MIDI note 69 is A4, 440 Hz.
        assertTrue(g.rows.stream().anyMatch(r -> MusicGrid.midiOf(r[0]) == 69), g.toText());
        // No row may carry volume 0 (!0) after smoothing.
        assertTrue(g.rows.stream().noneMatch(r -> r[0].endsWith("!0")), g.toText());
    }
}
