/*
 * Enumerates the supported interface languages, pairing each native display name with an HTML flag
 * prefix, a translation file base name, a Locale and a short code. Through SelectItem the native
 * name serves as the option label, while getLocalNameHtml prepends the flag prefix for HTML
 * output. resolveDefaultLanguage matches the JVM default locale against each constant and falls
 * back to a build-time default when none fits.
 */
package sk.dorvedor.slideshow.localization;

import java.util.Locale;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.SelectItem;

/**
 * Stores languages and their translation files.
 */
public enum Language implements SelectItem {
	/**
	 * The arguments are, in order: native name, HTML flag prefix ending in an em space,
	 * translation file base name, locale and two-letter code.
	 */
	ENGLISH("English", "&#127468;&#127463;&emsp;", "english", Locale.ENGLISH, "en"),
	ARABIC("عربي", "&#x1f1ef;&#x1f1f4;&emsp;", "arabic", new Locale("ar"), "ar"),
	CHINESE("简体中文", "&#127464;&#127475;&emsp;", "chinese", Locale.CHINESE, "zh"),
	CROATIAN("Hrvatski", "&#127469;&#127479;&emsp;", "croatian", new Locale("hr"), "hr"),
	CZECH("Čeština", "&#127464;&#127487;&emsp;", "czech", new Locale("cs"), "cs"),
	DUTCH("Nederlands", "&#127475;&#127473;&emsp;", "dutch", new Locale("nl"), "nl"),
	FRENCH("Français", "&#127467;&#127479;&emsp;", "french", Locale.FRENCH, "fr"),
	GERMAN("Deutsch", "&#127465;&#127466;&emsp;", "german", Locale.GERMAN, "de"),
	ITALIAN("Italiano", "&#127470;&#127481;&emsp;", "italian", Locale.ITALIAN, "it"),
	JAPANESE("日本語", "&#127471;&#127477;&emsp;", "japanese", Locale.JAPAN, "ja"),
	KOREAN("한국어", "&#127472;&#127479;&emsp;", "korean", Locale.KOREAN, "ko"),
	POLISH("Polski", "&#127477;&#127473;&emsp;", "polish", new Locale("pl"), "pl"),
	PORTUGESE("Português", "&#127477;&#127481;&emsp;", "portuguese", new Locale("pt"), "pt"),
	RUSSIAN("Русский", "&#127479;&#127482;&emsp;", "russian", new Locale("ru"), "ru"),
	SLOVAK("Slovenčina", "&#127480;&#127472;&emsp;", "slovak", new Locale("sk"), "sk"),
	SLOVENIAN("Slovenščina", "&#127480;&#127470;&emsp;", "slovenian", new Locale("sl"), "sl"),
	SPANISH("Español", "&#127466;&#127480;&emsp;", "spanish", new Locale("es"), "es"),
	TURKISH("Türkçe", "&#127481;&#127479;&emsp;", "turkish", new Locale("tr"), "tr");

	private final String localName;

	/**
	 * HTML flag prefix shown before the local name.
	 */
	private final String localNameHtml;
	/**
	 * Base name of the translation resource; Localization loads "english" from
	 * localization/english.txt.
	 */
	private final String fileName;
	private final Locale locale;
	private final String code;

	Language(String localName, String localNameHtml, String fileName, Locale locale, String code) {
		this.localName = localName;
		this.localNameHtml = localNameHtml;
		this.fileName = fileName;
		this.locale = locale;
		this.code = code;
	}

	public String getLocalName() {
		return localName;
	}

	public String getLocalNameHtml() {
		// Prefix first, so the result is the flag entities, an em space, then the native name,
		// such as "English".
		return localNameHtml + localName;
	}

	public String getFileName() {
		return fileName;
	}

	public Locale getLocale() {
		return locale;
	}

	@Override
	public String getDesc() {
		// The label is the plain native name, without the HTML flag prefix.
		return localName;
	}

	public String getCode() {
		return code;
	}

	/**
	 * @return Language resolved by system language. If the system language is not one of supported, default application language (from build file) is returned.
	 */
	public static Language resolveDefaultLanguage() {
		// Only the language part is compared, so a default locale of de_AT matches GERMAN and
		// zh_TW matches CHINESE.
		String systemLanguage = Locale.getDefault().getLanguage();
		// Constants are checked in declaration order, and the first whose locale language matches
		// is returned.
		for (Language language: values()) {
			if (language.getLocale().getLanguage().equals(systemLanguage)) {
				return language;
			}
		}
		// Reached only when no constant's locale language equals the system language.
		return BuildInfo.DEFAULT_LANGUAGE;
	}

}
