/*
 * Stand-in for an Android phone: the mirroring server that app_process runs from the pushed jar.
 * It parses the car's key=value options, prints the lines a server prints (Device, New display),
 * and serves its abstract socket: the first connection is video (ready byte, 64-byte name, h264
 * codec word, then 12-byte headers: a size frame, config, key frame, P frames at 10 per second,
 * painted in the colour of the app on top of its display), then raw 48 kHz stereo audio, then
 * control, whose messages it reads and prints.
 */
package phone;

import h264.H264Stream;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Consumer;

final class Mirror {
    static final String VERSION = "5.0.1";
    private static final int CODEC_H264 = 0x68323634, CODEC_RAW = 0x00726177, SCREEN_W = 1080, SCREEN_H = 2400;
    private static final Map<String, List<byte[]>> STREAMS = new HashMap<>();

    private final PhoneStandIn p;
    private final Chan shell;
    private final String socket;
    private final boolean audio;
    private final int display;
    private final List<Chan> chans = new ArrayList<>();
    private int width, height, taken;
    private boolean fresh = true, ended;

    private Mirror(PhoneStandIn p, Chan shell, String socket, boolean audio, int display, int width, int height) {
        this.p = p;
        this.shell = shell;
        this.socket = socket;
        this.audio = audio;
        this.display = display;
        this.width = width;
        this.height = height;
    }

    /** Runs the server on its shell stream until the car closes that stream or the server ends. */
    static void serve(PhoneStandIn p, Chan shell, List<String> args) {
        Map<String, String> o = new HashMap<>();
        for (String a : args.subList(Math.min(1, args.size()), args.size())) {
            int eq = a.indexOf('=');
            if (eq > 0) o.put(a.substring(0, eq), a.substring(eq + 1));
        }
        if (args.isEmpty() || !args.get(0).equals(VERSION)) {
            shell.print("[server] ERROR: The server version (" + VERSION + ") does not match the client ("
                    + (args.isEmpty() ? "none" : args.get(0)) + ")\n");
            shell.close();
            return;
        }
        if ("true".equals(o.get("list_apps"))) {
            StringBuilder b = new StringBuilder("[server] INFO: List of apps:\n");
            for (Apps.App a : p.apps) b.append(a.system() ? " * " : " - ").append(a.label()).append(" [").append(a.pkg()).append("]\n");
            shell.print(b.toString());
            shell.close();
            return;
        }
        shell.print("[server] INFO: Device: [" + p.props.get("ro.product.manufacturer") + "] " + p.props.get("ro.product.brand")
                + " " + p.props.get("ro.product.model") + " (Android " + p.props.get("ro.build.version.release") + ")\n");
        int display = -1, w, h;
        String nd = o.get("new_display");
        if (nd != null) {
            String[] f = nd.split("[x/]");
            w = Integer.parseInt(f[0]);
            h = Integer.parseInt(f[1]);
            display = p.newDisplay();
            shell.print("[server] INFO: New display: " + nd + " (id=" + display + ")\n");
        } else {
            int max = Integer.parseInt(o.getOrDefault("max_size", "0"));
            double scale = max > 0 ? Math.min(1.0, (double) max / Math.max(SCREEN_W, SCREEN_H)) : 1;
            w = (int) (SCREEN_W * scale);
            h = (int) (SCREEN_H * scale);
        }
        String name = "scrcpy" + (o.containsKey("scid") ? "_" + o.get("scid") : "");
        Mirror m = new Mirror(p, shell, name, !"false".equals(o.get("audio")), display, w & ~15, h & ~15);
        p.sockets.put(name, m);
        p.mirrors.add(m);
        p.say("mirroring server listening on " + name + (display >= 0 ? ", car display " + display : ", mirroring the phone's screen")
                + " " + m.width + "x" + m.height);
        try {
            while (shell.read() >= 0) { /* the car sends nothing here */ }
        } catch (IOException ignored) { }
        m.end("its shell stream closed");
    }

    /** The service for the next connection to the socket: video, audio (when on), control; then none. */
    synchronized Consumer<Chan> take() {
        if (ended) return null;
        int i = taken++;
        if (i == 1 && !audio) i = 2;
        Consumer<Chan> s = i == 0 ? this::video : i == 1 ? this::audio : i == 2 ? this::control : null;
        return s == null ? null : c -> {
            synchronized (this) { chans.add(c); }
            try { s.accept(c); } catch (RuntimeException e) { end(e.toString()); }
        };
    }

    /** Paints again: the app on top of the display changed. */
    synchronized void repaint() { fresh = true; }

    void end(String why) {
        synchronized (this) {
            if (ended) return;
            ended = true;
        }
        p.sockets.remove(socket);
        p.mirrors.remove(this);
        if (display >= 0) p.displays.remove(display);
        List<Chan> all;
        synchronized (this) { all = new ArrayList<>(chans); }
        for (Chan c : all) c.close();
        shell.close();
        p.say("mirroring server ended: " + why);
    }

    private void video(Chan c) {
        try {
            byte[] name = Arrays.copyOf(p.props.get("ro.product.model").getBytes(StandardCharsets.UTF_8), 64);
            c.write(new byte[]{0});
            c.write(name);
            // The codec word is always h264 here, whatever video_codec option the car passed,
            // while the scrcpy server encodes with the codec that option names.
            c.write(be(CODEC_H264, 4));
            List<byte[]> units = null;
            for (long frame = 0, next = 2; !c.isClosed(); frame++) {
                int w, h, rgb;
                boolean key;
                synchronized (this) {
                    key = fresh;
                    fresh = false;
                    w = width;
                    h = height;
                    rgb = p.colourOn(Math.max(0, display));
                }
                long pts = frame * 100_000;
                if (key) {
                    units = stream(w, h, rgb);
                    byte[] size = new byte[12];
                    size[0] = (byte) 0x80;
                    System.arraycopy(be(w, 4), 0, size, 4, 4);
                    System.arraycopy(be(h, 4), 0, size, 8, 4);
                    c.write(size);
                    packet(c, 1L << 61, units.get(0));
                    packet(c, 1L << 62 | pts, units.get(1));
                    next = 2;
                } else {
                    packet(c, pts, units.get((int) next));
                    next = next + 1 < units.size() ? next + 1 : 2;
                }
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            end("video: " + e.getMessage());
        }
    }

    private static List<byte[]> stream(int w, int h, int rgb) {
        synchronized (STREAMS) {
            return STREAMS.computeIfAbsent(w + "x" + h + "/" + rgb, k -> H264Stream.stream(w, h, 17, rgb));
        }
    }

    private static void packet(Chan c, long pts, byte[] data) throws IOException {
        byte[] b = new byte[12 + data.length];
        System.arraycopy(be(pts, 8), 0, b, 0, 8);
        System.arraycopy(be(data.length, 4), 0, b, 8, 4);
        System.arraycopy(data, 0, b, 12, data.length);
        c.write(b);
    }

    /** A quiet 440 Hz tone, 100 ms a packet. */
    private void audio(Chan c) {
        try {
            // Audio is always raw PCM here, whatever the car asked for, while the scrcpy server
            // uses the codec named by its audio_codec option, which defaults to opus.
            c.write(be(CODEC_RAW, 4));
            byte[] pcm = new byte[4800 * 4];
            for (long n = 0; !c.isClosed(); ) {
                for (int i = 0; i < 4800; i++, n++) {
                    short v = (short) (2000 * Math.sin(2 * Math.PI * 440 * n / 48000));
                    for (int ch = 0; ch < 2; ch++) { pcm[4 * i + 2 * ch] = (byte) v; pcm[4 * i + 2 * ch + 1] = (byte) (v >> 8); }
                }
                packet(c, n * 1_000_000 / 48000, pcm);
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            if (!c.isClosed()) p.say("audio stopped: " + e.getMessage());
        }
    }

    /** Reads the car's control messages and does what each asks. */
    private void control(Chan c) {
        DataInputStream in = new DataInputStream(c);
        int target = Math.max(0, display);
        try {
            while (true) {
                int type = in.read();
                if (type < 0) break;
                switch (type) {
                    case 0: {
                        int action = in.readUnsignedByte(), code = in.readInt(), repeat = in.readInt(), meta = in.readInt();
                        p.say("key " + (action == 0 ? "down" : "up") + " " + code + " meta " + meta + (repeat > 0 ? " repeat " + repeat : ""));
                        if (code == 4 && action == 1) p.back(target);
                        break;
                    }
                    case 1: p.say("text «" + utf8(in, in.readInt()) + "»"); break;
                    case 2: {
                        int action = in.readUnsignedByte();
                        long pointer = in.readLong();
                        int x = in.readInt(), y = in.readInt(), w = in.readUnsignedShort(), h = in.readUnsignedShort();
                        int pressure = in.readUnsignedShort();
                        in.readInt();
                        in.readInt();
                        p.say("touch " + (action == 0 ? "down" : action == 1 ? "up" : action == 2 ? "move" : "action " + action)
                                + " " + x + "," + y + " pointer " + pointer + " on " + w + "x" + h + " pressure " + pressure);
                        break;
                    }
                    case 3: {
                        int x = in.readInt(), y = in.readInt(), w = in.readUnsignedShort(), h = in.readUnsignedShort();
                        short hs = in.readShort(), vs = in.readShort();
                        in.readInt();
                        p.say("scroll " + x + "," + y + " on " + w + "x" + h + " by " + hs + "," + vs);
                        break;
                    }
                    case 4:
                        if (in.readUnsignedByte() == 0) { p.say("back"); p.back(target); }
                        break;
                    // Type 6 asks the scrcpy server to expand the settings panel, but this stub
                    // logs it as the notification panel, the same as type 5.
                    case 5: case 6: p.say("notification panel opened"); break;
                    case 7: p.say("panels collapsed"); break;
                    // Type 8 asks for the phone's clipboard: the scrcpy server answers with a
                    // clipboard message on the control socket, but this stub only reads the
                    // copy-key byte and sends nothing back.
                    case 8: in.readUnsignedByte(); break;
                    case 9: {
                        in.readLong();
                        boolean paste = in.readUnsignedByte() != 0;
                        p.say("clipboard «" + utf8(in, in.readInt()) + "»" + (paste ? " pasted" : ""));
                        break;
                    }
                    case 10: p.say("display power " + (in.readUnsignedByte() != 0 ? "on" : "off")); break;
                    case 16: {
                        String pkg = utf8(in, in.readUnsignedByte());
                        p.say("start app " + pkg);
                        if (p.app(pkg) == null) shell.print("[server] WARN: No app found for package " + pkg + "\n");
                        else p.startApp(pkg, target);
                        break;
                    }
                    case 17: p.say("new key frame asked"); repaint(); break;
                    case 21: {
                        int w = in.readUnsignedShort(), h = in.readUnsignedShort();
                        p.say("display resized to " + w + "x" + h);
                        synchronized (this) { width = w & ~15; height = h & ~15; fresh = true; }
                        break;
                    }
                    default:
                        throw new IOException("unknown control message " + type);
                }
            }
            end("control stream closed");
        } catch (IOException e) {
            end("control: " + e.getMessage());
        }
    }

    private static String utf8(DataInputStream in, int len) throws IOException {
        if (len < 0 || len > 262144) throw new IOException("bad length " + len);
        return new String(in.readNBytes(len), StandardCharsets.UTF_8);
    }

    private static byte[] be(long v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >>> 8 * (n - 1 - i));
        return b;
    }
}
