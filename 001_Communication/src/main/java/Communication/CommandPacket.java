/*
 * Carries a command name, three byte indices for controller, channel and device, an array of
 * parameter objects, and a flag that marks the packet as an error reply. Every constructor
 * delegates to the six-argument one, which rejects a null parameter array and a null or empty
 * name. The copy constructors keep the source packet's name and indices and swap in new parameters
 * or the text of an exception. The array is stored and returned without copying, so a caller that
 * changes its elements changes the packet's equality and hash.
 */
package Communication;

import Common.TransferSource;

import java.util.Arrays;
import java.util.Objects;

public final class CommandPacket {
    private final String __CommandName;
    private final byte __ControllerIndex;
    private final byte __ChannelIndex;
    private final byte __DeviceIndex;
    private final Object[] __Parameters;
    private final boolean __IsException;

    /**
     * Uses an empty array rather than null, so the parameter check passes and later loops simply
     * do nothing.
     */
    public CommandPacket(String commandName, byte controllerIndex, byte channelIndex, byte deviceIndex) {
        this(commandName, controllerIndex, channelIndex, deviceIndex, false, new Object[0]);
    }

    /**
     * A null device throws NullPointerException here, before the six-argument constructor's own
     * checks run.
     */
    public CommandPacket(String commandName, TransferSource device, Object[] parameters) {
        this(commandName, device.ControllerIndex(), device.ChannelIndex(), device.DeviceIndex(), false, parameters);
    }

    public CommandPacket(String commandName, Object[] parameters) {
        this(commandName, (byte) 0, (byte) 0, (byte) 0, false, parameters);
    }

    /**
     * Keeps the source's exception flag; only the parameters are replaced.
     */
    public CommandPacket(CommandPacket commandPacket, Object[] parameters) {
        this(commandPacket.CommandName(), commandPacket.ControllerIndex(), commandPacket.ChannelIndex(), commandPacket.DeviceIndex(),
                commandPacket.IsException(), parameters);
    }

    /**
     * Always sets the exception flag, and the only parameter is ex.toString(), the exception's
     * class name followed by its message when it has one.
     */
    public CommandPacket(CommandPacket commandPacket, Exception ex) {
        this(commandPacket.CommandName(), commandPacket.ControllerIndex(), commandPacket.ChannelIndex(), commandPacket.DeviceIndex(),
                true, new Object[] { ex.toString() });
    }

    /**
     * Parameters are checked before the name, so when both are invalid the message reads
     * "parameters".
     */
    public CommandPacket(String commandName, byte controllerIndex, byte channelIndex, byte deviceIndex, boolean isException, Object[] parameters) {
        if (parameters == null) {
            throw new IllegalArgumentException("parameters");
        }

        if (commandName == null || commandName.length() == 0) {
            throw new IllegalArgumentException("commandName");
        }

        this.__CommandName = commandName;
        this.__IsException = isException;
        this.__Parameters = parameters;
        this.__ControllerIndex = controllerIndex;
        this.__ChannelIndex = channelIndex;
        this.__DeviceIndex = deviceIndex;
    }

    public final String CommandName() {
        return this.__CommandName;
    }

    public final Object[] Parameters() {
        return this.__Parameters;
    }

    public final byte ControllerIndex() {
        return this.__ControllerIndex;
    }

    public final byte ChannelIndex() {
        return this.__ChannelIndex;
    }

    public final byte DeviceIndex() {
        return this.__DeviceIndex;
    }

    public final boolean IsException() {
        return this.__IsException;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this.getClass() != obj.getClass()) {
            return false;
        }

        final CommandPacket other = (CommandPacket) obj;
        if ((this.__CommandName == null) ? (other.__CommandName != null) : !this.__CommandName.equals(other.__CommandName)) {
            return false;
        }

        if (this.__ControllerIndex != other.__ControllerIndex || this.__ChannelIndex != other.__ChannelIndex
                || this.__DeviceIndex != other.__DeviceIndex) {
            return false;
        }

        // Comparing lengths first keeps the element loop below inside both arrays.
        if (this.__Parameters.length != other.__Parameters.length) {
            return false;
        }

        for (int i = 0; i < this.__Parameters.length; i++) {
            Object paramA = this.__Parameters[i];
            Object paramB = other.__Parameters[i];
            // A null parameter equals only a null parameter.
            if (!Objects.equals(paramA, paramB)) {
                return false;
            }
        }

        if (this.__IsException != other.__IsException) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the parameters by content, matching the element-by-element
        // comparison in equals.
        return Objects.hash(this.__CommandName, this.__ControllerIndex, this.__ChannelIndex, this.__DeviceIndex,
                Arrays.hashCode(this.__Parameters), this.__IsException);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Example: name RB, indices 1, 0, 2, no exception, parameters {5, "x"} gives "RB: ( 1-0-2
        // false ) Parameters: 5x". %d prints bytes as signed, so (byte) 0xFF appears as -1.
        result.append(String.format("%s: ( %d-%d-%d %b ) Parameters: ", this.__CommandName,
                this.__ControllerIndex, this.__ChannelIndex, this.__DeviceIndex, this.__IsException));
        for (Object param : this.__Parameters) {
            // Parameters are appended with no separator between them; a null parameter prints as
            // null.
            result.append(param);
        }

        return result.toString();
    }
}
