/*
 * Le contrôleur de disquette uPD765 du CPC, lecteur A seulement, sans DMA : moteur (&FA7E), état
 * principal (&FB7E), données (&FB7F). Commandes : Specify, Recalibrate, Seek, Sense Interrupt
 * Status, Sense Drive Status, Read ID, Read Data (et données effacées), Write Data. Les octets sont
 * disponibles tout de suite (pas de rotation simulée). Sans ligne TC, une lecture qui atteint EOT
 * se termine par « fin de cylindre » (ST0 = &40, ST1 = &80), ce qu'AMSDOS prend pour un succès.
 */
package fr.lansavel.emu;

final class Fdc {

    final Disk driveA = new Disk();

    private static final int CMD = 0, READ = 1, WRITE = 2, RESULT = 3;
    /** Longueur de chaque commande (octet de commande compris), 0 = invalide. */
    private static final int[] LEN = {0, 0, 0, 3, 2, 9, 9, 2, 1, 9, 2, 0, 9, 0, 0, 3};

    private int phase;
    private final int[] cmd = new int[9];
    private int cmdLen, cmdPos;
    private final int[] res = new int[7];
    private int resLen, resPos;
    private final byte[] buf = new byte[0x8000];
    private int bufLen, bufPos;
    private Disk.Sector sec;                    // secteur en cours de lecture/écriture
    private boolean seekEnd;                    // interruption de fin de recherche en attente
    private int seekSt0;
    boolean motor;

    void reset() {
        phase = CMD;
        cmdPos = 0;
        seekEnd = false;
    }

    int read(int port) {
        if ((port & 0x100) == 0) return 0xFF;
        if ((port & 1) == 0) {                  // registre d'état principal
            return switch (phase) {
                case READ -> 0xF0;
                case WRITE -> 0xB0;
                case RESULT -> 0xD0;
                default -> cmdPos > 0 ? 0x90 : 0x80;
            };
        }
        if (phase == READ) {
            int v = buf[bufPos++] & 0xFF;
            if (bufPos >= bufLen) nextSector();
            return v;
        }
        if (phase == RESULT) {
            int v = res[resPos++];
            if (resPos >= resLen) phase = CMD;
            return v;
        }
        return 0xFF;
    }

    void write(int port, int v) {
        if ((port & 0x100) == 0) { motor = (v & 1) != 0; return; }
        if ((port & 1) == 0) return;
        if (phase == WRITE) {
            buf[bufPos++] = (byte) v;
            if (bufPos >= bufLen) {
                // écrit le secteur (toutes ses copies) puis passe au suivant
                for (int i = 0; i < sec.totalSize && sec.dataOff + i < sec.data.length; i++)
                    sec.data[sec.dataOff + i] = buf[i % bufLen];
                driveA.altered = true;
                nextSector();
            }
            return;
        }
        if (phase != CMD) return;
        if (cmdPos == 0) {
            cmdLen = LEN[v & 15];
            if ((v & 0x1F) > 15 || cmdLen == 0) { result(0x80); return; }
        }
        cmd[cmdPos++] = v;
        if (cmdPos >= cmdLen) {
            cmdPos = 0;
            execute();
        }
    }

    private void result(int... r) {
        System.arraycopy(r, 0, res, 0, r.length);
        resLen = r.length;
        resPos = 0;
        phase = RESULT;
    }

    private boolean ready() { return (cmd[1] & 3) == 0 && driveA.inserted(); }

    /** Unité et tête de la commande, comme dans ST0. */
    private int hu() { return cmd[1] & 7; }

    private void execute() {
        switch (cmd[0] & 0x1F) {
            case 0x03 -> phase = CMD;                                   // Specify
            case 0x04 -> result(hu() | (ready() ? 0x20 : 0) | (driveA.currentTrack == 0 ? 0x10 : 0)
                    | (driveA.sides > 0 ? 8 : 0) | (driveA.writeProtected != 0 ? 0x40 : 0));
            case 0x07, 0x0F -> {                                        // Recalibrate, Seek
                if (ready()) {
                    driveA.currentTrack = (cmd[0] & 0x1F) == 7 ? 0 : Math.min(cmd[2], Disk.DSK_TRACKMAX - 1);
                    seekSt0 = 0x20 | cmd[1] & 3;
                } else {
                    seekSt0 = 0x68 | cmd[1] & 3;
                }
                seekEnd = true;
                phase = CMD;
            }
            case 0x08 -> {                                              // Sense Interrupt Status
                if (seekEnd) { seekEnd = false; result(seekSt0, driveA.currentTrack); }
                else result(0x80);
            }
            case 0x0A -> {                                              // Read ID
                if (!ready()) { end(0x48, 0, 0); return; }
                Disk.Track t = track();
                if (t.sectors == 0) { end(0x40, 1, 0); return; }
                Disk.Sector s = t.sector[driveA.currentSector++ % t.sectors];
                driveA.currentSector %= t.sectors;
                result(hu(), 0, 0, s.CHRN[0] & 0xFF, s.CHRN[1] & 0xFF, s.CHRN[2] & 0xFF, s.CHRN[3] & 0xFF);
            }
            case 0x05, 0x06, 0x09, 0x0C -> {                            // Write Data, Read Data
                if (!ready()) { end(0x48, 0, 0); return; }
                if ((cmd[0] & 1) != 0 && driveA.writeProtected != 0) { end(0x40, 2, 0); return; }
                sector();
            }
            default -> result(0x80);
        }
    }

    /** La piste sous la tête, vide hors du disque. */
    private Disk.Track track() {
        int side = cmd[1] >> 2 & 1;
        if (side > driveA.sides || driveA.currentTrack >= driveA.tracks) return new Disk.Track();
        return driveA.track[driveA.currentTrack][side];
    }

    /** Cherche le secteur C,H,R,N de la commande et ouvre son transfert. */
    private void sector() {
        Disk.Track t = track();
        sec = null;
        for (int i = 0; i < t.sectors; i++) {
            if (Disk.chrnEquals(t.sector[i].CHRN, cmd, 2)) { sec = t.sector[i]; break; }
        }
        if (sec == null || sec.data == null) { end(0x40, t.sectors == 0 ? 5 : 4, 0); return; }
        bufLen = cmd[5] == 0 ? Math.max(1, Math.min(cmd[8], 128)) : 128 << Math.min(cmd[5], 8);
        bufPos = 0;
        if ((cmd[0] & 1) != 0) { phase = WRITE; return; }
        int off = sec.dataForRead();
        for (int i = 0; i < bufLen; i++) {
            int k = i < sec.size ? off + i : -1;
            buf[i] = k >= 0 && k < sec.data.length ? sec.data[k] : 0;
        }
        phase = READ;
    }

    /** Fin du secteur : erreur notée sur le disque, fin de piste (EOT) ou secteur suivant. */
    private void nextSector() {
        int st1 = sec.flags[0] & 0x25, st2 = sec.flags[1] & 0x61;
        if ((st1 | st2) != 0 && (cmd[0] & 1) == 0) { end(0x40, st1, st2); return; }
        if (cmd[4] == cmd[6]) {
            cmd[2] = cmd[2] + 1 & 0xFF;
            cmd[4] = 1;
            end(0x40, 0x80, 0);
            return;
        }
        cmd[4] = cmd[4] + 1 & 0xFF;
        sector();
    }

    private void end(int st0, int st1, int st2) {
        result(st0 | hu(), st1, st2, cmd[2], cmd[3], cmd[4], cmd[5]);
    }
}
