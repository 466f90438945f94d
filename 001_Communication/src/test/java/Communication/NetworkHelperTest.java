/*
 * Checks NetworkHelper's device, address, MAC and masks, reading and setting the host name, and
 * StaticIPIsSet read from the boot device. The tests change the host name, add a veth pair and
 * bind-mount a file over the boot device, so they expect that isolated environment.
 */
package Communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Common.Helper;
import Common.ShellHelper;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Runs inside the test JVM's namespaces only (src/test/bin/java): eth0 198.18.0.1/24 on a veth
 * pair, a tmpfs on /etc/sysconfig, a host name and mounts of its own.
 */
public class NetworkHelperTest {

    @Test
    public void NetworkOfTheUsedEthernetDevice() throws Exception {
        assertEquals("eth0", NetworkHelper.FindUsedEthernetDevice());
        assertEquals("198.18.0.1", NetworkHelper.GetIP("eth0"));
        assertEquals("198.18.0.1", NetworkHelper.GetIP());

        StringBuilder mac = new StringBuilder();
        for (byte b : NetworkInterface.getByName("eth0").getHardwareAddress()) {
            // GetMACAddress is expected as uppercase hex pairs with no separators.
            mac.append(String.format("%02X", b));
        }
        assertEquals(mac.toString(), NetworkHelper.GetMACAddress("eth0"));

        assertEquals("255.255.255.0", NetworkHelper.GetIpMask("198.18.0.1"));
        // the mask of the address asked for, not of another address of its interface
        ShellHelper.RunShellCommand("ip link add mask0 type veth peer name mask1 && ip addr add 10.1.2.3/8 dev mask0"
                + " && ip addr add 192.168.7.1/24 dev mask0");
        assertEquals("255.0.0.0", NetworkHelper.GetIpMask("10.1.2.3"));
        assertEquals("255.255.255.0", NetworkHelper.GetIpMask("192.168.7.1"));
        // Prefix 20 is 8 + 8 + 4 one bits, so the third octet is 11110000, that is 240.
        assertEquals("255.255.240.0", NetworkHelper.maskPrefixToString(20));
    }

    @Test
    public void HostNameIsPaddedAndSetTo12Bytes() throws Exception {
        ShellHelper.RunShellCommand("hostname short");
        assertEquals("short\0\0\0\0\0\0\0", NetworkHelper.GetHostName());

        final String config = "/etc/sysconfig/network";
        Files.write(Paths.get(config), "NETWORKING=yes\nHOSTNAME=short\n".getBytes(StandardCharsets.UTF_8));
        // The 18-character name is cut to its first 12 characters. Only the HOSTNAME line of the
        // file changes, and the running host name follows.
        NetworkHelper.SetHostName("storagebox01-extra");
        assertEquals("NETWORKING=yes\nHOSTNAME=storagebox01\n", new String(Files.readAllBytes(Paths.get(config)), StandardCharsets.UTF_8));
        assertEquals("storagebox01", ShellHelper.RunShellCommand("hostname").trim());
        assertEquals("storagebox01", NetworkHelper.GetHostName());

        NetworkHelper.SetHostName("node");
        assertEquals("NETWORKING=yes\nHOSTNAME=node\n", new String(Files.readAllBytes(Paths.get(config)), StandardCharsets.UTF_8));
        assertEquals("node", ShellHelper.RunShellCommand("hostname").trim());
        // GetHostName pads to 12 characters with NULs: node has 4, so 8 follow.
        assertEquals("node\0\0\0\0\0\0\0\0", NetworkHelper.GetHostName());

        // a name that is no host name changes nothing and runs nothing
        NetworkHelper.SetHostName("x\nhostname y");
        assertEquals("NETWORKING=yes\nHOSTNAME=node\n", new String(Files.readAllBytes(Paths.get(config)), StandardCharsets.UTF_8));
        assertEquals("node", ShellHelper.RunShellCommand("hostname").trim());
    }

    @Test
    public void StaticIPIsSetWhenTheBootDeviceHoldsAnAddress() throws Exception {
        final String device = "/dev/" + Helper.FindBootDevice();
        assertTrue(new File(device).exists());
        File image = File.createTempFile("boot", ".img");
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            // The file ends 512 bytes past offset 25600 and starts all zeros, so StaticIPIsSet
            // must give false until four address bytes are written at 25600 + 3.
            file.setLength(25600 + 512);
        }
        ShellHelper.RunShellCommand("mount --bind " + image + " " + device);
        try {
            assertFalse(NetworkHelper.StaticIPIsSet());
            try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
                file.seek(25600 + 3);
                file.write(new byte[]{(byte) 198, 18, 0, 7});
            }
            assertTrue(NetworkHelper.StaticIPIsSet());
        } finally {
            // The unmount runs in finally, so the boot device is restored even when an assertion
            // fails.
            ShellHelper.RunShellCommand("umount " + device);
            image.delete();
        }
    }
}
