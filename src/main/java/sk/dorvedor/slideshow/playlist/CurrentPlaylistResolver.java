package sk.dorvedor.slideshow.playlist;

import java.sql.SQLException;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Resolves which playlist should be currently played.
 *
 */
public class CurrentPlaylistResolver {

    private static final Logger LOG = LoggerFactory.getLogger(CurrentPlaylistResolver.class);

    private final ItemThread itemThread;
    private final Integer panelItemId;
    private final boolean audio;

    /**
     * Wrapper of currently set playlist.
     */
    private PlaylistWrapper currentPlaylist = null;

    /**
     * Resolver for a visual panel. With a null panelItemId, resolveCurrentPlaylist always returns
     * an empty wrapper and never reads the schedule.
     */
    public CurrentPlaylistResolver(ItemThread itemThread, Integer panelItemId) {
        this.itemThread = itemThread;
        this.panelItemId = panelItemId;
        this.audio = false;
    }

    /**
     * Resolver for audio. It has no panel id, so schedule lookups are made with a null
     * panelItemId.
     */
    public CurrentPlaylistResolver(ItemThread itemThread) {
        this.itemThread = itemThread;
        this.panelItemId = null;
        this.audio = true;
    }

    /**
     * Get playlist that should be played at the moment.
     *
     * @return
     */
    public PlaylistWrapper resolveCurrentPlaylist() {
        // A non-audio resolver without a panel has no schedule. A new empty wrapper is returned on
        // each call and is never stored.
        if (panelItemId == null && !audio) {
            return new EmptyPlaylistWrapper(null, audio);
        }
        // The schedule is read only when no wrapper is set or the current one says it should stop.
        // shouldStillPlay may itself swap currentPlaylist (PlayOnceMoveNext does so and returns
        // true), and the swapped wrapper is then returned.
        if (currentPlaylist == null || !currentPlaylist.shouldStillPlay()) {
            try {
                Couple<Long, Integer> playlistForTime = PlaylistScheduleDao.getInstance().getPlaylistForDateTime(LocalDateTime.now(), panelItemId);
                if (playlistForTime.getFirst() == null) { //no playlist in schedule
                    currentPlaylist = new EmptyPlaylistWrapper(panelItemId, audio);
                } else { //get playlist entity
                    // The second value of the schedule result is the priority kept by the wrapper.
                    currentPlaylist = new EntityPlaylistWrapper(panelItemId, PlaylistDao.getInstance().get(playlistForTime.getFirst()), playlistForTime.getSecond());
                }
                LOG.info("Current playlist for panel [id={}] switched to '{}'", panelItemId == null ? "audio" : panelItemId, currentPlaylist.getName());
            } catch (Exception e) {
                // On failure the previous wrapper, possibly null, is kept and returned.
                LOG.error("Can't get current playlist", e);
            }
        }
        return currentPlaylist;
    }

    public PlaylistWrapper getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set playlist to panel.
     *
     * The wrapper depends on playlists properties.
     *
     * @param playlistId
     * @param triggerType
     */
    public void setPlaylist(Long playlistId, String triggerType) {
        // The next item is cleared before the interrupt, so the woken item thread does not show an
        // item prefetched from the old playlist. If loading fails, nothing changes and the thread
        // is not interrupted.
        try {
            Playlist playlist = PlaylistDao.getInstance().get(playlistId);
            currentPlaylist = createPlaylistWrapper(playlist);
            LOG.info("Current playlist for panel [id={}] set to '{}' class {}, triggered by {}",
                    panelItemId == null ? "audio" : panelItemId, currentPlaylist.getName(), currentPlaylist.getClass().getSimpleName(), triggerType);
            itemThread.clearNext();
            itemThread.interrupt();
        } catch (Exception ex) {
            LOG.error("Can't get playlist '" + playlistId + "'", ex);
        }
    }

    /**
     * Set playlist to panel.
     *
     * The wrapper used is TimeoutEntityPlaylistWrapper.
     *
     * @param playlistId
     * @param timeoutSeconds
     */
    public void setPlaylist(Long playlistId, int timeoutSeconds) {
        try {
            Playlist playlist = PlaylistDao.getInstance().get(playlistId);
            // Always uses a timeout wrapper, whatever action the playlist itself defines.
            currentPlaylist = new TimeoutEntityPlaylistWrapper(playlist, timeoutSeconds);
            LOG.info("Current playlist for panel [id={}] manualy set to '{}' for {} seconds",
                    panelItemId == null ? "audio" : panelItemId, currentPlaylist.getName(), timeoutSeconds);
            itemThread.clearNext();
            itemThread.interrupt();
        } catch (Exception ex) {
            LOG.error("Can't get playlist '" + playlistId + "'", ex);
        }
    }

    /**
     * Set playlist wrapper to panel.
     *
     * @param playlist
     * @param triggerType
     */
    public void setPlaylist(PlaylistWrapper playlist, String triggerType) {
        setPlaylist(playlist, triggerType, true);
    }

    /**
     * Set playlist wrapper to panel.
     *
     * @param playlist playlist wrapper
     * @param triggerType type of trigger
     * @param applyImmediately true if playlist should be applied immediately (by interrupting item thread)
     */
    public void setPlaylist(PlaylistWrapper playlist, String triggerType, boolean applyImmediately) {
        // Without applyImmediately, the prefetched item is still dropped, so the new playlist
        // takes effect once the current item ends.
        currentPlaylist = playlist;
        LOG.info("Current playlist for panel [id={}] set to '{}', triggered by {}{}",
                panelItemId == null ? "audio" : panelItemId, currentPlaylist.getName(), triggerType, applyImmediately ? " immediately" : "");
        itemThread.clearNext();
        if (applyImmediately) {
            itemThread.interrupt();
        }
    }

    /**
     * Set playlist wrapper to panel internally (without interrupting item thread).
     *
     * @param playlist
     */
    public void setPlaylistWrapperInternally(PlaylistWrapper playlist) {
        // Used by wrappers that switch playlists from inside shouldStillPlay. There is no
        // interrupt because the item thread is already resolving its next item.
        this.currentPlaylist = playlist;
        LOG.info("Current playlist for panel [id={}] set to '{}' with {}",
                panelItemId == null ? "audio" : panelItemId, currentPlaylist.getName(), currentPlaylist.getClass().getSimpleName());
    }

    /**
     * Clear set playlist and use schedule.
     */
    public void clearSetPlaylist() {
        // Unlike resolveCurrentPlaylist, this replaces even a manually set wrapper and always
        // interrupts the item thread.
        try {
            Couple<Long, Integer> playlistForTime = PlaylistScheduleDao.getInstance().getPlaylistForDateTime(LocalDateTime.now(), panelItemId);
            if (playlistForTime.getFirst() == null) { //no playlist in schedule
                currentPlaylist = new EmptyPlaylistWrapper(panelItemId, audio);
            } else {
                //get playlist entity
                currentPlaylist = new EntityPlaylistWrapper(panelItemId, PlaylistDao.getInstance().get(playlistForTime.getFirst()), playlistForTime.getSecond());
            }
            setPlaylistInternal();
        } catch (Exception e) {
            LOG.error("Can't get current playlist", e);
        }
    }

    /**
     * Create wrapper that correctly map playlists properties.
     *
     * @param playlist
     * @return
     * @throws java.sql.SQLException
     */
    public PlaylistWrapper createPlaylistWrapper(Playlist playlist) throws SQLException {
        // LOOP_UNTIL_CHANGE records the playlist id scheduled now, which may be null, and plays
        // until that changes. Any action not listed loops, ignoring the schedule.
        switch (playlist.getAction()) {
            case PLAY_ONCE:
                return new PlayOnceEntityPlaylistWrapper(playlist);
            case PLAY_ONCE_MOVE_NEXT:
                return new PlayOnceMoveNextEntityPlaylistWrapper(playlist, this);
            case LOOP_UNTIL_CHANGE:
                //set only until schedule change
                return new IgnoreChangeUntilScheduleEntityPlaylistWrapper(panelItemId, playlist,
                        PlaylistScheduleDao.getInstance().getPlaylistForDateTime(LocalDateTime.now(), panelItemId).getFirst());
            case LOOP_UNTIL_TIMEOUT:
                return new TimeoutEntityPlaylistWrapper(playlist, UserSettings.MANUAL_PLAYLIST_TIMEOUT.getInteger());
            default:
                return new IgnoreChangeEntityPlaylistWrapper(playlist);
        }
    }

    private void setPlaylistInternal() {
        LOG.info("Current playlist for panel [id={}] switched to '{}'", panelItemId == null ? "audio" : panelItemId, currentPlaylist.getName());
        itemThread.clearNext();
        itemThread.interrupt();
    }

    /**
     * Checks if there is playlist set.
     *
     * In case of error in playlist or when only schedule is used, returns false.
     *
     * @return
     */
    public boolean isSetPlaylist() {
        if (currentPlaylist == null) {
            return false;
        }
        // The comparison is on the exact class. Subclasses of EntityPlaylistWrapper count as set;
        // only the plain schedule-derived and empty wrappers count as not set.
        Class<?> clazz = currentPlaylist.getClass();
        return !clazz.equals(EntityPlaylistWrapper.class)
                && !clazz.equals(EmptyPlaylistWrapper.class);
    }

    /**
     * Checks if current playlist is started.
     *
     * First playlist item should be proceeded.
     *
     * @return
     */
    public boolean isPlaylistStarted() {
        // False when no wrapper has been resolved yet.
        return currentPlaylist != null && currentPlaylist.isStarted();
    }

    /**
     * Set that playlist is started.
     *
     * First playlist item should be proceeded.
     */
    public void setPlaylistStarted() {
        if (currentPlaylist != null) {
            currentPlaylist.setStarted();
        }
    }

}
