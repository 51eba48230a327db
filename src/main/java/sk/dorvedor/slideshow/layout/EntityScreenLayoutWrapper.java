/*
 * Wraps a scheduled layout, or null when the schedule has nothing for now, and decides whether it
 * is still current by asking the schedule again. The getters return null, an empty map or false
 * when no layout is wrapped. Subclasses replace only shouldStillPlay to pin a layout manually.
 */
package sk.dorvedor.slideshow.layout;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.settings.UserSettings;

public class EntityScreenLayoutWrapper implements ScreenLayoutWrapper {
	private final static Logger LOG = LoggerFactory.getLogger(EntityScreenLayoutWrapper.class);

	private ScreenLayout screenLayout;

	public EntityScreenLayoutWrapper(ScreenLayout screenLayout) {
		this.screenLayout = screenLayout;
	}

	@Override
	public void setScreenLayout(ScreenLayout screenLayout) {
		this.screenLayout = screenLayout;
	}

	@Override
	public boolean shouldStillPlay() {
		// if use intervals, should always change
		if (UserSettings.USE_SCREEN_LAYOUT_INTERVALS.getBoolean()) {
			// With intervals enabled this always returns false, so every check hands control back
			// to the interval rotation.
			return false;
		}
		
		try {
			// If null should be played
			if (screenLayout == null) {
				// A null layout stays valid only while the schedule still has no layout for the
				// current moment.
				return ScreenLayoutScheduleDao.getInstance().getLayoutForDateTime(LocalDateTime.now()) == null;
			} else {
				// Integer.equals compares values, so a wrapped id 5 matches a scheduled 5; a
				// scheduled null never matches.
				return screenLayout.getId().equals(ScreenLayoutScheduleDao.getInstance().getLayoutForDateTime(LocalDateTime.now()));
			}
		} catch (SQLException ex) {
			LOG.error("Can't get screen layout for now", ex);
			// A database error counts as expired, which makes the caller re-resolve.
			return false;
		}
	}

	@Override
	public Integer getId() {
		return screenLayout != null ? screenLayout.getId() : null;
	}

	@Override
	public String getName() {
		return screenLayout != null ? screenLayout.getName() : null;
	}

	@Override
	public Map<String, Integer> getRotation() {
		return screenLayout != null ? screenLayout.getRotation() : Collections.emptyMap();
	}

	@Override
	public boolean isPowerOff() {
		// With no wrapped layout the screen is treated as powered on.
		return screenLayout != null && screenLayout.isPowerOff();
	}

}
