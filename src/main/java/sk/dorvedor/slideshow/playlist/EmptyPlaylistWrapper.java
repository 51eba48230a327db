/*
 * Placeholder playlist used when neither the schedule nor a trigger supplies a real one. It has no
 * music, no id, no sync code and no items, shows a localized "none" name, and always reports an
 * error. shouldStillPlay keeps it active only while the schedule still has no playlist for its
 * panel or for audio, so the resolver replaces it as soon as something is scheduled.
 */
package sk.dorvedor.slideshow.playlist;

import java.sql.SQLException;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Fake playlist that displays "none playlist" if no entity playlist set from
 * trigger or schedule.
 *
 */
public class EmptyPlaylistWrapper extends PlaylistWrapper {

    private static final Logger LOG = LoggerFactory.getLogger(EmptyPlaylistWrapper.class);

    private final Integer panelItemId;
    private final boolean audio;

    public EmptyPlaylistWrapper(Integer panelItemId, boolean audio) {
        this.panelItemId = panelItemId;
        this.audio = audio;
    }

    @Override
    public MusicType getMusic() {
        return MusicType.NONE;
    }

    @Override
    public String getName() {
        return Localization.getString("scheduled_none");
    }

    @Override
    public Long getId() {
        return null;
    }

    @Override
    public String getSyncCode() {
        return null;
    }

    @Override
    public NextItem getNext(int forward) {
        // No items exist, so callers always get null here.
        return null;
    }

    @Override
    public boolean shouldStillPlay() {
        // Without a panel id and outside audio mode there is no schedule to consult, so it stays
        // forever; a database error returns false, which makes the caller resolve the playlist
        // again.
        if (audio || panelItemId != null) {
            try {
                return PlaylistScheduleDao.getInstance().getPlaylistForDateTime(LocalDateTime.now(), panelItemId).getFirst() == null;
            } catch (SQLException ex) {
                LOG.error("Can't get playlist for panelItemId={}", panelItemId, ex);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean hasError() {
        return true;
    }

}
