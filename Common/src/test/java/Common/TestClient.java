package Common;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Test helper: plays the remote client of a gateway with plain sockets on 127.0.0.1, one socket a
 * port, each packet framed with the 6-byte header (A0, 24-bit little-endian length, D0, F0).
 */
public final class TestClient {
    public static final int TIMEOUT = 5000;

    private final HashMap<Integer, Socket> __Sockets = new HashMap<Integer, Socket>();

    /**
     * Connects every port in a random order, retrying while the server does not listen yet.
     */
    public TestClient(int... ports) throws Exception {
        List<Integer> order = new ArrayList<Integer>();
        for (int port : ports) {
            order.add(port);
        }
        // The order is random on each run, so the server must accept its ports in any order.
        Collections.shuffle(order);
        for (int port : order) {
            __Sockets.put(port, Connect(port));
        }
    }

    private static Socket Connect(int port) throws Exception {
        final long deadline = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                // Only a refused connection is retried; other errors end the call at once. The
                // deadline is per port, so connecting all ports can take longer than TIMEOUT.
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    public void Write(int port, byte[] data) throws IOException {
        OutputStream outputStream = __Sockets.get(port).getOutputStream();
        // Only the low 24 bits of the length are sent, so data must stay under 16,777,216 bytes.
        // For example, 300 bytes go out as A0 2C 01 00 D0 F0.
        outputStream.write(new byte[]{(byte) 0xA0, (byte) data.length, (byte) (data.length >> 8),
                (byte) (data.length >> 16), (byte) 0xD0, (byte) 0xF0});
        outputStream.write(data);
        outputStream.flush();
    }

    public byte[] Read(int port) throws IOException {
        return Read(port, TIMEOUT);
    }

    /**
     * Reads one framed packet; throws SocketTimeoutException when none comes in time.
     */
    public byte[] Read(int port, int timeout) throws IOException {
        Socket socket = __Sockets.get(port);
        // The timeout stays on the socket for later reads.
        socket.setSoTimeout(timeout);
        // DataInputStream keeps no buffer, so wrapping the stream anew on each call loses no
        // bytes.
        DataInputStream inputStream = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[6];
        inputStream.readFully(header);
        if (header[0] != (byte) 0xA0 || header[4] != (byte) 0xD0 || header[5] != (byte) 0xF0) {
            throw new IOException("Wrong packet header");
        }
        // Each byte is masked with 0xFF; without it a byte of 0x80 or more would sign-extend and
        // corrupt the length.
        byte[] data = new byte[(header[1] & 0xFF) | (header[2] & 0xFF) << 8 | (header[3] & 0xFF) << 16];
        inputStream.readFully(data);
        return data;
    }

    /**
     * Returns the first of the ports on which data waits.
     */
    public int WaitForData(int... ports) throws Exception {
        final long deadline = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < deadline) {
            for (int port : ports) {
                // available counts only bytes already received; if a packet has only partly
                // arrived, a following Read blocks for the rest.
                if (__Sockets.get(port).getInputStream().available() > 0) {
                    return port;
                }
            }
            Thread.sleep(10);
        }
        throw new SocketTimeoutException("No data");
    }

    public void Close() throws IOException {
        for (Socket socket : __Sockets.values()) {
            socket.close();
        }
    }
}
