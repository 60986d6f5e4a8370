/*
 * Stand-in for an Android phone: one adb stream on the phone's side. Data from the car is queued
 * and read through this InputStream; writes go out one WRTE per OKAY from the car, none for no bytes.
 */
package phone;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;

final class Chan extends InputStream {
    final int id, remote;
    private final PhoneStandIn.Conn conn;
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private byte[] cur = new byte[0];
    private int pos;
    private boolean closed, ready = true;

    Chan(PhoneStandIn.Conn conn, int id, int remote) {
        this.conn = conn;
        this.id = id;
        this.remote = remote;
    }

    synchronized void data(byte[] b) { if (!closed) { queue.add(b); notifyAll(); } }

    synchronized void okay() { ready = true; notifyAll(); }

    synchronized void peerClosed() { closed = true; notifyAll(); }

    synchronized boolean isClosed() { return closed; }

    @Override public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
    }

    @Override public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        while (pos >= cur.length) {
            if (!queue.isEmpty()) { cur = queue.poll(); pos = 0; continue; }
            if (closed) return -1;
            try { wait(); } catch (InterruptedException e) { throw new IOException(e); }
        }
        int n = Math.min(len, cur.length - pos);
        System.arraycopy(cur, pos, b, off, n);
        pos += n;
        return n;
    }

    void write(byte[] b) throws IOException {
        for (int off = 0; off < b.length; ) {
            int n = Math.min(conn.maxData, b.length - off);
            synchronized (this) {
                while (!ready && !closed) {
                    try { wait(); } catch (InterruptedException e) { throw new IOException(e); }
                }
                if (closed) throw new IOException("stream closed");
                ready = false;
            }
            conn.send(PhoneStandIn.WRTE, id, remote, Arrays.copyOfRange(b, off, off + n));
            off += n;
        }
    }

    /** Writes text; a car that went away is not an error here. */
    void print(String s) {
        try { write(s.getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
    }

    /** Closes from the phone's side: CLSE goes out once. */
    @Override public void close() {
        boolean was;
        synchronized (this) { was = !closed; closed = true; notifyAll(); }
        conn.forget(this);
        if (was) {
            try { conn.send(PhoneStandIn.CLSE, id, remote, new byte[0]); } catch (IOException ignored) { }
        }
    }
}
