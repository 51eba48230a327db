/*
 * Fills the dashboard template model with a snapshot of the player's state: volume range, numbered
 * playlists, screen layout, item threads, playlist sync groups, MQTT and cloud pairing status,
 * face-detection statistics, and display and storage info. process() is the only entry point, and
 * every value is read again from the services on each request. Inside process() only the playlist
 * lookup is guarded, so a database failure there still leaves the rest of the page filled. The two
 * static welcome flags are shared by all instances and stay set across requests until
 * clearWelcomeMessage() runs.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.cloud.CloudPairingService;
import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.communication.DeviceInfo;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.face.FaceDetectionService;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.mqtt.MqttService;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;

public class DashboardPage extends AbstractTemplatePage {
    private final AccessUser user;

    /**
     * Static and shared by every instance, so once set it stays true for every later dashboard
     * render until clearWelcomeMessage() resets it.
     */
    private static boolean newInstall;
    private static boolean updatedVersion;

    public DashboardPage(NanoHTTPD.Method method, Map<String, String> params, AccessUser user) {
        super(method, params);
        this.user = user;
    }

    @Override
    protected void process() {
        model.put("user", user);

        // load volume
        model.put("maxVolume", PlatformDependentFactory.getVolumeManager().getMaxVolume());
        model.put("curVolume", PlatformDependentFactory.getVolumeManager().getCurrentVolume());

        // playlists
        try {
            // A database error is only logged and the key is left out of the model, so the
            // template must handle numberedPlaylists being absent.
            model.put("numberedPlaylists", PlaylistDao.getInstance().getAllWithNumber());
        } catch (Exception ex) {
            LOG.error("Can't get playlists from DB", ex);
        }

        // screen layout
        model.put("screenLayoutCurrent", CurrentScreenLayoutResolver.getCurrentLayout());
        model.put("screenLayoutIsSet", CurrentScreenLayoutResolver.isSetScreenLayout());

        // item threads
        model.put("itemThreads", PlatformDependentFactory.getAllItemThreads());

        // sync codes
        model.put("syncCodes", getSyncCodesMap());

        // allow multidisplay
        model.put("multiDisplayAllow", UserSettings.MULTI_DISPLAY_ALLOW.getBoolean());

        // MQTT status
        if (!StringUtils.isEmpty(UserSettings.MQTT_SERVER_ADDRESS.getString())) {
            // Only added when an MQTT server address is configured. The state is lower-cased, each
            // underscore becomes " - ", and the first letter is capitalised, so "ABC_DEF" is shown
            // as "Abc - def".
            model.put("mqttState", StringUtils.capitalize(MqttService.getState().toLowerCase(Locale.US).replace("_", " - ")));
        }

        // Cloud pairing status
        CloudPairingService.Status cloudPairingStatus = CloudPairingService.getStatus();
        // With status NONE both pairing keys are left out of the model, so the template sees them
        // as absent.
        if (cloudPairingStatus != CloudPairingService.Status.NONE) {
            model.put("cloudPairingStatus", cloudPairingStatus.name());
            model.put("cloudPairingServer", CloudPairingService.getServerUrl());
        }

        // welcome message
        model.put("newInstall", "SlideShow".equals("SlideShow") && newInstall);
        model.put("updatedVersion", "SlideShow".equals("SlideShow") && updatedVersion);

        // branding
        model.put("branding", !"SlideShow".equals("SlideShow"));

        // face detection
        model.put("faceDetection", FaceDetectionService.getStatistics());

        // fullscreen mode
        model.put("isFullscreen", PlatformDependentFactory.getGuiCreator().isFullscreen());

        // nearby devices
        String code = UserSettings.COMMUNICATION_SERVER_CODE.getString();
        // Devices are counted only when a communication server code is set; otherwise null is
        // stored, which the template can tell apart from a count of zero.
        model.put("nearbyDevices", code == null || code.isEmpty() ? null : CommunicationService.countDevices());

        // number of displays
        model.put("numberOfDisplays", PlatformDependentFactory.getGuiCreator().getLayoutCount());

        // external storage info
        model.put("externalStorageInfo", PlatformDependentFactory.getExternalStorageInfo());
    }

    /**
     * Groups panel names by playlist sync code so the dashboard can show which panels play
     * together. While the communication service runs, it uses the panels of all devices returned
     * for sync, labelled "device - panel". Otherwise it uses only local item threads, labelled
     * with the panel name.
     */
    private Map<String, List<String>> getSyncCodesMap() {
        Map<String, List<String>> result = new HashMap<>();
        if (CommunicationService.isRunning()) {
            // process remote devices
            for (DeviceInfo deviceInfo : CommunicationService.getDevicesForSync()) {
                for (DeviceInfo.PanelInfo panel : deviceInfo.getCurrentPanels()) {
                    putSyncCodeToMap(result, panel.getPlaylistSyncCode(), deviceInfo.getDeviceName() + " - " + panel.getPanelName());
                }
            }
        } else {
            // only local panels
            for (Couple<PanelItem, ItemThread> couple : PlatformDependentFactory.getAllItemThreads()) {
                // Couples without a thread are skipped. A thread without a panel item is labelled
                // with the localized background audio text.
                if (couple.getSecond() != null) {
                    putSyncCodeToMap(result, couple.getSecond().getPlaylistSyncCode(),
                            couple.getFirst() != null ? couple.getFirst().getName() : Localization.getString("background_audio"));
                }
            }
        }
        return result;
    }

    /**
     * Adds panelName to the list for syncCode and creates the list on first use. Null or empty
     * codes are ignored, and duplicate names are kept, so two panels with the same name both
     * appear.
     */
    private void putSyncCodeToMap(Map<String, List<String>> result, String syncCode, String panelName) {
        if (syncCode != null && !syncCode.isEmpty()) {
            List<String> panels = result.get(syncCode);
            if (panels == null) {
                panels = new ArrayList<>();
                result.put(syncCode, panels);
            }
            panels.add(panelName);
        }
    }

    @Override
    protected String getTemplateName() {
        return "pages/dashboard";
    }

    /**
     * Raises the new-install flag for every dashboard rendered afterwards.
     */
    public static void setNewInstall() {
        DashboardPage.newInstall = true;
    }

    public static void setUpdatedVersion() {
        DashboardPage.updatedVersion = true;
    }

    /**
     * Resets both welcome flags together, so neither message appears again until one of the
     * setters runs.
     */
    public static void clearWelcomeMessage() {
        DashboardPage.newInstall = false;
        DashboardPage.updatedVersion = false;
    }
}
