/*
 * Drives periodic peer discovery: a step sends an introduction request to one randomly picked
 * known peer, if there is one, and always sends a tracker request.
 */
package sk.dorvedor.slideshow.communication.strategy;

import java.util.List;

import sk.dorvedor.slideshow.communication.DiscoveryCommunity;
import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.Peer;

/**
 * Sends introduction to the other peer.
 */
public class IntroductionStrategy extends Strategy<DiscoveryCommunity> {

  public IntroductionStrategy(final DiscoveryCommunity community) {
    super(community);
  }

  private boolean counter = true;
  private boolean initial = true;

  @Override
  public void takeStep() throws PacketDecodingException {
    // The two flags make the step run on calls 1 and 2 and then only on even calls (4, 6, ...);
    // later odd calls just flip counter and return.
    if (counter) {
      counter = false;
      if (initial) {
        initial = false;
      } else {
        return;
      }
    } else {
      counter = true;
    }

    final List<Peer> peers = community.getNetwork().getPeers();
    if (!peers.isEmpty()) {
      final Peer peer = peers.get(DiscoveryCommunity.RANDOM.nextInt(peers.size()));
      community.sendIntroductionRequestPacket(peer.getAddress());
    }
    community.sendTrackerRequestPayload();
  }

}
