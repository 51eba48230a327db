/*
 * Connects the slideshow to a Dropbox account and mirrors a chosen Dropbox folder into a local
 * content folder. loginUser opens the browser for OAuth and blocks until the web callback hands
 * its parameters to notifyCode, which wakes the waiting thread so it can exchange them for tokens
 * and save them in the token file. Every later call goes through getClient, which builds the SDK
 * client once from that file. downloadFiles first parses a setup.csv from the folder, then walks
 * the folder tree and downloads each accepted file through one shared temp file. Optionally, it
 * deletes local files that no longer exist in Dropbox.
 */
package sk.dorvedor.slideshow.downloader;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxSessionStore;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.TokenAccessType;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.DoNotStrip;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.csv.DontProcessException;
import sk.dorvedor.slideshow.csv.FileConfig;
import sk.dorvedor.slideshow.csv.FileDataParser;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.FileUtils2;

public class DropboxGrabber extends AbstractCloudGrabber {

    private static final Logger LOG = LoggerFactory.getLogger(DropboxGrabber.class);
    private static final String REDIRECT_URL = "http://127.0.0.1:8080/public/callback/dropbox";
    private static final DbxRequestConfig REQUEST_CONFIG = DbxRequestConfig.newBuilder("Slideshow")
            .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
            .build();
    /**
     * Presence of this file is what isAssociatedWithUser reports; it holds either a bare access
     * token or the JSON form of Tokens.
     */
    private static final File TOKEN_FILE = new File(FileConstants.INTERNAL_PATH + "/dropbox-token");
    private static final LocalVerificationCodeReceiver VERIFICATION_CODE_RECEIVER = new LocalVerificationCodeReceiver();
    /**
     * Every download lands in this single path before processFile handles it, so downloads must
     * not overlap.
     */
    private static final File TEMP_FILE = new File(FileConstants.TEMP_PATH + "dropbox.tmp");
    /**
     * Used both as the page size asked of Dropbox and as the count after which getMetadataList
     * stops fetching more pages.
     */
    private static final int MAX_FOLDERS = 500;
    private static final int MAX_FILES = 2000;
    /**
     * Holds the anti-forgery value that DbxWebAuth stores during authorize and checks during
     * finishFromRedirect. It is volatile because the login thread writes it and the web callback
     * thread reads it. Being static, it supports one pending login at a time.
     */
    private static final DbxSessionStore DBX_SESSION_STORE = new DbxSessionStore() {
        private volatile String value;

        @Override
        public String get() {
            return value;
        }

        @Override
        public void set(String value) {
            this.value = value;
        }

        @Override
        public void clear() {
            value = null;
        }
    };
    private static final DbxAppInfo DBX_APP_INFO;

    static {
        // The app key and secret come from a classpath resource; a read or parse failure aborts
        // class initialization, so the class cannot be used at all without it.
        try(InputStream inputStream = DropboxGrabber.class.getClassLoader().getResourceAsStream("dropbox-credentials.json")) {
            DBX_APP_INFO = DbxAppInfo.Reader.readFully(inputStream);
        } catch(IOException | JsonReadException ex) {
            throw new RuntimeException("Can't load Dropbox client secrets", ex);
        }
    }

    /**
     * Built lazily by getClient and reused for all later requests of this instance.
     */
    private DbxClientV2 client;

    @Override
    public List<Couple<String, String>> listFolders() throws Exception {
        // Pairs are lowercase path (the folder identifier) and escaped display name with an
        // optional shared marker.
        Set<Couple<String, String>> folders = new HashSet<>();
        // The non-recursive root listing comes first because the recursive one stops after about
        // MAX_FOLDERS entries; without it, top-level folders could be missing from a large
        // account.
        List<Metadata> entries = getMetadataList("", MAX_FOLDERS, false);
        entries.addAll(getMetadataList("", MAX_FOLDERS, true));
        for(Metadata file: entries) {
            if(file instanceof FolderMetadata) {
                FolderMetadata folder = (FolderMetadata) file;
                // Lowercase path identifies the folder, display path is shown to the user
                String fileName = AbstractFormPage.escapeHTML(file.getPathDisplay()) +
                        (folder.getSharedFolderId() == null ? "" : " (" + Localization.getString("shared") + ")");
                folders.add(new Couple<>(folder.getPathLower(), fileName));
            }
        }
        List<Couple<String, String>> result = new ArrayList<>(folders);
        // Sorting ignores case on the identifier, so folders appear in path order whatever their
        // capitalization.
        Collections.sort(result, (o1, o2) -> o1.getFirst().compareToIgnoreCase(o2.getFirst()));
        return result;
    }

    @Override
    public boolean isAssociatedWithUser() {
        return TOKEN_FILE.exists();
    }

    @Override
    public DownloadStatistics downloadFiles(String sourceFolderId, String targetFolderName, boolean clearFolder) throws Exception {
        // Only the top level is listed here; downloadFilesNested lists each subfolder as it
        // reaches it.
        List<Metadata> fileList = getMetadataList(sourceFolderId, MAX_FOLDERS, false);
        LOG.debug("Downloading {} files from Dropbox folder '{}' into folder '{}'", fileList.size(), sourceFolderId, targetFolderName);
        File targetFolder = new File(FileConstants.CONTENT_PATH, targetFolderName);
        // Snapshot of every local file before syncing; what remains after removing the files this
        // run touched is the set of stale files.
        Set<File> currentFileSet = new HashSet<>(FileUtils.listFiles(targetFolder, null, true));

        FileDataParser fileDataParser = new FileDataParser(targetFolder);
        // First of all check for setup file
        for(Metadata file: fileList) {
            // Is setup file?
            if(file instanceof FileMetadata && file.getName().equalsIgnoreCase("setup.csv")) {
                try(InputStream inputStream = client.files().download(file.getPathLower()).getInputStream()) {
                    try {
                        fileDataParser.parseCsv(inputStream);
                    } catch(DontProcessException ex) {
                        LOG.warn("Won't unpack Dropbox folder '{}': {}", sourceFolderId, ex.getMessage());
                        // A setup file that refuses processing stops the whole folder before
                        // anything is written or deleted.
                        return DownloadStatistics.skipped(1);
                    }
                }
                break;
            }
        }

        // Download files
        Couple<List<File>, DownloadStatistics> couple = downloadFilesNested(targetFolderName, "", fileList, fileDataParser);

        // Remove old files
        currentFileSet.removeAll(couple.getFirst());
        if(clearFolder) {
            deleteFiles(currentFileSet);
        }
        // Runs after deletion so the parser sees the final local state.
        fileDataParser.finalizeProcessing();
        return couple.getSecond();
    }

    @Override
    public void loginUser() throws Exception {
        LOG.debug("Login for Dropbox");
        // OFFLINE access asks for a refresh token, which lets getClient build a credential that
        // can renew itself.
        DbxWebAuth.Request authRequest = DbxWebAuth.newRequestBuilder()
                .withRedirectUri(REDIRECT_URL, DBX_SESSION_STORE)
                .withTokenAccessType(TokenAccessType.OFFLINE)
                .build();
        String url = new DbxWebAuth(REQUEST_CONFIG, DBX_APP_INFO).authorize(authRequest);
        PlatformDependentFactory.openInBrowser(url);
        // Blocks the caller for up to eight minutes until notifyCode delivers the redirect
        // parameters, then stores the tokens.
        VERIFICATION_CODE_RECEIVER.waitForCode();
    }

    /**
     * Bridges the web callback, which supplies one value per key, to the array-valued map
     * finishFromRedirect expects; returns false when the callback was ignored.
     */
    public static boolean notifyCode(Map<String, String> params) {
        Map<String, String[]> arrayParams = new HashMap<>();
        for(Map.Entry<String, String> entry: params.entrySet()) {
            arrayParams.put(entry.getKey(), new String[]{entry.getValue()});
        }
        return VERIFICATION_CODE_RECEIVER.notify(arrayParams);
    }

    @Override
    public void logoutUser() {
        LOG.debug("Logout for Dropbox");
        // Only the stored token is removed; a client already built by getClient stays in this
        // instance.
        TOKEN_FILE.delete();
    }

    @Override
    public String getPrefix() {
        return "dropbox";
    }

    @Override
    public String getName() {
        return "Dropbox";
    }

    /**
     * Listing the root uses an empty path. Excluded non-downloadable files never appear. The loop
     * keeps following the cursor while Dropbox reports more and fewer than limit entries were
     * gathered. For example, with limit 500 and a first page of 500, no continuation is fetched
     * and the warning is logged.
     */
    private List<Metadata> getMetadataList(String folderPath, int limit, boolean recursive) throws IOException, DbxException {
        DbxUserFilesRequests filesRequests = getClient().files();
        // Files and folders
        ListFolderResult result = filesRequests.listFolderBuilder(folderPath)
                .withIncludeNonDownloadableFiles(false)
                .withRecursive(recursive)
                .withLimit((long) limit)
                .start();
        List<Metadata> entries = result.getEntries();
        while(result.getHasMore() && entries.size() < limit) {
            result = filesRequests.listFolderContinue(result.getCursor());
            entries.addAll(result.getEntries());
        }
        if(result.getHasMore()) {
            LOG.warn("Only first {} entries are displayed from Drobpox", limit);
        }
        return entries;
    }

    /**
     * Recurses depth-first. folderName is the relative path under the target folder, always ending
     * in a slash when not empty, and is used both for local paths and as the key for setup
     * settings. It returns every local file kept this run plus the summed statistics.
     */
    private Couple<List<File>, DownloadStatistics> downloadFilesNested(String targetFolderName, String folderName, List<Metadata> fileList,
            FileDataParser fileDataParser) throws Exception {
        List<File> downloadedFiles = new ArrayList<>();
        DownloadStatistics statistics = DownloadStatistics.empty();
        for(Metadata file: fileList) {
            String extension = FileUtils2.getExtension(file.getName());
            if(file instanceof FolderMetadata) {
                // Folder
                File folder = new File(FileConstants.CONTENT_PATH, targetFolderName + "/" + folderName + file.getName());
                // mkdir returns false for an existing folder as well, so the isDirectory check
                // limits the warning to real failures; the walk continues either way.
                if(!folder.mkdir() && !folder.isDirectory()) {
                    LOG.warn("Can't create folder '{}'", folder.getAbsolutePath());
                }
                // Nested folders use the larger MAX_FILES limit, unlike the top level, which was
                // listed with MAX_FOLDERS.
                List<Metadata> nestedFileList = getMetadataList(file.getPathLower(), MAX_FILES, false);
                Couple<List<File>, DownloadStatistics> couple = downloadFilesNested(targetFolderName,
                        folderName + file.getName() + "/", nestedFileList, fileDataParser);
                downloadedFiles.addAll(couple.getFirst());
                statistics.add(couple.getSecond());
            } else {
                // The setup file was already consumed by downloadFiles, so it is neither
                // downloaded nor counted here.
                if("setup.csv".equals(file.getName())) {
                    // Setup file is processed by downloadFiles()
                    continue;
                }
                if(!(file instanceof FileMetadata)) {
                    // Unknown metadata type
                    continue;
                }
                // Check file extension
                if((UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()
                        || FileConstants.ALL_EXTENSIONS.contains(extension)
                        || FileConstants.APK_EXTENSIONS.contains(extension))) {
                    Couple<List<File>, DownloadStatistics> couple = downloadFile((FileMetadata) file, targetFolderName,
                            folderName + file.getName(), fileDataParser);
                    downloadedFiles.addAll(couple.getFirst());
                    statistics.add(couple.getSecond());
                }
            }
        }
        return new Couple<>(downloadedFiles, statistics);
    }

    /**
     * Returns the local file, if kept, with one statistic entry: skipped, not changed, failed, or
     * whatever processFile reports.
     */
    private Couple<List<File>, DownloadStatistics> downloadFile(FileMetadata fileMetadata, String targetFolder, String fileName,
            FileDataParser fileDataParser) throws SQLException {
        // A non-null config means the setup file named this relative path; its data must reach the
        // database even when the bytes are unchanged.
        FileConfig fileConfig = fileDataParser.getFileDates(fileName);
        FileData fileData = null;
        if(fileConfig != null) {
            if(fileConfig.isExpired()) {
                // Expired file must not be downloaded
                return new Couple<>(Collections.emptyList(), DownloadStatistics.skipped(1));
            } else {
                fileData = fileConfig.toFileData(targetFolder + "/" + fileName);
            }
        }

        // Check if file exists
        File targetFile = new File(FileConstants.CONTENT_PATH, targetFolder + "/" + fileName);
        // A local copy counts as current when its size matches and it is at least as new as the
        // server copy. For example, 1000 bytes locally, modified after the server time, with 1000
        // bytes on the server, is reused without downloading.
        if(targetFile.exists() && targetFile.length() == fileMetadata.getSize()
                && targetFile.lastModified() >= fileMetadata.getServerModified().getTime()) {
            // Name and time is the same, size is the same, skip file with the exception that
            // there is change of record in database, which must be updated
            if(fileData == null && !fileDataParser.isConfigFile(fileName)) {
                return new Couple<>(Collections.singletonList(targetFile), DownloadStatistics.notChanged(1));
            }
        }

        // Download into temporary file
        try(FileOutputStream output = new FileOutputStream(TEMP_FILE)) {
            // The stream is truncated and rewritten for each file, so TEMP_FILE only ever holds
            // the latest download.
            getClient().files().download(fileMetadata.getPathLower()).download(output);
        } catch(IOException | DbxException ex) {
            LOG.warn("Can't download file [{}] from Dropbox to [{}]", fileMetadata.getPathLower(), TEMP_FILE, ex);
            return new Couple<>(Collections.emptyList(), DownloadStatistics.failed(1));
        }
        return processFile(targetFolder, fileName, TEMP_FILE, fileDataParser, fileData);
    }

    /**
     * Chooses the token format by checking the content for an accessToken key: JSON gives a
     * refreshable DbxCredential built with the app key and secret, while anything else is used as
     * a plain access token. A missing file or bad JSON becomes an IOException.
     */
    private DbxClientV2 getClient() throws IOException {
        if(client == null) {
            // Load user token
            try {
                String content = FileUtils.readFileToString(TOKEN_FILE, StandardCharsets.UTF_8);
                if(content.contains("\"accessToken\"")) {
                    // New access token format
                    Tokens tokens = JsonUtils.INSTANCE.fromJson(content, Tokens.class);
                    client = new DbxClientV2(REQUEST_CONFIG, new DbxCredential(tokens.getAccessToken(), tokens.getExpiresAt(),
                            tokens.getRefreshToken(), DBX_APP_INFO.getKey(), DBX_APP_INFO.getSecret()));
                } else {
                    // Old access token format
                    client = new DbxClientV2(REQUEST_CONFIG, content);
                }
            } catch(IOException | JsonParseException ex) {
                throw new IOException("Can't load user token: " + ex);
            }
        }
        return client;
    }

    /**
     * Lets the login thread sleep until the web callback thread supplies the redirect parameters,
     * with a semaphore as the signal.
     */
    private static class LocalVerificationCodeReceiver {

        private Semaphore waitUnlessSignaled;
        private Map<String, String[]> params;

        /**
         * Waits until notify() method is called.
         */
        public void waitForCode() throws Exception {
            // Releasing a semaphore left by an earlier login wakes that older waiter, so it stops
            // waiting before the new one starts.
            if(waitUnlessSignaled != null) {
                // Stop old semaphore
                waitUnlessSignaled.release();
            }
            Semaphore semaphore = new Semaphore(0);
            waitUnlessSignaled = semaphore;
            try {
                // The boolean result is not checked; whether a callback arrived is judged by
                // params instead.
                semaphore.tryAcquire(8, TimeUnit.MINUTES);
            } catch(InterruptedException e) {
                throw new IOException("Interrupted while waiting for code");
            }
            // Clears the field only if no newer login has replaced it, so a later waiter's
            // semaphore is not lost.
            if(waitUnlessSignaled == semaphore) {
                waitUnlessSignaled = null;
            }

            if(params == null) {
                // 8 minutes expired
                throw new IOException("User authorization failed, no response");
            }

            // Exchanges the code for tokens after the SDK checks the state against the session
            // store; the saved JSON is the format getClient recognizes by its accessToken key.
            DbxAuthFinish authFinish = new DbxWebAuth(REQUEST_CONFIG, DBX_APP_INFO).finishFromRedirect(REDIRECT_URL, DBX_SESSION_STORE, params);
            Tokens tokens = new Tokens(authFinish.getAccessToken(), authFinish.getRefreshToken(), authFinish.getExpiresAt());
            FileUtils.write(TOKEN_FILE, JsonUtils.INSTANCE.toJson(tokens), StandardCharsets.UTF_8);
        }

        /**
         * Call this method to notify other thread from web callback.
         */
        private boolean notify(Map<String, String[]> params) {
            if(waitUnlessSignaled == null) {
                LOG.warn("Got notify code from Dropbox, but there is no one waiting for it");
                return false;
            }
            // Verify state
            String token = DBX_SESSION_STORE.get();
            String[] states = params.get("state");
            String state = (states != null && states.length > 0) ? states[0] : null;
            // The state must start with the value in the session store, compared in constant time
            // through MessageDigest.isEqual. For example, a stored value of abc accepts a state of
            // abc|x but rejects ab or abd|x. An empty stored value is rejected, so a prefix check
            // cannot pass trivially.
            if(token == null || token.isEmpty() || state == null || state.length() < token.length()
                    || !MessageDigest.isEqual(
                            token.getBytes(StandardCharsets.UTF_8),
                            state.substring(0, token.length()).getBytes(StandardCharsets.UTF_8))) {
                LOG.warn("Got notify code from Dropbox with missing or wrong state, ignoring it");
                return false;
            }

            // Parameters are stored before the release so the woken thread sees them once it
            // returns from the wait.
            this.params = params;
            waitUnlessSignaled.release();
            return true;
        }
    }

    /**
     * JSON form of the stored tokens; the no-argument constructor and setters let JsonUtils fill
     * it when reading the token file.
     */
    @DoNotStrip
    public static class Tokens {

        private String accessToken;
        private String refreshToken;
        /**
         * Expiry time of the access token as a nullable Long, passed unchanged to DbxCredential
         * and to the saved file.
         */
        private Long expiresAt;

        public Tokens() {
        }

        public Tokens(String accessToken, String refreshToken, Long expiresAt) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresAt = expiresAt;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }

        public Long getExpiresAt() {
            return expiresAt;
        }

        public void setExpiresAt(Long expiresAt) {
            this.expiresAt = expiresAt;
        }
    }

}
