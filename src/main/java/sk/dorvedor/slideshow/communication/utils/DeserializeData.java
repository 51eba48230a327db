/*
 * Immutable pair returned by binary readers: the decoded value and the offset where the next field
 * starts, so reads can be chained.
 */
package sk.dorvedor.slideshow.communication.utils;

/**
 * Value read from binary data together with the offset just after it.
 *
 * @param <T> type of the value
 */
public class DeserializeData<T> {

  private final T value;
  private final int offset;

  public DeserializeData(final T value, final int offset) {
    this.value = value;
    this.offset = offset;
  }

  public T getValue() {
    return value;
  }

  public int getOffset() {
    return offset;
  }
}
