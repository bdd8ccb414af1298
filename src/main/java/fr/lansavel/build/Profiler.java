/*
 * Builds a text profile from a file of per-address instruction counts and the symbols and line map
 * held by a Builder. report decodes the counts, keeps one global label per address, then charges
 * each counted address to the nearest preceding label, its file and its source line, and
 * separately sums the time spent waiting. isWaitLoop reads C sources to spot while (...); lines
 * and caches each answer in a static map that report clears on each call. The totals are then
 * printed as percentages of all counts, with the top entries of each table picked by top.
 */
package fr.lansavel.build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Profilage statistique du programme : lit les 65536 compteurs d'instructions du Z80 (un entier
 * 32 bits little-endian par adresse) et les rapporte aux etiquettes et aux lignes du source.
 *
 * Chaque adresse va a l'etiquette la plus proche qui la precede. On distingue deux temps :
 *   - le TRAVAIL : tout ce que fait le jeu autre qu'attendre ;
 *   - l'ATTENTE : wait_frame, wait_frames et les boucles while (...); du C.
 */
public class Profiler {

    /** Le profil d'apres le fichier de compteurs {@code counts}, mesure sur {@code seconds} secondes. */
    public static String report(Path counts, Builder builder, int seconds) throws IOException {
        // A file shorter than 256 KB fills only the first addresses and the rest stay 0; extra
        // bytes are ignored.
        ByteBuffer d = ByteBuffer.wrap(Files.readAllBytes(counts)).order(ByteOrder.LITTLE_ENDIAN);
        long[] c = new long[65536];
        long total = 0;
        // The mask reads each count as unsigned, so bytes FF FF FF FF give 4294967295 rather than
        // -1.
        for (int a = 0; a < 65536 && d.remaining() >= 4; a++) { c[a] = d.getInt() & 0xffffffffL; total += c[a]; }
        // Stops here because every percentage below divides by total.
        if (total == 0) return "== Profil : aucune instruction comptee (programme arrete ?)\n";

        waitCache.clear();   // le cache de l'attente ne survit pas d'un profil a l'autre : les sources ont pu etre reecrites entre deux
        // Etiquettes globales (ni locales ni masquees) par adresse ; a adresse egale, le nom le plus court
        TreeMap<Integer, String> labels = new TreeMap<>();
        for (Map.Entry<String, Integer> e : builder.symbols.entrySet()) {
            // Keeps names listed in builder.labels that neither start with nor contain a dot and
            // are not shadowed; for equal lengths merge keeps the name already stored.
            if (builder.labels.contains(e.getKey()) && !e.getKey().startsWith(".") && !e.getKey().contains(".")
                    && !builder.shadowed.contains(e.getKey()))
                labels.merge(e.getValue(), e.getKey(), (a, b) -> a.length() <= b.length() ? a : b);
        }

        // byRoutine is keyed by readable name, byLine by "file:line", and routineAt maps a name to
        // where its label sits.
        Map<String, Long> byRoutine = new HashMap<>(), byLine = new HashMap<>(), byFile = new HashMap<>();
        Map<String, String> routineAt = new HashMap<>();
        long wait = 0, outside = 0;
        for (int a = 0; a < 65536; a++) {
            if (c[a] == 0) continue;
            // Greatest label address not above a: with labels at 0x4000 and 0x4100, address 0x40F0
            // goes to the one at 0x4000.
            Map.Entry<Integer, String> label = labels.floorEntry(a);
            Builder.SourceLine line = builder.lineAt(a);
            // Such counts stay in total but in no table.
            if (label == null || line == null) { outside += c[a]; continue; }   // hors du programme : ROM, firmware...

            // Different symbols that cName maps to the same name share one entry.
            String name = cName(label.getValue());
            // Routines de la bibliotheque d'execution de SDCC (M_RT_...) : comptees a part des
            // fichiers et des lignes du projet.
            boolean sdcc = label.getValue().toUpperCase(Locale.ROOT).startsWith("M_RT_");
            byRoutine.merge(name, c[a], Long::sum);
            byFile.merge(sdcc ? "(bibliotheque de SDCC)" : line.file(), c[a], Long::sum);
            if (!sdcc) byLine.merge(line.file() + ":" + line.line(), c[a], Long::sum);
            else routineAt.putIfAbsent(name, "(bibliotheque de SDCC : division, multiplication...)");
            Builder.SourceLine at = builder.lineAt(label.getKey());
            // The first counted address of a routine decides, giving the file and line of the
            // label itself.
            if (at != null) routineAt.putIfAbsent(name, at.file() + ":" + at.line());
            // Wait is matched on the lowercased readable name or, for C lines, on the loop shape.
            if (name.equals("wait_frame") || name.equals("wait_frames")
                    || isWaitLoop(builder, line)) wait += c[a];
        }

        // Final copy for use inside the lambdas below.
        long sum = total;
        StringBuilder out = new StringBuilder();
        // seconds must be positive, since the work per image divides by it.
        out.append(String.format("== Profil sur %d s (%d images) : %,d cycles du Z80%n",
                seconds, seconds * 50, total));
        // Le travail = ce qui n'est pas l'attente, rapporte a une image (50 images par seconde).
        // 4 cycles du Z80 = 1 us a 4 MHz.
        long workPerSecond = (total - wait) / (seconds * 50L) / 4;
        out.append(String.format("   temps libre (attente : wait_frame, boucles while (...) ; du C) : %.0f %%%n",
                100.0 * wait / total));
        out.append(String.format("   travail par image : %,d us en moyenne (une image dure 19 968 us)%n",
                workPerSecond));
        if (outside > 0)
            out.append(String.format("   hors du programme (ROM, firmware) : %.1f %%%n", 100.0 * outside / total));
        out.append("   -- par fichier\n");
        // Shares are of total, which includes counts outside the program, so a list may sum to
        // under 100 %.
        top(byFile, 10).forEach(e -> out.append(String.format("   %5.1f %%  %s%n", 100.0 * e.getValue() / sum, e.getKey())));
        out.append("   -- routines (etiquettes) et fonctions qui prennent le plus de temps\n");
        top(byRoutine, 15).forEach(e -> out.append(String.format("   %5.1f %%  %-24s %s%n",
                100.0 * e.getValue() / sum, e.getKey(), routineAt.getOrDefault(e.getKey(), ""))));
        out.append("   -- lignes qui prennent le plus de temps\n");
        top(byLine, 15).forEach(e -> out.append(String.format("   %5.1f %%  %s%n",
                100.0 * e.getValue() / sum, e.getKey())));
        return out.toString();
    }

    /** Lignes C deja examinees : boucle d'attente ou non. */
    private static final Map<String, Boolean> waitCache = new HashMap<>();

    /** Ligne C de la forme while (...); : une attente active.  */
    private static boolean isWaitLoop(Builder builder, Builder.SourceLine line) {
        // Lines from .h or .asm files never count as waiting.
        if (!line.file().endsWith(".c")) return false;   // seules les lignes C sont examinees
        // The project directory in the key keeps equal relative paths of two projects apart.
        return waitCache.computeIfAbsent(builder.projectDir() + "/" + line.file() + ":" + line.line(), k -> {
            try {
                List<String> lines = Files.readAllLines(builder.projectDir().resolve(line.file()));
                // Line numbers start at 1; a line past the end reads as empty and so is not a
                // wait.
                String code = (line.line() - 1 < lines.size() ? lines.get(line.line() - 1) : "")
                        .replaceAll("/\\*.*?\\*/|//.*", "");   // commentaires retires
                // "  while (!(x & 1));" matches, while "while (x) { }" does not.
                return code.matches("\\s*while\\s*\\(.*\\)\\s*;\\s*");
            } catch (IOException e) { return false; }
        });
    }

    private static List<Map.Entry<String, Long>> top(Map<String, Long> counts, int n) {
        List<Map.Entry<String, Long>> l = new ArrayList<>(counts.entrySet());
        // Descending by count; sort is stable, so ties keep the map's iteration order.
        l.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        // A map with fewer than n entries returns them all.
        return l.subList(0, Math.min(n, l.size()));
    }

    /** Nom lisible d'un symbole, en minuscules : routine SDCC (m_rt_...) marquee " (SDCC)",
     *  prefixe m_...__ retire, ou underscore C en tete retire.  */
    static String cName(String symbol) {
        // Case-insensitive; the reluctant group leaves any _d_ suffix out, so M_RT_DIVU16_D_X
        // gives "divu16 (SDCC)".
        Matcher rt = Pattern.compile("(?i)^m_rt_(.+?)(_d_.*)?$").matcher(symbol);
        if (rt.matches()) return rt.group(1).toLowerCase(Locale.ROOT) + " (SDCC)";
        // Removes everything up to the first double underscore, so m_game__update becomes update.
        String name = symbol.replaceFirst("^(?i)m_.*?__", "");
        // Sans prefixe de module : un symbole C porte un underscore en tete (_app_run)
        if (name.length() == symbol.length() && symbol.startsWith("_") && symbol.length() > 1
                && !symbol.startsWith("__")) name = symbol.substring(1);
        return name.toLowerCase(Locale.ROOT);
    }
}
