/*
 * Runs one mirror session over a single socket. A reader thread parses frames (a type byte, a
 * four-byte length, then the payload) and hands video and audio to optional sinks. A writer thread
 * drains a FIFO queue of encoded messages, so slow media never holds up input, and the input
 * methods and ping replies only encode a payload and queue it through send. The reader, the writer
 * or the delayed closer from close can each end the session; finish lets only the first of them
 * log and notify the sinks and Events, and its STOP marker makes the writer exit. Nothing flows
 * until start is called after construction.
 */
package app.teldetia.car.screen;

import app.teldetia.car.core.AudioSink;
import app.teldetia.car.core.Bytes;
import app.teldetia.car.core.Log;
import app.teldetia.car.core.VideoSink;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An open computer-mirror session (see ScreenProtocol).
 *
 * The computer streams video and audio to the car; the car sends touches,
 * keys, text, scroll and pings back. Reading and writing run on their own
 * daemon threads; the session ends once, reported through Events.ended.
 */
public final class ScreenLink {

    /**
     * Callbacks to the session owner: ended comes from finish at most once, and notice comes from
     * the reader thread for each NOTICE frame of at least three bytes.
     */
    public interface Events {
        /** The computer ended the session or the link died. Runs on a
         *  link thread. */
        void ended(final ScreenLink link, final String reason);
        /** A notice message sent by the computer. */
        void notice(final ScreenLink link, final int code, final String message);
    }

    public final String computerName;
    public final String computerId;
    /**
     * Compared against the ScreenProtocol PLATFORM_ codes by platformName, which gives "?" for any
     * other value.
     */
    public final int platform;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final Events events;

    /**
     * Encoded messages wait here for the writer thread in the order send queued them; the queue is
     * unbounded, so queuing never blocks a caller.
     */
    private final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
    /**
     * End marker that finish queues and the writer compares by identity; no real message can be
     * this array, since send always builds at least five bytes.
     */
    private static final byte[] STOP = new byte[0];
    /**
     * Set by a BYE frame or by finish; it stops the read loop, makes send drop new messages and
     * lets the writer quit on an idle poll.
     */
    private volatile boolean closed;
    /**
     * Wall-clock time of the last VIDEO frame; it stays zero until the first one, which
     * msSinceFrame reports as -1.
     */
    private volatile long lastFrameAt;
    private volatile long frames;
    /**
     * Latest size from VIDEO_FORMAT; both stay zero before it, and touch drops input until then.
     */
    private volatile int videoWidth, videoHeight;
    /**
     * Each use copies this into a local first, so a concurrent setSinks cannot swap in null
     * between the check and the call.
     */
    private volatile VideoSink video;
    private volatile AudioSink audio;
    /**
     * Moves from "open" to "done" once, and only under the object lock in finish.
     */
    private String state = "open";

    ScreenLink(final Socket socket, final InputStream in, final String computerName,
               final String computerId, final int platform, final Events events) throws IOException {
        this.socket = socket;
        // Wrapped in a 64 KiB buffer unless a buffered stream was passed in, so the many small
        // header reads do not each go to the socket.
        this.in = in instanceof BufferedInputStream
                ? in : new BufferedInputStream(in, 64 * 1024);
        this.out = socket.getOutputStream();
        this.computerName = computerName;
        this.computerId = computerId;
        this.platform = platform;
        this.events = events;
    }

    /** Attach the media consumers. Either may be null; the matching media
     *  is then dropped. */
    public void setSinks(final VideoSink video, final AudioSink audio) {
        this.video = video;
        this.audio = audio;
    }

    public int videoWidth() { return videoWidth; }
    public int videoHeight() { return videoHeight; }
    public long frames() { return frames; }
    public boolean isClosed() { return closed; }

    /** The connected computer's address, without the leading slash. */
    public String remoteAddress() {
        return String.valueOf(socket.getInetAddress()).replace("/", "");
    }

    void start() {
        final Thread writer = new Thread(new Runnable() { @Override public void run() { writeLoop(); } },
                "teldetia-screen-write");
        // Both threads are daemons, so an open link does not keep the JVM alive.
        writer.setDaemon(true);
        writer.start();
        final Thread reader = new Thread(new Runnable() { @Override public void run() { readLoop(); } },
                "teldetia-screen-read");
        reader.setDaemon(true);
        reader.start();
    }

    // ------- reading: computer media, must never block input writes -------

    private void readLoop() {
        String reason = "closed";
        final byte[] header = new byte[5];
        byte[] buf = new byte[256 * 1024];
        try {
            // If the computer sends nothing for 6 seconds, the read throws a
            // SocketTimeoutException and the session ends with reason "timeout".
            socket.setSoTimeout(6000);
            while (!closed) {
                Bytes.readFully(in, header, 0, 5);
                final int type = header[0] & 0xFF;
                final int len = Bytes.be32(header, 1);
                // Rejects negative lengths and anything above 32 MiB (33,554,432 bytes) before
                // allocating, so a corrupt header cannot force a huge array.
                if (len < 0 || len > 32 * 1024 * 1024)
                    throw new IOException("bad frame length " + len);
                byte[] payload;
                if (type == ScreenProtocol.VIDEO || type == ScreenProtocol.AUDIO) {
                    // media frames are the hot path: one reused buffer
                    // instead of an allocation per frame. The sinks treat the
                    // payload as transient.
                    if (buf.length < len) buf = new byte[Math.max(len, buf.length * 2)];
                    // By now buf holds at least len bytes; for example, a 300 KiB frame against
                    // the initial 256 KiB buffer grows it to max(300 KiB, 512 KiB) = 512 KiB, and
                    // it never shrinks.
                    Bytes.readFully(in, buf, 0, len);
                    // payload can be longer than the frame, so every media case below passes len
                    // and never payload.length.
                    payload = buf;
                } else {
                    // Control frames get an exact-size array of their own.
                    payload = Bytes.readFully(in, len);
                }
                switch (type) {
                    case ScreenProtocol.VIDEO_FORMAT:
                        // Layout is codec u8, width u16 and height u16; shorter frames are skipped
                        // without error.
                        if (len >= 5) {
                            videoWidth = Bytes.be16(payload, 1);
                            videoHeight = Bytes.be16(payload, 3);
                            Log.i("Computer video " + videoWidth + "x" + videoHeight
                                    + " codec " + payload[0]);
                            final VideoSink v = video;
                            if (v != null) v.videoFormat(videoWidth, videoHeight);
                        }
                        break;
                    case ScreenProtocol.VIDEO:
                        // Flags u8 and pts u64 come before the access unit, so the unit starts at
                        // offset 9 and is len - 9 bytes long.
                        if (len >= 9) {
                            final int flags = payload[0] & 0xFF;
                            final long pts = Bytes.be64(payload, 1);
                            // Counted even when no sink is attached, so frames() and msSinceFrame
                            // track the stream on their own.
                            frames++;
                            lastFrameAt = System.currentTimeMillis();
                            final VideoSink v = video;
                            if (v != null) {
                                // The flag bits with values 2 and 1 become the two boolean
                                // arguments, in that order.
                                v.videoPacket(payload, 9, len - 9, pts,
                                        (flags & 2) != 0,
                                        (flags & 1) != 0);
                            }
                        }
                        break;
                    case ScreenProtocol.AUDIO_FORMAT:
                        // Byte 0 is skipped; the rate is the u32 at bytes 1 to 4 and the channel
                        // count is the byte at 5.
                        if (len >= 6) {
                            final AudioSink a = audio;
                            if (a != null)
                                a.audioFormat(Bytes.be32(payload, 1), payload[5] & 0xFF);
                        }
                        break;
                    case ScreenProtocol.AUDIO:
                        final AudioSink a = audio;
                        // Audio frames carry no header, so the whole frame goes to the sink as
                        // PCM.
                        if (a != null) a.audioPcm(payload, 0, len);
                        break;
                    case ScreenProtocol.PING: {
                        final byte[] pong = new byte[8];
                        // Echoes at most the first 8 bytes and zero-pads the rest; a 3-byte ping
                        // gives those 3 bytes then 5 zeros, and longer pings are cut.
                        System.arraycopy(payload, 0, pong, 0, Math.min(8, len));
                        // The pong is queued, not written here, so the reader never waits on the
                        // socket's output.
                        send(ScreenProtocol.PONG, pong);
                        break;
                    }
                    case ScreenProtocol.NOTICE:
                        if (len >= 3) {
                            final int code = payload[0] & 0xFF;
                            final int mlen = Bytes.be16(payload, 1);
                            // The declared message length is capped at what the frame holds, so a
                            // length field larger than len - 3 cannot read past the payload.
                            final String m = Bytes.utf8(payload, 3, Math.min(mlen, len - 3));
                            Log.i("Computer notice (" + code + "): " + m);
                            events.notice(this, code, m);
                        }
                        break;
                    case ScreenProtocol.BYE:
                        if (len >= 2) {
                            final int rlen = Bytes.be16(payload, 0);
                            // Same capping as NOTICE: the u16 reason length is limited to len - 2.
                            reason = Bytes.utf8(payload, 2, Math.min(rlen, len - 2));
                        } else reason = "bye";
                        // Ends the loop after this frame, and finish then reports the computer's
                        // reason.
                        closed = true;
                        break;
                    // anything else: ignore
                }
            }
        } catch (SocketTimeoutException e) {
            reason = "timeout";
        } catch (IOException e) {
            // When closed is already set, as after finish shut the socket under a blocked read,
            // the error text is not used, and the later finish call adds nothing because the
            // session has already ended.
            if (!closed) reason = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        finish(reason);
    }

    // ------- writing: pongs + the user's input, in order -------

    private void writeLoop() {
        try {
            for (;;) {
                // Waits at most 2 seconds, so the loop can notice closed even if STOP never
                // arrives.
                final byte[] msg = outgoing.poll(2, TimeUnit.SECONDS);
                // Exits on STOP, or on an empty poll once closed; messages queued before STOP are
                // still written first because the queue is FIFO.
                if (msg == STOP || (msg == null && closed)) break;
                if (msg != null) {
                    out.write(msg);
                    // Flushes only when nothing else is waiting, so a burst of queued messages
                    // goes out together.
                    if (outgoing.isEmpty()) out.flush();
                }
            }
        } catch (IOException e) {
            // A write error ends the session from the writer thread.
            finish("write failed: " + e.getMessage());
        } catch (InterruptedException e) {
            // shutting down
        }
    }

    private void finish(final String reason) {
        final boolean first;
        // The lock makes the check-and-set atomic, so only one of the reader, writer and closer
        // threads sees first as true.
        synchronized (this) {
            first = !"done".equals(state);
            state = "done";
        }
        // These steps run for every caller and are harmless to repeat: the flag is already set, an
        // extra STOP just stays queued, and closing a closed socket does nothing.
        closed = true;
        outgoing.offer(STOP);
        // Closing the socket also breaks a read that is blocked in the reader thread, which then
        // leaves its loop.
        try { socket.close(); } catch (IOException ignored) {}
        // The sinks are told before Events.ended, on whichever thread made the first call.
        if (first) {
            Log.i("Computer link ended: " + reason);
            final VideoSink v = video;
            if (v != null) v.videoEnd();
            final AudioSink a = audio;
            if (a != null) a.audioEnd();
            events.ended(this, reason);
        }
    }

    void send(final int type, final byte[] payload) {
        // Once the session has ended, messages are dropped without notice.
        if (closed) return;
        // Each message is the type byte, a four-byte length and the payload, so a 10-byte touch
        // payload becomes a 15-byte message.
        final byte[] msg = new byte[5 + payload.length];
        msg[0] = (byte) type;
        Bytes.putBe32(msg, 1, payload.length);
        System.arraycopy(payload, 0, msg, 5, payload.length);
        outgoing.offer(msg);
    }

    // ------- input to the computer -------

    /** Forward a touch, clamped to the current frame size. Dropped until the
     *  first video format has arrived. */
    public void touch(final int phase, final int pointerId,
                      final int surfaceX, final int surfaceY) {
        // Width and height are copied once, so a VIDEO_FORMAT arriving during the call cannot mix
        // two sizes.
        final int wf = videoWidth, hf = videoHeight;
        if (wf <= 0 || hf <= 0) return;   // no frame yet: nothing to aim at
        final byte[] p = new byte[10];
        p[0] = (byte) phase;
        p[1] = (byte) pointerId;
        // Keeps the point inside the frame: with a 1920-wide frame, x = 2000 becomes 1919 and x =
        // -5 becomes 0.
        Bytes.putBe16(p, 2, clamp(surfaceX, wf - 1));
        Bytes.putBe16(p, 4, clamp(surfaceY, hf - 1));
        // The frame size travels with the point, so the point can still be read against the frame
        // it was aimed at after the size changes.
        Bytes.putBe16(p, 6, wf);
        Bytes.putBe16(p, 8, hf);
        send(ScreenProtocol.TOUCH, p);
    }

    /**
     * Payload is the phase byte, the HID usage as u16 and the modifier bits byte.
     */
    public void key(final int phase, final int hid, final int modifiers) {
        final byte[] p = new byte[4];
        p[0] = (byte) phase;
        Bytes.putBe16(p, 1, hid);
        p[3] = (byte) modifiers;
        send(ScreenProtocol.KEY, p);
    }

    /**
     * Queues a down and then an up for the same key, and the FIFO queue keeps them in that order
     * on the wire.
     */
    public void keyPress(final int hid, final int modifiers) {
        key(0, hid, modifiers);
        key(1, hid, modifiers);
    }

    public void text(final String s) {
        // Empty strings send nothing; other text goes through Bytes.utf8Max with a limit of 4096.
        if (s.length() > 0) send(ScreenProtocol.TEXT, Bytes.utf8Max(s, 4096));
    }

    public void scroll(final int surfaceX, final int surfaceY, final int h, final int v) {
        final byte[] p = new byte[8];
        // Negative positions are raised to 0; unlike touch there is no upper clamp, and h and v
        // are written as given.
        Bytes.putBe16(p, 0, Math.max(0, surfaceX));
        Bytes.putBe16(p, 2, Math.max(0, surfaceY));
        Bytes.putBe16(p, 4, h);
        Bytes.putBe16(p, 6, v);
        send(ScreenProtocol.SCROLL, p);
    }

    /** Ask the computer to send a fresh key frame. */
    public void requestKeyFrame() { send(ScreenProtocol.KEYFRAME, new byte[0]); }

    /** Tell the computer the size of the view showing the stream. */
    public void viewSize(final int cssW, final int cssH, final int dpr) {
        // Three u16 fields: width, height and dpr.
        final byte[] p = new byte[6];
        Bytes.putBe16(p, 0, cssW);
        Bytes.putBe16(p, 2, cssH);
        Bytes.putBe16(p, 4, dpr);
        send(ScreenProtocol.VIEW_SIZE, p);
    }

    /** The car tells the computer it is closing, then tears down.
     *  Best-effort — the link closes shortly after the message is queued. */
    public void close(final String reason) {
        // The reason goes through Bytes.utf8Max with a limit of 200 and gets a u16 length prefix,
        // the same shape the reader expects in BYE.
        final byte[] r = Bytes.utf8Max(reason, 200);
        final byte[] p = new byte[2 + r.length];
        Bytes.putBe16(p, 0, r.length);
        System.arraycopy(r, 0, p, 2, r.length);
        send(ScreenProtocol.CAR_BYE, p);
        // finish runs on a separate daemon thread after 300 ms, so close returns at once and the
        // writer has that long to send CAR_BYE before the socket closes.
        final Thread closer = new Thread(new Runnable() {
            @Override public void run() {
                try { Thread.sleep(300); } catch (InterruptedException ignored) {}
                finish("closed on the car");
            }
        });
        closer.setDaemon(true);
        closer.start();
    }

    /** ms since the last video frame, -1 before the first. */
    public long msSinceFrame() {
        final long last = lastFrameAt;
        return last == 0 ? -1 : System.currentTimeMillis() - last;
    }

    private static int clamp(final int v, final int max) {
        // Callers pass size minus one as max, so results fall in 0..max inclusive.
        return v < 0 ? 0 : (v > max ? max : v);
    }
}
