/*
 * Keeps a manually chosen layout playing until a wall-clock deadline, regardless of schedule or
 * intervals.
 */
package sk.dorvedor.slideshow.layout;

import sk.dorvedor.slideshow.database.entity.ScreenLayout;

public class TimeoutEntityScreenLayoutWrapper extends EntityScreenLayoutWrapper {
	private final Long timeout;

	public TimeoutEntityScreenLayoutWrapper(ScreenLayout screenLayout, int timeoutSeconds) {
		super(screenLayout);
		// Deadline in epoch milliseconds; for example, 30 seconds from 1,000,000 ms gives
		// 1,030,000.
		this.timeout = System.currentTimeMillis() + (timeoutSeconds * 1000);
	}

	@Override
	public boolean shouldStillPlay() {
		return System.currentTimeMillis() < timeout;
	}

}
