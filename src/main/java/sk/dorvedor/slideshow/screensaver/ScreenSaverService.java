/*
 * Swaps the shown screen layout for the screensaver layout after a set idle time and restores the
 * earlier layout on the next user activity. A timer task calls check every second; check reads the
 * idle seconds and either calls activateScreensaver or deactivateScreensaver, and onActivity
 * deactivates at once without waiting for a tick. screensaverWrapper, previousWrapper and
 * activatedAt are shared between the timer thread and onActivity callers, so every access holds
 * the class lock. init must be called once for any automatic activation to happen.
 */
package sk.dorvedor.slideshow.screensaver;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.UserActivityHolder;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.IgnoreChangeEntityScreenLayoutWrapper;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Screensaver: after {@link UserSettings#SCREENSAVER_AFTER_MINUTES} without user activity, the
 * screen layout marked as the screensaver is shown. The first activity afterwards brings back the
 * layout that played before.
 */
public class ScreenSaverService {

    private static final Logger LOG = LoggerFactory.getLogger(ScreenSaverService.class);

    /**
     * How often the inactivity is checked
     */
    private static final long CHECK_PERIOD_MILLIS = 1000L;

    /**
     * Wrapper of the screensaver layout while it is shown, null otherwise
     */
    private static ScreenLayoutWrapper screensaverWrapper;
    /**
     * Wrapper that played before the screensaver
     */
    private static ScreenLayoutWrapper previousWrapper;
    /**
     * System.nanoTime() of the activation
     */
    private static long activatedAt;
    /**
     * True once the screensaver was shown in the current idle time
     */
    private static boolean triedInIdleTime;

    /**
     * Starts checking the user inactivity on the timer.
     */
    public static void init(Timer timer) {
        // Timer.schedule with a period runs with fixed delay, so the first check comes one period
        // after init and a slow check pushes back the later ones.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                check();
            }
        }, CHECK_PERIOD_MILLIS, CHECK_PERIOD_MILLIS);
    }

    /**
     * Called on user activity: hides the screensaver if it is shown.
     */
    public static void onActivity() {
        deactivateScreensaver();
    }

    /**
     * Shows the screensaver layout now. Does nothing if no layout is marked as the screensaver.
     */
    public static synchronized void activateScreensaver() {
        // Already shown: returning here keeps a second call from recording the screensaver itself
        // as the previous layout.
        if (screensaverWrapper != null) {
            return;
        }
        ScreenLayout screenLayout;
        // A failed lookup counts as no screensaver; check then leaves triedInIdleTime false and
        // tries again on the next tick.
        try {
            screenLayout = ScreenLayoutDao.getInstance().getScreenSaver();
        } catch (Exception ex) {
            LOG.error("Can't get screensaver layout", ex);
            return;
        }
        if (screenLayout == null) {
            LOG.debug("No screen layout is set as screensaver");
            return;
        }
        LOG.info("Activating screensaver '{}'", screenLayout.getName());
        // Captured before the screensaver is set, so this is the layout that was playing just
        // before it.
        previousWrapper = CurrentScreenLayoutResolver.getCurrentLayoutDirect();
        screensaverWrapper = new IgnoreChangeEntityScreenLayoutWrapper(screenLayout);
        // nanoTime is monotonic, so a wall clock change can't alter how long check thinks the
        // screensaver has been shown.
        activatedAt = System.nanoTime();
        CurrentScreenLayoutResolver.setScreenLayoutWrapper(screensaverWrapper);
    }

    /**
     * Brings back the layout that played before the screensaver. If another layout was set while
     * the screensaver was shown, that one stays.
     */
    private static synchronized void deactivateScreensaver() {
        if (screensaverWrapper == null) {
            return;
        }
        LOG.info("Deactivating screensaver");
        // Compared by identity, so a layout set by something else while the screensaver was up is
        // left in place and only the fields are cleared.
        boolean stillShown = CurrentScreenLayoutResolver.getCurrentLayoutDirect() == screensaverWrapper;
        screensaverWrapper = null;
        ScreenLayoutWrapper previous = previousWrapper;
        previousWrapper = null;
        if (stillShown) {
            if (previous != null) {
                // A previous wrapper whose time is over is replaced at the next layout check.
                CurrentScreenLayoutResolver.setScreenLayoutWrapper(previous);
            } else {
                // With no remembered layout, the resolver is asked to reload the scheduled one
                // instead.
                CurrentScreenLayoutResolver.forceReloadScheduledLayout();
            }
        }
    }

    /**
     * Activates the screensaver after the set minutes of inactivity, and deactivates it when there
     * was activity since it was shown (key presses only mark the activity).
     */
    private static void check() {
        try {
            int idleSeconds = UserActivityHolder.getSecondsSinceLastActivity();
            boolean active;
            long shownSeconds;
            // Both values are read under one lock so activatedAt belongs to the same activation
            // that active reports; shownSeconds is ignored when not active.
            synchronized (ScreenSaverService.class) {
                active = screensaverWrapper != null;
                shownSeconds = (System.nanoTime() - activatedAt) / 1_000_000_000L;
            }
            if (active) {
                // Activity always comes before an activation, so it is newer only when the idle
                // time is shorter than the time the screensaver is shown.
                if (idleSeconds < shownSeconds) {
                    // Example: shown for 40 s with a key pressed 5 s ago gives idle 5 < 40, so it
                    // hides; with no activity idle stays at least 40.
                    deactivateScreensaver();
                }
            } else {
                Float minutes = UserSettings.SCREENSAVER_AFTER_MINUTES.getFloat();
                // minutes * 60 is a float, so 0.5 means 30 s; null, zero or a negative value
                // disables activation and resets the flag below.
                if (minutes != null && minutes > 0 && idleSeconds >= minutes * 60) {
                    if (!triedInIdleTime) {
                        activateScreensaver();
                        // Set only when activation succeeded, and cleared only by a tick with idle
                        // time below the limit, so one idle stretch shows the screensaver at most
                        // once.
                        triedInIdleTime = screensaverWrapper != null;
                    }
                } else {
                    triedInIdleTime = false;
                }
            }
        } catch (Exception ex) {
            // An exception escaping a TimerTask ends the Timer's thread and cancels every task on
            // it, so all failures stop here.
            LOG.error("Can't check screensaver", ex);
        }
    }

    private ScreenSaverService() {
    }
}
