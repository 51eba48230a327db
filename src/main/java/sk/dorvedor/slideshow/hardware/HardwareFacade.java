package sk.dorvedor.slideshow.hardware;

/**
 * Access to the hardware of the device the player runs on. What a facade can do is told by the
 * further interfaces it implements, for example {@link ScreenPowerReadFacade}.
 */
public interface HardwareFacade {
}
