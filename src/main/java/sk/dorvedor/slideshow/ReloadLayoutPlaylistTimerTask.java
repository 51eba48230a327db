/*
 * Periodic task that re-resolves the current screen layout on every run and, at most once per
 * wall-clock minute, lets scheduled one-time playlists take over panels. Layout resolution either
 * runs inline or is queued on the main item thread when the refresh-wait setting is on. The minute
 * check then walks every panel thread, reads the priority of its current playlist and asks the
 * schedule DAO for a one-time playlist above that priority.
 */
package sk.dorvedor.slideshow;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.playlist.EmptyPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.EntityPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.PlayOnceEntityPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Renews actual screen layout and, once per minute of time, one time playlists for panels
 *
 */
public class ReloadLayoutPlaylistTimerTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(ReloadLayoutPlaylistTimerTask.class);

    /**
     * Minute of the last playlist check, truncated to whole minutes. It is null until the first
     * run, so the first run always checks.
     */
    private LocalDateTime lastProcessedTime;

    @Override
    public void run() {
        // Truncated to the minute: runs at 10:15:07 and 10:15:42 both yield 10:15:00, so only the
        // first of them reaches the playlist check.
        final LocalDateTime now = LocalDateTime.now().withNano(0).withSecond(0);
        if (UserSettings.SCREEN_LAYOUT_REFRESH_WAIT.getBoolean()) {
            final DisplayItemThread mainItemThread = PlatformDependentFactory.getMainItemThread();

            if (mainItemThread != null) {
                // Queued on the main item thread instead of running here; when there is no main
                // thread, the layout is resolved immediately instead.
                mainItemThread.addToRunEventually(() -> CurrentScreenLayoutResolver.resolveCurrentLayout(true));
            } else {
                CurrentScreenLayoutResolver.resolveCurrentLayout(true);
            }
        } else {
            CurrentScreenLayoutResolver.resolveCurrentLayout(true);
        }

        if (now.equals(lastProcessedTime)) {
            return;
        }
        lastProcessedTime = now;
        for (final var itemThread : PlatformDependentFactory.getAllItemThreads()) {
            if (itemThread.getSecond() != null) {
                checkPanelPlaylist(itemThread);
            }
        }
    }

    private void checkPanelPlaylist(final Couple<PanelItem, ItemThread> itemThread) {
        try {
            final var currentPlaylist = itemThread.getSecond().getCurrentPlaylistResolver().getCurrentPlaylist();
            final int currentPriority;
            if (currentPlaylist instanceof EntityPlaylistWrapper) {
                currentPriority = ((EntityPlaylistWrapper) currentPlaylist).getPriority();
            } else if (currentPlaylist instanceof EmptyPlaylistWrapper) {
                currentPriority = 0;
            } else {
                // Other kinds of playlists are not replaced
                return;
            }
            final Integer panelItemId = itemThread.getFirst() != null ? itemThread.getFirst().getId() : null;
            // Asks for a one-time schedule at the processed minute with a priority above the
            // current one: an entity playlist of priority 3 asks for 4, and an empty playlist asks
            // for 1.
            final var newPlaylist = PlaylistScheduleDao.getInstance().getPlaylistForDateTimeOnce(lastProcessedTime, panelItemId, currentPriority + 1);
            if (newPlaylist.getFirst() != null) {
                final Playlist playlist = PlaylistDao.getInstance().get(newPlaylist.getFirst());
                final PlaylistWrapper playlistWrapper = new PlayOnceEntityPlaylistWrapper(playlist);
                itemThread.getSecond().getCurrentPlaylistResolver().setPlaylist(playlistWrapper, "One time playlist");
            }
        } catch (final Exception ex) {
            LOG.error("Can't get data from database", ex);
        }
    }
}
