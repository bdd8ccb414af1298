/*
 * Emulates the CPC's three-channel sound chip and turns its register state into 16-bit stereo
 * samples for a Sink. The host writes registers through setRegister and reports elapsed CPC cycles
 * through cycles. Once one sample's worth of cycles has accumulated, synthesizer runs logicQ
 * (tone, noise and envelope counters) and mixerQ (channel levels) a few times and passes the
 * averaged result on. init builds level tables from the stereo and volume settings, so it must run
 * again after those change.
 */
package fr.lansavel.emu;

/**
 * Puce sonore AY-3-8912 (PSG du CPC).
 * Produit des échantillons stéréo 16 bits cadencés par les cycles du CPC.
 */
final class Psg {

    interface Sink {
        void sample(short left, short right);
    }

    private final Cpc cpc;

    /**
     * Read once per sample; while null, samples are computed and dropped.
     */
    Sink sink;

    // ---- registres PSG ------------------------------------------------------

    final int[] reg = new int[16];
    int regSelect;              // index (0..15) du registre sélectionné
    int control;

    // ---- réglages de synthèse -----------------------------------------------

    int sampleRate = 44100;
    /**
     * stereo and volume only take effect when init() rebuilds the level tables.
     */
    boolean stereo = true;
    int volume = 80;
    /**
     * When false, cycles returns at once and no samples are produced.
     */
    boolean enabled = true;

    // ---- état interne du générateur -----------------------------------------

    private int amplitudeEnv;
    /**
     * amplitudeEnv indexes the level tables (0..31) once the envelope has stepped; firstPeriod
     * tracks the current phase of the shape.
     */
    private boolean firstPeriod;
    private int envType;
    private boolean tonEnA, tonEnB, tonEnC;
    private boolean noiseEnA, noiseEnB, noiseEnC;
    /**
     * True when bit 4 of the channel's level register is clear; mixerQ then uses that register's
     * fixed level, otherwise amplitudeEnv.
     */
    private boolean envEnA, envEnB, envEnC;
    private int tonCntA, tonCntB, tonCntC;
    private int noiseCnt;
    /**
     * 17-bit shift register; bit 16 is the noise output.
     */
    private int noiseSeed = 0xffff;
    /**
     * The high 32 bits hold the envelope period counter; logicQ keeps the low 32 bits unchanged.
     */
    private long envCounter;
    private int tonA, tonB, tonC;
    private int leftChan, rightChan;

    // ---- tables de niveaux --------------------------------------------------

    private final int[] levelAL = new int[32];
    /**
     * 32 entries per table, two per chip level, so a 4-bit level v maps to entry 2v+1 and an
     * envelope amplitude maps directly.
     */
    private final int[] levelAR = new int[32];
    private final int[] levelBL = new int[32];
    private final int[] levelBR = new int[32];
    private final int[] levelCL = new int[32];
    private final int[] levelCR = new int[32];
    private int levelTape;

    // compteurs en virgule fixe 32.32 pour le cadencement de la synthèse
    private long loopCount;
    /**
     * Both values use 32 fractional bits, and the counters carry fractional remainders from one
     * sample to the next.
     */
    private long loopCountInit;
    private long cycleCount;
    private long cycleCountInit;

    // ---- valeurs fixes ------------------------------------------------------

    /** amplitudes des 16 niveaux du AY */
    private static final int[] AMPLITUDES_AY = {0, 512, 724, 1024, 1448, 2048, 2896, 4096, 5793, 8192, 11585, 16384, 23170, 32768, 46341, 65535};
    /** poids (sur 255) de chaque canal à gauche et à droite */
    private static final int INDEX_AL = 255;
    /**
     * Channel A leans left, C leans right and B sits in the middle; in mono each channel gets the
     * sum of its two weights.
     */
    private static final int INDEX_AR = 13;
    private static final int INDEX_BL = 170;
    private static final int INDEX_BR = 170;
    private static final int INDEX_CL = 13;
    private static final int INDEX_CR = 255;
    private static final int PRE_AMP_MAX = 100;
    /** niveau audio du magnétophone, par rapport aux canaux du PSG */
    private static final int TAPE_VOLUME = 32;

    Psg(Cpc cpc) {
        this.cpc = cpc;
        init();
    }

    /** (Ré)initialise le PSG selon les réglages courants (fréquence, volume, stéréo). */
    void init() {
        calculateLevelTables();
        // CPC cycles per output sample at 4,000,000 cycles per second: about 90.70 at 44100 Hz.
        cycleCountInit = (long) Math.rint(4000000.0 / sampleRate * 4_294_967_296.0);
        // One generator step per 32 CPC cycles, about 2.83 steps per sample at 44100 Hz, so
        // samples alternate between 2 and 3 steps.
        loopCountInit = (long) Math.rint(0.03125 * cycleCountInit);
        loopCount = loopCountInit;
        reset();
    }

    /** Remet à zéro les compteurs du générateur (RESET). */
    void reset() {
        noiseCnt = 0;
        tonCntC = 0;
        tonCntB = 0;
        tonCntA = 0;
        envCounter = 0;
        tonC = 0;
        tonB = 0;
        tonA = 0;
        rightChan = 0;
        leftChan = 0;
        // Registers and the envelope shape are kept; only counters and outputs restart.
        noiseSeed = 0xffff;
    }

    /** Construit les tables de conversion niveau → sortie linéaire 16 bits. */
    private void calculateLevelTables() {
        int indexAL = INDEX_AL;
        int indexBL = INDEX_BL;
        int indexCL = INDEX_CL;
        final int clip = INDEX_AL + INDEX_BL + INDEX_CL;

        int indexTotal = indexAL + indexBL + indexCL;
        if (stereo) {
            // In stereo the divisor is 438, so full-scale A, B and C on one side sum to about
            // 32766 before the volume factor.
            if (indexTotal < clip) {
                indexTotal = clip;
            }
        } else {
            // In mono each weight covers both sides and the divisor doubles to 876, keeping the
            // same headroom.
            indexTotal += clip;
            indexAL += INDEX_AR;
            indexBL += INDEX_BR;
            indexCL += INDEX_CR;
        }
        if (indexTotal == 0) {
            indexTotal++; // évite la division par zéro
        }
        // 255 * 32767 / 438 = 19076 in stereo.
        int vol = 0xff * 32767 / indexTotal;

        // tables de conversion niveau → droite/gauche
        for (int i = 0; i < 16; i++) {
            // Rounded twice: first the amplitude scaled by the weight, then scaled into range.
            // Channel A left at level 15 in stereo gives 65535, then 19076.
            int a = (int) Math.rint((int) Math.rint((double) indexAL / 0xff * AMPLITUDES_AY[i]) / 65535.0 * vol);
            levelAL[i * 2] = a;
            levelAL[i * 2 + 1] = a;
            a = (int) Math.rint((int) Math.rint((double) INDEX_AR / 0xff * AMPLITUDES_AY[i]) / 65535.0 * vol);
            levelAR[i * 2] = a;
            levelAR[i * 2 + 1] = a;

            a = (int) Math.rint((int) Math.rint((double) indexBL / 0xff * AMPLITUDES_AY[i]) / 65535.0 * vol);
            levelBL[i * 2] = a;
            levelBL[i * 2 + 1] = a;
            a = (int) Math.rint((int) Math.rint((double) INDEX_BR / 0xff * AMPLITUDES_AY[i]) / 65535.0 * vol);
            levelBR[i * 2] = a;
            levelBR[i * 2 + 1] = a;

            a = (int) Math.rint((int) Math.rint((double) indexCL / 0xff * AMPLITUDES_AY[i]) / 65535.0 * vol);
            levelCL[i * 2] = a;
            levelCL[i * 2 + 1] = a;
            a = (int) Math.rint((int) Math.rint((double) INDEX_CR / 0xff * AMPLITUDES_AY[i]) / 65535.0 * vol);
            levelCR[i * 2] = a;
            levelCR[i * 2 + 1] = a;
        }

        // applique le volume général (échelle logarithmique 2^(volume/100)-1)
        double vol1 = (Math.exp(volume * Math.log(2.0) / 100.0) - 1.0);
        for (int i = 0; i < 32; i++) {
            levelAL[i] = (int) Math.rint(levelAL[i] * vol1);
            levelAR[i] = (int) Math.rint(levelAR[i] * vol1);
            levelBL[i] = (int) Math.rint(levelBL[i] * vol1);
            levelBR[i] = (int) Math.rint(levelBR[i] * vol1);
            levelCL[i] = (int) Math.rint(levelCL[i] * vol1);
            levelCR[i] = (int) Math.rint(levelCR[i] * vol1);
        }
        // le magnétophone est toujours mono
        levelTape = -(int) Math.rint(TAPE_VOLUME * 128 * vol1);
    }

    /**
     * Écrit {@code value} dans le registre {@code index} du PSG. De nombreux registres
     * sont masqués (seuls certains bits sont significatifs).
     */
    void setRegister(int index, int value) {
        int value8 = value & 0xff;
        switch (index) {
            // Fine tone periods and both envelope period bytes keep 8 bits; the coarse registers
            // below keep 4, giving 12-bit tone periods.
            case 0, 2, 4, 12, 11 -> reg[index] = value8; // 8 bits complets
            case 1, 3, 5 -> reg[index] = value8 & 0x0f;
            case 6 -> reg[6] = value8 & 0x1f;
            case 7 -> setMixer(value8 & 0x3f);
            case 8 -> {
                reg[8] = value8 & 0x1f;
                envEnA = (value8 & 0x10) == 0;
            }
            case 9 -> {
                reg[9] = value8 & 0x1f;
                envEnB = (value8 & 0x10) == 0;
            }
            case 10 -> {
                reg[10] = value8 & 0x1f;
                envEnC = (value8 & 0x10) == 0;
            }
            // Any write restarts the envelope, even with an unchanged value.
            case 13 -> setEnvelopeRegister(value8 & 0x0f);
            default -> {
                // registres 14-15 : ignorés
            }
        }
    }

    private void setMixer(int mixer) {
        reg[7] = mixer;
        tonEnA = (mixer & 0x01) == 0;
        noiseEnA = (mixer & 0x08) == 0;
        tonEnB = (mixer & 0x02) == 0;
        noiseEnB = (mixer & 0x10) == 0;
        tonEnC = (mixer & 0x04) == 0;
        noiseEnC = (mixer & 0x20) == 0;
    }

    private void setEnvelopeRegister(int data) {
        // Zeroing the high half makes the next logicQ step the envelope at once.
        envCounter &= 0xffffffffL;
        firstPeriod = true;
        // Start one past the first value: 32 steps down to 31 when bit 2 is clear, and -1 steps up
        // to 0 when it is set.
        amplitudeEnv = (data & 0x04) == 0 ? 32 : -1;
        reg[13] = data;
        envType = data;
    }

    /** Fait avancer l'enveloppe d'un pas selon sa forme (registre 13). */
    private void caseEnvType() {
        // Traced from the start values: 0-3 and 9 fall 31..0 and hold 0; 4-7 and 15 rise 0..31,
        // then hold 0; 8 and 12 are repeating saws down and up; 10 and 14 are triangles; 11 falls,
        // then holds 31; 13 rises and holds 31.
        switch (envType) {
            case 0, 1, 2, 3, 9:
                if (firstPeriod && --amplitudeEnv == 0) {
                    firstPeriod = false;
                }
                break;
            case 4, 5, 6, 7, 15:
                if (firstPeriod && ++amplitudeEnv == 32) {
                    firstPeriod = false;
                    amplitudeEnv = 0;
                }
                break;
            case 8:
                amplitudeEnv = amplitudeEnv - 1 & 31;
                break;
            case 10:
                if (firstPeriod) {
                    if (--amplitudeEnv == -1) {
                        firstPeriod = false;
                        amplitudeEnv = 0;
                    }
                } else if (++amplitudeEnv == 32) {
                    firstPeriod = true;
                    amplitudeEnv = 31;
                }
                break;
            case 11:
                if (firstPeriod && --amplitudeEnv == -1) {
                    firstPeriod = false;
                    amplitudeEnv = 31;
                }
                break;
            case 12:
                amplitudeEnv = amplitudeEnv + 1 & 31;
                break;
            case 13:
                if (firstPeriod && ++amplitudeEnv == 32) {
                    firstPeriod = false;
                    amplitudeEnv = 31;
                }
                break;
            case 14:
                if (!firstPeriod) {
                    if (--amplitudeEnv == -1) {
                        firstPeriod = true;
                        amplitudeEnv = 0;
                    }
                } else if (++amplitudeEnv == 32) {
                    firstPeriod = false;
                    amplitudeEnv = 31;
                }
                break;
            default:
                break;
        }
    }

    /** Un pas du générateur : ton, bruit et enveloppe. */
    private void logicQ() {
        int ptonA = reg[0] | reg[1] << 8;
        int ptonB = reg[2] | reg[3] << 8;
        int ptonC = reg[4] | reg[5] << 8;

        tonCntA = tonCntA + 1 & 0xffff;
        // The output toggles when the counter reaches the period, so period N gives a full cycle
        // every 2N steps; periods 0 and 1 both toggle every step.
        if (tonCntA >= ptonA) {
            tonCntA = 0;
            tonA ^= 1;
        }
        tonCntB = tonCntB + 1 & 0xffff;
        if (tonCntB >= ptonB) {
            tonCntB = 0;
            tonB ^= 1;
        }
        tonCntC = tonCntC + 1 & 0xffff;
        if (tonCntC >= ptonC) {
            tonCntC = 0;
            tonC ^= 1;
        }
        noiseCnt = noiseCnt + 1 & 0xffff;
        // Only even counts are tested, against twice the period, so the noise shifts every 2 *
        // reg[6] steps, or every 2 steps for periods 0 and 1.
        if ((noiseCnt & 1) == 0 && noiseCnt >= reg[6] << 1) {
            noiseCnt = 0;
            // Shifts left, feeding in the inverted XOR of bits 13 and 16, kept to 17 bits.
            noiseSeed = (((noiseSeed >>> 13 ^ noiseSeed >>> 16) & 1 ^ 1) | noiseSeed << 1) & 0x1ffff;
        }
        long tmpEnvCount = envCounter >>> 32;
        // The envelope steps when the counter is 0, then the counter runs up to the period from
        // registers 11 and 12. Period 3 steps every third call, and periods 0 and 1 step on every
        // call.
        if (tmpEnvCount == 0) {
            caseEnvType();
        }
        tmpEnvCount = tmpEnvCount + 1 & 0xffffffffL;
        if (tmpEnvCount >= (reg[11] | reg[12] << 8)) {
            tmpEnvCount = 0;
        }
        envCounter = tmpEnvCount << 32 | envCounter & 0xffffffffL;
    }

    /** Mixe les trois canaux (ton, bruit, enveloppe) et cumule les sorties gauche/droite. */
    private void mixerQ() {
        int left = 0;
        int right = 0;
        int mixA, mixB, mixC;

        if (cpc.bTapeLevel != 0) {
            left += levelTape;
            right += levelTape;
        }
        // Bit 16, so 0 or 1, which can gate the channel.
        int noise = noiseSeed >>> 16 & 0xffff;
        int ptonA = reg[0] | reg[1] << 8;
        int ptonB = reg[2] | reg[3] << 8;
        int ptonC = reg[4] | reg[5] << 8;

        // canal A
        mixA = tonEnA ? envEnA && ptonA <= 4 ? 1 : tonA : 1;
        if (noiseEnA) {
            mixA &= noise;
        }
        if (mixA != 0) {
            if (envEnA) {
                // Fixed level v uses entry 2v+1; in envelope mode amplitudeEnv indexes the table
                // directly.
                left += levelAL[reg[8] * 2 + 1];
                right += levelAR[reg[8] * 2 + 1];
            } else {
                left += levelAL[amplitudeEnv];
                right += levelAR[amplitudeEnv];
            }
        }
        // canal B
        mixB = tonEnB ? envEnB && ptonB <= 4 ? 1 : tonB : 1;
        if (noiseEnB) {
            mixB &= noise;
        }
        if (mixB != 0) {
            if (envEnB) {
                left += levelBL[reg[9] * 2 + 1];
                right += levelBR[reg[9] * 2 + 1];
            } else {
                left += levelBL[amplitudeEnv];
                right += levelBR[amplitudeEnv];
            }
        }
        // canal C
        mixC = tonEnC ? envEnC && ptonC <= 4 ? 1 : tonC : 1;
        if (noiseEnC) {
            mixC &= noise;
        }
        if (mixC != 0) {
            if (envEnC) {
                left += levelCL[reg[10] * 2 + 1];
                right += levelCR[reg[10] * 2 + 1];
            } else {
                left += levelCL[amplitudeEnv];
                right += levelCR[amplitudeEnv];
            }
        }
        leftChan += left;
        rightChan += right;
    }

    /** Moyenne des canaux droit/gauche sur un échantillon 16 bits. */
    private void synthesizer() {
        int loops = 0;
        // One step per whole unit: 2.83 runs 2 steps and keeps 0.83, which the next addition turns
        // into 3.66 for 3 steps.
        while (loopCount >>> 32 != 0) {
            logicQ();
            mixerQ();
            loops++;
            loopCount -= 0x100000000L;
        }
        loopCount += loopCountInit;

        // The average over those steps becomes the sample; the cast keeps the low 16 bits.
        short leftSample = (short) (leftChan / loops);
        short rightSample = (short) (rightChan / loops);
        leftChan = 0;
        rightChan = 0;

        Sink s = sink;
        if (s != null) {
            s.sample(leftSample, rightSample);
        }
    }

    /** Génère si besoin un échantillon audio pour {@code cycleCount} cycles CPC écoulés. */
    void cycles(int cycleCount) {
        if (!enabled) {
            return;
        }
        // Only integer parts are compared, and subtracting the full fixed-point period carries the
        // fraction forward. At most one sample is produced per call.
        this.cycleCount += (long) cycleCount << 32;
        if (this.cycleCount >>> 32 >= cycleCountInit >>> 32) {
            this.cycleCount -= cycleCountInit;
            synthesizer();
        }
    }
}
