package sk.dorvedor.slideshow.userinput;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.KeyActionDao;
import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.display.DisplayHelper;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.utils.Consumer;
import sk.dorvedor.slideshow.utils.MapConstructor;

/**
 * Abstract keyboard listener - executes actions from settings for key presses.
 */
public abstract class KeyboardListener {

  protected static final Logger LOG = LoggerFactory.getLogger(KeyboardListener.class);

  private static KeyboardListener instance;

  private static Consumer<Integer> keyDownConsumer;

  protected static Map<Integer, KeyAction> keyActions = Collections.emptyMap();

  /**
   * A map where key is key code and value is key name. It is filled by {@link KeyboardListener} implementation.
   */
  protected static final Map<Integer, String> keyCodes = new TreeMap<>();

  /**
   * Checks keyDownConsumer and consumes key press if consumer is present.
   * @return true if keyDownConsumer consumes the key press, false otherwise
   */
  protected static boolean checkKeyDownConsumer(int keyCode) {
    if (keyDownConsumer != null) {
      synchronized (keyDownConsumer) {
        keyDownConsumer.accept(keyCode);
        keyDownConsumer.notifyAll();
        keyDownConsumer = null;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Sets a Consumer to be consumed by next key down event.
   */
  public static void setKeyDownConsumer(Consumer<Integer> keyDownConsumer) {
    KeyboardListener.keyDownConsumer = keyDownConsumer;
  }

  /**
   * Loads all actions for all keys to memory for faster access.
   */
  public static void load() {
    try {
      Map<Integer, KeyAction> newKeyActions = new HashMap<>();
      for (KeyAction keyAction : KeyActionDao.getInstance().getAll()) {
        newKeyActions.put(keyAction.getKeyCode(), keyAction);
      }
      keyActions = newKeyActions;
    } catch (SQLException ex) {
      LOG.error("Can't load key actions", ex);
    }
  }

  public static KeyboardListener getInstance() {
    return instance;
  }

  /**
   * @return the map where key is key code and value is key name. It can be used to translate key code to key name.
   */
  public static Map<Integer, String> getKeyCodes() {
    return keyCodes;
  }

  protected static void setInstance(KeyboardListener instance) {
    KeyboardListener.instance = instance;
  }

  /**
   * Processes key down event.
   *
   * @return true if event was processed, false otherwise
   */
  public boolean onKeyDown(DisplayHelper displayHelper, int keyCode) {
    if (checkKeyDownConsumer(keyCode)) {
      return true;
    }
    KeyAction keyAction = keyActions.get(keyCode);
    if (keyAction == null) {
      return false; // Unknown key
    } else {
      return processAction(displayHelper, keyAction.getActionDown(), keyAction.getProperties(), keyCode, "DOWN");
    }
  }

  /**
   * Processes key up event.
   *
   * @return true if event was processed, false otherwise
   */
  public boolean onKeyUp(DisplayHelper displayHelper, int keyCode) {
    KeyAction keyAction = keyActions.get(keyCode);
    if (keyAction == null || keyAction.getActionUp() == null) {
      return false; // Unknown key or no key up action
    } else {
      return processAction(displayHelper, keyAction.getActionUp(), Collections.emptyMap(), keyCode, "");
    }
  }

  public boolean processAction(DisplayHelper displayHelper, KeyAction.Action action,
      Map<String, String> properties, int keyCode, String type) {
    try {
      switch (action) {
        case CHANGE_TO_PLAYLIST_NUMBER: {
          ActionHelper.changePlaylistToNumber(Integer.parseInt(properties.get("number")));
          return true;
        }
        case CHANGE_CONTENT_LENGTH: {
          int diff = Integer.parseInt(properties.get("diff"));
          displayHelper.checkPasswordIfNecessary(() -> ActionHelper.changeLength(diff));
          return true;
        }
        case NEXT_ITEM:
          PlatformDependentFactory.getMainItemThread().interrupt();
          return true;
        case PREVIOUS_ITEM:
          PlatformDependentFactory.getMainItemThread().interruptAndBackward();
          return true;
        case PAUSE:
          PlatformDependentFactory.getMainItemThread().pause();
          return true;
        case RESUME:
          PlatformDependentFactory.getMainItemThread().resume();
          return true;
        case PAUSE_OR_RESUME:
          PlatformDependentFactory.getMainItemThread().pauseOrResume();
          return true;
        case TRIGGER:
          TriggerProcessor.evaluate(TriggerProcessor.EventCode.KEY_PRESS,
              MapConstructor.create("keyPressCode", keyCode, "keyPressType", type));
          return true;
        case TOGGLE_FULLSCREEN:
          PlatformDependentFactory.runOnUiThread(() -> PlatformDependentFactory.getGuiCreator().toggleFullscreen());
          return true;
        case SHOW_INFO:
          ActionHelper.showInfo();
          return true;
        case SHOW_HELP:
          ActionHelper.showHelp();
          return true;
        case NOTHING:
          return true;
        default:
          return processActionInternal(displayHelper, action, properties, keyCode, type);
      }
    } catch (Exception ex) {
      LOG.error("Error while processing key press action=" + action + " with properties=" + properties, ex);
      return false;
    }
  }

  protected abstract boolean processActionInternal(DisplayHelper displayHelper, KeyAction.Action action,
      Map<String, String> properties, int keyCode, String type);

}
