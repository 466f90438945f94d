/*
 * Runs the server side of a framed TCP link: each packet is a 6-byte header (start signature,
 * 24-bit little-endian length, two end signatures) followed by that many payload bytes. Listen
 * starts the common and reverse socket pools and four fixed-port sockets (notify, GPIO, ping,
 * information); a ClientDataExchanger thread accepts one client on a port through
 * InitializeSocketInternal and then loops on RecieveDataFromClient, which answers pings and passes
 * other packets to the IDataListener. Outgoing frames go through Send, which writes header then
 * data while holding the SocketInfo's monitor. SendWithAnswer and SendWithoutAnswer borrow a
 * reverse socket, send with retries, and free it afterwards. Connection state lives in the
 * SocketInfo objects, and IsConnected combines them.
 */
package Communication.Tcp;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteArrayList;
import Common.Helper;

import Communication.CommunicationConstants;
import Communication.DataPacket;
import Communication.DataReceivedEventObject;
import Communication.IDataListener;
import Communication.IPacketGateway;
import Communication.IQuickCommandSerializerFactory;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class TcpPacketGateway implements IPacketGateway {

    /**
     * Thread serving one port: it opens a server socket, waits for a client, then reads packets
     * until asked to stop or until the connection drops, in which case it listens again. Any
     * Throwable escaping the loop is logged and ends the thread.
     */
    protected class ClientDataExchanger extends Thread {

        private final SocketInfoWithListener __SocketInfo;
        /**
         * Volatile so a StopListening call from another thread is seen by run. It is only checked
         * between packets, so a thread blocked reading a header keeps waiting until data arrives
         * or the socket fails.
         */
        private volatile boolean __StopListening;

        public ClientDataExchanger(SocketInfoWithListener socketInfo) {
            super("ClientDataExchanger: " + socketInfo.Port());
            __SocketInfo = socketInfo;
        }

        protected void StopListening() {
            __StopListening = true;
        }

        @Override
        public void run() {
            try {
                boolean isSocketConnected = true;
                do {
                    System.gc();
                    // Blocks in accept until a client connects. The server socket is closed after
                    // one accept, so each pass of the outer loop serves exactly one client.
                    InitializeSocketInternal(__SocketInfo);
                    isSocketConnected = true;
                    // ConnectionEstablished fires only when every socket counted by IsConnected is
                    // up, so threads that connect earlier skip it and a later one triggers it.
                    if (IsConnected()) {
                        __DataListener.ConnectionEstablished();
                    }

                    while (!__StopListening) {
                        // False means the connection was lost or a ping was rejected; that ends
                        // the inner loop and leads to a new accept.
                        isSocketConnected = RecieveDataFromClient(__SocketInfo);
                        if (!isSocketConnected) {
                            break;
                        }
                    }

                    // A dropped socket that belongs to the common pool also shuts down all reverse
                    // sockets before this thread listens again.
                    if (!isSocketConnected && __CommonSockets.IsSocketInPool(__SocketInfo)) {
                        __ReverseSockets.ShutdownSockets();
                    }
                } while (!isSocketConnected);

            } catch (Throwable ex) {
                AtolaLogger.WriteError(ex);
            }
        }

    }

    /**
     * Ping request and answer pairs: RecieveDataFromClient compares an incoming ping packet byte
     * for byte with each request and replies with the matching answer.
     */
    private final static byte[] PING_ANSWER = new byte[]{(byte) 0xD0, (byte) 0xA0};
    private final static byte[] PING_DATA = new byte[]{(byte) 0xA0, (byte) 0xD0};
    private final static byte[] PING_ANSWER_ISCSI = new byte[] {(byte) 0xC3, (byte) 0xB1};
    private final static byte[] PING_DATA_ISCSI = new byte[] {(byte) 0xB1, (byte) 0xC3};

    /**
     * Used as the receive buffer size of large sockets, as their data buffer length, and as the
     * chunk size in SendBytes; the send buffer of large sockets is twice this value.
     */
    private static final int MAX_BUFFER_SIZE = 2098152;
    /**
     * Data buffer length for the notify, GPIO and information sockets, and the starting capacity
     * of the GPIO cache.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8 * 1024;

    /**
     * Bytes 0, 4 and 5 of a header must equal these signatures; bytes 1 to 3 carry the length.
     */
    private static final byte HEADER_SIZE = 6;
    private static final byte HEADER_SIGNATURE_START = (byte) 0xA0;
    private static final byte HEADER_SIGNATURE_END_1 = (byte) 0xD0;
    private static final byte HEADER_SIGNATURE_END_2 = (byte) 0xF0;

    private final SocketInfoWithListener __NotifySocketInfo, __GPIOSocketInfo, __InformationSocketInfo, __PingSocketInfo;
    private final ReverseSocketPool __ReverseSockets;
    private final SocketPool __CommonSockets;
    /**
     * Reused for every packet read on the GPIO socket and cleared at the start of each ReceiveData
     * call there, so packets built from it must be taken out through ToArray before the next read.
     */
    private final ByteArrayList __GPIOCache;
    private final IDataListener __DataListener;
    /**
     * Keeps the lines of one log entry (port or socket description, then the error) together when
     * several exchanger threads fail at once.
     */
    private final Object __LogLock = new Object();

    /**
     * Creates no connections: the four fixed sockets start as unconnected placeholders, replaced
     * by accepted sockets in InitializeSocketInternal once Listen runs.
     */
    public TcpPacketGateway(IDataListener dataListener, IQuickCommandSerializerFactory serializerFactory) {
        __DataListener = dataListener;
        __ReverseSockets = new ReverseSocketPool(serializerFactory);
        __CommonSockets = new SocketPool(serializerFactory);
        __GPIOSocketInfo = new SocketInfoWithListener(CommunicationConstants.DEFAULT_GPIO_PORT, new Socket(), serializerFactory.Create());
        __NotifySocketInfo = new SocketInfoWithListener(CommunicationConstants.DEFAULT_NOTIFY_PORT, new Socket(), serializerFactory.Create());
        __InformationSocketInfo = new SocketInfoWithListener(CommunicationConstants.DEFAULT_INFORMATION_PORT, new Socket(), serializerFactory.Create());
        __PingSocketInfo = new SocketInfoWithListener(CommunicationConstants.DEFAULT_PING_PORT, new Socket(), serializerFactory.Create());
        __GPIOCache = new ByteArrayList(DEFAULT_BUFFER_SIZE, false);
    }

    // Returns false when no client was accepted
    private boolean InitializeSocketInternal(final SocketInfo socketInfo)
            throws IOException {
        final int port = socketInfo.Port();
        ServerSocket serverSocket = new ServerSocket(port);
        // The arguments rank bandwidth highest, latency next and connection time lowest. The
        // receive buffer set on the server socket carries over to the sockets it accepts.
        serverSocket.setPerformancePreferences(0, 1, 2);
        serverSocket.setReceiveBufferSize(MAX_BUFFER_SIZE);

        socketInfo.SetServerSocket(serverSocket);

        // Null means accept failed; ListenInternal has already closed the server socket in either
        // case.
        Socket socket = ListenInternal(serverSocket);
        if (socket == null) {
            return false;
        }
        // Buffered so that a header and its data are written into memory first and leave together
        // on the flush in SendData.
        OutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());

        socketInfo.SetSocket(socket);
        final byte[] dataBuffer;

        // The choice rests only on the port number: notify, GPIO and information get 8 KiB
        // buffers, while every other port, the ping and pool sockets included, gets
        // MAX_BUFFER_SIZE buffers and enlarged socket buffers.
        if (port == __NotifySocketInfo.Port()
                || port == __GPIOSocketInfo.Port()
                || port == __InformationSocketInfo.Port()) {
            dataBuffer = new byte[DEFAULT_BUFFER_SIZE];
        } else {
            socketInfo.Socket().setSendBufferSize(2 * MAX_BUFFER_SIZE);
            socketInfo.Socket().setReceiveBufferSize(MAX_BUFFER_SIZE);
            dataBuffer = new byte[MAX_BUFFER_SIZE];
        }

        socketInfo.SetInputStream(socket.getInputStream());
        socketInfo.SetOutputStream(outputStream);
        // One header buffer per socket, reused for every header sent or received on it.
        socketInfo.SetHeaderBuffer(new byte[HEADER_SIZE]);
        socketInfo.SetDataBuffer(dataBuffer);
        return true;
    }

    // Header layout: start signature, 24-bit little-endian length, two end signature bytes
    private void FillHeader(int dataLength, byte[] headerBuffer) {

        final int byte4 = 0xFF & (dataLength >> 24);
        if (byte4 > 0) {
            throw new UnsupportedOperationException("Too large TCP packet length: " + dataLength);
        }

        headerBuffer[0] = HEADER_SIGNATURE_START;
        headerBuffer[1] = (byte) (0xFF & dataLength);
        headerBuffer[2] = (byte) (0xFF & (dataLength >> 8));
        headerBuffer[3] = (byte) (0xFF & (dataLength >> 16));
        headerBuffer[4] = HEADER_SIGNATURE_END_1;
        headerBuffer[5] = HEADER_SIGNATURE_END_2;
    }

    /**
     * The announced length covers the list's own bytes plus its linked buffer, matching SendData,
     * which writes both in that order; for example 36 list bytes and a 4096-byte linked buffer
     * give 4132.
     */
    private void FillHeader(ByteArrayList data, byte[] headerBuffer) {
        int dataSize = data.Size();
        if (data.LinkedBuffer() != null) {
            dataSize += data.LinkedBuffer().Size();
        }
        FillHeader(dataSize, headerBuffer);
    }

    /**
     * Splits an array that holds several frames back to back. A packetLength of zero or more means
     * headerBuffer already holds the first header, so the first payload starts at index 0; after
     * each packet, packetLength is set to -1 and the next six bytes are read as a header. Example:
     * 3 payload bytes, then a header announcing 2, then 2 bytes (11 in all) yields packets of 3
     * and 2 bytes.
     */
    private void ParseMultiplePackets(int packetLength, byte[] headerBuffer, byte[] bytes, ArrayList<byte[]> parsedPackets)
            throws TcpCommunicationException {
        int index = 0;
        try {
            do {
                if (packetLength < 0) {
                    System.arraycopy(bytes, index, headerBuffer, 0, headerBuffer.length);
                    index += headerBuffer.length;
                    if (ValidateHeaderByte(headerBuffer, 0) == 0 || ValidateHeaderByte(headerBuffer, 4) == 0
                            || ValidateHeaderByte(headerBuffer, 5) == 0) {
                        throw new TcpCommunicationException("Wrong packet header. Unable to parse incoming byte data");
                    }
                    // A header ending exactly at the end of the array stops parsing without adding
                    // a packet for it.
                    if (index == bytes.length) {
                        break;
                    } else if (index > bytes.length) {
                        throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (1)");
                    }
                }

                packetLength = GetPacketLength(headerBuffer);
                byte[] onePacket = new byte[packetLength];
                System.arraycopy(bytes, index, onePacket, 0, onePacket.length);
                index += onePacket.length;
                if (index > bytes.length) {
                    throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (2)");
                }

                parsedPackets.add(onePacket);
                packetLength = -1;
            } while (index < bytes.length);
        } catch (ArrayIndexOutOfBoundsException e) {
            AtolaLogger.WriteCritical(e);
            throw new TcpCommunicationException("Packet length > bytes.length. Unable to parse incoming byte data");
        }

    }

    /**
     * Only fills the buffered stream; nothing reaches the network until SendData flushes. A write
     * failure marks the socket disconnected before rethrowing, and a length-limit exception from
     * FillHeader is not caught here.
     */
    private void SendHeader(SocketInfo socketInfo, byte[] data)
            throws IOException {

        FillHeader(data.length, socketInfo.HeaderBuffer());

        try {
            socketInfo.OutputStream().write(socketInfo.HeaderBuffer());
        } catch (IOException e) {
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteCritical(e);
            throw e;
        }
    }

    private void SendHeader(SocketInfo socketInfo, ByteArrayList data)
            throws IOException {

        FillHeader(data, socketInfo.HeaderBuffer());

        try {
            socketInfo.OutputStream().write(socketInfo.HeaderBuffer());
        } catch (IOException e) {
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteCritical(e);
            throw e;
        }
    }

    /**
     * Reads one byte at a time. ValidateHeaderByte returns 0 on a signature mismatch, so stray
     * bytes are skipped until six bytes form a valid header. Example: 00 A0 10 00 00 D0 F0 stays
     * at index 0 for 00, then fills indexes 0 to 5 and returns 16. A read of zero or fewer bytes
     * counts as a lost connection.
     */
    private int ReceiveHeader(SocketInfo socketInfo)
            throws IOException {
        int readBytes;
        byte[] headerBuffer = socketInfo.HeaderBuffer();

        // Reads byte by byte; a signature mismatch restarts the header from index 0
        for (int bufferIndex = 0; bufferIndex < HEADER_SIZE; ) {
            readBytes = socketInfo.InputStream().read(headerBuffer, bufferIndex, 1);
            if (readBytes <= 0) {
                socketInfo.UnsetConnectedNow();
                throw new IOException("Connection with client was lost");
            }

            bufferIndex = ValidateHeaderByte(headerBuffer, bufferIndex);

        }

        return GetPacketLength(headerBuffer);
    }

    /**
     * Little-endian 24-bit value from bytes 1 to 3, masked so that bytes above 0x7F are not
     * sign-extended; the range is 0 to 16,777,215.
     */
    private int GetPacketLength(byte[] bytes) {
        return (bytes[1] & 0x00FF) | (bytes[2] & 0x00FF) << 8 | (bytes[3] & 0x00FF) << 16;
    }

    /**
     * Returns the next index when the byte fits its position and 0 when a signature byte does not;
     * length bytes are always accepted. ReceiveHeader uses the 0 to restart, while
     * ParseMultiplePackets treats it as an error. Indexes outside 0 to 5 throw.
     */
    private int ValidateHeaderByte(byte[] headerBuffer, int bufferIndex) {
        byte readByte = headerBuffer[bufferIndex];
        switch (bufferIndex) {
            case 0:
                if (readByte != HEADER_SIGNATURE_START) {
                    return 0;
                }
                break;
            case 1:
            case 2:
            case 3:
                break;
            case 4:
                if (readByte != HEADER_SIGNATURE_END_1) {
                    return 0;
                }
                break;
            case 5:
                if (readByte != HEADER_SIGNATURE_END_2) {
                    return 0;
                }
                break;
            default:
                throw new UnsupportedOperationException("ValidateReadByte: bufferIndex = " + bufferIndex);
        }

        return bufferIndex + 1;
    }

    /**
     * Writes in chunks of at most MAX_BUFFER_SIZE. Example: 5,000,000 bytes go out as 2,098,152 +
     * 2,098,152 + 803,696. A dataSize of 0 makes one zero-length write.
     */
    private void SendBytes(int dataSize, OutputStream outputStream, byte[] bytesToSend)
            throws IOException {
        int sentBytes = 0;
        do {
            int bytesCount = dataSize - sentBytes;
            int size = bytesCount > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE : bytesCount;
            outputStream.write(bytesToSend, sentBytes, size);
            sentBytes += size;
        } while (sentBytes < dataSize);
    }

    /**
     * The flush runs in finally, so the header and data buffered by SendHeader are pushed out
     * after a successful write and a flush is still attempted after a failure.
     */
    private void SendData(SocketInfo socketInfo, byte[] data)
            throws TcpCommunicationException, IOException {
        try {
            SendBytes(data.length, socketInfo.OutputStream(), data);
        } catch (IOException e) {
            socketInfo.UnsetConnectedNow();
            throw e;
        } finally {
            socketInfo.OutputStream().flush();
        }
    }

    /**
     * Sends the list's bytes (the fixed cache for a fixed list, otherwise its array), then the
     * contents of its linked CopyBuffer. The ByteBuffer's monitor is held while its position is
     * set to 0, read and rewound, so other users of the same buffer see the position unchanged.
     * The linked buffer is freed here only when FreeLinkedBufferAfterSend is set;
     * SendInternalWithRetry clears that flag so it can resend the same buffer.
     */
    private void SendData(SocketInfo socketInfo, ByteArrayList data)
            throws TcpCommunicationException, IOException {
        OutputStream outputStream = socketInfo.OutputStream();

        CopyBuffer linkedBuffer = data.LinkedBuffer();
        ByteBuffer byteBuffer = null;
        try {
            byte[] bytesToSend = data.IsFixed() ? data.FixedCache() : data.Array();
            int dataSize = data.Size();
            SendBytes(dataSize, outputStream, bytesToSend);
            if (linkedBuffer == null) {
                return;
            }

            byteBuffer = linkedBuffer.Buffer();
            if (byteBuffer == null) {
                return;
            }

            synchronized (byteBuffer) {
                byteBuffer.position(0);

                byte[] bufferData;
                // Large sockets copy through their preallocated data buffer; the others allocate
                // an array of exactly the linked size for each send.
                if (socketInfo.IsLargeSocket()) {
                    bufferData = socketInfo.DataBuffer();
                } else {
                    bufferData = new byte[linkedBuffer.Size()];
                }
                byteBuffer.get(bufferData, 0, linkedBuffer.Size());
                SendBytes(linkedBuffer.Size(), outputStream, bufferData);
                byteBuffer.rewind();
            }
        } catch (IOException e) {
            socketInfo.UnsetConnectedNow();
            throw e;
        } catch (UnsupportedOperationException e) {
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteCritical(e);
            return;
        } finally {
            if (linkedBuffer != null
                    && data.FreeLinkedBufferAfterSend()) {
                CopyBufferManager.Instance().Free(linkedBuffer);
            }
            outputStream.flush();
        }
    }

    private void LogListeningSocket(ServerSocket serverSocket) {
        synchronized (__LogLock) {
            AtolaLogger.WriteInfo("Listening: " + serverSocket.getLocalPort());
        }
    }

    private void LogSocketException(Socket socket, Exception e) {
        if (socket == null) {
            return;
        }

        synchronized (__LogLock) {
            AtolaLogger.WriteInfo("Port: " + socket.getLocalPort());
            AtolaLogger.WriteError(e);
        }
    }

    private void LogSocketException(SocketInfo socketInfo, Exception e) {
        if (socketInfo == null) {
            return;
        }

        synchronized (__LogLock) {
            AtolaLogger.Write(socketInfo.toString());
            AtolaLogger.WriteError(e);
        }
    }

    /**
     * Reads exactly packetLength bytes in reads no larger than the socket's data buffer. Example:
     * 20,000 bytes over an 8 KiB buffer take reads of up to 8192, 8192 and 3616. End of stream or
     * an IOException before the full length raises a TcpCommunicationException. The result
     * normally holds one packet; ParseMultiplePackets splits the array when it is longer than
     * packetLength.
     */
    private ArrayList<byte[]> ReceiveData(SocketInfo socketInfo, int packetLength)
            throws TcpCommunicationException {
        int bytesRead = 0;
        InputStream inputStream = socketInfo.InputStream();
        byte[] headerBuffer = socketInfo.HeaderBuffer();
        byte[] dataBuffer = socketInfo.DataBuffer();
        // The GPIO socket is recognised by comparing input streams, not SocketInfo objects.
        final boolean isGPIOThread = inputStream.equals(__GPIOSocketInfo.InputStream());
        if (isGPIOThread) {
            __GPIOCache.Clear();
        }
        final ByteArrayList allBytes = isGPIOThread ? __GPIOCache : new ByteArrayList(packetLength, false);
        ArrayList<byte[]> result = new ArrayList<byte[]>(1);

        do {
            try {
                int remainedBytes = Math.min(dataBuffer.length, packetLength - bytesRead);
                int nextBytesRead = inputStream.read(dataBuffer, 0, remainedBytes);
                if (nextBytesRead < 0) {
                    break;
                }
                bytesRead += nextBytesRead;
                allBytes.Add(dataBuffer, 0, nextBytesRead);
            } catch (IOException e) {
                socketInfo.UnsetConnectedNow();
                AtolaLogger.WriteError(e);
                break;
            }

        } while (bytesRead < packetLength);

        // A zero-length packet passes this check after a single zero-length read.
        if (bytesRead == packetLength) {
            final byte[] bytes = isGPIOThread ? allBytes.ToArray() : allBytes.Array();
            if (bytes.length > packetLength) {
                ParseMultiplePackets(packetLength, headerBuffer, bytes, result);
            } else {
                result.add(bytes);
            }
            return result;
        } else {
            throw new TcpCommunicationException("bytesRead != packetLengths:" + bytesRead);
        }
    }

    /**
     * Same chunked read as ReceiveData, but always into a new list and with no splitting;
     * SendWithAnswer uses it to read one reply on a reverse socket.
     */
    private ByteArrayList ReceiveAnswerData(SocketInfo socketInfo, int packetLength)
            throws TcpCommunicationException {
        ByteArrayList allBytes = new ByteArrayList(packetLength, false);
        byte[] dataBuffer = socketInfo.DataBuffer();

        int bytesRead = 0;

        do {
            try {

                int remainedBytes = Math.min(dataBuffer.length, packetLength - bytesRead);
                int nextBytesRead = socketInfo.InputStream().read(dataBuffer, 0, remainedBytes);
                if (nextBytesRead < 0) {
                    break;
                }
                bytesRead += nextBytesRead;
                allBytes.Add(dataBuffer, 0, nextBytesRead);
            } catch (IOException e) {
                socketInfo.UnsetConnectedNow();
                AtolaLogger.WriteError(e);
                break;
            }

        } while (bytesRead < packetLength);

        if (bytesRead == packetLength) {
            return allBytes;
        } else {
            throw new TcpCommunicationException("bytesRead != packetLengths:" + bytesRead);
        }
    }

    /**
     * Accepts one client and closes the server socket in finally, so the port stops accepting
     * until InitializeSocketInternal opens a new one. Exceptions are logged and not rethrown; the
     * result is null if accept itself failed. LogSocketException ignores a null socket.
     */
    private Socket ListenInternal(ServerSocket serverSocket) throws IOException {
        Socket result = null;
        try {
            LogListeningSocket(serverSocket);

            result = serverSocket.accept();

            AtolaLogger.WriteInfo("Connected: " + serverSocket.getLocalPort());

            SetSocketOptions(result);

            AtolaLogger.WriteInfo(" Client '" + result.getInetAddress().toString() + "' connected to port " + result.getLocalPort());

        } catch (SocketException e) {
            LogSocketException(result, e);
        } catch (Exception e) {
            LogSocketException(result, e);
        } finally {
            serverSocket.close();
        }

        return result;
    }

    /**
     * Two uppercase hex digits; Formatter treats a negative Byte as unsigned, so (byte) 0xA0 gives
     * "A0".
     */
    private String ToHex(byte value) {
        return String.format("%02X", value);
    }

    /**
     * Logs only for local ports 4650 to 4700 and a length of exactly 36, writing up to 40 bytes in
     * hex.
     */
    private void Dump(String prefix, Socket socket, byte[] bytes, int byteLength) {
        if (socket.getLocalPort() < 4650 || socket.getLocalPort() > 4700) {
            return;
        }

        if (byteLength != 36) {
            return;
        }

        StringBuilder sb = new StringBuilder(prefix
                + " "
                + socket.getLocalPort()
                + ": "
                + "("
                + byteLength
                + ")"
                + " ");

        int size = Math.min(40, byteLength);
        for (int i = 0; i < size; i++) {
            sb.append(ToHex(bytes[i]));
            sb.append(" ");
        }

        AtolaLogger.Write(sb.toString());
    }

    /**
     * Same filters as the array form, applied to the list's own size. With a linked buffer the
     * printed length is the total; a fixed list's bytes come first, then linked bytes at the index
     * minus the list size, and more than 40 linked bytes also adds the last ten after " ... ".
     */
    private void Dump(String prefix, Socket socket, ByteArrayList bytes) {
        if (socket.getLocalPort() < 4650 || socket.getLocalPort() > 4700) {
            return;
        }

        if (bytes.Size() != 36) {
            return;
        }

        if (bytes.LinkedBuffer() == null) {
            Dump(prefix, socket, bytes.IsFixed() ? bytes.FixedCache() : bytes.Array(), bytes.Size());
        } else {
            int linkedBufferSize = bytes.LinkedBuffer().Size();
            int totalSize = bytes.Size() + linkedBufferSize;

            StringBuilder sb = new StringBuilder(prefix
                    + " "
                    + socket.getLocalPort()
                    + ": "
                    + "("
                    + totalSize
                    + ")"
                    + " ");

            int size = Math.min(40, linkedBufferSize);

            for (int i = 0; i < size; i++) {
                if (bytes.IsFixed() && bytes.Size() > i) {
                    sb.append(ToHex(bytes.FixedCache()[i]));
                } else {
                    sb.append(ToHex(bytes.LinkedBuffer().Buffer().get(i - bytes.Size())));
                }
                sb.append(" ");
            }

            if (linkedBufferSize > 40) {
                sb.append(" ... ");

                for (int i = linkedBufferSize - 10; i < linkedBufferSize; i++) {
                    sb.append(ToHex(bytes.LinkedBuffer().Buffer().get(i)));
                    sb.append(" ");
                }
            }

            AtolaLogger.Write(sb.toString());
        }
    }

    /**
     * Reads one header and its payload. It returns false when the header read fails with a socket
     * or I/O error, when the ping answer fails, or when a ping packet does not match. It returns
     * true otherwise, including when reading or dispatching the payload fails.
     */
    private boolean RecieveDataFromClient(SocketInfoWithListener socketInfo)
            throws IOException, TcpCommunicationException {
        int packetLength = -1;

        final InputStream inputStream = socketInfo.InputStream();
        final OutputStream outputStream = socketInfo.OutputStream();
        final Socket socket = socketInfo.Socket();
        try {
            if (outputStream == null) {
                throw new IllegalArgumentException("outputStream");
            }
            if (inputStream == null) {
                throw new IllegalArgumentException("inputStream");
            }
            if (socket == null) {
                throw new IllegalArgumentException("socket");
            }

            // The socket is marked connected before the blocking header read, so it counts as
            // connected while waiting for a client packet.
            socketInfo.SetConnectedNow();
            packetLength = ReceiveHeader(socketInfo);
        } catch (SocketTimeoutException e) {
            socketInfo.UnsetConnectedNow();
            LogSocketException(socketInfo, e);
            if (socketInfo == __GPIOSocketInfo) {
                return false;
            }
        } catch (SocketException e) {
            socketInfo.UnsetConnectedNow();
            LogSocketException(socketInfo, e);
            return false;
        } catch (IOException e) {
            socketInfo.UnsetConnectedNow();
            LogSocketException(socketInfo, e);
            return false;
        } catch (ThreadDeath e) {
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteInfo("Port: " + socket.getLocalPort());
            AtolaLogger.WriteInfo(e.getMessage());
        } catch (Exception e) {
            socketInfo.UnsetConnectedNow();
            LogSocketException(socketInfo, e);
            return false;
        }

        try {
            ArrayList<byte[]> bytePackets = ReceiveData(socketInfo, packetLength);
            for (int i = 0; i < bytePackets.size(); i++) {
                byte[] byteData = bytePackets.get(i);

                if (byteData.length <= 0) {
                    continue;
                }

                // On the ping socket the first non-empty packet decides the result: an exact match
                // is answered with its pair, and anything else drops the connection so the
                // exchanger listens again.
                if (socketInfo == __PingSocketInfo) {
                    if (Arrays.equals(byteData, PING_DATA)) {
                        return PingAnswer(PING_ANSWER);
                    }
                    if (Arrays.equals(byteData, PING_DATA_ISCSI)) {
                        return PingAnswer(PING_ANSWER_ISCSI);
                    }
                    AtolaLogger.WriteWarning("Wrong ping data");
                    return false;
                }

                // Each non-empty packet is passed on with the socket it came from; the flag marks
                // packets from the information socket.
                if (__DataListener != null) {
                    boolean isInformationRequest = socketInfo == __InformationSocketInfo;
                    DataReceivedEventObject eventObj = new DataReceivedEventObject(this, byteData, socketInfo, isInformationRequest);
                    __DataListener.DataRecieved(eventObj);
                }
            }
            return true;
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            return true;
        }
    }

    /**
     * A TcpCommunicationException is logged and returns false, which ends this ping connection's
     * read loop.
     */
    private boolean PingAnswer(byte[] pingAnswer) {
        try {
            Send(__PingSocketInfo, pingAnswer);
            return true;
        } catch (TcpCommunicationException ex) {
            AtolaLogger.WriteError(ex);
            return false;
        }
    }

    /**
     * Reads one framed reply on the calling thread. It returns null after logging any failure, so
     * callers must check for null.
     */
    private byte[] ReceiveAnswerFromClient(SocketInfo socketInfo)
            throws TcpCommunicationException {
        final InputStream inputStream = socketInfo.InputStream();
        final OutputStream outputStream = socketInfo.OutputStream();
        final Socket socket = socketInfo.Socket();
        try {
            if (outputStream == null) {
                throw new IllegalArgumentException("outputStream");
            }
            if (inputStream == null) {
                throw new IllegalArgumentException("inputStream");
            }
            if (socket == null) {
                throw new IllegalArgumentException("socket");
            }

            int packetLength = ReceiveHeader(socketInfo);
            ByteArrayList byteData = ReceiveAnswerData(socketInfo, packetLength);
            return byteData.Array();

        } catch (SocketTimeoutException e) {
            LogSocketException(socketInfo, e);
        } catch (SocketException e) {
            LogSocketException(socketInfo, e);
        } catch (IOException e) {
            LogSocketException(socketInfo, e);
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
        }

        return null;
    }

    /**
     * Holding the SocketInfo's monitor keeps header and data of concurrent senders on one socket
     * from interleaving. An IOException returns false; SendHeader and SendData have already marked
     * the socket disconnected.
     */
    public boolean Send(SocketInfo socketInfo, byte[] data)
            throws TcpCommunicationException {
        try {
            synchronized (socketInfo) {
                SendHeader(socketInfo, data);
                SendData(socketInfo, data);
            }
        } catch (IOException e) {
            AtolaLogger.WriteError(e);
            return false;
        }
        return true;
    }

    public boolean Send(SocketInfo socketInfo, ByteArrayList data)
            throws TcpCommunicationException {
        try {
            synchronized (socketInfo) {
                SendHeader(socketInfo, data);
                SendData(socketInfo, data);
            }
        } catch (IOException e) {
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteError(e);
            return false;
        }

        return true;
    }

    /**
     * Makes one attempt, then up to 120 more with a 100 ms pause after each failure (about 12
     * seconds), each requiring IsConnected first. The linked buffer is kept across attempts and
     * freed exactly once in finally, whatever the outcome.
     */
    private boolean SendInternalWithRetry(final SocketInfo socketInfo, final ByteArrayList data) throws TcpCommunicationException {
        try {
            data.SetFreeLinkedBufferAfterSend(false);
            boolean hasConnection = IsConnected() && Send(socketInfo, data);
            if (!hasConnection) {
                for (int i = 0; i < 120; i++) {
                    if (IsConnected() && Send(socketInfo, data)) {
                        return true;
                    } else {
                        Helper.ThreadSleep(100);
                    }
                }
                return false;
            } else {
                return true;
            }
        } finally {
            if (data.LinkedBuffer() != null) {
                CopyBufferManager.Instance().Free(data.LinkedBuffer());
            }
        }
    }

    /**
     * Disables Nagle's algorithm so small frames go out at once instead of waiting to be merged.
     */
    private void SetSocketOptions(Socket socket)
            throws SocketException {
        socket.setTcpNoDelay(true);
        socket.setPerformancePreferences(0, 1, 2);
    }

    /**
     * Shutting down and closing the sockets makes blocked reads in the exchanger threads fail,
     * which sends them back to listening.
     */
    void ShutdownSockets() throws IOException {
        __CommonSockets.ForEach(new Function<SocketInfoWithListener, Void>() {
            @Override
            public Void apply(SocketInfoWithListener f) {
                Preconditions.checkNotNull(f);
                ShutdownSocket(f.Socket());
                return null;
            }
        });
        ShutdownSocket(__NotifySocketInfo.Socket());
        ShutdownSocket(__GPIOSocketInfo.Socket());
        ShutdownSocket(__InformationSocketInfo.Socket());
        ShutdownSocket(__PingSocketInfo.Socket());
    }

    /**
     * Failures from pool sockets are logged so the remaining ones are still stopped; failures from
     * the four fixed sockets propagate and skip the ones after them.
     */
    void Stop() throws InterruptedException, IOException {
        __CommonSockets.ForEach(new Function<SocketInfoWithListener, Void>() {
            @Override
            public Void apply(SocketInfoWithListener socketInfo) {
                try {
                    socketInfo.StopListening();
                } catch (InterruptedException | IOException ex) {
                    AtolaLogger.Write(ex);
                }
                return null;
            }
        });
        __ReverseSockets.Stop();
        __NotifySocketInfo.StopListening();
        __GPIOSocketInfo.StopListening();
        __InformationSocketInfo.StopListening();
        __PingSocketInfo.StopListening();
    }

    /**
     * Uses the reverse socket at the given index directly, with no Allocate or Free; a failure
     * after all retries becomes "Connection lost".
     */
    void SendLarge(ByteArrayList data, int index) throws TcpCommunicationException {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        if (!SendInternalWithRetry(__ReverseSockets.GetLarge(index), data)) {
            throw new TcpCommunicationException("Connection lost");
        }
    }

    /**
     * Serializes with the notify socket's own serializer and sends once, without retries.
     */
    void Notify(DataPacket dataPacket) throws TcpCommunicationException {
        if (dataPacket == null) {
            throw new IllegalArgumentException("dataPacket");
        }

        byte[] data = __NotifySocketInfo.GetSerializer().Formatter().Serialize(dataPacket);
        if (!Send(__NotifySocketInfo, data)) {
            throw new TcpCommunicationException("Connection lost");
        }
    }

    /**
     * Borrows a reverse socket, sends with retries and reads one reply. When nameToValidate is
     * non-empty, the reply's command name must match; one mismatched reply is logged and skipped
     * by reading another, and a second mismatch, a null reply or a failed send throws. The socket
     * goes back to the pool in every case.
     */
    byte[] SendWithAnswer(ByteArrayList data, String nameToValidate) throws TcpCommunicationException, InterruptedException {
        Preconditions.checkNotNull(data);

        final boolean validateAnswer = (nameToValidate != null && !nameToValidate.isEmpty());
        SocketInfo reverseSocketInfo = __ReverseSockets.Allocate();
        if (reverseSocketInfo == null) {
            throw new TcpCommunicationException("Allocated socket == null");
        }
        try {
            if (SendInternalWithRetry(reverseSocketInfo, data)) {
                byte[] answer = ReceiveAnswerFromClient(reverseSocketInfo);
                if (answer != null) {
                    if (!validateAnswer) {
                        return answer;
                    }
                    String commandName = reverseSocketInfo.GetSerializer().Formatter().DeserializeCommandName(answer);
                    if (nameToValidate.equals(commandName)) {
                        return answer;
                    }
                    AtolaLogger.Write(String.format("[COMMAND %s)] WRONG ANSWER : %s", nameToValidate, commandName));
                    answer = ReceiveAnswerFromClient(reverseSocketInfo);
                    if (answer != null
                            && nameToValidate.equals(reverseSocketInfo.GetSerializer().Formatter().DeserializeCommandName(answer))) {
                        return answer;
                    }
                }
            }

            throw new TcpCommunicationException("Connection lost");

        } finally {
            __ReverseSockets.Free(reverseSocketInfo);
        }
    }

    /**
     * Same borrow, send and free sequence as SendWithAnswer, without reading a reply.
     */
    void SendWithoutAnswer(ByteArrayList data) throws TcpCommunicationException, InterruptedException {
        Preconditions.checkNotNull(data);

        SocketInfo reverseSocketInfo = __ReverseSockets.Allocate();
        if (reverseSocketInfo == null) {
            throw new TcpCommunicationException("Allocated socket == null");
        }
        try {
            if (!SendInternalWithRetry(reverseSocketInfo, data)) {
                throw new TcpCommunicationException("Connection lost");
            }
        } finally {
            __ReverseSockets.Free(reverseSocketInfo);
        }

    }

    /**
     * Local address of the GPIO connection; before a client connects it is the address of an
     * unconnected placeholder socket.
     */
    final String GetIP() {
        return __GPIOSocketInfo.Socket().getLocalAddress().getHostAddress();
    }

    /**
     * Empty string when not every socket counted by IsConnected is connected.
     */
    final String GetRemoteIP() {
        return IsConnected() ? __GPIOSocketInfo.Socket().getInetAddress().getHostAddress() : "";
    }

    /**
     * Opens the port and waits for one client on the calling thread, then marks the socket
     * connected and applies the socket options. It fires ConnectionEstablished when everything is
     * connected and returns false on any failure.
     */
    final boolean InitilizeSocket(SocketInfo socketInfo) {
        try {
            System.gc();

            if (!InitializeSocketInternal(socketInfo)) {
                return false;
            }
            socketInfo.SetConnectedNow();
            SetSocketOptions(socketInfo.Socket());

            if (IsConnected()) {
                __DataListener.ConnectionEstablished();
            }
            return true;
        } catch (Exception ex) {
            AtolaLogger.Write(ex);
            return false;
        }
    }

    /**
     * The ping and information sockets are not part of this check.
     */
    public boolean IsConnected() {
        return __GPIOSocketInfo.IsConnected()
                && __NotifySocketInfo.IsConnected()
                && __CommonSockets.IsConnected()
                && __ReverseSockets.IsConnected()
                ;
    }

    /**
     * Not started here. Non-daemon, so a running exchanger keeps the JVM alive.
     */
    public ClientDataExchanger CreateListeningThread(SocketInfoWithListener socketInfo, int priority) {
        ClientDataExchanger sendReceiveThread = new ClientDataExchanger(socketInfo);
        sendReceiveThread.setDaemon(false);
        sendReceiveThread.setPriority(priority);
        return sendReceiveThread;
    }

    /**
     * The pools are set up before the fixed sockets; each fixed socket gets its own thread
     * priority, with GPIO at 3.
     */
    public void Listen() throws TcpCommunicationException, IOException {

        __CommonSockets.Listen(this);
        __ReverseSockets.Connect(this);

        __NotifySocketInfo.Listen(this, Thread.NORM_PRIORITY);
        __GPIOSocketInfo.Listen(this, 3);
        __PingSocketInfo.Listen(this, Thread.NORM_PRIORITY);
        __InformationSocketInfo.Listen(this, Thread.MIN_PRIORITY);
    }

    /**
     * Null is ignored. The first IOException is logged and skips the remaining steps.
     */
    public static void ShutdownSocket(final Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.shutdownInput();
            socket.shutdownOutput();
            socket.close();
        } catch (IOException e) {
            AtolaLogger.Write(e);
        }
    }

}
