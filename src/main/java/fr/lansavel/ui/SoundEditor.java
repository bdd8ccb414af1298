/*
 * Edits a sound source text file in a code area with syntax highlighting, compiles it on demand
 * and plays the result. Every text change marks the tab dirty and recomputes all style spans
 * through hl. check runs SoundCompiler over the whole text and reports either the instruction
 * count or the joined errors in the status label. play reuses check and, when it found no error,
 * stops any running playback, renders PCM and starts it. Closing the tab also stops the synth.
 */
package fr.lansavel.ui;

import fr.lansavel.gen.AySynth;
import fr.lansavel.gen.SoundCompiler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

public class SoundEditor extends EditorTab {
    private final CodeArea area = new CodeArea();
    private final Label status = new Label();
    private final AySynth synth = new AySynth();

    /**
     * Alternatives are tried left to right at each position, so the first one that fits wins. A
     * semicolon starts a comment running to end of line. V matches a channel letter A, B or C plus
     * a colon at a line start, since MULTILINE makes ^ match per line. K matches whole keywords,
     * and N matches a note letter, an optional sharp and one octave digit, such as C#4.
     * CASE_INSENSITIVE applies to all of them.
     */
    private static final Pattern SOUND = Pattern.compile(
            "(?<C>;[^\n]*)|(?<V>^\\s*[ABCabc]\\s*:)|(?<K>\\b(vitesse|canal|duree|boucle|volume|relache|bruit"
                    + "|TONE|VOL|NOISE|LOAD|PAUSE|REPEAT|LOOP|STOP)\\b)|(?<N>\\b[A-Ga-g]#?[0-9]\\b)",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    public SoundEditor(Path file) throws Exception {
        super(file);
        area.replaceText(Files.readString(file, StandardCharsets.UTF_8));
        area.setParagraphGraphicFactory(LineNumberFactory.get(area));
        area.getStyleClass().add("asm");
        area.textProperty().addListener((o, a, b) -> {
            dirty.set(true);
            area.setStyleSpans(0, hl(b));
        });
        // The listener is added after the file text is loaded, so the first highlighting has to be
        // applied here.
        area.setStyleSpans(0, hl(area.getText()));
        Button play = new Button("▶ Écouter");
        Button stop = new Button("■ Stop");
        Button check = new Button("Vérifier");
        play.setOnAction(e -> play());
        stop.setOnAction(e -> synth.stop());
        check.setOnAction(e -> check());
        Label help = new Label(
                "Musique : « A: A4 C5 E5*2 - . »  (note+octave, *n / /n durée, - silence, . prolonge) ; "
                        + "réglages : vitesse, duree, boucle, volume, relache, bruit.\n"
                        + "Bruitage : TONE B 60 / VOL B 13 / NOISE 10 / PAUSE n / REPEAT n / LOOP / STOP "
                        + "(instructions DMA de l'ASIC).");
        help.setWrapText(true);
        ToolBar tb = new ToolBar(play, stop, check, new Separator(), status);
        VBox top = new VBox(tb, help);
        help.setPadding(new javafx.geometry.Insets(4, 8, 4, 8));
        setContent(new BorderPane(new VirtualizedScrollPane<>(area), top, null, null, null));
        setOnClosed(e -> synth.stop());
        // Compiling once fills the status label for the loaded file; dirty is then reset so
        // opening counts as unmodified.
        check();
        dirty.set(false);
    }

    /**
     * On success it shows the word count and the size at two bytes per word, so 12 instructions
     * give 24 octets. Otherwise it shows the errors joined by semicolons in red. It returns the
     * result so play can reuse it.
     */
    private SoundCompiler.Result check() {
        var r = SoundCompiler.compile(area.getText());
        status.setText(r.errors.isEmpty()
                ? r.words.size() + " instructions (" + (r.words.size() * 2) + " octets), canal " + r.channel
                        + ", vitesse " + r.speed
                : "Erreur : " + String.join(" ; ", r.errors));
        status.setStyle(r.errors.isEmpty() ? "" : "-fx-text-fill: #c00;");
        return r;
    }

    private void play() {
        var r = check();
        if (!r.errors.isEmpty())
            return;     // l'erreur reste affichée, rien n'est joué
        // Any current playback is stopped before the new buffer is started.
        synth.stop();
        short[] pcm = AySynth.render(r.words, r.speed, 30);
        synth.play(pcm);
    }

    /**
     * Each gap before a match gets an empty style list and each match one style class, and the
     * tail after the last match closes the list, so span lengths always sum to text.length().
     * Example: "A: C4" gives V over 0..2 and N over 3..5, so the lengths are 0, 2, 1, 2, 0.
     */
    static StyleSpans<Collection<String>> hl(String text) {
        var m = SOUND.matcher(text);
        int last = 0;
        StyleSpansBuilder<Collection<String>> b = new StyleSpansBuilder<>();
        while (m.find()) {
            String style = m.group("C") != null ? "comment"
                    : m.group("V") != null ? "label" : m.group("K") != null ? "keyword" : "number";
            b.add(Collections.emptyList(), m.start() - last);
            b.add(Collections.singleton(style), m.end() - m.start());
            last = m.end();
        }
        b.add(Collections.emptyList(), text.length() - last);
        return b.create();
    }

    /**
     * Writes the area text as UTF-8 over the file; if writing throws, the dirty flag stays set.
     */
    @Override
    public void save() throws Exception {
        Files.writeString(file, area.getText(), StandardCharsets.UTF_8);
        dirty.set(false);
    }
}
