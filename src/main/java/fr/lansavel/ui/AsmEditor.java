/*
 * Éditeur de texte des sources du projet : .asm, .inc, .c, .h, .txt et build/gen.asm. Zone de code
 * RichTextFX avec numéros de ligne et coloration (classes comment, label, keyword, number sous la
 * classe asm, comme SoundEditor), points d'arrêt dans la marge (clic, F9), ligne courante du
 * débogueur (pc-line), barre Rechercher / Remplacer, complétion et aide déléguées à CodeAssist.
 * Le fichier est lu et écrit en ISO-8859-1 (fins de ligne CRLF conservées) ; une empreinte
 * date + taille permet à StudioApp de voir à chaque retour dans la fenêtre s'il a changé sur le
 * disque. Les lignes sont comptées à partir de 0, sauf dans gotoLine*.
 */
package fr.lansavel.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

public class AsmEditor extends EditorTab {

    final CodeArea area = new CodeArea();
    /** Points d'arrêt de ce fichier (lignes à partir de 0), relus par StudioApp après chaque rappel. */
    final Set<Integer> breakpoints;
    private final Runnable onBreakpointsChanged;
    /** .c / .h : règles C pour la coloration, les mots et la complétion. */
    private final boolean cMode;
    private final Pattern hl;
    private final CodeAssist assist;

    private final TextField findField = new TextField();
    final TextField replaceField = new TextField();
    private final HBox replaceRow;
    private final Label findStatus = new Label();
    private final HBox findBar;

    /** Ligne du PC surlignée, -1 = aucune. */
    private int pcLine = -1;
    /** Empreinte « date/taille » du fichier au dernier chargement, enregistrement ou choix. */
    private String stamp = "";
    private boolean crlf;

    /** Assembleur : « ; » commente, un nom en colonne 0 est un label ; « . » et « @ » font partie des mots. */
    private static final Pattern ASM = Pattern.compile("(?<C>;[^\n]*)"
            + "|(?<K>(?<![\\w.@])(?:" + words(SymbolIndex.ASM_WORDS) + ")(?![\\w.@]))"
            + "|(?<L>^[A-Za-z_.@][\\w.@]*:?)"
            + "|(?<N>(?<![\\w.@])(?:[#&$%][0-9A-F]+|0X[0-9A-F]+|[0-9][0-9A-F]*H?)(?![\\w.@]))",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern C = Pattern.compile("(?<C>//[^\n]*|/\\*[\\s\\S]*?\\*/)"
            + "|(?<K>(?<![\\w#])(?:" + words(SymbolIndex.C_WORDS) + ")(?!\\w))"
            + "|(?<L>^[A-Za-z_]\\w*:(?!:))"
            + "|(?<N>\\b(?:0[xX][0-9A-Fa-f]+|\\d+)[uUlL]*\\b)", Pattern.MULTILINE);

    /** Noms du langage en alternative regex, les plus longs d'abord. */
    private static String words(List<SymbolIndex.Sym> syms) {
        return syms.stream().map(SymbolIndex.Sym::name)
                .sorted(Comparator.comparingInt(String::length).reversed())
                .map(Pattern::quote).collect(Collectors.joining("|"));
    }

    /** Lit le fichier ; une erreur de lecture (gen.asm pas encore produit…) remonte à l'appelant. */
    public AsmEditor(Path file, Set<Integer> breakpoints0based, Runnable onBreakpointsChanged) throws IOException {
        super(file);
        this.breakpoints = new TreeSet<>(breakpoints0based);
        this.onBreakpointsChanged = onBreakpointsChanged;
        String n = file.getFileName().toString().toLowerCase(Locale.ROOT);
        cMode = n.endsWith(".c") || n.endsWith(".h");
        hl = cMode ? C : ASM;
        area.getStyleClass().add("asm");
        IntFunction<Node> numbers = LineNumberFactory.get(area);
        area.setParagraphGraphicFactory(line -> gutter(line, numbers.apply(line)));
        area.textProperty().addListener((o, a, b) -> {
            dirty.set(true);
            area.setStyleSpans(0, spans(b));
        });
        load();
        // CodeAssist pose ses filtres clavier avant tout ce que l'éditeur ajoute.
        assist = new CodeAssist(area, file, cMode);

        Button prev = new Button("Précédent");
        Button next = new Button("Suivant");
        Button rep = new Button("Remplacer");
        Button all = new Button("Tout remplacer");
        Button close = new Button("✕");
        prev.setOnAction(e -> findNext(false));
        next.setOnAction(e -> findNext(true));
        rep.setOnAction(e -> replace());
        all.setOnAction(e -> replaceAll());
        close.setOnAction(e -> closeFind());
        findField.setOnAction(e -> findNext(true));
        replaceField.setOnAction(e -> replace());
        replaceRow = new HBox(6, new Label("Remplacer par :"), replaceField, rep, all);
        replaceRow.setAlignment(Pos.CENTER_LEFT);
        findBar = new HBox(6, new Label("Rechercher :"), findField, prev, next, replaceRow, findStatus, close);
        findBar.setAlignment(Pos.CENTER_LEFT);
        findBar.setPadding(new Insets(3, 6, 3, 6));
        findBar.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                closeFind();
                e.consume();
            }
        });
        show(findBar, false);
        setContent(new BorderPane(new VirtualizedScrollPane<>(area), null, null, findBar, null));
        setOnClosed(e -> assist.hideAll());
    }

    private void load() throws IOException {
        String t = Files.readString(file, StandardCharsets.ISO_8859_1);
        crlf = t.contains("\r\n");
        area.replaceText(t);
        area.moveTo(0);
        area.requestFollowCaret();
        area.getUndoManager().forgetHistory();
        stamp = stamp();
        dirty.set(false);
    }

    private String stamp() {
        try {
            return Files.getLastModifiedTime(file).toMillis() + "/" + Files.size(file);
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public void save() throws Exception {
        String t = area.getText();
        Files.writeString(file, crlf ? t.replace("\n", "\r\n") : t, StandardCharsets.ISO_8859_1);
        stamp = stamp();
        dirty.set(false);
    }

    @Override
    public boolean changedOnDisk() { return Files.isRegularFile(file) && !stamp().equals(stamp); }

    /** Relit le fichier en gardant le curseur à la même position (bornée). */
    @Override
    public void reloadFromDisk() throws Exception {
        int caret = area.getCaretPosition();
        load();
        area.moveTo(Math.min(caret, area.getLength()));
    }

    /** Garder l'éditeur : la version actuelle du disque ne sera plus signalée. */
    @Override
    public void keepEditor() { stamp = stamp(); }

    /** Même découpage que SoundEditor.hl : trous sans style, un style par correspondance. */
    private StyleSpans<Collection<String>> spans(String text) {
        Matcher m = hl.matcher(text);
        int last = 0;
        StyleSpansBuilder<Collection<String>> b = new StyleSpansBuilder<>();
        while (m.find()) {
            String style = m.group("C") != null ? "comment" : m.group("K") != null ? "keyword"
                    : m.group("L") != null ? "label" : "number";
            b.add(Collections.emptyList(), m.start() - last);
            b.add(Collections.singleton(style), m.end() - m.start());
            last = m.end();
        }
        b.add(Collections.emptyList(), text.length() - last);
        return b.create();
    }

    /** Marge : flèche du PC ou point d'arrêt, puis numéro ; un clic bascule le point d'arrêt. */
    private Node gutter(int line, Node number) {
        Label mark = new Label(line == pcLine ? "▶" : breakpoints.contains(line) ? "●" : " ");
        if (breakpoints.contains(line)) mark.getStyleClass().add("breakpoint");
        if (line == pcLine) mark.getStyleClass().add("pc-marker");
        mark.setMinWidth(14);
        HBox box = new HBox(mark, number);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setOnMousePressed(e -> {
            toggleBreakpoint(line);
            e.consume();
        });
        return box;
    }

    private void redraw(int line) {
        if (line >= 0 && line < area.getParagraphs().size()) area.recreateParagraphGraphic(line);
    }

    void toggleBreakpoint(int line0) {
        if (!breakpoints.remove(line0)) breakpoints.add(line0);
        redraw(line0);
        onBreakpointsChanged.run();
    }

    void toggleBreakpointAtCaret() { toggleBreakpoint(area.getCurrentParagraph()); }

    void clearBreakpoints() {
        List<Integer> old = List.copyOf(breakpoints);
        breakpoints.clear();
        old.forEach(this::redraw);
        onBreakpointsChanged.run();
    }

    /** Surligne la ligne du PC (-1 efface) et la fait voir. */
    void setPcLine(int line0) {
        int old = pcLine, n = area.getParagraphs().size();
        pcLine = line0;
        if (old >= 0 && old < n) {
            area.setParagraphStyle(old, Collections.emptyList());
            redraw(old);
        }
        if (line0 >= 0 && line0 < n) {
            area.setParagraphStyle(line0, List.of("pc-line"));
            redraw(line0);
            area.showParagraphAtCenter(line0);
        }
    }

    void gotoLine(int line1) { gotoLineAndColumn(line1, 0); }

    /** Ligne à partir de 1, colonne à partir de 0, toutes deux ramenées dans le texte. */
    void gotoLineAndColumn(int line1, int col0) {
        int p = Math.max(0, Math.min(area.getParagraphs().size() - 1, line1 - 1));
        area.moveTo(p, Math.max(0, Math.min(area.getParagraphLength(p), col0)));
        area.showParagraphAtCenter(p);
        area.requestFocus();
    }

    /** Mot sous le curseur (lettres, chiffres, « _ », plus « . » et « @ » en assembleur), "" sinon. */
    String wordAtCaret() {
        String t = area.getText();
        int s = area.getCaretPosition(), e = s;
        while (s > 0 && isWord(t.charAt(s - 1))) s--;
        while (e < t.length() && isWord(t.charAt(e))) e++;
        return t.substring(s, e);
    }

    private boolean isWord(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || !cMode && (c == '.' || c == '@');
    }

    void complete() { assist.complete(); }

    void helpAtCaret() { assist.helpAtCaret(); }

    void hideAssist() { assist.hideAll(); }

    // --- Rechercher / remplacer -------------------------------------------------------------------

    private static void show(Node n, boolean on) {
        n.setVisible(on);
        n.setManaged(on);
    }

    /** Ouvre la barre (avec la ligne Remplacer si demandé), préremplie par la sélection d'une ligne. */
    void showFind(boolean replace) {
        show(findBar, true);
        show(replaceRow, replace);
        String sel = area.getSelectedText();
        if (!sel.isEmpty() && !sel.contains("\n")) findField.setText(sel);
        findField.requestFocus();
        findField.selectAll();
    }

    void setFindText(String s) { findField.setText(s); }

    private void closeFind() {
        show(findBar, false);
        area.requestFocus();
    }

    /** Texte cherché tel quel, sans tenir compte de la casse. */
    private Pattern needle() {
        return Pattern.compile(findField.getText(),
                Pattern.LITERAL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /** Sélectionne l'occurrence suivante (ou précédente) à partir du curseur, en reprenant au début (à la fin). */
    void findNext(boolean forward) {
        if (findField.getText().isEmpty()) {
            showFind(false);
            return;
        }
        Matcher m = needle().matcher(area.getText());
        int s = -1, e = -1;
        if (forward) {
            if (m.find(area.getCaretPosition()) || m.find(0)) {
                s = m.start();
                e = m.end();
            }
        } else {
            int from = area.getSelection().getStart(), ls = -1, le = -1;
            while (m.find()) {
                if (m.start() < from) {
                    s = m.start();
                    e = m.end();
                }
                ls = m.start();
                le = m.end();
            }
            if (s < 0) {
                s = ls;
                e = le;
            }
        }
        findStatus.setText(s < 0 ? "Introuvable" : "");
        if (s < 0) return;
        area.selectRange(s, e);
        area.requestFollowCaret();
    }

    /** Remplace la sélection si c'est le texte cherché, puis passe au suivant. */
    private void replace() {
        if (!findField.getText().isEmpty() && needle().matcher(area.getSelectedText()).matches())
            area.replaceSelection(replaceField.getText());
        findNext(true);
    }

    private void replaceAll() {
        if (findField.getText().isEmpty()) return;
        Matcher m = needle().matcher(area.getText());
        long count = m.results().count();
        if (count > 0) {
            int caret = area.getCaretPosition();
            area.replaceText(0, area.getLength(), m.reset().replaceAll(Matcher.quoteReplacement(replaceField.getText())));
            area.moveTo(Math.min(caret, area.getLength()));
        }
        findStatus.setText(count + " remplacement(s)");
    }
}
