/*
 * Gives callers one shared TcpPacketManager over a TcpPacketGateway. Listen must run first, since
 * it creates the gateway and every other method forwards to it. SendWithAnswer and
 * SendWithoutAnswer also record the command name of the request they send, which LastCommand
 * returns.
 */
package Communication.Tcp;

import Common.ByteArrayList;

import Communication.BinaryDataFormatter;
import Communication.IDataListener;

import java.io.IOException;

/**
 * The package's public face: creates the one TcpPacketGateway, listens, and forwards the calls to
 * send; remembers the command name of the last request sent to the client.
 */
public final class TcpPacketManager
{
    private static final TcpPacketManager __Instance = new TcpPacketManager();
    private final BinaryDataFormatter __CommandNameFormatter = new BinaryDataFormatter();
    private TcpPacketGateway __Gateway;
    /**
     * volatile so LastCommand, called from any thread, sees the name set by the last sending
     * thread; it starts as "".
     */
    private volatile String __LastCommand = "";

    private TcpPacketManager()
    {
    }

    public static TcpPacketManager Instance()
    {
        return __Instance;
    }

    public void Listen(IDataListener dataListener) throws TcpCommunicationException, IOException
    {
        // A second Listen call replaces the gateway, and later calls go to the new one.
        __Gateway = new TcpPacketGateway(dataListener);
        __Gateway.Listen();
    }

    public void Send(byte[] data, int portNumber) throws TcpCommunicationException
    {
        __Gateway.Send(data, portNumber);
    }

    public void Send(ByteArrayList data, int portNumber) throws TcpCommunicationException
    {
        __Gateway.Send(data, portNumber);
    }

    public void Notify(byte[] data) throws TcpCommunicationException
    {
        __Gateway.Notify(data);
    }

    public void SendLarge(ByteArrayList data) throws TcpCommunicationException
    {
        __Gateway.SendLarge(data);
    }

    public byte[] SendWithAnswer(ByteArrayList data, String nameToValidate) throws TcpCommunicationException, InterruptedException
    {
        // The name is recorded before the gateway sends, so it changes even if the send then
        // throws. The data must begin with a string field, or DeserializeCommandName throws
        // IllegalArgumentException.
        __LastCommand = __CommandNameFormatter.DeserializeCommandName(data.ToArray());
        return __Gateway.SendWithAnswer(data, nameToValidate);
    }

    public void SendWithoutAnswer(ByteArrayList data) throws TcpCommunicationException, InterruptedException
    {
        __LastCommand = __CommandNameFormatter.DeserializeCommandName(data.ToArray());
        __Gateway.SendWithoutAnswer(data);
    }

    public String GetIP()
    {
        return __Gateway.GetIP();
    }

    public String GetRemoteIP()
    {
        return __Gateway.GetRemoteIP();
    }

    public boolean IsConnected()
    {
        return __Gateway.IsConnected();
    }

    public void Stop() throws InterruptedException, IOException
    {
        __Gateway.Stop();
    }

    /**
     * The command name of the last request sent through SendWithAnswer or SendWithoutAnswer; ""
     * before any.
     */
    public String LastCommand()
    {
        return __LastCommand;
    }
}
