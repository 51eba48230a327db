/*
 * Lists every saved playlist with its number, sound type and state, and lets users switch the
 * playing playlist. process handles an "activate" parameter, sending audio playlists to the audio
 * item thread and all others to the main item thread. writePage compares each playlist id with the
 * playlists both threads are playing to mark it active. Otherwise it shows a switch link back to
 * this page with activate set, or an empty label when isPlaylistEmpty finds nothing playable.
 * Admins also get buttons to add playlists and open the audio schedule, plus edit links in each
 * row.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.playlist.EntityPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.utils.FileFilterUtils;

/**
 * Page with saved playlists.
 */
public class PlaylistsPage extends AbstractFormPage {
    /**
     * Decides which actions appear: isAdmin adds the create and edit links, and isNotUser allows
     * switching.
     */
    private final AccessUser user;

    /**
     * Creates the object.
     *
     * @param user   User logged to the page
     * @param params Map with parameters
     */
    public PlaylistsPage(final AccessUser user, final Map<String, String> params) {
        // Fixed to GET because switching uses a plain link with a query parameter rather than a
        // form post.
        super(NanoHTTPD.Method.GET, params);
        this.user = user;
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("playlists");
    }

    @Override
    protected void writePage(final StringBuilder builder) {
        builder.append("<i>")
            .append(Localization.getString("playlists_help"))
            .append("</i><br><br>");
        if (user.isAdmin()) {
            builder.append("<a class='button' href='/playlists/edit'>")
                .append(Localization.getString("playlist_add_new"))
                .append("</a>")
                .append("<a class='button' href='/playlists/audio/schedule'>")
                .append(Localization.getString("audio_playlist_schedule"))
                .append("</a>");
        }
        try {
            List<Playlist> playlists = PlaylistDao.getInstance().getAll();
            if (!playlists.isEmpty()) {
                // The main item thread may be absent; then no main playlist is treated as active.
                PlaylistWrapper currentPlaylist = PlatformDependentFactory.getMainItemThread() != null ?
                    PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver().getCurrentPlaylist() : null;
                // Only entity-backed playlists yield an id that can match a row. Any other wrapper
                // leaves the id null, and equals(null) is false.
                Long currentPlaylistId = currentPlaylist instanceof EntityPlaylistWrapper ? currentPlaylist.getId() : null;
                PlaylistWrapper audioPlaylist = PlatformDependentFactory.getAudioItemThread().getCurrentPlaylistResolver().getCurrentPlaylist();
                Long audioPlaylistId = audioPlaylist instanceof EntityPlaylistWrapper ? audioPlaylist.getId() : null;

                // Four columns for every user plus two admin-only ones, matching the cells that
                // each row writes.
                builder.append("<table class='styledTable'><thead><tr><th>")
                    .append(Localization.getString("name2"))
                    .append("</th>")
                    .append("<th>")
                    .append(Localization.getString("number"))
                    .append("</th>")
                    .append("<th>")
                    .append(Localization.getString("sound"))
                    .append("</th>")
                    .append("<th></th>")
                    .append(user.isAdmin() ? "<th></th><th></th>" : "")
                    .append("</thead>");
                for (Playlist playlist : playlists) {
                    builder.append("<tr>")
                        .append("<td>").append(escapeHTML(playlist.getName())).append("</td>")
                        .append("<td>").append(playlist.getNumber() != null ? playlist.getNumber() : "").append("</td>")
                        .append("<td>").append(Localization.getString(playlist.getMusic().getDesc())).append("</td>")
                        .append("<td>");

                    // An active playlist shows a label instead of a switch link, whether it plays
                    // on the main or the audio thread.
                    if (playlist.getId().equals(currentPlaylistId) || playlist.getId().equals(audioPlaylistId)) {
                        // Playlist is currently active
                        builder.append(Localization.getString("active"));
                    } else if (user.isNotUser()) {
                        // A playlist with nothing to show gets a label instead of a switch link.
                        if (isPlaylistEmpty(playlist.getId())) {
                            builder.append(Localization.getString("playlist_empty"));
                        } else {
                            // Put action button
                            builder.append("<a class='link' href='/playlists?activate=")
                                .append(playlist.getId())
                                .append("'>")
                                .append(playlist.getMusic() == MusicType.AUDIO ? Localization.getString("playlist_audio_switch_to") :
                                    Localization.getString("playlist_switch_to"))
                                .append("</a>");
                        }
                    }

                    if (user.isAdmin()) {
                        builder.append("</td>")
                            .append("<td>")
                            .append("<a class='link' href='/playlists/edit?playlist=").append(playlist.getId()).append("'>")
                            .append(Localization.getString("edit_playlist")).append("</a>")
                            .append("</td>")
                            .append("<td>");

                        // Linked playlists get no item-list link, in line with the edit form,
                        // which offers only item editing for them.
                        if (playlist.getLinkedItemId() == null) {
                            builder.append("<a class='link' href='/playlist?id=").append(playlist.getId()).append("'>")
                                .append(Localization.getString("edit_items")).append("</a>");
                        }
                    }
                    builder.append("</td></tr>");
                }

                builder.append("</table>");
            } else {
                builder.append("<div>")
                    .append(Localization.getString("playlist_no_created"))
                    .append("</div>");
            }
        } catch (SQLException ex) {
            LOG.error("Can't show playlists page", ex);
            builder.append("<div class='errorBubble'>")
                .append(Localization.getString("database_error"))
                .append("</div>");
        }
    }

    @Override
    protected void process() {
        // The role is checked here as well as when the link is drawn, so a plain user's request
        // with activate does nothing.
        if (params.containsKey("activate") && user.isNotUser()) {
            Long id = Long.parseLong(params.get("activate"));
            try {
                // The playlist's music type chooses the thread: AUDIO goes to the audio thread,
                // any other type to the main thread, with "Web interface" as the stated source.
                if (PlaylistDao.getInstance().get(id).getMusic() == MusicType.AUDIO) {
                    PlatformDependentFactory.getAudioItemThread().getCurrentPlaylistResolver().setPlaylist(id, "Web interface");
                } else if (PlatformDependentFactory.getMainItemThread() != null) {
                    PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver().setPlaylist(id, "Web interface");
                } else {
                    LOG.error("Can't switch playlist, main item thread is not available");
                }
            } catch (SQLException ex) {
                LOG.error("Can't get data from DB", ex);
                addError("_ROOT_", Localization.getString("database_error"));
            }
        }
    }

    /**
     * A playlist counts as empty when it has no items, or when every item is ALPHABETICALLY,
     * RANDOM or IMAGE and its file filter matches nothing in the content directory. Any other item
     * type counts as content at once. For example, a single IMAGE item whose filter matches no
     * file gives true; adding one item of another type gives false.
     */
    private boolean isPlaylistEmpty(final Long playlistId) throws SQLException {
        List<Item> allItems = ContentDao.getInstance().getAllItems(playlistId);

        if (allItems.isEmpty()) {
            return true;
        }

        for (Item item : allItems) {
            if (item.getType() == ItemType.ALPHABETICALLY || item.getType() == ItemType.RANDOM
                || item.getType() == ItemType.IMAGE) {
                File contentPath = new File(FileConstants.CONTENT_PATH);
                if (!FileFilterUtils.getFileNamesForFilter(contentPath, item.getFileName(), null, false).isEmpty()) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }
}
