/*
 * Connects the slideshow to one Google Drive account: it authorizes through OAuth with tokens kept
 * on disk, lists the account's folders, and mirrors a chosen folder into the local content folder.
 * Login runs from loginUser through createDrive and getCredential into the library's installed-app
 * flow. That flow asks the shared receiver for a redirect URI, opens the browser with a
 * state-tagged URL, and blocks in waitForCode until the HTTP callback calls notifyCode. A download
 * first parses a top-level setup.csv, then walks the Drive folders recursively. Google-native
 * documents are exported as PDF, and unchanged files are skipped. When clearFolder is set, local
 * files with no kept counterpart are deleted.
 */
package sk.dorvedor.slideshow.downloader;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.java6.auth.oauth2.VerificationCodeReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.DataStore;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.csv.DontProcessException;
import sk.dorvedor.slideshow.csv.FileConfig;
import sk.dorvedor.slideshow.csv.FileDataParser;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Downloads data, parses CSV files and updates database for files from Google Drive.
 */
public class GoogleDriveGrabber extends AbstractCloudGrabber {

    private static final Logger LOG = LoggerFactory.getLogger(GoogleDriveGrabber.class);
    /**
     * Global instance of the JSON factory.
     */
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    /**
     * Directory to store authorization tokens for this application.
     */
    private static final String TOKENS_DIRECTORY = FileConstants.INTERNAL_PATH + "/tokens";
    private static final String APPLICATION_NAME = "SlideShow Digital Signage";

    /**
     * Scopes required by this application. If modifying these scopes, delete the previously saved tokens.
     */
    private static final List<String> SCOPES = Collections.singletonList(DriveScopes.DRIVE_READONLY);

    /**
     * Key under which the credential is stored in the token data store; isAssociatedWithUser,
     * logoutUser and authorize all use it, so changing it orphans tokens saved earlier.
     */
    private static final String USER_ID = "default-user";
    /**
     * Drive's mime type for folders, used both in the folder-listing query and to decide when
     * downloadFilesNested recurses.
     */
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    /**
     * Google-native types have no binary content of their own, so files with these mime types are
     * exported as PDF instead of downloaded.
     */
    private static final Set<String> DOCS_MIME_TYPES = new HashSet<>(Arrays.asList(
            "application/vnd.google-apps.document",
            "application/vnd.google-apps.spreadsheet",
            "application/vnd.google-apps.presentation",
            "application/vnd.google-apps.drawing"
    ));

    /**
     * One temp path shared by every download on every instance; each download overwrites it before
     * processFile takes it over.
     */
    private static final File TEMP_FILE = new File(FileConstants.TEMP_PATH + "gdrive.tmp");

    /**
     * Static so that the static notifyCode, called from the HTTP callback without a grabber
     * instance, reaches the same receiver the login flow waits on.
     */
    private static final LocalVerificationCodeReceiver VERIFICATION_CODE_RECEIVER = new LocalVerificationCodeReceiver();

    private static final GoogleClientSecrets CLIENT_SECRETS;
    static {
        // Client secrets load once at class initialization; an IOException becomes a
        // RuntimeException, so the class fails to initialize rather than running without secrets.
        try (InputStream inputStream = GoogleDriveGrabber.class.getClassLoader().getResourceAsStream("google-credentials.json")) {
            CLIENT_SECRETS = GoogleClientSecrets.load(JSON_FACTORY,
                    new InputStreamReader(inputStream));
        } catch (IOException ex) {
            throw new RuntimeException("Can't load Google client secrets", ex);
        }
    }

    private final NetHttpTransport httpTransport;
    private final GoogleAuthorizationCodeFlow authorizationFlow;
    /**
     * Null until createDrive builds it; every Drive call below assumes createDrive ran first.
     */
    private Drive drive;

    /**
     * Creates Google drive grabber
     */
    public GoogleDriveGrabber() {
        this.httpTransport = new NetHttpTransport();
        try {
            // Credentials persist as files under the tokens directory, so a login survives
            // restarts.
            FileDataStoreFactory dataStoreFactory = new FileDataStoreFactory(new File(TOKENS_DIRECTORY));
            DataStore<StoredCredential> dataStore;
            try {
                dataStore = StoredCredential.getDefaultDataStore(dataStoreFactory);
            } catch (EOFException ex) {
                // The stored credential file is truncated, so delete it and retry.
                File file = new File(TOKENS_DIRECTORY, StoredCredential.DEFAULT_DATA_STORE_ID);
                LOG.error("Can't load Google Drive token, deleting corrupted file and retrying (file size={})", file.length());
                // Only one retry is made; an EOFException on the second load is caught by the
                // outer handler and becomes a RuntimeException.
                file.delete();
                dataStore = StoredCredential.getDefaultDataStore(dataStoreFactory);
            }
            // Offline access asks for a refresh token, which lets the stored credential be renewed
            // later without a browser; createDrive(false) depends on this after the first login.
            this.authorizationFlow =
                    new GoogleAuthorizationCodeFlow.Builder(httpTransport, JSON_FACTORY, CLIENT_SECRETS, SCOPES)
                            .setCredentialDataStore(dataStore)
                            .setAccessType("offline")
                            .build();
        } catch (IOException ex) {
            throw new RuntimeException("Can't load Google Drive data", ex);
        }
    }

    /**
     * List folders in the google drive
     *
     * @return the folders couple (FolderId / FolderName), for shared folders, text (shared) is added
     */
    @Override
    public List<Couple<String, String>> listFolders() throws IOException {
        // No login prompt here: without a usable stored token, openInBrowser throws and listing
        // fails with an IOException.
        createDrive(false);
        // Lists every folder visible to the account, wherever it sits in the tree; listFiles adds
        // the trashed filter.
        FileList result = listFiles("mimeType = '" + FOLDER_MIME_TYPE + "'");

        List<Couple<String, String>> folders = new ArrayList<>();
        if (result.getFiles() != null) {
            for (com.google.api.services.drive.model.File folder : result.getFiles()) {
                // The name is HTML-escaped because it is shown on a form page; folders the account
                // doesn't own get the localized shared suffix.
                String folderName = AbstractFormPage.escapeHTML(folder.getName())
                        + (folder.getOwnedByMe() ? "" : " (" + Localization.getString("shared") + ")");
                folders.add(new Couple<>(folder.getId(), folderName));
            }
        }

        // sort by folder name
        Collections.sort(folders, (c1, c2) -> c1.getSecond().compareTo(c2.getSecond()));
        // The sort uses the displayed name, suffix included, and is case-sensitive, so "Zoo" comes
        // before "apple".
        return folders;
    }

    /**
     * Downloads all files from Google Drive. If the folder contains setup.csv, parses it first.
     *
     * @param sourceFolderId   the source Id of folder in Google Drive to download
     * @param targetFolderName the name of the folder in local content folder to download to
     */
    @Override
    public DownloadStatistics downloadFiles(String sourceFolderId, String targetFolderName, boolean clearFolder) throws IOException, SQLException {
        createDrive(false);
        FileList result = listFiles("'" + sourceFolderId + "' in parents");
        // getFiles() is not null here because listFiles always sets a list, possibly empty.
        LOG.debug("Downloading {} files from Google Drive folder '{}' into folder '{}'", result.getFiles().size(), sourceFolderId, targetFolderName);

        // Collect files present in local folder (for later deletion)
        File targetFolder = new File(FileConstants.CONTENT_PATH, targetFolderName);
        Collection<java.io.File> localFiles = FileUtils.listFiles(targetFolder, null, true);
        // Snapshot of all local files under the target; paths that are downloaded or kept are
        // removed later, and whatever remains becomes a deletion candidate.
        Set<File> currentFileSet = new HashSet<>(localFiles);

        FileDataParser fileDataParser = new FileDataParser(targetFolder);

        // Find and parse the setup.csv file first
        for (com.google.api.services.drive.model.File file : result.getFiles()) {
            // setup.csv is parsed before any download so the parser already knows each file's
            // configuration when downloadFile asks for it. Only the first top-level match counts,
            // and the name match here is case-insensitive.
            if (file.getName().equalsIgnoreCase("setup.csv")) {
                try (InputStream inputStream = drive.files().get(file.getId()).executeMediaAsInputStream()) {
                    try {
                        fileDataParser.parseCsv(inputStream);
                    } catch (DontProcessException ex) {
                        LOG.warn("Won't unpack Google Drive folder '{}': {}", sourceFolderId, ex.getMessage());
                        // Aborts the whole folder: nothing is downloaded or deleted,
                        // finalizeProcessing is not called, and one skip is reported.
                        return DownloadStatistics.skipped(1);
                    }
                }
                break;
            }
        }

        // Download files
        Couple<List<File>, DownloadStatistics> processed = downloadFilesNested(targetFolderName, "", result, fileDataParser);
        // Files skipped for expiry, unsupported type or a failed download are not in the processed
        // list, so with clearFolder set their local copies are deleted too.
        currentFileSet.removeAll(processed.getFirst());
        if (clearFolder) {
            deleteFiles(currentFileSet);
        }

        // Runs after downloads and deletions, so the parser finishes with the folder's final
        // state.
        fileDataParser.finalizeProcessing();
        return processed.getSecond();
    }

    /**
     * Returns true, if there is a stored token for default user
     *
     * @throws IOException Throws when there is I/O exception
     */
    @Override
    public boolean isAssociatedWithUser() throws IOException {
        // True whenever a credential is stored under the key, even one that is expired.
        return authorizationFlow.getCredentialDataStore().containsKey(USER_ID);
    }

    /**
     * Logout user
     *
     * @throws IOException Throws when there is I/O exception
     */
    @Override
    public void logoutUser() throws IOException {
        LOG.debug("Logout for Google Drive");
        authorizationFlow.getCredentialDataStore().delete(USER_ID);
    }

    /**
     * @return the prefix of this cloud downloader
     */
    @Override
    public String getPrefix() {
        return "gdrive";
    }

    /**
     * @return the name of this cloud downloader
     */
    @Override
    public String getName() {
        return "Google Drive";
    }

    /**
     * If user is already logged in, do nothing, else display the web page window to log him/her in
     *
     * @throws IOException Throws when there is I/O exception
     */
    @Override
    public void loginUser() throws IOException {
        LOG.debug("Login for Google Drive");
        // If drive is already built, nothing happens; otherwise authorize returns the stored
        // credential when it is usable and only then falls back to the browser.
        createDrive(true);
    }

    /**
     * Call this when login code is received
     * @param error The error returned by the authorization server, null if no error
     * @param code The received code, maybe null
     * @param state The received state, maybe null
     * @return true if accepted OAuth state and was interested in this login
     */
    public static boolean notifyCode(String error, String code, String state) {
        return VERIFICATION_CODE_RECEIVER.notifyCode(error, code, state);
    }

    private void createDrive(boolean canRequestLogin) throws IOException {
        // Built once per instance, so the credential and canRequestLogin apply only on the first
        // call; later calls reuse the same Drive client.
        if (drive == null) {
            drive = new Drive.Builder(httpTransport, JSON_FACTORY, getCredential(canRequestLogin))
                    .setApplicationName(APPLICATION_NAME)
                    .build();
        }
    }

    /**
     * Recurses once per Drive folder. folderName is the relative path with a trailing slash, "" at
     * the top and "Promo/" one level down. For target "lobby", a file "x.jpg" in Drive folder
     * "Promo" becomes CONTENT_PATH/lobby/Promo/x.jpg with relative name "Promo/x.jpg". The result
     * pairs the files to keep with the summed statistics.
     */
    private Couple<List<File>, DownloadStatistics> downloadFilesNested(String targetFolderName,
                                                                       String folderName, FileList result, FileDataParser fileDataParser)
            throws SQLException, IOException {
        List<File> downloadedFiles = new ArrayList<>();
        DownloadStatistics statistics = DownloadStatistics.empty();
        File baseFolder = new File(FileConstants.CONTENT_PATH, targetFolderName);
        for (com.google.api.services.drive.model.File file : result.getFiles()) {
            String extension = FileUtils2.getExtension(file.getName());
            File localFile = new File(FileConstants.CONTENT_PATH, targetFolderName + "/" + folderName + file.getName());
            // Rejects names that would resolve outside the target folder, such as ones containing
            // "..", and counts each as a skip.
            if (!isInsideFolder(baseFolder, localFile)) {
                LOG.warn("Skipping Google Drive file [id={},name={}] with invalid name", file.getId(), file.getName());
                statistics.add(DownloadStatistics.skipped(1));
                continue;
            }
            if (FOLDER_MIME_TYPE.equals(file.getMimeType())) {
                // Create local folder before processing files
                java.io.File folder = new java.io.File(FileConstants.CONTENT_PATH, targetFolderName + "/" + folderName + file.getName());
                // mkdir returns false when the folder already exists, so a warning is logged only
                // if no directory is there afterwards; the folder's contents are still processed.
                if (!folder.mkdir() && !folder.isDirectory()) {
                    LOG.warn("Can't create folder '{}'", folder.getAbsolutePath());
                }
                // One list query per subfolder.
                FileList folderContents = listFiles("'" + file.getId() + "' in parents");
                Couple<List<File>, DownloadStatistics> processed = downloadFilesNested(targetFolderName,
                        folderName + file.getName() + "/", folderContents, fileDataParser);
                downloadedFiles.addAll(processed.getFirst());
                statistics.add(processed.getSecond());
                // The folder itself is not added to the kept list; only the files in it are.
                continue; // Don't process folder's files
            } else if ("setup.csv".equals(file.getName())) {
                // setup.csv is skipped at every depth; a setup.csv inside a subfolder is neither
                // parsed nor downloaded.
                continue; // We could not get here, if we wouldn't be allowed to process this
            } else if (DOCS_MIME_TYPES.contains(file.getMimeType())) {
                // Convert all Google docs documents into PDF
                Couple<List<File>, DownloadStatistics> processed = downloadFile(file,
                        targetFolderName, folderName + file.getName(), fileDataParser, true);
                downloadedFiles.addAll(processed.getFirst());
                statistics.add(processed.getSecond());
            } else if (!UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()
                    && !FileConstants.ALL_EXTENSIONS.contains(extension)
                    && !FileConstants.APK_EXTENSIONS.contains(extension)) {
                // Unsupported files are not counted in the statistics and not kept, so with
                // clearFolder set any local copy of them is deleted.
                continue; // Do not process unsupported file
            } else {
                Couple<List<File>, DownloadStatistics> processed = downloadFile(file,
                        targetFolderName, folderName + file.getName(), fileDataParser, false);
                downloadedFiles.addAll(processed.getFirst());
                statistics.add(processed.getSecond());
            }
        }
        return new Couple<>(downloadedFiles, statistics);
    }

    /**
     * Appending the separator stops a sibling such as ".../lobby2" from matching base ".../lobby",
     * and the base folder itself does not match either.
     */
    private static boolean isInsideFolder(File baseFolder, File file) throws IOException {
        String basePath = baseFolder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    private Credential getCredential(boolean canRequestLogin) throws IOException {
        // authorize loads the credential stored under USER_ID. If none is usable, it takes a
        // redirect URI from the receiver and passes the authorization URL, tagged with state, to
        // the browser callback. It then waits for the code and finally calls stop on the receiver.
        return new AuthorizationCodeInstalledApp(
                authorizationFlow, VERIFICATION_CODE_RECEIVER, url -> openInBrowser(VERIFICATION_CODE_RECEIVER.addStateToUrl(url), canRequestLogin)).
                authorize(USER_ID);
    }

    private FileList listFiles(String condition) throws IOException {
        // The trashed filter is appended to every query. The field list limits each response to
        // what the callers read, and the query asks for up to 1000 items per page.
        Drive.Files.List request = drive.files().list()
                .setQ(condition + " and trashed = false")
                .setFields("nextPageToken, files(id, name, ownedByMe, mimeType, size, modifiedTime)")
                .setPageSize(1000);
        FileList result = request.execute();
        List<com.google.api.services.drive.model.File> files = new ArrayList<>();
        if (result.getFiles() != null) {
            files.addAll(result.getFiles());
        }
        // Follows nextPageToken until the last page and merges every page into one FileList whose
        // file list is never null.
        while (result.getNextPageToken() != null) {
            result = request.setPageToken(result.getNextPageToken()).execute();
            if (result.getFiles() != null) {
                files.addAll(result.getFiles());
            }
        }
        return new FileList().setFiles(files);
    }

    private Couple<List<File>, DownloadStatistics> downloadFile(com.google.api.services.drive.model.File file, String targetFolder, String fileName,
                                                                FileDataParser fileDataParser, boolean convert) throws SQLException {
        // The configuration comes from setup.csv, keyed by the relative name, or is null when the
        // file has no entry.
        FileConfig fileConfig = fileDataParser.getFileDates(fileName);
        FileData dbFileData = null;
        if (fileConfig != null) {
            if (fileConfig.isExpired()) { // Ma skip expirnuty subor
                return new Couple<>(Collections.emptyList(), DownloadStatistics.skipped(1));
            }
            // The database record uses the path before any ".pdf" suffix is added.
            dbFileData = fileConfig.toFileData(targetFolder + "/" + fileName);
        }
        java.io.File targetFile = new java.io.File(FileConstants.CONTENT_PATH, targetFolder + "/" + fileName);

        // If not conversion and local file exists with the same size and is not older, skip it
        if (!convert && targetFile.exists()) {
            if (file.getSize() != null && targetFile.length() == file.getSize()) {
                if (file.getModifiedTime() != null && targetFile.lastModified() >= file.getModifiedTime().getValue()) {
                    // Files with a setup.csv entry or config files always reach processFile, so
                    // their database or config handling runs even when the content is unchanged.
                    if (dbFileData == null && !fileDataParser.isConfigFile(fileName)) {
                        return new Couple<>(Collections.singletonList(targetFile), DownloadStatistics.notChanged(1));
                    }
                }
            }
        }

        // Download new file, if necessary
        try (FileOutputStream stream = new FileOutputStream(TEMP_FILE)) {
            // A failed download returns an empty list and one failure, so with clearFolder set an
            // existing local copy is deleted.
            downloadFile(file.getId(), stream, convert);
        } catch (IOException ex) {
            LOG.warn("Can't download file [id={},name={}] from Google Drive to [{}]", file.getId(), file.getName(), TEMP_FILE, ex);
            return new Couple<>(Collections.emptyList(), DownloadStatistics.failed(1));
        }

        // Converted files are exported as PDF, so add the extension
        String suffix = convert ? ".pdf" : "";
        return processFile(targetFolder, fileName + suffix, TEMP_FILE, fileDataParser, dbFileData);
    }

    private void downloadFile(String fileId, FileOutputStream stream, boolean convert) throws IOException {
        if (convert) {
            // Asks only for the exportLinks map and takes the PDF entry.
            String exportLink = drive.files().get(fileId).setFields("exportLinks").execute().getExportLinks().get("application/pdf");
            if (exportLink != null) {
                // Use export link with optional user-provided query parameters
                new DriveRequest<Void>(drive, "GET", exportLink, null, Void.class) {
                    @Override
                    public GenericUrl buildHttpRequestUrl() {
                        GenericUrl url = new GenericUrl(exportLink);
                        // The setting has the form "k=v;k2=v2". Entries without '=' or with an
                        // empty key are ignored, and the value keeps any later '=', so "a=b=c"
                        // sets a to "b=c" and "=x" is skipped.
                        String extraQuery = UserSettings.GOOGLE_DOCS_CONVERT_PARAMS.getString();
                        if (extraQuery != null && !extraQuery.isEmpty()) {
                            for (String paramWithValue : extraQuery.split(";")) {
                                if (paramWithValue.length() > 0) {
                                    int eqPos = paramWithValue.indexOf((int) '=');
                                    if (eqPos > 0) {
                                        url.put(paramWithValue.substring(0, eqPos), paramWithValue.substring(eqPos + 1));
                                    }
                                }
                            }
                        }
                        return url;
                    }
                }.executeAndDownloadTo(stream);
            } else {
                // Fallback to drive.files().export()
                drive.files().export(fileId, "application/pdf").executeMediaAndDownloadTo(stream);
            }
        } else {
            // Plain files are fetched as raw content.
            drive.files().get(fileId).executeMediaAndDownloadTo(stream);
        }
    }

    private void openInBrowser(String url, boolean canRequestLogin) throws IOException {
        if (canRequestLogin) {
            PlatformDependentFactory.openInBrowser(url);
        } else {
            // Thrown instead of opening a browser, which makes authorize fail when login may not
            // be requested.
            throw new IOException("Probably expired or nonexisting token?");
        }
    }

    /**
     * Callback receiver class needed for authentication to Google Drive
     */
    static class LocalVerificationCodeReceiver implements VerificationCodeReceiver {

        private static final SecureRandom RANDOM = new SecureRandom();

        private Semaphore waitUnlessSignaled; // Nonnull iff still waiting for the response code, semaphore unlocked when code received
        private String error; // Nonnull if authorization failed
        private String code; // Nonnull if authorization succeeded
        /**
         * Volatile because notifyCode reads it on the HTTP callback thread while the login flow
         * sets it.
         */
        private volatile String expectedState;

        @Override
        public String getRedirectUri() {
            // Each new login releases an earlier waiter; that waiter then finds code null and
            // fails with the time-limit error unless a code had already arrived.
            if (waitUnlessSignaled != null) {
                waitUnlessSignaled.release();
            }
            waitUnlessSignaled = new Semaphore(0);
            error = null;
            code = null;
            expectedState = generateState();
            // The port string is placed directly after the host, and ":8080" is used when it is
            // empty.
            String redirectUrl = "http://127.0.0.1" +
                    (HttpServer.getActualHttpPort().isEmpty() ? ":8080" : HttpServer.getActualHttpPort()) +
                    "/public/callback/google_drive";
            LOG.info("Using Google Drive login redirect URL: {}", redirectUrl);
            return redirectUrl;
        }

        @Override
        public String waitForCode() throws IOException {
            if (waitUnlessSignaled == null) {
                waitUnlessSignaled = new Semaphore(0);
            }
            Semaphore semaphore = waitUnlessSignaled;
            try {
                // The result of tryAcquire is ignored; the outcome comes only from error and code,
                // so a timeout, a release by stop and a release by a newer login all end as "no
                // code".
                semaphore.tryAcquire(8, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                throw new IOException("Interrupted while waiting for code");
            }
            // Clear waiting status, unless a new login is waiting now
            if (waitUnlessSignaled == semaphore) {
                waitUnlessSignaled = null;
            }
            if (error != null) {
                throw new IOException("User authorization failed: " + error);
            } else if (code == null) {
               throw new IOException("No authorization code received within the time limit");
            } else {
               return code;
            }
        }

        @Override
        public void stop() {
            // Called by the flow after waiting ends; clearing the semaphore makes later notifyCode
            // calls return false.
            if  (waitUnlessSignaled != null) {
                waitUnlessSignaled.release();
                waitUnlessSignaled = null;
            }
        }

        String addStateToUrl(String url) {
            String state = expectedState;
            if (state == null) {
                return url;
            }
            // The state is appended with '&' when the URL already has a query and with '?'
            // otherwise.
            return url + (url.indexOf('?') >= 0 ? "&" : "?") + "state=" + state;
        }

        boolean notifyCode(String error, String code, String state) {
            // Callbacks that arrive when no login is waiting are rejected.
            if  (waitUnlessSignaled == null) {
                LOG.warn("Got notify code from Google Auth, but there is no one waiting for it");
                return false;
            }
            String expectedState = this.expectedState;
            // Compared with MessageDigest.isEqual, so the time taken does not depend on where the
            // strings differ.
            if (expectedState == null || state == null || !MessageDigest.isEqual(
                    expectedState.getBytes(StandardCharsets.UTF_8), state.getBytes(StandardCharsets.UTF_8))) {
                LOG.warn("Got notify code from Google Auth with missing or wrong state, ignoring it");
                return false;
            }
            // The state is cleared so the same state cannot be accepted a second time.
            this.expectedState = null;
            this.error = error;
            this.code = code;
            waitUnlessSignaled.release();
            return true;
        }

        private static String generateState() {
            // 24 random bytes become 48 lowercase hex characters; "& 0xff" keeps negative bytes
            // from printing as a sign-extended value.
            byte[] randomBytes = new byte[24];
            RANDOM.nextBytes(randomBytes);
            StringBuilder state = new StringBuilder(randomBytes.length * 2);
            for (byte b: randomBytes) {
                state.append(String.format("%02x", b & 0xff));
            }
            return state.toString();
        }
    }
}
