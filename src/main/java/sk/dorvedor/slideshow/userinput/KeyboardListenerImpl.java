/*
 * Plugs JavaFX into the shared keyboard-action handling. Loading the class fills the inherited
 * keyCodes map from JavaFX's KeyCode enum. init registers this instance and then loads the key
 * bindings. The actions that need this platform are handled here, and DISABLE_KEYBOARD blocks key
 * events before they reach the base class.
 */
package sk.dorvedor.slideshow.userinput;

import java.io.IOException;
import java.util.Map;

import javafx.scene.input.KeyCode;

import sk.dorvedor.slideshow.MainApp;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.display.DisplayHelper;
import sk.dorvedor.slideshow.music.MusicPlayerImpl;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * JavaFX implementation of listener
 */
public class KeyboardListenerImpl extends KeyboardListener {

    static {
        // Runs once when the class loads, before init, mapping each JavaFX numeric key code to its
        // display name.
        for (KeyCode key : KeyCode.values()) {
            keyCodes.put(key.getCode(), key.getName());
        }
    }

    public static void init() {
        // The instance is set before load, so load runs with this implementation registered.
        setInstance(new KeyboardListenerImpl());
        KeyboardListener.load();
    }

    @Override
    protected boolean processActionInternal(DisplayHelper displayHelper, KeyAction.Action action, Map<String, String> properties, int keyCode,
            String type) {
        // Returns true for actions handled here, including when opening the Control Panel fails.
        // Every other action returns false.
        switch (action) {
            case DELETE_LAST_FILE:
                // The deletion runs only through the password-check callback, so the confirmation
                // dialog appears after any required password.
                displayHelper.checkPasswordIfNecessary(FxActionHelper::deleteLastFile);
                return true;
            case BEEP:
                MusicPlayerImpl.beep();
                return true;
            case SHOW_SYSTEM_SETTINGS:
                try {
                    // Launches control.exe. A start failure is only logged.
                    new ProcessBuilder("control.exe").start();
                } catch (IOException ex) {
                    LOG.error("Can't open Control panel", ex);
                }
                return true;
            case RELOAD_APP:
                PlatformDependentFactory.reloadApp();
                return true;
            case OPEN_LEFT_MENU:
                MainApp.getMainController().openLeftDrawer();
                return true;
            case OPEN_RIGHT_MENU:
                MainApp.getMainController().openRightDrawer();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onKeyDown(DisplayHelper displayHelper, int keyCode) {
        // When the keyboard is disabled, key-down and key-up both return false without reaching
        // the base handler.
        if (UserSettings.DISABLE_KEYBOARD.getBoolean()) {
            return false;
        }
        return super.onKeyDown(displayHelper, keyCode);
    }

    @Override
    public boolean onKeyUp(DisplayHelper displayHelper, int keyCode) {
        if (UserSettings.DISABLE_KEYBOARD.getBoolean()) {
            return false;
        }
        return super.onKeyUp(displayHelper, keyCode);
    }
}
