/*
 * Timer task that, when periodic rotation is enabled, queues work on the main item thread, which
 * in turn posts rotateScreenLayout to the UI thread. The setting is read on every tick, so turning
 * it off stops rotation without cancelling the timer.
 */
package sk.dorvedor.slideshow;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.InterruptableRunnable;

/**
 * Changes screen layout to next one in a list
 *
 */
public class RotateScreenLayoutTimerTask extends TimerTask {
    private static final Logger LOG = LoggerFactory.getLogger(RotateScreenLayoutTimerTask.class);

    @Override
    public void run() {
        if (UserSettings.ROTATE_LAYOUT_PERIODICALLY.getBoolean()) {
            PlatformDependentFactory.getMainItemThread().addToRun(new RunnableOnMainItemThread());
        }
    }

    /**
     * Interruptable runnable which is run on the main item thread
     */
    private static class RunnableOnMainItemThread implements InterruptableRunnable {

        @Override
        public void run() {
            LOG.info("Changing screen layout");
            PlatformDependentFactory.runOnUiThread(() -> PlatformDependentFactory.getGuiCreator().rotateScreenLayout());
        }
    }
}
