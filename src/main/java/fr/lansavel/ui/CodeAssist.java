/*
 * Provides code completion, parameter hints and hover documentation for a RichTextFX CodeArea, in
 * C mode or in assembly mode. Key, typing, caret, scroll, mouse and focus events on the area drive
 * three popups: a two-column completion list with a documentation pane, a signature hint above the
 * caret, and a hover card. All of them draw their content from a symbol list that
 * SymbolIndex.forFile rebuilds from the full editor text when a lookup needs it. The completion
 * session is anchored by wordStart, which complete() sets, caretMoved() and filter() read, and
 * accept() or hiding the popup resets to -1. Most reactions run through Platform.runLater, so they
 * see the text, caret and popup sizes after the triggering event has been applied.
 */
package fr.lansavel.ui;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Popup;
import javafx.stage.Screen;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.event.MouseOverTextEvent;

/**
 * <h2>CodeAssist — complétion &amp; aide contextuelle</h2>
 *
 * Branché sur un {@link CodeArea}, en mode C ({@code cMode}) ou non.
 *
 * <ul>
 *   <li><b>contextuel</b> : dans la liste d'arguments d'un appel C, les fonctions
 *       non void passent en tête ; en ASM après call/jp/jr/djnz, les routines et
 *       labels passent en tête</li>
 *   <li><b>Ctrl+Espace</b> complète ; <b>Ctrl+Maj+Espace</b> ouvre la fiche
 *       du symbole sous le curseur</li>
 *   <li><b>hint paramètres</b> (C) : signature avec l'argument courant surligné,</li>
 *   <li><b>hover</b> : infobulle de doc au survol de la souris,</li>
 *   <li>panneau 2 colonnes : liste (badge de kind) + panneau doc riche,</li>
 *   <li>popup clampé dans l'écran, au-dessus du caret si la place manque,</li>
 *   <li>à l'insertion : pas de « ## », casse MAJ suivie pour instructions/directives,</li>
 *   <li>masqué dès que le focus quitte l'éditeur.</li>
 * </ul>
 */
final class CodeAssist {

    /**
     * The editor this helper listens to and edits; every popup is shown with this node as its
     * owner.
     */
    private final CodeArea area;
    private final Path file;
    /**
     * Selects C behaviour (argument hints, "()" insertion, void ranking); otherwise '.' and '@'
     * count as word characters and the assembly rules apply.
     */
    private final boolean cMode;

    /**
     * The three popups are built once and reused; none auto-hides, so the listeners registered in
     * the constructor hide them explicitly.
     */
    private final Popup completion = new Popup();
    private final Popup hint = new Popup();
    private final Popup hover = new Popup();
    private final ListView<SymbolIndex.Sym> list = new ListView<>();
    private final VBox docBox = new VBox(4);
    private final ScrollPane docScroll = new ScrollPane(docBox);

    /**
     * Cached symbol index, empty until the first lookup; complete() always rebuilds it, and the
     * lookup paths rebuild it only when it is empty or a name is missing.
     */
    private List<SymbolIndex.Sym> symbols = List.of();
    /**
     * Text offset where the word being completed starts, or -1 when no completion session is open.
     */
    private int wordStart = -1;

    /** Style commun des popups : fond crème, bordure grise, ombre. */
    private static final String POPUP_STYLE = "-fx-background-color: #fbfbf7; "
            + "-fx-border-color: #9aa0a6; -fx-border-width: 1; "
            + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.35), 10, 0, 2, 3);";
    private static final String MONO = "DejaVu Sans Mono";

    CodeAssist(CodeArea area, Path file, boolean cMode) {
        this.area = area;
        this.file = file;
        this.cMode = cMode;

        // --- Panneau ----------------------------------------------------------------------------
        list.setPrefSize(330, 240);
        // The list never takes focus, so the caret and key events stay in the editor and
        // keyPressed drives the selection.
        list.setFocusTraversable(false);
        list.setCellFactory(lv -> new SymCell());
        list.setStyle("-fx-font-family: '" + MONO + "'; -fx-font-size: 12px;");
        // Each selection change, by keyboard or mouse, refreshes the documentation pane on the
        // right.
        list.getSelectionModel().selectedItemProperty()
                .addListener((o, a, b) -> showDoc(b));
        list.setOnMouseClicked(ev -> {
            if (ev.getClickCount() == 2) accept();
        });

        docBox.setPadding(new Insets(8));
        docBox.setPrefWidth(400);
        docScroll.setFitToWidth(true);
        docScroll.setPrefSize(420, 240);
        docScroll.setFocusTraversable(false);
        docScroll.setStyle("-fx-background: #fbfbf7; -fx-background-color: #fbfbf7;");

        HBox box = new HBox(list, docScroll);
        box.setStyle(POPUP_STYLE);
        completion.getContent().add(box);
        completion.setAutoHide(false);
        // Any hiding of the completion, from any path, ends the session, so caretMoved and accept
        // stop using a stale anchor.
        completion.setOnHidden(e -> wordStart = -1);

        hint.setAutoHide(false);
        hover.setAutoHide(false);

        // --- Triggers ---------------------------------------------------------------------------
        // Clic dans l'éditeur → on ferme TOUT
        area.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> hideAll());

        // La fenêtre perd le focus : masquer sauf si le focus reste sur l'éditeur ou un popup
        area.sceneProperty().addListener((o, oldS, s) -> {
            if (s != null) s.windowProperty().addListener((o2, ow, w) -> {
                if (w != null) w.focusedProperty().addListener((o3, was, focused) -> {
                    if (!focused) Platform.runLater(this::focusLost);
                });
            });
        });

        area.addEventFilter(KeyEvent.KEY_PRESSED, this::keyPressed);
        // Ctrl+Space is handled on KEY_PRESSED; the matching KEY_TYPED event is consumed here so
        // no space character is inserted.
        area.addEventFilter(KeyEvent.KEY_TYPED, e -> {
            if (e.isControlDown() && " ".equals(e.getCharacter())) {
                e.consume();
                return;
            }
            String c = e.getCharacter();
            // The hint runs later so that the typed '(' or ',' is already in the text and the
            // caret sits after it; ')' and ';' only refresh a hint that is already visible.
            if (cMode && ("(".equals(c) || ",".equals(c)))
                Platform.runLater(() -> paramHint(false));
            if (cMode && (")".equals(c) || ";".equals(c)))
                Platform.runLater(() -> paramHint(true));
        });
        // Deferred so that the text edit that moved the caret is complete before the prefix is
        // re-read.
        area.caretPositionProperty().addListener((o, a, b) -> Platform.runLater(this::caretMoved));
        area.focusedProperty().addListener((o, a, focused) -> {
            if (!focused) Platform.runLater(this::focusLost);
        });
        // On masque tous les popups dès que l'utilisateur scrolle
        area.addEventFilter(ScrollEvent.SCROLL, e -> hideAll());

        // Hover help appears after the mouse rests 600 ms over text and disappears when it leaves.
        area.setMouseOverTextDelay(Duration.ofMillis(600));
        area.addEventHandler(MouseOverTextEvent.MOUSE_OVER_TEXT_BEGIN,
                e -> hoverAt(e.getCharacterIndex(), e.getScreenPosition()));
        area.addEventHandler(MouseOverTextEvent.MOUSE_OVER_TEXT_END,
                e -> hover.hide());
    }

    // --- Clavier --------------------------------------------------------------------------------

    private void keyPressed(KeyEvent e) {
        // Any real key closes the hover card, while pressing Shift, Ctrl or Alt alone leaves it
        // open.
        if (hover.isShowing()
                && !e.getCode().isModifierKey())
            hover.hide();

        // Shortcut+Space is checked before the completion branch, so pressing it again while the
        // list is open recomputes the list.
        if (e.getCode() == KeyCode.SPACE && e.isShortcutDown()) {
                if (e.isShiftDown()) helpAtCaret(); // ctrl+maj+espace
                else complete();
                e.consume();
                return;
            }

        // While the list is open it owns navigation keys; the return means Escape here only closes
        // the completion, not the hint.
        if (completion.isShowing()) {
            switch (e.getCode()) {
                case UP -> {
                    move(-1);
                    e.consume();
                }
                case DOWN -> {
                    move(1);
                    e.consume();
                }
                case PAGE_UP -> {
                    move(-8);
                    e.consume();
                }
                case PAGE_DOWN -> {
                    move(8);
                    e.consume();
                }
                case ENTER, TAB -> {
                    accept();
                    e.consume();
                }
                case ESCAPE -> {
                    completion.hide();
                    e.consume();
                }
                // Déplacement dans le texte → on ferme la complétion
                case LEFT, RIGHT, HOME, END -> completion.hide();
                default -> {}
            }
            return;
        }
        // Escape closes the hint and hover only when one of them is visible; otherwise the key
        // reaches the editor.
        if (e.getCode() == KeyCode.ESCAPE && (hint.isShowing() || hover.isShowing())) {
            hint.hide();
            hover.hide();
            e.consume();
        }
    }

    /**
     * Moves the selection by delta and clamps it to the list, e.g. index 5 + 8 in a 10-item list
     * gives 9; with no selection, -1 + 1 selects the first item.
     */
    private void move(int delta) {
        int n = list.getItems().size();
        if (n == 0) return;
        int i = list.getSelectionModel().getSelectedIndex() + delta;
        i = Math.max(0, Math.min(n - 1, i));
        list.getSelectionModel().select(i);
        // Scrolls so up to three rows above the selection stay visible, e.g. index 9 scrolls to
        // row 6.
        list.scrollTo(Math.max(0, i - 3));
    }

    /**
     * Keeps an open completion in step with typing: it closes when the caret leaves the word and
     * otherwise re-filters on the new prefix.
     */
    private void caretMoved() {
        if (completion.isShowing()) {
            int caret = area.getCaretPosition();
            // The 80-character limit closes the list if the caret ends up far past the anchor,
            // e.g. after a paste.
            if (caret < wordStart || caret > wordStart + 80) {
                completion.hide();
                return;
            }
            String prefix = area.getText(wordStart, caret);
            // A prefix containing a non-word character, such as a typed space or '(', means the
            // word ended, so the list closes.
            for (int i = 0; i < prefix.length(); i++)
                if (!isWord(prefix.charAt(i))) {
                    completion.hide();
                    return;
                }
            filter(prefix);
        }
        // A visible hint follows the caret so the highlighted argument matches its position.
        if (hint.isShowing()) paramHint(true);
    }

    // --- Complétion -----------------------------------------------------------------------------

    /** Ctrl+Espace : complétion sur le mot juste avant le caret. */
    void complete() {
        hover.hide();
        // The index is always rebuilt from the current text so that newly typed symbols are
        // offered.
        symbols = SymbolIndex.forFile(file, area.getText(), cMode);
        int caret = area.getCaretPosition();
        String text = area.getText();
        int start = caret;
        while (start > 0 && isWord(text.charAt(start - 1))) start--;
        wordStart = start;
        String prefix = text.substring(start, caret);

        List<SymbolIndex.Sym> hits = SymbolIndex.complete(symbols, prefix, !cMode);
        // Ranking uses the word start rather than the caret, so the partial word does not count as
        // part of the context.
        hits = rankForContext(hits, start);
        if (hits.isEmpty()) {
            // No candidate means no session, so the anchor is cleared and nothing is shown.
            wordStart = -1;
            return;
        }

        // Un seul candidat et mot non vide → insertion directe
        if (hits.size() == 1 && !prefix.isEmpty()) {
            // accept() reads the selected item, so the single hit is put in the list and selected
            // first; an empty prefix with one hit still shows the list.
            list.getItems().setAll(hits);
            list.getSelectionModel().select(0);
            accept();
            return;
        }

        list.getItems().setAll(hits);
        list.getSelectionModel().select(0);
        list.scrollTo(0);

        // The popup opens 2 px under the caret and 4 px to its left only if it is not already
        // open, then fitOnScreen may move it once its size is known.
        caretBounds().ifPresent(b -> {
            if (!completion.isShowing())
                completion.show(area, b.getMinX() - 4, b.getMaxY() + 2);
            fitOnScreen(completion, b);
        });
    }

    /**
     * Same query and ranking as complete() but on the cached index; an empty result closes the
     * popup, which also clears wordStart.
     */
    private void filter(String prefix) {
        List<SymbolIndex.Sym> hits = SymbolIndex.complete(symbols, prefix, !cMode);
        hits = rankForContext(hits, wordStart);
        if (hits.isEmpty()) {
            completion.hide();
            return;
        }

        SymbolIndex.Sym keep = list.getSelectionModel().getSelectedItem();
        list.getItems().setAll(hits);
        int idx = keep != null ? hits.indexOf(keep) : -1;
        // The previous selection is kept when it survives the new filter and the prefix is not
        // empty; otherwise the first item is selected and the list scrolls to the top.
        list.getSelectionModel().select(!prefix.isEmpty() && idx >= 0 ? idx : 0);
        if (idx < 0) list.scrollTo(0);
    }

    /**
     * C : dans la liste d'arguments d'un appel, les fonctions void passent en fin
     * de liste. ASM : après call/jp/jr/djnz, routines et labels passent en tête.
     * Ailleurs, liste inchangée.
     */
    private List<SymbolIndex.Sym> rankForContext(List<SymbolIndex.Sym> hits, int caret) {
        String text = area.getText();
        if (cMode) {
            if (!insideCall(text, caret)) return hits;
            List<SymbolIndex.Sym> top = new ArrayList<>();
            List<SymbolIndex.Sym> rest = new ArrayList<>();
            for (SymbolIndex.Sym s : hits)
                ((s.kind() == SymbolIndex.Kind.FUNCTION && s.sig() != null && s.sig().startsWith("void ")) ? rest : top).add(s);
            top.addAll(rest);
            return top;
        }
        // Extracts the current line from its start up to the given offset, trimmed and lowercased.
        int ls = text.lastIndexOf('\n', Math.max(0, caret - 1)) + 1;
        String line = text.substring(ls, Math.max(ls, caret)).trim().toLowerCase(Locale.ROOT);
        // Matches a line ending in call, jp, jr or djnz, optionally followed by one word and a
        // comma; e.g. "  JP NZ," becomes "jp nz," and matches.
        if (!line.matches("(.*\\s)?(call|jp|jr|djnz)(\\s+\\w+\\s*,)?")) return hits;
        List<SymbolIndex.Sym> top = new ArrayList<>();
        List<SymbolIndex.Sym> rest = new ArrayList<>();
        for (SymbolIndex.Sym s : hits)
            ((s.kind() == SymbolIndex.Kind.ROUTINE || s.kind() == SymbolIndex.Kind.LABEL) ? top : rest).add(s);
        top.addAll(rest);
        return top;
    }

    /** Recule le caret pour décider si on est dans la liste d'args d'un appel.
     *  Parenthèses équilibrées ignorées (appels en arguments) ; arrêt sur {@code ; { }}. */
    private static boolean insideCall(String text, int caret) {
        int depth = 0;
        for (int i = caret - 1; i >= 0 && caret - i < 3000; i--) {
            char c = text.charAt(i);
            if (c == ')') depth++;
            else if (c == '(') {
                if (depth == 0) return true;
                depth--;
            } else if (c == ';' || c == '{' || c == '}') return false;
        }
        return false;
    }

    /**
     * Inserts the selected symbol over the whole word around the caret and places the caret after
     * it.
     */
    private void accept() {
        SymbolIndex.Sym s = list.getSelectionModel().getSelectedItem();
        int caret = area.getCaretPosition();
        // The anchor is read before completion.hide(), because hiding resets wordStart to -1.
        int start = wordStart >= 0 ? wordStart : caret;
        completion.hide();
        if (s == null) return;

        String text = area.getText();
        int end = caret;
        while (end < text.length() && isWord(text.charAt(end))) end++;

        String insert = s.name();
        // Ctrl+Espace collé à un # typé → évite le "##" (si le symbole est affiché
        // avec son #, le # typé n'a pas été absorbé dans le préfixe)
        if (insert.startsWith("#") && start > 0 && text.charAt(start - 1) == '#') {
            insert = insert.substring(1);
        }
        // Casse respectée : sur un préfixe EN MAJUSCULES l'insertion suit la casse demandée
        if (!cMode && (s.kind() == SymbolIndex.Kind.INSTRUCTION || s.kind() == SymbolIndex.Kind.DIRECTIVE)) {
            // Upper case is forced only when the typed prefix is all upper case and contains a
            // letter: "LD" gives an upper-case insert, while "ld" or "12" keep the symbol's own
            // case.
            String typed = text.substring(start, caret);
            if (!typed.isEmpty()
                    && typed.equals(typed.toUpperCase(Locale.ROOT))
                    && !typed.equals(typed.toLowerCase(Locale.ROOT)))
                insert = insert.toUpperCase(Locale.ROOT);
        }

        // C : ajoute "()" après une fonction/macro si la parenthèse n'est pas déjà là
        char after = end < text.length() ? text.charAt(end) : 0;
        // Parentheses are added only for callable C functions or macros that are not already
        // followed by '('.
        boolean addParens = cMode && s.callable()
                && (s.kind() == SymbolIndex.Kind.FUNCTION || s.kind() == SymbolIndex.Kind.MACRO)
                && after != '(';
        if (addParens) insert += "()";

        area.replaceText(start, end, insert);

        if (addParens) {
            // With no parameters the caret goes after "()"; otherwise it goes between them and a
            // hint opens once the edit is applied.
            if (s.params().isEmpty()) {
                area.moveTo(start + insert.length());
            } else {
                // caret entre les ()
                area.moveTo(start + insert.length() - 1);
                Platform.runLater(() -> paramHint(false));
            }
        } else area.moveTo(start + insert.length());
        // The session ends even when the popup was already hidden.
        wordStart = -1;
    }

    // --- Panneau doc ------------------------------

    private void showDoc(SymbolIndex.Sym s) {
        // Rebuilds the pane from scratch for each selection and scrolls it back to the top; a null
        // selection leaves it empty.
        docBox.getChildren().clear();
        if (s != null) docBox.getChildren().addAll(docNodes(s, -1, true));
        docScroll.setVvalue(0);
    }

    // --- Paramètres ----------------------------------------------------------------------------

    /**
     * Tooltip des paramètres (C uniquement) : fenêtre au-dessus du caret montrant
     * la signature du symbole appelé, avec l'argument courant surligné. Recherche
     * la parenthèse ouvrante englobante (parenthèses imbriquées ignorées), compte
     * les virgules au niveau et reconnaît {@code nom(}.
     *
     * @param refreshOnly true → ne fait que suivre si le hint est déjà affiché
     */
    void paramHint(boolean refreshOnly) {
        if (!cMode) return;
        if (refreshOnly && !hint.isShowing()) return;
        String text = area.getText();
        int caret = area.getCaretPosition();
        // The backward scan matches insideCall and also counts top-level commas to find the
        // current argument, e.g. "foo(a, b(c, d), " gives argIndex 2 because the commas inside
        // b(...) are nested.
        int depth = 0, argIndex = 0;
        int open = -1;
        for (int i = caret - 1; i >= 0 && caret - i < 3000; i--) {
            char c = text.charAt(i);
            if (c == ')') depth++;
            else if (c == '(') {
                if (depth == 0) {
                    open = i;
                    break;
                }
                depth--;
            } else if (c == ',' && depth == 0) argIndex++;
            else if (c == ';' || c == '{' || c == '}') break;
        }
        // No enclosing '(' before a ';', '{', '}' or the 3000-character limit means the caret is
        // not in an argument list.
        if (open < 0) {
            hint.hide();
            return;
        }

        // mot juste avant la parenthèse = symbole appelé
        int e = open;
        while (e > 0 && text.charAt(e - 1) == ' ') e--;
        int s = e;
        while (s > 0 && isWord(text.charAt(s - 1))) s--;
        String name = text.substring(s, e);
        // index vide ou symbole inconnu → réindexer
        if (symbols.isEmpty() || SymbolIndex.find(symbols, name, false) == null)
            symbols = SymbolIndex.forFile(file, text, cMode);
        SymbolIndex.Sym sym = SymbolIndex.find(symbols, name, false);
        // Only callable symbols get a hint; anything else closes a hint that may be open.
        if (sym == null || !sym.callable()) {
            hint.hide();
            return;
        }

        VBox box = new VBox(3);
        box.setPadding(new Insets(6, 8, 6, 8));
        box.setStyle(POPUP_STYLE);
        box.setMaxWidth(640);
        box.getChildren().addAll(docNodes(sym, argIndex, false));
        hint.getContent().setAll(box);
        // The hint is first shown 60 px above the caret, and once laid out its real height is used
        // to set its bottom 4 px above the caret top.
        caretBounds().ifPresent(b -> {
            if (!hint.isShowing()) hint.show(area, b.getMinX(), b.getMinY() - 60);
            Platform.runLater(() -> {
                hint.setX(Math.max(screenOf(b).getVisualBounds().getMinX(), b.getMinX() - 8));
                hint.setY(b.getMinY() - hint.getHeight() - 4);
            });
        });
    }

    /** Ctrl+Maj+Espace : fiche du symbole sous le curseur. */
    void helpAtCaret() {
        // In C mode a parameter hint takes priority when the caret is inside a call; otherwise the
        // full card of the symbol at the caret opens 4 px below it.
        completion.hide();
        if (cMode) {
            paramHint(false);
            if (hint.isShowing()) return;
        }
        SymbolIndex.Sym s = symbolAt(area.getCaretPosition());
        if (s == null) return;
        caretBounds().ifPresent(b -> showHover(s, new Point2D(b.getMinX(), b.getMaxY() + 4)));
    }

    // --- Hover ---------------------------------------------------------------------------------

    private void hoverAt(int index, Point2D screen) {
        // Hovering does nothing while the completion list or the parameter hint is open.
        if (completion.isShowing() || hint.isShowing()) return;
        SymbolIndex.Sym s = symbolAt(index);
        // mot-clé, instruction, directive : pas d'infobulle au survol
        if (s == null || s.kind() == SymbolIndex.Kind.KEYWORD
                || s.kind() == SymbolIndex.Kind.INSTRUCTION
                || s.kind() == SymbolIndex.Kind.DIRECTIVE) return;
        // seulement les entrées documentées, les fonctions et les routines
        if (s.documented() || s.kind() == SymbolIndex.Kind.FUNCTION || s.kind() == SymbolIndex.Kind.ROUTINE)
            showHover(s, new Point2D(screen.getX() + 10, screen.getY() + 14));
    }

    /** Symbole sous une position texte, null sinon. Réindexe une fois si la
     *  première recherche échoue (labels ajoutés à la volée...). */
    private SymbolIndex.Sym symbolAt(int index) {
        String text = area.getText();
        if (index < 0 || index > text.length()) return null;
        int s = index, e = index;
        while (s > 0 && isWord(text.charAt(s - 1))) s--;
        while (e < text.length() && isWord(text.charAt(e))) e++;
        if (s == e) return null; // sur un séparateur
        String word = text.substring(s, e);
        if (symbols.isEmpty()) symbols = SymbolIndex.forFile(file, text, cMode);
        SymbolIndex.Sym hit = SymbolIndex.find(symbols, word, !cMode);
        if (hit == null) {
            symbols = SymbolIndex.forFile(file, text, cMode);
            hit = SymbolIndex.find(symbols, word, !cMode);
        }
        return hit;
    }

    /**
     * Reuses the single hover popup, replacing its content and showing it at the given screen
     * point.
     */
    private void showHover(SymbolIndex.Sym s, Point2D screen) {
        // doc complète (signature, origine, résumé, params, retour, exemple)
        VBox box = new VBox(4);
        box.setPadding(new Insets(8));
        box.setStyle(POPUP_STYLE);
        box.setMaxWidth(520);
        box.getChildren().addAll(docNodes(s, -1, true));
        hover.getContent().setAll(box);
        hover.show(area, screen.getX(), screen.getY());
    }

    // ---------------------------------------------------------------------------------------------
    // Rendu doc commun (panneau doc / hint / hover)
    // ---------------------------------------------------------------------------------------------

    /**
     * @param paramIndex arg courant (surligné) ou -1 (aucun surlignage)
     * @param full       true = tous les nœuds (panneau + hover : signature + origine
     *                   + résumé + params + retour + exemple) ; false = hint
     *                   (signature + doc du param courant + résumé)
     */
    private List<Node> docNodes(SymbolIndex.Sym s, int paramIndex, boolean full) {
        List<Node> out = new ArrayList<>();
        out.add(signature(s, paramIndex));

        String origin = s.origin();
        // The target value appends a suffix to the origin text, which is shown only in full mode.
        if ("plus".equals(s.target()))
            origin += " - CPC+ / GX4000 seulement";
        else if ("cpc".equals(s.target()))
            origin += " - CPC seulement";
        // origine en petit, seulement en mode complet
        if (full) out.add(small(origin, "#6c757d"));

        if (!full) {
            // In hint mode only the current parameter's doc is shown, and only when it says more
            // than the parameter's name.
            if (paramIndex >= 0 && s.params() != null && paramIndex < s.params().size()) {
                SymbolIndex.Param p = s.params().get(paramIndex);
                if (!p.doc().isEmpty() && !p.doc().equals(p.name()))
                    out.add(flow(bold(p.name()), plain(" : " + p.doc())));
            }
            if (!s.summary().isEmpty())
                out.add(wrap(s.summary(), "#333"));
            return out;
        }

        if (!s.summary().isEmpty())
            out.add(wrap(s.summary(), "#222"));

        // The parameter section appears only if at least one parameter is documented; undocumented
        // ones then show their name alone.
        if (s.params() != null && !s.params().isEmpty()
                && s.params().stream().anyMatch(p -> !p.doc().isEmpty())) {
            // Routines get register-oriented titles for inputs and outputs instead of the
            // parameter and return titles.
            out.add(title(s.kind() == SymbolIndex.Kind.ROUTINE ? "Entrée (registres)" : "Paramètres"));
            for (SymbolIndex.Param p : s.params())
                out.add(flow(mono(p.name(), true),
                        plain(p.doc().isEmpty() ? "" : "  " + p.doc())));
        }

        if (!s.ret().isEmpty()) {
            out.add(title(s.kind() == SymbolIndex.Kind.ROUTINE ? "Sortie" : "Retour"));
            out.add(wrap(s.ret(), "#222"));
        }

        if (!s.examples().isEmpty()) {
            out.add(title("Exemple"));
            for (String ex : s.examples()) {
                Label l = new Label(ex);
                l.setWrapText(true);
                l.setStyle("-fx-font-family: '" + MONO + "'; -fx-font-size: 12px; -fx-text-fill: #1a4d8f;");
                out.add(l);
            }
        }
        return out;
    }

    /**
     * Uses the signature text, or the bare name when there is none.
     */
    private TextFlow signature(SymbolIndex.Sym s, int paramIndex) {
        String sig = s.sig() == null ? s.name() : s.sig();
        TextFlow tf = new TextFlow();
        tf.setMaxWidth(600);
        int open = sig.indexOf('(');
        int close = sig.lastIndexOf(')');
        // Highlighting needs an argument index, a name before '(', a ')' after it and C mode;
        // otherwise the whole signature is drawn in bold.
        if (paramIndex >= 0 && open > 0 && close > open && cMode) {
            tf.getChildren().add(mono(sig.substring(0, open + 1), false));
            // Splits between the first '(' and the last ')'; e.g. "int add(int a, int b)" with
            // index 1 gives "int add(", "int a", then ", int b" in bold and colour, then ")".
            String[] args = sig.substring(open + 1, close).split(",");
            for (int i = 0; i < args.length; i++) {
                // Every segment after the first keeps its leading comma, so the highlight includes
                // the comma before the argument.
                Text t = mono((i > 0 ? "," : "") + args[i], i == paramIndex);
                if (i == paramIndex)
                    t.setStyle(t.getStyle() + " -fx-fill: #b5179e;");
                tf.getChildren().add(t);
            }
            tf.getChildren().add(mono(sig.substring(close), false));
        } else {
            tf.getChildren().add(mono(sig, true));
        }
        return tf;
    }

    /**
     * Monospaced text at 12.5 px, optionally bold; used for signatures and parameter names.
     */
    private static Text mono(String s, boolean strong) {
        Text t = new Text(s);
        t.setStyle("-fx-font-family: '" + MONO + "'; -fx-font-size: 12.5px;"
                + (strong ? " -fx-font-weight: bold;" : ""));
        return t;
    }

    private static Text bold(String s) {
        Text t = new Text(s);
        t.setStyle("-fx-font-weight: bold;");
        return t;
    }

    private static Text plain(String s) {
        return new Text(s);
    }

    /**
     * Text runs wrap within 600 px, like the labels from wrap().
     */
    private static TextFlow flow(Text... parts) {
        TextFlow tf = new TextFlow(parts);
        tf.setMaxWidth(600);
        return tf;
    }

    private static Label wrap(String s, String color) {
        Label l = new Label(s);
        l.setWrapText(true);
        l.setMaxWidth(600);
        l.setStyle("-fx-text-fill: " + color + ";");
        return l;
    }

    /**
     * Appends to wrap's style rather than replacing it, so the colour is kept.
     */
    private static Label small(String s, String color) {
        Label l = wrap(s, color);
        l.setStyle(l.getStyle() + " -fx-font-size: 11px; -fx-font-style: italic;");
        return l;
    }

    private static Label title(String s) {
        Label l = new Label(s);
        l.setStyle("-fx-font-weight: bold; -fx-text-fill: #444; -fx-padding: 4 0 0 0;");
        return l;
    }

    // --- Utilitaires ---------------------------------------------------------------------------

    /** S'assure que le popup tient dans l'écran (flip au-dessus si besoin). */
    private void fitOnScreen(Popup p, Bounds anchor) {
        Platform.runLater(() -> {
            Rectangle2D b = screenOf(anchor).getVisualBounds();
            // If the bottom overflows, the popup moves above the anchor; if the right side
            // overflows, it moves left but never past the screen's left edge.
            if (p.getY() + p.getHeight() > b.getMaxY())
                p.setY(anchor.getMinY() - p.getHeight() - 2);
            if (p.getX() + p.getWidth() > b.getMaxX())
                p.setX(Math.max(b.getMinX(), b.getMaxX() - p.getWidth()));
        });
    }

    /** The screen that contains the anchor's top-left point, falling back to the primary screen. */
    private static Screen screenOf(Bounds anchor) {
        return Screen.getScreensForRectangle(anchor.getMinX(), anchor.getMinY(), 1, 1)
                .stream().findFirst().orElse(Screen.getPrimary());
    }

    /** Rectangle écran du caret ; si getCaretBounds() est vide, repli sur le bord
     *  droit du caractère précédent (hors fin de ligne) ou sur le caractère suivant. */
    private Optional<Bounds> caretBounds() {
        Optional<Bounds> c = area.getCaretBounds();
        if (c.isPresent()) return c;
        int caret = area.getCaretPosition();
        int len = area.getLength();
        // An empty document has no character to measure.
        if (len == 0) return Optional.empty();
        if (caret > 0) {
            Optional<Bounds> prev = area.getCharacterBoundsOnScreen(caret - 1, caret);
            // With the caret after "ab", the rectangle sits on b's right edge; at the start of a
            // line the previous character is '\n', so the next character's left edge is used
            // instead.
            if (prev.isPresent() && area.getText(caret - 1, caret).charAt(0) != '\n')
                return prev.map(r -> new BoundingBox(r.getMaxX(), r.getMinY(), 1, r.getHeight()));
        }
        return area.getCharacterBoundsOnScreen(caret, Math.min(len, caret + 1))
                .map(r -> new BoundingBox(r.getMinX(), r.getMinY(), 1, r.getHeight()));
    }

    /** Hors mode C, '.' et '@' font aussi partie du mot. */
    private boolean isWord(char c) {
        return Character.isLetterOrDigit(c) || c == '_'
                || (!cMode && (c == '.' || c == '@'));
    }

    /** Masque tout, sauf si le focus est resté sur l'éditeur ou l'un des popups. */
    private void focusLost() {
        // Focus still on the editor or one of the popups keeps everything open.
        if (area.isFocused() || completion.isFocused() || hint.isFocused() || hover.isFocused()) return;
        hideAll();
    }

    void hideAll() {
        completion.hide();
        hint.hide();
        hover.hide();
    }

    // --- Cellule ------------------------------------------------------------------------------

    private static final class SymCell extends ListCell<SymbolIndex.Sym> {
        /**
         * Cells are reused while scrolling, so empty or null items must clear both graphic and
         * text.
         */
        @Override
        protected void updateItem(SymbolIndex.Sym s, boolean empty) {
            super.updateItem(s, empty);
            if (empty || s == null) {
                setGraphic(null);
                setText(null);
                return;
            }
            Label badge = new Label(s.kind().badge);
            badge.setMinWidth(16);
            badge.setAlignment(Pos.CENTER);
            badge.setStyle("-fx-background-color: " + s.kind().color + "; -fx-text-fill: white;"
                    + " -fx-font-size: 10px; -fx-background-radius: 3; -fx-font-weight: bold;");
            Label name = new Label(s.name());
            Label det = new Label(s.detail());
            det.setStyle("-fx-text-fill: #888; -fx-font-size: 11px;");
            // The growing region pushes the detail label to the right edge of the row.
            Region grow = new Region();
            HBox.setHgrow(grow, Priority.ALWAYS);
            HBox row = new HBox(6, badge, name, grow, det);
            row.setAlignment(Pos.CENTER_LEFT);
            setGraphic(row);
            // The row graphic carries the whole display, so the cell text stays empty.
            setText(null);
        }
    }
}
