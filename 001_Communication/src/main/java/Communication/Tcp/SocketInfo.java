/*
 * Holds what one port's connection needs, shared between the socket pools, the gateway and the
 * threads that accept and read. Only the connected flag is volatile, so IsConnected can be polled
 * from any thread without a lock. The other fields carry no such guarantee.
 */
package Communication.Tcp;

import Communication.IQuickCommandSerializer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The state of one connection on one port: its sockets, streams and buffers, and whether it is
 * connected.
 */
public class SocketInfo {
    private final int __Port;
    private final IQuickCommandSerializer __Serializer;
    private final boolean __IsLargeSocket;
    private ServerSocket __ServerSocket;
    private Socket __Socket;
    private InputStream __InputStream;
    private OutputStream __OutputStream;
    private byte[] __HeaderBuffer;
    private byte[] __DataBuffer;
    /**
     * Changes only through SetSocket, SetConnectedNow and UnsetConnectedNow; it does not follow
     * the socket's later state.
     */
    private volatile boolean __IsConnected;

    public SocketInfo(int port, Socket socket, IQuickCommandSerializer serializer, boolean isLargeSocket) {
        __Port = port;
        __Serializer = serializer;
        __IsLargeSocket = isLargeSocket;
        SetSocket(socket);
    }

    public int Port() {
        return __Port;
    }

    public IQuickCommandSerializer GetSerializer() {
        return __Serializer;
    }

    public boolean IsLargeSocket() {
        return __IsLargeSocket;
    }

    public ServerSocket ServerSocket() {
        return __ServerSocket;
    }

    public void SetServerSocket(ServerSocket serverSocket) {
        __ServerSocket = serverSocket;
    }

    public Socket Socket() {
        return __Socket;
    }

    /**
     * A socket that is connected makes this connection count as connected.
     */
    public void SetSocket(Socket socket) {
        // The flag is a snapshot: a fresh Socket sets it false. Socket.isConnected stays true
        // after a close, so a closed socket must be marked with UnsetConnectedNow, as
        // ReverseSocketPool does before shutting one down.
        __Socket = socket;
        __IsConnected = socket.isConnected();
    }

    public InputStream InputStream() {
        return __InputStream;
    }

    public void SetInputStream(InputStream inputStream) {
        __InputStream = inputStream;
    }

    public OutputStream OutputStream() {
        return __OutputStream;
    }

    public void SetOutputStream(OutputStream outputStream) {
        __OutputStream = outputStream;
    }

    public byte[] HeaderBuffer() {
        return __HeaderBuffer;
    }

    public void SetHeaderBuffer(byte[] headerBuffer) {
        __HeaderBuffer = headerBuffer;
    }

    public byte[] DataBuffer() {
        return __DataBuffer;
    }

    public void SetDataBuffer(byte[] dataBuffer) {
        __DataBuffer = dataBuffer;
    }

    public void SetConnectedNow() {
        __IsConnected = true;
    }

    public void UnsetConnectedNow() {
        __IsConnected = false;
    }

    public boolean IsConnected() {
        return __IsConnected;
    }

    @Override
    public String toString() {
        // Example: port 12, not connected, gives "Socket on port 12 not connected".
        return "Socket on port " + __Port + (__IsConnected ? " connected" : " not connected");
    }
}
