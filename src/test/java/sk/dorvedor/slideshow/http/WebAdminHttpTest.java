/*
 * Drives the web administration over HTTP with the Browser client and the helpers of WebTestBase:
 * the shared signed-in admin, fresh browsers, users made with a given role, loc for localized
 * messages and find for regex extraction. Pages are judged by status codes, redirect Location
 * headers and localized message text, and saved data is checked through the DAOs. Ids of new
 * playlists, items and layouts are scraped from redirects or page HTML and fed into later
 * requests, so the tests depend on those markup patterns. Tests that change settings, the uptime
 * or the admin password restore them.
 */
package sk.dorvedor.slideshow.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.ftp.ShaPasswordEncryptor;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Sign-in and the content pages of the web administration, through HTTP as a browser uses them.
 */
class WebAdminHttpTest extends WebTestBase {

    /**
     * Captures the hidden checkCode value; each reset page answers with a new one, which the next
     * post must send.
     */
    private static final String CHECK_CODE = "name='checkCode' value='([^']+)'";

    private static String newPlaylist(String name, String music) throws Exception {
        // The edit form redirects to the new playlist, so its id is taken from the Location.
        return find(location(admin.post("/playlists/edit", "name", name, "number", "", "music", music,
                "action", "LOOP_INDEFINITELY")), "id=(\\d+)");
    }

    @Test
    void signInSignOutAndWrongPassword() throws Exception {
        Browser browser = new Browser();
        // An unsigned request is sent to the login page with its target URL-encoded in redirect.
        assertEquals("/login?redirect=%2Fitems", location(browser.get("/items")));
        // A failed sign-in shows the form with an error, and the page still redirects with 303
        // afterwards.
        assertTrue(browser.signIn("admin", "wrong").body().contains(loc("bad_username_or_password")));
        assertEquals(303, browser.get("/items").statusCode());

        // A correct sign-in redirects to the posted redirect target.
        assertEquals("/playlists", location(browser.post("/login", "username", "admin", "password", "admin", "redirect", "/playlists")));
        assertEquals(200, browser.get("/items").statusCode());
        assertEquals("/login", location(browser.get("/logout")));
        assertEquals(303, browser.get("/items").statusCode());
        // A remembered session stays signed out when its cookie comes back
        browser.post("/login", "username", "admin", "password", "admin", "remember", "true");
        String remembered = browser.cookie;
        browser.get("/logout");
        browser.cookie = remembered;
        assertEquals(303, browser.get("/items").statusCode());
        // A redirect to another site is not followed
        assertEquals("/", location(browser.post("/login", "username", "admin", "password", "admin", "redirect", "//evil.example")));
    }

    @Test
    void changePassword() throws Exception {
        Browser pat = signedIn("pat", "secret1", UserRole.ADMIN);
        // A wrong old password and a three-character new one are both refused.
        assertTrue(pat.post("/password", "old", "wrong", "new", "secret2", "again", "secret2").body().contains(loc("password_wrong")));
        assertTrue(pat.post("/password", "old", "secret1", "new", "abc", "again", "abc").body().contains(loc("password_too_short")));
        assertTrue(pat.post("/password", "old", "secret1", "new", "secret2", "again", "secret2").body()
                .contains(loc("password_change_success")));
        // A failed sign-in answers 200 with the form again and a successful one 303, so the old
        // password now fails and the new one works.
        assertEquals(200, new Browser().signIn("pat", "secret1").statusCode());
        assertEquals(303, new Browser().signIn("pat", "secret2").statusCode());
        // The same password is stored with another salt each time; one stored unsalted before still signs in
        AccessUser user = AccessUserDao.getInstance().getByUsername("pat");
        // The stored hash differs from a fresh encryption of the same password, because the salt
        // differs.
        assertNotEquals(ShaPasswordEncryptor.INSTANCE.encrypt("secret2"), user.getPassword());
        // A bare SHA-1 hex string is the unsalted form that must still be accepted.
        user.setPassword(DigestUtils.sha1Hex("secret3"));
        AccessUserDao.getInstance().update(user);
        assertEquals(303, new Browser().signIn("pat", "secret3").statusCode());
    }

    @Test
    void resetPasswordShortlyAfterStartWhenAllowed() throws Exception {
        Browser browser = new Browser();
        try {
            // The first page gives a check code, and asking for a reset code returns the next one.
            String check = find(browser.get("/reset_password").body(), CHECK_CODE);
            check = find(browser.post("/reset_password", "generateCode", "true", "checkCode", check).body(), CHECK_CODE);
            Path codeFile = dataFolder.resolve("reset_password.txt");
            // The generated code is read from reset_password.txt in the data folder.
            String code = Files.readString(codeFile).trim();
            // The code file must be deleted first, which proves access to the device
            assertTrue(browser.post("/reset_password", "checkCode", check, "resetCode", code).body()
                    .contains(String.format(loc("reset_code_file_not_deleted"), "/slideshow/reset_password.txt")));
            Files.delete(codeFile);
            // The new password is shown in bold; the regex takes the text of that element.
            String password = find(browser.post("/reset_password", "checkCode", check, "resetCode", code).body(), "1.5em;'>([^<]+)</b>");
            assertEquals(303, new Browser().signIn("admin", password).statusCode());

            // Twelve minutes of uptime is past the reset window, so the page shows the uptime
            // message instead.
            uptime = 12 * 60 * 1000;
            assertTrue(browser.get("/reset_password").body().contains(loc("reset_password_uptime")));
            uptime = 0;
            // With resetting disabled, the page redirects to login.
            UserSettings.ALLOW_RESET_PASSWORD.setValue(false);
            assertTrue(location(browser.get("/reset_password")).startsWith("/login"));
        } finally {
            // Restores uptime, the setting and the admin password admin, which other tests sign in
            // with.
            uptime = 0;
            UserSettings.ALLOW_RESET_PASSWORD.setValue(true);
            AccessUser user = AccessUserDao.getInstance().getByUsername("admin");
            user.setPassword(ShaPasswordEncryptor.INSTANCE.encrypt("admin"));
            AccessUserDao.getInstance().update(user);
        }
    }

    @Test
    void dashboardInThePageFrameAndAlone() throws Exception {
        String home = admin.get("/").body();
        // / wraps the dashboard in the page frame with its menu; /dashboard serves it alone.
        assertTrue(home.contains("<h2>" + loc("home") + "</h2>") && home.contains("Default layout") && home.contains("id='menu'"));
        String alone = admin.get("/dashboard").body();
        assertTrue(alone.contains("Default layout") && !alone.contains("id='menu'"));
    }

    @Test
    void uploadFile() throws Exception {
        byte[] data = {1, 2, 3};
        // A folder leaving the content folder is dropped
        assertEquals("OK", admin.upload("/upload_file", "file", "photo.jpg", data, "encFilename", "photo.jpg", "directory", "../").body());
        assertArrayEquals(data, Files.readAllBytes(dataFolder.resolve("content/photo.jpg")));
        // The same name again is refused as a duplicate, and .exe is not an accepted extension.
        assertEquals(loc("file_rename_duplicate"), admin.upload("/upload_file", "file", "photo.jpg", data, "encFilename", "photo.jpg").body());
        assertEquals(loc("unsupported_extension"), admin.upload("/upload_file", "file", "tool.exe", data, "encFilename", "tool.exe").body());
        assertTrue(admin.post("/upload", "url", "", "fileName", "a.jpg").body().contains(loc("url_empty")));
    }

    /**
     * Fields of a text item; tests add a description and, to edit, an id.
     */
    private static final String[] TEXT = {"type", "TEXT", "text", "Hello", "textColor", "#ffffff", "fontFamily", "default"};

    private static String newItem(String... form) throws Exception {
        // A saved item redirects to the list; its id is then read from the row whose first cell is
        // the last form value, e.g. description Greeting matches <tr><td>Greeting</td>...item=7.
        assertEquals("/items", location(admin.post("/items/edit", form)));
        return find(admin.get("/items").body(), "<tr><td>" + form[form.length - 1] + "</td>.*?/items/edit\\?item=(\\d+)");
    }

    @Test
    void itemAddedEditedAndDeleted() throws Exception {
        // A blank description counts as an empty name.
        assertTrue(admin.post("/items/edit", with(TEXT, "description", " ")).body().contains(loc("name2_empty")));
        String id = newItem(with(TEXT, "description", "Greeting"));
        // The form posts the item's id, so saving it changes the same item
        String formId = find(admin.get("/items/edit?item=" + id).body(), "name='id' value='(\\d+)'");
        // Posting the form's id gives back the same id and the old description is gone, so no
        // second item was made.
        assertEquals(id, newItem(with(TEXT, "id", formId, "description", "Welcome")));
        assertFalse(admin.get("/items").body().contains("Greeting"));

        // Deleting redirects back to the list.
        assertEquals("/items", location(admin.get("/item/delete?item=" + id)));
        assertFalse(admin.get("/items").body().contains("Welcome"));
    }

    @Test
    void zoomPanStoredOnAFileItem() throws Exception {
        String id = newItem("type", "RANDOM", "fileName", "*", "textColor", "#ffffff", "scrollSpeed", "5", "zoomPan", "true",
                "description", "Slides");
        // zoomPan is kept in the item's properties and rendered back into the form.
        assertEquals("true", ItemDao.getInstance().get(Long.parseLong(id)).getProperties().get("zoomPan"));
        assertTrue(admin.get("/items/edit?item=" + id).body().contains("name='zoomPan' value='true'"));
    }

    @Test
    void playlistContentSavedAsContentDaoReturnsIt() throws Exception {
        String id = newPlaylist("Loop", "VIDEO");
        String path = "/playlist?id=" + id;
        String first = newItem(with(TEXT, "description", "Opening"));
        String second = newItem(with(TEXT, "description", "Closing"));
        // Two items added in the new-item rows, an empty length is 0; the page then lists them and a new-item row
        String page = admin.post(path, "item0", first, "length0", "5", "item1", second, "length1", "").body();
        assertEquals(second, find(page, "<tr><td>2\\.<input type='hidden' name='item1' value='(\\d+)'.*name='length2'/></td></tr></table>"));
        // content turns each stored pair into id:length, so the empty length stored as 0 shows as
        // :0.
        assertEquals(List.of(first + ":5", second + ":0"), content(id));
        // Reordered, one removed
        admin.post(path, "item0", second, "length0", "7");
        assertEquals(List.of(second + ":7"), content(id));
    }

    private static List<String> content(String playlistId) throws Exception {
        // Items come in stored order as pairs of item and length.
        return ContentDao.getInstance().getAllItemsSorted(Long.parseLong(playlistId)).stream()
                .map(couple -> couple.getFirst().getId() + ":" + couple.getSecond()).toList();
    }

    @Test
    void playlistAddedRenamedAndDeleted() throws Exception {
        String[] fields = {"number", "7", "music", "VIDEO", "action", "LOOP_INDEFINITELY", "sync_code", ""};
        assertTrue(admin.post("/playlists/edit", with(fields, "name", " ")).body().contains(loc("name2_empty")));
        // A new playlist redirects to its content page, an edited one to the list.
        String id = find(location(admin.post("/playlists/edit", with(fields, "name", "Morning"))), "/playlist\\?id=(\\d+)");
        assertTrue(admin.get("/playlists").body().contains("Morning"));

        assertEquals("/playlists", location(admin.post("/playlists/edit", with(fields, "id", id, "name", "Evening"))));
        String playlists = admin.get("/playlists").body();
        assertTrue(playlists.contains("Evening") && !playlists.contains("Morning"));
        // Deleting an unscheduled playlist redirects to the list and removes it.
        assertEquals("/playlists", location(admin.get("/playlist/delete?playlist=" + id)));
        assertFalse(admin.get("/playlists").body().contains("Evening"));
    }

    @Test
    void audioPlaylistScheduled() throws Exception {
        String id = newPlaylist("Music", "AUDIO");
        // Row 0 of the schedule form: playlist, start time, priority and weekday.
        assertTrue(admin.post("/playlists/audio/schedule", "playlistId0", id, "timeFrom0", "08:00", "priority0", "1", "monday0", "true")
                .body().contains(loc("audio_playlist_schedule_save_success")));
        String page = admin.get("/playlists/audio/schedule").body();
        assertTrue(page.contains("value='" + id + "' selected") && page.contains("value='08:00'"), page);
    }

    @Test
    void playlistScheduledOnPanelCannotBeDeleted() throws Exception {
        String id = newPlaylist("News", "NONE");
        // Schedules the playlist on panel 1 of the layout.
        assertTrue(admin.post("/screen_layout/panel/schedule?panelId=1", "playlistId0", id, "timeFrom0", "09:30", "priority0", "2",
                "recurrenceInterval0", "1", "indexInMonth0", "0", "friday0", "true").body().contains(loc("playlist_schedule_save_success")));
        String page = admin.get("/screen_layout/panel/schedule?panelId=1").body();
        assertTrue(page.contains("value='" + id + "' selected") && page.contains("value='09:30'"), page);
        // The edit page of a playlist scheduled on a panel says it can't be deleted.
        assertTrue(admin.get("/playlists/edit?playlist=" + id).body().contains(loc("cant_delete_used_on_panels")));
    }

    private static String newLayout(String name) throws Exception {
        // One main panel covering the whole screen, from 0,0 at 100 by 100.
        String page = admin.post("/screen_layout/edit", "layoutName", name, "rotation-0", "0", "list[0].id", "", "list[0].name", "Main",
                "list[0].main", "true", "list[0].left", "0", "list[0].top", "0", "list[0].width", "100", "list[0].height", "100",
                "list[0].backgroundColor", "#000000", "list[0].displayOrder", "0").body();
        assertTrue(page.contains(loc("screen_layout_save_success")), page);
        // The saved page carries the layout id in its hidden layout field.
        return find(page, "name='layout' value='(\\d+)'");
    }

    @Test
    void screenLayoutSavedWithItsPanelsAndListed() throws Exception {
        assertTrue(admin.post("/screen_layout/edit", "layoutName", " ").body().contains(loc("name2_empty")));
        // Panels without a main one are refused.
        assertTrue(admin.post("/screen_layout/edit", "layoutName", "No main", "list[0].id", "", "list[0].name", "Side", "list[0].left", "0",
                "list[0].top", "0", "list[0].width", "50", "list[0].height", "50", "list[0].backgroundColor", "#000000",
                "list[0].displayOrder", "0").body().contains(loc("main_panel_empty")));
        String id = newLayout("Lobby");
        assertTrue(admin.get("/screen_layout").body().contains("Lobby"));
        // The edit page embeds the panels as JSON.
        assertTrue(admin.get("/screen_layout/edit?layout=" + id).body().contains("\"name\":\"Main\""));
    }

    @Test
    void scheduledLayoutIsNotDeletedUntilUnscheduled() throws Exception {
        String id = newLayout("Foyer");
        // Row 0 of the layout schedule form.
        String page = admin.post("/screen_layout/schedule", "screenLayoutId0", id, "timeFrom0", "10:00", "timeTo0", "11:00", "priority0", "3",
                "recurrenceInterval0", "1", "indexInMonth0", "0").body();
        assertTrue(page.contains(loc("screen_layout_schedule_save_success")) && page.contains("value='10:00'"), page);
        // Delete still redirects to the list, but the scheduled layout stays.
        assertEquals("/screen_layout", location(admin.get("/screen_layout/delete?screen_layout=" + id)));
        assertTrue(admin.get("/screen_layout").body().contains("Foyer"));

        // A schedule post with no rows leaves no schedules, after which the layout can be deleted.
        admin.post("/screen_layout/schedule");
        admin.get("/screen_layout/delete?screen_layout=" + id);
        assertFalse(admin.get("/screen_layout").body().contains("Foyer"));
    }

    @Test
    void sampleLayoutCreated() throws Exception {
        // SINGLE creates the sample named Single layout.
        assertTrue(admin.post("/screen_layout/sample", "layout", "SINGLE").body().contains(loc("sample_screen_layout_success")));
        assertTrue(admin.get("/screen_layout").body().contains("Single layout"));
    }

    @Test
    void screensaverSaved() throws Exception {
        assertTrue(admin.post("/screen_layout/screensaver", "screensaverAfterMinutes", "5", "selectedLayoutId", "1").body()
                .contains(loc("screensaver_settings_saved")));
        String page = admin.get("/screen_layout/screensaver").body();
        // The setting is cleared before the assertion so a failure does not carry it into other
        // tests; the page shows the minutes as 5.0.
        UserSettings.SCREENSAVER_AFTER_MINUTES.setValue(null);
        assertTrue(page.contains("value='5.0'") && page.contains("value='1' selected"), page);
    }

    @Test
    void showNowAnswersWithoutARunningPlayer() throws Exception {
        // A file missing from content is refused, and so is a non-numeric length.
        assertTrue(admin.post("/template", "item", "missing.jpg", "type", "RANDOM", "length", "1").body().contains(loc("file_doesnt_exist")));
        assertTrue(admin.post("/template", "text", "Hi", "length", "x").body().contains(loc("wrong_number_format")));
        // Without a player window there is no main panel to show on
        assertTrue(admin.post("/template", "text", "Hi", "length", "1").body().contains(loc("error_processing")));
        // The showfile answer is an error bubble with fixed English text.
        assertEquals("<div class='errorBubble'>Requested panel was not found</div>", admin.get("/ajax/showfile?file=a.jpg&length=5").body());
        // The background audio thread plays without a window
        assertTrue(admin.get("/ajax/showfile?panelId=audio&file=tune.mp3&length=5").body().contains(loc("show_file_success")));
        // The audio thread's current playlist is named after the file.
        assertEquals("tune.mp3", PlatformDependentFactory.getAudioItemThread().getCurrentPlaylistResolver().getCurrentPlaylist().getName());
    }

    @Test
    void lowerRolesAreRefusedAdminRoutes() throws Exception {
        Browser user = signedIn("uma", "secret1", UserRole.USER);
        // Every admin route answers 404 to a USER, not a login redirect.
        for (String route : List.of("/items", "/items/edit", "/item/delete?item=1", "/playlists/edit", "/playlist?id=1",
                "/playlist/delete?playlist=1", "/playlists/audio/schedule", "/password", "/screen_layout/edit", "/screen_layout/schedule",
                "/screen_layout/panel/schedule?panelId=1", "/screen_layout/sample", "/screen_layout/screensaver",
                "/screen_layout/delete?screen_layout=1", "/ajax/showfile?file=a.jpg&length=5", "/settings", "/users")) {
            assertEquals(404, user.get(route).statusCode(), route);
        }
        String home = user.get("/").body();
        // The home menu links to upload but not to items or settings, and the playlist list stays
        // open.
        assertTrue(home.contains("href='/upload'") && !home.contains("href='/items'") && !home.contains("href='/settings'"));
        assertEquals(200, user.get("/playlists").statusCode());
        // nor switch the screen layout
        ScreenLayoutWrapper current = CurrentScreenLayoutResolver.getCurrentLayout();
        int other = ScreenLayoutDao.getInstance().create(new ScreenLayout("Other", Map.of(), 0, false, false));
        // The request succeeds, yet the current layout is the same instance afterwards.
        assertEquals(200, user.get("/screen_layout?activate=" + other).statusCode());
        assertSame(current, CurrentScreenLayoutResolver.getCurrentLayoutDirect());
        // The on-screen menu role can't sign in to the web administration
        assertEquals("/login", location(signedIn("mo", "secret1", UserRole.MENU_ONLY).get("/")));
    }
}
