package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.settings.SystemSettings;

/**
 * DB related things with Playlists
 */
public class PlaylistDao extends AbstractDao {

    private static final Logger LOG = LoggerFactory.getLogger(PlaylistDao.class);
    /**
     * Set by setDataSource. getInstance returns null until that has run, and each later call
     * replaces the instance.
     */
    private static PlaylistDao INSTANCE;

    public static void setDataSource(DataSource ds) {
        INSTANCE = new PlaylistDao(ds);
    }

    private PlaylistDao(DataSource ds) {
        super(ds, "playlist");
    }

    public static PlaylistDao getInstance() {
        return INSTANCE;
    }

    /**
     * Find playlist by id
     *
     * @param id ID of playlist
     * @return Found playlist or null
     * @throws SQLException
     */
    public Playlist get(Long id) throws SQLException {
        // Rejects null before any query runs; unboxing it in setLong would otherwise fail with a
        // NullPointerException.
        if (id == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, number, name, music, action, linked_item_id, properties FROM playlist WHERE id = ?")) {
            st.setLong(1, id);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    return mapRsToPlaylist(rs);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Find all playlists
     *
     * @return List of all playlists
     * @throws SQLException
     */
    public List<Playlist> getAll() throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, number, name, music, action, linked_item_id, properties FROM playlist ORDER BY name");
                ResultSet rs = st.executeQuery()) {
            List<Playlist> result = new ArrayList<>();
            while (rs.next()) {
                result.add(mapRsToPlaylist(rs));
            }
            return result;
        }
    }

    /**
     * Get all playlists whose music type is type1 or type2. Return value is
     * ordered by name
     *
     * @param type1 music type 1
     * @param type2 music type 2
     * @return List of found playlists
     * @throws SQLException SQL Error
     */
    public List<Playlist> getAllWithMusicTypes(int type1, int type2) throws SQLException {
        // type1 and type2 are MusicType ids, the same values that create and update store in the
        // music column.
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, number, name, music, action, linked_item_id, properties FROM playlist WHERE music IN (?, ?) ORDER BY name")) {
            st.setInt(1, type1);
            st.setInt(2, type2);
            try (ResultSet rs = st.executeQuery()) {
                List<Playlist> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(mapRsToPlaylist(rs));
                }
                return result;
            }
        }
    }

    /**
     * Get all playlists whose music type is type1. Return value is ordered by
     * name
     *
     * @param type1 music type 1
     * @return List of found playlists
     * @throws SQLException SQL Error
     */
    public List<Playlist> getAllWithMusicTypes(int type1) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, number, name, music, action, linked_item_id, properties FROM playlist WHERE music = ? ORDER BY name")) {
            st.setInt(1, type1);
            try (ResultSet rs = st.executeQuery()) {
                List<Playlist> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(mapRsToPlaylist(rs));
                }
                return result;
            }
        }
    }

    /**
     * Returns all playlists that have a number, ordered by number
     *
     * @return List of playlists with number
     * @throws SQLException
     */
    public List<Playlist> getAllWithNumber() throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, number, name, music, action, linked_item_id, properties FROM playlist WHERE number IS NOT NULL ORDER BY number");
                ResultSet rs = st.executeQuery()) {
            List<Playlist> result = new ArrayList<>();
            while (rs.next()) {
                result.add(mapRsToPlaylist(rs));
            }
            return result;
        }
    }

    /**
     * Gets playlist with given name or null
     *
     * @param name Name of playlist
     * @return Playlist with name
     * @throws SQLException
     */
    public Playlist getByName(String name) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, number, name, music, action, linked_item_id, properties FROM playlist WHERE name = ?")) {
            st.setString(1, name);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    return mapRsToPlaylist(rs);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Gets playlist with the given number or null
     *
     * @param number number of playlist
     * @return Playlist with number
     * @throws SQLException
     */
    public Playlist getByNumber(int number) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, number, name, music, action, linked_item_id, properties FROM playlist WHERE number = ?")) {
            st.setInt(1, number);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    return mapRsToPlaylist(rs);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Gets playlist with the given synchronization code or null
     *
     * @param syncCode synchronization code of playlist
     * @return Playlist with synchronization code
     * @throws SQLException
     */
    public Playlist getBySyncCode(String syncCode) throws SQLException {
        // Searches the serialized properties text, so the code must appear there as
        // 'sync_code=<code>;'. Only the first matching row is returned.
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, number, name, music, action, linked_item_id, properties FROM playlist WHERE properties LIKE ?")) {
            st.setString(1, "%sync_code=" + syncCode + ";%");
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    return mapRsToPlaylist(rs);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Removes playlists from the database with their contents.
     *
     * @param ids IDs of playlist to delete
     * @throws SQLException
     */
    @Override
    public void delete(List<Long> ids) throws SQLException {
        // The playlist's content rows are deleted before the playlist row, so no content is left
        // referring to it.
        try (Connection conn = ds.getConnection();
                PreparedStatement st1 = conn.prepareStatement("DELETE FROM content WHERE playlist = ?");
                PreparedStatement st2 = conn.prepareStatement("DELETE FROM playlist WHERE id = ?")) {
            for (Long id : ids) {
                st1.setLong(1, id);
                st1.executeUpdate();

                st2.setLong(1, id);
                st2.executeUpdate();
                LOG.info("Playlist '{}' deleted", id);
            }
        }
        SystemSettings.setImportedConfigHash(null);
    }

    public long create(Playlist playlist) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            long id = create(playlist, conn);
            SystemSettings.setImportedConfigHash(null);
            return id;
        }
    }

    /**
     * Uses the caller's connection and leaves it open, so it can run among the caller's other
     * statements on that connection. Unlike create(Playlist), it does not clear the imported
     * config hash. Music and action must not be null.
     */
    public long create(Playlist playlist, Connection conn) throws SQLException {
        long id;
        try (PreparedStatement st = conn.prepareStatement("INSERT INTO playlist (name, number, music, action, linked_item_id, properties) VALUES (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            st.setString(1, playlist.getName());
            if (playlist.getNumber() == null) {
                st.setNull(2, Types.INTEGER);
            } else {
                st.setInt(2, playlist.getNumber());
            }
            st.setInt(3, playlist.getMusic().getId());
            // Stored with toString() and read back with PlaylistAction.valueOf, so both must give
            // the same name.
            st.setString(4, playlist.getAction().toString());
            if (playlist.getLinkedItemId() != null) {
                st.setLong(5, playlist.getLinkedItemId());
            } else {
                st.setNull(5, Types.BIGINT);
            }
            // Null or empty properties are stored as NULL.
            if (playlist.getProperties() != null && !playlist.getProperties().isEmpty()) {
                st.setString(6, propertiesToString(playlist.getProperties()));
            } else {
                st.setNull(6, Types.VARCHAR);
            }
            st.executeUpdate();
            // The generated key of the inserted row becomes the returned id.
            try (ResultSet rs = st.getGeneratedKeys()) {
                rs.next();
                id = rs.getLong(1);
            }
            LOG.info("New playlist '{}' added", playlist.getName());
        }        
        return id;
    }

    /**
     * Rewrites every column except linked_item_id, which only updateLinkedItemId changes.
     */
    public void update(Playlist playlist) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("UPDATE playlist SET name = ?, number = ?, music = ?, action = ?, properties = ? WHERE id = ?")) {
            st.setString(1, playlist.getName());
            if (playlist.getNumber() != null) {
                st.setInt(2, playlist.getNumber());
            } else {
                st.setNull(2, Types.INTEGER);
            }
            st.setInt(3, playlist.getMusic().getId());
            st.setString(4, playlist.getAction().toString());
            if (playlist.getProperties() != null && !playlist.getProperties().isEmpty()) {
                st.setString(5, propertiesToString(playlist.getProperties()));
            } else {
                st.setNull(5, Types.VARCHAR);
            }
            st.setLong(6, playlist.getId());
            st.executeUpdate();
            LOG.info("Edited playlist '{}'", playlist.getName());
        }
        SystemSettings.setImportedConfigHash(null);
    }
    
    /**
     * Updates playlist name based on linkedItemId
     *
     * @param linkedItemId Linked item id
     * @param name New name for playlist
     * @throws SQLException
     */
    public void updateNameByLinkedItemId(Long linkedItemId, String name) throws SQLException {
        // linkedItemId must not be null because it is unboxed into setLong. Every playlist linked
        // to that item is renamed. This method and updateLinkedItemId do not clear the imported
        // config hash.
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("UPDATE playlist SET name = ? WHERE linked_item_id = ?")) {
            st.setString(1, name);
            st.setLong(2, linkedItemId);
            st.executeUpdate();
        }
    }

    /**
     * Updates linked item id of playlist
     *
     * @param playlistId Playlist to update
     * @param linkedItemId Item to be linked to playlist
     * @throws SQLException
     */
    public void updateLinkedItemId(Long playlistId, Long linkedItemId) throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("UPDATE playlist SET linked_item_id = ? WHERE id = ?")) {
            // A null linkedItemId stores NULL, which removes the link.
            if (linkedItemId != null) {
                st.setLong(1, linkedItemId);
            } else {
                st.setNull(1, Types.BIGINT);
            }
            st.setLong(2, playlistId);
            st.executeUpdate();
        }
    }

    /**
     * Returns the id of the first playlist linked to the item, or null when no playlist is linked.
     */
    public Long getIdByLinkedItemId(long linkedItemId) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("SELECT id FROM playlist WHERE linked_item_id = ?")) {
                st.setLong(1, linkedItemId);
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next()) {
                        return rs.getLong(1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns playlist that contains a given item
     *
     * @param itemId ID of item
     * @return List of playlists that contains given item
     * @throws SQLException
     */
    public List<Playlist> getUsedWithItem(long itemId) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT DISTINCT id, number, name, music, action, linked_item_id, properties FROM playlist JOIN content ON playlist.id = content.playlist WHERE content.item = ?")) {
            List<Playlist> result = new ArrayList<>();
            st.setLong(1, itemId);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    result.add(mapRsToPlaylist(rs));
                }
            }
            return result;
        }
    }

    // PRIVATE
    /**
     * Gets Integer from ResultSet, returning null if the DB value is NULL.
     */
    private static Integer getInteger(ResultSet rs, String columnName) throws SQLException {
        // getInt returns 0 for NULL, so wasNull tells an unset number apart from 0.
        int value = rs.getInt(columnName);
        return rs.wasNull() ? null : value;
    }

    /**
     * Expects the columns id, number, name, music, action, linked_item_id and properties. An
     * action name that PlaylistAction does not know throws here, unlike the NONE fallback used for
     * panel animations.
     */
    static Playlist mapRsToPlaylist(ResultSet rs) throws SQLException {
        Playlist playlist = new Playlist(
                rs.getLong("id"),
                getInteger(rs, "number"),
                rs.getString("name"),
                MusicType.get(rs.getInt("music")),
                PlaylistAction.valueOf(rs.getString("action")));
        stringToProperties(rs.getString("properties"), playlist.getProperties());
        // Read before wasNull, so a NULL link becomes null rather than 0.
        long linkedItemId = rs.getLong("linked_item_id");
        playlist.setLinkedItemId(rs.wasNull() ? null : linkedItemId);
        return playlist;
    }

}
