/*
 * Lets someone with access to the device storage reset the admin password during the first minutes
 * after system start. A GET issues a random check code, held both in a static field and in the
 * page model. Posting that code with generateCode writes a reset code to a file in MAIN_PATH. The
 * same reset code, plus a new check code and a timestamp, goes to a file in INTERNAL_PATH. The
 * MAIN_PATH file must then be deleted and the reset code posted; checkResetCode checks it against
 * the internal file, which it consumes, and resetPassword gives the admin account a new random
 * password.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.ftp.ShaPasswordEncryptor;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Page to reset the password of the admin user to a new random one.
 */
public class ResetPasswordPage extends AbstractTemplatePage {

    // Reset is only allowed shortly after system start
    public static final int UPTIME_LIMIT_MILLIS = 11 * 60 * 1000;

    // File where to store code
    private static final String RESET_PASSWORD_FILE_NAME = "reset_password.txt";

    /**
     * The 54 characters omit 0, 1, I, L, O, i, l and o. The same alphabet serves both reset codes
     * and new passwords.
     */
    private static final String CODE_CHARACTERS = "23456789ABCDEFGHJKMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz";
    private static final int CODE_LENGTH = 12;
    private static final int PASSWORD_LENGTH = 15;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 5 minutes plus 30 seconds, that is 330,000 ms, allowed between writing the reset code and
     * submitting it.
     */
    private static final int CODE_LIMIT_MILLIS = 5 * 60 * 1000 + 30_000;

    /**
     * readFile must be deleted before a reset is accepted. internalFile holds the code, the check
     * code and the creation time, and submissions are checked against it.
     */
    private final File readFile = new File(FileConstants.MAIN_PATH, RESET_PASSWORD_FILE_NAME);
    private final File internalFile = new File(FileConstants.INTERNAL_PATH, RESET_PASSWORD_FILE_NAME);

    // Keep the code form instead of generating a new check code
    private boolean keepCodeForm = false;

    // Check code expected from the form before a reset code is generated
    private static String checkCode;

    public ResetPasswordPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected void process() {
        // Every request is refused once system uptime exceeds UPTIME_LIMIT_MILLIS, which is
        // 660,000 ms, or 11 minutes.
        if (PlatformDependentFactory.getSystemUptime() > UPTIME_LIMIT_MILLIS) {
            addError("_ROOT_", Localization.getString("reset_password_uptime"));
            return;
        }

        if (isPost()) {
            // generateCode goes ahead only if the posted checkCode equals the static one. A
            // resetCode post either resets the password or, when the file in MAIN_PATH still
            // exists, keeps the current form.
            if ("true".equalsIgnoreCase(params.get("generateCode"))) {
                // Check if the code generation is eligible
                if (checkCode != null && checkCode.equals(params.get("checkCode"))) {
                    generateResetCode();
                    return;
                }
            } else if (params.containsKey("resetCode")) {
                if (checkResetCode()) {
                    resetPassword();
                    return;
                } else if (keepCodeForm) {
                    return;
                }
            }
        }
        // Every other path falls through here, including a wrong check code or a failed reset
        // check. Because checkCode is static, the new value here invalidates any page issued
        // earlier to any client.
        checkCode = Long.toString(RANDOM.nextLong());
        model.put("checkCode", checkCode);
    }

    /**
     * Checks run in this order: both parameters present, internal file present, MAIN_PATH file
     * gone, then the stored check code, the reset code and the code's age. The internal file is
     * deleted as soon as it is read, so a wrong or late code cannot be retried. Only the "file
     * still exists" case keeps the internal file and the form.
     */
    private boolean checkResetCode() {
        String checkCodeParam = params.get("checkCode");
        String resetCode = params.get("resetCode");
        // The reset code is trimmed but compared case-sensitively and with its hyphens. So
        // "abcd-efgh-jkmn " matches a stored "abcd-efgh-jkmn", while "abcdefghjkmn" does not.
        if (resetCode != null) {
            resetCode = resetCode.trim();
        }
        if (checkCodeParam == null || checkCodeParam.isEmpty() || resetCode == null || resetCode.isEmpty()) {
            addError("_ROOT_", Localization.getString("start_from_the_beginning"));
            return false;
        } else {
            if (!internalFile.exists()) {
                addError("_ROOT_", Localization.getString("reset_code_not_found"));
                return false;
            } else if (readFile.exists()) {
                String fileName = "/slideshow/reset_password.txt";
                addError("_ROOT_", String.format(Localization.getString("reset_code_file_not_deleted"), fileName));
                keepCodeForm = true;
                model.put("checkCode", checkCodeParam);
                model.put("fileName", fileName);
                return false;
            } else {
                try {
                    // The file holds three lines: the reset code, the check code and the creation
                    // time in milliseconds.
                    String[] content = FileUtils.readFileToString(internalFile, StandardCharsets.UTF_8).split("\n");
                    internalFile.delete();
                    if (!content[1].equals(checkCodeParam)) {
                        addError("_ROOT_", Localization.getString("reset_code_page_outdated"));
                        return false;
                    }
                    if (!content[0].equals(resetCode)) {
                        addError("_ROOT_", Localization.getString("reset_code_invalid"));
                        return false;
                    } 
                    long now = System.currentTimeMillis();
                    long timestamp = Long.parseLong(content[2]);
                    // A code written at 1,000,000 ms is accepted until 1,330,000 ms. A timestamp
                    // later than now is also rejected.
                    if (now - timestamp > CODE_LIMIT_MILLIS || timestamp > now) {
                        addError("_ROOT_", Localization.getString("reset_code_expired"));
                        return false;
                    }
                    return true;
                } catch (IOException ex) {
                    LOG.error("Can't read reset password code from the storage", ex);
                    addError("_ROOT_", "Can't read from storage");
                    return false;
                }
            }
        }
    }

    /**
     * Draws 15 characters from CODE_CHARACTERS and shows the plain password through the model.
     * Only the ShaPasswordEncryptor form is stored. The admin user is created if missing, and
     * either way its role is set to ADMIN.
     */
    private void resetPassword() {
        try {
            String password = RANDOM.ints(PASSWORD_LENGTH, 0, CODE_CHARACTERS.length())
                 .map(CODE_CHARACTERS::charAt)
                 .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                 .toString();
            model.put("password", password);
            
            AccessUserDao accessUserDao = AccessUserDao.getInstance();
            AccessUser user = accessUserDao.getByUsername("admin");
            if (user == null) {
                user = new AccessUser();
                user.setUsername("admin");
                user.setName("Admin");
            }
            user.setRole(UserRole.ADMIN);
            user.setPassword(ShaPasswordEncryptor.INSTANCE.encrypt(password));

            // A null id marks a user that is not yet in the database, so it is created rather than
            // updated.
            if (user.getId() == null) {
                accessUserDao.create(user);
            } else {
                accessUserDao.update(user);
            }
            resultMessage = Localization.getString("password_was_reset");
        } catch (SQLException ex) {
            LOG.error("Can't update admin password", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    @Override
    protected String getTemplateName() {
        return "pages/reset_password";
    }

    /**
     * Builds a 12-character code and splits it into three groups of four with hyphens, so
     * "abcdefghjkmn" becomes "abcd-efgh-jkmn". The new check code goes only to the model and the
     * internal file, not to the static field, so the later reset post is matched against the file.
     */
    private void generateResetCode() {
        String resetCode = RANDOM.ints(CODE_LENGTH, 0, CODE_CHARACTERS.length())
                .map(CODE_CHARACTERS::charAt)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
        resetCode = resetCode.substring(0, 4) + "-" + resetCode.substring(4, 8) + "-" + resetCode.substring(8, 12);
        String newCheckCode = Long.toString(RANDOM.nextLong());
        model.put("checkCode", newCheckCode);
        try {
            // The MAIN_PATH file gets only the code. The internal file adds the new check code and
            // the current time, which checkResetCode splits on newlines.
            FileUtils.write(readFile, resetCode + "\n", StandardCharsets.UTF_8);
            FileUtils.write(internalFile, resetCode + "\n" + newCheckCode + "\n" + System.currentTimeMillis(), StandardCharsets.UTF_8);
            model.put("fileName", "/slideshow/reset_password.txt");
        } catch (IOException ex) {
            LOG.error("Can't write reset password code to the storage", ex);
            addError("_ROOT_", "Can't write to storage");
        }
    }

}
