/*
 * Adds content in two ways: a dropzone that posts files to /upload_file, and a form that queues a
 * URL download through Downloader into a chosen folder under CONTENT_PATH. process validates the
 * URL, target folder and file name, collecting every field error before stopping. It then confirms
 * that the resolved path stays inside the content folder before enqueueing. On success params is
 * cleared so the form renders empty.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.WebService;
import sk.dorvedor.slideshow.downloader.Downloader;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.UrlUtils;

/**
 * Form to upload new files
 *
 */
public class UploadFormPage extends AbstractFormPage {

    public UploadFormPage(final NanoHTTPD.Method method, final Map<String, String> params, final Map<String, String> files) {
        super(method, params, files);
    }

    @Override
    protected void writePage(final StringBuilder builder) {
        String ipAddress = PlatformDependentFactory.getNetworkInfo().getIpAddress();
        builder.append("<i>").append(Localization.getString("upload_new_files_help")).append(" <a href='ftp://").append(ipAddress).append(WebService.getActualFtpPort()).append("'>ftp://").append(ipAddress).append(WebService.getActualFtpPort()).append("</a>.</i><br><br>");
        // This select has only an id and sits outside any form, so it is not posted with the
        // download form; the named select inside that form is.
        builder.append(Localization.getString("upload_file_to_folder")).append(":<select id='directory'>");
        for (String directory : FileUtils2.listDirectoriesNested(FileConstants.CONTENT_PATH)) {
            builder.append("<option value='").append(directory).append("'>").append(directory).append("</option>");
        }
        builder.append("</select><br><form class='dropzone' id='dropzone' action='/upload_file'></form>");
        builder.append(getError("file")).append("<br>");
        builder.append("<br><br><h2>").append(Localization.getString("downloading_files")).append("</h2><a class='link' href='javascript:void(0);' onclick='showDownloadLog();'>").append(Localization.getString("downloader_queue_length")).append(": ").append(Downloader.getQueueSize()).append("</a><br>");
        builder.append("<form method='post'><table>");
        // getParam and hasError refill the field and mark it after a failed POST.
        builder.append("<tr><td>").append(Localization.getString("file_name")).append(": </td><td><input name='fileName' type='text' value='").append(getParam("fileName")).append("' class='textbox ").append(hasError("fileName")).append("' style='width:400px'/>").append(getError("fileName")).append("</td></tr>");
        builder.append("<tr><td>").append(Localization.getString("to_folder")).append(":</td><td><select name='directory'>");
        for (String directory : FileUtils2.listDirectoriesNested(FileConstants.CONTENT_PATH)) {
            builder.append("<option value='").append(directory).append("'>").append(directory).append("</option>");
        }
        builder.append("</select></td></tr>");
        builder.append("<tr><td>").append(Localization.getString("download_url")).append(": </td><td><input name='url' type='text' value='").append(getParam("url")).append("' class='textbox ").append(hasError("url")).append("' style='width:400px' placeholder='http://...'/>").append(getError("url")).append("</td></tr>");
        builder.append("</table><input type='submit' class='button' value='").append(Localization.getString("enqueue_for_download")).append("'/></form><br>");
        builder.append("<p><b>").append(Localization.getString("supported_files")).append("</b>:<br>");
        // Each extension set goes on its own line, joined with ", ".
        builder.append(join(FileConstants.IMAGE_EXTENSIONS, ", ")).append("<br>");
        builder.append(join(FileConstants.VIDEO_EXTENSIONS, ", ")).append("<br>");
        builder.append(join(FileConstants.EXCEL_EXTENSIONS, ", ")).append("<br>");
        builder.append(join(FileConstants.HTML_EXTENSIONS, ", ")).append("<br>");
        builder.append(join(FileConstants.PDF_EXTENSIONS, ", ")).append("<br>");
        builder.append(join(FileConstants.ARCHIVE_EXTENSIONS, ", ")).append("<br>");
        builder.append(join(FileConstants.URL_EXTENSIONS, ", ")).append("<br>");
        builder.append(join(FileConstants.TXT_EXTENSIONS, ", ")).append("<br>");
        builder.append(join(FileConstants.AUDIO_EXTENSIONS, ", ")).append("<br>");
        builder.append(join(FileConstants.RSS_EXTENSIONS, ", ")).append("</p>");
    }

    @Override
    protected void process() {
        if (!isPost()) {
            return;
        }

        //Check URL
        String url = params.get("url");
        if (url == null || url.trim().isEmpty()) {
            addError("url", Localization.getString("url_empty"));
        } else if (!UrlUtils.isValid(url)) {
            addError("url", Localization.getString("url_invalid"));
        }

        //Get directory
        String directory = params.get("directory");
        // A missing directory or the root "/" becomes "", so the path is built as "/" + fileName
        // relative to CONTENT_PATH.
        if (directory == null || directory.equals("/")) {
            directory = "";
        }

        //Check file name
        String fileName = FileUtils2.encodeFileName(params.get("fileName"));
        if (fileName == null || fileName.trim().isEmpty()) {
            addError("fileName", Localization.getString("file_name_empty"));
        } else if (new File(FileConstants.CONTENT_PATH, directory + "/" + fileName).exists()) {
            addError("fileName", Localization.getString("file_rename_duplicate"));
        } else if (!UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()
                && !FileConstants.ALL_EXTENSIONS.contains(FileUtils2.getExtension(fileName))) {
            addError("fileName", Localization.getString("unsupported_extension"));
        }

        // URL and file-name errors are collected together before this return, so the user sees
        // them all at once.
        if (hasAnyErrors()) {
            return;
        }

        // Runs only after validation. A path such as "/../other/x" that resolves outside
        // CONTENT_PATH is rejected with the file_doesnt_exist message.
        if (!isInsideContentFolder(directory + "/" + fileName)) {
            addError("fileName", Localization.getString("file_doesnt_exist"));
            return;
        }

        //Add URL to download
        Downloader.addToDownload(url, directory + "/" + fileName);
        resultMessage = Localization.getString("file_enqueued_for_download");

        // Emptying params makes the form render blank after a successful enqueue.
        params.clear();
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("upload_new_files");
    }

    /**
     * Both paths are canonicalized, which resolves ".." and symbolic links, and are compared with
     * Path.startsWith. That compares whole name elements, so a sibling folder such as content2
     * does not pass as being inside content. Any IOException counts as outside.
     */
    private static boolean isInsideContentFolder(String relativePath) {
        try {
            File base = new File(FileConstants.CONTENT_PATH).getCanonicalFile();
            File target = new File(base, relativePath).getCanonicalFile();
            return target.toPath().startsWith(base.toPath());
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Joins the set in its iteration order with sep between items; an empty set gives "", and
     * {jpg, png} with ", " gives "jpg, png".
     */
    private static String join(Set<String> set, String sep) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = set.iterator();
        if (it.hasNext()) {
            sb.append(it.next());
        }
        while (it.hasNext()) {
            sb.append(sep).append(it.next());
        }
        return sb.toString();
    }
}
