package sk.dorvedor.slideshow.layout;

import java.util.Map;

import sk.dorvedor.slideshow.database.entity.ScreenLayout;

/**
 * Wraps screen layout which has set interval.
 */
public class IntervalScreenLayoutWrapper implements ScreenLayoutWrapper {
	private ScreenLayout screenLayout;
	private final long started;

	public IntervalScreenLayoutWrapper(ScreenLayout screenLayout) {
		// Rejected here because every getter dereferences the layout without a check.
		if (screenLayout == null) {
			throw new IllegalArgumentException("Can't wrap null screen layout");
		}
		this.screenLayout = screenLayout;
		// nanoTime is monotonic, so wall-clock changes do not shorten or stretch the interval.
		this.started = System.nanoTime();
	}

	/**
	 * Does not reset the start time.
	 */
	@Override
	public void setScreenLayout(ScreenLayout screenLayout) {
		this.screenLayout = screenLayout;
	}

	/**
	 * Interval is in minutes. For example, 5 gives 3E11 ns (300 s) minus 2E9, so it ends after 298
	 * s. An interval of 0 ends at once.
	 */
	@Override
	public boolean shouldStillPlay() {
		// this layout should be played for minutes in nanoseconds and check 2 sec before the time expires
		return System.nanoTime() - started < screenLayout.getInterval() * 6E10 - 2E09;
	}

	@Override
	public Integer getId() {
		return screenLayout.getId();
	}

	@Override
	public String getName() {
		return screenLayout.getName();
	}

	@Override
	public Map<String, Integer> getRotation() {
		return screenLayout.getRotation();
	}

	@Override
	public boolean isPowerOff() {
		return screenLayout.isPowerOff();
	}
}
