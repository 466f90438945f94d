package Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class Helper {

    private static final String DEVICE_PREFIX = "/dev/";

    /**
     * The command's output and exit status are dropped, so a failed remount is not reported here.
     */
    public static void RemountRootRW() {
        ShellHelper.RunShellCommand("mount -o remount,rw /");
    }

    public static void RemountRootRO() {
        ShellHelper.RunShellCommand("mount -o remount,ro /");
    }

    /**
     * Returns the name under /dev of the disk that holds the mounted root file system: sda for
     * /dev/sda1, vda for /dev/vda; "" when the root is not on a device.
     */
    public static String FindBootDevice() {
        String device = "";
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            // The last matching line wins, since a later mount of / covers the earlier ones.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] fields = line.split(" ");
                // A root not mounted from a /dev path, such as an overlay, is skipped.
                if (fields.length > 1 && fields[1].equals("/") && fields[0].startsWith(DEVICE_PREFIX)) {
                    device = fields[0].substring(DEVICE_PREFIX.length());
                }
            }

            // A partition's entry under /sys/class/block lies in the folder of its disk.
            File block = new File("/sys/class/block/" + device);
            if (!device.isEmpty() && new File(block, "partition").exists()) {
                // For example, /sys/class/block/sda1 resolves to a path ending in sda/sda1, whose
                // parent is sda.
                device = block.getCanonicalFile().getParentFile().getName();
            }
        } catch (IOException e) {
            // On a read error the name found so far is returned, which may be "" or still the
            // partition.
            AtolaLogger.WriteError(e);
        }
        return device;
    }

    /**
     * Sleeps; on an interrupt it keeps the thread's interrupt flag and returns.
     */
    public static void ThreadSleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
