/*
 * Dispatches a command-line subcommand to project creation, build, project launch, a free emulator
 * session or music import, and returns a process exit code. Settings are loaded once up front and
 * shared by every branch. Exit codes are 0 for success, 1 for a failed build or a missing binary,
 * and 2 for an unknown command.
 */
package fr.lansavel;

import fr.lansavel.build.Builder;
import fr.lansavel.build.Emulator;
import fr.lansavel.build.ProjectFactory;
import fr.lansavel.build.Settings;
import fr.lansavel.emu.Cpc;
import fr.lansavel.emu.EmuWindow;
import fr.lansavel.gen.MusicImport;
import fr.lansavel.gen.SoundCompiler;
import fr.lansavel.model.Project;
import fr.lansavel.model.Target;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Commandes en ligne de commande.
 *
 *   build <projet> [fichier:ligne ...]      ex: build maison src/main.asm:12
 *   run   <projet>                          lance l'emulateur
 *   new   <dossier> <nom> <cible> <ramKb> [mode] [C] [jeu]
 *   emu   [binaire.amsdos] [464|664|6128]
 *   import <fichier.mp3|.wav|.mid> <sortie.gxm> [bpm] [secondes]
 */
public class Cli {
    public static int run(String[] args) throws Exception {
        var settings = Settings.load();
        // args[0] must exist, and Main only calls this when at least one argument is given.
        switch (args[0]) {
            case "new" -> {
                var target = Target.valueOf(args[3]);
                // Without a sixth argument the screen mode defaults to 1 for plus targets and 0
                // otherwise, so "new dir name T 128" on a plus target gives mode 1.
                int mode = args.length > 5 ? Integer.parseInt(args[5]) : (target.plus ? 1 : 0);
                // The C flag is recognised case-insensitively, so "c" also enables it.
                boolean cVariant = args.length > 6 && args[6].equalsIgnoreCase("C");
                String gameModel = args.length > 7 ? args[7] : null;
                var p = ProjectFactory.create(Paths.get(args[1]), args[2], target, Integer.parseInt(args[4]), mode,
                        settings.templatesDir(), cVariant, gameModel);
                System.out.println("Projet cree : " + p.dir.toAbsolutePath());
                return 0;
            }
            case "build" -> {
                var p = Project.load(Paths.get(args[1]));
                Map<String, Set<Integer>> breakpoints = new HashMap<>();
                for (int i = 2; i < args.length; i++) {
                    var kv = args[i].split(":");
                    // Each extra argument is a "file:line" breakpoint, and lines are grouped per
                    // file in a sorted set, so "src/a.asm:100 src/a.asm:20 src/a.asm:100"
                    // becomes {"src/a.asm": [20, 100]}. An argument without a colon throws when
                    // kv[1] is read.
                    breakpoints.computeIfAbsent(kv[0], k -> new TreeSet<>()).add(Integer.parseInt(kv[1]));
                }
                var builder = new Builder(p, settings, System.out::println);
                boolean ok = builder.build(breakpoints);
                // Builder messages are printed only after the build finishes, marked E for errors
                // and W for the rest.
                for (var m : builder.messages)
                    System.out.println((m.error() ? "E " : "W ") + m);
                return ok ? 0 : 1;
            }
            case "run" -> {
                var p = Project.load(Paths.get(args[1]));
                if (settings.integratedEmu) {
                    // emulateur integre
                    int em = Emulator.model(p);
                    // Model code 3 maps to the 6128 Plus and 1 to the 664, and any other value
                    // falls back to the 6128.
                    var cm = em == 3 ? Cpc.Model.CPC6128PLUS
                           : em == 1 ? Cpc.Model.CPC664 : Cpc.Model.CPC6128;
                    // The 664 always gets 64 KB, and other models get at least 128 KB, so a 64 KB
                    // project still runs with 128. The text typed at startup is run" followed by
                    // the short name and a newline.
                    return EmuWindow.runStandalone(cm,
                            cm == Cpc.Model.CPC664 ? 64 : Math.max(128, p.ramKb),
                            p.output(), "run\"" + p.shortName() + "\n", "GX Studio - " + p.name);
                }
                // The external emulator's command line is echoed before it is started.
                System.out.println(String.join(" ", Emulator.command(p, settings)));
                var emulator = new Emulator();
                emulator.run(p, settings, System.out::println);
                // Attend la fin de l'emulateur : sinon la sortie de la commande arrete aussi sa journalisation.
                while (emulator.running()) Thread.sleep(200);
                return 0;
            }
            case "emu" -> {
                // emulateur libre : aucun build
                //   emu [binaire.amsdos] [464|664|6128]
                Path bin = null;
                Cpc.Model model = null;
                // Arguments may come in any order, and the last one wins for each kind. Anything
                // other than a model number is treated as the binary path.
                for (int i = 1; i < args.length; i++) switch (args[i]) {
                    case "464" -> model = Cpc.Model.CPC464;
                    case "664" -> model = Cpc.Model.CPC664;
                    case "6128" -> model = Cpc.Model.CPC6128;
                    default -> bin = Paths.get(args[i]);
                }
                // Omitting the binary is allowed, but naming one that is not a regular file ends
                // with code 1.
                if (bin != null && !Files.isRegularFile(bin)) {
                    System.err.println("fichier introuvable : " + bin);
                    return 1;
                }
                return EmuWindow.runFree(bin == null ? null : bin.toAbsolutePath(), model);
            }
            case "import" -> {
                // audio ou .mid → séquence (.gxm), puis affiche les octets générés
                var opt = new MusicImport.Options();
                if (args.length > 3) opt.bpm = Double.parseDouble(args[3]);
                if (args.length > 4) opt.maxSeconds = Double.parseDouble(args[4]);
                var in = new File(args[1]);
                // A .mid or .midi name, in any case, takes the MIDI path, and every other file is
                // decoded as audio.
                var notes = in.getName().toLowerCase().matches(".*\\.(mid|midi)$")
                        ? MusicImport.fromMidi(in, opt, System.out::println)
                        : MusicImport.fromAudio(MusicImport.decode(in, System.out::println), opt, System.out::println);
                Files.writeString(Paths.get(args[2]), notes.toText());
                var cr = SoundCompiler.compile(notes.toText());
                // The compiled size in bytes is the word count times two.
                System.out.println(notes.size() + " pas, " + (cr.words.size() * 2)
                        + " octets, erreurs : " + cr.errors);
                return 0;
            }
            default -> { System.err.println("commande inconnue : " + args[0]); return 2; }
        }
    }
}
