/*
 * Creates a project folder from template trees and keeps its lib folder in step with the
 * templates. A plain project copies a starter for its target, then the common starter; a game
 * project copies games/common, then the chosen game folder, with scroll includes picked from
 * GAMES. In both cases the existing-project check runs before any write, placeholders are replaced
 * in text files during the copy, updateLib then refreshes lib, and the project is saved last.
 * oldDmaLib and fixDmaLib detect and replace an older lib/plus/dma.asm.
 */
package fr.lansavel.build;

import fr.lansavel.model.Project;
import fr.lansavel.model.Target;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Cree un projet a partir du modele starter-<cible> (parametres remplaces,
 * sources copiees) et met a jour sa bibliotheque.
 */
public class ProjectFactory {

    public static Project create(Path dir, String name, Target target, int ramKb, int screenMode, Path templatesDir)
            throws IOException {
        // Defaults to the assembly starter and no game model.
        return create(dir, name, target, ramKb, screenMode, templatesDir, false);
    }

    /** cVariant : copie la variante C du modele de demarrage (starter-...-c) au lieu de l'ASM.  */
    public static Project create(Path dir, String name, Target target, int ramKb, int screenMode, Path templatesDir,
                                 boolean cVariant) throws IOException {
        return create(dir, name, target, ramKb, screenMode, templatesDir, cVariant, null);
    }

    /** Modeles de jeu : id, libelle, type de defilement GDK.  */
    public static final List<String[]> GAMES = List.of(
            new String[]{"shmup_h", "Shoot'em up horizontal", "hscroll"},
            new String[]{"shmup_v", "Shoot'em up vertical", "scroll8"},
            new String[]{"platform", "Plateforme", "scroll8"},
            new String[]{"board", "\u00c9cran fixe (plateau, labyrinthe)", "noscroll"},
            new String[]{"adventure", "Aventure point & click", "noscroll"});
    /**
     * Message text for projects that oldDmaLib flags.
     */
    public static final String OLD_DMA_MSG = "ATTENTION : lib/plus/dma.asm date d'avant la 0.8.6 : un son termine peut etre relance et figer le jeu (interruption DMA sans fin). Projet > Mettre a jour la bibliotheque (lib/), puis recompiler.";

    /** gameModel non null (id de GAMES) : projet cree a partir d'un modele de jeu (CPC+ et GX4000
     *  seulement) ; sinon projet vide classique.  */
    public static Project create(Path dir, String name, Target target, int ramKb, int screenMode,
                                 Path templatesDir, boolean cVariant, String gameModel) throws IOException {
        // The game path ignores screenMode and cVariant.
        if (gameModel != null) return createGame(dir, name, target, ramKb, templatesDir, gameModel);
        // Checked before anything is written, so an existing project is left untouched.
        if (Files.exists(dir.resolve("projet.gxs"))) throw new IOException("Un projet existe deja dans " + dir);
        Files.createDirectories(dir);

        Project project = new Project(dir);
        project.name = name;
        project.target = target;
        project.ramKb = ramKb;
        // Called after ramKb is set, so it sees the requested value.
        project.fixRam();
        project.screenMode = screenMode;

        // NAME_UPPER turns any character outside the kept set into a space, e.g. "Élan" gives
        // "ÉLAN" and then " LAN".
        Map<String, String> vars = Map.of(
                "{{NAME}}", name,
                "{{NAME_UPPER}}", name.toUpperCase(java.util.Locale.ROOT).replaceAll("[^A-Z0-9 !?:.,'()/+-]", " "),
                "{{TARGET}}", target.label,
                "{{SHORT}}", project.shortName());
        // For example a plus target with cVariant gives starter-plus-c, and a CPC assembly project
        // gives starter-cpc.
        String starter = (target.plus ? "starter-plus" : "starter-cpc") + (cVariant ? "-c" : "");
        copy(templatesDir.resolve(starter), dir, vars);  // code de demarrage propre a la cible
        // Copied second, so a file with the same path in starter-common overwrites the target's
        // one.
        copy(templatesDir.resolve("starter-common"), dir, vars);   // commun aux deux cibles
        // Run after the starters, so lib files come from the templates' lib tree.
        updateLib(project, templatesDir);

        // Created even when the templates hold no assets folder.
        Files.createDirectories(project.assets("images"));
        project.save();
        return project;
    }

    /** Projet a partir d'un modele de jeu : games/common puis games/<id>. Modele inconnu ou cible
     *  CPC : IOException.  */
    private static Project createGame(Path dir, String name, Target target, int ramKb, Path templatesDir,
                                      String gameModel) throws IOException {
        // An unknown id fails here, before the target check and before any write.
        String[] game = GAMES.stream().filter(g -> g[0].equals(gameModel)).findFirst()
                .orElseThrow(() -> new IOException("Modele de jeu inconnu : " + gameModel
                        + " (shmup_h, shmup_v, platform, board, adventure)"));
        if (!target.plus) throw new IOException("Les modeles de jeux sont pour le CPC+ et la GX4000 (sprites materiels)");
        if (Files.exists(dir.resolve("projet.gxs"))) throw new IOException("Un projet existe deja dans " + dir);
        Files.createDirectories(dir);

        Project project = new Project(dir);
        project.name = name;
        project.target = target;
        project.ramKb = ramKb;
        project.fixRam();
        // The requested screen mode is not used.
        project.screenMode = 0;   // modeles de jeu : mode 0

        // Includes du defilement selon le modele, remplaces dans {{GDK_SCROLL}}
        String gdkScroller = switch (game[2]) {
            case "hscroll" -> "        include \"../lib/common/scroll.asm\"  ; defilement horizontal\n"
                            + "        include \"../lib/gdk/gdk_hscroll.asm\"";
            case "scroll8" -> "        include \"../lib/common/scroll8.asm\" ; defilement 8 directions\n"
                            + "        include \"../lib/gdk/gdk_scroll8.asm\"";
            // Covers noscroll and any other third field.
            default -> "        include \"../lib/gdk/gdk_noscroll.asm\" ; ecran fixe";
        };

        Map<String, String> vars = Map.of(
                "{{NAME}}", name,
                "{{NAME_UPPER}}", name.toUpperCase(java.util.Locale.ROOT).replaceAll("[^A-Z0-9 !?:.,'()/+-]", " "),
                "{{TARGET}}", target.label,
                "{{SHORT}}", project.shortName(),
                "{{GAME_LABEL}}", game[1],
                "{{GDK_SCROLL}}", gdkScroller);
        // The game folder is copied second and overrides files with the same path.
        copy(templatesDir.resolve("games/common"), dir, vars);
        copy(templatesDir.resolve("games").resolve(gameModel), dir, vars);
        Files.createDirectories(dir.resolve("lib/gdk"));   // le dossier gdk fait que updateLib y copie lib/gdk
        updateLib(project, templatesDir);

        Files.createDirectories(project.assets("images"));
        project.save();
        return project;
    }

    /** Projet CPC+ dont lib/plus/dma.asm date d'avant le correctif DMA (voir OLD_DMA_MSG) ?
     *  Reconnu a la sequence ld hl,dma_en / or (hl).  */
    public static boolean oldDmaLib(Project project) {
        Path lib = project.dir.resolve("lib/plus/dma.asm");
        // Non-plus projects and a missing file both give false.
        if (!project.target.plus || !Files.isRegularFile(lib)) return false;
        try {
            // ISO-8859-1 decodes any byte; collapsing spaces and tabs and dropping CR makes "\tld
            // hl,dma_en\r\n\tor (hl)" read " ld hl,dma_en\n or (hl)", which matches.
            String code = Files.readString(lib, java.nio.charset.StandardCharsets.ISO_8859_1)
                    .replaceAll("[ \\t]+", " ").replace("\r", "");
            return code.contains("ld hl,dma_en\n or (hl)");
        } catch (IOException e) { return false; }
    }

    /** Recopie lib/plus/dma.asm depuis les modeles dans le projet.  */
    public static void fixDmaLib(Project project, Path templatesDir) throws IOException {
        // Overwrites the project's file; lib/plus must already exist in the project.
        java.nio.file.Files.copy(templatesDir.resolve("lib/plus/dma.asm"),
                project.dir.resolve("lib/plus/dma.asm"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Remet la bibliotheque du projet a jour depuis les modeles. Ne touche ni au code du projet,
     *  ni a ses assets.  */
    public static void updateLib(Project project, Path templatesDir) throws IOException {
        Path lib = project.dir.resolve("lib");
        // Files are overwritten one by one; since copy never deletes, files found only in the
        // project stay.
        copy(templatesDir.resolve("lib/common"), lib.resolve("common"), Map.of());
        String flavour = project.target.plus ? "plus" : "cpc";
        copy(templatesDir.resolve("lib").resolve(flavour), lib.resolve(flavour), Map.of());
        // The C library is optional in the templates and, when present, is copied for every
        // target.
        if (java.nio.file.Files.isDirectory(templatesDir.resolve("lib/c")))
            copy(templatesDir.resolve("lib/c"), lib.resolve("c"), Map.of());
        // bibliotheque GDK : seulement si le projet en a une
        if (java.nio.file.Files.isDirectory(lib.resolve("gdk")) && java.nio.file.Files.isDirectory(templatesDir.resolve("lib/gdk")))
            copy(templatesDir.resolve("lib/gdk"), lib.resolve("gdk"), Map.of());
    }

    /** src/ contenu -> dst/, remplacement des {{VARIABLES}} dans les sources.  */
    static void copy(Path src, Path dst, Map<String, String> vars) throws IOException {
        // A missing template folder fails before anything is copied.
        if (!Files.isDirectory(src)) throw new IOException("Modele introuvable : " + src);
        try (Stream<Path> walk = Files.walk(src)) {
            // walk yields src itself first (giving dst) and each folder before its contents, so
            // directories exist before their files are written.
            for (Path source : (Iterable<Path>) walk::iterator) {
                // Going through toString lets a relative path be resolved against dst even if it
                // belongs to another file system.
                Path target = dst.resolve(src.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                    continue;
                }
                String file = source.getFileName().toString();
                // Only these text extensions get placeholder replacement; other files are copied
                // byte for byte.
                if (file.endsWith(".asm") || file.endsWith(".inc") || file.endsWith(".txt")
                        || file.endsWith(".c") || file.endsWith(".h") || file.endsWith(".scn")) {
                    // Reading and writing in ISO-8859-1 maps each byte to one character and back,
                    // so non-ASCII bytes come out unchanged.
                    String content = Files.readString(source, StandardCharsets.ISO_8859_1);
                    for (Map.Entry<String, String> v : vars.entrySet()) content = content.replace(v.getKey(), v.getValue());
                    // writeString replaces any existing file.
                    Files.writeString(target, content, StandardCharsets.ISO_8859_1);
                } else {
                    // REPLACE_EXISTING lets updateLib overwrite files copied earlier.
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
