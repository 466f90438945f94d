package Communication.Tcp;

import Communication.IQuickCommandSerializer;

import java.io.IOException;
import java.net.Socket;

/**
 * A client-to-server connection with the thread that accepts its client and reads its packets.
 */
public class SocketInfoWithListener extends SocketInfo {
    /**
     * Null until Listen is called.
     */
    private TcpPacketGateway.ClientDataExchanger __ListeningThread;

    public SocketInfoWithListener(int port, Socket socket, IQuickCommandSerializer serializer) {
        super(port, socket, serializer, false);
    }

    /**
     * Each call creates and starts a new thread at the given priority.
     */
    public void Listen(TcpPacketGateway gateway, int priority) {
        __ListeningThread = gateway.CreateListeningThread(this, priority);
        __ListeningThread.start();
    }

    public void StopListening() throws InterruptedException, IOException {
        // Stopping before Listen does nothing.
        if (__ListeningThread == null) {
            return;
        }

        // The stop is requested first, so the thread leaves instead of waiting again once its
        // sockets close.
        __ListeningThread.StopListening();
        // The thread waits in accept or read: closing its sockets wakes it until it sees the stop.
        while (__ListeningThread.isAlive()) {
            if (ServerSocket() != null) {
                ServerSocket().close();
            }
            Socket().close();
            __ListeningThread.join(100);
        }
    }
}
