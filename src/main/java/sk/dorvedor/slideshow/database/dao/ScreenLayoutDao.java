/*
 * Reads and writes rows of the screen_layout table as ScreenLayout objects, turning each row's
 * rotation text into a name-to-number map with parseRotation. One shared instance is built by
 * setDataSource and handed out by getInstance. Each method borrows its own connection from the
 * DataSource and closes it through try-with-resources. Methods that change layouts, except the
 * delete overrides, clear the imported config hash in SystemSettings afterwards. The delete
 * overrides first empty the layout's panel items and drop its schedules through their own DAOs,
 * then let the base class remove the rows.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.utils.MapConstructor;

/**
 * DAO for {@link ScreenLayout}
 */
public class ScreenLayoutDao extends AbstractDao {

    private static final Logger LOG = LoggerFactory.getLogger(ScreenLayoutDao.class);
    /**
     * Replaced on every setDataSource call and null until the first one, so getInstance returns
     * null before setup.
     */
    private static ScreenLayoutDao INSTANCE;

    public static void setDataSource(DataSource ds) {
        INSTANCE = new ScreenLayoutDao(ds);
    }

    private ScreenLayoutDao(DataSource ds) {
        // Hands the table name to the base class, whose delete methods the overrides below call.
        super(ds, "screen_layout");
    }

    public static ScreenLayoutDao getInstance() {
        return INSTANCE;
    }

    /**
     * Every layout, sorted by name; no rows gives an empty list, not null.
     */
    public List<ScreenLayout> getAll() throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("SELECT id, name, rotation, interval, screen_saver, power_off FROM screen_layout ORDER BY name")) {
                try (ResultSet rs = st.executeQuery()) {
                    List<ScreenLayout> result = new ArrayList<>();
                    while (rs.next()) {
                        result.add(new ScreenLayout(
                                rs.getInt("id"),
                                rs.getString("name"),
                                parseRotation(rs.getString("rotation")),
                                rs.getFloat("interval"),
                                rs.getBoolean("screen_saver"),
                                rs.getBoolean("power_off")));
                    }
                    return result;
                }
            }
        }
    }

    /**
     * The power_off column is not selected, so each object gets a literal false, which the WHERE
     * clause already guarantees.
     */
    public List<ScreenLayout> getAllWithoutPowerOff() throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("SELECT id, name, rotation, interval, screen_saver FROM screen_layout WHERE power_off = false ORDER BY name")) {
                try (ResultSet rs = st.executeQuery()) {
                    List<ScreenLayout> result = new ArrayList<>();
                    while (rs.next()) {
                        result.add(new ScreenLayout(
                                rs.getInt("id"),
                                rs.getString("name"),
                                parseRotation(rs.getString("rotation")),
                                rs.getFloat("interval"),
                                rs.getBoolean("screen_saver"),
                                false));
                    }
                    return result;
                }
            }
        }
    }

    /**
     * Keeps only rows whose interval is above zero; a zero or negative interval, or a NULL one
     * (the SQL comparison is not true for NULL), is left out.
     */
    public List<ScreenLayout> getAllWithIntervals() throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("SELECT id, name, rotation, interval, screen_saver, power_off FROM screen_layout WHERE interval > 0 ORDER BY name")) {
                try (ResultSet rs = st.executeQuery()) {
                    List<ScreenLayout> result = new ArrayList<>();
                    while (rs.next()) {
                        result.add(new ScreenLayout(
                                rs.getInt("id"),
                                rs.getString("name"),
                                parseRotation(rs.getString("rotation")),
                                rs.getFloat("interval"),
                                rs.getBoolean("screen_saver"),
                                rs.getBoolean("power_off")));
                    }
                    return result;
                }
            }
        }
    }

    /**
     * Returns null when no row has the id, so callers must check before use.
     */
    public ScreenLayout get(int id) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("SELECT id, name, rotation, interval, screen_saver, power_off FROM screen_layout WHERE id = ?")) {
                st.setInt(1, id);
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next()) {
                        return new ScreenLayout(
                                rs.getInt("id"),
                                rs.getString("name"),
                                parseRotation(rs.getString("rotation")),
                                rs.getFloat("interval"),
                                rs.getBoolean("screen_saver"),
                                rs.getBoolean("power_off"));
                    } else {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * The query has no ORDER BY, so if several rows share the name, the database decides which one
     * is returned; null when none match.
     */
    public ScreenLayout getByName(String name) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("SELECT id, name, rotation, interval, screen_saver, power_off FROM screen_layout WHERE name = ?")) {
                st.setString(1, name);
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next()) {
                        return new ScreenLayout(
                                rs.getInt("id"),
                                rs.getString("name"),
                                parseRotation(rs.getString("rotation")),
                                rs.getFloat("interval"),
                                rs.getBoolean("screen_saver"),
                                rs.getBoolean("power_off"));
                    } else {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * Like getAllWithoutPowerOff, power_off is not read and the flag is set to true directly; if
     * several rows are flagged, the first row the database returns is used, with no ordering.
     */
    public ScreenLayout getPowerOff() throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("SELECT id, name, rotation, interval, screen_saver FROM screen_layout WHERE power_off = true")) {
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next()) {
                        return new ScreenLayout(
                                rs.getInt("id"),
                                rs.getString("name"),
                                parseRotation(rs.getString("rotation")),
                                rs.getFloat("interval"),
                                rs.getBoolean("screen_saver"),
                                true);
                    } else {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * The first row flagged as screen saver, or null; setScreenSaver keeps at most one flagged row
     * when it succeeds.
     */
    public ScreenLayout getScreenSaver() throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("SELECT id, name, rotation, interval, screen_saver, power_off FROM screen_layout WHERE screen_saver = true")) {
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next()) {
                        return new ScreenLayout(
                                rs.getInt("id"),
                                rs.getString("name"),
                                parseRotation(rs.getString("rotation")),
                                rs.getFloat("interval"),
                                rs.getBoolean("screen_saver"),
                                rs.getBoolean("power_off"));
                    } else {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * Inserts a layout and returns the key the database generated for it. screen_saver is not
     * among the inserted columns, so it takes the table default; the rotation map is turned back
     * into text by the inherited propertiesToString.
     */
    public int create(ScreenLayout layout) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("INSERT INTO screen_layout (name, rotation, interval, power_off) VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                st.setString(1, layout.getName());
                st.setString(2, propertiesToString(layout.getRotation()));
                st.setFloat(3, layout.getInterval());
                st.setBoolean(4, layout.isPowerOff());
                st.executeUpdate();
                try (ResultSet rs = st.getGeneratedKeys()) {
                    // Reads the first generated-key column of the first key row as the new id.
                    rs.next();
                    int id = rs.getInt(1);
                    LOG.info("New screen layout [id={}, name={}] added", id, layout.getName());
                    // Clears the imported config hash, as every layout change here does.
                    SystemSettings.setImportedConfigHash(null);
                    return id;
                }
            }
        }
    }

    /**
     * Writes every column except screen_saver, which only setScreenSaver and unsetScreenSaver
     * change. An id with no row updates nothing and raises no error.
     */
    public void update(ScreenLayout layout) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("UPDATE screen_layout SET name = ?, rotation = ?, interval = ?, power_off = ? WHERE id = ?")) {
                st.setString(1, layout.getName());
                st.setString(2, propertiesToString(layout.getRotation()));
                st.setFloat(3, layout.getInterval());
                st.setBoolean(4, layout.isPowerOff());
                st.setLong(5, layout.getId());
                st.executeUpdate();
                LOG.info("Edited screen layout '{}'", layout.getName());
            }
        }
        // Runs only after the connection is closed, so a failed update throws before the hash is
        // cleared.
        SystemSettings.setImportedConfigHash(null);
    }

    @Override
    public void delete(long id) throws SQLException {
        // Panel items and schedules of the layout are cleared first, so none still refer to it
        // when the row is removed.
        PanelItemDao.getInstance().updateAll((int) id, Collections.emptyList());
        ScreenLayoutScheduleDao.getInstance().deleteAllForLayout((int) id);
        super.delete(id);
    }

    /**
     * Same cleanup as the single delete, done for each id before one base-class delete handles the
     * whole list; an empty list clears nothing here.
     */
    @Override
    public void delete(List<Long> ids) throws SQLException {
        for (Long id : ids) {
            PanelItemDao.getInstance().updateAll(id.intValue(), Collections.emptyList());
            ScreenLayoutScheduleDao.getInstance().deleteAllForLayout(id.intValue());
        }
        super.delete(ids);
    }

    /**
     * Flags one layout as screen saver and clears the flag on all others. Example: rows 1, 2, 3
     * with 2 flagged, called with 3, gives 3 true and 1 and 2 false. An id with no row clears
     * every flag. The argument must not be null, because setLong unboxes it.
     */
    public void setScreenSaver(Long screenLayoutId) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st1 = conn.prepareStatement("UPDATE screen_layout SET screen_saver = true WHERE id = ?");
                    PreparedStatement st2 = conn.prepareStatement("UPDATE screen_layout SET screen_saver = false WHERE id != ?")) {
                st1.setLong(1, screenLayoutId);
                st2.setLong(1, screenLayoutId);
                // The two statements run one after the other on the same connection.
                st1.executeUpdate();
                st2.executeUpdate();
                LOG.info("Screensaver set to screen layout id={}", screenLayoutId);
            }
        }
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * Clears the flag on every row, so getScreenSaver returns null afterwards.
     */
    public void unsetScreenSaver() throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("UPDATE screen_layout SET screen_saver = false ")) {
                st.executeUpdate();
                LOG.info("Screensaver set to none");
            }
        }
        SystemSettings.setImportedConfigHash(null);
    }

    // ----------------------
    // Static utility methods
    public static Map<String, Integer> parseRotation(String rotation) {
        // Parses "a=90;b=180" into {a=90, b=180} and a bare "90" into a map with the empty key
        // mapped to 90. Null or empty text gives an empty map. A value that is not an integer
        // throws NumberFormatException. In text that contains '=', a segment without '=' makes
        // substring(0, -1) throw StringIndexOutOfBoundsException.
        if (rotation == null || rotation.isEmpty()) {
            // Collections.emptyMap cannot be changed, unlike the HashMap returned for keyed text.
            return Collections.emptyMap();
        } else if (rotation.indexOf('=') < 0) {
            // Single value without a key
            return MapConstructor.create("", Integer.parseInt(rotation));
        } else {
            Map<String, Integer> result = new HashMap<>();
            // Empty segments, as in "a=90;;b=1;", are skipped; a key that appears twice keeps its
            // last value.
            for (String line : rotation.split(";")) {
                if (!line.isEmpty()) {
                    int splitIndex = line.indexOf('=');
                    result.put(line.substring(0, splitIndex), Integer.parseInt(line.substring(splitIndex + 1)));
                }
            }
            return result;
        }
    }

    /**
     * @return id layout ktory je vyplyvajuci alebo null ak taky neexistuje
     */
    public Integer getPowerOffLayoutId() throws SQLException {
        // Reads only the id column, unlike getPowerOff; with several flagged rows the first
        // returned wins, and no row gives null through autoboxing.
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("SELECT id FROM screen_layout WHERE power_off = true")) {
                try (ResultSet rs = st.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : null;
                }
            }
        }
    }

}
