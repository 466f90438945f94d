package Communication;

/**
 * What the gateway's Notify sends: one command packet.
 */
public final class DataPacket {
    private final CommandPacket __CommandPacket;

    /**
     * The packet is held by reference. A null one fails only when Serialize reads it.
     */
    public DataPacket(CommandPacket commandPacket) {
        this.__CommandPacket = commandPacket;
    }

    public final CommandPacket CommandPacket() {
        return this.__CommandPacket;
    }
}
