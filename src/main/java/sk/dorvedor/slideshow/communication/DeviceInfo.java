/*
 * Mutable description of a remote client device, with the panels it currently shows held in the
 * nested PanelInfo. Two DeviceInfo objects are equal when their device ids match, while the
 * natural order sorts by device name, so sorting and hashing use different keys. PanelInfo orders
 * main panels first, the background-audio panel last and the rest by name.
 */
package sk.dorvedor.slideshow.communication;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Info about device with running client
 */
public class DeviceInfo implements Comparable<DeviceInfo> {

    /**
     * Hour, minute and second only; used by getLastContactTime.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    private String deviceName;
    private String appVersion;
    private int appVersionCode;
    private String ipAddress;
    private String webUrl;
    private String deviceId;
    private String deviceMid;
    /**
     * getLastContactTime reads this as milliseconds since the epoch.
     */
    private long lastContact;
    /**
     * Boxed so it can be absent; toString then prints null.
     */
    private Integer roundTrip;
    private boolean sameLan;
    /**
     * Starts as an empty list, so readers need no null check unless a setter stores null.
     */
    private List<PanelInfo> currentPanels = Collections.emptyList();

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceMid() {
        return deviceMid;
    }

    public void setDeviceMid(String deviceMid) {
        this.deviceMid = deviceMid;
    }

    public long getLastContact() {
        return lastContact;
    }

    public void setLastContact(long lastContact) {
        this.lastContact = lastContact;
    }

    public String getLastContactTime() {
        // Converts epoch millis to the system zone's local time: 0 ms shows as "00:00:00" on a UTC
        // machine and "01:00:00" on one at UTC+1.
        return TIME_FORMATTER.format(Instant.ofEpochMilli(lastContact).atZone(ZoneId.systemDefault()).toLocalTime().withNano(0));
    }

    public Integer getRoundTrip() {
        return roundTrip;
    }

    public void setRoundTrip(Integer roundTrip) {
        this.roundTrip = roundTrip;
    }

    public boolean isSameLan() {
        return sameLan;
    }

    public void setSameLan(boolean sameLan) {
        this.sameLan = sameLan;
    }

    public List<PanelInfo> getCurrentPanels() {
        return currentPanels;
    }

    public void setCurrentPanels(List<PanelInfo> currentPanels) {
        this.currentPanels = currentPanels;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceInfo that = (DeviceInfo) o;
        // Identity is the device id alone: name, address and panels may differ between equal
        // instances, and two null ids are equal.
        return Objects.equals(deviceId, that.deviceId);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal objects share a hash.
        return Objects.hash(deviceId);
    }

    @Override
    public int compareTo(DeviceInfo other) {
        // The reference check also returns 0 when both names are null; otherwise a null name sorts
        // after any non-null one, so [null, "B", "A"] sorts to ["A", "B", null].
        if (this.deviceName == other.deviceName) {
            return 0;
        }
        if (this.deviceName == null) {
            return 1;
        } else if (other.deviceName == null) {
            return -1;
        } else {
            // Two devices with different ids but the same name compare as 0, so a sorted set would
            // keep only one of them, even though equals treats them as different.
            return this.deviceName.compareTo(other.deviceName);
        }
    }

    @Override
    public String toString() {
        return "{"
                + "deviceName='" + deviceName + '\''
                + ", appVersion='" + appVersion + '\''
                + ", appVersionCode=" + appVersionCode
                + ", ipAddress='" + ipAddress + '\''
                + ", webUrl='" + webUrl + '\''
                + ", deviceId='" + deviceId + '\''
                + ", deviceMid='" + deviceMid + '\''
                + ", lastContact=" + lastContact
                + ", roundTrip=" + roundTrip
                + ", sameLan=" + sameLan
                + ", currentPanels=" + currentPanels
                + '}';
    }

    public static class PanelInfo implements Comparable<PanelInfo> {

        /**
         * Panel name that compareTo places after every other panel within the same main or
         * non-main group.
         */
        public static final String BACKGROUND_AUDIO = "Background audio";

        private String panelName;
        private boolean mainPanel;
        private String playlistName;
        private String playlistSyncCode;

        public String getPanelName() {
            return panelName;
        }

        public void setPanelName(String panelName) {
            this.panelName = panelName;
        }

        public boolean isMainPanel() {
            return mainPanel;
        }

        public void setMainPanel(boolean mainPanel) {
            this.mainPanel = mainPanel;
        }

        public String getPlaylistName() {
            return playlistName;
        }

        public void setPlaylistName(String playlistName) {
            this.playlistName = playlistName;
        }

        public String getPlaylistSyncCode() {
            return playlistSyncCode;
        }

        public void setPlaylistSyncCode(String playlistSyncCode) {
            this.playlistSyncCode = playlistSyncCode;
        }

        @Override
        public int compareTo(PanelInfo other) {
            // The main flag decides first, then the background-audio name, then plain name order:
            // main "Z" comes before non-main "A", and non-main "Background audio" comes after
            // non-main "Video".
            if (this.mainPanel && !other.mainPanel) {
                return -1;
            } else if (!this.mainPanel && other.mainPanel) {
                return 1;
            } else if (BACKGROUND_AUDIO.equals(this.panelName) && !BACKGROUND_AUDIO.equals(other.panelName)) {
                return 1;
            } else if (!BACKGROUND_AUDIO.equals(this.panelName) && BACKGROUND_AUDIO.equals(other.panelName)) {
                return -1;
            } else {
                return this.panelName.compareTo(other.panelName);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            PanelInfo panelInfo = (PanelInfo) o;
            // Compares both the flag and the name, while hashCode uses only the name, so equal
            // panels still share a hash.
            return mainPanel == panelInfo.mainPanel && this.panelName.equals(panelInfo.panelName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(panelName);
        }

        @Override
        public String toString() {
            return "{"
                    + "panelName='" + panelName + '\''
                    + ", mainPanel=" + mainPanel
                    + ", playlistName='" + playlistName + '\''
                    + ", playlistSyncCode='" + playlistSyncCode + '\''
                    + '}';
        }
    }
}
