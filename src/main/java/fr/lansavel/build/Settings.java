/*
 * Keeps the IDE's tool paths and preferences in a properties file under the user's home folder.
 * load starts from the field defaults, overrides them with stored keys, then tries to locate rasm,
 * cap32 and sdcc for any path still at its default; save writes every field back. Tool search
 * relies on templatesDir, since bundled tools are looked up beside the templates folder. All I/O
 * and detection errors are swallowed, so a missing or unreadable file simply gives defaults and a
 * failed save leaves no trace.
 */
package fr.lansavel.build;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/** Configuration persistée de l'IDE : chemins rasm/sdcc/caprice32, dossiers des projets et templates. */
public class Settings {

    /**
     * Both paths are resolved once, at class load, from the user.home property.
     */
    public static final Path DIR = Paths.get(System.getProperty("user.home"), ".lansavel");
    public static final Path FILE = DIR.resolve("settings.properties");

    /**
     * Bare command names; detection only replaces a path that still equals one of these exact
     * defaults.
     */
    public String rasm = "rasm";
    public String sdcc = "sdcc";
    public String caprice = "cap32";
    public String capriceOptions = "";
    /** Dossier des templates (vide = auto-détection, voir {@link #templatesDir()}). */
    public String templates = "";
    /** Dernier projet ouvert. */
    public String lastProject = "";
    /** Émulateur par défaut : {@code true} = intégré, {@code false} = caprice32. */
    public boolean integratedEmu = true;

    public static Settings load() {
        Settings s = new Settings();
        Properties p = new Properties();
        if (Files.exists(FILE)) {
            // A read error is ignored, leaving the defaults for every key.
            try (Reader r = Files.newBufferedReader(FILE)) { p.load(r); } catch (IOException ignored) { }
        }
        s.rasm = p.getProperty("rasm", s.rasm);
        s.sdcc = p.getProperty("sdcc", s.sdcc);
        s.caprice = p.getProperty("caprice", s.caprice);
        s.capriceOptions = p.getProperty("capriceOptions", s.capriceOptions);
        s.templates = p.getProperty("templates", s.templates);
        s.lastProject = p.getProperty("lastProject", "");
        // Only the stored value 'caprice32' selects the external emulator; a missing or other
        // value means integrated.
        s.integratedEmu = !"caprice32".equals(p.getProperty("emulator", "integre"));
        // Runs after loading, so a stored path is never overwritten by detection.
        s.detecterOutils();
        return s;
    }

    /** Détecte rasm, cap32 et sdcc quand leurs chemins sont restés par défaut ;
     *  un réglage manuel reste prioritaire et les erreurs sont ignorées. */
    void detecterOutils() {
        try { detecter(); } catch (RuntimeException ignored) { }
    }

    private void detecter() {
        // Windows is recognised by an os.name starting with 'windows'; the extension is added to
        // every command searched.
        boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
        String ext = windows ? ".exe" : "";
        // <projet>/templates → <projet> ; le dossier outils/ et pack/ vit à côté du dossier templates/.
        Path racine = templatesDir().toAbsolutePath().getParent();
        if (rasm.equals("rasm") && !dansPath("rasm" + ext) && racine != null) {
            // Binaire local dans outils/rasm/.
            for (String nom : new String[]{"rasm" + ext, "rasm.exe"}) {
                Path local = racine.resolve("outils").resolve("rasm").resolve(nom);
                if (Files.isRegularFile(local)) { rasm = local.toString(); break; }
            }
        }
        // Second fallback, only if outils/ gave nothing: the packed binary is accepted on any
        // Windows system but elsewhere only for amd64 or x86_64, and is marked executable first
        // without checking the result.
        if (rasm.equals("rasm") && !dansPath("rasm" + ext) && racine != null) {
            // Binaire fourni dans pack/rasm/ (Windows ou Linux x86_64).
            String arch = System.getProperty("os.arch", "");
            Path pack = racine.resolve("pack").resolve("rasm").resolve(windows ? "rasm.exe" : "rasm-linux-x86_64");
            if (Files.isRegularFile(pack) && (windows || arch.equals("amd64") || arch.equals("x86_64"))) {
                if (!windows) pack.toFile().setExecutable(true);
                rasm = pack.toString();
            }
        }
        if (caprice.equals("cap32") && !dansPath("cap32" + ext) && racine != null) {
            Path local = racine.resolve("outils").resolve("caprice32").resolve("cap32" + ext);
            if (Files.isRegularFile(local)) caprice = local.toString();
        }
        // sdcc is only searched under Program Files on Windows; ProgramFiles falls back to
        // 'C:\Program Files' when unset.
        if (sdcc.equals("sdcc") && windows && !dansPath("sdcc.exe")) {
            // Emplacement d'installation par défaut de SDCC sous Windows.
            Path local = Paths.get(System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files"),
                "SDCC", "bin", "sdcc.exe");
            if (Files.isRegularFile(local)) sdcc = local.toString();
        }
    }

    private static boolean dansPath(String exe) {
        // Entries are trimmed and unquoted; one that is not a valid path throws and is skipped
        // rather than ending the search.
        for (String dossier : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            try {
                String d = dossier.trim().replace("\"", "");
                if (!d.isEmpty() && Files.isRegularFile(Paths.get(d, exe))) return true;
            } catch (RuntimeException ignored) { }
        }
        return false;
    }

    public void save() {
        Properties p = new Properties();
        p.setProperty("rasm", rasm);
        p.setProperty("sdcc", sdcc);
        p.setProperty("caprice", caprice);
        p.setProperty("capriceOptions", capriceOptions);
        p.setProperty("templates", templates);
        p.setProperty("lastProject", lastProject);
        // Written as 'integre' or 'caprice32', the two values load reads back.
        p.setProperty("emulator", integratedEmu ? "integre" : "caprice32");
        // Errors creating the folder or writing the file are ignored.
        try {
            Files.createDirectories(DIR);
            try (Writer w = Files.newBufferedWriter(FILE)) {
                p.store(w, "GX Studio");
            }
        } catch (IOException ignored) { }
    }

    /** Dossier par défaut des nouveaux projets : Documents/LansaVel-projets. */
    public static Path defaultProjectsDir() {
        Path home = Paths.get(System.getProperty("user.home"));
        Path documents = home.resolve("Documents");
        // Falls back to the home folder when it has no Documents folder.
        return (Files.isDirectory(documents) ? documents : home).resolve("LansaVel-projets");
    }

    /** Résout le dossier des templates (réglage persisté, {@code LANSAVEL_HOME}, ou auto-détection). */
    public Path templatesDir() {
        // Order: the stored setting, then LANSAVEL_HOME/templates, then the nearest 'templates'
        // folder above the code location, and finally 'templates' relative to the working
        // directory.
        if (!templates.isBlank()) return Paths.get(templates);
        String home = System.getenv("LANSAVEL_HOME");
        if (home != null) return Paths.get(home, "templates");
        // Auto-détection : remonter depuis l'emplacement de la classe (ou de la jar) jusqu'à
        // trouver un dossier "templates".
        try {
            // For a jar the code source is the jar file, so the walk starts in the jar's folder
            // and climbs to the root.
            Path p = Paths.get(Settings.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            while (p != null) {
                if (Files.isDirectory(p.resolve("templates"))) return p.resolve("templates");
                p = p.getParent();
            }
        } catch (Exception ignored) { }
        return Paths.get("templates");
    }
}
