/*
 * Unpacks an archive into a destination directory in two passes over the same file. The first pass
 * finds a setup.csv entry and feeds it to a FileDataParser. The second pass extracts every entry
 * through unpackEntry, which uses that parser to decide what to skip and which database records to
 * create or delete. Password-protected reading through zip4j is used only when a global password
 * exists and the file is detected as ZIP; otherwise commons-compress picks the archive format.
 * Callers get the list of written files, or null when unpacking failed.
 */
package sk.dorvedor.slideshow.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.csv.DontProcessException;
import sk.dorvedor.slideshow.csv.FileConfig;
import sk.dorvedor.slideshow.csv.FileDataParser;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Pomocne spravanie pre ZIP subory
 */
public class ZipUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ZipUtils.class);

    /**
     * Rozbali ZIP subor do jeho adresara
     */
    public static void unpack(File zipFile) {
        // Unpacks next to the archive and then deletes it; the resulting file list is discarded.
        unpack(zipFile, zipFile.getParentFile(), true, null, false);
    }

    /**
     * Rozbali ZIP subor a vrati zoznam vsetkych rozbalenych suborov
     * Originalny archiv vsak zmaze
     */
    public static List<File> unpack(File zipFile, File destination) {
        return unpack(zipFile, destination, true, null, false);
    }

    /**
     * Same as the two-argument form, but the caller chooses whether the archive is deleted.
     */
    public static List<File> unpack(File zipFile, File destination, boolean deleteOriginal) {
        return unpack(zipFile, destination, deleteOriginal, null, false);
    }

    /**
     * Adds a modification time for extracted files and the clearFolder rule for database records;
     * the source flag given to FileDataParser stays false.
     */
    public static List<File> unpack(File zipFile, File destination, boolean deleteOriginal, Date lastModified, boolean clearFolder) {
        return unpack(zipFile, destination, deleteOriginal, lastModified, clearFolder, false);
    }

    /**
     * Rozbali zip subor do zadaneho adresara
     *
     * @param zipFile Subor na rozbalenie
     * @param destination Adresar, kam to ma ist
     * @param deleteOriginal Ci sa ma vymazat vstupny subor
     * @param lastModified Datum poslednej zmeny pre rozbalene subory, ak je zadany
     * @param clearFolder Ci sa maju vymazat ulozene data suborov, ktore nemaju konfiguraciu
     * @param trustedSource Ci je zdroj doveryhodny
     * @return zoznam vsetkych rozbalenych suborov, alebo null pri chybe
     */
    public static List<File> unpack(File zipFile, File destination, boolean deleteOriginal, Date lastModified, boolean clearFolder, boolean trustedSource) {
        LOG.info("Unpacking '{}' to '{}', trustedSource={}", zipFile.getAbsolutePath(), destination.getAbsolutePath(), trustedSource);
        // One parser instance is shared by both passes, so configuration read from setup.csv in
        // the first pass is available to every entry in the second.
        FileDataParser fileDataParser = new FileDataParser(destination, trustedSource);
        final List<File> files = new ArrayList<>();
        final boolean result;
        // Encrypted reading needs both a configured password and ZIP format; other archive types,
        // or a file whose format can't be detected, go to commons-compress.
        if (BuildInfo.GLOBAL_ZIP_PASSWORD != null && isZipFile(zipFile)) {
            result = unpackInternalZip4J(zipFile, destination, lastModified, fileDataParser, files, clearFolder);
        } else {
            result = unpackInternal(zipFile, destination, lastModified, fileDataParser, files, clearFolder);
        }
        // Deletion runs whether or not unpacking succeeded, including when unpacking was refused.
        if (deleteOriginal && !zipFile.delete()) {
            LOG.warn("Can't delete archive file '{}'", zipFile);
        }
        // Runs after every outcome, so parser processing is completed even for a failed or refused
        // archive.
        fileDataParser.finalizeProcessing();
        // A refused archive still yields a non-null list, usually empty; null means an exception
        // stopped one of the passes.
        return result ? files : null;
    }

    private static boolean isZipFile(File zipFile) {
        // The buffered stream is needed because format detection marks and resets the stream while
        // reading its header.
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(zipFile))) {
            // Any other format name, such as tar, returns false.
            return "zip".equals(ArchiveStreamFactory.detect(inputStream));
        } catch (Exception ex) {
            LOG.error("Can't detect whether the file '{}' is ZIP: {}", zipFile.getAbsolutePath(), ex.toString());
            return false;
        }
    }

    private static boolean unpackInternal(File zipFile, File destination, Date lastModified, FileDataParser fileDataParser, List<File> files, boolean clearFolder) {
        // The file is opened twice because an archive stream can only be read forward, and
        // setup.csv may appear after the entries it describes.
        try (FileInputStream input = new FileInputStream(zipFile)) {
            // Najskor parsovanie setup.csv
            try (ArchiveInputStream archiveInput = new ArchiveStreamFactory().createArchiveInputStream(new BufferedInputStream(input))) {
                ArchiveEntry archiveEntry;
                while ((archiveEntry = archiveInput.getNextEntry()) != null) {
                    if (archiveEntry.getName().equalsIgnoreCase("setup.csv")) {
                        fileDataParser.parseCsv(archiveInput);
                        // Only the first entry named setup.csv in any letter case is parsed;
                        // without one, the parser keeps no configuration.
                        break;
                    }
                }
            }
        } catch (DontProcessException ex) {
            LOG.warn("Won't unpack file '{}': {}", zipFile.getAbsolutePath(), ex.getMessage());
            // Refusal counts as success, so the caller receives the still-empty list rather than
            // null.
            return true;
        } catch (Exception ex) {
            LOG.error("Can't unpack file '{}'", zipFile.getAbsolutePath(), ex);
            return false;
        }

        // Second pass: every entry, including setup.csv again, goes through unpackEntry.
        try (FileInputStream input = new FileInputStream(zipFile)) {
            // Potom samotne rozbalenie suborov
            try (ArchiveInputStream archiveInput = new ArchiveStreamFactory().createArchiveInputStream(new BufferedInputStream(input))) {
                ArchiveEntry archiveEntry;
                while ((archiveEntry = archiveInput.getNextEntry()) != null) {
                    // Files extracted before an exception stay on disk, but the method then
                    // returns false and the caller gets null.
                    File file = unpackEntry(archiveInput, archiveEntry.getName(), archiveEntry.isDirectory(), destination, fileDataParser, lastModified, clearFolder);
                    if (file != null) {
                        files.add(file);
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            LOG.error("Can't unpack file '{}'", zipFile.getAbsolutePath(), ex);
            return false;
        }
    }

    private static boolean unpackInternalZip4J(File zipFile, File destination, Date lastModified, FileDataParser fileDataParser, List<File> files, boolean clearFolder) {
        // The password is passed to zip4j as a char array; entries are decrypted as they are read.
        char[] password = BuildInfo.GLOBAL_ZIP_PASSWORD != null ? BuildInfo.GLOBAL_ZIP_PASSWORD.toCharArray() : null;
        try (FileInputStream input = new FileInputStream(zipFile)) {
            // Najskor parsovanie setup.csv
            try (ZipInputStream archiveInput = new ZipInputStream(input, password)) {
                LocalFileHeader archiveEntry;
                while ((archiveEntry = archiveInput.getNextEntry()) != null) {
                    if (archiveEntry.getFileName().equalsIgnoreCase("setup.csv")) {
                        fileDataParser.parseCsv(archiveInput);
                        break;
                    }
                }
            }
        } catch (DontProcessException ex) {
            LOG.warn("Won't unpack file '{}': {}", zipFile.getAbsolutePath(), ex.getMessage());
            return true;
        } catch (Exception ex) {
            LOG.error("Can't unpack file '{}'", zipFile.getAbsolutePath(), ex);
            return false;
        }

        try (FileInputStream input = new FileInputStream(zipFile)) {
            // Potom samotne rozbalenie suborov
            try (ZipInputStream archiveInput = new ZipInputStream(input, password)) {
                LocalFileHeader archiveEntry;
                while ((archiveEntry = archiveInput.getNextEntry()) != null) {
                    // Same per-entry handling as the commons-compress path, using zip4j's header
                    // for the name and directory flag.
                    File file = unpackEntry(archiveInput, archiveEntry.getFileName(), archiveEntry.isDirectory(), destination, fileDataParser, lastModified, clearFolder);
                    if (file != null) {
                        files.add(file);
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            LOG.error("Can't unpack file '{}'", zipFile.getAbsolutePath(), ex);
            return false;
        }
    }

    /**
     * Checks for a non-directory entry run in a fixed order. The parser may claim the entry as
     * configuration, setup.csv is skipped because the first pass already handled it, unsupported
     * extensions are dropped unless the user setting allows them, and an expired config skips
     * extraction. Only a written file is returned; directories and skipped entries return null.
     */
    private static File unpackEntry(InputStream archiveInput, String archiveEntryName, boolean isDirectory, File destination, FileDataParser fileDataParser, Date lastModified, boolean clearFolder) throws IOException, SQLException {
        if (isDirectory) {
            File newFile = newFile(destination, archiveEntryName);
            // An existing directory is accepted; a failed mkdirs aborts the whole archive.
            if (!newFile.isDirectory() && !newFile.mkdirs()) {
                throw new IOException("Can't create directory '" + newFile.getAbsolutePath() + "' while unpacking");
            }
        } else {
            if (fileDataParser.checkConfig(archiveEntryName, archiveInput)) {
                return null;
            }
            if (archiveEntryName.equalsIgnoreCase("setup.csv")) {
                return null;
            }
            if (!UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean() && !FileConstants.ALL_EXTENSIONS.contains(FileUtils2.getExtension(archiveEntryName))) {
                LOG.debug("Archive entry '{}' has unsupported extension, skipping", archiveEntryName);
                return null;
            }
            File newFile = newFile(destination, archiveEntryName);
            // The canonical path with every occurrence of the content root removed is the database
            // key for this file.
            String fullFileName = newFile.getCanonicalPath().replace(FileConstants.CONTENT_PATH, "");
            FileConfig fileConfig = fileDataParser.getFileDates(archiveEntryName);
            FileData fileData = null;
            if (fileConfig != null) {
                // An expired entry is neither written nor changes its database record.
                if (fileConfig.isExpired()) {
                    return null;
                }
                fileData = fileConfig.toFileData(fullFileName);
            }
            // Extrahovanie suboru
            newFile.getParentFile().mkdirs();
            // Any existing file at this path is overwritten with the entry's bytes.
            try (FileOutputStream output = new FileOutputStream(newFile)) {
                IOUtils.copy(archiveInput, output);
            }
            if (fileData != null) {
                // A valid config stores or refreshes the file's dates under the database key.
                FileDataDao.getInstance().createOrUpdate(fileData);
            } else if (clearFolder || fileConfig != null) {
                // A stale record is removed when clearFolder is set, or when a config exists but
                // produced no FileData.
                FileDataDao.getInstance().delete(fullFileName);
            }
            if (lastModified != null) {
                // Extracted files get the given time; otherwise they keep the time of extraction.
                newFile.setLastModified(lastModified.getTime());
            }
            return newFile;
        }
        return null;
    }

    private static File newFile(File destinationDir, String zipEntryName) throws IOException {
        File destFile = new File(destinationDir, zipEntryName);
        // Every entry path is checked against the destination before any file or directory is
        // created from it.
        FileUtils2.checkFileInDirectory(destFile, destinationDir);
        return destFile;
    }

    private ZipUtils() {
    }

}
