/*
 * Stand-in for an Android phone: an adb daemon on 127.0.0.1 that the car app reaches through its
 * Wi-Fi path. It speaks CNXN/AUTH (RSA signature checked against the key the car sends, a prompt
 * the first time, keys remembered), OPEN/OKAY/WRTE/CLSE streams, shell (Shell), sync, tcpip and
 * localabstract sockets of a running mirroring server (Mirror). Its state: props, pushed files,
 * installed apps (apps.txt), what runs on which display, known keys.
 *   java -cp target/test-classes phone.PhoneStandIn [port]   (stdin: allow, deny, files, cat PATH, quit)
 */
package phone;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

/**
 * Serves adb to the car app from in-memory state: each Conn reads 24-byte messages, runs the CNXN
 * and AUTH handshake, then opens a stream for a shell, sync, tcpip or localabstract destination,
 * while files, displays, tasks and mirrors are shared with Shell and Mirror.
 */
public final class PhoneStandIn implements Closeable {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257, MAX = 1024 * 1024;
    private static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    /** Milliseconds until a new key is allowed by itself; negative: only allow() answers. */
    public volatile long autoAllowMs = 1500;

    final Map<String, String> props = new ConcurrentHashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<Apps.App> apps = Apps.load();
    /** When the apps were installed, as the helper reports it. */
    final long installed = System.currentTimeMillis();
    /** Display id to the packages shown there, top first; 0 is the phone's own screen. */
    final Map<Integer, Deque<String>> displays = new ConcurrentSkipListMap<>();
    final Map<String, Integer> tasks = new ConcurrentHashMap<>();
    final Map<String, Mirror> sockets = new ConcurrentHashMap<>();
    final Set<Mirror> mirrors = ConcurrentHashMap.newKeySet();
    private final List<RSAPublicKey> keys = new CopyOnWriteArrayList<>();
    private final List<CompletableFuture<Boolean>> prompts = new CopyOnWriteArrayList<>();
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private volatile String lastApp;
    private int nextDisplay = 2;

    private PhoneStandIn(int port) throws IOException {
        // Only the loopback address is bound, whereas a phone's adbd in TCP mode accepts
        // connections on its network interfaces.
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        props.put("ro.product.manufacturer", "Acme");
        props.put("ro.product.brand", "acme");
        props.put("ro.product.model", "Acme P7");
        props.put("ro.product.name", "p7");
        props.put("ro.product.device", "p7");
        props.put("ro.build.version.release", "14");
        props.put("service.adb.tcp.port", String.valueOf(port()));
        displays.put(0, new ArrayDeque<>());
    }

    /** Listens on 127.0.0.1:port (0 = any free port) and serves until close(). */
    public static PhoneStandIn start(int port) throws IOException {
        PhoneStandIn p = new PhoneStandIn(port);
        daemon(() -> {
            while (!p.server.isClosed()) {
                try {
                    Socket s = p.server.accept();
                    s.setTcpNoDelay(true);
                    Conn c = p.new Conn(s);
                    p.conns.add(c);
                    daemon(c::run);
                } catch (IOException e) { /* closed */ }
            }
        });
        p.say("adb listening on 127.0.0.1:" + p.port() + ", " + p.apps.size() + " apps installed");
        return p;
    }

    public static void main(String[] args) throws IOException {
        PhoneStandIn p = start(args.length > 0 ? Integer.parseInt(args[0]) : 5555);
        p.say("commands: allow, deny, files, cat PATH, quit");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String cmd; (cmd = stdin.readLine()) != null; ) {
            String[] w = cmd.trim().split("\\s+", 2);
            switch (w[0]) {
                case "allow": p.allow(true); break;
                case "deny": p.allow(false); break;
                case "files": for (Map.Entry<String, byte[]> f : p.files.entrySet()) p.say(f.getKey() + " " + f.getValue().length + " bytes"); break;
                case "cat": {
                    byte[] f = w.length > 1 ? p.file(w[1]) : null;
                    if (f == null) p.say("no such file");
                    else System.out.println(new String(f, StandardCharsets.UTF_8));
                    break;
                }
                case "quit": p.close(); return;
                case "": break;
                default: p.say("? " + cmd);
            }
        }
        p.close();
    }

    public int port() { return server.getLocalPort(); }

    /** A file pushed to the phone, or null. */
    public byte[] file(String path) { return files.get(path); }

    /** The package started last (am start or the server's start app). */
    public String lastApp() { return lastApp; }

    /** Everything printed so far, "phone: " lines. */
    public List<String> lines() { synchronized (lines) { return new ArrayList<>(lines); } }

    /** Answers every key prompt now waiting. */
    public void allow(boolean yes) {
        if (prompts.isEmpty()) say("no key is waiting to be allowed");
        for (CompletableFuture<Boolean> f : prompts) f.complete(yes);
    }

    @Override public void close() {
        try { server.close(); } catch (IOException ignored) { }
        for (CompletableFuture<Boolean> f : prompts) f.complete(false);
        for (Mirror m : mirrors) m.end("phone stand-in closed");
        for (Conn c : conns) c.close();
        say("closed");
    }

    void say(String s) {
        String l = "phone: " + s;
        lines.add(l);
        System.out.println(l);
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "phone-stand-in");
        t.setDaemon(true);
        t.start();
    }

    Apps.App app(String pkg) {
        for (Apps.App a : apps) if (a.pkg().equals(pkg)) return a;
        return null;
    }

    synchronized int newDisplay() { int id = nextDisplay++; displays.put(id, new ArrayDeque<>()); return id; }

    /** Brings pkg to the top of the display; false when the display does not exist. */
    boolean startApp(String pkg, int display) {
        Deque<String> d = displays.get(display);
        if (d == null) return false;
        synchronized (d) { d.remove(pkg); d.addFirst(pkg); }
        synchronized (this) { tasks.putIfAbsent(pkg, 100 + tasks.size()); }
        lastApp = pkg;
        say("started " + pkg + " on display " + display);
        for (Mirror m : mirrors) m.repaint();
        return true;
    }

    /** Back: the top app of the display finishes. */
    void back(int display) {
        Deque<String> d = displays.get(display);
        String gone = null;
        if (d != null) synchronized (d) { gone = d.pollFirst(); }
        if (gone != null) say(gone + " closed by back on display " + display);
        for (Mirror m : mirrors) m.repaint();
    }

    /** The colour the display shows: its top app's icon colour, else the home screen's. */
    int colourOn(int display) {
        Deque<String> d = displays.get(display);
        String top = d == null ? null : d.peekFirst();
        Apps.App a = top == null ? null : app(top);
        return a == null ? 0x202830 : a.colour();
    }

    private void sync(Chan c) throws IOException {
        String path = null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (true) {
            byte[] h = c.readNBytes(8);
            if (h.length < 8) { c.close(); return; }
            String id = new String(h, 0, 4, StandardCharsets.US_ASCII);
            int len = le32(h, 4);
            if (id.equals("QUIT")) { c.close(); return; }
            if (id.equals("DONE")) {
                // A phone decides by file permissions where a push may go; here only these two
                // path prefixes are accepted.
                boolean ok = path != null && (path.startsWith("/sdcard/") || path.startsWith("/data/local/tmp/"));
                if (ok) {
                    files.put(path, data.toByteArray());
                    say("stored " + path + " (" + data.size() + " bytes)");
                }
                c.write(syncReply(ok ? "OKAY" : "FAIL", ok ? "" : "couldn't create file: Permission denied"));
                data.reset();
                continue;
            }
            // Only SEND, DATA, DONE and QUIT are served; adb's sync service also answers requests
            // such as STAT, LIST and RECV, which get FAIL here and end the stream.
            if (len < 0 || len > 65536 || !(id.equals("SEND") || id.equals("DATA"))) {
                c.write(syncReply("FAIL", "bad sync request " + id));
                c.close();
                return;
            }
            byte[] body = c.readNBytes(len);
            if (id.equals("DATA")) data.write(body);
            else {
                String spec = new String(body, StandardCharsets.UTF_8);
                // The file mode after the last comma is dropped, and the time that DONE carries is
                // not kept, where a phone applies both to the written file.
                path = spec.substring(0, Math.max(0, spec.lastIndexOf(',')));
                data.reset();
            }
        }
    }

    private static byte[] syncReply(String tag, String msg) {
        byte[] m = msg.getBytes(StandardCharsets.UTF_8), r = Arrays.copyOf(tag.getBytes(StandardCharsets.US_ASCII), 8 + m.length);
        putLe32(r, 4, m.length);
        System.arraycopy(m, 0, r, 8, m.length);
        return r;
    }

    static int le32(byte[] b, int i) {
        return (b[i] & 255) | (b[i + 1] & 255) << 8 | (b[i + 2] & 255) << 16 | (b[i + 3] & 255) << 24;
    }

    static void putLe32(byte[] b, int i, int v) {
        for (int k = 0; k < 4; k++) b[i + k] = (byte) (v >>> 8 * k);
    }

    /** The car's key from an AUTH RSAPUBLICKEY body: base64 of the 524-byte little-endian blob. */
    private static RSAPublicKey parseKey(String b64) throws GeneralSecurityException {
        byte[] blob = Base64.getDecoder().decode(b64);
        if (blob.length != 524 || le32(blob, 0) != 64) throw new GeneralSecurityException("not a 2048-bit adb key");
        byte[] be = new byte[257];
        for (int i = 0; i < 256; i++) be[256 - i] = blob[8 + i];
        BigInteger n = new BigInteger(be), r32 = BigInteger.ONE.shiftLeft(32);
        if (n.mod(r32).modInverse(r32).negate().mod(r32).intValue() != le32(blob, 4))
            throw new GeneralSecurityException("n0inv does not match the modulus");
        RSAPublicKeySpec spec = new RSAPublicKeySpec(n, BigInteger.valueOf(le32(blob, 520) & 0xffffffffL));
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    private static boolean verify(RSAPublicKey k, byte[] token, byte[] sig) {
        try {
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initVerify(k);
            s.update(SHA1_PREFIX);
            s.update(token);
            return s.verify(sig);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** One adb connection from the car. */
    final class Conn {
        private final Socket sock;
        private final DataInputStream in;
        private final OutputStream out;
        private final Map<Integer, Chan> chans = new ConcurrentHashMap<>();
        private int nextId = 1;
        int maxData = 4096;

        Conn(Socket s) throws IOException {
            sock = s;
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = s.getOutputStream();
        }

        void run() {
            try {
                handshake();
                while (true) {
                    int[] h = new int[4];
                    byte[] body = read(h);
                    Chan c = chans.get(h[2]);
                    if (h[0] == OPEN) open(h[1], new String(body, StandardCharsets.UTF_8).replace("\0", ""));
                    else if (h[0] == OKAY && c != null) c.okay();
                    else if (h[0] == WRTE && c == null) send(CLSE, 0, h[1], new byte[0]);
                    else if (h[0] == WRTE) { c.data(body); send(OKAY, c.id, c.remote, new byte[0]); }
                    else if (h[0] == CLSE && c != null) { chans.remove(h[2]); c.peerClosed(); }
                }
            } catch (IOException e) {
                close();
            }
        }

        private void handshake() throws IOException {
            int[] h = new int[4];
            byte[] body;
            do body = read(h); while (h[0] != CNXN);
            maxData = Math.max(1024, Math.min(h[2], MAX));
            String host = new String(body, StandardCharsets.UTF_8);
            byte[] token = new byte[20];
            new SecureRandom().nextBytes(token);
            send(AUTH, 1, 0, token);
            while (true) {
                body = read(h);
                if (h[0] != AUTH) continue;
                if (h[1] == 2) {
                    for (RSAPublicKey k : keys) if (verify(k, token, body)) { online("known key"); return; }
                    new SecureRandom().nextBytes(token);   // a fresh token: the signature did not match
                    send(AUTH, 1, 0, token);
                } else if (h[1] == 3) {
                    String text = new String(body, StandardCharsets.UTF_8).replace("\0", "");
                    int sp = text.indexOf(' ');
                    RSAPublicKey k;
                    try { k = parseKey(sp < 0 ? text : text.substring(0, sp)); }
                    catch (GeneralSecurityException | IllegalArgumentException e) { throw new IOException("bad key: " + e.getMessage()); }
                    if (ask(sp < 0 ? "?" : text.substring(sp + 1), sp < 0 ? text : text.substring(0, sp), host)) {
                        if (!keys.contains(k)) keys.add(k);
                        online("key allowed and remembered");
                        return;
                    }
                    say("key denied, dropping the connection");
                    throw new IOException("denied");
                }
            }
        }

        private boolean ask(String comment, String b64, String host) {
            String fp;
            try {
                byte[] md = MessageDigest.getInstance("MD5").digest(Base64.getDecoder().decode(b64));
                StringJoiner j = new StringJoiner(":");
                for (byte b : md) j.add(String.format("%02X", b & 255));
                fp = j.toString();
            } catch (GeneralSecurityException e) { fp = "?"; }
            long auto = autoAllowMs;
            say("Allow USB debugging? " + comment + " (" + host + ") key " + fp + ": type allow or deny"
                    + (auto >= 0 ? " (allows by itself in " + auto + " ms)" : ""));
            CompletableFuture<Boolean> f = new CompletableFuture<>();
            // A phone never allows a key by itself; here, when autoAllowMs is not negative, the
            // prompt completes as allowed after that delay unless allow or deny answers first.
            if (auto >= 0) f.completeOnTimeout(true, auto, TimeUnit.MILLISECONDS);
            prompts.add(f);
            try { return f.get(); } catch (InterruptedException | ExecutionException e) { return false; }
            finally { prompts.remove(f); }
        }

        private void online(String how) throws IOException {
            String banner = "device::ro.product.name=" + props.get("ro.product.name") + ";ro.product.model="
                    + props.get("ro.product.model") + ";ro.product.device=" + props.get("ro.product.device")
                    + ";features=cmd,stat_v2,ls_v2,fixed_push_mkdir";
            send(CNXN, 0x01000001, MAX, banner.getBytes(StandardCharsets.UTF_8));
            say("car connected from " + sock.getRemoteSocketAddress() + " (" + how + ")");
        }

        private void open(int remote, String dest) throws IOException {
            Consumer<Chan> svc = null;
            if (dest.startsWith("shell:")) svc = c -> Shell.run(PhoneStandIn.this, c, dest.substring(6));
            else if (dest.equals("sync:")) svc = c -> { try { sync(c); } catch (IOException e) { c.close(); } };
            else if (dest.startsWith("tcpip:") && dest.substring(6).matches("\\d{1,5}")) svc = c -> tcpip(c, dest.substring(6));
            else if (dest.startsWith("localabstract:")) {
                Mirror m = sockets.get(dest.substring(14));
                svc = m == null ? null : m.take();
            }
            if (svc == null) {
                say("refused to open " + dest);
                send(CLSE, 0, remote, new byte[0]);
                return;
            }
            Chan c = new Chan(this, nextId++, remote);
            chans.put(c.id, c);
            send(OKAY, c.id, remote, new byte[0]);
            Consumer<Chan> s = svc;
            daemon(() -> s.accept(c));
        }

        private void tcpip(Chan c, String port) {
            props.put("service.adb.tcp.port", port);
            c.print("restarting in TCP mode port: " + port + "\n");
            c.close();
            say("adbd restarts in TCP mode on port " + port + " (this stand-in stays on " + port() + ")");
            close();
        }

        /** Reads one message into h (cmd, arg0, arg1, length) and returns its body. */
        private byte[] read(int[] h) throws IOException {
            byte[] head = new byte[24];
            in.readFully(head);
            for (int i = 0; i < 4; i++) h[i] = le32(head, 4 * i);
            if (le32(head, 20) != ~h[0] || h[3] < 0 || h[3] > MAX) throw new IOException("bad adb message");
            byte[] body = new byte[h[3]];
            in.readFully(body);
            return body;
        }

        void send(int cmd, int a0, int a1, byte[] body) throws IOException {
            byte[] f = new byte[24 + body.length];
            int sum = 0;
            for (byte b : body) sum += b & 255;
            int[] v = {cmd, a0, a1, body.length, sum, ~cmd};
            for (int i = 0; i < 6; i++) putLe32(f, 4 * i, v[i]);
            System.arraycopy(body, 0, f, 24, body.length);
            synchronized (out) { out.write(f); out.flush(); }
        }

        void forget(Chan c) { chans.remove(c.id); }

        void close() {
            if (!conns.remove(this)) return;
            try { sock.close(); } catch (IOException ignored) { }
            for (Chan c : chans.values()) c.peerClosed();
            say("car connection closed");
        }
    }
}
