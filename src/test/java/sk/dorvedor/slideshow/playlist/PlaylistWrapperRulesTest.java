/*
 * Exercises the playlist wrappers that item threads ask for the next item and for whether to keep
 * playing, against a fresh database in a temporary folder. Each test starts from the default
 * layout's main panel and a looping playlist of image items A, B and C, 1, 2 and 3 s long. The
 * helpers create playlists through the DAOs, schedule one on that panel, and walk a wrapper in a
 * direction for a number of steps, recording description@position. CurrentPlaylistResolver is
 * driven directly to show that numbered set playlists chain one to the next and that the resolver
 * then falls back to the schedule.
 */
package sk.dorvedor.slideshow.playlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.Initializer;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * The next-item and still-play rules of the playlist wrappers that the item threads walk.
 */
class PlaylistWrapperRulesTest {

    @TempDir
    Path folder;
    private int panel;
    private Playlist three;

    @BeforeEach
    void freshDatabase() throws Exception {
        FileConstants.MAIN_PATH = folder + "/";
        FileConstants.INTERNAL_PATH = folder.resolve("internal") + "/";
        FileConstants.setFileConstants();
        // Every test gets a new database file under its own temp folder, so playlists and
        // schedules never carry over between tests.
        DatabaseManager.loadDatabase();
        Initializer.setLocalization();
        // The test relies on loadDatabase having created a layout named "Default layout" with a
        // main panel.
        panel = PanelItemDao.getInstance().getMainForLayout(ScreenLayoutDao.getInstance().getByName("Default layout").getId()).getId();
        three = playlist(null, "Three", PlaylistAction.LOOP_INDEFINITELY, "A", "B", "C");
    }

    @AfterEach
    void close() {
        DatabaseManager.closeDatabase();
    }

    @Test
    void entityPlaylistCyclesBothWaysWhileItIsScheduled() throws Exception {
        EntityPlaylistWrapper wrapper = new EntityPlaylistWrapper(panel, three, 2);
        // Going forward wraps from C back to A.
        assertEquals(List.of("A@0", "B@1000", "C@2000", "A@0"), walk(wrapper, 1, 4));
        // From A, a step of -1 goes back to C, and a step of 0 gives C again.
        assertEquals(List.of("C@2000", "C@2000"), List.of(walk(wrapper, -1, 1).get(0), walk(wrapper, 0, 1).get(0)));
        // Lengths come from the playlist content: 1, 2, 3 s
        assertEquals(3, wrapper.getNext(0).getLength());

        // The looping wrapper plays only while its playlist is scheduled on the panel; none is
        // scheduled until the next line.
        assertFalse(wrapper.shouldStillPlay());
        schedule(three);
        assertTrue(wrapper.shouldStillPlay());
        // A playlist with no items gives null rather than an item.
        assertNull(new EntityPlaylistWrapper(panel, playlist(null, "Empty", PlaylistAction.LOOP_INDEFINITELY), 2).getNext(1));
    }

    @Test
    void playOnceEndsAfterItsLastItemOrFolderAndMoveNextGoesOnByNumber() throws Exception {
        PlayOnceEntityPlaylistWrapper once = new PlayOnceEntityPlaylistWrapper(three);
        // After two of three items a play-once playlist still plays; taking the third ends it.
        walk(once, 1, 2);
        assertTrue(once.shouldStillPlay());
        walk(once, 1, 1);
        assertFalse(once.shouldStillPlay());

        // A single folder item ends when the resolver reports its files done
        Playlist folderPlaylist = playlist(null, "Folder", PlaylistAction.PLAY_ONCE);
        ContentDao.getInstance().updatePlaylist(folderPlaylist.getId(),
                List.of(new Couple<>(ItemDao.getInstance().create(new Item("*", ItemType.ALPHABETICALLY, "All")), 5)));
        PlayOnceEntityPlaylistWrapper folderOnce = new PlayOnceEntityPlaylistWrapper(folderPlaylist);
        // Taking the folder item three times does not end the wrapper; only setFinishedItem does.
        walk(folderOnce, 1, 3);
        assertTrue(folderOnce.shouldStillPlay());
        folderOnce.setFinishedItem();
        assertFalse(folderOnce.shouldStillPlay());

        // Numbers 1 and 2 link the two playlists: after its single item, "First" moves on to the
        // playlist numbered 2.
        Playlist first = playlist(1, "First", PlaylistAction.PLAY_ONCE_MOVE_NEXT, "A");
        playlist(2, "Second", PlaylistAction.PLAY_ONCE, "B");
        CurrentPlaylistResolver resolver = new CurrentPlaylistResolver(null, panel);
        PlaylistWrapper firstWrapper = resolver.createPlaylistWrapper(first);
        // Makes the wrapper current, and the resolver returns that same wrapper while it still
        // plays.
        resolver.setPlaylistWrapperInternally(firstWrapper);
        assertSame(firstWrapper, resolver.resolveCurrentPlaylist());
        walk(firstWrapper, 1, 1);
        // Once A has played, the resolver looks up playlist 2 and wraps it by its own PLAY_ONCE
        // action.
        PlaylistWrapper second = resolver.resolveCurrentPlaylist();
        assertEquals(PlayOnceEntityPlaylistWrapper.class, second.getClass());
        assertEquals(List.of("B@0"), walk(second, 1, 1));
        // No playlist 3: back to the schedule
        assertEquals(EntityPlaylistWrapper.class, resolver.resolveCurrentPlaylist().getClass());
        assertFalse(resolver.isSetPlaylist());
    }

    @Test
    void setPlaylistsGetTheWrapperOfTheirActionAndEndByItsRule() throws Exception {
        CurrentPlaylistResolver resolver = new CurrentPlaylistResolver(null, panel);
        // The wrapper class expected for each playlist action.
        Map<PlaylistAction, Class<?>> wrappers = Map.of(PlaylistAction.PLAY_ONCE, PlayOnceEntityPlaylistWrapper.class,
                PlaylistAction.PLAY_ONCE_MOVE_NEXT, PlayOnceMoveNextEntityPlaylistWrapper.class,
                PlaylistAction.LOOP_UNTIL_CHANGE, IgnoreChangeUntilScheduleEntityPlaylistWrapper.class,
                PlaylistAction.LOOP_UNTIL_TIMEOUT, TimeoutEntityPlaylistWrapper.class,
                PlaylistAction.LOOP_INDEFINITELY, IgnoreChangeEntityPlaylistWrapper.class);
        wrappers.forEach((action, wrapper) -> {
            try {
                // The same playlist id is rebuilt with each action, and the action name labels any
                // failure.
                assertEquals(wrapper, resolver.createPlaylistWrapper(new Playlist(three.getId(), null, "Three", MusicType.VIDEO, action))
                        .getClass(), action.name());
            } catch (Exception ex) {
                // The forEach lambda cannot throw checked exceptions, so failures are rethrown as
                // assertion errors.
                throw new AssertionError(ex);
            }
        });

        // Loop until change: until another playlist is scheduled
        IgnoreChangeUntilScheduleEntityPlaylistWrapper untilChange = new IgnoreChangeUntilScheduleEntityPlaylistWrapper(panel, three,
                PlaylistScheduleDao.getInstance().getPlaylistForDateTime(LocalDateTime.now(), panel).getFirst());
        assertTrue(untilChange.shouldStillPlay());
        // Loop indefinitely: whatever the schedule says, until the playlist has nothing to play
        IgnoreChangeEntityPlaylistWrapper indefinitely = new IgnoreChangeEntityPlaylistWrapper(three);
        // Scheduling "Other" ends the loop-until-change wrapper but not the loop-indefinitely one.
        schedule(playlist(null, "Other", PlaylistAction.LOOP_INDEFINITELY, "D"));
        assertFalse(untilChange.shouldStillPlay());
        walk(indefinitely, 1, 4);
        assertTrue(indefinitely.shouldStillPlay());
        // Emptying the playlist's content and taking one more item ends the loop; the content is
        // read again, not kept from when the wrapper was built.
        ContentDao.getInstance().updatePlaylist(three.getId(), List.of());
        indefinitely.getNext(1);
        assertFalse(indefinitely.shouldStillPlay());

        assertTrue(new TimeoutEntityPlaylistWrapper(three, 60).shouldStillPlay());
        // A zero timeout has already run out when the wrapper is built.
        assertFalse(new TimeoutEntityPlaylistWrapper(three, 0).shouldStillPlay());

        Item item = new Item("a.png", ItemType.IMAGE, "A");
        InfiniteItemPlaylistWrapper infinite = new InfiniteItemPlaylistWrapper(item, MusicType.NONE, 5);
        walk(infinite, 1, 2);
        // The new length applies to items taken after this; going back still returns the same item
        // at position 0.
        infinite.setLength(9);
        PlaylistWrapper.NextItem again = infinite.getNext(-1);
        assertEquals(List.of(item, 9, 0), List.of(again.getItem(), again.getLength(), again.getPosition()));
        assertTrue(infinite.shouldStillPlay());

        SingleItemPlaylistWrapper single = new SingleItemPlaylistWrapper(item, 4, MusicType.NONE);
        assertTrue(single.shouldStillPlay());
        // The single item comes with its given length, and once taken the wrapper stops playing.
        assertEquals(4, single.getNext(1).getLength());
        assertFalse(single.shouldStillPlay());
    }

    /**
     * Description and position of the next items, taken steps times.
     */
    private static List<String> walk(PlaylistWrapper wrapper, int forward, int steps) {
        // Fails with a NullPointerException if the wrapper returns null, so only walk wrappers
        // that have items.
        List<String> result = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            PlaylistWrapper.NextItem next = wrapper.getNext(forward);
            result.add(next.getItem().getDescription() + "@" + next.getPosition());
        }
        return result;
    }

    /**
     * A playlist of image items with the descriptions, 1, 2, 3... s long.
     */
    private static Playlist playlist(Integer number, String name, PlaylistAction action, String... items) throws Exception {
        // A null number leaves the playlist outside the chain that PLAY_ONCE_MOVE_NEXT follows.
        long id = PlaylistDao.getInstance().create(new Playlist(null, number, name, MusicType.VIDEO, action));
        List<Couple<Long, Integer>> content = new ArrayList<>();
        for (String description : items) {
            // The length of each item is its place in the list: the 1st gets 1 s, the 2nd 2 s, the
            // 3rd 3 s.
            content.add(new Couple<>(ItemDao.getInstance().create(new Item(description + ".png", ItemType.IMAGE, description)), content.size() + 1));
        }
        ContentDao.getInstance().updatePlaylist(id, content);
        // Read back so the entity carries the id the database assigned.
        return PlaylistDao.getInstance().get(id);
    }

    private void schedule(Playlist playlist) throws Exception {
        // Hands updateAll a list holding only this playlist for the panel, which replaces what was
        // scheduled there, as the loop-until-change checks rely on.
        PlaylistScheduleDao.getInstance().updateAll(List.of(new PlaylistSchedule(playlist.getId(), (long) panel, 2)), (long) panel);
    }
}
