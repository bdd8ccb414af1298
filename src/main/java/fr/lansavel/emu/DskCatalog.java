/*
 * Rebuilds the 2048-byte directory of a CPC .dsk image by locating four directory sectors by their
 * IDs, and then lists the distinct names of user 0. directory computes where each track block
 * starts, and sector then walks a block's sector list to copy one sector's data. guess chooses
 * from the result the entry to run by default.
 */
package fr.lansavel.emu;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Catalogue des fichiers d'une image de disquette Amstrad (.dsk) : lit le
 * répertoire (64 entrées) d'une image DSK normale ou étendue et retourne
 * les fichiers du code utilisateur 0.
 */
public final class DskCatalog {

    private DskCatalog() {}

    /** Une entrée du répertoire. */
    public record Entry(String name, String ext, boolean hidden) {
        /** Nom court affichable ("NOM.EXT"). */
        public String full() {
            return ext.isEmpty() ? name : name + "." + ext;
        }
        /** Nom complet pour RUN"..." ("NOM." si pas d'extension). */
        public String runName() {
            return ext.isEmpty() ? name + "." : full();
        }
    }

    /** Lit le répertoire d'une image .dsk. */
    public static List<Entry> read(Path dsk) throws IOException {
        return read(Files.readAllBytes(dsk));
    }

    /**
     * An image whose directory cannot be found yields an empty list, not an error.
     */
    public static List<Entry> read(byte[] img) {
        byte[] dir = directory(img);
        List<Entry> out = new ArrayList<>();
        if (dir == null) return out;
        Set<String> seen = new HashSet<>();
        // 2048 bytes hold 64 entries of 32 bytes each.
        for (int e = 0; e + 32 <= dir.length; e += 32) {
            if ((dir[e] & 0xff) != 0) continue;                 // code utilisateur 0 seulement
            StringBuilder nm = new StringBuilder(), ex = new StringBuilder();
            boolean printable = true;
            for (int i = 1; i <= 8; i++) {
                // Masking with 0x7f strips the high attribute bits so only the character remains;
                // any control character rejects the whole entry.
                int c = dir[e + i] & 0x7f;
                if (c < 32) printable = false;
                nm.append((char) c);
            }
            for (int i = 9; i <= 11; i++) {
                int c = dir[e + i] & 0x7f;
                if (c < 32) printable = false;
                ex.append((char) c);
            }
            if (!printable) continue;                           // nom non imprimable
            String name = nm.toString().trim();
            String ext  = ex.toString().trim();
            if (name.isEmpty()) continue;
            boolean hidden = (dir[e + 10] & 0x80) != 0;         // bit système
            // A name found in several entries is kept once, with the hidden flag of its first
            // entry.
            if (seen.add(name + "." + ext)) out.add(new Entry(name, ext, hidden));
        }
        return out;
    }

    /** Le fichier "principal" à proposer pour un RUN automatique :
     *  .BAS visible, sinon .BIN, sinon sans extension, sinon le premier
     *  visible, sinon le premier. */
    public static Entry guess(List<Entry> cat) {
        // The null preference matches any visible entry, so the loop returns whenever one visible
        // entry exists.
        for (String pref : new String[] {"BAS", "BIN", "", null}) {
            for (Entry en : cat) {
                if (en.hidden()) continue;
                if (pref == null || en.ext().equals(pref)) return en;
            }
        }
        // Reached only when every entry is hidden or the list is empty, in which case it returns
        // null.
        return cat.isEmpty() ? null : cat.get(0);
    }

    // ---------------------------------------------------------------------
    // Reconstitue le répertoire (2 premiers blocs de données, mapping par
    // secteurs réels → indépendant du facteur d'entrelacement du disque).
    // ---------------------------------------------------------------------

    private static byte[] directory(byte[] img) {
        if (img.length < 256) return null;
        String sig = new String(img, 0, 8, StandardCharsets.ISO_8859_1);
        boolean ext = sig.startsWith("EXTENDED");
        if (!ext && !sig.startsWith("MV - CPC")) return null;

        int tracks = img[0x30] & 0xff;
        // A side count of zero is treated as one so the offset table has a slot for every track.
        int sides  = Math.max(1, img[0x31] & 0xff);
        // Décalage de chaque bloc piste+info dans le fichier.
        int[] off = new int[tracks * sides];
        int pos = 256;
        for (int i = 0; i < tracks * sides; i++) {
            // Standard images use one block size from the header for every track; extended images
            // give each block's size in 256-byte units.
            int sz = ext ? (img[0x34 + i] & 0xff) * 256
                         : (img[0x32] & 0xff) | ((img[0x33] & 0xff) << 8);
            // -1 marks an unformatted track, whose block takes no space in the file.
            off[i] = (sz == 0) ? -1 : pos;
            pos += sz;
        }
        // IDs de secteur du répertoire, face 0 : 0xC1..0xC4 en piste 0,
        // ou 0x41..0x44 en piste 2.
        for (int[] ids : new int[][] { {0, 0xC1}, {2, 0x41} }) {
            // Blocks are stored track by track with sides interleaved, so this is the index of
            // side 0 of the track.
            int idx = ids[0] * sides;
            if (idx >= off.length || off[idx] < 0) continue;
            byte[] dir = new byte[2048];
            int got = 0;
            for (int k = 0; k < 4; k++) {
                if (sector(img, off[idx], ext, ids[1] + k, dir, k * 512)) got++;
            }
            // All four sectors must be found; otherwise the next candidate track is tried.
            if (got == 4) return dir;
        }
        return null;
    }

    /** Copie le contenu du secteur de l'ID demandé dans dst[dstOff..+512). */
    private static boolean sector(byte[] img, int o, boolean ext, int id,
                                  byte[] dst, int dstOff) {
        if (o + 256 > img.length) return false;
        if (!new String(img, o, 10, StandardCharsets.ISO_8859_1).startsWith("Track-Info")) return false;
        int nsec = img[o + 0x15] & 0xff;
        int szn  = img[o + 0x14] & 0xff;
        int dp   = o + 256;                                     // données du 1er secteur
        // DSK_SECTORMAX (29) is the most 8-byte entries that fit after offset 0x18 in a 256-byte
        // header: 24 + 29 × 8 = 256.
        for (int i = 0; i < nsec && i < Disk.DSK_SECTORMAX; i++) {
            int s  = o + 0x18 + i * 8;
            int dl = ext ? (img[s + 6] & 0xff) | ((img[s + 7] & 0xff) << 8)
                         : 128 << Math.min(szn, 6);
            if ((img[s + 2] & 0xff) == id) {
                // A matching sector shorter than 512 bytes cannot fill a 512-byte slot, so the
                // search fails.
                if (dp + 512 > img.length || dl < 512) return false;
                System.arraycopy(img, dp, dst, dstOff, 512);
                return true;
            }
            // Data offsets accumulate in list order, so a sector is found by its ID wherever it
            // sits in the track.
            dp += dl;
        }
        return false;
    }
}
