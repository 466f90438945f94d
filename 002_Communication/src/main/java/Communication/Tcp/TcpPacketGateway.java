/*
 * Runs a TCP server that accepts one client on each of five fixed ports (large, notify, GPIO,
 * information and ping) and exchanges framed messages over them. Every message is sent as a 6-byte
 * header followed by its body: a start signature, a 24-bit little-endian length, and two end
 * signatures. Listen starts one ClientDataExchanger thread per port. Each thread accepts a client,
 * reads framed packets, passes them to the IDataListener or answers pings, and accepts a new
 * client when the connection drops. The send methods pick a SocketInfo from SocketPool,
 * ReverseSocketPool or the fixed ports, and write the header and body while holding a lock on that
 * SocketInfo. IsConnected, Stop and ShutdownSockets combine the fixed ports with both pools.
 */
package Communication.Tcp;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteArrayList;
import Common.Helper;

import Communication.BinaryDataFormatter;
import Communication.CommunicationConstants;
import Communication.DataReceivedEventObject;
import Communication.IDataListener;
import Communication.IPacketGateway;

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

/**
 * Each fixed port has one SocketInfo, which holds its sockets, streams, header buffer and data
 * buffer, and one ClientDataExchanger that fills that SocketInfo in. Send calls from other threads
 * use the same SocketInfo objects and lock on them while writing.
 */
public class TcpPacketGateway implements IPacketGateway
{
    /**
     * Thread on serverside, that runs while communication
     * with one client.
     */
    protected class ClientDataExchanger extends Thread
    {
        /**
         * Volatile because StopClientThread sets it from another thread while run reads it in its
         * loops.
         */
        private volatile boolean __StopListening;
        private final SocketInfo __SocketInfo;

        public ClientDataExchanger(SocketInfo socketInfo)
        {
            // The port number in the thread name tells the five listening threads and the pool
            // threads apart.
            super("ClientDataExchanger: " + socketInfo.Port());
            __SocketInfo = socketInfo;
        }

        private void StopListening()
        {
            __StopListening = true;
        }

        public SocketInfo GetSocketInfo()
        {
            return __SocketInfo;
        }

        @Override
        public void run()
        {
            try
            {
                boolean isSocketConnected = true;

                do
                {
                    // Requests a collection just before InitializeSocketInternal allocates a fresh
                    // data buffer, which is MAX_BUFFER_SIZE bytes for the large and ping ports.
                    System.gc();
                    InitializeSocketInternal(__SocketInfo);
                    isSocketConnected = true;
                    // Fires only if IsConnected already reports GPIO, notify and both pools as
                    // connected. This socket's own connected flag is set later, inside
                    // RecieveDataFromClient.
                    if(IsConnected()) __DataListener.ConnectionEstablished();
                    while (!__StopListening && isSocketConnected )
                    {
                        isSocketConnected = RecieveDataFromClient(__SocketInfo);
                    }
                    // When the large connection drops, the reverse pool's sockets are shut down as
                    // well, so both reconnect together.
                    if(!isSocketConnected && __SocketInfo==__LargeSocketInfo) ReverseSocketPool.Instance().ShutdownSockets();
                }
                while (!isSocketConnected && !__StopListening);
            }
            catch (Throwable ex)
            {
                AtolaLogger.WriteError(ex);
            }
        }
    }

    /**
     * The ping port expects exactly PING_DATA as a packet body and replies with PING_ANSWER framed
     * like any other message.
     */
    private static final byte[] PING_ANSWER = {(byte) 0xd0, (byte) 0xa0};
    private static final byte[] PING_DATA = {(byte) 0xa0, (byte) 0xd0};
    /**
     * Largest chunk SendBytes writes in one call. It is also the data buffer size and OS receive
     * buffer size for ports other than notify, GPIO and information; their send buffer is twice
     * this.
     */
    private static final int MAX_BUFFER_SIZE = 2098152;
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    /**
     * Header layout: byte 0 start signature, bytes 1-3 body length least significant byte first,
     * byte 4 and byte 5 end signatures.
     */
    private static final byte HEADER_SIZE = 6;
    private static final byte HEADER_SIGNATURE_START = (byte) 0xa0;
    private static final byte HEADER_SIGNATURE_END_1 = (byte) 0xd0;
    private static final byte HEADER_SIGNATURE_END_2 = (byte) 0xf0;
    /**
     * Created and started by Listen, stopped by Stop; each one serves the SocketInfo of the same
     * name.
     */
    private ClientDataExchanger __LargeThread;
    private ClientDataExchanger __NotifyThread;
    private ClientDataExchanger __GPIOThread;
    private ClientDataExchanger __InformationThread;
    private ClientDataExchanger __PingThread;
    private SocketInfo __LargeSocketInfo;
    private SocketInfo __NotifySocketInfo;
    private SocketInfo __GPIOSocketInfo;
    private SocketInfo __InformationSocketInfo;
    private SocketInfo __PingSocketInfo;
    /**
     * Reused for every GPIO receive and cleared at the start of each one, so no new list is
     * allocated per GPIO packet.
     */
    private ByteArrayList __GPIOCache;
    private IDataListener __DataListener;
    /**
     * Keeps the lines of one log entry from different listening threads together.
     */
    private final Object __LogLock = new Object();
    /**
     * Used by SendWithAnswer to read the command name out of an answer body.
     */
    private final BinaryDataFormatter __CommandNameFormatter = new BinaryDataFormatter();

    /**
     * Each fixed-port SocketInfo starts with a new unconnected Socket, which
     * InitializeSocketInternal replaces once a client is accepted.
     */
    public TcpPacketGateway(IDataListener dataListener)
    {
        __DataListener = dataListener;
        __GPIOSocketInfo = new SocketInfo(CommunicationConstants.DEFAULT_GPIO_PORT, new Socket());
        __LargeSocketInfo = new SocketInfo(CommunicationConstants.DEFAULT_LARGE_PORT, new Socket());
        __NotifySocketInfo = new SocketInfo(CommunicationConstants.DEFAULT_NOTIFY_PORT, new Socket());
        __InformationSocketInfo = new SocketInfo(CommunicationConstants.DEFAULT_INFORMATION_PORT, new Socket());
        __PingSocketInfo = new SocketInfo(CommunicationConstants.DEFAULT_PING_PORT, new Socket());
        // Initial capacity DEFAULT_BUFFER_SIZE; the cache grows with the list if a GPIO packet is
        // larger.
        __GPIOCache = new ByteArrayList(DEFAULT_BUFFER_SIZE, false);
    }

    private TcpPacketGateway()
    {
    }

    /**
     * Perform socket initialization and wait of client connection.
     * Create streams over client connection.
     *
     * @param socketInfo
     * @throws IOException
     */
    private void InitializeSocketInternal(SocketInfo socketInfo) throws IOException
    {
        // Opens a fresh ServerSocket each time because ListenInternal closes it after one accept.
        // The port therefore takes a single client per connection cycle.
        int port = socketInfo.Port();
        ServerSocket serverSocket = new ServerSocket(port);
        // Relative priorities for connection time, latency and bandwidth: bandwidth ranks highest
        // and connection time lowest.
        serverSocket.setPerformancePreferences(0, 1, 2);
        serverSocket.setReceiveBufferSize(MAX_BUFFER_SIZE);
        socketInfo.SetServerSocket(serverSocket);

        Socket socket = ListenInternal(serverSocket);

        // When the accept fails, the SocketInfo keeps the socket, streams and buffers it already
        // had.
        if (socket == null) return;
        OutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());

        socketInfo.SetSocket(socket);

        byte[] dataBuffer;
        // Notify, GPIO and information carry small messages and get an 8 KB read buffer. Any other
        // port, including large and ping, gets MAX_BUFFER_SIZE and larger OS buffers.
        if (port == __NotifySocketInfo.Port() || port == __GPIOSocketInfo.Port() || port == __InformationSocketInfo.Port())
        {
            dataBuffer = new byte[DEFAULT_BUFFER_SIZE];
        }
        else
        {
            socketInfo.Socket().setSendBufferSize(MAX_BUFFER_SIZE * 2);
            socketInfo.Socket().setReceiveBufferSize(MAX_BUFFER_SIZE);
            dataBuffer = new byte[MAX_BUFFER_SIZE];
        }
        socketInfo.SetInputStream(socket.getInputStream());
        socketInfo.SetOutputStream(outputStream);
        // One header buffer per socket serves both SendHeader and ReceiveHeader.
        socketInfo.SetHeaderBuffer(new byte[HEADER_SIZE]);
        socketInfo.SetDataBuffer(dataBuffer);
    }

    /**
     * Encodes a body length into the 6-byte header; only 24 bits fit. For example, 300 (0x12C)
     * gives byte 1 = 0x2C, byte 2 = 0x01, byte 3 = 0x00. Any length of 16,777,216 or more throws,
     * and so does a negative length, because its top byte is non-zero.
     */
    private void FillHeader(int dataLength, byte[] headerBuffer)
    {
        if ((0xff & (dataLength >> 24)) > 0)
        {
            throw new UnsupportedOperationException("Too large TCP packet length: " + dataLength);
        }

        headerBuffer[0] = HEADER_SIGNATURE_START;
        headerBuffer[1] = (byte) (0xff & dataLength);
        headerBuffer[2] = (byte) (0xff & (dataLength >> 8));
        headerBuffer[3] = (byte) (0xff & (dataLength >> 16));
        headerBuffer[4] = HEADER_SIGNATURE_END_1;
        headerBuffer[5] = HEADER_SIGNATURE_END_2;
    }

    /**
     * The header must cover the list's own bytes plus its linked CopyBuffer, because SendData
     * writes both parts after this single header.
     */
    private void FillHeader(ByteArrayList data, byte[] headerBuffer)
    {
        int dataSize = data.Size();
        if (data.LinkedBuffer() != null)
        {
            dataSize += data.LinkedBuffer().Size();
        }
        FillHeader(dataSize, headerBuffer);
    }
    
    /**
     * Splits a body that holds several framed packets. The first packet's length comes from the
     * header already sitting in headerBuffer. Each later packet is preceded by its own 6-byte
     * header inside bytes. Example with packetLength 2 and 11 bytes: bytes 0-1 form the first
     * packet, bytes 2-7 are a header with length 3, bytes 8-10 form the second packet, and index
     * ends at 11.
     */
    private void ParseMultiplePackets(int packetLength, byte[] headerBuffer, byte[] bytes, ArrayList<byte[]> parsedPackets) throws TcpCommunicationException
    {
        int index = 0;
        try
        {
            do { 
                // Negative marks that a header must be read from the array before the next body;
                // the first pass skips this because the header was already received.
                if (packetLength < 0)
                {
                    System.arraycopy(bytes, index, headerBuffer, 0, headerBuffer.length);
                    index += headerBuffer.length;
                    // Only the three signature bytes are checked; a mismatch rejects the whole
                    // body instead of resynchronizing as ReceiveHeader does.
                    if (ValidateHeaderByte(headerBuffer, 0) == 0 || ValidateHeaderByte(headerBuffer, 4) == 0 || ValidateHeaderByte(headerBuffer, 5) == 0)
                        throw new TcpCommunicationException("Wrong packet header. Unable to parse incoming byte data");
                    // A header at the very end with no body after it ends parsing without adding a
                    // packet.
                    if (index == bytes.length) break;
                    else if (index > bytes.length) throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (1)");
                }
                // On the first pass this reads the header ReceiveHeader filled. On later passes it
                // reads the header copied out of bytes, which also leaves headerBuffer holding the
                // last one.
                packetLength = GetPacketLength(headerBuffer);
                byte[] onePacket = new byte[packetLength];
                System.arraycopy(bytes, index, onePacket, 0, onePacket.length);
                index += onePacket.length;
                if (index > bytes.length) throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (2)");
                parsedPackets.add(onePacket);
                packetLength = -1;
            }
            while(index < bytes.length);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            AtolaLogger.WriteCritical(e);
            throw new TcpCommunicationException("Packet length > bytes.length. Unable to parse incoming byte data");
        }
    }

    private void SendHeader(SocketInfo socketInfo, byte[] data) throws IOException
    {
        FillHeader(data.length, socketInfo.HeaderBuffer());
        try
        {
            socketInfo.OutputStream().write(socketInfo.HeaderBuffer());
        }
        catch (IOException e)
        {
            // Marking the socket disconnected makes IsConnected report false until a new accept or
            // read sets it again.
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteCritical(e);
            throw e;
        }
    }

    private void SendHeader(SocketInfo socketInfo, ByteArrayList data) throws IOException
    {
        FillHeader(data, socketInfo.HeaderBuffer());
        try
        {
            socketInfo.OutputStream().write(socketInfo.HeaderBuffer());
        }
        catch (IOException e)
        {
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteCritical(e);
            throw e;
        }
    }

    /**
     * Reads one byte at a time so a bad signature byte can be dropped. ValidateHeaderByte returns
     * 0 on a mismatch, so filling restarts at position 0 and the stream resynchronizes on the next
     * start byte. End of stream marks the socket disconnected and throws.
     */
    private int ReceiveHeader(SocketInfo socketInfo) throws IOException
    {
        byte[] headerBuffer = socketInfo.HeaderBuffer();
        int numRead, bufferIndex = 0;
        while (bufferIndex < HEADER_SIZE)
        {
            numRead = socketInfo.InputStream().read(headerBuffer, bufferIndex, 1);
            if (numRead <= 0)
            {
                socketInfo.UnsetConnectedNow();
                throw new IOException("Connection with client was lost");
            }
            bufferIndex = ValidateHeaderByte(headerBuffer, bufferIndex);
        }

        return GetPacketLength(headerBuffer);
    }

    /**
     * Little-endian 24-bit length; bytes 0x2C 0x01 0x00 at positions 1-3 give 300.
     */
    private int GetPacketLength(byte[] bytes)
    {
        return (bytes[1] & 0xFF) | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF) << 16;
    }

    /**
     * Returns the next position to fill, or 0 when the byte at a signature position is wrong.
     * Positions 1-3 accept any value, and a position outside 0-5 throws.
     */
    private int ValidateHeaderByte(byte[] headerBuffer, int bufferIndex)
    {
        byte readByte = headerBuffer[bufferIndex];
        switch (bufferIndex)
        {
            case 0:
                if (readByte != HEADER_SIGNATURE_START) return 0;
                break;
            case 4:
                if (readByte != HEADER_SIGNATURE_END_1) return 0;
                break;
            case 5:
                if (readByte != HEADER_SIGNATURE_END_2) return 0;
                break;
            case 1:
            case 2:
            case 3:
                break;
            default:
                throw new UnsupportedOperationException("ValidateReadByte: bufferIndex = "
                                                        + bufferIndex);
        }
        return bufferIndex + 1;
    }

    /**
     * Writes in chunks of at most MAX_BUFFER_SIZE. For example, 5,000,000 bytes go out as
     * 2,098,152 + 2,098,152 + 803,696. A size of 0 still makes one zero-length write because of
     * the do-while.
     */
    private void SendBytes(int dataSize, OutputStream outputStream, byte[] bytesToSend) throws IOException
    {
        int numWrite = 0;
        do
        {
            int bytesCount = dataSize - numWrite;
            int size = bytesCount > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE : bytesCount;
            outputStream.write(bytesToSend, numWrite, size);
            numWrite += size;
        }
        while (numWrite < dataSize);
    }

    /**
     * The output is a BufferedOutputStream, so header and body reach the socket at this flush. The
     * flush runs even after a failed write.
     */
    private void SendData(SocketInfo socketInfo, byte[] data) throws TcpCommunicationException, IOException
    {
        try
        {
            SendBytes(data.length, socketInfo.OutputStream(), data);
        }
        catch (IOException e)
        {
            socketInfo.UnsetConnectedNow();
            throw e;
        }
        finally
        {
            socketInfo.OutputStream().flush();
        }
    }

    /**
     * Sends the list's own bytes first, then the contents of its linked CopyBuffer, matching the
     * combined length FillHeader put into the header.
     */
    private void SendData(SocketInfo socketInfo, ByteArrayList data) throws TcpCommunicationException, IOException
    {
        OutputStream outputStream = socketInfo.OutputStream();
        CopyBuffer linkedBuffer = data.LinkedBuffer();
        try
        {
            // A fixed list keeps its bytes in FixedCache, any other list in Array; only the first
            // Size bytes of either are sent.
            byte[] bytesToSend = data.IsFixed() ? data.FixedCache() : data.Array();
            int dataSize = data.Size();
            SendBytes(dataSize, outputStream, bytesToSend);

            if (linkedBuffer == null) return;
            ByteBuffer byteBuffer = linkedBuffer.Buffer();
            if (byteBuffer != null)
            {
                // The lock on the ByteBuffer keeps its position from being moved by another thread
                // between position(0), get and rewind.
                synchronized (byteBuffer)
                {
                    byteBuffer.position(0);
                    byte[] bufferData;
                    // The large socket is recognised by its output stream. RecieveDataFromClient
                    // returns before reading any body on that socket, so its MAX_BUFFER_SIZE data
                    // buffer is used here as staging instead of a new array per send.
                    if (__LargeSocketInfo.OutputStream() == outputStream)
                    {
                        bufferData = __LargeSocketInfo.DataBuffer();
                    }
                    else
                    {
                        bufferData = new byte[linkedBuffer.Size()];
                    }

                    byteBuffer.get(bufferData, 0, linkedBuffer.Size());
                    SendBytes(linkedBuffer.Size(), outputStream, bufferData);
                    // Rewinding returns the buffer to position 0 after the copy, so it can be read
                    // again on a retry.
                    byteBuffer.rewind();
                }
            }
        }
        catch (IOException e)
        {
            socketInfo.UnsetConnectedNow();
            throw e;
        }
        catch (UnsupportedOperationException e)
        {
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteCritical(e);
        }
        finally
        {
            // SendInternalWithRetry turns this flag off so a retry can resend the same linked
            // buffer, and frees the buffer itself afterwards.
            if (linkedBuffer != null && data.FreeLinkedBufferAfterSend())
                CopyBufferManager.Instance().Free(linkedBuffer);
            outputStream.flush();
        }
    }

    /**
     * Taken under the log lock so the line is not interleaved with a multi-line entry from another
     * thread.
     */
    private void LogListeningSocket(ServerSocket serverSocket)
    {
        synchronized (__LogLock)
        {
            AtolaLogger.WriteInfo("Listening: " + serverSocket.getLocalPort());
        }
    }

    private void LogSocketException(Socket socket, Exception e)
    {
        // The socket is null when the failure happened before accept returned, and then nothing is
        // logged.
        if (socket == null) return;
        synchronized (__LogLock)
        {
            AtolaLogger.WriteInfo("Port: " + socket.getLocalPort());
            AtolaLogger.WriteInfo("Last command: " + TcpPacketManager.Instance().LastCommand());
            AtolaLogger.WriteError(e);
        }
    }

    /**
     * Reads exactly packetLength body bytes in pieces no larger than the socket's data buffer,
     * gathering them into one list. An IOException marks the socket disconnected and leaves
     * bytesRead short, which the length check then reports as TcpCommunicationException. The
     * result normally holds one packet; ParseMultiplePackets handles a longer array.
     */
    private ArrayList<byte[]> ReceiveData(SocketInfo socketInfo, int packetLength) throws TcpCommunicationException
    {
        InputStream inputStream = socketInfo.InputStream();
        byte[] headerBuffer = socketInfo.HeaderBuffer();
        byte[] dataBuffer = socketInfo.DataBuffer();
        // The GPIO socket is recognised by comparing input streams.
        boolean isGPIOThread = inputStream.equals(__GPIOSocketInfo.InputStream());

        // For GPIO socket use cached buffer
        if (isGPIOThread) __GPIOCache.Clear();
        ByteArrayList allBytes = isGPIOThread
                                 ? __GPIOCache
                                 : new ByteArrayList(packetLength, false);

        ArrayList<byte[]> result = new ArrayList<byte[]>(1);

        // Read data
        int bytesRead = 0;

        try
        {
            do
            {
                int remainedBytes = Math.min(dataBuffer.length, packetLength - bytesRead);
                int nextBytesRead = inputStream.read(dataBuffer, 0, remainedBytes);
                // End of stream stops the loop early; the length check below turns the shortfall
                // into an exception.
                if (nextBytesRead < 0) break;
                bytesRead += nextBytesRead;
                allBytes.Add(dataBuffer, 0, nextBytesRead);
            }
            while (bytesRead < packetLength);
        }
        catch (IOException e)
        {
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteError(e);
        }

        if (bytesRead != packetLength)
        {
            throw new TcpCommunicationException("bytesRead != packetLengths:" + bytesRead);
        }

        byte[] bytes = isGPIOThread ? allBytes.ToArray() : allBytes.Array();
        
        // Splitting happens only when the array is longer than the length from the header.
        if(bytes.length > packetLength)
            ParseMultiplePackets(packetLength, headerBuffer, bytes, result);
        else
            result.add(bytes);
        
        return result;
    }

    /**
     * Same read loop as ReceiveData, for answers on reverse sockets, without the GPIO cache or
     * multi-packet splitting.
     */
    private ByteArrayList ReceiveAnswerData(SocketInfo socketInfo, int packetLength) throws TcpCommunicationException
    {
        ByteArrayList allBytes = new ByteArrayList(packetLength, false);
        byte[] dataBuffer = socketInfo.DataBuffer();

        // Read data
        int bytesRead = 0;

        try
        {
            do
            {
                int remainedBytes = Math.min(dataBuffer.length, packetLength - bytesRead);
                int nextBytesRead = socketInfo.InputStream().read(dataBuffer, 0, remainedBytes);
                if (nextBytesRead < 0) break;
                bytesRead += nextBytesRead;
                allBytes.Add(dataBuffer, 0, nextBytesRead);
            }
            while (bytesRead < packetLength);
        }
        catch (IOException e)
        {
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteError(e);
        }

        if (bytesRead != packetLength)
        {
            throw new TcpCommunicationException("bytesRead != packetLengths:" + bytesRead);
        }

        return allBytes;
    }

    /**
     * Waits for one client, sets its options and logs it, then closes the ServerSocket in all
     * cases so the port stops listening. Any exception is logged and null is returned, which
     * InitializeSocketInternal treats as no new connection.
     */
    private Socket ListenInternal(ServerSocket serverSocket) throws IOException
    {
        Socket socket = null;
        try
        {
            LogListeningSocket(serverSocket);

            socket = serverSocket.accept();
            AtolaLogger.WriteInfo("Connected: " + serverSocket.getLocalPort());
            SetSocketOptions(socket);
            AtolaLogger.WriteInfo(" Client '" + socket.getInetAddress().toString() + "' connected to port " +
                                  socket.getLocalPort());
        }
        catch (SocketException e)
        {
            LogSocketException(socket, e);
        }
        catch (Exception e)
        {
            LogSocketException(socket, e);
        }
        finally
        {
            serverSocket.close();
        }

        return socket;
    }

    private String ToHex(byte value)
    {
        return String.format("%02X", value);
    }

    private void Dump(String prefix, Socket socket, byte[] bytes, int byteLength)
    {
        if (socket.getLocalPort() < 4650 || socket.getLocalPort() > 4700) return;
        if (byteLength != 36) return;
        StringBuilder sb = new StringBuilder(prefix + " " + socket.getLocalPort() + ": (" + byteLength + ") ");
        int size = Math.min(40, byteLength);
        for (int i = 0; i < size; i++)
        {
            sb.append(ToHex(bytes[i]));
            sb.append(" ");
        }
        AtolaLogger.Write(sb.toString());
    }

    private void Dump(String prefix, Socket socket, ByteArrayList bytes)
    {
        if (socket.getLocalPort() < 4650 || socket.getLocalPort() > 4700) return;
        if (bytes.Size() != 36) return;

        if (bytes.LinkedBuffer() == null)
        {
            Dump(prefix, socket, bytes.IsFixed() ? bytes.FixedCache() : bytes.Array(), bytes.Size());
            return;
        }

        int linkedBufferSize = bytes.LinkedBuffer().Size();
        int totalSize = bytes.Size() + linkedBufferSize;
        StringBuilder sb = new StringBuilder(prefix + " " + socket.getLocalPort() + ": (" + totalSize + ") ");
        int size = Math.min(40, linkedBufferSize);
        for (int i = 0; i < size; i++)
        {
            if (bytes.IsFixed() && bytes.Size() > i)
            {
                sb.append(ToHex(bytes.FixedCache()[i]));
            }
            else
            {
                int bbPos = i - bytes.Size();
                sb.append(ToHex(bytes.LinkedBuffer().Buffer().get(bbPos)));
            }
            sb.append(" ");
        }

        if (linkedBufferSize > 40)
        {
            sb.append(" ... ");
            for (int i = linkedBufferSize - 10; i < linkedBufferSize; i++)
            {
                sb.append(ToHex(bytes.LinkedBuffer().Buffer().get(i)));
                sb.append(" ");
            }
        }
        AtolaLogger.Write(sb.toString());
    }

    /**
     * Handles one packet on a listening socket. A return of false ends the current connection and
     * makes run accept a new client; true keeps reading. Failures while reading the header end the
     * connection, except a timeout on a socket other than GPIO. Failures after the header only log
     * and return true.
     */
    private boolean RecieveDataFromClient(SocketInfo socketInfo) throws IOException, TcpCommunicationException
    {
        int packetLength = -1;
        InputStream inputStream = socketInfo.InputStream();
        OutputStream outputStream = socketInfo.OutputStream();
        Socket socket = socketInfo.Socket();

        try
        {
            if (outputStream == null)
                throw new IllegalArgumentException("outputStream");

            if (inputStream == null)
                throw new IllegalArgumentException("inputStream");

            if (socket == null)
                throw new IllegalArgumentException("socket");

            // Set before blocking in ReceiveHeader, so IsConnected counts this socket as up while
            // it waits for the first packet.
            socketInfo.SetConnectedNow();
            packetLength = ReceiveHeader(socketInfo);

            // Inbound data on the large port is unexpected; a header there ends the connection and
            // run starts a new accept.
            if (socketInfo == __LargeSocketInfo)
            {
                AtolaLogger.Write("__LargeSocket received some bytes??!!");
                return false;
            }
        }
        catch (SocketTimeoutException e)
        {
            socketInfo.UnsetConnectedNow();
            LogSocketException(socket, e);
            // A timeout drops the GPIO connection; on other sockets the method goes on to read a
            // body.
            if (socket == __GPIOSocketInfo.Socket()) return false;
        }
        catch (SocketException e)
        {
            socketInfo.UnsetConnectedNow();
            LogSocketException(socket, e);
            return false;
        }
        catch (IOException e)
        {
            socketInfo.UnsetConnectedNow();
            LogSocketException(socket, e);
            return false;
        }
        catch (ThreadDeath e)
        {
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteInfo("Port: " + socket.getLocalPort());
            AtolaLogger.WriteInfo(e.getMessage());
        }
        catch (Exception e)
        {
            socketInfo.UnsetConnectedNow();
            LogSocketException(socket, e);
            return false;
        }

        try
        {
            ArrayList<byte[]> bytePackets = ReceiveData(socketInfo, packetLength);
            for(int i = 0; i < bytePackets.size(); i++)
            {
                byte[] byteData = bytePackets.get(i);

                // Zero-length packets are skipped without notifying anyone.
                if (byteData.length > 0)
                {
                    // Ping packets never reach the listener. A body other than PING_DATA ends the
                    // connection; a matching one is answered right away.
                    if (socket == __PingSocketInfo.Socket())
                    {
                        if (!Arrays.equals(byteData, PING_DATA))
                        {
                            AtolaLogger.WriteWarning("Wrong ping data");
                            return false;
                        }
                        return PingAnswer(PING_ANSWER);
                    }
                    else if (__DataListener != null)
                    {
                        // Tells the listener whether the packet came in on the information port;
                        // the port number is passed along too.
                        boolean isInformationRequest = socket == __InformationSocketInfo.Socket();
                        DataReceivedEventObject eventObject = new DataReceivedEventObject(this, byteData, socketInfo.Port(), isInformationRequest);
                        __DataListener.DataRecieved(eventObject);
                    }
                }
            }

            return true;
        }
        catch (Exception e)
        {
            AtolaLogger.WriteError(e);
            return true;
        }
    }

    /**
     * Sends the ping reply on the ping socket; a TcpCommunicationException is logged and ends the
     * connection cycle.
     */
    private boolean PingAnswer(byte[] pingAnswer)
    {
        try
        {
            SendInternal(__PingSocketInfo, pingAnswer);
            return true;
        }
        catch (TcpCommunicationException ex)
        {
            AtolaLogger.WriteError(ex);
            return false;
        }
    }

    /**
     * Reads one framed answer on a reverse socket. Every failure is logged and gives null, which
     * SendWithAnswer treats as a lost connection. The connected flag changes here only through
     * ReceiveHeader and ReceiveAnswerData.
     */
    private byte[] ReceiveAnswerFromClient(SocketInfo socketInfo) throws TcpCommunicationException
    {
        InputStream inputStream = socketInfo.InputStream();
        OutputStream outputStream = socketInfo.OutputStream();
        Socket socket = socketInfo.Socket();

        try
        {
            if (outputStream == null)
                throw new IllegalArgumentException("outputStream");

            if (inputStream == null)
                throw new IllegalArgumentException("inputStream");

            if (socket == null)
                throw new IllegalArgumentException("socket");

            int packetLength = ReceiveHeader(socketInfo);

            ByteArrayList byteData = ReceiveAnswerData(socketInfo, packetLength);
            return byteData.Array();
        }
        catch (SocketTimeoutException e)
        {
            LogSocketException(socket, e);
        }
        catch (SocketException e)
        {
            LogSocketException(socket, e);
        }
        catch (IOException e)
        {
            LogSocketException(socket, e);
        }
        catch (Exception e)
        {
            AtolaLogger.WriteError(e);
        }

        return null;
    }

    /**
     * Holding the SocketInfo lock keeps header and body from concurrent senders on the same socket
     * adjacent on the wire. An IOException is logged and gives false.
     */
    private boolean SendInternal(SocketInfo socketInfo, byte[] data) throws TcpCommunicationException
    {
        try
        {
            synchronized (socketInfo)
            {
                SendHeader(socketInfo, data);
                SendData(socketInfo, data);
            }
            return true;
        }
        catch (IOException e)
        {
            AtolaLogger.WriteError(e);
        }
        return false;
    }

    /**
     * Same as the byte-array form, but also marks the socket disconnected on an IOException that
     * SendHeader or SendData did not already handle.
     */
    private boolean SendInternal(SocketInfo socketInfo, ByteArrayList data) throws TcpCommunicationException
    {
        try
        {
            synchronized (socketInfo)
            {
                SendHeader(socketInfo, data);
                SendData(socketInfo, data);
            }
            return true;
        }
        catch (IOException e)
        {
            socketInfo.UnsetConnectedNow();
            AtolaLogger.WriteError(e);
        }
        return false;
    }

    /**
     * Tries once and then up to 120 more times, 100 ms apart (about 12 seconds), whenever
     * IsConnected is false or the send fails. Freeing after send is switched off so every attempt
     * can resend the linked buffer. The finally block frees it once, whatever the outcome.
     */
    private boolean SendInternalWithRetry(SocketInfo socketInfo, ByteArrayList data) throws TcpCommunicationException
    {
        try
        {
            data.SetFreeLinkedBufferAfterSend(false);

            boolean hasConnection = IsConnected() && SendInternal(socketInfo, data);
            if (!hasConnection)
            {
                for (int i = 0; i < 120; i++)
                {
                    if (IsConnected() && SendInternal(socketInfo, data)) return true;
                    Helper.ThreadSleep(100L);
                }

                return false;
            }

            return true;
        }
        finally
        {
            if (data.LinkedBuffer() != null)
                CopyBufferManager.Instance().Free(data.LinkedBuffer());
        }
    }

    /**
     * Sets the stop flag, stops the thread unless it is the calling thread, then shuts down its
     * socket and closes its ServerSocket through FinalizeSocket.
     */
    private void StopClientThread(ClientDataExchanger thread) throws InterruptedException, IOException
    {
        if (thread != null)
        {
            thread.StopListening();

            if (Thread.currentThread() != thread)
            {
                thread.stop();
            }

            FinalizeSocket(thread.GetSocketInfo());
        }
    }

    /**
     * TCP_NODELAY turns off Nagle's algorithm, so small framed packets are sent without waiting to
     * be combined.
     */
    private void SetSocketOptions(Socket socket) throws SocketException
    {
        socket.setTcpNoDelay(true);
        socket.setPerformancePreferences(0, 1, 2);
    }

    /**
     * Closes pool sockets first, then the fixed-port sockets. Only the large SocketInfo is
     * cleared, and the listening threads are not stopped here.
     */
    void ShutdownSockets() throws IOException
    {
        SocketPool.Instance().ForEach(new Function<SocketInfo, Void>() {
            @Override
            public Void apply(SocketInfo f)
            {
                Preconditions.checkNotNull(f);
                ShutdownSocket(f.Socket());
                return null;
            }
        });

        ShutdownSocket(__LargeSocketInfo.Socket());
        __LargeSocketInfo.Clear();

        ShutdownSocket(__NotifySocketInfo.Socket());
        ShutdownSocket(__GPIOSocketInfo.Socket());
        ShutdownSocket(__InformationSocketInfo.Socket());
        ShutdownSocket(__PingSocketInfo.Socket());
    }

    /**
     * Stops pool threads first, where each error is logged and the rest continue, then the reverse
     * pool, then the fixed-port threads. An exception from a fixed-port thread propagates and
     * skips those after it.
     */
    void Stop() throws InterruptedException, IOException
    {
        SocketPool.Instance().ForEachThread(new Function<ClientDataExchanger, Void>() {
            @Override
            public Void apply(ClientDataExchanger f)
            {
                try
                {
                    StopClientThread(f);
                }
                catch (InterruptedException | IOException ex)
                {
                    AtolaLogger.Write(ex);
                }
                return null;
            }
        });

        ReverseSocketPool.Instance().Stop();

        StopClientThread(__NotifyThread);
        StopClientThread(__GPIOThread);
        StopClientThread(__InformationThread);
        StopClientThread(__LargeThread);
        StopClientThread(__PingThread);
    }

    /**
     * A port found in SocketPool takes precedence; otherwise only the GPIO and information ports
     * are handled. Any other port sends nothing and raises no error. A failed send is reported as
     * TcpCommunicationException.
     */
    void Send(byte[] data, int portNumber) throws TcpCommunicationException
    {
        if (data == null)
            throw new IllegalArgumentException("data");

        SocketInfo socketInfo = SocketPool.Instance().GetSocketInfo(portNumber);

        if (socketInfo != null)
        {
            if (!SendInternal(socketInfo, data)) throw new TcpCommunicationException("Connection lost");
        }
        else if (portNumber == __GPIOSocketInfo.Port())
        {
            if (!SendInternal(__GPIOSocketInfo, data)) throw new TcpCommunicationException("Connection lost");
        }
        else if (portNumber == __InformationSocketInfo.Port())
        {
            if (!SendInternal(__InformationSocketInfo, data)) throw new TcpCommunicationException("Connection lost");
        }
    }

    /**
     * Same port selection as the byte-array form, for lists that may carry a linked CopyBuffer.
     */
    void Send(ByteArrayList data, int portNumber) throws TcpCommunicationException
    {
        if (data == null)
            throw new IllegalArgumentException("data");

        SocketInfo socketInfo = SocketPool.Instance().GetSocketInfo(portNumber);

        if (socketInfo != null)
        {
            if (!SendInternal(socketInfo, data)) throw new TcpCommunicationException("Connection lost");
        }
        else if (portNumber == __GPIOSocketInfo.Port())
        {
            if (!SendInternal(__GPIOSocketInfo, data)) throw new TcpCommunicationException("Connection lost");
        }
        else if (portNumber == __InformationSocketInfo.Port())
        {
            if (!SendInternal(__InformationSocketInfo, data)) throw new TcpCommunicationException("Connection lost");
        }
    }

    /**
     * The large port is the only fixed port sent through the retrying path, so a short disconnect
     * delays the send instead of failing it.
     */
    void SendLarge(ByteArrayList data) throws TcpCommunicationException
    {
        if (data == null)
            throw new IllegalArgumentException("data");

        if (!SendInternalWithRetry(__LargeSocketInfo, data)) throw new TcpCommunicationException("Connection lost");
    }

    /**
     * Writes to the notify socket once with no retry; a failed send throws
     * TcpCommunicationException.
     */
    void Notify(byte[] data) throws TcpCommunicationException
    {
        if (data == null)
            throw new IllegalArgumentException("data");

        if (!SendInternal(__NotifySocketInfo, data)) throw new TcpCommunicationException("Connection lost");
    }

    /**
     * Borrows a reverse socket, sends with retries, and reads one answer. A null or empty name
     * returns the first answer as is. Otherwise a mismatched command name is logged and exactly
     * one more answer is read, which must match. The socket goes back to the pool in every case.
     */
    byte[] SendWithAnswer(ByteArrayList data, String nameToValidate) throws TcpCommunicationException, InterruptedException
    {
        Preconditions.checkNotNull(data);
        boolean validateAnswer = nameToValidate != null && !nameToValidate.isEmpty();

        SocketInfo reverseSocketInfo = ReverseSocketPool.Instance().Allocate();
        if (reverseSocketInfo == null) throw new TcpCommunicationException("Allocated socket == null");

        try
        {
            if (SendInternalWithRetry(reverseSocketInfo, data))
            {
                byte[] answer = ReceiveAnswerFromClient(reverseSocketInfo);
                if (answer != null)
                {
                    if (!validateAnswer) return answer;

                    String commandName = __CommandNameFormatter.DeserializeCommandName(answer);
                    if (!nameToValidate.equals(commandName))
                    {
                        AtolaLogger.Write(String.format("[COMMAND %s)] WRONG ANSWER : %s", nameToValidate, commandName));
                        answer = ReceiveAnswerFromClient(reverseSocketInfo);
                        if (answer == null || !nameToValidate.equals(__CommandNameFormatter.DeserializeCommandName(answer)))
                            throw new TcpCommunicationException("Connection lost");
                    }
                    return answer;
                }
            }
            throw new TcpCommunicationException("Connection lost");
        }
        finally
        {
            ReverseSocketPool.Instance().Free(reverseSocketInfo);
        }
    }

    /**
     * Like SendWithAnswer without reading an answer; the reverse socket is always returned to the
     * pool.
     */
    void SendWithoutAnswer(ByteArrayList data) throws TcpCommunicationException, InterruptedException
    {
        Preconditions.checkNotNull(data);

        SocketInfo reverseSocketInfo = ReverseSocketPool.Instance().Allocate();
        if (reverseSocketInfo == null) throw new TcpCommunicationException("Allocated socket == null");

        try
        {
            if (!SendInternalWithRetry(reverseSocketInfo, data)) throw new TcpCommunicationException("Connection lost");
        }
        finally
        {
            ReverseSocketPool.Instance().Free(reverseSocketInfo);
        }
    }

    /**
     * The local address of the GPIO socket.
     */
    final String GetIP()
    {
        return __GPIOSocketInfo.Socket().getLocalAddress().getHostAddress();
    }

    /**
     * An empty string unless IsConnected reports every required link up.
     */
    final String GetRemoteIP()
    {
        if (IsConnected()) return __GPIOSocketInfo.Socket().getInetAddress().getHostAddress();
        else return "";
    }

    /**
     * Accepts on the given SocketInfo on the calling thread, with no listening thread, then marks
     * it connected and sets its options. It fires ConnectionEstablished if everything is now up.
     * Any exception is logged and gives false.
     */
    final boolean InitilizeSocket(SocketInfo socketInfo)
    {
        try
        {
            System.gc();
            InitializeSocketInternal(socketInfo);
            socketInfo.SetConnectedNow();
            SetSocketOptions(socketInfo.Socket());
            if(IsConnected()) __DataListener.ConnectionEstablished();
            return true;
        }
        catch (Exception ex)
        {
            AtolaLogger.Write(ex);
        }

        return false;
    }

    /**
     * Only GPIO, notify and both pools count; large, information and ping connections do not
     * affect the result.
     */
    public boolean IsConnected()
    {
        return __GPIOSocketInfo.IsConnected() && __NotifySocketInfo.IsConnected() &&
               SocketPool.Instance().IsConnected() && ReverseSocketPool.Instance().IsConnected();
    }

    /**
     * Non-daemon, so a running listener keeps the JVM alive. The thread is returned unstarted.
     */
    public ClientDataExchanger CreateListeningThread(SocketInfo socketInfo, int priority)
    {
        ClientDataExchanger sendReceiveThread = new ClientDataExchanger(socketInfo);
        sendReceiveThread.setDaemon(false);
        sendReceiveThread.setPriority(priority);
        return sendReceiveThread;
    }

    /**
     * Pools are set up first, then the five fixed-port threads start. GPIO and ping run at
     * priority 3, information at the minimum, and large and notify at normal priority.
     */
    public void Listen() throws TcpCommunicationException, IOException
    {
        SocketPool.Instance().Listen(this);
        ReverseSocketPool.Instance().Connect(this);

        __LargeThread = CreateListeningThread(__LargeSocketInfo, Thread.NORM_PRIORITY);
        __LargeThread.start();

        __NotifyThread = CreateListeningThread(__NotifySocketInfo, Thread.NORM_PRIORITY);
        __NotifyThread.start();

        __GPIOThread = CreateListeningThread(__GPIOSocketInfo, 3);
        __GPIOThread.start();

        __PingThread = CreateListeningThread(__PingSocketInfo, 3);
        __PingThread.start();

        __InformationThread = CreateListeningThread(__InformationSocketInfo, Thread.MIN_PRIORITY);
        __InformationThread.start();
        
    }

    /**
     * Half-closes input, then output, then closes the socket. An IOException at any step is logged
     * and skips the steps after it. A null socket is ignored.
     */
    public static void ShutdownSocket(Socket socket)
    {
        if (socket == null) return;
        try
        {
            socket.shutdownInput();
            socket.shutdownOutput();
            socket.close();
        }
        catch (IOException e)
        {
            AtolaLogger.Write(e);
        }
    }

    /**
     * Shuts down the accepted socket, closes the ServerSocket and clears the SocketInfo; null is
     * ignored.
     */
    public static void FinalizeSocket(SocketInfo socketInfo) throws IOException
    {
        if (socketInfo != null)
        {
            ShutdownSocket(socketInfo.Socket());
            socketInfo.GetServerSocket().close();
            socketInfo.Clear();
        }
    }
}
