/*
 * Turns RSS messages into either an HTML page or a TextModel, chosen by the display type read in
 * the constructor. getOutput gets a reader from RssReader.getInstance with the URL and removeXml
 * flag. The LINES and SINGLE_LINE modes render one message from getNextMessage, while the marquee
 * and vertical-scroll modes render the whole list from getAllMessages. refresh calls
 * getNextMessage and discards the result, so a later line-style output shows the message after it.
 * Both HTML modes wrap their markup between HTML_PRE and HTML_POST and escape message text with
 * AbstractFormPage.escapeHTML.
 */
package sk.dorvedor.slideshow.panel;

import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.enums.RssPanelDisplayType;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;
import sk.dorvedor.slideshow.model.TextModel;
import sk.dorvedor.slideshow.rss.RssMessage;
import sk.dorvedor.slideshow.rss.RssReader;
import sk.dorvedor.slideshow.utils.ColorUtils;

public class RssPanel extends Panel {
    /**
     * autofill sets an 'autosize' div's font to window.innerHeight px and lowers it by 1 px until
     * it fits its parent in width and height. A 'horizontal' or 'vertical' class skips the
     * matching check, and the smallest size applied is 4 px. scroll moves a 'scroll' div left by
     * its own width over a linear transition of width / data-scrollSpeed / 50 seconds, e.g. 1000
     * px at speed 5 gives 4 s.
     */
    private static final String HTML_PRE = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta http-equiv="content-type" content="text/html; charset=UTF-8">
                <style>
                    html, body, .wrapper { padding: 0; margin: 0; width: 100%; height: 100%; background-color: transparent; }
                    .wrapper { display: flex; align-items: center; text-align: center; white-space: nowrap; overflow: hidden }
                    .center { justify-content: center; }
                    .autosize { padding: 1vh 1vw; }
                </style>
                <script>
                    function init() {
                        autofill();
                        scroll();
                    }
            
                    function autofill() {
                        var fontSize = window.innerHeight;
                        var divs = document.getElementsByClassName("autosize");
                        if (divs.length) {
                            var div = divs[0];
                            var maxWidth = div.parentElement.offsetWidth;
                            var maxHeight = div.parentElement.offsetHeight;
                            var textWidth, textHeight;
                            var horizontal = div.classList.contains('horizontal');
                            var vertical = div.classList.contains('vertical');
                            do {
                                div.style.fontSize = fontSize + "px";
                                textWidth = div.offsetWidth;
                                textHeight = div.offsetHeight;
                                fontSize--;
                            } while (((textWidth > maxWidth && !horizontal) || (textHeight > maxHeight && !vertical)) && fontSize > 3);
                        }
                    }
            
                    var marginLeft = 10;
                    function scroll() {
                        var divs = document.getElementsByClassName("scroll");
                        if (divs.length) {
                            var div = divs[0];
                            var duration = (div.offsetWidth / div.getAttribute("data-scrollSpeed")) / 50;
                            div.style.transitionDuration = duration + "s";
                            div.style.transitionTimingFunction = "linear";
                            div.style.transform = "translate3d(-" + div.offsetWidth + "px, 0, 0)";
                        }
                    }
                </script>
            </head>
            <body onload="init();">
            """;
    private static final String HTML_POST = """
            </body>
            </html>
            """;

    /**
     * Parsed by ColorUtils.parseColorRGBA; the HTML modes keep only its low 24 bits, while the
     * TextModel modes pass the whole int.
     */
    private final int color;
    private final String rssUrls;
    private final boolean showTitle;
    private final boolean showMessage;
    private final RssPanelDisplayType displayType;
    private final int scrollSpeed;
    private final String fontFamily;
    /**
     * Null means the HTML modes use the 'autosize' class instead of a fixed pixel size.
     */
    private final Integer fontSize;
    private final boolean removeXml;

    /**
     * @param width      panel/file width
     * @param height     panel/file height
     * @param properties key/value map of properties:
     *                   - textColor - the RGB color of displayed text,
     *                   - showTitle - if title should be shown
     *                   - showMessage - if message should be shown
     *                   - rssReaderUrl - url of XML RSS document
     *                   - rssDisplayType - display type
     *                   - See {@link RssPanelDisplayType}
     */
    public RssPanel(int width, int height, Map<String, String> properties) {
        super(width, height);
        rssUrls = properties.get("rssReaderUrl");
        color = ColorUtils.parseColorRGBA(properties.get("textColor"));
        // Title and message are shown unless the property is "false" in any case, so a missing key
        // counts as shown.
        showTitle = !"false".equalsIgnoreCase(properties.get("showTitle"));
        showMessage = !"false".equalsIgnoreCase(properties.get("showMessage"));
        // An unknown name makes valueOf throw IllegalArgumentException; a missing key falls back
        // to LINES.
        displayType = properties.containsKey("rssDisplayType") ? RssPanelDisplayType.valueOf(properties.get("rssDisplayType")) : RssPanelDisplayType.LINES;
        // A missing key gives 5; a non-numeric value throws NumberFormatException.
        scrollSpeed = properties.containsKey("scrollSpeed") ? Integer.parseInt(properties.get("scrollSpeed")) : 5;
        fontFamily = properties.get("fontFamily");
        // Only "true", in any case, enables it; null or any other text gives false.
        removeXml = Boolean.parseBoolean(properties.get("removeXml"));
        final String tempFontSize = properties.get("fontSize");
        // Both missing and empty values leave fontSize null, which selects autosizing.
        this.fontSize = tempFontSize != null && !tempFontSize.isEmpty() ? Integer.parseInt(tempFontSize) : null;
    }

    @Override
    public Object getOutput() {
        final RssReader rssReader = RssReader.getInstance(rssUrls, removeXml);
        // The switch covers every display type listed, so each one returns either an HTML String
        // or a TextModel.
        return switch (displayType) {
            case LINES -> displayLines(rssReader.getNextMessage());
            case SINGLE_LINE -> displaySingleLine(rssReader.getNextMessage());
            case MARQUEE, MARQUEE_TO_RIGHT -> displayMarquee(rssReader.getAllMessages());
            case VERTICAL_SCROLL -> displayVerticalScroll(rssReader.getAllMessages());
        };
    }

    @Override
    public void refresh() {
        RssReader.getInstance(rssUrls, removeXml).getNextMessage();
    }

    /**
     * Joins all messages with " • " between them into one line. An empty list gives a single space
     * rather than empty text. The line count passed to TextModel is fixed at 1.
     */
    private TextModel displayMarquee(List<RssMessage> allMessages) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < allMessages.size(); i++) {
            if (i > 0) {
                builder.append(" • ");
            }
            appendMessage(builder, allMessages.get(i));
        }
        if (builder.isEmpty()) {
            builder.append(" ");
        }
        final TextModel textModel = new TextModel(builder, 1, true, scrollSpeed, color, fontFamily, fontSize);
        // The scroll direction is set only for MARQUEE_TO_RIGHT; plain MARQUEE passes false.
        textModel.setToRight(displayType == RssPanelDisplayType.MARQUEE_TO_RIGHT);
        return textModel;
    }

    /**
     * Puts each shown title and description on its own line and counts them. For example, two
     * messages with both parts shown give "T1\nD1\nT2\nD2" and lines = 4. That count is passed to
     * TextModel.
     */
    private TextModel displayVerticalScroll(List<RssMessage> allMessages) {
        int lines = 0;
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < allMessages.size(); i++) {
            if (i > 0) {
                builder.append("\n");
            }
            final RssMessage rssMessage = allMessages.get(i);
            if (showTitle) {
                builder.append(rssMessage.getHeader());
                lines++;
                if (showMessage) {
                    builder.append("\n");
                }
            }
            if (showMessage) {
                builder.append(rssMessage.getDescription());
                lines++;
            }
        }
        if (builder.isEmpty()) {
            builder.append(" ");
        }
        final TextModel textModel = new TextModel(builder, lines, false, scrollSpeed, color, fontFamily, fontSize);
        textModel.setVerticalScroll(true);
        return textModel;
    }

    /**
     * Puts the title, ": " and the description of one message on a single line inside the centred
     * wrapper.
     */
    private String displaySingleLine(RssMessage rssMessage) {
        final StringBuilder builder = new StringBuilder();
        builder.append(HTML_PRE);

        // "#%06X" masks away the top byte, so 0x80FF8800 becomes "#FF8800".
        builder.append("<div class='wrapper center' style='color: ")
                .append(String.format("#%06X", (0xFFFFFF & color)))
                .append("; font-family: ").append(fontFamily)
                .append("'><div ")
                .append(fontSize == null ? "class='autosize'" : "style='font-size: " + fontSize + "px'").append(">");
        final StringBuilder messageBuilder = new StringBuilder();
        appendMessage(messageBuilder, rssMessage);
        // Escaping runs once over the combined text, because appendMessage builds raw strings.
        builder.append(AbstractFormPage.escapeHTML(messageBuilder.toString()));
        builder.append("</div></div>");

        builder.append(HTML_POST);

        return builder.toString();
    }

    /**
     * Shows the title in bold and the description over up to two lines, with one <br> between
     * title and description when both are shown.
     */
    private String displayLines(RssMessage rssMessage) {
        final StringBuilder builder = new StringBuilder();
        builder.append(HTML_PRE);

        builder.append("<div class='wrapper center' style='color: ")
                .append(String.format("#%06X", (0xFFFFFF & color)))
                .append("; font-family: ").append(fontFamily)
                .append("'><div ")
                .append(fontSize == null ? "class='autosize'" : "style='font-size: " + fontSize + "px'").append(">");
        if (showTitle) {
            builder.append("<b>").append(AbstractFormPage.escapeHTML(rssMessage.getHeader())).append("</b>");
            if (showMessage) {
                builder.append("<br>");
            }
        }
        if (showMessage) {
            final String description = rssMessage.getDescription();
            // The description is split at the first space at or after its middle. For "aaa bb cc"
            // (length 9), the middle is 4, temp is "bb cc", space = 2 + 4 = 6, and the lines
            // become "aaa bb" and "cc". Without a space in the second half, the description stays
            // on one line; an empty description appends nothing.
            final int descriptionMiddle = description.length() / 2;

            final String temp = description.substring(descriptionMiddle);
            if (!temp.contains(" ")) {
                builder.append(AbstractFormPage.escapeHTML(description));
            } else {
                int space = temp.indexOf(' ') + descriptionMiddle;
                final String firstLine = description.substring(0, space).trim();
                final String secondLine = description.substring(space).trim();
                builder.append(AbstractFormPage.escapeHTML(firstLine))
                        .append("<br>")
                        .append(AbstractFormPage.escapeHTML(secondLine));
            }
        }
        builder.append("</div></div>");

        builder.append(HTML_POST);

        return builder.toString();
    }

    /**
     * ": " is added only when both parts are shown and the description is non-empty, so an empty
     * description leaves no dangling separator.
     */
    private void appendMessage(StringBuilder builder, RssMessage message) {
        if (showTitle) {
            builder.append(message.getHeader());
        }
        if (showTitle && showMessage && !message.getDescription().isEmpty()) {
            builder.append(": ");
        }
        if (showMessage) {
            builder.append(message.getDescription());
        }
    }
}
