/*
 * Describes a project folder through a Properties file, FILE, kept in that folder. load reads each
 * key with a default, then calls fixRam so the RAM size suits the target it just read. save writes
 * the same keys back. The other methods build paths under the folder: asset subfolders, the build
 * folder, and an output file named from shortName and the target's extension.
 */
package fr.lansavel.model;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Un projet GX Studio : un dossier avec un descripteur et des sous-dossiers
 * d'assets. La cible et la taille de RAM sont des choix du projet.
 *
 * <pre>
 * monjeu/
 *   projet.gxs            metadonnees
 *   assets/               ressources, par sous-dossier
 *   src/main.asm          fichier principal par defaut
 *   build/                sorties
 * </pre>
 */
public class Project {
    public static final String FILE = "projet.gxs";

    public final Path dir;
    public String name = "MonJeu";
    public Target target = Target.GX4000;
    /**
     * Meant to be one of target.ramChoices(). fixRam resets it when the target changes or a file
     * holds another value.
     */
    public int ramKb = 64;
    public int screenMode = 1;
    public String mainFile = "src/main.asm";
    /** Definitions du projet (texte libre). */
    public String defines = "";

    public Project(Path dir) { this.dir = dir; }

    public static Project load(Path dir) throws IOException {
        Project p = new Project(dir);
        Properties pr = new Properties();
        try (Reader r = Files.newBufferedReader(dir.resolve(FILE), StandardCharsets.UTF_8)) {
            pr.load(r);
        }
        p.name = pr.getProperty("name", p.name);
        // An unknown target name throws IllegalArgumentException out of load.
        p.target = Target.valueOf(pr.getProperty("target", p.target.name()));
        p.ramKb = Integer.parseInt(pr.getProperty("ram", "64"));
        // The mode default depends on the target just read, which is why target is loaded first.
        p.screenMode = Integer.parseInt(pr.getProperty("mode", p.target.plus ? "1" : "0"));
        p.mainFile = pr.getProperty("main", p.mainFile);
        p.defines = pr.getProperty("defines", "");
        p.fixRam();
        return p;
    }

    public void save() throws IOException {
        // Backslashes are doubled because Properties.load reads them as escapes. Newlines become
        // spaces, so a multi-line defines text comes back as a single line.
        String text = "# GX Studio - projet\n"
                + "name=" + esc(name) + "\n"
                + "target=" + target.name() + "\n"
                + "ram=" + ramKb + "\n"
                + "mode=" + screenMode + "\n"
                + "main=" + esc(mainFile) + "\n"
                + "defines=" + esc(defines) + "\n";
        Files.writeString(dir.resolve(FILE), text, StandardCharsets.UTF_8);
    }

    private static String esc(String s) { return s.replace("\\", "\\\\").replace("\n", " "); }

    /** Garde une taille de RAM valide pour la cible courante. */
    public void fixRam() {
        int[] choices = target.ramChoices();
        for (int k : choices) {
            if (k == ramKb) return;
        }
        // When the current size is not offered, the target's first choice is used.
        ramKb = choices[0];
    }

    public String shortName() {
        // Letters are uppercased and anything other than A-Z and 0-9 is dropped. "Mon Jeu 2!"
        // gives MONJEU2, and "Super Space Quest" is cut to SUPERSPA.
        String s = name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        if (s.isEmpty()) s = "JEU";
        return s.length() > 8 ? s.substring(0, 8) : s;
    }

    public Path assets(String sub) { return dir.resolve("assets").resolve(sub); }
    public Path build() { return dir.resolve("build"); }
    public Path output() {
        // For example, build/monjeu2. followed by the target's extension.
        return build().resolve(shortName().toLowerCase(Locale.ROOT) + "." + target.outputExt());
    }

    /** Fichiers d'un sous-dossier d'actifs ayant une extension donnee, tries. */
    public List<Path> list(String sub, String ext) throws IOException {
        Path d = assets(sub);
        if (!Files.isDirectory(d)) return List.of();
        try (var s = Files.list(d)) {
            // Only the file name is lowercased, so ext must be given in lowercase and without the
            // dot. Results are sorted by path.
            return s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith("." + ext))
                    .sorted().collect(Collectors.toList());
        }
    }

    /** Nom de fichier sans extension. */
    public static String baseName(Path p) {
        String n = p.getFileName().toString();
        int d = n.lastIndexOf('.');
        // d > 0 keeps a leading-dot name whole, and "a.b.c" gives "a.b".
        return d > 0 ? n.substring(0, d) : n;
    }

    /** Identifiant source derive d'un nom de fichier : PLAYER_SHIP (majuscules, chiffres, _). */
    public static String ident(Path p) {
        // "player-ship.png" gives PLAYER_SHIP.
        return baseName(p).toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_");
    }
}
