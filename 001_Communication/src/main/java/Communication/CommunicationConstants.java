package Communication;

/**
 * Port numbers, socket counts, timeouts and serialized field type tags shared by both ends of the
 * link.
 */
public final class CommunicationConstants {
    public static final int DEFAULT_GPIO_PORT = 4333;
    /**
     * Default TCP/IP listener socket pool port.
     */
    public static final int DEFAULT_SOCKET_POOL_PORT = 4440;
    /**
     * Default TCP/IP listener large data port.
     */
    public static final int DEFAULT_LARGE_PORT = 4555;
    /**
     * Number of sockets opened on the large data port.
     */
    public static final int LARGE_SOCKET_COUNT = 1;
    /**
     * Default TCP/IP listener reserve port.
     */
    public static final int DEFAULT_RESERVE_PORT = 4666;
    /**
     * Default TCP/IP listener notify port.
     */
    public static final int DEFAULT_NOTIFY_PORT = 4777;
    /**
     * Default TCP/IP listener information port.
     */
    public static final int DEFAULT_INFORMATION_PORT = 4888;
    /**
     * Default TCP/IP listener ping port.
     */
    public static final int DEFAULT_PING_PORT = 4999;
    /**
     * Default TCP/IP listener large data port for iSCSI.
     */
    public static final int ISCSI_LARGE_DATA_PORT = 5555;
    /**
     * iSCSI large data uses three sockets, unlike the single one used on the normal large data
     * port.
     */
    public static final int ISCSI_LARGE_SOCKET_COUNT = 3;
    /**
     * Default TCP/IP listener server-client communication port.
     */
    public static final int DEFAULT_SERVER_CLIENT_PORT = 4650;
    /**
     * Server receive timeout in milliseconds.
     */
    public static final int SERVER_RECEIVE_TIMEOUT = 60000;
    /**
     * Server send timeout in milliseconds.
     */
    public static final int SERVER_SEND_TIMEOUT = 60000;
    /**
     * Type tags written into serialized data fields. The numbers are the wire format, so existing
     * values must not be renumbered. The value 12 is not assigned.
     */
    public static final byte DATAFIELD_TYPE_OBJECT = 0;
    public static final byte DATAFIELD_TYPE_ARRAY = 1;
    public static final byte DATAFIELD_TYPE_STRING = 2;
    public static final byte DATAFIELD_TYPE_CHAR = 3;
    public static final byte DATAFIELD_TYPE_INT32 = 4;
    public static final byte DATAFIELD_TYPE_BYTE = 5;
    public static final byte DATAFIELD_TYPE_SBYTE = 6;
    public static final byte DATAFIELD_TYPE_INT16 = 7;
    public static final byte DATAFIELD_TYPE_UINT16 = 8;
    public static final byte DATAFIELD_TYPE_UINT32 = 9;
    public static final byte DATAFIELD_TYPE_INT64 = 10;
    public static final byte DATAFIELD_TYPE_UINT64 = 11;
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
