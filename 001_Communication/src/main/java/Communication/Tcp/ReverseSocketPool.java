/*
 * Owns the sockets the server uses to reach the client and starts one background thread per socket
 * that calls the gateway's InitilizeSocket. Connect must run first, since it stores the gateway
 * those threads read and fills the thread map that ShutdownSockets and Stop look up. Reverse
 * sockets circulate through a FIFO queue guarded by this object's monitor, with Allocate waiting
 * and Free waking. Large sockets are reached by index only.
 */
package Communication.Tcp;

import Communication.CommunicationConstants;
import Communication.IQuickCommandSerializerFactory;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The server-to-client sockets: the reverse sockets on consecutive ports from
 * DEFAULT_RESERVE_PORT, handed out one request at a time, and the large data sockets. Each socket is
 * accepted in the background.
 */
final class ReverseSocketPool {
    static final int REVERSE_SOCKET_COUNT = 4;

    private final ArrayList<SocketInfo> __ReverseSockets = new ArrayList<SocketInfo>();
    private final ArrayList<SocketInfo> __LargeSockets = new ArrayList<SocketInfo>();
    private final ArrayDeque<SocketInfo> __FreeSockets = new ArrayDeque<SocketInfo>();
    private final HashMap<SocketInfo, Thread> __AcceptThreads = new HashMap<SocketInfo, Thread>();
    private TcpPacketGateway __Gateway;
    private boolean __Stopped;

    /**
     * Each SocketInfo gets a fresh unconnected Socket, so it starts as not connected, plus its own
     * serializer. The large list holds the DEFAULT_LARGE_PORT sockets first, then the
     * ISCSI_LARGE_DATA_PORT ones, which fixes the indexes GetLarge takes.
     */
    ReverseSocketPool(IQuickCommandSerializerFactory serializerFactory) {
        for (int i = 0; i < REVERSE_SOCKET_COUNT; i++) {
            __ReverseSockets.add(new SocketInfo(CommunicationConstants.DEFAULT_RESERVE_PORT + i, new Socket(), serializerFactory.Create(), false));
        }
        for (int i = 0; i < CommunicationConstants.LARGE_SOCKET_COUNT; i++) {
            __LargeSockets.add(new SocketInfo(CommunicationConstants.DEFAULT_LARGE_PORT + i, new Socket(), serializerFactory.Create(), true));
        }
        for (int i = 0; i < CommunicationConstants.ISCSI_LARGE_SOCKET_COUNT; i++) {
            __LargeSockets.add(new SocketInfo(CommunicationConstants.ISCSI_LARGE_DATA_PORT + i, new Socket(), serializerFactory.Create(), true));
        }
        __FreeSockets.addAll(__ReverseSockets);
    }

    synchronized void Connect(TcpPacketGateway gateway) {
        __Gateway = gateway;
        for (SocketInfo socketInfo : AllSockets()) {
            Accept(socketInfo);
        }
    }

    private ArrayList<SocketInfo> AllSockets() {
        ArrayList<SocketInfo> result = new ArrayList<SocketInfo>(__ReverseSockets);
        result.addAll(__LargeSockets);
        return result;
    }

    private void Accept(final SocketInfo socketInfo) {
        Thread acceptThread = new Thread("ReverseSocketPool: " + socketInfo.Port()) {
            @Override
            public void run() {
                __Gateway.InitilizeSocket(socketInfo);
            }
        };
        // The map is keyed by identity, as SocketInfo does not override equals; a new thread
        // replaces the previous one for the same socket.
        __AcceptThreads.put(socketInfo, acceptThread);
        acceptThread.start();
    }

    synchronized SocketInfo Allocate() throws InterruptedException {
        // The loop rechecks after each wakeup, since another waiter may have taken the socket Free
        // announced; wait releases the monitor so Free can run.
        while (__FreeSockets.isEmpty()) {
            wait();
        }
        return __FreeSockets.poll();
    }

    synchronized void Free(SocketInfo socketInfo) {
        __FreeSockets.add(socketInfo);
        notifyAll();
    }

    SocketInfo GetLarge(int index) {
        return __LargeSockets.get(index);
    }

    boolean IsConnected() {
        for (SocketInfo socketInfo : __ReverseSockets) {
            if (!socketInfo.IsConnected()) {
                return false;
            }
        }
        // Of the large sockets only the first must be connected.
        return __LargeSockets.get(0).IsConnected();
    }

    /**
     * Closes the sockets that are not waiting for their client and accepts them anew.
     */
    synchronized void ShutdownSockets() {
        if (__Stopped) {
            return;
        }
        for (SocketInfo socketInfo : AllSockets()) {
            // Before Connect the map holds no threads and get returns null, so this must only run
            // after Connect.
            if (!socketInfo.IsConnected() && __AcceptThreads.get(socketInfo).isAlive()) {
                continue;
            }
            socketInfo.UnsetConnectedNow();
            TcpPacketGateway.ShutdownSocket(socketInfo.Socket());
            Accept(socketInfo);
        }
    }

    void Stop() throws InterruptedException, IOException {
        synchronized (this) {
            // Setting the flag under the monitor makes later ShutdownSockets calls return at once.
            // The joins below run outside the monitor, so Allocate and Free stay usable meanwhile.
            __Stopped = true;
        }
        for (SocketInfo socketInfo : AllSockets()) {
            Thread acceptThread = __AcceptThreads.get(socketInfo);
            // Closing the server socket makes a thread blocked in accept throw; the 100 ms join
            // repeats until the thread ends, and the null check covers a server socket not yet
            // set.
            while (acceptThread != null && acceptThread.isAlive()) {
                if (socketInfo.ServerSocket() != null) {
                    socketInfo.ServerSocket().close();
                }
                acceptThread.join(100);
            }
            socketInfo.UnsetConnectedNow();
            socketInfo.Socket().close();
        }
    }
}
