/*
 * Opens the remaining web administration pages as admin and exercises their forms: settings, the
 * HTTPS certificate, users, fonts, RSS messages, key mapping, logging, triggers, cloud pairing,
 * the database console, updates and reboot/reload. Most tests post a form and look for the message
 * loc gives for a key. Some also check the effect elsewhere: the settings file, the /template
 * page, the keyboard listener or the calls list. Tests that change global state (the device name,
 * the HTTPS server, file paths, logging) restore it in finally blocks.
 */
package sk.dorvedor.slideshow.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.FolderConstants;
import sk.dorvedor.slideshow.TestPlatform;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.userinput.KeyboardListener;
import sk.dorvedor.slideshow.userinput.KeyboardListenerImpl;
import sk.dorvedor.slideshow.utils.CryptUtils;

/**
 * The remaining pages and AJAX routes of the web administration, through HTTP.
 */
class WebPagesHttpTest extends WebTestBase {

    /** Routes whose job here is to open and show their part's state: the route and a localization key (or text) it answers. */
    @ParameterizedTest
    @CsvSource({"/settings, device_settings", "/users, users", "/users/edit, user_add", "/fonts, fonts", "/file_manager, elfinder",
        "/grabber, grabber", "/backup, backup_title", "/rss, rss_messages", "/key_mapping, key_mapping", "/log/config, logging_config",
        "/screenshot, screenshot", "/screen_power, screen_power", "/remote_control, remote_control", "/triggers, triggers",
        "/communication, other_devices", "/cloud, connect_to_cloud", "/shell, shell_console", "/database, database_connect",
        "/reporter, reporter", "/about_software, about_software", "/about_hardware, about_device", "/update, update_app",
        "/statistic, statistics", "/threads, NanoHttpd Main Listener", "/reboot, reload_question", "/osc/status, Open Sound Control",
        "/backup/configuration.xsd, xs:schema", "/ajax/downloader, text/html", "/ajax/panels, application/json",
        "/screenshot.jpg, image/jpeg", "/ajax/cloud_status, \"state\":\"NONE\"", "/log, <h2>Log</h2>",
        "/weather-icons/metno/06_fog.webp, image/webp"})
    void pageOpens(String route, String expected) throws Exception {
        // Each route must answer 200. The Content-Type header and the body are searched together,
        // so one CSV column covers both page text and media types. loc is applied to every
        // expected value, including plain text such as xs:schema.
        HttpResponse<String> response = admin.get(route);
        assertEquals(200, response.statusCode(), route);
        assertTrue((response.headers().firstValue("Content-Type").orElse("") + response.body()).contains(loc(expected)), route);
    }

    @Test
    void settingsShownSavedAndWrongFieldRefused() throws Exception {
        String form = admin.get("/settings").body();
        for (UserSettings setting : UserSettings.values()) {
            // Every UserSettings value needs an input named after its lower-cased name. Locale.US
            // keeps the lower-casing the same whatever the default locale is, for example the
            // Turkish dotted i.
            assertTrue(form.contains("name='" + setting.name().toLowerCase(Locale.US) + "'"), setting.name());
        }
        // Boolean settings render as checkboxes, and the MQTT password as a password field.
        assertTrue(form.contains("type='checkbox' name='allow_reset_password'") && form.contains("type='password' name='mqtt_password'"));
        // The current device name is kept so the finally block can restore it.
        String name = UserSettings.DEVICE_NAME.getString();
        try {
            String saved = admin.post("/settings", "device_name", "Lobby screen").body();
            assertTrue(saved.contains(loc("settings_saved")) && saved.contains("value='Lobby screen'"));
            // A save is written to the settings file at SETTINGS_PATH, not only held in memory.
            assertTrue(Files.readString(Path.of(FileConstants.SETTINGS_PATH)).contains("Lobby screen"));
            // Port 70000 is above 65535 and is refused with setting_port_invalid. A blank name is
            // refused with device_name_empty.
            assertTrue(admin.post("/settings", "device_name", "Hall", "http_port", "70000").body().contains(loc("setting_port_invalid")));
            assertTrue(admin.post("/settings", "device_name", " ").body().contains(loc("device_name_empty")));
            // After both refusals the name is still "Lobby screen", so a refused form changes
            // nothing, not even the valid "Hall" sent with the bad port.
            assertEquals("Lobby screen", UserSettings.DEVICE_NAME.getString());
        } finally {
            UserSettings.DEVICE_NAME.setValue(name);
        }
    }

    @Test
    void certificateGeneratedServedOverHttpsAndUploaded() throws Exception {
        // On a new data folder the HTTPS server makes its certificate and answers with it (the only one trusted here)
        Path file = Path.of(FileConstants.CERTIFICATE_FILE);
        Files.deleteIfExists(file);
        HttpServer.startServer(true);
        // The keystore password is kept encrypted in SystemSettings and decrypted with CryptUtils
        // before the PKCS12 file is loaded.
        String password = CryptUtils.decryptPassword(SystemSettings.getHttpsCertPassword());
        try (InputStream input = Files.newInputStream(file)) {
            KeyStore generated = KeyStore.getInstance("PKCS12");
            generated.load(input, password.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(generated);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection https = (HttpsURLConnection) URI.create("https://127.0.0.1:" + HttpServer.getInternalHttpsPort() + "/login")
                    .toURL().openConnection();
            https.setSSLSocketFactory(context.getSocketFactory());
            https.setHostnameVerifier((host, session) -> true);
            assertEquals(200, https.getResponseCode());
        } finally {
            // Restarting with false brings back the plain HTTP server the other requests use, even
            // when the HTTPS check fails.
            HttpServer.startServer(false);
        }
        byte[] bytes = Files.readAllBytes(file);
        // The same file with its right password is accepted. A wrong password, or bytes that
        // aren't a keystore, are refused with certificate_invalid.
        assertTrue(admin.upload("/certificate", "certificate", "a.p12", bytes, "certificate_password", password).body()
                .contains(loc("certificate_uploaded")));
        assertTrue(admin.upload("/certificate", "certificate", "a.p12", bytes, "certificate_password", "wrong").body()
                .contains(loc("certificate_invalid")));
        assertTrue(admin.upload("/certificate", "certificate", "b.p12", "junk".getBytes(StandardCharsets.UTF_8)).body()
                .contains(loc("certificate_invalid")));
    }

    @Test
    void userAddedEditedAndDeleted() throws Exception {
        // Creates eve with role USER; signing in as eve then gives 303, meaning success.
        assertEquals("/users", location(admin.post("/users/edit", "name", "Eve", "username", "eve", "password", "secret1",
                "password_again", "secret1", "role", "USER", "home_dir", "/")));
        String id = find(admin.get("/users").body(), "<td>eve</td>.*?/users/edit\\?user=(\\d+)");
        assertEquals(303, new Browser().signIn("eve", "secret1").statusCode());
        // Editing with an empty password keeps the old one, so secret1 still works after the role
        // and home folder change.
        assertEquals("/users", location(admin.post("/users/edit", "user", id, "name", "Eve Admin", "username", "eve", "password", "",
                "role", "ADMIN", "home_dir", "/news")));
        // The regex checks that the list row shows the name, username, localized admin role and
        // /news in that order.
        find(admin.get("/users").body(), "(Eve Admin</td>\\s*<td>eve</td>\\s*<td>" + loc("role_admin") + "</td>\\s*<td>/news)");
        assertEquals(303, new Browser().signIn("eve", "secret1").statusCode());

        assertTrue(admin.post("/users", "delete", id).body().contains(loc("user_deleted")));
        assertFalse(admin.get("/users").body().contains("Eve Admin"));
        // After deletion, signing in as eve stays on the login page with 200.
        assertEquals(200, new Browser().signIn("eve", "secret1").statusCode());
    }

    @Test
    void userFormRefusesWrongFields() throws Exception {
        // Each case is form fields with the expected message key as its last element. The loop
        // strips that element and adds name Bob and role USER.
        String[][] cases = {
            {"username", "admin", "password", "secret1", "password_again", "secret1", "username_exists"},
            {"username", "bob", "password", "abc", "password_again", "abc", "password_too_short"},
            {"username", "bob", "password", "secret1", "password_again", "secret2", "password_different"},
            {"username", "bob", "password", "secret1", "password_again", "secret1", "home_dir", "../etc", "home_dir_invalid"}};
        for (String[] fields : cases) {
            String message = fields[fields.length - 1];
            assertTrue(admin.post("/users/edit", with(new String[] {"name", "Bob", "role", "USER"}, Arrays.copyOf(fields, fields.length - 1)))
                    .body().contains(loc(message)), message);
        }
        String adminId = find(admin.get("/users").body(), "<td>admin</td>.*?/users/edit\\?user=(\\d+)");
        // The admin can't lower its own role (user_role_own), nor delete the last admin account
        // (user_delete_last_admin).
        assertTrue(admin.post("/users/edit", "user", adminId, "name", "Admin", "username", "admin", "role", "USER").body()
                .contains(loc("user_role_own")));
        assertTrue(admin.post("/users", "delete", adminId).body().contains(loc("user_delete_last_admin")));
    }

    @Test
    void fontUploadedListedInThePlayerAndDeleted() throws Exception {
        // An uploaded font is listed on the fonts page and offered on /template with a leading "*
        // ". Deleting it removes it from both.
        assertTrue(admin.upload("/fonts", "font", "demo.ttf", new byte[] {0, 1, 0, 0}).body().contains("<td>demo.ttf</td>"));
        assertTrue(admin.get("/template").body().contains("value='* demo.ttf'"));
        assertFalse(admin.post("/fonts", "delete", "demo.ttf").body().contains("<td>demo.ttf</td>"));
        assertFalse(admin.get("/template").body().contains("* demo.ttf"));
    }

    @Test
    void rssMessageAddedAndDeleted() throws Exception {
        assertTrue(admin.post("/rss", "title", "", "content", "x").body().contains(loc("title_empty")));
        assertTrue(admin.post("/rss", "title", "Opening", "content", "Doors at nine").body().contains(loc("rss_message_added")));
        String id = find(admin.get("/rss").body(), "Opening.*?/rss\\?update=(\\d+)");
        assertTrue(admin.get("/rss?delete=" + id).body().contains(loc("rss_message_deleted")));
        assertFalse(admin.get("/rss").body().contains("Opening"));
    }

    @Test
    void keyMappedAndNextKeyCodeRead() throws Exception {
        // Maps key code 65 to PAUSE on key down and RESUME on key up; posting delete for 65
        // removes the row.
        admin.post("/key_mapping", "keyCode", "65", "actionDown", "PAUSE", "actionUp", "RESUME");
        assertTrue(admin.get("/key_mapping").body().contains("<td>65"));
        assertFalse(admin.post("/key_mapping", "delete", "65").body().contains("<td>65</td>"));

        // The getNextKeyCode request runs on another thread, and the loop feeds key 75 every 50 ms
        // until it answers. This way a key arrives even if the request starts listening late. The
        // answer holds the code and its character, "75;K".
        KeyboardListenerImpl.init();
        CompletableFuture<HttpResponse<String>> next = CompletableFuture.supplyAsync(() -> {
            try {
                return admin.post("/ajax/getNextKeyCode");
            } catch (Exception ex) {
                // supplyAsync can't throw checked exceptions, so the failure is wrapped here, and
                // next.get() rethrows it inside an ExecutionException.
                throw new CompletionException(ex);
            }
        });
        while (!next.isDone()) {
            KeyboardListener.getInstance().onKeyDown(null, 75);
            Thread.sleep(50);
        }
        assertEquals("75;K", next.get().body());
    }

    @Test
    void loggerLevelSetAndCleared() throws Exception {
        // Adding a level for a new logger lists it on the page; posting an empty level for it
        // removes it.
        assertTrue(admin.post("/log/config", "new-logger", "sk.test.web", "new-level", "DEBUG").body().contains("successfully saved"));
        assertTrue(admin.get("/log/config").body().contains("sk.test.web"));
        assertFalse(admin.post("/log/config", "level-sk.test.web", "").body().contains("sk.test.web"));
    }

    @Test
    void logPageShowsWhatThePlayerLogged() throws Exception {
        // The data folder as the player's start sets it, without a log of earlier runs
        FileConstants.MAIN_PATH = FolderConstants.MAIN_DIRECTORY;
        // setFileConstants recomputes LOG_FILE from the new MAIN_PATH. The deleted file means only
        // this run's lines can show.
        FileConstants.setFileConstants();
        Files.deleteIfExists(Path.of(FileConstants.LOG_FILE));
        TestPlatform.shippedLogging(true);
        try {
            // A reload request is logged, and /log must show that line.
            admin.get("/ajax/reload");
            assertTrue(admin.get("/log").body().contains("Responder - Reloading application"));
        } finally {
            // The temporary data folder and the test logging are restored for the other tests.
            FileConstants.MAIN_PATH = dataFolder + "/";
            FileConstants.setFileConstants();
            TestPlatform.shippedLogging(false);
        }
    }

    @Test
    void triggersCompiledOrRefused() throws Exception {
        // Code that doesn't parse answers with an error bubble. Valid code answers okBubble, and
        // its workspace JSON is shown HTML-escaped on the page.
        assertTrue(admin.post("/triggers", "code", "this is not a script(", "workspace", "{}").body().contains("errorBubble"));
        assertTrue(admin.post("/triggers", "code", "triggers['START'] = function() {};", "workspace", "{\"blocks\":1}").body()
                .contains("okBubble"));
        assertTrue(admin.get("/triggers").body().contains("{&quot;blocks&quot;:1}"));
        // An empty code and workspace clear the triggers again after the test.
        admin.post("/triggers", "code", "", "workspace", "{}");
    }

    @Test
    void cloudPairingRefusesAServerThatDoesNotAnswer() throws Exception {
        // The pairing request points at port 1 on loopback, and when that server doesn't answer
        // the page reports cloud_pairing_error.
        assertTrue(admin.post("/cloud", "action", "start", "serverUrl", "http://127.0.0.1:1").body().contains(loc("cloud_pairing_error")));
    }

    @Test
    void shellAndDatabaseAreForAdminsOnly() throws Exception {
        // A USER gets 404 for the shell and database pages, and for posting a query.
        Browser user = signedIn("sam", "secret1", UserRole.USER);
        assertEquals(404, user.get("/shell").statusCode());
        assertEquals(404, user.get("/database").statusCode());
        assertEquals(404, user.post("/database", "text", "SELECT version FROM schema_version").statusCode());
        // An admin query on schema_version returns version 1; a query on tables that don't exist
        // answers database_connect_error.
        assertTrue(admin.post("/database", "text", "SELECT version FROM schema_version").body().contains("<td>1</td>"));
        assertTrue(admin.post("/database", "text", "SELECT nothing FROM nowhere").body().contains(loc("database_connect_error")));
    }

    @Test
    void updateRefusesWrongFiles() throws Exception {
        // A .txt file is refused by its extension. A 10-byte .apk passes the extension check and
        // is refused as too small.
        assertTrue(admin.upload("/update", "file", "notes.txt", new byte[10]).body().contains(loc("update_wrong_extension")));
        assertTrue(admin.upload("/update", "file", "app.apk", new byte[10]).body().contains(loc("update_too_small")));
    }

    @Test
    void rebootReloadAndPlayPause() throws Exception {
        // calls is cleared so it holds only this test's requests. Reboot and reload both report
        // failure here, but both are recorded in order.
        calls.clear();
        assertTrue(admin.get("/ajax/reboot").body().contains(loc("reboot_unsuccess")));
        assertTrue(admin.get("/ajax/reload").body().contains(loc("reload_unsuccess")));
        assertEquals(List.of("reboot", "reload"), calls);
        String first = admin.post("/ajax/togglePlayPause", "audio", "true").body();
        String second = admin.post("/ajax/togglePlayPause", "audio", "true").body();
        // Two toggles must give paused and playing in either order, comparing the text before the
        // first <br>.
        assertEquals(Set.of(loc("paused"), loc("playing")), Set.of(first.split("<br>")[0], second.split("<br>")[0]));
    }
}
