package Communication;

import Communication.Tcp.SocketInfoWithListener;

import java.util.EventObject;

/**
 * Event carrying received bytes, the socket they arrived on, and whether they form an information
 * request.
 */
public class DataReceivedEventObject extends EventObject {

    /**
     * Fixed so that serialized forms stay compatible.
     */
    private static final long serialVersionUID = 5516075349620653482L;
    private final byte[] __ByteData;
    private final boolean __IsInformationRequest;
    private final SocketInfoWithListener __SocketInfo;

    /**
     * Creates a prototype Event.
     *
     * @param source the object on which the Event initially occurred.
     * @param byteData Received bytes
     * @param socketInfo Socket the data was received on
     * @param isInformationRequest Whether the data is an information request
     */
    public DataReceivedEventObject(Object source, byte[] byteData, SocketInfoWithListener socketInfo, boolean isInformationRequest) {
        super(source);
        // The byte array is kept by reference and not copied.
        this.__ByteData = byteData;
        this.__IsInformationRequest = isInformationRequest;
        this.__SocketInfo = socketInfo;
    }

    public byte[] GetByteData() {
        return this.__ByteData;
    }

    public boolean IsInformationRequest() {
        return this.__IsInformationRequest;
    }

    public SocketInfoWithListener SocketInfo() {
        return this.__SocketInfo;
    }

    /**
     * Throws NullPointerException if the event was created with a null socket.
     */
    public int Port() {
        return this.__SocketInfo.Port();
    }
}
