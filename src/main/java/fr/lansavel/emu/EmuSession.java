package fr.lansavel.emu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

/**
 * The embedded emulator: the {@link Cpc} machine running on its own thread, paced at 50 Hz.
 * A {@link View} receives the frames and the pause/resume changes, and a single GXDebug client
 * can drive the machine over a loopback socket: breakpoints, step, registers, memory,
 * screenshots, profiling and traces.
 */
public final class EmuSession {

    /** Display back end. Calls happen on the emulator thread. */
    public interface View {
        /** New frame, 768 x 540 (line doubled from the 768 x 270 of the machine screen). */
        void frame(int[] argb);

        /** The emulator pauses (false, with the reason) or resumes (true), to show the state to the user. */
        void state(boolean running, String reason);
    }

    public final Cpc cpc;

    /** The cartridge image (.cpr) for a CPC+ model. */
    public final byte[] cartridge;
    private final Thread thread;
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private volatile boolean quit;
    private volatile View view;
    private java.util.function.Consumer<String> log = s -> {};
    private boolean paused;
    private boolean bpSkip;
    private boolean stepIn;
    private boolean stepOut;
    private int stepOutSp;
    private volatile boolean maxSpeed;

    /** While hold is set nothing runs: the emulator is frozen. */
    private volatile boolean hold;
    private final java.util.BitSet breakpoints = new java.util.BitSet(65536);
    /** Ephemeral breakpoints (step over): removed as soon as the machine stops. */
    private final java.util.BitSet ephemeral = new java.util.BitSet(65536);
    private long frames;

    // Trace ring buffers (each new PC, and the jumps) and anti-crash guard.
    private final int[] hist = new int[4096];
    private final boolean[] histRom = new boolean[4096];
    private long hpos;
    private int prevPc;
    private final int[] jfrom = new int[512];
    private final int[] jto = new int[512];
    private long jpos;
    private int guard;
    private int armAddress = -1;
    private int spLo = 0;
    private int spHi = 0xFFFF;
    private boolean haltGuard;
    private boolean romOk;
    private boolean resetGuard;
    private boolean spSeen;
    /** Safe code zones {@code {first, last, upper ROM or -1}}, inclusive. When non-empty, the PC must stay inside them. */
    private final java.util.List<int[]> code = new java.util.ArrayList<>();
    private String crash;

    // Cycles spent per instruction address.
    private final int[] prof = new int[65536];
    private boolean profOn;

    /** Sound output. */
    private javax.sound.sampled.SourceDataLine line;
    private volatile boolean sound = true;
    private boolean lineFailed;
    private final byte[] audio = new byte[44100 * 4];
    private int audioLen;

    /** Automatic key events scheduled by frame number. */
    private final java.util.TreeMap<Long, java.util.List<int[]>> autotype = new java.util.TreeMap<>();
    private java.net.ServerSocket server;
    private volatile java.net.Socket client;
    private volatile java.io.Writer out;
    /** Shot requested during a free run, done at the next frame. */
    private String shotFile;

    public EmuSession(Cpc.Model model, int ramKb) throws IOException { this(model, ramKb, null); }

    public EmuSession(Cpc.Model model, int ramKb, byte[] cartridge) throws IOException {
        cpc = new Cpc(model, ramKb);
        this.cartridge = cartridge;
        // CPC+/GX4000: no system ROM to load, the cartridge is the machine.
        if (model == Cpc.Model.CPC6128PLUS) {
            if (cartridge == null) throw new IOException("CPC+ / GX4000 : il faut une cartouche .cpr");
            cpc.loadCartridge(cartridge);
            cpc.reset();
            cpc.psg.sink = this::audioSample;
            thread = new Thread(this::loop, "cpc");
            thread.setDaemon(true);
            return;
        }
        String systemRom = switch (model) {
            case CPC464 -> "cpc464.rom";
            case CPC664 -> "cpc664.rom";
            default -> "cpc6128.rom";
        };
        cpc.loadSystemRom(resource(systemRom));
        // AMSDOS in upper ROM 7, except on the 464.
        if (model != Cpc.Model.CPC464) cpc.loadExpansionRom(7, resource("amsdos.rom"));
        cpc.reset();
        cpc.psg.sink = this::audioSample;
        thread = new Thread(this::loop, "cpc");
        thread.setDaemon(true);
    }

    /** Reads a ROM bundled as a class resource. */
    private static byte[] resource(String name) throws IOException {
        try (var in = EmuSession.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("ROM " + name + " absente du programme");
            return in.readAllBytes();
        }
    }

    /** Sets the view that receives the frames and the state changes. */
    public void setView(View view) { this.view = view; }
    public void setLog(java.util.function.Consumer<String> log) { this.log = log; }
    public void start() { thread.start(); }

    public boolean isPaused() { return paused; }

    /** Runs work on the emulator thread, the only one that touches the machine. */
    public void post(Runnable job) { queue.add(job); }

    /** Inserts a disk image into drive A. */
    public void insertDisk(java.nio.file.Path path) throws java.io.IOException {
        cpc.fdc.driveA.load(path);
    }

    /** Machine model, RAM size and Plus flag. */
    public Cpc.Model model() { return cpc.model; }
    public int ramKb() { return cpc.ramSize; }
    public boolean plus() { return cpc.plus; }
    /** Inserted disk path, null when the drive is empty. */
    public java.nio.file.Path disk() { return cpc.fdc.driveA.inserted() ? cpc.fdc.driveA.file() : null; }

    /** Freezes the emulator while set. */
    public void setHold(boolean value) { hold = value; }

    /** Reset, then types the text once the machine has booted. */
    public void resetAndType(String text) {
        post(() -> {
            cpc.reset();
            autotype.clear();
            jpos = 0;
            hpos = 0;
            typeAt(text, frames + 75); // ~1.5 s at 50 Hz, time for the boot
        });
    }

    /** User pause, reported like a breakpoint stop. */
    public void pauseUser() { post(() -> { if (!paused) stop("pause"); }); }

    /** User resume, dropping any ephemeral breakpoint. */
    public void resumeUser() { post(() -> { if (paused) { ephemeral.clear(); resume(); send("OK"); } }); }

    /** Executes one instruction, then pauses again. */
    public void stepUser() { post(() -> { if (paused) { stepIn = true; resume(); } }); }

    /** Reset, also clearing the pending automatic typing and the trace positions. */
    public void reset() { post(() -> { cpc.reset(); autotype.clear(); jpos = 0; hpos = 0; }); }

    /** Presses or releases a key, applied on the emulator thread. */
    public void key(int row, int col, boolean pressed) { post(() -> cpc.key(row, col, pressed)); }

    public void setMaxSpeed(boolean value) { maxSpeed = value; }

    public void setSound(boolean enabled) { sound = enabled; }
    public boolean sound() { return sound; }
    public boolean maxSpeed() { return maxSpeed; }

    /** Stops the thread and releases the sound line and the sockets. */
    public void close() {
        quit = true;
        try {
            if (line != null) line.close();
        } catch (RuntimeException ignored) {
        }
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        try {
            var c = client;
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    /** Types text on the keyboard starting at the given frame, at a 6-frame rhythm (three down, three up). */
    public void typeText(String text, long startFrame) { post(() -> typeAt(text, startFrame)); }

    private void typeAt(String text, long startFrame) {
        long f = Math.max(startFrame, frames + 1);
        for (char c : text.toCharArray()) {
            int[] key = Keyboard.forChar(c);
            if (key == null) continue; // outside the keyboard map
            if (key[2] != 0) add(f, Keyboard.SHIFT[0], Keyboard.SHIFT[1], 1); // SHIFT down
            add(f, key[0], key[1], 1);
            add(f + 3, key[0], key[1], 0);
            if (key[2] != 0) add(f + 3, Keyboard.SHIFT[0], Keyboard.SHIFT[1], 0); // SHIFT up
            f += 6;
        }
    }

    private void add(long frame, int row, int col, int down) {
        autotype.computeIfAbsent(frame, k -> new java.util.ArrayList<>()).add(new int[]{row, col, down});
    }

    private void loop() {
        long next = System.nanoTime();
        while (!quit) {
            Runnable job;
            while ((job = queue.poll()) != null) {
                try {
                    job.run();
                } catch (RuntimeException e) {
                    log.accept("emulateur : " + e);
                }
            }
            if (paused || hold) {
                sleep(5);
                next = System.nanoTime();
                continue;
            }
            if (runUntilFrameOrStop()) {
                // One frame done: apply the scheduled keys, then show and play it.
                frames++;
                var events = autotype.remove(frames);
                if (events != null) for (int[] e : events) cpc.key(e[0], e[1], e[2] != 0);
                publishFrame();
                playAudio();
                if (shotFile != null) {
                    send(saveShot(shotFile) ? "OK" : "ERR shot");
                    shotFile = null;
                }
                // 50 Hz pace, slept in absolute timestamps so the average holds.
                if (!maxSpeed) {
                    next += 19_968_000L; // 312 lines of 64 us
                    long busy = next - System.nanoTime();
                    if (busy > 0) sleepNanos(busy);
                    else if (busy < -200_000_000L) next = System.nanoTime(); // too far behind: resync rather than catch up
                } else next = System.nanoTime();
            }
        }
        if (line != null) line.close(); // a line opened after close() ran
    }

    /** Collects a 16-bit little-endian stereo sample, dropped once the buffer is full. */
    private void audioSample(short l, short r) {
        if (audioLen + 4 <= audio.length) {
            audio[audioLen++] = (byte) l;
            audio[audioLen++] = (byte) (l >> 8);
            audio[audioLen++] = (byte) r;
            audio[audioLen++] = (byte) (r >> 8);
        }
    }

    private void playAudio() {
        int n = audioLen;
        audioLen = 0;
        if (!sound || maxSpeed || n == 0) return; // no sound when disabled or at max speed
        if (line == null && !lineFailed) {
            try {
                var afmt = new javax.sound.sampled.AudioFormat(44100, 16, 2, true, false);
                line = javax.sound.sampled.AudioSystem.getSourceDataLine(afmt);
                line.open(afmt, 22050); // ~0.125 s of buffer
                line.start();
            } catch (Exception e) {
                lineFailed = true;
                log.accept("== Émulateur intégré : pas de sortie son (" + e.getMessage() + ")");
                return;
            }
        }
        if (line == null) return;
        int room = line.available();
        if (room < n) n = room & ~3; // never blocking: what does not fit in the line is dropped.
        if (n > 0) line.write(audio, 0, n);
    }


    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    private static void sleepNanos(long nanos) {
        try {
            Thread.sleep(nanos / 1_000_000, (int) (nanos % 1_000_000));
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Runs instructions until a frame is finished (the CRTC sets vduFrameCompleted) or a
     * breakpoint/step stops the machine. True when a frame is ready to show.
     */
    private boolean runUntilFrameOrStop() {
        Z80 z = cpc.z80;
        var crtc = cpc.crtc;
        for (;;) {
            int pc = z.PC;
            if (breakpoints.isEmpty() && ephemeral.isEmpty()) bpSkip = false;
            else if (bpSkip) bpSkip = false; // continue over the breakpoint we are leaving
            else if (breakpoints.get(pc) || ephemeral.get(pc)) {
                // An ephemeral without a permanent one underneath is a step, not a breakpoint.
                stop(ephemeral.get(pc) && !breakpoints.get(pc) ? "step" : "bp");
                return false;
            }
            if (guardCheck(pc)) { guard = 0; // the guard disarms on a crash
                String why = "crash:" + crash; crash = null; stop(why); return false; }
            int spBefore = z.SP;
            boolean stepping = stepOut && isRet(pc); // step out stops on a ret that leaves the current frame
            z.step();
            if (profOn) prof[pc] += z.cyc;
            if (cpc.watchpointReached) { cpc.watchpointReached = false; stop("watch"); return false; }
            if (stepIn) { stepIn = false; stop("step"); return false; }
            if (stepping && z.SP > stepOutSp && z.SP > spBefore) { stepOut = false; stop("step"); return false; }
            if (crtc.vduFrameCompleted != 0) {
                crtc.vduFrameCompleted = 0;
                cpc.frameDone();
                return true;
            }
        }
    }

    /** True for ret, ret cc, retn and reti. */
    private boolean isRet(int pc) {
        int b0 = cpc.peek(pc);
        if (b0 == 0xC9 || (b0 & 0xC7) == 0xC0) return true;
        return b0 == 0xED && (cpc.peek(pc + 1) & 0xC7) == 0x45;
    }

    /** Line-doubled frame for the view, 768 x 540. */
    private final int[] frameBuf = new int[768 * 540];

    private void publishFrame() {
        var v = view;
        if (v == null) return;
        int[] pixels = cpc.screen();
        final int w = 768;
        for (int y = 0; y < 270; y++) {
            System.arraycopy(pixels, y * w, frameBuf, (2 * y) * w, w);
            System.arraycopy(pixels, y * w, frameBuf, (2 * y + 1) * w, w);
        }
        v.frame(frameBuf);
    }

    /** Saves the current screen as a 768 x 540 PNG, lines doubled. */
    private boolean saveShot(String path) {
        try {
            final int w = 768, h = 540;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int[] pixels = cpc.screen();
            for (int y = 0; y < h; y++) img.setRGB(0, y, w, 1, pixels, y / 2 * w, w);
            return ImageIO.write(img, "png", new File(path));
        } catch (Exception e) {
            return false;
        }
    }

    /** True when the address reads from the lower or upper ROM in the current mapping. */
    private boolean romAt(int pc) {
        return (pc < 0x4000 && (cpc.gaROMconfig & 0x04) == 0)
                || (pc >= 0xC000 && (cpc.gaROMconfig & 0x08) == 0);
    }

    /** True when the address is in a declared code zone, or in mapped ROM when ROM is allowed. */
    private boolean inCode(int pc) {
        if (romOk && romAt(pc)) return true;
        for (int[] r : code) {
            if (pc >= r[0] && pc <= r[1]) {
                // A range tagged with an upper ROM number is valid only while that ROM is mapped.
                if (r[2] >= 0 && pc >= 0xC000) { if ((cpc.gaROMconfig & 0x08) == 0 && cpc.gaUpperROM == r[2]) return true; continue; }
                return true;
            }
        }
        return false;
    }


    /**
     * Records the PC trace and, once the guard is armed, checks for a crash. When it returns
     * true the machine stops and {@code crash} holds the reason.
     */
    private boolean guardCheck(int pc) {
        int jump = pc - prevPc & 0xFFFF;
        if (jump != 0) {
            histRom[(int) hpos & 0xFFF] = romAt(pc);
            hist[(int) hpos++ & 0xFFF] = pc;
            if (jump > 4) { // more than an instruction length: a jump
                jfrom[(int) jpos & 0x1FF] = prevPc;
                jto[(int) jpos & 0x1FF] = pc;
                jpos++;
            }
            prevPc = pc;
        }
        if (guard == 0) return false;
        Z80 z = cpc.z80;
        if (guard == 1) {
            // Armed: wait for the given address, or for the PC to enter a code zone, then watch.
            if (armAddress >= 0 ? pc != armAddress : !inCode(pc)) return false;
            guard = 2;
            return false;
        }
        // Reset: a jump to 0 counts as a crash.
        if (resetGuard && pc == 0) { crash = "reset"; return true; }
        // With code zones, the PC must stay within them.
        if (!code.isEmpty() && !inCode(pc)) { crash = "pc"; return true; }
        boolean inR = romOk && (romAt(pc) || (pc >= 0xB900 && pc < 0xC000)); // ROM and the firmware area &B900-&BFFF
        boolean spOk = z.SP >= spLo && z.SP <= spHi;
        if (!inR && spOk) spSeen = true; // the program has set its own stack
        // Stack out of its range with interrupts on.
        if (spSeen && !inR && z.IFF1 != 0 && !spOk) { crash = "sp"; return true; }
        // Halt with interrupts off and no EI pending: the CPU would hang.
        if (haltGuard && z.IFF1 == 0 && z.EI_issued == 0 && cpc.peek(pc) == 0x76) { crash = "halt"; return true; }
        return false;
    }

    /** Enters pause and warns the client, which can then read every piece of state. */
    private void stop(String reason) {
        bpSkip = true;
        paused = true;
        stepIn = false;
        stepOut = false;
        ephemeral.clear();
        send("STOP " + reason + " PC=" + h4(cpc.z80.PC));
        // The registers follow the stop notice, so the client does not have to ask.
        send(regsLine());
        var v = view;
        publishFrame(); // show the screen as it is at the stop
        if (v != null) v.state(false, reason + " en " + String.format("&%04X", cpc.z80.PC));
    }

    private void resume() {
        paused = false;
        var v = view;
        if (v != null) v.state(true, null);
    }

    // Wire protocol.

    private static String h4(int v) { return String.format("%04X", v & 0xFFFF); }
    private static String h2(int v) { return String.format("%02X", v & 0xFF); }

    private String regsLine() {
        Z80 z = cpc.z80;
        return "REGS PC=" + h4(z.PC) + " SP=" + h4(z.SP) + " AF=" + h4(z.AF()) + " BC=" + h4(z.BC())
                + " DE=" + h4(z.DE()) + " HL=" + h4(z.HL()) + " IX=" + h4(z.IX) + " IY=" + h4(z.IY)
                + " AF'=" + h4(z.AFx) + " BC'=" + h4(z.BCx) + " DE'=" + h4(z.DEx) + " HL'=" + h4(z.HLx)
                + " I=" + h2(z.I) + " R=" + h2(z.R & 0x7F | z.Rb7 & 0x80)
                + " IM=" + z.IM + " IFF1=" + (z.IFF1 != 0 ? 1 : 0) + " IFF2=" + (z.IFF2 != 0 ? 1 : 0);
    }

    /** Opens a server on a free port for a single GXDebug client and returns the port. */
    public int startServer() throws IOException {
        // Loopback only: GXDebug runs on the same machine.
        server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        var accept = new Thread(this::acceptLoop, "gxdebug-serveur");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!quit) {
            try (var sock = server.accept()) {
                sock.setTcpNoDelay(true);
                client = sock;
                out = new java.io.OutputStreamWriter(sock.getOutputStream(), StandardCharsets.ISO_8859_1);
                var in = new java.io.BufferedReader(new java.io.InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
                String line;
                while ((line = in.readLine()) != null) {
                    String cmd = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
                    post(() -> command(cmd));
                }
            } catch (IOException ignored) {
            } finally {
                client = null;
                out = null;
                // Client gone: disarm the guard and let the machine run again.
                post(() -> { guard = 0; crash = null; ephemeral.clear(); if (paused) resume(); });
            }
        }
    }

    private void send(String line) {
        var w = out;
        if (w == null) return;
        try {
            synchronized (this) {
                w.write(line);
                w.write('\n');
                w.flush();
            }
        } catch (IOException e) {
            out = null;
        }
    }

    private static int num(String s) {
        // Hex number, with an optional #, &, $ or 0x prefix.
        String t = s;
        if (t.startsWith("#") || t.startsWith("&") || t.startsWith("$")) t = t.substring(1); // hex
        else if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
        try {
            return (int) Long.parseLong(t, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // One command per line from the client's reader, answered OK/ERR/data.
    private void command(String line) {
        var sc = new java.util.Scanner(line);
        if (!sc.hasNext()) return;
        String verb = sc.next();
        switch (verb) {
            case "hello" -> send("OK gxdebug 1 java");
            case "pause" -> stop("pause");
            case "cont" -> { ephemeral.clear(); resume(); send("OK"); }
            case "step" -> { stepIn = true; resume(); }
            case "over" -> {
                // Step over: breakpoint after calls, rst, block instructions, djnz and halt; a plain step otherwise.
                var d = Disassembler.one(cpc.z80.PC, cpc::peek);
                String m = d.text();
                boolean stepOver = m.startsWith("call") || m.startsWith("rst") || m.startsWith("ldir")
                        || m.startsWith("lddr") || m.startsWith("cpir") || m.startsWith("cpdr")
                        || m.startsWith("inir") || m.startsWith("otir") || m.startsWith("indr")
                        || m.startsWith("otdr") || m.startsWith("djnz") || m.startsWith("halt");
                if (stepOver) ephemeral.set(cpc.z80.PC + d.size() & 0xFFFF);
                else stepIn = true;
                resume();
            }
            case "out" -> { stepOut = true; stepOutSp = cpc.z80.SP; resume(); }
            case "regs" -> send(regsLine());
            case "mem", "ram" -> {
                // mem reads through the current memory mapping, ram reads the RAM array directly.
                int a = sc.hasNext() ? num(sc.next()) : 0;
                int n = sc.hasNextInt() ? Math.min(sc.nextInt(), 4096) : 16;
                var sb = new StringBuilder("MEM ").append(h4(a)).append(' ');
                for (int i = 0; i < n; i++) sb.append(h2(verb.equals("mem") ? cpc.peek(a + i & 0xFFFF) : cpc.mem[a + i & 0xFFFF] & 0xFF));
                send(sb.toString());
            }
            case "psg" -> { // the 16 registers of the PSG chip
                var sb = new StringBuilder("PSG");
                for (int i = 0; i < 16; i++) sb.append(' ').append(h2(cpc.psg.reg[i]));
                send(sb.toString());
            }
            case "poke" -> {
                // poke ADDR HEXBYTES
                int a = num(sc.next());
                String hx = sc.hasNext() ? sc.next() : "";
                for (int i = 0; i + 1 < hx.length(); i += 2) cpc.poke(a + i / 2, Integer.parseInt(hx.substring(i, i + 2), 16));
                send("OK");
            }
            case "bp" -> {
                String action = sc.hasNext() ? sc.next() : "list";
                switch (action) {
                    case "add" -> { breakpoints.set(num(sc.next()) & 0xFFFF); send("OK"); }
                    case "del" -> { breakpoints.clear(num(sc.next()) & 0xFFFF); send("OK"); }
                    case "clear" -> { breakpoints.clear(); send("OK"); }
                    default -> {
                        var sb = new StringBuilder("BP");
                        for (int a = breakpoints.nextSetBit(0); a >= 0; a = breakpoints.nextSetBit(a + 1)) sb.append(' ').append(h4(a));
                        send(sb.toString());
                    }
                }
            }
            case "shot" -> {
                String dest = line.substring(4).trim();
                if (paused) send(saveShot(dest) ? "OK" : "ERR shot");
                else shotFile = dest; // running: done at the next frame
            }
            case "guard" -> {
                String mode = sc.hasNext() ? sc.next() : "";
                switch (mode) {
                    case "arm" -> { armAddress = sc.hasNext() ? num(sc.next()) : -1; guard = 1; crash = null; spSeen = false; }
                    case "off" -> guard = 0;
                    case "sp" -> { spLo = num(sc.next()); spHi = num(sc.next()); }
                    case "halt" -> haltGuard = sc.nextInt() != 0;
                    case "rom" -> romOk = sc.nextInt() != 0;
                    case "reset" -> resetGuard = sc.nextInt() != 0;
                    case "code" -> { // zones: FIRST-LAST[:ROM] ...
                        code.clear();
                        while (sc.hasNext()) {
                            String z = sc.next();
                            int dash = z.indexOf('-');
                            if (dash < 0) continue;
                            int colon = z.indexOf(':'); // optional upper ROM number of the range
                            int tag = colon < 0 ? -1 : Integer.parseInt(z.substring(colon + 1));
                            code.add(new int[]{num(z.substring(0, dash)), num(z.substring(dash + 1, colon < 0 ? z.length() : colon)), tag});
                        }
                    }
                    case "state" -> { send("GUARD " + guard); return; }
                }
                send("OK");
            }
            case "prof" -> { // prof on|off|clear|save PATH: save writes the table as little-endian 32-bit words
                String sub = sc.hasNext() ? sc.next() : "";
                String path = line.contains(" save ") ? line.substring(line.indexOf(" save ") + 6).trim() : "";
                switch (sub) {
                    case "on" -> profOn = true;
                    case "off" -> profOn = false;
                    case "clear" -> java.util.Arrays.fill(prof, 0);
                    case "save" -> {
                        try (var o = new java.io.BufferedOutputStream(java.nio.file.Files.newOutputStream(java.nio.file.Paths.get(path)))) {
                            for (int v : prof) { o.write(v); o.write(v >> 8); o.write(v >> 16); o.write(v >> 24); }
                        } catch (IOException e) { send("ERR prof"); return; }
                    }
                    default -> { send("ERR prof"); return; }
                }
                send("OK");
            }
            case "hist", "histrom" -> {
                int n = (int) Math.min(Math.min(sc.hasNextInt() ? sc.nextInt() : 256, 4096), hpos);
                var sb = new StringBuilder(verb.equals("hist") ? "HIST" : "HISTROM ");
                for (long i = hpos - n; i != hpos; i++) {
                    if (verb.equals("hist")) sb.append(' ').append(h4(hist[(int) i & 0xFFF]));
                    else sb.append(histRom[(int) i & 0xFFF] ? '1' : '0');
                }
                send(sb.toString());
            }
            case "jumps" -> { // like HIST, but only the jumps
                int n = (int) Math.min(Math.min(sc.hasNextInt() ? sc.nextInt() : 64, 512), jpos);
                var sb = new StringBuilder("JUMPS");
                for (long i = jpos - n; i != jpos; i++) sb.append(' ').append(h4(jfrom[(int) i & 0x1FF])).append('>').append(h4(jto[(int) i & 0x1FF]));
                send(sb.toString());
            }
            case "dis" -> { // DIS ADDR [COUNT] -> "DIS ADDR:HEX:INSTR|ADDR:HEX:INSTR..."
                int a = sc.hasNext() ? num(sc.next()) : cpc.z80.PC;
                int count = sc.hasNextInt() ? Math.min(sc.nextInt(), 64) : 1;
                var sb = new StringBuilder("DIS");
                for (int i = 0; i < count; i++) {
                    var d = Disassembler.one(a, cpc::peek);
                    var hex = new StringBuilder();
                    for (int k = 0; k < d.size(); k++) hex.append(h2(cpc.peek(a + k)));
                    sb.append(i == 0 ? ' ' : '|').append(h4(a)).append(':').append(hex).append(':').append(d.text().replace('|', '/'));
                    a = a + Math.max(1, d.size()) & 0xFFFF;
                }
                send(sb.toString());
            }
            case "rom" -> send("ROM lo=" + ((cpc.gaROMconfig & 0x04) == 0 ? 1 : 0) + " hi=" + ((cpc.gaROMconfig & 0x08) == 0 ? 1 : 0) + " page=" + cpc.gaUpperROM);
            case "key" -> { // key ROW COL [0|1]
                int row = sc.hasNextInt() ? sc.nextInt() : -1, col = sc.hasNextInt() ? sc.nextInt() : -1;
                int down = sc.hasNextInt() ? sc.nextInt() : 0;
                if (row < 0 || row >= 16 || col < 0 || col >= 8) { send("ERR key"); break; }
                cpc.key(row, col, down != 0);
                send("OK");
            }
            case "quit" -> {
                send("OK");
                var v = view;
                if (v != null) v.state(false, "quit"); // the session is over
                close();
            }
            default -> send("ERR commande inconnue : " + verb);
        }
    }

}
