/*
 * Starts MulticastServerThread on an interface and sends pings to its group and port from a socket
 * bound to the response port. It checks which pings get an answer and what the answer holds. Each
 * test ends with Stop.
 */
package Communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import Common.ShellHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;

/**
 * Runs inside the test JVM's namespaces only (src/test/bin/java): eth0 198.18.0.1/24 with a route
 * for multicast, and a host name of its own.
 */
public class MulticastServerThreadTest {

    /**
     * Pings are zero except their first two bytes, so only length and first byte vary between
     * them.
     */
    private static byte[] Ping(int length, byte signature) {
        byte[] ping = new byte[length];
        ping[0] = signature;
        ping[1] = 0x0a;
        return ping;
    }

    private static final InetSocketAddress GROUP = new InetSocketAddress(MulticastServerThread.DEFAULT_GROUP_ADDRESS,
            MulticastServerThread.DEFAULT_GROUP_PORT);

    /**
     * Sends the ping to the group and returns the answer; throws SocketTimeoutException when none
     * comes.
     */
    private static byte[] Ask(DatagramSocket client, byte[] ping) throws Exception {
        client.send(new DatagramPacket(ping, ping.length, GROUP));
        // The 64-byte buffer exceeds the 30-byte answer; getLength gives the real size.
        DatagramPacket answer = new DatagramPacket(new byte[64], 64);
        client.receive(answer);
        return Arrays.copyOf(answer.getData(), answer.getLength());
    }

    @Test
    public void DiscoveryPingIsAnsweredWithAddressMacAndHostName() throws Exception {
        // Sets the host name the answer must carry.
        ShellHelper.RunShellCommand("hostname discovery");
        MulticastServerThread server = new MulticastServerThread("eth0");
        server.start();

        InetAddress local = InetAddress.getByName("198.18.0.1");
        try (DatagramSocket client = new DatagramSocket(new InetSocketAddress(local, MulticastServerThread.DEFAULT_RESPONSE_PORT))) {
            // Each unanswered ping waits out this 1.5 s timeout, which is how a refused ping is
            // detected.
            client.setSoTimeout(1500);
            // Lengths 11 and 13, and first byte 0xfb, must all go unanswered; only the 12-byte
            // ping starting with 0xfa below is answered.
            for (byte[] ping : new byte[][]{Ping(11, (byte) 0xfa), Ping(13, (byte) 0xfa), Ping(12, (byte) 0xfb)}) {
                try {
                    Ask(client, ping);
                    throw new AssertionError("Answered " + ping.length + " bytes from " + ping[0]);
                } catch (SocketTimeoutException expected) {
                }
            }

            byte[] data = Ask(client, Ping(12, (byte) 0xfa));
            // The 30-byte answer echoes the ping's two leading bytes and has 1 at offset 4. It
            // holds the IPv4 address at 8 to 11, the six-byte MAC at 12 to 17 and the host name,
            // padded with NULs to 12 bytes, at 18 to 29.
            assertEquals(30, data.length);
            assertArrayEquals(new byte[]{(byte) 0xfa, 0x0a}, Arrays.copyOfRange(data, 0, 2));
            assertEquals(1, data[4]);
            assertArrayEquals(local.getAddress(), Arrays.copyOfRange(data, 8, 12));
            assertArrayEquals(NetworkInterface.getByName("eth0").getHardwareAddress(), Arrays.copyOfRange(data, 12, 18));
            assertArrayEquals("discovery\0\0\0".getBytes(), Arrays.copyOfRange(data, 18, 30));
        }

        server.Stop();
        assertFalse(server.isAlive());
    }

    @Test
    public void InterfaceWithoutHardwareAddressAnswersWithAZeroMac() throws Exception {
        // Multicast is turned on for lo and the client sends through lo, so the ping reaches a
        // server bound to that interface.
        ShellHelper.RunShellCommand("ip link set lo multicast on");
        MulticastServerThread server = new MulticastServerThread("lo");
        server.start();

        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (MulticastSocket client = new MulticastSocket(new InetSocketAddress(local, MulticastServerThread.DEFAULT_RESPONSE_PORT))) {
            client.setNetworkInterface(NetworkInterface.getByName("lo"));
            client.setSoTimeout(1500);
            byte[] data = Ask(client, Ping(12, (byte) 0xfa));
            assertArrayEquals(local.getAddress(), Arrays.copyOfRange(data, 8, 12));
            assertArrayEquals(new byte[6], Arrays.copyOfRange(data, 12, 18));
        }

        server.Stop();
    }
}
