/*
 * Turns Z80 machine code into text, one instruction at a time, using an opcode table loaded from a
 * resource when the class initialises. one() reads bytes through a caller-supplied function, so it
 * works on any memory view. It tries the four-byte DD/FD CB form first, then grows a key of up to
 * three opcode bytes until the table matches. Operand placeholders in the mnemonic are replaced by
 * the bytes that follow, and unknown opcodes become a single db byte.
 */
package fr.lansavel.emu;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntUnaryOperator;

/**
 * Lightweight Z80 disassembler driven by the {@code z80_opcodes.txt} resource
 * next to the class, one {@code key:mnemonic} per line.
 * The opcode bytes form the key; the DD/FD-prefixed CB instruction is packed
 * as {@code (prefix << 16) | 0xCB00 | op}.
 * {@code *} marks an 8-bit operand, '**' a 16-bit operand.
 */
public final class Disassembler {

    /** One disassembled instruction: its start address, byte size and text. */
    public record Line(int address, int size, String text) { }

    /**
     * Keyed by the opcode bytes read as one big-endian number, so ED B0 is 0xEDB0.
     */
    private static final Map<Long, String> OPS = new HashMap<>();

    static {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(Disassembler.class
                .getResourceAsStream("z80_opcodes.txt"), StandardCharsets.ISO_8859_1))) {
            String line;
            while ((line = r.readLine()) != null) {
                int c = line.indexOf(':');
                if (c < 0) continue;
                // Long.decode accepts decimal, 0x-prefixed or #-prefixed keys. Lines without a
                // colon are skipped.
                OPS.put(Long.decode(line.substring(0, c).trim()), line.substring(c + 1));
            }
        } catch (Exception e) {
            // A missing resource makes the reader fail, and the whole class then fails to
            // initialise.
            throw new IllegalStateException("z80_opcodes.txt introuvable", e);
        }
    }

    private Disassembler() { }

    /**
     * The $ prefix matches the hex style of the table. Masking keeps negative targets in 16 bits.
     */
    private static String h4(int v) { return String.format("$%04x", v & 0xFFFF); }
    private static String h2(int v) { return String.format("$%02x", v & 0xFF); }

    /** Disassembles the instruction starting at {@code addr0}, reading bytes through {@code b}. */
    public static Line one(int addr0, IntUnaryOperator b) {
        int a = addr0 & 0xFFFF;
        int op = b.applyAsInt(a) & 0xFF;
        // IX/IY-prefixed CB (DD CB d xx), which is four bytes long
        if ((op == 0xDD || op == 0xFD) && (b.applyAsInt((a + 1) & 0xFFFF) & 0xFF) == 0xCB) {
            // In this form the displacement comes before the final opcode byte. Example: DD CB 05
            // 06 looks up 0xDDCB06 and puts $05 in the placeholder.
            int d = b.applyAsInt((a + 2) & 0xFFFF) & 0xFF;
            int sub = b.applyAsInt((a + 3) & 0xFFFF) & 0xFF;
            String mnem = OPS.get(((long) op << 16) | 0xCB00L | sub);
            if (mnem != null) {
                // replaceFirst treats $ in the replacement as a group reference, so it is escaped.
                String disp = h2(d).replace("$", "\\$");    // escape "$" for replaceFirst
                return new Line(a, 4, mnem.replaceFirst("\\*", disp));
            }
        }
        // Each miss appends the next byte and retries, with at most three bytes of key. Operands
        // are read only after a match.
        long n = 0;
        int pos = a;
        int grp = 0;
        while (grp < 3) {
            n = (n << 8) + (b.applyAsInt(pos++ & 0xFFFF) & 0xFF);
            String m = OPS.get(n);
            if (m == null) { ++grp; continue; }
            if (m.contains("**")) {
                int lo = b.applyAsInt(pos++ & 0xFFFF) & 0xFF;
                int hi = b.applyAsInt(pos++ & 0xFFFF) & 0xFF;
                // The word operand is little-endian. Example: bytes 34 12 give $1234.
                m = m.replaceFirst("\\*\\*", "\\" + h4(lo | (hi << 8)));
            }
            while (m.indexOf('*') >= 0) {
                int v = b.applyAsInt(pos++ & 0xFFFF) & 0xFF;
                m = m.replaceFirst("\\*", "\\" + h2(v));
                if (m.startsWith("jr") || m.startsWith("djnz")) {
                    // pos already points past the displacement, so it is the base. Example: jr at
                    // 0x1000 with 0xFE shows target $1000.
                    m += "  ; " + h4(pos + (byte) v);
                }
            }
            return new Line(a, pos - a, m);
        }
        // Only the first byte is consumed, and it is printed in lowercase hex without zero
        // padding.
        return new Line(a, 1, "db $" + Integer.toHexString(op));
    }
}
