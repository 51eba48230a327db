/*
 * Converts LocalTime values for Simple XML. read trims the input and accepts the relaxed forms in
 * ALL_FORMATS, and write normalizes to two-digit hours with seconds, so a value read as 8:30 is
 * written back as 08:30:00.
 */
package sk.dorvedor.slideshow.config.format;

import java.text.ParseException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

import org.simpleframework.xml.transform.Transform;

public class LocalTimeFormatTransformer implements Transform<LocalTime> {

    /**
     * Always with seconds, so the value is a valid xs:time.
     */
    private static final DateTimeFormatter MAIN_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Hours with one or two digits, optional seconds and fraction: 8:30, 08:30:00, 08:30:00.5.
     */
    private static final DateTimeFormatter ALL_FORMATS = new DateTimeFormatterBuilder()
            .appendPattern("H:mm")
            .optionalStart().appendPattern(":ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .optionalEnd()
            .toFormatter();

    /**
     * Parse failures surface as the unchecked DateTimeParseException, not the declared
     * ParseException.
     */
    @Override
    public LocalTime read(String s) throws ParseException {
        // When :ss is missing, seconds stay at zero. Trailing text, such as a date, fails because
        // parse requires the whole input to be consumed. Example: "8:30:00.5" gives 08:30:00.500.
        return LocalTime.parse(s.trim(), ALL_FORMATS);
    }

    /**
     * Writes whole seconds only; a fraction of a second is dropped.
     */
    @Override
    public String write(LocalTime value) {
        // Example: 08:30:00.5 is written as 08:30:00, so a read after a write loses the half
        // second.
        return MAIN_FORMAT.format(value);
    }

}
