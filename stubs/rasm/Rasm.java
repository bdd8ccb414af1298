/*
 * STAND-IN : remplace l'assembleur Z80 externe « rasm » utilise par la construction de GX Studio,
 * qu'on ne peut pas avoir ici. Un seul fichier, lance par le script stubs/rasm/rasm (java Rasm.java).
 *
 * Ligne de commande (celle de Builder) : rasm <main.asm> -o <base> [-s -sa -eo] [-DNOM[=VALEUR]]...
 * Assemble en plusieurs passes (references en avant) le dialecte des modeles et du firmware : tout
 * le jeu Z80 (IX/IY, CB/ED), labels et .locaux, equ, macro/mend, repeat/rend, if/ifdef/ifndef/else/
 * endif, org, db/dw/defs, include, incbin, bank, buildcpr, save, assert, print ; puis ecrit
 * <base>.sym, <base>.cpr (buildcpr) et les fichiers des directives save (binaire brut ou fichier
 * AMSDOS ajoute a une disquette .dsk au format DATA). Diagnostics sur la sortie standard :
 * « [fichier:ligne] Error: texte » avec le chemin relatif au dossier courant ; code de sortie 1 si
 * une erreur.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Rasm {

    /** Une ligne source : texte, fichier (absolu, normalise) et numero. */
    record Line(String text, Path file, int no) { }
    /** Un symbole : valeur, type (L etiquette, E equ, V variable « = ») et banque. */
    record Sym(int v, char t, int bank) { }
    record Macro(List<String> params, List<Line> body) { }
    /** Directive save, executee apres la derniere passe avec la memoire finale. */
    record Save(String name, int bank, int start, int len, String dsk, Line at) { }

    static final Path CWD = Path.of("").toAbsolutePath();

    // ---- options ----
    Path main;
    String base;
    final Map<String, String> defines = new LinkedHashMap<>();      // -D : nom -> expression

    // ---- etat d'une passe ----
    Map<String, Sym> prev = new HashMap<>();
    Map<String, Sym> syms = new LinkedHashMap<>();
    final List<String> out = new ArrayList<>();     // diagnostics et print de la passe
    int errors;
    Map<Integer, byte[]> mem = new HashMap<>();      // banque -> espace de 64 Ko
    final Map<Integer, Integer> pcs = new HashMap<>();
    int bank, pc, here, anon, maxPage, depth, org;
    boolean cpr, cprSeen;
    String global = "";
    final List<boolean[]> ifs = new ArrayList<>();   // {actif avant, condition, dans else}
    final Map<String, Macro> macros = new HashMap<>();
    final List<Save> saves = new ArrayList<>();
    Line cur = new Line("", CWD.resolve("?"), 0);
    final Map<Path, List<String>> files = new HashMap<>();

    public static void main(String[] args) {
        Rasm r = new Rasm();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-o") && i + 1 < args.length) r.base = args[++i];
            else if (a.startsWith("-D") && a.length() > 2) {
                int eq = a.indexOf('=');
                String n = (eq > 0 ? a.substring(2, eq) : a.substring(2)).toUpperCase(Locale.ROOT);
                r.defines.put(n, eq > 0 ? a.substring(eq + 1) : "1");
            } else if (!a.startsWith("-") && r.main == null) r.main = CWD.resolve(a).normalize();
        }
        if (r.main == null) {
            System.out.println("usage : rasm <fichier.asm> -o <base> [-DNOM[=VALEUR]]...");
            System.exit(1);
        }
        // Without -o, the outputs take the main file's path minus its extension. Rasm itself names
        // them rasmoutput by default.
        if (r.base == null) r.base = r.main.toString().replaceAll("\\.[^./\\\\]*$", "");
        System.exit(r.assemble());
    }

    /** Passes jusqu'a stabilite des symboles (deux au moins), puis sorties de la derniere. */
    int assemble() {
        for (int pass = 1; ; pass++) {
            pass();
            if ((pass >= 2 && syms.equals(prev)) || pass == 30) break;
            prev = syms;
        }
        if (errors == 0) {
            try {
                writeOutputs();
            } catch (IOException e) {
                err("ecriture impossible : " + e.getMessage());
            }
        }
        out.forEach(System.out::println);
        return errors == 0 ? 0 : 1;
    }

    void pass() {
        syms = new LinkedHashMap<>();
        out.clear();
        errors = 0;
        cur = new Line("", main, 0);
        defines.forEach((n, v) -> syms.put(n, new Sym(eval(v), 'E', 0)));
        mem = new HashMap<>();
        pcs.clear();
        bank = pc = here = anon = depth = 0;
        maxPage = -1;
        cpr = cprSeen;
        global = "";
        ifs.clear();
        macros.clear();
        saves.clear();
        List<Line> ls = read(main);
        if (ls != null) run(ls);
        if (!ifs.isEmpty()) err("if sans endif");
    }

    // ---- sorties ----

    void writeOutputs() throws IOException {
        StringBuilder sb = new StringBuilder();
        // The .sym file is written after every assembly without errors; -s and -sa are never read.
        // Rasm itself exports symbols only when asked with such an option.
        syms.forEach((k, s) -> sb.append(String.format("%s #%04X B%d %c%n", k, s.v() & 0xFFFF, cpr ? s.bank() : 0, s.t())));
        Files.writeString(Path.of(base + ".sym"), sb.toString(), StandardCharsets.ISO_8859_1);
        if (cpr) {
            ByteArrayOutputStream c = new ByteArrayOutputStream();
            int pages = Math.max(0, maxPage) + 1;
            c.writeBytes("RIFF".getBytes(StandardCharsets.ISO_8859_1));
            c.writeBytes(le32(4 + pages * (8 + 0x4000)));
            c.writeBytes("AMS!".getBytes(StandardCharsets.ISO_8859_1));
            for (int p = 0; p < pages; p++) {
                c.writeBytes(String.format("cb%02d", p).getBytes(StandardCharsets.ISO_8859_1));
                c.writeBytes(le32(0x4000));
                c.write(mem.getOrDefault(p, new byte[0x10000]), 0, 0x4000);
            }
            Files.write(Path.of(base + ".cpr"), c.toByteArray());
        }
        for (Save s : saves) {
            cur = s.at();
            byte[] m = mem.getOrDefault(s.bank(), new byte[0x10000]);
            byte[] data = new byte[s.len()];
            for (int i = 0; i < data.length; i++) data[i] = m[addr(s.start() + i)];
            if (s.dsk() == null) Files.write(CWD.resolve(s.name()), data);
            else Dsk.add(this, CWD.resolve(s.dsk()), s.name(), s.start(), data);
        }
    }

    static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    // ---- diagnostics ----

    void err(String text) {
        out.add("[" + rel(cur.file()) + ":" + cur.no() + "] Error: " + text);
        errors++;
    }

    static String rel(Path f) {
        try {
            return CWD.relativize(f).toString();
        } catch (IllegalArgumentException e) {
            return f.toString();
        }
    }

    // ---- lecture et decoupage des lignes ----

    List<Line> read(Path f) {
        List<String> txt = files.get(f);
        if (txt == null) {
            try {
                txt = Files.readAllLines(f, StandardCharsets.ISO_8859_1);
            } catch (IOException e) {
                err("fichier illisible : " + rel(f));
                return null;
            }
            files.put(f, txt);
        }
        List<Line> ls = new ArrayList<>();
        for (int i = 0; i < txt.size(); i++) ls.add(new Line(txt.get(i), f, i + 1));
        return ls;
    }

    /** Fichier d'include/incbin : relatif au fichier qui l'inclut, puis au dossier courant. */
    Path find(String name) {
        Path p = cur.file().getParent().resolve(name).normalize();
        if (!Files.exists(p)) p = CWD.resolve(name).normalize();
        if (Files.exists(p)) return p;
        err("fichier introuvable : " + name);
        return null;
    }

    /** Un ' qui ouvre un caractere, sauf celui de af'. */
    static boolean quote(String s, int i) {
        char c = s.charAt(i);
        if (c == '"') return true;
        if (c != '\'') return false;
        return !(i >= 2 && s.substring(i - 2, i).equalsIgnoreCase("af") && (i < 3 || !ident(s.charAt(i - 3))));
    }

    static boolean ident(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '@';
    }

    /** Instructions d'une ligne : commentaire ote, coupee aux « : » hors chaines. */
    static List<String> split(String s) {
        List<String> r = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        char q = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (q != 0) {
                if (c == q) q = 0;
            } else if (c == ';') {
                break;
            } else if (c == ':') {
                r.add(b.toString());
                b.setLength(0);
                continue;
            } else if (quote(s, i)) {
                q = c;
            }
            b.append(c);
        }
        r.add(b.toString());
        return r;
    }

    /** Arguments separes par des virgules hors parentheses et chaines. */
    static List<String> args(String s) {
        List<String> r = new ArrayList<>();
        if (s.isBlank()) return r;
        StringBuilder b = new StringBuilder();
        char q = 0;
        int par = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (q != 0) {
                if (c == q) q = 0;
            } else if (quote(s, i)) {
                q = c;
            } else if (c == '(') {
                par++;
            } else if (c == ')') {
                par--;
            } else if (c == ',' && par == 0) {
                r.add(b.toString().trim());
                b.setLength(0);
                continue;
            }
            b.append(c);
        }
        r.add(b.toString().trim());
        return r;
    }

    // ---- deroulement ----

    void run(List<Line> ls) {
        if (++depth > 64) {
            err("inclusions ou macros trop imbriquees");
            depth--;
            return;
        }
        for (int i = 0; i < ls.size(); i++) {
            cur = ls.get(i);
            List<String> seg = split(cur.text());
            boolean col0 = !cur.text().isEmpty() && !Character.isWhitespace(cur.text().charAt(0));
            for (int j = 0; j < seg.size(); j++) {
                String st = seg.get(j).trim();
                String w = first(st).toLowerCase(Locale.ROOT);
                if (active() && (w.equals("macro") || w.equals("repeat"))) {
                    int end = end(ls, i, w);
                    cur = ls.get(i);
                    if (end < 0) {
                        err(w + " sans " + (w.equals("macro") ? "mend" : "rend"));
                        i = ls.size();
                        break;
                    }
                    List<Line> body = ls.subList(i + 1, end);
                    List<String> a = args(st.substring(w.length()));
                    if (w.equals("macro")) {
                        String[] np = st.substring(w.length()).trim().split("[\\s,]+");
                        if (np[0].isEmpty()) err("macro sans nom");
                        else macros.put(np[0].toUpperCase(Locale.ROOT),
                                new Macro(List.of(np).subList(1, np.length), body));
                    } else {
                        int n = a.isEmpty() ? -1 : eval(a.get(0));
                        if (n < 0) err("nombre de repetitions invalide");
                        for (int k = 0; k < n; k++) run(body);
                    }
                    i = end;
                    break;
                }
                if (!st.isEmpty()) stmt(st, j < seg.size() - 1, j == 0 && col0);
            }
        }
        depth--;
    }

    /** Ligne du mend/endm ou rend qui ferme le bloc ouvert a la ligne i, sinon -1. */
    int end(List<Line> ls, int i, String open) {
        int n = 1;
        for (int k = i + 1; k < ls.size(); k++) {
            for (String s : split(ls.get(k).text())) {
                String w = first(s.trim()).toLowerCase(Locale.ROOT);
                if (w.equals(open)) n++;
                else if (open.equals("macro") ? w.equals("mend") || w.equals("endm") : w.equals("rend")) n--;
                if (n == 0) return k;
            }
        }
        return -1;
    }

    static String first(String st) {
        int k = 0;
        while (k < st.length() && !Character.isWhitespace(st.charAt(k))) k++;
        return st.substring(0, k);
    }

    boolean active() {
        if (ifs.isEmpty()) return true;
        boolean[] t = ifs.get(ifs.size() - 1);
        return t[0] && (t[1] != t[2]);
    }

    static final Pattern EQU = Pattern.compile("([A-Za-z_.@][\\w.@]*)\\s+(?i:equ)\\s+(.*)");
    static final Pattern SET = Pattern.compile("([A-Za-z_.@][\\w.@]*)\\s*=(?!=)\\s*(.*)");
    static final Pattern ID = Pattern.compile("[A-Za-z_.@][\\w.@]*");
    /**
     * Only these directives and the Z80 mnemonics are known here. Other Rasm directives, such as
     * while/wend or align, end in "instruction inconnue" instead of being assembled.
     */
    static final Set<String> DIRECTIVES = Set.of("org", "db", "defb", "dw", "defw", "defs", "ds", "include",
            "incbin", "if", "ifdef", "ifndef", "else", "endif", "macro", "mend", "endm", "repeat", "rend",
            "assert", "print", "bank", "buildcpr", "save");

    boolean keyword(String w) {
        return DIRECTIVES.contains(w) || MNEMONICS.contains(w) || macros.containsKey(w.toUpperCase(Locale.ROOT));
    }

    /** Une instruction : etiquette, symbole, directive, macro ou instruction Z80. */
    void stmt(String st, boolean colon, boolean col0) {
        String w = first(st);
        String lw = w.toLowerCase(Locale.ROOT);
        String rest = st.substring(w.length()).trim();
        if (condition(lw, rest) || !active()) return;
        here = pc;
        Matcher m;
        if ((m = EQU.matcher(st)).matches()) {
            define(m.group(1), eval(m.group(2)), 'E');
            return;
        }
        if ((m = SET.matcher(st)).matches()) {
            define(m.group(1), eval(m.group(2)), 'V');
            return;
        }
        if (!keyword(lw) && ID.matcher(w).matches() && ((colon && rest.isEmpty()) || w.startsWith(".") || col0)) {
            define(w, pc, 'L');
            if (!w.startsWith(".")) global = w.toUpperCase(Locale.ROOT);
            if (!rest.isEmpty()) stmt(rest, colon, false);
            return;
        }
        List<String> a = args(rest);
        switch (lw) {
            case "org" -> pc = org = one(a) & 0xFFFF;
            case "db", "defb" -> {
                for (String x : a) {
                    if (x.length() >= 2 && x.startsWith("\"") && x.endsWith("\"")) {
                        for (char c : x.substring(1, x.length() - 1).toCharArray()) put(c);
                    } else n8(eval(x));
                }
            }
            case "dw", "defw" -> a.forEach(x -> n16(eval(x)));
            case "defs", "ds" -> {
                int n = a.isEmpty() ? 0 : eval(a.get(0));
                int fill = a.size() > 1 ? eval(a.get(1)) : 0;
                if (n < 0) err("taille negative");
                for (int k = 0; k < n; k++) put(fill);
            }
            case "include" -> {
                Path f = find(str(rest));
                List<Line> ls = f == null ? null : read(f);
                Line back = cur;
                if (ls != null) run(ls);
                cur = back;
            }
            case "incbin" -> {
                Path f = find(str(rest));
                try {
                    if (f != null) for (byte b : Files.readAllBytes(f)) put(b);
                } catch (IOException e) {
                    err("fichier illisible : " + rest);
                }
            }
            case "bank" -> {
                pcs.put(bank, pc);
                int n = a.isEmpty() ? 1000 + ++anon : eval(a.get(0));
                if (cpr && (n < 0 || n > 31)) err("banque hors limites (0-31) : " + n);
                bank = n;
                pc = org = pcs.getOrDefault(bank, 0);
            }
            case "buildcpr" -> cpr = cprSeen = true;
            case "save" -> {
                if (a.size() != 3 && !(a.size() == 5 && a.get(3).equalsIgnoreCase("dsk"))) {
                    err("save \"nom\",debut,longueur[,DSK,\"fichier.dsk\"] attendu");
                    return;
                }
                int start = eval(a.get(1));
                int len = eval(a.get(2));
                if (len < 0 || start < 0 || start + len > 0x10000) err("save hors de la memoire");
                else saves.add(new Save(str(a.get(0)), bank, start, len, a.size() == 5 ? str(a.get(4)) : null, cur));
            }
            case "assert" -> {
                if (one(a) == 0) err("assert faux : " + rest);
            }
            case "print" -> {
                StringBuilder sb = new StringBuilder();
                for (String x : a) sb.append(sb.length() > 0 ? " " : "")
                        .append(x.startsWith("\"") ? str(x) : String.valueOf(eval(x)));
                out.add(sb.toString().startsWith("[") ? "> " + sb : sb.toString());
            }
            case "mend", "endm", "rend" -> err(lw + " sans debut de bloc");
            default -> {
                Macro mac = macros.get(w.toUpperCase(Locale.ROOT));
                if (mac != null) expand(mac, a);
                else if (MNEMONICS.contains(lw)) ins(lw, a);
                else err("instruction inconnue : " + w);
            }
        }
    }

    /** if/ifdef/ifndef/else/endif ; vrai si l'instruction en etait une. */
    boolean condition(String w, String rest) {
        switch (w) {
            case "if", "ifdef", "ifndef" -> {
                boolean on = active();
                boolean c = on && (w.equals("if") ? eval(rest) != 0
                        : syms.containsKey(full(rest.trim())) == w.equals("ifdef"));
                ifs.add(new boolean[]{on, c, false});
            }
            case "else" -> {
                if (ifs.isEmpty()) err("else sans if");
                else ifs.get(ifs.size() - 1)[2] = true;
            }
            case "endif" -> {
                if (ifs.isEmpty()) err("endif sans if");
                else ifs.remove(ifs.size() - 1);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    void expand(Macro mac, List<String> a) {
        if (a.size() != mac.params().size()) {
            err("la macro attend " + mac.params().size() + " argument(s)");
            return;
        }
        List<Line> body = new ArrayList<>();
        Line call = cur;
        for (Line l : mac.body()) {
            String t = l.text();
            for (int k = 0; k < a.size(); k++) {
                String p = Pattern.quote(mac.params().get(k));
                t = Pattern.compile("(?i)\\{" + p + "\\}|(?<![\\w.@])" + p + "(?![\\w.@])").matcher(t)
                        .replaceAll(Matcher.quoteReplacement(a.get(k)));
            }
            body.add(new Line(t, call.file(), call.no()));
        }
        run(body);
        cur = call;
    }

    String str(String s) {
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) return s.substring(1, s.length() - 1);
        err("chaine \"...\" attendue : " + s);
        return "";
    }

    int one(List<String> a) {
        if (a.size() != 1) {
            err("une valeur attendue");
            return 0;
        }
        return eval(a.get(0));
    }

    // ---- symboles ----

    /** Nom complet en majuscules : .local devient PARENT.LOCAL. */
    String full(String n) {
        n = n.toUpperCase(Locale.ROOT);
        if (!n.startsWith(".")) return n;
        return global.isEmpty() ? n.substring(1) : global + n;
    }

    void define(String name, int v, char t) {
        String k = full(name);
        Sym old = syms.get(k);
        if (old != null && !(t == 'V' && old.t() == 'V')) err("symbole deja defini : " + name);
        else syms.put(k, new Sym(v, t, bank));
    }

    int value(String name) {
        String k = full(name);
        Sym s = syms.get(k);
        if (s == null) s = prev.get(k);
        if (s != null) return s.v();
        err("symbole inconnu : " + name);
        return 0;
    }

    // ---- expressions ----

    private String xs;
    private int xi;

    int eval(String s) {
        xs = s;
        xi = 0;
        try {
            int v = compare();
            if (skip() < xs.length()) throw new IllegalArgumentException();
            return v;
        } catch (RuntimeException e) {
            err("expression invalide : " + s.trim());
            return 0;
        }
    }

    int skip() {
        while (xi < xs.length() && Character.isWhitespace(xs.charAt(xi))) xi++;
        return xi;
    }

    boolean eat(String op) {
        skip();
        if (!xs.startsWith(op, xi)) return false;
        xi += op.length();
        return true;
    }

    int compare() {
        int v = or();
        for (;;) {
            if (eat("==") || eat("=")) v = v == or() ? 1 : 0;
            else if (eat("!=") || eat("<>")) v = v != or() ? 1 : 0;
            else if (eat("<=")) v = v <= or() ? 1 : 0;
            else if (eat(">=")) v = v >= or() ? 1 : 0;
            else if (eat("<")) v = v < or() ? 1 : 0;
            else if (eat(">")) v = v > or() ? 1 : 0;
            else return v;
        }
    }

    int or() {
        int v = xor();
        while (eat("|")) v |= xor();
        return v;
    }

    int xor() {
        int v = and();
        while (eat("^")) v ^= and();
        return v;
    }

    int and() {
        int v = shift();
        while (eat("&")) v &= shift();
        return v;
    }

    int shift() {
        int v = sum();
        for (;;) {
            if (eat("<<")) v <<= sum();
            else if (eat(">>")) v >>= sum();
            else return v;
        }
    }

    int sum() {
        int v = product();
        for (;;) {
            if (eat("+")) v += product();
            else if (eat("-")) v -= product();
            else return v;
        }
    }

    int product() {
        int v = unary();
        for (;;) {
            if (eat("*")) v *= unary();
            else if (eat("/") || eat("%")) {
                boolean div = xs.charAt(xi - 1) == '/';
                int d = unary();
                if (d == 0) throw new ArithmeticException();
                v = div ? v / d : v % d;
            } else return v;
        }
    }

    int unary() {
        if (eat("-")) return -unary();
        if (eat("+")) return unary();
        if (eat("~")) return ~unary();
        if (eat("!")) return unary() == 0 ? 1 : 0;
        return primary();
    }

    int primary() {
        skip();
        char c = xs.charAt(xi);
        if (c == '(') {
            xi++;
            int v = compare();
            if (!eat(")")) throw new IllegalArgumentException();
            return v;
        }
        if (c == '\'' && xi + 2 < xs.length() && xs.charAt(xi + 2) == '\'') {
            xi += 3;
            return xs.charAt(xi - 2);
        }
        if ((c == '#' || c == '&' || c == '$') && xi + 1 < xs.length() && hex(xs.charAt(xi + 1))) {
            xi++;
            return digits(16);
        }
        if (c == '$') {
            xi++;
            return here;
        }
        if (c == '%') {
            xi++;
            return digits(2);
        }
        if (xs.startsWith("0x", xi) || xs.startsWith("0X", xi)) {
            xi += 2;
            return digits(16);
        }
        if (Character.isDigit(c)) return digits(10);
        if (ident(c)) {
            int s = xi;
            while (xi < xs.length() && ident(xs.charAt(xi))) xi++;
            return value(xs.substring(s, xi));
        }
        throw new IllegalArgumentException();
    }

    static boolean hex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    int digits(int radix) {
        int s = xi;
        while (xi < xs.length() && Character.digit(xs.charAt(xi), radix) >= 0) xi++;
        if (xi < xs.length() && ident(xs.charAt(xi))) throw new IllegalArgumentException();
        return (int) Long.parseLong(xs.substring(s, xi), radix);
    }

    // ---- memoire ----

    /** Adresse dans l'espace de la banque : en cartouche, decalage dans la page de 16 Ko. */
    int addr(int a) {
        return cpr ? a & 0x3FFF : a & 0xFFFF;
    }

    void put(int b) {
        if (cpr && (pc & 0x3FFF) == 0 && pc != org) err("page de cartouche pleine (16 Ko) en #" + Integer.toHexString(pc));
        mem.computeIfAbsent(bank, k -> new byte[0x10000])[addr(pc)] = (byte) b;
        if (cpr) maxPage = Math.max(maxPage, bank);
        pc++;
    }

    void n8(int v) {
        if (v < -128 || v > 255) err("valeur hors limites (8 bits) : " + v);
        put(v);
    }

    void n16(int v) {
        if (v < -32768 || v > 65535) err("valeur hors limites (16 bits) : " + v);
        put(v);
        put(v >> 8);
    }

    void d8(int v) {
        if (v < -128 || v > 127) err("deplacement hors limites : " + v);
        put(v);
    }

    // ---- instructions Z80 ----

    static final Map<String, Integer> SIMPLE = new HashMap<>();
    static final Map<String, Integer> CC = Map.of("nz", 0, "z", 1, "nc", 2, "c", 3, "po", 4, "pe", 5, "p", 6, "m", 7);
    static final List<String> ALU = List.of("add", "adc", "sub", "sbc", "and", "xor", "or", "cp");
    static final List<String> ROT = List.of("rlc", "rrc", "rl", "rr", "sla", "sra", "sll", "srl");
    static final Set<String> MNEMONICS = new java.util.HashSet<>(List.of("ld", "push", "pop", "inc", "dec",
            "jp", "jr", "djnz", "call", "ret", "rst", "im", "ex", "in", "out", "bit", "res", "set"));

    static {
        String[] s = {"nop", "0", "rlca", "7", "rrca", "F", "rla", "17", "rra", "1F", "daa", "27", "cpl", "2F",
            "scf", "37", "ccf", "3F", "halt", "76", "exx", "D9", "di", "F3", "ei", "FB",
            "neg", "ED44", "retn", "ED45", "reti", "ED4D", "rrd", "ED67", "rld", "ED6F",
            "ldi", "EDA0", "cpi", "EDA1", "ini", "EDA2", "outi", "EDA3", "ldd", "EDA8", "cpd", "EDA9",
            "ind", "EDAA", "outd", "EDAB", "ldir", "EDB0", "cpir", "EDB1", "inir", "EDB2", "otir", "EDB3",
            "lddr", "EDB8", "cpdr", "EDB9", "indr", "EDBA", "otdr", "EDBB"};
        for (int i = 0; i < s.length; i += 2) SIMPLE.put(s[i], Integer.parseInt(s[i + 1], 16));
        MNEMONICS.addAll(SIMPLE.keySet());
        MNEMONICS.addAll(ALU);
        MNEMONICS.addAll(ROT);
    }

    /**
     * Operande : k = r (registre 8 bits, (hl) et (ix+d) ont r = 6), rr (bc de hl sp ix iy), af,
     * af', i, R, ind ((bc) (de) (sp) (c)), mem ((nn)), imm (nn). pfx = DD/FD pour ix/iy.
     */
    static final class Op {
        String k, s;
        int r, pfx, v;
        boolean idx;
    }

    /** Registre 8 bits de sortie de « ld » quand il vaut a (sans prefixe). */
    static boolean isA(Op o) {
        return o.k.equals("r") && o.r == 7;
    }

    Op op(String t) {
        Op o = new Op();
        String l = t.trim().toLowerCase(Locale.ROOT);
        o.s = l;
        o.k = "r";
        if (l.length() == 1 && "bcdehla".contains(l)) o.r = "bcdehl-a".indexOf(l);
        else if (l.matches("i[xy][hl]")) {
            o.r = l.endsWith("h") ? 4 : 5;
            o.pfx = l.charAt(1) == 'x' ? 0xDD : 0xFD;
        } else if (List.of("bc", "de", "hl", "sp").contains(l)) {
            o.k = "rr";
            o.r = List.of("bc", "de", "hl", "sp").indexOf(l);
        } else if (l.equals("ix") || l.equals("iy")) {
            o.k = "rr";
            o.r = 2;
            o.pfx = l.equals("ix") ? 0xDD : 0xFD;
        } else if (List.of("af", "af'", "i").contains(l)) o.k = l;
        else if (l.equals("r")) o.k = "R";
        else if (l.startsWith("(") && close(l) == l.length() - 1) {
            String in = t.trim();
            in = in.substring(1, in.length() - 1).trim();
            String li = in.toLowerCase(Locale.ROOT);
            if (li.equals("hl")) o.r = 6;
            else if (li.matches("i[xy](\\s*[+-].*)?")) {
                o.r = 6;
                o.idx = true;
                o.pfx = li.charAt(1) == 'x' ? 0xDD : 0xFD;
                o.v = li.length() > 2 ? eval(in.substring(2)) : 0;
            } else if (List.of("bc", "de", "sp", "c").contains(li)) {
                o.k = "ind";
                o.s = li;
            } else {
                o.k = "mem";
                o.v = eval(in);
            }
        } else {
            o.k = "imm";
            o.v = eval(t);
        }
        return o;
    }

    /** Position de la parenthese qui ferme celle du debut. */
    static int close(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '(') n++;
            else if (s.charAt(i) == ')' && --n == 0) return i;
        }
        return -1;
    }

    /** Erreur d'operande : leve pour sortir de l'encodage. */
    static final class Bad extends RuntimeException {
        Bad() { super(null, null, false, false); }
    }

    static void check(boolean ok) {
        if (!ok) throw new Bad();
    }

    /** Prefixe, opcode et deplacement pour des operandes 8 bits (h/l/(hl) ne melangent pas ix/iy). */
    void e8(int opc, Op... rs) {
        int p = 0;
        Op idx = null;
        for (Op x : rs) {
            if (x.pfx == 0) continue;
            check(p == 0 || p == x.pfx);
            p = x.pfx;
            if (x.idx) idx = x;
        }
        for (Op x : rs) {
            if (idx != null) check(x == idx || x.pfx == 0);
            else if (p != 0) check(x.pfx != 0 || x.r < 4 || x.r == 7);
        }
        if (p != 0) put(p);
        put(opc);
        if (idx != null) d8(idx.v);
    }

    /** Instruction CB : registre ou (ix+d). */
    void cb(int opc, Op x) {
        check(x.k.equals("r") && (x.pfx == 0 || x.idx));
        if (x.idx) {
            put(x.pfx);
            put(0xCB);
            d8(x.v);
        } else put(0xCB);
        put(opc);
    }

    void pfx(Op x) {
        if (x.pfx != 0) put(x.pfx);
    }

    void jump(int target) {
        int d = target - (here + 2);
        if (d < -128 || d > 127) err("saut relatif trop long : " + d);
        put(d);
    }

    void ins(String mn, List<String> a) {
        Integer simple = SIMPLE.get(mn);
        if (simple != null) {
            if (!a.isEmpty()) {
                err("operande en trop : " + mn);
                return;
            }
            if (simple > 0xFF) put(0xED);
            put(simple);
            return;
        }
        int cc = -1;
        if (List.of("jp", "jr", "call", "ret").contains(mn) && !a.isEmpty()
                && CC.containsKey(a.get(0).toLowerCase(Locale.ROOT)) && (a.size() == 2 || mn.equals("ret"))) {
            cc = CC.get(a.get(0).toLowerCase(Locale.ROOT));
            a = a.subList(1, a.size());
        }
        int start = pc;
        try {
            if (mn.equals("bit") || mn.equals("res") || mn.equals("set")) {
                check(a.size() == 2);
                int b = eval(a.get(0));
                Op x = op(a.get(1));
                check(b >= 0 && b <= 7);
                cb(List.of("bit", "res", "set").indexOf(mn) * 0x40 + 0x40 | b << 3 | x.r, x);
                return;
            }
            if (mn.equals("in") && a.size() == 1 && a.get(0).replace(" ", "").equalsIgnoreCase("(c)")
                    || mn.equals("in") && a.size() == 2 && a.get(0).equalsIgnoreCase("f")) {
                put(0xED);
                put(0x70);
                return;
            }
            Op[] o = a.stream().map(this::op).toArray(Op[]::new);
            encode(mn, cc, o);
        } catch (Bad e) {
            pc = start;
            err("operande invalide : " + mn + " " + String.join(",", a));
        }
    }

    void encode(String mn, int cc, Op[] o) {
        int n = o.length;
        Op x = n > 0 ? o[0] : null, y = n > 1 ? o[1] : null;
        int k = ALU.indexOf(mn);
        if (k >= 0) {
            if (n == 2 && x.k.equals("rr") && x.r == 2 && k <= 3 && k != 2) {  // add/adc/sbc 16 bits
                check(y.k.equals("rr") && (y.r != 2 || y.pfx == x.pfx));
                if (k == 0) {
                    pfx(x);
                    put(0x09 | y.r << 4);
                } else {
                    check(x.pfx == 0);
                    put(0xED);
                    put((k == 1 ? 0x4A : 0x42) | y.r << 4);
                }
                return;
            }
            check(n == 1 || n == 2 && isA(x) && x.pfx == 0);
            Op s = o[n - 1];
            if (s.k.equals("imm")) {
                put(0xC6 | k << 3);
                n8(s.v);
            } else {
                check(s.k.equals("r"));
                e8(0x80 | k << 3 | s.r, s);
            }
            return;
        }
        k = ROT.indexOf(mn);
        if (k >= 0) {
            check(n == 1);
            cb(k << 3 | x.r, x);
            return;
        }
        switch (mn) {
            case "ld" -> {
                check(n == 2);
                ld(x, y);
            }
            case "push", "pop" -> {
                check(n == 1 && (x.k.equals("af") || x.k.equals("rr") && x.r != 3));
                pfx(x);
                put((mn.equals("push") ? 0xC5 : 0xC1) | (x.k.equals("af") ? 3 : x.r) << 4);
            }
            case "inc", "dec" -> {
                check(n == 1);
                boolean inc = mn.equals("inc");
                if (x.k.equals("rr")) {
                    pfx(x);
                    put((inc ? 0x03 : 0x0B) | x.r << 4);
                } else {
                    check(x.k.equals("r"));
                    e8((inc ? 0x04 : 0x05) | x.r << 3, x);
                }
            }
            case "jp" -> {
                check(n == 1);
                if (cc < 0 && x.k.equals("r") && x.r == 6 && x.v == 0) {
                    pfx(x);
                    put(0xE9);
                } else {
                    check(x.k.equals("imm"));
                    put(cc < 0 ? 0xC3 : 0xC2 | cc << 3);
                    n16(x.v);
                }
            }
            case "call" -> {
                check(n == 1 && x.k.equals("imm"));
                put(cc < 0 ? 0xCD : 0xC4 | cc << 3);
                n16(x.v);
            }
            case "jr", "djnz" -> {
                check(n == 1 && x.k.equals("imm") && cc <= 3 && (cc < 0 || mn.equals("jr")));
                put(mn.equals("djnz") ? 0x10 : cc < 0 ? 0x18 : 0x20 | cc << 3);
                jump(x.v);
            }
            case "ret" -> {
                check(n == 0);
                put(cc < 0 ? 0xC9 : 0xC0 | cc << 3);
            }
            case "rst" -> {
                check(n == 1 && x.k.equals("imm") && (x.v & ~0x38) == 0);
                put(0xC7 | x.v);
            }
            case "im" -> {
                check(n == 1 && x.k.equals("imm") && x.v >= 0 && x.v <= 2);
                put(0xED);
                put(new int[]{0x46, 0x56, 0x5E}[x.v]);
            }
            case "ex" -> {
                check(n == 2);
                if (x.s.equals("de") && y.s.equals("hl")) put(0xEB);
                else if (x.k.equals("af") && y.k.equals("af'")) put(0x08);
                else {
                    check(x.k.equals("ind") && x.s.equals("sp") && y.k.equals("rr") && y.r == 2);
                    pfx(y);
                    put(0xE3);
                }
            }
            case "in" -> {
                check(n == 2 && x.k.equals("r") && x.pfx == 0 && x.r != 6);
                if (y.k.equals("mem")) {
                    check(isA(x));
                    put(0xDB);
                    n8(y.v);
                } else {
                    check(y.k.equals("ind") && y.s.equals("c"));
                    put(0xED);
                    put(0x40 | x.r << 3);
                }
            }
            case "out" -> {
                check(n == 2);
                if (x.k.equals("mem")) {
                    check(isA(y) && y.pfx == 0);
                    put(0xD3);
                    n8(x.v);
                } else {
                    check(x.k.equals("ind") && x.s.equals("c"));
                    put(0xED);
                    if (y.k.equals("imm")) {
                        check(y.v == 0);
                        put(0x71);
                    } else {
                        check(y.k.equals("r") && y.pfx == 0 && y.r != 6);
                        put(0x41 | y.r << 3);
                    }
                }
            }
            default -> throw new Bad();
        }
    }

    void ld(Op d, Op s) {
        if (d.k.equals("r") && s.k.equals("r")) {
            check(d.r != 6 || s.r != 6);
            e8(0x40 | d.r << 3 | s.r, d, s);
        } else if (d.k.equals("r") && s.k.equals("imm")) {
            e8(0x06 | d.r << 3, d);
            n8(s.v);
        } else if (isA(d) && d.pfx == 0 && !s.k.equals("rr")) {
            switch (s.k) {
                case "ind" -> {
                    check(!s.s.equals("sp") && !s.s.equals("c"));
                    put(s.s.equals("bc") ? 0x0A : 0x1A);
                }
                case "mem" -> {
                    put(0x3A);
                    n16(s.v);
                }
                case "i", "R" -> {
                    put(0xED);
                    put(s.k.equals("i") ? 0x57 : 0x5F);
                }
                default -> throw new Bad();
            }
        } else if (isA(s) && s.pfx == 0 && !d.k.equals("rr")) {
            switch (d.k) {
                case "ind" -> {
                    check(!d.s.equals("sp") && !d.s.equals("c"));
                    put(d.s.equals("bc") ? 0x02 : 0x12);
                }
                case "mem" -> {
                    put(0x32);
                    n16(d.v);
                }
                case "i", "R" -> {
                    put(0xED);
                    put(d.k.equals("i") ? 0x47 : 0x4F);
                }
                default -> throw new Bad();
            }
        } else if (d.k.equals("rr") && s.k.equals("imm")) {
            pfx(d);
            put(0x01 | d.r << 4);
            n16(s.v);
        } else if (d.k.equals("rr") && s.k.equals("mem")) {
            if (d.r == 2) {
                pfx(d);
                put(0x2A);
            } else {
                put(0xED);
                put(0x4B | d.r << 4);
            }
            n16(s.v);
        } else if (d.k.equals("mem") && s.k.equals("rr")) {
            if (s.r == 2) {
                pfx(s);
                put(0x22);
            } else {
                put(0xED);
                put(0x43 | s.r << 4);
            }
            n16(d.v);
        } else {
            check(d.k.equals("rr") && d.r == 3 && s.k.equals("rr") && s.r == 2);
            pfx(s);
            put(0xF9);
        }
    }

    // ---- disquette .dsk ----

    /** Image « MV - CPC » au format DATA : 40 pistes, 1 face, 9 secteurs &C1-&C9 de 512 octets. */
    static final class Dsk {
        static final int TRACK = 256 + 9 * 512;

        static byte[] format() {
            byte[] d = new byte[256 + 40 * TRACK];
            ascii(d, 0, "MV - CPCEMU Disk-File\r\nDisk-Info\r\n");
            ascii(d, 0x22, "GX Studio");
            d[0x30] = 40;
            d[0x31] = 1;
            d[0x32] = (byte) TRACK;
            d[0x33] = (byte) (TRACK >> 8);
            for (int t = 0; t < 40; t++) {
                int o = 256 + t * TRACK;
                ascii(d, o, "Track-Info\r\n");
                d[o + 0x10] = (byte) t;
                d[o + 0x14] = 2;
                d[o + 0x15] = 9;
                d[o + 0x16] = 0x4E;
                d[o + 0x17] = (byte) 0xE5;
                for (int s = 0; s < 9; s++) {
                    d[o + 0x18 + s * 8] = (byte) t;
                    d[o + 0x1A + s * 8] = (byte) (0xC1 + s);
                    d[o + 0x1B + s * 8] = 2;
                }
                java.util.Arrays.fill(d, o + 256, o + TRACK, (byte) 0xE5);
            }
            return d;
        }

        static void ascii(byte[] d, int o, String s) {
            System.arraycopy(s.getBytes(StandardCharsets.ISO_8859_1), 0, d, o, s.length());
        }

        /** Position du secteur logique n (piste n/9, ID &C1 + n%9) dans l'image, -1 si absent. */
        static int sector(byte[] d, int n) {
            int o = 256 + (n / 9) * TRACK;
            if (o + TRACK > d.length) return -1;
            for (int s = 0; s < (d[o + 0x15] & 0xFF); s++) {
                if ((d[o + 0x1A + s * 8] & 0xFF) == 0xC1 + n % 9) return o + 256 + s * 512;
            }
            return -1;
        }

        /** Ajoute NOM.EXT avec son en-tete AMSDOS (binaire, chargement = execution = start). */
        static void add(Rasm asm, Path f, String name, int start, byte[] data) throws IOException {
            byte[] d = Files.exists(f) ? Files.readAllBytes(f) : format();
            if (!new String(d, 0, 8, StandardCharsets.ISO_8859_1).equals("MV - CPC")
                    || (d[0x32] & 0xFF | (d[0x33] & 0xFF) << 8) != TRACK) {
                asm.err("disquette au format non pris en charge : " + f);
                return;
            }
            String[] ne = name.toUpperCase(Locale.ROOT).split("\\.", 2);
            if (ne[0].isEmpty() || ne[0].length() > 8 || ne.length > 1 && ne[1].length() > 3) {
                asm.err("nom AMSDOS invalide : " + name);
                return;
            }
            String nm = String.format("%-8s%-3s", ne[0], ne.length > 1 ? ne[1] : "");
            byte[] dir = new byte[2048];
            for (int s = 0; s < 4; s++) System.arraycopy(d, sector(d, s), dir, s * 512, 512);
            boolean[] used = new boolean[180];
            used[0] = used[1] = true;
            for (int e = 0; e < 2048; e += 32) {
                if (dir[e] == 0 && new String(dir, e + 1, 11, StandardCharsets.ISO_8859_1).equals(nm)) dir[e] = (byte) 0xE5;
                if ((dir[e] & 0xFF) == 0xE5) continue;
                for (int b = 16; b < 32; b++) if ((dir[e + b] & 0xFF) < 180) used[dir[e + b] & 0xFF] = true;
            }
            byte[] file = new byte[128 + data.length];
            ascii(file, 1, nm);
            file[18] = 2;
            int[] words = {21, start, 24, data.length, 26, start};
            for (int i = 0; i < words.length; i += 2) {
                file[words[i]] = (byte) words[i + 1];
                file[words[i] + 1] = (byte) (words[i + 1] >> 8);
            }
            file[64] = (byte) data.length;
            file[65] = (byte) (data.length >> 8);
            file[66] = (byte) (data.length >> 16);
            int sum = 0;
            for (int i = 0; i <= 66; i++) sum += file[i] & 0xFF;
            file[67] = (byte) sum;
            file[68] = (byte) (sum >> 8);
            System.arraycopy(data, 0, file, 128, data.length);
            int blocks = (file.length + 1023) / 1024, records = (file.length + 127) / 128;
            List<Integer> free = new ArrayList<>();
            for (int b = 2; b < 180 && free.size() < blocks; b++) if (!used[b]) free.add(b);
            List<Integer> entries = new ArrayList<>();
            for (int e = 0; e < 2048; e += 32) if ((dir[e] & 0xFF) == 0xE5) entries.add(e);
            int extents = (blocks + 15) / 16;
            if (free.size() < blocks || entries.size() < extents) {
                asm.err("disquette pleine : " + name);
                return;
            }
            for (int x = 0; x < extents; x++) {
                int e = entries.get(x);
                java.util.Arrays.fill(dir, e, e + 32, (byte) 0);
                ascii(dir, e + 1, nm);
                dir[e + 12] = (byte) x;
                dir[e + 15] = (byte) Math.min(128, records - x * 128);
                for (int b = 0; b < 16 && x * 16 + b < blocks; b++) dir[e + 16 + b] = (byte) (int) free.get(x * 16 + b);
            }
            for (int i = 0; i < blocks; i++) {
                for (int h = 0; h < 2; h++) {
                    int from = i * 1024 + h * 512, to = sector(d, free.get(i) * 2 + h);
                    java.util.Arrays.fill(d, to, to + 512, (byte) 0);
                    if (from < file.length) System.arraycopy(file, from, d, to, Math.min(512, file.length - from));
                }
            }
            for (int s = 0; s < 4; s++) System.arraycopy(dir, s * 512, d, sector(d, s), 512);
            Files.write(f, d);
        }
    }
}
