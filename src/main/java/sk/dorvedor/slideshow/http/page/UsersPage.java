/*
 * Lists all users of the web interface and FTP. A POST carrying a user ID in "delete" removes that
 * user first, so the list shown already lacks them. The deletion is refused for an unknown or
 * unparsable ID and for the only remaining administrator.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * List of users of the web interface and FTP. A POST with "delete" (user ID) deletes a user; the
 * last administrator can't be deleted.
 */
public class UsersPage extends AbstractTemplatePage {

    public UsersPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected void process() {
        try {
            AccessUserDao accessUserDao = AccessUserDao.getInstance();
            String delete = params.get("delete");
            if (isPost() && delete != null && !delete.isEmpty()) {
                deleteUser(accessUserDao, delete);
            }
            // Read after any deletion so the list is current.
            model.put("users", accessUserDao.getAll());
        } catch (SQLException ex) {
            LOG.error("Can't process users", ex);
            addError(ROOT_ERROR, Localization.getString("database_error"));
        }
    }

    private void deleteUser(AccessUserDao accessUserDao, String id) throws SQLException {
        AccessUser user;
        try {
            user = accessUserDao.get(Long.parseLong(id));
        } catch (NumberFormatException ex) {
            // An unparsable ID is handled like an unknown one.
            user = null;
        }
        if (user == null) {
            addError(ROOT_ERROR, Localization.getString("user_not_found"));
            return;
        }
        if (user.isAdmin()) {
            // Counts administrators among all users, including the one being deleted: with one
            // left the count is 1 and deletion is refused, and with two it goes ahead.
            long admins = accessUserDao.getAll().stream().filter(AccessUser::isAdmin).count();
            if (admins <= 1) {
                addError(ROOT_ERROR, Localization.getString("user_delete_last_admin"));
                return;
            }
        }
        accessUserDao.delete(user.getId());
        resultMessage = Localization.getString("user_deleted");
    }

    @Override
    protected String getTemplateName() {
        return "pages/users";
    }
}
