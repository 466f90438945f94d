package Communication;

import Communication.Tcp.TcpCommunicationException;

import java.io.IOException;

/**
 * The public calls of a packet gateway.
 */
public interface IPacketGateway
{
    void Listen() throws TcpCommunicationException, IOException;

    /**
     * Per the tests, turns false once the client's sockets drop.
     */
    boolean IsConnected();
}
