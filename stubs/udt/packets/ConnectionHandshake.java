/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt.packets;

import java.nio.ByteBuffer;

import udt.UDTPacket;

/**
 * Connection handshake. Connection type 1 is a request, -1 a response. The body holds seven
 * 32-bit words: UDT version, connection type, initial sequence number, packet size, maximum flow
 * window, the sender's socket ID and the method ID that tells the server what the session is for.
 */
public class ConnectionHandshake extends UDTPacket {

    public static final int TYPE = 0;
    static final int BODY_SIZE = 7 * 4;

    private int udtVersion = 4;
    private int connectionType;
    private long initialSeqNo;
    private long packetSize;
    private long maxFlowWndSize;
    private long socketID;
    private int methodId;

    static ConnectionHandshake decode(ByteBuffer body) {
        ConnectionHandshake handshake = new ConnectionHandshake();
        handshake.udtVersion = body.getInt();
        handshake.connectionType = body.getInt();
        handshake.initialSeqNo = body.getInt() & 0xFFFFFFFFL;
        handshake.packetSize = body.getInt() & 0xFFFFFFFFL;
        handshake.maxFlowWndSize = body.getInt() & 0xFFFFFFFFL;
        handshake.socketID = body.getInt() & 0xFFFFFFFFL;
        handshake.methodId = body.getInt();
        return handshake;
    }

    @Override
    protected int getFirstWord() {
        return controlWord(TYPE);
    }

    @Override
    protected byte[] getBody() {
        // The body has seven words, but a UDT handshake also carries a socket type, a SYN cookie
        // and the peer's IP address, so these handshakes don't match UDT's byte for byte.
        return ByteBuffer.allocate(BODY_SIZE)
                .putInt(udtVersion)
                .putInt(connectionType)
                .putInt((int) initialSeqNo)
                .putInt((int) packetSize)
                .putInt((int) maxFlowWndSize)
                .putInt((int) socketID)
                .putInt(methodId)
                .array();
    }

    @Override
    public boolean isConnectionHandshake() {
        return true;
    }

    public void setUdtVersion(int udtVersion) {
        this.udtVersion = udtVersion;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public long getInitialSeqNo() {
        return initialSeqNo;
    }

    public void setInitialSeqNo(long initialSeqNo) {
        this.initialSeqNo = initialSeqNo;
    }

    public long getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(long packetSize) {
        this.packetSize = packetSize;
    }

    public long getMaxFlowWndSize() {
        return maxFlowWndSize;
    }

    public void setMaxFlowWndSize(long maxFlowWndSize) {
        this.maxFlowWndSize = maxFlowWndSize;
    }

    public long getSocketID() {
        return socketID;
    }

    public void setSocketID(long socketID) {
        this.socketID = socketID;
    }

    public int getMethodId() {
        return methodId;
    }

    public void setMethodId(int methodId) {
        this.methodId = methodId;
    }

    @Override
    public String toString() {
        return "ConnectionHandshake[type=" + connectionType + ", socketID=" + socketID + ", destinationID="
                + getDestinationID() + ", initialSeqNo=" + initialSeqNo + ", packetSize=" + packetSize
                + ", maxFlowWndSize=" + maxFlowWndSize + ", methodId=" + methodId + "]";
    }
}
