/*
 * Runs the car side of the computer connection: a discovery thread answers UDP queries with the
 * TCP port, car name and car id, and an accept thread spawns one handshake thread per incoming TCP
 * socket. A handshake reads the computer's hello, refuses or pairs it, and then hands the socket
 * to a ScreenLink that becomes the single current link. Pairing either matches a saved token or
 * asks for a four-digit code shown through the Host, then issues a fresh token. Both loops run
 * while the volatile running flag is set, and stop closes the sockets to wake them.
 */
package app.teldetia.car.screen;

import app.teldetia.car.core.Bytes;
import app.teldetia.car.core.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Listens for computers: answers discovery queries over UDP and introduces
 * computers over TCP, pairing new ones with a four-digit code shown to the owner.
 */
public final class ScreenServer {

    /** What the owner decides about an introduction. Called from the handshake threads. */
    public interface Host extends ScreenLink.Events {
        /** Whether this computer may connect. */
        boolean acceptComputer(String computerName);

        /** Show the pairing code; a {@code null} code hides it again. */
        void showPin(String computerName, String code);

        /** The token a computer was given before, {@code null} if it is new. */
        String tokenFor(String computerId);

        /** Write down a token that has just been issued. */
        void saveToken(String computerId, String computerName, String token);

        /** Three values describing the car's screen, sent to the computer as 16-bit numbers. */
        int[] viewSize();

        /**
         * Sent as an 8-bit-length string in discovery answers and as a 16-bit-length string in the
         * hello reply.
         */
        String carName();
        /**
         * Only sent in discovery answers, after the car name.
         */
        String carId();

        /**
         * Called before link.start(), so the host sees the link before it begins running.
         */
        void linkStarted(ScreenLink link);
    }

    private final Host host;
    private final int tcpPort, udpPort;
    private final SecureRandom random = new SecureRandom();
    /** The code to show instead of a new random four-digit code. */
    private volatile String fixedPin;

    /**
     * Volatile because the accept, discovery and handshake threads all read these fields while
     * start, stop and current run on other threads.
     */
    private volatile boolean running;
    private volatile ServerSocket server;
    private volatile DatagramSocket udp;
    private volatile ScreenLink current;

    public ScreenServer(Host host, int tcpPort, int udpPort) {
        this.host = host;
        this.tcpPort = tcpPort;
        this.udpPort = udpPort;
    }

    public ScreenServer(Host host) {
        this(host, ScreenProtocol.TCP_PORT, ScreenProtocol.DISCOVERY_PORT);
    }

    /** Instead of four random digits: always this code. */
    public void setFixedPin(String pin) { this.fixedPin = pin; }

    public ScreenLink current() {
        ScreenLink l = current;
        // A link that has closed counts as no link, so a new computer is not refused because of a
        // dead connection.
        return (l != null && !l.isClosed()) ? l : null;
    }

    /** Open the ports and start to listen. */
    public synchronized void start() {
        // Calling start twice does not create a second pair of threads.
        if (running) return;
        running = true;
        Thread accept = new Thread(new Runnable() { public void run() { acceptLoop(); } }, "teldetia-screen-accept");
        accept.setDaemon(true);
        accept.start();
        Thread discovery = new Thread(new Runnable() { public void run() { discoveryLoop(); } }, "teldetia-screen-discovery");
        discovery.setDaemon(true);
        discovery.start();
    }

    public synchronized void stop() {
        running = false;
        // Closing the sockets makes the blocked accept and receive calls throw; since running is
        // already false, the loops then exit instead of retrying.
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        if (udp != null) udp.close();
        ScreenLink l = current;
        if (l != null) l.close("car app stopped");
    }

    // ------------------------------------------------------------------
    // discovery
    // ------------------------------------------------------------------
    private void discoveryLoop() {
        while (running) {
            // Created unbound so that setReuseAddress takes effect before bind; closed before a
            // retry opens a new one.
            try (DatagramSocket s = new DatagramSocket(null)) {
                s.setReuseAddress(true);
                s.setBroadcast(true);
                s.bind(new InetSocketAddress(udpPort));
                udp = s;
                // The buffer is reused for every datagram, while a new packet per receive resets
                // the length to the full 512 bytes.
                byte[] buf = new byte[512];
                while (running) {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    s.receive(in);
                    if (in.getLength() >= 5 && startsWith(buf, ScreenProtocol.DISCOVERY_QUERY)) {
                        byte[] answer = discoveryAnswer();
                        s.send(new DatagramPacket(answer, answer.length, in.getAddress(), in.getPort()));
                    }
                }
            } catch (IOException e) {
                // A bind or receive failure while still running waits three seconds and then opens
                // a new socket.
                if (running) {
                    Log.w("Search port: " + e.getMessage() + ", retrying");
                    sleep(3000);
                }
            }
        }
    }

    byte[] discoveryAnswer() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The answer is the first four bytes of DISCOVERY_ANSWER, a byte 1, the TCP port in
        // big-endian order, then the car name and car id. The default port 47840 goes out as 0xBA
        // 0xE0.
        out.write(ScreenProtocol.DISCOVERY_ANSWER, 0, 4);
        out.write(1);
        out.write(tcpPort >>> 8);
        out.write(tcpPort & 0xFF);
        writeStr8(out, host.carName());
        writeStr8(out, host.carId());
        return out.toByteArray();
    }

    // ------------------------------------------------------------------
    // introduction
    // ------------------------------------------------------------------
    private void acceptLoop() {
        while (running) {
            // Closed before a retry opens a new one.
            try (ServerSocket s = new ServerSocket()) {
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(tcpPort));
                server = s;
                Log.i("Waiting for computers on TCP " + tcpPort);
                while (running) {
                    // Each computer gets its own handshake thread, so a slow pairing does not
                    // block further accepts.
                    final Socket client = s.accept();
                    Thread t = new Thread(new Runnable() {
                        public void run() { handshake(client); }
                    }, "teldetia-screen-hello");
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                if (running) {
                    Log.w("Computer port: " + e.getMessage() + ", retrying");
                    sleep(3000);
                }
            }
        }
    }

    private void handshake(Socket socket) {
        // The address text of the socket starts with a slash, which is removed for the log
        // messages.
        String address = String.valueOf(socket.getInetAddress()).replace("/", "");
        boolean linkStarted = false;
        try {
            socket.setTcpNoDelay(true);
            // The hello must arrive within ten seconds.
            socket.setSoTimeout(10000);
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream(), 65536);
            OutputStream out = socket.getOutputStream();

            byte[] magic = Bytes.readFully(in, 4);
            if (!startsWith(magic, ScreenProtocol.HELLO)) {
                Log.w("Not a Teldetia computer at " + address);
                return;
            }
            int version = Bytes.u8(in);
            int platform = Bytes.u8(in);
            String computerName = readStr16(in);
            String computerId = readStr16(in);
            String token = readStr16(in);
            Log.i("Computer «" + computerName + "» (" + ScreenProtocol.platformName(platform)
                    + ", " + address + ") says hello, version " + version);

            // Any version other than 1 is answered with reply code 4 and the socket is closed.
            if (version != ScreenProtocol.VERSION) { reply(out, ScreenProtocol.STATUS_VERSION); return; }

            ScreenLink existing = current();
            boolean sameComputer = existing != null && existing.computerId.equals(computerId);
            // While another computer holds a live link, a newcomer gets reply code 2. The same
            // computer connecting again is allowed through and replaces its old link further down.
            if (existing != null && !sameComputer) { reply(out, ScreenProtocol.STATUS_BUSY); return; }
            if (!host.acceptComputer(computerName)) { reply(out, ScreenProtocol.STATUS_BUSY); return; }

            // A computer presenting its saved token skips the code.
            String known = host.tokenFor(computerId);
            // A null stored token, or a token that differs from the one sent, means the code has
            // to be entered.
            boolean knownComputer = known != null && known.equals(token);
            if (!knownComputer) {
                String pin = fixedPin != null ? fixedPin
                        : String.valueOf(1000 + random.nextInt(9000));
                host.showPin(computerName, pin);
                try {
                    reply(out, ScreenProtocol.STATUS_NEED_PIN);
                    // The owner has two minutes to read the code and type it on the computer.
                    socket.setSoTimeout(120000);
                    boolean met = false;
                    // Each wrong code is answered with reply code 1 so the computer may try again.
                    // The third wrong code gets reply code 3 and ends the handshake, for example
                    // wrong, wrong, wrong gives 1, 1, 3.
                    for (int attempt = 0; !met; ) {
                        byte[] bytes = Bytes.readFully(in, 4);
                        if (!startsWith(bytes, ScreenProtocol.PIN)) {
                            Log.w("Expected a code from «" + computerName + "»");
                            return;
                        }
                        // Surrounding whitespace in the entered code is ignored.
                        met = readStr16(in).trim().equals(pin);
                        if (!met) {
                            ++attempt;
                            Log.w("Wrong code from «" + computerName + "» (" + attempt + ")");
                            if (attempt >= 3) { reply(out, ScreenProtocol.STATUS_REFUSED); return; }
                            reply(out, ScreenProtocol.STATUS_NEED_PIN);
                        }
                    }
                } catch (SocketTimeoutException e) {
                    Log.w("No code from «" + computerName + "» in 2 minutes");
                    return;
                } finally {
                    // This runs on every exit from the pairing block, including a wrong magic,
                    // three failures, a timeout or an I/O error, so the code never stays on
                    // screen.
                    host.showPin(computerName, null);    // clear the code from the screen
                }
                // A freshly paired computer always gets a new token, which is sent back in the
                // hello reply.
                token = newToken();
                host.saveToken(computerId, computerName, token);
            }
            // Pairing may take minutes, so the busy check is made again and current claimed under
            // one lock: of two computers pairing at once, the second gets reply code 2.
            ScreenLink link;
            synchronized (this) {
                ScreenLink now = current();
                if (now != null && now != existing) { reply(out, ScreenProtocol.STATUS_BUSY); return; }
                // The older link of the same computer is closed only after pairing succeeded, so a
                // failed attempt leaves it running.
                if (existing != null) {
                    existing.close("the same computer connected again");
                }

                int[] view = host.viewSize();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write(ScreenProtocol.HELLO, 0, 4);
                // The reply layout is the HELLO magic, the version and STATUS_OK, the token, the car
                // name, the three view values as 16-bit numbers, and a final byte 1.
                reply.write(ScreenProtocol.VERSION);
                reply.write(ScreenProtocol.STATUS_OK);
                writeStr16(reply, token);
                writeStr16(reply, host.carName());
                write16(reply, view[0]);
                write16(reply, view[1]);
                write16(reply, view[2]);
                reply.write(1);
                out.write(reply.toByteArray());
                out.flush();

                link = new ScreenLink(socket, in, computerName, computerId, platform, host);
                // Setting current here makes later handshakes from other computers see this link
                // and be refused.
                current = link;
            }
            linkStarted = true;
            Log.i("Computer «" + computerName + "» connected");
            host.linkStarted(link);
            link.start();
        } catch (SocketException e) {
            Log.w("Computer " + address + ": " + e.getMessage());
        } catch (IOException e) {
            Log.w("Computer " + address + " hello failed: " + e.getMessage());
        } finally {
            // Once the link has started it owns the socket. Before that, every failure or early
            // return closes the socket here.
            if (!linkStarted) {
                try { socket.close(); } catch (IOException ignored) {}
            }
        }
    }

    private static void reply(OutputStream out, int code) throws IOException {
        // Every short answer has the same six-byte shape, with the reply code as the last byte.
        byte[] answer = Arrays.copyOf(ScreenProtocol.HELLO, 6);
        answer[4] = ScreenProtocol.VERSION;
        answer[5] = (byte) code;
        out.write(answer);
        out.flush();
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        // Each of the 16 random bytes becomes two lowercase hex digits, so a token has 32
        // characters. Masking with 0xFF turns a byte of -1 into "ff" rather than a negative
        // number.
        for (byte c : b) s.append(String.format("%02x", c & 0xFF));
        return s.toString();
    }

    // ------------------------------------------------------------------
    // wire format
    // ------------------------------------------------------------------
    static String readStr16(InputStream in) throws IOException {
        // The length is big-endian: the bytes 0x01 0x02 give 258.
        int len = (Bytes.u8(in) << 8) | Bytes.u8(in);
        // Lengths above 4096 are rejected before any text is read.
        if (len > 4096) throw new IOException("text too long");
        return Bytes.utf8(Bytes.readFully(in, len), 0, len);
    }

    static void writeStr16(ByteArrayOutputStream out, String s) {
        // A null string is written as an empty one. The text is capped at 4096 bytes, which
        // matches the limit readStr16 enforces.
        byte[] b = Bytes.utf8Max(s == null ? "" : s, 4096);
        write16(out, b.length);
        out.write(b, 0, b.length);
    }

    static void writeStr8(ByteArrayOutputStream out, String s) {
        // A single length byte can hold at most 255, hence the cap.
        byte[] b = Bytes.utf8Max(s == null ? "" : s, 255);
        out.write(b.length);
        out.write(b, 0, b.length);
    }

    /**
     * Only the low 16 bits of v are written, high byte first.
     */
    static void write16(ByteArrayOutputStream out, int v) { out.write((v >>> 8) & 0xFF); out.write(v & 0xFF); }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) if (data[i] != prefix[i]) return false;
        return true;
    }

    private static void sleep(long ms) {
        // An interrupt only shortens the pause, and the calling loop then checks running again.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}
