package sk.dorvedor.slideshow.playlist;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Objects;

import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.entity.Playlist;

/**
 * Wrapper for entity playlist that is not affected by schedule.
 *
 * It loops until it has no item to play or until the scheduled
 * playlist differs from the one scheduled when this wrapper was created.
 *
 */
public class IgnoreChangeUntilScheduleEntityPlaylistWrapper extends EntityPlaylistWrapper {

    /**
     * The id scheduled at creation. It may be null, and then the wrapper lasts only while nothing
     * is scheduled.
     */
    private final Long originalPlaylistId;
    private boolean finished;

    public IgnoreChangeUntilScheduleEntityPlaylistWrapper(Integer panelItemId, Playlist playlist, Long originalPlaylistId) {
        super(panelItemId, playlist, NO_OVERRIDE_PRIORITY);
        this.originalPlaylistId = originalPlaylistId;
    }

    @Override
    public NextItem getNext(int forward) {
        NextItem result = super.getNext(forward);
        if (result == null || result.getItem() == null) {
            finished = true;
        }
        return result;
    }

    @Override
    public boolean shouldStillPlay() {
        // Reaching the end wins over the schedule check.
        if (finished) {
            return false;
        }
        try {
            Long playlistIdForNow = PlaylistScheduleDao.getInstance().getPlaylistForDateTime(LocalDateTime.now(), panelItemId).getFirst();
            // Objects.equals treats null and null as unchanged.
            return Objects.equals(originalPlaylistId, playlistIdForNow);
        } catch (SQLException ex) {
            // A database error ends the wrapper.
            LOG.error("Can't get playlist for now for panelItemId=" + panelItemId, ex);
            return false;
        }
    }

}
