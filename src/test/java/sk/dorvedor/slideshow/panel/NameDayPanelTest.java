/*
 * Builds name-day panels from a property map and checks the text they compose: the prefix and the
 * names joined by a space on a wide panel and by a line break on a narrow one. It also checks the
 * lookup of names for a month-day key in the chosen calendar. That lookup is reached by reflection
 * on the private getNameText(String), so renaming it or changing its parameter breaks these tests.
 */
package sk.dorvedor.slideshow.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.model.TextModel;

/**
 * The name-day panel as ShowHelperImpl shows it, reading the calendars under name-day-list/name-day.
 */
class NameDayPanelTest {

    private static NameDayPanel panel(int width, int height, String calendar) {
        // Only width, height and calendar vary between tests; the other properties stay fixed so
        // the expected text depends on those three alone.
        Map<String, String> properties = new HashMap<>();
        properties.put("textColor", "#102030");
        properties.put("fontFamily", "Noto Sans");
        properties.put("textBefore", "Meniny má");
        properties.put("nameDayCalendar", calendar);
        properties.put("fontSize", "");
        return new NameDayPanel(width, height, properties);
    }

    /** The panel's lookup for a chosen MM-dd date. */
    private static String namesOn(NameDayPanel panel, LocalDate day) throws Exception {
        Method method = NameDayPanel.class.getDeclaredMethod("getNameText", String.class);
        method.setAccessible(true);
        // The key is month and day, both zero-padded: 24 December becomes "12-24" and 29 February
        // "02-29".
        return (String) method.invoke(panel, String.format("%02d-%02d", day.getMonthValue(), day.getDayOfMonth()));
    }

    @Test
    void todaysNamesFollowThePrefixOnOneOrTwoLines() throws Exception {
        // Using today's date keeps the test valid on any day, provided the calendar names someone
        // for it.
        String today = namesOn(panel(700, 100, "slovak.csv"), LocalDate.now());
        assertFalse(today.isEmpty());

        TextModel wide = panel(700, 100, "slovak.csv").getTextModel();
        assertEquals("Meniny má " + today, wide.getText().toString());
        TextModel tall = panel(300, 100, "slovak.csv").getTextModel();
        // At 300 wide the prefix and names are expected not to share a line, so a newline takes
        // the place of the space.
        assertEquals("Meniny má\n" + today, tall.getText().toString());
    }

    @Test
    void aDateIsLookedUpInTheChosenCalendarAndAnUnknownCalendarNamesNobody() throws Exception {
        NameDayPanel slovak = panel(700, 100, "slovak.csv");
        assertEquals("Adam, Eva", namesOn(slovak, LocalDate.of(2024, 12, 24)));
        // The leap day has its own entry in the calendar.
        assertEquals("Radomír", namesOn(slovak, LocalDate.of(2024, 2, 29)));
        // An unknown calendar file gives an empty string, not an exception.
        assertEquals("", namesOn(panel(700, 100, "klingon.csv"), LocalDate.of(2024, 1, 2)));
    }
}
