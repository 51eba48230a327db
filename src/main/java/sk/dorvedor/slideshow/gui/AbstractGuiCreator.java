/*
 * Base of the platform GUI builders. Subclasses build and hold the panels of a screen layout,
 * while this class keeps the fullscreen flag and a four-step mirroring rotation and turns that
 * rotation into changeLayout calls. It also offers shared helpers: reading the panel rows for a
 * display, picking a display's rotation from a map, parsing corner radii and stroke widths from
 * panel properties, and building the HTML page of the screen check. rotateScreenLayout mirrors one
 * axis per call, starting from the current arrangement, whereas checkRotateLayout mirrors starting
 * from the designed one.
 */
package sk.dorvedor.slideshow.gui;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.DisplayInfoDto;

/**
 * Builds the panels of the current screen layout on the displays and gives access to them.
 *
 * @param <P> type of the playlist panel of the platform
 */
public abstract class AbstractGuiCreator<P extends AbstractPlaylistPanel> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractGuiCreator.class);

    /**
     * The main panel of the current layout; null until a layout with a main panel is built.
     */
    protected P mainPlaylistPanel;

    /**
     * True while the main panel covers the whole screen.
     */
    protected boolean fullscreen;

    /**
     * Step of the periodic layout rotation: 0 as designed, 1 mirrored horizontally, 2 mirrored
     * both ways, 3 mirrored vertically.
     */
    private int rotationStep;

    /**
     * @return the main panel of the current layout
     */
    public abstract P getMainPlaylistPanel();

    /**
     * @return names of the panels of the current layout by their id
     */
    public abstract Map<String, String> getPanels();

    /**
     * @return the first panel with the name, null if there is none
     */
    public abstract P getPlaylistPanelByName(String panelName);

    /**
     * @return the panel with the id, null if there is none
     */
    public abstract P getPlaylistPanelById(int id);

    /**
     * @return every panel with its item thread
     */
    public abstract List<Couple<PanelItem, ItemThread>> getAllDisplayItemThreads();

    /**
     * Stops the panels and builds the current screen layout again.
     */
    public abstract void reload();

    /**
     * Shows the main panel over the whole screen, or puts all panels back to their places.
     */
    public abstract void setFullscreen(boolean fullscreen);

    /**
     * Mirrors the positions of the panels.
     *
     * @param invertHorizontal mirror left and right
     * @param invertVertical mirror top and bottom
     */
    public abstract void changeLayout(boolean invertHorizontal, boolean invertVertical);

    /**
     * @return number of displays with a layout
     */
    public abstract int getLayoutCount();

    /**
     * Shows a page identifying each display, with the text, for a while.
     */
    public abstract void showScreenCheck(String text);

    /**
     * Mutes the sound of all panels.
     */
    public abstract void mute();

    /**
     * Turns the sound of all panels on again.
     */
    public abstract void unMute();

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void toggleFullscreen() {
        // The flag changes only if the subclass's setFullscreen stores it, since this method never
        // sets fullscreen itself.
        setFullscreen(!fullscreen);
    }

    /**
     * Moves the panels to the next step of the layout rotation, which mirrors the layout so that
     * static panels don't stay at the same place of the screen for long. In fullscreen, the step
     * applies when the panels are put back.
     */
    public void rotateScreenLayout() {
        // Each step mirrors one axis: as designed, horizontal, both, vertical, as designed again
        boolean horizontal = rotationStep % 2 == 0;
        // From step 0 or 2 the horizontal axis is mirrored, and from step 1 or 3 the vertical one.
        // For example, step 1 (mirrored horizontally) plus a vertical mirror gives step 2 (both),
        // and step 3 plus a vertical mirror returns to step 0. The step advances even in
        // fullscreen, so the rotation keeps its pace.
        rotationStep = (rotationStep + 1) % 4;
        LOG.debug("Rotating screen layout to step {}", rotationStep);
        // In fullscreen only the step moves; checkRotateLayout applies it once the panels are back
        // at their designed places.
        if (!fullscreen) {
            changeLayout(horizontal, !horizontal);
        }
    }

    /**
     * Applies the current step of the layout rotation to panels that are at their designed
     * places, for example after fullscreen.
     */
    protected void checkRotateLayout() {
        if (rotationStep != 0) {
            // Maps the step to mirrors counted from the designed layout: step 1 mirrors
            // horizontally, step 2 both ways and step 3 vertically. These are the same states
            // rotateScreenLayout reaches step by step.
            changeLayout(rotationStep == 1 || rotationStep == 2, rotationStep == 2 || rotationStep == 3);
        }
    }

    /**
     * Rotation of the display in a screen layout.
     *
     * @param rotation rotation by display id; a value under the empty key applies to every display
     * @param displayId id of the display
     * @return rotation in degrees, 0 if none is set
     */
    public static int getRotation(Map<String, Integer> rotation, String displayId) {
        if (rotation == null) {
            return 0;
        }
        // An exact display id wins over the empty key. For example, with {"": 90, "b": 0}, display
        // "b" gets 0 and any other display gets 90.
        Integer result = rotation.get(displayId);
        if (result == null) {
            result = rotation.get("");
        }
        return result != null ? result : 0;
    }

    /**
     * Panels of the screen layout shown on the display, in their display order.
     *
     * @param screenLayoutId id of the screen layout, null if none is scheduled
     * @param displayId id of the display
     * @param mainDisplay true for the main display, which also gets the panels without a display
     * @return panels, empty without a layout or when they can't be read
     */
    protected List<PanelItem> getPanelItems(Integer screenLayoutId, String displayId, boolean mainDisplay) {
        if (screenLayoutId == null) {
            return Collections.emptyList();
        }
        try {
            // With multiple displays allowed, only the panels of this display are read, and the
            // main display also gets those without a display. Otherwise every display gets all
            // panels of the layout.
            if (UserSettings.MULTI_DISPLAY_ALLOW.getBoolean()) {
                return PanelItemDao.getInstance().getAllForLayoutAndDisplay(screenLayoutId, displayId, mainDisplay);
            }
            return PanelItemDao.getInstance().getAllForLayout(screenLayoutId);
        } catch (SQLException ex) {
            // A read failure is logged and treated like an empty layout, so the caller builds no
            // panels instead of failing.
            LOG.error("Can't get panels of screen layout {}", screenLayoutId, ex);
            return Collections.emptyList();
        }
    }

    /**
     * Corner radii of a panel in pixels, two values (horizontal and vertical) for each corner in
     * the order top-left, top-right, bottom-right, bottom-left.
     *
     * @param properties properties of the panel
     * @return array of 8 radii
     */
    protected float[] getCornerRadii(Map<String, ?> properties) {
        float topLeft = parseRadius(properties.get("radiusTopLeft"));
        float topRight = parseRadius(properties.get("radiusTopRight"));
        float bottomRight = parseRadius(properties.get("radiusBottomRight"));
        float bottomLeft = parseRadius(properties.get("radiusBottomLeft"));
        // Each corner's radius is repeated for its horizontal and vertical value. For example,
        // radiusTopLeft "12" with no other keys gives {12, 12, 0, 0, 0, 0, 0, 0}.
        return new float[] {topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
    }

    /**
     * @param strokeWidth stroke width property of a panel
     * @return stroke width in pixels, 0 if not set or not a number
     */
    protected int getStrokeWidth(String strokeWidth) {
        if (strokeWidth == null || strokeWidth.isEmpty()) {
            return 0;
        }
        try {
            // Surrounding spaces are trimmed and negative values are clamped; for example, " 3 "
            // gives 3 and "-2" gives 0.
            return Math.max(Integer.parseInt(strokeWidth.trim()), 0);
        } catch (NumberFormatException ex) {
            LOG.warn("Wrong stroke width '{}'", strokeWidth);
            return 0;
        }
    }

    /**
     * Page that identifies a display: its name, id and resolution, with the text below.
     *
     * @param display the display, null if unknown
     * @param text text to show
     * @return HTML page
     */
    protected String getScreenCheckHtml(DisplayInfoDto display, String text) {
        // The page fills the viewport with a red frame. Its text sizes use vmin, so the page
        // scales with the smaller side of the display.
        StringBuilder builder = new StringBuilder("<html><head><meta charset='utf-8'><style>"
                + "body{margin:0; height:100vh; display:flex; align-items:center; justify-content:center; "
                + "background-color:white; color:#222; font-family:sans-serif; text-align:center; border:1vmin solid #d32f2f; "
                + "box-sizing:border-box} h1{font-size:12vmin; margin:0} p{font-size:5vmin; margin:2vmin}"
                + "</style></head><body><div>");
        // Without display info, only the given text is shown.
        if (display != null) {
            // Name and id are escaped as HTML; width and height are numbers and are appended as
            // they are.
            builder.append("<h1>").append(escape(display.getName())).append("</h1>")
                    .append("<p>ID: ").append(escape(display.getId())).append("</p>")
                    .append("<p>").append(display.getWidth()).append(" &times; ").append(display.getHeight()).append("</p>");
        }
        if (text != null && !text.isEmpty()) {
            builder.append("<p>").append(escape(text)).append("</p>");
        }
        return builder.append("</div></body></html>").toString();
    }

    private static String escape(String text) {
        // A null value becomes an empty string, so a missing name or id leaves an empty element
        // rather than the word null.
        return text != null ? StringEscapeUtils.escapeHtml4(text) : "";
    }

    private static float parseRadius(Object value) {
        // Accepts any property value through its toString. Empty, unparsable or negative values
        // become 0; for example, "4.5" gives 4.5f and "-1" gives 0.
        if (value == null || value.toString().isEmpty()) {
            return 0;
        }
        try {
            return Math.max(Float.parseFloat(value.toString().trim()), 0);
        } catch (NumberFormatException ex) {
            LOG.warn("Wrong corner radius '{}'", value);
            return 0;
        }
    }

    /**
     * Resolution and rotation of a display.
     */
    public static class ResolutionRotation {

        private final int width;
        private final int height;
        private final int rotation;

        /**
         * @param width width in pixels
         * @param height height in pixels
         * @param rotation rotation in degrees
         */
        public ResolutionRotation(int width, int height, int rotation) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getRotation() {
            return rotation;
        }

        @Override
        public String toString() {
            // Gives, for example, "1920x1080, rotation 90".
            return width + "x" + height + ", rotation " + rotation;
        }
    }

}
