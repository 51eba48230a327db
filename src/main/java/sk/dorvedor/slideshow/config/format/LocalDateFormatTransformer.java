/*
 * Converts LocalDate values to and from text for the Simple XML framework. read trims the input
 * and parses it with the lenient ALL_FORMATS, while write always emits the fixed uuuu-MM-dd form.
 * A dotted date that is read in is therefore written back in ISO form. ALL_FORMATS is
 * package-visible, so other classes in this package can share it.
 */
package sk.dorvedor.slideshow.config.format;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

import org.simpleframework.xml.transform.Transform;

public class LocalDateFormatTransformer implements Transform<LocalDate> {

    /**
     * uuuu is the proleptic year, so no era field is needed; for example, 1 March 2024 is written
     * as 2024-03-01.
     */
    private static final DateTimeFormatter MAIN_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd");
    /**
     * Accepts an ISO date (2024-03-01) or a dotted one (1.3.2024), optionally followed by a time
     * after 'T' or a space, with optional seconds and fraction. The date-time transformer parses with
     * the same formatter, so there the time part must be present.
     */
    static final DateTimeFormatter ALL_FORMATS = new DateTimeFormatterBuilder()
            .optionalStart().appendPattern("uuuu-MM-dd").optionalEnd()
            .optionalStart().appendPattern("d.M.uuuu").optionalEnd()
            .optionalStart()
            .optionalStart().appendLiteral('T').optionalEnd()
            .optionalStart().appendLiteral(' ').optionalEnd()
            .appendPattern("H:mm")
            .optionalStart().appendPattern(":ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .optionalEnd()
            .optionalEnd()
            .toFormatter();

    /**
     * Parse failures surface as the unchecked DateTimeParseException, not the declared
     * ParseException. A time part, if any, is ignored.
     */
    @Override
    public LocalDate read(String s) throws ParseException {
        // Example: " 1.3.2024 08:15" is trimmed, matches the dotted branch and then the time
        // branch, and yields 2024-03-01. Both date branches are optional, so text with neither of
        // them fails, because LocalDate needs a year, month and day. A null argument throws
        // NullPointerException from trim.
        return LocalDate.parse(s.trim(), ALL_FORMATS);
    }

    @Override
    public String write(LocalDate value) {
        // A null value throws from format, because the formatter cannot print a missing date.
        return MAIN_FORMAT.format(value);
    }

}
