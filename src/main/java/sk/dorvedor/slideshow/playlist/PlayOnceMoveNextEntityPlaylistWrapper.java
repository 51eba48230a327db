/*
 * Extends the play-once wrapper: once it finishes, it looks up the playlist numbered one higher,
 * wraps it according to that playlist's action through the resolver, and installs it without
 * interrupting the item thread. It then returns true so playback continues with the new wrapper.
 * It ends normally when this playlist has no number or no successor exists.
 */
package sk.dorvedor.slideshow.playlist;

import java.sql.SQLException;

import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Playlist;

/**
 * Wrapper for entity playlist, that should be played just once. After that move
 * to the playlist with number one greater than it's own.
 *
 */
public class PlayOnceMoveNextEntityPlaylistWrapper extends PlayOnceEntityPlaylistWrapper {

    private final CurrentPlaylistResolver currentPlaylistResolver;

    public PlayOnceMoveNextEntityPlaylistWrapper(Playlist playlist, CurrentPlaylistResolver currentPlaylistResolver) {
        super(playlist);
        this.currentPlaylistResolver = currentPlaylistResolver;
    }

    @Override
    public boolean shouldStillPlay() {
        if (super.shouldStillPlay()) {
            return true;
        }
        Integer number = getNumber();
        if (number == null) {
            return false;
        }
        try {
            Playlist newPlaylist = PlaylistDao.getInstance().getByNumber(number + 1);
            if (newPlaylist == null) {
                return false;
            }

            PlaylistWrapper playlistWrapper = currentPlaylistResolver.createPlaylistWrapper(newPlaylist);
            // This replaces the resolver's current wrapper, so later calls go to the successor
            // rather than this object.
            currentPlaylistResolver.setPlaylistWrapperInternally(playlistWrapper);

            return true;
        } catch (SQLException ex) {
            // Unlike the other wrappers, database errors here are rethrown as unchecked exceptions
            // instead of returning false.
            throw new RuntimeException("Can't resolver next playlist", ex);
        }
    }

}
