/*
 * Serves the device's web interface by turning each authenticated request into an HTML page, a
 * redirect, a file or a short AJAX answer. getResponse first stores the request's params and
 * session in instance fields, which the private helpers below read. It then tries a chain of page
 * URIs, each gated by the user's role, and then GET and POST actions. Page HTML goes through
 * createResponse, which either turns a "redirect:" string into a 303 or wraps the HTML in
 * HtmlTemplate. Anything still unmatched is passed to the subclass through getResponseInternal, so
 * the base class handles shared routes and the subclass handles the rest.
 */
package sk.dorvedor.slideshow.http;

import static fi.iki.elonen.NanoHTTPD.newChunkedResponse;
import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;
import static sk.dorvedor.slideshow.FileConstants.ALL_EXTENSIONS;
import static sk.dorvedor.slideshow.FileConstants.ARCHIVE_EXTENSIONS;
import static sk.dorvedor.slideshow.FileConstants.CONTENT_PATH;
import static sk.dorvedor.slideshow.downloader.FileGrabber.getProvisioningUrl;
import static sk.dorvedor.slideshow.http.page.AbstractFormPage.escapeHTML;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.mina.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ApiService;
import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.communication.TunnelHttpServer;
import sk.dorvedor.slideshow.config.BackupService;
import sk.dorvedor.slideshow.config.ConfigurationException;
import sk.dorvedor.slideshow.csv.UploadFileChecker;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.downloader.Downloader;
import sk.dorvedor.slideshow.downloader.DropboxGrabber;
import sk.dorvedor.slideshow.downloader.FileGrabber;
import sk.dorvedor.slideshow.downloader.GoogleDriveGrabber;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.http.api.ApiResponder;
import sk.dorvedor.slideshow.http.page.AboutSoftwarePage;
import sk.dorvedor.slideshow.http.page.AudioPlaylistSchedulePage;
import sk.dorvedor.slideshow.http.page.BackupPage;
import sk.dorvedor.slideshow.http.page.CloudPairingPage;
import sk.dorvedor.slideshow.http.page.CommunicationPage;
import sk.dorvedor.slideshow.http.page.DashboardPage;
import sk.dorvedor.slideshow.http.page.DatabaseFormPage;
import sk.dorvedor.slideshow.http.page.FileManagerPage;
import sk.dorvedor.slideshow.http.page.FontsFormPage;
import sk.dorvedor.slideshow.http.page.GrabberFormPage;
import sk.dorvedor.slideshow.http.page.ItemFormPage;
import sk.dorvedor.slideshow.http.page.ItemsPage;
import sk.dorvedor.slideshow.http.page.KeyMappingPage;
import sk.dorvedor.slideshow.http.page.LoggingConfigPage;
import sk.dorvedor.slideshow.http.page.PasswordFormPage;
import sk.dorvedor.slideshow.http.page.PlaylistContentFormPage;
import sk.dorvedor.slideshow.http.page.PlaylistFormPage;
import sk.dorvedor.slideshow.http.page.PlaylistSchedulePage;
import sk.dorvedor.slideshow.http.page.PlaylistsPage;
import sk.dorvedor.slideshow.http.page.RemoteControlPage;
import sk.dorvedor.slideshow.http.page.ReporterFormPage;
import sk.dorvedor.slideshow.http.page.RssServerPage;
import sk.dorvedor.slideshow.http.page.SampleScreenLayoutPage;
import sk.dorvedor.slideshow.http.page.ScreenLayoutFormPage;
import sk.dorvedor.slideshow.http.page.ScreenLayoutPage;
import sk.dorvedor.slideshow.http.page.ScreenLayoutSchedulePage;
import sk.dorvedor.slideshow.http.page.ScreenPowerPage;
import sk.dorvedor.slideshow.http.page.ScreenSaverPage;
import sk.dorvedor.slideshow.http.page.ScreenshotPage;
import sk.dorvedor.slideshow.http.page.SettingsFormPage;
import sk.dorvedor.slideshow.http.page.ShellFormPage;
import sk.dorvedor.slideshow.http.page.ShowFormPage;
import sk.dorvedor.slideshow.http.page.TriggersFormPage;
import sk.dorvedor.slideshow.http.page.UpdateFormPage;
import sk.dorvedor.slideshow.http.page.UploadFormPage;
import sk.dorvedor.slideshow.http.page.UserFormPage;
import sk.dorvedor.slideshow.http.page.UsersPage;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.osc.OscService;
import sk.dorvedor.slideshow.playlist.CurrentPlaylistResolver;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.playlist.SingleItemPlaylistWrapper;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.userinput.KeyboardListener;
import sk.dorvedor.slideshow.utils.Consumer;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.Shell;
import sk.dorvedor.slideshow.utils.ZipUtils;

/**
 * Response for user accesing web interface.
 */
public abstract class Responder {

    /**
     * Logging facility.
     */
    protected static final Logger LOG = LoggerFactory.getLogger(Responder.class);

    /**
     * Logged in user.
     */
    protected final AccessUser user;

    /**
     * Is accessed from localhost or from LAN?
     */
    protected final boolean isLocalhost;

    /**
     * Parameters of current request.
     */
    protected Map<String, String> params;

    /**
     * Session of the request being handled; createResponse reads its headers to learn whether the
     * request came through a tunnel.
     */
    protected IHTTPSession session;

    /**
     * The user and localhost flag are fixed for the instance, while params and session are
     * overwritten by every call to getResponse.
     */
    public Responder(AccessUser user, boolean isLocalhost) {
        this.user = user;
        this.isLocalhost = isLocalhost;
    }

    /**
     * Process user request.
     *
     * @param params Arguments
     * @param uri URI
     */
    public Response getResponse(IHTTPSession session, String uri, Method method,
            Map<String, String> params, Map<String, String> files) throws Exception {
        // These fields must be set before any branch runs, because helpers such as showFile,
        // togglePlayPause and createResponse read them instead of taking arguments.
        this.params = params;
        this.session = session;
        String response = null;

        // The file-browser API is answered before any role check or template wrapping, and its
        // Response is returned unchanged.
        if (uri.startsWith("/api/file/browser")) {
            return new ApiResponder().process(session, files);
        }

        // A role condition is part of each branch test, so a user without the role simply falls
        // through to later branches. For example, a non-admin asking for /update leaves response
        // null, matches no GET or POST action and ends in getResponseInternal.
        if (uri.equals("/update") && user.isAdmin()) {
            response = new UpdateFormPage(method, params, files).getPage();
        } else if (uri.equals("/about_software")) {
            response = new AboutSoftwarePage().getPage();
        } else if (uri.equals("/reporter")) {
            response = new ReporterFormPage(method, params).getPage();
        } else if (uri.equals("/") || uri.isEmpty()) {
            // The root URI, or an empty one, shows the dashboard inside the full HTML template.
            response = new DashboardPage(method, params, user).getPage();
        } else if (uri.equals("/dashboard")) {
            // Returned without the HTML template
            response = new DashboardPage(method, params, user).getPage();
            // This returns the dashboard fragment directly, skipping createResponse, so it is
            // neither wrapped in HtmlTemplate nor treated as a redirect.
            return newFixedLengthResponse(Status.OK, "text/html", response);
        } else if (uri.equals("/upload")) {
            response = new UploadFormPage(method, params, files).getPage();
        } else if (uri.equals("/database") && user.isAdmin()) {
            response = new DatabaseFormPage(method, params).getPage();
        } else if (uri.equals("/shell") && user.isAdmin()) {
            response = new ShellFormPage(method, params).getPage();
        } else if (uri.equals("/password") && user.isNotUser()) {
            response = new PasswordFormPage(method, params, user).getPage();
        } else if (uri.equals("/users/edit") && user.isAdmin()) {
            response = new UserFormPage(method, params, user).getPage();
        } else if ((uri.equals("/settings") || uri.equals("/certificate")) && user.isAdmin()) {
            response = new SettingsFormPage(method, params, files).getPage();
        } else if (uri.equals("/cloud") && user.isAdmin()) {
            response = new CloudPairingPage(method, params).getPage();
        } else if (uri.equals("/playlists")) {
            response = new PlaylistsPage(user, params).getPage();
        } else if (uri.equals("/playlists/edit") && user.isNotUser()) {
            response = new PlaylistFormPage(method, params).getPage();
        } else if (uri.equals("/playlist") && user.isNotUser()) {
            response = new PlaylistContentFormPage(method, params).getPage();
        } else if (uri.equals("/playlists/audio/schedule") && user.isAdmin()) {
            response = new AudioPlaylistSchedulePage(method, params).getPage();
        } else if (uri.equals("/items") && user.isNotUser()) {
            response = new ItemsPage(user).getPage();
        } else if (uri.equals("/backup") && user.isAdmin()) {
            response = new BackupPage(method, params, files).getPage();
        } else if (uri.equals("/rss")) {
            response = new RssServerPage(method, params).getPage();
        } else if (uri.equals("/screen_layout")) {
            response = new ScreenLayoutPage(user, params).getPage();
        } else if (uri.equals("/screen_layout/edit") && user.isAdmin()) {
            response = new ScreenLayoutFormPage(method, params).getPage();
        } else if (uri.equals("/screen_layout/panel/schedule") && user.isAdmin()) {
            response = new PlaylistSchedulePage(method, params).getPage();
        } else if (uri.equals("/screen_layout/schedule") && user.isAdmin()) {
            response = new ScreenLayoutSchedulePage(method, params).getPage();
        } else if (uri.equals("/screen_layout/sample") && user.isAdmin()) {
            response = new SampleScreenLayoutPage(method, params).getPage();
        } else if (uri.equals("/screen_layout/screensaver") && user.isAdmin()) {
            response = new ScreenSaverPage(method, params).getPage();
        } else if (uri.equals("/grabber") && user.isAdmin()) {
            response = new GrabberFormPage(method, params).getPage();
        } else if (uri.equals("/file_manager")) {
            response = new FileManagerPage().getPage();
        } else if (uri.equals("/fonts") && user.isAdmin()) {
            response = new FontsFormPage(method, params, files).getPage();
        } else if (uri.equals("/users") && user.isAdmin()) {
            response = new UsersPage(method, params).getPage();
        } else if (uri.equals("/communication") && user.isAdmin()) {
            // Besides the single-valued params map, this page gets NanoHTTPD's multi-valued
            // parameter map, so it can read repeated form fields.
            response = new CommunicationPage(method, params, session.getParameters()).getPage();
        } else if (uri.equals("/triggers") && user.isAdmin()) {
            response = new TriggersFormPage(method, params).getPage();
        } else if (uri.equals("/screenshot") && user.isNotUser()) {
            response = new ScreenshotPage(method, params).getPage();
        } else if (uri.equals("/template")) {
            response = new ShowFormPage(method, params).getPage();
        } else if (uri.equals("/log/config") && user.isAdmin()) {
            response = new LoggingConfigPage(method, params).getPage();
        } else if (uri.equals("/items/edit") && user.isNotUser()) {
            // Like the communication page, the item form receives the multi-valued parameters as
            // well.
            response = new ItemFormPage(method, params, session.getParameters()).getPage();
        } else if (uri.equals("/key_mapping") && user.isAdmin()) {
            response = new KeyMappingPage(method, params).getPage();
        } else if (uri.equals("/screen_power") && user.isAdmin()) {
            response = new ScreenPowerPage(method, params).getPage();
        } else if (uri.equals("/remote_control") && user.isAdmin()) {
            response = new RemoteControlPage(method, params).getPage();
        }

        // Any page that produced output is finished here, so the method-specific actions below run
        // only when no page URI matched.
        if (response != null) {
            return createResponse(response, user, isLocalhost);
        }

        // GET actions either return a complete Response at once or set response to HTML or to a
        // "redirect:" string that is handled after the branches.
        if (method == Method.GET) {
            // startsWith is used here, so a URI that only begins with /reboot also shows the
            // reboot page.
            if (uri.startsWith("/reboot") && user.isNotUser()) {
                response = getReboot();
            } else if (uri.equals("/screenshot.jpg")) {
                // JPEG
                String displayId = params.get("displayId");
                // A missing or empty displayId becomes null. A non-numeric value throws
                // NumberFormatException out of getResponse.
                Integer displayIdInt = displayId == null || displayId.isEmpty() ? null : Integer.parseInt(displayId);
                // A chunked response is used because the screenshot is an InputStream whose length
                // is not known in advance.
                return newChunkedResponse(Status.OK, "image/jpeg",
                        PlatformDependentFactory.getScreenshot(displayIdInt, false, 0));
            } else if (uri.equals("/statistic")) {
                response = getStatistics();
            } else if (uri.equals("/threads") && user.isAdmin()) {
                response = getThreads();
            } else if (uri.equals("/playlist/delete") && user.isNotUser()) {
                // The playlist id must be present and numeric; otherwise Long.parseLong throws
                // before anything is deleted.
                PlaylistDao.getInstance().delete(Long.parseLong(params.get("playlist")));
                response = "redirect:/playlists";
            } else if (uri.equals("/screen_layout/delete") && user.isNotUser()) {
                // The helper may skip the delete, but it always returns a redirect to the layout
                // list.
                response = deleteScreenLayout(Integer.parseInt(params.get("screen_layout")));
            } else if (uri.equals("/item/delete") && user.isNotUser()) {
                ItemDao.getInstance().delete(Long.parseLong(params.get("item")));
                response = "redirect:/items";
            } else if (uri.equals("/public/callback/google_drive")) { // Callback for Google Drive login
                return googleDriveCallback();
            } else if (uri.equals("/public/callback/dropbox")) { // Callback for Dropbox login
                return dropboxCallback();
            } else if (uri.equals("/ajax/downloader")) { // Get downloader log
                return newFixedLengthResponse(Status.OK, "text/html", Downloader.getLogs());
            } else if (uri.equals("/ajax/reboot") && user.isNotUser()) { // Reboot
                return newFixedLengthResponse(Status.OK, "text/html", rebootOk());
            } else if (uri.equals("/ajax/reload") && user.isNotUser()) { // Reload
                return newFixedLengthResponse(Status.OK, "text/html", reloadOk());
            } else if (uri.equals("/ajax/showfile") && user.isAdmin()) { // Show file
                return newFixedLengthResponse(Status.OK, "text/html", showFile());
            } else if (uri.equals("/backup/configuration.xsd")) { // Download configuration XSD schema
                // The schema is streamed from the classpath resource xsd/configuration.xsd.
                return newChunkedResponse(Status.OK, "text/xml", Responder.class.getClassLoader().getResourceAsStream("xsd/configuration.xsd"));
            } else if (uri.equals("/osc/status")) { // OSC status
                response = oscStatus();
            } else if (uri.equals("/communication/screenshot")) { // Get screenshot
                // The screenshot is requested from another device identified by deviceMid. A null
                // result leads to the 500 response below.
                String result = CommunicationService.sendCommandWithResponse(
                        params.get("deviceMid"), "screenshot", Collections.emptyMap());
                if (result != null) {
                    // The reply is expected to be a JSON object whose "data" field holds the
                    // Base64-encoded JPEG.
                    JsonObject object = JsonParser.parseString(result).getAsJsonObject();
                    byte[] data = Base64.decodeBase64(object.get("data").getAsString().getBytes(StandardCharsets.UTF_8));
                    // The decoded bytes are already in memory, so a fixed-length response with the
                    // exact byte count is used.
                    return newFixedLengthResponse(Status.OK, "image/jpeg", new ByteArrayInputStream(data), data.length);
                } else {
                    return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/html", "error");
                }
            } else if (uri.equals("/ajax/panels")) { // Available panels
                return newFixedLengthResponse(Status.OK, "application/json", JsonUtils.INSTANCE.toJson(ApiService.getPanels()));
            } else if (uri.equals("/ajax/cloud_status") && user.isAdmin()) { // Cloud providers status
                Response cloudResponse = newFixedLengthResponse(Status.OK, "application/json", CloudPairingPage.getStatusJson());
                // no-store stops the browser from caching the status, so each poll returns fresh
                // provider state.
                cloudResponse.addHeader("Cache-Control", "no-store");
                return cloudResponse;
            }
        } else if (method == Method.POST) {
            // This toggle has no role check, unlike most POST actions.
            if (uri.equals("/ajax/togglePlayPause")) { // Toggle play/pause
                return newFixedLengthResponse(Status.OK, "text/html", togglePlayPause());
            } else if (uri.equals("/upload_file")) { // Upload file
                return processFileUpload(files, params);
            } else if (uri.equals("/communication/tunnel") && user.isAdmin()) { // Start tunnel
                // This helper returns either a redirect to the tunnel or an error fragment;
                // createResponse below handles both.
                response = communicationTunnel();
            } else if (uri.equals("/backup/download") && user.isAdmin()) { // Backup
                return downloadBackup(params);
            } else if (uri.equals("/ajax/provisioning") && user.isAdmin()) { // Run provisioning
                return newFixedLengthResponse(Status.OK, "text/html", repeatProvisioning());
            } else if (uri.equals("/ajax/getNextKeyCode") && user.isAdmin()) { // Key mapping
                return processNextKeyCode();
            }
        }

        // If no response was sent yet, send other code
        if (response != null) {
            // Reached only with output from a GET or POST action, for example the reboot page or
            // "redirect:/items" after an item delete.
            return createResponse(response, user, isLocalhost);
        }
        // Nothing in the base class matched, including role-gated URIs the user was not allowed to
        // open.
        return getResponseInternal(uri, method, files);
    }

    /**
     * Deletes a screen layout unless a schedule refers to it or it is currently on screen. In
     * every case the method returns a redirect, so a skipped delete produces no message.
     */
    private String deleteScreenLayout(Integer id) throws SQLException {
        ScreenLayoutWrapper layout = CurrentScreenLayoutResolver.getCurrentLayout();
        // If no layout is active, currentId is null and id.equals(null) is false, so the
        // current-layout check never blocks the delete.
        Integer currentId = layout != null ? layout.getId() : null;

        // Screen layout is deleted only if it isn't used anywhere
        List<ScreenLayoutSchedule> schedules = ScreenLayoutScheduleDao.getInstance().getAllForLayout(id);
        boolean isInSchedule = !schedules.isEmpty();
        boolean isCurrent = id.equals(currentId);
        // Example: layout 5 with no schedules while layout 3 is shown is deleted. Layout 3 itself,
        // or a layout with any schedule entry, is kept.
        if (!isInSchedule && !isCurrent) {
            ScreenLayoutDao.getInstance().delete(id);
        }
        return "redirect:/screen_layout";
    }

    /**
     * Process additional request not catched by base method.
     */
    protected abstract Response getResponseInternal(String uri, Method method, Map<String, String> files) throws Exception;

    /**
     * Create new response for given content.
     *
     * @param response Generated HTML code
     */
    protected Response createResponse(String response, AccessUser user, boolean isLocalhost) {
        // Uses the current session's headers, so this overload is valid only after getResponse has
        // stored the session.
        return createResponse(response, user, isLocalhost, session.getHeaders());
    }

    /**
     * Static form for callers that supply their own headers. A "redirect:" prefix turns the string
     * into a 303; any other text is treated as page HTML.
     */
    public static Response createResponse(String response, AccessUser user, boolean isLocalhost, Map<String, String> headers) {
        if (response.startsWith("redirect:")) {
            // Redirection
            Response redirectResponse = newFixedLengthResponse(Status.REDIRECT_SEE_OTHER, "text/plain", "");
            // Example: "redirect:/playlists" has its 9-character prefix stripped, so the location
            // header becomes "/playlists".
            redirectResponse.addHeader("location", response.substring("redirect:".length()));
            return redirectResponse;
        }
        // The "tunneled" request header picks the template variant. When it is missing,
        // Boolean.parseBoolean(null) gives false.
        String html = new HtmlTemplate(user, isLocalhost, Boolean.parseBoolean(headers.get("tunneled"))).process(response);
        return newFixedLengthResponse(Status.OK, "text/html", html);
    }

    /**
     * Builds the page offering an app reload and a device reboot; its buttons call the reload()
     * and reboot() scripts, which request the /ajax/reload and /ajax/reboot actions.
     */
    private String getReboot() {
        StringBuilder sb = new StringBuilder("<h2>");
        sb.append(Localization.getString("reboot")).append("</h2>");
        sb.append(Localization.getString("reload_question"));
        sb.append(" <span class='button' onclick='reload();'>").append(Localization.getString("reload")).append("</span>");
        sb.append("<br><i>").append(Localization.getString("reload_info")).append("</i><br><br>");
        // The warning appears only when the shell has no root access and the platform is not
        // Windows.
        if (!Shell.isRootEnabled() && !Shell.IS_WINDOWS) {
            sb.append("<div class='infoBubble'>").append(Localization.getString("not_rooted_warning")).append("</div><br>");
        }
        sb.append(Localization.getString("reboot_question"));
        sb.append(" <span class='button' onclick='reboot();'>").append(Localization.getString("reboot_device")).append("</span>");
        sb.append("<br><i>").append(Localization.getString("reboot_info")).append("</i>");
        return sb.toString();
    }

    /**
     * Reboot the device.
     *
     * @return Result message.
     */
    public static String rebootOk() {
        // The text returned after this call is the localized "reboot_unsuccess" message, and it is
        // what the client receives whenever reboot() hands control back.
        PlatformDependentFactory.reboot();
        return "<div class='errorBubble'>" + Localization.getString("reboot_unsuccess") + " </div>";
    }

    /**
     * Reload the app.
     *
     * @return Result message.
     */
    private static String reloadOk() {
        LOG.info("Reloading application");
        // As with reboot, the returned text is the localized "reload_unsuccess" message, sent back
        // whenever reloadApp() returns.
        PlatformDependentFactory.reloadApp();
        return "<div class='errorBubble'>" + Localization.getString("reload_unsuccess") + " </div>";
    }

    /**
     * Builds the statistics page: a heading and help text followed by the HTML produced by
     * ItemCounter.
     */
    private String getStatistics() {
        StringBuilder sb = new StringBuilder("<h2>");
        sb.append(Localization.getString("statistics")).append("</h2>");
        sb.append("<p><i>").append(Localization.getString("statistics_help")).append("</i></p>");

        sb.append(ItemCounter.getHTML());
        return sb.toString();
    }

    /**
     * Generate current threads with stacktraces.
     *
     * @return Generated HTML code
     */
    public static String getThreads() {
        StringBuilder sb = new StringBuilder("<h2>").append(Localization.getString("threads"))
                .append("</h2>");

        // Takes a snapshot of all live threads and their stacks. Threads that start or end
        // afterwards are not listed.
        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
            Thread thread = entry.getKey();
            // Thread names and stack frames are passed through escapeHTML so that characters such
            // as < or & show up as text rather than markup.
            sb.append("<b>").append(Localization.getString("thread")).append(" ")
                    .append(escapeHTML(thread.getName())).append(" (state: ")
                    .append(thread.getState().toString().toLowerCase(Locale.US))
                    .append(thread.isDaemon() ? ", daemon" : "")
                    .append(thread.isInterrupted() ? ", interrupted" : "")
                    .append(")</b><div style='font-family: monospace;'>");
            for (StackTraceElement element : entry.getValue()) {
                sb.append(escapeHTML(element.toString())).append("<br>");
            }
            sb.append("</div><br>");
        }
        return sb.toString();
    }

    /**
     * Process uploaded file and save it.
     *
     * @param files Files map
     * @param params Params map
     * @return Response
     */
    private Response processFileUpload(Map<String, String> files, Map<String, String> params) {
        // Both the name and the directory arrive URL-encoded and are decoded inside the try block.
        // A missing directory means the content root.
        String encFilename = params.get("encFilename");
        String directory = params.get("directory");
        if (directory == null) {
            directory = "";
        }
        // A request needs a "file" part and a non-empty encFilename; otherwise it gets 400
        // "Missing file" and nothing is touched.
        if (files.containsKey("file") && encFilename != null && !encFilename.isEmpty()) {
            String filename = encFilename;
            try {
                directory = URLDecoder.decode(directory, "UTF-8");

                // Check for directory traversal
                if (FileUtils2.containsParentReference(directory)) {
                    // A directory with a parent reference is not rejected but reset to the content
                    // root, so the upload still succeeds there.
                    directory = "";
                }

                // Check for disallowed extensions
                filename = URLDecoder.decode(filename, "UTF-8");
                // The name is re-encoded through FileUtils2 before its extension is taken, so the
                // extension check and the saved file use the same name.
                filename = FileUtils2.encodeFileName(filename);
                String extension = FileUtils2.getExtension(filename);
                // The extension whitelist applies only while the ALLOW_UNSUPPORTED_FILE_TYPES
                // setting is off. Example: with the setting off, a name whose extension is not in
                // ALL_EXTENSIONS gets 400 "unsupported_extension".
                if (!UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()
                        && !ALL_EXTENSIONS.contains(extension)) {
                    return newFixedLengthResponse(Status.BAD_REQUEST, "text/plain", Localization.getString("unsupported_extension"));
                }

                // Move uploaded file
                File target = new File(CONTENT_PATH + directory, filename);
                // The target and the content root go to FileUtils2.checkFileInDirectory before
                // anything is written or unpacked.
                FileUtils2.checkFileInDirectory(target, new File(CONTENT_PATH));
                // An existing file is never overwritten. For archives, this check tests the
                // archive's own name, not the names of the files inside it.
                if (target.exists()) {
                    return newFixedLengthResponse(Status.BAD_REQUEST, "text/plain", Localization.getString("file_rename_duplicate"));
                }
                // An archive is unpacked into the target's parent directory rather than stored
                // under its own name, so the archive file itself is not kept there.
                if (ARCHIVE_EXTENSIONS.contains(extension)) {
                    // Upload zip archive and unpack it
                    ZipUtils.unpack(new File(files.get("file")), target.getParentFile());
                } else {
                    // The temporary upload is moved, not copied, and the saved name is then
                    // checked by UploadFileChecker.
                    FileUtils.moveFile(new File(files.get("file")), target);
                    UploadFileChecker.checkFileName(target, filename);
                }
                return newFixedLengthResponse(Status.OK, "text/plain", "OK");
            } catch (IOException ex) {
                // Only IOException is caught here; its text is returned to the client with a 500
                // status.
                LOG.warn("Can't move uploaded file '{}' to '{}'", files.get("file"), filename, ex);
                return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", ex.toString());
            }
        } else {
            return newFixedLengthResponse(Status.BAD_REQUEST, "text/plain", "Missing file");
        }
    }

    /**
     * Shows one file on a chosen panel by giving that panel's playlist resolver a one-item
     * playlist. The "length" parameter is the display duration.
     */
    private String showFile() {
        ItemThread itemThread = getItemThreadForPanel();
        if (itemThread == null) {
            return "<div class='errorBubble'>Requested panel was not found</div>";
        }
        CurrentPlaylistResolver resolver = itemThread.getCurrentPlaylistResolver();
        // "length" must be present and numeric, or parseInt throws before the playlist changes.
        int duration = Integer.parseInt(params.get("length"));
        String file = params.get("file");

        // Create "fake" playlist containing one file from clicked row
        Item item = new Item(null, file, ItemType.RANDOM, file);
        PlaylistWrapper playlist = new SingleItemPlaylistWrapper(item, duration, MusicType.VIDEO);
        // Replaces whatever the panel was playing; "Web interface" is passed as the source label
        // for the change.
        resolver.setPlaylist(playlist, "Web interface");

        return "<div class='okBubble'>" + Localization.getString("show_file_success") + "</div>";
    }

    /**
     * Find {@link ItemThread} based on request parameters.
     *
     * @return ItemThread instance
     */
    private ItemThread getItemThreadForPanel() {
        // Chooses the panel in priority order: panelId first, then panelName, then the main panel.
        // Example: panelId "2" selects item thread 2, panelId "AUDIO" selects the audio thread,
        // and no parameters select the main thread.
        String panelId = params.get("panelId");
        String panelName = params.get("panelName");
        if (panelId != null && !panelId.isEmpty()) {
            if (panelId.equalsIgnoreCase("audio")) {
                return PlatformDependentFactory.getAudioItemThread();
            }
            // Any panelId other than "audio" must be numeric, or parseInt throws.
            return PlatformDependentFactory.getItemThread(Integer.parseInt(panelId));
        } else if (panelName != null && !panelName.isEmpty()) {
            return PlatformDependentFactory.getItemThread(panelName);
        } else {
            return PlatformDependentFactory.getMainItemThread(); // Default
        }
    }

    /**
     * Handle Google Drive callback from OAuth server.
     *
     * @return Rendered response
     */
    private Response googleDriveCallback() {
        // The error, code and state query parameters go to GoogleDriveGrabber. A false result
        // means the response was not accepted and gives 400.
        String error = params.get("error");
        String code = params.get("code");
        LOG.debug("Received response for Google Drive callback, error={}", error);
        if (!GoogleDriveGrabber.notifyCode(error, code, params.get("state"))) {
            return invalidCloudCallbackResponse();
        }
        return newFixedLengthResponse(Status.OK, "text/html", cloudLoginSuccessPage("Google Drive"));
    }

    /**
     * Handle Dropbox callback from OAuth server.
     *
     * @return Rendered response
     */
    private Response dropboxCallback() {
        LOG.debug("Received response for Dropbox callback");
        // Dropbox receives the whole parameter map and decides by itself whether the callback is
        // valid.
        if (!DropboxGrabber.notifyCode(params)) {
            return invalidCloudCallbackResponse();
        }
        return newFixedLengthResponse(Status.OK, "text/html", cloudLoginSuccessPage("Dropbox"));
    }

    /**
     * Shared 400 answer for both OAuth callbacks when the grabber rejects the response.
     */
    private static Response invalidCloudCallbackResponse() {
        return newFixedLengthResponse(Status.BAD_REQUEST, "text/plain",
                "Unexpected login response. Please start the login again from the web interface.");
    }

    /**
     * Returns HTML page shown to the user after successful login to a cloud provider.
     */
    private static String cloudLoginSuccessPage(String providerName) {
        // The localized text is a format string whose placeholder is filled with the provider
        // name. Callers pass only "Google Drive" or "Dropbox".
        String message = String.format(Localization.getString("cloud_grabber_login_success_screen"), providerName);
        // A complete standalone HTML document with inline CSS and a checkmark animation; it does
        // not use HtmlTemplate.
        return "<!DOCTYPE html><html>"
                + "<head>"
                + "<meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<title>" + providerName + "</title>"
                + "<style>"
                + ":root{--bg:#f3f5f9;--card:#fff;--text:#1f2937;--ok:#16a34a;--ok-bg:#dcfce7}"
                + "html,body{height:100%;margin:0}"
                + "body{display:flex;align-items:center;justify-content:center;background:var(--bg);color:var(--text);"
                + "font-family:system-ui,-apple-system,'Segoe UI',Roboto,sans-serif;padding:16px;box-sizing:border-box}"
                + ".card{background:var(--card);max-width:440px;width:100%;padding:40px 32px;border-radius:16px;box-sizing:border-box;"
                + "box-shadow:0 10px 30px rgba(0,0,0,.08);text-align:center;animation:pop .35s ease-out}"
                + ".logo{display:block;width:200px;max-width:75%;height:auto;margin:0 auto 32px}"
                + ".icon{width:72px;height:72px;margin:0 auto 20px;border-radius:50%;background:var(--ok-bg);"
                + "display:flex;align-items:center;justify-content:center}"
                + ".icon svg{width:40px;height:40px;stroke:var(--ok);stroke-width:3;fill:none;stroke-linecap:round;stroke-linejoin:round;"
                + "stroke-dasharray:30;stroke-dashoffset:30;animation:draw .4s .25s ease-out forwards}"
                + "p{margin:0;font-size:1.25em;line-height:1.5;font-weight:500}"
                + "@keyframes pop{from{transform:scale(.95);opacity:0}to{transform:none;opacity:1}}"
                + "@keyframes draw{to{stroke-dashoffset:0}}"
                + "</style></head>"
                + "<body>"
                + "<div class='card'>"
                + "<img class='logo' src='/web/logo.svg' alt='SlideShow'>"
                + "<div class='icon'><svg viewBox='0 0 24 24'><polyline points='5 12.5 10 17.5 19 7'/></svg></div>"
                + "<p dir='auto'>" + message + "</p>"
                + "</div>"
                + "</body></html>";
    }

    /**
     * Toggle play/pause on controlled screen.
     *
     * @return HTML code with status and button emoji
     */
    private String togglePlayPause() {
        ItemThread controlledItemThread;
        // "audio=true" selects the audio thread; a missing or any other value selects the main
        // thread.
        if (Boolean.parseBoolean(params.get("audio"))) {
            controlledItemThread = PlatformDependentFactory.getAudioItemThread();
        } else {
            controlledItemThread = PlatformDependentFactory.getMainItemThread();
        }
        controlledItemThread.pauseOrResume();
        // The state is read after toggling, so the text reports the new state, for example
        // "paused" right after pausing.
        boolean paused = controlledItemThread.isPaused();
        return Localization.getString(paused ? "paused" : "playing") + "<br>&#9199;"; // play-pause emoji
    }

    /**
     * Repeat provisioning.
     *
     * @return Result message
     */
    private String repeatProvisioning() {
        // Downloads the provisioning archive again from the URL given by
        // FileGrabber.getProvisioningUrl.
        String provisioningUrl = getProvisioningUrl();
        LOG.info("Repeating provisioning from URL {}", provisioningUrl);
        // The download runs synchronously under the name provisioning.zip, and only its
        // failed-file count is used.
        int failed = FileGrabber.downloadHttp("provisioning.zip", provisioningUrl, false, null).getFilesFailed();
        // Any failed file gives the "couldn't be repeated" text; zero failures give "triggered".
        // Both use the errorBubble style.
        if (failed > 0) {
            return "<div class='errorBubble'>Provisioning couldn't be repeated, please check the logs</div>";
        } else {
            return "<div class='errorBubble'>Provisioning was triggered, please check the logs for details</div>";
        }
    }

    /**
     * Builds the OSC status page: a started or not-started label and an empty message table that
     * the browser fills in.
     */
    private String oscStatus() {
        boolean started = OscService.getInstance().isStarted();
        StringBuilder sb = new StringBuilder("<style>#ajaxLoading {visibility: hidden}</style>");
        sb.append("<h2>Open Sound Control (OSC)</h2>");
        sb.append("<p><b>Status:</b> ");
        if (started) {
            sb.append("<span style='color:#070'>Started</span>");
        } else {
            sb.append("<span style='color:#700'>Not started");
        }
        sb.append("</p>");

        sb.append("<h3>Last messages</h3><p><i>Below is a list of messages received through Open Sound Control interface, "
                + "the list if refreshed automatically. Burst messages are not recorded here, maximum one message per second.</i></p>")
                .append("<table id='oscMessages' class='styledTable'><thead><tr><th>Time</th><th>Address</th><th>Arguments</th></tr></thead>")
                .append("<tbody></tbody></table>");
        // The page script calls checkOscLast once and then every 1000 ms, which fills the table
        // body.
        sb.append("<script>$(function() { checkOscLast(); window.setInterval(checkOscLast, 1000); });</script>");
        return sb.toString();
    }

    private String communicationTunnel() {
        try {
            // Starts a local tunnel server for the device and returns its port. The browser is
            // then redirected to this device's IP address on that port.
            int port = TunnelHttpServer.startServer(params.get("deviceMid"));
            return "redirect:http://" + PlatformDependentFactory.getNetworkInfo().getIpAddress() + ":" + port;
        } catch (Exception ex) {
            // Only the device id is logged, not the exception. The user sees a generic error
            // fragment.
            LOG.error("Can't start HTTP tunnel to {}", params.get("deviceMid"));
            return "<div class='errorBubble'>Tunnel couldn't be created, please check the logs</div>";
        }
    }

    /**
     * Download backup file.
     */
    private Response downloadBackup(Map<String, String> params) throws ConfigurationException, IOException {
        // "media_files=true" creates a zip of the configuration plus all content files; anything
        // else returns just the configuration XML.
        if (Boolean.parseBoolean(params.get("media_files"))) {
            // Pack configuration and media files into a temporary zip
            File tempFile = File.createTempFile("slideshow-backup", ".zip");
            // deleteOnExit is only a fallback; the explicit deletes on failure and on stream close
            // normally remove the file first.
            tempFile.deleteOnExit();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tempFile))) {
                // Create zip entry with configuration
                out.putNextEntry(new ZipEntry("configuration.xml"));
                out.setMethod(ZipEntry.DEFLATED);
                // The XML export receives the whole parameter map as well as the user's
                // description.
                out.write(BackupService.exportToXml(params, params.get("description")));

                // Copy all files
                zipFolder(new File(CONTENT_PATH), "", out);
            } catch (ConfigurationException | IOException | RuntimeException ex) {
                // A partly written zip is deleted before the exception is rethrown to getResponse.
                tempFile.delete();
                throw ex;
            }

            // The temporary zip is deleted once the response stream is closed
            Response response = newChunkedResponse(Status.OK, "application/zip", new FileInputStream(tempFile) {
                @Override
                public void close() throws IOException {
                    // The file is deleted only after the stream is closed, so it remains on disk
                    // while NanoHTTPD streams it to the client.
                    super.close();
                    tempFile.delete();
                }
            });
            // Content-Disposition makes the browser save the zip under a fixed name instead of
            // displaying it.
            response.addHeader("Content-Disposition", "attachment; filename=\"slideshow-config-files-backup.zip\"");
            return response;
        } else {
            // Only export configuration
            Response response = newFixedLengthResponse(Status.OK, "text/xml",
                    new String(BackupService.exportToXml(params, params.get("description")), StandardCharsets.UTF_8));
            // The XML is built fully in memory and sent as a fixed-length response.
            response.addHeader("Content-Disposition", "attachment; filename=\"slideshow-config-backup.xml\"");
            return response;
        }
    }

    /**
     * Add all files and subfolders from a given folder into a zip file.
     *
     * @param folder Source folder
     * @param folderPath Folder path inside the zip file
     * @param stream Target stream
     * @throws IOException
     */
    private static void zipFolder(File folder, String folderPath, ZipOutputStream stream) throws IOException {
        // listFiles returns null when the folder is not a directory or cannot be read; that folder
        // is then skipped without error.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Subfolders recurse with a longer prefix. Example: a file b.jpg in folder
                // "img/sub" under the content root becomes the entry "img/sub/b.jpg".
                zipFolder(file, folderPath + file.getName() + "/", stream);
            } else if (file.isFile()) {
                ZipEntry zipEntry = new ZipEntry(folderPath + file.getName());
                // Each entry keeps the file's modification time.
                zipEntry.setTime(file.lastModified());
                stream.putNextEntry(zipEntry);
                // The file is copied into the currently open entry and closed before the next
                // entry starts.
                try (FileInputStream fis = new FileInputStream(file)) {
                    IOUtils.copy(fis, stream);
                }
            }
        }
    }

    /**
     * Waits up to ten seconds for the next key press and answers "code;name", using
     * KeyboardListener's key-code map to look up the name.
     */
    private Response processNextKeyCode() throws InterruptedException {
        Consumer<Integer> consumer = new Consumer<Integer>() {
            // -1 stays as the code if no key value is delivered before the wait ends.
            int keyCode = -1;

            @Override
            public void accept(Integer keyCode) {
                this.keyCode = keyCode;
            }

            @Override
            public String toString() {
                return Integer.toString(keyCode);
            }
        };
        // The consumer is registered with KeyboardListener, which passes it key-down codes.
        KeyboardListener.setKeyDownConsumer(consumer);
        synchronized (consumer) {
            // The thread waits on the consumer's monitor for at most 10000 ms. It wakes earlier
            // only if something calls notify on that same object.
            consumer.wait(10000L);
        }
        // The captured code is read back by parsing the consumer's toString, which returns the
        // stored int.
        int keyCode = Integer.parseInt(consumer.toString());
        return newFixedLengthResponse(Status.OK, "text/plain", keyCode + ";" + KeyboardListener.getKeyCodes().get(keyCode));
    }
}
