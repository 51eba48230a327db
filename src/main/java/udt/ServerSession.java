/*
 * Runs the server side of a UDT connection created by the endpoint when a handshake arrives for an
 * unknown ID. A handshake received in state 2 or below records the client's socket ID and sends a
 * reply. It then moves the session to state 2 with a new UDTSocket and initialised cc. KeepAlive
 * packets reset the receiver's EXP timer. In state 2 other packets go to the sender or receiver,
 * and a Shutdown stops the receiver and moves to state 4.
 */
package udt;

import java.io.IOException;
import java.net.DatagramPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.Peer;

import udt.packets.ConnectionHandshake;
import udt.packets.Destination;
import udt.packets.KeepAlive;
import udt.packets.Shutdown;

/**
 * A server session, for a UDT server
 */
public class ServerSession extends UDTSession {

    private static final Logger LOG = LoggerFactory.getLogger(ServerSession.class);

    private final AbstractUDPEndPoint endPoint;

    public ServerSession(DatagramPacket dp, AbstractUDPEndPoint endPoint, Peer peer, int methodId) {
        super("ServerSession peer=" + dp.getAddress() + ":" + dp.getPort(), 
                new Destination(dp.getAddress(), dp.getPort()), peer, methodId);
        this.endPoint = endPoint;
        LOG.info("Created {} talking to {}:{}", this, dp.getAddress(), dp.getPort());
    }

    @Override
    public void received(UDTPacket packet, Destination peer) {
        if (packet instanceof ConnectionHandshake) {
            ConnectionHandshake connectionHandshake = (ConnectionHandshake) packet;
            LOG.info("Received {}", connectionHandshake);

            // A repeated handshake in state 1 or 2 is answered again and gives the session a fresh
            // UDTSocket. Handshakes in higher states fall through and are ignored.
            if (getState() <= 2) {
                destination.setSocketID(connectionHandshake.getSocketID());
                if (getState() <= 1) {
                    setState(1);
                }
                try {
                    // The reply is sent before the socket exists. If the send throws, the session
                    // goes to state 99 without creating a socket.
                    handleHandShake(connectionHandshake);
                    try {
                        setState(2);
                        socket = new UDTSocket(endPoint, this);
                        cc.init();
                    } catch (Exception ex) {
                        LOG.warn("Error creating socket", ex);
                        setState(99);
                    }
                } catch (IOException ex) {
                    LOG.warn("Error processing ConnectionHandshake", ex);
                    setState(99);
                }
                return;
            }
        } else if (packet instanceof KeepAlive) {
            // Handled before the state check, so it relies on a socket having been created by an
            // earlier handshake.
            socket.getReceiver().resetEXPTimer();
            active = true;
            return;
        }

        if (getState() == 2) {
            active = true;
            if (packet instanceof Shutdown) {
                socket.getReceiver().stop();
                setState(4);
                active = false;
                LOG.info("Connection shutdown initiated by the other side");
            } else {
                try {
                    if (packet.forSender()) {
                        socket.getSender().receive(packet);
                    } else {
                        socket.getReceiver().receive(packet);
                    }
                } catch (Exception ex) {
                    LOG.warn("Error processing packet", ex);
                    setState(99);
                }
            }
        }
    }

    protected void handleHandShake(ConnectionHandshake handshake) throws IOException {
        ConnectionHandshake h = new ConnectionHandshake();

        long clientBufferSize = handshake.getPacketSize();
        long myBufferSize = getDatagramSize();
        // Both sides use the smaller packet size. For example, a client offer of 1500 against a
        // local 1250 gives 1250, which is both stored in the session and sent back.
        long bufferSize = Math.min(clientBufferSize, myBufferSize);
        long initialSequenceNumber = handshake.getInitialSeqNo();
        setInitialSequenceNumber(initialSequenceNumber);
        setDatagramSize((int) bufferSize);

        h.setPacketSize(bufferSize);
        h.setUdtVersion(4);
        h.setInitialSeqNo(initialSequenceNumber);
        h.setConnectionType(-1);
        // The client's initial sequence number and flow window are echoed back unchanged.
        h.setMaxFlowWndSize(handshake.getMaxFlowWndSize());
        h.setSocketID(mySocketID);
        
        // Addresses the reply to the client's socket ID so the client's endpoint can route it to
        // its session.
        h.setDestinationID(getDestination().getSocketID());
        h.setSession(this);
        h.setMethodId(methodId);

		endPoint.doSend(h);
    }
}
