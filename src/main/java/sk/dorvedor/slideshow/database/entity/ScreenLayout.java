package sk.dorvedor.slideshow.database.entity;

import java.util.Map;

/**
 * Screen layout.
 */
public class ScreenLayout {

    /**
     * ID.
     */
    private Integer id;

    /**
     * Name of layout.
     */
    private String name;

    /**
     * Rotation of each monitor.
     */
    private Map<String, Integer> rotation;

    /**
     * Interval for loading new content.
     */
    private float interval;

    /**
     * Show screensaver or not.
     */
    private boolean screenSaver;

    /**
     * Power off screen or not.
     */
    private boolean powerOff;

    /**
     * Empty constructor.
     */
    public ScreenLayout() {
    }

    /**
     * Constructor with all data.
     *
     * @param id          id
     * @param name        name
     * @param rotation    rotation
     * @param interval    interval
     * @param screenSaver screensaver
     * @param powerOff    power off
     */
    public ScreenLayout(final Integer id, final String name, final Map<String, Integer> rotation, final float interval,
            final boolean screenSaver, final boolean powerOff) {
        this.id = id;
        this.name = name;
        // The rotation map is stored as given, not copied, so later changes by the caller show
        // through here.
        this.rotation = rotation;
        this.interval = interval;
        this.screenSaver = screenSaver;
        this.powerOff = powerOff;
    }

    /**
     * Constructor with all data and without DB id.
     *
     * @param name        name
     * @param rotation    rotation
     * @param interval    interval
     * @param screenSaver screensaver
     * @param powerOff    power off
     */
    public ScreenLayout(final String name, final Map<String, Integer> rotation, final float interval,
            final boolean screenSaver, final boolean powerOff) {
        // The id stays null here and is set later with setId.
        this.name = name;
        this.rotation = rotation;
        this.interval = interval;
        this.screenSaver = screenSaver;
        this.powerOff = powerOff;
    }

    public Integer getId() {
        return id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Map<String, Integer> getRotation() {
        return rotation;
    }

    public void setRotation(final Map<String, Integer> rotation) {
        this.rotation = rotation;
    }

    public float getInterval() {
        return interval;
    }

    public void setInterval(final float interval) {
        this.interval = interval;
    }

    public boolean isScreenSaver() {
        return screenSaver;
    }

    public void setScreenSaver(final boolean screenSaver) {
        this.screenSaver = screenSaver;
    }

    public boolean isPowerOff() {
        return powerOff;
    }

    public void setPowerOff(final boolean powerOff) {
        this.powerOff = powerOff;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // The hash uses only the id, matching equals. A null id gives 67 * 5 + 0 = 335.
        hash = 67 * hash + (this.id == null ? 0 : this.id.hashCode());
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match is required, so an instance of a subclass is never equal to this
        // class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ScreenLayout other = (ScreenLayout) obj;
        // The == check covers two null ids and the same Integer instance, and equals covers the
        // rest. Two layouts without an id therefore compare equal.
        return this.id == other.id || (this.id != null && this.id.equals(other.id));
    }

    @Override
    public String toString() {
        // interval, screenSaver and powerOff are not included in this text.
        return "ScreenLayout{"
                + "id=" + id
                + ", name='" + name + '\''
                + ", rotation=" + rotation
                + '}';
    }

}
