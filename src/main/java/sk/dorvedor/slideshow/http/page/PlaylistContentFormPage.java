/*
 * Edits the ordered list of items in one playlist, together with each entry's duration. process
 * always loads the playlist from the "id" parameter. On POST it rebuilds the content from numbered
 * itemN/lengthN fields and replaces it through ContentDao.updatePlaylist. writePage lists the
 * sorted content with one row per entry, plus a blank row for adding an item. The contract between
 * the two is the field index: rows are posted as item0, item1, … in displayed order, and
 * processPost keeps that order.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Page for playlist content.
 * 
 */
public class PlaylistContentFormPage extends AbstractFormPage {
    // Playlist to edit
    private Playlist playlist;

    /**
     * playlist is set only in process, so getPageHeader and writePage need process to have run
     * first.
     */
    public PlaylistContentFormPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("playlist") + " " + escapeHTML(playlist.getName());
    }

    @Override
    protected void writePage(StringBuilder builder) {
        try {
            builder.append("<form method='post'><table class='styledTable playlistEdit'><thead><tr>")
                    .append("<th></th><th>").append(Localization.getString("item")).append("</th><th>")
                    .append(Localization.getString("type")).append("</th><th>")
                    .append(Localization.getString("path")).append(" / ").append(Localization.getString("details"))
                    .append("</th><th>").append(Localization.getString("duration"))
                    .append(" <span class='tooltip' style='font-weight:normal'>")
                    .append("<span class='link'>?</span><span class='tooltip-content'>")
                    .append(Localization.getString("playlist_duration_help"))
                    .append("</span></span>").append("</th></tr></thead>");
            int i = 0;
            // Each couple pairs an item with its duration for this playlist, shown in seconds.
            List<Couple<Item, Integer>> items = ContentDao.getInstance().getAllItemsSorted(playlist.getId());
            for (Couple<Item, Integer> couple : items) {
                // Positions count from 0 and become the field suffixes. The list size lets
                // appendItem decide which move and remove controls to show.
                appendItem(builder, i++, items.size(), couple.getFirst(), couple.getSecond());
            }
            appendNewItem(builder, items);
            builder.append("</table><br><input type='submit' class='button' value='")
                    .append(Localization.getString("save"))
                    .append("'/> <a href='javascript:window.location.href=window.location.href' class='button'>")
                    .append(Localization.getString("cancel_changes")).append("</a> <a href='/playlists'")
                    .append(" class='button'>").append(Localization.getString("back")).append("</a>")
                    .append("<a href='/playlists/edit?playlist=").append(playlist.getId())
                    .append("' class='button'>").append(Localization.getString("edit_playlist")).append("</a>")
                    .append("</form>");
        } catch (SQLException ex) {
            // A database error while listing is shown inline in the page instead of propagating.
            LOG.error("Can't show playlist page", ex);
            builder.append("<div class='errorBubble'>").append(Localization.getString("database_error"))
                    .append("</div>");
        }
    }

    @Override
    protected void process() {
        setPlaylistField();
        if (isPost()) {
            processPost();
        }
    }

    private void processPost() {
        try {
            List<Couple<Long, Integer>> content = new ArrayList<>();
            // Indexes 0 through max are scanned in order, and gaps or empty values are skipped.
            // For example, item0, item2 and item3 (item1 removed in the browser) give max 3 and
            // three entries in the order 0, 2, 3. A blank new-item select is skipped as well.
            int max = getMaxFromParams();
            for (int i = 0; i <= max; i++) {
                if (params.containsKey("item" + i) && !params.get("item" + i).isEmpty()) {
                    long item = Long.parseLong(params.get("item" + i));
                    String tempLength = params.get("length" + i);
                    // lengthN is needed whenever itemN is non-empty. An empty length is stored as
                    // 0.
                    Integer length = tempLength.isEmpty() ? 0 : Integer.parseInt(tempLength);
                    content.add(new Couple<>(item, length));
                }
            }
            // The whole playlist content is replaced by this list, which is empty if no item field
            // was filled.
            ContentDao.getInstance().updatePlaylist(playlist.getId(), content);
            resultMessage = Localization.getString("playlist_edit_success");
        } catch (SQLException ex) {
            // Unlike the other pages, a database error here is rethrown as a RuntimeException
            // rather than added as a form error.
            throw new RuntimeException("Can't update content for playlist [" + params.get("id") + "]", ex);
        }
    }

    private void setPlaylistField() {
        try {
            // The "id" parameter is required: a missing or non-numeric value makes parseLong
            // throw. A database error becomes an IllegalArgumentException.
            playlist = PlaylistDao.getInstance().get(Long.parseLong(params.get("id")));
        } catch (SQLException ex) {
            throw new IllegalArgumentException("Can't show playlist page for [" + params.get("id") + "]", ex);
        }
    }

    private int getMaxFromParams() {
        // The scan starts at 0, so without any item field only index 0 is checked. Every key
        // beginning with "item" must end in an integer after the four-letter prefix, or parseInt
        // throws.
        int max = 0;
        for (String param : params.keySet()) {
            if (param.startsWith("item")) {
                max = Math.max(max, Integer.parseInt(param.substring(4)));
            }
        }
        return max;
    }

    /**
     * The blank row uses items.size() as its index, one past the last row. With three rows (item0
     * to item2), it is named item3.
     */
    private void appendNewItem(StringBuilder builder, List<Couple<Item, Integer>> items) throws SQLException {
        builder.append("<tr><td></td><td>")
                .append("<select name='item")
                .append(items.size())
                .append("'><option value=''></option>");
        // AUDIO playlists are offered only STREAM, RANDOM, ALPHABETICALLY and IMAGE items; any
        // other playlist is offered every item.
        Collection<Item> allItems = playlist.getMusic() == MusicType.AUDIO
                ? ItemDao.getInstance().getByTypes(ItemType.STREAM.getId(), ItemType.RANDOM.getId(),
                        ItemType.ALPHABETICALLY.getId(), ItemType.IMAGE.getId())
                : ItemDao.getInstance().getAll();
        for (Item item : allItems) {
            builder.append("<option value='").append(item.getId()).append("'>")
                    .append(escapeHTML(item.getDescription()))
                    .append(" - ").append(item.getType().getIcon()).append(" ")
                    .append(Localization.getString("item_type_" + item.getType())).append("</option>");
        }
        // The new row's duration may be left blank or set to 0, and processPost stores a blank as
        // 0.
        builder.append("</select></td><td></td><td></td><td><input type='number' min='0' name='length")
                .append(items.size()).append("'/></td></tr>");
    }

    private void appendItem(StringBuilder builder, int position, int size, Item item, Integer length) {
        builder.append("<tr><td>").append(position + 1).append(".")
                .append("<input type='hidden' name='item").append(position)
                .append("' value='").append(item.getId()).append("'/></td>")
                .append("<td><a href='/items/edit?item=").append(item.getId()).append("'>")
                .append(escapeHTML(item.getDescription())).append("</a></td><td>")
                .append(item.getType().getIcon())
                .append(" ").append(Localization.getString("item_type_" + item.getType())).append("</td><td>");
        ItemsPage.appendItemDescription(builder, item);
        builder.append("</td><td><input type='number' min='1' name='length").append(position)
                .append("' value='").append(length).append("'/> s</td><td class='playlistEdit'>");
        // The up arrow is left off the first row, the down arrow off the last row, and the remove
        // control is shown only when more than one row exists. Moving and removing happen in the
        // browser through contentSwap and contentRemove.
        if (position != 0) {
            builder.append("<span onclick='contentSwap(this, true);'>&#x25B2;</span> ");
        }
        if (position != size - 1) {
            builder.append("<span onclick='contentSwap(this, false);'>&#x25BC;</span> ");
        }
        if (size != 1) {
            builder.append("<span onclick='contentRemove(this);'>X</span>");
        }
        builder.append("</td></tr>");
    }

}
