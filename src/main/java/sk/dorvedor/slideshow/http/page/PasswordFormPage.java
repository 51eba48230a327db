/*
 * Lets the logged-in user change their own password. On POST, process reads the old, new and
 * repeated values, removes them from params, and checks the old value against the stored hash with
 * ShaPasswordEncryptor. It requires the two new values to match and to reach
 * UserFormPage.MIN_PASSWORD_LENGTH. Only when no error was added does it store the encrypted new
 * password through AccessUserDao.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.ftp.ShaPasswordEncryptor;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Page for changing password.
 * 
 */
public class PasswordFormPage extends AbstractFormPage {
    private final AccessUser user;

    public PasswordFormPage(NanoHTTPD.Method method, Map<String, String> params, AccessUser user) {
        super(method, params);

        this.user = user;
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("password_change");
    }

    @Override
    protected void writePage(StringBuilder builder) {
        builder.append("").append(Localization.getString("password_change_help")).append("")
                .append("<form method='post'><table>");
        writeFormTableLine(builder, "old", "password", Localization.getString("password_old"));
        writeFormTableLine(builder, "new", "password", Localization.getString("password_new"));
        writeFormTableLine(builder, "again", "password", Localization.getString("password_new_again"));
        builder.append("</table><input type='submit' class='button' value='").append(Localization.getString("save"))
                .append("'/></form>");
    }

    @Override
    protected void process() {
        if (isPost()) {
            String oldPass = params.get("old");
            String newPass = params.get("new");
            String newPassAgain = params.get("again");
            // All three values are taken out of params right after being read, so they are no
            // longer there when the page renders, whether or not validation passes.
            removeParams();
            if (!ShaPasswordEncryptor.INSTANCE.matches(oldPass, user.getPassword())) {
                addError("old", Localization.getString("password_wrong"));
            }
            // The length check runs only when both new values match, so a mismatch reports only
            // the "again" error. A wrong old password can be reported alongside either one.
            if (!newPass.equals(newPassAgain)) {
                addError("again", Localization.getString("password_different"));
            } else if (newPass.length() < UserFormPage.MIN_PASSWORD_LENGTH) {
                addError("new", Localization.getString("password_too_short"));
            }
            if (!hasAnyErrors()) {
                // The user object is changed only after every check has passed.
                user.setPassword(ShaPasswordEncryptor.INSTANCE.encrypt(newPass));
                saveUser();
            }
        }
    }

    private void removeParams() {
        params.remove("old");
        params.remove("new");
        params.remove("again");
    }

    /**
     * The success message is set only after update returns. On an SQLException the database
     * message is shown beside the "new" field instead.
     */
    private void saveUser() {
        try {
            AccessUserDao.getInstance().update(user);
            resultMessage = Localization.getString("password_change_success");
        } catch (SQLException ex) {
            addError("new", Localization.getString("password_change_error") + ": " + ex.getMessage());
        }
    }

}
