/*
 * Shows and edits the keyboard-to-action mappings kept through KeyActionDao, rendered with the
 * "pages/key_mapping" template. On POST, processPost either deletes one mapping by id or
 * inserts/updates one built from form fields, and then calls KeyboardListener.load(). Only after
 * that does process put the mappings, key codes and both action lists into the model, so the page
 * shows the state after the change.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.KeyActionDao;
import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.userinput.KeyboardListener;
import sk.dorvedor.slideshow.utils.MapConstructor;

public class KeyMappingPage extends AbstractTemplatePage {
    /**
     * Actions offered for key release are every action except CHANGE_CONTENT_LENGTH and
     * CHANGE_TO_PLAYLIST_NUMBER, which the static block removes once. Key press is offered all
     * values.
     */
    private static final List<KeyAction.Action> ACTIONS_UP = new ArrayList<>(Arrays.asList(KeyAction.Action.values()));
    
    static {
        ACTIONS_UP.remove(KeyAction.Action.CHANGE_CONTENT_LENGTH);
        ACTIONS_UP.remove(KeyAction.Action.CHANGE_TO_PLAYLIST_NUMBER);
    }

    public KeyMappingPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected void process() {      
        // An SQLException from the post or from reading the mappings is logged and reported under
        // "_ROOT_". Model entries after the failing call are then not set.
        try {
            if (isPost()) {
                processPost();
            }
            model.put("keyActions", KeyActionDao.getInstance().getAll());
            model.put("keycodes", KeyboardListener.getKeyCodes());
            model.put("actionsDown", KeyAction.Action.values());
            model.put("actionsUp", ACTIONS_UP);
        } catch (SQLException ex) {
            LOG.error("Can't process keyMappings from DB", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    private void processPost() throws SQLException {
        String delete = params.get("delete");
        // A non-empty "delete" value wins, and the other fields are ignored. A non-numeric id
        // makes parseInt throw NumberFormatException.
        if (delete != null && !delete.isEmpty()) {
            KeyActionDao.getInstance().delete(Integer.parseInt(delete));
            KeyboardListener.load();
        } else {
            KeyAction keyAction = new KeyAction();
            // keyCode and actionDown are required: a missing or non-numeric code, or an unknown
            // action name, makes parseInt or valueOf throw. actionUp and the single property pair
            // are optional.
            keyAction.setKeyCode(Integer.parseInt(params.get("keyCode")));
            keyAction.setActionDown(KeyAction.Action.valueOf(params.get("actionDown")));
            String actionUp = params.get("actionUp");
            if (actionUp != null && !actionUp.isEmpty()) {
                keyAction.setActionUp(KeyAction.Action.valueOf(actionUp));
            }
            String propertyKey = params.get("propertyKey");
            if (propertyKey != null && !propertyKey.isEmpty()) {
                keyAction.setProperties(MapConstructor.create(propertyKey, params.get("propertyValue")));
            }
            // The same DAO call serves both insert and update, given a one-element list.
            KeyActionDao.getInstance().insertOrUpdate(Collections.singletonList(keyAction));

            KeyboardListener.load();
        }
    }

    @Override
    protected String getTemplateName() {
        return "pages/key_mapping";
    }

}
