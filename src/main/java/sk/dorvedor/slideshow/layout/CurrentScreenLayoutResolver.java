package sk.dorvedor.slideshow.layout;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.hardware.HardwareFacade;
import sk.dorvedor.slideshow.hardware.HardwareFacadeHolder;
import sk.dorvedor.slideshow.hardware.ScreenPowerEditFacade;
import sk.dorvedor.slideshow.rss.RssReader;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Holds the single layout currently playing in static state shared by every caller. Every switch
 * that reaches the screen ends in afterScreenLayoutChange.
 */
public class CurrentScreenLayoutResolver {
	private static final Logger LOG = LoggerFactory.getLogger(CurrentScreenLayoutResolver.class);
	private static ScreenLayoutWrapper currentLayoutWrapper;

	/**
	 * Checks currently playing layout, and if neccessary reloads screen using current layout.
	 *
	 * @param allowGuiReload If true and if layout change should occur, runs reloadScreenLayout function.
	 * @return True if the layout has switched
	 */
	public static boolean resolveCurrentLayout(boolean allowGuiReload) {
		// Resolves a new layout only when none is set or the current wrapper reports it is time to
		// switch.
		if (currentLayoutWrapper == null
				|| !currentLayoutWrapper.shouldStillPlay()) {
			try {
				currentLayoutWrapper = getScreenLayoutForNow();
				LOG.info("Current screenLayout switched to '{}'", currentLayoutWrapper.getName());
				// Without GUI reload the wrapper is still replaced, but the cache, power and
				// screen steps are skipped and false is returned.
				if (!allowGuiReload) {
					return false;
				}
				afterScreenLayoutChange();
				return true;
			} catch (Exception e) {
				LOG.error("Can't set current layout", e);
			}
		}
		return false;
	}

	/**
	 * @return Current screen layout. If it's not set yet, it is resolved first.
	 */
	public static ScreenLayoutWrapper getCurrentLayout() {
		if (currentLayoutWrapper == null) {
			// This can still return null if resolving fails.
			resolveCurrentLayout(false);
		}
		return currentLayoutWrapper;
	}

	/**
	 * @return Current screen layout. Can be null if its not set or not resolved yet.
	 */
	public static ScreenLayoutWrapper getCurrentLayoutDirect() {
		return currentLayoutWrapper;
	}

	/**
	 * Changes current layouts to specific one.
	 *
	 * @param screenLayoutId ID of screen layout
	 */
	public static void setScreenLayout(int screenLayoutId) {
		try {
			// If the same layout is already playing through the schedule, the plain wrapper is
			// kept, so the schedule can still switch away from it later. The after-change steps
			// run either way.
			if (!(currentLayoutWrapper instanceof EntityScreenLayoutWrapper)
					|| currentLayoutWrapper instanceof TimeoutEntityScreenLayoutWrapper
					|| currentLayoutWrapper.getId() == null
					|| currentLayoutWrapper.getId() != screenLayoutId) {
				ScreenLayout screenLayout = ScreenLayoutDao.getInstance().get(screenLayoutId);
				// This wrapper never expires, so it stays until another layout is set or
				// clearSetScreenLayout is called.
				currentLayoutWrapper = new IgnoreChangeEntityScreenLayoutWrapper(screenLayout);
				LOG.info("Current screen layout manually set to '{}'", screenLayout.getName());
			}
			afterScreenLayoutChange();
		} catch (Exception ex) {
			LOG.error("Can't set layout '{}'", screenLayoutId, ex);
		}
	}

	/**
	 * Changes current layouts to specific one for amount of time, and then returns to the old layout.
	 *
	 * @param screenLayoutId ID of screen layout
	 * @param timeoutSeconds Time for which the layout is active
	 */
	public static void setScreenLayout(int screenLayoutId, int timeoutSeconds) {
		try {
			ScreenLayout screenLayout = ScreenLayoutDao.getInstance().get(screenLayoutId);
			LOG.info("Current screen layout manually set to '{}'", screenLayout.getName());
			// After the timeout, the next resolveCurrentLayout call picks the layout from
			// intervals or the schedule.
			setScreenLayoutWrapper(new TimeoutEntityScreenLayoutWrapper(screenLayout, timeoutSeconds));
		} catch (Exception ex) {
			LOG.error("Can't set layout '{}'", screenLayoutId, ex);
		}
	}

	/**
	 * Changes current layouts to specific one.
	 *
	 * @param wrapper ScreenLayoutWrapper to be switched to
	 */
	public static void setScreenLayoutWrapper(ScreenLayoutWrapper wrapper) {
		currentLayoutWrapper = wrapper;
		afterScreenLayoutChange();
	}

	/**
	 * Reloads current layout to its current state in database. If loading fails, previous layout is kept.
	 */
	public static void reloadCurrentLayout() {
		// Needs a current wrapper with a non-null ID. This is unboxed outside the try, so a null
		// throws to the caller.
		int screenLayoutId = currentLayoutWrapper.getId();
		try {
			// Keeps the wrapper and its timing and swaps only the wrapped entity.
			currentLayoutWrapper.setScreenLayout(ScreenLayoutDao.getInstance().get(screenLayoutId));
			afterScreenLayoutChange();
		} catch (Exception ex) {
			LOG.error("Can't set layout '{}'", screenLayoutId, ex);
		}
	}

	/**
	 * Clears manually set current layout. So the currently playing layout reverts to the layout resolved by intervals or scheduling.
	 */
	public static void clearSetScreenLayout() {
		// Does nothing unless a manual wrapper is playing.
		if (!isSetScreenLayout()) {
			return;
		}

		forceReloadScheduledLayout();
	}

	/**
	 * Replaces any current wrapper, manual ones included, with the interval or schedule choice.
	 */
	public static void forceReloadScheduledLayout() {
		try {
			setScreenLayoutWrapper(getScreenLayoutForNow());
			LOG.info("Current screen layout switched to '{}'", currentLayoutWrapper.getName());
		} catch (Exception e) {
			LOG.error("Can't clear set layout", e);
		}
	}

	/**
	 * Exact class comparison, so subclasses such as the ignore-change and timeout wrappers count
	 * as manually set.
	 */
	public static boolean isSetScreenLayout() {
		return currentLayoutWrapper != null
				&& !currentLayoutWrapper.getClass().equals(EntityScreenLayoutWrapper.class)
				&& !currentLayoutWrapper.getClass().equals(IntervalScreenLayoutWrapper.class);
	}

	/**
	 * Switches screen power according to current layout
	 */
	public static void processScreenPower() {
		HardwareFacade hardwareFacade = HardwareFacadeHolder.getInstance();
		if (hardwareFacade instanceof ScreenPowerEditFacade) {
			ScreenPowerEditFacade screenPowerFacade = (ScreenPowerEditFacade) hardwareFacade;
			Boolean realPowerOn = screenPowerFacade.getScreenPower();
			// Acts only when the real power state is known and differs from the layout. For
			// example, the screen is on while the layout wants power off.
			if (realPowerOn != null
					&& currentLayoutWrapper != null
					&& realPowerOn == currentLayoutWrapper.isPowerOff()) {
				LOG.debug("Changing screen power to {}", !currentLayoutWrapper.isPowerOff());
				screenPowerFacade.setScreenPower(!currentLayoutWrapper.isPowerOff());
			}
		}
	}

	/**
	 * Runs after every layout switch, clearing the RSS cache and setting power before the screen
	 * reloads.
	 */
	private static void afterScreenLayoutChange() {
		RssReader.clearCache();
		processScreenPower();
		PlatformDependentFactory.reloadScreenLayout();
	}

	/**
	 * Interval mode cycles through the layouts that have intervals. With none, it falls back to
	 * the schedule.
	 */
	private static ScreenLayoutWrapper getScreenLayoutForNow() throws SQLException {
		if (UserSettings.USE_SCREEN_LAYOUT_INTERVALS.getBoolean()) {
			// get all layouts with intervals
			List<ScreenLayout> screenLayouts = ScreenLayoutDao.getInstance().getAllWithIntervals();
			if (!screenLayouts.isEmpty()) {
				if (currentLayoutWrapper == null) {
					// return first of them
					return new IntervalScreenLayoutWrapper(screenLayouts.get(0));
				} else {
					// get index of current layout
					int index = screenLayouts.indexOf(new ScreenLayout(
							currentLayoutWrapper.getId(), null, Collections.emptyMap(), 0f, false, false));
					// With three layouts, current index 2 wraps to 0. A current layout not in the
					// list (-1) also restarts at 0.
					if (index < 0 || index == screenLayouts.size() - 1) {
						// no index or last layout - return first
						return new IntervalScreenLayoutWrapper(screenLayouts.get(0));
					} else {
						// return next layout
						return new IntervalScreenLayoutWrapper(screenLayouts.get(index + 1));
					}
				}
			} else {
				LOG.warn("No screen layout with set interval found, switching to schedule");
			}
		}

		// get current time and return layout for the time
		Integer layoutId = ScreenLayoutScheduleDao.getInstance().getLayoutForDateTime(LocalDateTime.now());
		// Nothing scheduled yields a wrapper of null: no name, empty rotation, power not off.
		if (layoutId != null) {
			return new EntityScreenLayoutWrapper(ScreenLayoutDao.getInstance().get(layoutId));
		} else {
			return new EntityScreenLayoutWrapper(null);
		}
	}

}
