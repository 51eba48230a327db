/*
 * Offers backup download and a two-step restore. The download form posts its section checkboxes
 * and a description to /backup/download. For restore, the first POST carries an uploaded file.
 * That file is moved to the temp folder and checked by RestoreService, and its section summary is
 * kept in backupContent. writePage then shows a per-section import/delete form that holds the temp
 * file name in a hidden field. The second POST comes without an upload: processPostImport imports
 * the chosen sections from the temp file (plain XML, or a ZIP with configuration.xml plus media
 * files) and deletes the file. The three fields are filled in process and read in writePage.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.config.ConfigurationException;
import sk.dorvedor.slideshow.config.RestoreService;
import sk.dorvedor.slideshow.http.Responder;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;

public class BackupPage extends AbstractFormPage {

    /**
     * Sections found in a validated backup, as (localization key, count) pairs. It may begin with
     * a ("description", String) pair. It stays null until a validation succeeds, and that decides
     * whether writePage shows the upload form or the import form.
     */
    private List<Couple<String, Object>> backupContent;
    /**
     * Bare name of the validated file inside the temp folder. It is echoed in a hidden field so
     * the import step can find the file again.
     */
    private String backupFilePath;
    /**
     * The user's name for the uploaded file. In both steps, a .zip ending (checked
     * case-insensitively) decides between ZIP handling and plain XML handling; the content is not
     * inspected for this.
     */
    private String originalFileName;

    public BackupPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        super(method, params, files);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("backup_title");
    }

    @Override
    protected void writePage(StringBuilder builder) {
        builder.append("<i>").append(Localization.getString("backup_info"))
                .append("<br>").append(Localization.getString("backup_xsd_download"))
                .append(": <a href='/backup/configuration.xsd'>configuration.xsd ")
                .append(getSchemaVersion())
                .append("</a></i><h3>")
                .append(Localization.getString("backup_download"))
                .append("</h3><form method='post' action='/backup/download' id='conf-download'>")
                .append(Localization.getString("backup_download_info"))
                .append(":<table>");
        // The text after all' goes into the generated checkbox markup and adds an onchange
        // handler. Ticking "all" sets every other checkbox in the download form to the same state
        // and fires their change events.
        writeCheckboxTableLine(builder,
                "all' onchange='$(\"#conf-download input[type=checkbox]:not([id=all])\").prop(\"checked\", this.checked).trigger(\"change\");",
                "<i>" + Localization.getString("select_all") + "</i>");
        writeCheckboxTableLine(builder, "settings", Localization.getString("device_settings"));
        writeCheckboxTableLine(builder, "users", Localization.getString("users"));
        writeCheckboxTableLine(builder, "screenLayouts", Localization.getString("screen_layouts_playlists_items"));
        writeCheckboxTableLine(builder, "downloads", Localization.getString("grabber"));
        writeCheckboxTableLine(builder, "rssMessages", Localization.getString("rss_messages"));
        writeCheckboxTableLine(builder, "fileDatas", Localization.getString("file_datas"));
        writeCheckboxTableLine(builder, "triggers", Localization.getString("triggers"));
        writeCheckboxTableLine(builder, "keyMapping", Localization.getString("key_mapping"));
        writeCheckboxTableLine(builder, "media_files", Localization.getString("media_files"));

        writeFormTableLine(builder, "description", "text", Localization.getString("backup_description"));
        builder.append("</table><input type='submit' class='button' value='")
                .append(Localization.getString("backup_download_go"))
                .append("'/></form>");

        builder.append("<h3>")
                .append(Localization.getString("backup_restore"))
                .append("</h3>");
        if (backupContent == null) {
            builder.append("<form method='post' enctype='multipart/form-data'>")
                    .append(Localization.getString("backup_file"))
                    .append(": <input type='file' name='backup' accept='.xml,text/xml,.zip,application/zip' required/><br><input type='submit' class='button' value='")
                    .append(Localization.getString("backup_restore"))
                    .append("'/></form>")
                    .append(getError("backup"));
        } else {
            // When a description pair is present it is shown and then removed from backupContent,
            // so the loop below only builds rows for countable sections. Because the list itself
            // is changed, rendering it again would not show the description.
            if (!backupContent.isEmpty() && backupContent.get(0).getFirst().equals("description")) {
                builder.append("<p><b>")
                        .append(Localization.getString("backup_description"))
                        .append(":</b> ").append(escapeHTML((String) backupContent.get(0).getSecond()))
                        .append("</p>");
                backupContent.remove(0);
            }
            builder.append(Localization.getString("backup_restore_info"))
                    .append(":<form method='post'><input type='hidden' name='backup' value='")
                    .append(backupFilePath).append("'/><input type='hidden' name='originalFileName' value='")
                    .append(escapeHTML(originalFileName)).append("'/><table>");
            String importField;
            String deleteField;
            // Each section gets a visible checkbox (suffix 0) and a hidden input (suffix 1), and
            // only the hidden input is submitted. The checkbox copies its state into the hidden
            // value, so import-X and delete-X always arrive as "true" or "false". Import defaults
            // to true and delete to false.
            for (Couple<String, Object> content : backupContent) {
                importField = "import-" + content.getFirst();
                deleteField = "delete-" + content.getFirst();
                builder.append("<tr><td><label for='")
                        .append(importField).append("0'>").append(Localization.getString(content.getFirst()))
                        .append(" (").append(content.getSecond()).append("x):</label> </td><td><input type='checkbox' id='")
                        .append(importField).append("0' onchange='document.getElementById(\"")
                        .append(importField).append("1\").value = this.checked;' checked/><input type='hidden' id='")
                        .append(importField).append("1' name='").append(importField).append("' value='true'/>")
                        .append("</td><td><label for='").append(deleteField).append("0'>")
                        .append(Localization.getString("delete_existing")).append(":</label></td><td><input type='checkbox' id='")
                        .append(deleteField).append("0' onchange='document.getElementById(\"")
                        .append(deleteField).append("1\").value = this.checked;'/><input type='hidden' id='")
                        .append(deleteField).append("1' name='").append(deleteField).append("' value='false'/></td></tr>");
            }
            builder.append("</table><input type='submit' class='button' value='")
                    .append(Localization.getString("backup_restore"))
                    .append("'/></form>");
        }
    }

    @Override
    protected void process() {
        // A POST with an uploaded "backup" file is the validation step, and params "backup" then
        // holds the original file name. Without an upload it is the import step, and params
        // "backup" holds the temp file name from the hidden field.
        if (isPost()) {
            String backup = files.get("backup");
            if (backup != null) {
                originalFileName = params.get("backup");
                processPostValidate(new File(backup));
            } else {
                originalFileName = params.get("originalFileName");
                processPostImport(params.get("backup"));
            }
        }
        // Prefills the download description with the device name unless the request already
        // supplied one.
        if (!params.containsKey("description")) {
            params.put("description", UserSettings.DEVICE_NAME.getString());
        }
    }

    private void processPostValidate(File backupFile) {
        // Files shorter than 65 bytes are rejected before any parsing, and backupContent stays
        // null.
        if (backupFile.exists() && backupFile.length() >= 65) {
            File tempFile = new File(FileConstants.TEMP_PATH, backupFile.getName());
            try {
                // Keeping the same name inside the temp folder lets the import step locate the
                // file by name alone. deleteOnExit removes it when the JVM exits if the import
                // step never runs.
                FileUtils.moveFile(backupFile, tempFile);
                tempFile.deleteOnExit();
                // Only the configuration.xml entry at the archive root is validated. Every other
                // non-directory entry is only counted, and the count is appended as a media_files
                // section so it gets its own import/delete row.
                if (originalFileName.toLowerCase(Locale.US).endsWith(".zip")) {
                    int fileCount = 0;
                    List<Couple<String, Object>> tempBackupContent = new ArrayList<>();
                    try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(tempFile));) {
                        ZipEntry archiveEntry;
                        while ((archiveEntry = zipInputStream.getNextEntry()) != null) {
                            if (archiveEntry.getName().equals("configuration.xml")) {
                                //Zip neobsahuje priecinok
                                tempBackupContent.addAll(RestoreService.validateContent(zipInputStream));
                            } else if (!archiveEntry.isDirectory()) {
                                fileCount++;
                            }
                        }
                    }
                    tempBackupContent.add(new Couple<>("media_files", fileCount));
                    // Assigned only after the whole archive was read. A failure partway through
                    // leaves backupContent null, so the upload form is shown again with the error.
                    backupContent = tempBackupContent;
                } else {
                    backupContent = RestoreService.validateContent(tempFile);
                }
                // Only the name is kept; processPostImport rebuilds the path against the temp
                // folder.
                backupFilePath = tempFile.getName();
                resultMessage = Localization.getString("backup_validate_success");
            } catch (Exception ex) {
                LOG.error("Can't restore backup", ex);
                addError("backup", Localization.getString("backup_restore_error") + ": " + ex.getMessage());
            }
        } else {
            addError("backup", Localization.getString("backup_restore_error") + ": " + Localization.getString("update_too_small"));
        }
    }

    /**
     * Restore step. Which sections are imported or replaced depends on the import-/delete- flags
     * in params, which are passed on to RestoreService. The temp file is deleted at the end
     * whether the import succeeded, failed, or the file was missing or too small.
     */
    private void processPostImport(String backupFileName) {
        // Only the bare file name is used, so the path stays inside the temp folder
        File backupFile = new File(FileConstants.TEMP_PATH, new File(backupFileName).getName());
        if (backupFile.exists() && backupFile.length() >= 65) {
            try {
                if (originalFileName.toLowerCase(Locale.US).endsWith(".zip")) {
                    // The content folder is emptied before unpacking, so newly written media are
                    // not removed afterwards. Nothing is deleted unless delete-media_files is
                    // "true".
                    clearContentFolder();
                    unpackZip(backupFile);
                } else {
                    RestoreService.importFromXml(backupFile, params);
                }
                // Boolean.parseBoolean is true only for "true" in any letter case; a missing flag
                // counts as false.
                if (Boolean.parseBoolean(params.get("import-screen_layouts_playlists_items"))) {
                    //Po importe reloadujeme hned aktualny layout
                    CurrentScreenLayoutResolver.forceReloadScheduledLayout();
                }
                resultMessage = Localization.getString("backup_restore_success");
                // When device settings were imported, a second line is added to the success
                // message.
                if (Boolean.parseBoolean(params.get("import-settings"))) {
                    resultMessage = resultMessage + "<br>" + Localization.getString("update_apply_reload");
                }
            } catch (Exception ex) {
                LOG.error("Can't restore backup", ex);
                addError("backup", Localization.getString("backup_restore_error") + ": " + ex.getMessage());
            }
        } else {
            addError("backup", Localization.getString("backup_restore_error") + ": File is too small");
        }
        backupFile.delete(); //V tejto chvili uz nepotrebujeme subor a tak ho aj vymazeme
    }

    private void clearContentFolder() {
        if (Boolean.parseBoolean(params.get("delete-media_files"))) {
            // Deletes each top-level entry of the content folder. deleteQuietly removes
            // directories recursively and ignores failures.
            for (File file : new File(FileConstants.CONTENT_PATH).listFiles()) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Makes one pass over the archive in entry order. configuration.xml is imported using the
     * flags in params. Other files are written under the content folder only when
     * import-media_files is "true"; otherwise their data is skipped.
     */
    private void unpackZip(File backupFile) throws IOException, ConfigurationException {
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(backupFile));) {
            ZipEntry archiveEntry;
            while ((archiveEntry = zipInputStream.getNextEntry()) != null) {
                if (archiveEntry.getName().equals("configuration.xml")) {
                    //Zip neobsahuje priecinok
                    RestoreService.importFromXml(zipInputStream, params);
                } else if (!archiveEntry.isDirectory() && Boolean.parseBoolean(params.get("import-media_files"))) {
                    File storageFile = new File(FileConstants.CONTENT_PATH, archiveEntry.getName());
                    // Entries pointing outside the content folder are skipped
                    if (!storageFile.getCanonicalPath().startsWith(
                            new File(FileConstants.CONTENT_PATH).getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    // mkdirs creates any subfolders named in the entry path, and an existing file
                    // with the same name is overwritten. IOUtils.copy stops at the end of the
                    // current entry because ZipInputStream reports end of stream there.
                    storageFile.getParentFile().mkdirs();
                    try (FileOutputStream fileOutputStream = new FileOutputStream(storageFile)) {
                        IOUtils.copy(zipInputStream, fileOutputStream);
                    }
                }
            }
        }
    }

    /**
     * Parses the bundled XSD and returns the part of its targetNamespace after the last slash; for
     * example, a namespace ending in /2 gives 2. On an I/O or parse error it returns an empty
     * string, so the download link shows no version.
     */
    private String getSchemaVersion() {
        try (InputStream inputStream = Responder.class.getClassLoader().getResourceAsStream("xsd/configuration.xsd")) {
            SAXBuilder parser = new SAXBuilder();
            Document document = parser.build(inputStream);
            String value = document.getRootElement().getAttribute("targetNamespace").getValue();
            return value.substring(value.lastIndexOf('/') + 1);
        } catch (IOException | JDOMException ex) {
            LOG.error("Can't get schema version", ex);
            return "";
        }
    }
}
