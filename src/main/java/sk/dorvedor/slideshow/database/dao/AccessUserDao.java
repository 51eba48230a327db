/*
 * Reads and writes rows of the user table as AccessUser objects. A single instance is created by
 * setDataSource, and getInstance returns null until that is called. Every method borrows its own
 * connection from the DataSource and closes it, the statement and the result set in
 * try-with-resources, so no state is held between calls. Two shared helpers keep the column order
 * of the SQL text and the row mapping in one place, and every write also resets the imported
 * configuration hash in SystemSettings.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.settings.SystemSettings;

/**
 * DAO for {@link AccessUser}, the user table. Passwords are stored as given, that is already
 * encrypted by ShaPasswordEncryptor.
 */
public class AccessUserDao extends AbstractDao {

    private static final Logger LOG = LoggerFactory.getLogger(AccessUserDao.class);

    /**
     * Null until setDataSource runs; every later call replaces it with a new instance.
     */
    private static AccessUserDao INSTANCE;

    /**
     * Must run before any getInstance call, or callers get null.
     */
    public static void setDataSource(DataSource ds) {
        INSTANCE = new AccessUserDao(ds);
    }

    private AccessUserDao(DataSource ds) {
        // Passes the table name "user" to AbstractDao.
        super(ds, "user");
    }

    public static AccessUserDao getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when no row has the id.
     */
    public AccessUser get(long id) throws SQLException {
        // Only the first row is mapped; with no match the method returns null and never throws for
        // a missing id.
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, name, username, password, homeDir, role FROM user WHERE id = ?")) {
            st.setLong(1, id);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    return mapRsToUser(rs);
                }
                return null;
            }
        }
    }

    /**
     * The login name is matched exactly, with case. Returns null when no user has it.
     */
    public AccessUser getByUsername(String username) throws SQLException {
        // The equality is done by the database, so whether case matters depends on the column's
        // collation.
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, name, username, password, homeDir, role FROM user WHERE username = ?")) {
            st.setString(1, username);
            try (ResultSet rs = st.executeQuery()) {
                // When several rows share the login name, only the first one the database returns
                // is used.
                if (rs.next()) {
                    return mapRsToUser(rs);
                }
                return null;
            }
        }
    }

    /**
     * Returns every user ordered by login name.
     */
    public List<AccessUser> getAll() throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, name, username, password, homeDir, role FROM user ORDER BY username");
                ResultSet rs = st.executeQuery()) {
            // An empty table gives an empty list, not null.
            List<AccessUser> result = new ArrayList<>();
            while (rs.next()) {
                result.add(mapRsToUser(rs));
            }
            return result;
        }
    }

    /**
     * Returns the login names of every user, ordered.
     */
    public String[] getAllUserNames() throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT username FROM user ORDER BY username");
                ResultSet rs = st.executeQuery()) {
            List<String> result = new ArrayList<>();
            while (rs.next()) {
                result.add(rs.getString("username"));
            }
            // An empty table gives a zero-length array.
            return result.toArray(new String[0]);
        }
    }

    /**
     * Checks if a user with the login name exists.
     */
    public boolean doesExist(String username) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id FROM user WHERE username = ?")) {
            st.setString(1, username);
            try (ResultSet rs = st.executeQuery()) {
                // True as soon as one row matches; the id itself is never read.
                return rs.next();
            }
        }
    }

    /**
     * Inserts the user, writes the generated id back into it and returns that id.
     */
    public long create(AccessUser user) throws SQLException {
        long id;
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("INSERT INTO user (name, username, password, homeDir, role)"
                        + " VALUES (?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            mapUserToStatement(user, st);
            st.executeUpdate();
            try (ResultSet rs = st.getGeneratedKeys()) {
                rs.next();
                // The first column of the generated-key row holds the new id.
                id = rs.getLong(1);
            }
            LOG.info("New user '{}' added", user.getUsername());
        }
        // Reached only after the insert succeeded, so an insert that throws leaves the user's id
        // null.
        user.setId(id);
        // Every insert resets the stored hash of the imported configuration; update does the same.
        SystemSettings.setImportedConfigHash(null);
        return id;
    }

    /**
     * Rewrites every column of the row with the user's id.
     */
    public void update(AccessUser user) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("UPDATE user SET name = ?, username = ?, password = ?,"
                        + " homeDir = ?, role = ? WHERE id = ?")) {
            mapUserToStatement(user, st);
            // The id is parameter 6, after the five that mapUserToStatement binds; a null id
            // throws NullPointerException when it is unboxed.
            st.setLong(6, user.getId());
            st.executeUpdate();
            LOG.info("Edited user '{}'", user.getUsername());
        }
        // Reset after the connection is closed and only when the update did not throw.
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * Binds parameters 1 to 5 in the column order shared by the INSERT and UPDATE statements. A
     * null home folder is stored as "/", because the column takes no NULL.
     */
    private static void mapUserToStatement(AccessUser user, PreparedStatement st) throws SQLException {
        st.setString(1, user.getName());
        st.setString(2, user.getUsername());
        st.setString(3, user.getPassword());
        st.setString(4, user.getHomeDir() != null ? user.getHomeDir() : "/");
        // The role is stored by constant name, which mapRsToUser reads back with valueOf; a null
        // role throws NullPointerException here.
        st.setString(5, user.getRole().name());
    }

    /**
     * The role column must hold a UserRole name; valueOf throws on any other value.
     */
    private static AccessUser mapRsToUser(ResultSet rs) throws SQLException {
        AccessUser user = new AccessUser(rs.getString("name"),
                rs.getString("username"),
                rs.getString("password"),
                UserRole.valueOf(rs.getString("role")));
        // The id column is read as a long and boxed into the Long field.
        user.setId(rs.getLong("id"));
        // Read as stored; rows written through mapUserToStatement never hold null here.
        user.setHomeDir(rs.getString("homeDir"));
        return user;
    }

}
