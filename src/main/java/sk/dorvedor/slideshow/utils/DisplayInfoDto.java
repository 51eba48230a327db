package sk.dorvedor.slideshow.utils;

/**
 * Information about one display attached to the device.
 */
public class DisplayInfoDto {

    /** Index of the display, 0 for the first one. */
    private int displayId;
    /** System identifier of the display, if known. */
    private String uniqueId;
    /** Name of the display. */
    private String name;
    /** Whether this is the primary display. */
    private boolean main;
    private int dpi;
    /** Width in pixels, as laid out by JavaFX. */
    private int width;
    /** Height in pixels, as laid out by JavaFX. */
    private int height;
    /** Width in device pixels. */
    private int physicalWidth;
    /** Height in device pixels. */
    private int physicalHeight;
    /** Left edge in the virtual screen. */
    private int left;
    /** Top edge in the virtual screen. */
    private int top;
    /** Refresh rate in Hz, 0 if unknown. */
    private int refreshRate;
    /** HDR types the display supports, "" for none. */
    private String supportedHdrTypes;

    /**
     * Gets the display id used by screen layouts and stages, the display index as text.
     *
     * @return display id, for example "0"
     */
    public String getId() {
        return Integer.toString(displayId);
    }

    public int getDisplayId() {
        return displayId;
    }

    public void setDisplayId(int displayId) {
        this.displayId = displayId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setPhysicalWidth(int physicalWidth) {
        this.physicalWidth = physicalWidth;
    }

    public void setPhysicalHeight(int physicalHeight) {
        this.physicalHeight = physicalHeight;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setRefreshRate(int refreshRate) {
        this.refreshRate = refreshRate;
    }

    public void setSupportedHdrTypes(String supportedHdrTypes) {
        this.supportedHdrTypes = supportedHdrTypes;
    }

    @Override
    public String toString() {
        return "DisplayInfoDto{displayId=" + displayId + ", name='" + name + "', main=" + main
                + ", " + width + "x" + height + " at " + left + "," + top + '}';
    }
}
