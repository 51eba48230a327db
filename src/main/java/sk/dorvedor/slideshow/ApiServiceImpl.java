/*
 * Supplies the desktop player's platform parts of the device API: beeps through MusicPlayerImpl
 * and compressed screenshots from ScreenshotUtils.
 */
package sk.dorvedor.slideshow;

import java.io.InputStream;

import sk.dorvedor.slideshow.music.MusicPlayerImpl;
import sk.dorvedor.slideshow.utils.ScreenshotUtils;

/**
 * Device API of the desktop player.
 */
public class ApiServiceImpl extends ApiService {

    @Override
    protected void beep() {
        MusicPlayerImpl.beep();
    }

    @Override
    protected InputStream takeScreenshot() {
        // Compressed, because the picture is sent to another device
        return ScreenshotUtils.getScreenshot(null, true);
    }

}
