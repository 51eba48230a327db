/*
 * Acts as an IntPredicate that is fed the byte count of each read, and test returns whether
 * reading should go on. Bytes read in the first 800 ms are warm-up. After that, each read that
 * comes at least 500 ms after the window start closes a window and rechecks stability. getMbps
 * reports the rate over the measured period, and remainingMs gives the time left before the
 * deadline, never less than 1.
 */
package sk.dorvedor.slideshow.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * Measures transfer speed in Mbit/s by sampling into 500 ms windows.
 * Stops early when speed stabilizes (4 consecutive windows within 10% of their average)
 * or the total deadline is reached.
 */
public class SpeedMeter implements IntPredicate {

	private static final long WARMUP_NS = 800_000_000L;
	private static final long WINDOW_NS = 500_000_000L;
	private static final long MAX_DURATION_NS = 7_000_000_000L;
	private static final int STABLE_WINDOWS = 4;
	private static final double STABLE_TOLERANCE = 0.10;

	private final long start = System.nanoTime();
	private final long deadline = start + MAX_DURATION_NS;
	private final List<Double> windowSpeeds = new ArrayList<>();
	private long totalBytes;
	private long lastReadTime = start;
	private long measureStart = -1;
	private long measureBytes;
	private long windowStart;
	private long windowBytes;
	private boolean stable;

	@Override
	public boolean test(int readBytes) {
		long now = System.nanoTime();
		totalBytes += readBytes;
		lastReadTime = now;

		// During warm-up, bytes count only toward totalBytes and reading always continues. The
		// first read at or after 800 ms starts measurement, but its own bytes are not measured.
		if (measureStart < 0) {
			if (now - start >= WARMUP_NS) {
				measureStart = now;
				windowStart = now;
			}
			return true;
		}

		measureBytes += readBytes;
		windowBytes += readBytes;

		if (now - windowStart >= WINDOW_NS) {
			// A window closes only when a read arrives, so it may run past 500 ms. Its speed uses
			// its real length: for example, 1,000,000 bytes over 0.5 s gives 8 Mbit / 0.5 s = 16
			// Mbit/s.
			windowSpeeds.add(toMbps(windowBytes, now - windowStart));
			windowStart = now;
			windowBytes = 0;
			stable = isStable();
		}

		return shouldContinue();
	}

	public boolean shouldContinue() {
		return !stable && System.nanoTime() < deadline;
	}

	public long remainingMs() {
		return Math.max(1, (deadline - System.nanoTime()) / 1_000_000);
	}

	public double getMbps() {
		// Falls back to all bytes since construction when no read has arrived after measurement
		// started.
		if (measureStart >= 0 && lastReadTime > measureStart) {
			return toMbps(measureBytes, lastReadTime - measureStart);
		}
		return toMbps(totalBytes, Math.max(1, lastReadTime - start));
	}

	private boolean isStable() {
		int size = windowSpeeds.size();
		if (size < STABLE_WINDOWS) {
			return false;
		}
		List<Double> last = windowSpeeds.subList(size - STABLE_WINDOWS, size);
		double sum = 0;
		for (double speed : last) {
			sum += speed;
		}
		double avg = sum / STABLE_WINDOWS;
		// Without this guard, four windows that carried no data would pass the tolerance check and
		// count as stable.
		if (avg <= 0) {
			return false;
		}
		for (double speed : last) {
			// Each of the last four windows must lie within 10% of their mean. For example, speeds
			// 9, 10, 10 and 11 average 10, and all sit within 1 of it, so reading stops.
			if (Math.abs(speed - avg) > avg * STABLE_TOLERANCE) {
				return false;
			}
		}
		return true;
	}

	private static double toMbps(long bytes, long durationNs) {
		return (bytes * 8.0 / 1_000_000.0) / (durationNs / 1_000_000_000.0);
	}

}
