/*
 * Builds a project in stages and records how its source lines map to machine addresses. It
 * compiles the assets, then copies src/ and lib/ into build/stage, putting a unique label in front
 * of each code line of every .asm file, and compiles C sources when there are any. It then runs
 * the assembler from the stage tree and turns its output into Message diagnostics. When assembly
 * succeeds, readSymbols reads the .sym file to fill the public line and address maps and write
 * caprice.sym, and readCodeRam collects the "gx: code-ram" ranges. The maps are refilled only on
 * success, so lineAt, addressOf and codeRanges describe the last successful build.
 */
package fr.lansavel.build;

import fr.lansavel.gen.AssetCompiler;
import fr.lansavel.model.Project;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compile le projet : ressources, C eventuel, puis assemblage rasm ; diagnostics recoltes.
 */
public class Builder {

    /**
     * A null file marks a project-wide message, and toString then prints only the text; otherwise
     * it prints, for example, "main.asm:12 : text". A false error flag marks a warning or a
     * notice.
     */
    public record Message(Path file, int line, String text, boolean error) {
        @Override public String toString() {
            return (file != null ? file.getFileName() + ":" + line + " : " : "") + text;
        }
    }

    /**
     * Cleared at the start of every build, then filled with asset notices, the library warning, C
     * diagnostics, assembler diagnostics and code-ram notices, in that order.
     */
    public final List<Message> messages = new ArrayList<>();
    /** Symboles du binaire compile (nom -> adresse). */
    public final java.util.Map<String, Integer> symbols = new java.util.LinkedHashMap<>();
    /** Noms des symboles d'etiquettes (type « L » dans le .sym, ou sans type). */
    public final java.util.Set<String> labels = new java.util.HashSet<>();

    /** Symboles situes dans la plage d'etiquettes d'une banque de numero superieur. */
    public final java.util.Set<String> shadowed = new java.util.HashSet<>();

    /** Adresses des points d'arret, ecrites dans caprice.sym en "b $XXXX". */
    public final List<Integer> breakpointAddrs = new ArrayList<>();
    /** "fichier.asm:ligne" -> adresse (pour placer un point d'arret depuis l'editeur). */
    public final java.util.Map<String, Integer> addrOfLine = new java.util.HashMap<>();
    /** Adresse -> lignes source qui s'y assemblent (hors symboles masques). */
    public final java.util.TreeMap<Integer, List<SourceLine>> linesAtAddr = new java.util.TreeMap<>();
    /** Adresses des lignes de code, par banque (0 = sans banque). */
    public final java.util.TreeMap<Integer, java.util.TreeSet<Integer>> lineAddrsByBank = new java.util.TreeMap<>();
    /**
     * The index is the number fi built into each generated line label __l<fi>_<line>. C files are
     * appended after the assembly files, so the C step gets the current size as its first index.
     */
    private final List<String> lineFiles = new ArrayList<>();   // index -> chemin relatif du fichier source
    /** "fichier:ligne" de la derniere ligne de chaque suite de lignes a la meme adresse. */
    private final Set<String> emitting = new HashSet<>();
    /**
     * False until a build has fully succeeded, and reset at the start of each build.
     */
    public boolean ok;

    private final Project project;
    private final Settings settings;
    private final Consumer<String> log;

    public Builder(Project project, Settings settings, Consumer<String> log) {
        this.project = project;
        this.settings = settings;
        this.log = log;
    }

    /**
     * Matches a trimmed diagnostic such as "[main.asm:42] Warning: text". Group 1 is the path
     * relative to the main file, group 2 the line and group 3 the text.
     */
    private static final Pattern ERR = Pattern.compile("\\[(.+?):(\\d+)\\]\\s*(.*)");
    /**
     * Colour escape sequences are stripped before matching, because they would otherwise stop ERR
     * from matching.
     */
    private static final Pattern ANSI = Pattern.compile("\u001B\\[[0-9;]*m");

    /** Compile le projet. {@code breakpoints} : fichier -> lignes des points d'arret. */
    public boolean build(Map<String, java.util.Set<Integer>> breakpoints)
            throws IOException, InterruptedException {
        // Reset first, so any early return below leaves ok false.
        ok = false;
        messages.clear();

        // 1) ressources (sprites, palettes, sons, images)
        log.accept("== Ressources (sprites, palettes, sons, images)");
        AssetCompiler ac = new AssetCompiler(project);
        ac.compile();
        for (String m : ac.messages) {
            messages.add(new Message(null, 0, m, false));
            log.accept("  " + m);
        }

        // Bibliotheque DMA anterieure a 0.8.6 : avertir.
        if (ProjectFactory.oldDmaLib(project)) {
            String avertissement = ProjectFactory.OLD_DMA_MSG;
            messages.add(new Message(project.dir.resolve("lib/plus/dma.asm"), 1, avertissement, false));
            log.accept("  " + avertissement);
        }

        // 2) stage/ = copie du projet ; marquer CHAQUE instruction -> fichier:ligne (pas a pas)
        Path stage = project.build().resolve("stage");
        // The stage tree is rebuilt from scratch, so files removed from the project do not linger
        // there.
        deleteTree(stage);
        lineFiles.clear();
        // Maps an upper-cased label name to {file index, 1-based line}; readSymbols looks names up
        // in this form.
        java.util.Map<String, int[]> lineLabels = new java.util.HashMap<>();
        for (String dir : List.of("src", "lib")) {
            Path root = project.dir.resolve(dir);
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (var paths = Files.walk(root)) {
                // Sorting puts each directory before its contents, since a parent path is a prefix
                // of its children's paths, and it makes file indexes stable from build to build.
                for (Path src : (Iterable<Path>) paths.sorted()::iterator) {
                    Path rel = project.dir.relativize(src);
                    Path target = stage.resolve(rel.toString());
                    if (Files.isDirectory(src)) {
                        Files.createDirectories(target);
                    } else if (!src.toString().endsWith(".asm")) {
                        Files.copy(src, target);
                    } else {
                        int fi = lineFiles.size();
                        lineFiles.add(rel.toString().replace('\\', '/'));
                        // ISO-8859-1 maps each byte to one char and back, so files in any
                        // single-byte encoding are written back unchanged.
                        java.util.List<String> asm = Files.readAllLines(src, StandardCharsets.ISO_8859_1);
                        // No label is added inside these bodies, because a fixed label in a block
                        // that is expanded or repeated would be defined more than once.
                        int depth = 0; // pas de marquage dans les macros/repeat/struct
                        for (int i = 0; i < asm.size(); i++) {
                            // The comment is removed, then the keyword is tested as a whole word
                            // anywhere on the line, so "fill macro" opens a block.
                            String code = asm.get(i).replaceAll(";.*", "").trim().toLowerCase(Locale.ROOT);
                            if (code.matches("(.*\\s)?(macro|repeat|rept|while|struct|function)(\\s.*)?")) {
                                depth++;
                            } else if (code.matches("(.*\\s)?(mend|endm|endmacro|rend|endrepeat|endr|wend|endwhile|endstruct|endfunction)(\\s.*)?")) {
                                // Clamped at zero, so an unmatched closing keyword cannot make
                                // later lines unmarkable.
                                depth = Math.max(0, depth - 1);
                            } else if (depth <= 0 && isCode(asm.get(i))) {
                                // For fi 2 and i 9, the line becomes ".__l2_10 : ld a,1". The
                                // prefix goes on the same line, so no line numbers shift.
                                String lab = "__l" + fi + "_" + (i + 1);
                                asm.set(i, "." + lab + " : " + asm.get(i));
                                lineLabels.put(lab.toUpperCase(Locale.ROOT), new int[]{fi, i + 1});
                            }
                        }
                        // The same number of lines is written, so a diagnostic's line number in
                        // stage/ is also the line number in the original source.
                        Files.write(target, asm, StandardCharsets.ISO_8859_1);
                    }
                }
            }
        }

        // 2.5) C (SDCC) : ajoute ses fichiers et etiquettes de lignes pour le pas a pas
        if (CCompiler.hasC(project)) {
            log.accept("== C (SDCC)");
            CCompiler cc = new CCompiler(project, settings, log);
            // A C failure ends the build before assembly, with ok still false.
            if (!cc.compile(lineFiles.size())) {
                messages.addAll(cc.messages);
                log.accept("== ECHEC (C)");
                return false;
            }
            messages.addAll(cc.messages);
            lineFiles.addAll(cc.files);
            lineLabels.putAll(cc.lineLabels);
        }
        // stage/build points to the real build folder, so references to build/ from the staged
        // sources find the generated files. Links can be refused by the file system or by
        // permissions, and then only the top-level files are copied.
        Path buildLink = stage.resolve("build");
        try {
            Files.createSymbolicLink(buildLink, project.build().toAbsolutePath());
        } catch (Exception e) {
            copyFlat(project.build(), buildLink);   // repli : copie
        }

        // 3) assemblage rasm
        Path main = stage.resolve(project.mainFile);
        // Output base path without extension; the symbol file is later read from this path plus
        // ".sym".
        String symbase = project.build().resolve(project.shortName().toLowerCase(Locale.ROOT))
                .toAbsolutePath().toString();
        List<String> cmd = new ArrayList<>(List.of(
                settings.rasm, main.getFileName().toString(), "-o", symbase, "-s", "-sa", "-eo"));
        // "DEBUG, LEVEL=2" gives -DDEBUG and -DLEVEL=2. Blank tokens, for example from a leading
        // separator, are skipped.
        for (String d : project.defines.split("[,\\s]+")) {
            if (!d.isBlank()) {
                cmd.add("-D" + d.trim());
            }
        }
        log.accept("== " + String.join(" ", cmd));

        // Running in the main file's folder lets relative include paths resolve inside stage/.
        // Merging stderr means diagnostics on either stream are parsed.
        ProcessBuilder pb = new ProcessBuilder(cmd)
                .directory(main.getParent().toFile())
                .redirectErrorStream(true);
        // The previous output is removed before assembling, except for plus targets, where it is
        // left in place.
        if (!project.target.plus) {
            Files.deleteIfExists(project.output());
        }
        Process p;
        try {
            // An IOException here means the executable could not be launched; this is reported as
            // an error and the build stops.
            p = pb.start();
        } catch (IOException e) {
            messages.add(new Message(null, 0, "rasm introuvable (" + settings.rasm + ") : voir Reglages", true));
            log.accept("ERREUR : rasm introuvable (" + settings.rasm + ")");
            return false;
        }

        // Counts only non-warning diagnostics; the final result also needs a zero exit code.
        int errors = 0;
        try (var in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.ISO_8859_1))) {
            String raw;
            while ((raw = in.readLine()) != null) {
                String line = ANSI.matcher(raw).replaceAll("");
                if (line.isBlank()) {
                    continue;
                }
                log.accept(line);
                Matcher m = ERR.matcher(line.trim());
                if (m.matches()) {
                    // The diagnostic path is resolved against the main file's folder. A path
                    // inside stage/ is moved back to the project, so stage/src/x.asm becomes
                    // <project>/src/x.asm with the same line number.
                    Path f = main.getParent().resolve(m.group(1)).normalize();
                    // fichier de stage/ : ramene le diagnostic sur la source du projet
                    if (f.startsWith(stage)) {
                        f = project.dir.resolve(stage.relativize(f).toString());
                    }
                    // Any text starting with "warning", in any case, is a warning; every other
                    // matched line counts as an error.
                    boolean warning = m.group(3).toLowerCase(Locale.ROOT).startsWith("warning");
                    messages.add(new Message(f, Integer.parseInt(m.group(2)), m.group(3), !warning));
                    if (!warning) {
                        errors++;
                    }
                }
            }
        }
        // waitFor is called only after the output has been read to the end. Waiting first could
        // leave the process blocked on a full pipe.
        ok = p.waitFor() == 0 && errors == 0;

        if (ok) {
            readSymbols(java.nio.file.Paths.get(symbase + ".sym"), lineLabels, breakpoints);
        }
        // directives « gx: code-ram » des sources
        if (ok) {
            readCodeRam();
        }
        // Math.max reports at least one error when the exit code failed but no diagnostic line
        // matched.
        log.accept(ok ? "== OK : " + project.output() : "== ECHEC (" + Math.max(errors, 1) + " erreur(s))");
        return ok;
    }

    /** Vrai si la ligne est une instruction a marquer (ni vide, ni etiquette seule, ni directive, ni affectation). */
    private static boolean isCode(String line) {
        // Returns false for blank lines, lone labels such as "loop:" or ".x", var lines, lines
        // holding a directive keyword as a whole word, and any line containing "=". "ld a,(ix+1)"
        // counts as code.
        String code = line.replaceAll(";.*", "").trim().toLowerCase(java.util.Locale.ROOT);
        if (code.isEmpty()) {
            return false;
        }
        if (code.matches("^[a-z_.@][\\w.@]*:?\\s*$") && !code.matches("nop|halt|di|ei|exx|reti?|retn|rlca|rrca|rla|rra|rld|rrd|cpl|ccf|scf|neg|daa|(ld|cp|in|ot)[id]r|ldi|ldd|cpi|cpd|ini|ind|outi|outd")) {
            return false;
        }
        if (code.matches("^var\\s.*")) {
            return false;
        }
        if (code.matches(".*\\b(equ|macro|mend|endm|include|incbin|org|if|ifdef|ifndef|else|endif|repeat|rend|bank|buildcpr|save|assert|print|struct|endstruct)\\b.*")) {
            return false;
        }
        return !code.startsWith("=") && !code.contains("=");
    }

    /**
     * Lit le .sym de rasm : symboles, etiquettes, adresses des lignes et points d'arret ;
     * ecrit caprice.sym dans le dossier de build.
     */
    private void readSymbols(Path sym, java.util.Map<String, int[]> lineLabels,
                             Map<String, java.util.Set<Integer>> bpLines) throws IOException {
        // The result maps are cleared before the existence check, so a missing .sym leaves them
        // empty.
        symbols.clear();
        labels.clear();
        breakpointAddrs.clear();
        addrOfLine.clear();
        linesAtAddr.clear();
        lineAddrsByBank.clear();
        shadowed.clear();
        if (!Files.exists(sym)) {
            return;
        }
        StringBuilder syms = new StringBuilder("; symboles pour Caprice32 (GX Studio)\n");
        // 1re passe : plage d'adresses des etiquettes par banque
        java.util.Map<Integer, int[]> labelRanges = new java.util.HashMap<>();
        List<String> symLines = java.nio.file.Files.readAllLines(sym, StandardCharsets.ISO_8859_1);
        for (String f : symLines) {
            String[] t = f.trim().split("\\s+");
            if (t.length >= 4 && t[1].startsWith("#") && t[3].equals("L") && t[2].matches("B\\d+")) {
                // Masking keeps a 16-bit address.
                int a = Integer.parseInt(t[1].substring(1), 16) & 0xFFFF;
                int[] r = labelRanges.computeIfAbsent(Integer.parseInt(t[2].substring(1)), k -> new int[]{a, a});
                r[0] = Math.min(r[0], a);
                r[1] = Math.max(r[1], a);
            }
        }
        for (String line : symLines) {
            String[] t = line.trim().split("\\s+");
            if (t.length < 2 || !t[1].startsWith("#")) {
                continue;
            }
            int address = Integer.parseInt(t[1].substring(1), 16) & 0xFFFF;
            String name = t[0];
            // A symbol with no B<n> token is placed in bank 0.
            int bank = (t.length >= 3 && t[2].matches("B\\d+")) ? Integer.parseInt(t[2].substring(1)) : 0;
            // masque si dans la plage d'etiquettes d'une banque de numero superieur
            boolean isShadowed = false;
            // The symbol is shadowed if any higher-numbered bank's label range contains its
            // address. For example, bank 0 at &4100 is shadowed when bank 3 labels span
            // &4000-&7FFF.
            for (var r : labelRanges.entrySet()) {
                if (r.getKey() > bank && address >= r.getValue()[0] && address <= r.getValue()[1]) {
                    isShadowed = true;
                }
            }
            // Only the part after the last dot is matched, so a line label listed with a prefix,
            // such as "PARENT.__L3_12", is still found.
            int u = name.lastIndexOf('.');
            String base = u >= 0 ? name.substring(u + 1) : name;
            int[] lineLabel = lineLabels.get(base);
            // Line labels never enter symbols or labels. Shadowed ones still get addrOfLine and
            // bank addresses, so breakpoints can be placed on them, but they are left out of
            // linesAtAddr.
            if (lineLabel != null) {                               // etiquette de ligne : ligne -> adresse
                lineAddrsByBank.computeIfAbsent(bank, k -> new java.util.TreeSet<>()).add(address);
                addrOfLine.put(lineFiles.get(lineLabel[0]) + ":" + lineLabel[1], address);
                if (!isShadowed) {
                    linesAtAddr.computeIfAbsent(address, k -> new ArrayList<>())
                            .add(new SourceLine(lineFiles.get(lineLabel[0]), lineLabel[1]));
                }
                continue;
            }
            // Names with this prefix are dropped from every map.
            if (base.startsWith("__BP_")) {
                continue;
            }
            symbols.put(name, address);
            if (isShadowed) {
                shadowed.add(name);
            }
            // A symbol whose fourth token is not L stays in symbols, but is not added to labels or
            // to the emulator file. A line with fewer than four tokens counts as a label.
            if (t.length >= 4 && !t[3].equals("L")) {
                continue;                                          // pas une etiquette
            }
            labels.add(name);
            // Caprice32 : "al $adresse .symbole"
            syms.append(String.format("al  $%04x .%s%n", address, name.toLowerCase(Locale.ROOT)));
        }
        // par fichier : numero de ligne -> adresse
        java.util.Map<String, java.util.TreeMap<Integer, Integer>> perFile = new java.util.HashMap<>();
        // Splits each "file:line" key at its last colon and groups the addresses by file, in line
        // order, so that emitting can be computed.
        addrOfLine.forEach((key, addr) -> {
            int c = key.lastIndexOf(':');
            perFile.computeIfAbsent(key.substring(0, c), k -> new java.util.TreeMap<>())
                    .put(Integer.parseInt(key.substring(c + 1)), addr);
        });
        emitting.clear();
        perFile.forEach((file, byLine) -> {
            java.util.Map.Entry<Integer, Integer> previous = null;
            for (var entry : byLine.entrySet()) {
                if (previous != null && !previous.getValue().equals(entry.getValue())) {
                    emitting.add(file + ":" + previous.getKey());
                }
                previous = entry;
            }
            // The last marked line of each file is always kept in emitting.
            if (previous != null) {
                emitting.add(file + ":" + previous.getKey());
            }
        });
        // points d'arret : ligne -> adresse de la ligne de code la plus proche
        bpLines.forEach((file, lines) -> lines.forEach(l -> {
            Integer address = addressOf(file, l);
            if (address != null && !breakpointAddrs.contains(address)) {
                breakpointAddrs.add(address);
            }
        }));
        for (int address : breakpointAddrs) {
            // Adds, for example, "b  $4003".
            syms.append(String.format("b  $%04x%n", address));
        }
        // Always rewritten on success, even with no breakpoints, replacing the previous file.
        java.nio.file.Files.writeString(project.build().resolve("caprice.sym"), syms.toString());
        if (!breakpointAddrs.isEmpty()) {
            log.accept("  points d'arret : " + breakpointAddrs.stream()
                    .map(d -> String.format("&%04X", d)).toList());
        }
    }

    // -- code en RAM ---------------------------------------------------------------------------
    /** Plages [debut, fin, banque] declarees par « gx: code-ram » (banque -1). */
    public final List<int[]> codeRam = new ArrayList<>();
    /**
     * Matches, for example, "; gx: code-ram &8000, 512" in any case. Both tokens may be numbers or
     * symbol names, separated by a comma or by spaces.
     */
    private static final Pattern CODE_RAM = java.util.regex.Pattern.compile(
            ";\\s*gx:\\s*code-ram\\s+([\\w.#&$]+)\\s*[, ]\\s*([\\w.#&$]+)", java.util.regex.Pattern.CASE_INSENSITIVE);

    /** Lit les commentaires « gx: code-ram adresse taille » des .asm/.inc de src/ et lib/. */
    private void readCodeRam() {
        // Runs after readSymbols, so value can resolve symbol names from the current build.
        codeRam.clear();
        for (String dir : List.of("src", "lib")) {
            Path root = project.dir.resolve(dir);
            if (!java.nio.file.Files.isDirectory(root)) {
                continue;
            }
            try (var paths = java.nio.file.Files.walk(root)) {
                // The walk is not sorted, so the ranges follow the file system's listing order.
                for (Path src : (Iterable<Path>) paths::iterator) {
                    String n = src.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
                    if (!java.nio.file.Files.isRegularFile(src) || !(n.endsWith(".asm") || n.endsWith(".inc"))) {
                        continue;
                    }
                    List<String> lines = java.nio.file.Files.readAllLines(src, StandardCharsets.ISO_8859_1);
                    for (int i = 0; i < lines.size(); i++) {
                        Matcher m = CODE_RAM.matcher(lines.get(i));
                        // find takes only the first directive on each line.
                        if (m.find()) {
                            Integer base = value(m.group(1));
                            Integer size = value(m.group(2));
                            String where = project.dir.relativize(src) + ":" + (i + 1);
                            // An unknown name, a bad number or a size of zero or less is logged
                            // and reported as a non-error message, so the build still succeeds.
                            if (base == null || size == null || size <= 0) {
                                log.accept("  " + where + " : gx: code-ram ignore (etiquette inconnue ou taille nulle) : "
                                        + m.group(1) + " " + m.group(2));
                                messages.add(new Message(src, i + 1,
                                        "gx: code-ram : étiquette inconnue ou taille nulle ("
                                                + m.group(1) + " " + m.group(2) + ")", false));
                                continue;
                            }
                            // Base &8000 with size 512 gives [&8000, &81FF, -1]. The end is capped
                            // at &FFFF, and -1 means no bank.
                            codeRam.add(new int[]{base & 0xFFFF, Math.min(0xFFFF, base + size - 1), -1});
                        }
                    }
                }
            } catch (IOException ignored) {
                // dossier illisible : ignore
            }
        }
        if (!codeRam.isEmpty()) {
            StringBuilder sb = new StringBuilder("  code en RAM (gx: code-ram) :");
            for (int[] z : codeRam) {
                sb.append(String.format(" &%04X-&%04X", z[0], z[1]));
            }
            log.accept(sb.toString());
        }
    }

    /** Valeur d'un nombre rasm (#hex, &hex, $hex, 0xhex, decimal) ou d'un symbole du .sym ; null sinon. */
    private Integer value(String tok) {
        // "&C000" gives 49152, "0x10" gives 16 and "512" gives 512. A token that fails to parse,
        // such as "&GG", gives null.
        try {
            if (tok.startsWith("#") || tok.startsWith("&") || tok.startsWith("$")) {
                return Integer.parseInt(tok.substring(1), 16);
            }
            if (tok.matches("0[xX][0-9a-fA-F]+")) {
                return Integer.parseInt(tok.substring(2), 16);
            }
            if (tok.matches("\\d+")) {
                return Integer.parseInt(tok);
            }
        } catch (NumberFormatException bad) {
            return null;
        }
        // Any other token is looked up as a symbol, first in upper case and then as written.
        Integer s = symbols.get(tok.toUpperCase(Locale.ROOT));
        return s != null ? s : symbols.get(tok);
    }

    /** Plages de code : code-ram, puis adresses des lignes par banque ; en cartouche, coupees
     *  a &C000 et rattachees a leur banque au-dessus. */
    public List<int[]> codeRanges(boolean cartouche) {
        // Starts with the code-ram ranges, then merges each bank's sorted line addresses into a
        // span from lo to hi.
        java.util.ArrayList<int[]> r = new java.util.ArrayList<>(codeRam);
        lineAddrsByBank.forEach((bank, addrs) -> {
            int lo = -1;
            int hi = -1;
            for (int a : addrs) {
                // In cartridge mode, the span is cut once, where addresses cross from below &C000
                // to &C000 or above. For bank 2 with &4000, &4010, &C000 and &C020, this gives
                // [&4000, &4110, -1] and [&C000, &C120, 2]; without cartridge mode it gives one
                // range [&4000, &C120, -1].
                if (lo >= 0 && cartouche && lo < 0xC000 && a >= 0xC000) {
                    r.add(range(lo, hi, bank, cartouche));
                    lo = -1;
                }
                if (lo < 0) {
                    lo = a;
                }
                hi = a;
            }
            if (lo >= 0) {
                r.add(range(lo, hi, bank, cartouche));
            }
        });
        return r;
    }

    /** Plage [lo, hi + 256] bornee a &FFFF (et a &BFFF si elle commence sous &C000 en cartouche). */
    private static int[] range(int lo, int hi, int bank, boolean cartouche) {
        // Extends 256 bytes past the last marked address, capped at &FFFF. A cartridge range
        // starting below &C000 stops at &BFFF.
        int end = Math.min(0xFFFF, hi + 256);
        if (lo < 0xC000 && end >= 0xC000 && cartouche) {
            end = 0xBFFF;
        }
        // Only cartridge ranges at &C000 or above carry their bank; all others get -1.
        return new int[]{lo, end, cartouche && lo >= 0xC000 ? bank : -1};
    }

    /** Dossier du projet. */
    public java.nio.file.Path projectDir() {
        return project.dir;
    }

    /** Ligne source (fichier, numero). */
    public record SourceLine(String file, int line) {
    }

    /** Adresse d'une ligne, sinon de la premiere ligne suivante qui en a une (200 lignes au plus). */
    public Integer addressOf(String file, int line) {
        for (int l = line; l < line + 200; l++) {
            Integer a = addrOfLine.get(file + ":" + l);
            if (a != null) {
                return a;
            }
        }
        return null;
    }

    /** Ligne source d'une adresse (au plus 64 octets apres l'adresse connue precedente) : prefere
     *  une ligne de {@link #emitting}, puis la ligne la plus haute du meme fichier. */
    public SourceLine lineAt(int addr) {
        // floorEntry gives the highest known address at or below addr. More than 64 bytes past it,
        // no line is returned.
        var fl = linesAtAddr.floorEntry(addr);
        if (fl == null || addr - fl.getKey() > 64) {
            return null;
        }
        SourceLine best = null;
        boolean bestEmits = false;
        for (var line : fl.getValue()) {
            boolean emits = emitting.contains(line.file() + ":" + line.line());
            if (best == null || (emits && !bestEmits)
                    || (emits == bestEmits && line.file().equals(best.file())
                            && line.line() > best.line())) {
                best = line;
                bestEmits = emits;
            }
        }
        return best;
    }

    // -- outillage ---------------------------------------------------------------------------

    static void deleteTree(Path dir) throws IOException {
        // NOFOLLOW_LINKS checks the link itself, so a stage/build link whose target is gone is
        // still deleted.
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // Files.walk does not follow links by default, so stage/build is deleted as a link and the
        // real build folder is left alone. Reverse order removes children before their parents.
        try (var paths = Files.walk(dir)) {
            for (Path p : paths.sorted(java.util.Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }

    /** Copie a plat (hors sous-dossiers du build) : repli si le lien symbolique est impossible. */
    private static void copyFlat(Path from, Path to) throws IOException {
        // Copies only regular files at the top level and replaces existing ones. Subfolders of the
        // build folder are not copied.
        Files.createDirectories(to);
        try (var s = Files.list(from)) {
            for (Path p : s.toList()) {
                if (Files.isRegularFile(p)) {
                    Files.copy(p, to.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
