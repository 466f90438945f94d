package Communication.Tcp;

/**
 * A received command's name and data, as QuickCommandReceivedEventObject reads them.
 */
public final class RequestResponseLink {
    private final String __CommandName;
    private final byte[] __CommandData;

    /**
     * The array is kept without a copy, so later changes to it show through CommandData.
     */
    public RequestResponseLink(String commandName, byte[] commandData) {
        __CommandName = commandName;
        __CommandData = commandData;
    }

    public String CommandName() {
        return __CommandName;
    }

    public byte[] CommandData() {
        return __CommandData;
    }
}
