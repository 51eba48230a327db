/*
 * Prepares the desktop player before its window opens: run performs the start steps in a fixed
 * order and starts MainService last. Two daemon timers talk to the background service through
 * ServiceConnector. One pings it regularly; the other asks it to reboot once the time set by
 * setWatchdogSeconds runs out. Both timers live in static fields, and each is cancelled and
 * replaced when set again.
 */
package sk.dorvedor.slideshow;

import com.goterl.lazysodium.LazySodiumJava;
import com.goterl.lazysodium.SodiumJava;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.IPv8;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.userinput.KeyboardListenerImpl;

/**
 * Initializations of the desktop player, run by {@link MainApp#init()} before the window opens.
 */
public class InitializerImpl extends Initializer {

    private static final Logger LOG = LoggerFactory.getLogger(InitializerImpl.class);

    /**
     * The background service restarts the app when it has not heard from it for 115 s.
     */
    private static final long SERVICE_PING_PERIOD_MILLIS = 30_000L;

    /**
     * Both fields are guarded by the InitializerImpl class monitor: startServicePing is static
     * synchronized, and setWatchdogSeconds locks the same class object.
     */
    private static Timer servicePingTimer;
    private static Timer watchdogTimer;

    /**
     * Sets up the platform factory, the sodium library of the communication, the data folders, the settings, the localization, the database,
     * the update check and the key mapping, then starts {@link MainService}.
     */
    public void run() {
        LOG.info("******* Starting Slideshow (version {}, build {}, PID {}) *******", BuildInfo.VERSION, BuildInfo.BUILD,
                ProcessHandle.current().pid());
        PlatformDependentFactoryImpl.init();
        IPv8.LAZY_SODIUM_INSTANCE = new LazySodiumJava(new SodiumJava());
        // Folders are set before the settings load and the temp clearing, and this step also gives
        // AgentBridgeFile its MAIN_PATH.
        setFolders();
        UserSettings.load();
        setLocalization();
        BuildInfo.setupUserAgent();
        clearTempFiles();
        initCommons();
        checkUpdate();
        KeyboardListenerImpl.init();
        startServicePing();
        MainService.getInstance().start();
    }

    /**
     * Sets the paths of {@link FileConstants}: data under {@link FolderConstants#MAIN_DIRECTORY}
     * (%ALLUSERSPROFILE%/slideshow/), content in its "content" folder, values the player keeps for
     * itself in its "internal" folder. Missing folders are created.
     */
    static void setFolders() {
        FileConstants.MAIN_PATH = FolderConstants.MAIN_DIRECTORY;
        // Paths are joined by plain concatenation, so MAIN_DIRECTORY must already end with a
        // separator: "X/slideshow/" gives "X/slideshow/internal/".
        FileConstants.INTERNAL_PATH = FileConstants.MAIN_PATH + "internal/";
        FileConstants.CONTENT_PATH = FileConstants.MAIN_PATH + "content/";
        FileConstants.INSTALLATION_PATH = FolderConstants.INSTALL_DIRECTORY + File.separator;
        // setFileConstants runs only after the four base paths are assigned. WEB_PATH, FONT_PATH,
        // IMAGES_PATH and TEMP_PATH are created only after that call.
        FileConstants.setFileConstants();

        mkdirs(FileConstants.MAIN_PATH);
        mkdirs(FileConstants.INTERNAL_PATH);
        mkdirs(FileConstants.CONTENT_PATH);
        mkdirs(FileConstants.WEB_PATH);
        mkdirs(FileConstants.FONT_PATH);
        mkdirs(FileConstants.IMAGES_PATH);
        mkdirs(FileConstants.TEMP_PATH);
        LOG.debug("Data folder is '{}', installation folder is '{}'", new File(FileConstants.MAIN_PATH).getAbsolutePath(),
                FileConstants.INSTALLATION_PATH);
    }

    /**
     * Asks the background service to reboot the computer when the time is over. A later call
     * replaces the earlier time.
     */
    @Override
    protected void setWatchdogSeconds(int seconds) {
        LOG.info("Watchdog will reboot the device in {} s", seconds);
        synchronized (InitializerImpl.class) {
            if (watchdogTimer != null) {
                watchdogTimer.cancel();
            }
            // It is a daemon timer, so a pending reboot never keeps the JVM from exiting.
            watchdogTimer = new Timer("WatchdogTimer", true);
            // The delay is computed as seconds * 1000L in long arithmetic, because 3 000 000 s
            // would overflow int. A negative seconds value makes Timer.schedule throw
            // IllegalArgumentException.
            watchdogTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LOG.info("Watchdog time is over, rebooting the device");
                    // Any failure is caught and logged, so the task ends normally instead of
                    // ending the timer thread with an exception.
                    try {
                        if (!ServiceConnector.reboot()) {
                            LOG.warn("Background service refused the reboot");
                        }
                    } catch (Exception ex) {
                        LOG.warn("Can't reboot through the background service: {}", ex.toString());
                    }
                }
            }, seconds * 1000L);
        }
    }

    /**
     * Pings the background service regularly, so its watchdog knows the app runs. The ping has its
     * own thread, because waiting for the service's reply may take long.
     */
    private static synchronized void startServicePing() {
        if (servicePingTimer != null) {
            servicePingTimer.cancel();
        }
        servicePingTimer = new Timer("ServicePing", true);
        // The first ping is immediate, and scheduling is fixed-delay, so a slow reply shifts later
        // pings instead of bunching them up. A 30 s period fits at least three pings into the
        // service's 115 s window (115 / 30 ≈ 3.8).
        servicePingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ServiceConnector.ping();
            }
        }, 0, SERVICE_PING_PERIOD_MILLIS);
    }
}
