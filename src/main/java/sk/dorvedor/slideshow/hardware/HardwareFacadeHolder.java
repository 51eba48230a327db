/*
 * Lazily creates one DesktopHardwareFacade and always returns it; because getInstance is
 * synchronized, concurrent first calls create only one.
 */
package sk.dorvedor.slideshow.hardware;

/**
 * Holds the hardware facade of the device the player runs on.
 */
public class HardwareFacadeHolder {

    private static HardwareFacade instance;

    /**
     * Created on first use.
     */
    public static synchronized HardwareFacade getInstance() {
        if (instance == null) {
            instance = new DesktopHardwareFacade();
        }
        return instance;
    }

    private HardwareFacadeHolder() {
    }
}
