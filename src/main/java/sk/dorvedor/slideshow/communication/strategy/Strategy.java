/*
 * Base for periodic community tasks: the community is fixed at construction, and subclasses
 * implement takeStep, which may throw PacketDecodingException when encoding a packet fails.
 */
package sk.dorvedor.slideshow.communication.strategy;

import sk.dorvedor.slideshow.communication.Community;
import sk.dorvedor.slideshow.communication.PacketDecodingException;

/**
 * A periodic task of a community; IPv8 calls {@link #takeStep()} every few seconds.
 *
 * @param <T> type of the community
 */
public abstract class Strategy<T extends Community> {

  protected final T community;

  public Strategy(final T community) {
    this.community = community;
  }

  /**
   * Runs one step of the strategy.
   *
   * @throws PacketDecodingException if a packet can't be encoded
   */
  public abstract void takeStep() throws PacketDecodingException;
}
