package Communication;

/**
 * One mapping of a class name on this host (the server) to its name on the remote client.
 */
final class ClassMapping
{
    private final String __HostName;
    private final String __RemoteName;

    /**
     * Keeps both names as given; nothing here checks them for null or duplicates.
     */
    ClassMapping(String hostName, String remoteName)
    {
        __HostName = hostName;
        __RemoteName = remoteName;
    }

    String HostName()
    {
        return __HostName;
    }

    String RemoteName()
    {
        return __RemoteName;
    }
}
