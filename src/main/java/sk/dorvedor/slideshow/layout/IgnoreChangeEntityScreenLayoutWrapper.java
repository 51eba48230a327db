package sk.dorvedor.slideshow.layout;

import sk.dorvedor.slideshow.database.entity.ScreenLayout;

/**
 * Simple extension of {@link EntityScreenLayoutWrapper} with {@link #shouldStillPlay()} always returning true.
 */
public class IgnoreChangeEntityScreenLayoutWrapper extends EntityScreenLayoutWrapper {

	public IgnoreChangeEntityScreenLayoutWrapper(ScreenLayout screenLayout) {
		super(screenLayout);
	}

	@Override
	public boolean shouldStillPlay() {
		// Never expires on its own, so resolveCurrentLayout leaves it in place.
		return true;
	}

}
