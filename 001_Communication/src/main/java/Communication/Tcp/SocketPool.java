/*
 * Creates four client-to-server connections, each with its own serializer; Listen hands each to
 * the gateway to start its listening thread at normal priority. The pool counts as connected only
 * when all four are. IsSocketInPool compares by identity, since SocketInfo does not override
 * equals.
 */
package Communication.Tcp;

import Communication.CommunicationConstants;
import Communication.IQuickCommandSerializerFactory;

import com.google.common.base.Function;

import java.net.Socket;
import java.util.ArrayList;

/**
 * The client-to-server sockets, on consecutive ports from DEFAULT_SOCKET_POOL_PORT.
 */
final class SocketPool {
    static final int SOCKET_COUNT = 4;

    private final ArrayList<SocketInfoWithListener> __Sockets = new ArrayList<SocketInfoWithListener>();

    SocketPool(IQuickCommandSerializerFactory serializerFactory) {
        for (int i = 0; i < SOCKET_COUNT; i++) {
            __Sockets.add(new SocketInfoWithListener(CommunicationConstants.DEFAULT_SOCKET_POOL_PORT + i, new Socket(),
                    serializerFactory.Create()));
        }
    }

    void Listen(TcpPacketGateway gateway) {
        for (SocketInfoWithListener socketInfo : __Sockets) {
            socketInfo.Listen(gateway, Thread.NORM_PRIORITY);
        }
    }

    boolean IsConnected() {
        for (SocketInfoWithListener socketInfo : __Sockets) {
            if (!socketInfo.IsConnected()) {
                return false;
            }
        }
        return true;
    }

    boolean IsSocketInPool(SocketInfo socketInfo) {
        return __Sockets.contains(socketInfo);
    }

    /**
     * Applies the function to each socket in creation order and ignores its return value.
     */
    void ForEach(Function<SocketInfoWithListener, Void> function) {
        for (SocketInfoWithListener socketInfo : __Sockets) {
            function.apply(socketInfo);
        }
    }
}
