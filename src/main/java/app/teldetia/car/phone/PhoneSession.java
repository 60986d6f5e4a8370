/*
 * Starts a helper on the phone over one ADB connection and turns its sockets into video, audio,
 * clipboard and control traffic for the car. start() pushes the jar when its size differs and
 * launches it on a shell stream that a reader thread collects. It then opens the video, audio and
 * control streams on one abstract socket and starts one daemon thread per stream, plus a watchdog.
 * Input methods only put byte messages on a shared queue, which a single writer thread drains, so
 * callers never block on the link. Every loop ends through close(), which marks the session closed
 * once, stops the writer, closes all streams and reports a reason code to the listener.
 */
package app.teldetia.car.phone;

import app.teldetia.car.adb.AdbConnection;
import app.teldetia.car.adb.AdbStream;
import app.teldetia.car.adb.AdbSync;
import app.teldetia.car.core.AudioSink;
import app.teldetia.car.core.Bytes;
import app.teldetia.car.core.Log;
import app.teldetia.car.core.VideoSink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives one scrcpy-server on the phone over one ADB transport.
 *
 * Lifecycle:
 *   1. push the server, if its size changed (ADB sync);
 *   2. run it with app_process on a shell stream whose output is collected;
 *   3. open the video socket first (confirmed with a byte), then audio, then
 *      control -- all on the same abstract socket name.
 */
public final class PhoneSession {

    /** Where the server jar lives on the phone, and its version string. */
    public static final String SERVER_VERSION = "5.0.1";
    /**
     * Used both as the CLASSPATH for app_process and as the push target, so the size check in
     * pushIfChanged and the launch command refer to the same file.
     */
    public static final String SERVER_PATH = "/data/local/tmp/teldetia-car-server.jar";

    /**
     * Compared with the first 4-byte big-endian word on the video socket; any other value ends the
     * session.
     */
    private static final int CODEC_H264 = 1748121140;
    /**
     * Audio counterpart of the codec check; a mismatch only disables sound and never ends the
     * session.
     */
    private static final int CODEC_RAW = 7496055;

    /** What to show and how. */
    public static final class Options {
        /** true = a new display sized for the car; false = mirror the phone's screen. */
        public boolean carScreen = true;
        /** Virtual display size, DPI, and video long-edge. */
        public int width = 1800;
        /**
         * width and height are used only when carScreen is set, and even() rounds each down to an
         * even number before it goes into new_display.
         */
        public int height = 1080;
        public int dpi = 280;
        /**
         * Sent only in mirror mode, as max_size.
         */
        public int maxSize = 1920;
        /**
         * bitRate and maxFps are sent in both modes.
         */
        public int bitRate = 8_000_000;
        public int maxFps = 60;
        public boolean audio = true;
        /**
         * Sent only with carScreen, as vd_system_decorations.
         */
        public boolean systemDecorations;
        /** Passes keep_active=true to the helper. */
        public boolean keepActive = true;
        /** Package to launch on the car screen once it is rendering, or null. */
        public String startApp;
    }

    /** Where lines, clipboard text and failures go. */
    public interface Listener {
        /** A line the helper printed: notices, warnings, and verdicts. */
        void phoneLine(String line);
        /** The helper reported INJECT_EVENTS: the phone refused input injection. */
        void inputRefused();
        /** Audio gave up but video carries on -- non-fatal. */
        void audioUnavailable(String what);
        /** The session ended; what says why. */
        void ended(PhoneSession session, String what);
        /** Text received from the phone's clipboard. */
        void clipboard(String text);
    }

    /**
     * Its length is what pushIfChanged compares against the size that stat reports on the phone.
     */
    private final byte[] serverJar;
    private final Options options;
    private final Listener listener;
    /**
     * send() fills this from any thread and only controlWriteLoop drains it; close() offers the
     * empty STOP array to end that loop.
     */
    private final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
    /**
     * Rolling window of the latest 200 helper lines, locked on itself because the reader thread
     * appends while explainFailure and serverOutput read it.
     */
    private final List<String> serverLines = new ArrayList<String>();

    /**
     * Assigned only in start(), and close() null-checks each one, because the reader thread can
     * call close while start() is still connecting.
     */
    private AdbStream shell;
    private AdbStream videoStream;
    private AdbStream audioStream;
    private AdbStream controlStream;
    /**
     * Volatile so that setSinks from another thread is seen by the loops, which copy the field to
     * a local before each call so it cannot turn null between the check and the use.
     */
    private volatile VideoSink video;
    private volatile AudioSink audio;
    /**
     * Set once under the instance lock in close(); every loop polls it to stop.
     */
    private volatile boolean closed;

    /** Width/height from the server's dimension frames -- 0 until the first one. */
    private volatile int videoW, videoH;
    /**
     * Only the video thread increments it, so the non-atomic ++ has a single writer.
     */
    private volatile long frames;
    /**
     * Stays null until the first "Device: [" line; readServerLines stops looking once it is set.
     */
    private volatile String brand;
    private volatile String deviceName = "";

    /**
     * Does no I/O; start() does the connecting.
     */
    public PhoneSession(AdbConnection adb, byte[] serverJar, Options options, Listener listener) {
        this.adb       = adb;
        this.serverJar = serverJar;
        this.options   = options;
        this.listener  = listener;
    }

    /** Attach the renderers. Safe before start() returns. */
    public void setSinks(VideoSink v, AudioSink a) { video = v; audio = a; }

    /** The phone's own name, as the helper sent it. */
    public String deviceName() { return deviceName; }

    public String brand() { return brand; }

    public int videoWidth()  { return videoW; }

    public int videoHeight() { return videoH; }

    /** Video packets received since start. */
    public long frames() { return frames; }

    public boolean isClosed() { return closed; }

    public Options options() { return options; }

    public AdbConnection adb() { return adb; }

    private final AdbConnection adb;

    // ══════════════---------------------------------------------------------
    // lifecycle
    // ══════════════---------------------------------------------------------

    public void start() throws IOException {
        // Push the server only when its size on the phone differs.
        pushIfChanged(adb, serverJar, SERVER_PATH);

        // nextInt(MAX_VALUE) yields 0 to 2^31-2, so adding 1 gives 1 to 2^31-1 without overflow
        // and never 0; for example, 0 becomes 1.
        int scid = new SecureRandom().nextInt(Integer.MAX_VALUE) + 1;   // 31 bits; 0 = none
        // For example, scid 255 gives "scrcpy_000000ff"; the same hex goes into the command as
        // scid=, so both sides agree on the name.
        String socket = String.format(Locale.US, "scrcpy_%08x", scid);

        StringBuilder cmd = new StringBuilder();
        cmd.append("CLASSPATH=").append(SERVER_PATH)
           .append(" app_process / com.genymobile.scrcpy.Server ").append(SERVER_VERSION);
        // Must use the same %08x form as the socket name above.
        cmd.append(String.format(Locale.US, " scid=%08x", scid));
        cmd.append(" log_level=info tunnel_forward=true control=true")
           .append(" clipboard_autosync=false cleanup=false")
           .append(" video_bit_rate=").append(options.bitRate)
           .append(" max_fps=").append(options.maxFps)
           .append(options.audio ? " audio=true audio_codec=raw" : " audio=false");
        // New virtual display path; the else branch mirrors the phone's own screen, scaled by
        // max_size.
        if (options.carScreen) {
            // For example, 1801x1081 becomes 1800x1080.
            int w = even(options.width), h = even(options.height);
            cmd.append(" new_display=").append(w).append('x').append(h).append('/').append(options.dpi)
               .append(" flex_display=true display_ime_policy=local")
               .append(" vd_system_decorations=").append(options.systemDecorations);
        } else {
            cmd.append(" max_size=").append(options.maxSize);
        }
        if (options.keepActive) cmd.append(" keep_active=true");
        Log.i("Phone helper: " + cmd);

        // The helper runs on this shell stream; its output is read by readServerLines.
        shell = adb.open("shell:" + cmd, 10000);

        Thread reader = new Thread(new Runnable() {
            @Override public void run() { readServerLines(); }
        }, "teldetia-phone-log");
        // The reader starts before connecting, so the output that explainFailure classifies is
        // collected while connectFirst is still retrying.
        reader.setDaemon(true); reader.start();

        // All three streams open this one name, in the order the class comment lists: video, audio
        // only when audio=true was passed, then control.
        String localAbstract = "localabstract:" + socket;
        // Video first, then audio, then control.
        videoStream = connectFirst(localAbstract);
        // Skipped when audio is off, matching audio=false in the command.
        if (options.audio) audioStream = adb.open(localAbstract, 5000);
        controlStream = adb.open(localAbstract, 5000);

        // After the first byte (read in connectFirst) comes the 64-byte device name.
        byte[] hello = Bytes.readFully(videoStream.getInputStream(), 64);
        // The name is NUL-padded to 64 bytes, so it ends at the first zero, or after all 64 bytes
        // if there is none.
        int n = 0; while (n < hello.length && hello[n] != 0) n++;
        deviceName = Bytes.utf8(hello, 0, n);
        Log.i("Phone «" + deviceName + "» is showing over " + adb.transport().describe());

        // The threads start only after the name header has been consumed, so videoLoop begins
        // exactly at the codec word.
        startThread("teldetia-phone-video",         new Runnable() { @Override public void run() { videoLoop(); } });
        if (audioStream != null)
            startThread("teldetia-phone-audio",     new Runnable() { @Override public void run() { audioLoop(); } });
        startThread("teldetia-phone-control-read",  new Runnable() { @Override public void run() { controlReadLoop(); } });
        startThread("teldetia-phone-control-write", new Runnable() { @Override public void run() { controlWriteLoop(); } });
        startThread("teldetia-phone-watch",         new Runnable() { @Override public void run() { watchLoop(); } });

        // Queued after the writer thread has started, so it goes out as soon as the queue is
        // drained.
        if (options.startApp != null && options.startApp.length() > 0) startApp(options.startApp);
    }

    /**
     * Re-push the server only if the file on the phone is a different size.
     */
    public static void pushIfChanged(AdbConnection adb, byte[] jar, String remotePath) throws IOException {
        // Empty by default: a failed stat, or a file that does not exist, never equals a length
        // string, so the jar gets pushed.
        String size = "";
        try { size = adb.shell("stat -c %s " + remotePath + " 2>/dev/null", 5000).trim(); }
        catch (IOException ignore) {}
        // For example, if stat prints "52341" and the jar is 52341 bytes long, nothing is copied.
        if (size.equals(String.valueOf(jar.length))) return;
        long t = System.currentTimeMillis();
        // 0644 is an octal literal for the file mode.
        AdbSync.push(adb, jar, remotePath, 0644);
        Log.i("Copied " + remotePath + " (" + jar.length + " bytes) in "
            + (System.currentTimeMillis() - t) + " ms");
    }

    /**
     * Clearing the low bit rounds an odd value down, and the floor is 2; for example, 1081 becomes
     * 1080, and 1 becomes 0 and then 2.
     */
    private static int even(int v) { return Math.max(2, v & ~1); }

    private void startThread(String name, Runnable r) {
        Thread t = new Thread(r, name); t.setDaemon(true); t.start();
    }

    /** Waits up to 15 s for the server's socket, giving up early once the
     *  helper's shell has ended. */
    private AdbStream connectFirst(String destination) throws IOException {
        // Each pass either returns a ready stream, or sleeps 100 ms and retries until the 15 s
        // deadline.
        long deadline = System.currentTimeMillis() + 15000;
        IOException last = null;
        while (System.currentTimeMillis() < deadline) {
            // Checked on every pass, so a helper that exits fails fast with a classified reason
            // instead of waiting out the deadline.
            if (shell.isClosed()) throw new IOException(explainFailure());
            AdbStream s;
            try {
                // Each attempt gets 3 s; an open error only aborts the wait if the ADB link itself
                // is closed.
                s = adb.open(destination, 3000);
            } catch (IOException e) { last = e; if (adb.isClosed()) throw e; sleep(100); continue; }
            // The server sends one byte on the first socket once it is ready.
            if (s.getInputStream().read() >= 0) return s;
            // The stream opened but ended without the ready byte (read returned -1), so it is
            // dropped and retried.
            s.close();
            sleep(100);
        }
        // The last open error, if any, is appended to the reason code for context.
        throw new IOException(explainFailure() + (last != null ? " (" + last.getMessage() + ")" : ""));
    }

    private String explainFailure() {
        // The lines are copied under the lock and then classified without holding it.
        String out; synchronized (serverLines) { out = String.join("\n", serverLines); }
        // Tested in order and the first match wins, so output that mentions both an encoder and
        // "not found" yields PHONE_ENCODER.
        if (out.contains("Could not find any encoder") || out.contains("encoder"))
            return "PHONE_ENCODER";
        if (out.contains("not found") || out.contains("ClassNotFound")) return "PHONE_HELPER_START";
        if (out.contains("new_display") || out.contains("Virtual display"))
            return "PHONE_NO_VIRTUAL_DISPLAY";
        // The default when none of the phrases appear, including when there is no output at all.
        return "PHONE_HELPER_SILENT";
    }

    /** Everything the server prints; picks out the brand, the display id and
     *  app-start problems along the way. */
    private void readServerLines() {
        try {
            // Runs until the shell stream ends or fails.
            BufferedReader r = new BufferedReader(new InputStreamReader(shell.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                // Drops the oldest line once there are more than 200, so the window stays at 200.
                synchronized (serverLines) { serverLines.add(line); if (serverLines.size() > 200) serverLines.remove(0); }
                Log.i("[phone] " + line);
                String bracket = "Device: [";
                if (brand == null) {
                    int d = line.indexOf(bracket);
                    if (d >= 0) {
                        // For example, "Device: [Acme] X" sets "acme"; empty brackets are skipped
                        // because the ']' must come after the opening text.
                        int e = line.indexOf(']', d); if (e > d + bracket.length())
                            brand = line.substring(d + bracket.length(), e).trim().toLowerCase(Locale.ROOT);
                    }
                }
                // Fires for every such line, so the listener may hear it more than once.
                if (line.contains("INJECT_EVENTS")) listener.inputRefused();
                if (line.indexOf("New display: ") >= 0) {
                    // For example, "(id=7)" sets carDisplayId to 7.
                    Matcher m = Pattern.compile("\\(id=(\\d+)\\)").matcher(line);
                    if (m.find()) carDisplayId = Integer.parseInt(m.group(1));
                }
                // Kept for callers through appStartProblem(); startApp and markAppStarted clear
                // it.
                if (line.contains("No app found for package")
                        || line.contains("Cannot create launch intent")
                        || line.contains("No known display id to start app"))
                    appStartProblem = line;
                listener.phoneLine(line);
            }
        } catch (IOException ignore) {}
        // When the shell ends, by exit or error, the session ends too, unless it is already
        // closed.
        if (!closed) close("PHONE_HELPER_ENDED");
    }

    /**
     * -1 until a "New display:" line carries an id.
     */
    private volatile int carDisplayId = -1;

    /** The display the helper created -- its own, not the phone's real one. */
    public int carDisplayId() { return carDisplayId; }

    private volatile String appStartProblem;

    public String appStartProblem() { return appStartProblem; }

    public void setAppStartProblem(String problem) { appStartProblem = problem; }

    /** When an app was last started on the car, in ms. */
    private volatile long appStartedAt;

    /**
     * Milliseconds derived from nanoTime, which is a monotonic clock and not wall time, so it can
     * only be compared with other values from the same clock, such as the one set in startApp.
     */
    public void markAppStarted() { appStartedAt = System.nanoTime() / 1_000_000; appStartProblem = null; }

    public long appStartedAt() { return appStartedAt; }

    public String serverOutput() { synchronized (serverLines) { return String.join("\n", serverLines); } }

    // ══════════════---------------------------------------------------------
    // video
    // ══════════════---------------------------------------------------------

    private void videoLoop() {
        String ended = "PHONE_VIDEO_ENDED";
        try {
            InputStream in = videoStream.getInputStream();
            byte[] head = new byte[12];
            // The 4-byte codec header is read once, before any packets.
            Bytes.readFully(in, head, 0, 4);
            int codec = Bytes.be32(head, 0);
            // Codec values of 0 or 1 map to the PHONE_ENCODER code; other values are reported in
            // hex.
            if (codec != CODEC_H264)
                throw new IOException(codec <= 1 ? "PHONE_ENCODER"
                                                 : "unknown video codec " + Integer.toHexString(codec));

            // Starts at 512 KiB and is reused for every packet, so a sink must copy any bytes it
            // keeps past videoPacket.
            byte[] data = new byte[512 * 1024];
            while (!closed) {
                Bytes.readFully(in, head, 0, 12);
                // If the top bit of the first header byte is set, this is a dimension frame;
                // otherwise the header holds an 8-byte pts and a 4-byte length.
                if ((head[0] & 0x80) != 0) {
                    // A dimension frame: the new video size.
                    int w = Bytes.be32(head, 4), h = Bytes.be32(head, 8);
                    // Each side must be between 1 and 8192.
                    if (w <= 0 || h <= 0 || w > 8192 || h > 8192)
                        throw new IOException("bad video size " + w + "x" + h);
                    videoW = w; videoH = h;
                    Log.i("Phone video " + w + "x" + h);
                    VideoSink v = video; if (v != null) v.videoFormat(w, h);
                    continue;
                }
                long pts  = Bytes.be64(head, 0);
                int len = Bytes.be32(head, 8);
                // Lengths from 1 byte to 64 MiB are accepted.
                if (len <= 0 || len > 64 * 1024 * 1024) throw new IOException("bad video packet size " + len);
                // Grows to at least double the current size; for example, a 600 KiB packet with a
                // 512 KiB buffer grows it to 1 MiB.
                if (data.length < len) data = new byte[Math.max(len, data.length * 2)];
                Bytes.readFully(in, data, 0, len);
                // Bit 61 marks a config packet and bit 62 a key frame; the mask below keeps bits 0
                // to 60 as the timestamp.
                boolean config = (pts & 0x2000000000000000L) != 0;
                boolean key    = (pts & 0x4000000000000000L) != 0;
                pts &= 0x1FFFFFFFFFFFFFFFL;
                frames++;
                VideoSink v = video; if (v != null) v.videoPacket(data, 0, len, pts, key, config);
            }
        } catch (IOException e) {
            // PHONE_ reason codes, such as the one from the codec check, pass through unchanged,
            // and other errors get a prefix; errors after closing are ignored, because closing the
            // streams causes them.
            if (!closed) { String m = e.getMessage(); ended = m != null && m.startsWith("PHONE_") ? m : "PHONE_VIDEO_ENDED: " + m; }
        }
        // close is idempotent, so reaching this after another thread has already closed the
        // session does nothing.
        close(ended);
    }

    // ══════════════---------------------------------------------------------
    // audio
    // ══════════════---------------------------------------------------------

    private void audioLoop() {
        // This copy is used only for the format call; packets reread the field each time.
        AudioSink a = audio;
        try {
            InputStream in = audioStream.getInputStream();
            byte[] head = new byte[12];
            Bytes.readFully(in, head, 0, 4);
            int codec = Bytes.be32(head, 0);
            // The return below still runs the finally block, so the sink gets audioEnd.
            if (codec != CODEC_RAW) {
                // 0 means the server could not capture audio, as on older Android;
                // video is unaffected, so carry on without sound.
                listener.audioUnavailable(codec == 0 ? "PHONE_AUDIO_OLD_ANDROID" : "PHONE_AUDIO_FAILED");
                return;
            }
            // Raw audio from the server: 48 kHz, stereo.
            if (a != null) a.audioFormat(48000, 2);

            byte[] data = new byte[64 * 1024];
            while (!closed) {
                Bytes.readFully(in, head, 0, 12);
                // Only the length in bytes 8 to 11 is used; the first 8 header bytes are read and
                // ignored.
                int len = Bytes.be32(head, 8);
                // Zero-length packets are allowed but are not forwarded.
                if (len < 0 || len > 1024 * 1024) throw new IOException("bad audio packet size " + len);
                // Grows to exactly len, not double.
                if (data.length < len) data = new byte[len];
                Bytes.readFully(in, data, 0, len);
                AudioSink s = audio; if (s != null && len > 0) s.audioPcm(data, 0, len);
            }
        } catch (IOException e) {
            if (!closed) Log.w("Phone sound ended: " + e.getMessage());
            // Losing audio alone never ends the session.
        } finally {
            // Runs on every exit, including the early return after the codec check.
            AudioSink s = audio; if (s != null) s.audioEnd();
        }
    }

    // ══════════════---------------------------------------------------------
    // control
    // ══════════════---------------------------------------------------------

    private void controlReadLoop() {
        try {
            InputStream in = controlStream.getInputStream();
            byte[] tmp = new byte[8];
            while (!closed) {
                // Each message starts with one type byte.
                int type = Bytes.u8(in);
                switch (type) {
                    case 0: {                      // clipboard from the phone
                        // A 4-byte big-endian length, then that many bytes of UTF-8 text, capped
                        // at 256 KiB.
                        Bytes.readFully(in, tmp, 0, 4);
                        int len = Bytes.be32(tmp, 0);
                        if (len < 0 || len > 256 * 1024) throw new IOException("bad clipboard length");
                        byte[] text = Bytes.readFully(in, len);
                        listener.clipboard(Bytes.utf8(text, 0, len));
                        break;
                    }
                    case 1:                        // ACK_CLIPBOARD
                        // Eight bytes are read and discarded.
                        Bytes.readFully(in, tmp, 0, 8);
                        break;
                    case 2:                        // UHID_OUTPUT
                        // Four header bytes, where the last two give the payload length to skip;
                        // for example, 0x00 0x10 skips 16 bytes.
                        Bytes.readFully(in, tmp, 0, 4);
                        Bytes.skip(in, Bytes.be16(tmp, 2));
                        break;
                    default:
                        // For an unknown type the message length is unknown, so the bytes that
                        // follow cannot be parsed.
                        throw new IOException("unknown message from the phone: " + type);
                }
            }
        } catch (IOException e) { if (!closed) close("PHONE_CONTROL_ENDED: " + e.getMessage()); }
    }

    /**
     * A single writer thread sends each message whole and in queue order.
     */
    private void controlWriteLoop() {
        try {
            OutputStream out = controlStream.getOutputStream();
            while (true) {
                // The 1-second timeout lets the loop notice closed even when the queue is empty.
                byte[] msg = outgoing.poll(1, TimeUnit.SECONDS);
                // An identity comparison with the shared STOP array; a caller's own empty array is
                // a different object and is written as zero bytes.
                if (msg == STOP) return;
                if (msg == null) { if (closed) return; continue; }
                out.write(msg);
            }
        } catch (IOException e) { if (!closed) close("PHONE_CONTROL_ENDED: " + e.getMessage()); }
        catch (InterruptedException e) { /* closed */ }
    }

    private static final byte[] STOP = new byte[0];

    /**
     * Ends the session when the ADB link closes or has been silent for 8 s.
     */
    private void watchLoop() {
        // Polls once per second.
        while (!closed) {
            sleep(1000);
            if (adb.isClosed()) { close("PHONE_LOST: " + adb.closeReason()); return; }
            // With a 1 s poll, silence is detected after about 8 to 9 s.
            if (adb.quietMs() > 8000) {
                Log.w("Nothing from the phone for 8 s");
                // Also closes the ADB link itself, not just this session.
                close("PHONE_LOST: silent"); adb.close("silent for 8 s");
                return;
            }
        }
    }

    // ══════════════---------------------------------------------------------
    // input -- non-blocking: enqueue and return, never write on the caller's behalf
    // ══════════════---------------------------------------------------------

    /** Queues a control message; nothing is queued once the session is closed. */
    public void send(byte[] msg) { if (!closed) outgoing.offer(msg); }

    /** Touch in video pixels, clamped to the current video size. */
    public void touch(int action, int pointerId, int viewX, int viewY) {
        // Local copies, so that the clamp and the size sent use the same values.
        int w = videoW, h = videoH;
        // Touches before the first dimension frame are dropped.
        if (w <= 0 || h <= 0) return;
        // For example, with w=1080, viewX=1200 becomes 1079 and -5 becomes 0.
        int x = Math.max(0, Math.min(w - 1, viewX));
        int y = Math.max(0, Math.min(h - 1, viewY));
        // ACTION_UP gets pressure 0.0; every other action gets 1.0.
        send(ControlMsg.touch(action, pointerId, x, y, w, h, action == ControlMsg.ACTION_UP ? 0.0f : 1.0f));
    }

    /**
     * Uses a meta state of 0.
     */
    public void key(int keycode) { key(keycode, 0); }

    public void key(int keycode, int metaState) {
        // Down and up are queued back to back, so they go out in that order.
        send(ControlMsg.keycode(ControlMsg.ACTION_DOWN, keycode, 0, metaState));
        send(ControlMsg.keycode(ControlMsg.ACTION_UP, keycode, 0, metaState));
    }

    /** Text, as the car's own keyboard would type it. Printable ASCII is injected
     *  as text; anything else is set as the phone's clipboard and pasted. */
    public void typeText(String text) {
        if (text == null || text.length() == 0) return;
        boolean plain = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Any control character or non-ASCII character switches to the clipboard path.
            if (c < 0x20 || c > 0x7E) { plain = false; break; }
        }
        if (plain) { send(ControlMsg.text(text)); return; }
        // Sent as a set-clipboard message, with the flag argument set to true, rather than as text
        // injection.
        send(ControlMsg.setClipboard(0L, text, true));
    }

    /**
     * ACTION_DOWN, then ACTION_UP, as a pair.
     */
    public void back() { send(ControlMsg.backOrScreenOn(ControlMsg.ACTION_DOWN)); send(ControlMsg.backOrScreenOn(ControlMsg.ACTION_UP)); }

    /** Open a package on the car. */
    public void startApp(String name) {
        Log.i("Open on the car: " + name);
        // The time is stamped when the message is queued, so it does not include the round trip.
        appStartedAt = System.nanoTime() / 1_000_000;   // before the round trip, not after
        appStartProblem = null;
        send(ControlMsg.startApp(name));
    }

    /** Ask the helper to resize the display. Only effective when carScreen. */
    public void resize(int w, int h) {
        // Ignored in mirror mode; both sizes are rounded to even first.
        if (options.carScreen) send(ControlMsg.resizeDisplay(even(w), even(h)));
    }

    public void requestKeyFrame() { send(ControlMsg.resetVideo()); }

    // ══════════════---------------------------------------------------------
    // teardown
    // ══════════════---------------------------------------------------------

    /** Idempotent: closes the streams and tells the listener once. */
    public void close(String what) {
        // The check and the set happen under the lock, so only the first caller continues.
        synchronized (this) { if (closed) return; closed = true; }
        Log.i("Phone session ended: " + what);
        // Wakes the writer thread so it returns at once instead of waiting for its poll timeout.
        outgoing.offer(STOP);
        // Closing the streams unblocks the reader threads; they then see closed and exit without
        // reporting again.
        if (videoStream   != null) videoStream.close();
        if (audioStream   != null) audioStream.close();
        if (controlStream != null) controlStream.close();
        if (shell         != null) shell.close();
        // The audio sink is ended by the finally block in audioLoop, not here.
        VideoSink v = video; if (v != null) v.videoEnd();
        // Reached at most once per session, because of the check at the top.
        listener.ended(this, what);
    }

    /**
     * An interrupt is swallowed and only cuts the sleep short.
     */
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignore) {} }
}
