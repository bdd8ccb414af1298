/*
 * Base for tabs bound to one file: holds the path and a dirty flag whose listener prefixes the
 * title with "* " while it is true. Subclasses set dirty, implement save, and may override the
 * other hooks, which by default do nothing.
 */
package fr.lansavel.ui;

import java.nio.file.Path;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Tab;

/** Un onglet d'édition lié à un fichier ; le titre porte « * » tant qu'il y a des modifications. */
public abstract class EditorTab extends Tab {

    public final Path file;
    /**
     * Set by subclasses; the constructor's listener keeps the tab title in step with it.
     */
    protected final BooleanProperty dirty = new SimpleBooleanProperty(false);

    protected EditorTab(Path file) {
        this.file = file;
        String nom = file.getFileName().toString();
        setText(nom);
        dirty.addListener((o, a, b) -> setText(b ? "* " + nom : nom));
    }

    public boolean isDirty() { return dirty.get(); }

    /** Écrit le contenu sur le disque. */
    public abstract void save() throws Exception;

    /** Le fichier a-t-il été modifié hors de l'éditeur depuis le chargement ? */
    public boolean changedOnDisk() { return false; }

    /** Recharge le fichier depuis le disque. */
    public void reloadFromDisk() throws Exception {}

    public void keepEditor() {}

    /** Reconstruit l'aperçu. */
    public void refresh() { }
}
