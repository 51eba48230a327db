/*
 * Builds a complete HTML page around a given body fragment. The head carries the title,
 * stylesheets, scripts and the current language code. A header shows the device name and, for
 * remote logged-in users, a logout box. A dropdown menu follows, with entries chosen by the user's
 * role and by whether the host runs Windows. An instance keeps the user and two flags set at
 * construction, and process combines them with global settings and localization on each call to
 * return a fresh string.
 */
package sk.dorvedor.slideshow.http;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Shell;

import static sk.dorvedor.slideshow.localization.Localization.getString;

/**
 * Basic HTML template for web pages.
 */
public class HtmlTemplate {

    /**
     * Appended as the t query parameter to the main stylesheets and script, so each build changes
     * their URLs and browsers refetch them. jQuery, jQuery UI, the logo and the loader use fixed
     * tags instead.
     */
    private static final String RESOURCE_QUERY_TAG = BuildInfo.BUILD_DATE;

    /**
     * May be null; process then shows no user box and leaves the menu list empty.
     */
    private final AccessUser user;
    /**
     * When true, the body gets 90px of bottom margin and the user box with the logout link is
     * never shown.
     */
    private final boolean isLocalhost;
    /**
     * When true, " (tunneled)" in italics follows the device name in the header.
     */
    private final boolean tunneled;

    public HtmlTemplate(AccessUser user, boolean isLocalhost, boolean tunneled) {
        this.user = user;
        this.isLocalhost = isLocalhost;
        this.tunneled = tunneled;
    }

    /**
     * Returns the whole document as one string. The body is appended as is, without escaping, so
     * the caller must pass finished HTML.
     */
    public String process(String body) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n<meta http-equiv='content-type' content='text/html; charset=UTF-8'/>\n");
        // Escaped once and reused in both the title and the h2, because the name comes from
        // user-editable settings.
        String deviceName = AbstractFormPage.escapeHTML(UserSettings.DEVICE_NAME.getString());
        sb.append("<title>").append(deviceName).append(" | ").append("SlideShow").append("</title>\n");
        if (isLocalhost) {
            sb.append("<style>body {margin-bottom: 90px !important;}</style>\n");
        }
        sb.append("<link rel='icon' type='image/svg+xml' href='/web/logo_small.svg?t=0'/>");
        sb.append("<link rel='stylesheet' href='/web/style.min.css?t=").append(RESOURCE_QUERY_TAG).append("' type='text/css'/>\n");
        sb.append("<link rel='stylesheet' href='/web/toastui-calendar.min.css?t=").append(RESOURCE_QUERY_TAG).append("' type='text/css'/>\n");
        sb.append("<script type='text/javascript'>\n");
        // Sets a global JavaScript variable holding the language code. It is emitted before
        // script.min.js, and classic scripts run in document order, so the variable already exists
        // when that script runs.
        sb.append("var choosen_language = '").append(Localization.getLanguage().getCode()).append("';");
        sb.append("</script>\n");
        sb.append("<script src='/web/jquery.js?t=1' type='text/javascript'></script>");
        sb.append("<script src='/web/jquery-ui.js?t=1' type='text/javascript'></script>");
        sb.append("<script src='/web/script.min.js?t=").append(RESOURCE_QUERY_TAG).append("' type='text/javascript'></script>\n");
        sb.append("<meta name='viewport' content='width=device-width'>\n</head>\n<body>\n<div class='header'><img src='/web/logo_small.svg?t=0'>");
        sb.append("<h1>").append("SlideShow").append(" management</h1>");
        sb.append("<h2>").append(deviceName);
        if (tunneled) {
            sb.append(" <i>(tunneled)</i>");
        }
        sb.append("</h2>");
        // Both conditions must hold: a local request hides the box even for a logged-in user, and
        // a null user hides it everywhere.
        if (!isLocalhost && user != null) {
            sb.append("<div class='user-box'>");
            sb.append("<div>").append(getString("user")).append(": <b>").append(AbstractFormPage.escapeHTML(user.getName())).append("</b><br>\n");
            sb.append("<a href='/logout' class='logout'>").append(getString("logout")).append("</a></div>");
            sb.append("</div>\n");
        }
        sb.append("</div>");
        sb.append("<div class='dropdownmenu'>\n");
        sb.append("<span class='dropdownmenu-button'>Menu</span>\n");
        sb.append("<ul id='menu'>\n");
        // Every menu entry sits inside this check. Without a user, only the Menu button and an
        // empty ul are written.
        if (user != null) {
            sb.append("<li class='mainMenu'>").append("<a href='/'>").append(getString("home")).append("</a>\n</li>\n");
            // isAdmin controls the admin-only entries throughout the menu. isNotUser controls
            // playlists, items and the whole settings submenu.
            if (user.isAdmin()) {
                sb.append("<li class='mainMenu'>\n<a href='/screen_layout'>").append(getString("screen_layouts")).append("</a>\n</li>\n");
            }
            if (user.isNotUser()) {
                sb.append("<li class='mainMenu'>\n<a href='/playlists'>").append(getString("playlists")).append("</a>\n</li>\n");
                sb.append("<li class='mainMenu'>\n<a href='/items'>").append(getString("item")).append("</a>\n</li>\n");
            }
            sb.append("<li class='mainMenu'>\n<a href='/file_manager'>").append(getString("file_manager")).append("</a>\n</li>\n");
            sb.append("<li class='mainMenu'>\n<a href='#'>").append(getString("tools")).append("</a>\n").append("<ul>\n");
            sb.append("<li>\n<a href='/template'>").append(getString("show_message")).append("</a>\n</li>\n");
            sb.append("<li>\n<a href='/rss'>").append(getString("rss_messages")).append("</a>\n</li>\n");
            if (user.isAdmin()) {
                sb.append("<li>\n<a href='/grabber'>").append(getString("grabber")).append("</a>\n</li>\n");
            }
            sb.append("<li>\n<a href='/upload'>").append(getString("upload_file")).append("</a>\n</li>\n");
            sb.append("</ul>\n").append("</li>\n");
            if (user.isNotUser()) {
                sb.append("<li class='mainMenu'>\n<a href='#'>").append(getString("settings")).append("</a>\n").append("<ul>\n");
                if (user.isAdmin()) {
                    sb.append("<li>\n");
                    sb.append("<li>\n<a href='/settings'>").append(getString("device_settings")).append("</a>\n</li>\n");
                    sb.append("<li>\n<a href='/cloud'>").append(getString("connect_to_cloud")).append("</a>\n</li>\n");
                    sb.append("<li>\n<a href='/users'>").append(getString("users")).append("</a>\n</li>\n");
                    sb.append("<li>\n<a href='/backup'>").append(getString("backup_title")).append("</a>\n</li>\n");
                    sb.append("<li>\n<a href='/update'>").append(getString("update_app"));
                    if (!Shell.IS_WINDOWS) {
                        sb.append("</a>\n</li>\n");
                        sb.append("<li>\n<a href='/device_owner'>").append(getString("device_admin"));
                    }
                    sb.append("</a>\n</li>\n");
                    sb.append("<li>\n<a href='/communication'>").append(getString("other_devices")).append("</a>\n</li>\n");
                    sb.append("<li>\n<a href='/triggers'>").append(getString("triggers")).append("</a>\n</li>\n");
                    sb.append("<li>\n<a href='/shell'>").append(getString("shell_console")).append("</a>\n</li>\n");
                    sb.append("<li>\n<a href='/database'>").append(getString("database_connect"));
                    if (!Shell.IS_WINDOWS) {
                        sb.append("</a>\n</li>\n");
                        sb.append("<li>\n<a href='/screen_power'>").append(getString("screen_power"));
                    }
                    sb.append("</a>\n</li>\n");
                    sb.append("<li>\n<a href='/fonts'>").append(getString("fonts")).append("</a>\n</li>\n");
                    sb.append("<li>\n<a href='/key_mapping'>").append(getString("key_mapping")).append("</a>\n</li>\n");
                }
                // These three entries appear for every user that passes isNotUser, whether or not
                // that user is an admin.
                sb.append("<li>\n<a href='/password'>").append(getString("password_change")).append("</a>\n</li>\n");
                sb.append("<li>\n<a href='/remote_control'>").append(getString("remote_control")).append("</a>\n</li>\n");
                sb.append("<li>\n<a href='/reboot'>").append(getString("reboot_reload")).append("</a>\n</li>\n");
                sb.append("</ul>\n").append("</li>\n");
            }
            // The Information submenu is always present for a logged-in user. Log, reporter,
            // benchmark and Open Sound Control need admin. Logcat and face detection also need a
            // non-Windows host.
            sb.append("<li class='mainMenu'>\n<a href='#'>").append(getString("information")).append("</a>\n").append("<ul>\n");
            sb.append("<li>\n<a href='/statistic'>").append(getString("statistics")).append("</a>\n</li>\n");
            sb.append("<li>\n<a href='/screenshot'>").append(getString("screenshot")).append("</a>\n</li>\n");
            if (user.isAdmin()) {
                sb.append("<li>\n<a href='/log'>Log</a>\n</li>\n");
                if (!Shell.IS_WINDOWS) {
                    sb.append("<li>\n<a href='/logcat'>Logcat</a>\n</li>\n");
                }
                sb.append("<li>\n<a href='/reporter'>").append(getString("reporter")).append("</a>\n</li>\n");
                sb.append("<li>\n<a href='/benchmark'>Benchmark</a>\n</li>\n");
                if (!Shell.IS_WINDOWS) {
                    sb.append("<li>\n<a href='/face_detection'>").append(getString("face_detection")).append("</a>\n</li>\n");
                }
                sb.append("<li>\n<a href='/osc/status'>").append("Open Sound Control").append("</a>\n</li>\n");
            }
            sb.append("<li>\n<a href='/about_hardware'>").append(getString("about_device")).append("</a>\n</li>\n");
            sb.append("<li>\n<a href='/about_software'>").append(getString("about_software")).append("</a>\n</li>\n");
            sb.append("</ul>\n");
            sb.append("</li>\n");
        }
        sb.append("</ul>\n");
        sb.append("</div>\n");
        // The caller's body goes inside div#main, after the header and the menu.
        sb.append("<div id='main' class='main'>\n");
        sb.append(body);
        sb.append("\n</div>\n");
        // A loader image in #ajaxLoading and an empty #dialog div are emitted on every page after
        // the main content, so page scripts can rely on both elements existing.
        sb.append("<div id='ajaxLoading'><img src='/web/images/loader.svg?t=1'/></div>\n");
        sb.append("<div id='dialog'></div>\n");
        sb.append("</body>\n</html>");
        return sb.toString();
    }
}
