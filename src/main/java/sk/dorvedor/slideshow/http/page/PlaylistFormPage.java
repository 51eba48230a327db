/*
 * Builds the add/edit form for one playlist and saves it. On GET, process loads the playlist named
 * by the "playlist" parameter, copies its fields into params, and records whether it is scheduled
 * and which panels use it. On POST it rebuilds a Playlist from the submitted fields, validates
 * them, creates or updates it and sets redirectTo. getPageHeader and writePage read the playlist,
 * usedOnPanels and used fields that process fills in, so process must run first. A playlist with a
 * linked item gets a read-only name and an extra duration field, and has no item-list or delete
 * buttons.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Page for Playlist adding/editing.
 */
public class PlaylistFormPage extends AbstractFormPage {
    /**
     * Set by processGet or processPost; getPageHeader and writePage dereference it without a null
     * check. A null id means a new playlist.
     */
    private Playlist playlist;
    /**
     * Panels that use this playlist. It stays null for a new playlist and after a successful save,
     * and then the panel row is left out.
     */
    private List<PanelItem> usedOnPanels;
    /**
     * True when the playlist appears in a schedule. It is loaded only on GET, and it narrows the
     * sound choices and disables deletion.
     */
    private boolean used;

    /**
     * Creates the object.
     *
     * @param method Http method
     * @param params Map with parameters
     */
    public PlaylistFormPage(final NanoHTTPD.Method method, final Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getPageHeader() {
        if (playlist.getId() == null) {
            return Localization.getString("playlist_add_new");
        } else {
            // The stored name is user text placed into HTML, so it is escaped.
            return Localization.getString("playlist_edit") + ' ' + escapeHTML(playlist.getName());
        }
    }

    @Override
    protected void writePage(final StringBuilder builder) {
        if (playlist.getLinkedItemId() != null) {
            builder.append("<p>")
                .append(Localization.getString("playlist_linked_item_help"))
                .append("</p>");
        }
        builder.append("<form method='post' class='longText'>");
        // The hidden id makes processPost update instead of create; without it a save would insert
        // a new playlist.
        if (playlist.getId() != null) {
            builder.append("<input type='hidden' name='id' value='")
                .append(playlist.getId())
                .append("'/>");
        }
        builder.append("<table>");
        // Name, is read-only when playlist is linked to item
        writeFormTableLine(builder, "name", playlist.getLinkedItemId() == null ? "text" : "text' readonly='true", Localization.getString("name2"));
        // Duration of linked item
        if (playlist.getLinkedItemId() != null) {
            // The min attribute makes the browser reject durations below 1; on the server,
            // processDurationField only parses the value.
            writeFormTableLine(builder, "duration", "number' min='1", Localization.getString("content_duration"),
                Localization.getString("playlist_duration_help"));
        }
        // Number
        writeFormTableLine(builder, "number", "number' min='0' max='1000", Localization.getString("number"),
            Localization.getString("playlist_number_help"));

        // Music
        builder.append("<tr><td>")
            .append(Localization.getString("sound"))
            .append(": </td><td><select name='music'>");
        MusicType[] availableTypes;
        // Once scheduled, an audio playlist stays audio and a non-audio one cannot become audio.
        // For example, a scheduled VIDEO playlist offers NONE and VIDEO, while an unused one
        // offers every MusicType.
        if (playlist.getId() != null && used) {
            if (playlist.getMusic() == MusicType.AUDIO) {
                // used audio playlist can stay only audio
                availableTypes = new MusicType[] {MusicType.AUDIO};
            } else {
                // used video playlist can have no music or video
                availableTypes = new MusicType[] {MusicType.NONE, MusicType.VIDEO};
            }
        } else {
            availableTypes = MusicType.values();
        }
        // The option matching the playlist's music is preselected. After a failed POST the
        // playlist holds the submitted value, so the user's choice is kept.
        for (MusicType m : availableTypes) {
            builder.append("<option value='")
                .append(m.toString())
                .append("' ")
                .append(m == playlist.getMusic() ? "selected" : "")
                .append(">")
                .append(Localization.getString(m.getDesc()))
                .append("</option>");
        }
        builder.append("</select>")
            .append("</td></tr>");

        // Action
        builder.append("<tr><td>")
            .append(Localization.getString("playlist_action"))
            .append(": </td><td><select name='action'>");
        // Each label key is "playlist_action_" plus the action's toString(), so every
        // PlaylistAction value needs a matching localization entry.
        for (PlaylistAction a : PlaylistAction.values()) {
            builder.append("<option value='")
                .append(a.toString())
                .append("' ")
                .append(a == playlist.getAction() ? "selected" : "")
                .append(">")
                .append(Localization.getString("playlist_action_" + a))
                .append("</option>");
        }
        builder.append("</select>")
            .append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>")
            .append(Localization.getString("playlist_action_help"))
            .append("</span></span> ")
            .append("</td></tr>");

        // Sync code
        writeFormTableLine(builder, "sync_code", "text' maxlength='100' pattern='[A-Za-z0-9 ]*",
            Localization.getString("sync_code"), Localization.getString("sync_code_help"));

        // Panel info
        if (usedOnPanels != null) {
            builder.append("<tr><td>")
                .append(Localization.getString("used_on_panels"))
                .append(":<br>")
                .append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>")
                .append(Localization.getString("used_on_panels_help"))
                .append("</span></span> ")
                .append("</td><td>");
            // Each panel gets a link to its schedule page, which PlaylistSchedulePage reads
            // through the panelId parameter.
            for (PanelItem panel : usedOnPanels) {
                builder.append(escapeHTML(panel.getName()))
                    .append(" <a href='/screen_layout/panel/schedule?panelId=")
                    .append(panel.getId())
                    .append("' class='link-icon'>&#128279;</a><br>");
            }

            builder.append("</td></tr>");
        }

        builder.append("</table>")
            .append("<br><input type='submit' class='button' value='")
            .append(Localization.getString("save"))
            .append("'/>")
            .append("<a href='/playlists' class='button'>")
            .append(Localization.getString("back"))
            .append("</a>");
        // Three cases: a linked playlist offers editing its item; a saved unlinked playlist offers
        // editing its items and deleting; a new playlist gets only save and back.
        if (playlist.getLinkedItemId() != null) {
            // Edit linked item button
            builder.append("<a href='/items/edit?item=")
                .append(playlist.getLinkedItemId())
                .append("' class='button'>")
                .append(Localization.getString("edit_item"))
                .append("</a></form><br>");
        } else if (playlist.getId() != null) {
            // List items action
            builder.append("<a href='/playlist?id=")
                .append(playlist.getId())
                .append("' class='button'>")
                .append(Localization.getString("edit_items"))
                .append("</a></form><br>");
            // Delete action
            if (used) {
                // While the playlist is scheduled, deletion shows as a disabled button with a
                // tooltip giving the reason, instead of a link.
                builder.append("<span class='button disabled'>")
                    .append(Localization.getString("delete"))
                    .append("</span> <span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>")
                    .append(Localization.getString("cant_delete_used_on_panels"))
                    .append("</span></span>");
            } else {
                builder.append("<a href='/playlist/delete?playlist=")
                    .append(playlist.getId())
                    .append("' class='button'>")
                    .append(Localization.getString("delete"))
                    .append("</a>");
            }
        }
    }

    @Override
    protected void process() {
        // GET shows stored data; any other method is handled as a form submission.
        if (isGet()) {
            processGet();
        } else {
            processPost();
        }
    }

    /**
     * Process GET request. Loads and shows data from DB.
     */
    private void processGet() {
        // Without a playlist parameter the form starts empty, for a new playlist.
        if (params.containsKey("playlist")) {
            try {
                playlist = PlaylistDao.getInstance().get(
                    Long.parseLong(params.get("playlist")));
                // Copying the entity into params puts the stored values under the same keys that
                // the form posts back.
                params.put("name", playlist.getName());
                // A null number becomes an empty string, which processNumber turns back into null
                // on save.
                params.put("number", playlist.getNumber() == null ? "" : playlist.getNumber().toString());
                params.put("music", playlist.getMusic().toString());
                params.put("sync_code", playlist.getProperties().get("sync_code"));

                usedOnPanels = PanelItemDao.getInstance().getUsedWithPlaylist(playlist.getId());
                used = PlaylistScheduleDao.getInstance().isPlaylistUsed(playlist.getId());

                // For a linked playlist, the duration shown is the second value of its content
                // entry at position 0.
                if (playlist.getLinkedItemId() != null) {
                    // In case of linked item, we want to get its info
                    params.put("duration", ContentDao.getInstance().getItem(playlist.getId(), 0).getSecond().toString());
                }
            } catch (SQLException ex) {
                LOG.warn("Can't get item", ex);
                addError("_ROOT_", Localization.getString("database_error"));
                // A blank Playlist keeps writePage from dereferencing null after a failed load.
                playlist = new Playlist();
            }
        } else {
            playlist = new Playlist();
        }
    }

    /**
     * Process POST request. Save data to DB
     */
    private void processPost() {
        // With no id parameter a new playlist is created; the hidden id written for saved
        // playlists turns this into an update.
        Long id = params.containsKey("id") ? Long.parseLong(params.get("id")) : null;

        String name = processName();
        Integer number = processNumber();
        MusicType music = MusicType.valueOf(params.get("music"));
        PlaylistAction action = PlaylistAction.valueOf(params.get("action"));
        playlist = new Playlist(id, number, name, music, action);

        // Set sync code
        String syncCode = params.get("sync_code");
        // An empty sync code leaves the property unset rather than storing an empty string.
        if (syncCode != null && !syncCode.isEmpty()) {
            playlist.getProperties().put("sync_code", syncCode);
        }

        try {
            // Called inside the try so that its database errors are logged and reported like save
            // errors.
            processDurationField();

            // A new playlist goes straight to its item list at /playlist?id= with the id returned
            // by create; an update returns to the overview.
            if (!hasAnyErrors()) {
                if (playlist.getId() == null) {
                    long newId = PlaylistDao.getInstance().create(playlist);
                    redirectTo = "/playlist?id=" + newId;
                } else {
                    PlaylistDao.getInstance().update(playlist);
                    redirectTo = "/playlists";
                }
            } else if (id != null) {
                // Reload panel info
                usedOnPanels = PanelItemDao.getInstance().getUsedWithPlaylist(id);
            }
        } catch (SQLException ex) {
            LOG.error("Can't insert/update playlist: {}", playlist, ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    /**
     * Processes Duration input field and if entered, updates its duration.
     *
     * @throws SQLException In case of error
     */
    private void processDurationField() throws SQLException {
        // The field is written only for linked playlists. An absent or empty value skips the
        // duration update.
        String durationString = params.get("duration");
        if (durationString != null && !durationString.isEmpty()) {
            // Update item duration if present
            Couple<Long, Integer> content = ContentDao.getInstance().get(playlist.getId(), 0);
            // Only the duration changes. The pair's first value is kept and the pair is passed
            // back as a one-element list.
            content.setSecond(Integer.parseInt(durationString));
            ContentDao.getInstance().updatePlaylist(playlist.getId(), Collections.singletonList(content));
        }
    }

    /**
     * Validates name field.
     *
     * @return Trimmed new name
     */
    private String processName() {
        // Trimming first means a name of only spaces, such as "   ", counts as empty and is
        // rejected.
        String name = params.get("name").trim();
        if (name.isEmpty()) {
            addError("name", Localization.getString("name2_empty"));
        }
        return name;
    }

    /**
     * Parses value from Number field.
     *
     * @return Parsed Integer value
     */
    private Integer processNumber() {
        String number = params.get("number");
        // An empty field means no number. For example, "42" gives 42, and "4x" records a number
        // error and returns null.
        if (number.isEmpty()) {
            return null;
        }
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException ex) {
            addError("number", Localization.getString("number_bad_format"));
            return null;
        }
    }
}
