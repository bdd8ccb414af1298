/*
 * Tests du studio sous Xvfb : démarrage sur l'onglet d'accueil, édition d'un source dans AsmEditor
 * (saisie, rechercher / remplacer, aller à la ligne, point d'arrêt, enregistrement), complétion
 * d'une routine documentée de lib/, relecture d'un fichier changé sur le disque. JavaFX est démarré
 * une fois ; tout le travail se fait sur son fil.
 */
package fr.lansavel.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javafx.application.ParametersImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the studio in-process under JavaFX. The static setup points user.home at target/test-home
 * and starts the toolkit once, and home() restores the saved value at the end. Each test writes a
 * small project into its temporary directory, opens it with start(), and runs every check inside
 * fx(), which executes on the FX thread and then waits for work that was deferred. Menu entries
 * are fired by their label through menu(), and typing goes through type(). close() shuts the stage
 * after each test, and the welcome test is ordered first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StudioAppTest {

    /**
     * Captured before fx() changes the property for the whole JVM, so that home() can put it back.
     */
    private static final String HOME = System.getProperty("user.home");
    /**
     * JUnit gives each test a fresh directory, and project() builds the project in it.
     */
    @TempDir Path dir;
    /**
     * Set by start() on the FX thread and read by close(). It stays null if a test never started
     * the studio.
     */
    private Stage stage;

    @BeforeAll
    static void fx() {
        // Réglages (dernier projet…) sous target/ plutôt que dans ~/.lansavel.
        System.setProperty("user.home", Path.of("target", "test-home").toAbsolutePath().toString());
        // Platform.startup throws IllegalStateException when the toolkit is already running, so
        // several test classes can share one JVM.
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException dejaDemarre) {
            // JavaFX déjà lancé par une autre classe de tests
        }
        // Without this, closing the only stage in close() would end the FX platform, and the
        // runLater calls of later tests would never run.
        Platform.setImplicitExit(false);
    }

    @AfterAll
    static void home() { System.setProperty("user.home", HOME); }

    @AfterEach
    void close() throws Exception {
        if (stage != null) fx(() -> { stage.close(); return null; });
    }

    /**
     * Runs c on the FX thread and returns its result. A failure inside c comes back wrapped in
     * ExecutionException, and if c takes longer than 30 seconds the call throws TimeoutException.
     */
    static <T> T fx(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Throwable is caught so that an AssertionError fails the test through the future,
            // instead of being lost on the FX thread and leaving the get call to time out.
            try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        T r = f.get(30, TimeUnit.SECONDS);
        // Laisse passer ce que l'action a remis à plus tard (runLater).
        CompletableFuture<Void> idle = new CompletableFuture<>();
        // runLater runs tasks in order, so this marker completes only after every task c queued
        // before returning. Tasks queued later by those tasks are not awaited.
        Platform.runLater(() -> idle.complete(null));
        idle.get(30, TimeUnit.SECONDS);
        return r;
    }

    /** Démarre le studio comme Main le ferait, avec ces arguments. */
    private TabPane start(String... args) throws Exception {
        return fx(() -> {
            StudioApp app = new StudioApp();
            // Makes getParameters() inside StudioApp return args, as the launcher would.
            ParametersImpl.registerParameters(app, new ParametersImpl(List.of(args)));
            stage = new Stage();
            app.start(stage);
            // Assumes that the first node carrying the tab-pane style class is the editor TabPane.
            return (TabPane) stage.getScene().getRoot().lookupAll(".tab-pane").iterator().next();
        });
    }

    private void menu(String menu, String item) {
        MenuBar bar = (MenuBar) stage.getScene().getRoot().lookup(".menu-bar");
        for (Menu m : bar.getMenus())
            if (m.getText().equals(menu))
                for (MenuItem i : m.getItems())
                    if (item.equals(i.getText())) {
                        i.fire();
                        return;
                    }
        // Reached only when no item matches, which makes a renamed menu entry fail the test.
        fail(menu + " > " + item);
    }

    private static void type(AsmEditor ed, String s) {
        // Sends only KEY_TYPED events, one per character, straight to the editor area, with no
        // pressed or released events.
        for (char c : s.toCharArray())
            Event.fireEvent(ed.area, new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(c), "",
                    KeyCode.UNDEFINED, false, false, false, false));
    }

    private Path project(String main) throws Exception {
        Files.writeString(dir.resolve("projet.gxs"),
                "name=Essai\ntarget=CPC_PLUS\nram=128\nmode=1\nmain=src/main.asm\n");
        Files.createDirectories(dir.resolve("src"));
        // Written as ISO-8859-1 so that "é" takes one byte, and the editor must read it back the
        // same way.
        Files.writeString(dir.resolve("src/main.asm"), main, StandardCharsets.ISO_8859_1);
        return dir.resolve("src/main.asm");
    }

    @Test
    @Order(1)
    void startsOnWelcomeTab() throws Exception {
        TabPane editors = start();
        fx(() -> {
            assertTrue(stage.isShowing());
            assertEquals("GX Studio", stage.getTitle());
            assertEquals(List.of("Bienvenue"), editors.getTabs().stream().map(Tab::getText).toList());
            return null;
        });
    }

    @Test
    void editsFindsReplacesAndSavesASource() throws Exception {
        Path src = project("; réglage\nstart:\n\tld a,1\n\tcall attente\n\tret\nattente:\n\tret\n");
        TabPane editors = start(dir.toString());
        fx(() -> {
            AsmEditor ed = (AsmEditor) editors.getSelectionModel().getSelectedItem();
            assertEquals("; réglage", ed.area.getParagraph(0).getText());
            assertFalse(ed.isDirty());

            ed.gotoLineAndColumn(3, 99);                    // colonne ramenée en fin de ligne
            type(ed, " ; un");
            assertEquals("\tld a,1 ; un", ed.area.getParagraph(2).getText());
            assertTrue(ed.isDirty());
            // A "* " prefix on the tab title marks unsaved changes.
            assertTrue(ed.getText().startsWith("* "));

            menu("Édition", "Remplacer…");
            ed.setFindText("ATTENTE");
            ed.replaceField.setText("pause");
            // The search ignores case, because "ATTENTE" matches "attente". Starting from
            // paragraph 2, the first hit is in paragraph 3.
            ed.findNext(true);                               // depuis le curseur : ligne 4
            assertEquals(3, ed.area.getCurrentParagraph());
            assertEquals("attente", ed.area.getSelectedText());
            ed.replaceField.fireEvent(new ActionEvent());   // remplace puis passe à la ligne 6
            assertEquals(5, ed.area.getCurrentParagraph());
            ed.replaceField.fireEvent(new ActionEvent());
            assertEquals("\tcall pause", ed.area.getParagraph(3).getText());
            assertEquals("pause:", ed.area.getParagraph(5).getText());

            ed.setFindText("ret");                           // au-delà de la dernière : reprise au début
            ed.gotoLine(8);
            ed.findNext(true);
            assertEquals(4, ed.area.getCurrentParagraph());
            ed.findNext(false);                              // avant la première : reprise à la fin
            assertEquals(6, ed.area.getCurrentParagraph());

            // gotoLine clamps its input, sending 0 to the first paragraph and 99 to the last one.
            ed.gotoLine(0);
            assertEquals(0, ed.area.getCurrentParagraph());
            ed.gotoLine(99);
            assertEquals(ed.area.getParagraphs().size() - 1, ed.area.getCurrentParagraph());
            // Puts the caret inside "call" on paragraph 3.
            ed.gotoLineAndColumn(4, 3);
            assertEquals("call", ed.wordAtCaret());
            menu("Construire", "Point d'arrêt sur la ligne");
            assertEquals(List.of(3), List.copyOf(ed.breakpoints));
            assertEquals("src/main.asm:4\n", Files.readString(dir.resolve(".breakpoints")));

            menu("Fichier", "Enregistrer");
            assertFalse(ed.isDirty());
            assertEquals("main.asm", ed.getText());
            // The area and the saved file must match byte for byte in ISO-8859-1.
            assertEquals(ed.area.getText(), Files.readString(src, StandardCharsets.ISO_8859_1));
            assertFalse(ed.changedOnDisk());                // son propre enregistrement n'est pas « hors studio »
            return null;
        });
    }

    @Test
    void opensASourceAtItsFirstLine() throws Exception {
        // 300 lines make the text taller than the view, so it matters which paragraph is shown
        // first.
        project("; début\n" + "\tnop\n".repeat(300));
        TabPane editors = start(dir.toString());
        fx(() -> {
            // Forces a layout pass so that firstVisibleParToAllParIndex reflects a laid-out view.
            com.sun.javafx.tk.Toolkit.getToolkit().firePulse();     // mise en page de l'éditeur
            AsmEditor ed = (AsmEditor) editors.getSelectionModel().getSelectedItem();
            assertEquals(0, ed.area.getCaretPosition());
            assertEquals(0, ed.area.firstVisibleParToAllParIndex());
            return null;
        });
    }

    @Test
    void completesADocumentedLibraryRoutine() throws Exception {
        project("start:\n\tcall \n");
        Files.createDirectories(dir.resolve("lib/common"));
        Files.writeString(dir.resolve("lib/common/x.asm"),
                "; nom_routine : HL=adresse -> A ; note\nnom_routine:\n\tld a,(hl)\n\tret\n");
        TabPane editors = start(dir.toString());
        fx(() -> {
            AsmEditor ed = (AsmEditor) editors.getSelectionModel().getSelectedItem();
            // Puts the caret right after "\tcall " on paragraph 1, so the typed prefix is "nom_".
            ed.gotoLineAndColumn(2, 6);
            type(ed, "nom_");
            menu("Édition", "Compléter le code");
            assertEquals("\tcall nom_routine", ed.area.getParagraph(1).getText());
            return null;
        });
    }

    @Test
    void reloadsAnUntouchedEditorChangedOnDisk() throws Exception {
        Path src = project("start:\n\tret\n");
        TabPane editors = start(dir.toString());
        // The editor is fetched in its own fx call, so the file is rewritten only after loading
        // and off the FX thread.
        AsmEditor ed = fx(() -> (AsmEditor) editors.getSelectionModel().getSelectedItem());
        Files.writeString(src, "start:\r\n\tld a,2\r\n\tret\r\n", StandardCharsets.ISO_8859_1);
        fx(() -> {
            assertTrue(ed.changedOnDisk());
            menu("Fichier", "Tout enregistrer");            // saveAll relit d'abord les fichiers changés
            // Reloading turns the file's CRLF line endings into LF inside the area.
            assertEquals("start:\n\tld a,2\n\tret\n", ed.area.getText());
            assertFalse(ed.isDirty());
            assertFalse(ed.changedOnDisk());
            ed.area.appendText("\tnop\n");
            ed.save();                                       // les fins de ligne CRLF du fichier sont gardées
            return null;
        });
        // Read after fx returns. The appended line also gets CRLF.
        assertEquals("start:\r\n\tld a,2\r\n\tret\r\n\tnop\r\n", Files.readString(src, StandardCharsets.ISO_8859_1));
    }
}
