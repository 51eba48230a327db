/*
 * Renders the current time, the date, or both into a transparent ARGB image the size of the panel,
 * then converts it to a JavaFX Image. An empty or missing format string turns its part off. With
 * both formats, the time fills roughly the top three quarters and the date the bottom quarter.
 * With one format, that part fills the whole area inside a 1/30 margin.
 */
package sk.dorvedor.slideshow.panel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import sk.dorvedor.slideshow.utils.FontUtils;
import sk.dorvedor.slideshow.utils.MediaUtilsImpl;

public class DateTimePanel extends Panel {
    private final DateTimeFormatter timeFormat;
    private final DateTimeFormatter dateFormat;
    private final String timeZone;
    private final Color textColor;
    private final String fontFamily;
    private final boolean boldTime;

    public DateTimePanel(int width, int height, Map<String, String> properties) {
        super(width, height);
        // The "locale" property must be present, since the Locale constructor throws
        // NullPointerException on null.
        Locale locale = new Locale(properties.get("locale"));

        // Time settings
        textColor = Color.decode(properties.get("textColor"));
        fontFamily = properties.get("fontFamily");
        String timeFormatString = properties.get("timeFormat");
        if (timeFormatString != null && !timeFormatString.isEmpty()) {
            timeFormat = DateTimeFormatter.ofPattern(timeFormatString, locale);
        } else {
            timeFormat = null;
        }

        // Date settings
        String dateFormatString = properties.get("dateFormat");
        if (dateFormatString != null && !dateFormatString.isEmpty()) {
            dateFormat = DateTimeFormatter.ofPattern(dateFormatString, locale);
        } else {
            dateFormat = null;
        }
        // Bold unless the property is exactly "false" in any letter case; a missing value still
        // gives bold.
        boldTime = !"false".equalsIgnoreCase(properties.get("boldTime"));

        // Timezone
        timeZone = properties.get("timeZone");
    }


    public Image getDrawable() {
        // A zone ID gives that zone's wall-clock time, while an empty or missing one uses the
        // system default; an unknown ID makes ZoneId.of throw on every draw.
        final LocalDateTime date = timeZone != null && !timeZone.isEmpty() ? Instant.now().atZone(ZoneId.of(timeZone)).toLocalDateTime() : LocalDateTime.now();
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(textColor);

        // Do time
        if (timeFormat != null) {
            // Create font object
            Font font = FontUtils.getFont(fontFamily).deriveFont(boldTime ? Font.BOLD : Font.PLAIN, height);
            // Draw current time in big font
            Rectangle rectangle = new Rectangle(
                width / 30,
                height / 30,
                width - (width / 15),
                dateFormat == null ? height - (height / 15) : height * 3 / 4 - height / 30
            );
            MediaUtilsImpl.drawTextInRectangle(graphics, timeFormat.format(date), font, rectangle);
        }

        // Do date
        if (dateFormat != null) {
            String message = dateFormat.format(date);
            // Uppercases only the first character, so locales that print day or month names in
            // lowercase still start with a capital.
            message = String.valueOf(message.charAt(0)).toUpperCase() + message.substring(1);
            // Create font object
            Font font = FontUtils.getFont(fontFamily).deriveFont(Font.PLAIN, height);
            // Draw current date in small font
            Rectangle rectangle = timeFormat == null
                ? new Rectangle(width / 30, height / 30, width - (width / 15), height - (height / 15))
                : new Rectangle(width / 30, height * 3 / 4, width - (width / 15), height / 4 - height / 30);
            MediaUtilsImpl.drawTextInRectangle(graphics, message, font, rectangle);
        }

        // Return converted image
        return SwingFXUtils.toFXImage(image, null);
    }
}
