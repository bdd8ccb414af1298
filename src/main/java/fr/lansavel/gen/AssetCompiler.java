/*
 * Turns the project's asset folders into assembler source and binary files in the build directory.
 * compile writes config.inc first, then appends equ constants, tables and labels to an in-memory
 * gen.asm buffer. Binary data goes to .bin files, and the incbin lines that reference them are
 * collected for images.inc. The steps run in a fixed order: animations read the sprite numbers
 * that sprites fills in, and the C headers read config.inc and gen.asm back from disk after both
 * are written. Problems found in assets do not stop the build; they are added to messages and the
 * item is skipped or given a zero value.
 */
package fr.lansavel.gen;

import fr.lansavel.build.CCompiler;
import fr.lansavel.model.Animation;
import fr.lansavel.model.GameScene;
import fr.lansavel.model.Palette;
import fr.lansavel.model.Project;
import fr.lansavel.model.RasterTable;
import fr.lansavel.model.SceneCatalog;
import fr.lansavel.model.Sprite;
import fr.lansavel.model.Target;
import fr.lansavel.model.TileMap;
import fr.lansavel.model.Tileset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Genere les donnees du programme (gen.asm, images.inc, fichiers .bin) a partir de assets/. */
public class AssetCompiler {

    /**
     * Warnings and errors gathered during compile, each usually prefixed with the asset file name;
     * compile never throws for these, so the caller must read this list to report them.
     */
    public final List<String> messages = new ArrayList<>();

    private final Project project;
    /**
     * Text of gen.asm, filled by emit in call order; it reaches disk only at the end of compile,
     * after the C aliases are appended.
     */
    private final StringBuilder asm = new StringBuilder();
    /** Donnees binaires, incluses par le programme principal. */
    private final StringBuilder dataIncl = new StringBuilder();
    /**
     * Lower-cased base names of the sprite files, in the order returned by project.list;
     * animations find a frame's sprite by its index in this list.
     */
    private List<String> spriteNames = new ArrayList<>();
    /** Premiere image 16x16 de chaque sprite (pour les animations sur le CPC+). */
    private final List<Integer> spriteFirst = new ArrayList<>();

    public AssetCompiler(Project project) { this.project = project; }

    /**
     * Appends one line of assembler with a trailing newline; every generator below writes gen.asm
     * only through this.
     */
    private void emit(String s) { asm.append(s).append('\n'); }

    /**
     * Runs the whole generation. The output directory is created before anything is written, and
     * config.inc is written first because writeCHeaders reads it back at the end.
     */
    public void compile() throws IOException {
        Path out = project.build();
        Files.createDirectories(out);
        writeConfig(out);
        emit("; ---- genere par GX Studio a partir de assets/ : ne pas modifier ----");
        // Palettes are loaded, or created from the defaults on first build, before any image is
        // converted, because images maps PNG colours onto the screen palette.
        Palette pal = palette("ecran", defaultScreen());
        Palette palSpr = palette("sprites", defaultSprites());
        // CPC+ : couleurs 12 bits telles quelles, les sprites commencent a l'encre 1
        if (project.target.plus) {
            // On the ASIC targets the screen palette is emitted as 16 words, each converted by
            // Palette.asicWord.
            emit("pal_screen:  dw " + words(pal.rgb, 16, true));
            // Sprite ink 0 is not emitted: the copy takes entries 1 to 15, so pal_sprites holds 15
            // words.
            emit("pal_sprites: dw " + words(Arrays.copyOfRange(palSpr.rgb, 1, 16), 15, true));
        } else {
            StringBuilder sb = new StringBuilder();
            // Classic CPC: each 12-bit colour is converted to a firmware colour number with
            // Palette.rgbToFirmware and emitted as one byte per ink.
            for (int i = 0; i < 16; i++) sb.append(i > 0 ? "," : "").append(Palette.rgbToFirmware(pal.rgb[i]));
            emit("pal_screen:  db " + sb + "            ; couleurs firmware 0-26");
        }
        lineAddr();
        // sprites must run before animations, which read spriteNames and spriteFirst.
        sprites(out);
        sounds();
        images(out, pal);
        tiles(out);
        maps(out);
        scenes();
        animations();
        rasters();
        // images, tuiles et cartes : incbin par le programme principal
        Files.writeString(out.resolve("images.inc"),
                "; donnees incluses par le programme principal (images, tuiles, cartes)\n" + dataIncl,
                StandardCharsets.UTF_8);
        // The font is copied unchanged from the class path into the build directory next to the
        // generated data.
        try (InputStream fnt = AssetCompiler.class.getResourceAsStream("/fr/lansavel/font.bin")) {
            Files.write(out.resolve("font.bin"), fnt.readAllBytes());
        }
        // projet en C : chaque etiquette de donnees recoit aussi son nom _nom (SDCC)
        boolean c = CCompiler.hasC(project);
        // Labels are collected from both gen.asm and the incbin lines of images.inc, so images,
        // tiles and maps also get C aliases; the aliases are appended before gen.asm is written.
        if (c) asm.append(cAliases(asm.toString() + "\n" + dataIncl));
        Files.writeString(out.resolve("gen.asm"), asm.toString(), StandardCharsets.UTF_8);
        // Must follow the write of gen.asm, because writeCHeaders reads that file back, including
        // the alias lines, whose names start with _ and are therefore skipped there.
        if (c) writeCHeaders(out);
    }

    /**
     * Matches "name equ value ; comment" with the keyword in any case. Group 2 is the value up to
     * an optional comment, trailing spaces excluded; the lazy quantifier keeps the spaces before
     * ";" out of the value.
     */
    private static final java.util.regex.Pattern EQU = java.util.regex.Pattern.compile(
            "^([A-Za-z_]\\w*)\\s+equ\\s+([^;]+?)\\s*(;.*)?$", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Matches a label at the start of a line followed by a colon; equ lines have no colon and are
     * not matched.
     */
    private static final java.util.regex.Pattern LAB = java.util.regex.Pattern.compile(
            "^([A-Za-z_]\\w*):");

    /** Etiquettes de donnees en debut de ligne (hors labels internes _...). */
    private static List<String> dataLabels(String asm) {
        // Names are kept in first-seen order; contains rejects a label seen earlier, so each name
        // appears once.
        List<String> noms = new ArrayList<>();
        for (String l : asm.split("\n")) {
            java.util.regex.Matcher m = LAB.matcher(l.trim());
            // Lines are trimmed first, so indented labels count too; names starting with _ are
            // skipped, which also skips the _nom aliases added by cAliases.
            if (m.find() && !m.group(1).startsWith("_") && !noms.contains(m.group(1))) noms.add(m.group(1));
        }
        return noms;
    }

    /** Chaque etiquette de donnees nom recoit l'alias _nom : SDCC prefixe tout par _, le C l'appelle alors nom. */
    private String cAliases(String valeurs) {
        // For each data label nom, one "_nom equ nom" line is produced, so C code compiled by SDCC
        // can refer to the label as nom.
        StringBuilder sb = new StringBuilder(
                "\n; ---- noms des donnees pour le C (SDCC prefixe les noms par _) ----\n");
        for (String nom : dataLabels(valeurs)) sb.append("_").append(nom).append(" equ ").append(nom).append("\n");
        return sb.toString();
    }

    /** Ecrit config.h et gen.h depuis config.inc et gen.asm. */
    private void writeCHeaders(Path out) throws IOException {
        // constantes de configuration (TARGET_CPC, ASIC, RAM_KB...) -> #define
        StringBuilder cfg = new StringBuilder("/* genere par GX Studio : configuration du projet - ne pas modifier */\n"
                + "#ifndef GX_CONFIG_H\n#define GX_CONFIG_H\n");
        // Only lines matching EQU become #define; comments and blank lines of config.inc are
        // dropped.
        for (String l : Files.readAllLines(out.resolve("config.inc"))) {
            java.util.regex.Matcher m = EQU.matcher(l.trim());
            if (m.matches()) cfg.append("#define ").append(m.group(1)).append(" ").append(cValue(m.group(2))).append("\n");
        }
        cfg.append("#endif\n");
        Files.writeString(out.resolve("config.h"), cfg.toString(), StandardCharsets.UTF_8);

        // gen.asm + donnees incluses par le programme principal
        String genSrc = Files.readString(out.resolve("gen.asm"), StandardCharsets.UTF_8) + "\n" + dataIncl;
        // The include guard opens here and is closed by the #endif at the end of the method; gen.h
        // includes config.h, so both files must stay in the same directory.
        StringBuilder h = new StringBuilder("/* genere par GX Studio a partir de assets/ : ne pas modifier */\n"
                + "#ifndef GX_GEN_H\n#define GX_GEN_H\n#include \"config.h\"\n");
        h.append("\n/* donnees (tables, palettes, cartes, tuiles, animations, rasters) */\n");
        // Every data label is declared as an extern byte array, except line_addr, which holds
        // 16-bit words and is declared as unsigned int.
        for (String nom : dataLabels(genSrc)) {
            if (nom.equals("line_addr")) h.append("extern const unsigned int line_addr[];      /* adresse de chaque ligne de l'ecran */\n");
            else h.append("extern const unsigned char ").append(nom).append("[];\n");
        }
        h.append("\n/* constantes (numeros des sprites, sons, tailles...) */\n");
        // Each equ line of gen.asm or images.inc becomes a #define with its value converted by
        // cValue.
        for (String l : genSrc.split("\n")) {
            java.util.regex.Matcher m = EQU.matcher(l.trim());
            // Names starting with _ are skipped; this drops the alias lines added by cAliases.
            if (m.matches() && !m.group(1).startsWith("_")) {        // on saute les labels internes
                h.append("#define ").append(m.group(1)).append(" ").append(cValue(m.group(2))).append("\n");
            }
        }
        h.append("#endif\n");
        Files.writeString(out.resolve("gen.h"), h.toString(), StandardCharsets.UTF_8);
    }

    /** Valeur equ traduite pour le C (#3fff devient 0x3fff, %101 devient 0b101...). */
    private static String cValue(String val) {
        // Assembler hex prefixes # and & become 0x, and % binary becomes 0b. For example "#3fff"
        // gives "0x3fff" and "%101" gives "0b101".
        val = val.trim().replaceAll("[#&]([0-9A-Fa-f]+)", "0x$1").replaceAll("%([01]+)", "0b$1");
        // A single word, such as a number or a name, is returned bare; anything else is wrapped in
        // parentheses. For example "A+1" gives "(A+1)", so the macro keeps its meaning inside a
        // larger C expression.
        return val.matches("[\\w]+") ? val : "(" + val + ")";
    }

    /**
     * Writes config.inc, whose flags are each 1 or 0 from the target. SOUND_SW is the inverse of
     * ASIC, so exactly one of them is 1.
     */
    private void writeConfig(Path out) throws IOException {
        Target t = project.target;
        String s = "; ---- configuration du projet (GX Studio) ----\n"
                + "TARGET_CPC      equ " + (t == Target.CPC ? 1 : 0) + "\n"
                + "TARGET_PLUS     equ " + (t == Target.CPC_PLUS ? 1 : 0) + "\n"
                + "TARGET_GX4000   equ " + (t == Target.GX4000 ? 1 : 0) + "\n"
                + "ASIC            equ " + (t.plus ? 1 : 0) + "               ; sprites materiels, rasters, DMA\n"
                + "HAS_KEYBOARD    equ " + (t.keyboard ? 1 : 0) + "\n"
                + "SOUND_SW        equ " + (t.plus ? 0 : 1) + "               ; 1 = lecteur de son logiciel\n"
                + "RAM_KB          equ " + project.ramKb + "\n"
                + "SCREEN_MODE     equ " + project.screenMode + "\n";
        Files.writeString(out.resolve("config.inc"), s, StandardCharsets.UTF_8);
    }

    /** Charge la palette assets/palettes/<nom>.pal, ou la cree avec la valeur par defaut. */
    private Palette palette(String nom, Palette def) throws IOException {
        // If the .pal file exists it wins over the default. Otherwise the default is saved to that
        // path, so later builds load the saved file.
        Path pal = project.assets("palettes").resolve(nom + ".pal");
        if (Files.exists(pal)) return Palette.load(pal);
        def.save(pal);
        return def;
    }

    public static Palette defaultScreen() {
        return Palette.of(0x001, 0x00f, 0x0f0, 0xfff, 0xf00, 0xff0, 0x0ff, 0xf0f, 0x666, 0x00a, 0x0a0, 0xaaa, 0xa00, 0xfa0, 0x06f, 0xf6a);
    }

    public static Palette defaultSprites() {
        return Palette.of(0x000, 0xfff, 0xaaf, 0x66f, 0xf44, 0xfa0, 0xff4, 0x4f4, 0x0aa, 0xf4f, 0xa4f, 0x888, 0x444, 0x0ff, 0xff8, 0xf80);
    }

    /**
     * Formats the first n colours as comma-separated 4-digit hex words from Palette.asicWord; the
     * plus argument is not read.
     */
    private static String words(int[] rgb, int n, boolean plus) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(i > 0 ? "," : "").append(String.format("#%04X", Palette.asicWord(rgb[i])));
        return sb.toString();
    }

    /** Adresse video de chaque ligne de l'ecran. */
    private void lineAddr() {
        // Emits 200 words, one per screen line, eight per dw line.
        emit("line_addr:                              ; adresse de chaque ligne de l'ecran (&C000)");
        for (int l = 0; l < 200; l += 8) {
            StringBuilder sb = new StringBuilder(" dw ");
            for (int k = 0; k < 8; k++) {
                int y = l + k;
                // Each character row of 8 lines advances by 80 bytes, and each line within a row
                // by #800. For example y = 9 gives #C000 + 1*80 + 1*#800 = #C850.
                int addr = 0xc000 + (y / 8) * 80 + (y % 8) * 0x800;
                sb.append(k > 0 ? "," : "").append(String.format("#%04X", addr));
            }
            emit(sb.toString());
        }
    }

    private void sprites(Path out) throws IOException {
        // Files are listed once and this order fixes the sprite numbering used by F_ constants,
        // spriteNames and animations.
        List<Path> files = project.list("sprites", "spr");
        spriteNames = new ArrayList<>();
        for (Path f : files) spriteNames.add(Project.baseName(f).toLowerCase(Locale.ROOT));
        // numero alloue a chaque sprite : index sur le CPC, 1re image 16x16 sur le CPC+
        int idS = 0;
        // spriteFirst is rebuilt on each call. On the CPC it is filled here with 0..n-1; on the
        // CPC+ it is filled later with the first 16x16 image of each sprite.
        spriteFirst.clear();
        if (!project.target.plus) for (int i = 0; i < files.size(); i++) spriteFirst.add(i);
        if (!project.target.plus) {
            // CPC : le numero est l'index du sprite
            for (Path f : files) emit("F_" + Project.ident(f) + " equ " + idS++);
        }
        // NB_FRAMES is the number of sprite files, whatever the target.
        emit("NB_FRAMES equ " + files.size());
        // sprites_m0.bin : les pixels en mode 0, deux pixels par octet
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        for (Path f : files) {
            Sprite sp = Sprite.load(f);
            // Two mode 0 pixels per byte, rounded up. A 5-pixel-wide sprite uses 3 bytes per line,
            // and its last byte has the right pixel set to ink 0.
            int w = (sp.w + 1) / 2;                          // octets par ligne
            // M0_ is the byte offset of this sprite in sprites_m0.bin, taken before its bytes are
            // written.
            emit("M0_" + Project.ident(f) + " equ " + bin.size()
                    + "          ; " + sp.w + "x" + sp.h + ", " + (w * sp.h) + " octets dans sprites_m0.bin");
            for (int y = 0; y < sp.h; y++)
                for (int x = 0; x < w * 2; x += 2) {
                    // The right pixel falls outside the sprite on odd widths and is then ink 0;
                    // the left pixel is always inside, since x stays below 2*w-1.
                    int p0 = sp.px[y][x], p1 = x + 1 < sp.w ? sp.px[y][x + 1] : 0;
                    bin.write(mode0(p0, 0) | mode0(p1, 1));
                }
        }
        emit("SPRITES_M0_SIZE equ " + bin.size());
        Files.write(out.resolve("sprites_m0.bin"), bin.toByteArray());

        if (project.target.plus) {
            // CPC+ : images 16x16 contigues pour les sprites materiels de l'ASIC
            ByteArrayOutputStream hard = new ByteArrayOutputStream();
            int hw = 0;
            for (Path f : files) {
                Sprite sp = Sprite.load(f);
                // One 16x16 image per started 16 lines, at least one. For example a 40-line sprite
                // gives 3 images, 768 bytes.
                int imgs = Math.max(1, (sp.h + 15) / 16);     // images 16x16 verticales
                if (sp.w > 16) messages.add(f.getFileName() + " : sprite materiel limite a 16 pixels de large");
                // On the CPC+ the F_ number is the index of the sprite's first 16x16 image in
                // sprites.bin, not the sprite's index.
                emit("F_" + Project.ident(f) + " equ " + hw);
                spriteFirst.add(hw);
                if (imgs > 1) emit("H_" + Project.ident(f) + " equ " + imgs
                        + "                ; " + sp.h + " lignes : " + imgs + " images 16x16");
                // Each image is 256 bytes, one byte per pixel holding the low 4 bits of the ink.
                // Pixels beyond the sprite's width or height are 0, and columns past 16 are
                // dropped.
                for (int i = 0; i < imgs; i++)                 // 256 octets, un pixel par octet
                    for (int y = 16 * i; y < 16 * i + 16; y++)
                        for (int x = 0; x < 16; x++)
                            hard.write(y < sp.h && x < sp.w ? sp.px[y][x] & 15 : 0);
                hw += imgs;
            }
            emit("NB_HWIMG equ " + hw + "                ; images 16x16 dans sprites.bin (256 octets chacune)");
            // 64 images of 256 bytes fill exactly 16384 bytes, so a 65th image goes past one 16 KB
            // page.
            if (hw > 64) messages.add("attention : " + hw + " images 16x16, plus de 64 : sprites.bin depasse une page de 16 Ko");
            // With no sprite, sprites.bin still contains one blank 256-byte image rather than
            // being empty.
            if (files.isEmpty()) hard.write(new byte[256]);          // projet sans sprite : une image vide
            Files.write(out.resolve("sprites.bin"), hard.toByteArray());
            // The CPC+ build stops here; spr_table and the masked sprite data below are only for
            // the classic CPC.
            return;
        }

        // spr_table holds one word per sprite, the address of its spr_ label, in file order, so it
        // can be indexed by the F_ number.
        emit("spr_table:");
        for (Path f : files) emit(" dw spr_" + Project.ident(f).toLowerCase(Locale.ROOT));
        // Starts at 1, so SPR_MAX_BYTES is never 0 even without sprites.
        int maxBytes = 1;
        for (Path f : files) {
            Sprite sp = Sprite.load(f);
            int w = (sp.w + 1) / 2;                          // octets par ligne
            // Counts width in bytes times height, so the mask bytes written alongside the data are
            // not counted.
            maxBytes = Math.max(maxBytes, w * sp.h);
            // Each spr_ block starts with its width in bytes and its height.
            emit("spr_" + Project.ident(f).toLowerCase(Locale.ROOT) + ":  db "
                    + w + "," + sp.h + "   ; " + sp.w + "x" + sp.h + " pixels mode 0");
            for (int y = 0; y < sp.h; y++) {
                StringBuilder sb = new StringBuilder(" db ");
                for (int x = 0; x < w * 2; x += 2) {
                    int p0 = x < sp.w ? sp.px[y][x] : 0, p1 = x + 1 < sp.w ? sp.px[y][x + 1] : 0;
                    // Ink 0 is transparent. The mask keeps the screen bits of a transparent pixel:
                    // #AA for the left pixel and #55 for the right, which are exactly the bits
                    // mode0 uses for those positions.
                    int masque = (p0 == 0 ? 0xaa : 0) | (p1 == 0 ? 0x55 : 0);
                    // Each screen byte is written as a mask byte followed by the data byte, so
                    // each sprite line takes 2*w bytes.
                    int data = mode0(p0, 0) | mode0(p1, 1);
                    sb.append(x > 0 ? "," : "").append(String.format("#%02X,#%02X", masque, data));
                }
                emit(sb.toString());
            }
        }
        emit("SPR_MAX_BYTES equ " + maxBytes + "          ; plus grand sprite (octets)");
    }

    /** Encode un pixel en mode 0 a la position (gauche/droite) d'un octet. */
    public static int mode0(int p, int cote) {
        // Spreads the 4 ink bits over bits 7, 3, 5 and 1 of the byte for the left pixel. For
        // example p = 1 gives #80 and p = 15 gives #AA.
        int lo = ((p & 1) << 7) | ((p & 2) << 2) | ((p & 4) << 3) | ((p & 8) >> 2);
        // The right pixel uses the same bits shifted one place down, so p = 15 gives #55.
        return cote == 0 ? lo : lo >> 1;
    }

    /** Encode un pixel (0-3) en mode 1 a la position k (0-3, de gauche) d'un octet. */
    public static int mode1(int p, int k) {
        // The low ink bit goes to bit 7-k and the high ink bit to bit 3-k. For example p = 3, k =
        // 0 gives #80 | #08 = #88.
        int hi = (p >> 1) & 1, lo = p & 1, b = 7 - k;
        return ((lo << b) | (hi << (3 - k)));
    }

    // ---- sons : assets/sons/*.snd -> listes de mots 16 bits, une par son ----
    private void sounds() throws IOException {
        // Each sound file is compiled by SoundCompiler; its errors are added to messages, and the
        // words it produced are still emitted.
        List<Path> files = project.list("sons", "snd");
        emit("snd_lists:");
        // ofs counts bytes from snd_lists; each id_OFS is the offset of that sound's first word.
        int ofs = 0;
        for (Path f : files) {
            SoundCompiler.Result r = SoundCompiler.compile(Files.readString(f, StandardCharsets.UTF_8));
            for (String e : r.errors) messages.add(f.getFileName() + " : " + e);
            String id = Project.ident(f);
            emit(id + "_OFS equ " + ofs);
            emit(id + "_SPEED equ " + r.speed);
            emit(id + "_CH equ " + r.channel);
            List<Integer> w = r.words;
            // Words are split into dw lines of at most 12 so each assembler line stays short.
            for (int i = 0; i < w.size(); i += 12) {            // 12 mots par ligne
                StringBuilder sb = new StringBuilder(" dw ");
                for (int j = i; j < Math.min(w.size(), i + 12); j++) sb.append(j > i ? "," : "").append(String.format("#%04X", w.get(j)));
                emit(sb.toString());
            }
            // Two bytes per word; the final value becomes SND_LISTS_SIZE.
            ofs += 2 * w.size();
        }
        emit("SND_LISTS_SIZE equ " + ofs);
        // CPC+ : les memes listes servent au DMA
        if (project.target.plus) {
            // On the CPC+ no separate DMA data is made: dma_lists is an alias of the same bytes.
            emit("dma_lists equ snd_lists");
            emit("DMA_LISTS_SIZE equ SND_LISTS_SIZE");
        }
    }

    /** Conversion des images PNG en octets d'ecran du mode courant. */
    private void images(Path out, Palette ecran) throws IOException {
        // Converts each PNG to screen bytes for the current mode, keeping it either in the program
        // or in a 16 KB bank file.
        List<Path> files = project.list("images", "png");
        int mode = project.screenMode;
        // Pixels per byte: 2 in mode 0, 4 in mode 1, 8 in mode 2. ncol limits the colour search to
        // the inks the mode can show.
        int ppb = mode == 0 ? 2 : (mode == 1 ? 4 : 8);
        int ncol = mode == 0 ? 16 : (mode == 1 ? 4 : 2);
        // images sans suffixe : incluses au programme ; avec @n (n >= 4, CPC) : banque chargee depuis la disquette
        Map<Integer, ByteArrayOutputStream> banks = new TreeMap<>();
        StringBuilder inc = new StringBuilder();
        for (Path f : files) {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(f.toFile());
            if (img == null) { messages.add(f.getFileName() + " : image illisible"); continue; }
            String nom = Project.baseName(f);
            int bank = 0;
            if (nom.contains("@")) {
                // The number after @ selects the bank and is removed from the name, so "title@5"
                // is handled as image TITLE in bank 5. Any other text after @ is reported and the
                // image skipped.
                try { bank = Integer.parseInt(nom.substring(nom.indexOf('@') + 1)); }
                catch (NumberFormatException e) { messages.add(f.getFileName() + " : numero de banque invalide apres @"); continue; }
                nom = nom.substring(0, nom.indexOf('@'));
            }
            // Upper case, with every character outside A-Z, 0-9 and _ replaced by _, to build the
            // label.
            String id = nom.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_");
            // Width in bytes rounded up. For example a 10-pixel image in mode 1 takes 3 bytes per
            // line, and the padding pixels are ink 0.
            int w = (img.getWidth() + ppb - 1) / ppb;
            int hImg = img.getHeight();
            byte[] data = new byte[w * hImg];
            for (int y = 0; y < hImg; y++)
                for (int x = 0; x < w * ppb; x++) {
                    int p = 0;
                    if (x < img.getWidth()) {
                        int argb = img.getRGB(x, y);
                        // A pixel with alpha below 128 stays ink 0; otherwise it takes the nearest
                        // screen ink as the target would show it.
                        if ((argb >>> 24) >= 128) p = nearest(argb, ecran, ncol, project.target);
                    }
                    int bits = mode == 0 ? mode0(p, x % 2) : (mode == 1 ? mode1(p, x % 4) : ((p & 1) << (7 - x % 8)));
                    // The array starts at zero and each pixel ORs its own bits into its byte, so
                    // the pixels of one byte combine without masking.
                    data[y * w + x / ppb] |= bits;
                }
            emit("IMG_" + id + "_W equ " + w + "               ; largeur en octets");
            emit("IMG_" + id + "_H equ " + hImg);
            // Bank numbers below 4, including images without @, and every CPC+ image go into the
            // program through an incbin in images.inc.
            if (bank < 4 || project.target.plus) {
                // CPC+ ou banque < 4 : incluse au programme
                Files.write(out.resolve("img_" + id.toLowerCase(Locale.ROOT) + ".bin"), data);
                inc.append(String.format("IMG_%s: incbin \"img_%s.bin\"%n", id, id.toLowerCase(Locale.ROOT)));
                continue;
            }
            // Banked images need at least 128 KB; otherwise the image is reported and skipped, and
            // only its size constants are left.
            if (project.ramKb < 128) { messages.add(f.getFileName() + " : banque " + bank
                    + " impossible avec " + project.ramKb + " Ko"); continue; }
            // Images with the same bank number are appended one after another in one buffer. The
            // TreeMap keeps banks in ascending order for extra_files and save.inc.
            ByteArrayOutputStream bc = banks.computeIfAbsent(bank, k -> new ByteArrayOutputStream());
            // The image's address is #4000 plus the bytes already in its bank, which is where the
            // bank appears once selected.
            emit("IMG_" + id + " equ #" + Integer.toHexString(0x4000 + bc.size()).toUpperCase());
            emit("IMG_" + id + "_BANK equ #" + Integer.toHexString(bankConfig(bank)).toUpperCase()
                    + "     ; a passer a bank_set");
            bc.write(data);
            // The warning is added once the bank's total passes 16384 bytes; the data is still
            // written.
            if (bc.size() > 0x4000) messages.add("banque " + bank + " : plus de 16 Ko !");
        }
        // incbin inclus par le programme principal
        dataIncl.append(inc);
        // table des donnees sur disquette, chargees au demarrage
        emit("extra_files:                            ; banque, adresse, nom (charges au demarrage)");
        // save.inc is built only for the classic CPC: it saves the program, then each bank file,
        // to the disk image given by project.output.
        StringBuilder sav = new StringBuilder("; sauvegarde sur la disquette (GX Studio)\n");
        for (var e : banks.entrySet()) {
            String nomf = "BANK" + e.getKey() + ".BIN";
            Files.write(out.resolve(nomf.toLowerCase(Locale.ROOT)), e.getValue().toByteArray());
            // Each extra_files entry is a config byte from bankConfig, load address #4000, the
            // name length and the name, for example BANK5.BIN with length 9.
            emit(String.format(" db #%02X : dw #4000 : db %d,\"%s\"",
                    bankConfig(e.getKey()), nomf.length(), nomf));
        }
        // A zero byte ends the extra_files table; it is emitted even when there are no banks.
        emit(" db 0");
        if (!project.target.plus) {
            String dsk = project.output().toAbsolutePath().toString();
            // The program is saved from cpc_start to code_end under the project's short name.
            sav.append(String.format("        save \"%s.BIN\",cpc_start,code_end-cpc_start,DSK,\"%s\"%n",
                    project.shortName(), dsk));
            for (var e : banks.entrySet())
                sav.append(String.format("        bank%n        org #4000%n        incbin \"%s\"%n"
                        + "        save \"BANK%d.BIN\",#4000,%d,DSK,\"%s\"%n",
                        out.resolve("bank" + e.getKey() + ".bin").toAbsolutePath(), e.getKey(),
                        e.getValue().size(), dsk));
            // save.inc is written even with no bank, since it always holds the program's own save
            // line.
            Files.writeString(out.resolve("save.inc"), sav.toString(), StandardCharsets.UTF_8);
        }
    }

    // ---- tuiles : assets/tuiles/*.til -> octets d'ecran, tuile apres tuile ----
    private int ppb() { return project.screenMode == 0 ? 2 : project.screenMode == 1 ? 4 : 8; }

    /**
     * Encodes pixel p at pixel column x for the current screen mode. Mode 1 keeps 2 ink bits and
     * mode 2 keeps 1, so higher inks are cut to their low bits.
     */
    private int enc(int p, int x) {
        int m = project.screenMode;
        return m == 0 ? mode0(p, x % 2) : m == 1 ? mode1(p & 3, x % 4) : (p & 1) << (7 - x % 8);
    }

    /**
     * Writes each tileset as one binary, tile after tile and line after line, with its size
     * constants and its flag table.
     */
    private void tiles(Path out) throws IOException {
        for (Path f : project.list("tuiles", "til")) {
            Tileset t = Tileset.load(f);
            String id = Project.ident(f);
            int ppb = ppb();
            // A width that is not a multiple of the pixels per byte is reported, but the tiles are
            // still written, padded with ink 0.
            if (t.w % ppb != 0) messages.add(f.getFileName() + " : largeur " + t.w
                    + " non multiple de " + ppb + " pixels (mode " + project.screenMode + ")");
            int w = (t.w + ppb - 1) / ppb;
            // Each tile takes w*h bytes, so tile i begins at offset i*w*h in the file.
            byte[] bin = new byte[w * t.h * t.tiles.size()];
            int ofs = 0;
            for (int[][] tl : t.tiles)
                for (int y = 0; y < t.h; y++) {
                    for (int x = 0; x < w * ppb; x++) {
                        int p = x < t.w ? tl[y][x] : 0;
                        // Each pixel ORs its bits into the zeroed byte at ofs + x/ppb.
                        bin[ofs + x / ppb] |= enc(p, x);
                    }
                    // ofs advances one line of w bytes at a time, so tiles follow each other with
                    // no gap.
                    ofs += w;
                }
            Files.write(out.resolve("tiles_" + id.toLowerCase(Locale.ROOT) + ".bin"), bin);
            dataIncl.append(String.format("TILES_%s: incbin \"tiles_%s.bin\"%n", id, id.toLowerCase(Locale.ROOT)));
            emit("TILES_" + id + "_W equ " + w + "            ; largeur d'une tuile (octets)");
            emit("TILES_" + id + "_H equ " + t.h + "            ; hauteur (lignes)");
            emit("TILES_" + id + "_N equ " + t.tiles.size() + "            ; nombre de tuiles");
            StringBuilder fl = new StringBuilder("TFLAGS_" + id + ":  db ");
            // One flag byte per entry of t.flags, in tile order.
            for (int i = 0; i < t.flags.size(); i++) fl.append(i > 0 ? "," : "").append(t.flags.get(i));
            emit(fl + "   ; attributs (bit 0 = solide)");
        }
    }

    // ---- cartes : assets/cartes/*.map -> numeros de tuile, une case par octet ----
    private void maps(Path out) throws IOException {
        for (Path f : project.list("cartes", "map")) {
            TileMap m = TileMap.load(f);
            String id = Project.ident(f);
            // One byte per cell, row by row; the cast keeps only the low 8 bits of each tile
            // number, so values above 255 wrap.
            byte[] bin = new byte[m.w * m.h];
            for (int y = 0; y < m.h; y++)
                for (int x = 0; x < m.w; x++) bin[y * m.w + x] = (byte) m.cells[y][x];
            Files.write(out.resolve("map_" + id.toLowerCase(Locale.ROOT) + ".bin"), bin);
            dataIncl.append(String.format("MAP_%s: incbin \"map_%s.bin\"%n", id, id.toLowerCase(Locale.ROOT)));
            emit("MAP_" + id + "_W equ " + m.w + "            ; largeur (cases)");
            emit("MAP_" + id + "_H equ " + m.h + "            ; hauteur (cases)");
            // The tileset name is turned into an identifier the same way Project.ident output is
            // used elsewhere, so it can name the TILES_ labels.
            String tset = m.tileset.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_");
            // The existence test uses the raw tileset name. A missing tileset is only reported,
            // and MAP_id_TILES is then not defined.
            if (!Files.exists(project.assets("tuiles").resolve(m.tileset + ".til")))
                messages.add(f.getFileName() + " : jeu de tuiles '" + m.tileset + "' introuvable");
            else emit("MAP_" + id + "_TILES equ TILES_" + tset + "   ; son jeu de tuiles");
        }
    }

    // ---- scenes : assets/scenes/*.scn -> cartes, objets et zones du loader de scene ----

    /** Identifiant d'assembleur : majuscules, autres caracteres remplaces par _. */
    private static String id(String s) { return s.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_"); }

    /**
     * Emits catalog constants first, then one scene block per .scn file into images.inc: a header,
     * the object list, the zone list and the strings.
     */
    private void scenes() throws IOException {
        List<Path> files = project.list("scenes", "scn");
        // Catalog kinds are emitted even when there is no scene file, so K_, Z_ and P_ constants
        // always exist.
        SceneCatalog catalog = SceneCatalog.load(project);
        // types d'objets et de zones du catalogue (assets/objets.txt) -> constantes + proprietes
        for (SceneCatalog.Kind k : catalog.kinds) {
            // Objects get K_ and zones get Z_, followed by the kind name; the value is the catalog
            // id written into each entry.
            String pfx = (k.zone ? "Z_" : "K_") + id(k.name);
            emit(pfx + " equ " + k.id + "            ; " + (k.zone ? "zone " : "objet ") + k.name);
            for (int i = 0; i < k.params.size(); i++) {
                SceneCatalog.Param p = k.params.get(i);
                emit("P_" + id(k.name) + "_" + id(p.name) + " equ " + i + "            ; propriete " + p.name);
                for (int j = 0; j < p.choices.size(); j++)        // indice de chaque choix
                    emit(id(k.name) + "_" + id(p.name) + "_" + id(p.choices.get(j)) + " equ " + j);
            }
        }
        // Without any scene file, no SCENE_ constant and no scene block is produced.
        if (files.isEmpty()) return;
        // SCENE_ constants give each type's index in GameScene.TYPES, the same number stored in a
        // scene's first byte.
        for (int i = 0; i < GameScene.TYPES.size(); i++)
            emit("SCENE_" + GameScene.TYPES.get(i).toUpperCase(Locale.ROOT) + " equ " + i);
        StringBuilder sb = new StringBuilder("; ---- scenes (assets/scenes) ----\n");
        for (Path f : files) {
            GameScene scn = GameScene.load(f);
            String id = Project.ident(f);
            String lid = id.toLowerCase(Locale.ROOT);
            // A type not in GameScene.TYPES gives -1 from indexOf and is clamped to 0, the first
            // type.
            int type = Math.max(0, GameScene.TYPES.indexOf(scn.type));
            // on ignore les types inconnus, on trie les objets selon le type de scene
            List<GameScene.Entry> ents = new ArrayList<>(), zones = new ArrayList<>();
            // Entries whose kind is missing from the catalog are reported and left out; the others
            // are split into objects and zones.
            for (GameScene.Entry e : scn.entries) {
                if (catalog.kind(e.zone, e.kind) == null) {
                    messages.add(f.getFileName() + " : type inconnu '" + e.kind + "' (objets.txt)");
                    continue;
                }
                (e.zone ? zones : ents).add(e);
            }
            // Type 0 sorts objects by ascending x and type 1 by descending y; other types keep
            // file order.
            if (type == 0) ents.sort(Comparator.comparingInt(e -> e.x));
            if (type == 1) ents.sort((a, b) -> Integer.compare(b.y, a.y));
            if (ents.size() > 255 || zones.size() > 255) messages.add(f.getFileName() + " : plus de 255 objets ou zones");
            // carte et jeu de tuiles de la scene
            String mapName = scn.map == null ? "" : scn.map.trim();
            // The map counts only when its .map file exists; a named map that is absent is
            // reported and the scene is built as if it had none.
            boolean hasMap = !mapName.isEmpty() && Files.exists(project.assets("cartes").resolve(mapName + ".map"));
            if (!mapName.isEmpty() && !hasMap) messages.add(f.getFileName() + " : carte '" + mapName + "' introuvable");
            String map = "MAP_" + id(mapName), tset = "";
            // The map file is loaded again only to read its tileset name for the TILES_ and
            // TFLAGS_ labels.
            if (hasMap) tset = id(TileMap.load(project.assets("cartes").resolve(mapName + ".map")).tileset);
            sb.append("SCN_").append(id).append(":                    ; ").append(scn.type)
                    .append(", carte ").append(mapName.isEmpty() ? "(aucune)" : mapName).append('\n');
            // The header starts with the type, the object count and the zone count, each count
            // capped at 255 to fit a byte.
            sb.append(String.format(" db %d,%d,%d%n", type, Math.min(255, ents.size()), Math.min(255, zones.size())));
            // With a map the header holds map and tile sizes, a zero pad byte, and the map, tiles
            // and flags addresses; without one the same 5 bytes and 3 words are zero, so the
            // layout is the same either way.
            if (hasMap) {
                sb.append(String.format(" db %s_W,%s_H,TILES_%s_W,TILES_%s_H,0%n", map, map, tset, tset));
                sb.append(String.format(" dw %s,TILES_%s,TFLAGS_%s%n", map, tset, tset));
            } else sb.append(" db 0,0,0,0,0\n dw 0,0,0\n");
            // The last header words point to the object list and the zone list that follow.
            sb.append(String.format(" dw scn_%s_o,scn_%s_z%n", lid, lid));
            // textes des proprietes de type texte, places apres les entrees
            List<String> texts = new ArrayList<>();
            sb.append("scn_").append(lid).append("_o:\n");
            for (GameScene.Entry e : ents) sb.append(entry(catalog, e, lid, texts, f));
            sb.append("scn_").append(lid).append("_z:\n");
            for (GameScene.Entry e : zones) sb.append(entry(catalog, e, lid, texts, f));
            // Strings collected by entry are emitted after both lists as scn_scene_sN labels, each
            // followed by a zero byte.
            for (int i = 0; i < texts.size(); i++) sb.append("scn_").append(lid).append("_s").append(i).append(": db ").append(texts.get(i)).append(",0\n");
        }
        // Scene data goes to images.inc, not gen.asm, like the other incbin data.
        dataIncl.append(sb);

    }

    /** Une entree : type, X, Y, [W, H en zone], puis les proprietes p1..p4 (texte = adresse). */
    private String entry(SceneCatalog cat, GameScene.Entry e, String scene, List<String> texts, Path f) {
        // The kind is always found here, since scenes only passes entries that catalog.kind
        // already matched.
        SceneCatalog.Kind kind = cat.kind(e.zone, e.kind);
        // Each entry starts with a kind byte and X, Y words; a zone adds W and H to the same dw.
        StringBuilder sb = new StringBuilder(String.format(" db %d : dw %d,%d", kind.id, e.x, e.y));
        if (e.zone) sb.append(String.format(",%d,%d", e.w, e.h));
        // Exactly four property words are written for every entry; properties beyond four are not
        // written, and missing ones are 0.
        for (int i = 0; i < SceneCatalog.MAX_PARAMS; i++) {   // quatre proprietes generiques p1..p4
            String v = "0";
            if (i < kind.params.size()) {
                SceneCatalog.Param p = kind.params.get(i);
                // A property absent from the entry takes the catalog default.
                String raw = e.params.getOrDefault(p.name, p.def);
                if (p.sceneRef) {
                    // A scene reference becomes the address of the target scene's SCN_ label, or 0
                    // when empty or when the .scn file is absent.
                    String name = raw.replace("\"", "").trim();
                    if (name.isEmpty()) v = "0";
                    else if (!Files.exists(project.assets("scenes").resolve(name + ".scn"))) {
                        messages.add(f.getFileName() + " : " + e.kind + "." + p.name + " : scene '" + name + "' introuvable");
                        v = "0";
                    } else v = "SCN_" + id(name);     // adresse de la scene destination
                } else if (p.text) {
                    // texte : accents retires, majuscules
                    String t = java.text.Normalizer.normalize(raw.startsWith("\"") ? raw : "\"" + raw + "\"",
                            java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT)
                            .replaceAll("[^\"A-Z0-9 !?:.,'()/+-]", " ");
                    // An empty string becomes 0. Otherwise the text is queued and v names its
                    // label, numbered by its place in texts, so the label matches the order of
                    // output.
                    if (t.equals("\"\"")) v = "0";
                    else { v = "scn_" + scene + "_s" + texts.size(); texts.add(t); }
                } else if (!p.choices.isEmpty()) {        // liste : le reglage donne son indice
                    // A choice is stored as its index in the list; an unknown value is reported
                    // and stored as 0, the first choice.
                    int k = p.choices.indexOf(raw);
                    if (k < 0) { messages.add(f.getFileName() + " : " + e.kind + "." + p.name
                            + " = '" + raw + "' (choix : " + String.join(", ", p.choices) + ")"); k = 0; }
                    v = Integer.toString(k);
                } else try { v = Integer.toString(Integer.parseInt(raw.trim()) & 0xffff); }
                catch (NumberFormatException x) {
                    // A plain value is parsed as an int and kept to 16 bits, so -1 is stored as
                    // 65535; a value that does not parse is reported and left at 0.
                    messages.add(f.getFileName() + " : " + e.kind + "." + p.name + " = '" + raw + "' n'est pas un nombre");
                }
            }
            sb.append(',').append(v);
        }
        return sb.append("   ; ").append(e.kind).append('\n').toString();
    }

    // ---- animations : assets/animations/*.ani -> suite des numeros d'images ----
    private void animations() throws IOException {
        // Each animation is a count, delay and mode byte, then one image number per frame.
        for (Path f : project.list("animations", "ani")) {
            Animation ani = Animation.load(f);
            String id = Project.ident(f);
            StringBuilder sb = new StringBuilder();
            for (String fr : ani.frames) {
                // Frames are matched to sprite files by lower-cased name; an unknown sprite is
                // reported and replaced by sprite 0.
                int s = spriteNames.indexOf(fr.toLowerCase(Locale.ROOT));
                if (s < 0) { messages.add(f.getFileName() + " : sprite '" + fr + "' introuvable"); s = 0; }
                // The frame number is the sprite's spriteFirst entry: its index on the CPC, its
                // first 16x16 image on the CPC+.
                int img = s < spriteFirst.size() ? spriteFirst.get(s) : s;
                sb.append(",").append(img);
            }
            // An empty animation is reported and gets one frame 0, so the count written below is
            // 1.
            if (ani.frames.isEmpty()) { messages.add(f.getFileName() + " : animation vide"); sb.append(",0"); }
            emit(String.format("ANIM_%s:  db %d,%d,%d%s   ; nombre, delai, mode (0 boucle, 1 une fois, 2 aller-retour), images",
                    id, Math.max(1, ani.frames.size()), ani.delay, ani.mode, sb));
        }
    }

    // ---- rasters : assets/rasters/*.ras -> tables pour raster_start ----
    private void rasters() throws IOException {
        List<Path> files = project.list("rasters", "ras");
        // No raster files means no output and no message on any target.
        if (files.isEmpty()) return;
        if (!project.target.plus) {            // le CPC classique n'a pas d'ASIC
            messages.add("rasters ignores : reserves au CPC+ et a la GX4000");
            return;
        }
        for (Path f : files) {
            RasterTable t = RasterTable.load(f);
            // Problems found by RasterTable.check are reported, but the table is still emitted.
            for (String msg : t.check()) messages.add(f.getFileName() + " : " + msg);
            String id = Project.ident(f);
            List<RasterTable.Entry> es = t.entries;

            emit("RASTER_" + id + ":                          ; table pour raster_start (type 4 : encre quelconque)");
            // An empty table is just the start byte 199, followed by the two closing commands.
            if (es.isEmpty()) { emit(" db 199"); }
            else {
                // The first byte is the line of the first entry, where the table starts.
                emit(" db " + es.get(0).line());
                // type 4 : mot = encre (4 bits hauts) et couleur ASIC, puis ligne de fin
                for (int i = 0; i < es.size(); i++) {
                    RasterTable.Entry en = es.get(i);
                    int fin = i + 1 < es.size() ? es.get(i + 1).line() : 199;
                    // The word holds the ink in its top 4 bits and the ASIC colour below. For
                    // example ink 3 gives #3000 ORed with the asicWord of the colour.
                    emit(String.format(" db 4 : dw #%04X : db %d       ; ligne %d : encre %d = #%03X",
                            ((en.ink() & 15) << 12) | Palette.asicWord(en.rgb()), fin,
                            en.line(), en.ink(), en.rgb()));
                }
            }
            // Every table ends with command 2 and then command 3, after the colour entries.
            emit(" db 2 : dw 0 : db ARM_LINE       ; fin d'image (ligne 199)");
            emit(" db 3 : dw 0 : db 0              ; armement (ligne 304)");
        }
    }

    /** Octet de configuration de la banque n (a partir de 4). */
    public static int bankConfig(int n) {
        // Groups banks by four: each group of four adds 8, and n%4 picks the bank within it. For
        // example n = 5 gives #C5 and n = 8 gives #CC.
        return 0xc4 + ((n - 4) / 4) * 8 + (n % 4);
    }

    /** Encre de la palette ecran la plus proche de la couleur, telle qu'affichee sur la cible. */
    private static int nearest(int argb, Palette pal, int n, Target t) {
        // Keeps the top 4 bits of each 8-bit channel to build a 12-bit colour. For example
        // #FF80FF40 gives #F84.
        int c = ((argb >> 20) & 15) << 8 | ((argb >> 12) & 15) << 4 | ((argb >> 4) & 15);
        int best = 0, bd = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            // Distance is measured to the palette colour as Palette.shown reports it for the
            // target. On equal distance the lower ink wins, because only a strictly smaller
            // distance replaces it.
            int d = Palette.dist(Palette.shown(pal.rgb[i], t), c);
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }
}
