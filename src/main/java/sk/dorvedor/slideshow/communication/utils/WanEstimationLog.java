/*
 * Keeps a sliding window of the last ADDRESSES_LIMIT reported WAN addresses and estimates this
 * node's WAN address as the most frequent one, unless an override is set, which always wins. The
 * window is guarded by its own monitor, and clear also drops the override.
 */
package sk.dorvedor.slideshow.communication.utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import sk.dorvedor.slideshow.communication.address.IPAddress;

/**
 * Helper class for WAN estimation.
 *
 */
public class WanEstimationLog {

  /**
   * Maximal size for {@link #wanAddresses}.
   */
  private static final int ADDRESSES_LIMIT = 6;

  /**
   * Recently received WAN address estimations.
   */
  private final LinkedList<IPAddress> wanAddresses = new LinkedList<>();

  /**
   * Override WAN address.
   */
  private IPAddress overrideWanAddress;

  /**
   * @param address
   *          address to override address. Should be set from configuration.
   */
  public void setOverrideWanAddress(final IPAddress address) {
    this.overrideWanAddress = address;
  }

  /**
   * Clear internal state.
   */
  public void clear() {
    synchronized (wanAddresses) {
      wanAddresses.clear();
      overrideWanAddress = null;
    }
  }

  /**
   * @param ipAddress
   *          add new address to the majority log
   */
  public void add(final IPAddress ipAddress) {
    synchronized (wanAddresses) {
      wanAddresses.add(ipAddress);
      // With a limit of 6, the seventh add evicts the oldest, so the window always holds the six
      // most recent reports.
      if (wanAddresses.size() > ADDRESSES_LIMIT) {
        wanAddresses.removeFirst();
      }
    }
  }

  /**
   * Estimate address from the received information.
   *
   * @return the most possible address
   */
  public IPAddress estimateWan() {
    if (overrideWanAddress != null) {
      return overrideWanAddress;
    }

    synchronized (wanAddresses) {
      if (wanAddresses.isEmpty()) {
        return null;
      } else if (wanAddresses.size() == 1) {
        return wanAddresses.get(0);
      } else {
        // Counts occurrences; e.g. [A, B, A, C, A, B] gives A=3, B=2, C=1 and the estimate A.
        final Map<IPAddress, Integer> majority = new HashMap<>();
        for (final IPAddress address : wanAddresses) {
          Integer count = majority.get(address);
          if (count == null) {
            count = 1;
          } else {
            count++;
          }
          majority.put(address, count);
        }

        // Find majority
        int currentMax = 0;
        IPAddress currentAddress = null;
        for (final Map.Entry<IPAddress, Integer> entry : majority.entrySet()) {
          // Because the comparison is strict, a tie goes to the address met first in HashMap
          // iteration order, which is not the order of reports.
          if (entry.getValue() > currentMax) {
            currentMax = entry.getValue();
            currentAddress = entry.getKey();
          }
        }
        return currentAddress;
      }
    }
  }
}
