/*
 * Holds the wire constants the car side uses: ports, four-byte tags, status and platform codes,
 * message type bytes for each direction, touch phases, modifier bits and some keyboard usage
 * codes. Types below 65 are the ones ScreenLink reads from the computer, and types 65 to 72 are
 * the ones it sends. Two small lookups map characters to usage codes and platform codes to names.
 */
package app.teldetia.car.screen;

/**
 * Constants of the computer-to-car screen protocol, as used by the car side.
 */
public final class ScreenProtocol {

    private ScreenProtocol() {}

    /**
     * Fixed port numbers that both sides must agree on.
     */
    public static final int TCP_PORT = 47840;
    public static final int DISCOVERY_PORT = 47841;

    /**
     * Four-byte tags, matched byte for byte.
     */
    public static final byte[] DISCOVERY_QUERY  = {'T', 'P', 'C', 'Q'};
    public static final byte[] DISCOVERY_ANSWER = {'T', 'P', 'C', 'A'};
    public static final byte[] HELLO = {'T', 'P', 'C', 'H'};
    public static final byte[] PIN   = {'T', 'P', 'C', 'P'};

    public static final int VERSION = 1;

    // hello status
    public static final int STATUS_OK = 0;
    public static final int STATUS_NEED_PIN = 1;
    public static final int STATUS_BUSY = 2;
    public static final int STATUS_REFUSED = 3;
    public static final int STATUS_VERSION = 4;

    public static final int PLATFORM_WINDOWS = 1;
    public static final int PLATFORM_MAC = 2;
    public static final int PLATFORM_LINUX = 3;

    // -- msg_type, computer → car
    public static final int VIDEO_FORMAT = 1;   // codec u8, w u16, h u16
    public static final int VIDEO = 2;          // flags u8, pts u64, au
    /**
     * ScreenLink skips the leading u8 and uses only the rate and channels.
     */
    public static final int AUDIO_FORMAT = 3;   // u8, rate u32, channels u8
    public static final int AUDIO = 4;          // raw PCM
    /**
     * Payload is a u16 length and a UTF-8 reason, as ScreenLink reads it; a BYE of 0 or 1 bytes
     * still ends the session, with reason "bye".
     */
    public static final int BYE = 8;
    public static final int NOTICE = 7;         // code u8, len u16, utf8 message

    // -- msg_type, car → computer
    public static final int PING = 5;          // computer → car, answered with PONG
    /**
     * Answers PING with the ping's first 8 bytes, zero-padded.
     */
    public static final int PONG = 71;         // 'G'
    public static final int TOUCH = 65;        // 'A'
    public static final int KEY = 66;          // 'B'
    public static final int TEXT = 67;         // 'C'
    public static final int SCROLL = 68;       // 'D'
    public static final int KEYFRAME = 69;     // 'E' — request a key frame
    public static final int VIEW_SIZE = 70;    // 'F'
    /**
     * Carries the same length-prefixed reason shape as BYE.
     */
    public static final int CAR_BYE = 72;      // 'H' — the car closes the session

    // -- touch/pen phase (phase u8, pointer_id u8, x u16, y u16, fw u16, fh u16);
    // fw/fh = the frame the point is relative to.
    public static final int TOUCH_DOWN = 0;
    public static final int TOUCH_UP = 1;
    public static final int TOUCH_MOVE = 2;
    public static final int TOUCH_CANCEL = 3;

    // -- key phase (0 down / 1 up) + hid u16 + modifiers u8
    public static final int MOD_CTRL = 0x01;
    /**
     * Modifier bits combine with OR into the single modifier byte of a KEY message; Ctrl+Shift,
     * for example, is 0x03.
     */
    public static final int MOD_SHIFT = 0x02;
    public static final int MOD_ALT = 0x04;
    public static final int MOD_META = 0x08;

    // -- HID boot keyboards basics
    public static final int HID_ENTER = 0x28;
    public static final int HID_ESC = 0x29;
    public static final int HID_BACKSPACE = 0x2A;
    public static final int HID_TAB = 0x2B;
    public static final int HID_SPACE = 0x2C;
    public static final int HID_DELETE = 0x4C;
    public static final int HID_RIGHT = 0x4F;
    public static final int HID_LEFT = 0x50;
    public static final int HID_DOWN = 0x51;
    public static final int HID_UP = 0x52;
    public static final int HID_HOME = 0x4A;
    public static final int HID_END = 0x4D;
    public static final int HID_PAGE_UP = 0x4B;
    public static final int HID_PAGE_DOWN = 0x4E;

    /** HID usage code for a-z and 0-9, or -1 for any other character. */
    public static int hidLetter(final char c) {
        // Letters match case-insensitively: 'C' lowers to 'c' and maps to 0x04 + 2 = 0x06.
        final char lower = Character.toLowerCase(c);
        if (lower >= 'a' && lower <= 'z') return 0x04 + (lower - 'a');
        // Digits use the original char: '1' to '9' run up from 0x1E, so '5' gives 0x1E + 4 = 0x22,
        // and '0' comes last at 0x27.
        if (c >= '1' && c <= '9') return 0x1E + (c - '1');
        if (c == '0') return 0x27;
        // Any other character, space and punctuation included, gives -1.
        return -1;
    }

    /**
     * Any value other than the three PLATFORM_ codes gives "?".
     */
    public static String platformName(final int platform) {
        switch (platform) {
            case PLATFORM_WINDOWS: return "Windows";
            case PLATFORM_MAC: return "macOS";
            case PLATFORM_LINUX: return "Linux";
            default: return "?";
        }
    }
}
