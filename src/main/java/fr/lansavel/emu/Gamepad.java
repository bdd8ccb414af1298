/*
 * Turns USB gamepads into CPC-style joystick bit masks and hands them, with status messages, to a
 * Sink supplied by the caller. start picks a back end from the os.name property. On Windows, one
 * daemon thread runs the manette.exe helper and parses its text output. On Linux, one daemon
 * thread per player reads raw 8-byte joystick events from /dev/input/js0 and js1. Any other system
 * gets no thread. The worker threads share the stop flag, the helper process and the per-player
 * names array, which describe() reads from the caller's thread.
 */
package fr.lansavel.emu;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Transforme les manettes USB en bits d'état façon CPC. Windows lance le
 * programme compagnon {@code manette.exe} (voir {@code outils/manette}),
 * Linux lit les nœuds {@code /dev/input/js*} directement.
 */
public final class Gamepad {

    /**
     * Its methods are called from the worker threads, not from the thread that called start. On
     * Linux the bits come from linuxBits; on Windows they are passed on as the helper prints them.
     */
    public interface Sink {
        /** nouvel état complet (bits façon CPC) */
        void state(int player, int bits);
        /** message destiné au terminal (connexion, déconnexion...) */
        void info(String message);
    }

    private final Sink sink;
    /**
     * Volatile so that a stop() from another thread becomes visible to the worker loops, which
     * test it between events, lines and sleeps.
     */
    private volatile boolean stop;
    /**
     * Set by the Windows worker thread once the process runs and read by stop(), hence volatile;
     * it stays null on Linux.
     */
    private volatile Process helper;
    /**
     * Display name per player slot (0 and 1), null while nothing is connected; written by worker
     * threads and read by describe().
     */
    private final String[] names = new String[2];

    private Gamepad(Sink sink) {
        this.sink = sink;
    }

    /** Démarre la surveillance des manettes pour la plateforme courante. */
    public static Gamepad start(Sink sink) {
        Gamepad g = new Gamepad(sink);
        // The property defaults to an empty string, which matches neither branch, so on other
        // systems the returned instance runs no thread.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.startsWith("windows")) {
            g.startWindows();
        } else if (os.contains("linux")) {
            // Player i is always bound to js<i>, and each slot waits on its own node even if that
            // node does not exist yet.
            for (int i = 0; i < 2; i++) {
                g.startLinux(i, Paths.get("/dev/input/js" + i));
            }
        }
        return g;
    }

    /** Lit un unique fichier JS façon Linux, pour la manette 1. */
    public static Gamepad startLinuxFile(Sink sink, Path file) {
        Gamepad g = new Gamepad(sink);
        g.startLinux(0, file);
        return g;
    }

    public void stop() {
        // A Linux thread blocked in a read ends only once that read returns. Destroying the helper
        // closes its output, which lets the Windows thread leave readLine.
        stop = true;
        Process p = helper;
        if (p != null) {
            p.destroy();
        }
    }

    /** Ce qui est branché : "1 : nom, 2 : nom" ou "aucune". */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            if (names[i] != null) {
                // Slots are listed in order with 1-based numbers, e.g. names {null, "Pad"} gives
                // "2 : Pad".
                sb.append(sb.length() > 0 ? ", " : "").append(i + 1).append(" : ").append(names[i]);
            }
        }
        return sb.length() == 0 ? "aucune" : sb.toString();
    }

    // --- Linux : /dev/input/js* (struct js_event, 8 octets) ------------

    private void startLinux(int player, Path path) {
        Thread t = new Thread(() -> linuxLoop(player, path), "manette-" + player);
        t.setDaemon(true);
        t.start();
    }

    private void linuxLoop(int player, Path path) {
        while (!stop) {
            // An absent node is polled every two seconds, so a pad plugged in later is picked up.
            if (!Files.exists(path)) {
                sleep(2000);
                continue;
            }
            String name = linuxName(path);
            int[] axes = new int[16];
            boolean[] buttons = new boolean[32];
            // -1 matches no bit mask, so the first handled event always sends a state.
            int previous = -1;
            try (InputStream in = new BufferedInputStream(Files.newInputStream(path), 64)) {
                // The name is set only once the stream is open, so the catch below can tell a
                // failed open from a loss during reading.
                names[player] = name;
                sink.info("manette USB " + (player + 1) + " : " + name);
                byte[] ev = new byte[8];
                // Each event is 8 bytes: a 32-bit timestamp, a little-endian signed 16-bit value,
                // a type byte and the axis or button number. A short read at end of stream leaves
                // the loop like a disconnection.
                while (!stop && in.readNBytes(ev, 0, 8) >= 8) {
                    // Bytes 4 and 5 are rebuilt as a signed value: 0x18, 0xFC give 0xFC18 = -1000.
                    short value = (short) ((ev[4] & 0xff) | (ev[5] << 8));
                    // Masking with 0x7f drops the init flag, so the events reporting the current
                    // state at open are applied like live ones.
                    int type = ev[6] & 0x7f;
                    int number = ev[7] & 0xff;
                    if (type == 0x01 && number < buttons.length) {
                        buttons[number] = value != 0;
                    } else if (type == 0x02 && number < axes.length) {
                        axes[number] = value;
                    } else {
                        // Other types and numbers beyond the arrays change nothing, so no state is
                        // computed for them.
                        continue;
                    }
                    int bits = linuxBits(axes, buttons);
                    if (bits != previous) {
                        previous = bits;
                        sink.state(player, bits);
                    }
                }
            } catch (IOException e) {
                // The name is cleared at the end of every pass, so it is null whenever this pass
                // failed to open the node. Any open failure therefore ends the thread instead of
                // retrying.
                if (names[player] == null) {
                    // la manette n'a jamais pu être lue (droits...) : on ne boucle pas
                    sink.info("manette USB " + (player + 1) + " illisible (" + path + " : " + e.getMessage() + ")");
                    return;
                }
                // sinon : débranchée en cours de session
            }
            if (names[player] != null) {
                sink.info("manette USB " + (player + 1) + " débranchée");
            }
            names[player] = null;
            // A zero state is sent only if the last one sent had bits set, so no direction or
            // button stays held.
            if (previous > 0) {
                sink.state(player, 0);
            }
            sleep(1000);
        }
    }

    /** axes/boutons → bits CPC (axes 0/6 latéral, 1/7 vertical). */
    static int linuxBits(int[] axes, boolean[] buttons) {
        // Threshold on the signed 16-bit axis range, about half a deflection. For example, axes[0]
        // = -20000 with button 2 pressed gives 0x04 | 0x10 = 0x14. The arrays need at least 8 axes
        // and 4 buttons.
        final int T = 16000;
        int b = 0;
        if (axes[1] < -T || axes[7] < -T) {
            b |= 0x01;
        }
        if (axes[1] > T || axes[7] > T) {
            b |= 0x02;
        }
        if (axes[0] < -T || axes[6] < -T) {
            b |= 0x04;
        }
        if (axes[0] > T || axes[6] > T) {
            b |= 0x08;
        }
        if (buttons[0] || buttons[2]) {
            b |= 0x10; // feu 1
        }
        if (buttons[1] || buttons[3]) {
            b |= 0x20; // feu 2
        }
        return b;
    }

    private static String linuxName(Path path) {
        try {
            // For js0 this is /sys/class/input/js0/device/name; any failure falls back to the
            // device path.
            Path p = Paths.get("/sys/class/input", path.getFileName().toString(), "device", "name");
            if (Files.exists(p)) {
                return Files.readString(p).trim();
            }
        } catch (IOException | RuntimeException ignored) {
            // nom décoratif
        }
        return path.toString();
    }

    // --- Windows : programme compagnon manette.exe ---------------------

    private void startWindows() {
        Path exe = helperPath();
        if (exe == null) {
            sink.info("manette USB : outils\\manette\\manette.exe absent (réinstaller GX Studio)");
            return;
        }
        Thread t = new Thread(() -> {
            try {
                helper = new ProcessBuilder(exe.toString()).redirectErrorStream(true).start();
                // Covers a stop() that ran before helper was assigned, when stop() found it still
                // null.
                if (stop) helper.destroy(); // stop() est passé avant : le compagnon ne reste pas
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(helper.getInputStream()))) {
                    String line;
                    while (!stop && (line = r.readLine()) != null) {
                        // Lines are "J <player> <bits>", "NOM <player> <name>" or "ABSENT
                        // <player>". The limit of 3 keeps spaces inside a name, e.g. "NOM 0 Pad
                        // pro" names player 1 "Pad pro".
                        String[] f = line.split(" ", 3);
                        try {
                            // A missing field or a non-numeric value throws inside this block, and
                            // only that line is skipped.
                            switch (f[0]) {
                                case "J":
                                    // Every J line is forwarded, without the change check used on
                                    // Linux.
                                    sink.state(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
                                    break;
                                case "NOM": {
                                    int joueur = Integer.parseInt(f[1]);
                                    names[joueur] = f.length > 2 ? f[2] : "manette";
                                    sink.info("manette USB " + (joueur + 1) + " : " + names[joueur]);
                                    break;
                                }
                                case "ABSENT": {
                                    int joueur = Integer.parseInt(f[1]);
                                    names[joueur] = null;
                                    sink.state(joueur, 0);
                                    sink.info("manette USB " + (joueur + 1) + " débranchée");
                                    break;
                                }
                                default:
                                    // ligne inconnue : ignorée
                                    break;
                            }
                        } catch (RuntimeException malformed) {
                            // ligne illisible : le programme continue
                        }
                    }
                }
            } catch (IOException e) {
                sink.info("manette USB : manette.exe ne démarre pas (" + e.getMessage() + ")");
            }
        }, "manette");
        t.setDaemon(true);
        t.start();
    }

    private static Path helperPath() {
        for (Path h : homes()) {
            // Each home is tried with outils/manette, then pack/manette. The first regular file
            // wins, so LANSAVEL_HOME takes precedence over the program's location.
            for (Path p : new Path[] {
                    h.resolve("outils").resolve("manette").resolve("manette.exe"),
                    h.resolve("pack").resolve("manette").resolve("manette.exe")}) {
                if (Files.isRegularFile(p)) {
                    return p;
                }
            }
        }
        return null;
    }

    /** LANSAVEL_HOME, puis la racine déduite de l'emplacement du programme. */
    static Path[] homes() {
        List<Path> h = new ArrayList<>();
        String env = System.getenv("LANSAVEL_HOME");
        if (env != null && !env.isBlank()) {
            h.add(Paths.get(env));
        }
        try {
            // With a jar at <root>/lib/app.jar the root is two levels up. A null code source or a
            // non-file URI throws and is caught below.
            Path code = Paths.get(Gamepad.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (code.getParent() != null && code.getParent().getParent() != null) {
                h.add(code.getParent().getParent()); // deux niveaux au-dessus -> racine
            }
        } catch (Exception ignored) {
            // sans emplacement : on ne cherche que dans LANSAVEL_HOME
        }
        return h.toArray(new Path[0]);
    }

    private static void sleep(long ms) {
        try {
            // An interrupt only shortens the wait; the caller's loop re-checks the stop flag.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // arrêt anticipé, nouvelle itération
        }
    }
}
