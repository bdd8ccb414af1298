/*
 * Diagnoses why an emulated Z80 program stopped by querying a debug client for registers,
 * execution history, ROM-execution bits, recent jumps, ROM mapping, disassembly and memory. It
 * then matches those against the build map's code ranges and symbols. run gathers the raw data and
 * finds the last program address executed before the stop. It picks a diagnosis from the crash
 * kind in the reason string, and any reason that is not a guard crash goes to analyzeFreeze. It
 * then appends the stop location, a call stack rebuilt from CALL/RST return addresses, the recent
 * source lines, jumps, registers and tips to a Report. guardCommands builds the watchdog setup
 * from the same code ranges, so the guard and the analysis agree on what counts as program code.
 */
package fr.lansavel.build;

/**
 * Turns an emulator stop (guard crash, freeze) into a readable report: what
 * happened, where in the source, the call stack, the last executed lines, the
 * registers and hints. The data comes from the debugger's {@code regs},
 * {@code hist}/{@code histrom}, {@code jumps}, {@code rom}, {@code dis} and
 * memory queries.
 *
 * <p>
 * The report is kept as {@link Item} structured lines ({@link Report#items}),
 * each one optionally tied to a {@link fr.lansavel.build.Builder.SourceLine} so
 * the interface can make it clickable ; {@link Report#text()} gives the plain
 * rendering.
 */
public class CrashAnalyzer {

    /** One line of the report. A non-null {@code src} makes it navigable. */
    public static record Item(String text, Builder.SourceLine src, String style) {
        /**
         * Unstyled line that is not navigable, used for story text, blank separators and plain
         * details.
         */
        public Item(String text) { this(text, null, null); }
    }

    /**
     * a report: its title, the culprit source line, and the lines shown to the user
     */
    public static final class Report {
        /**
         * Stays empty until run picks a diagnosis; run then renders it as the first heading.
         */
        public String title = "";
        /**
         * Left null when neither the stop nor the call stack maps to any source line.
         */
        public Builder.SourceLine where;
        public final java.util.List<Item> items = new java.util.ArrayList<>();
        /**
         * The "h" style is load-bearing: run later searches for the "h" item whose text starts
         * with "Pile" to insert the culprit line before it.
         */
        void heading(String t) { items.add(new Item(t, null, "h")); }
        void plain(String t) { items.add(new Item(t)); }
        void source(String t, Builder.SourceLine l) { items.add(new Item(t, l, "src")); }
        /**
         * The bullet prefix is stored in the item text itself, so text() renders it with no extra
         * formatting.
         */
        void tip(String t) { items.add(new Item("  • " + t, null, "tip")); }
        /** the whole report as text */
        public String text() {
            // One line per item; an item with empty text yields a blank line, which is how run
            // separates sections.
            StringBuilder out = new StringBuilder();
            for (Item i : items) out.append(i.text()).append('\n');
            return out.toString();
        }
    }

    /**
     * Text request/reply channel to the emulator; every query in this class goes through it.
     */
    private final fr.lansavel.build.DebugClient client;
    private final fr.lansavel.build.Builder map;
    private final boolean cartridge;
    /**
     * Source file lines keyed by the project-relative path; a file that fails to read is cached as
     * an empty list and is never retried.
     */
    private final java.util.Map<String, java.util.List<String>> sources = new java.util.HashMap<>();
    /**
     * Each entry is {start, end inclusive, cartridge page or negative}; the empty default lets
     * inProgram and pageOf work when there is no map.
     */
    private java.util.List<int[]> ranges = java.util.List.of();

    public CrashAnalyzer(fr.lansavel.build.DebugClient client,
            fr.lansavel.build.Builder map, boolean cartridge) {
        this.client = client;
        this.map = map;
        this.cartridge = cartridge;
        // Same call as guardCommands, so the zones tested here match the zones the watchdog was
        // armed with.
        if (map != null) ranges = map.codeRanges(cartridge);
    }

    /** analyzes the emulator's current stop */
    public Report run(String reason, fr.lansavel.build.DebugClient.Regs regs) {
        // Without a dump, analyzeFreeze cannot use observation counts, and HALT with interrupts
        // enabled is reported as a normal frame wait.
        return run(reason, regs, null);
    }

    /**
     * analyzes the emulator's current stop. {@code savePath} non-null: execution
     * dump of the observation period, used to tell a freeze from a normal run.
     */
    public Report run(String reason, fr.lansavel.build.DebugClient.Regs regs, java.nio.file.Path savePath) {
        // Items are added in display order, except the culprit line, which is inserted later just
        // before the call-stack section.
        Report report = new Report();
        // current registers, when the emulator answers
        String fresh = client.ask("regs");
        if (fresh != null && fresh.startsWith("REGS ")) {
            regs = fr.lansavel.build.DebugClient.Regs.parse(fresh);
        }
        int pc = regs.get("PC");
        int sp = regs.get("SP");
        // IFF1 non-zero means maskable interrupts are enabled; this drives the HALT, endless-loop
        // and register-line wording.
        boolean interrupts = regs.get("IFF1") != 0;
        // words returns null when the reply lacks the "HIST" prefix, and that null is what marks
        // the partial-analysis fallback below.
        int[] hist = words(client.ask("hist 4096"), "HIST");
        java.util.List<int[]> jumps = new java.util.ArrayList<>();
        String jumpsReply = client.ask("jumps 64");
        if (jumpsReply != null && jumpsReply.startsWith("JUMPS")) {
            // Each token has the form "AAAA>BBBB": the first four characters are the source and
            // everything after the '>' is the destination, so "12AB>0038" gives {0x12AB, 0x0038}.
            // Tokens without '>' are ignored.
            for (String t : jumpsReply.substring(5).trim().split("\\s+")) {
                if (t.contains(">")) jumps.add(new int[]{hex(t.substring(0, 4)), hex(t.substring(5))});
            }
        }
        // Recorded before hist is replaced, because the empty array below would hide the missing
        // reply.
        boolean fallback = hist == null;
        if (hist == null) hist = new int[0];                    // older Caprice32 build
        // ROM execution history (HISTROM): tells whether each history entry
        // ran in the firmware's ROM rather than in the program
        boolean[] fromRom = new boolean[hist.length];
        // Cartridges never ask for ROM bits, so every fromRom entry stays false and every history
        // entry counts as program-side.
        String romHist = cartridge ? null : client.ask("histrom 4096");
        if (romHist != null && romHist.startsWith("HISTROM ")) {
            String bits = romHist.substring(8).trim();
            // The bit string is aligned to the end of the history. With 4096 entries and 4000
            // bits, off is 96 and bit 0 maps to hist[96]; a longer bit string has its leading bits
            // dropped by the bounds check.
            int off = hist.length - bits.length();
            for (int i = 0; i < bits.length(); i++) {
                if (i + off >= 0 && i + off < hist.length) fromRom[i + off] = bits.charAt(i) == '1';
            }
        }

        // The page stays -1 when the reply has no page token; a "hi=" or "lo=" token ending in '1'
        // means that ROM is mapped.
        int rompage = -1;
        boolean hiRom = false;
        boolean loRom = false;                                  // lower 16 KB ROM mapped
        String romLine = client.ask("rom");
        if (romLine != null && romLine.startsWith("ROM ")) {
            for (String t : romLine.split("\\s+")) {
                if (t.startsWith("hi=")) hiRom = t.endsWith("1");
                if (t.startsWith("lo=")) loRom = t.endsWith("1");
                // A non-numeric page value throws NumberFormatException out of run.
                if (t.startsWith("page=")) rompage = Integer.parseInt(t.substring(5));
            }
        }

        // last program address executed (non-ROM) before the stop; the last history
        // entry, when it is the stop address, is skipped on a guard stop or outside the program
        int lastProgPc = -1;
        // Kept so the recent-lines scan can start here and so the "pc" diagnosis can disassemble
        // the entry just before it.
        int lastProgIndex = -1;
        // Guard stops are reasons of the form "crash:<kind>"; any other reason leads to the freeze
        // analysis.
        boolean guardStop = reason.startsWith("crash:");
        for (int i = hist.length - 1; i >= 0; i--) {
            // Only the newest entry is skipped, and only when it equals PC on a guard stop or lies
            // outside the program, because it is the faulting address and not the last good
            // instruction. For example, with PC &9000 outside the code and a history ending in
            // &4123, &9000, lastProgPc becomes &4123.
            if (hist[i] == pc && i == hist.length - 1 && (guardStop || !inProgram(pc))) continue;
            if (fromRom[i] || !inProgram(hist[i])) continue;           // ROM detour skipped
            lastProgPc = hist[i];
            lastProgIndex = i;
            break;
        }
        // dis returns {bytes, mnemonic}; it is null when no program address was found in the
        // history.
        String[] lastDis = lastProgPc >= 0 ? dis(lastProgPc) : null;
        // pcSrc is null both when there is no map and when PC has no source line.
        Builder.SourceLine pcSrc = (map == null) ? null : map.lineAt(pc);
        Builder.SourceLine lastSrc = (lastProgPc >= 0) ? map.lineAt(lastProgPc) : null;
        // An empty kind falls to the switch's default branch, which runs analyzeFreeze.
        String kind = reason.startsWith("crash:") ? reason.substring(6) : "";
        java.util.List<String> tips = new java.util.ArrayList<>();
        StringBuilder story = new StringBuilder();
        // Lower-cased and trimmed so that prefix tests such as "ret" also match conditional forms
        // like "RET Z".
        String lastMnemonic = lastDis == null ? "" : lastDis[1].toLowerCase(java.util.Locale.ROOT).trim();
        // The C-specific tips are added only when the last program line comes from a .c file.
        boolean cContext = lastSrc != null && lastSrc.file().endsWith(".c");

        switch (kind) {
            // The branches go from most specific to least specific: wrong cartridge page, a PUSH
            // then RET pointer call, a plain RET, JP through a register, other jumps, and finally
            // the cases with no jump.
            case "pc" -> {
                report.title = String.format("Le processeur est sorti du programme : il exécute &%04X", pc);
                story.append(String.format("L'adresse &%04X n'appartient à aucune zone de code du programme%s. ",
                        pc, describeArea(pc, hiRom, rompage)));
                // pageOf returns null when PC is in no range or in a range without a page, and the
                // null test keeps the unboxed comparison from failing.
                Integer pcPage = pageOf(pc);
                // Example: PC &C123 lies in a range tagged page 2 while the ROM reply said page=1,
                // so the CPU is running bytes from the wrong bank.
                if (cartridge && pc >= 0xC000 && pcPage != null && pcPage != rompage) {
                    report.title = String.format("Mauvaise page de cartouche : le code en &%04X est en page %d, mais la page %d est visible", pc, pcPage, rompage);
                    story.setLength(0);
                    story.append(String.format("Cette adresse contient du code de la page %d, or c'est la page %d qui est "
                            + "branchée en &C000-&FFFF au moment du saut : le processeur exécute les octets de la "
                            + "mauvaise page. ", pcPage, rompage));
                    tips.add("Brancher la bonne page avant d'appeler la routine (select_page en assembleur, A = page) "
                            + "ou ranger la routine en page 0 (bank 0) : en C, tout le code va en page 0.");
                    tips.add("Le code appelé par l'interruption doit être en page 0 (ou en RAM) : "
                            + "l'interruption peut tomber pendant qu'une autre page est branchée.");
                } else if (lastMnemonic.startsWith("ret") && lastProgIndex > 0
                        && dis(hist[lastProgIndex - 1])[1].toLowerCase(java.util.Locale.ROOT).trim().startsWith("push")) {
                    // The entry just before the last program instruction was a PUSH and the last
                    // instruction was a RET. That is a computed jump through the stack, so the
                    // target came from a pointer and not from a return address. Reaching this test
                    // costs one extra dis round trip.
                    report.title = String.format("Appel par un pointeur de fonction vers une adresse invalide : &%04X", pc);
                    story.append(String.format("Le programme a empilé l'adresse &%04X puis fait RET pour y sauter : "
                            + "c'est un appel par pointeur (tableau de fonctions, pointeur de fonction en C). "
                            + "Le pointeur lu ne contenait pas l'adresse d'une routine : case du tableau qui "
                            + "n'existe pas (index trop grand), pointeur non initialisé ou écrasé.", pc));
                    tips.add("Vérifier que le tableau de fonctions a une case pour chaque valeur possible de l'index "
                            + "(ex. un choix ajouté au catalogue objets.txt sans sa fonction).");
                    tips.add("Ajouter un test de borne avant l'appel, ou une fonction par défaut.");
                } else if (lastMnemonic.startsWith("ret")) {
                    // Covers RET and conditional RET when no PUSH came just before, which points
                    // to an unbalanced stack.
                    report.title = String.format("Retour (RET) vers une adresse invalide : &%04X", pc);
                    story.append(String.format("La dernière instruction du programme est un %s : il a repris sur la pile "
                            + "une adresse de retour qui n'en était pas une. La pile était déséquilibrée au moment du RET.",
                            lastMnemonic.toUpperCase(java.util.Locale.ROOT)));
                    tips.add("Vérifier dans la routine que chaque PUSH a son POP (même dans les sorties anticipées : RET Z, RET C...).");
                    tips.add("Un POP de trop, ou un JP vers une routine qui se termine par RET au lieu d'un CALL, produit le même effet.");
                    tips.add("Un tableau écrit hors de ses bornes juste sous la pile (ou une variable locale C trop grande) peut écraser l'adresse de retour.");
                    if (cContext) tips.add("En C : chercher un tableau local écrit au-delà de sa taille, ou un pointeur qui écrit au hasard.");
                } else if (lastMnemonic.matches("jp\\s*\\((hl|ix|iy)\\).*")) {
                    // Pulls the register name out of the mnemonic; for example, "jp (ix)" gives
                    // "IX".
                    String reg = lastMnemonic.replaceAll(".*\\((hl|ix|iy)\\).*", "$1").toUpperCase(java.util.Locale.ROOT);
                    report.title = String.format("Saut par un pointeur (JP (%s)) vers une adresse invalide : &%04X", reg, pc);
                    story.append(String.format("Le programme a sauté à l'adresse contenue dans %s, qui valait &%04X. "
                            + "Le pointeur (table de routines, pointeur de fonction en C) n'était pas initialisé, "
                            + "ou l'index dans la table dépassait sa taille.", reg, pc));
                    tips.add("Vérifier l'index utilisé pour lire la table de sauts (borne maximale, multiplication par 2).");
                    if (cContext) tips.add("En C : un pointeur de fonction nul ou non initialisé, ou un état de machine à états hors de la table.");
                } else if (lastMnemonic.startsWith("call") || lastMnemonic.startsWith("jp") || lastMnemonic.startsWith("jr")
                        || lastMnemonic.startsWith("rst") || lastMnemonic.startsWith("djnz")) {
                    // The first word of the mnemonic names the instruction, so "call nz,4000" is
                    // shown as "CALL".
                    report.title = String.format("%s vers une adresse hors du programme : &%04X",
                            lastMnemonic.split("\\s+")[0].toUpperCase(java.util.Locale.ROOT), pc);
                    story.append("La destination n'est pas du code : étiquette mal placée (dans les données), "
                            + "ORG/BANK incorrect, ou routine d'une autre page de cartouche. ");
                    tips.add("Vérifier que l'étiquette appelée est bien dans une section de code et dans la page visible.");
                    // &4000-&BFFF is the RAM span where declared code-ram zones could make the
                    // destination legitimate.
                    if (pc >= 0x4000 && pc < 0xC000) tips.add(
                            "Si le programme écrit ou recopie VOLONTAIREMENT du code à cette adresse (saut « jp nnnn » en RAM, "
                            + "routine générée ou copiée), le studio ne peut pas le deviner : déclarez la zone dans le source "
                            + "par un commentaire « ; gx: code-ram début taille » (étiquette ou nombre), par exemple "
                            + "« ; gx: code-ram tr_jp 3 », puis recompilez.");
                    if (pc >= 0x4000 && pc < 0xC000) {
                        StringBuilder zones = new StringBuilder();
                        // map.codeRam holds the {start, end} pairs found at the last build;
                        // listing them lets the user see that PC is in none of them.
                        for (int[] r : map.codeRam) {
                            zones.append(String.format(" &%04X-&%04X", r[0], r[1]));
                        }
                        tips.add(map.codeRam.isEmpty()
                                ? "Zones « gx: code-ram » prises en compte à la dernière compilation : AUCUNE "
                                        + "(aucun commentaire « ; gx: code-ram » trouvé dans src/ ni lib/ de " + map.projectDir() + ")."
                                : "Zones « gx: code-ram » prises en compte à la dernière compilation :" + zones
                                        + " (&" + String.format("%04X", pc) + " n'y est pas).");
                    }
                } else {
                    // no jump instruction ran right before: execution fell through — usually a missing RET
                    if (lastProgPc >= 0 && ((pc - lastProgPc) & 0xFFFF) <= 4 && ((pc - lastProgPc) & 0xFFFF) > 0) {
                        report.title = String.format("Le code a continué après la fin d'une routine : &%04X", pc);
                        story.append("Aucun saut : le processeur a simplement continué après la dernière "
                                + "instruction de la routine, dans ce qui suit (données, vide). Un RET ou un "
                                + "JP de fin de boucle manque.");
                        tips.add("Ajouter le RET (ou le JP de boucle) qui manque à la fin de la routine montrée ci-dessous.");
                    } else if (isInterruptEntry(jumps, pc)) {
                        // Reached when the last recorded jump lands on PC either at &0038 itself
                        // or right after a jump to &0038.
                        report.title = String.format("Interruption vers une adresse invalide : &%04X", pc);
                        story.append("Le saut vient d'une interruption : le vecteur (&0038 en IM 1, "
                                + "table I*256 en IM 2) ne pointe pas sur le gestionnaire.");
                        tips.add("En IM 1, &0038 doit contenir un JP vers le gestionnaire (en page 0 ou en RAM, jamais dans une page haute).");
                    } else {
                        // No pattern matched: the story only names the last instruction, when one
                        // was decoded.
                        story.append(lastDis != null
                                ? "Dernière instruction du programme : " + lastMnemonic.toUpperCase(java.util.Locale.ROOT) + ". "
                                : "");
                        tips.add("Regarder la dernière ligne exécutée et les derniers sauts ci-dessous.");
                    }
                }
                // corrupt PC heuristic: text characters / empty memory at the destination
                int pcLow = pc & 255;
                int pcHigh = pc >> 8;
                if (pcLow >= 0x20 && pcLow < 0x7F && pcHigh >= 0x20 && pcHigh < 0x7F
                        && Character.isLetterOrDigit(pcLow) && Character.isLetterOrDigit(pcHigh)) {
                    story.append(String.format(" Indice : les deux octets de l'adresse sont du texte (\"%c%c\") — "
                            + "l'adresse a été lue dans une chaîne de caractères, donc au-delà de la fin d'un tableau "
                            + "rangé juste avant.", (char) pcLow, (char) pcHigh));
                }
                // byteAt returns -1 when memory cannot be read, so no "empty memory" note is added
                // then.
                int byteAtPc = byteAt(pc);
                if (byteAtPc == 0xFF || byteAtPc == 0x00) story.append(
                        String.format(" À cette adresse il n'y a que des &%02X (mémoire vide).", byteAtPc));
            }
            case "sp" -> {
                // Without the symbols, VPTR defaults to 0 and STACK_TOP to &FFFF; SP can then
                // never exceed the top, so the overflow branch is always taken.
                int vptr = sym("VPTR", 0);
                int stackTop = sym("STACK_TOP", 0xFFFF);
                // SP above the stack top means more was popped than pushed; otherwise SP went
                // below VPTR into the variables.
                if (sp > stackTop) {
                    report.title = String.format("Pile vidée : SP = &%04X, au-dessus du sommet de la pile (&%04X)", sp, stackTop);
                    story.append("Le programme a dépilé plus qu'il n'avait empilé : un POP ou un RET de trop.");
                    tips.add("Chercher un POP sans PUSH, ou un RET dans le programme principal (qui n'a pas été appelé par CALL).");
                } else {
                    report.title = String.format("Débordement de pile : SP = &%04X, sous la zone de pile (variables jusqu'à &%04X)", sp, vptr);
                    story.append("La pile a grandi jusqu'à écraser les variables : appels imbriqués sans fin "
                            + "(récursion), PUSH sans POP dans une boucle, ou grosses variables locales en C.");
                    tips.add("Regarder la pile d'appels ci-dessous : une même routine qui revient plusieurs fois = récursion.");
                    tips.add("Dans une boucle, chaque PUSH doit avoir son POP à chaque tour.");
                    if (cContext) tips.add("En C : rendre static les gros tableaux locaux, éviter la récursion.");
                }
            }
            case "halt" -> {
                // A HALT guard stop is always reported as fatal here, since the watchdog stops on
                // HALT with interrupts disabled.
                report.title = "HALT avec les interruptions coupées : le processeur est arrêté pour toujours";
                story.append("HALT attend une interruption ; après un DI, aucune n'arrive et la machine est figée.");
                tips.add("Remettre EI avant le HALT (ou avant gx_wait_frame) : un DI de la routine précédente n'a pas été suivi de son EI.");
            }
            case "reset" -> {
                report.title = "Retour en &0000 : le jeu redémarre";
                story.append("Le programme a sauté en &0000 (redémarrage). En C, c'est souvent l'appel d'un "
                        + "pointeur de fonction nul ; en assembleur, un RST 0, un JP 0 ou un RET qui "
                        + "retrouve 0000 sur la pile.");
                tips.add("Si le redémarrage est voulu (retour au titre), utiliser plutôt un JP vers l'étiquette de départ.");
                // A RET as the last program instruction means 0000 was popped as a return address.
                if (lastMnemonic.startsWith("ret")) tips.add("La dernière instruction est un RET : la pile contenait 0000 (pile déséquilibrée).");
            }
            // systemRom is true only outside cartridges, when PC lies in the low 16 KB with the
            // lower ROM mapped or at &C000 and above with the upper ROM mapped.
            default -> analyzeFreeze(report, story, tips, hist, pc, interrupts, savePath,
                    !cartridge && ((pc < 0x4000 && loRom) || (pc >= 0xC000 && hiRom)));
        }
        // Appended last so the note follows whichever diagnosis was written.
        if (fallback) story.append(" (Caprice32 sans le correctif GX Studio 0.6.2 : pas d'historique, analyse partielle.)");

        // the report: what happened, where, then the details
        report.heading("== " + report.title);
        // Trimmed because several branches leave a trailing space after their sentences.
        report.plain(story.toString().trim());
        report.plain("");
        // A stop is abnormal only for guard crash kinds; freeze analysis always produces a normal
        // stop.
        boolean abnormal = !kind.isEmpty();
        // A reset never shows a source line, because address 0 is the machine entry point and not
        // the program's code.
        if (kind.equals("reset")) {
            report.plain("Arrêt en &0000 : adresse de démarrage de la machine");
        } else if (pcSrc != null && kind.equals("pc") && pageOf(pc) != null && pageOf(pc) != rompage) {
            report.source(String.format("Arrêt en &%04X : %s   (ligne de la page %d, qui n'est pas branchée)",
                    pc, srcText(pcSrc), pageOf(pc)), pcSrc);
        } else if (pcSrc != null && kind.equals("pc")) {
            report.plain(String.format("Arrêt en &%04X : %s", pc,
                    describeArea(pc, hiRom, rompage).replaceFirst("^ \\(", "").replaceFirst("\\)$", "")));
        } else if (pcSrc != null) {
            report.source(String.format("Arrêt en &%04X : %s", pc, srcText(pcSrc)), pcSrc);
        } else {
            report.plain(String.format("Arrêt en &%04X : %s", pc,
                    describeArea(pc, hiRom, rompage).replaceFirst("^ \\(", "").replaceFirst("\\)$", "")));
        }
        // Shown only when it differs from the stop line, to avoid printing the same location
        // twice.
        if (lastSrc != null && (pcSrc == null || !lastSrc.equals(pcSrc))) {
            report.source(String.format("Dernière instruction du programme : &%04X %s  →  %s", lastProgPc,
                    lastMnemonic.toUpperCase(java.util.Locale.ROOT), srcText(lastSrc)), lastSrc);
        }
        if (lastProgPc >= 0) {
            // The routine is given as its name plus the offset into it, as in "main+12".
            String routineHere = routine(lastProgPc);
            if (routineHere != null) report.plain("  dans la routine " + routineHere);
        }

        // call stack
        java.util.List<int[]> frames = callChain(sp, sym("STACK_TOP", -1));
        report.plain("");
        report.heading("Pile d'appels (la plus récente d'abord) :");
        if (frames.isEmpty()) report.plain("  (aucune adresse de retour reconnue sur la pile)");
        // Insertion order keeps routines in stack order, so recursion tips come out in the order
        // the routines were found.
        java.util.Map<String, Integer> routineCounts = new java.util.LinkedHashMap<>();
        Builder.SourceLine userFrame = null;                    // first frame in the project's own code
        for (int i = 0; i < frames.size(); i++) {
            int[] f = frames.get(i);
            int repeats = 1;
            // Adjacent frames with the same call site collapse into one line. Three frames at
            // &4500 print "(×3)", with "au moins" added when the run reaches the last frame read,
            // since more copies may lie deeper.
            while (i + 1 < frames.size() && frames.get(i + 1)[1] == f[1]) { i++; repeats++; }
            Builder.SourceLine where = map.lineAt(f[1]);
            String routineAt = routine(f[1]);
            report.source(String.format("  &%04X  appel depuis %s  %s%s", f[1],
                    routineAt == null ? "?" : routineAt, srcText(where),
                    repeats > 1 ? "   (×" + repeats + (i + 1 >= frames.size() ? " au moins : la suite de la pile n'est pas lue" : "") + ")" : ""),
                    where);
            // The "+offset" is stripped so calls from different points of one routine add up,
            // including the collapsed repeats.
            if (routineAt != null) routineCounts.merge(routineAt.replaceAll("\\+.*", ""), repeats, Integer::sum);
            // Library and build frames are skipped here, so the culprit can fall back to the first
            // frame in the project's own code.
            if (userFrame == null && where != null && isUser(where)) userFrame = where;
        }
        // culprit line: the last program line on an abnormal stop (other than HALT),
        // otherwise the stop line; outside the project's own code, the first
        // project frame of the call stack is used instead
        Builder.SourceLine culprit = abnormal && !kind.equals("halt") ? lastSrc : (pcSrc != null ? pcSrc : lastSrc);
        // Falls back to the user frame only when it exists; otherwise a non-user or null culprit
        // is kept.
        if (culprit == null || !isUser(culprit)) culprit = userFrame != null ? userFrame : culprit;
        report.where = culprit;
        // culprit line shown right before the call stack, unless it is the last
        // program line of a normal stop
        if (culprit != null && (culprit != lastSrc || abnormal)) {
            // Finds the call-stack heading by style and prefix; indexOf(null) returns -1 if it
            // were absent.
            int at = report.items.indexOf(report.items.stream()
                    .filter(i -> "h".equals(i.style()) && i.text().startsWith("Pile")).findFirst().orElse(null));
            // Inserted at at - 1, which is before the blank separator that precedes the heading,
            // so the culprit sits at the end of the location block.
            report.items.add(at < 0 ? report.items.size() : at - 1,
                    new Item((abnormal ? "Ligne du programme en cause : " : "Ligne du programme en cours : ")
                            + srcText(culprit), culprit, "src"));
        }

        // heuristics based on the stack
        routineCounts.forEach((name, count) -> {
            // Three or more appearances of one routine mean recursion or a call loop; the tip goes
            // to the front of the tips list.
            if (count >= 3) tips.add(0, name + " apparaît " + count
                    + " fois dans la pile d'appels : appel récursif ou boucle d'appels sans retour.");
        });

        // last executed source lines: consecutive duplicates collapsed, and loops
        // do not flood the report (a line shown more than twice is no longer added)
        report.plain("");
        report.heading("Dernières lignes exécutées (la plus récente en bas) :");
        java.util.List<Builder.SourceLine> recent = new java.util.ArrayList<>();
        // Starts at the last program entry so the faulting tail is not shown, walks backwards,
        // skips ROM entries and unmapped addresses, and stops at 14 lines.
        for (int i = lastProgIndex >= 0 ? lastProgIndex : hist.length - 1; i >= 0 && recent.size() < 14; i--) {
            if (fromRom[i]) continue;
            Builder.SourceLine src = (map == null) ? null : map.lineAt(hist[i]);
            if (src == null) continue;
            if (recent.isEmpty() || !recent.get(recent.size() - 1).equals(src)) {
                // Example: for a two-line loop read backwards as A, B, A, B, the list becomes A,
                // B, A. The third A is still accepted because the list size is 2, and the next B
                // is refused because it is already present.
                if (!recent.contains(src) || recent.size() <= 2) recent.add(src); // tight loops stay visible
            }
        }
        // Collected newest first, so reversing puts the most recent line at the bottom.
        java.util.Collections.reverse(recent);
        if (recent.isEmpty()) report.plain("  (historique indisponible)");
        for (Builder.SourceLine s : recent) report.source("  " + srcText(s), s);

        // recent jumps
        if (!jumps.isEmpty()) {
            report.plain("");
            report.heading("Derniers sauts (de → vers) :");
            StringBuilder line = new StringBuilder("  ");
            // Only the last 10 jumps are shown, five per line; n counts shown jumps, so the break
            // lands after the 5th no matter where i starts.
            for (int i = Math.max(0, jumps.size() - 10), n = 0; i < jumps.size(); i++, n++) {
                int[] j = jumps.get(i);
                // "(!)" marks a destination outside the program's code.
                line.append(String.format("&%04X→&%04X%s  ", j[0], j[1], inProgram(j[1]) ? "" : "(!)"));
                if ((n + 1) % 5 == 0) line.append("\n  ");
            }
            // Removes the "\n  " left after a fifth or tenth jump.
            report.plain(line.toString().stripTrailing());
        }

        report.plain("");
        report.heading("Registres :");
        report.plain(String.format("  PC=%04X SP=%04X AF=%04X BC=%04X DE=%04X HL=%04X IX=%04X IY=%04X  interruptions %s, IM %d",
                pc, sp, regs.get("AF"), regs.get("BC"), regs.get("DE"), regs.get("HL"), regs.get("IX"), regs.get("IY"),
                interrupts ? "permises" : "COUPÉES (DI)", regs.get("IM")));
        // Reads 20 bytes from SP-4, which gives 10 words: two words below SP, the bracketed word
        // at SP (byte offset 4), then seven above it.
        byte[] stackWords = client.askMemory(sp - 4, 20);
        if (stackWords.length >= 20) {
            StringBuilder stack = new StringBuilder("  pile : ");
            for (int i = 0; i < 20; i += 2) {
                // Z80 words are little-endian: the low byte comes first.
                int word = (stackWords[i] & 0xFF) | ((stackWords[i + 1] & 0xFF) << 8);
                stack.append(i == 4 ? "[" : "").append(String.format("%04X", word)).append(i == 4 ? "]" : "").append(' ');
            }
            report.plain(stack + " ([..] = mot en SP ; les 2 mots avant : dernières valeurs dépilées)");
        }
        // When the upper ROM is off, RAM is visible at &C000 even though a page number is known.
        if (cartridge && rompage >= 0) report.plain(String.format("  page de cartouche visible en &C000 : %d%s",
                rompage, hiRom ? "" : " (ROM haute fermée : RAM visible)"));

        if (!tips.isEmpty()) {
            report.plain("");
            report.heading("À vérifier :");
            // Tips print in list order, so the recursion warnings inserted at index 0 come first.
            for (String t : tips) report.tip(t);
        }
        return report;
    }

    /**
     * No crash reported by the guard: tells a freeze or an endless loop from a
     * normal run, using the optional execution dump.
     */
    private void analyzeFreeze(Report report, StringBuilder story, java.util.List<String> tips,
            int[] hist, int pc, boolean interrupts, java.nio.file.Path savePath, boolean systemRom) {
        // histSize counts executions; recent holds the distinct addresses, and their ratio
        // separates a tight loop from varied code.
        int histSize = hist.length;
        java.util.Set<Integer> recent = new java.util.HashSet<>();
        for (int a : hist) recent.add(a);
        // Distinct source lines, kept in the ascending address order in which the dump is scanned.
        java.util.Set<Builder.SourceLine> covered = new java.util.LinkedHashSet<>();
        // dump file: one little-endian 32-bit value per address; a non-zero value
        // on a program address counts as executed
        int executedTotal = -1;
        // Any read or parse error is swallowed. If readAllBytes fails, executedTotal stays -1 and
        // savePath becomes null, so the analysis goes on as without a dump.
        if (savePath != null) try {
            java.nio.ByteBuffer dump = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(savePath))
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN);
            executedTotal = 0;
            // Stops at 65536 addresses or at the end of the buffer, so a short file only covers
            // the low addresses.
            for (int addr = 0; addr < 0x10000 && dump.remaining() >= 4; addr++) {
                if (dump.getInt() != 0 && inProgram(addr)) {
                    executedTotal++;
                    Builder.SourceLine src = map.lineAt(addr);
                    if (src != null) covered.add(src);
                }
            }
        } catch (Exception ignored) {
            savePath = null;
        }
        // Only lines from the project itself count as the program running, not lib/ or build/
        // code.
        java.util.List<Builder.SourceLine> user = covered.stream().filter(CrashAnalyzer::isUser).toList();
        // Same value as a raw byte read, so -1 when memory is unreadable.
        int opcode = byteAt(pc);

        // The exact reply "GUARD 1" is tested first and overrides every other freeze diagnosis.
        if ("GUARD 1".equals(client.ask("guard state"))) {
            report.title = "Le programme n'a pas encore démarré";
            story.append(cartridge
                    ? "Le processeur n'est encore jamais entré dans le code de la cartouche."
                    : "La machine est encore dans le BASIC ou le firmware : le RUN\" n'a pas été tapé, "
                      + "la disquette n'a pas été lue, ou le programme a été chargé à une autre adresse "
                      + "(regarder l'écran de l'émulateur : message d'erreur du BASIC ?).");
            return;
        }
        // with a dump: did the program execute more than 12 distinct lines of
        // the project during the observation?
        boolean ranFreely = savePath != null
                && executedTotal >= 0 && user.size() > 12;
        // endless loop: a run of instructions in a handful of addresses with
        // interrupts cut is almost certainly a wait that never ends, unless the
        // observation shows the program ran freely
        if (histSize > 200 && recent.size() <= 64 && !interrupts && !ranFreely) {
            report.title = String.format("Boucle sans fin, interruptions coupées : les %d dernières instructions "
                    + "tournent sur %d adresses", histSize, recent.size());
            story.append("Le programme tourne en rond dans quelques lignes avec les interruptions "
                    + "coupées (DI) : si la boucle attend une variable changée par l'interruption "
                    + "(frame_count, drapeau d'image), elle ne finira jamais.");
            tips.add("Remettre EI avant la boucle d'attente (un DI précédent n'a pas eu son EI).");
            // The loop's source lines are listed once each, in address order.
            tips.add("Lignes de la boucle : " + loopLines(recent));
            return;
        }
        // 0x76 is the HALT opcode. With interrupts on and no dump, this is taken as a normal frame
        // wait; with a dump, the dump-based tests decide instead.
        if (opcode == 0x76 && interrupts && savePath == null) {
            report.title = "Le programme attend la prochaine interruption (HALT) : il n'est pas planté";
            story.append("HALT avec interruptions permises : c'est l'attente normale de l'image suivante.");
            return;
        }
        // with a dump: no line of src/ executed during the observation, interrupts on
        if (savePath != null && executedTotal >= 0 && user.isEmpty() && interrupts) {
            report.title = "Le programme attend dans la bibliothèque depuis au moins 1 seconde";
            story.append("Pendant l'observation de 1 s, aucune ligne de src/ ne s'est exécutée : le jeu est "
                    + "dans une routine de lib/ (attente d'images, d'une touche, son...), appelée depuis "
                    + "la ligne en cours ci-dessous. Interruptions permises : ce n'est pas un plantage "
                    + "si l'attente est voulue (pause, fin de partie) ; s'il n'en sort jamais, vérifier "
                    + "le nombre d'images ou la touche attendue à cet appel.");
            return;
        }
        // With user empty, this is reached only with interrupts off, because the
        // empty-with-interrupts case returned above.
        if (savePath != null && executedTotal >= 0 && user.size() <= 12) {
            report.title = String.format("Pendant 1 seconde, le programme n'a exécuté que %d ligne(s) "
                    + "de src/ : il tourne en boucle", user.size());
            story.append("Observation de 1 s avant la pause : toujours les mêmes lignes. Si le jeu attend "
                    + "une touche ou la manette, c'est normal ; sinon la condition de sortie de cette "
                    + "boucle n'est jamais remplie.");
            if (user.isEmpty()) story.append(" Aucune ligne de src/ et interruptions coupées : le programme "
                    + "est bloqué dans la bibliothèque (lib/), appelée depuis la ligne en cours "
                    + "ci-dessous.");
            // Each of the at most 12 lines executed becomes its own tip.
            for (Builder.SourceLine s : user) tips.add("ligne exécutée : " + srcText(s));
            if (!interrupts) tips.add("Les interruptions sont coupées (DI) : une attente d'image ou de variable "
                    + "changée par l'interruption ne finira jamais.");
            tips.add("Vérifier la condition de sortie (compteur, drapeau, touche attendue) ; mettre un point "
                    + "d'arrêt sur la ligne et regarder les variables.");
            return;
        }
        // Checked after the loop tests, so a busy loop inside ROM is still reported as a loop
        // first.
        if (systemRom) {
            report.title = String.format("Arrêté dans la ROM (firmware/BASIC) en &%04X", pc);
            story.append("Le programme était dans un appel au firmware (ou est revenu au BASIC). Les lignes "
                    + "ci-dessous disent d'où il venait.");
            return;
        }
        // PC is outside every code zone and not in mapped ROM, and no loop evidence explains it.
        if (!inProgram(pc)) {
            report.title = String.format("Le processeur exécute &%04X, hors du programme", pc);
            story.append("Arrêté en dehors du code du programme (données, mémoire vide). S'il ne revient "
                    + "jamais au programme, c'est un plantage : les derniers sauts montrent d'où il est sorti.");
            return;
        }
        // No test matched; the wording depends on whether a dump was read or only requested.
        report.title = "Pas de plantage détecté";
        story.append(savePath != null
                ? String.format("Pendant 1 s, le programme a exécuté %d lignes de src/ différentes : il tourne "
                        + "normalement. ", user.size())
                : "Le programme exécute normalement des lignes variées. ");
        story.append("S'il se comporte mal, l'erreur est dans la logique du jeu : regarder les dernières "
                + "lignes exécutées et les variables, ou poser un point d'arrêt.");
    }

    /**
     * The TreeSet sorts the addresses, so the names come out in address order. Duplicates are
     * merged, at most 8 names are kept, and "?" is returned when none map to source.
     */
    private String loopLines(java.util.Set<Integer> pcs) {
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        for (int a : new java.util.TreeSet<>(pcs)) {
            Builder.SourceLine src = (map == null) ? null : map.lineAt(a);
            if (src != null) names.add(shortName(src));
        }
        return names.isEmpty() ? "?" : String.join(", ", names.stream().limit(8).toList());
    }

    /** address inside one of the program's executable code zones */
    private boolean inProgram(int address) {
        // Range bounds are inclusive; failing the ranges, any address with a source line still
        // counts as program code.
        for (int[] range : ranges) if (address >= range[0] && address <= range[1]) return true;
        return map != null && map.lineAt(address) != null;
    }

    /** a project source line (not the library's lib/ or the generated build/) */
    private static boolean isUser(Builder.SourceLine src) {
        // Paths are project-relative; lib/ at the top level or at any depth and build/ at the top
        // level are excluded.
        return !src.file().startsWith("lib/") && !src.file().startsWith("build/")
                && !src.file().contains("/lib/");
    }

    /** cartridge page of the code range holding the address, null if none */
    private Integer pageOf(int address) {
        // The first range that contains the address and carries a page answers; ranges without a
        // page are passed over.
        for (int[] range : ranges) {
            if (address >= range[0] && address <= range[1] && range[2] >= 0) return range[2];
        }
        return null;
    }

    /** the last jump lands on the address, through the IM 1 vector (&0038) */
    private boolean isInterruptEntry(java.util.List<int[]> jumps, int pc) {
        // Matches when the last jump lands on PC and either PC is &0038 or the jump before it went
        // to &0038, meaning the handler there jumped onward.
        if (jumps.isEmpty()) return false;
        return jumps.get(jumps.size() - 1)[1] == pc
                && (pc == 0x0038 || (jumps.size() > 1 && jumps.get(jumps.size() - 2)[1] == 0x0038));
    }

    /**
     * Order matters: a nearby data symbol wins, then the &C000+ area (screen RAM unless a
     * cartridge page is mapped), then the cartridge's &4000-&4FFF, then other RAM and the low
     * zone.
     */
    private String describeArea(int address, boolean hiRom, int rompage) {
        String datum = dataLabel(address);
        if (datum != null) return " (c'est la variable ou la donnée " + datum + ")";
        if (address >= 0xC000 && (!cartridge || !hiRom)) return " (mémoire écran)";
        if (address >= 0xC000) return " (page de cartouche " + rompage + ")";
        if (address >= 0x4000 && cartridge && address < 0x5000) return " (RAM des sprites / registres ASIC)";
        if (address >= 0x4000) return " (RAM : variables ou zone libre)";
        return " (zone basse)";
    }

    /** the data symbol (not a code label) at most 63 bytes below the address */
    private String dataLabel(int address) {
        // Addresses below &4000 on cartridges, or below &0100 otherwise, are never matched to
        // data.
        if (map == null || address < (cartridge ? 0x4000 : 0x0100)) return null;
        String best = null;
        int bestAddr = -1;
        for (var e : map.symbols.entrySet()) {
            int addr = e.getValue();
            // Keeps the highest symbol at or below the address within 63 bytes, excluding code
            // labels and VPTR. With a symbol score at &5000, address &5005 gives "score+5".
            if (addr <= address && addr > bestAddr && address - addr < 0x40
                    && !map.labels.contains(e.getKey()) && !e.getKey().equals("VPTR")) {
                best = e.getKey();
                bestAddr = addr;
            }
        }
        return best == null ? null : cName(best).toLowerCase(java.util.Locale.ROOT)
                + (address > bestAddr ? "+" + (address - bestAddr) : "");
    }

    /**
     * the routine enclosing an address: the nearest code label at or below it,
     * within 4 KB; local, shadowed and compiler-generated labels are skipped.
     */
    private String routine(int address) {
        if (map == null) return null;
        String best = null;
        int bestAddr = -1;
        for (var e : map.symbols.entrySet()) {
            int addr = e.getValue();
            String name = e.getKey();
            // Only symbols at or below the address and less than &1000 away are considered, and a
            // closer candidate replaces a farther one.
            if (addr > address || addr <= bestAddr || address - addr >= 0x1000) continue;
            // Skips symbols that are not code labels, dot-local names, shadowed names, and names
            // whose suffix after a dot looks generated, such as ".L12" or a trailing word ending
            // in digits.
            if (!map.labels.contains(name) || name.startsWith(".")
                    || map.shadowed.contains(name) || name.matches(".*\\.(L\\d+|__L.*|D_.*)")
                    || name.matches("(?i).*\\.@?\\w*\\d+\\$?$")) continue;
            bestAddr = addr;
            best = name;
        }
        if (best == null) return null;
        return cName(best).toLowerCase(java.util.Locale.ROOT)
                + (address > bestAddr ? "+" + (address - bestAddr) : "");
    }

    private static String cName(String sdccLabel) {
        // m_file_c__func → func
        String base = sdccLabel.replaceFirst("^(?i)m_.*?__", "");
        if (base.length() != sdccLabel.length()) return base;
        // a single leading underscore is dropped
        return (sdccLabel.startsWith("_") && sdccLabel.length() > 1 && !sdccLabel.startsWith("__"))
                ? sdccLabel.substring(1) : sdccLabel;
    }

    /**
     * SP-based heuristic: stack words that point right after a CALL or RST
     * instruction. Reads up to the stack's top (at most 160 bytes, 96 when the
     * top is unknown) and keeps at most 12 frames.
     */
    private java.util.List<int[]> callChain(int sp, int stackTop) {
        java.util.List<int[]> frames = new java.util.ArrayList<>();
        // Example: SP &BF00 with top &C000 reads min(160, 256) = 160 bytes; an unknown or lower
        // top reads 96.
        int depth = stackTop > sp ? Math.min(160, stackTop - sp) : 96;
        byte[] bytes = client.askMemory(sp, depth);
        for (int i = 0; i + 1 < bytes.length && frames.size() < 12; i += 2) {
            int word = (bytes[i] & 0xFF) | ((bytes[i + 1] & 0xFF) << 8);
            // A return address must be program code and at least 3, so that reading the three
            // bytes before it stays in range.
            if (!inProgram(word) || word < 3) continue;
            // CALL nn is three bytes ending just before the return address, so its opcode sits at
            // word-3; RST is one byte, so it is the last of the three bytes read.
            byte[] opcode = client.askMemory(word - 3, 3);
            if (opcode.length < 3) continue;
            int o0 = opcode[0] & 0xFF;
            int o2 = opcode[2] & 0xFF;
            boolean call = (o0 == 0xCD) || ((o0 & 0xC7) == 0xC4);   // CALL / CALL cc
            boolean rst = (o2 & 0xC7) == 0xC7;                      // RST n, one byte before the return address
            // CALL is tested first. Each frame is {stack slot address, call-site address}, and the
            // second value is what run looks up and shows. Any data word that happens to follow
            // such a byte is also accepted.
            if (call) frames.add(new int[]{sp + i, word - 3});
            else if (rst) frames.add(new int[]{sp + i, word - 1});
        }
        return frames;
    }

    private String[] dis(int address) {
        String line = client.ask(String.format("dis %04X 1", address));
        if (line != null && line.startsWith("DIS ")) {
            // Reply form "DIS addr:bytes:mnemonic"; the limit of 3 keeps any colon inside the
            // mnemonic.
            String[] fields = line.substring(4).split(":", 3);
            return new String[]{fields.length > 1 ? fields[1] : "", fields.length > 2 ? fields[2] : ""};
        }
        // Caprice32 build without DIS: crude decoding of common cases
        int opcode = byteAt(address);
        // Decodes one opcode byte only: C9 is RET, any (op & C7) == C0 is a conditional RET, and
        // E9, CD and C3 are JP (HL), CALL and JP; anything else gives "?".
        String mnemonic = opcode == 0xC9 ? "ret" : (opcode & 0xC7) == 0xC0 ? "ret cc"
                : opcode == 0xE9 ? "jp (hl)" : opcode == 0xCD ? "call" : opcode == 0xC3 ? "jp" : "?";
        return new String[]{String.format("%02X", opcode), mnemonic};
    }

    private int byteAt(int address) {
        byte[] result = client.askMemory(address, 1);
        // Returns -1 instead of a byte when the reply is empty.
        return result.length > 0 ? result[0] & 0xFF : -1;
    }

    private int sym(String name, int fallback) {
        // Without a map, every symbol lookup yields the caller's default.
        if (map == null) return fallback;
        Integer value = map.symbols.get(name);
        return value == null ? fallback : value;
    }

    private String srcText(Builder.SourceLine src) {
        if (src == null) return "";
        String code = "";
        try {
            // The UTF-8 read is tried first and ISO-8859-1 on failure, because readAllLines throws
            // on bytes that are not valid UTF-8. If both fail, the empty list cached means the
            // code part stays blank.
            java.util.List<String> lines = sources.computeIfAbsent(src.file(), f -> {
                try {
                    return java.nio.file.Files.readAllLines(map.projectDir().resolve(f),
                            java.nio.charset.StandardCharsets.UTF_8);
                } catch (Exception e) {
                    try {
                        return java.nio.file.Files.readAllLines(map.projectDir().resolve(f),
                                java.nio.charset.StandardCharsets.ISO_8859_1);
                    } catch (Exception e2) {
                        return java.util.List.of();
                    }
                }
            });
            // Source line numbers are 1-based; a line outside the file leaves the code text empty.
            if (src.line() >= 1 && src.line() <= lines.size()) code = lines.get(src.line() - 1).strip();
        } catch (Exception ignored) { }
        String shown = code.replaceAll("\\s{2,}", "  ");
        // Runs of whitespace collapse to two spaces, then anything over 80 characters is cut to 77
        // plus "...", giving exactly 80.
        if (shown.length() > 80) shown = shown.substring(0, 77) + "...";
        return shortName(src) + "   " + shown;
    }

    private String shortName(Builder.SourceLine src) {
        return src.file().substring(src.file().lastIndexOf('/') + 1) + ":" + src.line();
    }

    /** "HIST n1 n2 ..." reply as numbers, null when the reply lacks the prefix */
    private static int[] words(String reply, String prefix) {
        // null (missing prefix) and an empty array (prefix with no values) are different results;
        // run's fallback flag depends on the null.
        if (reply == null || !reply.startsWith(prefix)) return null;
        String body = reply.substring(prefix.length()).trim();
        if (body.isEmpty()) return new int[0];
        String[] tokens = body.split("\\s+");
        int[] result = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) result[i] = hex(tokens[i]);
        return result;
    }

    private static int hex(String token) {
        // Base-16 parse; a malformed token throws NumberFormatException to the caller.
        return Integer.parseInt(token.trim(), 16);
    }

    /**
     * the watchdog arming sequence for a project: program zones (with their
     * cartridge page), ROM rule, stack range, HALT and reset checks, and the
     * CPC_START arming address outside cartridges.
     */
    public static java.util.List<String> guardCommands(fr.lansavel.build.Builder map, boolean cartridge) {
        // The order of the commands is the order the emulator receives them; arming comes last,
        // after every rule is set.
        java.util.List<String> commands = new java.util.ArrayList<>();
        java.util.List<int[]> ranges = map.codeRanges(cartridge);
        // With no code ranges, no guard command at all is produced.
        if (ranges.isEmpty()) return commands;
        StringBuilder code = new StringBuilder("guard code");
        // Each zone is written as "start-end", with ":page" appended only for a page of 0 or more,
        // for example "4000-7FFF:0".
        for (int[] r : ranges) code.append(String.format(" %04X-%04X", r[0], r[1]))
                .append(r[2] >= 0 ? ":" + r[2] : "");
        // outside cartridges, the low vector area and the firmware zone B900-BFFF are accepted too
        if (!cartridge) code.append(" 0000-003F B900-BFFF");
        commands.add(code.toString());
        // ROM execution is flagged with 0 for cartridges and 1 otherwise.
        commands.add("guard rom " + (cartridge ? 0 : 1));
        // stack range VPTR..STACK_TOP when both are known, otherwise the whole memory
        Integer stackTop = map.symbols.get("STACK_TOP");
        Integer vptr = map.symbols.get("VPTR");
        // Both symbols must exist with VPTR below STACK_TOP; otherwise the full address space is
        // allowed for SP.
        if (stackTop != null && vptr != null && vptr < stackTop) {
            commands.add(String.format("guard sp %04X %04X", vptr, stackTop));
        } else {
            commands.add("guard sp 0000 FFFF");
        }
        commands.add("guard halt 1");
        commands.add("guard reset 1");
        // Cartridges always use the bare "guard arm"; other builds pass CPC_START when that symbol
        // exists.
        Integer cpcStart = cartridge ? null : map.symbols.get("CPC_START");
        commands.add(cpcStart != null ? String.format("guard arm %04X", cpcStart) : "guard arm");
        return commands;
    }
}
