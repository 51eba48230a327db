package sk.dorvedor.slideshow.utils;

import java.util.Objects;

/**
 * Mutable pair of two values. Two couples are equal when both of their values are equal, so
 * couples can be kept in sets and used as map keys (while they are not changed).
 *
 * @param <F> type of the first value
 * @param <S> type of the second value
 */
public class Couple<F, S> {

    private F first;
    private S second;

    public Couple(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public void setFirst(F first) {
        this.first = first;
    }

    public S getSecond() {
        return second;
    }

    public void setSecond(S second) {
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Couple<?, ?> that = (Couple<?, ?>) o;
        return Objects.equals(first, that.first) && Objects.equals(second, that.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "Couple{" + first + ", " + second + '}';
    }
}
