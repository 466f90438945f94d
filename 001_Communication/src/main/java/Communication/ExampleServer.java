package Communication;

import Common.AtolaLogger;

import Communication.Tcp.TcpCommunicationException;
import Communication.Tcp.TcpPacketGateway;

/**
 * Example of the server's side: listens for the client, prints the command name and port of each
 * packet that arrives and sends the same bytes back on its socket, and answers discovery on the
 * network interface named by the first argument.
 */
public final class ExampleServer implements IDataListener, IQuickCommandSerializerFactory {
    private TcpPacketGateway __Gateway;

    public static void main(String[] args) throws Exception {
        ExampleServer server = new ExampleServer();
        // The server is both the listener and the serializer factory. The gateway asks it for one
        // serializer per socket.
        server.__Gateway = new TcpPacketGateway(server, server);
        server.__Gateway.Listen();
        // Discovery starts only after Listen returns. Without an argument this line throws while
        // the gateway is already listening.
        new MulticastServerThread(args[0]).start();
    }

    @Override
    public IQuickCommandSerializer Create() {
        // Each Create call gets its own formatter, so sockets share none.
        final BinaryDataFormatter formatter = new BinaryDataFormatter();
        return new IQuickCommandSerializer() {
            @Override
            public BinaryDataFormatter Formatter() {
                return formatter;
            }
        };
    }

    @Override
    public void ConnectionEstablished() {
        System.out.println("Connection established");
    }

    @Override
    public void DataRecieved(DataReceivedEventObject eventObject) {
        final byte[] data = eventObject.GetByteData();
        System.out.println(eventObject.SocketInfo().GetSerializer().Formatter().DeserializeCommandName(data)
                + " on port " + eventObject.Port());
        try {
            // The same bytes are echoed back on the socket they came in on. A failed send is only
            // logged and the server keeps running.
            __Gateway.Send(eventObject.SocketInfo(), data);
        } catch (TcpCommunicationException e) {
            AtolaLogger.WriteError(e);
        }
    }
}
