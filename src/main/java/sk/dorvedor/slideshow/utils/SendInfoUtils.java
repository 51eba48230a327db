package sk.dorvedor.slideshow.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.mqtt.MqttService;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Sends the daily info package: what the player runs on (build, system, hardware, storage,
 * displays), which changes seldom and so is not part of the device info sent every few minutes.
 * It is published on the MQTT topic {@value MqttService#TOPIC_DAILY} while device data reporting
 * (MQTT_REPORT_DATA) is on.
 */
public final class SendInfoUtils {

    private static final Logger LOG = LoggerFactory.getLogger(SendInfoUtils.class);

    private SendInfoUtils() {
    }

    /**
     * Runs on the network timer; never throws, so the timer keeps running.
     */
    public static void sendInfo() {
        try {
            if (!UserSettings.MQTT_REPORT_DATA.getBoolean() || !MqttService.isConnected()) {
                return;
            }
            if (MqttService.publish(MqttService.TOPIC_DAILY, getInfo().toString(), false)) {
                LOG.debug("Daily info sent");
            } else {
                LOG.info("Can't send daily info");
            }
        } catch (RuntimeException ex) {
            LOG.warn("Can't send daily info", ex);
        }
    }

    /**
     * Parts the platform can't give are left out.
     */
    static JsonObject getInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("deviceName", UserSettings.DEVICE_NAME.getString());
        info.addProperty("version", BuildInfo.VERSION);
        info.addProperty("versionCode", BuildInfo.VERSION_CODE);
        info.addProperty("build", BuildInfo.BUILD);
        info.addProperty("language", UserSettings.LANGUAGE.getString());
        info.addProperty("timeZone", TimeZone.getDefault().getID());
        info.addProperty("osName", System.getProperty("os.name"));
        info.addProperty("osArch", System.getProperty("os.arch"));
        info.addProperty("javaVersion", System.getProperty("java.version"));
        Runtime runtime = Runtime.getRuntime();
        info.addProperty("memoryMax", runtime.maxMemory());
        info.addProperty("memoryUsed", runtime.totalMemory() - runtime.freeMemory());
        info.addProperty("macAddress", NetworkFormatterUtils.getMacAddress());
        if (!PlatformDependentFactory.isSet()) {
            return info;
        }
        try {
            info.addProperty("deviceId", PlatformDependentFactory.getDeviceId());
            info.addProperty("osVersion", PlatformDependentFactory.getOsVersion());
            info.addProperty("hardwareModel", PlatformDependentFactory.getHardwareModel());
            info.addProperty("serialNumber", PlatformDependentFactory.getSerialNumber());
            info.addProperty("uptime", PlatformDependentFactory.getSystemUptime());
            JsonArray storages = new JsonArray();
            List<StorageInfo> storageList = PlatformDependentFactory.getStorageListWithInternal();
            if (storageList != null) {
                for (StorageInfo storage : storageList) {
                    JsonObject json = new JsonObject();
                    json.addProperty("path", storage.getPath());
                    json.addProperty("readOnly", storage.isReadOnly());
                    json.addProperty("freeSpace", storage.getFreeSpace());
                    json.addProperty("totalSpace", storage.getTotalSpace());
                    storages.add(json);
                }
            }
            info.add("storage", storages);
            List<DisplayInfoDto> displays = PlatformDependentFactory.getAllDisplays();
            if (displays != null) {
                info.add("displays", JsonUtils.INSTANCE.toJsonTree(displays));
            }
        } catch (RuntimeException ex) {
            LOG.debug("Can't get all daily info: {}", ex.toString());
        }
        return info;
    }
}
