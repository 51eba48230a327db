/*
 * Stand-in for the cloud management server that players pair with. The real server commands other
 * machines and is not rebuilt here; this tiny HTTP server on 127.0.0.1 only answers the pairing calls
 * of sk.dorvedor.slideshow.cloud.CloudPairingService and offers the page where a user confirms a
 * pairing code. Its address is what the user types as the server URL, for example
 * http://127.0.0.1:8090 (the player adds https:// to an address without a scheme).
 *
 *   POST /api/pairing/start  {"playerType", "deviceName", "deviceModel"}
 *        -> 200 {"code", "secret", "verificationPath", "expiresInSeconds"}, 429 {"message"} when too many are pending
 *   POST /api/pairing/poll   {"secret"}
 *        -> 202 while the code is not confirmed, 404 for an unknown or expired secret,
 *           200 with the player configuration XML (MQTT connection settings) once confirmed
 *   GET  /player/pairing[?code=...]  form for the code;  POST /player/pairing (code=...) confirms it
 *
 * Run: java cloudserver.CloudServerStandIn [port, default 8090] [MQTT server address given to players,
 * default tcp://127.0.0.1:1883]. Tests use new CloudServerStandIn(address).start(0) and confirm(code).
 */
package cloudserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pairing part of the cloud management server, on 127.0.0.1.
 */
public class CloudServerStandIn {

    public static final String DEFAULT_MQTT_SERVER_ADDRESS = "tcp://127.0.0.1:1883";
    public static final long EXPIRES_IN_SECONDS = 600;
    static final String PAIRING_PAGE = "/player/pairing";
    private static final int MAX_PENDING = 100;
    private static final String CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String CONFIGURATION_NAMESPACE = "http://slideshow.digital/configuration/v4_11";

    private final SecureRandom random = new SecureRandom();
    private final String mqttServerAddress;
    /**
     * Pairings by secret.
     */
    private final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    private HttpServer server;

    /**
     * @param mqttServerAddress MQTT server address given to paired players
     */
    public CloudServerStandIn(String mqttServerAddress) {
        this.mqttServerAddress = mqttServerAddress;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        CloudServerStandIn standIn = new CloudServerStandIn(args.length > 1 ? args[1] : DEFAULT_MQTT_SERVER_ADDRESS);
        standIn.start(port);
        System.out.println("Cloud server stand-in at " + standIn.getUrl() + ", confirm codes at "
                + standIn.getUrl() + PAIRING_PAGE);
    }

    /**
     * Starts listening on 127.0.0.1.
     *
     * @param port port, 0 for any free one
     * @return the port listened on
     */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/pairing/start", this::handleStart);
        server.createContext("/api/pairing/poll", this::handlePoll);
        server.createContext(PAIRING_PAGE, this::handlePairingPage);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * @return for example "http://127.0.0.1:8090"
     */
    public synchronized String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Confirms a pending pairing code, as a user does on the pairing page.
     *
     * @return false for an unknown or expired code
     */
    public boolean confirm(String code) {
        if (code == null) {
            return false;
        }
        String wanted = code.trim().toUpperCase();
        for (Pairing pairing : pairings.values()) {
            if (pairing.code.equals(wanted) && !pairing.isExpired()) {
                synchronized (pairing) {
                    if (pairing.deviceToken == null) {
                        pairing.deviceToken = randomHex(16);
                    }
                }
                log("Pairing " + pairing.code + " of '" + pairing.deviceName + "' confirmed");
                return true;
            }
        }
        return false;
    }

    private void handleStart(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            sendJson(exchange, 405, message("POST only"));
            return;
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
        } catch (RuntimeException ex) {
            sendJson(exchange, 400, message("Invalid JSON"));
            return;
        }
        removeExpired();
        if (pairings.size() >= MAX_PENDING) {
            sendJson(exchange, 429, message("Too many pending pairings"));
            return;
        }
        Pairing pairing = new Pairing();
        pairing.code = randomCode();
        pairing.secret = randomHex(32);
        pairing.deviceName = getString(request, "deviceName");
        pairing.expiration = System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000;
        pairings.put(pairing.secret, pairing);
        log("Pairing " + pairing.code + " started by '" + pairing.deviceName + "' (" + getString(request, "playerType")
                + ", " + getString(request, "deviceModel") + ")");

        JsonObject response = new JsonObject();
        response.addProperty("code", pairing.code);
        response.addProperty("secret", pairing.secret);
        response.addProperty("verificationPath", PAIRING_PAGE + "?code=" + pairing.code);
        response.addProperty("expiresInSeconds", EXPIRES_IN_SECONDS);
        sendJson(exchange, 200, response);
    }

    private void handlePoll(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            sendJson(exchange, 405, message("POST only"));
            return;
        }
        String secret;
        try {
            secret = getString(JsonParser.parseString(readBody(exchange)).getAsJsonObject(), "secret");
        } catch (RuntimeException ex) {
            sendJson(exchange, 400, message("Invalid JSON"));
            return;
        }
        Pairing pairing = secret != null ? pairings.get(secret) : null;
        if (pairing == null || pairing.isExpired()) {
            sendJson(exchange, 404, message("Unknown or expired pairing"));
            return;
        }
        String deviceToken;
        synchronized (pairing) {
            deviceToken = pairing.deviceToken;
        }
        if (deviceToken == null) {
            JsonObject pending = new JsonObject();
            pending.addProperty("status", "PENDING");
            sendJson(exchange, 202, pending);
            return;
        }
        // The configuration stays available until the pairing expires, so a player that failed to
        // apply it can poll again.
        send(exchange, 200, "application/xml; charset=utf-8", getConfiguration(deviceToken));
    }

    private void handlePairingPage(HttpExchange exchange) throws IOException {
        String code;
        String result = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            code = getFormValue(readBody(exchange), "code");
            result = confirm(code) ? "<p>Code " + escape(code) + " confirmed, the player is being paired.</p>"
                    : "<p>Unknown or expired code " + escape(code) + ".</p>";
        } else {
            code = getFormValue(exchange.getRequestURI().getRawQuery(), "code");
        }
        String html = "<!DOCTYPE html><html><head><meta charset='utf-8'><title>Player pairing</title></head><body>"
                + "<h1>Player pairing (stand-in)</h1>" + result
                + "<form method='post' action='" + PAIRING_PAGE + "'><label>Code: <input name='code' value='"
                + escape(code != null ? code : "") + "'></label> <button type='submit'>Confirm</button></form>"
                + "</body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html);
    }

    /**
     * Configuration XML with the cloud connection settings of one player.
     */
    String getConfiguration(String deviceToken) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<configuration xmlns=\"" + CONFIGURATION_NAMESPACE + "\">\n"
                + "  <settings>\n"
                + setting("DEVICE_TOKEN", deviceToken)
                + setting("MQTT_SERVER_ADDRESS", mqttServerAddress)
                + setting("MQTT_TOPIC_PREFIX", "players/" + deviceToken + "/")
                + setting("MQTT_REQUIRE_TLS", "false")
                + setting("MQTT_USE_WEBSOCKETS", "false")
                + "  </settings>\n"
                + "</configuration>\n";
    }

    private static String setting(String key, String value) {
        return "    <setting key=\"" + escape(key) + "\">" + escape(value) + "</setting>\n";
    }

    private void removeExpired() {
        for (Iterator<Pairing> it = pairings.values().iterator(); it.hasNext(); ) {
            if (it.next().isExpired()) {
                it.remove();
            }
        }
    }

    private String randomCode() {
        StringBuilder sb = new StringBuilder(6);
        for (int i = 0; i < 6; i++) {
            sb.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
        }
        return sb.toString();
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return HexFormat.of().formatHex(data);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String getString(JsonObject json, String name) {
        return json.has(name) && json.get(name).isJsonPrimitive() ? json.get(name).getAsString() : null;
    }

    private static String getFormValue(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static JsonObject message(String text) {
        JsonObject json = new JsonObject();
        json.addProperty("message", text);
        return json;
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString());
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static void log(String text) {
        System.out.println("[cloud stand-in] " + text);
    }

    private static class Pairing {
        private String code;
        private String secret;
        private String deviceName;
        private long expiration;
        /**
         * Set when the code is confirmed.
         */
        private String deviceToken;

        boolean isExpired() {
            return expiration <= System.currentTimeMillis();
        }
    }
}
