/*
 * Checks ScheduleResolver's day test on schedules built in memory, and the way resolveSchedule
 * splits overlapping schedules over a date range. Only the last test opens a database, where the
 * playlists named by the resolved entries are created. The helper sets a start time and an
 * optional end time. It sets the Monday-to-Sunday switches only when given exactly seven flags;
 * otherwise the entity keeps its own defaults.
 */
package sk.dorvedor.slideshow.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;

/**
 * Which days a schedule falls on and how overlapping schedules share a day. March 2024 starts on a
 * Friday; the 4th is a Monday.
 */
class ScheduleResolverTest {

    @TempDir
    Path dataFolder;

    private static PlaylistSchedule schedule(long playlistId, String from, String to, boolean... days) {
        // The panel id 1 and the last argument 1 stay the same for every schedule here.
        PlaylistSchedule schedule = new PlaylistSchedule(playlistId, 1L, 1);
        schedule.setTimeFrom(LocalTime.parse(from));
        schedule.setTimeTo(to == null ? null : LocalTime.parse(to));
        // Any flag count other than seven is ignored.
        if (days.length == 7) {
            schedule.setMonday(days[0]);
            schedule.setTuesday(days[1]);
            schedule.setWednesday(days[2]);
            schedule.setThursday(days[3]);
            schedule.setFriday(days[4]);
            schedule.setSaturday(days[5]);
            schedule.setSunday(days[6]);
        }
        return schedule;
    }

    private static boolean in(PlaylistSchedule schedule, String day) {
        return ScheduleResolver.isScheduleInDay(schedule, LocalDate.parse(day));
    }

    @Test
    void dateBoundsAreInclusiveAndWeeklyRecurrenceCountsWeeksFromStart() {
        PlaylistSchedule bounded = schedule(1, "00:00", "23:59");
        bounded.setDateFrom(LocalDate.of(2024, 3, 4));
        bounded.setDateTo(LocalDate.of(2024, 3, 10));
        // Both date bounds count: the 4th and the 10th are in, the 3rd and the 11th are out.
        assertFalse(in(bounded, "2024-03-03"));
        assertTrue(in(bounded, "2024-03-04"));
        assertTrue(in(bounded, "2024-03-10"));
        assertFalse(in(bounded, "2024-03-11"));

        // Every second week from a Wednesday; a week runs Monday to Sunday
        PlaylistSchedule fortnightly = schedule(1, "00:00", "23:59");
        fortnightly.setDateFrom(LocalDate.of(2024, 3, 6));
        fortnightly.setRecurrenceInterval(2);
        // The week of the 6th (Mon 4 to Sun 10) is week 0, so the 7th and the 10th are in; the
        // week from the 11th is skipped, and the week from the 18th is in again.
        assertTrue(in(fortnightly, "2024-03-07"));
        assertTrue(in(fortnightly, "2024-03-10"));
        assertFalse(in(fortnightly, "2024-03-11"));
        assertTrue(in(fortnightly, "2024-03-18"));

        // Without a start date: odd ISO weeks, Mondays only
        PlaylistSchedule oddWeeks = schedule(1, "00:00", "23:59", true, false, false, false, false, false, false);
        oddWeeks.setRecurrenceInterval(2);
        // 1 Jan 2024 falls in ISO week 1 (odd, in), the 8th in week 2 (out), the 15th in week 3
        // (in); the 2nd is a Tuesday, and only Monday is flagged.
        assertTrue(in(oddWeeks, "2024-01-01"));
        assertFalse(in(oddWeeks, "2024-01-02"));
        assertFalse(in(oddWeeks, "2024-01-08"));
        assertTrue(in(oddWeeks, "2024-01-15"));
    }

    @Test
    void indexInMonthCountsFlaggedWeekdaysAndMonthlyRecurrence() {
        // The 2nd day that is a Monday or a Wednesday: Mon 4th, then Wed 6th
        PlaylistSchedule second = schedule(1, "00:00", "23:59", true, false, true, false, false, false, false);
        second.setIndexInMonth(2);
        assertFalse(in(second, "2024-03-04"));
        assertTrue(in(second, "2024-03-06"));
        // Mondays and Wednesdays are counted together: Mon 4 is the 1st, Wed 6 the 2nd, Mon 11 the
        // 3rd and Wed 13 the 4th.
        assertFalse(in(second, "2024-03-13"));

        PlaylistSchedule lastFriday = schedule(1, "00:00", "23:59", false, false, false, false, true, false, false);
        // -1 counts from the month's end: Fri 29 is the last Friday, and the 22nd is the second to
        // last.
        lastFriday.setIndexInMonth(-1);
        assertTrue(in(lastFriday, "2024-03-29"));
        assertFalse(in(lastFriday, "2024-03-22"));

        // February 2024 has four Mondays, so a fifth never comes
        PlaylistSchedule fifthMonday = schedule(1, "00:00", "23:59", true, false, false, false, false, false, false);
        fifthMonday.setIndexInMonth(5);
        // The 26th is the fourth Monday, so index 5 does not match it.
        assertFalse(in(fifthMonday, "2024-02-26"));

        // First Monday of every third month from January
        PlaylistSchedule quarterly = schedule(1, "00:00", "23:59", true, false, false, false, false, false, false);
        quarterly.setIndexInMonth(1);
        quarterly.setRecurrenceInterval(3);
        // Without a start date, months are counted from January: January, April, July, October.
        assertTrue(in(quarterly, "2024-01-01"));
        assertFalse(in(quarterly, "2024-02-05"));
        assertTrue(in(quarterly, "2024-04-01"));
        // With a start on 1 Feb the count begins at February, so Mon 5 Feb, its first Monday,
        // matches and April drops out.
        quarterly.setDateFrom(LocalDate.of(2024, 2, 1));
        assertTrue(in(quarterly, "2024-02-05"));
        assertFalse(in(quarterly, "2024-04-01"));
    }

    @Test
    void earlierSchedulesKeepTheirTimeAndLaterOnesGetWhatIsLeft() throws Exception {
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.setFileConstants();
        DatabaseManager.loadDatabase();
        try {
            long a = PlaylistDao.getInstance().create(new Playlist(null, MusicType.VIDEO, "A", PlaylistAction.LOOP_INDEFINITELY));
            long b = PlaylistDao.getInstance().create(new Playlist(null, MusicType.VIDEO, "B", PlaylistAction.LOOP_INDEFINITELY));
            // A runs 08:00-12:00; B 10:00-14:00 on Mondays only; B from 11:00, A from 15:00 and B
            // from 23:59 have no end time.
            List<PlaylistSchedule> schedules = List.of(
                    schedule(a, "08:00", "12:00"),
                    schedule(b, "10:00", "14:00", true, false, false, false, false, false, false),
                    schedule(b, "11:00", null),
                    schedule(a, "15:00", null),
                    schedule(b, "23:59", null));

            // The range includes both days, Monday 4 and Tuesday 5 March.
            List<String> resolved = ScheduleResolver.resolveSchedule(schedules, LocalDate.of(2024, 3, 4), LocalDate.of(2024, 3, 5))
                    .stream().map(r -> r.getEntityName() + " " + r.getFrom() + "-" + r.getTo().toLocalTime()).toList();
            // B is cut to start at 12:00, where A ends. Entries without an end last one minute,
            // except the one at 23:59, which ends at 23:59. B at 11:00 lies wholly inside A's time
            // and drops out, and on Tuesday B's Monday-only slot is absent.
            assertEquals(List.of(
                    "A 2024-03-04T08:00-12:00", "B 2024-03-04T12:00-14:00", "A 2024-03-04T15:00-15:01", "B 2024-03-04T23:59-23:59",
                    "A 2024-03-05T08:00-12:00", "A 2024-03-05T15:00-15:01", "B 2024-03-05T23:59-23:59"), resolved);
            // A start date after the end date gives no entries.
            assertTrue(ScheduleResolver.resolveSchedule(schedules, LocalDate.of(2024, 3, 5), LocalDate.of(2024, 3, 4)).isEmpty());
        } finally {
            DatabaseManager.closeDatabase();
        }
    }
}
