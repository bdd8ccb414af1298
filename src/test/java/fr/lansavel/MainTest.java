/*
 * Aiguillage de Main : un dossier de projet en premier argument démarre l'atelier (qui l'ouvre),
 * une commande ou un dossier sans projet.gxs va à la ligne de commande.
 */
package fr.lansavel;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir Path dir;

    @Test
    void aProjectFolderStartsTheStudioAndOtherWordsTheCommandLine() throws Exception {
        assertTrue(Main.console(new String[] {dir.toString()}));      // pas encore de projet
        Files.writeString(dir.resolve("projet.gxs"), "name=Essai\n");
        assertFalse(Main.console(new String[] {dir.toString()}));
        assertTrue(Main.console(new String[] {"build", dir.toString()}));
        assertFalse(Main.console(new String[] {"--snapshot", dir.toString(), "x"}));
    }
}
