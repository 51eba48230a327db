package sk.dorvedor.slideshow.database.service;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;

import javax.sql.DataSource;

import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Complex operations with paired items and playlists.
 */
public class ItemService {

    private static ItemService INSTANCE;

    private final DataSource ds;

    /**
     * Creates this instance. Must be called first.
     *
     * @param ds datasource
     */
    public static void setDataSource(final DataSource ds) {
        // Each call replaces the singleton. Until the first call, getInstance returns null.
        INSTANCE = new ItemService(ds);
    }

    /**
     * Gets the singleton instance.
     *
     * @return instance of this class
     */
    public static ItemService getInstance() {
        return INSTANCE;
    }

    private ItemService(final DataSource ds) {
        this.ds = ds;
    }

    /**
     * Creates new {@link Item} and {@link Playlist}, links them together. Also creates this connection in
     * content and sets the config hash to null.
     *
     * @param item item to insert.
     * @return couple of new item and playlist
     * @throws SQLException on SQL error
     */
    public Couple<Long, Long> createItem(final Item item) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            // Auto-commit is off so the item, playlist and content rows are written in one
            // transaction. If any step throws, commit is never reached.
            conn.setAutoCommit(false);

            // Create item
            long itemId = ItemDao.getInstance().create(item, conn);

            // Create playlist
            Playlist playlist = new Playlist(null, MusicType.VIDEO, item.getDescription(),
                    PlaylistAction.LOOP_INDEFINITELY);
            // The link is set before create so the stored playlist row already carries the new
            // item id.
            playlist.setLinkedItemId(itemId);
            long playlistId = PlaylistDao.getInstance().create(playlist, conn);

            // Put the item into the new playlist
            ContentDao.getInstance().updatePlaylist(playlistId, Collections.singletonList(
                    new Couple<>(itemId, Integer.valueOf(10))), conn);

            // This is the only commit; the connection is closed after return or exception.
            conn.commit();
            // The hash is cleared only after a successful commit, so a failed insert leaves it
            // unchanged.
            SystemSettings.setImportedConfigHash(null);
            // The first value is the item id and the second is the playlist id.
            return new Couple<>(itemId, playlistId);
        }
    }

}
