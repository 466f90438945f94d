package Communication;

/**
 * Receives the gateway's events: the whole link connected, and each packet from the client.
 */
public interface IDataListener
{
    /**
     * Fires once every socket of the link is connected, and again after the client reconnects.
     */
    void ConnectionEstablished();

    void DataRecieved(DataReceivedEventObject eventObject);
}
