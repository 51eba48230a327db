/*
 * Calls the data-access singletons the way the admin pages do, each test on a freshly loaded
 * database in a JUnit temp folder. The seeded state is therefore known: a "Default layout" with a
 * main panel and one whole-week playlist schedule of priority 2, one screen layout schedule and
 * some key actions. Each test creates rows, reads them back, edits them, then deletes them and
 * checks which related rows go with them. Times are built from MONDAY so weekday and week-in-month
 * rules give the same result on every run.
 */
package sk.dorvedor.slideshow.database.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.DatabaseManager;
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
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * The DAO jobs of the web administration on a fresh database, called as the pages call them.
 * March 2024: the 4th is a Monday, the 29th the last Friday.
 */
class DaoJobsTest {

    /**
     * Because this is a Monday, plusDays(5) is a Saturday and plusDays(7) the next Monday.
     */
    private static final LocalDate MONDAY = LocalDate.of(2024, 3, 4);

    @TempDir
    Path dataFolder;

    @BeforeEach
    void openFreshDatabase() {
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.setFileConstants();
        DatabaseManager.loadDatabase();
    }

    @AfterEach
    void close() {
        DatabaseManager.closeDatabase();
    }

    @Test
    void itemIsCreatedWithLinkedPlaylistRenamedAndDeletedWithIt() throws Exception {
        // A weather item has no file, hence the empty file name.
        Item item = new Item("", ItemType.WEATHER, "Weather");
        item.setProperties(Map.of("weatherCity", "Bratislava", "url", "http://h/?a=1"));
        // createItem returns the new item's id first and the id of a playlist made and linked for
        // it second.
        Couple<Long, Long> ids = ItemService.getInstance().createItem(item);
        long itemId = ids.getFirst();
        long playlistId = ids.getSecond();

        assertEquals(Map.of("weatherCity", "Bratislava", "url", "http://h/?a=1"),
                ItemDao.getInstance().get(itemId).getProperties());
        assertEquals(itemId, PlaylistDao.getInstance().get(playlistId).getLinkedItemId());
        Couple<Item, Integer> content = ContentDao.getInstance().getItem(playlistId, 0);
        assertEquals(itemId, content.getFirst().getId());
        // The item is the linked playlist's entry 0, with a duration of 10.
        assertEquals(10, content.getSecond());

        // ItemFormPage edit
        Item edited = new Item(itemId, "", ItemType.WEATHER, "Weather BA");
        // The edited Item carries no properties, and the update replaces them, so the read-back
        // map is empty. The playlist is renamed by the separate updateNameByLinkedItemId call.
        ItemDao.getInstance().update(edited);
        PlaylistDao.getInstance().updateNameByLinkedItemId(itemId, "Weather BA");
        assertEquals("Weather BA", ItemDao.getInstance().get(itemId).getDescription());
        assertTrue(ItemDao.getInstance().get(itemId).getProperties().isEmpty());
        assertEquals("Weather BA", PlaylistDao.getInstance().get(playlistId).getName());
        assertEquals(List.of(playlistId), PlaylistDao.getInstance().getUsedWithItem(itemId).stream().map(Playlist::getId).toList());
        // The linked playlist has no schedule, so it counts as unused.
        assertFalse(PlaylistScheduleDao.getInstance().isLinkedPlaylistUsed(itemId));

        // Responder /item/delete
        ItemDao.getInstance().delete(itemId);
        assertNull(ItemDao.getInstance().get(itemId));
        assertNull(PlaylistDao.getInstance().get(playlistId));
        assertEquals(0, ContentDao.getInstance().getCount(playlistId));
    }

    @Test
    void playlistContentIsReplacedInOrderAndDeletedWithPlaylist() throws Exception {
        long a = ItemDao.getInstance().create(new Item("a.jpg", ItemType.IMAGE, "A"));
        long b = ItemDao.getInstance().create(new Item("b.jpg", ItemType.IMAGE, "B"));
        Playlist playlist = new Playlist(null, 3, "Morning", MusicType.VIDEO, PlaylistAction.PLAY_ONCE);
        // The sync code is stored through the properties map and is then found by getBySyncCode.
        playlist.getProperties().put("sync_code", "abc");
        long id = PlaylistDao.getInstance().create(playlist);

        Playlist stored = PlaylistDao.getInstance().get(id);
        assertEquals(3, stored.getNumber());
        assertEquals(PlaylistAction.PLAY_ONCE, stored.getAction());
        assertNull(stored.getLinkedItemId());
        assertEquals(id, PlaylistDao.getInstance().getBySyncCode("abc").getId());
        assertEquals(id, PlaylistDao.getInstance().getByNumber(3).getId());
        // The playlist is VIDEO, so an AUDIO filter finds nothing.
        assertTrue(PlaylistDao.getInstance().getAllWithMusicTypes(MusicType.AUDIO.getId()).isEmpty());

        // PlaylistContentFormPage
        ContentDao.getInstance().updatePlaylist(id, List.of(new Couple<>(b, 5), new Couple<>(a, 0)));
        List<Couple<Item, Integer>> sorted = ContentDao.getInstance().getAllItemsSorted(id);
        assertEquals(List.of(b, a), sorted.stream().map(c -> c.getFirst().getId()).toList());
        assertEquals(List.of(5, 0), sorted.stream().map(Couple::getSecond).toList());
        // Entry 1 is a. Index 2 is past the end: get returns null there, while getLength throws
        // instead.
        assertEquals(new Couple<>(a, 0), ContentDao.getInstance().get(id, 1));
        assertNull(ContentDao.getInstance().get(id, 2));
        assertThrows(IllegalArgumentException.class, () -> ContentDao.getInstance().getLength(id, 2));

        // PlaylistFormPage duration of the first entry
        Couple<Long, Integer> first = ContentDao.getInstance().get(id, 0);
        first.setSecond(20);
        ContentDao.getInstance().updatePlaylist(id, List.of(first));
        assertEquals(1, ContentDao.getInstance().getCount(id));
        assertEquals(20, ContentDao.getInstance().getLength(id, 0));

        // Edit without number and sync code
        PlaylistDao.getInstance().update(new Playlist(id, null, "Evening", MusicType.AUDIO, PlaylistAction.LOOP_UNTIL_CHANGE));
        assertNull(PlaylistDao.getInstance().get(id).getNumber());
        assertNull(PlaylistDao.getInstance().getBySyncCode("abc"));
        assertEquals(List.of(id), PlaylistDao.getInstance().getAllWithMusicTypes(MusicType.AUDIO.getId()).stream().map(Playlist::getId).toList());

        // Responder /playlist/delete
        PlaylistDao.getInstance().delete(id);
        assertNull(PlaylistDao.getInstance().get(id));
        assertEquals(0, ContentDao.getInstance().getCount(id));
        assertEquals("B", ItemDao.getInstance().get(b).getDescription());
    }

    @Test
    void playlistSchedulesOfPanelAreSavedAndChosenAtTime() throws Exception {
        // The seeded layout's main panel starts with a single whole-week schedule, whose playlist
        // serves as the fallback below.
        ScreenLayout layout = ScreenLayoutDao.getInstance().getByName("Default layout");
        int panel = PanelItemDao.getInstance().getMainForLayout(layout.getId()).getId();
        List<PlaylistSchedule> schedules = PlaylistScheduleDao.getInstance().getAllForPanel(panel);
        long defaultPlaylist = schedules.get(0).getPlaylistId();
        long news = PlaylistDao.getInstance().create(new Playlist(null, MusicType.VIDEO, "News", PlaylistAction.LOOP_INDEFINITELY));

        // PlaylistSchedulePage: weekday mornings over the default whole-week schedule
        PlaylistSchedule morning = new PlaylistSchedule(news, (long) panel, 5);
        morning.setTimeFrom(LocalTime.of(8, 0));
        morning.setTimeTo(LocalTime.of(12, 0));
        morning.setSaturday(false);
        morning.setSunday(false);
        PlaylistScheduleDao.getInstance().updateAll(List.of(schedules.get(0), morning), (long) panel);
        schedules = PlaylistScheduleDao.getInstance().getAllForPanel(panel);
        // Schedules come back in descending priority: the new 5, then the seeded 2.
        assertEquals(List.of(5, 2), schedules.stream().map(PlaylistSchedule::getPriority).toList());
        assertTrue(PlaylistScheduleDao.getInstance().isPlaylistUsed(news));

        PlaylistScheduleDao dao = PlaylistScheduleDao.getInstance();
        // At 12:00:30 the morning row still matches, so the end time holds for the whole 12:00
        // minute. At 12:01 the default applies.
        assertEquals(new Couple<>(news, 5), dao.getPlaylistForDateTime(MONDAY.atTime(12, 0, 30), panel));
        assertEquals(new Couple<>(defaultPlaylist, 2), dao.getPlaylistForDateTime(MONDAY.atTime(12, 1), panel));
        // Five days after MONDAY is Saturday, which the morning row excludes, so the default wins
        // at 09:00.
        assertEquals(new Couple<>(defaultPlaylist, 2), dao.getPlaylistForDateTime(MONDAY.plusDays(5).atTime(9, 0), panel));
        // A null panel means the audio schedules, and there are none yet, so both values are null.
        assertEquals(new Couple<>(null, null), dao.getPlaylistForDateTime(MONDAY.atTime(9, 0), null));

        // A start without end plays once at that minute, above the minimal priority
        PlaylistSchedule once = new PlaylistSchedule(news, (long) panel, 6);
        once.setTimeFrom(LocalTime.of(10, 0));
        once.setTimeTo(null);
        // A row with a start and no end is left out of getPlaylistForDateTime and answered only by
        // the Once query.
        dao.insert(once);
        // The Once query matches only the 10:00 minute and only rows whose priority clears the
        // given minimum: priority 6 passes with 5, fails with 7, and 10:01 finds nothing.
        assertEquals(new Couple<>(news, 6), dao.getPlaylistForDateTimeOnce(MONDAY.atTime(10, 0), panel, 5));
        assertEquals(new Couple<>(null, null), dao.getPlaylistForDateTimeOnce(MONDAY.atTime(10, 0), panel, 7));
        assertEquals(new Couple<>(null, null), dao.getPlaylistForDateTimeOnce(MONDAY.atTime(10, 1), panel, 5));

        // AudioPlaylistSchedulePage keeps its schedules apart from the panel's
        dao.updateAll(List.of(new PlaylistSchedule(defaultPlaylist, null, 1)), null);
        assertEquals(3, dao.getAllForPanel(panel).size());
        assertEquals(new Couple<>(defaultPlaylist, 1), dao.getPlaylistForDateTime(MONDAY.atTime(9, 0), null));
        // Saving back the rows just read keeps the same answer, so a round trip loses nothing.
        dao.updateAll(dao.getAllForPanel(null), null);
        assertEquals(new Couple<>(defaultPlaylist, 1), dao.getPlaylistForDateTime(MONDAY.atTime(9, 0), null));

        // Saving the page without the default row and the once row deletes them
        PlaylistSchedule savedMorning = dao.getAllForPanel(panel).stream().filter(s -> s.getPriority() == 5).findFirst().get();
        savedMorning.setTimeTo(LocalTime.of(13, 0));
        dao.updateAll(List.of(savedMorning), (long) panel);
        assertEquals(1, dao.getAllForPanel(panel).size());
        // The extended end of 13:00 now covers 12:30. At 13:01 nothing matches, and with the
        // default row gone there is no fallback.
        assertEquals(new Couple<>(news, 5), dao.getPlaylistForDateTime(MONDAY.atTime(12, 30), panel));
        assertEquals(new Couple<>(null, null), dao.getPlaylistForDateTime(MONDAY.atTime(13, 1), panel));
        assertEquals(1, dao.getAllForPanel(null).size());
    }

    @Test
    void screenLayoutWithPanelsIsSavedClonedAndDeleted() throws Exception {
        // Rotation is stored per output name and read back as the same map.
        ScreenLayout layout = new ScreenLayout("Lobby", Map.of("HDMI-1", 90), 0, false, false);
        int id = ScreenLayoutDao.getInstance().create(layout);
        assertEquals(Map.of("HDMI-1", 90), ScreenLayoutDao.getInstance().get(id).getRotation());
        layout.setId(id);
        layout.setName("Hall");
        ScreenLayoutDao.getInstance().update(layout);
        assertEquals("Hall", ScreenLayoutDao.getInstance().get(id).getName());

        // ScreenLayoutFormPage saves all panels of the layout at once
        PanelItem main = new PanelItem(id, "Main", "#000000", 0, 0, 75.5f, 100, true, TransitionType.CROSSFADE, 500, null);
        main.setDisplayOrder(1);
        PanelItem side = new PanelItem(id, "Side", "#ffffff", 75.5f, 0, 24.5f, 100, false, null, 0, "2");
        // The main panel has display order 1 and the side panel does not, and getAllForLayout
        // lists Side first. updateAll also writes the new ids into the passed objects, which later
        // lines read through getId.
        PanelItemDao.getInstance().updateAll(id, List.of(main, side));
        List<PanelItem> panels = PanelItemDao.getInstance().getAllForLayout(id);
        assertEquals(List.of("Side", "Main"), panels.stream().map(PanelItem::getName).toList());
        // The side panel was saved with a null transition and reads back as TransitionType.NONE.
        assertEquals(TransitionType.NONE, panels.get(0).getAnimationType());
        assertEquals(75.5f, panels.get(1).getWidth());
        assertEquals(main.getId(), PanelItemDao.getInstance().getMainForLayout(id).getId());
        assertEquals(List.of("Main"), PanelItemDao.getInstance().getAllForLayoutAndDisplay(id, "1", true).stream().map(PanelItem::getName).toList());
        assertEquals(List.of("Side"), PanelItemDao.getInstance().getAllForLayoutAndDisplay(id, "2", false).stream().map(PanelItem::getName).toList());

        // A panel left out of the form is deleted with its playlist schedules
        long playlist = PlaylistDao.getInstance().getAll().get(0).getId();
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(playlist, (long) side.getId(), 3));
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(playlist, (long) main.getId(), 3));
        // Saving the layout with only the main panel deletes the side panel together with its
        // schedule. The main panel's schedule stays.
        PanelItemDao.getInstance().updateAll(id, List.of(main));
        assertNull(PanelItemDao.getInstance().getById(side.getId()));
        assertTrue(PlaylistScheduleDao.getInstance().getAllForPanel(side.getId()).isEmpty());

        // Clone: a new layout whose panels copy the schedules of the originals
        int cloneId = ScreenLayoutDao.getInstance().create(new ScreenLayout("Clone", Map.of(), 0, false, false));
        PanelItem clonedMain = new PanelItem(cloneId, "Main", "#000000", 0, 0, 100, 100, true, TransitionType.NONE, 0, null);
        PanelItemDao.getInstance().updateAll(cloneId, List.of(clonedMain));
        // Cloning is done in steps: a new layout, its panels saved, then each original panel's
        // schedules copied onto its clone.
        PlaylistScheduleDao.getInstance().copyBetweenPanels((long) main.getId(), (long) clonedMain.getId());
        assertEquals(playlist, PlaylistScheduleDao.getInstance().getAllForPanel(clonedMain.getId()).get(0).getPlaylistId());

        // ScreenSaverPage
        ScreenLayoutDao.getInstance().setScreenSaver((long) id);
        assertEquals(id, ScreenLayoutDao.getInstance().getScreenSaver().getId());
        ScreenLayoutDao.getInstance().unsetScreenSaver();
        assertNull(ScreenLayoutDao.getInstance().getScreenSaver());

        // Responder /screen_layout/delete
        ScreenLayoutDao.getInstance().delete(id);
        assertNull(ScreenLayoutDao.getInstance().get(id));
        assertNull(PanelItemDao.getInstance().getById(main.getId()));
        assertEquals(1, PlaylistScheduleDao.getInstance().getAllForPanel(clonedMain.getId()).size());
    }

    @Test
    void screenLayoutSchedulesReplaceTheTableAndChooseLayoutAtTime() throws Exception {
        ScreenLayoutScheduleDao dao = ScreenLayoutScheduleDao.getInstance();
        int defaultLayout = ScreenLayoutDao.getInstance().getByName("Default layout").getId();
        int lobby = ScreenLayoutDao.getInstance().create(new ScreenLayout("Lobby", Map.of(), 0, false, false));
        int sale = ScreenLayoutDao.getInstance().create(new ScreenLayout("Sale", Map.of(), 0, false, false));
        List<ScreenLayoutSchedule> schedules = dao.getAll();
        // The fresh database seeds exactly one layout schedule, the default layout's.
        assertEquals(1, schedules.size());

        // Runs from 18:00 until a date one week after MONDAY. No weekdays are set on it, and it is
        // expected to match Monday evening.
        ScreenLayoutSchedule evening = new ScreenLayoutSchedule(lobby, 5);
        evening.setTimeFrom(LocalTime.of(18, 0));
        evening.setDateTo(MONDAY.plusDays(7));
        ScreenLayoutSchedule lastFriday = new ScreenLayoutSchedule();
        lastFriday.setScreenLayoutId(sale);
        lastFriday.setPriority(6);
        lastFriday.setTimeFrom(LocalTime.MIDNIGHT);
        lastFriday.setTimeTo(LocalTime.of(23, 59));
        lastFriday.setFriday(true);
        // Combined with the Friday flag, -1 picks the last Friday of the month: the 29th matches
        // while the 22nd, an earlier Friday, falls back to the default.
        lastFriday.setIndexInMonth(-1);
        dao.updateAll(List.of(schedules.get(0), evening, lastFriday));
        // Rows come back in descending priority, 6, 5, 2, and getAllLayouts gives the distinct
        // layouts they use.
        assertEquals(List.of(6, 5, 2), dao.getAll().stream().map(ScreenLayoutSchedule::getPriority).toList());
        assertEquals(Set.of(defaultLayout, lobby, sale), dao.getAllLayouts());

        // At 18:00 the evening row (5) beats the default (2). One minute earlier only the default
        // applies.
        assertEquals(lobby, dao.getLayoutForDateTime(MONDAY.atTime(18, 0)));
        assertEquals(defaultLayout, dao.getLayoutForDateTime(MONDAY.atTime(17, 59)));
        // Eight days on is past the evening row's end date, so the default returns at 19:00.
        assertEquals(defaultLayout, dao.getLayoutForDateTime(MONDAY.plusDays(8).atTime(19, 0)));
        assertEquals(sale, dao.getLayoutForDateTime(LocalDateTime.of(2024, 3, 29, 10, 0)));
        assertEquals(defaultLayout, dao.getLayoutForDateTime(LocalDateTime.of(2024, 3, 22, 10, 0)));

        // The page posts every row; rows left out are deleted whatever their layout
        dao.updateAll(List.of(dao.getAllForLayout(lobby).get(0)));
        assertEquals(Set.of(lobby), dao.getAllLayouts());
        assertNull(dao.getLayoutForDateTime(MONDAY.atTime(10, 0)));
        dao.deleteAllForLayout(lobby);
        assertTrue(dao.getAll().isEmpty());
    }

    @Test
    void keyActionIsMergedByKeyCodeAndDeleted() throws Exception {
        KeyActionDao dao = KeyActionDao.getInstance();
        int defaults = dao.getAll().size();
        KeyAction action = new KeyAction();
        // Key code 5000 is not among the seeded actions, so the first save inserts a new row.
        action.setKeyCode(5000);
        action.setActionDown(KeyAction.Action.CHANGE_TO_PLAYLIST_NUMBER);
        action.setProperties(Map.of("number", "4"));
        dao.insertOrUpdate(List.of(action));
        KeyAction stored = dao.getAll().stream().filter(k -> k.getKeyCode() == 5000).findFirst().get();
        assertEquals(Map.of("number", "4"), stored.getProperties());
        // No up action was set, so it reads back as null.
        assertNull(stored.getActionUp());

        action.setActionDown(KeyAction.Action.PAUSE);
        action.setActionUp(KeyAction.Action.RESUME);
        action.setProperties(null);
        // The second save finds the same key code and updates that row. The total grows by one
        // only, and null properties read back as an empty map.
        dao.insertOrUpdate(List.of(action));
        List<KeyAction> all = dao.getAll();
        assertEquals(defaults + 1, all.size());
        stored = all.stream().filter(k -> k.getKeyCode() == 5000).findFirst().get();
        assertEquals(KeyAction.Action.PAUSE, stored.getActionDown());
        assertEquals(KeyAction.Action.RESUME, stored.getActionUp());
        assertTrue(stored.getProperties().isEmpty());

        // Rows are deleted by key code, which restores the seeded count.
        dao.delete(5000);
        assertEquals(defaults, dao.getAll().size());
    }

    @Test
    void rssMessagesAreEditedAndOnlyCurrentOnesServed() throws Exception {
        RssServerMessageDao dao = RssServerMessageDao.getInstance();
        // Each window is placed one hour (3,600,000 ms) around this moment, far from any boundary.
        long now = System.currentTimeMillis();
        dao.create(new RssServerMessage(null, "Title", "Body", null, null));
        long id = dao.getAll().get(0).getId();
        dao.update(new RssServerMessage(id, "New title", "Body", null, null));
        assertEquals("New title", dao.getById(id).getTitle());
        // A message created without dates keeps a null start after an update.
        assertNull(dao.getById(id).getStartWhen());

        dao.create(List.of(
                new RssServerMessage("Ended", "x", null, new Date(now - 3_600_000)),
                new RssServerMessage("Coming", "x", new Date(now + 3_600_000), null),
                new RssServerMessage("Running", "x", new Date(now - 3_600_000), new Date(now + 3_600_000))));
        // A null start or end leaves that side open, so "New title" is current. "Ended" is over
        // and "Coming" has not begun.
        assertEquals(Set.of("New title", "Running"), Set.copyOf(dao.getAllCurrent().stream().map(RssServerMessage::getTitle).toList()));
        RssServerMessage coming = dao.getAll().stream().filter(m -> m.getTitle().equals("Coming")).findFirst().get();
        // Stored times keep whole seconds only. For example, a millisecond value ending in 456
        // reads back ending in 000, and the integer division reproduces that.
        assertEquals((now + 3_600_000) / 1000 * 1000, coming.getStartWhen().getTime());

        dao.delete(id);
        assertNull(dao.getById(id));
        assertEquals(3, dao.getAll().size());
    }

    @Test
    void grabberDataIsAddedEditedFoundByPrefixAndDeleted() throws Exception {
        GrabberDao dao = GrabberDao.getInstance();
        dao.create(new GrabberData(null, "sftp://u:p@host:22/dir", "remote/", true));
        GrabberData stored = dao.getAll().get(0);
        assertEquals("remote/", stored.getFileName());
        assertTrue(stored.isClearFolder());

        dao.update(new GrabberData(stored.getId(), "webdav://https://u:p@host/dav", "dav/", false));
        assertFalse(dao.getById(stored.getId()).isClearFolder());
        // The stored URL is matched by its start, so after the update the old scheme prefix finds
        // nothing.
        assertEquals(stored.getId(), dao.getByUrlPrefix("webdav://").getId());
        assertNull(dao.getByUrlPrefix("sftp://"));

        dao.delete(stored.getId());
        // Deleting the only grabber leaves the table empty.
        assertTrue(dao.getAll().isEmpty());
    }

    @Test
    void fileDataSchedulesWhenFilesPlayAndAreDeleted() throws Exception {
        FileDataDao dao = FileDataDao.getInstance();
        long now = System.currentTimeMillis();
        // ScheduleCommand: not found, so created
        assertNull(dao.getFileData("/News/a.jpg"));
        FileData later = new FileData("/News/a.jpg");
        later.setStartWhen(Instant.ofEpochMilli(now + 3_600_000));
        dao.create(later);
        FileData window = new FileData("/news/b.jpg");
        window.setTimeFrom(LocalTime.of(8, 0));
        window.setTimeTo(LocalTime.of(9, 0));
        window.getAction().put("onEnd", "next");
        window.setSyncCode("S1");
        dao.create(window);
        dao.create(new FileData("/news/c.jpg"));

        // Prefixes match regardless of case, and names come back lower-cased. At 10:00, a is
        // excluded because it starts in an hour and b because it is outside its 08:00–09:00
        // window. c has no limits and plays.
        assertEquals(Set.of("/news/a.jpg", "/news/b.jpg"), dao.getFileNamesDontPlay(List.of("/NEWS/"), now, LocalTime.of(10, 0)));
        // At 08:30, b is inside its window, so only a is held back.
        assertEquals(Set.of("/news/a.jpg"), dao.getFileNamesDontPlay(List.of("/news/"), now, LocalTime.of(8, 30)));
        assertEquals(Map.of("onEnd", "next"), dao.getFileData("/news/b.jpg").getAction());
        assertEquals("/news/b.jpg", dao.getFileNameBySyncCode("S1"));

        // An underscore matches only itself
        assertNull(dao.getFileData("/news/a_jpg"));
        // Found whatever the case, edited under its id
        FileData stored = dao.getFileData("/news/A.JPG");
        stored.setStartWhen(null);
        dao.update(stored);
        assertEquals(Set.of(), dao.getFileNamesDontPlay(List.of("/news/"), now, LocalTime.of(8, 30)));

        // Grabbers and uploads: createOrUpdate keeps the stored row
        FileData expiring = new FileData("/NEWS/a.jpg", null, Instant.ofEpochMilli(now - 1000));
        // The name differs from the stored row only in case, so createOrUpdate updates that row.
        // It keeps the id and the original spelling "/News/a.jpg" and sets a delete time one
        // second in the past.
        dao.createOrUpdate(expiring);
        assertEquals(3, dao.getAll().size());
        // Only that row has a delete time before now, so it alone is due.
        List<FileData> due = List.copyOf(dao.getAllDeleteBeforeDate(now));
        assertEquals(1, due.size());
        assertEquals(stored.getId(), due.get(0).getId());
        assertEquals("/News/a.jpg", due.get(0).getFileName());

        // FileDataChecker deletes by id, RmCommand by name
        dao.delete(due.get(0).getId());
        // Delete by id and delete by name both remove their rows, leaving only c.
        dao.delete("/news/b.jpg");
        assertEquals(List.of("/news/c.jpg"), dao.getAll().stream().map(FileData::getFileName).toList());
    }
}
