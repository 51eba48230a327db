/*
 * Runs backup and restore end to end on temporary players: BackupService writes the XML, and
 * BackupPage restores it in two POST steps. The upload step lists the sections the file holds,
 * with a hidden field naming the stored upload. The second step imports the ticked sections and
 * can delete what was there first. Tests also cover refused files, a zip with media (only written
 * inside the content folder), and RestoreService.importFromXml, which merges by identity and skips
 * a file already imported. openFreshPlayer repoints every path and reopens the database, so each
 * player is a separate folder.
 */
package sk.dorvedor.slideshow.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.iki.elonen.NanoHTTPD.Method;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.KeyActionDao;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.dao.RssServerMessageDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.database.entity.RssServerMessage;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.enums.ConfigImportType;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.ftp.ShaPasswordEncryptor;
import sk.dorvedor.slideshow.http.page.BackupPage;
import sk.dorvedor.slideshow.localization.Language;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.triggers.TriggersUtils;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Backup and restore as the web administration does them: the download form's options go to
 * BackupService (Responder /backup/download), the file goes through both steps of BackupPage.
 */
class BackupRestoreTest {

    /** Every checkbox of the download form except media files. */
    static final Map<String, String> ALL_SECTIONS = Map.of("settings", "true", "users", "true",
            "screenLayouts", "true", "downloads", "true", "rssMessages", "true", "fileDatas", "true",
            "triggers", "true", "keyMapping", "true");

    /**
     * The folder for this test's players and uploaded files.
     */
    @TempDir
    Path tempDir;

    @AfterEach
    void close() throws Exception {
        DatabaseManager.closeDatabase();
        // TriggerProcessor is reset with empty code after each test, since one test saves trigger
        // code.
        TriggerProcessor.init("");
    }

    static void openFreshPlayer(Path folder) throws Exception {
        // English is set because the assertions match page messages in English.
        Localization.setLanguage(Language.ENGLISH);
        // The open database is closed before the paths change, so the next database opens in the
        // new folder.
        DatabaseManager.closeDatabase();
        FileConstants.MAIN_PATH = folder + "/";
        FileConstants.INTERNAL_PATH = folder.resolve("internal") + "/";
        FileConstants.CONTENT_PATH = folder.resolve("content") + "/";
        FileConstants.setFileConstants();
        // The content folder is made up front; the zip test writes media into it and lists it.
        new File(FileConstants.CONTENT_PATH).mkdirs();
        DatabaseManager.loadDatabase();
    }

    /** First step of BackupPage: upload. Returns the page. */
    private String upload(byte[] data, String fileName) throws Exception {
        // The bytes go to a temporary file, and the page gets its path under "backup" in the
        // uploaded-files map and the original name under "backup" in the form parameters, as an
        // upload arrives.
        File uploaded = Files.write(Files.createTempFile(tempDir, "upload", ".tmp"), data).toFile();
        Map<String, String> params = new HashMap<>(Map.of("backup", fileName));
        return new BackupPage(Method.POST, params, new HashMap<>(Map.of("backup", uploaded.getPath()))).getPage();
    }

    @Test
    void backupRestoredIntoFreshPlayerBringsBackEverySection() throws Exception {
        // Player a is the source of the backup; player b below is where it is restored.
        openFreshPlayer(tempDir.resolve("a"));
        // Items: one with its linked playlist (ItemFormPage), one plain
        Item weather = new Item("", ItemType.WEATHER, "Weather");
        weather.setProperties(Map.of("weatherCity", "Bratislava"));
        // Weather is made through ItemService, which makes it a linked playlist as well;
        // createItem returns a pair whose first value is the new item's id.
        long weatherId = ItemService.getInstance().createItem(weather).getFirst();
        Item photo = new Item("news/a.jpg", ItemType.IMAGE, "Photo");
        photo.setProperties(Map.of("fit", "cover"));
        // Photo is stored with the DAO alone, so it has no linked playlist; later, only the
        // Weather playlist is expected to be linked.
        long photoId = ItemDao.getInstance().create(photo);
        Playlist morning = new Playlist(null, 3, "Morning", MusicType.VIDEO, PlaylistAction.PLAY_ONCE);
        morning.getProperties().put("sync_code", "abc");
        long morningId = PlaylistDao.getInstance().create(morning);
        // Photo goes first with 15 and Weather second with 0, so restoring must keep both order
        // and values.
        ContentDao.getInstance().updatePlaylist(morningId, List.of(new Couple<>(photoId, 15), new Couple<>(weatherId, 0)));
        long music = PlaylistDao.getInstance().create(new Playlist(null, MusicType.AUDIO, "Music", PlaylistAction.LOOP_INDEFINITELY));
        // A schedule with no panel is the audio schedule, read back later with
        // getAllForPanel(null).
        PlaylistScheduleDao.getInstance().updateAll(List.of(new PlaylistSchedule(music, null, 1)), null);
        // Layout with two panels on two displays, a panel schedule and a layout schedule
        int lobby = ScreenLayoutDao.getInstance().create(new ScreenLayout("Lobby", Map.of("", 90, "2", 180), 30, false, true));
        PanelItem main = new PanelItem(lobby, "Main", "#000000", 0, 0, 75.5f, 100, true, TransitionType.CROSSFADE, 500, null);
        PanelItem side = new PanelItem(lobby, "Side", "#ffffff", 75.5f, 0, 24.5f, 100, false, TransitionType.NONE, 0, "2");
        side.setProperties(Map.of("zoom", "2"));
        PanelItemDao.getInstance().updateAll(lobby, List.of(main, side));
        // main.getId() is read after updateAll has stored the panels, so the schedule points at
        // the stored panel.
        PlaylistSchedule weekdays = new PlaylistSchedule(morningId, (long) main.getId(), 5);
        weekdays.setTimeFrom(LocalTime.of(8, 0));
        weekdays.setTimeTo(LocalTime.of(12, 0));
        weekdays.setSaturday(false);
        weekdays.setSunday(false);
        weekdays.setRecurrenceInterval(2);
        weekdays.setDateFrom(LocalDate.of(2024, 3, 4));
        PlaylistScheduleDao.getInstance().insert(weekdays);
        ScreenLayoutSchedule lastFriday = new ScreenLayoutSchedule(lobby, 6);
        lastFriday.setTimeFrom(LocalTime.of(18, 0));
        lastFriday.setMonday(false);
        lastFriday.setFriday(true);
        // Friday with index -1 is the schedule for the last Friday of the month, as the variable
        // name gives it.
        lastFriday.setIndexInMonth(-1);
        lastFriday.setDateTo(LocalDate.of(2030, 1, 31));
        ScreenLayoutScheduleDao.getInstance().insertAll(List.of(lastFriday));
        // Users, settings (one encrypted), key mapping, triggers, download, RSS, file data
        AccessUserDao.getInstance().create(new AccessUser("Editor", "ed", ShaPasswordEncryptor.INSTANCE.encrypt("pw"), UserRole.USER));
        UserSettings.DEVICE_NAME.setValue("Lobby screen");
        UserSettings.HTTP_PORT.setValue(9090);
        // The MQTT password is a setting that must not appear as plain text in the backup, as
        // checked after the export.
        UserSettings.MQTT_PASSWORD.setValue("s3cret");
        KeyAction key = new KeyAction();
        key.setKeyCode(5000);
        key.setActionDown(KeyAction.Action.CHANGE_TO_PLAYLIST_NUMBER);
        key.setActionUp(KeyAction.Action.RESUME);
        key.setProperties(Map.of("number", "3"));
        KeyActionDao.getInstance().insertOrUpdate(List.of(key));
        TriggersUtils.saveWorkspace("{\"blocks\":[\"timer\"]}");
        TriggersUtils.saveCode("// every minute\nvar counter = 0;");
        GrabberDao.getInstance().create(new GrabberData("sftp://u:p@host/dir", "remote/", true));
        RssServerMessageDao.getInstance().create(new RssServerMessage("Title", "Body & more", null, null));
        FileData fileData = new FileData("news/b.jpg", null, Instant.parse("2030-01-01T10:00:00Z"));
        fileData.setTimeFrom(LocalTime.of(8, 0));
        fileData.setTimeTo(LocalTime.of(9, 30));
        fileData.getAction().put("onEnd", "next");
        fileData.setSyncCode("S1");
        FileDataDao.getInstance().create(fileData);

        byte[] xml = BackupService.exportToXml(ALL_SECTIONS, "Lobby backup");
        assertFalse(new String(xml, StandardCharsets.UTF_8).contains("s3cret"));

        openFreshPlayer(tempDir.resolve("b"));
        // The default device name shows that player b starts from scratch.
        assertEquals("SlideShow", UserSettings.DEVICE_NAME.getString());
        String listing = upload(xml, "slideshow-config-backup.xml");
        assertTrue(listing.contains("The backup file is valid."), listing);
        assertTrue(listing.contains("Lobby backup"));
        // The hidden field carries the name under which the upload was kept, and the second step
        // needs it.
        Matcher hidden = Pattern.compile("name='backup' value='([^']+)'").matcher(listing);
        assertTrue(hidden.find());
        // The delete flag makes the restore replace the fresh player's layouts, playlists and
        // items instead of adding to them.
        Map<String, String> form = new HashMap<>(Map.of("backup", hidden.group(1), "originalFileName", "slideshow-config-backup.xml",
                "delete-screen_layouts_playlists_items", "true"));
        Matcher sections = Pattern.compile("name='(import-[a-z_]+)'").matcher(listing);
        Set<String> listed = new HashSet<>();
        // Every import checkbox the listing offers is ticked, and the offered set must match the
        // sections exported; media files are not offered for a plain XML file.
        while (sections.find()) {
            listed.add(sections.group(1));
            form.put(sections.group(1), "true");
        }
        assertEquals(Set.of("import-settings", "import-users", "import-screen_layouts_playlists_items", "import-grabber",
                "import-rss_messages", "import-file_datas", "import-triggers", "import-key_mapping"), listed);
        String done = new BackupPage(Method.POST, form, new HashMap<>()).getPage();
        assertTrue(done.contains("Backup was restored."), done);

        // Items and playlists, with content in order and the linked playlist linked again
        Map<String, Long> items = new HashMap<>();
        ItemDao.getInstance().getAll().forEach(i -> items.put(i.getDescription(), i.getId()));
        assertEquals(Set.of("Weather", "Photo", "All files in cycle"), items.keySet());
        assertEquals(Map.of("fit", "cover"), ItemDao.getInstance().get(items.get("Photo")).getProperties());
        assertEquals("news/a.jpg", ItemDao.getInstance().get(items.get("Photo")).getFileName());
        Playlist restoredMorning = PlaylistDao.getInstance().getByName("Morning");
        assertEquals(3, restoredMorning.getNumber());
        assertEquals(PlaylistAction.PLAY_ONCE, restoredMorning.getAction());
        // The playlist's sync code is restored, so the lookup by code finds the same playlist.
        assertEquals(restoredMorning.getId(), PlaylistDao.getInstance().getBySyncCode("abc").getId());
        assertEquals(List.of(new Couple<>(items.get("Photo"), 15), new Couple<>(items.get("Weather"), 0)),
                ContentDao.getInstance().getAllItemsSorted(restoredMorning.getId()).stream()
                        .map(c -> new Couple<>(c.getFirst().getId(), c.getSecond())).toList());
        // The linked playlist is named after its item and points at the restored Weather item.
        assertEquals(items.get("Weather"), PlaylistDao.getInstance().getByName("Weather").getLinkedItemId());
        assertNull(restoredMorning.getLinkedItemId());
        List<PlaylistSchedule> audio = PlaylistScheduleDao.getInstance().getAllForPanel(null);
        assertEquals(List.of(PlaylistDao.getInstance().getByName("Music").getId()), audio.stream().map(PlaylistSchedule::getPlaylistId).toList());

        // Layout, panels, schedules
        ScreenLayout layout = ScreenLayoutDao.getInstance().getByName("Lobby");
        // Rotation, interval and the power-off flag come back as they were exported.
        assertEquals(Map.of("", 90, "2", 180), layout.getRotation());
        assertEquals(30f, layout.getInterval());
        assertTrue(layout.isPowerOff());
        List<PanelItem> panels = PanelItemDao.getInstance().getAllForLayout(layout.getId());
        assertEquals(List.of("Main", "Side"), panels.stream().map(PanelItem::getName).toList());
        assertEquals(TransitionType.CROSSFADE, panels.get(0).getAnimationType());
        assertEquals(75.5f, panels.get(0).getWidth());
        assertEquals("2", panels.get(1).getDisplayId());
        assertEquals(Map.of("zoom", "2"), panels.get(1).getProperties());
        // The schedule is found through the restored panel and must point at the restored Morning
        // playlist.
        PlaylistSchedule schedule = PlaylistScheduleDao.getInstance().getAllForPanel(panels.get(0).getId()).get(0);
        assertEquals(restoredMorning.getId(), schedule.getPlaylistId());
        assertEquals(List.of(LocalTime.of(8, 0), LocalTime.of(12, 0), 2, LocalDate.of(2024, 3, 4), false),
                List.of(schedule.getTimeFrom(), schedule.getTimeTo(), schedule.getRecurrenceInterval(), schedule.getDateFrom(), schedule.isSaturday()));
        ScreenLayoutSchedule layoutSchedule = ScreenLayoutScheduleDao.getInstance().getAllForLayout(layout.getId()).get(0);
        assertEquals(List.of(6, -1, true, false, LocalTime.of(18, 0), LocalDate.of(2030, 1, 31)),
                List.of(layoutSchedule.getPriority(), layoutSchedule.getIndexInMonth(), layoutSchedule.isFriday(),
                        layoutSchedule.isMonday(), layoutSchedule.getTimeFrom(), layoutSchedule.getDateTo()));

        // Users, settings, key mapping, triggers, download, RSS, file data
        AccessUser editor = AccessUserDao.getInstance().getByUsername("ed");
        assertEquals(UserRole.USER, editor.getRole());
        assertTrue(ShaPasswordEncryptor.INSTANCE.matches("pw", editor.getPassword()));
        // Settings are reloaded from the restored database before they are read.
        UserSettings.load();
        assertEquals("Lobby screen", UserSettings.DEVICE_NAME.getString());
        assertEquals(9090, UserSettings.HTTP_PORT.getInteger());
        // The password comes back, though the XML never held it as plain text.
        assertEquals("s3cret", UserSettings.MQTT_PASSWORD.getString());
        KeyAction restoredKey = KeyActionDao.getInstance().getAll().stream().filter(k -> k.getKeyCode() == 5000).findFirst().get();
        assertEquals(List.of(KeyAction.Action.CHANGE_TO_PLAYLIST_NUMBER, KeyAction.Action.RESUME, Map.of("number", "3")),
                List.of(restoredKey.getActionDown(), restoredKey.getActionUp(), restoredKey.getProperties()));
        assertEquals("{\"blocks\":[\"timer\"]}", TriggersUtils.loadWorkspace());
        assertEquals("// every minute\nvar counter = 0;", TriggersUtils.loadCode());
        // The "downloads" checkbox of the export form becomes the import-grabber section.
        GrabberData grabber = GrabberDao.getInstance().getAll().get(0);
        assertEquals(List.of("sftp://u:p@host/dir", "remote/", true), List.of(grabber.getUrl(), grabber.getFileName(), grabber.isClearFolder()));
        assertEquals(List.of("Title"), RssServerMessageDao.getInstance().getAll().stream().map(RssServerMessage::getTitle).toList());
        assertEquals("Body & more", RssServerMessageDao.getInstance().getAll().get(0).getDescription());
        FileData restoredFile = FileDataDao.getInstance().getFileData("news/b.jpg");
        // Delete time, time window, sync code and action map all come back for the file.
        assertEquals(List.of(Instant.parse("2030-01-01T10:00:00Z"), LocalTime.of(8, 0), LocalTime.of(9, 30), "S1", Map.of("onEnd", "next")),
                List.of(restoredFile.getDeleteWhen(), restoredFile.getTimeFrom(), restoredFile.getTimeTo(), restoredFile.getSyncCode(), restoredFile.getAction()));
    }

    @Test
    void brokenFilesAreRefusedWithThePageMessageAndChangeNothing() throws Exception {
        openFreshPlayer(tempDir);
        // The number of layouts is kept so the end of the test can show that nothing was changed.
        int layouts = ScreenLayoutDao.getInstance().getAll().size();

        // A file this short is refused for its size before it is parsed.
        assertTrue(upload("<configuration/>".getBytes(StandardCharsets.UTF_8), "c.xml")
                .contains("Backup could not be restored: The file is too small."));
        // The text is repeated so it passes the size check and is refused only when parsed.
        String notXml = upload("this is not a configuration, only some text that is long enough".repeat(2).getBytes(StandardCharsets.UTF_8), "c.xml");
        assertTrue(notXml.contains("Backup could not be restored: File is not a valid configuration"), notXml);
        // A real export with its first itemType set to an unknown value: the file is well formed,
        // but validation refuses it and names the line.
        String wrongType = new String(BackupService.exportToXml(Map.of("screenLayouts", "true"), null), StandardCharsets.UTF_8)
                .replaceFirst("itemType=\"[A-Z_]+\"", "itemType=\"HOLOGRAM\"");
        assertTrue(wrongType.contains("HOLOGRAM"));
        String refused = upload(wrongType.getBytes(StandardCharsets.UTF_8), "c.xml");
        assertTrue(refused.contains("Backup could not be restored: File is not a valid configuration (line"), refused);
        // A refused file offers no import checkboxes.
        assertFalse(refused.contains("import-"));

        // The import step refuses a file no longer in the temp folder
        String gone = new BackupPage(Method.POST, new HashMap<>(Map.of("backup", "../missing.xml", "originalFileName", "c.xml",
                "import-screen_layouts_playlists_items", "true", "delete-screen_layouts_playlists_items", "true")), new HashMap<>()).getPage();
        assertTrue(gone.contains("Backup could not be restored: File is too small"), gone);
        assertEquals(layouts, ScreenLayoutDao.getInstance().getAll().size());
    }

    @Test
    void zipBackupRestoresMediaFilesOnlyInsideTheContentFolder() throws Exception {
        openFreshPlayer(tempDir.resolve("player"));
        RssServerMessageDao.getInstance().create(new RssServerMessage("Zipped", "x", null, null));
        // The message is deleted after the export, so only a successful restore brings it back.
        byte[] xml = BackupService.exportToXml(Map.of("rssMessages", "true"), "With media");
        RssServerMessageDao.getInstance().delete(RssServerMessageDao.getInstance().getAllIds());
        // old.jpg exists only so that delete-media_files can be seen removing it.
        Files.writeString(Path.of(FileConstants.CONTENT_PATH, "old.jpg"), "old");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The zip holds a media file under news, an entry whose path leads out of the folder,
            // and the configuration itself.
            for (Map.Entry<String, byte[]> entry : Map.of("news/a.txt", "news".getBytes(StandardCharsets.UTF_8),
                    "../escaped.txt", "x".getBytes(StandardCharsets.UTF_8), "configuration.xml", xml).entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }

        String listing = upload(zip.toByteArray(), "backup.zip");
        assertTrue(listing.contains("(1x)") && listing.contains("(2x)") && listing.contains("With media"), listing);
        Matcher hidden = Pattern.compile("name='backup' value='([^']+)'").matcher(listing);
        assertTrue(hidden.find());
        String done = new BackupPage(Method.POST, new HashMap<>(Map.of("backup", hidden.group(1), "originalFileName", "backup.zip",
                "import-rss_messages", "true", "import-media_files", "true", "delete-media_files", "true")), new HashMap<>()).getPage();
        assertTrue(done.contains("Backup was restored."), done);
        // The content folder now holds only news: old.jpg was deleted and the escaping entry was
        // not written there.
        assertEquals(List.of("news"), List.of(new File(FileConstants.CONTENT_PATH).list()));
        assertEquals("news", Files.readString(Path.of(FileConstants.CONTENT_PATH, "news", "a.txt")));
        // The escaping entry was not written into the player folder either.
        assertFalse(tempDir.resolve("player/escaped.txt").toFile().exists());
        assertEquals("Zipped", RssServerMessageDao.getInstance().getAll().get(0).getTitle());
        // The kept upload is removed from the temp folder once the restore is done.
        assertFalse(new File(FileConstants.TEMP_PATH, hidden.group(1)).exists());
    }

    @Test
    void importFromDeviceSyncAndCsvIsSkippedWhenUnchangedAndMergesByIdentity() throws Exception {
        openFreshPlayer(tempDir);
        UserSettings.DEVICE_NAME.setValue("Mine");
        GrabberDao.getInstance().create(new GrabberData("http://host/a.zip", "a/", false));
        RssServerMessageDao.getInstance().create(new RssServerMessage("Title", "Body", null, null));
        AccessUserDao.getInstance().create(new AccessUser("Editor", "ed", "x", UserRole.USER));
        // This export leaves out the device name, so an import keeps the player's own name.
        byte[] xml = BackupService.exportToXmlExceptName();
        assertFalse(new String(xml, StandardCharsets.UTF_8).contains("device_name"));
        int playlists = PlaylistDao.getInstance().getAll().size();
        int users = AccessUserDao.getInstance().getAll().size();

        // KEEP: same download, message and user are not added twice, layouts are added
        UserSettings.DEVICE_NAME.setValue("Other");
        // KEEP adds the layouts and playlists again, doubling their count, but skips the download,
        // message and user it already has.
        assertTrue(RestoreService.importFromXml(new ByteArrayInputStream(xml), ConfigImportType.KEEP));
        assertEquals("Other", UserSettings.DEVICE_NAME.getString());
        assertEquals(1, GrabberDao.getInstance().getAll().size());
        assertEquals(1, RssServerMessageDao.getInstance().getAll().size());
        assertEquals(users, AccessUserDao.getInstance().getAll().size());
        assertEquals(2 * playlists, PlaylistDao.getInstance().getAll().size());
        // The same file again is skipped while nothing changed
        assertFalse(RestoreService.importFromXml(new ByteArrayInputStream(xml), ConfigImportType.KEEP));
        assertEquals(2 * playlists, PlaylistDao.getInstance().getAll().size());

        // DELETE replaces layouts, playlists and items; users missing in the file are removed
        AccessUserDao.getInstance().create(new AccessUser("Temp", "temp", "x", UserRole.USER));
        // DELETE replaces layouts, playlists and items, so the playlist count falls back to the
        // original one.
        assertTrue(RestoreService.importFromXml(new ByteArrayInputStream(xml), ConfigImportType.DELETE));
        assertEquals(playlists, PlaylistDao.getInstance().getAll().size());
        assertNull(AccessUserDao.getInstance().getByUsername("temp"));
        assertNotNull(AccessUserDao.getInstance().getByUsername("ed"));
    }
}
