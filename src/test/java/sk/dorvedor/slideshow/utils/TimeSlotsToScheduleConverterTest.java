/*
 * Checks how TimeSlotsToScheduleConverter turns a week of 168 hourly slots, Monday first, into
 * schedules. Equal consecutive hours form one time range, days with the same ranges share one
 * schedule, and every schedule gets priority 4.
 */
package sk.dorvedor.slideshow.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.database.entity.AbstractSchedule;

/**
 * The old 24x7 timing tables turned into schedules when the database is upgraded.
 */
class TimeSlotsToScheduleConverterTest {

    /**
     * Renders a schedule as 'from-to entity days priority', so the results can be sorted and
     * compared as strings.
     */
    private static String describe(AbstractSchedule s, Object entity) {
        return s.getTimeFrom() + "-" + s.getTimeTo() + " " + entity + " "
                + (s.isMonday() ? "Mo" : "") + (s.isTuesday() ? "Tu" : "") + (s.isWednesday() ? "We" : "")
                + (s.isThursday() ? "Th" : "") + (s.isFriday() ? "Fr" : "") + (s.isSaturday() ? "Sa" : "")
                + (s.isSunday() ? "Su" : "") + " p" + s.getPriority();
    }

    @Test
    void screenLayoutHoursBecomeRunsMergedAcrossDays() {
        // Slot day * 24 + hour: every hour shows layout 1, except weekdays from 9:00 to 16:59,
        // which show layout 2.
        List<Integer> timing = new ArrayList<>(Collections.nCopies(168, 1));
        for (int day = 0; day < 5; day++) {
            for (int hour = 9; hour < 17; hour++) {
                timing.set(day * 24 + hour, 2);
            }
        }
        List<String> schedules = TimeSlotsToScheduleConverter.convertScreenLayouts(timing).stream()
                .map(s -> describe(s, s.getScreenLayoutId())).sorted().toList();
        // Each range ends at :59 of its last hour; the five weekdays, split into three runs, share
        // their schedules, and the weekend gets one all-day schedule.
        assertEquals(List.of("00:00-08:59 1 MoTuWeThFr p4", "00:00-23:59 1 SaSu p4",
                "09:00-16:59 2 MoTuWeThFr p4", "17:00-23:59 1 MoTuWeThFr p4"), schedules);
        // A list one slot short of a week gives no schedules at all.
        assertTrue(TimeSlotsToScheduleConverter.convertScreenLayouts(timing.subList(0, 167)).isEmpty());
    }

    @Test
    void playlistHoursWithoutPlaylistGiveNoSchedule() {
        // A null slot has no playlist and yields no schedule. Slot 6 * 24 + 10 is Sunday 10:00 and
        // slot 23 is Monday 23:00, and every schedule carries the panel item id 3.
        List<Long> timing = new ArrayList<>(Collections.nCopies(168, (Long) null));
        timing.set(6 * 24 + 10, 7L);
        timing.set(6 * 24 + 11, 7L);
        timing.set(23, 8L);
        List<String> schedules = TimeSlotsToScheduleConverter.convertPlaylists(timing, 3).stream()
                .map(s -> describe(s, s.getPlaylistId() + "@" + s.getPanelItemId())).sorted().toList();
        assertEquals(List.of("10:00-11:59 7@3 Su p4", "23:00-23:59 8@3 Mo p4"), schedules);
    }
}
