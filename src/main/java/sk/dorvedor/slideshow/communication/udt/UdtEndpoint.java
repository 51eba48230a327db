/*
 * Bridges UDT sessions onto a shared DatagramSocket: incoming datagrams from known peers are fed
 * into the inner UDT endpoint, and outgoing UDT packets are sent through the same socket. Sessions
 * accepted with method id 0 are read to end of stream on the executor and delivered as a single
 * Packet to the packet listener; other method ids go to the server session consumer. Socket,
 * network, private key, executor and listener are all set through setters and must be in place
 * before packets arrive, since only the socket (in doSend) and the session consumer are checked
 * for null.
 */
package sk.dorvedor.slideshow.communication.udt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.Executor;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.Network;
import sk.dorvedor.slideshow.communication.Packet;
import sk.dorvedor.slideshow.communication.PacketListener;
import sk.dorvedor.slideshow.communication.Peer;
import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.key.PrivateKey;

import udt.AbstractUDPEndPoint;
import udt.UDTClient;
import udt.UDTPacket;
import udt.UDTSession;
import udt.UDTSocket;

/**
 * Wraps UDT endpoint to carry IPv8 packets over UDT sessions.
 */
public class UdtEndpoint {
  /**
   * Logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(UdtEndpoint.class);

  /**
   * UDT {@link AbstractUDPEndPoint} instance.
   */
  private final IPv8UDTEndpoint endpoint = new IPv8UDTEndpoint();

  /**
   * Packet listener for UDT data.
   */
  private PacketListener packetListener;

  /**
   * {@link Network} instance.
   */
  private Network network;

  /**
   * Own private key.
   */
  private PrivateKey privateKey;

  /**
   * Socket instance.
   */
  private DatagramSocket socket;

  /**
   * Executor for executing UDT jobs.
   */
  private Executor executor;

  /**
   * Consumer for server sessions.
   */
  private SessionConsumer serverSessionConsumer;

  /**
   * Payloads are processed in different threads.
   *
   */
  public class IPv8inUdtProcessor implements Runnable {
    private final UDTSession session;

    public IPv8inUdtProcessor(final UDTSession session) {
      this.session = session;
    }

    @Override
    public void run() {
      // Try-with-resources closes the session socket once the stream is drained. IOUtils.copy
      // blocks until end of stream, so one session carries exactly one packet, and any failure,
      // including one from the listener, is only logged.
      try (UDTSocket udtSocket = session.getSocket()) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        IOUtils.copy(udtSocket.getInputStream(), outputStream);

        final Packet packet = new Packet(session.getPeer().getAddress(), outputStream.toByteArray());
        packetListener.onPacket(packet);
      } catch (final Exception ex) {
        LOG.warn("Can't process data from {}", session.getPeer(), ex);
      }
    }
  }

  /**
   * @return true if socket is open
   */
  public boolean isOpen() {
    // Requires setSocket first; a null socket throws NullPointerException.
    return !socket.isClosed();
  }

  /**
   * Closes UDP endpoint.
   */
  public void close() {
    endpoint.stop();
  }

  /**
   * Process packet over UDT protocol.
   *
   * @param packet
   *          packet to process
   */
  public void onPacket(final DatagramPacket packet) {
    final IPv4Address peerAddress = new IPv4Address(packet.getAddress(), packet.getPort());
    // Datagrams from addresses not in the network are dropped before any UDT processing.
    final Peer peer = network.getPeerByAddress(peerAddress);
    if (peer == null) {
      LOG.trace("Received packet from unknown address: {}", peerAddress);
      return;
    }

    endpoint.processReceivedPacket(packet, privateKey, peer);
  }

  public void setNetwork(final Network network) {
    this.network = network;
  }

  public void setPrivateKey(final PrivateKey privateKey) {
    this.privateKey = privateKey;
  }

  public DatagramSocket getSocket() {
    return socket;
  }

  public void setSocket(final DatagramSocket socket) {
    this.socket = socket;
  }

  public void setPacketListener(final PacketListener packetListener) {
    this.packetListener = packetListener;
  }

  public void setExecutor(final Executor executor) {
    this.executor = executor;
  }

  /**
   * The method id is given to the UDTClient; on receipt, acceptSession routes by
   * session.getMethodId(), where 0 is the IPv8 packet path.
   */
  public UDTClient getClient(final int method) {
    return new UDTClient(endpoint, method);
  }

  public void setServerSessionConsumer(final SessionConsumer serverSessionConsumer) {
    this.serverSessionConsumer = serverSessionConsumer;
  }

  /**
   * {@link AbstractUDPEndPoint} with added IPv8 payload support.
   */
  private class IPv8UDTEndpoint extends AbstractUDPEndPoint {

    public IPv8UDTEndpoint() {
      serverSocketMode = true;
    }

    @Override
    public void doSend(final UDTPacket packet) throws IOException {
      if (socket == null) {
        LOG.warn("UDT socket is missing");
        return;
      }

      final byte[] data = packet.getEncoded();

      // Only the payload of the session's datagram is replaced; its destination address and port
      // are left as the session holds them.
      final DatagramPacket datagramPacket = packet.getSession().getDatagram();
      datagramPacket.setData(data);
      socket.send(datagramPacket);
    }

    @Override
    protected void acceptSession(final UDTSession session) {
      // Method id 0 is handled on the executor, off the calling thread, because the processor
      // blocks until the whole stream is read.
      if (session.getMethodId() == 0) {
        executor.execute(new IPv8inUdtProcessor(session));
      } else {
        if (serverSessionConsumer != null) {
          serverSessionConsumer.accept(session);
        } else {
          LOG.warn("Nobody to accept session from {}", session.getPeer());
          // Without a consumer the session socket is closed quietly, so the session is not left
          // open.
          IOUtils.closeQuietly(session.getSocket());
        }
      }
    }

  }

  public interface SessionConsumer {

    void accept(UDTSession session);
  }
}
