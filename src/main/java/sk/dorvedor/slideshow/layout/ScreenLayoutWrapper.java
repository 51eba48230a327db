package sk.dorvedor.slideshow.layout;

import java.util.Map;

import sk.dorvedor.slideshow.database.entity.ScreenLayout;

/**
 * Wrapper on screen layout. Also adds some method to change its behavior.
 */
public interface ScreenLayoutWrapper {

	/**
	 * Changes screen layout of the wrapper object. Allows to pass new object with different property than stored in database.
	 *
	 * @param screenLayout ScreenLayout to be set in this wrapper
	 */
	void setScreenLayout(ScreenLayout screenLayout);

	/**
	 * Can be null when no layout is wrapped.
	 */
	Integer getId();

	String getName();

	/**
	 * Empty, not null, when no layout is wrapped.
	 */
	Map<String, Integer> getRotation();

	/**
	 * Tells whether the wrapped layout should keep playing (based on implementation).
	 *
	 * @return false if it is time to switch to another layout
	 */
	boolean shouldStillPlay();

	/**
	 * The resolver compares this with the real screen power to switch it.
	 */
	boolean isPowerOff();
}
