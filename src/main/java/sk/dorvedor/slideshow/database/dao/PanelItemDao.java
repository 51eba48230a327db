/*
 * Reads and writes rows of the panel_item table as PanelItem objects through one shared instance
 * built from a DataSource. Every query selects the same column list and turns each row into an
 * item with mapRsToItem, while create, update and updateAll fill their statements through
 * mapItemToStatement. Its parameter positions 1 to 13 follow the column order of both the INSERT
 * and UPDATE statements, and UPDATE adds the id as parameter 14. Deletes remove the item's
 * playlist_schedule rows before the item itself, and each write method then clears the imported
 * config hash in SystemSettings. setDataSource must run before getInstance returns anything but
 * null.
 */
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

import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.settings.SystemSettings;

/**
 * DB related things with Panel Items
 */
public class PanelItemDao extends AbstractDao {

    private static final Logger LOG = LoggerFactory.getLogger(PanelItemDao.class);
    /**
     * Null until setDataSource runs; each later call replaces it with a new DAO bound to the given
     * DataSource.
     */
    private static PanelItemDao INSTANCE;

    public static void setDataSource(DataSource ds) {
        INSTANCE = new PanelItemDao(ds);
    }

    private PanelItemDao(DataSource ds) {
        super(ds, "panel_item");
    }

    public static PanelItemDao getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the layout's items sorted by display_order, with id breaking ties, or an empty list
     * when the layout has no items.
     */
    public List<PanelItem> getAllForLayout(int screenLayoutId) throws SQLException {
        try (Connection conn = ds.getConnection(); PreparedStatement st = conn.prepareStatement("SELECT id, name, background_color, x, y, height, width, main_panel, "
                + "screen_layout_id, animation_type, animation_length, properties, display_order, display_id "
                + "FROM panel_item WHERE screen_layout_id = ? ORDER BY display_order, id")) {
            List<PanelItem> result = new ArrayList<>();
            st.setInt(1, screenLayoutId);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    result.add(mapRsToItem(rs));
                }
            }
            return result;
        }
    }

    /**
     * The mainDisplay flag only chooses between two fixed SQL texts, and displayId stays a bound
     * parameter. For example, displayId "A" with mainDisplay true returns rows whose display_id is
     * 'A' or NULL; with false it returns only the 'A' rows.
     */
    public List<PanelItem> getAllForLayoutAndDisplay(int screenLayoutId, String displayId, boolean mainDisplay) throws SQLException {
        try (Connection conn = ds.getConnection(); PreparedStatement st = conn.prepareStatement("SELECT id, name, background_color, x, y, height, width, main_panel, "
                + "screen_layout_id, animation_type, animation_length, properties, display_order, display_id "
                + "FROM panel_item WHERE screen_layout_id = ? AND (display_id = ?" + (mainDisplay ? " OR display_id IS NULL" : "") + ") ORDER BY display_order, id")) {
            List<PanelItem> result = new ArrayList<>();
            st.setInt(1, screenLayoutId);
            st.setString(2, displayId);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    result.add(mapRsToItem(rs));
                }
            }
            return result;
        }
    }

    /**
     * Returns null when no row in the layout is flagged main_panel. If several rows are flagged,
     * the query has no ORDER BY, so which one is returned is left to the database.
     */
    public PanelItem getMainForLayout(int screenLayoutId) throws SQLException {
        try (Connection conn = ds.getConnection(); PreparedStatement st = conn.prepareStatement("SELECT id, name, background_color, x, y, height, width, main_panel, "
                + "screen_layout_id, animation_type, animation_length, properties, display_order, display_id "
                + "FROM panel_item WHERE screen_layout_id = ? AND main_panel = TRUE")) {
            st.setInt(1, screenLayoutId);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                return mapRsToItem(rs);
            }
        }
    }

    /**
     * Returns null when no row has this id.
     */
    public PanelItem getById(int panelItemId) throws SQLException {
        try (Connection conn = ds.getConnection(); PreparedStatement st = conn.prepareStatement("SELECT id, name, background_color, x, y, height, width, main_panel, "
                + "screen_layout_id, animation_type, animation_length, properties, display_order, display_id "
                + "FROM panel_item WHERE id = ?")) {
            st.setInt(1, panelItemId);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                return mapRsToItem(rs);
            }
        }
    }

    /**
     * Finds items through their playlist_schedule rows. DISTINCT keeps an item that is scheduled
     * several times for the same playlist from appearing more than once.
     */
    public List<PanelItem> getUsedWithPlaylist(long playlistId) throws SQLException {
        try (Connection conn = ds.getConnection(); PreparedStatement st = conn.prepareStatement("SELECT DISTINCT panel_item.id, name, background_color, x, y, height, width, main_panel, "
                + "screen_layout_id, animation_type, animation_length, properties, display_order, display_id "
                + "FROM panel_item JOIN playlist_schedule ON panel_item.id = panel_item_id WHERE playlist_id = ?")) {
            List<PanelItem> result = new ArrayList<>();
            st.setLong(1, playlistId);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    result.add(mapRsToItem(rs));
                }
            }
            return result;
        }
    }

    /**
     * Returns the generated id, which createInternal also stores on the passed item.
     */
    public int create(PanelItem item) throws SQLException {
        try (Connection conn = ds.getConnection(); PreparedStatement st = conn.prepareStatement("INSERT INTO panel_item (name, background_color, x, y, height, width, "
                + "main_panel, screen_layout_id, animation_type, animation_length, properties, display_order, display_id) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            int result = createInternal(st, item);
            SystemSettings.setImportedConfigHash(null);
            return result;
        }
    }

    /**
     * The item's id must be set: updateInternal binds it with setInt, so a null Integer fails on
     * unboxing with a NullPointerException.
     */
    public void update(PanelItem item) throws SQLException {
        try (Connection conn = ds.getConnection(); PreparedStatement updateSt = conn.prepareStatement("UPDATE panel_item SET name = ?, background_color = ?, "
                + "x = ?, y = ?, height = ?, width = ?, main_panel = ?, screen_layout_id = ?, animation_type = ?, "
                + "animation_length = ?, properties = ?, display_order = ?, display_id = ?  WHERE id = ?")) {
            updateInternal(updateSt, item);
            SystemSettings.setImportedConfigHash(null);
        }
    }

    /**
     * Updates screen layout items. Created items will be added, removed will be
     * deleted and all items that match ids will be updated.
     *
     * @param screenLayoutId ID of screen layout
     * @param items Items to persist
     * @throws SQLException
     */
    public void updateAll(Integer screenLayoutId, List<PanelItem> items) throws SQLException {
        // All six statements share one connection and are closed together when the block ends.
        try (Connection conn = ds.getConnection();
                PreparedStatement updateSt = conn.prepareStatement("UPDATE panel_item SET name = ?, background_color = ?, x = ?, y = ?, height = ?, width = ?, "
                        + "main_panel = ?, screen_layout_id = ?, animation_type = ?, animation_length = ?, properties = ?, display_order = ?, display_id = ? WHERE id = ?");
                PreparedStatement createSt = conn.prepareStatement("INSERT INTO panel_item (name, background_color, x, y, height, width, main_panel, screen_layout_id,"
                        + "animation_type, animation_length, properties, display_order, display_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
                PreparedStatement deletePlaylistScheduleSt = conn.prepareStatement("DELETE FROM playlist_schedule WHERE panel_item_id = ?");
                PreparedStatement deleteSt = conn.prepareStatement("DELETE FROM panel_item WHERE id = ?");
                PreparedStatement selectSt = conn.prepareStatement("SELECT id FROM panel_item WHERE screen_layout_id = ?")) {

            // Select all IDs for screen layout
            List<Integer> ids = new ArrayList<>();
            // screenLayoutId is unboxed here, so a null layout id throws a NullPointerException
            // before any query runs.
            selectSt.setInt(1, screenLayoutId);
            try (ResultSet rs = selectSt.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getInt("id"));
                }
            }

            // Update or create items
            for (PanelItem item : items) {
                // A null id marks a new item. createInternal writes the generated id back onto the
                // item, so the caller's list holds the ids once the method returns.
                if (item.getId() == null) {
                    createInternal(createSt, item);
                } else {
                    updateInternal(updateSt, item);
                    // Because getId returns an Integer, this call resolves to List.remove(Object),
                    // which removes by value rather than by index. For example, with ids [5, 7]
                    // and an item id of 7, the list becomes [5]; an int argument would instead
                    // have tried to remove index 7.
                    ids.remove(item.getId());
                }
            }

            // Delete unused items
            for (Integer id : ids) {
                // The ids left here were in the layout but matched no passed item, so those items
                // and their schedules are deleted. Updated items are not checked against the
                // layout, so an item carrying another layout's id is simply rewritten with its own
                // screen_layout_id.
                deleteInternal(deleteSt, deletePlaylistScheduleSt, id);
            }
        }

        // This runs only after every statement has succeeded; an SQLException thrown earlier
        // leaves the hash unchanged.
        SystemSettings.setImportedConfigHash(null);
    }

    @Override
    public void delete(List<Long> ids) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement deletePlaylistScheduleSt = conn.prepareStatement("DELETE FROM playlist_schedule WHERE panel_item_id = ?");
                PreparedStatement deleteSt = conn.prepareStatement("DELETE FROM panel_item WHERE id = ?")) {
            // Delete items
            for (Long id : ids) {
                // Ids are narrowed with intValue because deleteInternal binds them with setInt.
                deleteInternal(deleteSt, deletePlaylistScheduleSt, id.intValue());
            }
        }
        SystemSettings.setImportedConfigHash(null);
    }

    private PanelItem mapRsToItem(ResultSet rs) throws SQLException {
        PanelItem item = new PanelItem();
        item.setId(rs.getInt("id"));
        item.setName(rs.getString("name"));
        item.setBackgroundColor(rs.getString("background_color"));
        item.setX(rs.getFloat("x"));
        item.setY(rs.getFloat("y"));
        item.setHeight(rs.getFloat("height"));
        item.setWidth(rs.getFloat("width"));
        item.setMainPanel(rs.getBoolean("main_panel"));
        item.setScreenLayoutId(rs.getInt("screen_layout_id"));
        item.setDisplayOrder(rs.getInt("display_order"));
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // a null column, and both cases fall back to NONE. This includes the empty string that
        // mapItemToStatement stores when the type is null.
        try {
            item.setAnimationType(TransitionType.valueOf(rs.getString("animation_type")));
        } catch (IllegalArgumentException | NullPointerException ignore) {
            item.setAnimationType(TransitionType.NONE);
        }
        item.setAnimationLength(rs.getInt("animation_length"));
        item.setDisplayId(rs.getString("display_id"));
        if (rs.wasNull()) {
            item.setDisplayId(null);
        }
        // Parses the stored string into the item's existing properties map rather than replacing
        // that map.
        stringToProperties(rs.getString("properties"), item.getProperties());
        return item;
    }

    /**
     * Shared by INSERT and UPDATE, so positions 1 to 13 must stay in step with both statements'
     * column lists.
     */
    private void mapItemToStatement(PreparedStatement st, PanelItem item) throws SQLException {
        st.setString(1, item.getName());
        st.setString(2, item.getBackgroundColor());
        st.setFloat(3, item.getX());
        st.setFloat(4, item.getY());
        st.setFloat(5, item.getHeight());
        st.setFloat(6, item.getWidth());
        st.setBoolean(7, item.isMainPanel());
        st.setInt(8, item.getScreenLayoutId());
        // A null animation type is stored as an empty string, which reads back as NONE.
        st.setString(9, item.getAnimationType() != null ? item.getAnimationType().name() : "");
        st.setInt(10, item.getAnimationLength());
        // A null or empty properties map is stored as SQL NULL rather than as an empty string.
        if (item.getProperties() != null && !item.getProperties().isEmpty()) {
            st.setString(11, propertiesToString(item.getProperties()));
        } else {
            st.setNull(11, Types.VARCHAR);
        }
        st.setInt(12, item.getDisplayOrder());
        if (item.getDisplayId() != null) {
            st.setString(13, item.getDisplayId());
        } else {
            st.setNull(13, Types.VARCHAR);
        }
    }

    /**
     * Takes the first column of the first generated-key row as the new id and writes it back onto
     * the item before returning it.
     */
    private int createInternal(PreparedStatement st, PanelItem item) throws SQLException {
        int id;
        mapItemToStatement(st, item);
        st.executeUpdate();
        try (ResultSet rs = st.getGeneratedKeys()) {
            rs.next();
            id = rs.getInt(1);
        }

        LOG.info("New panel item '{}' added", item.getName());
        item.setId(id);
        return id;
    }

    private void updateInternal(PreparedStatement st, PanelItem item) throws SQLException {
        mapItemToStatement(st, item);
        // The id fills the WHERE placeholder that follows the 13 values bound by
        // mapItemToStatement.
        st.setInt(14, item.getId());
        st.executeUpdate();
        LOG.info("Panel item '{}' updated", item.getName());
    }

    private void deleteInternal(PreparedStatement deleteSt, PreparedStatement deletePlaylistScheduleSt, int id) throws SQLException {
        // Schedule rows that reference the item are removed first, so no playlist_schedule row is
        // left pointing at a deleted panel item id.
        deletePlaylistScheduleSt.setInt(1, id);
        deletePlaylistScheduleSt.executeUpdate();
        deleteSt.setInt(1, id);
        deleteSt.executeUpdate();
        LOG.info("Panel item '{}' deleted", id);
    }

}
