/*
 * Keeps the client-to-server sockets on consecutive ports, one listening thread each. Listen asks
 * the gateway for a thread per socket and starts it. ForEach and ForEachThread run a function over
 * the sockets or the threads in port order, and GetSocketInfo finds a socket by its port.
 */
package Communication.Tcp;

import Communication.CommunicationConstants;

import com.google.common.base.Function;

import java.net.Socket;
import java.util.ArrayList;

/**
 * The client-to-server sockets, on consecutive ports from DEFAULT_SOCKET_POOL_PORT, each with its
 * listening thread.
 */
final class SocketPool
{
    /**
     * Also sets how many pool ports the tests connect to from DEFAULT_SOCKET_POOL_PORT upward.
     */
    static final int SOCKET_COUNT = 4;

    private static final SocketPool __Instance = new SocketPool();
    private final ArrayList<SocketInfo> __Sockets = new ArrayList<SocketInfo>();
    /**
     * Filled only by Listen, so ForEachThread does nothing before it.
     */
    private final ArrayList<TcpPacketGateway.ClientDataExchanger> __Threads = new ArrayList<TcpPacketGateway.ClientDataExchanger>();

    private SocketPool()
    {
        for (int i = 0; i < SOCKET_COUNT; i++)
        {
            __Sockets.add(new SocketInfo(CommunicationConstants.DEFAULT_SOCKET_POOL_PORT + i, new Socket()));
        }
    }

    static SocketPool Instance()
    {
        return __Instance;
    }

    /**
     * Each call adds and starts a new set of threads; nothing here removes the old ones.
     */
    void Listen(TcpPacketGateway gateway)
    {
        for (SocketInfo socketInfo : __Sockets)
        {
            TcpPacketGateway.ClientDataExchanger thread = gateway.CreateListeningThread(socketInfo, Thread.NORM_PRIORITY);
            __Threads.add(thread);
            thread.start();
        }
    }

    /**
     * The function's Void result is ignored; only its side effects count.
     */
    void ForEach(Function<SocketInfo, Void> function)
    {
        for (SocketInfo socketInfo : __Sockets)
        {
            function.apply(socketInfo);
        }
    }

    void ForEachThread(Function<TcpPacketGateway.ClientDataExchanger, Void> function)
    {
        for (TcpPacketGateway.ClientDataExchanger thread : __Threads)
        {
            function.apply(thread);
        }
    }

    /**
     * Returns null when no pool socket has the given port, such as a GPIO or ping port.
     */
    SocketInfo GetSocketInfo(int port)
    {
        for (SocketInfo socketInfo : __Sockets)
        {
            if (socketInfo.Port() == port) return socketInfo;
        }
        return null;
    }

    /**
     * True only if every pool socket is connected.
     */
    boolean IsConnected()
    {
        for (SocketInfo socketInfo : __Sockets)
        {
            if (!socketInfo.IsConnected()) return false;
        }
        return true;
    }
}
