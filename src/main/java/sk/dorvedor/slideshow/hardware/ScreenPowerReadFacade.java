package sk.dorvedor.slideshow.hardware;

/**
 * Hardware that can tell the state of its screen.
 */
public interface ScreenPowerReadFacade extends HardwareFacade {

    /**
     * @return true if the screen is on, false if it is off, null if the state is unknown
     */
    Boolean getScreenPower();

    /**
     * @return screen brightness in percent, null if it is unknown
     */
    Integer getScreenBrightness();
}
