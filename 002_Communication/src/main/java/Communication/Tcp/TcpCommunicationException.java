package Communication.Tcp;

/**
 * A TCP link failure: lost connection, or data that cannot be parsed.
 */
public class TcpCommunicationException extends Exception
{
    /**
     * Fixed so that serialized forms stay compatible.
     */
    private static final long serialVersionUID = 2870342211564920136L;

    public TcpCommunicationException(String msg)
    {
        super(msg);
    }
}
