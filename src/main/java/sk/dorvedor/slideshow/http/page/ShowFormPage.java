/*
 * Lets the user put something on screen right away: either an HTML page with a text message, or a
 * single content file or stream. writePage renders two independent forms; both post length, but
 * only the second posts item, and process uses that field to choose processItem over
 * processTemplate. The message path queues work on the main DisplayItemThread, while the file path
 * replaces the current playlist through its CurrentPlaylistResolver. Any unexpected exception
 * during a POST is logged and reported as one generic error.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.playlist.CurrentPlaylistResolver;
import sk.dorvedor.slideshow.playlist.SingleItemPlaylistWrapper;
import sk.dorvedor.slideshow.utils.UrlUtils;

/**
 * Form for showing a message
 *
 */
public class ShowFormPage extends AbstractFormPage {

    /**
     * Accepts one or more letters, digits, spaces, asterisks, underscores, dots, commas,
     * parentheses or hyphens; any other font name falls back to "default" before it reaches the
     * generated CSS.
     */
    private static final Pattern SAFE_FONT_FAMILY
            = Pattern.compile("[\\p{L}\\p{N} *_.,()-]+");

    public ShowFormPage(final NanoHTTPD.Method method, final Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("show_message");
    }

    @Override
    protected void writePage(final StringBuilder output) {
        output.append("<p><i>").append(Localization.getString("show_message_help")).append("</i></p>");

        output.append("<h3>").append(Localization.getString("text_message")).append("</h3>");
        output.append("<form method='post'><table>");
        writeFormTableLine(output, "text", "text' style='width:400px", Localization.getString("text_to_show"));
        writeFormTableLine(output, "length", "number", Localization.getString("show_length_minutes"));
        output.append("<tr><td>").append(Localization.getString("font_family")).append(": </td>");
        output.append("<td><select name='fontFamily' id='fontFamily'>");
        // The option equal to the current fontFamily param is marked selected, so both the GET
        // default and a posted choice are kept.
        for (String fontFamily : PlatformDependentFactory.getAvailableFonts()) {
            output.append("<option value='").append(escapeHTML(fontFamily)).append("' ").append(fontFamily.equals(params.get("fontFamily")) ? "selected" : "").append(">").append(escapeHTML(StringUtils.capitalize(fontFamily))).append("</option>");
        }
        output.append("</select>").append(getError("fontFamily")).append("</td></tr>");
        output.append("</table><input type='submit' class='button' value='").append(Localization.getString("show")).append("'/></form><br>");

        output.append("<h3>").append(Localization.getString("show_file")).append("</h3>");
        output.append("<form method='post'>");
        output.append("<table>");
        output.append("<tr>");
        output.append("<td colspan='2'>");
        output.append("<input type='radio' name='type' value='RANDOM' id='type1' checked='checked'/><label for='type1'>").append(Localization.getString("image_video_from_memory")).append("</label>");
        output.append("<input type='radio' name='type' value='STREAM' id='type3'/><label for='type3'>").append(Localization.getString("item_type_STREAM")).append("</label>");
        output.append(getError("type"));
        output.append("</td>");
        writeFormTableLine(output, "item", "text' style='width:400px", Localization.getString("file_name_stream_address"));
        writeFormTableLine(output, "length", "number", Localization.getString("show_length_minutes"));
        output.append("</table><input type='submit' class='button' value='").append(Localization.getString("show")).append("'/></form><br>");
    }

    @Override
    protected void process() {
        // A GET seeds the form with a length of 1 minute and the default font and does nothing
        // else.
        if (!isPost()) {
            params.put("length", "1");
            params.put("fontFamily", "default");
            return;
        }

        try {
            int minutes;

            try {
                // A missing length throws NullPointerException here, which the outer catch turns
                // into the generic error; non-numeric text gives a field error instead.
                minutes = Integer.parseInt(params.get("length").trim());
            } catch (NumberFormatException ex) {
                addError("length", Localization.getString("wrong_number_format"));
                return;
            }

            // Only the file form has an item field, so its presence picks the branch.
            if (params.containsKey("item")) {
                processItem(minutes);
                return;
            }

            processTemplate(minutes);
        } catch (Exception e) {
            LOG.warn("Can't show template", e);
            // This message is fixed text, not taken from Localization.
            addError("error", "Nepodarilo sa zobrazi\u0165 oznam");
        }
    }

    private void processTemplate(final int minutes) {
        String text = params.get("text");
        String fontFamily = params.get("fontFamily");
        if (fontFamily == null || !SAFE_FONT_FAMILY.matcher(fontFamily).matches()) {
            fontFamily = "default";
        }

        StringBuilder builder = new StringBuilder("<html><head><style>");
        if (fontFamily.startsWith("* ")) { //Fontfile starts with *, add font-face for it
            fontFamily = fontFamily.substring("* ".length());
            String fontFamilyFile = fontFamily;
            fontFamily = fontFamily.replace('.', '-');
            builder.append("@font-face {font-family: ").append(fontFamily)
                    .append("; src: url(\"file://").append(FileConstants.FONT_PATH).append(fontFamilyFile)
                    .append("\")} ");
        }
        builder.append("*{font-family:").append(fontFamily).append(";font-size:");
        // Font size shrinks with the square root of the text length: 16 characters give 80/4 =
        // 20vmin, and 100 characters give 8vmin. A missing text parameter throws here and ends in
        // the generic error.
        builder.append(80 / Math.sqrt(text.length()))
                .append("vmin} body{padding:2%;background-color:white}</style></head><body><center>")
                .append(text)
                .append("</center></body></html>");
        String html = builder.toString();

        DisplayItemThread mainItemThread = PlatformDependentFactory.getMainItemThread();
        // Runs on the display thread: show the HTML, then sleep for the requested time, e.g. 2
        // minutes = 120000 ms; the long literal keeps the multiplication in long.
        mainItemThread.addToRun(() -> {
            mainItemThread.getShowHelper().showHtml(html, null, false, -1);
            mainItemThread.sleep(minutes * 60_000L);
        });

        resultMessage = Localization.getString("message_shown_success");
    }

    private void processItem(final int minutes) {
        String item = params.get("item").trim();
        String type = params.get("type");

        // Both field checks run before anything returns, so all errors show at once; the existence
        // and URL checks below run only when these passed.
        if (type == null || type.trim().isEmpty()) {
            addError("type", Localization.getString("type_empty"));
        }

        if (item.trim().isEmpty()) {
            addError("item", Localization.getString("file_name_empty"));
        }

        if (!hasAnyErrors()) {
            if ("RANDOM".equals(type)) {
                // RANDOM items are paths relative to CONTENT_PATH that must exist, and STREAM
                // items must be valid URLs. Other type values skip this step, and ItemType.valueOf
                // below throws for unknown names, which ends in the generic error.
                if (!new File(FileConstants.CONTENT_PATH + item).exists()) {
                    addError("item", Localization.getString("file_doesnt_exist"));
                }
            } else if ("STREAM".equals(type) && !UrlUtils.isValid(item)) {
                addError("item", Localization.getString("url_invalid"));
            }
        }

        if (!hasAnyErrors()) {
            Item singleItem = new Item(null, item, ItemType.valueOf(type), item);
            CurrentPlaylistResolver currentPlaylistResolver = PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver();
            // The single-item playlist gets minutes * 60 (3 gives 180) and MusicType.VIDEO, with
            // "Web interface" passed as its label.
            currentPlaylistResolver.setPlaylist(new SingleItemPlaylistWrapper(singleItem, minutes * 60, MusicType.VIDEO), "Web interface");

            resultMessage = Localization.getString("file_shown_success");
        }
    }
}
