package sk.dorvedor.slideshow.utils;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import sk.dorvedor.slideshow.localization.Localization;

/**
 * Time zone lists for selection, built from the JDK zone IDs.
 */
public class TimeZoneUtils {

	// Generates a list of all available TimeZones, grouped by continent
	public static List<Couple<String, List<Couple<String, String>>>> getAllTimeZones() {
		// Get all available timezone IDs
		Set<String> availableZoneIds = ZoneId.getAvailableZoneIds();

		// Create a list of zones grouped by their regional area
		Map<String, List<Couple<String, String>>> groupedByRegion = availableZoneIds.stream()
				.map((String zoneId) -> new Couple<>(zoneId, formatTimeZoneName(zoneId)))
				.collect(Collectors.groupingBy((Couple<String, String> entry) -> {
					// Only the first segment counts, so "America/Argentina/Buenos_Aires" falls
					// under "America". IDs without a slash, such as "UTC", go to "Others".
					String zoneId = entry.getFirst();
					// Most timezones are in "Continent/City" format, so we split by '/'
					// For example, "America/New_York" -> "America"
					return zoneId.contains("/") ? zoneId.split("/")[0] : "Others";
				}, TreeMap::new, Collectors.toList()));

		// Convert the entries into Couple objects
		List<Couple<String, List<Couple<String, String>>>> result = new ArrayList<>();
		for (var entry : groupedByRegion.entrySet()) {
			// Zones within a region sort by ID, not by display name.
			entry.getValue().sort(Comparator.comparing(Couple::getFirst));
			result.add(new Couple<>(entry.getKey(), entry.getValue()));
		}
		result.sort(Comparator.comparing(Couple::getFirst));

		return result;
	}

	/**
	 * Formats a TimeZone ID into a readable name with the current time.
	 * @param id The ZoneId string.
	 * @return the formatted name, the ID itself when it can't be formatted, or an empty string for an empty ID.
	 */
	public static String formatTimeZoneName(String id) {
		if (id == null || id.isEmpty()) {
			return "";
		}
		try {
			// Throws for unknown or malformed IDs, which the catch turns into the raw ID.
			ZoneId zone = ZoneId.of(id);

			// e.g. "Central European Summer Time, GMT+02:00"
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("zzzz, OOOO", Localization.getLanguage().getLocale());
			// Uses the current instant, so the name and offset follow daylight saving at call
			// time. For example, "Europe/Paris" in summer becomes "Europe/Paris (Central European
			// Summer Time, GMT+02:00)".
			return id.replace('_', ' ') + " (" + formatter.format(ZonedDateTime.now(zone)) + ")";
		} catch (Exception e) {
			// Fallback in case the system sees an unknown or weird ID
			return id;
		}
	}

}
