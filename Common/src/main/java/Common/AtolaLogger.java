package Common;

/**
 * Writes the log on standard error: one line a call with its level, and a Throwable with its stack
 * trace.
 */
public final class AtolaLogger {

    public static void Write(String message) {
        WriteLine("LOG", message);
    }

    public static void Write(Throwable ex) {
        WriteLine("LOG", ex);
    }

    public static void WriteInfo(String message) {
        WriteLine("INFO", message);
    }

    public static void WriteWarning(String message) {
        WriteLine("WARNING", message);
    }

    public static void WriteError(String message) {
        WriteLine("ERROR", message);
    }

    public static void WriteError(Throwable ex) {
        WriteLine("ERROR", ex);
    }

    public static void WriteCritical(Throwable ex) {
        WriteLine("CRITICAL", ex);
    }

    /**
     * Both overloads lock the class, so the level prefix and the stack trace that printStackTrace
     * writes to standard error stay together against other writes through this logger.
     */
    private static synchronized void WriteLine(String level, String message) {
        System.err.println(level + ": " + message);
    }

    private static synchronized void WriteLine(String level, Throwable ex) {
        System.err.print(level + ": ");
        ex.printStackTrace();
    }
}
