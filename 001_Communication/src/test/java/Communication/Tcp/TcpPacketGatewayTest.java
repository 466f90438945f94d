/*
 * Tests a TcpPacketGateway end to end against one TestClient connected to every port of the link.
 * The gateway is built once for the class. Its listener releases ESTABLISHED when the link
 * connects and queues each received event in RECEIVED; both are static and shared by every test.
 * Client-to-server checks write through the client and take the next event off the queue.
 * Server-to-client checks call the gateway and read what arrives on the client's socket; where the
 * gateway call blocks for an answer, it runs on its own thread while the test plays the client's
 * side.
 */
package Communication.Tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteArrayList;
import Common.TestClient;

import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.CommunicationConstants;
import Communication.DataPacket;
import Communication.DataReceivedEventObject;
import Communication.IDataListener;
import Communication.IQuickCommandSerializer;
import Communication.IQuickCommandSerializerFactory;

import java.net.SocketTimeoutException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

public class TcpPacketGatewayTest {
    /**
     * One port per reverse socket, counting up from DEFAULT_RESERVE_PORT; Ports(p, 4) gives p,
     * p+1, p+2, p+3.
     */
    static final int[] REVERSE_PORTS = Ports(CommunicationConstants.DEFAULT_RESERVE_PORT, ReverseSocketPool.REVERSE_SOCKET_COUNT);
    static final int POOL_PORT = CommunicationConstants.DEFAULT_SOCKET_POOL_PORT;
    static final BinaryDataFormatter FORMATTER = new BinaryDataFormatter();
    /**
     * Static and never cleared, so each test must take off every event it causes, or a later
     * test's poll gets a stale one.
     */
    static final LinkedBlockingQueue<DataReceivedEventObject> RECEIVED = new LinkedBlockingQueue<DataReceivedEventObject>();
    /**
     * Starts with no permits, so tryAcquire in Connect waits until ConnectionEstablished releases
     * one.
     */
    static final Semaphore ESTABLISHED = new Semaphore(0);
    static TcpPacketGateway __Gateway;
    static TestClient __Client;

    static int[] Ports(int firstPort, int count) {
        return IntStream.range(firstPort, firstPort + count).toArray();
    }

    /**
     * Every socket of the link: pool, reverse, iSCSI large, large, GPIO, notify, information, ping.
     */
    static int[] AllPorts() {
        // flatMapToInt keeps the groups in the order Stream.of lists them, and each group keeps
        // its own order, so the client gets one flat array of ports.
        return Stream.of(Ports(POOL_PORT, SocketPool.SOCKET_COUNT), REVERSE_PORTS,
                Ports(CommunicationConstants.ISCSI_LARGE_DATA_PORT, CommunicationConstants.ISCSI_LARGE_SOCKET_COUNT),
                new int[]{CommunicationConstants.DEFAULT_LARGE_PORT, CommunicationConstants.DEFAULT_GPIO_PORT,
                        CommunicationConstants.DEFAULT_NOTIFY_PORT, CommunicationConstants.DEFAULT_INFORMATION_PORT,
                        CommunicationConstants.DEFAULT_PING_PORT}).flatMapToInt(IntStream::of).toArray();
    }

    /**
     * Listens, connects a client to every socket and waits for ConnectionEstablished.
     */
    @BeforeClass
    public static void ListenAndConnect() throws Exception {
        // Each serializer the factory creates hands out the shared FORMATTER, the same one the
        // tests use to build and read packets.
        __Gateway = new TcpPacketGateway(new IDataListener() {
            @Override
            public void ConnectionEstablished() {
                ESTABLISHED.release();
            }

            @Override
            public void DataRecieved(DataReceivedEventObject eventObject) {
                RECEIVED.add(eventObject);
            }
        }, new IQuickCommandSerializerFactory() {
            @Override
            public IQuickCommandSerializer Create() {
                return new IQuickCommandSerializer() {
                    @Override
                    public BinaryDataFormatter Formatter() {
                        return FORMATTER;
                    }
                };
            }
        });
        __Gateway.Listen();
        // Runs only after Listen has returned, so the client connects to a gateway that is already
        // listening.
        Connect();
    }

    static void Connect() throws Exception {
        // Clears any permit left from an earlier connection, so the wait below can only be
        // satisfied by this connection's ConnectionEstablished.
        ESTABLISHED.drainPermits();
        __Client = new TestClient(AllPorts());
        // Fails the setup if ConnectionEstablished does not fire within TestClient.TIMEOUT ms of
        // the client connecting.
        assertTrue(ESTABLISHED.tryAcquire(TestClient.TIMEOUT, TimeUnit.MILLISECONDS));
        assertTrue(__Gateway.IsConnected());
    }

    /**
     * Always one argument, 7, so a given name serializes to bytes the tests can rebuild and
     * compare with assertArrayEquals.
     */
    static byte[] Command(String name) {
        return FORMATTER.Serialize(new DataPacket(new CommandPacket(name, new Object[]{7})));
    }

    /**
     * poll returns null after TIMEOUT ms with no event, and GetByteData then throws, which fails
     * the calling test.
     */
    static DataReceivedEventObject SendToServer(int port, byte[] data) throws Exception {
        __Client.Write(port, data);
        DataReceivedEventObject eventObject = RECEIVED.poll(TestClient.TIMEOUT, TimeUnit.MILLISECONDS);
        assertArrayEquals(data, eventObject.GetByteData());
        assertEquals(port, eventObject.Port());
        return eventObject;
    }

    /**
     * The list holds listBytes and its linked CopyBuffer holds bufferBytes. The tests expect both
     * to go out back to back: {1, 2} with {3, 4, 5} arrives as {1, 2, 3, 4, 5}.
     */
    static ByteArrayList ListWithLinkedBuffer(byte[] listBytes, byte[] bufferBytes) {
        ByteArrayList list = new ByteArrayList(listBytes.length, false);
        list.Add(listBytes, 0, listBytes.length);
        CopyBuffer buffer = CopyBufferManager.Instance().Allocate(bufferBytes.length);
        buffer.Buffer().put(bufferBytes);
        list.SetLinkedBuffer(buffer);
        return list;
    }

    @Test
    public void PacketsReachTheListenerWithTheirSocket() throws Exception {
        // The second pool socket, then GPIO, notify and information. Only the event from the
        // information port should be flagged as an information request.
        for (int port : new int[]{POOL_PORT + 1, CommunicationConstants.DEFAULT_GPIO_PORT,
                CommunicationConstants.DEFAULT_NOTIFY_PORT, CommunicationConstants.DEFAULT_INFORMATION_PORT}) {
            DataReceivedEventObject eventObject = SendToServer(port, Command("P" + port));
            assertEquals(port == CommunicationConstants.DEFAULT_INFORMATION_PORT, eventObject.IsInformationRequest());
        }
    }

    @Test
    public void SendRepliesOnTheSocketTheDataCameOn() throws Exception {
        // The event's SocketInfo names the pool socket that carried "RS", and both Send calls
        // below reply on it.
        SocketInfo socketInfo = SendToServer(POOL_PORT, Command("RS")).SocketInfo();

        assertTrue(__Gateway.Send(socketInfo, Command("RB")));
        assertArrayEquals(Command("RB"), __Client.Read(POOL_PORT));

        // A list with a linked buffer reaches the client as one run of bytes, list part first.
        assertTrue(__Gateway.Send(socketInfo, ListWithLinkedBuffer(new byte[]{1, 2}, new byte[]{3, 4, 5})));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, __Client.Read(POOL_PORT));
    }

    @Test
    public void PingIsAnsweredAndOtherDataIsNot() throws Exception {
        final int port = CommunicationConstants.DEFAULT_PING_PORT;
        // The gateway is expected to answer each of these two-byte packets with its bytes swapped.
        __Client.Write(port, new byte[]{(byte) 0xA0, (byte) 0xD0});
        assertArrayEquals(new byte[]{(byte) 0xD0, (byte) 0xA0}, __Client.Read(port));
        __Client.Write(port, new byte[]{(byte) 0xB1, (byte) 0xC3});
        assertArrayEquals(new byte[]{(byte) 0xC3, (byte) 0xB1}, __Client.Read(port));

        // This pair gets no answer, so the read must time out after 500 ms.
        __Client.Write(port, new byte[]{(byte) 0xA0, (byte) 0xD1});
        try {
            __Client.Read(port, 500);
            throw new AssertionError("Wrong ping data was answered");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void NotifySendsTheSerializedPacket() throws Exception {
        // Only the command name is checked on the client's side; the arguments are not read back.
        __Gateway.Notify(new DataPacket(new CommandPacket("GSFM", new Object[]{"status", 3L})));
        assertEquals("GSFM", FORMATTER.DeserializeCommandName(__Client.Read(CommunicationConstants.DEFAULT_NOTIFY_PORT)));
    }

    /**
     * SendWithAnswer blocks until the client answers, so it runs in a FutureTask on its own
     * thread. The client finds which reverse port got the request and writes "RS" and then "ID"
     * there. The answer must be the "ID" packet, the one matching nameToValidate, not the "RS"
     * that came first.
     */
    static void AssertSendWithAnswer() throws Exception {
        final byte[] request = Command("ID");
        final ByteArrayList requestList = new ByteArrayList(request.length, false);
        requestList.Add(request, 0, request.length);
        FutureTask<byte[]> answer = new FutureTask<byte[]>(() -> __Gateway.SendWithAnswer(requestList, "ID"));
        new Thread(answer).start();

        int port = __Client.WaitForData(REVERSE_PORTS);
        assertArrayEquals(request, __Client.Read(port));
        __Client.Write(port, Command("RS"));
        __Client.Write(port, Command("ID"));
        assertArrayEquals(Command("ID"), answer.get(TestClient.TIMEOUT, TimeUnit.MILLISECONDS));
    }

    @Test
    public void ServerToClientRequests() throws Exception {
        AssertSendWithAnswer();

        ByteArrayList list = new ByteArrayList(1, false);
        list.Add(new byte[]{9}, 0, 1);
        // Returns without waiting for a reply; the byte lands on whichever reverse socket the
        // gateway picked.
        __Gateway.SendWithoutAnswer(list);
        assertArrayEquals(new byte[]{9}, __Client.Read(__Client.WaitForData(REVERSE_PORTS)));

        ByteArrayList large = ListWithLinkedBuffer(new byte[]{1}, new byte[]{2, 3, 4, 5, 6, 7});
        __Gateway.SendLarge(large, 0);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7}, __Client.Read(CommunicationConstants.DEFAULT_LARGE_PORT));
        // The test expects the linked buffer to be handed back to CopyBufferManager after sending,
        // so the next allocation of the same size, 6, returns that same buffer.
        assertSame(large.LinkedBuffer(), CopyBufferManager.Instance().Allocate(6));
    }

    @Test
    public void ClientThatDropsAndConnectsAgainGetsAWorkingLink() throws Exception {
        // Closing every client socket must make the gateway report the link as down within TIMEOUT
        // ms; the loop polls every 10 ms.
        __Client.Close();
        final long deadline = System.currentTimeMillis() + TestClient.TIMEOUT;
        while (__Gateway.IsConnected() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(__Gateway.IsConnected());
        // Waits a further 500 ms after the drop before connecting anew.
        Thread.sleep(500);

        // After reconnecting, both directions must work again: a packet reaches the listener, and
        // a request through a reverse socket gets its answer.
        Connect();
        SendToServer(POOL_PORT, Command("RS"));
        AssertSendWithAnswer();
    }
}
