/*
 * Backs the form for grabber entries; each entry is a source URL, a target file name and a
 * clear-folder flag, stored through GrabberDao. A GET with "update" loads an entry and copies it
 * back into params so the template can refill the form. A POST is routed in order to delete,
 * download now, cloud login or logout, or validate and save. After either path, the cloud
 * providers are asked for their folders, and the model receives the entry list, the last download
 * statistics, the refresh rate and the content folders. WebDAV and SFTP entries keep their
 * credentials inside the stored URL, so editing has to unpack what saving packed.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.downloader.AbstractCloudGrabber;
import sk.dorvedor.slideshow.downloader.DownloadStatistics;
import sk.dorvedor.slideshow.downloader.FileGrabber;
import sk.dorvedor.slideshow.exception.BrowserNotFoundException;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.CryptUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.UrlUtils;

public class GrabberFormPage extends AbstractTemplatePage {
    private static final Logger LOG = LoggerFactory.getLogger(GrabberFormPage.class);

    /**
     * Created anew for each request. Each provider's prefix names its login and logout parameters
     * and its model keys.
     */
    private final List<AbstractCloudGrabber> cloudProviders;

    /**
     * Empty for a new entry. It is replaced by the stored entry when editing, or when a save with
     * an id fails validation.
     */
    private GrabberData grabberData;

    public GrabberFormPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
        cloudProviders = AbstractCloudGrabber.createAllProviders();
        grabberData = new GrabberData();
    }

    @Override
    protected void process() {
        try {
            if (isPost()) {
                processPost();
            } else {
                processGet();
            }

            // Runs after POST handling as well, so a login or logout done in this request is
            // already reflected in the ContainsUser flags.
            initCloudProviders();

            model.put("grabberRefreshRate", formatRefreshRate());
            model.put("grabberData", grabberData);
            model.put("grabberDatas", GrabberDao.getInstance().getAll());
            model.put("grabberStatistics", FileGrabber.getLastStatistics());
            model.put("allFolders", FileUtils2.listDirectoriesNested(FileConstants.CONTENT_PATH));
        } catch (Exception ex) {
            LOG.error("Can't show grabber page", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    @Override
    protected String getTemplateName() {
        return "pages/grabber_form";
    }

    private void processGet() throws SQLException, URISyntaxException {
        String editId = params.get("update");
        if (editId != null && !editId.isEmpty()) {
            processEdit(editId);
        }
    }

    private void processDelete(String delete) {
        // A non-numeric id throws NumberFormatException, which is not caught here and ends up in
        // the generic handler in process().
        long deleteId = Long.parseLong(delete);
        try {
            GrabberDao.getInstance().delete(deleteId);
            resultMessage = Localization.getString("entry_deleted");
        } catch (SQLException ex) {
            LOG.error("Can't delete grabber data from DB", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    private void processEdit(String editId) throws SQLException, URISyntaxException {
        grabberData = GrabberDao.getInstance().getById(Long.parseLong(editId));
        if (grabberData.getUrl().startsWith("webdav://")) {
            URI uri = URI.create(grabberData.getUrl().substring("webdav://".length()));
            params.put("url", new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, null).toString());
            String userInfo = uri.getUserInfo();
            if (userInfo != null && userInfo.indexOf(':') >= 0) {
                String[] split = userInfo.split(":", 2);
                params.put("username1", split[0]);
                params.put("password1", split[1]);
            }
        } else if (grabberData.getUrl().startsWith("sftp://")) {
            URI uri = URI.create(grabberData.getUrl());
            params.put("url", uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : ""));
            params.put("server_folder", uri.getPath().substring(1));
            String userInfo = uri.getUserInfo();
            String[] split = userInfo.split(":", 2);
            params.put("username2", split[0]);
            params.put("password2", CryptUtils.decryptPasswordWithHashBase64(split[1]));

        } else {
            params.put("url", grabberData.getUrl());
        }
        params.put("fileName", grabberData.getFileName());
        params.put("id", grabberData.getId().toString());
        // The single stored flag fills all five clearFolder fields, and processPost combines them
        // again with a logical OR when saving.
        params.put("clearFolder", Boolean.toString(grabberData.isClearFolder()));
        params.put("clearFolder2", Boolean.toString(grabberData.isClearFolder()));
        params.put("clearFolder3", Boolean.toString(grabberData.isClearFolder()));
        params.put("clearFolder4", Boolean.toString(grabberData.isClearFolder()));
        params.put("clearFolder5", Boolean.toString(grabberData.isClearFolder()));
    }

    /**
     * Order matters here: delete and download return early without any validation, and a provider
     * login or logout ends the request before the URL is checked.
     */
    private void processPost() throws SQLException, URISyntaxException {
        // delete request?
        String delete = params.get("delete");
        if (delete != null && !delete.isEmpty()) {
            processDelete(delete);
            return;
        }

        // download request?
        String downloadId = params.get("download");
        if (downloadId != null && !downloadId.isEmpty()) {
            processDownload(downloadId);
            return;
        }

        // cloud login/logout?
        String id = params.get("id");
        // A non-empty id means the save updates that entry instead of creating a new one.
        Long longId = id != null && !id.isEmpty() ? Long.valueOf(Long.parseLong(id)) : null;
        for (AbstractCloudGrabber provider : cloudProviders) {
            String key = provider.getPrefix();
            String name = provider.getName();
            try {
                // Parameter names come from the provider prefix: a prefix "x" reads "x_logout" and
                // "x_login" and sets the model key "xShow".
                if (Boolean.parseBoolean(params.get(key + "_logout"))) {
                    // user want logout
                    model.put(key + "Show", true);
                    provider.logoutUser();
                    resultMessage = String.format(Localization.getString("cloud_grabber_logout_success"), name);
                    return;
                } else if (Boolean.parseBoolean(params.get(key + "_login"))) {
                    // user want login
                    model.put(key + "Show", true);
                    try {
                        provider.loginUser();
                        resultMessage = String.format(Localization.getString("cloud_grabber_login_success"), name);
                    } catch (BrowserNotFoundException ex) {
                        LOG.error("Browser not found during cloud grabber login", ex);
                        addError("_ROOT_", Localization.getString("browser_not_found"));
                    }
                    return;
                }
            } catch (Exception ex) {
                LOG.warn("Error occurred during connection with cloud provider", ex);
                addError("_ROOT_", String.format(Localization.getString("cloud_grabber_error"), name));
                return;
            }
        }

        // process URL
        String url = processUrl();

        // process file name
        String fileName = processFileName(url);

        // on errors, keep WEBDAV or SFTP fields shown
        if (hasAnyErrors()) {
            // params are left as they are on error, so the form shows the user's input again.
            if ("true".equals(params.get("webdav"))) {
                model.put("webdavShow", true);
            }
            if ("true".equals(params.get("sftp"))) {
                model.put("sftpShow", true);
            }
            if (longId != null) {
                // Reloads the stored entry so the form keeps editing the same id.
                grabberData = GrabberDao.getInstance().getById(Long.parseLong(id));
            }
            return;
        }

        // clear folder
        boolean clearFolder =
                   Boolean.parseBoolean(params.get("clearFolder"))
                || Boolean.parseBoolean(params.get("clearFolder2"))
                || Boolean.parseBoolean(params.get("clearFolder3"))
                || Boolean.parseBoolean(params.get("clearFolder4"))
                || Boolean.parseBoolean(params.get("clearFolder5"));

        // store grabber data to DB
        GrabberData data = new GrabberData(longId, url.trim(), fileName.trim(), clearFolder);
        if (longId != null) {
            GrabberDao.getInstance().update(data);
        } else {
            GrabberDao.getInstance().create(data);
        }

        // notify user about result
        resultMessage = Localization.getString("entry_added");

        // Clearing params empties the form after a successful save.
        params.clear();
    }

    private void processDownload(String downloadId) {
        try {
            DownloadStatistics statistics = FileGrabber.runOne(Long.parseLong(downloadId));
            // A single failed file turns the statistics into an error message instead of a success
            // message.
            if (statistics.getFilesFailed() == 0) {
                resultMessage = statistics.getFullString();
            } else {
                addError("_ROOT_", statistics.getFullString() + "<br>" + Localization.getString("file_download_unsuccessful"));
            }
        } catch (SQLException ex) {
            LOG.error("Can't ger grabber data from DB", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    private String processWebDav(String url) throws URISyntaxException {
        // process WebDav username and password
        String username = params.get("username1");
        String password = params.get("password1");
        if ((username != null && !username.isEmpty()) || (password != null && !password.isEmpty())) {
            // prepare basic auth
            URI uri = URI.create(url);
            url = new URI(uri.getScheme(), username + ":" + password, uri.getHost(), uri.getPort(), uri.getPath(), null, null).toString();
        }
        return "webdav://" + url;
    }

    private String processSftp(String url) throws URISyntaxException {
        // process SFTP username, password and folder
        String username = params.get("username2");
        String password = params.get("password2");
        String serverFolder = params.get("server_folder");
        // All three SFTP fields are required. Errors are collected together so every missing field
        // is reported at once, and the URL is returned unchanged.
        if (username == null || username.isEmpty()) {
            addError("username2", Localization.getString("username_empty"));
        }
        if (password == null || password.isEmpty()) {
            addError("password2", Localization.getString("password_empty"));
        }
        if (serverFolder == null || serverFolder.isEmpty()) {
            addError("server_folder", Localization.getString("server_folder_empty"));
        }
        if (hasAnyErrors()) {
            return url;
        }

        // prepare URL with credentials
        url = "sftp://" + url;
        URI uri = URI.create(url);
        url = new URI(uri.getScheme(), username + ":" + CryptUtils.encryptPasswordWithHashBase64(password), uri.getHost(), uri.getPort(), "/" + serverFolder, null, null).toString();
        return url;
    }

    private String processFileName(String url) {
        String fileName = params.get("fileName");
        // A name containing ".." gets the same error message as an empty name.
        if (fileName == null || fileName.isEmpty() || fileName.contains("..")) {
            addError("fileName", Localization.getString("file_name_empty"));
        } else if (url == null || (
              !url.startsWith("gdrive://")
                && !url.startsWith("dropbox://")
                && !"true".equals(params.get("webdav"))
                && !"true".equals(params.get("sftp"))
        )) {
            // check file extension
            if (!UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()
                    && !FileConstants.ALL_EXTENSIONS.contains(FileUtils2.getExtension(fileName))) {
                // The extension is checked only for plain URL sources, and only when the user
                // settings do not allow unsupported file types.
                addError("fileName", Localization.getString("unsupported_extension"));
            }
        }
        return fileName;
    }

    private String processUrl() throws URISyntaxException {
        String url = params.get("url");
        if (url == null || url.isEmpty()) {
            url = params.get("url2");
            if (url != null && !url.isEmpty()) {
                url = "dropbox://" + (url.charAt(0) == '/' ? "" : "/") + url.toLowerCase(Locale.US);
            }
        }
        if (url == null || url.isEmpty()) {
            addError("url", Localization.getString("url_empty"));
        } else if ("true".equals(params.get("webdav"))) {
            // check WEBDAV URL
            if (UrlUtils.isValid(url)) {
                url = processWebDav(url);
            } else {
                addError("url", Localization.getString("url_invalid"));
            }
        } else if ("true".equals(params.get("sftp"))) {
            // check SFTP
            url = processSftp(url);
        } else if (!url.startsWith("gdrive://") && !url.startsWith("dropbox://")) {
            // check URL
            if (!UrlUtils.isValid(url)) {
                addError("url", Localization.getString("url_invalid"));
            }
        }
        return url;
    }

    private void initCloudProviders() {
        for (AbstractCloudGrabber provider : cloudProviders) {
            String key = provider.getPrefix();
            String name = provider.getName();
            try {
                // Folders are listed only for providers with a signed-in user. A failure adds an
                // error, but the loop goes on with the next provider.
                boolean containsUser = provider.isAssociatedWithUser();
                if (containsUser) {
                    model.put(key + "Folders", provider.listFolders());
                }
                model.put(key + "ContainsUser", containsUser);
            } catch (Exception ex) {
                LOG.warn("Error occurred during connection with cloud provider", ex);
                addError("_ROOT_", String.format(Localization.getString("cloud_grabber_error"), name));
            }
        }
    }

    /**
     * Formats the refresh rate, given in seconds, as text: 3725 gives "1h 2m 5s" and 3600 gives
     * "1h ". Minutes are printed whenever seconds are, so 3605 gives "1h 0m 5s". The result is
     * null when the setting is unset and an empty string for zero.
     */
    private String formatRefreshRate() {
        Integer refreshRate = UserSettings.GRABBER_REFRESH_RATE.getInteger();
        if (refreshRate == null) {
            return null;
        }
        int hours = refreshRate / 3600;
        int minutes = (refreshRate - (hours * 3600)) / 60;
        int seconds = refreshRate - ((hours * 3600) + (minutes * 60));
        StringBuilder builder = new StringBuilder();
        if (hours > 0) {
            builder.append(hours).append("h ");
        }
        if (minutes > 0 || seconds > 0) {
            builder.append(minutes).append("m ");
            if (seconds > 0) {
                builder.append(seconds).append("s");
            }
        }
        return builder.toString();
    }
}
