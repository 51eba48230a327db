/*
 * Routes the desktop player's extra pages for signed-in users and answers everything else with a
 * localized 404 page built by HtmlTemplate. getResponseInternal picks the route from the URI and
 * the user's admin flag. The log page reads only the tail of the log file, and the OSC route
 * serializes the last message held by OscService. The WebDAV route resolves the path under the
 * content folder and rejects anything outside it. It then builds a PROPFIND multistatus XML
 * through getHref and appendWebdavResponse, or hands GET and HEAD to HttpServer.serveFileInternal.
 */
package sk.dorvedor.slideshow.http;

import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;
import static sk.dorvedor.slideshow.http.page.AbstractFormPage.escapeHTML;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.osc.OscService;
import sk.dorvedor.slideshow.utils.Shell;

/**
 * Responder of the desktop player. Besides the common routes it serves the hardware page
 * (/about_hardware), the log (/log) and a read-only WebDAV view of the content folder (/webdav),
 * from which other devices synchronize files.
 */
public class ResponderImpl extends Responder {

    /**
     * Matched both as the exact URI and as a prefix followed by '/', so "/webdavX" is not routed
     * here; it also starts every href in PROPFIND answers.
     */
    private static final String WEBDAV_PREFIX = "/webdav";

    /**
     * Only the end of a longer log is shown.
     */
    private static final int LOG_MAX_BYTES = 256 * 1024;

    public ResponderImpl(AccessUser user, boolean isLocalhost) {
        super(user, isLocalhost);
    }

    @Override
    protected Response getResponseInternal(String uri, Method method, Map<String, String> files) throws Exception {
        // Without a signed-in user no route below is tried, and the request ends in the 404 page.
        if (user != null) {
            if (uri.equals("/about_hardware")) {
                // Any signed-in user gets this page; the admin flag decides only how much detail
                // it shows.
                return createResponse(PlatformDependentFactory.getAboutHardwarePage(user.isAdmin()).getPage(), user, isLocalhost);
            } else if (uri.equals("/log") && user.isAdmin()) {
                // For a non-admin the condition fails and the request falls through to the 404
                // page, as it does for the OSC route below.
                return createResponse(getLog(), user, isLocalhost);
            } else if (uri.equals("/ajax/osc/last") && user.isAdmin()) {
                return newFixedLengthResponse(Status.OK, "application/json", getLastOscMessage());
            } else if (uri.equals(WEBDAV_PREFIX) || uri.startsWith(WEBDAV_PREFIX + "/")) {
                // Passes the rest of the URI ("" for "/webdav" itself, or e.g. "/a/b.jpg")
                // together with the method; no admin check applies to this route.
                return processWebdav(uri.substring(WEBDAV_PREFIX.length()), method);
            }
        }
        // A missing "tunneled" header parses as false.
        String html = new HtmlTemplate(user, isLocalhost, Boolean.parseBoolean(session.getHeaders().get("tunneled")))
                .process("<h2>" + Localization.getString("page_not_found") + "</h2>");
        return newFixedLengthResponse(Status.NOT_FOUND, "text/html", html);
    }

    /**
     * The last OSC message that the OSC status page polls for, as {timestamp, address, arguments}; empty before the first.
     */
    private static String getLastOscMessage() {
        OscService.LastMessage message = OscService.getInstance().getLastMessage();
        // Before any message has arrived, the answer body is empty rather than a JSON object.
        if (message == null) {
            return "";
        }
        JsonObject json = new JsonObject();
        json.addProperty("timestamp", message.getTimestamp().toString());
        json.addProperty("address", message.getAddress());
        JsonArray arguments = new JsonArray();
        // Each argument is turned into text with String.valueOf, so a null argument appears as
        // "null" and numbers are sent as strings.
        message.getArguments().forEach(argument -> arguments.add(String.valueOf(argument)));
        json.add("arguments", arguments);
        return json.toString();
    }

    /**
     * End of the application log.
     */
    private String getLog() throws IOException {
        // On Windows the log is read from below the main path; other systems use the configured
        // log file.
        File logFile = new File(Shell.IS_WINDOWS ? FileConstants.MAIN_PATH + "logs/log.txt" : FileConstants.LOG_FILE);
        StringBuilder sb = new StringBuilder("<h2>Log</h2>");
        // A missing log gives a short message naming its absolute path instead of an error.
        if (!logFile.isFile()) {
            return sb.append("<p>").append(escapeHTML(logFile.getAbsolutePath())).append(" - ")
                    .append(Localization.getString("file_not_found")).append("</p>").toString();
        }
        try (RandomAccessFile file = new RandomAccessFile(logFile, "r")) {
            // Starts LOG_MAX_BYTES before the end, or at 0 for a shorter file: a 300000-byte log
            // starts at 37856, and 262144 bytes are read. The int cast holds because the length
            // never exceeds LOG_MAX_BYTES.
            long start = Math.max(0, file.length() - LOG_MAX_BYTES);
            byte[] data = new byte[(int) (file.length() - start)];
            file.seek(start);
            file.readFully(data);
            // Escaping keeps log lines that contain markup from being rendered as HTML.
            sb.append("<pre style='white-space: pre-wrap;'>")
                    .append(escapeHTML(new String(data, StandardCharsets.UTF_8)))
                    .append("</pre>");
        }
        return sb.toString();
    }

    /**
     * Read-only WebDAV: PROPFIND lists a file or folder (Depth 0 or 1), GET and HEAD send a file.
     *
     * @param path path below /webdav, e.g. "/folder/file.jpg"
     */
    private Response processWebdav(String path, Method method) throws IOException {
        // Both root and target are made canonical, so ".." segments and links are resolved before
        // the containment check.
        File root = new File(FileConstants.CONTENT_PATH).getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        // The separator suffix stops a sibling folder sharing the prefix: with root
        // "/data/content", "/data/content2/x" is refused, while the equality test lets the root
        // itself through.
        if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) {
            return newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "Forbidden");
        }
        if (!file.exists()) {
            return newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Not found");
        }
        if (method == Method.PROPFIND) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
            String href = getHref(root, file);
            // The requested item comes first in the multistatus, as its own entry.
            appendWebdavResponse(xml, file, href);
            File[] children = file.listFiles();
            // Only a Depth header of exactly "0" suppresses children; a missing header or any
            // other value lists one level. listFiles gives null for a plain file, so a file gets
            // just its own entry.
            if (children != null && !"0".equals(session.getHeaders().get("depth"))) {
                for (File child : children) {
                    appendWebdavResponse(xml, child, getHref(root, child));
                }
            }
            xml.append("</D:multistatus>");
            return newFixedLengthResponse(Status.MULTI_STATUS, "application/xml; charset=utf-8", xml.toString());
        } else if ((method == Method.GET || method == Method.HEAD) && file.isFile()) {
            // Folders, and methods other than GET and HEAD, fall through to the 405 answer below.
            return HttpServer.serveFileInternal(file, session.getHeaders());
        }
        Response response = newFixedLengthResponse(Status.METHOD_NOT_ALLOWED, "text/plain", "Read-only");
        // The Allow header names the methods this read-only view accepts.
        response.addHeader("Allow", "PROPFIND, GET, HEAD");
        return response;
    }

    /**
     * URL-encoded path of a file below /webdav; folders end with '/'.
     */
    private static String getHref(File root, File file) {
        StringBuilder href = new StringBuilder(WEBDAV_PREFIX);
        // Takes the part after the canonical root path and turns Windows separators into '/'. The
        // root itself gives "", and therefore "/webdav/".
        String relative = file.getPath().substring(root.getPath().length()).replace('\\', '/');
        for (String part : relative.split("/")) {
            if (!part.isEmpty()) {
                // URLEncoder writes a space as '+' and a literal '+' as "%2B", so the replace
                // changes only spaces: "My Pics/a+b.jpg" becomes "/webdav/My%20Pics/a%2Bb.jpg".
                href.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        if (file.isDirectory()) {
            href.append('/');
        }
        return href.toString();
    }

    private static void appendWebdavResponse(StringBuilder xml, File file, String href) {
        // A new formatter is made on every call because SimpleDateFormat keeps mutable state. The
        // US locale and the GMT zone give English day and month names in the HTTP date form.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // escapeHTML also escapes the href and the name as XML text.
        xml.append("<D:response><D:href>").append(escapeHTML(href)).append("</D:href><D:propstat><D:prop>")
                .append("<D:displayname>").append(escapeHTML(file.getName())).append("</D:displayname>")
                .append("<D:getlastmodified>").append(format.format(new Date(file.lastModified()))).append("</D:getlastmodified>");
        // Folders are marked as collections and get no length or type; files get their size in
        // bytes and a MIME type derived from their name.
        if (file.isDirectory()) {
            xml.append("<D:resourcetype><D:collection/></D:resourcetype>");
        } else {
            xml.append("<D:resourcetype/>")
                    .append("<D:getcontentlength>").append(file.length()).append("</D:getcontentlength>")
                    .append("<D:getcontenttype>").append(HttpServer.resolveMimeType(file.getName())).append("</D:getcontenttype>");
        }
        // Every entry reports 200; no property is ever reported as missing.
        xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
    }
}
