package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Rows of the content table link a playlist to an item at a position, with a length. INSTANCE is
 * replaced on each database load and is null before the first one.
 */
public class ContentDao extends AbstractDao {

    private static final Logger LOG = LoggerFactory.getLogger(ContentDao.class);

    private static ContentDao INSTANCE;

    public static void setDataSource(DataSource ds) {
        INSTANCE = new ContentDao(ds);
    }

    private ContentDao(DataSource ds) {
        super(ds, "content");
    }

    public static ContentDao getInstance() {
        return INSTANCE;
    }

    /**
     * Get one couple item-length by position.
     *
     * @param playlist ID of the playlist
     * @param position position of the item
     * @return couple item ID - length
     * @throws SQLException if database error occurs
     */
    public Couple<Long, Integer> get(Long playlist, int position) throws SQLException {
        // A null id is rejected before setLong would unbox it.
        if (playlist == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT item, length FROM content WHERE playlist = ? AND position = ?")) {
            st.setLong(1, playlist);
            st.setInt(2, position);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    Couple<Long, Integer> result = new Couple<>(rs.getLong("item"), rs.getInt("length"));
                    // (playlist, position) is expected to be unique. A duplicate is only logged,
                    // and the first row is returned.
                    if (rs.next()) {
                        LOG.error("There is more than one item for playlist '{}' and position '{}'", playlist, position);
                    }
                    return result;
                }
                // Returns null when the position is empty. getLength() throws in the same case.
                return null;
            }
        }
    }

    /**
     * Get one couple item-length by position.
     *
     * @param playlist ID of the playlist
     * @param position position of the item
     * @return couple Item object - length
     * @throws SQLException if database error occurs
     */
    public Couple<Item, Integer> getItem(Long playlist, int position) throws SQLException {
        if (playlist == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, file_name, type, description, length, properties FROM item INNER JOIN content ON item.id = content.item WHERE content.playlist = ? AND content.position = ?")) {
            st.setLong(1, playlist);
            st.setInt(2, position);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    // The selected columns are those that ItemDao.mapResultSetToItem reads. The
                    // length is then read from the same row.
                    Item item = ItemDao.getInstance().mapResultSetToItem(rs);
                    Couple<Item, Integer> result = new Couple<>(item, rs.getInt("length"));
                    if (rs.next()) {
                        LOG.error("There is more than one item for playlist '{}' and position '{}'", playlist, position);
                    }
                    return result;
                }
                return null;
            }
        }
    }

    /**
     * Retrieve items count of the playlist.
     *
     * @param playlist ID of the playlist
     * @return number of items in the playlist
     * @throws SQLException if database error occurs
     */
    public int getCount(Long playlist) throws SQLException {
        if (playlist == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT count(*) FROM content WHERE playlist = ?")) {
            st.setLong(1, playlist);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    // Reads the column by its label "count(*)". A count query always returns one
                    // row, so the 0 fallback only covers an empty result.
                    return rs.getInt("count(*)");
                }
                return 0;
            }
        }
    }

    /**
     * Retrieve all items sorted by position as list of couples together with
     * their length, including description and properties.
     *
     * @param playlist ID of the playlist
     * @return list of couples Item object - length
     * @throws SQLException if database error occurs
     */
    public List<Couple<Item, Integer>> getAllItemsSorted(Long playlist) throws SQLException {
        if (playlist == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement(
                        "SELECT id, file_name, type, description, length, properties FROM item"
                        + " INNER JOIN content ON item.id = content.item WHERE content.playlist = ? ORDER BY content.position")) {
            st.setLong(1, playlist);
            List<Couple<Item, Integer>> result = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Item item = new Item(rs.getLong("id"),
                            rs.getString("file_name"),
                            ItemType.getType(rs.getInt("type")),
                            rs.getString("description"));
                    // The properties map is always non-null, even when the column is NULL.
                    item.setProperties(new HashMap<>());
                    stringToProperties(rs.getString("properties"), item.getProperties());
                    Couple<Item, Integer> couple = new Couple<>(
                            item,
                            rs.getInt("length"));
                    result.add(couple);
                }
                return result;
            }
        }
    }

    /**
     * Retrieve all items of the playlist, this is less version without
     * length, properties and description.
     *
     * @param playlist ID of the playlist
     * @return list of items
     * @throws SQLException if database error occurs
     */
    public List<Item> getAllItems(Long playlist) throws SQLException {
        if (playlist == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, file_name, type FROM item INNER JOIN content ON item.id = content.item WHERE content.playlist = ?")) {
            st.setLong(1, playlist);
            List<Item> result = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    result.add(new Item(
                            rs.getLong("id"),
                            rs.getString("file_name"),
                            ItemType.getType(rs.getInt("type")),
                            null));
                }
                return result;
            }
        }
    }

    /**
     * Retrieves length of concrete item.
     *
     * @param playlistId playlist ID
     * @param position position of the item
     * @return length of the item
     * @throws SQLException if database error occurs
     */
    public int getLength(Long playlistId, int position) throws SQLException {
        if (playlistId == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT length FROM content WHERE playlist = ? AND position = ?")) {
            st.setLong(1, playlistId);
            st.setInt(2, position);
            try (ResultSet rs = st.executeQuery()) {
                // A missing row throws IllegalArgumentException instead of returning a default.
                if (rs.next()) {
                    return rs.getInt(1);
                } else {
                    throw new IllegalArgumentException("Content for playlist [" + playlistId + "] and position [" + position + "]not found");
                }
            }
        }
    }

    /**
     * Updates length of concrete item.
     *
     * @param playlistId playlist ID
     * @param position position of the item
     * @param length value of length to set
     * @throws SQLException if database error occurs
     */
    public void updateLength(Long playlistId, int position, int length) throws SQLException {
        if (playlistId == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("UPDATE content SET length = ? WHERE playlist = ? AND position = ?")) {
            st.setInt(1, length);
            st.setLong(2, playlistId);
            st.setInt(3, position);
            // The affected row count is ignored. If no row matches, nothing changes, but the
            // update is still logged and the hash cleared.
            st.executeUpdate();
            LOG.info("Length for playlist [{}] and position [{}] updated", playlistId, position);
        }
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * Updates list of items.
     *
     * @param playlistId playlist ID
     * @param content list of items links
     * @throws SQLException if database error occurs
     */
    public void updatePlaylist(Long playlistId, List<Couple<Long, Integer>> content) throws SQLException {
        if (playlistId == null) {
            throw new IllegalArgumentException("playlist id is null");
        }
        try (Connection conn = ds.getConnection()) {
            // Autocommit is off so the delete and the inserts commit together. If they throw,
            // commit() is not reached and nothing is committed here.
            conn.setAutoCommit(false);
            updatePlaylist(playlistId, content, conn);
            conn.commit();
            SystemSettings.setImportedConfigHash(null);
        }
    }

    /**
     * Updates list of items. Same that previous but with connection.
     *
     * @param playlistId playlist ID
     * @param content list of items links
     * @param conn connection to database
     * @throws SQLException if database error occurs
     */
    public void updatePlaylist(Long playlistId, List<Couple<Long, Integer>> content, Connection conn) throws SQLException {
        // Uses the caller's connection and transaction, and neither commits nor closes it.
        // Positions are renumbered 0..n-1 in list order. For example, [(5,10),(7,20)] gives rows
        // (p,5,0,10) and (p,7,1,20). An empty list clears the playlist. The null check and hash
        // clearing happen only in the two-argument overload.
        try (PreparedStatement st = conn.prepareStatement("DELETE FROM content WHERE playlist = ?");
                PreparedStatement st2 = conn.prepareStatement("INSERT INTO content (playlist, item, position, length) VALUES (?, ?, ?, ?)")) {
            st.setLong(1, playlistId);
            st.executeUpdate();
            int i = 0;
            for (Couple<Long, Integer> couple : content) {
                st2.setLong(1, playlistId);
                st2.setLong(2, couple.getFirst());
                st2.setInt(3, i++);
                st2.setInt(4, couple.getSecond());
                st2.executeUpdate();
            }
            LOG.info("Content for playlist [{}] updated", playlistId);
        }
    }

}
