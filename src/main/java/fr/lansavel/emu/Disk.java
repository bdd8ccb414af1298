/*
 * Holds a CPC .dsk floppy image in memory as a fixed grid of tracks by sides, each track owning
 * one byte buffer that its sectors index into by offset. load parses either the standard "MV -
 * CPC" layout or the "EXTENDED" layout into that grid. save always writes the grid back out in the
 * extended layout. eject resets every field except the current track and rebuilds empty tracks,
 * and load calls it first and again before each error it throws, so a failed load never leaves a
 * half-filled disk. Weak sectors keep several copies of their data, and reads rotate through the
 * copies.
 */
package fr.lansavel.emu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class Disk {

    /**
     * These limits size the track and sector arrays; a header that declares more than DSK_TRACKMAX
     * tracks is clamped to it on load, while too many sides or sectors is rejected.
     */
    static final int DSK_TRACKMAX = 102;
    static final int DSK_SIDEMAX = 2;
    static final int DSK_SECTORMAX = 29;

    /**
     * Zero means no disk is inserted, which is what inserted() tests.
     */
    int  tracks;
    int  currentTrack;
    /** Nombre de faces moins un. */
    int  sides;
    int  currentSide;
    int  currentSector;
    /**
     * Cleared by a successful load and by save(Path), and set by no code here.
     */
    boolean  altered;
    int  writeProtected;
    /**
     * Set from bit 7 of header byte 0x31 in extended images, so it is either 0 or 0x80; standard
     * images leave it at 0.
     */
    int  randomDEs;
    int flipped;

    /**
     * One sector: its four ID bytes, two status bytes, and a window of size bytes (or totalSize
     * for every copy) inside the owning track's data array.
     */
    static final class Sector {
        final byte[] CHRN = new byte[4];
        final byte[] flags = new byte[4];
        byte[] data;
        int dataOff;
        int size;
        int totalSize;
        int weakVersions = 1;
        int weakReadVersion;

        /**
         * When totalSize holds whole multiples of size they count as separate copies, e.g. size
         * 512 and totalSize 1536 give 3 versions; a zero size or a totalSize below size keeps a
         * single version.
         */
        void setSizes(int size, int totalSize) {
            this.size = size;
            this.totalSize = totalSize;
            this.weakReadVersion = 0;
            this.weakVersions = 1;
            if (size > 0 && size <= totalSize) this.weakVersions = totalSize / size;
        }

        /**
         * The version is advanced before use, so with 3 versions successive reads return
         * dataOff+512, dataOff+1024 and then dataOff; with one version the result is always
         * dataOff.
         */
        int dataForRead() {
            weakReadVersion = (weakReadVersion + 1) % weakVersions;
            return dataOff + weakReadVersion * size;
        }
    }

    static final class Track {
        int sectors;
        int size;
        byte[] data;
        final Sector[] sector = new Sector[DSK_SECTORMAX];
        Track() {
            for (int i = 0; i < DSK_SECTORMAX; i++) sector[i] = new Sector();
        }
    }

    /**
     * Every cell always holds a Track object, empty or loaded, so lookups never meet null.
     */
    final Track[][] track = new Track[DSK_TRACKMAX][DSK_SIDEMAX];
    Path file;

    public Disk() {
        clearTracks();
    }

    private void clearTracks() {
        for (int t = 0; t < DSK_TRACKMAX; t++)
            for (int s = 0; s < DSK_SIDEMAX; s++)
                track[t][s] = new Track();
    }

    public boolean inserted() { return tracks != 0; }
    public Path file() { return file; }
    public boolean altered() { return altered; }

    /**
     * The head position in currentTrack survives the ejection; everything else returns to the
     * empty-drive state.
     */
    public void eject() {
        int current = currentTrack;
        tracks = 0;
        currentTrack = current;
        sides = 0; currentSide = 0; currentSector = 0;
        altered = false;
        writeProtected = 0; randomDEs = 0; flipped = 0;
        file = null;
        clearTracks();
    }

    /**
     * The path is recorded only once parsing has succeeded, because any exception from
     * load(byte[]) skips this assignment.
     */
    public void load(Path f) throws IOException {
        load(Files.readAllBytes(f));
        this.file = f;
    }

    /**
     * Running past the end of the array counts as a mismatch rather than throwing.
     */
    private static boolean starts(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            if (off + i >= b.length || b[off + i] != (byte) s.charAt(i)) return false;
        }
        return true;
    }

    public void load(byte[] data) throws IOException {
        eject();
        if (data.length < 256) throw new IOException("image .dsk trop courte");
        if (starts(data, 0, "MV - CPC")) {
            tracks = data[0x30] & 0xff;
            if (tracks > DSK_TRACKMAX) tracks = DSK_TRACKMAX;
            sides = data[0x31] & 0xff;
            if (sides > DSK_SIDEMAX) { eject(); throw new IOException("image .dsk : " + sides + " faces"); }
            // The header size covers the 256-byte Track-Info block as well as the data, so the
            // block is subtracted, e.g. 0x1300 gives 4864 - 256 = 4608 bytes, nine 512-byte
            // sectors.
            int trackSize = (data[0x32] & 0xff) + ((data[0x33] & 0xff) << 8) - 256;
            int off = 0x100;
            // From here on, sides is the highest side index, which the side loops and save rely
            // on.
            sides--;
            for (int t = 0; t < tracks; t++) {
                for (int s = 0; s <= sides; s++) {
                    if (off + 256 > data.length || !starts(data, off, "Track-Info")) {
                        eject();
                        throw new IOException("piste " + t + " face " + s + " illisible");
                    }
                    int toff = off;
                    // In this layout one size code in the track header applies to every sector,
                    // e.g. code 2 gives 128 << 2 = 512 bytes.
                    int sz = 128 << (data[toff + 0x14] & 0xff);
                    int sectors = data[toff + 0x15] & 0xff;
                    if (sectors > DSK_SECTORMAX) {
                        eject();
                        throw new IOException("piste de " + sectors + " secteurs");
                    }
                    Track tk = track[t][s];
                    tk.sectors = sectors;
                    tk.size = trackSize;
                    // Math.max keeps the buffer length non-negative when the declared size is
                    // below 256.
                    tk.data = new byte[Math.max(0, trackSize)];
                    int dataOff = 0;
                    int soff = toff + 0x18;
                    for (int si = 0; si < sectors; si++) {
                        Sector sec = tk.sector[si];
                        System.arraycopy(data, soff, sec.CHRN, 0, 4);
                        // Only the two status bytes are copied; sector lengths here come from the
                        // size code instead.
                        System.arraycopy(data, soff + 4, sec.flags, 0, 2);
                        sec.setSizes(sz, sz);
                        sec.data = tk.data;
                        sec.dataOff = dataOff;
                        dataOff += sz;
                        soff += 8;
                    }
                    off += 256;
                    if (trackSize > 0) {
                        if (off + trackSize > data.length) {
                            eject();
                            throw new IOException("donnees de la piste " + t + " manquantes");
                        }
                        System.arraycopy(data, off, tk.data, 0, trackSize);
                        off += trackSize;
                    }
                }
            }
            altered = false;
        } else if (starts(data, 0, "EXTENDED")) {
            tracks = data[0x30] & 0xff;
            if (tracks > DSK_TRACKMAX) tracks = DSK_TRACKMAX;
            randomDEs = data[0x31] & 0x80;
            sides = data[0x31] & 0x03;
            if (sides > DSK_SIDEMAX) { eject(); throw new IOException("image .dsk : " + sides + " faces"); }
            int off = 0x100;
            int toff = 0x34;
            sides--;
            for (int t = 0; t < tracks; t++) {
                for (int s = 0; s <= sides; s++) {
                    // Each track and side has one table byte holding the block size in 256-byte
                    // units, read in the same track-then-side order that save writes; zero marks
                    // an unformatted track.
                    int b = (data[toff++] & 0xff) << 8;
                    Track tk = track[t][s];
                    if (b != 0) {
                        int trackSize = b - 256;
                        if (off + 256 > data.length || !starts(data, off, "Track-Info")) {
                            eject();
                            throw new IOException("piste " + t + " face " + s + " illisible");
                        }
                        int sectors = data[off + 0x15] & 0xff;
                        if (sectors > DSK_SECTORMAX) {
                            eject();
                            throw new IOException("piste de " + sectors + " secteurs");
                        }
                        tk.sectors = sectors;
                        tk.size = trackSize;
                        tk.data = new byte[trackSize];
                        int dataOff = 0;
                        int soff = off + 0x18;
                        for (int si = 0; si < sectors; si++) {
                            Sector sec = tk.sector[si];
                            System.arraycopy(data, soff, sec.CHRN, 0, 4);
                            System.arraycopy(data, soff + 4, sec.flags, 0, 2);
                            // The ID's own size code gives the nominal length, while bytes 6 and 7
                            // give the little-endian length actually stored; a larger stored
                            // length becomes extra weak copies through setSizes.
                            int size = 128 << (data[soff + 3] & 0xff);
                            int total = (data[soff + 6] & 0xff) + ((data[soff + 7] & 0xff) << 8);
                            sec.setSizes(size, total);
                            sec.data = tk.data;
                            sec.dataOff = dataOff;
                            // Offsets advance by the stored length so the next sector starts after
                            // all copies of this one.
                            dataOff += total;
                            soff += 8;
                        }
                        off += 256;
                        if (trackSize > 0) {
                            if (off + trackSize > data.length) {
                                eject();
                                throw new IOException("donnees de la piste " + t + " manquantes");
                            }
                            System.arraycopy(data, off, tk.data, 0, trackSize);
                            off += trackSize;
                        }
                    } else {
                        // Unformatted tracks get a fresh empty Track, which save later skips.
                        track[t][s] = new Track();
                    }
                }
            }
            altered = false;
        } else {
            eject();
            throw new IOException("ce fichier n'est pas une image .dsk");
        }
    }

    /**
     * Output is always extended format; each table entry is the sum of stored sector lengths plus
     * the 256-byte header, rounded up to 256, e.g. 9 × 512 + 256 = 4864 gives 19.
     */
    public byte[] save() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] h = new byte[256];
        byte[] id = "EXTENDED CPC DSK File\r\nDisk-Info\r\n".getBytes();
        System.arraycopy(id, 0, h, 0, id.length);
        byte[] creator = "GX Studio\0".getBytes();
        System.arraycopy(creator, 0, h, 0x22, creator.length);
        h[0x30] = (byte) tracks;
        // The stored field is the count minus one, so it is restored to a real side count.
        h[0x31] = (byte) (sides + 1);
        int toff = 0x34;
        for (int t = 0; t < tracks; t++) {
            for (int s = 0; s <= sides; s++) {
                Track tk = track[t][s];
                int size = 0;
                if (tk.sectors != 0) {
                    for (int si = 0; si < tk.sectors; si++) size += tk.sector[si].totalSize;
                    size += 0x100;
                }
                size = (size + 0xff) >> 8;
                h[toff++] = (byte) size;
            }
        }
        out.write(h, 0, 256);
        for (int t = 0; t < tracks; t++) {
            for (int s = 0; s <= sides; s++) {
                Track tk = track[t][s];
                // A track without sectors writes no block, matching the zero size written for it
                // in the table.
                if (tk.sectors == 0) continue;
                byte[] th = new byte[256];
                byte[] idt = "Track-Info\r\n".getBytes();
                System.arraycopy(idt, 0, th, 0, idt.length);
                th[0x10] = (byte) t;
                th[0x11] = (byte) s;
                // The track's size code is copied from its first sector's ID.
                th[0x14] = tk.sectors > 0 ? tk.sector[0].CHRN[3] : 2;
                th[0x15] = (byte) tk.sectors;
                th[0x16] = 0x4e;
                th[0x17] = (byte) 0xe5;
                int soff = 0x18;
                int total = 0;
                for (int si = 0; si < tk.sectors; si++) {
                    Sector sec = tk.sector[si];
                    System.arraycopy(sec.CHRN, 0, th, soff, 4);
                    th[soff + 4] = sec.flags[0];
                    th[soff + 5] = sec.flags[1];
                    // The stored length is written little-endian, the same order load reads it in.
                    th[soff + 6] = (byte) sec.totalSize;
                    th[soff + 7] = (byte) (sec.totalSize >> 8);
                    soff += 8;
                    total += sec.totalSize;
                }
                out.write(th, 0, 256);
                for (int si = 0; si < tk.sectors; si++) {
                    Sector sec = tk.sector[si];
                    out.write(sec.data, sec.dataOff, sec.totalSize);
                }
                // Pads the data to the next 256-byte boundary so the block matches its table
                // entry, e.g. 4700 bytes get 164 zero bytes and 4608 bytes get none.
                int round = ((total + 0xff) & ~0xff) - total;
                out.write(new byte[round], 0, round);
            }
        }
        return out.toByteArray();
    }

    public void save(Path f) throws IOException {
        Files.write(f, save());
        // The flag is cleared only after the write returned without an exception.
        altered = false;
    }

    @Override
    public String toString() {
        return file == null ? "(vide)" : file.getFileName().toString();
    }

    /**
     * Both sides are compared as unsigned bytes, so a stored byte 0xC1 (negative in Java) equals
     * the int 0xC1.
     */
    static boolean chrnEquals(byte[] chrn, int[] id, int idOff) {
        for (int i = 0; i < 4; i++) {
            if ((chrn[i] & 0xff) != (id[idOff + i] & 0xff)) return false;
        }
        return true;
    }

    static int[] copy(int[] a) {
        return Arrays.copyOf(a, a.length);
    }
}
