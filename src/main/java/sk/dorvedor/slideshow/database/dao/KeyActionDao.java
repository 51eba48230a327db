/*
 * Stores the key-to-action mapping in key_action, where the id column holds the key code, and an
 * action-down name, an optional action-up name and a properties map as text are kept for each key.
 * setDataSource must run before getInstance returns anything but null. getAll turns the stored
 * action names back into KeyAction.Action constants, and insertOrUpdate writes each mapping with a
 * MERGE keyed on id, so saving a list adds new keys and overwrites existing ones without deleting
 * keys left out of the list.
 */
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

import sk.dorvedor.slideshow.database.entity.KeyAction;

public class KeyActionDao extends AbstractDao {

    private static final Logger LOG = LoggerFactory.getLogger(KeyActionDao.class);

    private static KeyActionDao INSTANCE;

    public static void setDataSource(DataSource ds) {
        INSTANCE = new KeyActionDao(ds);
    }

    private KeyActionDao(DataSource ds) {
        super(ds, "key_action");
    }

    public static KeyActionDao getInstance() {
        return INSTANCE;
    }

    public List<KeyAction> getAll() throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, action_down, action_up, properties"
                        + " FROM key_action ORDER BY id");) {
            try (
                    ResultSet rs = st.executeQuery();) {
                List<KeyAction> result = new ArrayList<>();
                while (rs.next()) {
                    KeyAction keyMapping = new KeyAction();
                    keyMapping.setKeyCode(rs.getInt("id"));
                    // Action.valueOf throws IllegalArgumentException when a stored name matches no
                    // constant, which aborts the whole read.
                    keyMapping.setActionDown(KeyAction.Action.valueOf(rs.getString("action_down")));
                    String actionUp = rs.getString("action_up");
                    // A NULL action_up leaves the entity's actionUp unset rather than failing in
                    // valueOf.
                    if (!rs.wasNull()) {
                        keyMapping.setActionUp(KeyAction.Action.valueOf(actionUp));
                    }
                    keyMapping.setProperties(new HashMap<>());
                    stringToProperties(rs.getString("properties"), keyMapping.getProperties());
                    result.add(keyMapping);
                }
                return result;
            }
        }
    }

    public void insertOrUpdate(List<KeyAction> keyActions) throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("MERGE INTO key_action (id, action_down, action_up, properties)"
                        + " KEY(id) VALUES (?, ?, ?, ?)");) {
            for (KeyAction keyAction : keyActions) {
                st.setInt(1, keyAction.getKeyCode());
                // actionDown is required: a null value fails on name() before the statement runs.
                st.setString(2, keyAction.getActionDown().name());
                if (keyAction.getActionUp() != null) {
                    st.setString(3, keyAction.getActionUp().name());
                } else {
                    st.setNull(3, java.sql.Types.VARCHAR);
                }
                if (keyAction.getProperties() != null && !keyAction.getProperties().isEmpty()) {
                    st.setString(4, propertiesToString(keyAction.getProperties()));
                } else {
                    st.setNull(4, java.sql.Types.VARCHAR);
                }
                st.executeUpdate();
            }
            // Logs the size of the list passed in, not a count of rows the database reports as
            // changed.
            LOG.info("Updated key mapping with {} entries", keyActions.size());
        }
    }

}
