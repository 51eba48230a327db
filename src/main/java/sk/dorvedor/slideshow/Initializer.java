/*
 * Performs application startup and owns the recurring background work. initCommons configures SNMP
 * logging, arms a reboot watchdog through the subclass's setWatchdogSeconds, loads the database,
 * makes sure a certificate exists and runs an optional script, in that order. Two static
 * single-thread executors, one for network tasks and one for layout/playlist reloads, are rebuilt
 * on each initialize call and stopped by shutdownTimers; daily and hourly jobs go instead on a
 * caller-supplied java.util.Timer. checkUpdate compares the stored build with the current one,
 * creates an internal password once, and flags the dashboard as a new install or an update.
 */
package sk.dorvedor.slideshow;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.log.ConsoleLogFactory;
import org.snmp4j.log.LogFactory;
import org.snmp4j.log.LogLevel;

import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.downloader.FileGrabber;
import sk.dorvedor.slideshow.http.page.DashboardPage;
import sk.dorvedor.slideshow.item.FileDataChecker;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.localization.Language;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.mqtt.ErrorLogSender;
import sk.dorvedor.slideshow.mqtt.MqttService;
import sk.dorvedor.slideshow.screensaver.ScreenSaverService;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.CertificateUtils;
import sk.dorvedor.slideshow.utils.SendInfoUtils;
import sk.dorvedor.slideshow.utils.Shell;
import sk.dorvedor.slideshow.weather.WeatherReader;

/**
 * All needed initializations for application.
 */
public abstract class Initializer {

    protected static final Logger LOG = LoggerFactory.getLogger(Initializer.class);

    /**
     * Length and alphabet of the internal password that checkUpdate creates. Each of the 32
     * characters is drawn uniformly from KEY_CHARACTERS with SecureRandom.
     */
    private static final int KEY_LENGTH = 32;
    private static final String KEY_CHARACTERS = "0123456789+-*,.;:[]()_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnoupqstuvwxyz";
    /**
     * Used with matches(), so the whole text must be digits: "12" matches, while "12:00" and "-3"
     * do not.
     */
    protected static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");
    /**
     * Both executors stay null until their initialize method first runs, and they are replaced,
     * never reused, on each later call.
     */
    private static ScheduledThreadPoolExecutor networkTimer;
    private static ScheduledThreadPoolExecutor layoutPlaylistTimer;

    /**
     * Initialize common parts: SNMP logging, watchdog, database, certificate and after start script.
     */
    public void initCommons() {
        // Log everything from snmp4j to console
        LogFactory.setLogFactory(new ConsoleLogFactory());
        LogFactory.getLogFactory().getRootLogger().setLogLevel(LogLevel.ALL);

        setWatchdog();
        DatabaseManager.loadDatabase();
        // A new certificate is generated only when the check fails, so an existing valid one is
        // kept.
        if (!CertificateUtils.checkCertificate()) {
            CertificateUtils.generateCertificate();
        }

        runAfterStartScript();
    }

    /**
     * Returns null before initializeNetworkTimer has run. After shutdownTimers it returns the
     * terminated executor until the next initialization.
     */
    public static ScheduledThreadPoolExecutor getNetworkTimer() {
        return networkTimer;
    }

    /**
     * Set timers for this application which will be run in interval
     *
     * @param timer Timer which will be used
     */
    public void setTimers(final Timer timer) {
        // With schedule(task, delay, period) each task first runs only after one full period, so
        // none of these runs at startup. A Timer runs its tasks one at a time on a single thread,
        // so a slow task delays the others, including those the screen saver adds.
        timer.schedule(new RotateScreenLayoutTimerTask(), 86400000L, 86400000L);     // Every day - rotate screen
        timer.schedule(new ItemCounter(), 18000000L, 18000000L);                     // Every 5 hours - count items
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                WeatherReader.clearCache();                                          // Every 10 hours - clear cache for weather reader
            }
        }, 36000000L, 36000000L);
        ScreenSaverService.init(timer);
    }

    /**
     * Initialize timers for layout and playlist.
     */
    public static void initializeLayoutPlaylistTimer() {
        // shutdownNow interrupts a running reload and drops pending runs, so a second call
        // restarts the schedule from scratch instead of stacking a duplicate task.
        if (layoutPlaylistTimer != null) {
            layoutPlaylistTimer.shutdownNow();
        }
        layoutPlaylistTimer = new ScheduledThreadPoolExecutor(1, new BasicThreadFactory.Builder().namingPattern("LayoutPlaylistTimer").build());
        // First reload after 10 s, then 5 s after each run finishes, so runs never overlap.
        layoutPlaylistTimer.scheduleWithFixedDelay(new ReloadLayoutPlaylistTimerTask(), 10, 5, TimeUnit.SECONDS);
    }

    /**
     * Stop all timers
     */
    public static void shutdownTimers() {
        // The null checks let this run before either executor was ever created.
        if (layoutPlaylistTimer != null) {
            layoutPlaylistTimer.shutdownNow();
        }
        if (networkTimer != null) {
            networkTimer.shutdownNow();
        }
    }

    /**
     * Check if directory exists and create it.
     *
     * @param path Absolute path
     */
    protected static void mkdirs(String path) {
        File dir = new File(path);
        // mkdirs returns false for a directory that already exists, so the exists check keeps
        // existing directories from being logged as failures. A real failure is only logged, not
        // thrown.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                LOG.error("Can't create directory '{}'", path);
            }
        }
    }

    /**
     * Load and set localization
     */
    public static void setLocalization() {
        try {
            Language language = UserSettings.LANGUAGE.getEnum(Language.class);
            Localization.setLanguage(language);
        } catch (IOException ex) {
            // On failure the previously set language stays active.
            LOG.error("Can't set localization", ex);
        }
    }

    /**
     * Check if this is still same build as build number saved in System Settings
     * If it is first installation, old build number will be null.
     */
    public static void checkUpdate() {
        String oldBuild = SystemSettings.getBuildNumber();
        // BUILD is never null, so a missing stored build (first install) also counts as a change.
        if (!BuildInfo.BUILD.equals(oldBuild)) {
            LOG.info("Slideshow was updated, old build was {}, new build is {}", oldBuild, BuildInfo.BUILD);
            // The password is created only when none is stored, so it survives later updates.
            if (SystemSettings.getInternalPassword() == null) {
                StringBuilder sb = new StringBuilder(KEY_LENGTH);
                Random r = new SecureRandom();
                for (int i = 0; i < KEY_LENGTH; i++) {
                    sb.append(KEY_CHARACTERS.charAt(r.nextInt(KEY_CHARACTERS.length())));
                }
                SystemSettings.setInternalPassword(sb.toString());
            }
            if (oldBuild == null) {
                DashboardPage.setNewInstall();
            } else {
                DashboardPage.setUpdatedVersion();
            }
        }
    }

    /**
     * Delete NanoHTTPD temp files left in the temp directory.
     */
    public static void clearTempFiles() {
        try {
            // listFiles returns null for an unreadable directory; the resulting exception falls
            // into the catch below. Files that fail to delete are skipped without notice.
            for (File file : new File(System.getProperty("java.io.tmpdir")).listFiles()) {
                if (file.getName().startsWith("NanoHTTPD-")) {
                    file.delete();
                }
            }
        } catch (Exception ex) {
            LOG.warn("Can't clear NanoHTTPD temp files", ex);
        }
    }

    /**
     * Start all threads which are run in intervals (for example file grabbing,
     * file data checking, sending info etc.)
     */
    public static void initializeNetworkTimer() {
        if (networkTimer != null) {
            networkTimer.shutdownNow();
        }
        networkTimer = new ScheduledThreadPoolExecutor(1, new BasicThreadFactory.Builder().namingPattern("NetworkTimer").build());
        // A null refresh rate leaves file grabbing unscheduled.
        Integer fileTimerInSeconds = UserSettings.GRABBER_REFRESH_RATE.getInteger();
        if (fileTimerInSeconds != null) {
            networkTimer.scheduleWithFixedDelay(new FileGrabber(), 3, fileTimerInSeconds, TimeUnit.SECONDS);
        }
        // This rate has no null check: null fails on unboxing, and a value of zero or less makes
        // scheduleWithFixedDelay throw, so the tasks after this line are not scheduled.
        networkTimer.scheduleWithFixedDelay(new FileDataChecker(), 30, UserSettings.FILE_DATA_CHECKER_RATE.getInteger(), TimeUnit.SECONDS);

        // MQTT related
        if (UserSettings.MQTT_REPORT_DATA.getBoolean() || UserSettings.MQTT_REPORT_STATISTICS.getBoolean()) {
            // All network tasks share this executor's single thread, so they run one after
            // another. Both flags are read again on each run, so turning one off takes effect at
            // once. If both were off at this point, turning one on needs a new
            // initializeNetworkTimer call.
            networkTimer.scheduleWithFixedDelay(() -> {
                if (UserSettings.MQTT_REPORT_DATA.getBoolean()) {
                    MqttService.sendDeviceInfo();
                }
                if (UserSettings.MQTT_REPORT_STATISTICS.getBoolean()) {
                    ItemCounter.sendStatistics();
                }
            }, 19, 120, TimeUnit.SECONDS);
        }
        // Periodically send error log
        networkTimer.scheduleWithFixedDelay(ErrorLogSender::send, 60 + (new Random().nextInt(300)), 420, TimeUnit.SECONDS);
        // Send info package daily
        networkTimer.scheduleWithFixedDelay(SendInfoUtils::sendInfo, 300, 82800, TimeUnit.SECONDS);   // Delayed 5 minutes after first start
        // Check communication
        if (UserSettings.COMMUNICATION_SERVER_CODE.getString() != null) {
            // Only a null code skips this; an empty code still schedules device checks.
            networkTimer.scheduleWithFixedDelay(CommunicationService::checkDevices, 28, 58, TimeUnit.SECONDS);
        }

        // Start watchdog ping if not disabled
        if ((UserSettings.WATCHDOG_PING_ADDRESS.getString() != null && !UserSettings.WATCHDOG_PING_ADDRESS.getString().isEmpty()) || UserSettings.WATCHDOG_PING_DEFAULT_GATEWAY.getBoolean()) {
            Integer pingDelay = UserSettings.WATCHDOG_PING_DELAY.getInteger();
            // The ping target comes from this init call rather than the setting, so
            // default-gateway mode can still end with no address.
            String pingAddress = WatchdogPingService.init();
            if (pingAddress != null && !pingAddress.isEmpty()) {
                LOG.debug("Setting up ping watchdog to '{}', ping every {} s", pingAddress, pingDelay);
                // With a 60 s delay, the first ping comes after 90 s and then every 60 s. A null
                // delay fails on unboxing.
                networkTimer.scheduleWithFixedDelay(WatchdogPingService::run, pingDelay + 30, pingDelay, TimeUnit.SECONDS);
            } else {
                LOG.debug("Ping watchdog won't be active, there is no IP address to ping");
            }
        }
    }

    /**
     * Receives the number of seconds until the player should reboot. It is called at most once per
     * setWatchdog run and is never called with zero or a negative value.
     */
    protected abstract void setWatchdogSeconds(int seconds);

    /**
     * Run an after start script if defined.
     */
    private void runAfterStartScript() {
        String afterStartScript = UserSettings.AFTER_START_SCRIPT.getString();
        if (afterStartScript != null && !afterStartScript.isEmpty()) {
            try {
                Shell.Response response = Shell.processWithOutput(afterStartScript);
                LOG.info("After start script run with result: {}", response);
            } catch (Exception ex) {
                LOG.warn("Can't run after start script", ex);
            }
        }
    }

    /**
     * Set watchdog and reboot player after time defined in User Settings (if some is set).
     * Value is either number of hours, or time optionally prefixed with days count or day of week and 'x'.
     */
    private void setWatchdog() {
        String watchdogTimeText = UserSettings.WATCHDOG_REBOOT_TIME.getString();
        // An unset or empty value leaves the watchdog unarmed.
        if (watchdogTimeText == null || watchdogTimeText.isEmpty()) {
            return;
        }
        if (NUMBER_PATTERN.matcher(watchdogTimeText).matches()) {
            int hours = Integer.parseInt(watchdogTimeText);
            // "0" passes the digit check but arms nothing.
            if (hours > 0) {
                // Integer overflow check
                hours = Math.min(hours, 100000);
                setWatchdogSeconds(hours * 3600);
            }
        } else {
            try {
                // The reference point lies 11 minutes ahead, so a target within the next 11
                // minutes counts as already passed.
                LocalDateTime afterTime = LocalDateTime.now()
                        .plusMinutes(11);
                String timeText;
                String dayText = null;
                int xIndex = watchdogTimeText.toLowerCase(Locale.US).indexOf('x');
                // Requiring xIndex > 0 means a leading 'x' yields no day part; the 'x' then stays
                // in timeText, the parse below fails, and the error is logged.
                if (xIndex > 0) {
                    dayText = watchdogTimeText.substring(0, xIndex);
                    timeText = watchdogTimeText.substring(xIndex + 1);
                } else {
                    timeText = watchdogTimeText;
                }
                // ISO local time, such as "03:00" or "03:00:30".
                LocalTime time = LocalTime.parse(timeText);
                LocalDate date;
                if (dayText != null) {
                    if (NUMBER_PATTERN.matcher(dayText).matches()) {
                        // Counted days, traced at 10:00 (reference 10:11): "2x03:00" is before the
                        // reference, so it adds 2 days; "2x12:00" is not, so it adds 1 day,
                        // tomorrow at 12:00.
                        date = afterTime.toLocalDate().plusDays(Integer.parseInt(dayText) - (time.isBefore(afterTime.toLocalTime()) ? 0 : 1));
                    } else {
                        // valueOf needs the exact uppercase English name such as "MONDAY";
                        // anything else throws and is logged below. A time already passed today
                        // moves to the next such weekday, otherwise today may be chosen.
                        date = afterTime.toLocalDate().with(time.isBefore(afterTime.toLocalTime()) ? TemporalAdjusters.next(DayOfWeek.valueOf(dayText)) : TemporalAdjusters.nextOrSame(DayOfWeek.valueOf(dayText)));
                    }
                } else {
                    // With no day part the target is today, and if that time has passed the check
                    // below adds a day.
                    date = afterTime.toLocalDate();
                }
                long targetMillis = LocalDateTime.of(date, time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                // Integer division truncates toward zero, so the result is whole seconds.
                int timeout = (int) ((targetMillis - System.currentTimeMillis()) / 1_000);
                // Traced at 10:00: "09:00" gives -3600, then 82800, i.e. tomorrow 09:00. "10:05"
                // gives 300, under 600, so it becomes 86700.
                if (timeout < 600) {
                    timeout += 24 * 3600;
                }
                setWatchdogSeconds(timeout);
            } catch (Exception ex) {
                LOG.error("Can't parse watchdog time '{}'", UserSettings.WATCHDOG_REBOOT_TIME.getString(), ex);
            }
        }
    }

}
