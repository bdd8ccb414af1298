/*
 * Starts the program either as a console tool or as the JavaFX studio. A first argument that does
 * not start with "-" and is not a project folder (holding projet.gxs) runs Cli and exits with its
 * code. Otherwise the studio is launched with all arguments (it opens such a folder), and any
 * uncaught error is logged.
 */
package fr.lansavel;

import fr.lansavel.ui.StudioApp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

import javafx.application.Application;

public class Main {
    public static void main(String[] args) throws Exception {
        // commandes : chemin en console, sans interface
        if (console(args)) {
            // System.exit ends the process here, so the GUI is never started in console mode.
            System.exit(Cli.run(args));
        }
        // toute erreur non capturee (dans un thread quelconque) finit dans un fichier
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> journal(e));
        try {
            Application.launch(StudioApp.class, args);
        } catch (Throwable e) {
            journal(e);
            // The error is rethrown after logging, so a launch failure still ends main abnormally.
            throw e;
        }
    }

    /** True when the arguments are a console command rather than a start of the studio. */
    static boolean console(String[] args) {
        return args.length > 0 && !args[0].startsWith("-")
                && !Files.exists(Paths.get(args[0]).resolve("projet.gxs"));
    }

    static void journal(Throwable e) {
        try {
            Path dir = Paths.get(System.getProperty("user.home"), ".lansavel");
            Files.createDirectories(dir);
            var sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // Entries are appended with a timestamp, and the file is created if it does not exist.
            // Failures while writing the log are ignored, but the stack trace is still printed to
            // standard error.
            Files.writeString(dir.resolve("erreur.log"),
                    LocalDateTime.now() + "\n" + sw + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) { }
        e.printStackTrace();
    }
}
