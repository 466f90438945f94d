/*
 * Holds three indexes, fixed at construction, that name where a transfer comes from, each read
 * back by its own getter.
 */
package Common;

/**
 * The controller, channel and device indexes that a transfer comes from.
 */
public final class TransferSource {
    /**
     * Java bytes are signed, so an index above 127 reads back negative unless masked with 0xFF.
     */
    private final byte __ControllerIndex;
    private final byte __ChannelIndex;
    private final byte __DeviceIndex;

    public TransferSource(byte controllerIndex, byte channelIndex, byte deviceIndex) {
        __ControllerIndex = controllerIndex;
        __ChannelIndex = channelIndex;
        __DeviceIndex = deviceIndex;
    }

    public byte ControllerIndex() {
        return __ControllerIndex;
    }

    public byte ChannelIndex() {
        return __ChannelIndex;
    }

    public byte DeviceIndex() {
        return __DeviceIndex;
    }
}
