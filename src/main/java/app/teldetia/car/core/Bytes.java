/*
 * Helpers for reading exact byte counts from streams, packing and unpacking integers in big- and
 * little-endian order at array offsets, and converting UTF-8 with a byte cap. readFully loops
 * until the requested count arrives or the stream ends, and skip and the array-returning readFully
 * build on it.
 */
package app.teldetia.car.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Byte-level helpers shared by the wire protocols: big-endian ints, fully-read streams, UTF-8. */
public final class Bytes {
    private Bytes() {}

    /** Reads exactly {@code len} bytes or throws {@link EOFException} — one stream read may return
     * fewer. */
    public static void readFully(InputStream in, byte[] buf, int offset, int len) throws IOException {
        // A len of zero returns at once without reading.
        while (len > 0) {
            int n = in.read(buf, offset, len);
            if (n < 0) {
                throw new EOFException("connection closed");
            }
            offset += n;
            len -= n;
        }
    }

    public static byte[] readFully(InputStream in, int len) throws IOException {
        byte[] buf = new byte[len];
        readFully(in, buf, 0, len);
        return buf;
    }

    public static void skip(InputStream in, long n) throws IOException {
        // The scratch buffer is at most 64 KiB however large n is, so skipping 100000 bytes reads
        // 65536 then 34464. An n of zero allocates an empty buffer and reads nothing.
        byte[] tmp = new byte[(int) Math.min(n, 64 * 1024)];
        while (n > 0) {
            int len = (int) Math.min(n, tmp.length);
            readFully(in, tmp, 0, len);
            n -= len;
        }
    }

    /** Unsigned byte read: throws {@link EOFException} on end of stream. */
    public static int u8(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("connection closed");
        }
        return b;
    }

    public static int be16(byte[] b, int i) {
        // Masking with 0xFF stops Java's signed bytes from sign-extending into the high bits.
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    public static int be32(byte[] b, int i) {
        return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16)
                | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }

    public static long be64(byte[] b, int i) {
        // The low word is masked to an unsigned long, so a set top bit in it cannot fill the high
        // word with ones.
        return ((long) be32(b, i) << 32) | (be32(b, i + 4) & 0xFFFFFFFFL);
    }

    public static void putBe16(byte[] b, int i, int v) {
        // Only the low 16 bits of v are written, and higher bits are dropped.
        b[i] = (byte) (v >>> 8);
        b[i + 1] = (byte) v;
    }

    public static void putBe32(byte[] b, int i, int v) {
        b[i] = (byte) (v >>> 24);
        b[i + 1] = (byte) (v >>> 16);
        b[i + 2] = (byte) (v >>> 8);
        b[i + 3] = (byte) v;
    }

    public static void putBe64(byte[] b, int i, long v) {
        putBe32(b, i, (int) (v >>> 32));
        putBe32(b, i + 4, (int) v);
    }

    public static int le32(byte[] b, int i) {
        return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8)
                | ((b[i + 2] & 0xFF) << 16) | ((b[i + 3] & 0xFF) << 24);
    }

    public static void putLe32(byte[] b, int i, int v) {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >>> 8);
        b[i + 2] = (byte) (v >>> 16);
        b[i + 3] = (byte) (v >>> 24);
    }

    public static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String utf8(byte[] b, int offset, int len) {
        return new String(b, offset, len, StandardCharsets.UTF_8);
    }

    /** Truncates to at most {@code max} UTF-8 bytes on a character boundary, appending nothing. */
    public static byte[] utf8Max(String s, int max) {
        byte[] src = utf8(s);
        if (src.length <= max) {
            return src;
        }
        int end = max;
        // Bytes of the form 10xxxxxx continue a character, so stepping back over them makes the
        // cut land at a character start. For example, "aé" is 61 C3 A9; with max 2, src[2] is A9,
        // so end becomes 1 and only "a" is kept.
        while (end > 0 && (src[end] & 0xC0) == 0x80) {
            end--; // never split a multi-byte character
        }
        byte[] out = new byte[end];
        System.arraycopy(src, 0, out, 0, end);
        return out;
    }
}
