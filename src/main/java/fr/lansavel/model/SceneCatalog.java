/*
 * Reads the scene object catalog, where each line starting with "objet" or "zone" defines one
 * kind. It has a name, display settings and up to four typed parameters taken from key=value
 * tokens. A missing file yields an empty catalog rather than an error. Lookups by kind and name,
 * and the object-only and zone-only views, keep file order.
 */
package fr.lansavel.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Le catalogue d'objets (scenes/objets.txt) : chaque type déclare son nom
 * d'usage, un sprite, une couleur et ses paramètres typés. Les lignes
 * commencent par « objet » ou « zone ».
 */
public class SceneCatalog {

    public static final int MAX_PARAMS = 4;

    /**
     * One parameter of a kind; exactly one of text, sceneRef or a non-empty choices list is set,
     * or none for a free value.
     */
    public static class Param {
        public String name;
        /** Valeur par défaut : texte entre guillemets, premier choix d'une
         *  liste « a:b », ou valeur libre. */
        public String def;
        /**
         * Empty and immutable unless the value listed choices separated by ':'.
         */
        public List<String> choices = List.of();
        public boolean text;
        /** Sélecteur de scène : la valeur désigne une scène. */
        public boolean sceneRef;
    }

    public static class Kind {
        public boolean zone;
        public String name;
        public String sprite = "";
        public String color = "#F80";
        public String comment = "";
        /** Largeur x hauteur. */
        public int w = 64, h = 32;
        /** Échelle d'affichage (1 = 1:1, 2 = doublé, ...). */
        public int zoom = 2;
        public final List<Param> params = new ArrayList<>();
        /** Numéro, compté séparément pour les objets et les zones. */
        public int id;

        /**
         * Returns the first parameter with that name, or null when the kind has none.
         */
        public Param param(String ident) {
            for (Param param : params) if (param.name.equals(ident)) return param;
            return null;
        }
    }

    public final List<Kind> kinds = new ArrayList<>();

    public static Path file(Project project) {
        return project.assets("scenes").resolve("objets.txt");
    }

    public static SceneCatalog load(Project project) {
        SceneCatalog catalog = new SceneCatalog();
        Path path = file(project);
        // No catalog file is not an error: callers get an empty catalog.
        if (!Files.exists(path)) return catalog;
        try {
            int objects = 0, zones = 0;
            for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                List<String> tokens = GameScene.tokens(raw);
                // Lines with fewer than two tokens or another first word are skipped.
                if (tokens.size() < 2
                        || (!tokens.get(0).equals("objet")
                            && !tokens.get(0).equals("zone"))) continue;
                Kind kind = new Kind();
                kind.zone = tokens.get(0).equals("zone");
                kind.name = tokens.get(1);
                // numéro propre au type (objets et zones comptés séparément)
                kind.id = kind.zone ? ++zones : ++objects;
                int semi = raw.indexOf(';');
                // A ';' counts as a comment start only when no '"' follows it; with no quote at
                // all, lastIndexOf returns -1, so the test passes.
                if (semi >= 0 && raw.lastIndexOf('"') < semi)
                    kind.comment = raw.substring(semi + 1).trim();
                for (int i = 2; i < tokens.size(); i++) {
                    String token = tokens.get(i);
                    int eq = token.indexOf('=');
                    // Tokens without '=' or with nothing before it are ignored.
                    if (eq <= 0) continue;
                    String key = token.substring(0, eq);
                    String value = token.substring(eq + 1);
                    switch (key) {
                        case "sprite" -> kind.sprite = value;
                        case "couleur" -> kind.color = value;
                        case "largeur" -> kind.w = GameScene.num(value);
                        case "hauteur" -> kind.h = GameScene.num(value);
                        // Zoom is clamped to at least 1, so zoom=0 displays at 1:1.
                        case "zoom" -> kind.zoom =
                                Math.max(1, GameScene.num(value));
                        default -> {
                            // Only the first MAX_PARAMS unknown keys become parameters; this break
                            // leaves the switch, so later ones are dropped.
                            if (kind.params.size() >= MAX_PARAMS) break;
                            Param param = new Param();
                            param.name = key;
                            // The tests run in this order, so a quoted value containing ':' is
                            // text, not a choice list; its default keeps the quotes.
                            if (value.startsWith("\"")) {
                                param.text = true;
                                param.def = value;
                            } else if (value.equals("@scene")) {
                                param.sceneRef = true;
                                param.def = "";
                            } else if (value.contains(":")) {
                                param.choices = List.of(value.split(":"));
                                param.def = param.choices.get(0);
                            } else {
                                param.def = value;
                            }
                            kind.params.add(param);
                        }
                    }
                }
                catalog.kinds.add(kind);
            }
        } catch (IOException ignored) {
            // fichier illisible : catalogue partiel
        }
        return catalog;
    }

    /**
     * Objects and zones are separate namespaces: a zone and an object may share a name. The first
     * match wins, and null means no such kind.
     */
    public Kind kind(boolean zone, String name) {
        for (Kind kind : kinds) if (kind.zone == zone && kind.name.equals(name)) return kind;
        return null;
    }

    /**
     * Stream.toList returns an unmodifiable list; changes must go through kinds.
     */
    public List<Kind> objects() {
        return kinds.stream().filter(kind -> !kind.zone).toList();
    }

    public List<Kind> zones() {
        return kinds.stream().filter(kind -> kind.zone).toList();
    }
}
