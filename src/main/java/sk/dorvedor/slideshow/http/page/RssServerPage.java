/*
 * Manages locally stored RSS messages: a form to create or edit one, and a table of existing
 * messages with update and delete links. A GET with a delete query parameter removes that message.
 * A GET with an update parameter copies the message's fields into params, so writePage renders the
 * form filled in with a hidden id. A POST checks the fields and creates or updates the message
 * through RssServerMessageDao, then clears params so the form shows empty.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.RssServerMessageDao;
import sk.dorvedor.slideshow.database.entity.RssServerMessage;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Settings of local messages to be send through RSS to the players.
 */
public class RssServerPage extends AbstractFormPage {

    public RssServerPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("rss_messages");
    }

    @Override
    protected void writePage(StringBuilder sb) {
        sb.append("<p><i>").append(Localization.getString("rss_messages_help")).append("</i></p>");
        sb.append("<form method='post' action='/rss'>");
        // The hidden id is present only when params hold one, and that makes the next POST an
        // update instead of a create.
        if (params.containsKey("id")) {
            sb.append("<input type='hidden' name='id' value='").append(escapeHTML(params.get("id"))).append("'/>");
        }
        sb.append("<table>");
        // maxlength limits title and content to 105 and 215 characters in the browser; process
        // itself checks no lengths.
        writeFormTableLine(sb, "title", "text' maxlength='105' style='width:500px", Localization.getString("title"));
        writeFormTableLine(sb, "content", "text' maxlength='215' style='width:500px", Localization.getString("content"));
        sb.append("</table><input type='submit' class='button' value='").append(Localization.getString("save")).append("'/></form>");
        try {
            // List of current messages
            List<RssServerMessage> messages = RssServerMessageDao.getInstance().getAll();
            if (messages.isEmpty()) {
                sb.append("<p>").append(Localization.getString("rss_messages_empty")).append("</p>");
            } else {
                sb.append("<br><br><table class='styledTable'><thead><tr><th>").append(Localization.getString("title"))
                        .append("</th><th>").append(Localization.getString("content")).append("</th><th></th></tr></thead>");
                // Title and description are HTML-escaped. The numeric id goes into GET links that
                // process handles as delete or update.
                for (RssServerMessage msg : messages) {
                    sb.append("<tr><td style='white-space:default'>").append(escapeHTML(msg.getTitle()))
                            .append("</td><td style='white-space:default'>").append(escapeHTML(msg.getDescription()))
                            .append("</td><td><a href='/rss?update=")
                            .append(msg.getId())
                            .append("'>").append(Localization.getString("update"))
                            .append("</a> <a href='/rss?delete=")
                            .append(msg.getId())
                            .append("'>").append(Localization.getString("delete"))
                            .append("</a></div></td></tr>");
                }
                sb.append("</table>");
            }
        } catch (SQLException ex) {
            // A DAO failure replaces the message list with an error box, while the form above is
            // still shown.
            LOG.error("Can't show RSS page", ex);
            sb.append("<div class='errorBubble'>")
                    .append(Localization.getString("database_error"))
                    .append("</div>");
        }
    }

    @Override
    protected void process() {
        if (isPost()) {
            String title = params.get("title");
            // Checks stop at the first empty field, title before content, so each submit reports
            // at most one field error.
            if (title == null || title.isEmpty()) {
                addError("title", Localization.getString("title_empty"));
                return;
            }
            String content = params.get("content");
            if (content == null || content.isEmpty()) {
                addError("content", Localization.getString("content_empty"));
                return;
            }
            final String id = params.get("id");
            // A missing or empty id means a new message. Any other id is parsed as a number and
            // leads to an update, with the last two constructor values passed as null.
            final Long longId = (id != null && !id.isEmpty()) ? Long.parseLong(id) : null;
            RssServerMessage msg = new RssServerMessage(longId, title, content, null, null);
            try {
                if (longId != null) {
                    RssServerMessageDao.getInstance().update(msg);
                } else {
                    RssServerMessageDao.getInstance().create(msg);
                }
                resultMessage = Localization.getString("rss_message_added");
                // Clearing params empties the form, including the hidden id, so the next save
                // creates a new message.
                params.clear();
            } catch (SQLException ex) {
                LOG.error("Can't insert RSS message into DB", ex);
                addError("_ROOT_", Localization.getString("database_error"));
            }
        } else {
            // Delete message
            String delete = params.get("delete");
            // Deletion runs on a plain GET such as /rss?delete=5, which is the form of the table's
            // delete links.
            if (delete != null && !delete.isEmpty()) {
                long id = Long.parseLong(delete);
                try {
                    RssServerMessageDao.getInstance().delete(id);
                    resultMessage = Localization.getString("rss_message_deleted");
                } catch (SQLException ex) {
                    LOG.error("Can't delete RSS message from DB", ex);
                    addError("_ROOT_", Localization.getString("database_error"));
                }
            }
            // Prepare message for update
            String update = params.get("update");
            if (update != null && !update.isEmpty()) {
                try {
                    // The loaded values are copied into params, so writePage fills in title and
                    // content and adds the hidden id for the next POST.
                    RssServerMessage msg = RssServerMessageDao.getInstance().getById(Long.parseLong(update));
                    params.put("title", msg.getTitle());
                    params.put("content", msg.getDescription());
                    params.put("id", msg.getId().toString());
                } catch (SQLException ex) {
                    LOG.error("Can't get RSS message from DB", ex);
                    addError("_ROOT_", Localization.getString("database_error"));
                }
            }
        }
    }
}
