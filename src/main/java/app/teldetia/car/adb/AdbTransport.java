/*
 * Defines the byte channel that ADB frames are read from and written to, implemented here over TCP
 * by TcpTransport; isUsb tells callers whether a blocked read can be interrupted.
 */
package app.teldetia.car.adb;

import java.io.IOException;
import java.io.InputStream;

/**
 * A reliable, ordered byte stream carrying ADB frames, over a TCP socket or a USB bulk pipe.
 */
public interface AdbTransport {

    /** Reads for the dispatch loop. */
    InputStream input() throws IOException;

    /**
     * Writes one frame — {@code header} then {@code len} bytes of {@code data} from {@code offset}.
     */
    void write(byte[] header, byte[] data, int offset, int len) throws IOException;

    /**
     * Declares no checked exception, so implementations must handle close failures themselves.
     */
    void close();

    /** Short human label for the adb log, e.g. {@code "Wi-Fi host:port"}. */
    String describe();

    /**
     * True when reads block in native code and cannot be interrupted: the USB bulk pipe.
     */
    boolean isUsb();
}
