/*
 * Keeps the server-to-client sockets and hands them out one request at a time. Connect starts one
 * accepting thread per socket, and each thread runs the gateway's InitilizeSocket for its socket.
 * Allocate and Free share a queue of free sockets under the pool's lock: Allocate waits while the
 * queue is empty, and Free puts a socket back and wakes the waiters. ShutdownSockets closes the
 * sockets and accepts them anew, and Stop sets the flag that makes ShutdownSockets do nothing.
 * Stop then closes the server sockets until the accepting threads end.
 */
package Communication.Tcp;

import Communication.CommunicationConstants;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The server-to-client sockets on consecutive ports from DEFAULT_RESERVE_PORT, handed out one
 * request at a time. Each socket is accepted in the background.
 */
final class ReverseSocketPool
{
    /**
     * Also sets how many ports the tests expect from DEFAULT_RESERVE_PORT upward.
     */
    static final int REVERSE_SOCKET_COUNT = 4;

    private static final ReverseSocketPool __Instance = new ReverseSocketPool();
    private final ArrayList<SocketInfo> __Sockets = new ArrayList<SocketInfo>();
    /**
     * Starts holding every socket; a socket is out of the queue between Allocate and Free.
     */
    private final ArrayDeque<SocketInfo> __FreeSockets = new ArrayDeque<SocketInfo>();
    /**
     * The latest accepting thread of each socket. Accept replaces the entry, and ShutdownSockets
     * and Stop read it.
     */
    private final HashMap<SocketInfo, Thread> __AcceptThreads = new HashMap<SocketInfo, Thread>();
    private TcpPacketGateway __Gateway;
    /**
     * Once set by Stop, it is never cleared, so ShutdownSockets stays a no-op from then on.
     */
    private boolean __Stopped;

    private ReverseSocketPool()
    {
        for (int i = 0; i < REVERSE_SOCKET_COUNT; i++)
        {
            __Sockets.add(new SocketInfo(CommunicationConstants.DEFAULT_RESERVE_PORT + i, new Socket()));
        }
        __FreeSockets.addAll(__Sockets);
    }

    static ReverseSocketPool Instance()
    {
        return __Instance;
    }

    /**
     * Must run before ShutdownSockets or Stop use __AcceptThreads, since their entries are made
     * here.
     */
    synchronized void Connect(TcpPacketGateway gateway)
    {
        __Gateway = gateway;
        for (SocketInfo socketInfo : __Sockets)
        {
            Accept(socketInfo);
        }
    }

    private void Accept(final SocketInfo socketInfo)
    {
        // The thread name begins with "ReverseSocketPool", which TcpPacketManagerStopTest looks
        // for to tell whether accepting threads still run.
        Thread acceptThread = new Thread("ReverseSocketPool: " + socketInfo.Port())
        {
            @Override
            public void run()
            {
                __Gateway.InitilizeSocket(socketInfo);
            }
        };
        __AcceptThreads.put(socketInfo, acceptThread);
        acceptThread.start();
    }

    /**
     * Blocks the caller until a socket is free. Sockets are handed out in the order they were
     * freed, and wait gives up the lock so Free can run.
     */
    synchronized SocketInfo Allocate() throws InterruptedException
    {
        while (__FreeSockets.isEmpty())
        {
            wait();
        }
        return __FreeSockets.poll();
    }

    /**
     * notifyAll rather than notify, because several callers may be waiting in Allocate.
     */
    synchronized void Free(SocketInfo socketInfo)
    {
        __FreeSockets.add(socketInfo);
        notifyAll();
    }

    /**
     * True only when all the reverse sockets are connected; one dropped socket makes the whole
     * pool count as down.
     */
    boolean IsConnected()
    {
        for (SocketInfo socketInfo : __Sockets)
        {
            if (!socketInfo.IsConnected()) return false;
        }
        return true;
    }

    /**
     * Closes the sockets that are not waiting for their client and accepts them anew.
     */
    synchronized void ShutdownSockets()
    {
        if (__Stopped) return;
        for (SocketInfo socketInfo : __Sockets)
        {
            // A socket that is not connected, with its accepting thread still alive, is already
            // waiting for its client, so it is left alone rather than closed and accepted twice.
            if (!socketInfo.IsConnected() && __AcceptThreads.get(socketInfo).isAlive()) continue;
            socketInfo.UnsetConnectedNow();
            TcpPacketGateway.ShutdownSocket(socketInfo.Socket());
            Accept(socketInfo);
        }
    }

    /**
     * The flag is set under the lock, so a ShutdownSockets call already running finishes first,
     * and any later call returns at once.
     */
    void Stop() throws InterruptedException, IOException
    {
        synchronized (this)
        {
            __Stopped = true;
        }
        for (SocketInfo socketInfo : __Sockets)
        {
            Thread acceptThread = __AcceptThreads.get(socketInfo);
            while (acceptThread != null && acceptThread.isAlive())
            {
                // Closing the server socket ends a blocked accept. It is repeated every 100 ms in
                // case the thread sets up a new server socket between tries.
                if (socketInfo.GetServerSocket() != null) socketInfo.GetServerSocket().close();
                acceptThread.join(100);
            }
            socketInfo.UnsetConnectedNow();
            socketInfo.Socket().close();
        }
    }
}
