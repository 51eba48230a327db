package sk.dorvedor.slideshow.utils;

/**
 * Turns one value into another.
 *
 * @param <T> type of the input
 * @param <R> type of the result
 */
@FunctionalInterface
public interface Function<T, R> {

    /**
     * Applies the function to the given value.
     *
     * @param value the input
     * @return the result
     */
    R apply(T value);
}
