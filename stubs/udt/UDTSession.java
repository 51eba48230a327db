/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt;

import java.net.DatagramPacket;
import java.security.SecureRandom;

import sk.dorvedor.slideshow.communication.Peer;

import udt.packets.Destination;

/**
 * One end of a UDT connection. States: 0 new, 1 handshaking, 2 ready, 4 shut down, 99 invalid.
 */
public abstract class UDTSession {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] NO_DATA = new byte[0];

    protected final String description;
    protected final Destination destination;
    protected final int methodId;
    /**
     * This session's socket ID (1 .. 2^31 - 1); the other side addresses its packets to it.
     */
    protected final long mySocketID = 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
    /**
     * Maximal number of unacknowledged data packets in flight.
     */
    protected final long flowWindowSize = 128;
    protected final CongestionControl cc = new CongestionControl(flowWindowSize);
    protected volatile UDTSocket socket;
    protected volatile UDTPacket lastPacket;
    protected volatile boolean active;

    private final Peer peer;
    private volatile int state;
    private volatile long initialSequenceNumber;
    private volatile int datagramSize = AbstractUDPEndPoint.DATAGRAM_SIZE;

    protected UDTSession(String description, Destination destination, Peer peer, int methodId) {
        this.description = description;
        this.destination = destination;
        this.peer = peer;
        this.methodId = methodId;
    }

    /**
     * Handles a packet received for this session.
     *
     * @param packet received packet
     * @param peer sender of the packet
     */
    public abstract void received(UDTPacket packet, Destination peer);

    public int getState() {
        return state;
    }

    /**
     * Sets the state; on 4 (shut down) or 99 (invalid) the socket ends its streams.
     */
    public void setState(int state) {
        this.state = state;
        UDTSocket currentSocket = socket;
        if ((state == 4 || state == 99) && currentSocket != null) {
            currentSocket.sessionEnded(state);
        }
    }

    public UDTSocket getSocket() {
        return socket;
    }

    public long getSocketID() {
        return mySocketID;
    }

    public Destination getDestination() {
        return destination;
    }

    public Peer getPeer() {
        return peer;
    }

    /**
     * @return what the session is for, sent in the handshake (0 carries IPv8 packets)
     */
    public int getMethodId() {
        return methodId;
    }

    public long getInitialSequenceNumber() {
        return initialSequenceNumber;
    }

    public void setInitialSequenceNumber(long initialSequenceNumber) {
        this.initialSequenceNumber = initialSequenceNumber;
    }

    public int getDatagramSize() {
        return datagramSize;
    }

    public void setDatagramSize(int datagramSize) {
        this.datagramSize = datagramSize;
    }

    /**
     * @return a new datagram addressed to the other side; the sender sets its data
     */
    public DatagramPacket getDatagram() {
        return new DatagramPacket(NO_DATA, 0, destination.getAddress(), destination.getPort());
    }

    @Override
    public String toString() {
        return description + "[socketID=" + mySocketID + ", state=" + state + ", destination=" + destination + "]";
    }
}
