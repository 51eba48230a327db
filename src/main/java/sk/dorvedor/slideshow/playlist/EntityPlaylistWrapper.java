/*
 * Wraps a database playlist and steps through its items with a cyclic position, fetching each item
 * and its length from the content store. The size is queried from the database on every call, so
 * the position wraps over the current item count. shouldStillPlay ties this wrapper to the
 * schedule: it keeps playing while its playlist is the one scheduled now for its panel, reloading
 * the entity and priority on each check. Subclasses replace that rule with their own end
 * conditions.
 */
package sk.dorvedor.slideshow.playlist;

import java.sql.SQLException;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.CyclicInt;

/**
 * Wrapper for entity playlist.
 *
 */
public class EntityPlaylistWrapper extends PlaylistWrapper implements CyclicInt.Sizable {

    protected static final Logger LOG = LoggerFactory.getLogger(EntityPlaylistWrapper.class);

    /**
     * Priority used by wrappers of playlists that are not taken from schedule.
     */
    protected static final int NO_OVERRIDE_PRIORITY = 10;

    /**
     * Built with this wrapper as its Sizable, so it is given size() as its source of the item
     * count.
     */
    private final CyclicInt position;
    private Playlist playlist;
    private int priority;
    protected final Integer panelItemId;

    public EntityPlaylistWrapper(Integer panelItemId, Playlist playlist, int priority) {
        this.position = new CyclicInt(this);
        if (playlist == null) {
            throw new IllegalArgumentException("Can't wrap null playlist");
        }
        this.panelItemId = panelItemId;
        this.playlist = playlist;
        this.priority = priority;
    }

    @Override
    public NextItem getNext(int forward) {
        // An empty playlist returns null before the position is touched, so the position does not
        // move.
        if (size() == 0) {
            return null;
        }
        try {
            Couple<Item, Integer> item
                    = ContentDao.getInstance().getItem(playlist.getId(), position.add(forward));
            return new NextItem(item.getFirst(), item.getSecond(), position.get() * 1000);
        } catch (Exception e) {
            LOG.error("Can't get next item from playlist '" + playlist.getName() + "'", e);
            return null;
        }
    }

    @Override
    public boolean shouldStillPlay() {
        //keep playing while this playlist is the scheduled one, refreshing it and its priority
        try {
            Couple<Long, Integer> playlistForDateTime = PlaylistScheduleDao.getInstance().getPlaylistForDateTime(LocalDateTime.now(), panelItemId);
            // A null scheduled id never equals this id, so an empty schedule slot ends this
            // wrapper.
            if (!playlist.getId().equals(playlistForDateTime.getFirst())) {
                return false;
            }
            // Reloaded so that edits to the playlist take effect while it keeps playing.
            playlist = PlaylistDao.getInstance().get(playlist.getId());
            priority = playlistForDateTime.getSecond();
            return true;
        } catch (SQLException ex) {
            // A database error falls through to false, forcing the resolver to look up the
            // schedule again.
            LOG.error("Can't get playlist for panelItemId={}", panelItemId, ex);
        }
        return false;
    }

    @Override
    public String getName() {
        return playlist.getName();
    }

    @Override
    public Long getId() {
        return playlist.getId();
    }

    @Override
    public String getSyncCode() {
        return playlist.getProperties().get("sync_code");
    }

    public Integer getNumber() {
        return playlist.getNumber();
    }

    public int getPosition() {
        return position.get();
    }

    @Override
    public MusicType getMusic() {
        return playlist.getMusic();
    }

    @Override
    public int size() {
        try {
            return ContentDao.getInstance().getCount(playlist.getId());
        } catch (Exception e) {
            // Errors report size 0, which getNext treats as an empty playlist.
            LOG.error("Can't get size of playlist '" + playlist.getName() + "'", e);
            return 0;
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The hash uses only the wrapped playlist, matching equals.
        hash = 53 * hash + this.playlist.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The exact class is compared, so a subclass wrapper never equals a plain one for the same
        // playlist.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final EntityPlaylistWrapper other = (EntityPlaylistWrapper) obj;
        return this.playlist.equals(other.playlist);
    }

    @Override
    public boolean hasError() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{position=" + position.get() + ", playlist=" + playlist + '}';
    }

    public int getPriority() {
        return priority;
    }

}
