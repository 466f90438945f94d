/*
 * Answers multicast discovery pings on one named network interface and holds helpers for host
 * name, IP address, netmask and MAC lookups. The constructor gathers the interface's IPv4
 * addresses, MAC and a joined multicast socket. run then listens for 12-byte ping packets and
 * collects their senders. Each sender gets a series of unicast replies through SendResponse. Each
 * reply gives the sender the local address closest to it, plus the MAC and the host name. Stop
 * ends the loop and waits for run to return.
 */
package Communication;

import Common.AtolaLogger;
import Common.ShellHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Random;

public class MulticastServerThread extends Thread {

	/**
	 * Read by CreateSocket during construction, so it must be set before the object is built. When
	 * true, the socket is not bound to the interface and loopback is added to the candidate reply
	 * addresses.
	 */
	public static boolean DEBUGGING_ON_WINDOWS = false;

	public static final String DEFAULT_GROUP_ADDRESS = "224.2.0.4";
	public static final int DEFAULT_GROUP_PORT = 8300;
	public static final int DEFAULT_RESPONSE_PORT = 8301;
	/**
	 * Number of replies sent after the latest ping. It is also the loop-pass period between two
	 * replies.
	 */
	public static final int PING_TIMES = 10;

	private final Random rand = new Random();

	/**
	 * IPv4 addresses of the chosen interface. FindSuitableIP picks among them when building a
	 * reply.
	 */
	private ArrayList<InetAddress> __LocalAddresses;

	private NetworkInterface __NetworkInterface;
	private final String __NetworkInterfaceName;
	private final String __GroupAddress;
	private int __GroupPort = DEFAULT_GROUP_PORT;
	private int __ResponsePort = DEFAULT_RESPONSE_PORT;
	private byte[] __MACAddress;

	private MulticastSocket __Socket;
	private InetAddress __Group;

	private boolean __Running;

	public MulticastServerThread(String networkInterface, String groupAddress, int groupPort, int responsePort) throws IOException {

		super("MulticastServerThread");

		__NetworkInterfaceName = networkInterface;
		__GroupAddress = groupAddress;
		__GroupPort = groupPort;
		__ResponsePort = responsePort;
		// Runs after __NetworkInterfaceName is assigned, because GetMacBytes looks the interface
		// up by that name.
		__MACAddress = GetMacBytes();
		__LocalAddresses = new ArrayList<>();

		try {
			this.FindNetworkInterfaces();

			int maxTries = 3;
			int tryCount = 0;

			boolean socketCreated = false;
			// Up to three attempts; a SocketException closes the partial socket before retrying.
			// Any other exception reaches the outer catch and is logged, not thrown, so run must
			// check the socket.
			while (!socketCreated && tryCount < maxTries) {
				try {
					this.CreateSocket();
					socketCreated = true;
				} catch (SocketException ex) {
					if (__Socket != null) {
						__Socket.close();
					}
					tryCount++;
				}
			}

		} catch (Exception e) {
			AtolaLogger.WriteError(e);
		}
	}

	public MulticastServerThread(String networkInterface) throws IOException {
		this(networkInterface, DEFAULT_GROUP_ADDRESS, DEFAULT_GROUP_PORT, DEFAULT_RESPONSE_PORT);
	}

	private void CreateSocket() throws IOException {
		__Group = InetAddress.getByName(__GroupAddress);
		__Socket = new MulticastSocket(__GroupPort);
		if (!DEBUGGING_ON_WINDOWS) {
			__Socket.setNetworkInterface(__NetworkInterface);
		}
		__Socket.joinGroup(__Group);
		if (DEBUGGING_ON_WINDOWS) {
			__LocalAddresses.add(InetAddress.getByName("127.0.0.1"));
		}
		__Socket.setTimeToLive(15);
	}

	/**
	 * Scans every system interface but keeps only the one whose name matches exactly.
	 * __NetworkInterface stays unset if that interface has no IPv4 address.
	 */
	private void FindNetworkInterfaces() throws SocketException {

		InetAddress ip = null;

		Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();

		while (netInterfaces.hasMoreElements()) {
			NetworkInterface ni = netInterfaces.nextElement();

			if (!ni.getName().equals(__NetworkInterfaceName)) {
				continue;
			}

			try {
				Enumeration<InetAddress> e = ni.getInetAddresses();

				while (e.hasMoreElements()) {
					ip = e.nextElement();
					String hostAddress = ip.getHostAddress();

					// keep IPv4 addresses only
					if (hostAddress.contains(".") && !hostAddress.contains(":")) {
						__NetworkInterface = ni;
						__LocalAddresses.add(ip);
					}
				}
			} catch (NoSuchElementException ex) {

			}
		}
	}

	private static long IPToLongReverse(byte[] bytes) {

		if (bytes == null) {
			throw new IllegalArgumentException("bytes");
		}
		long result = 0;

		if (bytes.length > 0) {
			result |= (long) (0xFF & bytes[0]) << 24;
		}
		if (bytes.length > 1) {
			result |= (0xFF & bytes[1]) << 16;
		}
		if (bytes.length > 2) {
			result |= (0xFF & bytes[2]) << 8;
		}
		if (bytes.length > 3) {
			result |= (0xFF & bytes[3]);
		}

		return result;
	}

	/**
	 * Inverse of IPToLongReverse: the low 32 bits are split back into four bytes, most significant
	 * first.
	 */
	private static byte[] LongToIPReverse(long value) {
		byte[] result = new byte[4];

		result[0] = (byte) (0xFF & (value >> 24));
		result[1] = (byte) (0xFF & (value >> 16));
		result[2] = (byte) (0xFF & (value >> 8));
		result[3] = (byte) (0xFF & value);

		return result;
	}

	private byte[] FindSuitableIP(InetAddress address) {
		// Pings the requester once with a one-second wait; empty output means no reply is built.
		String resp = ShellHelper.RunShellCommandStdOut(this.PING_COMMAND + " " + address.getHostAddress());
		if (resp.isEmpty()) {
			return null;
		}

		long ethalon = IPToLongReverse(address.getAddress());
		long suitable = 0;

		// pick the local address numerically closest to the requester
		for (InetAddress ip : __LocalAddresses) {
			long candidate = IPToLongReverse(ip.getAddress());
			if (Math.abs(ethalon - suitable) > Math.abs(ethalon - candidate)) {
				suitable = candidate;
			}
		}

		if (suitable != 0) {
			return LongToIPReverse(suitable);
		}
		return null;
	}

	private final String PING_COMMAND = "ping -c 1 -W 1";

	public void SendResponse(InetAddress address) throws IOException {

		byte[] addr = FindSuitableIP(address);
		String hostname = NetworkHelper.GetHostName();

		if (addr == null) {
			return;
		}

		int hostnameLength = hostname.length();
		// Layout: bytes 0-1 are the fixed header, byte 4 the response flag, bytes 8-11 the chosen
		// IPv4 address, bytes 12-17 the MAC, then the host name. Bytes 2-3 and 5-7 stay zero.
		// GetHostName returns 12 characters, so an ASCII name gives 30 bytes.
		byte[] msg = new byte[18 + hostnameLength];

		msg[0] = (byte) 0xfa;
		msg[1] = 0x0a;

		msg[4] = 1; // is response to ping

		msg[8] = addr[0];
		msg[9] = addr[1];
		msg[10] = addr[2];
		msg[11] = addr[3];

		// Needs at least six MAC bytes; GetMacBytes falls back to six zero bytes.
		System.arraycopy(__MACAddress, 0, msg, 12, 6);
		System.arraycopy(hostname.getBytes(), 0, msg, 18, hostnameLength);

		// Binds to the chosen local address so the reply leaves from it. The source port is random
		// in 45109..47108.
		try (DatagramSocket newSocket = new DatagramSocket(45109 + rand.nextInt(2000), Inet4Address.getByAddress(addr))) {
			DatagramPacket hi = new DatagramPacket(msg, msg.length, address, __ResponsePort);
			newSocket.send(hi);
		}
	}

	@Override
	public void run() {
		__Running = true;
		try {

			if (__Socket == null) {
				AtolaLogger.WriteError("Multicast socket is not created");
				return;
			}

			int blockSize = 12;

			// one byte more than a ping, so that a longer packet is not cut to a ping's length
			byte[] buf = new byte[blockSize + 1];
			DatagramPacket recv = new DatagramPacket(buf, buf.length);

			// The 100 ms timeout makes receive return regularly, so replies are sent and the stop
			// flag is checked even when no packets arrive.
			__Socket.setSoTimeout(100);

			int pingTimes = 0;
			int counter = 0;
			ArrayList<InetAddress> respondTo = new ArrayList<>();

			while (!interrupted() && __Running) {

				try {

					// counter starts at 0 after a ping, so the first replies go out on the next
					// pass. Later replies follow every PING_TIMES passes until pingTimes reaches
					// zero.
					if (pingTimes > 0 && !respondTo.isEmpty()) {
						if (counter % PING_TIMES == 0) {
							for (InetAddress addr : respondTo) {
								try {
									this.SendResponse(addr);
								} catch (IOException ex) {
									AtolaLogger.Write(ex);
								}
							}
							pingTimes--;
						}
						counter++;
					}

					__Socket.receive(recv);
					// A ping is exactly 12 bytes with the header bytes and a zero byte 4. Longer
					// packets fill all 13 buffer bytes and are dropped here.
					if (recv.getLength() != blockSize) {
						continue;
					}
					if (recv.getData()[0] != (byte) 0xfa || recv.getData()[1] != 0x0a) {
						continue;
					}

					if (recv.getData()[4] != 0) { // is ping bytes
						continue;
					}

					// Each new ping restarts the full reply series for every collected sender, not
					// just the newest.
					pingTimes = PING_TIMES;
					counter = 0;

					InetAddress addr = recv.getAddress();

					if (!respondTo.contains(addr)) {
						respondTo.add(addr);
					}

				} catch (SocketTimeoutException ex) {
					// keep the requesters until they got all PING_TIMES responses
					if (pingTimes == 0) {
						respondTo.clear();
					}
				}
			}

			System.out.print("Thread exits\n");

			// Reached only when the loop ends normally; the finally block closes the socket on
			// every path.
			__Socket.leaveGroup(__Group);

		} catch (IOException ex) {
			AtolaLogger.Write(ex);
		} finally {
			if (__Socket != null) {
				__Socket.close();
			}
		}
	}

	/**
	 * Must not be called from this thread itself, because join would then wait on its own end.
	 */
	public void Stop() {
		try {
			this.interrupt();
			__Running = false;
			this.join();
		} catch (InterruptedException ex) {
			AtolaLogger.Write(ex);
		}
	}

	private byte[] GetMacBytes() {
		try {
			NetworkInterface network = NetworkInterface.getByName(__NetworkInterfaceName);
			byte[] mac = network.getHardwareAddress();
			// an interface without a hardware address answers with a zero MAC
			return mac != null ? mac : new byte[6];
		} catch (Exception e) {
			return new byte[6];
		}
	}
}
