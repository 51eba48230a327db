/*
 * Shows and saves the playlist schedule of one panel, chosen by the panelId parameter. On POST,
 * processPost collects rows from indexed parameters (playlistId0, timeFrom0, and so on) into
 * PlaylistSchedule objects and passes the whole list to the DAO for that panel. Then, for GET and
 * POST alike, the panel, localized weekday names, selectable playlists and current schedules go
 * into the template model. Because loading comes after saving, a POST response shows the stored
 * result.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Page for Playlist schedule.
 */
public class PlaylistSchedulePage extends AbstractTemplatePage {
    /**
     * Parsed once in process and reused by the save and by every lookup.
     */
    private int panelItemId;

    /**
     * Creates the object.
     *
     * @param method Http method
     * @param params Map with parameters
     */
    public PlaylistSchedulePage(final NanoHTTPD.Method method, final Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected void process() {
        try {
            panelItemId = Integer.parseInt(params.get("panelId"));

            if (isPost()) {
                processPost();
            }

            //Show schedules
            model.put("panelItem", PanelItemDao.getInstance().getById(panelItemId));
            // getWeekdays returns eight entries with index 0 empty, so index 1 is Sunday and index
            // 7 is Saturday, matching the Calendar constants.
            model.put("daysOfWeek", new DateFormatSymbols(
                Localization.getLanguage().getLocale()).getWeekdays()
            );
            // Only playlists whose music type is NONE or VIDEO are offered for a panel schedule,
            // so audio playlists are left out.
            model.put("playlists", PlaylistDao.getInstance().getAllWithMusicTypes(MusicType.NONE.getId(), MusicType.VIDEO.getId()));
            model.put("schedules", PlaylistScheduleDao.getInstance().getAllForPanel(panelItemId));
        } catch (SQLException ex) {
            LOG.error("Can't process data for playlist schedules from DB", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    private void processPost() throws SQLException {
        // Suffixes may have gaps. With playlistId0 and playlistId3 posted, max is 3, and indices 1
        // and 2 are skipped because they have no playlistId.
        int max = getMaxFromParams();
        List<PlaylistSchedule> schedules = new ArrayList<>();

        for (int i = 0; i <= max; i++) {
            String playlistId = params.get("playlistId" + i);
            if (playlistId != null) {
                schedules.add(parseSchedule(i, playlistId));
            }
        }

        // The whole list is passed at once for this panel. If no rows are posted, max stays -1 and
        // an empty list is passed.
        PlaylistScheduleDao.getInstance().updateAll(schedules, (long) panelItemId);
        resultMessage = Localization.getString("playlist_schedule_save_success");
    }

    private PlaylistSchedule parseSchedule(int i, String playlistId) {
        PlaylistSchedule schedule = new PlaylistSchedule();
        schedule.setPlaylistId(Long.parseLong(playlistId));
        schedule.setPanelItemId((long) panelItemId);
        // timeFrom is required; timeTo and both dates are optional and stay null when blank.
        schedule.setTimeFrom(LocalTime.parse(params.get("timeFrom" + i)));

        String timeTo = params.get("timeTo" + i);
        schedule.setTimeTo(timeTo == null || timeTo.isEmpty() ? null : LocalTime.parse(timeTo));

        String dateFrom = params.get("dateFrom" + i);
        if (dateFrom != null && !dateFrom.isEmpty()) {
            schedule.setDateFrom(LocalDate.parse(dateFrom));
        }

        String dateTo = params.get("dateTo" + i);
        if (dateTo != null && !dateTo.isEmpty()) {
            schedule.setDateTo(LocalDate.parse(dateTo));
        }

        // A day counts as set only when its value is exactly "true"; an absent checkbox gives
        // false.
        schedule.setMonday("true".equals(params.get("monday" + i)));
        schedule.setTuesday("true".equals(params.get("tuesday" + i)));
        schedule.setWednesday("true".equals(params.get("wednesday" + i)));
        schedule.setThursday("true".equals(params.get("thursday" + i)));
        schedule.setFriday("true".equals(params.get("friday" + i)));
        schedule.setSaturday("true".equals(params.get("saturday" + i)));
        schedule.setSunday("true".equals(params.get("sunday" + i)));
        schedule.setPriority(Integer.parseInt(params.get("priority" + i)));
        schedule.setRecurrenceInterval(Integer.parseInt(params.get("recurrenceInterval" + i)));
        schedule.setIndexInMonth(Integer.parseInt(params.get("indexInMonth" + i)));

        // A row with an id updates that schedule; a row without one is saved as new.
        String id = params.get("id" + i);
        if (id != null) {
            schedule.setId(Long.parseLong(id));
        }

        return schedule;
    }

    @Override
    protected String getTemplateName() {
        return "pages/playlist_schedule";
    }

    /**
     * Finds max suffix of parameters as they are using <param><i>id</i> pattern..
     *
     * @return max suffix
     */
    private int getMaxFromParams() {
        int max = -1;
        for (String param : params.keySet()) {
            if (param.startsWith("playlistId")) {
                // 10 is the length of "playlistId", so the rest of the key is the numeric suffix;
                // for example "playlistId12" gives 12.
                max = Math.max(max, Integer.parseInt(param.substring(10)));
            }
        }
        return max;
    }
}
