package Communication;

import Common.AtolaLogger;

import Communication.Tcp.TcpCommunicationException;
import Communication.Tcp.TcpPacketManager;

/**
 * Example of the server's side: listens for the client, prints the command name and port of each
 * packet that arrives and sends the same bytes back on that port.
 */
public final class ExampleServer implements IDataListener
{
    private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();

    public static void main(String[] args) throws Exception
    {
        TcpPacketManager.Instance().Listen(new ExampleServer());
    }

    @Override
    public void ConnectionEstablished()
    {
        System.out.println("Connection established");
    }

    @Override
    public void DataRecieved(DataReceivedEventObject eventObject)
    {
        byte[] data = eventObject.GetByteData();
        // DeserializeCommandName throws IllegalArgumentException when the packet does not start
        // with a string field. That exception is not caught here.
        System.out.println(__Formatter.DeserializeCommandName(data) + " on port " + eventObject.Port());
        try
        {
            // Echoes the same bytes on the port they came on. A send failure is logged and the
            // listener carries on.
            TcpPacketManager.Instance().Send(data, eventObject.Port());
        }
        catch (TcpCommunicationException e)
        {
            AtolaLogger.WriteError(e);
        }
    }
}
