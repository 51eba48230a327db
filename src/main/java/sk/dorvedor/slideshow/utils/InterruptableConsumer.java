package sk.dorvedor.slideshow.utils;

/**
 * Like {@link InterruptableRunnable}, but the task gets one value, for example the thread it runs
 * on.
 *
 * @param <T> type of the value
 */
@FunctionalInterface
public interface InterruptableConsumer<T> {

    /**
     * Runs the task with the given value.
     *
     * @param value the value
     * @throws InterruptedException when the running thread is interrupted
     */
    void run(T value) throws InterruptedException;
}
