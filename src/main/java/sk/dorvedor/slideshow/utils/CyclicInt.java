package sk.dorvedor.slideshow.utils;

/**
 * Integer where when is the value added or substracted it is considered as cycle.
 */
public class CyclicInt {

  private final Object lock = new Object();

  private final Sizable sizable;

  private int i = -1;

  public CyclicInt(Sizable sizable) {
    this.sizable = sizable;
  }

  /**
   * Adds <code>diff</code> to current value in cyclic manner. If a maximum is reached then new value starts again from
   * 0. Also can perform substraction if difference is negative.
   *
   * @param diff
   *          what to add
   * @return the new value between 0 -- <code>size-1</code>
   */
  public int add(int diff) {
    synchronized (lock) {
      int size = sizable.size();
      i += (diff < 0 ? -(-diff % size) : (diff % size));
      i = i < 0 ? i + size : (i % size);
      return i;
    }
  }

  public int get() {
    synchronized (lock) {
      return i;
    }
  }

  /**
   * Interface allowing to retrieve how big is the int.
   */
  public interface Sizable {

    int size();

  }

}
