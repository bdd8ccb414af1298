/*
 * Le processeur Z80 du CPC. step() exécute une instruction (préfixes CB, ED, DD, FD, DD CB et
 * FD CB compris, formes non documentées IXh/IXl/IYh/IYl et SLL) ou accepte une interruption, met
 * sa durée dans cyc (T-états à 4 MHz, arrondis au multiple de 4 supérieur comme le fait le gate
 * array) puis avance toute la machine par cpc.tick(cyc). La mémoire, les ports et l'acquittement
 * passent uniquement par les méthodes read/write/in/out/intAck de Cpc. Aucune exception : toutes
 * les valeurs sont masquées.
 */
package fr.lansavel.emu;

/**
 * Z80 : registres 8 bits séparés, IX/IY/SP/PC sur 16 bits, jeu secondaire dans AFx..HLx.
 * Décodage par champs x/y/z de l'opcode ; le préfixe DD/FD remplace HL par IX/IY le temps
 * d'une instruction (champ {@link #xy}).
 */
final class Z80 {

    private final Cpc cpc;

    int PC, SP, IX, IY, AFx, BCx, DEx, HLx, I, R, Rb7, IM, IFF1, IFF2;
    int EI_issued;                  // 1 pendant l'instruction qui suit EI (interruption retardée)
    int int_pending;                // ligne /INT (niveau), relâchée par cpc.intAck()
    int cyc;                        // durée du dernier step() en T-états (multiple de 4)
    int A, F, B, C, D, E, H, L;
    boolean halted;                 // PC reste sur le HALT tant que c'est vrai

    private int xy;                 // 0 : HL, 1 : IX, 2 : IY (préfixe de l'instruction en cours)
    private int t;                  // T-états de l'instruction en cours

    static final int FC = 1, FN = 2, FP = 4, F3 = 8, FH = 16, F5 = 32, FZ = 64, FS = 128;

    /** S, Z et bits 3/5 d'un octet ; SZP y ajoute la parité paire. */
    private static final int[] SZ = new int[256], SZP = new int[256];

    static {
        for (int v = 0; v < 256; v++) {
            SZ[v] = v & (FS | F3 | F5) | (v == 0 ? FZ : 0);
            SZP[v] = SZ[v] | ((Integer.bitCount(v) & 1) == 0 ? FP : 0);
        }
    }

    /** Durées des opcodes sans préfixe (branches non prises ; CB/DD/ED/FD comptés à part). */
    private static final byte[] T_MAIN = {
        4,10, 7, 6, 4, 4, 7, 4, 4,11, 7, 6, 4, 4, 7, 4,
        8,10, 7, 6, 4, 4, 7, 4,12,11, 7, 6, 4, 4, 7, 4,
        7,10,16, 6, 4, 4, 7, 4, 7,11,16, 6, 4, 4, 7, 4,
        7,10,13, 6,11,11,10, 4, 7,11,13, 6, 4, 4, 7, 4,
        4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
        4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
        4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
        7, 7, 7, 7, 7, 7, 4, 7, 4, 4, 4, 4, 4, 4, 7, 4,
        4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
        4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
        4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
        4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
        5,10,10,10,10,11, 7,11, 5,10,10, 0,10,17, 7,11,
        5,10,10,11,10,11, 7,11, 5, 4,10,11,10, 0, 7,11,
        5,10,10,19,10,11, 7,11, 5, 4,10, 4,10, 0, 7,11,
        5,10,10, 4,10,11, 7,11, 5, 6,10, 4,10, 0, 7,11,
    };

    Z80(Cpc cpc) {
        this.cpc = cpc;
        reset();
    }

    /** Remise à zéro matérielle : PC=0, interruptions coupées, IM 0. */
    void reset() {
        PC = I = R = Rb7 = IM = IFF1 = IFF2 = EI_issued = int_pending = cyc = 0;
        B = C = D = E = H = L = 0;
        IX = IY = BCx = DEx = HLx = 0;
        A = F = 0xFF;
        AFx = SP = 0xFFFF;
        halted = false;
    }

    int AF() { return A << 8 | F; }
    int BC() { return B << 8 | C; }
    int DE() { return D << 8 | E; }
    int HL() { return H << 8 | L; }

    /** Une instruction ou une acceptation d'interruption, puis la machine avance d'autant. */
    void step() {
        int ei = EI_issued;
        EI_issued = 0;
        t = 0;
        xy = 0;
        if (int_pending != 0 && IFF1 != 0 && ei == 0) {
            if (halted) { halted = false; PC = PC + 1 & 0xFFFF; }  // on repart après le HALT
            IFF1 = IFF2 = 0;
            R = R + 1 & 0x7F;
            int v = cpc.intAck() & 0xFF;
            push(PC);
            if (IM == 2) {
                int a = I << 8 | v;
                PC = rd(a) | rd(a + 1) << 8;
                t = 19;
            } else {                                        // IM 0 (bus à &FF) et IM 1 : RST 38h
                PC = 0x38;
                t = 13;
            }
        } else {
            exec();
        }
        cyc = t + 3 & ~3;
        cpc.tick(cyc);
    }

    // ---- accès ----

    private int rd(int a) { return cpc.read(a & 0xFFFF) & 0xFF; }
    private void wr(int a, int v) { cpc.write(a & 0xFFFF, v & 0xFF); }
    private int fb() { int v = rd(PC); PC = PC + 1 & 0xFFFF; return v; }
    private int fw() { int v = fb(); return v | fb() << 8; }
    private void push(int v) { SP = SP - 1 & 0xFFFF; wr(SP, v >> 8); SP = SP - 1 & 0xFFFF; wr(SP, v); }
    private int pop() { int v = rd(SP); SP = SP + 1 & 0xFFFF; v |= rd(SP) << 8; SP = SP + 1 & 0xFFFF; return v; }

    /** HL, IX ou IY selon le préfixe. */
    private int hl() { return xy == 0 ? HL() : xy == 1 ? IX : IY; }
    private void setHl(int v) {
        v &= 0xFFFF;
        if (xy == 0) { H = v >> 8; L = v & 0xFF; } else if (xy == 1) IX = v; else IY = v;
    }

    /** Adresse de l'opérande (HL) ou (IX+d) ; lit d et compte ses 8 T-états. */
    private int ea() {
        if (xy == 0) return HL();
        int d = (byte) fb();
        t += 8;
        return hl() + d & 0xFFFF;
    }

    /** Registre 8 bits n° i (B C D E H L (HL) A), H/L devenant IXh/IXl sous préfixe. */
    private int getR(int i) {
        switch (i) {
            case 0: return B;
            case 1: return C;
            case 2: return D;
            case 3: return E;
            case 4: return hl() >> 8;
            case 5: return hl() & 0xFF;
            case 6: return rd(HL());
            default: return A;
        }
    }

    private void setR(int i, int v) {
        v &= 0xFF;
        switch (i) {
            case 0: B = v; break;
            case 1: C = v; break;
            case 2: D = v; break;
            case 3: E = v; break;
            case 4: setHl(hl() & 0xFF | v << 8); break;
            case 5: setHl(hl() & 0xFF00 | v); break;
            case 6: wr(HL(), v); break;
            default: A = v;
        }
    }

    /** Paires BC DE HL SP (rp) ; AF à la place de SP pour PUSH/POP (af vrai). */
    private int rp(int p, boolean af) {
        switch (p) {
            case 0: return BC();
            case 1: return DE();
            case 2: return hl();
            default: return af ? AF() : SP;
        }
    }

    private void setRp(int p, int v, boolean af) {
        v &= 0xFFFF;
        switch (p) {
            case 0: B = v >> 8; C = v & 0xFF; break;
            case 1: D = v >> 8; E = v & 0xFF; break;
            case 2: setHl(v); break;
            default: if (af) { A = v >> 8; F = v & 0xFF; } else SP = v;
        }
    }

    /** Conditions NZ Z NC C PO PE P M. */
    private boolean cond(int y) {
        int m = (y >> 1) == 0 ? FZ : (y >> 1) == 1 ? FC : (y >> 1) == 2 ? FP : FS;
        return ((F & m) != 0) == ((y & 1) != 0);
    }

    // ---- UAL ----

    private void add(int v, int c) {
        int r = A + v + c;
        F = SZ[r & 0xFF] | r >> 8 & FC | (A ^ v ^ r) & FH | ((A ^ ~v) & (A ^ r) & 0x80) >> 5;
        A = r & 0xFF;
    }

    /** Soustraction (SUB/SBC/CP) ; renvoie le résultat sur 8 bits sans toucher A. */
    private int sub(int v, int c) {
        int r = A - v - c;
        F = SZ[r & 0xFF] | r >> 8 & FC | FN | (A ^ v ^ r) & FH | ((A ^ v) & (A ^ r) & 0x80) >> 5;
        return r & 0xFF;
    }

    private void alu(int y, int v) {
        switch (y) {
            case 0: add(v, 0); break;
            case 1: add(v, F & FC); break;
            case 2: A = sub(v, 0); break;
            case 3: A = sub(v, F & FC); break;
            case 4: A &= v; F = SZP[A] | FH; break;
            case 5: A ^= v; F = SZP[A]; break;
            case 6: A |= v; F = SZP[A]; break;
            default: sub(v, 0); F = F & ~(F3 | F5) | v & (F3 | F5);      // CP : bits 3/5 de l'opérande
        }
    }

    private int inc(int v) {
        int r = v + 1 & 0xFF;
        F = F & FC | SZ[r] | ((r & 0xF) == 0 ? FH : 0) | (r == 0x80 ? FP : 0);
        return r;
    }

    private int dec(int v) {
        int r = v - 1 & 0xFF;
        F = F & FC | FN | SZ[r] | ((r & 0xF) == 0xF ? FH : 0) | (r == 0x7F ? FP : 0);
        return r;
    }

    /** RLC RRC RL RR SLA SRA SLL SRL ; F = SZP du résultat + retenue. */
    private int rot(int y, int v) {
        int c, r;
        switch (y) {
            case 0: c = v >> 7; r = v << 1 | c; break;
            case 1: c = v & 1; r = v >> 1 | c << 7; break;
            case 2: c = v >> 7; r = v << 1 | F & FC; break;
            case 3: c = v & 1; r = v >> 1 | (F & FC) << 7; break;
            case 4: c = v >> 7; r = v << 1; break;
            case 5: c = v & 1; r = v >> 1 | v & 0x80; break;
            case 6: c = v >> 7; r = v << 1 | 1; break;
            default: c = v & 1; r = v >> 1;
        }
        r &= 0xFF;
        F = SZP[r] | c;
        return r;
    }

    private void add16(int v) {
        int h = hl(), r = h + v;
        F = F & (FS | FZ | FP) | r >> 16 & FC | (h ^ v ^ r) >> 8 & FH | r >> 8 & (F3 | F5);
        setHl(r);
    }

    /** ADC HL,rr (sbc faux) et SBC HL,rr (sbc vrai). */
    private void adcSbc16(int v, boolean sbc) {
        int h = HL(), r = sbc ? h - v - (F & FC) : h + v + (F & FC);
        int ov = sbc ? (h ^ v) & (h ^ r) : (h ^ ~v) & (h ^ r);
        F = r >> 16 & FC | (h ^ v ^ r) >> 8 & FH | r >> 8 & (FS | F3 | F5) | ((r & 0xFFFF) == 0 ? FZ : 0)
                | (ov & 0x8000) >> 13 | (sbc ? FN : 0);
        setHl(r);
    }

    private void daa() {
        int a = A, c = F & FC, h = 0, diff = 0;
        if ((F & FH) != 0 || (a & 0xF) > 9) diff = 6;
        if (c != 0 || a > 0x99) { diff |= 0x60; c = FC; }
        if ((F & FN) != 0) {
            if ((F & FH) != 0 && (a & 0xF) < 6) h = FH;
            a = a - diff & 0xFF;
        } else {
            if ((a & 0xF) > 9) h = FH;
            a = a + diff & 0xFF;
        }
        A = a;
        F = SZP[a] | c | h | F & FN;
    }

    // ---- exécution ----

    private void exec() {
        int op = fb();
        R = R + 1 & 0x7F;
        if (op == 0xDD || op == 0xFD) {
            t = 4;
            int n = rd(PC);
            if (n == 0xDD || n == 0xFD || n == 0xED) return;   // préfixe suivi d'un préfixe : NOP
            xy = op == 0xDD ? 1 : 2;
            op = fb();
            R = R + 1 & 0x7F;
        }
        t += T_MAIN[op];
        int x = op >> 6, y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1;
        switch (x) {
            case 0: exec0(y, z, p, q); break;
            case 1:
                if (op == 0x76) { halted = true; PC = PC - 1 & 0xFFFF; }   // HALT : PC reste dessus
                else if (z == 6) { int a = ea(); xy = 0; setR(y, rd(a)); }  // LD H,(IX+d) : vrai H
                else if (y == 6) { int a = ea(); xy = 0; wr(a, getR(z)); }
                else setR(y, getR(z));
                break;
            case 2: alu(y, z == 6 ? rd(ea()) : getR(z)); break;
            default: exec3(y, z, p, q);
        }
    }

    private void exec0(int y, int z, int p, int q) {
        int a, d;
        switch (z) {
            case 0:
                switch (y) {
                    case 0: break;
                    case 1: a = AF(); A = AFx >> 8; F = AFx & 0xFF; AFx = a; break;
                    case 2: d = (byte) fb(); B = B - 1 & 0xFF;
                        if (B != 0) { PC = PC + d & 0xFFFF; t += 5; } break;
                    case 3: d = (byte) fb(); PC = PC + d & 0xFFFF; break;
                    default: d = (byte) fb();
                        if (cond(y - 4)) { PC = PC + d & 0xFFFF; t += 5; }
                }
                break;
            case 1:
                if (q == 0) setRp(p, fw(), false); else add16(rp(p, false));
                break;
            case 2:
                switch (y) {
                    case 0: wr(BC(), A); break;
                    case 1: A = rd(BC()); break;
                    case 2: wr(DE(), A); break;
                    case 3: A = rd(DE()); break;
                    case 4: a = fw(); wr(a, hl()); wr(a + 1, hl() >> 8); break;
                    case 5: a = fw(); setHl(rd(a) | rd(a + 1) << 8); break;
                    case 6: wr(fw(), A); break;
                    default: A = rd(fw());
                }
                break;
            case 3: setRp(p, rp(p, false) + (q == 0 ? 1 : -1), false); break;
            case 4:
                if (y == 6) { a = ea(); wr(a, inc(rd(a))); } else setR(y, inc(getR(y)));
                break;
            case 5:
                if (y == 6) { a = ea(); wr(a, dec(rd(a))); } else setR(y, dec(getR(y)));
                break;
            case 6:
                if (y == 6) { a = ea(); if (xy != 0) t -= 3; wr(a, fb()); } else setR(y, fb());
                break;
            default:
                switch (y) {
                    case 4: daa(); break;
                    case 5: A ^= 0xFF; F = F & (FS | FZ | FP | FC) | FH | FN | A & (F3 | F5); break;
                    case 6: F = F & (FS | FZ | FP) | FC | A & (F3 | F5); break;
                    case 7: F = F & (FS | FZ | FP) | ((F & FC) != 0 ? FH : FC) | A & (F3 | F5); break;
                    default: {                              // RLCA RRCA RLA RRA
                        int f = F;
                        A = rot(y, A);
                        F = f & (FS | FZ | FP) | F & FC | A & (F3 | F5);
                    }
                }
        }
    }

    private void exec3(int y, int z, int p, int q) {
        int a, v;
        switch (z) {
            case 0: if (cond(y)) { PC = pop(); t += 6; } break;
            case 1:
                if (q == 0) { setRp(p, pop(), true); break; }
                switch (p) {
                    case 0: PC = pop(); break;
                    case 1:                                 // EXX
                        v = BC(); B = BCx >> 8; C = BCx & 0xFF; BCx = v;
                        v = DE(); D = DEx >> 8; E = DEx & 0xFF; DEx = v;
                        v = HL(); H = HLx >> 8; L = HLx & 0xFF; HLx = v;
                        break;
                    case 2: PC = hl(); break;
                    default: SP = hl();
                }
                break;
            case 2: a = fw(); if (cond(y)) PC = a; break;
            case 3:
                switch (y) {
                    case 0: PC = fw(); break;
                    case 1: cb(); break;
                    case 2: cpc.out(A << 8 | fb(), A); break;
                    case 3: A = cpc.in(A << 8 | fb()) & 0xFF; break;
                    case 4: v = rd(SP) | rd(SP + 1) << 8; wr(SP, hl()); wr(SP + 1, hl() >> 8); setHl(v); break;
                    case 5: v = DE(); D = H; E = L; H = v >> 8; L = v & 0xFF; break;   // EX DE,HL
                    case 6: IFF1 = IFF2 = 0; break;
                    default: IFF1 = IFF2 = 1; EI_issued = 1;
                }
                break;
            case 4: a = fw(); if (cond(y)) { push(PC); PC = a; t += 7; } break;
            case 5:
                if (q == 0) push(rp(p, true));
                else if (p == 0) { a = fw(); push(PC); PC = a; }
                else if (p == 2) ed();
                else t += 4;                                // DD/FD : déjà traités dans exec()
                break;
            case 6: alu(y, fb()); break;
            default: push(PC); PC = y << 3;
        }
    }

    /** CB xx, ou DD/FD CB d xx (résultat aussi copié dans le registre z si z != 6). */
    private void cb() {
        int a, op;
        if (xy != 0) {
            a = hl() + (byte) fb() & 0xFFFF;
            op = fb();
            t += (op & 0xC0) == 0x40 ? 16 : 19;
        } else {
            op = fb();
            R = R + 1 & 0x7F;
            a = HL();
            t += (op & 7) != 6 ? 8 : (op & 0xC0) == 0x40 ? 12 : 15;
        }
        int x = op >> 6, y = op >> 3 & 7, z = op & 7;
        boolean m = xy != 0 || z == 6;
        int v = m ? rd(a) : getR(z), r;
        switch (x) {
            case 0: r = rot(y, v); break;
            case 1: {
                int b = v & 1 << y;
                F = F & FC | FH | (b == 0 ? FZ | FP : 0) | b & FS | (m ? a >> 8 : v) & (F3 | F5);
                return;
            }
            case 2: r = v & ~(1 << y); break;
            default: r = v | 1 << y;
        }
        if (m) wr(a, r);
        xy = 0;
        if (z != 6) setR(z, r);
    }

    /** ED xx (les codes non définis valent NOP). */
    private void ed() {
        int op = fb();
        R = R + 1 & 0x7F;
        int x = op >> 6, y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1, a, v;
        xy = 0;
        if (x == 2 && y >= 4 && z <= 3) { block(y, z); return; }
        if (x != 1) { t += 8; return; }
        switch (z) {
            case 0:
                v = cpc.in(BC()) & 0xFF;
                F = F & FC | SZP[v];
                if (y != 6) setR(y, v);
                t += 12;
                break;
            case 1: cpc.out(BC(), y == 6 ? 0 : getR(y)); t += 12; break;
            case 2: adcSbc16(rp(p, false), q == 0); t += 15; break;
            case 3:
                a = fw();
                if (q == 0) { v = rp(p, false); wr(a, v); wr(a + 1, v >> 8); }
                else setRp(p, rd(a) | rd(a + 1) << 8, false);
                t += 20;
                break;
            case 4: v = A; A = 0; A = sub(v, 0); t += 8; break;
            case 5: IFF1 = IFF2; PC = pop(); t += 14; break;
            case 6: IM = (y & 3) < 2 ? 0 : (y & 3) - 1; t += 8; break;
            default:
                t += 9;
                switch (y) {
                    case 0: I = A; break;
                    case 1: R = A & 0x7F; Rb7 = A & 0x80; break;
                    case 2: A = I & 0xFF; F = F & FC | SZ[A] | (IFF2 != 0 ? FP : 0); break;
                    case 3: A = R & 0x7F | Rb7 & 0x80; F = F & FC | SZ[A] | (IFF2 != 0 ? FP : 0); break;
                    case 4: case 5:                         // RRD, RLD
                        v = rd(HL());
                        if (y == 4) { wr(HL(), A << 4 | v >> 4); A = A & 0xF0 | v & 0xF; }
                        else { wr(HL(), v << 4 | A & 0xF); A = A & 0xF0 | v >> 4; }
                        F = F & FC | SZP[A];
                        t += 9;
                        break;
                    default: t -= 1;
                }
        }
    }

    /** LDI/CPI/INI/OUTI et variantes D, IR, DR ; les répétitions laissent PC sur l'instruction. */
    private void block(int y, int z) {
        int dir = (y & 1) == 0 ? 1 : -1, v, k;
        boolean again;
        t += 16;
        switch (z) {
            case 0: {
                v = rd(HL());
                wr(DE(), v);
                setRp(2, HL() + dir, false);
                setRp(1, DE() + dir, false);
                int bc = BC() - 1 & 0xFFFF;
                setRp(0, bc, false);
                int n = v + A;
                F = F & (FS | FZ | FC) | (bc != 0 ? FP : 0) | n & F3 | (n & 2) << 4;
                again = bc != 0;
                break;
            }
            case 1: {
                v = rd(HL());
                int r = A - v & 0xFF, h = (A ^ v ^ r) & FH;
                setRp(2, HL() + dir, false);
                int bc = BC() - 1 & 0xFFFF;
                setRp(0, bc, false);
                int n = r - (h != 0 ? 1 : 0);
                F = F & FC | FN | SZ[r] & (FS | FZ) | h | (bc != 0 ? FP : 0) | n & F3 | (n & 2) << 4;
                again = bc != 0 && r != 0;
                break;
            }
            case 2:
                v = cpc.in(BC()) & 0xFF;
                wr(HL(), v);
                setRp(2, HL() + dir, false);
                B = B - 1 & 0xFF;
                k = v + (C + dir & 0xFF);
                F = SZ[B] | (v & 0x80) >> 6 | (k > 255 ? FH | FC : 0) | SZP[k & 7 ^ B] & FP;
                again = B != 0;
                break;
            default:
                v = rd(HL());
                B = B - 1 & 0xFF;
                cpc.out(BC(), v);
                setRp(2, HL() + dir, false);
                k = v + L;
                F = SZ[B] | (v & 0x80) >> 6 | (k > 255 ? FH | FC : 0) | SZP[k & 7 ^ B] & FP;
                again = B != 0;
        }
        if (y >= 6 && again) { PC = PC - 2 & 0xFFFF; t += 5; }
    }
}
