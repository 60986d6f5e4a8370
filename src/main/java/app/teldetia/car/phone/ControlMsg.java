/*
 * Builds byte arrays for control messages. Each starts with a one-byte type tag followed by fields
 * packed big-endian through Bytes, at fixed sizes except for the text, clipboard and app messages.
 * Those three carry a length-prefixed UTF-8 string capped by Bytes.utf8Max. Touch and scroll share
 * the position layout, and their pressure and scroll amounts are converted to 16-bit fixed point
 * by u16Fixed and i16Fixed.
 */
package app.teldetia.car.phone;

import app.teldetia.car.core.Bytes;

/**
 * Serializer for the scrcpy control socket: one tagged binary message per input event.
 * Media and volume keys are plain keycodes on the inject-keycode message.
 */
public final class ControlMsg {
    private ControlMsg() {}

    // scrcpy MotionEvent action codes
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_MOVE = 2;

    // scrcpy KeyEvent keycodes (android.view.KeyEvent)
    public static final int KEYCODE_HOME = 3;
    public static final int KEYCODE_BACK = 4;
    public static final int KEYCODE_VOLUME_UP = 24;
    public static final int KEYCODE_VOLUME_DOWN = 25;
    public static final int KEYCODE_APP_SWITCH = 187;
    public static final int KEYCODE_MEDIA_PLAY_PAUSE = 85;
    public static final int KEYCODE_MEDIA_NEXT = 87;
    public static final int KEYCODE_MEDIA_PREVIOUS = 88;

    // scrcpy control message type tags
    private static final int TYPE_INJECT_KEYCODE = 0;
    private static final int TYPE_INJECT_TEXT = 1;
    private static final int TYPE_INJECT_TOUCH = 2;
    private static final int TYPE_INJECT_SCROLL = 3;
    private static final int TYPE_BACK_OR_SCREEN_ON = 4;
    private static final int TYPE_EXPAND_NOTIFICATION_PANEL = 5;
    private static final int TYPE_COLLAPSE_PANELS = 7;
    private static final int TYPE_SET_CLIPBOARD = 9;
    private static final int TYPE_SET_DISPLAY_POWER = 10;
    private static final int TYPE_RESET_VIDEO = 17;
    private static final int TYPE_START_APP = 16;
    private static final int TYPE_RESIZE_DISPLAY = 21;

    // ---- message builders ----

    /** 14 bytes: type, action, keycode i32, repeat i32, metaState i32. */
    public static byte[] keycode(int action, int keycode, int repeat, int metaState) {
        // Offsets: tag at 0, action at 1, keycode at 2, repeat at 6, meta state at 10, ending at
        // 14.
        byte[] m = new byte[14];
        m[0] = TYPE_INJECT_KEYCODE;
        m[1] = (byte) action;
        Bytes.putBe32(m, 2, keycode);
        Bytes.putBe32(m, 6, repeat);
        Bytes.putBe32(m, 10, metaState);
        return m;
    }

    /** type byte + u32 length + UTF-8 text, truncated to 300 bytes. */
    public static byte[] text(String s) {
        // The 4-byte length counts bytes after truncation, so a 400-byte string is sent with
        // length 300.
        byte[] bytes = Bytes.utf8Max(s, 300);
        byte[] m = new byte[5 + bytes.length];
        m[0] = TYPE_INJECT_TEXT;
        Bytes.putBe32(m, 1, bytes.length);
        System.arraycopy(bytes, 0, m, 5, bytes.length);
        return m;
    }

    /**
     * 32 bytes: type, action, pointer id, position, pressure, action button, buttons.
     */
    public static byte[] touch(int action, long pointerId, int x, int y, int screenWidth,
                               int screenHeight, float pressure) {
        // Offsets: tag 0, action 1, pointer id 2..9, position 10..21, pressure 22..23, action
        // button 24..27, buttons 28..31.
        byte[] m = new byte[32];
        m[0] = TYPE_INJECT_TOUCH;
        m[1] = (byte) action;
        Bytes.putBe64(m, 2, pointerId);
        position(m, 10, x, y, screenWidth, screenHeight);
        // A pressure of 1.0 would give 65536 and is capped to 0xffff, while 0.5 gives 0x8000.
        Bytes.putBe16(m, 22, u16Fixed(pressure));
        Bytes.putBe32(m, 24, 0); // no action button
        Bytes.putBe32(m, 28, 0); // no buttons held
        return m;
    }

    /** 21 bytes. hScroll/vScroll are divided by 16, clamped to [-1, 1] and sent as signed 16-bit
     * fixed point. */
    public static byte[] scroll(int x, int y, int screenWidth, int screenHeight,
                                float hScroll, float vScroll) {
        byte[] m = new byte[21];
        m[0] = TYPE_INJECT_SCROLL;
        position(m, 1, x, y, screenWidth, screenHeight);
        // A raw scroll of 8 becomes 0.5 and is sent as 0x4000. Anything beyond 16 in either
        // direction saturates at 1 or -1 before the conversion.
        Bytes.putBe16(m, 13, i16Fixed(Math.max(-1f, Math.min(1f, hScroll / 16f))));
        Bytes.putBe16(m, 15, i16Fixed(Math.max(-1f, Math.min(1f, vScroll / 16f))));
        Bytes.putBe32(m, 17, 0); // no buttons
        return m;
    }

    /** 2 bytes: tag + action byte. */
    public static byte[] backOrScreenOn(int action) {
        return new byte[]{TYPE_BACK_OR_SCREEN_ON, (byte) action};
    }

    /** 1 byte. */
    public static byte[] expandNotifications() {
        return new byte[]{TYPE_EXPAND_NOTIFICATION_PANEL};
    }

    /** 1 byte. */
    public static byte[] collapsePanels() {
        return new byte[]{TYPE_COLLAPSE_PANELS};
    }

    /** 2 bytes: tag + on/off byte. */
    public static byte[] setDisplayPower(boolean on) {
        return new byte[]{TYPE_SET_DISPLAY_POWER, (byte) (on ? 1 : 0)};
    }

    /** 1 byte: tag only. */
    public static byte[] resetVideo() {
        return new byte[]{TYPE_RESET_VIDEO};
    }

    /**
     * type + u8 length + package name (at most 255 UTF-8 bytes).
     */
    public static byte[] startApp(String packageName) {
        byte[] name = Bytes.utf8Max(packageName, 255);
        byte[] m = new byte[2 + name.length];
        m[0] = TYPE_START_APP;
        // The length fits one unsigned byte because the name was capped at 255 bytes.
        m[1] = (byte) name.length;
        System.arraycopy(name, 0, m, 2, name.length);
        return m;
    }

    /** 5 bytes: tag + width u16 + height u16. */
    public static byte[] resizeDisplay(int width, int height) {
        byte[] m = new byte[5];
        m[0] = TYPE_RESIZE_DISPLAY;
        // putBe16 keeps only the low 16 bits, so a width or height above 65535 wraps.
        Bytes.putBe16(m, 1, width);
        Bytes.putBe16(m, 3, height);
        return m;
    }

    /** type + long sequence + paste byte + int textLength + UTF-8 text (14-byte header). */
    public static byte[] setClipboard(long sequence, String text, boolean paste) {
        // The header is the tag (1 byte), the sequence (8), the paste flag (1) and the length (4),
        // which puts the text at offset 14.
        byte[] bytes = Bytes.utf8Max(text, 262130);
        byte[] m = new byte[14 + bytes.length];
        m[0] = TYPE_SET_CLIPBOARD;
        Bytes.putBe64(m, 1, sequence);
        m[9] = (byte) (paste ? 1 : 0);
        Bytes.putBe32(m, 10, bytes.length);
        System.arraycopy(bytes, 0, m, 14, bytes.length);
        return m;
    }

    /**
     * Shared by touch and scroll: x and y as 32-bit values, then screen width and height as 16-bit
     * values, 12 bytes in all.
     */
    private static void position(byte[] m, int offset, int x, int y, int w, int h) {
        Bytes.putBe32(m, offset, x);
        Bytes.putBe32(m, offset + 4, y);
        Bytes.putBe16(m, offset + 8, w);
        Bytes.putBe16(m, offset + 10, h);
    }

    /** Unsigned 16-bit fixed point: min(f * 2^16, 0xffff), f clamped to [0, 1]. */
    static int u16Fixed(float f) {
        // Multiplying by 0x10000 maps 1.0 to 65536, one past the 16-bit range, which the next line
        // caps.
        int u = (int) (Math.max(0f, Math.min(1f, f)) * 0x10000);
        return u < 0xffff ? u : 0xffff;
    }

    /** Signed 16-bit fixed point: min(f * 2^15, 0x7fff), f clamped to [-1, 1]. */
    static int i16Fixed(float f) {
        // -1 maps to -32768, which putBe16 writes as 0x8000, while +1 maps to 32768 and is capped
        // to 0x7fff. The cast truncates toward zero.
        int s = (int) (Math.max(-1f, Math.min(1f, f)) * 0x8000);
        return s < 0x7fff ? s : 0x7fff;
    }
}
