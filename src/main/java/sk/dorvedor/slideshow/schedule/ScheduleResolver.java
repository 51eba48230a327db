/*
 * Works out which schedule controls each minute of each day in a date range. For every day,
 * resolveSchedule keeps a set of still-free times that starts as the whole day. It walks the
 * schedules in list order, and isScheduleInDay decides whether each one applies to that day. Each
 * applying schedule takes only the parts of its time range that are still free, then removes its
 * whole range, so earlier schedules win any overlap. create turns each claimed part into a
 * ResolvedSchedule, using a name cache that lasts for one resolveSchedule call.
 */
package sk.dorvedor.slideshow.schedule;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.DoNotStrip;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.entity.AbstractSchedule;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Helper class to resolve scheduling
 */
public class ScheduleResolver {

    /**
     * Free time starts as the closed range 00:00–23:59, so any part of a schedule after 23:59:00
     * is never emitted.
     */
    private static final List<Range<LocalTime>> WHOLE_DAY = Collections.singletonList(Range.closed(LocalTime.of(0, 0), LocalTime.of(23, 59)));

    /**
     * Days run from from to to inclusive, and the result is empty when from is after to. Example:
     * on one day, A is 10:00–11:00 and B is 09:00–12:00, in that list order. A yields 10:00–11:00.
     * B then yields 09:00–10:00 and 11:00–12:00, because A already removed the middle.
     */
    public static <S extends AbstractSchedule> List<ResolvedSchedule> resolveSchedule(List<S> schedules, LocalDate from, LocalDate to)
            throws SQLException {
        List<ResolvedSchedule> result = new ArrayList<>();
        // Keyed only by entity id and shared across all days, so each entity's name is loaded from
        // the database once per call.
        Map<Long, String> nameCache = new HashMap<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            RangeSet<LocalTime> rangeSet = TreeRangeSet.create(WHOLE_DAY);
            for (S schedule : schedules) {
                if (isScheduleInDay(schedule, day)) {
                    // A schedule without an end time occupies one minute, or only its start when
                    // it starts at 23:59 or later. Range.closed throws IllegalArgumentException
                    // when the start is after the end.
                    final Range<LocalTime> scheduleRange = Range.closed(schedule.getTimeFrom(),
                            schedule.getTimeTo() != null ? schedule.getTimeTo()
                                    : schedule.getTimeFrom().isBefore(LocalTime.of(23, 59)) ? schedule.getTimeFrom().plusMinutes(1)
                                    : schedule.getTimeFrom());
                    // subRangeSet returns only the still-free pieces inside the schedule's range,
                    // and each piece becomes one result entry. A schedule fully covered by earlier
                    // ones yields nothing.
                    for (Range<LocalTime> range : rangeSet.subRangeSet(scheduleRange).asRanges()) {
                        result.add(create(schedule, day, range, nameCache));
                    }
                    // Removal happens after the pieces are collected, so later schedules in the
                    // list lose this whole range, including parts that earlier schedules had
                    // already taken.
                    rangeSet.remove(scheduleRange);
                }
            }
        }
        return result;
    }

    /**
     * dateFrom and dateTo are inclusive bounds, and null means unbounded. indexInMonth 0 selects
     * weekly recurrence. Any other value selects monthly recurrence: -1 is the last matching
     * weekday and n is the n-th matching weekday. recurrenceInterval must be non-zero, because the
     * modulo throws ArithmeticException on 0.
     */
    public static <S extends AbstractSchedule> boolean isScheduleInDay(S schedule, LocalDate day) {
        if ((schedule.getDateFrom() != null && schedule.getDateFrom().isAfter(day))
                || (schedule.getDateTo() != null && schedule.getDateTo().isBefore(day))) {
            return false;
        }

        if (schedule.getIndexInMonth() == 0) {
            // TemporalAdjusters.previous is strictly before, so a Sunday maps to the Sunday a week
            // earlier, and weeks group Monday through Sunday. Example: with interval 2 and
            // dateFrom on a Wednesday, the Thursday of the next week gives 1 week and is rejected.
            // The Thursday one week after that gives 2 and passes.
            final int weeksFromStart = schedule.getDateFrom() != null
                    ? (int) ChronoUnit.WEEKS.between(schedule.getDateFrom().with(TemporalAdjusters.previous(DayOfWeek.SUNDAY)),
                    day.with(TemporalAdjusters.previous(DayOfWeek.SUNDAY))) // Beginning from last Sunday
                    : day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) - 1; // Current year weeks
            if (weeksFromStart % schedule.getRecurrenceInterval() != 0) {
                return false;
            }
            return isDayOfWeekMatched(schedule, day.getDayOfWeek());
        } else {
            // Months are counted between first days of the month, so the day of the month does not
            // matter. Without dateFrom, the count starts at January of the day's year.
            final int monthsFromStart = schedule.getDateFrom() != null
                    ? (int) ChronoUnit.MONTHS.between(schedule.getDateFrom().withDayOfMonth(1), day.withDayOfMonth(1))
                    : day.getMonthValue() - 1; // Current year months
            if (monthsFromStart % schedule.getRecurrenceInterval() != 0) {
                return false;
            }
            if (schedule.getIndexInMonth() == -1) {
                // Scans backward from the month's last day. The first weekday that matches is the
                // month's last occurrence, and the result is true only if that occurrence is the
                // given day.
                for (LocalDate current = YearMonth.from(day).atEndOfMonth(); current.getMonthValue() == day.getMonthValue();
                     current = current.minusDays(1)) {
                    if (isDayOfWeekMatched(schedule, current.getDayOfWeek())) {
                        return current.equals(day);
                    }
                }
            } else {
                int occurrence = 0;
                // Counts matching days from the 1st, so with several weekday flags set, the
                // occurrences of all of them count together. Example: Monday and Wednesday set
                // with index 2 picks the second such day in the month. If the month has fewer
                // occurrences than the index, the method falls through to false.
                for (LocalDate current = day.withDayOfMonth(1); current.getMonthValue() == day.getMonthValue();
                     current = current.plusDays(1)) {
                    if (isDayOfWeekMatched(schedule, current.getDayOfWeek())) {
                        occurrence++;
                        if (occurrence == schedule.getIndexInMonth()) {
                            return current.equals(day);
                        }
                    }
                }
            }
            return false;
        }
    }

    private static <S extends AbstractSchedule> boolean isDayOfWeekMatched(S schedule, DayOfWeek dayOfWeek) {
        return (dayOfWeek == DayOfWeek.MONDAY && schedule.isMonday())
                || (dayOfWeek == DayOfWeek.TUESDAY && schedule.isTuesday())
                || (dayOfWeek == DayOfWeek.WEDNESDAY && schedule.isWednesday())
                || (dayOfWeek == DayOfWeek.THURSDAY && schedule.isThursday())
                || (dayOfWeek == DayOfWeek.FRIDAY && schedule.isFriday())
                || (dayOfWeek == DayOfWeek.SATURDAY && schedule.isSaturday())
                || (dayOfWeek == DayOfWeek.SUNDAY && schedule.isSunday());
    }

    /**
     * Branches on the schedule's runtime type. Anything that is not a PlaylistSchedule is cast to
     * ScreenLayoutSchedule, so any other subtype throws ClassCastException. The result's times are
     * the piece's endpoints placed on the given day.
     */
    private static <S extends AbstractSchedule> ResolvedSchedule create(S schedule, LocalDate day, Range<LocalTime> range,
            Map<Long, String> nameCache) throws SQLException {
        final long entityId;
        final String entityName;
        if (schedule instanceof PlaylistSchedule) {
            long playlistId = ((PlaylistSchedule) schedule).getPlaylistId();
            String name = nameCache.get(playlistId);
            if (name == null) {
                name = PlaylistDao.getInstance().get(playlistId).getName();
                nameCache.put(playlistId, name);
            }
            entityId = playlistId;
            entityName = name;
        } else {
            long screenLayoutId = ((ScreenLayoutSchedule) schedule).getScreenLayoutId();
            String name = nameCache.get(screenLayoutId);
            if (name == null) {
                ScreenLayout screenLayout = ScreenLayoutDao.getInstance().get((int) screenLayoutId);
                // Power-off layouts show a localized label followed by an HTML character reference
                // instead of the layout's own name.
                name = screenLayout.isPowerOff() ? Localization.getString("screen_power_off") + " &#128268;" : screenLayout.getName();
                nameCache.put(screenLayoutId, name);
            }
            entityId = screenLayoutId;
            entityName = name;
        }
        return new ResolvedSchedule(schedule.getId(), range.lowerEndpoint().atDate(day), range.upperEndpoint().atDate(day), entityId,
                entityName);
    }

    /**
     * Immutable value for one claimed time slot. from and to always fall on the same day, and id
     * is the id of the schedule that claimed the slot.
     */
    @DoNotStrip
    public static class ResolvedSchedule {

        private final Long id;
        private final LocalDateTime from;
        private final LocalDateTime to;
        private final Long entityId;
        private final String entityName;

        public ResolvedSchedule(Long id, LocalDateTime from, LocalDateTime to, Long entityId, String entityName) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.entityId = entityId;
            this.entityName = entityName;
        }

        public Long getId() {
            return id;
        }

        public LocalDateTime getFrom() {
            return from;
        }

        public LocalDateTime getTo() {
            return to;
        }

        public Long getEntityId() {
            return entityId;
        }

        public String getEntityName() {
            return entityName;
        }
    }
}
