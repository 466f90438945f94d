/*
 * Checks that TcpPacketManager.Stop ends every listening and accepting thread. It sets the link up
 * through TcpPacketManagerTest's setup and stops the manager on its own thread. It then polls the
 * names of all live threads until none of these threads is left or TIMEOUT passes.
 */
package Communication.Tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import Common.TestClient;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TcpPacketManagerStopTest
{
    @Test
    public void StopEndsTheListeningThreads() throws Exception
    {
        final TcpPacketManager manager = TcpPacketManager.Instance();
        // Expected to run before any request goes through the shared manager in this run, since
        // the name starts as "".
        assertEquals("", manager.LastCommand());
        // Reuses the full listen-and-connect setup of TcpPacketManagerTest on the same shared
        // manager.
        TcpPacketManagerTest.ListenAndConnect();
        assertEquals("127.0.0.1", manager.GetIP());
        assertEquals("127.0.0.1", manager.GetRemoteIP());

        // Stop runs on its own thread, so if it hangs, get times out after TIMEOUT ms and fails
        // the test instead of blocking it.
        FutureTask<Void> stop = new FutureTask<Void>(() ->
        {
            manager.Stop();
            return null;
        });
        new Thread(stop).start();
        stop.get(TestClient.TIMEOUT, TimeUnit.MILLISECONDS);

        // Threads may still be ending after Stop returns, so the check is retried every 10 ms up
        // to TIMEOUT.
        final long deadline = System.currentTimeMillis() + TestClient.TIMEOUT;
        while (ListeningThreadsAlive() && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(10);
        }
        assertFalse(ListeningThreadsAlive());
    }

    /**
     * Whether a listening thread, or an accepting thread of the reverse sockets, still runs.
     */
    private static boolean ListeningThreadsAlive()
    {
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            String name = thread.getName();
            // Matches the names given to the gateway's listening threads and to
            // ReverseSocketPool's accepting threads.
            if (thread.isAlive() && (name.startsWith("ClientDataExchanger") || name.startsWith("ReverseSocketPool")))
                return true;
        }
        return false;
    }
}
