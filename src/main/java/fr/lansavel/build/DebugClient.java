package fr.lansavel.build;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Client du serveur gxdebug : le debugger GX Studio sur un socket TCP local.
 * Protocole texte ligne par ligne ; les reponses correlees arrivent dans
 * l'ordre des requetes, STOP/REGS sont des evenements annonces par un STOP.
 */
public class DebugClient implements Closeable {

    /** Etat du processeur a un point d'arret (ligne REGS, valeurs en hexa). */
    public static final class Regs {
        public final Map<String, Integer> v = new LinkedHashMap<>();
        /**
         * A register missing from the line reads as 0.
         */
        public int get(String k) { return v.getOrDefault(k, 0); }

        /**
         * Skips the 5-character "REGS " prefix and parses name=hex tokens, so "REGS PC=4000 A=1F"
         * gives PC 16384 and A 31; tokens without '=' or starting with it are ignored.
         */
        static Regs parse(String line) {
            Regs r = new Regs();
            for (String tok : line.substring(5).trim().split("\\s+")) {
                int e = tok.indexOf('=');
                if (e > 0) r.v.put(tok.substring(0, e), Integer.parseInt(tok.substring(e + 1), 16));
            }
            return r;
        }
    }

    public interface Listener {
        /** STOP + REGS complets recus (point d'arret, pas-a-pas...). */
        void stopped(String reason, Regs regs);
        /** La cible tourne de nouveau (apres cont/out). */
        void running();
        /** Connexion fermee. */
        void closed();
    }

    private final Socket socket;
    private final Writer out;
    private final Listener listener;
    /**
     * Callbacks of outstanding requests; both the reader thread and caller threads use the deque,
     * so every access synchronises on it.
     */
    private final Deque<Consumer<String>> pending = new ArrayDeque<>();
    private String stopReason;
    /**
     * volatile because the reader thread, send and close write it while other threads read it.
     */
    private volatile boolean closed;

    public DebugClient(int port, Listener listener) throws IOException {
        this.socket = new Socket("127.0.0.1", port);
        this.socket.setTcpNoDelay(true);
        this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
        this.listener = listener;
        Thread t = new Thread(this::readLoop, "gxdebug");
        t.setDaemon(true);
        t.start();
        // The empty callback absorbs the first reply line, so it is never handed to a later
        // request; the constructor does not wait for it.
        request("hello", line -> {});     // synchronise la reception
    }

    private void readLoop() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                socket.getInputStream(), StandardCharsets.ISO_8859_1))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (System.getenv("GXDEBUG_TRACE") != null) System.err.println("<< " + line);
                // An exception on one line, such as bad hex in REGS, is logged and the reader
                // keeps going.
                try { handle(line); } catch (RuntimeException e) { System.err.println("gxdebug : " + line + " : " + e); }
            }
        } catch (IOException ignored) {}
        // Reached at end of stream or on a read error, including the one caused by close().
        closed = true;
        listener.closed();
    }

    private void handle(String line) {
        if (line.startsWith("STOP ")) {
            // The reason is the second whitespace-separated token, e.g. "STOP bp" gives "bp".
            stopReason = line.split("\\s+")[1];
            return;
        }
        if (line.startsWith("REGS ")) {
            Regs regs = Regs.parse(line);
            String reason = stopReason;
            stopReason = null;
            if (reason != null) {          // REGS qui suit un STOP : evenement
                listener.stopped(reason, regs);
                return;
            }
            // sinon reponse a une requete 'regs'
        }
        // par defaut : reponse a la requete en attente
        Consumer<String> reply;
        // A line with no pending callback is dropped.
        synchronized (pending) { reply = pending.pollFirst(); }
        if (reply != null) reply.accept(line);
    }

    /**
     * Synchronised so that commands from different threads are not interleaved; after a write
     * failure, closed is set and later sends are ignored.
     */
    private synchronized void send(String cmd) {
        if (closed) return;
        if (System.getenv("GXDEBUG_TRACE") != null) System.err.println(">> " + cmd);
        try {
            out.write(cmd + "\n");
            out.flush();
        } catch (IOException e) {
            closed = true;
        }
    }

    /** Envoie une requete et invoque le callback sur la 1re reponse recue. */
    private void request(String cmd, Consumer<String> reply) {
        // The callback is queued before sending, so a fast reply cannot arrive before it is
        // registered.
        synchronized (pending) { pending.addLast(reply); }
        send(cmd);
    }

    public boolean isClosed() {
        return closed;
    }

    // --- commandes -------------------------------------------------------

    public void pause() { send("pause"); }

    /**
     * cont queues a callback for its reply, while pause, step and over go through send alone;
     * running() fires at once, not on the reply.
     */
    public void cont() { request("cont", line -> {}); listener.running(); }

    public void step() { send("step"); }

    public void stepOver() { send("over"); }

    public void stepOut() { send("out"); listener.running(); }

    public void addBreakpoint(int address) {
        // The address is formatted as four hex digits, so 0x4000 gives "bp add 4000".
        request(String.format("bp add %04X", address), line -> {});
    }

    public void removeBreakpoint(int address) {
        request(String.format("bp del %04X", address), line -> {});
    }

    public void clearBreakpoints() {
        request("bp clear", line -> {});
    }

    public void poke(int address, byte[] data) {
        StringBuilder h = new StringBuilder();
        // Masking with 0xff avoids sign extension, so {0x3E, -1} gives "3EFF".
        for (byte b : data) h.append(String.format("%02X", b & 0xff));
        request(String.format("poke %04X %s", address & 0xffff, h), line -> {});
    }

    /** Commande brute ; le callback recoit la 1re ligne de reponse. */
    public void command(String cmd, Consumer<String> reply) {
        request(cmd, reply);
    }

    /** Capture d'ecran emulateur vers le fichier donne. */
    public void screenshot(String png) {
        request("shot " + png, line -> {});
    }

    /** Envoie un appui ou relachement de touche. */
    public void key(int row, int col, boolean down) {
        request("key " + row + " " + col + " " + (down ? 1 : 0), line -> {});
    }

    /** Question bloquante : attend la reponse 3 s au plus, null sinon. */
    public String ask(String cmd) {
        // Blocks the caller; on timeout it returns null while the callback stays queued and
        // absorbs the late reply. Called from a Listener method, which runs on the reader thread,
        // it can only time out.
        CompletableFuture<String> f = new CompletableFuture<>();
        request(cmd, f::complete);
        try {
            return f.get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    /** Lecture memoire emulateur synchrone. */
    public byte[] askMemory(int addr, int len) {
        String line = ask(String.format("mem %04X %d", addr & 0xffff, len));
        // Any reply other than MEM, or a timeout, gives an empty array.
        if (line == null || !line.startsWith("MEM ")) return new byte[0];
        String[] f = line.split("\\s+");
        // The third token carries the hex bytes, so "MEM 4000 0A0B" gives {10, 11}.
        String data = f.length > 2 ? f[2] : "";
        byte[] r = new byte[data.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    /** Lecture memoire emulateur via le callback. */
    public void memory(int addr, int len, Consumer<byte[]> cb) {
        read("mem", addr, len, cb);
    }

    /** Lecture via la commande 'ram', resultat au callback. */
    public void ram(int addr, int len, Consumer<byte[]> cb) {
        read("ram", addr, len, cb);
    }

    /**
     * The callback always runs on the reader thread, receiving an empty array for any reply that
     * is not MEM.
     */
    private void read(String verb, int addr, int len, Consumer<byte[]> cb) {
        request(String.format("%s %04X %d", verb, addr & 0xffff, len), line -> {
            byte[] r = new byte[0];
            if (line.startsWith("MEM ")) {
                String[] f = line.split("\\s+");
                String data = f.length > 2 ? f[2] : "";
                r = new byte[data.length() / 2];
                for (int i = 0; i < r.length; i++)
                    r[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
            }
            cb.accept(r);
        });
    }

    @Override
    public void close() {
        closed = true;
        try { socket.close(); } catch (IOException ignored) {}
    }
}
