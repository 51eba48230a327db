/*
 * Builds a self-contained dark HTML page with a centred headline and a smaller grey subline. Each
 * line of text comes from the localization, falls back to English, and is HTML-escaped before it
 * goes into the markup. Sizes use viewport units, so the text scales with the view.
 */
package sk.dorvedor.slideshow.gui;

import org.apache.commons.text.StringEscapeUtils;

import sk.dorvedor.slideshow.localization.Localization;

/**
 * Page shown by the web view instead of the browser's own page when a web page can't be loaded.
 */
public class OfflinePageHtml {

    /**
     * @return HTML page telling that the page is not available
     */
    public static String get() {
        return "<html><head><meta charset='utf-8'><style>"
                + "body{margin:0; height:100vh; display:flex; align-items:center; justify-content:center; "
                + "background-color:#1e1e1e; color:#f0f0f0; font-family:sans-serif; text-align:center} "
                + "p{font-size:5vmin; margin:2vmin} .sub{font-size:3vmin; color:#a0a0a0}"
                + "</style></head><body><div><p>" + text("page_not_available", "The page is not available")
                + "</p><p class='sub'>" + text("not_connected", "Not connected") + "</p></div></body></html>";
    }

    /**
     * Localized and escaped text, or the English text while the localization lacks the key.
     */
    private static String text(String key, String english) {
        String result = Localization.getString(key);
        // The lookup counts as missing when it hands back the key itself. Escaping covers
        // translated text that contains characters such as < or &.
        return StringEscapeUtils.escapeHtml4(result.equals(key) ? english : result);
    }

    private OfflinePageHtml() {
    }
}
