/*
 * Builds a text model from a fixed prefix plus the names for today's date. The names come from a
 * bundled calendar resource under name-day-list/name-day/, read fresh on each call. The first line
 * starting with today's "MM-DD" key supplies the text after its first semicolon. The panel's
 * aspect ratio decides whether the prefix and names share one line or use two.
 */
package sk.dorvedor.slideshow.panel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.model.TextModel;
import sk.dorvedor.slideshow.utils.ColorUtils;

public class NameDayPanel extends Panel {
    private static final Logger LOG = LoggerFactory.getLogger(NameDayPanel.class);
    private final int color;
    private final String fontFamily;
    private final String textBefore;
    private final String nameDayCalendar;
    private final Integer fontSize;

    public NameDayPanel(int width, int height, Map<String, String> properties) {
        super(width, height);
        this.color = ColorUtils.parseColorRGBA(properties.get("textColor"));
        this.fontFamily = properties.get("fontFamily");
        this.textBefore = properties.get("textBefore");
        this.nameDayCalendar = properties.get("nameDayCalendar");
        String tempFontSize = properties.get("fontSize");
        // A missing or empty size becomes null; a non-numeric value throws NumberFormatException
        // when the panel is built.
        this.fontSize = tempFontSize != null && !tempFontSize.isEmpty() ? Integer.parseInt(tempFontSize) : null;
    }

    public TextModel getTextModel() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence +1; on 5 March the key is "03-05".
        String date = String.format("%02d-%02d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));

        // One line only when the panel is wider than six times its height: 700x100 gives one line,
        // 500x100 gives two.
        if (height * 6 < width) {
            // Do not break on a single line
            String text = textBefore + " " + getNameText(date);
            return new TextModel(text, 1, false, 0, color, fontFamily, fontSize);
        } else {
            // Break on second line
            String text = textBefore + "\n" + getNameText(date);
            return new TextModel(text, 2, false, 0, color, fontFamily, fontSize);
        }
    }

    private String getNameText(String date) {
        // Try-with-resources closes the resource stream and the reader wrapped around it, on every
        // return path.
        try (InputStream input = NameDayPanel.class.getClassLoader()
            .getResourceAsStream("name-day-list/name-day/" + nameDayCalendar)) {
            if (input != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));

                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith(date)) {
                        // For "03-05;A, B" this returns "A, B"; a line with no semicolon is
                        // returned whole, because indexOf gives -1 and substring(0) keeps
                        // everything.
                        return line.substring(line.indexOf(';') + 1);
                    }
                }
            } else {
                LOG.error("Can't find name day calendar '{}'", nameDayCalendar);
            }
        } catch (IOException ex) {
            LOG.error("Can't read name day calendar '{}'", nameDayCalendar, ex);
        }
        // A missing resource, a read error or an unmatched date all yield an empty name, so only
        // the prefix is shown.
        return "";
    }
}
