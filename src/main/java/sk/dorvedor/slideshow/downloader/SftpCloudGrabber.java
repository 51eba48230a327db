/*
 * Downloads a remote SFTP folder tree into a local content folder. The public downloadFiles passes
 * an address like "user:password@host:port/path" to createHost, which opens a JSch session and
 * stores its SFTP channel in the shared field channel; every later listing and download goes
 * through that field, and the session is disconnected when the run ends. The private downloadFiles
 * first parses a top-level setup.csv with FileDataParser, then downloadFilesNested walks
 * subfolders recursively and downloadFile fetches each accepted file through a temp file. With
 * clearFolder, local files that the run did not return are deleted.
 */
package sk.dorvedor.slideshow.downloader;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import sk.dorvedor.slideshow.utils.CryptUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Grabber for SFTP
 */
public class SftpCloudGrabber extends AbstractCloudGrabber {
    private static final Logger LOG = LoggerFactory.getLogger(SftpCloudGrabber.class);
    /**
     * Every download writes to this one temp file before processFile takes it, so each download
     * overwrites the previous file's bytes.
     */
    private static final File TEMP_FILE = new File(FileConstants.TEMP_PATH + "sftp.tmp");
    /**
     * JSch reads stored host keys from this file and adds new ones to it; createHost creates it
     * empty if it is absent.
     */
    private static final File KNOWN_HOSTS_FILE = new File(FileConstants.INTERNAL_PATH, "known_hosts");

    static {
        // Register SFTP protocol for URLs
        URL.setURLStreamHandlerFactory(protocol -> {
            if ("sftp".equals(protocol)) {
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) {
                        // The URL is used only to split the address into parts, so no connection
                        // is ever opened through it.
                        return null;
                    }
                };
            }
            return null;
        });
    }

    /**
     * Set by createHost, so createHost must run before any of the private download methods use it.
     */
    private ChannelSftp channel;

    @Override
    public List<Couple<String, String>> listFolders() {
        return Collections.emptyList();
    }

    @Override
    public boolean isAssociatedWithUser() {
        return true;
    }

    @Override
    public DownloadStatistics downloadFiles(String sourceFolderId, String targetFolderName, boolean clearFolder) throws Exception {
        // sourceFolderId holds the credentials, host, optional port and path; createHost connects
        // and returns only the path part.
        String path = createHost(sourceFolderId);
        try {
            return downloadFiles(path, sourceFolderId, targetFolderName, clearFolder);
        } finally {
            // createHost opens a new session on every run, so it is closed here
            channel.getSession().disconnect();
        }
    }

    private DownloadStatistics downloadFiles(String path, String sourceFolderId, String targetFolderName, boolean clearFolder) throws Exception {
        // Collects the top folder's entries, without "." and "..".
        EntrySelector entrySelector = new EntrySelector();
        channel.ls(path, entrySelector);

        LOG.debug("Downloading {} files from SFTP folder '{}' into folder '{}'", entrySelector.entryList.size(), sourceFolderId, targetFolderName);
        File targetFolder = new File(FileConstants.CONTENT_PATH, targetFolderName);
        // A snapshot of every file already in the target folder, in all subfolders; files the run
        // returns are removed from it later, so only the stale ones remain.
        Set<File> currentFileSet = new HashSet<>(FileUtils.listFiles(targetFolder, null, true));
        FileDataParser fileDataParser = new FileDataParser(targetFolder);

        // Try to find setup.csv file and parse it
        for (ChannelSftp.LsEntry file : entrySelector.entryList) {
            // Only the first matching file is parsed, because the loop breaks after it.
            if (!file.getAttrs().isDir() && file.getFilename().equalsIgnoreCase("setup.csv")) {
                // One .csv file found, try to parse it
                try (InputStream inputStream = channel.get(path + "/" + file.getFilename())) {
                    try {
                        fileDataParser.parseCsv(inputStream);
                    } catch (DontProcessException ex) {
                        LOG.warn("Won't unpack WebDAV folder '{}': {}", path, ex.getMessage());
                        // The whole folder counts as one skipped item, and nothing is downloaded
                        // or deleted.
                        return DownloadStatistics.skipped(1);
                    }
                }
                break;
            }
        }

        // An empty relative folder name puts top-level files directly in the target folder.
        Couple<List<File>, DownloadStatistics> couple = downloadFilesNested(targetFolderName, path, "", entrySelector.entryList, fileDataParser);
        // Expired and failed files are absent from the returned list, so with clearFolder their
        // existing local copies are deleted as well.
        currentFileSet.removeAll(couple.getFirst());

        if (clearFolder) {
            deleteFiles(currentFileSet);
        }

        fileDataParser.finalizeProcessing();
        return couple.getSecond();
    }

    @Override
    public void loginUser() {
    }

    @Override
    public void logoutUser() {
    }

    @Override
    public String getPrefix() {
        return "sftp";
    }

    @Override
    public String getName() {
        return "SFTP";
    }

    private Couple<List<File>, DownloadStatistics> downloadFilesNested(String targetFolderName, String serverPath, String folderName,
            List<ChannelSftp.LsEntry> fileList, FileDataParser fileDataParser) throws Exception {
        List<File> downloadedFiles = new ArrayList<>();
        DownloadStatistics statistics = DownloadStatistics.empty();

        for (ChannelSftp.LsEntry file : fileList) {
            String extension = FileUtils2.getExtension(file.getFilename());

            // folderName is the relative path ending in "/", growing e.g. "" → "photos/" →
            // "photos/summer/" as the recursion goes deeper.
            if (file.getAttrs().isDir()) {
                // A folder, try to download recursively
                File folder = new File(FileConstants.CONTENT_PATH, targetFolderName + "/" + folderName + file.getFilename());
                // mkdir returns false when the folder already exists, so a warning is logged only
                // if it is still not a directory; the recursion continues either way.
                if (!folder.mkdir() && !folder.isDirectory()) {
                    LOG.warn("Can't create folder '{}'", folder.getAbsolutePath());
                }
                EntrySelector entrySelector = new EntrySelector();
                channel.ls(serverPath + "/" + folderName + file.getFilename(), entrySelector);
                Couple<List<File>, DownloadStatistics> couple = downloadFilesNested(targetFolderName, serverPath, folderName + file.getFilename() + "/",
                        entrySelector.entryList, fileDataParser);
                downloadedFiles.addAll(couple.getFirst());
                statistics.add(couple.getSecond());
            } else if (!"setup.csv".equals(file.getFilename())
                    && (UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()
                    || FileConstants.ALL_EXTENSIONS.contains(extension)
                    || FileConstants.APK_EXTENSIONS.contains(extension))) {
                // This branch handles only files other than setup.csv with a known or APK
                // extension, or any file when the setting allows unsupported types; all other
                // files are ignored and not counted.
                Couple<List<File>, DownloadStatistics> couple = downloadFile(file, serverPath, targetFolderName, folderName + file.getFilename(),
                        fileDataParser);
                downloadedFiles.addAll(couple.getFirst());
                statistics.add(couple.getSecond());
            }
        }

        return new Couple<>(downloadedFiles, statistics);
    }

    /**
     * Downloads a single file.
     */
    private Couple<List<File>, DownloadStatistics> downloadFile(ChannelSftp.LsEntry fileMetadata, String serverPath, String targetFolder, String fileName,
            FileDataParser fileDataParser) throws SQLException {
        // Get file date
        FileConfig fileConfig = fileDataParser.getFileDates(fileName);
        // fileData stays null when the CSV has no entry for this file.
        FileData fileData = null;
        if (fileConfig != null) {
            if (fileConfig.isExpired()) {
                // An expired file is not returned, so with clearFolder an older local copy of it
                // is deleted.
                return new Couple<>(Collections.emptyList(), DownloadStatistics.skipped(1));
            }
            // The key is relative to the content folder, e.g. "target/photos/a.jpg".
            fileData = fileConfig.toFileData(targetFolder + "/" + fileName);
        }

        // A file is unchanged only if it exists with the same size, its local time is not older
        // than the server time, it has no CSV entry and it is not a config file. Example: a server
        // mtime of 1700000000 s becomes 1700000000000 ms for the comparison.
        File targetFile = new File(FileConstants.CONTENT_PATH, targetFolder + "/" + fileName);

        // SFTP modification time is in seconds, local one in milliseconds
        if (targetFile.exists() && targetFile.length() == fileMetadata.getAttrs().getSize() && targetFile.lastModified() >= fileMetadata.getAttrs().getMTime() * 1000L
                && fileData == null && !fileDataParser.isConfigFile(fileName)) {
            // File has not changed
            return new Couple<>(Collections.singletonList(targetFile), DownloadStatistics.notChanged(1));
        }

        // Download file
        try (FileOutputStream output = new FileOutputStream(TEMP_FILE);
             InputStream input = channel.get(serverPath + "/" + fileName)) {
            // Both streams are closed by the try block even when the copy fails.
            IOUtils.copy(input, output);
        } catch (IOException | SftpException ex) {
            LOG.warn("Can't download file [{}] from Dropbox to [{}]", fileName, TEMP_FILE, ex);
            // A failed file is counted as failed and not returned.
            return new Couple<>(Collections.emptyList(), DownloadStatistics.failed(1));
        }

        // The temp file is handed to processFile with the relative name and any CSV data, and that
        // result is returned as it is.
        return processFile(targetFolder, fileName, TEMP_FILE, fileDataParser, fileData);
    }

    /**
     * Creates host from the URL
     *
     * @return Path to folder
     */
    private String createHost(String urlAddress) throws JSchException, IOException {
        // The prefix lets the registered sftp handler parse an address such as
        // "user:secret@host:2222/photos".
        URL url = new URL("sftp://" + urlAddress);

        // Get credentials
        String userInfo = url.getUserInfo();
        // An address without a colon in its user part fails here, before any connection is made.
        if (userInfo == null || userInfo.indexOf(':') < 0) {
            throw new JSchException("SFTP address is missing credentials: " + urlAddress);
        }
        // The limit of 2 keeps any further colons inside the password part.
        String[] split = userInfo.split(":", 2);

        // Create SFTP session
        JSch jsch = new JSch();

        KNOWN_HOSTS_FILE.createNewFile();
        jsch.setKnownHosts(KNOWN_HOSTS_FILE.getPath());
        // getPort returns -1 when no port is given, so port 22 is used.
        int port = url.getPort() > 0 ? url.getPort() : 22;
        Session session = jsch.getSession(split[0], url.getHost(), port);
        // The password part of the address is stored encrypted and decrypted only for the session.
        session.setPassword(CryptUtils.decryptPasswordWithHashBase64(split[1]));
        // The key that a host shows first is kept in known_hosts, and a changed key is refused
        String knownHost = port == 22 ? url.getHost() : "[" + url.getHost() + "]:" + port;
        // known_hosts stores non-default ports as "[host]:port", e.g. "[example.org]:2222". With
        // no stored key, checking is off, so the first key is accepted and saved; with a stored
        // key, checking is on, so a different key fails connect.
        session.setConfig("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(knownHost, null).length == 0 ? "no" : "yes");
        session.connect();

        try {
            channel = (ChannelSftp) session.openChannel("sftp");
            // If the channel fails, the already connected session is disconnected before the
            // exception is passed on.
            channel.connect();
        } catch (JSchException ex) {
            session.disconnect();
            throw ex;
        }

        // Drops the leading "/", so "/photos" becomes "photos" for the server paths built later.
        return url.getPath().substring(1);
    }

    /**
     * Used as the ls callback; it gathers entries into a list for the download methods.
     */
    private static class EntrySelector implements ChannelSftp.LsEntrySelector {

        private final List<ChannelSftp.LsEntry> entryList = new ArrayList<>();

        @Override
        public int select(ChannelSftp.LsEntry entry) {
            String filename = entry.getFilename();
            if (!filename.equals(".") && !filename.equals("..")) {
                entryList.add(entry);
            }
            // CONTINUE makes ls deliver every entry of the folder.
            return ChannelSftp.LsEntrySelector.CONTINUE;
        }
    }

}
