/*
 * Persists Item entities in the item table and removes them together with the playlists linked to
 * them and those playlists' content. setDataSource must run before getInstance returns anything
 * but null. Properties maps are stored as text in one column, with empty maps written as NULL, and
 * are read back into fresh HashMaps. Every public write that opens its own connection then resets
 * the imported-config hash in SystemSettings to null; create(Item, Connection) leaves that to its
 * caller.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.settings.SystemSettings;

/**
 * DAO for {@link Item}.
 */
public class ItemDao extends AbstractDao {

    private static final Logger LOG = LoggerFactory.getLogger(ItemDao.class);

    private static ItemDao INSTANCE;

    public static void setDataSource(DataSource ds) {
        INSTANCE = new ItemDao(ds);
    }

    private ItemDao(DataSource ds) {
        super(ds, "item");
    }

    public static ItemDao getInstance() {
        return INSTANCE;
    }

    /**
     * Opens a connection, inserts through the overload that takes a connection, then resets the
     * config hash before the connection closes.
     */
    public long create(Item item) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            long id = create(item, conn);
            SystemSettings.setImportedConfigHash(null);
            return id;
        }
    }

    /**
     * Uses the caller's connection and leaves it open, so the caller controls its lifetime and
     * must reset the config hash itself if needed.
     */
    public long create(Item item, Connection conn) throws SQLException {
        try (
                PreparedStatement st = conn.prepareStatement("INSERT INTO item (file_name, type, description, properties)"
                        + " VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);) {
            mapItemToStatement(item, st);
            st.executeUpdate();
            try (
                    ResultSet rs = st.getGeneratedKeys();) {
                // Assumes the insert produced a generated key; the first column of that row is
                // returned as the new id.
                rs.next();
                long id = rs.getLong(1);
                LOG.info("New item '{}' added", item.getDescription());
                return id;
            }
        }
    }

    public void update(Item item) throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("UPDATE item SET file_name = ?,"
                        + " type = ?, description = ?, properties = ? WHERE id = ?");) {
            // Fills parameters 1 to 4 the same way as insert; the id goes in parameter 5 for the
            // WHERE clause.
            mapItemToStatement(item, st);
            st.setLong(5, item.getId());
            st.executeUpdate();
            LOG.info("Edited item '{}'", item.getDescription());
        }
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * Selects items whose description starts with the literal text "CLOUD " followed by anything.
     */
    @Override
    public List<Long> getCloudIds() throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id FROM item"
                        + " WHERE description LIKE 'CLOUD %'");) {
            try (
                    ResultSet rs = st.executeQuery();) {
                List<Long> ids = new ArrayList<>();
                while (rs.next()) {
                    ids.add(rs.getLong("id"));
                }
                return ids;
            }
        }
    }

    public Item get(Long id) throws SQLException {
        // Rejected before any connection is opened, because binding a null Long to setLong would
        // fail while unboxing.
        if (id == null) {
            throw new IllegalArgumentException("item id is null");
        }
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, file_name, type, description, properties"
                        + " FROM item WHERE id = ?");) {
            st.setLong(1, id);
            try (
                    ResultSet rs = st.executeQuery();) {
                if (rs.next()) {
                    return mapResultSetToItem(rs);
                }
                return null;
            }
        }
    }

    public List<Item> getAll() throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, file_name, type, description, properties"
                        + " FROM item ORDER BY description");) {
            try (
                    ResultSet rs = st.executeQuery();) {
                List<Item> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(mapResultSetToItem(rs));
                }
                return result;
            }
        }
    }

    /**
     * Takes exactly four type ids; to query fewer types a caller can repeat one, since duplicate
     * values in IN change nothing.
     */
    public List<Item> getByTypes(int type1, int type2, int type3, int type4) throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, file_name, type, description, properties"
                        + " FROM item WHERE type IN (?, ?, ?, ?) ORDER BY description");) {
            st.setInt(1, type1);
            st.setInt(2, type2);
            st.setInt(3, type3);
            st.setInt(4, type4);
            try (
                    ResultSet rs = st.executeQuery();) {
                List<Item> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(mapResultSetToItem(rs));
                }
                return result;
            }
        }
    }

    /**
     * Maps the type column through ItemType.getType and parses properties into a new HashMap, so a
     * NULL column yields an item whose map starts out empty.
     */
    public Item mapResultSetToItem(ResultSet rs) throws SQLException {
        Item item = new Item(rs.getLong("id"),
                rs.getString("file_name"),
                ItemType.getType(rs.getInt("type")),
                rs.getString("description"));
        item.setProperties(new HashMap<>());
        stringToProperties(rs.getString("properties"), item.getProperties());
        return item;
    }

    /**
     * Removes dependent rows first: content in playlists linked to the item, then those playlists,
     * then the item itself, so no content or playlist row is left pointing at a deleted one.
     */
    @Override
    public void delete(List<Long> ids) throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st1 = conn.prepareStatement("DELETE FROM content WHERE playlist"
                        + " IN (SELECT id FROM playlist WHERE linked_item_id = ?)");
                PreparedStatement st2 = conn.prepareStatement("DELETE FROM playlist WHERE linked_item_id = ?");
                PreparedStatement st3 = conn.prepareStatement("DELETE FROM item WHERE id = ?");) {
            for (Long id : ids) {
                st1.setLong(1, id);
                st1.executeUpdate();
                st2.setLong(1, id);
                st2.executeUpdate();
                st3.setLong(1, id);
                // Logs only when exactly one item row was removed; an unknown id still runs the
                // first two deletes harmlessly.
                if (st3.executeUpdate() == 1) {
                    LOG.info("Instance '{}' of 'item' was deleted", id);
                }
            }
        }
        // Runs once after the loop, and only if every delete succeeded.
        SystemSettings.setImportedConfigHash(null);
    }

    private void mapItemToStatement(Item item, PreparedStatement st) throws SQLException {
        st.setString(1, item.getFileName());
        st.setInt(2, item.getType().getId());
        st.setString(3, item.getDescription());
        // A null or empty map is written as NULL, so an empty map and an absent one are stored the
        // same way.
        if (item.getProperties() != null && !item.getProperties().isEmpty()) {
            st.setString(4, propertiesToString(item.getProperties()));
        } else {
            st.setNull(4, java.sql.Types.VARCHAR);
        }
    }

}
