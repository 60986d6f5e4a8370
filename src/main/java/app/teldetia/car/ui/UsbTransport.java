/*
 * Carries ADB traffic over USB. open finds the interface matching a fixed class, subclass and
 * protocol triple, picks its bulk IN and OUT endpoints, opens the device and claims the interface;
 * each step fails with an IOException. Reads go through one shared InputStream that fills a buffer
 * with up to 16 KiB per blocking bulk transfer and hands it out in pieces. Writes send a header
 * array, then the payload in transfers of at most 16 KiB. close sets a volatile flag; a reader
 * whose transfer fails afterwards sees it and returns end of stream instead of throwing.
 */
package app.teldetia.car.ui;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.teldetia.car.adb.AdbTransport;

import java.io.IOException;
import java.io.InputStream;

/**
 * USB transport for the ADB client. Finds the adb interface of the
 * connected phone (in USB-debugging mode), claims it and works with bulk
 * endpoints.
 */
public final class UsbTransport implements AdbTransport {
    /**
     * The read buffer size and also the largest single write transfer.
     */
    private static final int CHUNK = 16384;

    private final UsbDeviceConnection conn;
    private final UsbInterface intf;
    private final UsbEndpoint in;
    private final UsbEndpoint out;
    private final String name;
    /**
     * Set by close and read inside the stream's read loop; volatile makes the change visible
     * without a lock.
     */
    private volatile boolean closed;

    private final InputStream input = new InputStream() {
        private final byte[] buf = new byte[CHUNK];
        // buf[pos, len) is the unread data; pos >= len means the buffer is empty.
        private int pos, len;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // read never returns 0 once the loop exits, so this yields a byte or -1.
            return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int n) throws IOException {
            // A transfer of zero bytes sets len to 0, so the loop transfers again rather than
            // returning 0 to the caller.
            while (pos >= len) {
                if (closed) return -1;
                int got = conn.bulkTransfer(in, buf, 0, buf.length, 0); // 0 = forever
                if (got < 0) {
                    // A transfer failing after close counts as a normal end of stream; only a
                    // failure while open is an error.
                    if (closed) return -1;
                    throw new IOException("USB read failed (cable pulled?)");
                }
                pos = 0;
                len = got;
            }
            // Example: a transfer got 100 bytes and the caller asks for 24, so 24 are returned and
            // pos becomes 24; a following request for 100 gets the remaining 76.
            int ret = Math.min(n, len - pos);
            System.arraycopy(buf, pos, b, off, ret);
            pos += ret;
            return ret;
        }
    };

    private UsbTransport(UsbDeviceConnection conn, UsbInterface intf,
                         UsbEndpoint in, UsbEndpoint out, String name) {
        this.conn = conn;
        this.intf = intf;
        this.in = in;
        this.out = out;
        this.name = name;
    }

    /** The interface of a connected phone with enabled USB debugging or null. */
    public static UsbInterface findAdb(UsbDevice device) {
        // The first interface whose three fields all match is returned.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface ui = device.getInterface(i);
            if (ui.getInterfaceClass() == 0xFF
                    && ui.getInterfaceSubclass() == 0x42
                    && ui.getInterfaceProtocol() == 0x01) {
                return ui;
            }
        }
        return null;
    }

    /**
     * Reads only the device descriptors, so it needs no open connection.
     */
    public static boolean isPhoneWithAdb(UsbDevice device) {
        return findAdb(device) != null;
    }

    /** Claim the interface and open the transport. Throws IOException on error. */
    public static UsbTransport open(UsbManager manager, UsbDevice device) throws IOException {
        UsbInterface intf = findAdb(device);
        if (intf == null) throw new IOException("no adb interface (USB debugging is off?)");
        UsbEndpoint in = null, out = null;
        // If the interface has several bulk endpoints per direction, the last one wins; any bulk
        // endpoint that is not IN is taken as OUT.
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
            else out = ep;
        }
        if (in == null || out == null) throw new IOException("adb interface without bulk endpoints");
        UsbDeviceConnection conn = manager.openDevice(device);
        if (conn == null) throw new IOException("no permission for the USB device");
        // force = true lets the claim detach another driver. On failure the connection is closed
        // here, because no transport will own it.
        if (!conn.claimInterface(intf, true)) {
            conn.close();
            throw new IOException("the USB interface is busy");
        }
        // The product name is used for describe, or the device path if the name is null.
        String label = device.getProductName();
        return new UsbTransport(conn, intf, in, out,
                label != null ? label : device.getDeviceName());
    }

    @Override
    public InputStream input() {
        return input;
    }

    @Override
    public void write(byte[] header, byte[] data, int off, int len) throws IOException {
        // The header goes out in a single transfer. The payload is split, so len 40000 becomes
        // 16384 + 16384 + 7232.
        bulk(header, 0, header.length);
        int pos = off, left = len;
        while (left > 0) {
            int n = Math.min(CHUNK, left);
            bulk(data, pos, n);
            pos += n;
            left -= n;
        }
        // a payload length that is a multiple of the packet size must be terminated by a ZLP
        int mps = out.getMaxPacketSize();
        // Example: with mps 512, len 1024 adds one empty transfer, while 1000 does not. An empty
        // payload never adds one.
        if (len > 0 && mps > 0 && len % mps == 0) bulk(data, off, 0);
    }

    private void bulk(byte[] buf, int off, int n) throws IOException {
        // Each write waits at most 5 s, and a short write is treated as a failure.
        int sent = conn.bulkTransfer(out, buf, off, n, 5000);
        if (sent < 0 || sent != n) throw new IOException("USB write failed");
    }

    @Override
    public void close() {
        // Repeated calls do nothing. A failing release is ignored so the connection is still
        // closed.
        if (closed) return;
        closed = true;
        try {
            conn.releaseInterface(intf);
        } catch (Exception ignore) {
        }
        conn.close();
    }

    @Override
    public String describe() {
        return "USB " + name;
    }

    @Override
    public boolean isUsb() {
        return true;
    }
}
