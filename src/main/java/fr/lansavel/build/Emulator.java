/*
 * Builds a Caprice32 command line from a project and the settings, starts it as a child process
 * and copies its merged output to a log consumer on a daemon thread. command chooses the model and
 * RAM through model, adds a ROM path found by romDir and capDir, then the symbol table, the user
 * options and the program. Each instance holds one process: run stops the previous one before
 * starting, and stop and running act on it. With a debug callback, run reserves a free local port
 * and hands the port announced on the emulator's output back to the caller.
 */
package fr.lansavel.build;

import fr.lansavel.model.Project;
import fr.lansavel.model.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** Lance l'emulateur Caprice32 sur le binaire genere, sa sortie dans le panneau des messages. */
public class Emulator {

    /**
     * The emulator started by the latest successful run; stop and running read it, and each run
     * replaces it.
     */
    private Process process;

    /** Modele Caprice32 (system.model) : 3 pour le CPC+ et la GX4000, 1 pour un CPC de 64 Ko, 2 sinon. */
    public static int model(Project project) {
        // The plus flag wins over RAM, so a plus target gives 3 whatever ramKb is.
        if (project.target.plus) return 3;
        // For example ramKb 64 gives 1 and ramKb 128 gives 2.
        return project.ramKb <= 64 ? 1 : 2;
    }

    /**
     * Port 0 leaves out the debug server options.
     */
    public static List<String> command(Project project, Settings s) { return command(project, s, 0); }

    /** Construit la commande de Caprice32 : modele, memoire, ROM, table des symboles, options des
     *  reglages, puis le programme. debugPort > 0 : port du serveur de debogage, sans pause
     *  automatique.  */
    public static List<String> command(Project project, Settings s, int debugPort) {
        List<String> cmd = new ArrayList<>();
        cmd.add(s.caprice);
        int model = model(project);
        // Models 2 and 3 get at least 128 KB, e.g. model 2 with 512 KB keeps 512 and model 3 with
        // 64 KB becomes 128, while model 1 is always 64.
        int ram = model >= 2 ? Math.max(128, project.ramKb) : 64;
        // Applied after the max, so even a larger ramKb is forced back to 128 for the GX4000.
        if (project.target == Target.GX4000) ram = 128;   // GX4000 : toujours 128 Ko
        cmd.addAll(List.of("-O", "system.model=" + model, "-O", "system.ram_size=" + ram));
        Path rom = romDir(s);
        // Passed only when romDir found amsdos.rom; otherwise no ROM option is given.
        if (rom != null) cmd.addAll(List.of("-O", "rom.rom_path=" + rom));
        if (debugPort > 0) cmd.addAll(List.of("-O", "devtools.server_port=" + debugPort, "-O", "system.auto_pause=0"));
        Path sym = project.build().resolve("caprice.sym");    // table des symboles, si elle a ete generee
        // Checked first so a build without a symbol table still launches.
        if (Files.exists(sym)) cmd.addAll(List.of("-s", sym.toAbsolutePath().toString()));
        // trim stops leading spaces from producing an empty first token, and an empty options
        // string yields one blank token that the loop skips; an option cannot itself contain
        // spaces.
        for (String opt : s.capriceOptions.trim().split("\\s+")) {
            if (!opt.isBlank()) cmd.add(opt);
        }
        if (!project.target.plus) {
            // CPC : le programme est lance au demarrage par run"nom
            cmd.addAll(List.of("-a", argWindows("run\"" + project.shortName())));
        }
        // Absolute, because the working directory may be moved to the emulator's folder below.
        cmd.add(project.output().toAbsolutePath().toString());
        return cmd;
    }

    /** Echappe les guillemets d'un argument sous Windows, inchange ailleurs. */
    static String argWindows(String arg) {
        // A missing os.name reads as "" and counts as non-Windows; on Windows the arguments are
        // joined into one command line, where a bare quote would end the argument.
        return System.getProperty("os.name", "").startsWith("Windows") ? arg.replace("\"", "\\\"") : arg;
    }

    /** Repertoire du binaire de Caprice32 (cherche dans le PATH si besoin), null si introuvable. */
    static Path capDir(Settings s) {
        try {
            Path bin = Paths.get(s.caprice);
            // A relative name, or an absolute one that does not exist, is looked up in each PATH
            // entry in order; the first executable match wins.
            if (!bin.isAbsolute() || !Files.exists(bin)) {
                for (String e : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
                    Path c = Paths.get(e, s.caprice);
                    if (Files.isExecutable(c)) { bin = c; break; }
                }
            }
            // toRealPath follows links, so the parent is the folder of the real binary rather than
            // of a link to it.
            return Files.exists(bin) ? bin.toRealPath().getParent() : null;
        } catch (Exception e) { return null; }
    }

    /** Dossier rom/ de Caprice32 s'il contient amsdos.rom, sinon null.  */
    static Path romDir(Settings s) {
        Path base = capDir(s);
        if (base == null) return null;
        Path rom = base.resolve("rom");
        // For example /opt/cap32/rom/amsdos.rom existing gives /opt/cap32/rom.
        return Files.exists(rom.resolve("amsdos.rom")) ? rom : null;
    }

    public void run(Project project, Settings s, Consumer<String> log) throws IOException {
        run(project, s, log, null);
    }

    /** Lance Caprice32. onDebugPort non null : un port local libre est reserve et passe a Caprice32
     *  (devtools.server_port) ; le port annonce sur sa sortie par une ligne "GXDEBUG <port>" est
     *  transmis a onDebugPort.  */
    public void run(Project project, Settings s, Consumer<String> log, IntConsumer onDebugPort) throws IOException {
        // Stopped first so an instance never drives two emulators.
        stop();
        int debugPort = 0;
        if (onDebugPort != null) {
            // Port 0 lets the system pick a free port; the socket closes at the end of the try so
            // Caprice32 can bind that port.
            try (ServerSocket free = new ServerSocket(0)) { debugPort = free.getLocalPort(); }
        }
        List<String> cmd = command(project, s, debugPort);
        log.accept("== " + String.join(" ", cmd));
        // stderr is merged so the single reader thread sees all output in order.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        Path base = capDir(s);
        // Without a known folder the process inherits the current directory.
        if (base != null) pb.directory(base.toFile());
        try {
            process = pb.start();
        } catch (IOException ex) {
            log.accept("ERREUR : Caprice32 introuvable (" + s.caprice + ") : voir Reglages");
            return;
        }
        // The thread keeps its own reference, so a later run that replaces the field does not
        // change which process it reads.
        Process p = process;
        Thread pump = new Thread(() -> {
            try (var r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.startsWith("INFO")) continue;     // messages d'information de cap32 : ignores
                    // Only with a callback; otherwise the line is logged like any other.
                    // substring(8) skips "GXDEBUG ".
                    if (line.startsWith("GXDEBUG ") && onDebugPort != null) {
                        onDebugPort.accept(Integer.parseInt(line.substring(8).trim()));   // port annonce -> connexion debogueur
                        continue;
                    }
                    log.accept("[cap32] " + line);
                    if (line.contains("Couldn't open ROM")) {
                        log.accept("ERREUR : Caprice32 ne trouve pas ses ROM. Reglez rom_path dans cap32.cfg (section [rom]) ou ajoutez dans Outils > Reglages, options : -O rom.rom_path=/chemin/vers/caprice32/rom");
                    }
                }
            } catch (IOException ignored) { }
            int code = 0;
            // waitFor runs after end of output; an interrupt leaves code 0, so no error is
            // reported.
            try { code = p.waitFor(); } catch (InterruptedException ignored) { }
            if (code == -1073741515 || code == -1073741511 || code == -1073741701) {   // codes Windows : DLL manquante, point d'entree absent, mauvaise architecture
                log.accept("ERREUR : Caprice32 n'a pas pu demarrer (code 0x" + Integer.toHexString(code).toUpperCase()
                        + ") : une DLL manque a cote de cap32.exe (SDL2.dll, libfreetype...) ou n'est pas la bonne. Relancer construire-outils.bat, qui les recopie, ou lancer cap32.exe a la main pour voir laquelle.");
            } else if (code != 0 && !p.isAlive()) {
                log.accept("== Caprice32 ferme (code " + code + ")");
            } else {
                log.accept("== Caprice32 ferme");
            }
        }, "cap32-log");
        // Daemon, so the log thread never keeps the JVM alive.
        pump.setDaemon(true);
        pump.start();
    }

    public void stop() {
        // Once the process ends its output closes, and the pump thread then logs the closure.
        if (process != null && process.isAlive()) process.destroy();
    }

    public boolean running() { return process != null && process.isAlive(); }
}
