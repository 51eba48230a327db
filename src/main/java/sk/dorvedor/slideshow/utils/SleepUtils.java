/*
 * Sleeps the current thread and ignores interruption, so callers handle no checked exception.
 */
package sk.dorvedor.slideshow.utils;

public class SleepUtils {

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			// Pass
		}
	}

	private SleepUtils() {
	}

}
