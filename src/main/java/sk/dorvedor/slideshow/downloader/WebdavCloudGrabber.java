/*
 * Mirrors a folder tree from a WebDAV server into a local content folder. createHost parses the
 * source URL, moves any user:password into a Basic Authorization header, and sets the sardine and
 * host fields that every later list and get call depends on. downloadFiles reads a top-level
 * setup.csv into a FileDataParser, then hands the listing to downloadFilesNested, which recurses
 * into subfolders, rejects paths that would land outside the target folder and passes files to
 * downloadFile. downloadFile keeps an unchanged local copy or streams the remote file into a
 * shared temp file before processFile. When clearFolder is set, local files that were neither
 * downloaded nor kept are deleted afterwards.
 */
package sk.dorvedor.slideshow.downloader;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.csv.DontProcessException;
import sk.dorvedor.slideshow.csv.FileConfig;
import sk.dorvedor.slideshow.csv.FileDataParser;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.HttpUtils;

/**
 * Downloader from WebDAV server
 *
 */
public class WebdavCloudGrabber extends AbstractCloudGrabber {

    private static final Logger LOG = LoggerFactory.getLogger(WebdavCloudGrabber.class);

    /**
     * Single shared path: every download overwrites it before processFile receives it.
     */
    private static final File TEMP_FILE = new File(FileConstants.TEMP_PATH + "webdav.tmp");

    /**
     * Both fields stay null until createHost runs at the start of downloadFiles.
     */
    private Sardine sardine;
    private String host;

    @Override
    public List<Couple<String, String>> listFolders() {
        // No folder browsing is offered; callers get an empty list.
        return Collections.emptyList();
    }

    @Override
    public boolean isAssociatedWithUser() {
        return true;
    }

    @Override
    public DownloadStatistics downloadFiles(String sourceFolderId, String targetFolderName, boolean clearFolder) throws Exception {
        // Must run first because it creates sardine and host, which every call below uses.
        String path = createHost(sourceFolderId);
        List<DavResource> children = sardine.list(host + path);
        // A WebDAV listing includes the requested collection itself; leaving it in would make the
        // recursion list the same folder again.
        removeCurrentFolder(children, path);
        LOG.debug("Downloading {} files from WebDAV folder '{}' into folder '{}'", children.size(), sourceFolderId, targetFolderName);
        File targetFolder = new File(FileConstants.CONTENT_PATH, targetFolderName);
        // Snapshot of local files taken before downloading, later reduced to the ones that should
        // disappear.
        Set<File> currentFileSet = new HashSet<>(FileUtils.listFiles(targetFolder, null, true));
        // try to find setup.csv in directory listing
        FileDataParser fileDataParser = new FileDataParser(targetFolder);
        for (DavResource file : children) {
            if (!file.isDirectory() && file.getName().equalsIgnoreCase("setup.csv")) {
                try (InputStream inputStream = sardine.get(host + file.getPath())) {
                    try {
                        fileDataParser.parseCsv(inputStream);
                    } catch (DontProcessException ex) {
                        LOG.warn("Won't unpack WebDAV folder '{}': {}", path, ex.getMessage());
                        // A DontProcessException abandons the whole folder: nothing is downloaded
                        // or deleted and the result is one skip.
                        return DownloadStatistics.skipped(1);
                    }
                }
                // Only the first top-level setup.csv is parsed; nested folders are never searched
                // for one.
                break;
            }
        }
        // An empty folderName makes relative names start at the target folder's root.
        Couple<List<File>, DownloadStatistics> couple = downloadFilesNested(targetFolderName, "", children, fileDataParser);

        // What remains are local files that were neither downloaded nor reused, for example ones
        // deleted on the server or whose download failed.
        currentFileSet.removeAll(couple.getFirst());
        if (clearFolder) {
            deleteFiles(currentFileSet);
        }
        // Called after any deletion, once every file has gone through the parser.
        fileDataParser.finalizeProcessing();
        return couple.getSecond();
    }

    @Override
    public void loginUser() {
        // Nothing to do here
    }

    @Override
    public void logoutUser() {
    }

    @Override
    public String getPrefix() {
        return "webdav";
    }

    @Override
    public String getName() {
        return "WebDAV";
    }

    private Couple<List<File>, DownloadStatistics> downloadFilesNested(String targetFolderName,
            String folderName, List<DavResource> fileList, FileDataParser fileDataParser) throws Exception {
        List<File> downloadedFiles = new ArrayList<>();
        DownloadStatistics statistics = DownloadStatistics.empty();
        File baseFolder = new File(FileConstants.CONTENT_PATH, targetFolderName);
        for (DavResource file : fileList) {
            String extension = FileUtils2.getExtension(file.getName());
            // Guards against names such as "..": target/../ normalizes to the content root itself,
            // which is not inside the target folder, so the entry is only counted as skipped.
            if (!isInsideFolder(baseFolder, new File(FileConstants.CONTENT_PATH, targetFolderName + "/" + folderName + file.getName()))) {
                LOG.warn("Skipping WebDAV resource '{}' outside of folder '{}'", file.getPath(), targetFolderName);
                statistics.add(DownloadStatistics.skipped(1));
            } else if (file.isDirectory()) {
                // It is a directory, create it
                File folder = new File(FileConstants.CONTENT_PATH, targetFolderName + "/" + folderName + file.getName());
                // mkdir returns false for an existing folder, so the warning fires only when the
                // path still isn't a directory.
                if (!folder.mkdir() && !folder.isDirectory()) {
                    LOG.warn("Can't create folder '{}'", folder.getAbsolutePath());
                }
                List<DavResource> nestedFileList = sardine.list(host + file.getPath());
                // Same self-entry removal as for the top level, using the server path of this
                // subfolder.
                removeCurrentFolder(nestedFileList, file.getPath());
                // The prefix grows per level, e.g. "" then "a/" then "a/b/", so local paths mirror
                // the server tree.
                Couple<List<File>, DownloadStatistics> couple = downloadFilesNested(targetFolderName, folderName + file.getName() + "/", nestedFileList, fileDataParser);
                downloadedFiles.addAll(couple.getFirst());
                statistics.add(couple.getSecond());
            } else if ("setup.csv".equals(file.getName())
                    || !UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()
                    && !FileConstants.ALL_EXTENSIONS.contains(extension)
                    && !FileConstants.APK_EXTENSIONS.contains(extension)) {
                // Setup file or file type not supported - skip it
            } else {
                // File type is supported, download it
                Couple<List<File>, DownloadStatistics> couple = downloadFile(file, targetFolderName, folderName + file.getName(), fileDataParser);
                downloadedFiles.addAll(couple.getFirst());
                statistics.add(couple.getSecond());
            }
        }
        return new Couple<>(downloadedFiles, statistics);
    }

    private static boolean isInsideFolder(File folder, File file) {
        Path base = folder.toPath().toAbsolutePath().normalize();
        Path path = file.toPath().toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /c/t2 is not under /c/t; excluding
        // equality rejects entries that resolve to the base folder itself.
        return path.startsWith(base) && !path.equals(base);
    }

    private void removeCurrentFolder(List<DavResource> fileList, String filePath) {
        for (Iterator<DavResource> i = fileList.iterator(); i.hasNext();) {
            String path = i.next().getPath();
            // Servers may report a collection's path with or without a trailing slash, so both
            // forms are removed.
            if (path.equals(filePath) || path.equals(filePath + "/")) {
                i.remove();
            }
        }
    }

    private Couple<List<File>, DownloadStatistics> downloadFile(DavResource fileMetadata,
            String targetFolder, String fileName, FileDataParser fileDataParser) throws SQLException {
        // Check whether this is one we download or not
        FileConfig fileConfig = fileDataParser.getFileDates(fileName);
        FileData fileData = null;
        if (fileConfig != null) {
            // Expired entries are skipped without any network request.
            if (fileConfig.isExpired()) {
                return new Couple<>(Collections.emptyList(), DownloadStatistics.skipped(1));
            }
            // A non-null fileData disables the reuse check below, so configured files always go
            // through download and processFile.
            fileData = fileConfig.toFileData(targetFolder + "/" + fileName);
        }
        File targetFile = new File(FileConstants.CONTENT_PATH, targetFolder + "/" + fileName);
        // Reuse needs equal size and a local time not older than the server's: remote 1000 bytes
        // modified at T, local 1000 bytes with mtime T or later gives notChanged.
        if (targetFile.exists()
                && targetFile.length() == fileMetadata.getContentLength()
                && targetFile.lastModified() >= fileMetadata.getModified().getTime()
                && fileData == null && !fileDataParser.isConfigFile(fileName)) {
            // Local file is simmilar enough
            return new Couple<>(Collections.singletonList(targetFile), DownloadStatistics.notChanged(1));
        }
        // Download file to temporary location
        try (FileOutputStream output = new FileOutputStream(TEMP_FILE);
                InputStream input = sardine.get(host + fileMetadata.getPath())) {
            IOUtils.copy(input, output);
        } catch (IOException ex) {
            LOG.warn("Can't download file [{}] from WebDAV to [{}]", fileMetadata.getName(), TEMP_FILE, ex);
            // A failed download returns no files, so with clearFolder an existing local copy of it
            // is deleted.
            return new Couple<>(Collections.emptyList(), DownloadStatistics.failed(1));
        }
        // Process downloaded file
        return processFile(targetFolder, fileName, TEMP_FILE, fileDataParser, fileData);
    }

    /**
     * Creates host and extracts login information to properly format this
     * folder.
     *
     * @param urlAddress
     * @return relative folder
     */
    private String createHost(String urlAddress) throws MalformedURLException, UnsupportedEncodingException {
        // Throws MalformedURLException for a string without a known protocol.
        URL url = new URL(urlAddress);
        // Extract username and password and add it via Basic Authentication and remove from the host
        String username = null;
        String password = null;
        String userInfo = url.getUserInfo();
        OkHttpClient client = HttpUtils.getDefaultSlowClient();
        // User info without a colon is ignored, so a username alone sends no credentials.
        if (userInfo != null && userInfo.indexOf(':') >= 0) {
            // The limit of 2 keeps colons inside the password: "bob:a:b" gives "bob" and "a:b".
            String[] split = userInfo.split(":", 2);
            username = split[0];
            password = split[1];
            // URLDecoder turns '+' into a space; the replace turns spaces back into '+', so "p+q"
            // stays "p+q", and an encoded space also ends up as '+'.
            username = URLDecoder.decode(username, "UTF-8").replace(' ', '+');
            password = URLDecoder.decode(password, "UTF-8").replace(' ', '+');

            // The interceptor puts this header on every request the client sends, not only after a
            // challenge.
            String credentials = Credentials.basic(username, password, StandardCharsets.UTF_8);
            // Add Basic Authentication to the client
            client = client.newBuilder()
                    .addInterceptor(chain -> chain.proceed(chain
                    .request()
                    .newBuilder()
                    .header("Authorization", credentials)
                    .build()))
                    .build();
        }
        // A new client is built on every call, replacing the one from any earlier download.
        sardine = new OkHttpSardine(client);
        host = url.getProtocol()
                + "://" + url.getHost()
                + (url.getPort() == -1 ? "" : ":" + url.getPort());
        return url.getPath();
    }

}
