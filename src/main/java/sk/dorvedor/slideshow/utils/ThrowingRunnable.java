/*
 * A task like Runnable whose run may throw any checked exception.
 */
package sk.dorvedor.slideshow.utils;

public interface ThrowingRunnable {
	void run() throws Exception;
}
