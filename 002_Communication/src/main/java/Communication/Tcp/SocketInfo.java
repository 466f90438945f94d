/*
 * Holds all the mutable state of one connection on a fixed port: the listening server socket, the
 * accepted socket, its streams, and the header and data buffers. Holders swap these through the
 * setters. The connected flag is set from the socket in SetSocket, or directly by SetConnectedNow
 * and UnsetConnectedNow. Clear drops everything but the port and the server socket.
 */
package Communication.Tcp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The state of one connection on one port: its sockets, streams and buffers, and whether it is
 * connected.
 */
public class SocketInfo
{
    /**
     * Fixed for the life of the object; SocketPool.GetSocketInfo finds connections by it.
     */
    private final int __Port;
    private ServerSocket __ServerSocket;
    private Socket __Socket;
    private InputStream __InputStream;
    private OutputStream __OutputStream;
    private byte[] __HeaderBuffer;
    private byte[] __DataBuffer;
    /**
     * volatile because IsConnected is read from other threads than the one that sets it, such as
     * the pool checks and the tests' polling loops.
     */
    private volatile boolean __IsConnected;

    public SocketInfo(int port, Socket socket)
    {
        __Port = port;
        SetSocket(socket);
    }

    public int Port()
    {
        return __Port;
    }

    public ServerSocket GetServerSocket()
    {
        return __ServerSocket;
    }

    public void SetServerSocket(ServerSocket serverSocket)
    {
        __ServerSocket = serverSocket;
    }

    public Socket Socket()
    {
        return __Socket;
    }

    /**
     * A socket that is connected makes this connection count as connected.
     */
    public void SetSocket(Socket socket)
    {
        __Socket = socket;
        // A new, unconnected Socket, as the pools pass in, starts the connection as not connected.
        __IsConnected = socket.isConnected();
    }

    public InputStream InputStream()
    {
        return __InputStream;
    }

    public void SetInputStream(InputStream inputStream)
    {
        __InputStream = inputStream;
    }

    public OutputStream OutputStream()
    {
        return __OutputStream;
    }

    public void SetOutputStream(OutputStream outputStream)
    {
        __OutputStream = outputStream;
    }

    public byte[] HeaderBuffer()
    {
        return __HeaderBuffer;
    }

    public void SetHeaderBuffer(byte[] headerBuffer)
    {
        __HeaderBuffer = headerBuffer;
    }

    public byte[] DataBuffer()
    {
        return __DataBuffer;
    }

    public void SetDataBuffer(byte[] dataBuffer)
    {
        __DataBuffer = dataBuffer;
    }

    public void SetConnectedNow()
    {
        __IsConnected = true;
    }

    public void UnsetConnectedNow()
    {
        // Only the flag changes; the socket and streams stay until they are replaced or Clear is
        // called.
        __IsConnected = false;
    }

    public boolean IsConnected()
    {
        return __IsConnected;
    }

    /**
     * Drops the connection's socket, streams and buffers.
     */
    public void Clear()
    {
        // The port and the server socket are kept, so the same object can take a new connection on
        // the same port.
        __IsConnected = false;
        __Socket = null;
        __InputStream = null;
        __OutputStream = null;
        __HeaderBuffer = null;
        __DataBuffer = null;
    }
}
