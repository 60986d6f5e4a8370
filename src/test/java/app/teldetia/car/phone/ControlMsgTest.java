/*
 * Checks the exact bytes that ControlMsg builds for each control message, reading them back
 * through ByteBuffer, which is big-endian by default. Each case fixes the size of the message, the
 * leading byte and the order and width of its fields, plus how values are capped or scaled to fit.
 */
package app.teldetia.car.phone;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/** The control messages' byte layouts, as the mirroring server reads them. */
public class ControlMsgTest {
    @Test public void keysAndText() {
        // Layout traced: 1 leading byte, 1 action byte, then three 4-byte ints for the key code,
        // the repeat count and the meta bits, which makes 14 bytes.
        ByteBuffer k = ByteBuffer.wrap(ControlMsg.keycode(1, ControlMsg.KEYCODE_BACK, 2, 0x1001));
        assertEquals(14, k.capacity());
        assertEquals(0, k.get());
        assertEquals(1, k.get());
        assertEquals(4, k.getInt());
        assertEquals(2, k.getInt());
        assertEquals(0x1001, k.getInt());

        byte[] t = ControlMsg.text("ab");
        // A 4-byte length comes before the UTF-8 bytes, so "ab" takes 1 + 4 + 2 = 7 bytes.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 2, 'a', 'b'}, t);
        char[] many = new char[400];
        Arrays.fill(many, 'x');
        // Reads only the length field at offsets 1 to 4: 400 characters are cut to 300.
        assertEquals(300, ByteBuffer.wrap(ControlMsg.text(new String(many)), 1, 4).getInt());
    }

    @Test public void touchAndScrollPositions() {
        // Layout traced: 1 + 1 + 8 (pointer id) + 4 + 4 + 2 + 2 + 2 (pressure) gives offset 24,
        // and 32 bytes in all.
        ByteBuffer m = ByteBuffer.wrap(ControlMsg.touch(0, 7, 100, 200, 1080, 2400, 1f));
        assertEquals(32, m.capacity());
        assertEquals(2, m.get());
        assertEquals(0, m.get());
        assertEquals(7, m.getLong());
        assertEquals(100, m.getInt());
        assertEquals(200, m.getInt());
        assertEquals(1080, m.getShort() & 0xffff);
        assertEquals(2400, m.getShort() & 0xffff);
        assertEquals(0xffff, m.getShort() & 0xffff);   // full pressure is capped
        // The pressure short sits at offset 1 + 1 + 8 + 4 + 4 + 2 + 2 = 22, and half pressure
        // gives 0x8000.
        assertEquals(0x8000, ByteBuffer.wrap(ControlMsg.touch(1, 0, 0, 0, 1, 1, 0.5f), 22, 2).getShort() & 0xffff);

        ByteBuffer s = ByteBuffer.wrap(ControlMsg.scroll(5, 6, 800, 600, 8, -40));
        assertEquals(21, s.capacity());
        assertEquals(3, s.get());
        assertEquals(5, s.getInt());
        assertEquals(6, s.getInt());
        // Skips the two shorts at offsets 9 to 12 and lands on the horizontal scroll value.
        s.position(13);
        // The scroll is scaled so that 16 maps to 0x8000: 8 / 16 = 0.5 gives 0x4000, and -40 / 16
        // = -2.5 is held at -1.
        assertEquals(0x4000, s.getShort());
        assertEquals(-0x8000, s.getShort());          // beyond 16 saturates at -1
    }

    @Test public void appAndDisplayMessages() {
        assertArrayEquals(new byte[] {16, 3, 'a', '.', 'b'}, ControlMsg.startApp("a.b"));
        // Width and height are sent as big-endian shorts: 1920 is 0x0780 and 1080 is 0x0438.
        assertArrayEquals(new byte[] {21, 0x07, (byte) 0x80, 0x04, 0x38}, ControlMsg.resizeDisplay(1920, 1080));
        assertArrayEquals(new byte[] {4, 1}, ControlMsg.backOrScreenOn(1));
        assertArrayEquals(new byte[] {17}, ControlMsg.resetVideo());
    }
}
