/*
 * Builds the list of known symbols for a file being edited and answers prefix completion and exact
 * lookup over that list. forFile collects entries from several sources: the bundled API
 * description, lib/, generated build/ files, the other src/ files, the unsaved editor text, and
 * finally language keywords. Each source goes through parseC, parseAsm or parseAsmLib, and dedupe
 * then keeps one entry per name, the lowest rank winning. Results for files on disk sit in a
 * static cache that only cached touches, synchronized; an entry is keyed by path, target and
 * parser, and is refreshed when the file's modification time changes. complete and find only read
 * the returned list, so it is a snapshot taken when forFile ran.
 */
package fr.lansavel.ui;

import fr.lansavel.model.Project;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Index des "mots" connus d'un projet — API gx, fonctions, defines, labels,
 * ressources générées dans build/ (gen.asm / gen.h, config.h), symboles de lib/ et src/ —
 * avec leur documentation quand elle existe. Sert à la complétion automatique
 * (symboles filtrés selon la cible cpc/plus) et à l'aide sur un symbole.
 *
 * Niveaux de précision :
 *  - C (.c/.h) : prototypes, defines, typedefs et variables tenant sur une ligne ;
 *    la doc vient du commentaire de fin de ligne ou du bloc juste au-dessus
 *    (//, ;, /* *\/). Les blocs #if ASIC / #if !ASIC suivent le modèle du projet.
 *  - ASM (.asm/.inc) : equ, macros et labels avec le bloc de ';' juste au-dessus ;
 *    les routines de lib/*.asm ont un en-tête "; NOM : entrées -> sorties"
 *    réduit à "appel + signature".
 *
 * L'API cœur vient de la ressource apidoc.txt (section "== NomSymbole" = un symbole,
 * lignes commençant par '#' ignorées) :
 *   sig: <signature>        déclaration réelle
 *   cible: cpc|plus|all     modèle (absent = all)
 *   desc. libres             résumé
 *   @param <nom> <desc>      paramètre
 *   @return <desc>           retour
 *   @ex <ligne>              exemple
 *   @see <ref>               ignoré
 */
public final class SymbolIndex {

    /**
     * Each kind carries a short badge text and a color string that travel with every symbol of
     * that kind. Parsers choose the kind from the syntax they matched, or from the origin for
     * generated resources, never from the symbol's name.
     */
    public enum Kind {
        FUNCTION("f", "#2b6cb0"), MACRO("#", "#9c4221"), VARIABLE("v", "#2f855a"),
        CONSTANT("c", "#b7791f"), ROUTINE("r", "#2b6cb0"), LABEL("l", "#2f855a"),
        TYPE("t", "#6b46c1"), RESOURCE("a", "#c05621"), INSTRUCTION("z", "#4a5568"),
        DIRECTIVE("d", "#b83280"), KEYWORD("k", "#4a5568");

        public final String badge;
        public final String color;

        Kind(String badge, String color) {
            this.badge = badge;
            this.color = color;
        }
    }

    /**
     * Un symbole connu : le noyau de tout ce qu'on affiche.
     *
     * @param sig      signature lisible : prototype C, ligne d'instruction, en-tête macro...
     * @param summary  texte de doc
     * @param params   null = pas appelable ; liste vide autorisée (fonction sans paramètre)
     * @param ret      "" si absent
     * @param target   "all" | "cpc" | "plus"
     * @param origin   origine affichée : "biblioth\u00e8que (lib/c/gx.h)", "ressources (assets)"...
     * @param rank     priorité (le plus bas gagne) : 0 = API, 1-2 = bibliothèque, 2 = projet,
     *                 3 = build/, 5-6 = mots du langage
     */
    public record Sym(String name, Kind kind, String sig, String summary, List<Param> params,
                      String ret, List<String> examples, String target, String origin, int rank) {

        /**
         * A null params marks non-callable entries: constants, labels, types, keywords and
         * variables. An empty list still counts as callable, for example a C function declared
         * with void.
         */
        public boolean callable() { return params != null; }

        /** Documenté ? (assez de contenu pour justifier un popup de complétion). */
        public boolean documented() { return !summary.isEmpty() || sig != null && !sig.equals(name); }

        /** Mini-libellé du type de retour / de la nature, colonne droite du popup. */
        String detail() {
            // With no signature there is nothing to show. For a function, the text before the
            // first occurrence of its name in the signature is returned as the return type:
            // "uint8_t foo(void)" gives "uint8_t".
            if (sig == null) return "";
            if (kind == Kind.FUNCTION) {
                int i = sig.indexOf(name);
                return i > 0 ? sig.substring(0, i).trim() : "";
            }
            // Routines built by routine() always have a non-null params list, so its size is safe
            // to read. Two register inputs give "2 reg."; a routine with no inputs shows nothing.
            if (kind == Kind.ROUTINE && !params.isEmpty()) return params.size() + " reg.";
            return "";
        }
    }

    /**
     * For C functions, name is the last word of the argument and doc the whole argument text. For
     * routines, name is the register and doc its description. For macros doc stays empty.
     */
    public record Param(String name, String doc) {}

    /**
     * Only static members are used; no instance is ever created.
     */
    private SymbolIndex() {}

    /** Index complet pour un fichier édité. */
    public static List<Sym> forFile(Path path, String source, boolean isC) {
        // The target model comes from the enclosing project. A file outside any project is treated
        // as plus, and only the API, its own text and the keywords are indexed.
        Path proj = projectDir(path);
        boolean plus = isPlus(proj);
        List<Sym> out = new ArrayList<>();
        // Core API entries apply to C only. An entry is kept when its target is "all" or matches
        // the model, so a plus-only entry is hidden in a cpc project.
        if (isC) for (Sym s : API) if (s.target.equals("all") || s.target.equals(plus ? "plus" : "cpc")) out.add(s);
        if (proj != null) {
            // bibliothèques propres à ce projet.
            for (Path f : files(proj.resolve("lib"))) {
                // These extension checks run on the full path as written, so they are
                // case-sensitive. .h files feed C; .asm files go through the header-based library
                // parser (routines rank 1, constants and macros rank 2); .inc files go through the
                // plain assembler parser at rank 2.
                String n = f.toString();
                if (isC && n.endsWith(".h")) out.addAll(cached(f, plus, p -> parseC(p, lines(p), plus, 1, "bibliothèque")));
                if (!isC && n.endsWith(".asm")) out.addAll(cached(f, plus, p -> parseAsmLib(p, lines(p))));
                if (!isC && n.endsWith(".inc")) out.addAll(cached(f, plus, p -> parseAsm(p, lines(p), 2, "bibliothèque", false)));
            }
            // ressources/réglages générés par le studio dans build/.
            Path gen = proj.resolve("build").resolve(isC ? "gen.h" : "gen.asm");
            // Only the generated file of the edited language is read. If it does not exist yet,
            // nothing is added. Passing gen=true turns its equ lines and labels into RESOURCE
            // entries.
            if (Files.isRegularFile(gen))
                out.addAll(cached(gen, plus, p -> isC ? parseC(p, lines(p), plus, 3, "ressources (assets)")
                        : parseAsm(p, lines(p), 3, "ressources (assets)", true)));
            if (isC) {
                // config.h is indexed for C only, at the same rank 3 as the other build/ output.
                Path conf = proj.resolve("build").resolve("config.h");
                if (Files.isRegularFile(conf))
                    out.addAll(cached(conf, plus, p -> parseC(p, lines(p), plus, 3, "configuration du projet")));
            }
            // autres fichiers du projet (hors celui-ci, parsé en direct plus bas).
            for (Path f : files(proj.resolve("src"))) {
                // Unlike lib/, matching here lowercases the file name. Files of the other language
                // are skipped, and so is the edited file itself, compared by normalized absolute
                // path, because its editor text may differ from the disk copy.
                String n = f.getFileName().toString().toLowerCase(Locale.ROOT);
                boolean isc = n.endsWith(".c") || n.endsWith(".h");
                if (isc != isC || f.toAbsolutePath().normalize().equals(path.toAbsolutePath().normalize())) continue;
                // The origin shown is the path relative to the project root, for example
                // "src/main.c".
                String origin = rel(proj, f);
                out.addAll(cached(f, plus, p -> isc ? parseC(p, lines(p), plus, 2, origin)
                        : parseAsm(p, lines(p), 2, origin, false)));
            }
        }
        // le fichier ouvert est lu depuis le texte de l'éditeur (éventuellement non sauvegardé).
        List<String> cur = Arrays.asList(source.split("\n", -1));
        // The current file is never cached: its text is parsed on every call. The split uses limit
        // -1 so trailing empty lines are kept.
        String origin = proj != null ? rel(proj, path) : path.getFileName().toString();
        out.addAll(isC ? parseC(path, cur, plus, 2, origin) : parseAsm(path, cur, 2, origin, false));
        // mots-clés : complètent, ne priment jamais (rank haut).
        out.addAll(isC ? C_WORDS : ASM_WORDS);
        // Assembler names are merged case-insensitively (lower = !isC) and C names exactly.
        // Insertion order is kept, so the result follows the source order above and not the ranks.
        return dedupe(out, !isC);
    }

    /** Complétion par préfixe, triée par pertinence puis par rang. */
    public static List<Sym> complete(List<Sym> index, String prefix, boolean ci) {
        // Each symbol gets a match group: 0 for an exact-case prefix or for any symbol when the
        // prefix is empty; 1 for a case-insensitive prefix; 2 for a word start after '_' or '.'
        // once the prefix has 2 characters; 3 for any substring once it has 3. Anything else is
        // dropped. With prefix "spr": "SPR_X" is group 1, "gx_sprite" group 2, "maspr" group 3.
        String lp = prefix.toLowerCase(Locale.ROOT);
        record Scored(Sym s, int group) {}
        List<Scored> hits = new ArrayList<>();
        for (Sym s : index) {
            String n = s.name, ln = n.toLowerCase(Locale.ROOT);
            int g;
            if (prefix.isEmpty()) g = 0;
            else if (n.startsWith(prefix)) g = 0;            // préfixe exact
            else if (ln.startsWith(lp)) g = 1;               // préfixe sans tenir compte de la casse
            else if (lp.length() >= 2 && (ln.contains("_" + lp) || ln.contains("." + lp))) g = 2;
            else if (lp.length() >= 3 && ln.contains(lp)) g = 3;   // sous-chaîne
            else continue;
            // A non-callable symbol equal to the whole prefix is pushed to group 4, behind every
            // other hit. Functions, routines and macros keep their group.
            if (n.equals(prefix) && s.kind != Kind.FUNCTION && s.kind != Kind.ROUTINE && s.kind != Kind.MACRO)
                g = 4;                                       // mot déjà tapé : relégué en fin
            hits.add(new Scored(s, g));
        }
        // Ordering is by group, then rank (API first), then shorter name, then case-insensitive
        // alphabetical order. Among group-0 API hits, "gx_a" therefore comes before "gx_ab".
        hits.sort(Comparator.comparingInt((Scored x) -> x.group)
                .thenComparingInt(x -> x.s.rank)
                .thenComparingInt(x -> x.s.name.length())
                .thenComparing(x -> x.s.name.toLowerCase(Locale.ROOT)));
        // The cut at 400 happens after sorting, so the best-placed hits are the ones kept.
        List<Sym> res = new ArrayList<>();
        for (Scored v : hits) {
            res.add(v.s);
            if (res.size() >= 400) break;
        }
        return res;
    }

    /** Symbole exact de meilleur rang (ci = sans tenir compte de la casse). */
    public static Sym find(List<Sym> index, String name, boolean ci) {
        // The lowest rank wins. Among equal ranks the first entry in index order stays, because
        // the comparison is strict. Returns null when no name matches.
        Sym best = null;
        for (Sym s : index) {
            boolean same = ci ? s.name.equalsIgnoreCase(name) : s.name.equals(name);
            if (same && (best == null || s.rank < best.rank)) best = s;
        }
        return best;
    }

    private static boolean isPlus(Path proj) {
        // With no project, or with any exception while loading its settings, the plus model is
        // assumed.
        if (proj == null) return true;
        try { return Project.load(proj).target.plus; } catch (Exception e) { return true; }
    }

    /** Premier ancêtre contenant projet.gxs, ou null (fichier hors projet). */
    static Path projectDir(Path file) {
        // The search starts at the file's own directory and climbs up to the filesystem root.
        Path d = file.toAbsolutePath().getParent();
        while (d != null) {
            if (Files.isRegularFile(d.resolve("projet.gxs"))) return d;
            d = d.getParent();
        }
        return null;
    }

    private static List<Path> files(Path dir) {
        // Walks at most 4 levels below dir and keeps regular .asm/.inc/.c/.h files, matched
        // case-sensitively on the whole path. Sorting makes parse order stable, and so the
        // tie-breaks in dedupe are stable too. Any I/O failure yields an empty list.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> w = Files.walk(dir, 4)) {
            return w.filter(Files::isRegularFile)
                    .filter(p -> p.toString().matches(".*\\.(asm|inc|c|h)$"))
                    .sorted().toList();
        } catch (IOException | UncheckedIOException e) { return List.of(); }
    }

    private static List<String> lines(Path p) {
        // ISO-8859-1 maps every byte to one char, so decoding cannot fail on arbitrary bytes. An
        // unreadable file simply contributes no lines.
        try { return Files.readAllLines(p, StandardCharsets.ISO_8859_1); }
        catch (IOException e) { return List.of(); }
    }

    private static String rel(Path proj, Path p) {
        // Falls back to the bare file name when the path cannot be made relative to the project,
        // for example when it is on another root.
        try { return proj.relativize(p.toAbsolutePath()).toString(); } catch (Exception e) { return p.getFileName().toString(); }
    }

    /**
     * Cache entry: the file's modification time in milliseconds and the symbols parsed at that
     * time.
     */
    private record CacheEntry(long mtime, List<Sym> syms) {}
    /**
     * Keys have the form "absolute path|plus|parser class name"; the map is only read and written
     * inside the synchronized cached method.
     */
    private static final Map<String, CacheEntry> CACHE = new HashMap<>();

    /**
     * The parser receives only the path; the lambdas in forFile read the file's lines themselves
     * through lines().
     */
    private interface Parser { List<Sym> parse(Path p); }

    /**
     * Reparses only when the stored time differs from the file's current modification time. If the
     * time cannot be read, the file contributes nothing and the cache is left unchanged. The plus
     * flag is part of the key because parseC keeps different #if ASIC branches per model, and the
     * parser's class separates different parsing lambdas on the same file. The cached list
     * instance itself is returned to every caller.
     */
    private static synchronized List<Sym> cached(Path f, boolean plus, Parser parser) {
        long mt;
        try { mt = Files.getLastModifiedTime(f).toMillis(); } catch (IOException e) { return List.of(); }
        String key = f.toAbsolutePath() + "|" + plus + "|" + parser.getClass().getName();
        CacheEntry c = CACHE.get(key);
        if (c == null || c.mtime != mt) {
            c = new CacheEntry(mt, parser.parse(f));
            CACHE.put(key, c);
        }
        return c.syms;
    }

    /** Déduplication : le rang le plus bas gagne, puis la doc la plus longue ; C sensible à la casse. */
    private static List<Sym> dedupe(List<Sym> in, boolean lower) {
        // Example in assembler: instruction "ld" (rank 5) and a project label "LD" (rank 2) share
        // the key "ld", so the label wins. Replacing a value in a LinkedHashMap keeps the key's
        // first position.
        Map<String, Sym> byKey = new LinkedHashMap<>();
        for (Sym s : in) {
            String k = lower ? s.name.toLowerCase(Locale.ROOT) : s.name;
            Sym cur = byKey.get(k);
            if (cur == null || better(s, cur)) byKey.put(k, s);
        }
        return new ArrayList<>(byKey.values());
    }

    private static boolean better(Sym a, Sym b) {
        // A lower rank always wins. At equal rank only a strictly longer summary replaces the
        // entry, so on a full tie the entry seen first stays.
        if (a.rank != b.rank) return a.rank < b.rank;
        return a.summary.length() > b.summary.length();
    }

    // ─────────────────────────────────────────────────────────── api cœur (apidoc.txt)

    static final List<Sym> API = loadApi();

    private static List<Sym> loadApi() {
        List<Sym> out = new ArrayList<>();
        try (InputStream in = SymbolIndex.class.getResourceAsStream("/fr/lansavel/apidoc.txt")) {
            if (in == null) return out;
            String name = null, sig = null, target = "all", ret = "";
            StringBuilder sum = new StringBuilder();
            List<Param> params = new ArrayList<>();
            List<String> ex = new ArrayList<>();
            List<String> all = new ArrayList<>(
                    new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList());
            // The sentinel's name trims to empty and becomes null. It therefore flushes the last
            // real section without opening a new one.
            all.add("== ");      // sentinelle qui flush la dernière section
            for (String line : all) {
                // Comment lines are dropped before any other test, even inside a section.
                if (line.startsWith("#")) continue;
                if (line.startsWith("== ")) {
                    if (name != null) out.add(apiSym(name, sig, target, sum.toString().trim(), params, ret, ex));
                    name = line.substring(3).trim();
                    // A header with an empty name leaves name null, so everything up to the next
                    // header is read and then discarded.
                    if (name.isEmpty()) name = null;
                    sig = null; target = "all"; ret = ""; sum.setLength(0);
                    params = new ArrayList<>(); ex = new ArrayList<>();
                } else if (line.startsWith("sig:")) sig = line.substring(4).trim();
                else if (line.startsWith("cible:")) target = line.substring(6).trim();
                else if (line.startsWith("@param ")) {
                    String b = line.substring(7).trim();
                    int sp = b.indexOf(' ');
                    // "@param x position" gives Param("x", "position"); a bare "@param x" gives an
                    // empty description.
                    params.add(sp < 0 ? new Param(b, "") : new Param(b.substring(0, sp), b.substring(sp + 1).trim()));
                } else if (line.startsWith("@return ")) ret = line.substring(8).trim();
                else if (line.startsWith("@ex ")) ex.add(line.substring(4));
                else if (!line.startsWith("@see ") && !line.isBlank()) sum.append(line.trim()).append(' ');
            }
        } catch (IOException ignored) { }
        return out;
    }

    /** Section compacte → entrée d'index : la nature vient de la signature. */
    private static Sym apiSym(String name, String sig, String target, String summary, List<Param> params, String ret,
                              List<String> ex) {
        // A section without "sig:" uses its own name as signature, and so falls through to
        // FUNCTION below.
        if (sig == null) sig = name;      // pas de ligne "sig:" : le nom sert de signature
        Kind kind;
        // The kind is read from the start of the signature. "#define NAME(" gives MACRO, any other
        // #define gives CONSTANT, "extern" gives VARIABLE, "typedef" gives TYPE, and everything
        // else gives FUNCTION.
        if (sig.matches("#define\\s+\\w+\\(.*")) kind = Kind.MACRO;
        else if (sig.startsWith("#define")) kind = Kind.CONSTANT;
        else if (sig.startsWith("extern")) kind = Kind.VARIABLE;
        else if (sig.startsWith("typedef")) kind = Kind.TYPE;
        else kind = Kind.FUNCTION;
        // Parameters are kept only for functions and function-like macros. Constants, variables
        // and types get null and are not callable, even if their section lists @param lines.
        List<Param> p = null;
        if (kind == Kind.FUNCTION) p = params;
        else if (kind == Kind.MACRO && sig.matches("#define\\s+\\w+\\(.*")) p = params;
        // Rank 0 makes API entries win both dedupe and find against any same-named symbol from the
        // project or the libraries.
        return new Sym(name, kind, sig, summary, p, ret, ex, target,
                "bibliothèque (lib/c/gx.h)", 0);
    }

    // ───────────────────────────────────────────────────────────────────── CParser

    private static final Pattern C_FUNC = Pattern.compile(
            "^\\s*((?:static\\s+|inline\\s+|extern\\s+|const\\s+|unsigned\\s+|signed\\s+)*[A-Za-z_]\\w*[\\s*]+)"
                    + "([A-Za-z_]\\w*)\\s*\\(([^()]*)\\)\\s*(GXAPI|__\\w+(?:\\(\\d\\))?)?\\s*([;{]?)\\s*"
                    + "(?:/\\*(.*?)\\*/|//(.*))?\\s*$");
    private static final Pattern C_DEFINE = Pattern.compile(
            "^\\s*#\\s*define\\s+([A-Za-z_]\\w*)(\\([^)]*\\))?\\s*(.*?)\\s*(?:/\\*(.*?)\\*/\\s*)?$");
    private static final Pattern C_VAR = Pattern.compile(
            "^\\s*((?:extern\\s+|static\\s+|const\\s+|volatile\\s+|unsigned\\s+|signed\\s+)*[A-Za-z_]\\w*[\\s*]+)"
                    + "([A-Za-z_]\\w*)\\s*(\\[[^\\]]*\\])?\\s*(=[^;]*)?;\\s*(?:/\\*(.*?)\\*/|//(.*))?\\s*$");
    private static final Pattern C_TYPEDEF = Pattern.compile(
            "^\\s*typedef\\s+.*?\\b([A-Za-z_]\\w*)\\s*;");
    private static final Set<String> NOT_TYPES = Set.of("return", "else", "goto", "case", "do", "while", "if", "for", "switch", "sizeof");

    /**
     * Parseur C volontairement simple : prototypes et défines sur une ligne,
     * blocs #if ASIC / #if !ASIC selon le modèle. Les déclarations dans une
     * fonction sont ignorées (suivi de profondeur d'accolades).
     */
    static List<Sym> parseC(Path file, List<String> lines, boolean plus, int rank, String origin) {
        // Walks the lines once, tracking a stack of conditional branches and a brace depth. Only
        // top-level lines in live branches are matched, tried in the order define, function,
        // typedef, variable; the first match wins.
        List<Sym> out = new ArrayList<>();
        // Holds one boolean per open conditional. A line is live only when no entry on the stack
        // is false.
        Deque<Boolean> gates = new ArrayDeque<>();
        boolean live = true;
        int depth = 0;
        for (int n = 0; n < lines.size(); n++) {
            String raw = lines.get(n);
            String t = raw.trim();
            if (t.startsWith("#if") || t.startsWith("#ifdef") || t.startsWith("#ifndef")) {
                boolean taken = true;
                // "#if ASIC" is taken only for plus and "#if !ASIC" only for cpc. Every other #if,
                // #ifdef or #ifndef keeps its first branch, and its #else branch is dropped. In a
                // cpc project, inside "#if ASIC … #else … #endif", only the #else part is indexed.
                if (t.matches("#if\\s+ASIC\\b.*")) taken = plus;
                else if (t.matches("#if\\s+!\\s*ASIC\\b.*")) taken = !plus;
                gates.push(taken);
                live = !gates.contains(false);
                continue;
            }
            // #else flips the innermost branch and #endif closes it. Both are treated as
            // directives only when a conditional is open.
            if (t.startsWith("#else") && !gates.isEmpty()) {
                gates.push(!gates.pop());
                live = !gates.contains(false);
                continue;
            }
            if (t.startsWith("#endif") && !gates.isEmpty()) {
                gates.pop();
                live = !gates.contains(false);
                continue;
            }
            // Inactive lines also skip brace counting below, so braces inside a dropped branch
            // never change depth.
            if (!live) continue;

            // Depth 0 means outside every brace block. Statements and locals in function bodies,
            // and lines inside struct bodies, are never indexed.
            if (depth == 0) {
                Matcher m;
                if ((m = C_DEFINE.matcher(raw)).matches()) {
                    String name = m.group(1), params = m.group(2), body = m.group(3);
                    String doc = m.group(4) != null ? m.group(4).trim() : comment(lines, n);
                    // Any name ending in _H is skipped. The continue also skips brace counting for
                    // that line.
                    if (name.endsWith("_H")) continue;             // gardes d'inclusion
                    // Files whose origin starts with "ressources", meaning the generated gen.h,
                    // produce RESOURCE entries.
                    boolean res = origin.startsWith("ressources");
                    List<Param> ps = null;
                    if (params != null) {
                        ps = new ArrayList<>();
                        // "(x, y)" gives the parameters x and y. "()" gives an empty but non-null
                        // list, so the macro stays callable.
                        for (String p : params.substring(1, params.length() - 1).split(","))
                            if (!p.isBlank()) ps.add(new Param(p.trim(), ""));
                    }
                    String sig = "#define " + name + (params != null ? params : "")
                            + (body.isEmpty() ? "" : " " + body);
                    // A parameter list makes a MACRO, whatever the origin. Otherwise the entry is
                    // a RESOURCE for generated files, and a CONSTANT in every other file.
                    Kind kind = params != null ? Kind.MACRO : res ? Kind.RESOURCE : Kind.CONSTANT;
                    if (res && doc.isEmpty()) doc = resourceDoc(name);
                    out.add(new Sym(name, kind, sig, doc, ps, "", List.of(), "all", origin, rank));
                    continue;
                }
                // Rejects lines whose "return type" is a statement keyword, such as "return f(x);"
                // or "else g();", which the prototype pattern would otherwise accept.
                if ((m = C_FUNC.matcher(raw)).matches() && !NOT_TYPES.contains(m.group(1).trim())
                        && !m.group(1).contains("=")) {
                    String ret = m.group(1).trim().replaceAll("\\s+", " ");
                    String name = m.group(2), args = m.group(3).trim();
                    String doc = m.group(6) != null ? m.group(6) : m.group(7);
                    doc = doc != null ? doc.trim() : comment(lines, n);
                    List<Param> ps = new ArrayList<>();
                    // An empty argument list and "void" both give no parameters, but the function
                    // stays callable.
                    if (!args.isEmpty() && !args.equals("void")) {
                        for (String a : args.split(",")) {
                            // "const char *s" splits on spaces and stars into const, char and s:
                            // the name is "s" and the doc keeps the whole text.
                            String[] bits = a.trim().split("[\\s*]+");
                            ps.add(new Param(bits[bits.length - 1], a.trim()));
                        }
                    }
                    // No space is added after a return type ending in '*': "char *" and "f" give
                    // "char *f(void)". Any GXAPI or __attribute suffix matched on the line is left
                    // out of the signature.
                    String sig = ret + (ret.endsWith("*") ? "" : " ") + name + "("
                            + (args.isEmpty() ? "void" : args) + ")";
                    out.add(new Sym(name, Kind.FUNCTION, sig, doc, ps, "", List.of(), "all", origin, rank));
                } else if ((m = C_TYPEDEF.matcher(raw)).find()) {
                    out.add(new Sym(m.group(1), Kind.TYPE, t.replaceAll("\\s+", " "),
                            comment(lines, n), null, "", List.of(), "all", origin, rank));
                } else if ((m = C_VAR.matcher(raw)).matches() && !NOT_TYPES.contains(m.group(1).trim())) {
                    String doc = m.group(5) != null ? m.group(5) : m.group(6);
                    doc = doc != null ? doc.trim() : comment(lines, n);
                    String sig = m.group(1).trim().replaceAll("\\s+", " ") + " " + m.group(2)
                            + (m.group(3) != null ? m.group(3) : "");
                    boolean res = origin.startsWith("ressources");
                    if (res && doc.isEmpty()) doc = resourceDoc(m.group(2));
                    out.add(new Sym(m.group(2), res ? Kind.RESOURCE : Kind.VARIABLE,
                            sig, doc, null, "", List.of(), "all", origin, rank));
                }
            }
            // Depth is updated after matching, so a definition line ending in "{" is indexed
            // before its body raises the depth. The clamp at 0 lets indexing resume after a
            // surplus '}'.
            depth += braces(raw);
            if (depth < 0) depth = 0;
        }
        return out;
    }

    /** delta d'accolades d'une ligne (chaînes et // gérés). */
    private static int braces(String line) {
        // Counts '{' minus '}' outside string and character literals. A backslash inside a literal
        // skips the next character, and "//" ends the scan. For example, x = "{"; { gives 1.
        int d = 0;
        boolean inString = false;
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == quote) inString = false;
                continue;
            }
            if (c == '"' || c == '\'') { inString = true; quote = c; continue; }
            if (c == '/' && i + 1 < line.length() && line.charAt(i + 1) == '/') return d;
            if (c == '{') d++;
            else if (c == '}') d--;
        }
        return d;
    }

    /** Commentaire contigu juste au-dessus (toutes dialectes : //, ;, /* *\/). */
    private static String comment(List<String> lines, int at) {
        List<String> parts = new ArrayList<>();
        int top = at - 1;
        int limit = Math.max(0, at - 12);        // au plus 12 lignes au-dessus
        for (int n = top; n >= limit; n--) {
            String t = lines.get(n).trim();
            if (t.startsWith("//")) parts.add(0, t.substring(2).trim());
            else if (t.startsWith(";")) parts.add(0, t.replaceFirst("^;+", "").trim());
            else if (t.endsWith("*/")) {
                StringBuilder sb = new StringBuilder();
                int k = n;
                for (; k >= 0; k--) {
                    String u = lines.get(k).trim();
                    sb.insert(0, u + " ");
                    if (u.contains("/*")) break;
                }
                // A block opened after code on its line documents that line, so the search stops.
                if (k < 0 || !lines.get(k).trim().startsWith("/*")) break;
                String blk = sb.toString().replaceAll("/\\*+|\\*+/", "")
                        .replaceAll("\\s*\\*\\s+", " ").trim();
                parts.add(0, blk);
                // Jumps the outer loop to the block's first line, so the search continues above
                // it.
                n = k;
            } else break;
        }
        String doc = String.join(" ", parts);
        // les lignes de séparateurs (==== / ----) ne sont pas une description.
        doc = doc.replaceAll("[=\\-]{4,}", "").replaceAll("\\s+", " ").trim();
        return doc.length() > 600 ? doc.substring(0, 600) + "…" : doc;
    }

    /** Doc des identifiants générés par le studio, selon leur famille de préfixe. */
    private static String resourceDoc(String name) {
        // Checks run in a fixed order and the first hit wins: the F_ prefix, then the _CH, _OFS
        // and _SPEED suffixes, then the MAP_, TILES_, TFLAGS_, ANIM_, RASTER_ and IMG_ prefixes.
        // Any other name gets the generic text.
        if (name.startsWith("F_")) return "Image de sprite (éditeur de sprites), pour gx_sprite / gx_spr_set.";
        if (name.endsWith("_CH")) return "Canal du son (assets/sons), pour gx_sound / GX_SOUND.";
        if (name.endsWith("_OFS")) return "Position du son dans les listes, pour gx_sound / GX_SOUND.";
        if (name.endsWith("_SPEED")) return "Vitesse (diviseur) du son, pour gx_sound / GX_SOUND.";
        if (name.startsWith("MAP_")) return "Carte (éditeur de décors).";
        if (name.startsWith("TILES_")) return "Jeu de tuiles (éditeur de tuiles).";
        if (name.startsWith("TFLAGS_")) return "Propriétés des tuiles (solide...), pour gx_tile_solid.";
        if (name.startsWith("ANIM_")) return "Animation (éditeur d'animations), pour gx_anim_start.";
        if (name.startsWith("RASTER_")) return "Table raster (éditeur de rasters), pour gx_raster_start.";
        if (name.startsWith("IMG_")) return "Image importée (PNG), pour gx_blit.";
        return "Ressource générée à partir de assets/.";
    }

    // ─────────────────────────────────────────────────────────────────── AsmParser

    private static final Pattern ASM_HEADER = Pattern.compile(
            "^;+\\s*([A-Za-z_][\\w.]*)\\s*:\\s*(.*)$");            // "; NOM : signature"
    /**
     * A label must start in column 0 and end with ':'. Names may contain '.' and '@', which
     * parseAsm uses to spot local labels.
     */
    private static final Pattern ASM_LABEL = Pattern.compile(
            "^([A-Za-z_@.][\\w.@]*)\\s*:");
    /**
     * "SPEED: EQU 3 ; vitesse" gives name SPEED, value "3" and doc "vitesse". The colon is
     * optional and the keyword matches in any case.
     */
    private static final Pattern ASM_EQU = Pattern.compile(
            "^\\s*([A-Za-z_@.][\\w.@]*)\\s*:?\\s+(?i:equ)\\s+([^;]*?)\\s*(;\\s*(.*))?$");
    /**
     * The keyword matches in any case. Parameters are the rest of the line before any ';'.
     */
    private static final Pattern ASM_MACRO = Pattern.compile(
            "^\\s*(?i:macro)\\s+([A-Za-z_]\\w*)\\s*(.*?)\\s*(;.*)?$");
    /**
     * Matches one whole input part such as "HL=adresse": a register name, or (HL), on the left of
     * '='.
     */
    private static final Pattern ASM_REG = Pattern.compile(
            "^(A|B|C|D|E|H|L|BC|DE|HL|IX|IY|AF|SP|\\(HL\\))\\s*=\\s*(.+)$");

    /**
     * Parseur des blocs de doc des bibliothèques lib/*.asm :
     *   "; NOM : entrées -> sorties ; note"
     * suivi de lignes de continuation ";" puis de la définition réelle
     * ("macro NOM" ou "NOM:" dans les 3 lignes suivantes).
     * Une signature finissant par ",", "->" ou "=", ou une continuation commençant
     * par "->" ou par une affectation de registre, prolonge la signature.
     */
    static List<Sym> parseAsmLib(Path file, List<String> lines) {
        List<Sym> out = new ArrayList<>();
        // For ".../lib/sprite.asm" this gives "bibliothèque (lib/sprite.asm)". Only the immediate
        // parent directory is named.
        String origin = "bibliothèque (" + file.getParent().getFileName() + "/" + file.getFileName() + ")";
        for (int n = 0; n < lines.size(); n++) {
            // A header must start with ';' in column 0, followed by "NAME :" and the signature.
            Matcher m = ASM_HEADER.matcher(lines.get(n));
            if (!m.matches()) continue;
            String name = m.group(1);
            String sig = m.group(2).trim();
            List<String> cont = new ArrayList<>();
            int k = n + 1;
            // Continuation lines run until the first line not starting with ';', or until the next
            // header.
            while (k < lines.size() && lines.get(k).startsWith(";") && !ASM_HEADER.matcher(lines.get(k)).matches()) {
                cont.add(lines.get(k).replaceFirst("^;+", "").trim());
                k++;
            }
            // signature : éventuelles lignes de continuation collées à l'opérande.
            int idx = 0;
            // A signature ending in ",", "->" or "=" absorbs the next continuation line, and so
            // does a continuation starting with "->". Once the signature contains '=', a
            // continuation starting with a register assignment is absorbed too. For example,
            // "A=x," followed by "B=y -> HL=z" becomes "A=x, B=y -> HL=z". The remaining lines
            // become the description.
            while (idx < cont.size() && (sig.endsWith(",") || sig.endsWith("->") || sig.endsWith("=")
                    || cont.get(idx).startsWith("->") || sig.contains("=") && cont.get(idx).matches("^(A|B|C|D|E|H|L|BC|DE|HL|IX|IY)\\s*=.*")))
                sig += " " + cont.get(idx++);
            String desc = String.join(" ", cont.subList(idx, cont.size())).trim();
            // la définition doit suivre (marqueur d'API réelle, pas un squelette).
            boolean real = false;
            // Looks at the 3 lines after the comment block for "NAME:" or "macro NAME". Headers
            // with no such definition, such as plain notes that happen to read "; Word : text",
            // are dropped.
            for (int x = k; x < Math.min(lines.size(), k + 3); x++)
                if (lines.get(x).matches("^\\Q" + name + "\\E\\s*:.*")
                        || lines.get(x).matches("(?i)^\\s*macro\\s+\\Q" + name + "\\E\\b.*")) { real = true; break; }
            if (real) {
                Sym s = routine(name, sig.replaceAll("\\s+", " ").trim(), origin);
                // The continuation description is appended to the note text built by routine().
                if (!desc.isEmpty()) s = new Sym(s.name, s.kind, s.sig,
                        (s.summary.isEmpty() ? desc : s.summary + " " + desc).replaceAll("\\s+", " ").trim(),
                        s.params, s.ret, s.examples, s.target, s.origin, s.rank);
                out.add(s);
                // Resumes scanning just after the consumed comment block.
                n = k - 1;
            }
        }
        // constantes et macros du fichier lui-même.
        out.addAll(parseAsm(file, lines, 2, origin, false).stream()
                .filter(s -> s.kind == Kind.CONSTANT || s.kind == Kind.MACRO).toList());
        return out;
    }

    /** Doc d'une routine lib au format "entrées -> sorties ; note" -> appelable "call NOM". */
    static Sym routine(String name, String body, String origin) {
        // Worked example, body "A=x, B=y -> HL=adr ; lent". The inputs "A=x, B=y" become
        // parameters A and B; the outputs are "HL=adr"; the note is "lent". The signature is "call
        // NAME    ; A, B -> HL" and ret is "HL=adr".
        String io;
        String note = "";
        String ins = body;
        String outs = "";
        int arrow = body.indexOf("->");
        if (arrow >= 0) { ins = body.substring(0, arrow).trim(); outs = body.substring(arrow + 2).trim(); }
        else if (body.indexOf(';') >= 0) {
            ins = body.substring(0, body.indexOf(';')).trim();
            note = body.substring(body.indexOf(';') + 1).trim();
        }
        List<Param> params = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        // chaque "REG=description" devient un paramètre ; le reste va dans les notes.
        for (String part : splitTop(ins)) {
            Matcher mr = ASM_REG.matcher(part.trim());
            if (mr.matches()) {
                String desc = mr.group(2).trim();
                // A trailing "(registres …)" or "(tout …)" on a register description is moved into
                // the notes. "A=valeur (registres modifiés)" gives parameter A "valeur" and the
                // note "registres modifiés".
                Matcher pr = Pattern.compile("^(.*?)\\s*\\(((?:registres?|tout)[^)]*)\\)$").matcher(desc);
                if (pr.matches()) { desc = pr.group(1); notes.add(pr.group(2)); }
                params.add(new Param(mr.group(1), desc));
            } else if (!part.isBlank()) notes.add(part.trim());
        }
        int scolon = outs.indexOf(';');
        if (scolon >= 0) { note = outs.substring(scolon + 1).trim(); outs = outs.substring(0, scolon).trim(); }
        io = String.join(", ", notes);
        // When nothing was recognized, the whole body becomes the summary so the header text is
        // not lost.
        if (io.isEmpty() && params.isEmpty() && outs.isEmpty()) io = body;
        if (!note.isEmpty()) io = (io.isEmpty() ? "" : io + " ") + note;
        // signature affichée : ligne d'appel.
        StringBuilder sig = new StringBuilder("call " + name);
        if (!params.isEmpty()) {
            sig.append("    ; ");
            for (int i = 0; i < params.size(); i++) sig.append(i > 0 ? ", " : "").append(params.get(i).name());
        }
        if (!outs.isEmpty()) {
            sig.append(params.isEmpty() ? "    ; " : " ").append("-> ").append(shortOut(outs));
        }
        // Rank 1 puts library routines behind the API but ahead of project symbols. ret keeps the
        // full output text.
        return new Sym(name, Kind.ROUTINE, sig.toString(), io, params, outs, List.of(), "all", origin, 1);
    }

    /** Résumé des sorties : les registres assignés ("HL=adresse, CF=erreur" -> "HL, CF"). */
    private static String shortOut(String out) {
        // When no register or flag assignment is found, the raw text is returned, cut after 24
        // characters with an ellipsis.
        Matcher r = Pattern.compile("\\b(A|B|C|D|E|H|L|BC|DE|HL|IX|IY|CF|NZ|Z)\\b\\s*=").matcher(out);
        List<String> regs = new ArrayList<>();
        while (r.find()) regs.add(r.group(1));
        return regs.isEmpty() ? (out.length() > 24 ? out.substring(0, 24) + "…" : out) : String.join(", ", regs);
    }

    /** Découpe "A, B = 1..60, C" sur les , de premier niveau (parenthèses respectées). */
    private static String[] splitTop(String s) {
        // Tracks parenthesis depth so commas inside parentheses do not split. "A=x (0, 1), B=y"
        // gives "A=x (0, 1)" and " B=y". An empty string yields one empty part.
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) { out.add(s.substring(start, i)); start = i + 1; }
        }
        out.add(s.substring(start));
        return out.toArray(new String[0]);
    }

    /**
     * Parseur rasm : EQU/constantes, macro (avec doc préalable), labels avec
     * doc en tête. Les labels locaux (.x, @x) sont ignorés.
     */
    static List<Sym> parseAsm(Path file, List<String> lines, int rank, String origin, boolean gen) {
        // The order of the checks matters: "NAME: equ 5" also fits the label pattern, and testing
        // equ first makes it a constant. Macros are tested before labels for the same reason.
        List<Sym> out = new ArrayList<>();
        for (int n = 0; n < lines.size(); n++) {
            String raw = lines.get(n);
            Matcher m;
            if ((m = ASM_EQU.matcher(raw)).matches()) {
                // A trailing ';' comment on the equ line wins over the block above.
                String doc = m.group(4) != null ? m.group(4).trim() : comment(lines, n);
                if (gen && doc.isEmpty()) doc = resourceDoc(m.group(1));
                out.add(new Sym(m.group(1), gen ? Kind.RESOURCE : Kind.CONSTANT,
                        m.group(1) + " equ " + m.group(2), doc, null, "", List.of(), "all", origin, rank));
                continue;
            }
            if ((m = ASM_MACRO.matcher(raw)).matches()) {
                List<Param> ps = new ArrayList<>();
                // Parameters are split on commas. A macro's doc always comes from the comment
                // block above.
                for (String p : m.group(2).split(","))
                    if (!p.isBlank()) ps.add(new Param(p.trim(), ""));
                out.add(new Sym(m.group(1), Kind.MACRO, "macro " + m.group(1)
                        + (m.group(2).isEmpty() ? "" : " " + m.group(2)), comment(lines, n), ps, "",
                        List.of(), "all", origin, rank));
                continue;
            }
            // Labels come from column 0 only; local ".x" and "@x" labels are skipped. The doc
            // comes from the block above, or else from a ';' comment after the colon. In generated
            // files labels become RESOURCE entries with resourceDoc as fallback.
            if ((m = ASM_LABEL.matcher(raw)).find()) {
                String name = m.group(1);
                if (name.startsWith(".") || name.startsWith("@")) continue;    // label local
                String after = raw.substring(m.end()).trim();
                String doc = comment(lines, n);
                if (doc.isEmpty() && after.startsWith(";")) doc = after.substring(1).trim();
                if (gen && doc.isEmpty()) doc = resourceDoc(name);
                out.add(new Sym(name, gen ? Kind.RESOURCE : Kind.LABEL, name + ":", doc, null, "",
                        List.of(), "all", origin, rank));
            }
        }
        return out;
    }

    // Jeu d'instructions Z80 (CPU du CPC) — syntaxe + brève signification.
    private static final String[][] Z80 = {
            {"adc", "adc a,r", "Addition avec la retenue : A = A + r + CF."},
            {"add", "add a,r  /  add hl,rr", "Addition : A = A + r (8 bits) ou HL = HL + rr (16 bits)."},
            {"and", "and r", "ET logique avec A (masque de bits). CF = 0."},
            {"bit", "bit n,r", "Teste le bit n (0-7) de r : Z = 1 si le bit est à 0."},
            {"call", "call adresse  /  call cc,adresse", "Appelle une routine (empile l'adresse de retour). cc : z, nz, c, nc, p, m, pe, po."},
            {"ccf", "ccf", "Inverse la retenue CF."},
            {"cp", "cp r", "Compare A et r (A - r sans garder le résultat) : Z = 1 si égaux, CF = 1 si A < r."},
            {"cpd", "cpd", "Compare A et (HL), puis HL-1, BC-1."},
            {"cpdr", "cpdr", "Recherche A vers le bas : répète cpd jusqu'à BC = 0 ou A = (HL)."},
            {"cpi", "cpi", "Compare A et (HL), puis HL+1, BC-1."},
            {"cpir", "cpir", "Recherche A dans la mémoire : répète cpi jusqu'à BC = 0 ou A = (HL)."},
            {"cpl", "cpl", "Inverse tous les bits de A (complément à 1)."},
            {"daa", "daa", "Ajuste A en décimal codé binaire (BCD) après une addition ou une soustraction."},
            {"dec", "dec r  /  dec rr", "Décrémente de 1. 8 bits : Z mis à jour ; 16 bits : aucun indicateur."},
            {"di", "di", "Interdit les interruptions."},
            {"djnz", "djnz étiquette", "B = B - 1 et saute si B <> 0 : la boucle classique (au plus 127 octets plus loin)."},
            {"ei", "ei", "Autorise les interruptions (après l'instruction suivante)."},
            {"ex", "ex de,hl  /  ex af,af'  /  ex (sp),hl", "Échange deux registres (ou HL et le sommet de la pile)."},
            {"exx", "exx", "Échange BC, DE, HL avec les registres secondaires BC', DE', HL'."},
            {"halt", "halt", "Attend la prochaine interruption (sur CPC : 300 par seconde)."},
            {"im", "im 0 / 1 / 2", "Mode d'interruption (le CPC utilise im 1 : appel en &0038)."},
            {"in", "in a,(n)  /  in r,(c)", "Lit un port d'entrée (sur CPC : adresse du port dans BC)."},
            {"inc", "inc r  /  inc rr", "Incrémente de 1. 8 bits : Z mis à jour ; 16 bits : aucun indicateur."},
            {"ind", "ind", "Lit le port (C) dans (HL), puis HL-1, B-1."},
            {"indr", "indr", "Répète ind jusqu'à B = 0."},
            {"ini", "ini", "Lit le port (C) dans (HL), puis HL+1, B-1."},
            {"inir", "inir", "Répète ini jusqu'à B = 0."},
            {"jp", "jp adresse  /  jp cc,adresse  /  jp (hl)", "Saut absolu (conditionnel avec cc : z, nz, c, nc, p, m, pe, po)."},
            {"jr", "jr étiquette  /  jr cc,étiquette", "Saut relatif court (-128 à +127 octets) ; cc : z, nz, c, nc."},
            {"ld", "ld destination,source", "Copie une valeur : registre, constante, mémoire (ld a,(hl) ; ld (adresse),a ; ld hl,#C000...)."},
            {"ldd", "ldd", "Copie (HL) vers (DE), puis HL-1, DE-1, BC-1."},
            {"lddr", "lddr", "Copie BC octets de (HL) vers (DE) en descendant (blocs qui se chevauchent vers le haut)."},
            {"ldi", "ldi", "Copie (HL) vers (DE), puis HL+1, DE+1, BC-1 (plus rapide que ldir déroulé)."},
            {"ldir", "ldir", "Copie BC octets de (HL) vers (DE) : copie de bloc mémoire (21 cycles par octet)."},
            {"neg", "neg", "A = -A (complément à 2)."},
            {"nop", "nop", "Ne fait rien (1 µs sur CPC)."},
            {"or", "or r", "OU logique avec A. « or a » remet CF à 0 et teste si A = 0."},
            {"otdr", "otdr", "Répète outd jusqu'à B = 0."},
            {"otir", "otir", "Répète outi jusqu'à B = 0."},
            {"out", "out (n),a  /  out (c),r", "Écrit sur un port de sortie (sur CPC : adresse du port dans BC, ex. Gate Array #7Fxx)."},
            {"outd", "outd", "B-1, puis écrit (HL) sur le port (C), HL-1."},
            {"outi", "outi", "B-1, puis écrit (HL) sur le port (C), HL+1."},
            {"pop", "pop rr", "Dépile un registre 16 bits (BC, DE, HL, AF, IX, IY)."},
            {"push", "push rr", "Empile un registre 16 bits (BC, DE, HL, AF, IX, IY)."},
            {"res", "res n,r", "Met à 0 le bit n (0-7) de r."},
            {"ret", "ret  /  ret cc", "Retour de routine (conditionnel avec cc)."},
            {"reti", "reti", "Retour d'interruption."},
            {"retn", "retn", "Retour d'interruption non masquable."},
            {"rl", "rl r", "Rotation à gauche à travers la retenue (9 bits)."},
            {"rla", "rla", "Rotation de A à gauche à travers la retenue."},
            {"rlc", "rlc r", "Rotation à gauche (le bit 7 revient en bit 0 et dans CF)."},
            {"rlca", "rlca", "Rotation de A à gauche (bit 7 vers bit 0 et CF)."},
            {"rld", "rld", "Rotation de chiffres (4 bits) entre A et (HL), vers la gauche."},
            {"rr", "rr r", "Rotation à droite à travers la retenue (souvent après srl pour décaler 16 bits)."},
            {"rra", "rra", "Rotation de A à droite à travers la retenue."},
            {"rrc", "rrc r", "Rotation à droite (le bit 0 revient en bit 7 et dans CF)."},
            {"rrca", "rrca", "Rotation de A à droite (bit 0 vers bit 7 et CF)."},
            {"rrd", "rrd", "Rotation de chiffres (4 bits) entre A et (HL), vers la droite."},
            {"rst", "rst n", "Appel court d'une des adresses &00, &08... &38."},
            {"sbc", "sbc a,r  /  sbc hl,rr", "Soustraction avec la retenue : A = A - r - CF (ou HL = HL - rr - CF)."},
            {"scf", "scf", "Met la retenue CF à 1."},
            {"set", "set n,r", "Met à 1 le bit n (0-7) de r."},
            {"sla", "sla r", "Décalage à gauche (multiplie par 2), bit 7 dans CF."},
            {"sll", "sll r", "Décalage à gauche avec un 1 entrant (instruction non documentée)."},
            {"sra", "sra r", "Décalage à droite en gardant le signe (divise par 2 un nombre signé)."},
            {"srl", "srl r", "Décalage à droite (divise par 2), bit 0 dans CF."},
            {"sub", "sub r", "Soustraction : A = A - r."},
            {"xor", "xor r", "OU exclusif avec A. « xor a » met A à 0 (plus court que ld a,0)."},
    };

    // Directives de l'assembleur rasm.
    private static final String[][] RASM = {
            {"org", "org adresse", "Adresse où l'assembleur place le code qui suit."},
            {"equ", "NOM equ valeur", "Définit une constante."},
            {"db", "db 1,2,\"texte\"", "Octets de données (aussi defb)."},
            {"dw", "dw #C000,label", "Mots de 16 bits de données (aussi defw)."},
            {"defb", "defb ...", "Octets de données (comme db)."},
            {"defw", "defw ...", "Mots de données (comme dw)."},
            {"defs", "defs taille,valeur", "Réserve une zone de taille octets (aussi ds)."},
            {"ds", "ds taille,valeur", "Réserve une zone de taille octets."},
            {"incbin", "incbin \"fichier\"", "Inclut un fichier binaire tel quel."},
            {"include", "include \"fichier.asm\"", "Assemble un autre fichier source à cet endroit."},
            {"macro", "macro NOM param1,param2", "Début d'une macro (fin : mend)."},
            {"mend", "mend", "Fin d'une macro."},
            {"endm", "endm", "Fin d'une macro (comme mend)."},
            {"if", "if condition", "Assemblage conditionnel (else, endif). Ex. : if ASIC."},
            {"else", "else", "Partie « sinon » d'un if."},
            {"endif", "endif", "Fin d'un if."},
            {"ifdef", "ifdef NOM", "Assemble si NOM est défini."},
            {"ifndef", "ifndef NOM", "Assemble si NOM n'est pas défini."},
            {"repeat", "repeat n ... rend", "Répète un bloc n fois."},
            {"rend", "rend", "Fin d'un repeat."},
            {"bank", "bank n", "Page de la cartouche (ou banque) où le code est placé."},
            {"buildcpr", "buildcpr", "Produit une cartouche .cpr (CPC+ / GX4000)."},
            {"save", "save \"fichier\",debut,taille", "Écrit une zone mémoire dans un fichier."},
            {"assert", "assert condition", "Arrête l'assemblage si la condition est fausse (vérification de taille...)."},
            {"print", "print expression", "Affiche une valeur pendant l'assemblage (console du studio)."},
            {"align", "align n", "Aligne l'adresse sur un multiple de n (ex. align 256 pour une table)."},
            {"struct", "struct NOM ... endstruct", "Structure de données."},
            {"endstruct", "endstruct", "Fin d'une structure."},
            {"list", "list", "Reprend le listing."},
            {"nolist", "nolist", "Suspend le listing."},
            {"str", "str \"texte\"", "Chaîne dont le dernier caractère a le bit 7 à 1."},
            {"run", "run adresse", "Adresse de démarrage du programme."},
    };

    /**
     * C keywords, fixed-width integer types, compiler-specific double-underscore keywords and
     * preprocessor directives, offered only as completion fillers.
     */
    private static final String[] C_KW = {"auto", "break", "case", "char", "const", "continue", "default", "do", "double",
            "else", "enum", "extern", "float", "for", "goto", "if", "inline", "int", "long", "register", "return", "short",
            "signed", "sizeof", "static", "struct", "switch", "typedef", "union", "unsigned", "void", "volatile", "while",
            "bool", "uint8_t", "int8_t", "uint16_t", "int16_t", "uint32_t", "int32_t", "__naked", "__asm", "__endasm",
            "__at", "__critical", "__interrupt", "#include", "#define", "#if", "#ifdef", "#ifndef", "#else", "#endif"};

    /**
     * Only the fixed-width integer types have a summary. Every other keyword gets an empty one, so
     * it never counts as documented.
     */
    private static final Map<String, String> C_TYPES = Map.of(
            "uint8_t", "Entier non signé 8 bits (0-255) : le type le plus rapide sur Z80.",
            "int8_t", "Entier signé 8 bits (-128 à 127).",
            "uint16_t", "Entier non signé 16 bits (0-65535).",
            "int16_t", "Entier signé 16 bits (-32768 à 32767).",
            "uint32_t", "Entier non signé 32 bits (lent sur Z80).",
            "int32_t", "Entier signé 32 bits (lent sur Z80).");

    /**
     * Built once in the static block below. Rank 5 for instructions and C words and rank 6 for
     * directives lets any same-named project or library symbol win.
     */
    static final List<Sym> ASM_WORDS = new ArrayList<>();
    static final List<Sym> C_WORDS = new ArrayList<>();
    static {
        for (String[] z : Z80)
            ASM_WORDS.add(new Sym(z[0], Kind.INSTRUCTION, z[1], z[2], null,
                    "", List.of(), "all", "instruction Z80", 5));
        for (String[] d : RASM)
            ASM_WORDS.add(new Sym(d[0], Kind.DIRECTIVE, d[1], d[2], null,
                    "", List.of(), "all", "directive de rasm", 6));
        // Any keyword starting with "int" or "uint" is typed TYPE, the others KEYWORD. The summary
        // comes from C_TYPES, or is empty.
        for (String kw : C_KW)
            C_WORDS.add(new Sym(kw, kw.matches("u?int\\w*") ? Kind.TYPE : Kind.KEYWORD, kw,
                    C_TYPES.getOrDefault(kw, ""), null, "", List.of(), "all", "langage C", 5));
    }
}
