package sk.dorvedor.slideshow.downloader;

import com.dropbox.core.NetworkIOException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.DoNotStrip;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.cloud.CloudPairingService;
import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.exception.UnsuccessfulRequestException;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.HttpUtils;
import sk.dorvedor.slideshow.utils.NetworkFormatterUtils;
import sk.dorvedor.slideshow.utils.UrlUtils;
import sk.dorvedor.slideshow.utils.ZipUtils;

/**
 * Task for downloading files from remote servers in background.
 */
public class FileGrabber implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(FileGrabber.class);
    /**
     * Used as the pause in milliseconds after a record that had failures, and also passed as the
     * timeout value for FTP downloads.
     */
    private static final int TIMEOUT = 2000;
    private static final int MAX_LAST_STATISTICS = 10;
    /**
     * Every HTTP and FTP download writes here first, and only afterwards is the file unpacked or
     * moved to its real place.
     */
    private static final File tempFile = new File(FileConstants.TEMP_PATH + "grabber.tmp");
    /**
     * Newest entries sit first and the list is capped at MAX_LAST_STATISTICS; it is only touched
     * inside class-synchronized methods.
     */
    private static final LinkedList<DownloadStatistics> lastStatistics = new LinkedList<>();

    /**
     * Scans database and downloads referenced files.
     */
    @Override
    public void run() {
        try {
            long start = System.nanoTime();
            // Starts empty and is shared across all records, so the first cloud address fills it
            // once through createAllProviders and later records reuse the same provider instances.
            List<AbstractCloudGrabber> cloudProviders = new ArrayList<>(4);
            DownloadStatistics statistics = DownloadStatistics.empty();
            for (GrabberData data : GrabberDao.getInstance().getAll()) {
                DownloadStatistics grabberStatistics = downloadFile(data, cloudProviders, DownloadStatistics.StartMethod.SCHEDULER);
                // A record with any failed file delays the next record, spacing out retries
                // against a failing server.
                if (grabberStatistics.getFilesFailed() > 0) {
                    Thread.sleep(TIMEOUT);
                }
                statistics.add(grabberStatistics);
            }
            long end = System.nanoTime();
            // Integer division truncates, so a run of 2.9 seconds is logged as 2.
            LOG.info("File grabber finished in {} seconds, statistics: {}", (end - start) / 1000000000, statistics);
        } catch (Exception e) {
            LOG.error("Can't read grabber database", e);
        }
    }

    /**
     * Passes null providers, so a non-URL address gets a freshly created provider list for this
     * call only; a database error while looking up the id propagates to the caller.
     */
    public static DownloadStatistics runOne(Long id) throws SQLException {
        long start = System.nanoTime();
        DownloadStatistics statistics = downloadFile(GrabberDao.getInstance().getById(id), null, DownloadStatistics.StartMethod.MANUAL);
        long end = System.nanoTime();
        LOG.info("File grabber for id={} finished in {} seconds, statistics: {}", id, (end - start) / 1000000000, statistics);
        return statistics;
    }

    public static synchronized DownloadStatistics downloadFile(
            String urlAddress, String fileName, boolean clearFolder,
            String httpMethod, List<AbstractCloudGrabber> cloudProviders, DownloadStatistics.StartMethod startMethod) {
        // Trusted-source handling is always off through this overload.
        return downloadFile(urlAddress, fileName, clearFolder, httpMethod, cloudProviders, startMethod, false);
    }

    public static synchronized DownloadStatistics downloadFile(
            String urlAddress, String fileName, boolean clearFolder,
            String httpMethod, List<AbstractCloudGrabber> cloudProviders,
            DownloadStatistics.StartMethod startMethod, boolean allowTrustedSource) {
        // Captured before dispatch so the recorded start time includes the whole transfer.
        OffsetDateTime started = OffsetDateTime.now();
        DownloadStatistics result = null;
        if (!UrlUtils.isValid(urlAddress)) {
            // A caller-supplied empty list is filled in place, which lets the caller keep the
            // created providers for later calls.
            if (cloudProviders == null) {
                cloudProviders = new ArrayList<>(3);
            }
            if (cloudProviders.isEmpty()) {
                cloudProviders.addAll(AbstractCloudGrabber.createAllProviders());
            }
            for (AbstractCloudGrabber provider : cloudProviders) {
                if (urlAddress.startsWith(provider.getPrefix() + "://")) {
                    result = downloadFromCloud(provider, fileName, urlAddress, clearFolder);
                    break;
                }
            }
        } else {
            result = downloadHttp(fileName, urlAddress, clearFolder, httpMethod, allowTrustedSource);
        }
        // Reached when the address is not a valid URL and no provider prefix matched; it is
        // counted as one failed file.
        if (result == null) {
            LOG.warn("Unknown protocol for grabbing: {}", urlAddress);
            result = DownloadStatistics.failed(1);
        }
        result.setSource(urlAddress);
        result.setTarget(fileName);
        result.setStarted(started);
        result.setFinished(OffsetDateTime.now());
        result.setStartMethod(startMethod);
        // After more than ten calls the oldest entry is dropped, so the history holds at most the
        // ten latest results.
        lastStatistics.addFirst(result);
        if (lastStatistics.size() > MAX_LAST_STATISTICS) {
            lastStatistics.removeLast();
        }
        return result;
    }

    public static synchronized List<DownloadStatistics> getLastStatistics() {
        // Returns a copy so callers can iterate without holding the class lock.
        return new ArrayList<>(lastStatistics);
    }

    private static synchronized DownloadStatistics downloadFile(GrabberData data, List<AbstractCloudGrabber> cloudProviders, DownloadStatistics.StartMethod startMethod) {
        return downloadFile(data.getUrl(), data.getFileName(), data.isClearFolder(), null, cloudProviders, startMethod);
    }

    private static DownloadStatistics downloadFromCloud(AbstractCloudGrabber cloudProvider, String folderName, String urlAddress, boolean clearFolder) {
        // A cloud address targets a folder named by fileName, not a single file.
        File targetFolder = new File(FileConstants.CONTENT_PATH + folderName);
        try {
            targetFolder.mkdirs();
            return cloudProvider.downloadFiles(urlAddress.substring(cloudProvider.getPrefix().length() + 3), folderName, clearFolder);
        } catch (IOException | NetworkIOException ex) {
            LOG.warn("Can't download file from '{}': {}", urlAddress, ex.toString());
        } catch (Exception ex) {
            LOG.error("Can't download file from '{}'", urlAddress, ex);
        }
        return DownloadStatistics.failed(1);
    }

    public static DownloadStatistics downloadHttp(String fileName, String urlAddress, boolean clearFolder, String httpMethod) {
        return downloadHttp(fileName, urlAddress, clearFolder, httpMethod, false);
    }

    private static DownloadStatistics downloadHttp(String fileName, String urlAddress, boolean clearFolder, String httpMethod, boolean allowTrustedSource) {
        // Trusted only when the caller allows it and CloudPairingService accepts this URL.
        boolean trustedSource = allowTrustedSource && CloudPairingService.isTrustedCloudUrl(urlAddress);
        LOG.debug("Downloading from '{}' to '{}' with clearFolder={}, trustedSource={}",
                urlAddress, fileName, clearFolder, trustedSource);
        File targetFile = new File(FileConstants.CONTENT_PATH + fileName);
        try {
            // Runs before any directory is created, so if it throws, nothing is written and the
            // generic handler reports a failure.
            FileUtils2.checkFileInDirectory(targetFile, new File(FileConstants.CONTENT_PATH));
            targetFile.getParentFile().mkdirs();
            Date serverDate = null;
            // FTP ignores httpMethod and leaves serverDate null.
            if (urlAddress.startsWith("ftp://")) {
                HttpUtils.downloadFtpToFile(urlAddress, tempFile, TIMEOUT);
            } else {
                try (OutputStream output = new FileOutputStream(tempFile)) {
                    // The output stream is closed here, before the temp file is unpacked or moved.
                    serverDate = downloadToOutput(urlAddress, httpMethod, targetFile.getParentFile(), output);
                }
            }
            // Check for archive by file name
            if (FileConstants.ARCHIVE_EXTENSIONS.contains(FileUtils2.getExtension(fileName))) {
                // Snapshot of the target directory's top-level entries taken before unpacking,
                // used below to find files the archive no longer contains.
                File[] list = targetFile.getParentFile().listFiles();
                long zipSize = tempFile.length();
                List<File> unpackedFiles = ZipUtils.unpack(tempFile, targetFile.getParentFile(), true, serverDate, clearFolder, trustedSource);
                // A null list means unpacking failed; the failure still reports the downloaded
                // archive size.
                if (unpackedFiles == null) {
                    return DownloadStatistics.failed(1, zipSize);
                }
                // Delete files not present in unpacked zip
                if (clearFolder) {
                    // Entries present before unpacking but absent from the unpacked list are
                    // deleted; for example, with a.jpg and b.jpg present and an archive holding
                    // only a.jpg, b.jpg is removed.
                    Set<File> currentFileSet = list == null ? new HashSet<>() : new HashSet<>(Arrays.asList(list));
                    currentFileSet.removeAll(unpackedFiles);
                    deleteFiles(currentFileSet);
                }
                // Counts unpacked files and archive bytes, not unpacked bytes.
                return DownloadStatistics.success(unpackedFiles.size(), zipSize);
            } else {
                // Removes the old target first so the move can put the new file in its place.
                targetFile.delete();
                if (!AbstractCloudGrabber.moveFile(tempFile, targetFile)) {
                    return DownloadStatistics.failed(1);
                }
                return DownloadStatistics.success(1, targetFile.length());
            }
        } catch (SocketTimeoutException | UnknownHostException | SocketException | FileNotFoundException | UnsuccessfulRequestException ex) {
            LOG.warn("Can't download file from '{}': {}", urlAddress, ex.toString());
        } catch (Exception ex) {
            LOG.error("Can't download file from '" + urlAddress + "'", ex);
        }
        return DownloadStatistics.failed(1);
    }

    /**
     * Builds the provisioning archive URL from the device MAC address.
     */
    public static String getProvisioningUrl() {
        // For example, "AA:BB:CC:00:11:22" becomes "aa-bb-cc-00-11-22" before ".zip" is appended.
        String macAddress = NetworkFormatterUtils.getMacAddressFromProvisioning().replace(':', '-').toLowerCase(Locale.US);
        return BuildInfo.PROVISIONING_SERVER_URL + macAddress + ".zip";
    }

    /**
     * POST and PUT, matched case-insensitively, send a JSON listing of the target directory; any
     * other value, including null, sends a plain GET. A non-2xx status throws
     * UnsuccessfulRequestException with the code, and the Date header is returned (null when
     * absent) for use as the unpack time. The response is closed here, while the caller owns the
     * output stream.
     */
    private static Date downloadToOutput(String urlAddress, String httpMethod, File directory, OutputStream output) throws IOException {
        OkHttpClient client = HttpUtils.getDefaultSlowClient();
        Request request;
        if ("post".equalsIgnoreCase(httpMethod)) {
            request = new Request.Builder()
                    .url(urlAddress)
                    .post(RequestBody.create(JsonUtils.INSTANCE.toJson(preparePostObject(directory)), MediaType.get("application/json")))
                    .build();
        } else if ("put".equalsIgnoreCase(httpMethod)) {
            request = new Request.Builder()
                    .url(urlAddress)
                    .put(RequestBody.create(JsonUtils.INSTANCE.toJson(preparePostObject(directory)), MediaType.get("application/json")))
                    .build();
        } else {
            request = new Request.Builder()
                    .url(urlAddress)
                    .build();
        }
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new UnsuccessfulRequestException("Request to \"" + urlAddress + "\" returned " + response.code() + ": \"" + response.message() + "\"", response.code());
            }
            Date serverDate = response.headers().getDate("date");
            InputStream input = response.body().byteStream();
            IOUtils.copy(input, output);
            return serverDate;
        }
    }

    private static SynchronizationRequest preparePostObject(File directory) {
        // The prefix length is used to turn each absolute path into one relative to the directory.
        int dirPathLength = directory.getAbsolutePath().length();
        List<CurrentFile> currentFiles = new ArrayList<>();
        // The two TrueFileFilter arguments make the listing include files in all subdirectories.
        for (File file : FileUtils.listFiles(directory, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE)) {
            if (file.isFile()) {
                // Skips the path separator as well and normalizes backslashes, so directory
                // "/c/show" and file "/c/show/img/a.jpg" give "img/a.jpg".
                String path = file.getAbsolutePath().substring(dirPathLength + 1).replace('\\', '/');
                currentFiles.add(new CurrentFile(path, file.lastModified(), file.length()));
            }
        }
        File contentPath = new File(FileConstants.CONTENT_PATH);
        // Free space is measured on the content root, not on the target subdirectory.
        return new SynchronizationRequest(currentFiles, contentPath.getUsableSpace());
    }

    private static void deleteFiles(Set<File> files) {
        for (File file : files) {
            // Directories are never removed, and a warning is logged only when deletion failed and
            // the file still exists.
            if (!file.isDirectory() && !file.delete() && file.exists()) {
                LOG.warn("Can't delete file \"{}\"", file.getAbsoluteFile());
            }
        }
    }

    /**
     * Body sent with POST or PUT requests, built by preparePostObject and serialized to JSON
     * through JsonUtils.
     */
    @DoNotStrip
    public static class SynchronizationRequest {

        private List<CurrentFile> currentFiles;
        /**
         * Usable bytes on the content root at the time the request was built.
         */
        private long storageSpaceFree;

        public SynchronizationRequest(List<CurrentFile> currentFiles, long storageSpaceFree) {
            this.currentFiles = currentFiles;
            this.storageSpaceFree = storageSpaceFree;
        }

        public List<CurrentFile> getCurrentFiles() {
            return currentFiles;
        }

        public void setCurrentFiles(List<CurrentFile> currentFiles) {
            this.currentFiles = currentFiles;
        }

        public long getStorageSpaceFree() {
            return storageSpaceFree;
        }

        public void setStorageSpaceFree(long storageSpaceFree) {
            this.storageSpaceFree = storageSpaceFree;
        }
    }

    @DoNotStrip
    public static class CurrentFile {

        /**
         * Path relative to the target directory, always with forward slashes.
         */
        private String name;
        /**
         * Taken from File.lastModified, in milliseconds since the epoch.
         */
        private long lastModified;
        /**
         * File length in bytes.
         */
        private long size;

        public CurrentFile(String name, long lastModified, long size) {
            this.name = name;
            this.lastModified = lastModified;
            this.size = size;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getLastModified() {
            return lastModified;
        }

        public void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }
}
