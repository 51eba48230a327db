/*
 * Lists the weekday names for the Localization locale, starting on Monday, each with its first
 * letter upper-cased.
 */
package sk.dorvedor.slideshow.utils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import sk.dorvedor.slideshow.localization.Localization;

/**
 * Utility methods for dates.
 */
public class DateUtils {

  /**
   * Gets day names ordered correctly by weeks.
   */
  public static List<String> getWeekdayNames() {
    String[] weekdays = new DateFormatSymbols(Localization.getLanguage().getLocale()).getWeekdays();
    List<String> result = new ArrayList<>(7);
    for (int day = 0; day < 7; day++) {
      // getWeekdays is indexed 1 to 7 starting on Sunday; days 0 to 5 map to 2 to 7 (Monday to
      // Saturday), and day 6 wraps to 1 (Sunday).
      String dayOfWeek = weekdays[day == 6 ? 1 : day + 2];
      dayOfWeek = dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1);
      result.add(dayOfWeek);
    }
    return result;
  }

  private DateUtils() {
  }

}
