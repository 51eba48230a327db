package sk.dorvedor.slideshow.hardware;

/**
 * Hardware that can turn its screen on and off and set its brightness.
 */
public interface ScreenPowerEditFacade extends ScreenPowerReadFacade {

    /**
     * @param on true to turn the screen on, false to turn it off
     */
    void setScreenPower(boolean on);

    /**
     * @param brightness screen brightness in percent
     */
    void setScreenBrightness(int brightness);
}
