/*
 * Turns a week grid of 168 hourly entries, stored day by day with day 0 as Monday, into schedules.
 * Each day is scanned into runs of consecutive hours that hold the same value. Each run becomes
 * one schedule, from its first hour at :00 to its last hour at :59. Runs with the same start hour,
 * end hour and target are then merged into one schedule with several weekdays set. Playlist grids
 * may hold null for hours with no playlist, and those hours produce no schedule.
 */
package sk.dorvedor.slideshow.utils;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import sk.dorvedor.slideshow.database.entity.AbstractSchedule;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;

/**
 * Converts 24*7 structure to the regular schedules.
 */
public class TimeSlotsToScheduleConverter {

	public static List<ScreenLayoutSchedule> convertScreenLayouts(List<Integer> timing) {
		List<ScreenLayoutSchedule> schedules = new ArrayList<>();
		// A grid of any other size yields an empty list rather than an error.
		if (timing.size() != 168) {
			return schedules;
		}
		for (int day = 0; day < 7; day++) {
			// The day's first run starts at hour 0 with that hour's value, so the loop's check at
			// hour 0 always matches it.
			ScreenLayoutSchedule schedule = createScreenLayoutSchedule(day, 0, timing.get(day * 24));
			for (int hour = 0; hour < 24; hour++) {
				Integer screenLayoutId = timing.get(day * 24 + hour);
				// When the value changes at hour h, the current run ends at (h-1):59 and a new one
				// starts at h:00. h is never 0 here, so hour - 1 is valid. For example, layout 5
				// for hours 0-8 and layout 7 from hour 9 give 00:00-08:59 and 09:00-23:59.
				if (!screenLayoutId.equals((int) schedule.getScreenLayoutId())) {
					schedule.setTimeTo(LocalTime.of(hour - 1, 59));
					schedules.add(schedule);
					schedule = createScreenLayoutSchedule(day, hour, screenLayoutId);
				}
			}
			schedule.setTimeTo(LocalTime.of(23, 59));
			schedules.add(schedule);
		}
		// The grouping key is start hour, end hour and layout id, so identical runs on different
		// days collapse into one schedule.
		return mergeDays(createGrouping(schedules, schedule -> new Object[] {
				schedule.getTimeFrom().getHour(),
				schedule.getTimeTo().getHour(),
				schedule.getScreenLayoutId()
		}));
	}

	public static List<PlaylistSchedule> convertPlaylists(List<Long> timing, Integer panelItemId) {
		List<PlaylistSchedule> schedules = new ArrayList<>();
		if (timing.size() != 168) {
			return schedules;
		}
		for (int day = 0; day < 7; day++) {
			PlaylistSchedule schedule = createPlaylistSchedule(day, 0, timing.get(day * 24), panelItemId);
			for (int hour = 0; hour < 24; hour++) {
				Long playlistId = timing.get(day * 24 + hour);
				// schedule stays null while the run consists of null hours. A change into or out
				// of null closes or opens a run, and a null run is never emitted.
				if (!Objects.equals(playlistId, schedule != null ? schedule.getPlaylistId() : null)) {
					if (schedule != null) {
						schedule.setTimeTo(LocalTime.of(hour - 1, 59));
						schedules.add(schedule);
					}
					schedule = createPlaylistSchedule(day, hour, playlistId, panelItemId);
				}
			}
			if (schedule != null) {
				schedule.setTimeTo(LocalTime.of(23, 59));
				schedules.add(schedule);
			}
		}
		return mergeDays(createGrouping(schedules, schedule -> new Object[] {
				schedule.getTimeFrom().getHour(),
				schedule.getTimeTo().getHour(),
				schedule.getPlaylistId()
		}));
	}

	/**
	 * Groups are kept in a HashMap, so the output order follows its iteration and not the day or
	 * the hour.
	 */
	private static <S extends AbstractSchedule> Map<?, List<S>> createGrouping(List<S> schedules, Function<S, Object[]> keyFunction) {
		Map<ArrayWrapper, List<S>> grouping = new HashMap<>();
		for (S schedule : schedules) {
			ArrayWrapper key = new ArrayWrapper(keyFunction.apply(schedule));
			List<S> list = grouping.get(key);
			if (list == null) {
				list = new ArrayList<>();
				grouping.put(key, list);
			}
			list.add(schedule);
		}
		return grouping;
	}

	private static <S extends AbstractSchedule> List<S> mergeDays(Map<?, List<S>> grouping) {
		List<S> schedules = new ArrayList<>();
		for (List<S> list : grouping.values()) {
			// The first schedule of each group is kept and takes the weekday flags of the others,
			// which are dropped. For example, 08:00-16:59 on Monday and on Wednesday becomes one
			// schedule with both flags set.
			S schedule = list.get(0);
			for (int i = 1; i < list.size(); i++) {
				S tempSchedule = list.get(i);
				if (tempSchedule.isMonday()) {
					schedule.setMonday(true);
				}
				if (tempSchedule.isTuesday()) {
					schedule.setTuesday(true);
				}
				if (tempSchedule.isWednesday()) {
					schedule.setWednesday(true);
				}
				if (tempSchedule.isThursday()) {
					schedule.setThursday(true);
				}
				if (tempSchedule.isFriday()) {
					schedule.setFriday(true);
				}
				if (tempSchedule.isSaturday()) {
					schedule.setSaturday(true);
				}
				if (tempSchedule.isSunday()) {
					schedule.setSunday(true);
				}
			}
			schedules.add(schedule);
		}
		return schedules;
	}

	private static ScreenLayoutSchedule createScreenLayoutSchedule(int day, int hour, int screenLayoutId) {
		ScreenLayoutSchedule schedule = new ScreenLayoutSchedule();
		createSchedule(schedule, day, hour);
		schedule.setScreenLayoutId(screenLayoutId);
		return schedule;
	}

	/**
	 * Returns null for a null playlist id, and the caller treats that as no run.
	 */
	private static PlaylistSchedule createPlaylistSchedule(int day, int hour, Long playlistId, Integer panelItemId) {
		if (playlistId == null) {
			return null;
		}
		PlaylistSchedule schedule = new PlaylistSchedule();
		createSchedule(schedule, day, hour);
		schedule.setPlaylistId(playlistId);
		schedule.setPanelItemId(panelItemId != null ? Long.valueOf(panelItemId) : null);
		return schedule;
	}

	/**
	 * Sets only the start time, one weekday flag from day 0-6 (Monday to Sunday) and priority 4.
	 * The caller sets the end time when the run ends.
	 */
	private static void createSchedule(AbstractSchedule schedule, int day, int hour) {
		schedule.setTimeFrom(LocalTime.of(hour, 0));
		schedule.setMonday(day == 0);
		schedule.setTuesday(day == 1);
		schedule.setWednesday(day == 2);
		schedule.setThursday(day == 3);
		schedule.setFriday(day == 4);
		schedule.setSaturday(day == 5);
		schedule.setSunday(day == 6);
		schedule.setPriority(4);
	}

	/**
	 * Gives an Object[] key value semantics through Arrays.equals and Arrays.hashCode, comparing
	 * element by element; a bare array would compare by identity.
	 */
	private static class ArrayWrapper {
		private final Object[] array;

		public ArrayWrapper(Object[] array) {
			this.array = array;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			ArrayWrapper that = (ArrayWrapper) o;
			return Arrays.equals(array, that.array);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(array);
		}
	}
}
