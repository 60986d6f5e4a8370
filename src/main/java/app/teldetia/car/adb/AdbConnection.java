/*
 * Speaks the ADB wire protocol as the host over one transport. connect() sends CNXN and answers
 * AUTH tokens, first with a signature and then with the public key. It returns once the device
 * replies with CNXN, and only then starts a daemon reader thread that passes OKAY, WRTE and CLSE
 * messages to AdbStream objects kept by local id. open() registers a stream before sending OPEN,
 * shell() is built on open(), and every outgoing frame goes through send() under one lock.
 * connect() must finish before open() is used; close() marks the connection closed, closes the
 * transport and wakes every stream.
 */
package app.teldetia.car.adb;

import app.teldetia.car.core.Bytes;
import app.teldetia.car.core.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An ADB session over a transport.
 *
 * A connection carries many streams multiplexed as numbered channels.
 */
public final class AdbConnection {

    /**
     * Called back from connect() at most once, right after the public key has been sent and the
     * longer allow deadline has been set.
     */
    public interface Listener {
        /** The phone does not know our key yet; waiting for someone to allow it. */
        void waitingForAllow();
    }

    static final int A_CNXN = 0x4e584e43;
    static final int A_AUTH = 0x48545541;
    static final int A_OPEN = 0x4e45504f;
    static final int A_OKAY = 0x59414b4f;
    static final int A_CLSE = 0x45534c43;
    static final int A_WRTE = 0x45545257;
    static final int A_STLS = 0x534c5453;
    static final int A_SYNC = 0x434e5953;

    /**
     * Sent as arg0 of our CNXN; the device's own version is only logged.
     */
    static final int VERSION = 0x01000001;

    /** The largest payload we offer. It is the device's answer that rules. */
    static final int MAX_DATA = 256 * 1024;

    /**
     * Values of arg0 in an AUTH message: the device sends TOKEN, and we answer with SIGNATURE or
     * RSAPUBLICKEY.
     */
    private static final int AUTH_TOKEN = 1;
    private static final int AUTH_SIGNATURE = 2;
    private static final int AUTH_RSAPUBLICKEY = 3;

    /**
     * One shared zero-length body for OKAY and CLSE frames; readLoop also hands it to streams for
     * empty WRTEs, so nothing may write into it.
     */
    static final byte[] EMPTY = new byte[0];

    private final AdbTransport transport;
    private final AdbKey key;
    private final String keyName;

    /**
     * Held for exactly one frame in send(), so frames from different threads never interleave.
     */
    private final Object writeLock = new Object();
    /**
     * Keyed by our local id, which the device's OKAY, WRTE and CLSE carry in arg1. It is
     * concurrent because the reader thread, open() callers and AdbStream.close() all change it.
     */
    private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
    /**
     * Local ids start at 1 and are handed out in increasing order.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Filled by parseBanner while connect() runs and only read by prop() afterwards.
     */
    private final Map<String, String> props = new HashMap<>();

    /**
     * Largest WRTE payload per frame; it stays 4096 until the device's CNXN reply sets it.
     */
    private volatile int maxData = 4096;
    private volatile boolean closed;
    private volatile String closeReason = "";
    /**
     * Stamped after every complete message, both in the handshake and in readLoop; quietMs()
     * measures from it.
     */
    private volatile long lastRx = System.currentTimeMillis();
    /**
     * Set only when connect() succeeds; close() returns early on a repeated call only once this is
     * set.
     */
    private Thread reader;

    public AdbConnection(AdbTransport transport, AdbKey key, String keyName) {
        this.transport = transport;
        this.key = key;
        this.keyName = keyName;
    }

    public AdbTransport transport() {
        return transport;
    }

    /**
     * Returns the banner property, or an empty string if the device did not send it.
     */
    public String prop(String name) {
        String v = props.get(name);
        return v == null ? "" : v;
    }

    public boolean isClosed() {
        return closed;
    }

    public String closeReason() {
        return closeReason;
    }

    /** How long we have heard nothing at all. */
    public long quietMs() {
        return System.currentTimeMillis() - lastRx;
    }

    /**
     * Runs the handshake. Returns once the device has said CNXN, which on a
     * phone that does not know our key yet happens only after someone has
     * tapped Allow on it. The hello and allow timeouts bound the wait.
     */
    public void connect(final int helloTimeoutMs, int allowTimeoutMs, final Listener listener)
            throws IOException {
        // Arm a watchdog before anything blocks: closing the transport ends a
        // blocked read below.
        final long[] deadline = { System.currentTimeMillis() + helloTimeoutMs };
        // Serves as lock, flag and wake signal together: the watchdog waits on it and sets done
        // when it fires, CNXN sets it, and the allow step and the finally block change deadline or
        // done under it and notify.
        final boolean[] done = { false };
        Thread wd = new Thread(new Runnable() {
            @Override
            public void run() {
                // The watchdog wakes at least every 500 ms or on notify, so a deadline moved by
                // the allow step is seen before the old one fires. Example: with a 5000 ms hello,
                // an AUTH after 300 ms resets the deadline to now plus the allow timeout.
                while (true) {
                    synchronized (done) {
                        if (done[0]) {
                            return;
                        }
                        long left = deadline[0] - System.currentTimeMillis();
                        if (left > 0) {
                            try {
                                done.wait(Math.min(left, 500));
                            } catch (InterruptedException e) {
                                return;
                            }
                            continue;
                        }
                        // Set under the lock, so a CNXN taken from now on is refused below.
                        done[0] = true;
                    }
                    // Reached only once the deadline has passed before done was set; the
                    // transport close makes readFully fail, and the catch below turns that into
                    // closed plus a rethrow.
                    Log.w("adb: the phone did not answer in time on " + transport.describe());
                    transport.close(); // turns the blocking read below into an error
                    return;
                }
            }
        }, "teldetia-adb-hello");
        wd.setDaemon(true);
        wd.start();

        try {
            // The host banner lists the features we claim; the device answers with its own banner
            // of properties.
            String banner = "host::features=cmd,stat_v2,ls_v2,fixed_push_mkdir";
            send(A_CNXN, VERSION, MAX_DATA, banner.getBytes(StandardCharsets.UTF_8));

            InputStream in = transport.input();
            // Each message starts with a 24-byte header of six little-endian ints: command, arg0,
            // arg1, body length, checksum and magic. Only the first four are read.
            byte[] head = new byte[24];
            boolean sentSig = false;
            boolean sentPub = false;
            while (true) {
                Bytes.readFully(in, head, 0, 24);
                int cmd = Bytes.le32(head, 0);
                int arg0 = Bytes.le32(head, 4);
                int arg1 = Bytes.le32(head, 8);
                int blen = Bytes.le32(head, 12);
                // A negative length (a huge unsigned value) or one above 16 MiB is treated as a
                // broken stream instead of being allocated.
                if (blen < 0 || blen > 16 * 1024 * 1024) {
                    throw new IOException("adb: bad message length " + blen);
                }
                byte[] body = Bytes.readFully(in, blen);
                lastRx = System.currentTimeMillis();

                if (cmd == A_CNXN) {
                    // A watchdog that has already fired closes the transport: not a connection.
                    synchronized (done) {
                        if (done[0]) throw new IOException("adb: the phone did not answer in time");
                        done[0] = true;
                    }
                    // Clamps the device's maximum into 1024..MAX_DATA: a device offering 1 MiB
                    // gets 262144, one offering 4096 keeps 4096, and one offering 0 gets 1024.
                    maxData = Math.max(1024, Math.min(arg1, MAX_DATA));
                    parseBanner(new String(body, StandardCharsets.UTF_8));
                    Log.i("adb: connected over " + transport.describe()
                            + ", version 0x" + Integer.toHexString(arg0)
                            + ", max " + maxData
                            + ", " + prop("ro.product.manufacturer")
                            + " " + prop("ro.product.model"));
                    break;
                }

                if (cmd == A_STLS) {
                    // A wireless debugging pairing port. Saying why beats hanging.
                    throw new IOException("adb: this port wants TLS (wireless debugging pairing), not supported");
                }

                // sentSig and sentPub make each reply go out at most once; further tokens are
                // skipped while waiting for CNXN.
                if (cmd == A_AUTH && arg0 == AUTH_TOKEN) {
                    if (!sentSig) {
                        // The first token is always answered with the signature.
                        sentSig = true;
                        try {
                            send(A_AUTH, AUTH_SIGNATURE, 0, key.sign(body));
                        } catch (GeneralSecurityException e) {
                            throw new IOException("adb: cannot sign: " + e.getMessage());
                        }
                        continue;
                    }
                    if (!sentPub) {
                        // A second token means the signature did not match.
                        // Only now do we ask whether we may be trusted.
                        sentPub = true;
                        Log.i("adb: the phone does not know the car yet, asking to allow"
                                + " (key " + key.fingerprint() + ")");
                        // The blob is sent with keyName as its trailing comment.
                        send(A_AUTH, AUTH_RSAPUBLICKEY, 0, key.adbPublicKey(keyName));
                        // Give the user time to tap Allow.
                        synchronized (done) {
                            deadline[0] = System.currentTimeMillis() + allowTimeoutMs;
                            done.notifyAll();
                        }
                        if (listener != null) listener.waitingForAllow();
                    }
                    continue;
                }
                // Anything else during the handshake is ignored.
            }
        } catch (IOException e) {
            // Closed is set before the transport is closed so that a later open() fails at once;
            // the finally block stops the watchdog on both paths.
            closed = true;
            transport.close();
            throw e;
        } finally {
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        }

        // Started only after the handshake, so connect() and readLoop never read the input at the
        // same time.
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "teldetia-adb-read");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Keeps only parts of the form key=value with a non-empty key, and strips NUL bytes from
     * values. Example: "device::a=1;b;=2" stores only a=1.
     */
    private void parseBanner(String banner) {
        // "device::ro.product.name=x;ro.product.model=y;..."
        int sep = banner.indexOf("::");
        String props = sep >= 0 ? banner.substring(sep + 2) : banner;
        for (String part : props.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                this.props.put(part.substring(0, eq), part.substring(eq + 1).replace("\0", ""));
            }
        }
    }

    /**
     * Runs on the reader thread until closed or until a read fails, then closes the whole
     * connection with the failure message as the reason. Because close() closes the transport, a
     * failed read is the usual way it ends.
     */
    private void readLoop() {
        String reason = "closed";
        try {
            InputStream in = transport.input();
            byte[] head = new byte[24];
            while (!closed) {
                Bytes.readFully(in, head, 0, 24);
                int cmd = Bytes.le32(head, 0);
                int arg0 = Bytes.le32(head, 4);
                int arg1 = Bytes.le32(head, 8);
                int blen = Bytes.le32(head, 12);
                if (blen < 0 || blen > 16 * 1024 * 1024) {
                    throw new IOException("bad message length " + blen);
                }
                byte[] body = blen == 0 ? EMPTY : Bytes.readFully(in, blen);
                lastRx = System.currentTimeMillis();

                switch (cmd) {
                    case A_OKAY: {
                        // arg1 is our local id; arg0 is the device's id, which the stream adopts
                        // on its first OKAY.
                        AdbStream s = streams.get(arg1);
                        if (s != null) s.onOkay(arg0);
                        break;
                    }
                    case A_WRTE: {
                        AdbStream s = streams.get(arg1);
                        if (s != null) {
                            s.onData(body);
                        } else {
                            // Data for a stream we do not know: close it on their side.
                            send(A_CLSE, 0, arg0, EMPTY);
                        }
                        break;
                    }
                    case A_CLSE: {
                        // The stream is removed before onClosed, so later frames for this id take
                        // the unknown-stream path.
                        AdbStream s = streams.remove(arg1);
                        if (s != null) s.onClosed();
                        break;
                    }
                    case A_CNXN:
                        // The adb daemon on the phone restarted. Everything
                        // running on it is gone with it.
                        throw new IOException("the phone restarted its adb");
                    case A_AUTH:
                    case A_OPEN:
                    default:
                        // Anything else is ignored.
                        break;
                }
            }
        } catch (IOException e) {
            reason = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        close(reason);
    }

    void send(int cmd, int arg0, int arg1, byte[] body) throws IOException {
        send(cmd, arg0, arg1, body, 0, body.length);
    }

    /**
     * Builds the header with the checksum as the sum of the unsigned body bytes and the magic as
     * the bitwise complement of the command. Example: body {0x01, 0xFF} gives a sum of 256.
     */
    void send(int cmd, int arg0, int arg1, byte[] body, int off, int len) throws IOException {
        byte[] head = new byte[24];
        int sum = 0;
        for (int i = off; i < off + len; i++) sum += body[i] & 0xff;
        Bytes.putLe32(head, 0, cmd);
        Bytes.putLe32(head, 4, arg0);
        Bytes.putLe32(head, 8, arg1);
        Bytes.putLe32(head, 12, len);
        Bytes.putLe32(head, 16, sum);
        Bytes.putLe32(head, 20, cmd ^ 0xffffffff);

        // A header and its body must leave together, yet they are two writes.
        // Serializing all of them keeps frames whole no matter how many
        // streams push at once.
        synchronized (writeLock) {
            // Once closed, only CLSE may still go out; any other send fails instead of writing to
            // a closed transport.
            if (closed && cmd != A_CLSE) throw new IOException("adb connection closed");
            transport.write(head, body, off, len);
        }
    }

    int maxData() {
        return maxData;
    }

    /**
     * Called by AdbStream.close(); after this, readLoop answers a WRTE for the id with CLSE.
     */
    void forget(AdbStream s) {
        streams.remove(s.localId);
    }

    /**
     * Opens a stream. The destination is only a string such as "shell:ls", and
     * the device, not us, creates the actual service behind it.
     */
    public AdbStream open(String destination, int openTimeoutMs) throws IOException {
        if (closed) throw new IOException("adb connection closed: " + closeReason);

        // The stream is registered before OPEN goes out so that a quick OKAY or CLSE from the
        // device already finds it.
        int id = nextId.getAndIncrement();
        AdbStream s = new AdbStream(this, id, destination);
        streams.put(id, s);
        // OPEN's payload is the name, NUL terminated.
        send(A_OPEN, id, 0, (destination + "\0").getBytes(StandardCharsets.UTF_8));

        // False on timeout, or when a CLSE arrived before any OKAY, which is how the device
        // refuses.
        if (!s.awaitOpen(openTimeoutMs)) {
            streams.remove(id);
            s.close();
            throw new IOException(closed ? "adb connection closed"
                    : ("the phone refused " + destination));
        }
        return s;
    }

    /**
     * Runs a command on the device shell and returns its output. The stream is
     * always closed afterwards, and at the latest after the timeout.
     */
    public String shell(String command, int timeoutMs) throws IOException {
        // The open waits up to 10 seconds on its own; timeoutMs only bounds the reading of output.
        AdbStream s = open("shell:" + command, 10000);
        // A command must always give up; without this the caller could wait forever.
        Thread killer = s.closeAfter(timeoutMs);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            InputStream in = s.getInputStream();
            int n;
            // Ends once the stream is closed and its queued chunks are drained, whether the device
            // or the killer thread closed it.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The interrupt ends the killer's sleep so it cannot close later; s.close() then
            // releases the service on the device.
            killer.interrupt();
            s.close();
        }
    }

    public void close(String reason) {
        // Only the flag change is under the monitor; logging, the transport close and waking the
        // streams run outside it.
        synchronized (this) {
            if (closed && reader != null) return;
            closed = true;
            closeReason = reason;
        }
        Log.i("adb: connection over " + transport.describe() + " ended: " + reason);
        transport.close();
        // Waking every stream makes blocked reads return -1 and blocked writes throw.
        for (AdbStream s : streams.values()) s.onClosed();
        streams.clear();
    }
}
