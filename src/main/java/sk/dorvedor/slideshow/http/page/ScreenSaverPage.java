/*
 * Shows and saves the screensaver settings: the idle delay in minutes kept in UserSettings, and
 * which screen layout serves as the screensaver, stored through ScreenLayoutDao. process applies a
 * POST first and then always calls fillModel, so the page rendered after a save shows the values
 * just stored. Database or I/O failures are logged and reported as a single root-level localized
 * error.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Page with screensaver settings
 *
 */
public class ScreenSaverPage extends AbstractTemplatePage {

    public ScreenSaverPage(final NanoHTTPD.Method method, final Map<String, String> params) {
        super(method, params);
    }

    /**
     * @see AbstractPage#process()
     */
    @Override
    protected void process() {
        ScreenLayoutDao screenLayoutDao = ScreenLayoutDao.getInstance();

        try {
            if (isPost()) {
                processPost(screenLayoutDao);
            }

            fillModel(screenLayoutDao);
        } catch (SQLException | IOException ex) {
            LOG.error("Can't get data from DB", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    /**
     * @see AbstractTemplatePage#getTemplateName()
     */
    @Override
    protected String getTemplateName() {
        return "pages/screensaver";
    }

    /**
     * Picks the first layout flagged as screensaver; if none is flagged, selectedLayoutId stays
     * null. The delay is written back into params as text, or as an empty string when unset, so
     * the template shows the stored value.
     */
    private void fillModel(final ScreenLayoutDao screenLayoutDao) throws SQLException {
        List<ScreenLayout> layouts = screenLayoutDao.getAll();
        Integer selectedLayoutId = null;

        for (ScreenLayout layout : layouts) {
            if (layout.isScreenSaver()) {
                selectedLayoutId = layout.getId();
                break;
            }
        }

        model.put("layouts", layouts);
        model.put("selectedLayoutId", selectedLayoutId);

        Float screensaverAfterMinutes = UserSettings.SCREENSAVER_AFTER_MINUTES.getFloat();
        params.put("screensaverAfterMinutes", screensaverAfterMinutes != null ? screensaverAfterMinutes.toString() : "");
    }

    /**
     * An empty or missing delay field sets the value to null, and an empty or missing layout id
     * unsets the screensaver. Settings are saved before the layout change, so if the DAO call
     * fails the delay is already persisted.
     */
    private void processPost(final ScreenLayoutDao screenLayoutDao) throws IOException, SQLException {
        String screensaverAfterMinutes = params.get("screensaverAfterMinutes");
        if (screensaverAfterMinutes != null && !screensaverAfterMinutes.isEmpty()) {
            UserSettings.SCREENSAVER_AFTER_MINUTES.setValue(Float.parseFloat(screensaverAfterMinutes));
        } else {
            UserSettings.SCREENSAVER_AFTER_MINUTES.setValue(null);
        }
        UserSettings.save();

        String selectedLayoutId = params.get("selectedLayoutId");
        if (selectedLayoutId != null && !selectedLayoutId.isEmpty()) {
            screenLayoutDao.setScreenSaver(Long.parseLong(selectedLayoutId));
        } else {
            screenLayoutDao.unsetScreenSaver();
        }

        resultMessage = Localization.getString("screensaver_settings_saved");
    }
}
