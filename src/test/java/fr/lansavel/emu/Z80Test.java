/*
 * Règles du Z80 sur lesquelles repose tout l'émulateur, vérifiées à travers une vraie machine
 * Cpc (ROM coupées, code posé en RAM à &4000) : drapeaux, DAA, opérations 16 bits, rotations,
 * transferts de bloc, IX/IY, échanges, pile, sauts, EI/HALT, IM 2, durées ; plus le
 * désassembleur lu avec la table z80_opcodes.txt.
 */
package fr.lansavel.emu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class Z80Test {

    private static final int C = Z80.FC, N = Z80.FN, V = Z80.FP, H = Z80.FH, Z = Z80.FZ, S = Z80.FS;

    private Cpc cpc;
    private Z80 z;

    @BeforeEach
    void machine() {
        cpc = new Cpc(Cpc.Model.CPC6128, 128);
        cpc.gaROMconfig |= 0x0C;                            // ROM basse et haute coupées
        z = cpc.z80;
    }

    private void poke(int a, int... b) { for (int i = 0; i < b.length; i++) cpc.mem[a + i] = (byte) b[i]; }

    /** Pose le code à &4000 et l'exécute jusqu'à sa fin. */
    private void run(int... code) {
        poke(0x4000, code);
        z.PC = 0x4000;
        for (int i = 0; i < 1000 && z.PC != 0x4000 + code.length; i++) z.step();
    }

    /** A et F (bits 3/5 masqués) après le code, partant de a et f. */
    private int af(int a, int f, int... code) {
        z.A = a;
        z.F = f;
        run(code);
        return z.A << 8 | z.F & 0xD7;
    }

    @Test
    void flags8() {
        assertEquals(0x8000 | S | H | V, af(0x7F, 0, 0xC6, 0x01));         // ADD A,1
        assertEquals(Z | H | C, af(0xFF, 0, 0xC6, 0x01));
        assertEquals(0x1000 | H, af(0x0F, C, 0xCE, 0x00));                 // ADC A,0
        assertEquals(0x7F00 | H | V | N, af(0x80, 0, 0xD6, 0x01));         // SUB 1
        assertEquals(0xFF00 | S | H | N | C, af(0x00, C, 0xDE, 0x00));     // SBC A,0
        assertEquals(0x8000 | S | H | V | C, af(0x7F, C, 0x3C));           // INC A garde C
        assertEquals(0x7F00 | H | V | N, af(0x80, 0, 0x3D));               // DEC A
        assertEquals(Z | N, af(0x01, 0, 0x3D));
        assertEquals(0x0300 | H | V, af(0xF3, C, 0xE6, 0x0F));             // AND : H, parité
        assertEquals(0x8100 | S | V, af(0x01, C, 0xF6, 0x80));             // OR
        assertEquals(Z | V, af(0x55, 0xFF, 0xAF));                         // XOR A
        assertEquals(0x0500 | S | H | N | C, af(0x05, 0, 0xFE, 0x06));     // CP 6 : A intact
        af(0x30, 0, 0xFE, 0x28);
        assertEquals(0x3A, z.F);                                           // CP : bits 3/5 de l'opérande
        assertEquals(0x8000 | S | V | N | C, af(0x80, 0, 0xED, 0x44));     // NEG
        // DAA après addition puis après soustraction
        assertEquals(0x4200 | H | V, af(0x15, 0, 0xC6, 0x27, 0x27));
        assertEquals(0x0000 | Z | V | H | C, af(0x99, 0, 0xC6, 0x01, 0x27));
        assertEquals(0x2700 | N, af(0x42, 0, 0xD6, 0x15, 0x27) & 0xFF00 | z.F & (N | C | H));
        assertEquals(0x9000 | C, af(0x10, 0, 0xD6, 0x20, 0x27) & 0xFF01);
    }

    @Test
    void arith16() {
        run(0x21, 0xFF, 0x7F, 0x11, 0x01, 0x00, 0x37, 0xED, 0x5A);        // SCF ; ADC HL,DE
        assertEquals(0x8001, z.HL());
        assertEquals(S | H | V, z.F & 0xD7);
        run(0x21, 0x00, 0x00, 0xB7, 0xED, 0x52);                            // OR A ; SBC HL,DE
        assertEquals(0xFFFF, z.HL());
        assertEquals(S | H | N | C, z.F & 0xD7);
        run(0x21, 0x01, 0x00, 0xB7, 0xED, 0x52);
        assertEquals(Z | N, z.F & 0xD7);
        z.F = Z | S;
        run(0x21, 0xFF, 0xFF, 0x19);                                        // ADD HL,DE garde S Z
        assertEquals(0, z.HL());
        assertEquals(Z | S | H | C, z.F & 0xD7);
    }

    @Test
    void rotates() {
        assertEquals(0x0300 | C, af(0x81, 0, 0x07));                       // RLCA
        assertEquals(Z | C, af(0x01, Z, 0x1F));                            // RRA garde Z
        run(0x06, 0x81, 0xCB, 0x28);                                        // SRA B
        assertEquals(0xC0, z.B);
        assertEquals(S | V | C, z.F & 0xD7);
        assertEquals(0x0100 | C, af(0x80, 0, 0xCB, 0x37));                 // SLL A
        poke(0x5000, 0x01);
        run(0x21, 0x00, 0x50, 0xCB, 0x3E);                                  // SRL (HL)
        assertEquals(0, cpc.mem[0x5000]);
        assertEquals(Z | V | C, z.F & 0xD7);
        poke(0x5000, 0x34);
        af(0x12, 0, 0xED, 0x6F);                                            // RLD
        assertEquals(0x13, z.A);
        assertEquals(0x42, cpc.mem[0x5000]);
    }

    @Test
    void blockTransfer() {
        poke(0x5000, 1, 2, 3);
        poke(0x4000, 0x21, 0x00, 0x50, 0x11, 0x00, 0x60, 0x01, 0x03, 0x00, 0xED, 0xB0);
        z.PC = 0x4000;
        for (int i = 0; i < 4; i++) z.step();
        assertEquals(0x4009, z.PC);                                         // LDIR reste sur lui-même
        assertEquals(24, z.cyc);
        z.step();
        z.step();
        assertEquals(0x400B, z.PC);
        assertEquals(16, z.cyc);
        assertEquals(0, z.BC());
        assertEquals(0, z.F & V);
        assertEquals(0x030201, cpc.mem[0x6000] | cpc.mem[0x6001] << 8 | cpc.mem[0x6002] << 16);
    }

    @Test
    void indexed() {
        run(0xDD, 0x21, 0x00, 0x50, 0xDD, 0x36, 0xFE, 0x5A);               // LD IX,5000 ; LD (IX-2),5A
        assertEquals(20, z.cyc);
        assertEquals(0x5A, cpc.mem[0x4FFE]);
        run(0xDD, 0x7E, 0xFE, 0xDD, 0x66, 0xFE, 0xDD, 0x2E, 0x07, 0xDD, 0x85); // LD A,(IX-2) ; LD H,(IX-2) ; LD IXL,7 ; ADD A,IXL
        assertEquals(0x61, z.A);
        assertEquals(0x5A, z.H);
        assertEquals(0x5007, z.IX);
        poke(0x7002, 0x80);
        run(0xFD, 0x21, 0x00, 0x70, 0xFD, 0xCB, 0x02, 0xC6, 0xFD, 0xCB, 0x02, 0x46); // SET 0,(IY+2) ; BIT 0,(IY+2)
        assertEquals(0x81, cpc.mem[0x7002] & 0xFF);
        assertEquals(0, z.F & Z);
        run(0xFD, 0xCB, 0x02, 0x00);                                        // RLC (IY+2),B (non documenté)
        assertEquals(24, z.cyc);
        assertEquals(0x03, cpc.mem[0x7002]);
        assertEquals(0x03, z.B);
    }

    @Test
    void exchangesAndStack() {
        run(0x31, 0x00, 0x80, 0x01, 0x34, 0x12, 0xC5, 0xF1);               // LD SP ; LD BC ; PUSH BC ; POP AF
        assertEquals(0x1234, z.AF());
        assertEquals(0x8000, z.SP);
        assertEquals(0x12, cpc.mem[0x7FFF]);
        poke(0x8000, 0x34, 0x12);
        run(0x08, 0xD9, 0x21, 0x11, 0x11, 0x11, 0x22, 0x22, 0xEB, 0xE3);    // EX AF,AF' ; EXX ; LD HL ; LD DE ; EX DE,HL ; EX (SP),HL
        assertEquals(0x1234, z.AFx);
        assertEquals(0x1234, z.BCx);
        assertEquals(0x1111, z.DE());
        assertEquals(0x1234, z.HL());
        assertEquals(0x22, cpc.mem[0x8000]);
        assertEquals(20, z.cyc);
        poke(0x5000, 0xC0, 0xC9);                                           // RET NZ ; RET
        poke(0x4000, 0xCD, 0x00, 0x50, 0xFF);                               // CALL 5000 ; RST 38h
        z.PC = 0x4000;
        z.F = Z;
        z.step();
        assertEquals(0x5000, z.PC);
        assertEquals(0x4003, cpc.mem[0x7FFE] | cpc.mem[0x7FFF] << 8);
        assertEquals(20, z.cyc);
        z.step();
        assertEquals(0x5001, z.PC);                                         // RET NZ non pris
        assertEquals(8, z.cyc);
        z.step();
        assertEquals(0x4003, z.PC);
        assertEquals(0x8000, z.SP);
        z.step();
        assertEquals(0x38, z.PC);
        assertEquals(0x04, cpc.mem[0x7FFE]);
    }

    @Test
    void jumps() {
        run(0x06, 0x03, 0xAF, 0x3C, 0x10, 0xFD, 0x18, 0x01, 0x76);          // DJNZ sur INC A ; JR +1 par-dessus un HALT
        assertEquals(3, z.A);
        assertEquals(0, z.B);
        poke(0x4000, 0x06, 0x02, 0x10, 0xFE, 0x20, 0xFC);                   // DJNZ $ ; JR NZ,-4
        z.PC = 0x4000;
        z.F = Z;
        int[] cyc = new int[4];
        for (int i = 0; i < 4; i++) { z.step(); cyc[i] = z.cyc; }
        assertEquals("8 16 8 8", cyc[0] + " " + cyc[1] + " " + cyc[2] + " " + cyc[3]);
        assertEquals(0x4006, z.PC);
    }

    @Test
    void interrupts() {
        poke(0x4000, 0xED, 0x56, 0xFB, 0x76, 0x00);                         // IM 1 ; EI ; HALT
        z.PC = 0x4000;
        z.SP = 0x8000;
        z.step();
        z.step();
        assertEquals(1, z.EI_issued);
        z.int_pending = 1;
        z.step();                                                           // retard d'EI : le HALT s'exécute
        assertEquals(0x4003, z.PC);
        z.int_pending = 0;
        z.step();
        assertEquals(0x4003, z.PC);                                         // PC reste sur le HALT
        assertEquals(4, z.cyc);
        z.int_pending = 1;
        z.step();
        assertEquals(0x38, z.PC);
        assertEquals(0x4004, cpc.mem[0x7FFE] | cpc.mem[0x7FFF] << 8);       // HALT+1 empilé
        assertEquals(0, z.IFF1);
        assertEquals(0, z.int_pending);                                     // relâchée par intAck
        // IM 2 : vecteur (I << 8) | &FF (bus au repos sur CPC)
        poke(0x50FF, 0x34, 0x12);
        poke(0x4000, 0x3E, 0x50, 0xED, 0x47, 0xED, 0x5E, 0xFB, 0x00);       // LD A,50h ; LD I,A ; IM 2 ; EI ; NOP
        z.PC = 0x4000;
        for (int i = 0; i < 4; i++) z.step();
        z.int_pending = 1;
        z.step();
        assertEquals(0x4008, z.PC);                                         // le NOP après EI passe d'abord
        z.step();
        assertEquals(0x1234, z.PC);
        assertEquals(20, z.cyc);
        // R : 7 bits comptés, bit 7 donné par LD R,A
        run(0x3E, 0x80, 0xED, 0x4F, 0x00, 0xED, 0x5F);                      // LD R,A ; NOP ; LD A,R
        assertEquals(0x83, z.A);
    }

    @Test
    void disassembler() {
        poke(0x4000, 0xDD, 0x36, 0xFE, 0x5A, 0xFD, 0xCB, 0x02, 0x46, 0xED, 0xB0, 0x10, 0xFE, 0xCD, 0x34, 0x12);
        StringBuilder sb = new StringBuilder();
        for (int a = 0x4000; a < 0x400F; ) {
            var l = Disassembler.one(a, cpc::peek);
            sb.append(l.text()).append('|');
            a += l.size();
        }
        assertEquals("ld (ix+$fe),$5a|bit 0,(iy+$02)|ldir|djnz $fe  ; $400a|call $1234|", sb.toString());
    }
}
