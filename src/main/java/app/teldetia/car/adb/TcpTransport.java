/*
 * Opens and wraps a TCP socket that carries ADB frames. connect tunes the socket, connects with a
 * timeout and hands it to the private constructor, which buffers the input. write then sends each
 * frame as one flushed write, and close closes the socket.
 */
package app.teldetia.car.adb;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Wi-Fi debugging: ADB over a plain TCP socket.
 */
public final class TcpTransport implements AdbTransport {

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final String host;
    private final int port;

    private TcpTransport(Socket socket, String host, int port) throws IOException {
        this.socket = socket;
        this.host = host;
        this.port = port;
        // Large read buffer for the incoming stream.
        in = new BufferedInputStream(socket.getInputStream(), 256 * 1024);
        out = socket.getOutputStream();
    }

    public static TcpTransport connect(String host, int port, int timeoutMs) throws IOException {
        Socket s = new Socket();
        try {
            // Nagle's algorithm is turned off so that small frames leave at once instead of
            // waiting to be coalesced with later data.
            s.setTcpNoDelay(true);
            s.setKeepAlive(true);
            // The receive buffer is sized before connect so that the larger size can apply to the
            // new connection.
            s.setReceiveBufferSize(1024 * 1024);
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            return new TcpTransport(s, host, port);
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    @Override
    public InputStream input() {
        return in;
    }

    @Override
    public void write(byte[] header, byte[] data, int offset, int len) throws IOException {
        // With a zero-length payload, only the header is written and data is never read.
        if (len == 0) {
            out.write(header);
        } else {
            // Header and payload go out in a single write.
            byte[] both = new byte[header.length + len];
            System.arraycopy(header, 0, both, 0, header.length);
            System.arraycopy(data, offset, both, header.length, len);
            out.write(both);
        }
        // Every frame is flushed, so nothing waits in the stream after write returns.
        out.flush();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public String describe() {
        return "Wi-Fi " + host + ":" + port;
    }

    @Override
    public boolean isUsb() {
        return false;
    }
}
