/*
 * Adds or edits a user. process loads the user named by the "user" parameter, or a blank one, and
 * then either fills params from it on a GET or validates and stores through save on a POST. An
 * unknown ID records an error but the page still renders with a placeholder. currentUser is the
 * signed-in user, compared by ID to detect editing oneself. When it is the one edited, save copies
 * the new data onto currentUser so the session sees the change. Any SQLException ends processing
 * with a database error.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.ftp.ShaPasswordEncryptor;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Form adding a user, or editing the user given by the parameter "user" (ID). Fields: name,
 * username, password, password_again, role and home_dir (FTP home folder inside the content
 * folder). An empty password keeps the current one of an edited user. The signed-in user can't take
 * the administrator role from himself.
 */
public class UserFormPage extends AbstractTemplatePage {

    /**
     * Counted in characters: "abcd" (4) is too short, "abcde" passes.
     */
    static final int MIN_PASSWORD_LENGTH = 5;

    /**
     * Signed-in user.
     */
    private final AccessUser currentUser;

    public UserFormPage(NanoHTTPD.Method method, Map<String, String> params, AccessUser currentUser) {
        super(method, params);
        this.currentUser = currentUser;
    }

    @Override
    protected void process() {
        try {
            AccessUserDao accessUserDao = AccessUserDao.getInstance();
            AccessUser user = getUser(accessUserDao);
            if (user == null) {
                addError(ROOT_ERROR, Localization.getString("user_not_found"));
                // The placeholder has no ID, so the template treats it like a new user.
                user = new AccessUser(null, null, null, UserRole.USER);
            }
            // Compared by ID because the signed-in user and the loaded user are separate objects;
            // a new user is never self.
            boolean self = user.getId() != null && user.getId().equals(currentUser.getId());
            if (isPost()) {
                save(accessUserDao, user, self);
            } else {
                // On a GET the form is filled through params, the same map a failed POST leaves
                // holding the input, so the template reads a single source.
                params.put("name", user.getName() != null ? user.getName() : "");
                params.put("username", user.getUsername() != null ? user.getUsername() : "");
                params.put("role", user.getRole().name());
                // The home folder defaults to "/", the root of the content folder.
                params.put("home_dir", user.getHomeDir() != null ? user.getHomeDir() : "/");
            }
            model.put("editedUser", user);
            model.put("newUser", user.getId() == null);
            model.put("self", self);
            model.put("roles", UserRole.values());
        } catch (SQLException ex) {
            LOG.error("Can't process user", ex);
            addError(ROOT_ERROR, Localization.getString("database_error"));
        }
    }

    /**
     * Edited user, a new one without the "user" parameter, null if not found.
     */
    private AccessUser getUser(AccessUserDao accessUserDao) throws SQLException {
        String id = params.get("user");
        if (id == null || id.isEmpty()) {
            return new AccessUser(null, null, null, UserRole.USER);
        }
        try {
            return accessUserDao.get(Long.parseLong(id));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private void save(AccessUserDao accessUserDao, AccessUser user, boolean self) throws SQLException {
        // trim turns missing parameters into "", so the checks below never see null.
        String name = trim(params.get("name"));
        String username = trim(params.get("username"));
        String password = params.get("password");
        String passwordAgain = params.get("password_again");
        String homeDir = trim(params.get("home_dir"));
        // Passwords are never written back into the form
        params.remove("password");
        params.remove("password_again");

        if (name.isEmpty()) {
            addError("name", Localization.getString("name_empty"));
        }
        if (username.isEmpty()) {
            addError("username", Localization.getString("username_empty"));
        } else {
            // Another user with this username is an error; finding the edited user itself is not.
            AccessUser existing = accessUserDao.getByUsername(username);
            if (existing != null && !existing.getId().equals(user.getId())) {
                addError("username", Localization.getString("username_exists"));
            }
        }
        UserRole role = null;
        try {
            // A missing role becomes "" after trim, and valueOf("") throws, so the role is
            // reported as invalid instead of saved as null.
            role = UserRole.valueOf(trim(params.get("role")));
        } catch (IllegalArgumentException ex) {
            addError("role", Localization.getString("user_role_invalid"));
        }
        // Stops an administrator from demoting himself, for example by submitting USER for his own
        // account.
        if (self && currentUser.isAdmin() && role != null && role != UserRole.ADMIN) {
            addError("role", Localization.getString("user_role_own"));
        }
        // A new user must get a password; an existing user's password changes only when one is
        // typed.
        boolean changePassword = user.getId() == null || (password != null && !password.isEmpty());
        if (changePassword) {
            if (password == null || password.isEmpty()) {
                addError("password", Localization.getString("password_empty"));
            } else if (password.length() < MIN_PASSWORD_LENGTH) {
                addError("password", Localization.getString("password_too_short"));
            } else if (!password.equals(passwordAgain)) {
                addError("password_again", Localization.getString("password_different"));
            }
        }
        if (homeDir.isEmpty()) {
            homeDir = "/";
        }
        // Splits on both / and \, so "a\..\b" is caught as well as "a/../b". Only an exact ".."
        // segment fails; names like "..." pass.
        for (String part : homeDir.split("[/\\\\]")) {
            if (part.equals("..")) {
                addError("home_dir", Localization.getString("home_dir_invalid"));
                break;
            }
        }
        // On any error nothing is written, and params still hold the input to refill the form.
        if (hasAnyErrors()) {
            return;
        }

        user.setName(name);
        user.setUsername(username);
        user.setRole(role);
        user.setHomeDir(homeDir);
        if (changePassword) {
            // Only the ShaPasswordEncryptor result is stored, never the typed text.
            user.setPassword(ShaPasswordEncryptor.INSTANCE.encrypt(password));
        }
        if (user.getId() == null) {
            accessUserDao.create(user);
        } else {
            accessUserDao.update(user);
        }
        if (self) {
            // The signed-in session keeps its own copy of the user
            currentUser.setName(user.getName());
            currentUser.setUsername(user.getUsername());
            currentUser.setPassword(user.getPassword());
            currentUser.setHomeDir(user.getHomeDir());
        }
        // After a successful save the page goes to the user list.
        redirectTo = "/users";
    }

    private static String trim(String value) {
        return value != null ? value.trim() : "";
    }

    @Override
    protected String getTemplateName() {
        return "pages/user_form";
    }
}
