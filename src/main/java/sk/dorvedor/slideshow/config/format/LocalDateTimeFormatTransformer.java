/*
 * Converts LocalDateTime values to and from XML text for Simple XML. Reading accepts whatever the
 * shared formatter from LocalDateFormatTransformer accepts, while writing always uses one fixed
 * pattern.
 */
package sk.dorvedor.slideshow.config.format;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.simpleframework.xml.transform.Transform;

public class LocalDateTimeFormatTransformer implements Transform<LocalDateTime> {

    /**
     * Output is a local time to the second with no zone, so any fraction of a second is dropped
     * and a write-then-read round trip loses it.
     */
    private static final DateTimeFormatter MAIN_FORMAT = DateTimeFormatter.ofPattern(
            "yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter ALL_FORMATS = LocalDateFormatTransformer.ALL_FORMATS;

    @Override
    public LocalDateTime read(String s) throws ParseException {
        // A string the formatter cannot parse fails with the unchecked DateTimeParseException, not
        // the declared ParseException.
        return LocalDateTime.parse(s, ALL_FORMATS);
    }

    @Override
    public String write(LocalDateTime value) {
        return MAIN_FORMAT.format(value);
    }

}
