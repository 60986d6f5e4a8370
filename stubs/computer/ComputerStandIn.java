/*
 * Stand-in for a computer that shares its screen with the car: finds the car over UDP, says hello
 * over TCP, pairs with the four-digit code the car shows (three tries), keeps the token it is given
 * and presents it on later connects, then streams real H.264 (h264.H264Stream) and 16-bit PCM,
 * pings, answers key-frame requests and logs the input the car sends back (touch, key, text,
 * scroll, view size, bye). Written from the car's side of the protocol; only the address given.
 *   java -cp target/test-classes computer.ComputerStandIn [host] [pin]
 *   (stdin: pin NNNN, connect, notice TEXT, bye, quit)
 */
package computer;

import h264.H264Stream;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class ComputerStandIn implements Closeable {
    public static final int TCP_PORT = 47840, UDP_PORT = 47841, LINUX = 3;
    /** Answers to a hello or a code. */
    public static final int OK = 0, NEED_PIN = 1, BUSY = 2, REFUSED = 3, BAD_VERSION = 4;
    // computer -> car
    static final int VIDEO_FORMAT = 1, VIDEO = 2, AUDIO_FORMAT = 3, AUDIO = 4, PING = 5, NOTICE = 7, BYE = 8;
    // car -> computer
    static final int TOUCH = 65, KEY = 66, TEXT = 67, SCROLL = 68, KEYFRAME = 69, VIEW_SIZE = 70, PONG = 71, CAR_BYE = 72;
    /** VIDEO flags as ScreenLink hands them to its sink: 2 = key frame, 1 = codec config. */
    static final int F_CONFIG = 1, F_KEY = 2;
    static final int RATE = 48000, CHANNELS = 2;
    private static final String[] PHASES = {"down", "up", "move", "cancel"};
    private static final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, List<byte[]>> streams = new HashMap<>();

    public final String name, id;
    public final int width, height;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final List<byte[]> units;
    private volatile int status = -1;
    private volatile String token;
    private volatile int[] view;
    private volatile boolean closed, keyFrameAsked;
    private boolean ended;
    private int tries;

    private interface Fill { void to(DataOutputStream d) throws IOException; }

    private static byte[] bytes(Fill f) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        f.to(new DataOutputStream(b));
        return b.toByteArray();
    }

    /** Everything logged so far by the stand-in computers of this JVM, "computer: " lines. */
    public static List<String> lines() { synchronized (lines) { return new ArrayList<>(lines); } }

    /** Waits up to ms for a logged line containing text. */
    public static boolean await(String text, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
            for (String l : lines()) if (l.contains(text)) return true;
        return false;
    }

    static void say(String s) { lines.add("computer: " + s); System.out.println("computer: " + s); }

    /** Asks host:udpPort for the car; its TCP port, or -1 without an answer within ms. */
    public static int discover(String host, int udpPort, int ms) throws IOException {
        InetAddress a = InetAddress.getByName(host);
        try (DatagramSocket s = new DatagramSocket(0, a)) {
            s.setSoTimeout(ms);
            byte[] q = {'T', 'P', 'C', 'Q', 1}, b = new byte[512];
            s.send(new DatagramPacket(q, q.length, a, udpPort));
            DatagramPacket p = new DatagramPacket(b, b.length);
            try { s.receive(p); } catch (SocketTimeoutException e) { say("no car answered on " + host + ":" + udpPort); return -1; }
            if (p.getLength() < 9 || !tag(b, "TPCA")) { say("strange answer of " + p.getLength() + " bytes"); return -1; }
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(b, 4, p.getLength() - 4));
            int version = d.readUnsignedByte(), port = d.readUnsignedShort();
            String car = str8(d);
            say("found car «" + car + "» id " + str8(d) + " at " + host + ", TCP " + port + ", version " + version);
            return port;
        }
    }

    /** connect with no token and a 640x368 picture. */
    public static ComputerStandIn connect(String host, int port, String name, String id) throws IOException {
        return connect(host, port, name, id, null, 640, 368);
    }

    /**
     * Says hello with token (null: none) and returns once the car answered: status() is OK
     * (streaming), NEED_PIN (call pair), or BUSY, REFUSED, BAD_VERSION (then closed).
     */
    public static ComputerStandIn connect(String host, int port, String name, String id, String token,
                                          int width, int height) throws IOException {
        ComputerStandIn c = new ComputerStandIn(new Socket(host, port), name, id, token, width, height);
        c.write(bytes(d -> {
            d.writeBytes("TPCH");
            d.writeByte(1);
            d.writeByte(LINUX);
            str16(d, name);
            str16(d, id);
            str16(d, token);
        }));
        say("hello to " + host + ":" + port + " as «" + name + "»" + (token != null ? " with a token" : ""));
        c.answer();
        return c;
    }

    private ComputerStandIn(Socket s, String name, String id, String token, int width, int height) throws IOException {
        synchronized (streams) {
            units = streams.computeIfAbsent(width + "x" + height, k -> H264Stream.stream(width, height, 30, 0x2a8f5c));
        }
        socket = s;
        s.setTcpNoDelay(true);
        in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 65536));
        out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 65536));
        this.name = name;
        this.id = id;
        this.token = token;
        this.width = width;
        this.height = height;
    }

    /** Types the code the car shows: true once paired (streaming starts), false when wrong or refused. */
    public boolean pair(String pin) throws IOException {
        if (status != NEED_PIN) throw new IllegalStateException("no code asked for, status " + status);
        write(bytes(d -> { d.writeBytes("TPCP"); str16(d, pin); }));
        say("code " + pin + " typed (try " + ++tries + ")");
        answer();
        return status == OK;
    }

    private void answer() throws IOException {
        byte[] head = new byte[6];
        try {
            in.readFully(head);
        } catch (IOException e) {
            status = REFUSED;
            end("the car closed the connection without an answer");
            return;
        }
        if (!tag(head, "TPCH")) throw new IOException("not a car");
        switch (status = head[5] & 0xFF) {
            case OK:
                String t = str16(in);
                String car = str16(in);
                view = new int[] {in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort()};
                in.readUnsignedByte();
                if (!t.equals(token)) say("token received " + t);
                token = t;
                say("connected to «" + car + "», view " + view[0] + "x" + view[1] + " dpi " + view[2]);
                send(VIDEO_FORMAT, bytes(d -> { d.writeByte(0); d.writeShort(width); d.writeShort(height); }));
                send(AUDIO_FORMAT, bytes(d -> { d.writeByte(0); d.writeInt(RATE); d.writeByte(CHANNELS); }));
                say("sending H.264 " + width + "x" + height + " and PCM " + RATE + " Hz " + CHANNELS + " ch");
                daemon(this::readLoop);
                daemon(this::videoLoop);
                daemon(this::audioLoop);
                daemon(this::pingLoop);
                break;
            case NEED_PIN: say(tries == 0 ? "the car asks for the code on its screen" : "wrong code, try again"); break;
            case BUSY: end("the car is busy or does not take computers"); break;
            case REFUSED: end("the car refused" + (tries >= 3 ? " after three wrong codes" : "")); break;
            case BAD_VERSION: end("the car does not speak version 1"); break;
            default: end("unknown answer " + status);
        }
    }

    public int status() { return status; }
    /** The token the car issued (or the one presented), to connect again without a code. */
    public String token() { return token; }
    /** The car's view: width, height, dpi. */
    public int[] view() { return view; }
    public boolean isClosed() { return closed; }

    // ---------------- media to the car ----------------

    private void videoLoop() {
        long t0 = System.nanoTime();
        try {
            for (int next = 1, sent = 0; !closed; Thread.sleep(66)) {
                long pts = (System.nanoTime() - t0) / 1000;
                if (next == 1 || keyFrameAsked || next >= units.size()) {
                    keyFrameAsked = false;
                    video(F_CONFIG, pts, units.get(0));
                    video(F_KEY, pts, units.get(1));
                    next = 2;
                } else video(0, pts, units.get(next++));
                if (++sent == 30) say("30 video frames sent");
            }
        } catch (IOException | InterruptedException e) { gone(e); }
    }

    private void video(int flags, long pts, byte[] au) throws IOException {
        send(VIDEO, bytes(d -> { d.writeByte(flags); d.writeLong(pts); d.write(au); }));
    }

    /** A 440 Hz tone, little-endian 16-bit, in 20 ms blocks. */
    private void audioLoop() {
        int n = RATE / 50;
        try {
            for (long k = 0; !closed; Thread.sleep(20)) {
                byte[] pcm = new byte[n * CHANNELS * 2];
                for (int i = 0; i < n; i++, k++) {
                    short v = (short) (3000 * Math.sin(2 * Math.PI * 440 * k / RATE));
                    for (int c = 0, o = i * CHANNELS * 2; c < CHANNELS; c++, o += 2) {
                        pcm[o] = (byte) v;
                        pcm[o + 1] = (byte) (v >> 8);
                    }
                }
                send(AUDIO, pcm);
            }
        } catch (IOException | InterruptedException e) { gone(e); }
    }

    private void pingLoop() {
        try {
            for (; !closed; Thread.sleep(2000)) {
                long now = System.nanoTime();
                send(PING, bytes(d -> d.writeLong(now)));
            }
        } catch (IOException | InterruptedException e) { gone(e); }
    }

    /** A message for the car: code 1 stays on its screen, others are brief; empty text clears it. */
    public void notice(int code, String text) throws IOException {
        byte[] m = text.getBytes(StandardCharsets.UTF_8);
        send(NOTICE, bytes(d -> { d.writeByte(code); d.writeShort(m.length); d.write(m); }));
        say("notice sent: " + text);
    }

    /** Ends the session from the computer's side. */
    public void bye(String reason) throws IOException {
        byte[] r = reason.getBytes(StandardCharsets.UTF_8);
        byte[] p = bytes(d -> { d.writeShort(r.length); d.write(r); });
        synchronized (out) {
            send(BYE, p);
            say("bye sent: " + reason);
            closed = true;
        }
        close();
    }

    private void send(int type, byte[] payload) throws IOException {
        synchronized (out) {
            if (closed) throw new EOFException("closed");
            out.writeByte(type);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
    }

    private void write(byte[] b) throws IOException { synchronized (out) { out.write(b); out.flush(); } }

    // ---------------- input from the car ----------------

    private void readLoop() {
        try {
            while (!closed) {
                int type = in.readUnsignedByte(), len = in.readInt();
                if (len < 0 || len > 1 << 20) throw new IOException("bad length " + len);
                byte[] b = new byte[len];
                in.readFully(b);
                DataInputStream d = new DataInputStream(new ByteArrayInputStream(b));
                switch (type) {
                    case TOUCH: {
                        int phase = d.readUnsignedByte(), ptr = d.readUnsignedByte(), x = d.readUnsignedShort(), y = d.readUnsignedShort();
                        say("touch " + (phase < 4 ? PHASES[phase] : "phase " + phase) + " pointer " + ptr + " at " + x + "," + y
                                + " of " + d.readUnsignedShort() + "x" + d.readUnsignedShort());
                        break;
                    }
                    case KEY: {
                        int phase = d.readUnsignedByte(), hid = d.readUnsignedShort();
                        say(String.format("key %s 0x%02x mods 0x%02x", phase == 0 ? "down" : "up", hid, d.readUnsignedByte()));
                        break;
                    }
                    case TEXT: say("text «" + new String(b, StandardCharsets.UTF_8) + "»"); break;
                    case SCROLL:
                        say("scroll at " + d.readUnsignedShort() + "," + d.readUnsignedShort() + " by " + d.readShort() + "," + d.readShort());
                        break;
                    case KEYFRAME: keyFrameAsked = true; say("key frame asked"); break;
                    case VIEW_SIZE:
                        view = new int[] {d.readUnsignedShort(), d.readUnsignedShort(), d.readUnsignedShort()};
                        say("view size " + view[0] + "x" + view[1] + " dpi " + view[2]);
                        break;
                    case PONG: say("pong after " + (System.nanoTime() - d.readLong()) / 1000000 + " ms"); break;
                    case CAR_BYE:
                        end("the car closed the session: " + str16(d));
                        return;
                    default: say("unknown message " + type + " (" + len + " bytes)");
                }
            }
        } catch (IOException e) { gone(e); }
    }

    private void gone(Exception e) {
        end(closed ? null : "link lost: " + (e.getMessage() != null ? e.getMessage() : e));
    }

    private void end(String why) {
        closed = true;
        synchronized (this) {
            if (ended) return;
            ended = true;
        }
        if (why != null) say(why);
        try { socket.close(); } catch (IOException ignored) { }
        say("disconnected");
    }

    @Override public void close() { end(null); }

    // ---------------- wire helpers ----------------

    private static boolean tag(byte[] b, String t) { return new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals(t); }

    static void str16(DataOutputStream o, String s) throws IOException {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        o.writeShort(b.length);
        o.write(b);
    }

    static String str16(DataInputStream i) throws IOException { return str(i, i.readUnsignedShort()); }

    static String str8(DataInputStream i) throws IOException { return str(i, i.readUnsignedByte()); }

    private static String str(DataInputStream i, int n) throws IOException {
        byte[] b = new byte[n];
        i.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void daemon(Runnable r) { Thread t = new Thread(r, "computer"); t.setDaemon(true); t.start(); }

    /** Finds the car on host, connects, takes the code from args or stdin; keeps the token for "connect". */
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1", pin = args.length > 1 ? args[1] : null;
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String id = UUID.randomUUID().toString(), token = null;
        ComputerStandIn c = null;
        say("commands: pin NNNN, connect, notice TEXT, bye, quit");
        for (String cmd = "connect"; cmd != null; cmd = stdin.readLine()) {
            String[] w = cmd.trim().split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            try {
                switch (w[0]) {
                    case "connect":
                        if (c != null) c.close();
                        int port = discover(host, UDP_PORT, 2000);
                        c = connect(host, port > 0 ? port : TCP_PORT, "Stand-in computer", id, token, 640, 368);
                        if (c.status() == NEED_PIN && pin != null) c.pair(pin);
                        break;
                    case "pin":
                        if (c == null || c.status() != NEED_PIN) say("no code asked for");
                        else c.pair(arg);
                        break;
                    case "notice": if (c != null) c.notice(1, arg); break;
                    case "bye": if (c != null) c.bye("user"); break;
                    case "quit": if (c != null) c.close(); return;
                    case "": break;
                    default: say("? " + cmd);
                }
                if (c != null && c.status() == OK) token = c.token();
            } catch (IOException e) {
                say("error: " + e.getMessage());
            }
        }
        if (c != null) c.close();
    }
}
