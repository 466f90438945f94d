/*
 * Tests the TcpPacketManager facade with two TestClients: one on the client-to-server ports and
 * one on the reverse and large ports. Listen runs once for the class on the shared manager. The
 * listener queues events in RECEIVED and releases ESTABLISHED on connection. Packets are built by
 * hand as a bare command-name field, the part that LastCommand reads. The tests cover both
 * directions, the ping answer, and the reconnection that follows bytes sent on the large socket.
 */
package Communication.Tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteArrayList;
import Common.TestClient;

import Communication.CommunicationConstants;
import Communication.DataReceivedEventObject;
import Communication.IDataListener;

import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class TcpPacketManagerTest
{
    static final int POOL_PORT = CommunicationConstants.DEFAULT_SOCKET_POOL_PORT;
    static final int LARGE_PORT = CommunicationConstants.DEFAULT_LARGE_PORT;
    /**
     * The reverse ports first, then the large port, so the first REVERSE_SOCKET_COUNT entries are
     * exactly the reverse sockets.
     */
    static final int[] REVERSE_PORTS = Ports(CommunicationConstants.DEFAULT_RESERVE_PORT, ReverseSocketPool.REVERSE_SOCKET_COUNT, LARGE_PORT);
    static final LinkedBlockingQueue<DataReceivedEventObject> RECEIVED = new LinkedBlockingQueue<DataReceivedEventObject>();
    static final Semaphore ESTABLISHED = new Semaphore(0);
    static final TcpPacketManager MANAGER = TcpPacketManager.Instance();
    /**
     * The client's sockets from client to server (pool, GPIO, notify, information, ping), and
     * from server to client (reverse and large).
     */
    static TestClient __Client, __ServerToClient;

    /**
     * Consecutive ports from firstPort, then the other ports given.
     */
    static int[] Ports(int firstPort, int count, int... otherPorts)
    {
        // For example, Ports(p, 4, q) gives p, p+1, p+2, p+3, q.
        int[] ports = new int[count + otherPorts.length];
        for (int i = 0; i < count; i++)
        {
            ports[i] = firstPort + i;
        }
        System.arraycopy(otherPorts, 0, ports, count, otherPorts.length);
        return ports;
    }

    /**
     * Listens, connects a client to every socket and waits for ConnectionEstablished.
     */
    @BeforeClass
    public static void ListenAndConnect() throws Exception
    {
        MANAGER.Listen(new IDataListener()
        {
            @Override
            public void ConnectionEstablished()
            {
                ESTABLISHED.release();
            }

            @Override
            public void DataRecieved(DataReceivedEventObject eventObject)
            {
                RECEIVED.add(eventObject);
            }
        });
        __ServerToClient = new TestClient(REVERSE_PORTS);
        __Client = new TestClient(Ports(POOL_PORT, SocketPool.SOCKET_COUNT, CommunicationConstants.DEFAULT_GPIO_PORT,
                CommunicationConstants.DEFAULT_NOTIFY_PORT, CommunicationConstants.DEFAULT_INFORMATION_PORT,
                CommunicationConstants.DEFAULT_PING_PORT));
        // Both clients are connected by now, so a single ConnectionEstablished is expected for the
        // whole link.
        AssertEstablished();
    }

    static void AssertEstablished() throws Exception
    {
        // Waits up to TIMEOUT ms for the next ConnectionEstablished release.
        assertTrue(ESTABLISHED.tryAcquire(TestClient.TIMEOUT, TimeUnit.MILLISECONDS));
        assertTrue(MANAGER.IsConnected());
    }

    /**
     * A serialized command's leading name field.
     */
    static byte[] Command(String name)
    {
        // One tag byte plus a 4-byte length, then the name: "ID" gives 7 bytes. Length and size
        // come from name.length(), which matches the byte count only for the ASCII names used
        // here.
        return ByteBuffer.allocate(5 + name.length()).order(ByteOrder.LITTLE_ENDIAN)
                .put(CommunicationConstants.DATAFIELD_TYPE_STRING).putInt(name.length()).put(name.getBytes()).array();
    }

    static ByteArrayList List(byte[] bytes)
    {
        ByteArrayList list = new ByteArrayList(bytes.length, false);
        list.Add(bytes, 0, bytes.length);
        return list;
    }

    @Test
    public void PacketsReachTheListenerWithTheirPort() throws Exception
    {
        // The second pool socket, GPIO and information; only the information port's event should
        // be flagged as an information request.
        for (int port : new int[]{POOL_PORT + 1, CommunicationConstants.DEFAULT_GPIO_PORT, CommunicationConstants.DEFAULT_INFORMATION_PORT})
        {
            __Client.Write(port, Command("P" + port));
            DataReceivedEventObject eventObject = RECEIVED.poll(TestClient.TIMEOUT, TimeUnit.MILLISECONDS);
            assertArrayEquals(Command("P" + port), eventObject.GetByteData());
            assertEquals(port, eventObject.Port());
            assertEquals(port == CommunicationConstants.DEFAULT_INFORMATION_PORT, eventObject.IsInformationRequest());
        }
    }

    @Test
    public void SendReachesTheSocketOfThePort() throws Exception
    {
        for (int port : new int[]{POOL_PORT + 2, CommunicationConstants.DEFAULT_GPIO_PORT, CommunicationConstants.DEFAULT_INFORMATION_PORT})
        {
            // Send with a port number writes to the client's socket on that same port, for pool,
            // GPIO and information ports alike.
            MANAGER.Send(Command("S" + port), port);
            assertArrayEquals(Command("S" + port), __Client.Read(port));
        }
    }

    @Test
    public void PingIsAnsweredAndOtherDataIsNot() throws Exception
    {
        final int port = CommunicationConstants.DEFAULT_PING_PORT;
        // The two bytes are expected back swapped.
        __Client.Write(port, new byte[]{(byte) 0xA0, (byte) 0xD0});
        assertArrayEquals(new byte[]{(byte) 0xD0, (byte) 0xA0}, __Client.Read(port));

        // This pair gets no answer, so the read must time out after 500 ms.
        __Client.Write(port, new byte[]{(byte) 0xB1, (byte) 0xC3});
        try
        {
            __Client.Read(port, 500);
            throw new AssertionError("Wrong ping data was answered");
        }
        catch (SocketTimeoutException expected)
        {
        }
    }

    /**
     * SendWithAnswer blocks, so it runs in a FutureTask while this thread answers from whichever
     * reverse port got the request. The client writes "RS" and then "ID", and the answer must be
     * the "ID" packet. LastCommand must then hold "ID", the name read from the request.
     */
    static void AssertSendWithAnswer() throws Exception
    {
        final ByteArrayList request = List(Command("ID"));
        FutureTask<byte[]> answer = new FutureTask<byte[]>(() -> MANAGER.SendWithAnswer(request, "ID"));
        new Thread(answer).start();

        int port = __ServerToClient.WaitForData(REVERSE_PORTS);
        assertArrayEquals(Command("ID"), __ServerToClient.Read(port));
        __ServerToClient.Write(port, Command("RS"));
        __ServerToClient.Write(port, Command("ID"));
        assertArrayEquals(Command("ID"), answer.get(TestClient.TIMEOUT, TimeUnit.MILLISECONDS));
        assertEquals("ID", MANAGER.LastCommand());
    }

    static void AssertSendLarge() throws Exception
    {
        // One byte in the list and three in the linked buffer must arrive on the large port as {1,
        // 2, 3, 4}.
        ByteArrayList list = List(new byte[]{1});
        CopyBuffer buffer = CopyBufferManager.Instance().Allocate(3);
        buffer.Buffer().put(new byte[]{2, 3, 4});
        list.SetLinkedBuffer(buffer);
        MANAGER.SendLarge(list);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, __ServerToClient.Read(LARGE_PORT));
    }

    @Test
    public void ServerToClientRequests() throws Exception
    {
        // Notify passes the bytes through as they are, to the client's notify port.
        MANAGER.Notify(Command("GSFM"));
        assertArrayEquals(Command("GSFM"), __Client.Read(CommunicationConstants.DEFAULT_NOTIFY_PORT));

        AssertSendLarge();
        AssertSendWithAnswer();

        // Returns without an answer, yet still records the request's name, so LastCommand becomes
        // "AO".
        MANAGER.SendWithoutAnswer(List(Command("AO")));
        assertArrayEquals(Command("AO"), __ServerToClient.Read(__ServerToClient.WaitForData(REVERSE_PORTS)));
        assertEquals("AO", MANAGER.LastCommand());
    }

    @Test
    public void BytesOnTheLargeSocketDropTheLinkAndTheClientConnectsAgain() throws Exception
    {
        // A byte sent to the server on the large socket must drop the whole link. IsConnected
        // turns false, and each reverse socket is shut, so the client's read ends with
        // EOFException.
        __ServerToClient.Write(LARGE_PORT, new byte[]{1});
        final long deadline = System.currentTimeMillis() + TestClient.TIMEOUT;
        while (MANAGER.IsConnected() && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(10);
        }
        assertFalse(MANAGER.IsConnected());
        // Only the reverse sockets are checked, not the large port at the end of REVERSE_PORTS.
        for (int i = 0; i < ReverseSocketPool.REVERSE_SOCKET_COUNT; i++)
        {
            try
            {
                __ServerToClient.Read(REVERSE_PORTS[i]);
                throw new AssertionError("A reverse socket was not shut");
            }
            catch (EOFException expected)
            {
            }
        }

        __ServerToClient.Close();
        // Removes any stale permit, so only the new connection can satisfy AssertEstablished.
        ESTABLISHED.drainPermits();
        __ServerToClient = new TestClient(REVERSE_PORTS);
        AssertEstablished();
        // After reconnecting only the server-to-client side, requests through the reverse sockets
        // and the large socket must work again.
        AssertSendWithAnswer();
        AssertSendLarge();
    }
}
