/*
 * Rewrites SDCC's ASxxxx assembly output into RASM source in three passes over the same lines. The
 * first pass gathers .globl names. The second sorts every label into exported names (defined) or
 * file-local names that get a module prefix. The third translates each line, tracking the current
 * .area to route output to the code, gsinit or initializer lists. Operands and data expressions go
 * through operand and expr, which share the locals set and prefix and record outside names in
 * referenced, while RAM reservations are collected as name-to-size maps instead of being emitted.
 */
package fr.lansavel.build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Convertisseur de l'assembleur ASxxxx produit par SDCC vers la syntaxe de RASM.
 *
 * Les labels locaux au fichier sont préfixés par {@code m_<module>_}, les temporaires
 * {@code N$} deviennent des labels {@code .LN}, les opérandes indexés {@code d(ix)} deviennent
 * {@code (ix+d)}, les directives de données sont traduites en {@code db}/{@code dw}/{@code defs}
 * et les réservations des zones de mémoire vive sont relevées dans {@link Module#initVars}
 * et {@link Module#bssVars}.
 */
public class SdccToRasm {

    /** Résultat de la conversion d'un fichier. */
    public static class Module {
        public final String name;
        public final List<String> code = new ArrayList<>();
        public final List<String> gsinit = new ArrayList<>();
        /** Contenu de la zone _INITIALIZER. */
        public final List<String> initializer = new ArrayList<>();
        /**
         * Insertion order is kept, and sizes are summed per name, so two reservations under the
         * same label add up.
         */
        public final LinkedHashMap<String, Integer> initVars = new LinkedHashMap<>(); // réservées en _INITIALIZED
        public final LinkedHashMap<String, Integer> bssVars = new LinkedHashMap<>();  // réservées dans les autres zones de RAM
        /**
         * Labels written with '::' or named in a .globl line; every other non-temporary label is
         * renamed with the module prefix instead.
         */
        public final Set<String> defined = new HashSet<>();
        /**
         * Every identifier met in an operand or data expression that is not file-local, not a
         * register or condition name and not L followed by digits; it is not filtered against
         * defined.
         */
        public final Set<String> referenced = new HashSet<>();

        Module(String name) { this.name = name; }
    }

    /** Renvoie le label de bloc associé à la ligne {@code file:line}, ou {@code null}. */
    public interface LineMarker { String label(String file, int line); }

    /**
     * Matches a source reference comment such as '; main.c:42: x = 1;', capturing the .c or .h
     * path (main.c) and the line number (42).
     */
    private static final Pattern LINE_MARK = Pattern.compile("^;\\s*([^:;\\s][^:]*\\.[ch]):(\\d+):");

    /**
     * Group 1 is the name (an identifier, possibly dotted or containing '$', or a temporary such
     * as 00101$), group 2 is ':' or '::', group 3 the rest of the line; '00101$: ld a,b' gives
     * 00101$, ':' and 'ld a,b'.
     */
    private static final Pattern LABEL = Pattern.compile("^([A-Za-z_.$][\\w.$]*|\\d+\\$)(::?)\\s*(.*)$");
    /**
     * The lookarounds keep the tail of a dotted name such as .L001, or the x of 0x1F, from being
     * taken as a separate identifier.
     */
    private static final Pattern SYMBOL = Pattern.compile("(?<![\\w.$])([A-Za-z_][\\w]*)(?![\\w$])");
    /**
     * Only digit runs directly followed by '$' and not preceded by a word character or dot match,
     * so '00104$' becomes '.L00104' in expr while a symbol such as a1$ is left alone.
     */
    private static final Pattern TEMP = Pattern.compile("(?<![\\w.])(\\d+)\\$");
    /**
     * Lowercase register and condition names; callers lowercase before lookup, and names found
     * here are never prefixed or counted as references.
     */
    private static final Set<String> REGS = new HashSet<>(Arrays.asList(
        "a", "b", "c", "d", "e", "h", "l", "i", "r",
        "af", "bc", "de", "hl", "sp", "ix", "iy", "ixh", "ixl", "iyh", "iyl",
        "af'", "nz", "z", "nc", "po", "pe", "p", "m"));

    /** Convertit la sortie ASxxxx de SDCC ({@code source}) pour le module nommé {@code moduleName}. */
    public static Module convert(String source, String moduleName, LineMarker marker) {
        Module module = new Module(moduleName);
        // Both LF and CRLF line endings are accepted; all three passes reuse this array.
        String[] src = source.split("\r?\n");

        // 1) Déclarations .globl
        Set<String> globals = new HashSet<>();
        for (String raw : src) {
            String line = stripComment(raw).trim();
            if (line.startsWith(".globl")) {
                // substring(6) skips the '.globl' keyword, and a comma list declares several names
                // at once.
                for (String name : line.substring(6).split(",")) globals.add(name.trim());
            }
        }

        // 2) Classification des symboles : définis ici / locaux (temporaires N$ exclus)
        Set<String> locals = new HashSet<>();
        for (String raw : src) {
            Matcher m = LABEL.matcher(stripComment(raw).trim());
            if (!m.matches()) continue;
            String name = m.group(1);
            // Dotted names other than .L... are file-local, names ending in '$' are temporaries
            // rendered later, and a plain name is exported only with '::' or a .globl entry;
            // '_main::' goes to defined while '_buf:' with no .globl becomes local.
            if (name.startsWith(".")) {
                if (!name.startsWith(".L")) locals.add(name);   // .L... = local assembleur
            } else if (name.endsWith("$")) {
                // temporaire ASxxxx : rendu plus bas, hors des symboles "globaux"
            } else if (m.group(2).equals("::") || globals.contains(name)) {
                module.defined.add(name);
            } else {
                locals.add(name);
            }
        }
        // Any character outside letters, digits and '_' becomes '_', so module 'my-mod.c' gives
        // the prefix 'm_my_mod_c_'.
        String prefix = "m_" + moduleName.replaceAll("[^A-Za-z0-9_]", "_") + "_";

        // 3) Traduction ligne à ligne
        String area = "_CODE";
        String blockLabel = null;  // label de bloc fourni par le marqueur
        Set<String> blocLabels = new HashSet<>(); // labels de bloc déjà émis
        // Set by a label in a RAM area and consumed by the next .ds, which then names its
        // reservation after it.
        String pendingRamLabel = null; // label de RAM en attente de sa réservation
        for (String raw : src) {
            String lu = raw.trim();
            // Reference comments are consumed whole even when the marker returns null, and a null
            // result keeps any earlier pending block label. The raw line is matched because
            // stripComment would remove the whole comment.
            if (marker != null) {
                Matcher ln = LINE_MARK.matcher(lu);
                if (ln.find()) {
                    String lab = marker.label(ln.group(1), Integer.parseInt(ln.group(2)));
                    if (lab != null) blockLabel = lab;
                    continue;
                }
            }
            String line = stripComment(raw).trim();
            if (line.isEmpty()) continue;

            // Directive ASxxxx (commence par un point, et n'est pas un label local ni un label .L...)
            if (line.startsWith(".") && !(LABEL.matcher(line).matches() && (line.startsWith(".L") || locals.contains(LABEL.matcher(line).replaceFirst("$1"))))) {
                String[] parts = line.split("\\s+", 2);
                String directive = parts[0].toLowerCase(Locale.ROOT);
                String args = parts.length > 1 ? parts[1].trim() : "";
                switch (directive) {
                    // Only the area name is kept, dropping anything written after it.
                    case ".area" -> area = args.split("\\s+")[0];
                    case ".module", ".optsdcc", ".globl", ".title", ".sbttl",
                         ".list", ".nlist", ".page", ".include", ".z80", ".hd64", ".r800", ".ez80",
                         ".even", ".odd" ->
                        { /* ignorés */ }
                    case ".db", ".byte", ".fcb" ->         out(module, area).add("        db " + exprList(args, locals, prefix, module));
                    case ".dw", ".word", ".fdb" ->         out(module, area).add("        dw " + exprList(args, locals, prefix, module));
                    case ".ascii", ".str" ->               out(module, area).add("        db " + asciiBytes(args, false));
                    case ".asciz", ".strz" ->              out(module, area).add("        db " + asciiBytes(args, true));
                    // The size must be a plain decimal or 0x number, otherwise evalNumber throws
                    // NumberFormatException out of convert. With prefix m_mod_, '_buf:' then '.ds
                    // 16' in _DATA adds m_mod__buf=16 to bssVars; with no pending label a name
                    // 'anon' plus the current entry count is made up. Outside RAM the bytes become
                    // zero fill.
                    case ".ds", ".blkb", ".rmb" -> {
                        int nb = (int) evalNumber(args);
                        if (isRam(area)) {
                            if (pendingRamLabel == null) pendingRamLabel = prefix + "anon" + (module.bssVars.size() + module.initVars.size());
                            (area.equals("_INITIALIZED") ? module.initVars : module.bssVars)
                                .merge(pendingRamLabel, nb, Integer::sum);
                            // Cleared so the next reservation needs its own label.
                            pendingRamLabel = null;
                        } else {
                            out(module, area).add("        defs " + nb + ",0");
                        }
                    }
                    // Unrecognised directives are kept as comments rather than dropped.
                    default -> out(module, area).add("; (SDCC) " + line);
                }
                continue;
            }

            // Label ?
            Matcher m = LABEL.matcher(line);
            // A name equal to a register or condition is not treated as a label.
            if (m.matches() && !REGS.contains(m.group(1).toLowerCase(Locale.ROOT))) {
                // Temporaries become .L labels ('00101$' gives '.L00101'), file-local names are
                // prefixed through local, and exported names are kept.
                String name = m.group(1);
                // En RAM, le label nomme la réservation qui suit ; en code, il est émis tel quel.
                String rendu = name.endsWith("$") ? ".L" + name.substring(0, name.length() - 1)
                    : locals.contains(name) ? local(prefix, name) : name;
                // In a RAM area the label is not emitted; it only names the next .ds reservation.
                if (isRam(area)) pendingRamLabel = rendu;
                else out(module, area).add(rendu + ":");
                // Whatever follows the label on the same line is processed as an instruction.
                line = m.group(3).trim();
                if (line.isEmpty()) continue;
            }
            if (isRam(area)) continue; // en RAM, seules les directives comptent

            // Instruction
            String[] mn = line.split("\\s+", 2);
            String op = mn[0].toLowerCase(Locale.ROOT);
            // Operands are split on top-level commas and each one is translated by operand.
            List<String> operands = mn.length > 1 ? splitOps(mn[1]) : new ArrayList<>();
            for (int i = 0; i < operands.size(); i++) {
                operands.set(i, operand(operands.get(i), locals, prefix, module));
            }
            // ASxxxx écrit "sub a,n" : pour ces mnémoniques accumulateur, on émet la forme courte "sub n".
            if (operands.size() == 2 && operands.get(0).equalsIgnoreCase("a")
                    && java.util.Set.of("sub", "and", "xor", "or", "cp").contains(op)) {
                operands.remove(0);
            }
            // Eight-space indent, lowercase mnemonic and operands joined with no space, such as '
            // ld (ix+2),a'.
            String text = "        " + op + (operands.isEmpty() ? "" : " " + String.join(",", operands));
            List<String> target = out(module, area);
            // blocLabels.add returns false for a name already used, so a block label appears once
            // per conversion, written before the instruction on the same line as '.name : ld a,b'.
            if (blockLabel != null && area.equals("_CODE") && blocLabels.add(blockLabel)) {
                // Label de bloc placé devant la première instruction de code qui suit le marqueur,
                // une seule fois par nom.
                text = "." + blockLabel + " : " + text.trim();
            }
            // Cleared after every instruction, including those outside _CODE or with an already
            // used name, so a marker only ever applies to the very next instruction.
            blockLabel = null;
            target.add(text);
        }
        return module;
    }

    /** Nom local réécrit pour le scope module. */
    private static String local(String prefix, String name) {
        // '.str_0' becomes prefix + 'd_str_0' and '_buf' becomes prefix + '_buf'.
        return name.startsWith(".") ? prefix + "d_" + name.substring(1) : prefix + name;
    }

    /** Zones ASxxxx de mémoire vive. */
    private static boolean isRam(String area) {
        // Labels and .ds in these areas produce reservation entries instead of output lines.
        return area.equals("_DATA") || area.equals("_BSS")
            || area.equals("_INITIALIZED") || area.equals("_DABS") || area.equals("_HEAP");
    }

    /** Section d'émission pour la zone courante. _GSINIT/_GSFINAL partagent le bloc gsinit. */
    private static List<String> out(Module module, String area) {
        // _CODE and every area not listed here, including RAM areas, go to code.
        return switch (area) {
            case "_GSINIT", "_GSFINAL" -> module.gsinit;
            case "_INITIALIZER" -> module.initializer;
            default -> module.code;
        };
    }

    /** Retire le commentaire ({@code ;}) d'une ligne, hors chaîne littérale. */
    static String stripComment(String line) {
        // Only double quotes toggle string mode, with no escape handling, so a backslash-escaped
        // quote also flips it.
        boolean inString = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') inString = !inString;
            else if (c == ';' && !inString) return line.substring(0, i);
        }
        return line;
    }

    /** Découpe une liste d'opérandes sur les virgules, hors parenthèses et chaînes. */
    private static List<String> splitOps(String args) {
        List<String> result = new ArrayList<>();
        // depth counts open parentheses, so '(ix+2),#1' splits into '(ix+2)' and '#1'; an empty
        // input still yields one empty operand.
        int depth = 0, start = 0;
        boolean inString = false;
        for (int i = 0; i < args.length(); i++) {
            char c = args.charAt(i);
            if (c == '"') inString = !inString;
            if (inString) continue;
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) { result.add(args.substring(start, i).trim()); start = i + 1; }
        }
        result.add(args.substring(start).trim());
        return result;
    }

    /** Opérande indexé ASxxxx : {@code d(ix)} ou {@code d(iy)}. */
    private static final Pattern INDEX = Pattern.compile("^(.+?)\\s*\\(\\s*(ix|iy)\\s*\\)$", Pattern.CASE_INSENSITIVE);

    private static String operand(String op, Set<String> locals, String prefix, Module module) {
        op = op.trim();
        // Registers and conditions pass through unchanged.
        if (REGS.contains(op.toLowerCase(Locale.ROOT)) || op.equalsIgnoreCase("af'")) return op;
        // Forme d(ix|iy) : réécrite en (ix+d), seul le déplacement a besoin d'être traduit.
        Matcher indexe = INDEX.matcher(op);
        // '-5(ix)' gives '(ix-5)' and '3(IY)' gives '(iy+3)'; a displacement that starts with '('
        // is left to the parenthesised branch below.
        if (indexe.matches() && !indexe.group(1).trim().startsWith("(")) {
            String deplacement = expr(indexe.group(1).trim(), locals, prefix, module);
            return "(" + indexe.group(2).toLowerCase(Locale.ROOT)
                + (deplacement.startsWith("-") ? deplacement : "+" + deplacement) + ")";
        }
        // Memory operand: a register inside stays as written, anything else is translated as an
        // expression, so '(_x)' becomes '(m_mod__x)' when _x is local.
        if (op.startsWith("(") && op.endsWith(")")) {
            String inner = op.substring(1, op.length() - 1).trim();
            if (REGS.contains(inner.toLowerCase(Locale.ROOT))) return "(" + inner + ")";
            return "(" + expr(inner, locals, prefix, module) + ")";
        }
        if (op.startsWith("#")) {
            // '#<(_tbl)' gives '(((_tbl))&255)', which begins with '(' and is therefore returned
            // as '0+(((_tbl))&255)'.
            String r = expr(op.substring(1).trim(), locals, prefix, module);
            return r.startsWith("(") ? "0+" + r : r; // évite qu'une valeur immédiate soit lue comme un accès mémoire
        }
        // Plain operands such as jump targets or bare constants go straight to expr.
        return expr(op, locals, prefix, module);
    }

    /** Traduit une expression : préfixe les symboles locaux du fichier et note les symboles externes référencés. */
    static String expr(String text, Set<String> locals, String prefix, Module module) {
        // Steps run in this order: '#' removed, byte halves expanded, temporaries renamed, dotted
        // locals prefixed, then plain identifiers handled; '_buf+1' with _buf local becomes
        // 'm_mod__buf+1'.
        String s = text.replace("#", "");
        s = lohi(s);                 // >symbole / <(expr) → moitié haute / basse
        // Temporaries are renamed first; the dotted pass then leaves '.L00102' alone because it is
        // not in locals, and SYMBOL cannot match right after a dot.
        s = TEMP.matcher(s).replaceAll(".L$1"); // temporaires ASxxxx N$ → locaux RASM .L<N>
        // Symboles en .nom : préfixés s'ils sont locaux au fichier.
        Matcher ll = Pattern.compile("(?<![\\w])(\\.[A-Za-z_]\\w*)").matcher(s);
        StringBuilder lb = new StringBuilder();
        while (ll.find()) ll.appendReplacement(lb, Matcher.quoteReplacement(
            locals.contains(ll.group(1)) ? local(prefix, ll.group(1)) : ll.group(1)));
        ll.appendTail(lb);
        s = lb.toString();
        // Rewriting des symboles
        Matcher m = SYMBOL.matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String repl = name;
            if (name.matches("0[xX][0-9A-Fa-f]+") || name.matches("[0-9].*")) {
                repl = name;
            } else if (locals.contains(name)) {
                repl = local(prefix, name);
            } else if (!REGS.contains(name.toLowerCase(Locale.ROOT)) && !name.matches("(?i)L\\d+") && !name.startsWith(prefix)) {
                module.referenced.add(name);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(repl));
        }
        m.appendTail(out);
        return out.toString().trim();
    }

    /**
     * Moitiés haute et basse d'une expression ASxxxx :
     * {@code >symbole} devient {@code ((symbole)>>8)} et {@code <(expr)} devient
     * {@code ((expr)&255)}. Les comparaisons (suivies de {@code =}) et les
     * doublons ({@code <<}/{@code >>}) sont épargnés.
     */
    private static String lohi(String expression) {
        // '<' or '>' is a byte-half operator only at the start or after one of ( + - * / & | ^
        // comma or space, and not when doubled or followed by '='; so 'a>b' is left alone.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            boolean moitie = (c == '<' || c == '>') && i + 1 < expression.length()
                && expression.charAt(i + 1) != c && expression.charAt(i + 1) != '='
                && (i == 0 || "(+-*/&|^, ".indexOf(expression.charAt(i - 1)) >= 0)
                && (i == 0 || expression.charAt(i - 1) != c);
            if (!moitie) { sb.append(c); continue; }
            int debut = i + 1;
            while (debut < expression.length() && expression.charAt(debut) == ' ') debut++;
            String cible;
            // A parenthesised target runs to its matching ')', or to the end of the text if
            // unbalanced.
            if (debut < expression.length() && expression.charAt(debut) == '(') {
                int prof = 0, j = debut;
                for (; j < expression.length(); j++) {
                    if (expression.charAt(j) == '(') prof++;
                    else if (expression.charAt(j) == ')' && --prof == 0) break;
                }
                cible = expression.substring(debut, Math.min(j + 1, expression.length()));
                i = j;
            } else {
                // An unparenthesised target takes only letters, digits, '_' and '$', so '>_x+1'
                // gives '((_x)>>8)+1'.
                int j = debut;
                while (j < expression.length()
                        && (Character.isLetterOrDigit(expression.charAt(j)) || expression.charAt(j) == '_'
                            || expression.charAt(j) == '$')) j++;
                cible = expression.substring(debut, j);
                i = j - 1;
            }
            sb.append(c == '<' ? "((" + cible + ")&255)" : "((" + cible + ")>>8)");
        }
        return sb.toString();
    }

    /**
     * Each top-level comma-separated item of a .db or .dw line is translated with expr and
     * rejoined without spaces.
     */
    private static String exprList(String args, Set<String> locals, String prefix, Module module) {
        List<String> parts = new ArrayList<>();
        for (String p : splitOps(args)) parts.add(expr(p, locals, prefix, module));
        return String.join(",", parts);
    }

    /** Convertit une chaîne ASCII SDCC ({@code "..."}) en liste d'octets décimaux. */
    private static String asciiBytes(String arg, boolean zeroTerm) {
        String s = arg.trim();
        // The first character is taken as the delimiter and the body ends at its last occurrence;
        // an empty argument makes charAt(0) throw StringIndexOutOfBoundsException.
        int end = s.lastIndexOf(s.charAt(0));
        String body = s.substring(1, end > 0 ? end : s.length());
        List<String> bytes = new ArrayList<>();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            // Escapes \n, \r, \t, \\, \" and \' map to their codes; '\0' gives 0 through the octal
            // run below, so '\033' gives 27.
            if (c == '\\' && i + 1 < body.length()) {
                char n = body.charAt(++i);
                switch (n) {
                    case 'n' -> bytes.add("10");
                    case 'r' -> bytes.add("13");
                    case 't' -> bytes.add("9");
                    case '\\' -> bytes.add("92");
                    case '"' -> bytes.add("34");
                    case '\'' -> bytes.add("39");
                    case 'x' -> { // \xNN
                        int j = i + 1;
                        while (j < body.length() && j < i + 3 && Character.digit(body.charAt(j), 16) >= 0) j++;
                        bytes.add(String.valueOf(Integer.parseInt(body.substring(i + 1, j), 16)));
                        i = j - 1;
                    }
                    default -> {
                        // Other digits start an octal run of up to three digits, so '\101' gives
                        // 65; any other escaped character gives its own code.
                        if (Character.isDigit(n)) { // octal \ooo
                            int j = i;
                            while (j < body.length() && j < i + 3 && body.charAt(j) >= '0' && body.charAt(j) <= '7') j++;
                            bytes.add(String.valueOf(Integer.parseInt(body.substring(i, j), 8)));
                            i = j - 1;
                        } else bytes.add(String.valueOf((int) n));
                    }
                }
            } else {
                // Only the low eight bits of the char are kept.
                bytes.add(String.valueOf(c & 0xFF));
            }
        }
        if (zeroTerm) bytes.add("0");
        // An empty string without terminator still yields one 0 byte, so the db line always has an
        // operand.
        if (bytes.isEmpty()) bytes.add("0");
        return String.join(",", bytes);
    }

    /** Évalue un nombre décimal ou hexadécimal SDCC ({@code 0x}). */
    static long evalNumber(String text) {
        // '#0x10' gives 16 and '#32' gives 32; anything else, including expressions, throws
        // NumberFormatException.
        String s = text.replace("#", "").trim();
        if (s.toLowerCase(Locale.ROOT).startsWith("0x")) return Long.parseLong(s.substring(2), 16);
        return Long.parseLong(s);
    }
}
