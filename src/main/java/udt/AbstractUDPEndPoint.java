/*
 * Receives raw UDP datagrams, decodes them into UDT packets with the given key, and passes each to
 * the UDTSession registered under its destination ID. Connection handshakes are handled under a
 * lock: an unknown ID creates a ServerSession stored under its own socket ID, and acceptSession is
 * called only in server socket mode. Other packets use a one-entry cache of the last destination
 * ID and session, which skips the map lookup for runs of packets to the same session. Subclasses
 * provide sending and session acceptance.
 */
package udt;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.Peer;
import sk.dorvedor.slideshow.communication.key.PrivateKey;

import udt.packets.ConnectionHandshake;
import udt.packets.Destination;
import udt.packets.PacketFactory;

public abstract class AbstractUDPEndPoint  {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractUDPEndPoint.class);

    public static final int DATAGRAM_SIZE = 1250;
    private final Object lock = new Object();

    /**
     * Starts at -1 so the first data packet always goes through the map lookup. A null session
     * found there is cached too.
     */
    private long lastDestID = -1;
    private UDTSession lastSession;
    protected boolean serverSocketMode = false;
    private int unknownSessionCount = 0;

    private UDTPacket lastPacket;

    /**
     * Concurrent so that lookups outside the handshake lock can run alongside registrations made
     * inside it.
     */
    protected final Map<Long, UDTSession> sessions = new ConcurrentHashMap<>();

    abstract public void doSend(UDTPacket p) throws IOException;

    /**
     * Only closes sockets; sessions stay in the map.
     */
    public void stop() {
        for (UDTSession session : sessions.values()) {
            if (session.getSocket() != null) {
                session.getSocket().close();
            }
        }
    }

    public void addSession(Long destinationID, UDTSession s) {
        sessions.put(destinationID, s);
    }

    public UDTSession getSession(Long destinationID) {
        return sessions.get(destinationID);
    }
    
    public Collection<UDTSession> getSessions() {
        return sessions.values();
    }

    UDTPacket getLastPacket() {
        return lastPacket;
    }

    public void processReceivedPacket(DatagramPacket dp, PrivateKey ss, Peer peer) {
        Destination d = new Destination(dp.getAddress(), dp.getPort());

        UDTPacket p = PacketFactory.createPacket(dp.getData(), dp.getOffset(), dp.getLength(), ss);
        lastPacket = p;
        
        if (p.isConnectionHandshake()) {
            // new client (ServerMode) or ClientMode
            synchronized (lock) {
                Long id = p.getDestinationID();
                UDTSession session = sessions.get(id);

                boolean executeServerSessionConsumer = false;
                if (session == null) {
                    // The new session is registered under its own socket ID, not under the
                    // handshake's destination ID.
                    session = new ServerSession(dp, this, peer, ((ConnectionHandshake)p).getMethodId());
                    addSession(session.getSocketID(), session);
                    executeServerSessionConsumer = true;
                }

                // Records the sender's socket ID on the reply destination before the session
                // handles the handshake, so replies are addressed to that socket.
                d.setSocketID(((ConnectionHandshake)p).getSocketID());
                session.received(p, d);
                if (executeServerSessionConsumer && serverSocketMode) {
                    acceptSession(session);
                }
            }
        } else {
            long dest = p.getDestinationID();
            UDTSession session;
            if (dest == lastDestID) {
                session = lastSession;
            } else {
                session = sessions.get(dest);
                lastSession = session;
                lastDestID = dest;
            }
            if (session == null) {
                unknownSessionCount++;
                // Warns on the 1st, 101st, 201st and so on unknown-session packets to limit log
                // volume.
                if ((unknownSessionCount % 100) == 1) {
                	LOG.warn("Unknown session {} requested from {} packet type {}", dest, peer, p.getClass().getName());
                }
            }
            else {
                session.received(p, d);
            }
        }
    }

    protected abstract void acceptSession(UDTSession session);
}
