/*
 * Each step walks the network's peers, removes those that were pinged and have not answered for
 * over DROP_TIME, and pings those that are inactive or have fewer than MAX_PINGS recorded pings.
 * The pinged map, owned by this instance, throttles pings per address and also marks which peers
 * may be dropped.
 */
package sk.dorvedor.slideshow.communication.strategy;

import java.util.HashMap;
import java.util.Map;

import sk.dorvedor.slideshow.communication.DiscoveryCommunity;
import sk.dorvedor.slideshow.communication.Peer;
import sk.dorvedor.slideshow.communication.address.IPAddress;

/**
 * Ping own peers and drop inactive/disconnected ones.
 */
public class PingStrategy extends Strategy<DiscoveryCommunity> {

  /**
   * Drop peer after 2 minutes.
   */
  private static final int DROP_TIME = 120_000;

  /**
   * Treat as inactive after 28 seconds.
   */
  public static final int INACTIVE_TIME = 28_000;

  /**
   * Minimal interval between pings to the same peer.
   */
  private static final int PING_INTERVAL = 11_000;

  /**
   * Maximal number of pings since last response.
   */
  public static final int MAX_PINGS = 4;

  /**
   * Map of pinged peers and timestamp of last ping to it.
   */
  private final Map<IPAddress, Long> pinged = new HashMap<>();

  public PingStrategy(final DiscoveryCommunity community) {
    super(community);
  }

  @Override
  public void takeStep() {
    for (final Peer peer : community.getNetwork().getPeers()) {
      // A peer is removed only if it answered at least once and has an entry in pinged, so peers
      // never pinged by this strategy are kept.
      if (shouldDrop(peer) && pinged.containsKey(peer.getAddress())) {
        // Drop not responding peer
        community.getNetwork().removePeer(peer);
        pinged.remove(peer.getAddress());
      } else if (isInactive(peer) || peer.getPingsSize() < MAX_PINGS) {
        // Ping peer
        final Long lastPing = pinged.get(peer.getAddress());
        if (lastPing != null) {
          // An expired entry is only cleared here and the ping itself goes out on the next step,
          // so pings to one peer are at least PING_INTERVAL plus one step apart.
          if (System.currentTimeMillis() > lastPing + PING_INTERVAL) {
            pinged.remove(peer.getAddress());
          }
        } else {
          pinged.put(peer.getAddress(), System.currentTimeMillis());
          community.sendPing(peer);
        }
      }
    }
  }

  /**
   * Check if peer is not responding and should be dropped.
   *
   * @param peer
   *          peer to check
   * @return true if peer should be dropped
   */
  private boolean shouldDrop(final Peer peer) {
    // Peers with no recorded response (null) never count as droppable; e.g. a last response at t=0
    // makes the peer droppable once the clock passes 120000 ms.
    return peer.getLastResponse() != null && System.currentTimeMillis() > peer.getLastResponse() + DROP_TIME;
  }

  /**
   * Check if peer is inactive and should be pinged.
   *
   * @param peer
   *          peer to check
   * @return true if peer should be pinged
   */
  public static boolean isInactive(final Peer peer) {
    return peer.getLastResponse() != null && System.currentTimeMillis() > peer.getLastResponse() + INACTIVE_TIME;
  }

}
