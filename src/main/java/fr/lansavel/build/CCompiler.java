/*
 * Collects the project's .c files from src, lib/c and lib/gdk, compiles each with SDCC, and
 * converts each assembly output through SdccToRasm into a module. It then repeatedly pulls in SDCC
 * runtime library modules until every underscore-prefixed symbol referenced by the C code is
 * defined by C, by the library or by the project's own assembly. The finished modules are joined
 * into build/c_code.asm, together with a c_init routine, a c_initializer block and equ-based RAM
 * slots, and are also split per module under build/c. compile fills the public messages,
 * lineLabels and files fields, so one instance serves one build.
 */
package fr.lansavel.build;

import fr.lansavel.model.Project;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Compile les modules C du projet avec SDCC -mz80 --reserve-regs-iy, les
 * traduit en lignes rasm (SdccToRasm) et les deverse dans build/c_code.asm.
 * L'association (fichier, ligne SDCC) -> label nourrit le debug de source C.
 */
public class CCompiler {

    /** Erreurs et avertissements SDCC, au meme format que les messages rasm. */
    public final List<Builder.Message> messages = new ArrayList<>();
    /** Label de ligne (en majuscules) -> {index du fichier, ligne} pour le debug. */
    public final Map<String, int[]> lineLabels = new HashMap<>();
    /** Chemins project-relatifs des fichiers .c, dans l'ordre d'index. */
    public final List<String> files = new ArrayList<>();

    private final Project project;
    private final Settings settings;
    private final Consumer<String> log;
    /**
     * Maps a project-relative .c path to its debug index (firstIndex plus its position in files);
     * the line-label callback uses it to turn the file names SDCC reports into label numbers.
     */
    private final Map<String, Integer> fileIndex = new LinkedHashMap<>();

    public CCompiler(Project project, Settings settings, Consumer<String> log) {
        this.project = project;
        this.settings = settings;
        this.log = log;
    }

    /** Des sources dans src/ ?  lib/ seules n'imposent pas la chaine C. */
    public static boolean hasC(Project project) {
        // Backslashes are normalised so the src/ prefix test also works with Windows separators;
        // if sources exist only under lib/c or lib/gdk, the result is false.
        return sources(project).stream().anyMatch(p ->
                project.dir.relativize(p).toString().replace('\\', '/').startsWith("src/"));
    }

    /**
     * Walks the three directories in a fixed order and sorts within each, so file indices stay
     * stable between builds; a missing directory is skipped and an IOException from a walk is
     * swallowed; any path ending in .c matches, including directories, which compile skips.
     */
    static List<Path> sources(Project project) {
        List<Path> all = new ArrayList<>();
        for (String d : List.of("src", "lib/c", "lib/gdk")) {
            Path dir = project.dir.resolve(d);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.walk(dir)) {
                s.filter(p -> p.toString().endsWith(".c")).sorted().forEach(all::add);
            } catch (IOException ignored) {}
        }
        return all;
    }

    private int firstIndex;

    /** Compile les sources C.  firstIndex : l'index du premier fichier C parmi
     *  les fichiers debuggables du build. */
    public boolean compile(int firstIndex) throws IOException, InterruptedException {
        this.firstIndex = firstIndex;
        // Deleting and recreating build/c ensures that .s files from an earlier build never end up
        // in this one.
        Path work = project.build().resolve("c");
        Builder.deleteTree(work);
        Files.createDirectories(work);

        List<SdccToRasm.Module> mods = new ArrayList<>();
        boolean ok = true;
        for (Path src : sources(project)) {
            if (Files.isDirectory(src)) continue;   // un repertoire nomme *.c : on ignore
            String rel = project.dir.relativize(src).toString().replace('\\', '/');
            // The index is assigned before SDCC runs so that the convert callback can resolve this
            // file; with firstIndex 3, the second C file gets 3 + 1 = 4.
            fileIndex.put(rel, firstIndex + files.size());
            files.add(rel);
            // Module name: the path without .c, with every non-alphanumeric character turned into
            // '_', so src/main.c becomes src_main; these src_/lib_ prefixes drive the grouping in
            // write.
            String name = rel.replaceAll("\\.c$", "").replaceAll("[^A-Za-z0-9]", "_");
            Path s = work.resolve(name + ".s");
            // A failing file does not stop the loop, so diagnostics are collected for every file
            // before compile returns false.
            if (!sdcc(rel, s, project.dir)) { ok = false; continue; }
            // The callback receives SDCC's file name and line; for an indexed file it returns a
            // label such as __l4_12 and records it upper-cased with {4, 12}, and for any other
            // file it returns null.
            mods.add(SdccToRasm.convert(Files.readString(s, StandardCharsets.ISO_8859_1), name,
                    (file, line) -> {
                        String key = file.replace('\\', '/');
                        Integer idx = fileIndex.get(key);
                        if (idx == null) return null;
                        String label = "__l" + idx + "_" + line;
                        lineLabels.put(label.toUpperCase(Locale.ROOT), new int[]{idx, line});
                        return label;
                    }));
        }
        if (!ok) return false;

        // Every symbol already defined: labels and equs from project assembly and gen.asm, plus
        // everything the compiled C modules define.
        Set<String> known = new HashSet<>(asmSymbols());
        for (SdccToRasm.Module m : mods) known.addAll(m.defined);
        Runtime runtime = new Runtime();
        // Each pulled library module may reference further symbols, so the missing set is
        // recomputed on every pass; the loop stops after at most 20 passes.
        for (int pass = 0; pass < 20; pass++) {
            // A TreeSet keeps the symbols sorted, so library modules are added and errors are
            // reported in a deterministic order.
            Set<String> missing = new TreeSet<>();
            for (SdccToRasm.Module m : mods)
                for (String s : m.referenced) if (!known.contains(s)) missing.add(s);
            // seuls les symboles C (prefixe _) sont cherches dans la bibliotheque
            missing.removeIf(s -> !s.startsWith("_"));
            if (missing.isEmpty()) break;
            boolean progress = false;
            for (String sym : missing) {
                // Checked again because a module added earlier in this same pass may already
                // define sym.
                if (known.contains(sym)) continue;
                SdccToRasm.Module lib = runtime.module(sym, work);
                // null means not found, already converted, or failed to compile; other symbols in
                // the pass may still make progress.
                if (lib == null) continue;
                mods.add(lib);
                known.addAll(lib.defined);
                progress = true;
            }
            // If a whole pass adds no module, the remaining symbols cannot be resolved; each one
            // still unknown is reported by its C name, with the leading underscore removed.
            if (!progress) {
                for (String sym : missing)
                    if (!known.contains(sym))
                        messages.add(new Builder.Message(null, 0,
                                "C : fonction ou variable introuvable : " + sym.substring(1)
                                + " (ni dans le C, ni dans la bibliotheque de SDCC, ni definie"
                                + " en assembleur sous le nom " + sym + ")", true));
                return false;
            }
        }
        write(mods);
        log.accept("  C : " + files.size() + " fichier(s), " + mods.size()
                + " module(s) -> build/c_code.asm");
        return true;
    }

    /**
     * Bibliotheque du compilateur (SDCC z80), traduite a la demande : les
     * sources .s de src/z80 sont indexees par symbole exporte ; a defaut, la
     * routine est compilee depuis xxx.c ou _xxx.c.
     */
    private class Runtime {
        /**
         * Exported symbol mapped to the .s file defining it; with putIfAbsent, the first file in
         * sorted order wins.
         */
        private final Map<String, Path> asmIndex = new HashMap<>();
        private Path srcRoot;
        /**
         * Files already converted or compiled; each library source becomes at most one module,
         * even when it exports several referenced symbols.
         */
        private final Set<Path> done = new HashSet<>();

        Runtime() throws IOException, InterruptedException {
            srcRoot = findSrc();
            if (srcRoot == null) return;
            Path z = srcRoot.resolve("z80");
            if (!Files.isDirectory(z)) return;
            try (Stream<Path> st = Files.list(z)) {
                for (Path s : st.filter(p -> p.toString().endsWith(".s")).sorted().toList()) {
                    String n = s.getFileName().toString();
                    if (n.startsWith("crt0") || n.equals("heap.s")) continue;
                    Set<String> exported = new HashSet<>();
                    for (String raw : Files.readAllLines(s, StandardCharsets.ISO_8859_1)) {
                        String l = SdccToRasm.stripComment(raw).trim();
                        if (l.startsWith(".globl"))
                            for (String g : l.substring(6).split(",")) exported.add(g.trim());
                        var m = Pattern.compile("^([A-Za-z_]\\w*)(::?)").matcher(l);
                        if (m.find() && (m.group(2).equals("::") || exported.contains(m.group(1))))
                            asmIndex.putIfAbsent(m.group(1), s);
                    }
                }
            }
        }

        /**
         * Parses SDCC's search-dir listing: lines ending in ':' are section headers, and each
         * directory under the libdir section is tried as parent/src; if that fails, or SDCC cannot
         * start, two fixed install paths are tried, and null disables the runtime library.
         */
        private Path findSrc() throws IOException, InterruptedException {
            try {
                Process p = new ProcessBuilder(settings.sdcc, "-mz80", "--print-search-dirs")
                        .redirectErrorStream(true).start();
                List<String> out = new BufferedReader(new InputStreamReader(p.getInputStream()))
                        .lines().toList();
                p.waitFor();
                boolean libdir = false;
                for (String l : out) {
                    if (l.endsWith(":")) { libdir = l.startsWith("libdir"); continue; }
                    if (libdir) {
                        Path lib = Paths.get(l.trim());
                        // For example, a libdir of /usr/share/sdcc/lib/z80 gives
                        // /usr/share/sdcc/lib/src.
                        Path src = lib.getParent().resolve("src").normalize();
                        if (Files.isDirectory(src)) return src;
                    }
                }
            } catch (IOException ignored) {}
            for (String base : List.of("/usr/share/sdcc/lib/src", "/usr/local/share/sdcc/lib/src")) {
                Path src = Paths.get(base);
                if (Files.isDirectory(src)) return src;
            }
            return null;
        }

        SdccToRasm.Module module(String sym, Path work) throws IOException, InterruptedException {
            if (srcRoot == null) return null;
            Path z = asmIndex.get(sym);
            if (z != null) {   // source assembleur indexee
                // A file already converted yields null, because its defined symbols were added to
                // known when it was first pulled in.
                if (!done.add(z)) return null;
                // The rt_ prefix places runtime modules in build/c/rt.asm; a null callback gives
                // library code no line labels.
                String name = "rt_" + z.getFileName().toString().replace(".s", "");
                return SdccToRasm.convert(Files.readString(z, StandardCharsets.ISO_8859_1), name, null);
            }
            // sinon compilation depuis xxx.c ou _xxx.c
            String base = sym.substring(1);
            // For sym _strlen, this tries strlen.c, then _strlen.c, directly under srcRoot.
            for (String cand : List.of(base + ".c", "_" + base + ".c")) {
                Path c = srcRoot.resolve(cand);
                if (!Files.exists(c) || !done.add(c)) continue;
                String name = "rt_" + cand.replace(".c", "").replaceAll("[^A-Za-z0-9]", "_");
                Path s = work.resolve(name + ".s");
                // Uses the same register reservation and size optimisation as the project's own
                // files, but without include paths or defines.
                Process p = new ProcessBuilder(settings.sdcc, "-mz80", "--reserve-regs-iy",
                        "--opt-code-size", "-S", "-o", s.toAbsolutePath().toString(),
                        c.toAbsolutePath().toString()).redirectErrorStream(true).start();
                // All output is read before waitFor, so SDCC cannot block on a full pipe.
                String out = new String(p.getInputStream().readAllBytes());
                if (p.waitFor() != 0) {
                    messages.add(new Builder.Message(null, 0,
                            "sdcc (bibliotheque " + cand + ") : " + out.trim(), true));
                    return null;
                }
                return SdccToRasm.convert(Files.readString(s, StandardCharsets.ISO_8859_1), name, null);
            }
            return null;
        }
    }

    /** Etiquettes _xxx deja definies (label ou equ) dans l'assembleur du projet
     *  et dans build/gen.asm. */
    private Set<String> asmSymbols() throws IOException {
        // Matches trimmed lines that start with an underscore identifier followed by ':' or 'equ',
        // case-insensitively, such as '_vbl:' or '_speed equ 2'; the asm walks here propagate
        // IOException.
        Set<String> names = new HashSet<>();
        Pattern label = Pattern.compile("^(_[A-Za-z_]\\w*)\\s*(:|\\s+equ\\b)", Pattern.CASE_INSENSITIVE);
        List<Path> files = new ArrayList<>();
        for (String d : List.of("src", "lib")) {
            Path dir = project.dir.resolve(d);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> st = Files.walk(dir)) {
                st.filter(p -> p.toString().endsWith(".asm")).forEach(files::add);
            }
        }
        Path gen = project.build().resolve("gen.asm");
        if (Files.exists(gen)) files.add(gen);
        for (Path f : files) for (String line : Files.readAllLines(f, StandardCharsets.ISO_8859_1)) {
            var m = label.matcher(line.trim()); if (m.find()) names.add(m.group(1));
        }
        return names;
    }

    /**
     * Runs from the project directory so that rel and the -I paths resolve against it; the result
     * is true only when the exit code is 0 and no error diagnostic was parsed.
     */
    private boolean sdcc(String rel, Path out, Path cwd) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of(settings.sdcc, "-mz80", "--reserve-regs-iy",
                "--opt-code-size", "-S", "-I", "lib/c", "-I", "lib/gdk", "-I", "build", "-I", "src",
                "-o", out.toAbsolutePath().toString()));
        // Defines are split on commas and whitespace, so "DEBUG, LEVEL=2" gives -DDEBUG -DLEVEL=2.
        for (String d : project.defines.split("[,\\s]+")) if (!d.isBlank()) cmd.add("-D" + d.trim());
        cmd.add(rel);
        Process p;
        // Any failure to start the process is reported as SDCC not being found.
        try {
            p = new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true).start();
        } catch (IOException e) {
            messages.add(new Builder.Message(null, 0,
                    "sdcc introuvable (" + settings.sdcc + ") : installer SDCC"
                    + " (sudo apt install sdcc) ou voir Reglages", true));
            return false;
        }
        boolean errors = false;
        Pattern diag = Pattern.compile("^(.+?):(\\d+):\\s*(.*)$");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(),
                StandardCharsets.ISO_8859_1))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.isBlank()) continue;
                log.accept("  " + line);
                var m = diag.matcher(line.trim());
                // Only file:line: text lines whose file part contains no space become messages;
                // text beginning with 'warning' is a warning, and anything else counts as an
                // error.
                if (m.matches() && !m.group(1).contains(" ")) {
                    boolean warn = m.group(3).toLowerCase(Locale.ROOT).startsWith("warning");
                    messages.add(new Builder.Message(project.dir.resolve(m.group(1)),
                            Integer.parseInt(m.group(2)), m.group(3), !warn));
                    if (!warn) errors = true;
                }
            }
        }
        int code = p.waitFor();
        // A non-zero exit with no parsed error still adds an error on the file, so the failure is
        // always visible.
        if (code != 0 && !errors)
            messages.add(new Builder.Message(project.dir.resolve(rel), 0, "sdcc : echec de la compilation", true));
        return code == 0 && !errors;
    }

    /**
     * Init variables take the first slots from c_ram+0 and bss variables follow them, which
     * matches c_init copying initSize bytes and then zeroing the next bssSize bytes.
     */
    private void write(List<SdccToRasm.Module> mods) throws IOException {
        StringBuilder out = new StringBuilder();
        out.append("; ---- genere par GX Studio : code C (SDCC) traduit pour rasm - ne pas modifier ----\n");
        // For example, init variables of 2 and 4 bytes and a 10-byte bss give an ldir of 6 bytes
        // and zeroing from c_ram+6 for 10 bytes.
        int initSize = 0, bssSize = 0;
        for (var m : mods) for (int s : m.initVars.values()) initSize += s;
        for (var m : mods) for (int s : m.bssVars.values()) bssSize += s;
        // c_init : DATA copiee de la ROM (c_initializer), le reste de c_ram est mis
        // a zero, puis les _gsinit C.
        out.append("; c_init : valeurs initiales des variables, autres variables a zero,\n");
        out.append(";   initialisations statiques. A appeler avant la premiere fonction C.\n");
        out.append("c_init:\n");
        if (initSize > 0) out.append("        ld hl,c_initializer\n        ld de,c_ram\n        ld bc,")
                .append(initSize).append("\n        ldir\n");
        // The zeroing loop decrements bc before testing b|c, so a bc of 0 would clear 65536 bytes;
        // the bssSize > 0 guard prevents that.
        if (bssSize > 0) {
            out.append("        ld hl,c_ram+").append(initSize).append("\n        ld bc,")
                    .append(bssSize).append("\n");
            out.append("c_init_z:\n        ld (hl),0\n        inc hl\n        dec bc\n        ld a,b\n        or c\n        jr nz,c_init_z\n");
        }
        // Static initialisations of every module run in module order, after variables hold their
        // initial values.
        for (var m : mods) for (String l : m.gsinit) out.append(l).append('\n');
        out.append("        ret\n\n");
        for (var m : mods) {
            out.append("; ======== ").append(m.name).append('\n');
            for (String l : m.code) out.append(l).append('\n');
        }
        // ldir copies these bytes onto c_ram in sequence, so the slots below are assigned in the
        // same module and entry order.
        out.append("\nc_initializer:\n");
        for (var m : mods) for (String l : m.initializer) out.append(l).append('\n');
        // variables : slots dans la RAM reservee par le programme (VAR c_ram,C_RAM_SIZE)
        out.append("\n; variables du C (RAM reservee par le programme : VAR c_ram,C_RAM_SIZE)\n");
        int off = 0;
        for (var m : mods) for (var e : m.initVars.entrySet()) {
            out.append(e.getKey()).append(" equ c_ram+").append(off).append('\n');
            off += e.getValue();
        }
        for (var m : mods) for (var e : m.bssVars.entrySet()) {
            out.append(e.getKey()).append(" equ c_ram+").append(off).append('\n');
            off += e.getValue();
        }
        Files.writeString(project.build().resolve("c_code.asm"), out.toString(), StandardCharsets.ISO_8859_1);

        // le meme code, decoupe par partie et par module
        String whole = out.toString();
        Path dir = project.build().resolve("c");
        Files.createDirectories(dir);
        // init.asm takes the text from c_init: up to the first module header, or up to
        // c_initializer if there are no modules; data.asm takes everything from c_initializer
        // onward, with i3 + 1 skipping the leading newline.
        int i1 = whole.indexOf("c_init:"), i2 = whole.indexOf("; ======== "),
            i3 = whole.indexOf("\nc_initializer:");
        if (i2 < 0) i2 = i3;
        Files.writeString(dir.resolve("init.asm"), "; genere par GX Studio : c_init\n"
                + whole.substring(i1, i2), StandardCharsets.ISO_8859_1);
        Files.writeString(dir.resolve("data.asm"), "; genere par GX Studio : donnees du C\n"
                + whole.substring(i3 + 1), StandardCharsets.ISO_8859_1);
        StringBuilder list = new StringBuilder("; genere par GX Studio : modules du C (build/c/<module>.asm)\n");
        for (var m : mods) {
            StringBuilder file = new StringBuilder("; ======== ").append(m.name).append('\n');
            for (String l : m.code) file.append(l).append('\n');
            Files.writeString(dir.resolve(m.name + ".asm"), file.toString(),
                    StandardCharsets.ISO_8859_1);
            list.append("; ").append(m.name).append('\n');
        }
        Files.writeString(dir.resolve("modules.txt"), list.toString(), StandardCharsets.ISO_8859_1);
        // regroupement par prefixe de module
        for (String prefix : List.of("rt", "lib", "src")) {
            StringBuilder grp = new StringBuilder(
                    "; genere par GX Studio : modules " + prefix + "_* du C\n");
            for (var m : mods) if (m.name.startsWith(prefix + "_")) {
                grp.append("; ======== ").append(m.name).append('\n');
                for (String l : m.code) grp.append(l).append('\n');
            }
            Files.writeString(dir.resolve(prefix + ".asm"), grp.toString(),
                    StandardCharsets.ISO_8859_1);
        }
        // C_RAM_SIZE is at least 1, so a program with no C variables still gets 1.
        Files.writeString(project.build().resolve("c_vars.inc"),
                "; genere par GX Studio : RAM des variables du C\n"
                + "C_RAM_SIZE equ " + Math.max(1, off) + "\n");
    }
}
