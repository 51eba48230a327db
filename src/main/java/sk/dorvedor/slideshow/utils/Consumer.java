package sk.dorvedor.slideshow.utils;

/**
 * Accepts one value and returns nothing; used for listeners and callbacks.
 *
 * @param <T> type of the accepted value
 */
@FunctionalInterface
public interface Consumer<T> {

    /**
     * Performs the action on the given value.
     *
     * @param value the value
     */
    void accept(T value);
}
