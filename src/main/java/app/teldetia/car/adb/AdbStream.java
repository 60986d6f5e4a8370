/*
 * Represents one channel on an AdbConnection. The connection's reader thread feeds it through
 * onOkay, onData and onClosed, while caller threads use its input and output streams; one lock
 * guards all of its state. Reading queues received chunks and sends OKAY as each chunk is taken,
 * so the device sends more only as data is consumed. Writing sends one chunk of at most maxData
 * bytes per OKAY received. The stream becomes usable once awaitOpen sees the first OKAY, and
 * close() sends CLSE only if the stream was open and not already closed.
 */
package app.teldetia.car.adb;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * One ADB service running on the device: a logcat, a shell, a transfer.
 *
 * The device frees a service only when its stream is closed, so a finished
 * stream must always be closed.
 */
public final class AdbStream {

    private final AdbConnection conn;
    final int localId;
    private final String destination;

    private final Object lock = new Object();
    /**
     * The device's id for this stream, learned from the first OKAY; 0 until then.
     */
    private int remoteId;
    private boolean opened;
    private boolean closed;
    /** Set by each OKAY from the device; allows writing the next chunk. */
    private boolean writeReady;

    /**
     * WRTE bodies in arrival order; current and pos track the chunk being read.
     */
    private final ArrayDeque<byte[]> incoming = new ArrayDeque<>();
    private byte[] current;
    private int pos;

    private final InputStream input = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // With len 1 a zero result cannot occur, so <= 0 means end of stream.
            return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            if (len == 0) return 0;
            boolean ackNeeded = false;
            int n;
            synchronized (lock) {
                // A partly read chunk is finished before the next is taken, and after close the
                // queued chunks are still returned before -1.
                while (current == null || pos >= current.length) {
                    if (!incoming.isEmpty()) {
                        current = incoming.pollFirst();
                        pos = 0;
                        // Taking a new chunk acknowledges it to the device.
                        ackNeeded = true;
                        break;
                    }
                    if (closed) return -1;
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                // A read never spans two chunks: with 10 bytes left in current and len 100, it
                // returns 10.
                n = Math.min(len, current.length - pos);
                System.arraycopy(current, pos, buf, off, n);
                pos += n;
            }
            if (ackNeeded) {
                // Outside the lock: send() writes to the socket and may block.
                try {
                    conn.send(AdbConnection.A_OKAY, localId, remoteId, AdbConnection.EMPTY);
                } catch (IOException ignored) {
                    // The connection is gone; the next read notices for itself.
                }
            }
            return n;
        }

        @Override
        public int available() {
            synchronized (lock) {
                int a = current == null ? 0 : current.length - pos;
                for (Iterator<byte[]> it = incoming.iterator(); it.hasNext();) {
                    a += it.next().length;
                }
                return a;
            }
        }

        @Override
        public void close() {
            AdbStream.this.close();
        }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] buf, int off, int len) throws IOException {
            while (len > 0) {
                // maxData is read for each chunk, so the value set by the handshake applies.
                int max = conn.maxData();
                int n = Math.min(len, max);
                int r;
                synchronized (lock) {
                    // Each chunk uses up one writeReady. Example: with maxData 262144, writing
                    // 614400 bytes needs three OKAYs and sends 262144, 262144 and 90112 bytes.
                    while (!writeReady && !closed) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                    }
                    if (closed) throw new IOException("stream closed: " + destination);
                    writeReady = false;
                    // remoteId is copied under the lock because the reader thread sets it.
                    r = remoteId;
                }
                // The send is outside the lock so that readers and onOkay are not held up while
                // the socket write blocks.
                conn.send(AdbConnection.A_WRTE, localId, r, buf, off, n);
                off += n;
                len -= n;
            }
        }

        @Override
        public void close() {
            AdbStream.this.close();
        }
    };

    AdbStream(AdbConnection conn, int localId, String destination) {
        this.conn = conn;
        this.localId = localId;
        this.destination = destination;
    }

    public String destination() {
        return destination;
    }

    /** Returns whether the device let the stream open. */
    boolean awaitOpen(int timeoutMs) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (!opened && !closed) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            // False when the device closed the stream before any OKAY.
            return opened;
        }
    }

    void onOkay(int remote) {
        synchronized (lock) {
            // Later OKAYs only acknowledge writes and never change remoteId.
            if (!opened) {
                // The OKAY to our OPEN carries the id we write to from now on.
                remoteId = remote;
                opened = true;
            }
            writeReady = true;
            lock.notifyAll();
        }
    }

    void onData(byte[] data) {
        synchronized (lock) {
            // Data that arrives after close is dropped.
            if (closed) return;
            incoming.addLast(data);
            lock.notifyAll();
        }
    }

    void onClosed() {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }

    public boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    /**
     * Closes from our side. The device may answer with one more CLSE or with
     * nothing at all, so this never waits for its agreement.
     */
    public void close() {
        boolean wasOpen;
        int r;
        synchronized (lock) {
            // CLSE goes out only if the device had opened the stream and neither side had closed
            // it; a close caused by the device's CLSE is not answered.
            wasOpen = opened && !closed;
            closed = true;
            r = remoteId;
            lock.notifyAll();
        }
        // Taken out of the connection's map so that further WRTEs for this id are answered with
        // CLSE by the connection.
        conn.forget(this);
        if (wasOpen) {
            try {
                conn.send(AdbConnection.A_CLSE, localId, r, AdbConnection.EMPTY);
            } catch (IOException ignored) {
                // The connection is already gone.
            }
        }
    }

    /** Returns the thread that closes the stream once it has lived ms. Cancel it on a normal close. */
    Thread closeAfter(final int ms) {
        // Each call starts a new daemon thread; interrupt() cancels it.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(ms);
                    AdbStream.this.close();
                } catch (InterruptedException ignored) {
                    // Cancelled after a normal finish.
                }
            }
        }, "teldetia-adb-timeout");
        t.setDaemon(true);
        t.start();
        return t;
    }
}
