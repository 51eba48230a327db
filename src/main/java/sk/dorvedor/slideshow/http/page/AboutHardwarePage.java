/*
 * Collects device details into the template model: name, MAC address, MQTT state, current time,
 * time zone with offset, RAM usage, network info, uptime and device id. The base getPage runs
 * process and merges the model into the pages/about_hardware template. Subclasses supply only the
 * RAM usage text and whether details are shown.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.mqtt.MqttService;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.NetworkFormatterUtils;

/**
 * Page for displaying device information
 */
public abstract class AboutHardwarePage extends AbstractTemplatePage {

    private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    protected final boolean showDetails;

    public AboutHardwarePage(boolean showDetails) {
        super(NanoHTTPD.Method.GET, null, null);
        this.showDetails = showDetails;
    }

    @Override
    protected void process() {
        // Get info
        TimeZone timeZone = TimeZone.getDefault();
        model.put("deviceName", UserSettings.DEVICE_NAME.getString());
        model.put("showDetails", showDetails);
        model.put("macAddress", NetworkFormatterUtils.getMacAddress());
        model.put("mqttState", MqttService.getState());
        model.put("deviceTime", dateFormat.format(new Date()));
        model.put("timeZone", timeZone.getDisplayName(Localization.getLanguage().getLocale()));
        model.put("timeZoneId", timeZone.getID());
        model.put("timeZoneOffset", formatTimeZoneOffset(timeZone));
        model.put("ramUsage", getRamUsage());
        model.put("networkInfo", PlatformDependentFactory.getNetworkInfo());
        model.put("uptime", getUptime());
        model.put("deviceId", PlatformDependentFactory.getDeviceId());
    }

    @Override
    protected String getTemplateName() {
        return "pages/about_hardware";
    }

    protected abstract String getRamUsage();

    /**
     * Picks one of three colour codes by threshold: below 10 gives the first, 10 to 29 the second,
     * and 30 or more the third, so 25 yields "#c40".
     */
    public static String getFreeStorageColor(int freeSpacePercentage) {
        return freeSpacePercentage < 10 ? "#712" : freeSpacePercentage < 30 ? "#c40" : "#172";
    }

    private String getUptime() {
        // System uptime is taken in milliseconds and split into days, hours, minutes and seconds;
        // 93784000 ms becomes "1d, 02:03:04", and the day part is omitted while it is zero.
        long seconds = PlatformDependentFactory.getSystemUptime() / 1000L;
        int days = (int)(seconds / 86400);
        seconds %= 86400;
        int hours = (int)(seconds / 3600);
        seconds %= 3600;
        int minutes = (int)(seconds / 60);
        seconds %= 60;

        StringBuilder builder = new StringBuilder();
        if (days > 0) {
            builder.append(days).append("d, ");
        }
        builder.append(String.format("%02d:%02d:%02d", hours, minutes, seconds));

        return builder.toString();
    }

    /**
     * Format time zone offset in format +HH:mm or -HH:mm.
     * @param timeZone time zone
     * @return formatted offset
     */
    private String formatTimeZoneOffset(TimeZone timeZone) {
        // The offset is taken at the current moment, so it includes daylight saving. Each part is
        // made positive separately because integer division truncates toward zero: -12600000 ms
        // gives hours -3 and minutes -30, printed as "03:30" and prefixed to "-03:30", while zero
        // prints "+00:00".
        int offsetInMillis = timeZone.getOffset(System.currentTimeMillis());
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;

        return offset;
    }

}
