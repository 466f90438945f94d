package Communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import Common.ShellHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;

/**
 * Runs inside the test JVM's namespaces only (src/test/bin/java): eth0 198.18.0.1/24 with a route
 * for multicast, and a host name of its own.
 */
public class MulticastServerThreadTest {

    private static byte[] Ping(int length, byte signature) {
        byte[] ping = new byte[length];
        ping[0] = signature;
        ping[1] = 0x0a;
        return ping;
    }

    @Test
    public void DiscoveryPingIsAnsweredWithAddressMacAndHostName() throws Exception {
        ShellHelper.RunShellCommand("hostname discovery");
        MulticastServerThread server = new MulticastServerThread("eth0");
        server.start();

        InetAddress local = InetAddress.getByName("198.18.0.1");
        InetSocketAddress group = new InetSocketAddress(MulticastServerThread.DEFAULT_GROUP_ADDRESS, MulticastServerThread.DEFAULT_GROUP_PORT);
        try (DatagramSocket client = new DatagramSocket(new InetSocketAddress(local, MulticastServerThread.DEFAULT_RESPONSE_PORT))) {
            client.setSoTimeout(1500);
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            for (byte[] ping : new byte[][]{Ping(11, (byte) 0xfa), Ping(13, (byte) 0xfa), Ping(12, (byte) 0xfb)}) {
                client.send(new DatagramPacket(ping, ping.length, group));
                try {
                    client.receive(answer);
                    throw new AssertionError("Answered " + ping.length + " bytes from " + ping[0]);
                } catch (SocketTimeoutException expected) {
                }
            }

            byte[] ping = Ping(12, (byte) 0xfa);
            client.send(new DatagramPacket(ping, ping.length, group));
            client.receive(answer);
            byte[] data = Arrays.copyOf(answer.getData(), answer.getLength());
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
}
