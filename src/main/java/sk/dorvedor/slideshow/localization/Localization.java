package sk.dorvedor.slideshow.localization;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Helpper class for getting localized string translations.
 */
public class Localization {
	/**
	 * Both stay null until setLanguage succeeds. getString and getStringForNumber need that first.
	 */
	private static Language language;
	private static Properties localization;
	private static final Properties englishLocalization;
	
	static {
		englishLocalization = new Properties();
		// Loaded once at class initialization. Any failure is swallowed, leaving an empty table so
		// getEnglishString returns null.
		try (InputStream inputStream = Localization.class.getClassLoader().getResourceAsStream("localization/english.txt");) {
			englishLocalization.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
		} catch (Exception ex) {}
	}

	private Localization() {
	}
	
	public static Language getLanguage() {
		return language;
	}

	public static void setLanguage(Language language) throws IOException {
		// No change to the language
		if (language.equals(Localization.language)) {
			return;
		}

		try (final InputStream inputStream = Localization.class.getClassLoader().getResourceAsStream("localization/" + language.getFileName() + ".txt");) {
			Properties temp = new Properties();
			temp.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
			// Both fields change only after the file loads, so a failed load keeps the previous
			// language.
			Localization.language = language;
			localization = temp;
		}
	}
	
	/**
	 * Gets string for specified {@code key}. If the key is not found in the localization, value of {@code key} is returned.
	 *
	 * @param key Localized key
	 * @return Translated string for key
	 */
	public static String getString(String key) {
		String result = localization.getProperty(key);
		if (result == null) {
			return key;
		}
		return result;
	}

	/**
	 * Gets pluralization of the field. the returning word is adjusted to whatever it needs to be to count with the number (singular or plural form).
	 *
	 * @param key Locale name
	 * @param number Size of the word
	 * @return Corresponding string value
	 */
	public static String getStringForNumber(String key, int number) {
		// Forms are stored under "+" plus the key, separated by pipes, in the order zero, one, two
		// to four, five or more. With "a|b|c|d", 3 gives "c" and negatives give "d". The key must
		// exist and hold four forms.
		String[] parts = localization.getProperty("+" + key).split("\\|");
		switch (number) {

			case 0: {
				return parts[0];
			}

			case 1: {
				return parts[1];
			}

			case 2:
			case 3:
			case 4: {
				return parts[2];
			}
			default: {
				return parts[3];
			}
		}
	}

	/**
	 * This is same as {@link #getString(java.lang.String)}, except it shows english version of the key, not by set localization.
	 *
	 * @param key Locale name
	 * @return english word
	 */
	public static String getEnglishString(String key) {
		// No fallback to the key. Returns null when the key is absent.
		return englishLocalization.getProperty(key);
	}
	
}
