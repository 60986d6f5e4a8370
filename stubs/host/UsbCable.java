/*
 * Stand-in for the car's USB host port with a phone on the cable: the phone stand-in's ADB port is
 * the other end, so UsbTransport's bulk transfers carry the same ADB bytes a real cable would.
 * Registered as a Robolectric shadow in robolectric.properties.
 */
package host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class UsbCable {
    /** host:port of the phone stand-in on the cable; set by CarHost.plugUsb. */
    static volatile String phone;
    private Socket socket;

    private synchronized Socket socket() throws IOException {
        if (socket == null) {
            int c = phone.lastIndexOf(':');
            socket = new Socket(phone.substring(0, c), Integer.parseInt(phone.substring(c + 1)));
        }
        return socket;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) { return phone != null; }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) { return true; }

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
        try {
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) return socket().getInputStream().read(buf, off, len);
            socket().getOutputStream().write(buf, off, len);
            return len;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected void close() {
        try { if (socket != null) socket.close(); } catch (IOException ignored) { }
    }
}
