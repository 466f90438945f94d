package Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a command line through /bin/sh, or a command with its argument list, and returns what it
 * printed.
 */
public final class ShellHelper {

    /**
     * Returns standard output and standard error together, or "" when the command cannot be run.
     */
    public static String RunShellCommand(String command) {
        // The command goes through sh, so quoting, expansion and pipes apply.
        return Run(new ProcessBuilder("/bin/sh", "-c", command), true);
    }

    /**
     * Returns standard output only, or "" when the command cannot be run.
     */
    public static String RunShellCommandStdOut(String command) {
        return Run(new ProcessBuilder("/bin/sh", "-c", command), false);
    }

    /**
     * Runs the command with its arguments as given, no shell between; returns standard output
     * only, or "" when the command cannot be run.
     */
    public static String RunCommandStdOut(String... command) {
        return Run(new ProcessBuilder(command), false);
    }

    /**
     * Output is read to the end before waitFor, so a child cannot block on a full pipe. Unmerged
     * standard error goes to /dev/null, so it cannot fill an unread pipe either.
     */
    private static String Run(ProcessBuilder builder, boolean withStdErr) {
        if (withStdErr) {
            builder.redirectErrorStream(true);
        } else {
            builder.redirectError(new File("/dev/null"));
        }

        try {
            Process process = builder.start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream inputStream = process.getInputStream();
            byte[] buffer = new byte[4096];
            for (int count = inputStream.read(buffer); count >= 0; count = inputStream.read(buffer)) {
                output.write(buffer, 0, count);
            }
            // The exit status is ignored: a failing command still returns what it printed.
            process.waitFor();
            // Decoded with the platform default charset.
            return output.toString();
        } catch (IOException e) {
            AtolaLogger.WriteError(e);
        } catch (InterruptedException e) {
            // The interrupt flag is kept and "" is returned.
            Thread.currentThread().interrupt();
        }
        return "";
    }
}
