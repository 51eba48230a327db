/*
 * Forms the common base of the folder-downloading grabbers. Each subclass signs a user in or out,
 * lists the folders that can be chosen, and downloads one folder when asked. createAllProviders
 * builds one instance of each known grabber and skips any that fail to construct. The protected
 * helpers are the store path a subclass uses for each downloaded temporary file: processFile
 * moves, unpacks or hands the file off and reports the files it stored. deleteFiles then removes
 * local files that no longer appear in the source. moveFile is the low-level replace-and-move step
 * that both the helpers and callers can use.
 */
package sk.dorvedor.slideshow.downloader;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.csv.FileDataParser;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.ZipUtils;

/**
 * Base of the grabbers that download a whole folder from a cloud or server (Google Drive,
 * Dropbox, WebDAV, SFTP). A grabber address is "prefix://" followed by the folder address the
 * grabber understands; FileGrabber picks the grabber by its prefix and calls
 * {@link #downloadFiles(String, String, boolean)}.
 */
public abstract class AbstractCloudGrabber {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractCloudGrabber.class);

    /**
     * Lists the folders the user can choose on the grabber page.
     *
     * @return couples of folder id (the address after the prefix) and the name to display
     */
    public abstract List<Couple<String, String>> listFolders() throws Exception;

    /**
     * @return true if a user is signed in, so folders can be listed and downloaded
     */
    public abstract boolean isAssociatedWithUser() throws Exception;

    /**
     * Downloads the files of the source folder into the content folder.
     *
     * @param sourceFolderId the folder address after "prefix://"
     * @param targetFolderName the folder relative to the content folder
     * @param clearFolder whether local files the source no longer holds are deleted
     * @return statistics of the download
     */
    public abstract DownloadStatistics downloadFiles(String sourceFolderId, String targetFolderName, boolean clearFolder) throws Exception;

    /**
     * Signs the user in (opens the provider's sign-in page where needed).
     */
    public abstract void loginUser() throws Exception;

    /**
     * Signs the user out, forgetting the stored token.
     */
    public abstract void logoutUser() throws Exception;

    /**
     * @return the address prefix without "://", for example "gdrive"
     */
    public abstract String getPrefix();

    /**
     * @return the name shown to the user
     */
    public abstract String getName();

    /**
     * Creates one instance of every grabber. A grabber that can't be created (for example Google
     * Drive or Dropbox without their credentials file) is left out and logged.
     */
    public static List<AbstractCloudGrabber> createAllProviders() {
        // The capacity matches the four grabbers added below. The list keeps the order of the
        // calls, and any grabber that fails is simply missing from it.
        List<AbstractCloudGrabber> providers = new ArrayList<>(4);
        addProvider(providers, "Google Drive", GoogleDriveGrabber::new);
        addProvider(providers, "Dropbox", DropboxGrabber::new);
        addProvider(providers, "WebDAV", WebdavCloudGrabber::new);
        addProvider(providers, "SFTP", SftpCloudGrabber::new);
        return providers;
    }

    /**
     * Supplier.get cannot throw checked exceptions, so runtime exceptions and linkage errors are
     * the only failures caught. Any other Error still propagates out of createAllProviders.
     */
    private static void addProvider(List<AbstractCloudGrabber> providers, String name, Supplier<AbstractCloudGrabber> constructor) {
        try {
            providers.add(constructor.get());
        } catch (RuntimeException | LinkageError ex) {
            // A failed static initializer gives ExceptionInInitializerError the first time and
            // NoClassDefFoundError afterwards.
            LOG.warn("Cloud grabber {} is not available: {}", name, ex.toString());
        }
    }

    /**
     * Moves the file, replacing the target; parent folders are created.
     *
     * @return true on success
     */
    public static boolean moveFile(File source, File target) {
        // The path is made absolute first, so a bare relative target such as "a.jpg" still yields
        // a parent folder to check.
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            LOG.warn("Can't create folder '{}'", parent.getAbsolutePath());
            return false;
        }
        // The old target is deleted before the move. If the move then fails, the old file is
        // already gone.
        if (target.exists() && !target.delete()) {
            LOG.warn("Can't replace file '{}'", target.getAbsolutePath());
            return false;
        }
        // renameTo fails across file systems, then the file is copied and the source deleted.
        if (source.renameTo(target)) {
            return true;
        }
        // Commons IO's moveFile falls back to copying and deleting the source. It refuses an
        // existing target, which is why the target was removed above.
        try {
            FileUtils.moveFile(source, target);
            return true;
        } catch (IOException ex) {
            LOG.warn("Can't move file '{}' to '{}': {}", source.getAbsolutePath(), target.getAbsolutePath(), ex.toString());
            return false;
        }
    }

    /**
     * Stores one downloaded file. A configuration or update file named in setup.csv (and any
     * .apk/.msi file) is handed to the parser and not stored; an archive is unpacked into the
     * file's folder; any other file is moved from the temporary file to its place in the content
     * folder. The file's record (play dates, sync code) is written when setup.csv or the file
     * name gives one.
     *
     * @param targetFolder folder relative to the content folder
     * @param fileName file name relative to the target folder (may contain subfolders)
     * @param tempFile the downloaded data
     * @param fileDataParser parser of the folder's setup.csv
     * @param fileData record for the file, or null
     * @return the stored files (for clearFolder) and statistics
     */
    protected Couple<List<File>, DownloadStatistics> processFile(String targetFolder, String fileName, File tempFile,
            FileDataParser fileDataParser, FileData fileData) throws SQLException {
        // The size is read before the temporary file is moved or consumed, because after that the
        // file no longer exists at that path.
        long size = tempFile.length();
        // A file taken by the parser counts as one downloaded file with its size. The empty list
        // means it is never reported as a stored file.
        if (fileDataParser.checkConfig(fileName, tempFile)) {
            return new Couple<>(Collections.emptyList(), DownloadStatistics.success(1, size));
        }
        File folder = new File(FileConstants.CONTENT_PATH, targetFolder);
        File targetFile = new File(folder, fileName);
        try {
            // A name such as "../x.jpg" resolves outside the target folder; that makes the check
            // throw, and the file is counted as skipped.
            FileUtils2.checkFileInDirectory(targetFile, folder);
        } catch (IOException ex) {
            LOG.warn("Skipping file '{}' outside of folder '{}'", fileName, targetFolder);
            return new Couple<>(Collections.emptyList(), DownloadStatistics.skipped(1));
        }
        // An archive is unpacked into the folder of its target path, so "sub/a.zip" unpacks into
        // "sub". Example: a 2 MB zip holding 3 pictures gives success(3, 2 MB). No file record is
        // written for archives.
        if (FileConstants.ARCHIVE_EXTENSIONS.contains(FileUtils2.getExtension(fileName))) {
            List<File> unpackedFiles = ZipUtils.unpack(tempFile, targetFile.getParentFile(), true);
            if (unpackedFiles == null) {
                return new Couple<>(Collections.emptyList(), DownloadStatistics.failed(1, size));
            }
            return new Couple<>(unpackedFiles, DownloadStatistics.success(unpackedFiles.size(), size));
        }
        // A failed move still counts the downloaded bytes. The file record is written only after
        // the file is in place, so a failed move leaves no record.
        if (!moveFile(tempFile, targetFile)) {
            return new Couple<>(Collections.emptyList(), DownloadStatistics.failed(1, size));
        }
        if (fileData != null) {
            FileDataDao.getInstance().createOrUpdate(fileData);
        }
        LOG.debug("Downloaded file '{}' into folder '{}'", fileName, targetFolder);
        return new Couple<>(Collections.singletonList(targetFile), DownloadStatistics.success(1, size));
    }

    /**
     * Deletes the files (those the source no longer holds) and their records.
     */
    protected void deleteFiles(Set<File> files) {
        // Folders are skipped, so only plain files are removed and any emptied folders stay
        // behind.
        for (File file : files) {
            if (file.isDirectory()) {
                continue;
            }
            // A file that delete could not remove but that no longer exists is treated as deleted,
            // and its record is still removed.
            if (!file.delete() && file.exists()) {
                LOG.warn("Can't delete file '{}'", file.getAbsolutePath());
                continue;
            }
            LOG.info("Deleted file '{}', no longer present in the source", file.getAbsolutePath());
            // The record key is the path relative to the content folder, written with forward
            // slashes. Example: CONTENT_PATH followed by "sub\a.jpg" gives "sub/a.jpg". This holds
            // only while the absolute path starts with CONTENT_PATH exactly as written.
            String fileName = file.getAbsolutePath().replace(FileConstants.CONTENT_PATH, "").replace('\\', '/');
            try {
                FileDataDao.getInstance().delete(fileName);
            } catch (SQLException ex) {
                // A database failure is logged and the loop goes on to the next file, so one bad
                // record doesn't stop the clean-up.
                LOG.warn("Can't delete file data of '{}'", fileName, ex);
            }
        }
    }
}
