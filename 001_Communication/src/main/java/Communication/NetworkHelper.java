/*
 * Static helpers for this machine's network settings, driven by shell commands, the network config
 * file and java.net lookups. The host name is cut or zero-padded to a fixed length and cached.
 * That cached value is what the multicast replies carry. IP lookup first finds an active eth
 * device, then reads its address from ifconfig output. Most methods log or swallow errors and
 * return an empty string or false.
 */
package Communication;

import Common.AtolaLogger;
import Common.Helper;
import Common.ShellHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkHelper {

    /**
     * Fixed host name length, applied both when reading and when setting the name.
     */
    public static int HOST_NAME_LENGTH = 12;

    private final static String HOSTNAME_KEY = "HOSTNAME";
    private final static String NETWORK_CONFIG_FILE = "/etc/sysconfig/network";
    private final static String SIMPLE_IP_REGEX = "(\\d+\\.){3}\\d+";
    // the characters that the hostname command takes in a host name
    private final static String HOST_NAME_REGEX = "[A-Za-z0-9][A-Za-z0-9.-]*";

    /**
     * Empty means not yet read. SetHostName overwrites it, so later reads skip the shell.
     */
    private static String __HostnameCached = "";

    /**
     * Probes eth0 through eth99 and returns the first whose Speed line contains "Speed: 10". That
     * covers 10, 100 and 1000 Mb/s links. Returns empty when none match.
     */
    public static String FindUsedEthernetDevice() {

        for (int i = 0; i < 100; i++) {
            String res = ShellHelper.RunShellCommandStdOut("ethtool eth" + i + " | grep Speed");
            if (res.contains("Speed: 10")) {
                return "eth" + i;
            }
        }

        return "";
    }

    public static String GetHostName() {

        if (__HostnameCached.isEmpty()) {
            String hostName = ShellHelper.RunShellCommand("hostname").trim();
            __HostnameCached = GetHostnameOfFixedLength(hostName, HOST_NAME_LENGTH);
        }
        return __HostnameCached;
    }

    /**
     * Cuts long names and pads short ones with zero bytes to the given length. With length 12,
     * "workstation-01" becomes "workstation-", and "box" becomes "box" plus nine zero characters.
     */
    private static String GetHostnameOfFixedLength(String hostname, int length) {

        if (hostname.length() > length) {
            return hostname.substring(0, length);
        } else if (hostname.length() < length) {
            // pad with zero bytes
            return new String(Arrays.copyOf(hostname.getBytes(), length));
        }
        return hostname;
    }

    public static void SetHostName(String hostName) {

        try {
            if (!hostName.matches(HOST_NAME_REGEX)) {
                throw new IllegalArgumentException("hostName: " + hostName);
            }
            // Only long names are cut here; the file and the hostname command get the unpadded
            // name.
            if (hostName.length() > HOST_NAME_LENGTH) {
                hostName = GetHostnameOfFixedLength(hostName, HOST_NAME_LENGTH);
            }

            BufferedReader reader = new BufferedReader(new FileReader(NETWORK_CONFIG_FILE));
            StringBuilder sb = new StringBuilder();

            String line = reader.readLine();

            while (line != null) {

                // Every line containing the key is replaced whole, and all other lines are kept in
                // order.
                if (line.contains(HOSTNAME_KEY)) {
                    line = HOSTNAME_KEY + "=" + hostName;
                }

                sb.append(line);
                sb.append(System.lineSeparator());

                line = reader.readLine();
            }

            reader.close();

            // The root file system is switched to writable only for the write, and back to
            // read-only afterwards. The file is read beforehand while still read-only.
            Helper.RemountRootRW();

            BufferedWriter writer = new BufferedWriter(new FileWriter(NETWORK_CONFIG_FILE));
            writer.write(sb.toString(), 0, sb.length());
            writer.close();

            __HostnameCached = GetHostnameOfFixedLength(hostName, HOST_NAME_LENGTH);

            Helper.RemountRootRO();

            ShellHelper.RunCommandStdOut("hostname", hostName);

        } catch (Exception e) {
            AtolaLogger.WriteError(e);
        }
    }

    /**
     * Returns uppercase hex with no separators, for example 12 characters for a six-byte MAC. An
     * unknown interface or one with no hardware address raises an exception inside the try, which
     * gives an empty string.
     */
    public static String GetMACAddress(String eth) {
        try {
            NetworkInterface network = NetworkInterface.getByName(eth);
            byte[] mac = network.getHardwareAddress();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                sb.append(String.format("%02X", mac[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String GetIP(String eth) {
        try {

            // grep -A1 prints the matching line and the next one; awk takes the second field of
            // that second line. The regex then pulls the first dotted quad out of that field.
            String ifconfig = "ifconfig | grep -A1 " + eth + " | awk 'FNR==2 {print $2}'";
            String inetAddr = ShellHelper.RunShellCommandStdOut(ifconfig);

            Matcher m = Pattern.compile(SIMPLE_IP_REGEX).matcher(inetAddr);
            if (!m.find()) {
                return "";
            }
            return m.group();
        } catch (Exception ex) {
            return "";
        }
    }

    public static String GetIP() {
        String eth = NetworkHelper.FindUsedEthernetDevice();
        return GetIP(eth);
    }

    /**
     * The prefix comes from the interface entry whose address equals the given one. If none
     * matches, -1 is kept and an empty string is returned.
     */
    public static String GetIpMask(String ipAddress) {
        String mask = "";
        try {
            int prefix = -1;
            InetAddress inetAddress = InetAddress.getByName(ipAddress);
            NetworkInterface network = NetworkInterface.getByInetAddress(inetAddress);

            for (InterfaceAddress address : network.getInterfaceAddresses()) {
                if (address.getAddress().equals(inetAddress)) {
                    prefix = address.getNetworkPrefixLength();
                }
            }
            if (prefix > -1) {
                mask = maskPrefixToString(prefix);
            }
        } catch (Exception ex) {
            AtolaLogger.WriteError(ex);
        }

        return mask;
    }

    public static String maskPrefixToString(int prefix) {
        int i = -1 << (32 - prefix);
        return ((i >> 24) & 0xff) + "." + ((i >> 16) & 0xff) + "." + ((i >> 8) & 0xff) + "." + (i & 0xff);
    }

    public static boolean StaticIPIsSet() {
        boolean isSet = false;
        try {
            String bootDevice = Helper.FindBootDevice();
            File f = new File("/dev/" + bootDevice);
            int sectorOffset = 0;
            RandomAccessFile file = new RandomAccessFile(f, "rws");
            try {
                // Reads eight bytes at byte offset 25600 of the boot device. Any non-zero byte
                // means a static address is stored; read errors give false.
                file.seek(25600 + sectorOffset);
                byte[] mainIpAddress = new byte[8];
                file.read(mainIpAddress);

                for (int i = 0; i < mainIpAddress.length; i++) {
                    if (mainIpAddress[i] != 0) {
                        isSet = true;
                        break;
                    }
                }
            } finally {
                file.close();
            }
        } catch (Exception e) {
            AtolaLogger.WriteError(e.getMessage());
        }
        return isSet;
    }
}
