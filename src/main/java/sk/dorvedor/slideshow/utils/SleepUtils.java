package sk.dorvedor.slideshow.utils;

public class SleepUtils {

	/**
	 * Returns early on interrupt and does not restore the interrupt flag.
	 */
	public static void sleep(long milis) {
		try {
			Thread.sleep(milis);
		} catch (InterruptedException ex) {
			// Pass
		}
	}

	private SleepUtils() {
	}

}
