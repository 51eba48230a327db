package sk.dorvedor.slideshow.utils;

/**
 * Like Runnable, but the task may wait and be interrupted, for example while it sleeps on an item
 * thread.
 */
@FunctionalInterface
public interface InterruptableRunnable {

    /**
     * Runs the task.
     *
     * @throws InterruptedException when the running thread is interrupted
     */
    void run() throws InterruptedException;
}
