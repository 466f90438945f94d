/*
 * Gathers the default port numbers, a second set of ports under the COSSACK prefix, the server
 * send and receive timeouts, and the one-byte tags that mark each data field's type.
 */
package Communication;

public final class CommunicationConstants
{
    /**
     * No port number repeats across the DEFAULT and COSSACK sets.
     */
    public static final int    DEFAULT_GPIO_PORT             = 4333;
    public static final int    DEFAULT_SOCKET_POOL_PORT      = 4440;
    public static final int    DEFAULT_LARGE_PORT            = 4555;
    public static final int    DEFAULT_RESERVE_PORT          = 4666;
    public static final int    DEFAULT_NOTIFY_PORT           = 4777;
    public static final int    DEFAULT_INFORMATION_PORT      = 4888;
    public static final int    DEFAULT_PING_PORT             = 4999;
    public static final int    DEFAULT_SERVER_CLIENT_PORT    = 4650;

    public static final int    COSSACK_GPIO_PORT              =  3773;
    public static final int    COSSACK_SEND_RECEIVE_PORT      =  4774;
    public static final int    COSSACK_NOTIFY_PORT            =  5775;

    /**
     * Send and receive timeouts share the same value, 60000.
     */
    public static final int    SERVER_RECEIVE_TIMEOUT        = 60000;
    public static final int    SERVER_SEND_TIMEOUT           = 60000;

    // Data field type tags
    public static final byte DATAFIELD_TYPE_OBJECT = 0;
    public static final byte DATAFIELD_TYPE_ARRAY = 1;
    public static final byte DATAFIELD_TYPE_STRING = 2;
    public static final byte DATAFIELD_TYPE_CHAR = 3;
    public static final byte DATAFIELD_TYPE_INT32 = 4;
    public static final byte DATAFIELD_TYPE_BYTE = 5;
    public static final byte DATAFIELD_TYPE_SBYTE = 6;
    public static final byte DATAFIELD_TYPE_INT16 = 7;
    /**
     * Java has no unsigned integer types, so a value under one of the unsigned tags can exceed the
     * range of the Java type of the same width.
     */
    public static final byte DATAFIELD_TYPE_UINT16 = 8;
    public static final byte DATAFIELD_TYPE_UINT32 = 9;
    public static final byte DATAFIELD_TYPE_INT64 = 10;
    public static final byte DATAFIELD_TYPE_UINT64 = 11;
    /**
     * Tags run from 0 to 21, with 12 left unassigned; a tag of 12 or above 21 matches no constant
     * here.
     */
    public static final byte DATAFIELD_TYPE_BOOLEAN = 13;
    public static final byte DATAFIELD_TYPE_DATETIME = 14;
    public static final byte DATAFIELD_TYPE_DECIMAL = 15;
    public static final byte DATAFIELD_TYPE_DOUBLE = 16;
    public static final byte DATAFIELD_TYPE_GUID = 17;
    public static final byte DATAFIELD_TYPE_SINGLE = 18;
    public static final byte DATAFIELD_TYPE_TIMESPAN = 19;
    public static final byte DATAFIELD_TYPE_ENUM = 20;
    public static final byte DATAFIELD_TYPE_ENUM_FLAGS = 21;
}
