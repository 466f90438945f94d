/*
 * Connects a gateway through TcpPacketGatewayTest.ListenAndConnect and stops it. It then checks
 * that no ClientDataExchanger thread named for the ports in the loop is still alive.
 */
package Communication.Tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import Common.TestClient;

import Communication.CommunicationConstants;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TcpPacketGatewayStopTest {

    @Test
    public void StopEndsTheListeningThreads() throws Exception {
        TcpPacketGatewayTest.ListenAndConnect();
        final TcpPacketGateway gateway = TcpPacketGatewayTest.__Gateway;
        assertEquals("127.0.0.1", gateway.GetIP());
        assertEquals("127.0.0.1", gateway.GetRemoteIP());

        // Stop runs on its own thread so that get gives up after TestClient.TIMEOUT with a
        // TimeoutException instead of hanging the test.
        FutureTask<Void> stop = new FutureTask<Void>(() -> {
            gateway.Stop();
            return null;
        });
        new Thread(stop).start();
        stop.get(TestClient.TIMEOUT, TimeUnit.MILLISECONDS);

        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (int port : new int[]{CommunicationConstants.DEFAULT_SOCKET_POOL_PORT, CommunicationConstants.DEFAULT_GPIO_PORT,
                    CommunicationConstants.DEFAULT_NOTIFY_PORT, CommunicationConstants.DEFAULT_INFORMATION_PORT}) {
                assertFalse(thread.getName(), thread.getName().equals("ClientDataExchanger: " + port) && thread.isAlive());
            }
        }
    }
}
