/*
 * Shows and saves the weekly schedule of audio playlists. On a POST, processPost first reads the
 * numbered form fields (playlistId0, timeFrom0, …, playlistId1, …) into PlaylistSchedule entities
 * and passes the whole list to the DAO in one updateAll call. After that, process fills the model
 * on every request with localized weekday names, the audio playlists and the stored schedules. An
 * SQLException from saving or loading is logged and shown as a root-level database error.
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

import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.localization.Localization;

public class AudioPlaylistSchedulePage extends AbstractTemplatePage {

    public AudioPlaylistSchedulePage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected void process() {
        try {
            if (isPost()) {
                processPost();
            }
            // Saving runs before this point, so the schedules loaded below already include the
            // rows just written. getShortWeekdays returns an array indexed by the Calendar day
            // constants, where Sunday is 1 and element 0 is unused.
            model.put("daysOfWeek", new DateFormatSymbols(Localization.getLanguage().getLocale())
                    .getShortWeekdays());
            model.put("playlists", PlaylistDao.getInstance().getAllWithMusicTypes(MusicType.AUDIO.getId()));
            // Passes the same null panel argument that processPost gives to updateAll, so the
            // loaded set matches the saved set.
            model.put("schedules", PlaylistScheduleDao.getInstance().getAllForPanel(null));
        } catch (SQLException ex) {
            LOG.error("Can't process data for playlist schedules from DB", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    private void processPost() throws SQLException {
        // Rows are told apart by their numeric suffix. The loop scans 0..max inclusive and skips
        // any index without a playlistId, so gaps are allowed. Example: keys playlistId0 and
        // playlistId3 give max 3, and indexes 1 and 2 are skipped.
        int max = getMaxFromParams();
        List<PlaylistSchedule> schedules = new ArrayList<>();
        for (int i = 0; i <= max; i++) {
            String playlistId = params.get("playlistId" + i);
            if (playlistId != null) {
                schedules.add(parseSchedule(i, playlistId));
            }
        }
        // The full list is sent even when it is empty. With no playlistId keys, max stays -1, the
        // loop never runs and an empty list goes to updateAll.
        PlaylistScheduleDao.getInstance().updateAll(schedules, null);
        resultMessage = Localization.getString("audio_playlist_schedule_save_success");
    }

    /**
     * Builds one entity from the fields with suffix i. timeFrom and priority are required: if
     * either is missing or malformed, LocalTime.parse or Integer.parseInt throws, and process
     * catches only SQLException.
     */
    private PlaylistSchedule parseSchedule(int i, String playlistId) {
        PlaylistSchedule schedule = new PlaylistSchedule();
        schedule.setPlaylistId(Long.parseLong(playlistId));
        schedule.setTimeFrom(LocalTime.parse(params.get("timeFrom" + i)));
        String timeTo = params.get("timeTo" + i);
        // An absent or empty timeTo is stored as null. An absent or empty date just skips its
        // setter, so the entity keeps whatever value it started with.
        schedule.setTimeTo((timeTo == null || timeTo.isEmpty()) ? null : LocalTime.parse(timeTo));
        String dateFrom = params.get("dateFrom" + i);
        if (dateFrom != null && !dateFrom.isEmpty()) {
            schedule.setDateFrom(LocalDate.parse(dateFrom));
        }
        String dateTo = params.get("dateTo" + i);
        if (dateTo != null && !dateTo.isEmpty()) {
            schedule.setDateTo(LocalDate.parse(dateTo));
        }
        // A weekday is on only when its field is exactly "true". A missing field or any other
        // value turns it off.
        schedule.setMonday("true".equals(params.get("monday" + i)));
        schedule.setTuesday("true".equals(params.get("tuesday" + i)));
        schedule.setWednesday("true".equals(params.get("wednesday" + i)));
        schedule.setThursday("true".equals(params.get("thursday" + i)));
        schedule.setFriday("true".equals(params.get("friday" + i)));
        schedule.setSaturday("true".equals(params.get("saturday" + i)));
        schedule.setSunday("true".equals(params.get("sunday" + i)));
        schedule.setPriority(Integer.parseInt(params.get("priority" + i)));
        //id je pritomne pri update
        String id = params.get("id" + i);
        if (id != null) {
            schedule.setId(Long.parseLong(id));
        }

        return schedule;
    }

    @Override
    protected String getTemplateName() {
        return "pages/audio_playlist_schedule";
    }

    /**
     * Returns the highest numeric suffix among keys starting with "playlistId", or -1 if there are
     * none. substring(10) strips that 10-character prefix, so playlistId12 gives 12. A key whose
     * suffix is not a number makes parseInt throw.
     */
    private int getMaxFromParams() {
        int max = -1;
        for (String param : params.keySet()) {
            if (param.startsWith("playlistId")) {
                max = Math.max(max, Integer.parseInt(param.substring(10)));
            }
        }
        return max;
    }
}
