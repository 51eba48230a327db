/*
 * Runs the client side of a UDT connection over a shared endpoint. connect() resends handshakes
 * with a growing delay until received() moves the session to state 2, and only then initialises
 * cc. received() handles the server's reply and creates the UDTSocket. From state 2 it passes
 * packets to the socket's sender or receiver, and a Shutdown moves it to state 4. Failures while
 * handling a packet set state 99, which makes connect() give up.
 */
package udt;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.Peer;

import udt.exception.UdtException;
import udt.packets.ConnectionHandshake;
import udt.packets.Destination;
import udt.packets.Shutdown;
import udt.util.SequenceNumber;

/**
 * A ClientSession, when connected to a UDT server.
 */
public class ClientSession extends UDTSession {

    private static final Logger LOG = LoggerFactory.getLogger(ClientSession.class);

    private final AbstractUDPEndPoint endPoint;

    public ClientSession(AbstractUDPEndPoint endPoint, Destination dest, Peer peer, int methodId) {
        super("ClientSession", dest, peer, methodId);
        this.endPoint = endPoint;
        LOG.info("Created {}", this);
    }

    public void connect() throws InterruptedException, IOException {
        int n = 0;
        // State changes are made by received() on the endpoint's receiving side, so this loop only
        // sends and waits.
        while (getState() != 2) {
            sendHandShake();
            ++n;
            // Gives up when received() has set state 99, or right after the twelfth handshake is
            // sent.
            if (getState() == 99 || n > 11) {
                throw new UdtException("Can't connect to " + destination + ", " + n + " handshakes sent");
            }
            
            if (getState() != 2) {
                // Waits longer after each attempt: 265 ms after the first, rising to 1515 ms after
                // the eleventh.
                Thread.sleep(140+n*125);
            }
        }
        cc.init();
        
        LOG.info("Connected, {} handshake packets sent", n);
    }

    /**
     * @see udt.UDTSession#received(UDTPacket, Destination)
     */
    @Override
    public void received(UDTPacket packet, Destination peer) {
        lastPacket = packet;
        if (packet instanceof ConnectionHandshake) {
            ConnectionHandshake hs = (ConnectionHandshake) packet;
            LOG.info("Received connection handshake from {}: {}", peer, hs);
            if (getState() != 2) {
                long peerSocketID = hs.getSocketID(); 

                // Replies and later packets are addressed to the socket ID the server announced.
                destination.setSocketID(peerSocketID);

                // A handshake with connection type 1 is answered with a confirmation and leaves
                // the state unchanged. Any other type completes the connection below.
                if (hs.getConnectionType() == 1) {
                    try {
                        sendConfirmation(hs);
                    } catch (Exception ex) {
                        LOG.warn("Error creating socket", ex);
                        setState(99);
                    }
                    return;
                }

                try {
                    setState(2);
                    socket = new UDTSocket(endPoint, this);
                } catch (Exception ex) {
                    LOG.warn("Error creating socket", ex);
                    setState(99);

                }
                return;
            }
        }

        // Handshakes that arrive once state 2 is reached fall through to here and go to the sender
        // or receiver like any other packet.
        if (getState() == 2) {
            if (packet instanceof Shutdown) {
                setState(4);
                active = false;
                LOG.info("Connection shutdown initiated by the other side.");
                return;
            }
            active = true;
            try {
                // forSender() decides whether the packet goes to the sending side or the receiving
                // side of the socket.
                if (packet.forSender()) {
                    socket.getSender().receive(lastPacket);
                } else {
                    socket.getReceiver().receive(lastPacket);
                }
            } catch (Exception ex) {
                LOG.warn("Error in {}", this, ex);
                setState(99);
            }
        }

    }

    protected void sendHandShake() throws IOException {
        ConnectionHandshake handshake = new ConnectionHandshake();
        handshake.setConnectionType(1);

        // Each call picks a new random initial sequence number, so every retry from connect()
        // announces a different one.
        long initialSequenceNo = SequenceNumber.random();
        setInitialSequenceNumber(initialSequenceNo);
        handshake.setInitialSeqNo(initialSequenceNo);
        handshake.setPacketSize(getDatagramSize());
        handshake.setSocketID(mySocketID);
        handshake.setMaxFlowWndSize(flowWindowSize);
        handshake.setSession(this);
        handshake.setMethodId(methodId);

        LOG.info("Sending {}", handshake);

        endPoint.doSend(handshake);
    }

    /**
     * Echoes the sequence number and packet size from the received handshake while giving this
     * session's own socket ID.
     */
    protected void sendConfirmation(ConnectionHandshake hs) throws IOException {
        ConnectionHandshake handshake = new ConnectionHandshake();
        handshake.setConnectionType(-1);

        handshake.setInitialSeqNo(hs.getInitialSeqNo());
        handshake.setPacketSize(hs.getPacketSize());
        handshake.setSocketID(mySocketID);
        handshake.setMaxFlowWndSize(flowWindowSize);
        handshake.setSession(this);
        handshake.setMethodId(methodId);

        LOG.info("Sending confirmation {}", handshake);

        endPoint.doSend(handshake);
    }
}
