/*
 * Builds a self-contained HTML page for an empty panel. It shows a title and the content folder
 * path. When web services are on and the device has an IP address, it adds the administration
 * address with an optional QR code image, and it always ends with the device name. Text sizes come
 * from the panel's smaller side, and every text put into the page is HTML-escaped.
 */
package sk.dorvedor.slideshow.gui;

import org.apache.commons.text.StringEscapeUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.network.NetworkInfo;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Page shown when there is nothing to play: it tells how to add content, in the content folder or
 * through the web administration, whose address is also given as a QR code.
 */
public class InstructionScreen {

    /**
     * Builds the page for a panel of the given size.
     *
     * @param width width of the panel in pixels
     * @param height height of the panel in pixels
     * @return HTML page
     */
    public static String buildHtml(int width, int height) {
        // Text sizes follow the smaller side of the panel, so the page fits small panels too.
        int base = Math.max(Math.min(width, height), 100);
        // With base 1080 (a 1920 by 1080 panel), the title is 90 px, paragraphs 38 px and the QR
        // code 360 px square. Panels under 100 px still get base 100, so no size drops to 0.
        StringBuilder builder = new StringBuilder("<html><head><meta charset='utf-8'><style>")
                .append("body{margin:0; height:100vh; display:flex; align-items:center; justify-content:center; ")
                .append("background-color:#1e1e1e; color:#f0f0f0; font-family:sans-serif; text-align:center} ")
                .append("h1{font-size:").append(base / 12).append("px; margin:0 0 ").append(base / 30).append("px} ")
                .append("p{font-size:").append(base / 28).append("px; margin:").append(base / 60).append("px} ")
                .append(".path{font-family:monospace; color:#8ab4f8} img{width:").append(base / 3).append("px; height:")
                .append(base / 3).append("px; margin-top:").append(base / 40).append("px}")
                .append("</style></head><body><div>");

        builder.append("<h1>").append(escape(text("instruction_title", "Nothing to play yet"))).append("</h1>");
        builder.append("<p>").append(escape(text("instruction_copy_files", "Copy pictures, videos and other files to the folder")))
                .append("</p><p class='path'>").append(escape(FileConstants.CONTENT_PATH)).append("</p>");

        // The administration part appears only with an address; without one, the page still
        // explains the content folder.
        String url = getAdministrationUrl();
        if (url != null) {
            builder.append("<p>").append(escape(text("instruction_web_interface", "or upload them in the web administration at")))
                    .append("</p><p class='path'>").append(escape(url)).append("</p>");
            // The QR code is requested at the same size as the img box, base / 3. A null result
            // leaves out the image but keeps the address as text.
            String qrCode = PlatformDependentFactory.getQrCode(url, base / 3);
            if (qrCode != null) {
                builder.append("<img src='").append(qrCode).append("'/>");
            }
        }
        builder.append("<p>").append(escape(Localization.getString("device"))).append(": ")
                .append(escape(UserSettings.DEVICE_NAME.getString())).append("</p>");
        return builder.append("</div></body></html>").toString();
    }

    /**
     * @return address of the web administration, null if it is off or the device has no address
     */
    private static String getAdministrationUrl() {
        if (!UserSettings.WEB_SERVICES_ENABLED.getBoolean()) {
            return null;
        }
        NetworkInfo networkInfo = PlatformDependentFactory.getNetworkInfo();
        String ipAddress = networkInfo != null ? networkInfo.getIpAddress() : null;
        if (ipAddress == null || ipAddress.isEmpty()) {
            return null;
        }
        // The port text from HttpServer is appended right after the address, as it is.
        return "http://" + ipAddress + HttpServer.getActualHttpPort();
    }

    /**
     * Localized text, or the English text while the localization lacks the key.
     */
    private static String text(String key, String english) {
        String result = Localization.getString(key);
        // A lookup that returns the key itself counts as missing, so the English text is used. For
        // example, without instruction_title the title reads "Nothing to play yet".
        return result.equals(key) ? english : result;
    }

    private static String escape(String text) {
        return text != null ? StringEscapeUtils.escapeHtml4(text) : "";
    }

    private InstructionScreen() {
    }
}
