package sk.dorvedor.slideshow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.cloud.CloudPairingService;
import sk.dorvedor.slideshow.driver.HardwareDriverService;
import sk.dorvedor.slideshow.gui.AudioItemThread;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.mqtt.MqttService;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;

/**
 * Main services of app.
 */
public class MainService implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(MainService.class);
    private static MainService instance;

    /**
     * Audio item playing thread
     */
    private AudioItemThread audioItemThread = new AudioItemThread();

    /**
     * Lazily created. Synchronization ensures a single instance across threads.
     */
    public static synchronized MainService getInstance() {
        if (instance == null) {
            instance = new MainService();
        }
        return instance;
    }

    public void start() {
        new Thread(this, "ServiceStartupThread").start();
    }

    public void stop() {
        LOG.info("Stopping service");

        // Send item statistics
        if (UserSettings.MQTT_REPORT_STATISTICS.getBoolean()) {
            ItemCounter.sendStatistics();
        }

        // Stop timers
        Initializer.shutdownTimers();

        // Stop audio playing
        if (audioItemThread != null) {
            audioItemThread.stop();
        }

        // Stop web service in a separate thread
        new Thread(WebService::stop, "ServiceShutdownThread").start();

        // Delete the handoff file
        AgentBridgeFile.delete();

        //Stop driver service
        HardwareDriverService.stop();

        // Stop MQTT service
        MqttService.stop();
    }

    /**
     * Runs on ServiceStartupThread. The handoff file is applied before MQTT or any other service
     * starts.
     */
    @Override
    public void run() {
        // Apply the agent handoff file
        AgentBridgeFile.applyHandoff();

        // Spustenie cloudu
        MqttService.start();

        // Resume pending cloud pairing
        CloudPairingService.resumePending();

        //Spustenie driver serveru
        HardwareDriverService.start();
        //Spustenie triggerovacieho procesora
        TriggerProcessor.init();
        //Inicializacia sietoveho casovaca
        InitializerImpl.initializeNetworkTimer();
        //Inicializacia layoutu a playlistu
        Initializer.initializeLayoutPlaylistTimer();
        //Start the web server, and the web service if enabled
        final boolean webServicesEnabled = UserSettings.WEB_SERVICES_ENABLED.getBoolean();
        // The HTTP server always starts, and the flag only controls WebService.
        startWebServer(webServicesEnabled);
        if (webServicesEnabled) {
            WebService.start();
        }

        // Start audio playing thread
        audioItemThread.start();
    }

    private void startWebServer(final boolean webServicesEnabled) {
        try {
            HttpServer.startServer(webServicesEnabled);
            // The bridge file is written only after the server starts. A failure is logged and the
            // remaining startup steps still run.
            AgentBridgeFile.write();
        } catch (final Exception e) {
            LOG.error("Can't start web server", e);
        }
    }

    public AudioItemThread getAudioItemThread() {
        return audioItemThread;
    }
}
