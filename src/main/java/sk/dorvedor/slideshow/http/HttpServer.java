/*
 * Runs the web interface on NanoHTTPD. startServer keeps up to two instances in static fields, one
 * plain and one TLS, and every request goes through serve, whether it comes from a socket or a
 * tunnel. serve marks the request as tunneled or not, answers static resources at once, parses the
 * body and the first value of each parameter, and handles the sign-in pages and public callbacks.
 * Only then does it ask the shared Authenticator for a user and hand the request to the platform
 * responder. serveFileInternal and resolveMimeType are public helpers for sending files with ETags
 * and byte ranges, and TunnelHandler serves tunneled streams by repeatedly executing one
 * TunnelSession until its output is closed.
 */
package sk.dorvedor.slideshow.http;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.WebService;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;
import sk.dorvedor.slideshow.http.page.LoginFormPage;
import sk.dorvedor.slideshow.http.page.ResetPasswordPage;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.CertificateUtils;

/**
 * Web server of the web interface. One instance serves HTTP, another one HTTPS with the certificate
 * from {@link CertificateUtils}. Static files (/web/, /weather-icons/), sign-in (/login, /logout, /reset_password)
 * and OAuth callbacks (/public/) are served without a user; every other request is authenticated
 * by {@link Authenticator} and handed to the platform's {@link Responder}.
 */
public class HttpServer extends NanoHTTPD {

    private static final Logger LOG = LoggerFactory.getLogger(HttpServer.class);

    /**
     * Internal ports used when the requested one is privileged (up to 1024); WebService redirects
     * the requested port to them.
     */
    private static final int DEFAULT_HTTP_PORT = 8080;
    private static final int DEFAULT_HTTPS_PORT = 8443;
    /**
     * Requested ports up to and including this value are replaced by the defaults in
     * getInternalPort.
     */
    private static final int PORT_ROOT_THRESHOLD = 1024;

    /**
     * Used both as the bind address of a local-only HTTP server and as one of the loopback forms
     * in isLoopback.
     */
    private static final String LOCALHOST = "127.0.0.1";
    private static final String WEB_PREFIX = "/web/";
    private static final String WEATHER_ICONS_PREFIX = "/weather-icons/";
    private static final String PUBLIC_PREFIX = "/public/";

    /**
     * Header set on every request: "true" for requests tunneled from another device.
     */
    private static final String TUNNELED_HEADER = "tunneled";

    /**
     * Types missing from NanoHTTPD's list, by lowercase extension.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        // resolveMimeType checks this map before NanoHTTPD's own table, so these entries take
        // precedence.
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("ico", "image/x-icon");
        MIME_TYPES.put("heic", "image/heic");
        MIME_TYPES.put("heif", "image/heif");
        MIME_TYPES.put("webm", "video/webm");
        MIME_TYPES.put("mkv", "video/x-matroska");
        MIME_TYPES.put("avi", "video/x-msvideo");
        MIME_TYPES.put("wmv", "video/x-ms-wmv");
        MIME_TYPES.put("m4v", "video/x-m4v");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("mpg", "video/mpeg");
        MIME_TYPES.put("mpeg", "video/mpeg");
        MIME_TYPES.put("wav", "audio/wav");
        MIME_TYPES.put("flac", "audio/flac");
        MIME_TYPES.put("aac", "audio/aac");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("mid", "audio/midi");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("rss", "application/rss+xml");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("woff", "font/woff");
        MIME_TYPES.put("woff2", "font/woff2");
        MIME_TYPES.put("ttf", "font/ttf");
        MIME_TYPES.put("otf", "font/otf");
        MIME_TYPES.put("java", "text/plain");
    }

    /**
     * Replaced on each startServer and cleared by stopServer; guarded by the class lock of those
     * two methods.
     */
    private static HttpServer httpInstance;
    private static HttpServer httpsInstance;
    /**
     * Created once and kept across restarts, so every server instance shares it.
     */
    private static Authenticator authenticator;

    /**
     * Keeps the last bound value after stopServer.
     */
    private static int internalHttpPort;
    private static int internalHttpsPort;

    /**
     * Ports visible to clients: "" for the default port, otherwise ":" and the number, e.g. ":8080".
     */
    private static volatile String actualHttpPort = "";
    private static volatile String actualHttpsPort = "";

    /**
     * Serves HTTPS.
     */
    private final boolean secure;

    /**
     * A null hostname makes NanoHTTPD bind on all interfaces.
     */
    private HttpServer(String hostname, int port, boolean secure) {
        super(hostname, port);
        this.secure = secure;
    }

    /**
     * Starts the HTTP server and, when web services are enabled, the HTTPS server. With web services
     * disabled, or with non-SSL interfaces disabled, HTTP listens on localhost only.
     *
     * @param webServicesEnabled whether the device offers its network services
     * @throws IOException if the HTTP server can't listen
     */
    public static synchronized void startServer(boolean webServicesEnabled) throws IOException {
        // Any running servers are stopped first, so calling this again restarts both with the
        // current settings.
        stopServer();
        if (authenticator == null) {
            authenticator = new Authenticator();
        }

        // HTTP
        boolean localOnly = !webServicesEnabled || UserSettings.DISABLE_NON_SSL_INTERFACES.getBoolean();
        // For example, a setting of 80 becomes 8080 and 8000 stays 8000; the port that is bound is
        // whatever getNextFreePort returns for that.
        internalHttpPort = WebService.getNextFreePort(getInternalPort(UserSettings.HTTP_PORT.getInteger(), DEFAULT_HTTP_PORT));
        HttpServer http = new HttpServer(localOnly ? LOCALHOST : null, internalHttpPort, false);
        // If start throws, the method leaves before httpInstance is set and HTTPS is not
        // attempted.
        http.start();
        httpInstance = http;
        // Defaults to the internal port; setActualHttpPort can later replace it with the port
        // clients actually use.
        actualHttpPort = ":" + internalHttpPort;
        LOG.info("HTTP server started on port {}{}", internalHttpPort, localOnly ? " (localhost only)" : "");

        // HTTPS
        if (webServicesEnabled) {
            try {
                // A certificate is generated when the check fails, before the socket factory is
                // taken from CertificateUtils.
                if (!CertificateUtils.checkCertificate()) {
                    CertificateUtils.generateCertificate();
                }
                internalHttpsPort = WebService.getNextFreePort(getInternalPort(UserSettings.HTTPS_PORT.getInteger(), DEFAULT_HTTPS_PORT));
                // HTTPS always binds on all interfaces, regardless of DISABLE_NON_SSL_INTERFACES.
                HttpServer https = new HttpServer(null, internalHttpsPort, true);
                https.setServerSocketFactory(CertificateUtils.getServerSocketFactory());
                https.start();
                httpsInstance = https;
                actualHttpsPort = ":" + internalHttpsPort;
                LOG.info("HTTPS server started on port {}", internalHttpsPort);
            } catch (Exception ex) {
                LOG.error("Can't start HTTPS server", ex);
            }
        }
    }

    /**
     * Stops both servers.
     */
    public static synchronized void stopServer() {
        // Each field is cleared after stopping, so repeated calls do nothing.
        if (httpInstance != null) {
            httpInstance.stop();
            httpInstance = null;
            LOG.info("HTTP server stopped");
        }
        if (httpsInstance != null) {
            httpsInstance.stop();
            httpsInstance = null;
            LOG.info("HTTPS server stopped");
        }
    }

    private static int getInternalPort(Integer requestedPort, int defaultPort) {
        // For example, null gives the default, 443 gives 8443, 1024 gives the default and 1025
        // stays 1025.
        return requestedPort == null || requestedPort <= PORT_ROOT_THRESHOLD ? defaultPort : requestedPort;
    }

    /**
     * @return the HTTP server instance, null if not started
     */
    public static HttpServer getHttpInstance() {
        return httpInstance;
    }

    public static int getInternalHttpPort() {
        return internalHttpPort;
    }

    public static int getInternalHttpsPort() {
        return internalHttpsPort;
    }

    /**
     * HTTP port visible to clients.
     *
     * @return "" for port 80, otherwise ":" and the port, e.g. ":8080"
     */
    public static String getActualHttpPort() {
        return actualHttpPort;
    }

    public static void setActualHttpPort(String actualHttpPort) {
        HttpServer.actualHttpPort = actualHttpPort;
    }

    public static void setActualHttpsPort(String actualHttpsPort) {
        HttpServer.actualHttpsPort = actualHttpsPort;
    }

    /**
     * Creates a handler serving HTTP over streams tunneled from another device. Its requests are
     * marked with the header "tunneled: true" and use the tunnel session cookie.
     *
     * @param inputStream requests
     * @param outputStream responses
     * @param address address of the other device
     */
    public TunnelHandler getTunnelHandler(InputStream inputStream, OutputStream outputStream, InetAddress address) {
        // The handler is an inner instance of this server, so its requests use this server's serve
        // method and secure flag.
        return new TunnelHandler(inputStream, outputStream, address);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        // Only TunnelHandler creates TunnelSession, so the session's type alone tells a tunneled
        // request apart.
        boolean tunneled = session instanceof TunnelSession;
        // Never trust the header from the client
        headers.put(TUNNELED_HEADER, Boolean.toString(tunneled));
        String uri = session.getUri();
        Method method = session.getMethod();
        // Tunneled requests never count as local, whatever address the session reports.
        boolean isLocalhost = !tunneled && isLoopback(session.getRemoteIpAddress());
        try {
            if (uri.startsWith(WEB_PREFIX)) {
                // Static files are answered before body parsing and authentication.
                return serveWebResource(uri.substring(WEB_PREFIX.length()), headers);
            }
            // URIs containing ".." skip this branch and go on to the authenticated path below.
            if (uri.startsWith(WEATHER_ICONS_PREFIX) && !uri.contains("..")) {
                InputStream icon = HttpServer.class.getClassLoader().getResourceAsStream("weather/" + uri.substring(WEATHER_ICONS_PREFIX.length()));
                return icon == null ? newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
                        : newChunkedResponse(Response.Status.OK, resolveMimeType(uri), icon);
            }

            Map<String, String> files = new HashMap<>();
            // parseBody must come before the parameters are read, because for form posts it adds
            // the body's fields to getParameters and puts uploaded temp-file paths into files.
            if (method != Method.GET && method != Method.HEAD) {
                session.parseBody(files);
            }
            Map<String, String> params = new HashMap<>();
            // Only the first value of each parameter is kept, and parameters with no value are
            // skipped.
            for (Map.Entry<String, List<String>> entry : session.getParameters().entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    params.put(entry.getKey(), entry.getValue().get(0));
                }
            }

            // Tunneled and direct clients use different cookie names, so a session cookie from one
            // path isn't read on the other.
            String cookieName = tunneled ? Authenticator.TUNNEL_COOKIE_NAME : Authenticator.COOKIE_NAME;
            String cookie = getCookie(headers, cookieName);
            if (uri.equals("/login")) {
                LoginFormPage page = new LoginFormPage(authenticator, method, params, headers);
                Response response = Responder.createResponse(page.getPage(), null, isLocalhost, headers);
                // The header is added only when the login page produced a cookie.
                if (page.getCookie() != null) {
                    response.addHeader("Set-Cookie", page.getCookie().getHTTPHeader(secure));
                }
                return response;
            } else if (uri.equals("/logout")) {
                // The cookie may be null here when the client sent none.
                authenticator.logout(cookie);
                Response response = redirect("/login");
                // An empty value with Max-Age 0 makes the browser drop the session cookie.
                response.addHeader("Set-Cookie", new HttpCookie(cookieName, "", 0).getHTTPHeader(secure));
                return response;
            } else if (uri.equals("/reset_password") && UserSettings.ALLOW_RESET_PASSWORD.getBoolean()) {
                return Responder.createResponse(new ResetPasswordPage(method, params).getPage(), null, isLocalhost, headers);
            } else if (uri.startsWith(PUBLIC_PREFIX)) {
                // Callbacks of cloud logins carry their own check
                return PlatformDependentFactory.getResponder(null, isLocalhost).getResponse(session, uri, method, params, files);
            }

            // Either the Authorization header or the session cookie may identify the user.
            AccessUser user = authenticator.authenticate(headers.get("authorization"), cookie);
            if (user == null) {
                return unauthorized(session, uri, headers);
            }
            return PlatformDependentFactory.getResponder(user, isLocalhost).getResponse(session, uri, method, params, files);
        } catch (Exception | LinkageError ex) {
            // LinkageError: a class of the requested part failed to load, the server keeps answering
            LOG.error("Can't process request {} {}", method, uri, ex);
            // The exception text is HTML-escaped before it is put into the page.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_HTML,
                    "<h2>Error</h2><pre>" + AbstractFormPage.escapeHTML(ex.toString()) + "</pre>");
        }
    }

    /**
     * Partial responses are sent as they are, so their byte ranges stay right.
     */
    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        // Gzip would change the byte count, so the Content-Range of a 206 response would no longer
        // match its body.
        return super.useGzipWhenAccepted(r) && r.getStatus() != Response.Status.PARTIAL_CONTENT;
    }

    /**
     * Answer for a request without a valid user: API and AJAX calls and Basic logins get 401, pages
     * are redirected to the login form.
     */
    private static Response unauthorized(IHTTPSession session, String uri, Map<String, String> headers) {
        // /webdav counts as a Basic client even without the header, so it receives the
        // WWW-Authenticate challenge.
        boolean basic = headers.containsKey("authorization") || uri.startsWith("/webdav");
        if (basic || uri.startsWith("/api/") || uri.startsWith("/ajax/")) {
            Response response = newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Unauthorized");
            if (basic) {
                response.addHeader("WWW-Authenticate", "Basic realm=\"SlideShow\", charset=\"UTF-8\"");
            }
            return response;
        }
        // The root goes to the login form without a redirect parameter.
        if (uri.equals("/") || uri.isEmpty()) {
            return redirect("/login");
        }
        // The query is rebuilt from the parameters of a GET, which come only from the URL
        StringBuilder target = new StringBuilder(uri);
        // Only GET requests keep their query; for example, GET /gallery?id=5 ends as
        // "/login?redirect=%2Fgallery%3Fid%3D5", while a POST keeps just the path.
        if (session.getMethod() == Method.GET) {
            char separator = '?';
            for (Map.Entry<String, List<String>> entry : session.getParameters().entrySet()) {
                for (String value : entry.getValue()) {
                    target.append(separator).append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                            .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
                    separator = '&';
                }
            }
        }
        return redirect("/login?redirect=" + URLEncoder.encode(target.toString(), StandardCharsets.UTF_8));
    }

    private static Response redirect(String location) {
        Response response = newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, MIME_PLAINTEXT, "");
        response.addHeader("Location", location);
        return response;
    }

    private static boolean isLoopback(String ip) {
        // IPv6 loopback is matched in both its full and its short form.
        return LOCALHOST.equals(ip) || "0:0:0:0:0:0:0:1".equals(ip) || "::1".equals(ip);
    }

    /**
     * Reads a cookie from the Cookie header. The value is everything after the first '=', so Base64
     * padding stays in it.
     */
    private static String getCookie(Map<String, String> headers, String name) {
        String cookies = headers.get("cookie");
        if (cookies == null) {
            return null;
        }
        // For example, "a=1; sid=abc==" with the name "sid" gives "abc=="; the first entry with
        // that name wins, and an empty value gives null.
        for (String cookie : cookies.split(";")) {
            String trimmed = cookie.trim();
            int index = trimmed.indexOf('=');
            // index > 0 skips entries that have no name before the '='.
            if (index > 0 && trimmed.substring(0, index).equals(name)) {
                String value = trimmed.substring(index + 1);
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    /**
     * Serves a static file of the web interface from the classpath folder "web", or from
     * {@link FileConstants#WEB_PATH}.
     */
    /**
     * Where the pages' script libraries lie in their WebJars (pom.xml: the versions are the same there).
     */
    private static String toWebJarPath(String path) {
        // Three short names map to fixed library files; "jquery-ui/..." and "elfinder/..." paths
        // get the library's version folder inserted, and any other path just gets the WebJars
        // prefix.
        String webJars = "META-INF/resources/webjars/";
        switch (path) {
            case "jquery.js":
                return webJars + "jquery/3.7.1/dist/jquery.min.js";
            case "jquery-ui.js":
                return webJars + "jquery-ui/1.12.1/jquery-ui.min.js";
            case "require.min.js":
                return webJars + "requirejs/2.3.6/require.min.js";
            default:
                return path.startsWith("jquery-ui/") ? webJars + "jquery-ui/1.12.1/" + path.substring("jquery-ui/".length())
                        : webJars + path.replaceFirst("^elfinder/", "elfinder/2.1.65/");
        }
    }

    private static Response serveWebResource(String path, Map<String, String> headers) {
        // Empty paths and paths with ".." or a backslash are refused before any lookup.
        if (path.isEmpty() || path.contains("..") || path.contains("\\")) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        // Lookup order is the classpath "web" folder, then the WebJars, then the WEB_PATH folder
        // on disk.
        InputStream stream = HttpServer.class.getClassLoader().getResourceAsStream("web/" + path);
        if (stream == null) {
            stream = HttpServer.class.getClassLoader().getResourceAsStream(toWebJarPath(path));
        }
        if (stream != null) {
            Response response = newChunkedResponse(Response.Status.OK, resolveMimeType(path), stream);
            // Only classpath resources are cached for a day; files from WEB_PATH rely on ETags
            // through serveFileInternal.
            response.addHeader("Cache-Control", "max-age=86400");
            return response;
        }
        if (FileConstants.WEB_PATH != null) {
            return serveFileInternal(new File(FileConstants.WEB_PATH, path), headers);
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    /**
     * Serves a file with support for ETag and byte ranges (needed for seeking in videos).
     *
     * @param file file to send
     * @param headers request headers (lowercase names)
     * @return response with the file, 304, 206, 416 or 404
     */
    public static Response serveFileInternal(File file, Map<String, String> headers) {
        if (file == null || !file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        try {
            String mime = resolveMimeType(file.getName());
            long fileLength = file.length();
            // The tag changes whenever the path, modification time or length changes, and is
            // compared to If-None-Match as a plain string.
            String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + fileLength).hashCode());
            if (etag.equals(headers.get("if-none-match"))) {
                Response response = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                response.addHeader("ETag", etag);
                return response;
            }

            // Parse "bytes=start-end", "bytes=start-" or "bytes=-suffixLength"
            long start = 0;
            long end = fileLength - 1;
            String range = headers.get("range");
            boolean partial = false;
            // Requests with several ranges, or with any other unit, get the whole file with 200.
            if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
                String spec = range.substring("bytes=".length()).trim();
                int minus = spec.indexOf('-');
                try {
                    if (minus == 0) {
                        // A suffix range counts from the end: for a 1000-byte file, "bytes=-200"
                        // gives 800-999, and a suffix longer than the file starts at 0.
                        start = Math.max(0, fileLength - Long.parseLong(spec.substring(1)));
                    } else if (minus > 0) {
                        // "bytes=100-" gives 100-999 on a 1000-byte file; with "bytes=100-5000"
                        // the end is clamped to 999.
                        start = Long.parseLong(spec.substring(0, minus));
                        if (minus < spec.length() - 1) {
                            end = Math.min(end, Long.parseLong(spec.substring(minus + 1)));
                        }
                    }
                    // A spec without '-' isn't treated as a range, so the full file is sent.
                    partial = minus >= 0;
                } catch (NumberFormatException ex) {
                    // Unparsable numbers drop the range rather than failing the request.
                    partial = false;
                }
            }

            Response response;
            if (partial && (start >= fileLength || start > end)) {
                response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                response.addHeader("Content-Range", "bytes */" + fileLength);
            } else if (partial) {
                FileInputStream input = new FileInputStream(file);
                // Positions the stream at start; skipFully throws if the file has become shorter
                // in the meantime.
                IOUtils.skipFully(input, start);
                // Inclusive bounds, e.g. 800-999 gives 200 bytes.
                long length = end - start + 1;
                response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, input, length);
                response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLength);
            } else {
                response = newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), fileLength);
            }
            // Accept-Ranges and ETag are added to every answer that gets this far, including 416.
            response.addHeader("Accept-Ranges", "bytes");
            response.addHeader("ETag", etag);
            return response;
        } catch (IOException ex) {
            // Read errors become a 500 response instead of propagating.
            LOG.warn("Can't serve file '{}'", file, ex);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Can't read file");
        }
    }

    /**
     * MIME type by the file name's extension, "application/octet-stream" if unknown.
     */
    public static String resolveMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // For example, "Photo.JPG" gives "jpg", "a.tar.gz" gives "gz", and a name without a dot
        // gives "".
        String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        String mime = MIME_TYPES.get(extension);
        if (mime == null) {
            // mimeTypes() is NanoHTTPD's own extension table.
            mime = mimeTypes().get(extension);
        }
        if (mime == null) {
            // As a last resort, the JDK guesses from the file name.
            mime = URLConnection.guessContentTypeFromName(fileName);
        }
        return mime != null ? mime : "application/octet-stream";
    }

    /**
     * HTTP session over a tunnel from another device.
     */
    private class TunnelSession extends HTTPSession {

        /**
         * A marker subclass: serve recognizes tunneled requests by this type.
         */
        TunnelSession(TempFileManager tempFileManager, InputStream inputStream, OutputStream outputStream, InetAddress address) {
            super(tempFileManager, inputStream, outputStream, address);
        }
    }

    /**
     * Serves requests coming over a tunnel until the stream ends.
     */
    public class TunnelHandler implements Runnable {

        private final InputStream inputStream;
        private final ClosingOutputStream outputStream;
        private final InetAddress address;

        private TunnelHandler(InputStream inputStream, OutputStream outputStream, InetAddress address) {
            this.inputStream = inputStream;
            this.outputStream = new ClosingOutputStream(outputStream);
            this.address = address;
        }

        @Override
        public void run() {
            // Upload temp files of the whole tunnel session are removed in the finally block.
            TempFileManager tempFileManager = getTempFileManagerFactory().create();
            try {
                HTTPSession session = new TunnelSession(tempFileManager, inputStream, outputStream, address);
                // Each execute call reads and answers one request on the same streams; the loop
                // stops once the response stream has been closed.
                while (!outputStream.closed) {
                    session.execute();
                }
            } catch (SocketException | SocketTimeoutException ex) {
                // Stream ended or the connection is not kept alive
                LOG.trace("Tunnel HTTP session from {} ended: {}", address, ex.getMessage());
            } catch (Exception ex) {
                LOG.warn("Tunnel HTTP session from {} failed", address, ex);
            } finally {
                tempFileManager.clear();
                // Both streams are closed however the loop ended, which also sets the closed flag.
                IOUtils.closeQuietly(inputStream, outputStream);
            }
        }
    }

    /**
     * Remembers that the stream was closed, which ends the tunnel session.
     */
    private static class ClosingOutputStream extends FilterOutputStream {

        /**
         * Written by close and read by the loop in TunnelHandler.run.
         */
        private volatile boolean closed;

        ClosingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Forwards the whole block at once; FilterOutputStream's own version writes byte by
            // byte.
            out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            // The flag is set before closing, so the tunnel loop stops even if the close throws.
            closed = true;
            super.close();
        }
    }
}
