package Communication;

import java.util.EventObject;

/**
 * Event carrying received bytes, the port they arrived on, and whether they form an information
 * request.
 */
public class DataReceivedEventObject extends EventObject
{
    /**
     * Fixed so that serialized forms stay compatible.
     */
    private static final long serialVersionUID = 5516075349620653482L;
    private final byte[] __ByteData;
    private final int __Port;
    /**
     * Per the tests, true only for data that arrived on the information port.
     */
    private final boolean __IsInformationRequest;

    /**
     * Creates a prototype Event.
     *
     * @param source the object on which the Event initially occurred.
     * @param byteData Received bytes
     * @param port Port the data was received on
     * @param isInformationRequest Whether the data is an information request
     */
    public DataReceivedEventObject(Object source, byte[] byteData, int port, boolean isInformationRequest)
    {
        // EventObject throws IllegalArgumentException for a null source.
        super(source);
        // The byte array is kept by reference and not copied.
        this.__ByteData = byteData;
        this.__Port = port;
        this.__IsInformationRequest = isInformationRequest;
    }

    public byte[] GetByteData()
    {
        return this.__ByteData;
    }

    public int Port()
    {
        return this.__Port;
    }

    public boolean IsInformationRequest()
    {
        return this.__IsInformationRequest;
    }
}
