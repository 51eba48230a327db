/*
 * Uploads an installer package and hands it to the platform updater. writePage shows the current
 * version and a multipart form with one file field. process validates the upload, copies it to a
 * fixed name under TEMP_PATH and calls PlatformDependentFactory.update with that path. The
 * uploaded temporary file is deleted in every outcome, including early validation returns.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.Shell;

/**
 * Form to update the APK file
 *
 */
public class UpdateFormPage extends AbstractFormPage {

    public UpdateFormPage(final NanoHTTPD.Method method, final Map<String, String> params, final Map<String, String> files) {
        super(method, params, files);
    }

    @Override
    protected void writePage(final StringBuilder builder) {
        // The warning appears only when the device has neither root nor device-admin rights and is
        // not running on Windows.
        if (!Shell.isRootEnabled()
                && !PlatformDependentFactory.isDeviceAdminApp()
                && !Shell.IS_WINDOWS) {
            builder.append("<div class='infoBubble'>").append(Localization.getString("not_rooted_warning")).append("</div><br>");
        }

        builder.append("<i>").append(Localization.getString("update_help")).append("</i><br>");
        builder.append("<b>").append(Localization.getString("update_warning")).append("</b><br><br>");
        builder.append(Localization.getString("current_version")).append(": ").append(BuildInfo.VERSION).append("<br>");
        builder.append("<form method='post' enctype='multipart/form-data'>");
        builder.append("<label for='file'>").append(Localization.getString("new_apk_file")).append(": </label>");
        builder.append("<input type='file' name='file' id='file' accept='.apk,.msi'/>");
        builder.append("<input type='submit' class='button' value='").append(Localization.getString("update")).append("'/>");
        builder.append(getError("file")).append("</form>");
    }

    @Override
    protected void process() {
        if (!isPost()) {
            return;
        }

        // files maps the field to the server-side temporary copy, while params holds the client's
        // original file name, which is what the extension check reads.
        File tempFile = new File(files.get("file"));
        try {
            String extension = FileUtils2.getExtension(params.get("file"));
            // Checks run in order and stop at the first failure: extension apk or msi, then a size
            // of at least 5,000,000 bytes, then checkApkFile, whose false result is reported as
            // the same version.
            if (!extension.equals("apk") && !extension.equals("msi")) {
                addError("file", Localization.getString("update_wrong_extension"));
                return;
            }

            if (tempFile.length() < 5_000_000) {
                addError("file", Localization.getString("update_too_small"));
                return;
            }

            //Check if uploaded version is the same as actual version
            if (!PlatformDependentFactory.checkApkFile(tempFile)) {
                addError("file", Localization.getString("update_same_version"));
                return;
            }

            // The target name follows the OS: an os.name containing "win" gives slideshow.msi, and
            // anything else gives slideshow.apk. Any earlier file of that name is deleted before
            // copying.
            File destFile = new File(FileConstants.TEMP_PATH,
                    System.getProperty("os.name").toLowerCase().contains("win")
                    ? "slideshow.msi" : "slideshow.apk");
            destFile.delete();
            FileUtils.copyFile(tempFile, destFile);
            boolean result = PlatformDependentFactory.update(destFile.getAbsolutePath());

            if (result) {
                resultMessage = Localization.getString("update_success");
            } else {
                addError("file", Localization.getString("update_error"));
            }
        } catch (InterruptedException ex) {
            LOG.warn("Can't update APK file", ex);
            addError("file", Localization.getString("update_error") + ": " + ex.getMessage());
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            LOG.warn("Can't update APK file", ex);
            addError("file", Localization.getString("update_error") + ": " + ex.getMessage());
        } finally {
            tempFile.delete();
        }
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("update_app");
    }
}
