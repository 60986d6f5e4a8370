/*
 * Pushes a byte array to a file on the phone over an ADB "sync:" stream opened on the given
 * connection. push writes a SEND frame naming the path and mode, then the content as DATA frames,
 * then a DONE frame carrying the current time. It reads an 8-byte verdict and, on OKAY, ends with
 * QUIT. Frames are built with Bytes.putLe32, and the reply is parsed with Bytes.readFully and
 * Bytes.le32.
 */
package app.teldetia.car.adb;

import app.teldetia.car.core.Bytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The raw {@code sync:} SEND protocol: how a file gets from this device onto the phone. Each frame
 * is a 4-byte ASCII tag and a little-endian 32-bit length or value, followed by its data.
 */
public final class AdbSync {

    private AdbSync() {}

    /**
     * Writes {@code data} to {@code path} on the phone with permission {@code mode} (0644-style).
     *
     * @throws IOException when the phone does not answer the final DONE with OKAY, or the stream dies
     */
    public static void push(AdbConnection conn, byte[] data, String path, int mode)
            throws IOException {
        AdbStream stream = conn.open("sync:", 10000);
        // The thread returned here is interrupted in the finally block, whether the push finished
        // or threw.
        Thread closer = stream.closeAfter(60000);
        try {
            OutputStream out = stream.getOutputStream();
            InputStream in = stream.getInputStream();

            // SEND "<path>,<mode>"
            byte[] spec = (path + "," + mode).getBytes(StandardCharsets.UTF_8);
            // The SEND length field counts only the spec bytes, not the 8-byte header. For
            // example, mode 0644 is appended as decimal, so "/sdcard/a,420" gives length 13 and a
            // 21-byte frame.
            byte[] send = new byte[8 + spec.length];
            System.arraycopy("SEND".getBytes(StandardCharsets.US_ASCII),
                    0, send, 0, 4);
            Bytes.putLe32(send, 4, spec.length);
            System.arraycopy(spec, 0, send, 8, spec.length);
            out.write(send);

            // DATA chunks of 64 KiB.
            int offset = 0;
            // Empty data sends no DATA frame at all, only SEND then DONE. Each chunk is at most
            // 65536 bytes, so a 100000-byte file goes out as 65536 then 34464.
            while (offset < data.length) {
                int chunk = Math.min(65536, data.length - offset);
                byte[] header = new byte[8 + chunk];
                System.arraycopy("DATA".getBytes(StandardCharsets.US_ASCII),
                        0, header, 0, 4);
                Bytes.putLe32(header, 4, chunk);
                System.arraycopy(data, offset, header, 8, chunk);
                out.write(header);
                offset += chunk;
            }

            // DONE carries the mtime, then the phone answers with OKAY (or FAIL + a message).
            byte[] done = new byte[8];
            System.arraycopy("DONE".getBytes(StandardCharsets.US_ASCII),
                    0, done, 0, 4);
            // The value is seconds since the epoch, truncated to 32 bits by the cast.
            Bytes.putLe32(done, 4, (int) (System.currentTimeMillis() / 1000));
            out.write(done);

            byte[] verdict = Bytes.readFully(in, 8);
            String tag = new String(verdict, 0, 4, StandardCharsets.US_ASCII);
            if (!tag.equals("OKAY")) {
                int len = Bytes.le32(verdict, 4);
                // A failure reply's length is used only between 1 and 4095 bytes. Otherwise the
                // message is just the 4-byte tag, and nothing more is read from the stream.
                String detail = (len > 0 && len < 4096)
                        ? new String(Bytes.readFully(in, len), StandardCharsets.UTF_8)
                        : tag;
                throw new IOException("copy to the phone failed: " + detail);
            }

            byte[] quit = new byte[8];
            System.arraycopy("QUIT".getBytes(StandardCharsets.US_ASCII),
                    0, quit, 0, 4);
            // QUIT goes out with a zero length field, because the array stays zero after the tag.
            out.write(quit);
        } finally {
            closer.interrupt();
            stream.close();
        }
    }
}
