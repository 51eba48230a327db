/*
 * Maps one key code to an action for key down, an action for key up, and a map of string property
 * values. The nested Action enum lists every action together with a description and a map of the
 * property names it accepts, each paired with a readable label. formatProperties joins this
 * object's property values with those labels, taking the labels from the key-down action only.
 */
package sk.dorvedor.slideshow.database.entity;

import java.util.Collections;
import java.util.Map;

import sk.dorvedor.slideshow.utils.MapConstructor;

/**
 * Mapping of keyboard and remote button to actions. Each key has two actions: on key down and on key up.
 */
public class KeyAction {

    /**
     * KeyEvent keyCode (integer value).
     */
    private int keyCode;

    /**
     * Action to perform on key down.
     */
    private Action actionDown;

    /**
     * Action to perform on key up.
     */
    private Action actionUp;

    /**
     * Action properties.
     */
    private Map<String, String> properties;

    /**
     * All available actions in app.
     */
    public enum Action {

        /**
         * Actions that take no parameters use an empty, immutable property map, so
         * formatProperties finds no label for them and falls back to the raw key.
         */
        NEXT_ITEM("Move to the next file", Collections.emptyMap()),
        PREVIOUS_ITEM("Go back to the previous file", Collections.emptyMap()),
        /**
         * This action and CHANGE_CONTENT_LENGTH are the only ones built with a non-empty property
         * map, from the pairs passed to MapConstructor.create.
         */
        CHANGE_TO_PLAYLIST_NUMBER("Change playlist to playlist with number",
                MapConstructor.create(
                        "number", "playlist number")),
        CHANGE_CONTENT_LENGTH("Change length of currently displayed content",
                MapConstructor.create(
                        "diff", "change in seconds")),
        TOGGLE_FULLSCREEN("Toggle fullscreen display of main zone", Collections.emptyMap()),
        ROTATE_SCREEN_LAYOUT("Swap screen layout horizontally or vertically", Collections.emptyMap()),
        PAUSE("Pause content in the main zone", Collections.emptyMap()),
        RESUME("Resume content in the main zone", Collections.emptyMap()),
        PAUSE_OR_RESUME("Pause or resume content in the main zone", Collections.emptyMap()),
        DELETE_LAST_FILE("Delete the currently displayed file", Collections.emptyMap()),
        SHOW_INFO("Show device information on screen", Collections.emptyMap()),
        SHOW_HELP("Show help on screen", Collections.emptyMap()),
        BEEP("Beep", Collections.emptyMap()),
        OPEN_LEFT_MENU("Open the left on-screen menu", Collections.emptyMap()),
        OPEN_RIGHT_MENU("Open the right on-screen menu", Collections.emptyMap()),
        SHOW_BASIC_SETTINGS("Show basic app settings", Collections.emptyMap()),
        SHOW_ADVANCED_SETTINGS("Show advanced app settings", Collections.emptyMap()),
        SHOW_ANDROID_WIFI_SETTINGS("Show Android WiFi settings", Collections.emptyMap()),
        SHOW_ANDROID_DISPLAY_SETTINGS("Show Android display settings", Collections.emptyMap()),
        SHOW_SYSTEM_SETTINGS("Show system settings", Collections.emptyMap()),
        RELOAD_APP("Reload this app", Collections.emptyMap()),
        TRIGGER("Send the event to triggers", Collections.emptyMap()),
        NOTHING("Do nothing", Collections.emptyMap());

        /**
         * Fixed text for each constant, returned by getDesc.
         */
        private final String desc;

        /**
         * Describes which properties the action accepts. The values actually used belong to
         * KeyAction.properties.
         */
        private final Map<String, String> properties;

        Action(final String desc, final Map<String, String> properties) {
            this.desc = desc;
            this.properties = properties;
        }

        public String getDesc() {
            return desc;
        }

        public Map<String, String> getProperties() {
            return properties;
        }

    }

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(final int keyCode) {
        this.keyCode = keyCode;
    }

    public Action getActionDown() {
        return actionDown;
    }

    public void setActionDown(final Action actionDown) {
        this.actionDown = actionDown;
    }

    public Action getActionUp() {
        return actionUp;
    }

    public void setActionUp(final Action actionUp) {
        this.actionUp = actionUp;
    }

    /**
     * Holds the values set for this key, as opposed to the labels held by each Action constant.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(final Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Needs both properties and actionDown to be non-null, or a NullPointerException is thrown.
     * Entries are appended in the map's iteration order with no separator between them.
     */
    public String formatProperties() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            // If CHANGE_CONTENT_LENGTH is the key-down action and the map's entry for "diff" is
            // its label, then {"diff":"5"} comes out as that label, then ": 5". A key the action
            // does not list keeps its own name.
            String desc = actionDown.properties.get(entry.getKey());
            sb.append(desc != null ? desc : entry.getKey()).append(": ").append(entry.getValue());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Leaves out the descriptions and shows the actions as their enum names.
        return "KeyAction{"
                + "keyCode=" + keyCode
                + ", actionDown=" + actionDown
                + ", actionUp=" + actionUp
                + ", properties=" + properties
                + '}';
    }

}
