/*
 * One user account shared by the web interface and the FTP server: AccessUserDao fills and stores
 * it, and the Apache FtpServer User interface lets the FTP server use it directly. Every user gets
 * the same static, unmodifiable list of authorities; getAuthorities, the class-filtered lookup and
 * authorize all read that list, so FTP rights never differ between users. The password is held
 * only in encrypted form, the home folder is resolved under the content folder, and toString
 * leaves the password out.
 */
package sk.dorvedor.slideshow.database.entity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.AuthorizationRequest;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.enums.UserRole;

/**
 * User of the web interface and the FTP server. The password is stored encrypted by
 * ShaPasswordEncryptor.
 */
public class AccessUser implements User {

    /**
     * Permissions of every FTP user: writing, and no limit on logins and transfer rates.
     */
    private static final List<Authority> AUTHORITIES = Collections.unmodifiableList(Arrays.asList(
            new WritePermission(),
            new ConcurrentLoginPermission(0, 0),
            new TransferRatePermission(0, 0)));

    /**
     * DB ID.
     */
    private Long id;

    /**
     * Full name shown in the web interface.
     */
    private String name;

    /**
     * Login name.
     */
    private String username;

    /**
     * Encrypted password.
     */
    private String password;

    /**
     * FTP home folder relative to the content folder.
     */
    private String homeDir = "/";

    /**
     * Role.
     */
    private UserRole role;

    /**
     * Empty constructor.
     */
    public AccessUser() {
    }

    /**
     * Constructor without DB id.
     *
     * @param name     full name
     * @param username login name
     * @param password encrypted password
     * @param role     role
     */
    public AccessUser(final String name, final String username, final String password, final UserRole role) {
        // The id stays null here and is set later with setId.
        this.name = name;
        this.username = username;
        this.password = password;
        this.role = role;
    }

    /**
     * Null until the user has been inserted or loaded from the database.
     */
    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    /**
     * Returns the encrypted form, never the plain text.
     */
    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getHomeDir() {
        return homeDir;
    }

    /**
     * Null is accepted; getHomeDirectory and the DAO both treat it as "/".
     */
    public void setHomeDir(final String homeDir) {
        this.homeDir = homeDir;
    }

    public UserRole getRole() {
        return role;
    }

    public void setRole(final UserRole role) {
        this.role = role;
    }

    /**
     * @return true for the administrator
     */
    public boolean isAdmin() {
        // A null role gives false.
        return role == UserRole.ADMIN;
    }

    /**
     * @return true for every role above the plain user, who may only look and upload
     */
    public boolean isNotUser() {
        // For example, ADMIN and MENU_ONLY give true and USER gives false; a null role also gives
        // true.
        return role != UserRole.USER;
    }

    @Override
    public List<? extends Authority> getAuthorities() {
        // The same shared, unmodifiable list for every user.
        return AUTHORITIES;
    }

    @Override
    public List<? extends Authority> getAuthorities(final Class<? extends Authority> clazz) {
        // Matches the exact class only: WritePermission.class gives a one-element list, while
        // Authority.class gives an empty one because no entry's class is the interface itself. A
        // new, changeable list is built on each call.
        List<Authority> result = new ArrayList<>();
        for (Authority authority : AUTHORITIES) {
            if (authority.getClass().equals(clazz)) {
                result.add(authority);
            }
        }
        return result;
    }

    /**
     * Passes the request through every authority that can handle it. Returns null when one of
     * them refuses it or when none can handle it.
     */
    @Override
    public AuthorizationRequest authorize(AuthorizationRequest request) {
        boolean authorized = false;
        for (Authority authority : AUTHORITIES) {
            // Each capable authority gets the request returned by the one before it, so their
            // changes pile up in list order.
            if (authority.canAuthorize(request)) {
                authorized = true;
                request = authority.authorize(request);
                if (request == null) {
                    return null;
                }
            }
        }
        // Without this flag, a request that no authority can handle would pass unchanged.
        return authorized ? request : null;
    }

    /**
     * @return 0, no idle limit
     */
    @Override
    public int getMaxIdleTime() {
        return 0;
    }

    @Override
    public boolean getEnabled() {
        // Every user is always enabled; there is no field to disable one.
        return true;
    }

    /**
     * The FTP root is the content folder (with {@link #homeDir} below it), the same folder the
     * upload check resolves FTP paths against.
     */
    @Override
    public String getHomeDirectory() {
        // java.io.File resolves a child with a leading slash under the parent, so "/videos" gives
        // the videos folder inside the content folder, not one at the file system root.
        return new File(FileConstants.CONTENT_PATH, homeDir != null ? homeDir : "/").getAbsolutePath();
    }

    @Override
    public String toString() {
        // The password is left out.
        return "AccessUser{"
                + "id=" + id
                + ", name='" + name + '\''
                + ", username='" + username + '\''
                + ", role=" + role
                + '}';
    }

}
