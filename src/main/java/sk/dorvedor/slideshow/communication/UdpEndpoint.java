/*
 * Owns one UDP socket shared by plain peer packets and a UDT endpoint. A daemon thread receives
 * datagrams and sorts them by the high nibble of the first byte: 0xA_ bytes are copied into a
 * Packet for the listener, and all others go to the UDT endpoint. Sends of up to 1280 bytes go out
 * as one datagram; larger ones open a UDT client on the same socket. setPacketListener should come
 * before start so early packets are not lost to the exception a missing listener would cause.
 */
package sk.dorvedor.slideshow.communication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.udt.UdtEndpoint;

import udt.UDTClient;

public class UdpEndpoint implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(UdpEndpoint.class);
	/**
	 * Receive buffer size; longer datagrams are cut to this length by DatagramSocket.
	 */
	public static final int UDP_MAX_PACKET = 1350;
	/**
	 * Payloads larger than this go through UDT: 1280 bytes is one datagram, 1281 uses UDT.
	 */
	public static final int UDP_PAYLOAD_LIMIT = 1280;

	private final UdtEndpoint udtEndpoint = new UdtEndpoint();
	private final DatagramSocket socket;
	private boolean shouldStop;
	private PacketListener packetListener;

	public UdpEndpoint() throws SocketException {
		socket = new DatagramSocket();
	}

	public UdpEndpoint(int port) throws SocketException, UnknownHostException {
		// Binds the given port on every local interface.
		socket = new DatagramSocket(port, InetAddress.getByName("0.0.0.0"));
	}

	public void start() {
		LOG.info("Opened UDP socket on port {}", socket.getLocalPort());
		// UDT shares this socket, so both protocols use one port.
		udtEndpoint.setSocket(socket);
		Thread thread = new Thread(this, "IPv8 socket thread");
		// Daemon, so this thread does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		// Closing the socket makes the blocked receive throw, ending the run loop.
		shouldStop = true;
		if (socket != null) {
			socket.close();
			udtEndpoint.close();
		}
	}

	public void setPacketListener(PacketListener packetListener) {
		this.packetListener = packetListener;
		// Packets arriving through UDT reach the same listener.
		udtEndpoint.setPacketListener(packetListener);
	}

	public void setExecutor(Executor executor) {
		udtEndpoint.setExecutor(executor);
	}

	@Override
	public void run() {
		byte[] data = new byte[UDP_MAX_PACKET];
		// One buffer is reused for every receive, so handleReceivedPacket copies the bytes it
		// keeps.
		DatagramPacket datagramPacket = new DatagramPacket(data, data.length);
		try {
			while (!shouldStop) {
				socket.receive(datagramPacket);
				try {
					handleReceivedPacket(datagramPacket);
				} catch (Exception ex) {
					LOG.error("Can't handle packet from {} ({} B)", datagramPacket.getAddress(),
							datagramPacket.getLength(), ex);
				}
			}
		} catch (IOException ex) {
			LOG.error("Can't receive data", ex);
		}
		socket.close();
	}

	/**
	 * Send data to target peer
	 *
	 * @param peer peer
	 * @param data data to send
	 */
	public void send(Peer peer, byte[] data) {
		IPAddress address = peer.getAddress();
		if (address == null) {
			LOG.error("Can't send packet to empty address of peer {}", peer);
			return;
		}

		try {
			if (data.length > UDP_PAYLOAD_LIMIT) {
				// Payloads over the UDP limit go through UDT
				try (UDTClient client = udtEndpoint.getClient(0)) {
					client.connect(peer.getAddress().toInetAddress(), peer.getAddress().getPort(), peer);
					client.send(data);
					client.flush();
				}
			} else {
				send(address, data);
			}
		} catch (Exception ex) {
			// Errors whose message mentions "sendto" are logged as warnings without a stack trace.
			if (ex instanceof IOException && ex.getMessage().contains("sendto")) {
				LOG.warn("Can't send data to {}: {}", peer, ex.toString());
			} else {
				LOG.error("Can't send data to {}", peer, ex);
			}
		}
	}

	/**
	 * Send data to target address
	 *
	 * @param address address
	 * @param data    data to send
	 */
	public void send(IPAddress address, byte[] data) {
		if (address == null) {
			LOG.error("Can't send packet to empty address", new IllegalArgumentException());
			return;
		}

		try {
			sendInternal(address, data);
		} catch (Exception ex) {
			if (ex instanceof IOException && (ex.getMessage().contains("sendto") || ex.getMessage().contains("Network is unreachable"))) {
				LOG.warn("Can't send data to {}: {}", address, ex.toString());
			} else {
				LOG.error("Can't send data to {}", address, ex);
			}
		}
	}

	public UdtEndpoint getUdtEndpoint() {
		return udtEndpoint;
	}

	public int getSocketPort() {
		return socket.getLocalPort();
	}

	private void sendInternal(IPAddress address, byte[] data) throws IOException {
		LOG.trace("Sending packet ({} B) to {}", data.length, address);
		DatagramPacket datagramPacket = new DatagramPacket(data, data.length, address.toSocketAddress());
		socket.send(datagramPacket);
	}

	private void handleReceivedPacket(DatagramPacket datagram) throws Exception {
		byte prefix = datagram.getData()[0];
		// Example: type bytes 170 to 172 are 0xAA to 0xAC, so 0xAA & 0xF0 = 0xA0 and API packets
		// take this path.
		if ((prefix & 0xf0) == 0xa0) {
			IPAddress sourceAddress = new IPv4Address(datagram.getAddress(), datagram.getPort());
			// Only the received range is copied, since the buffer is reused by the next receive.
			byte[] data = Arrays.copyOfRange(datagram.getData(), datagram.getOffset(),
					datagram.getOffset() + datagram.getLength());
			Packet packet = new Packet(sourceAddress, data);
			packetListener.onPacket(packet);
		} else {
			udtEndpoint.onPacket(datagram);
		}
	}
}
