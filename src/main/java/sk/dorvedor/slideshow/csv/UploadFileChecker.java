package sk.dorvedor.slideshow.csv;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.ZipUtils;

/**
 * Checks uploaded files: unpacks archives and stores deletion dates found in file names.
 */
public class UploadFileChecker {

    private static final Logger LOG = LoggerFactory.getLogger(UploadFileChecker.class);

    /**
     * Unpacks the file if it is an archive, otherwise checks its name for a deletion date.
     *
     * @param file the file
     */
    public static void checkZipAndFileName(File file) {
        String name = file.getName();
        // Archives are unpacked and their own names are not checked for a deletion date.
        if (FileConstants.ARCHIVE_EXTENSIONS.contains(FileUtils2.getExtension(name))) {
            ZipUtils.unpack(file);
        } else {
            checkFileName(file, name);
        }
    }

    /**
     * Unpacks the file if it is an archive, otherwise checks its name for a deletion date.
     *
     * @param folderName relative path of the folder file is in
     * @param fileName the file name
     */
    public static void checkZipAndFileName(String folderName, String fileName) {
        // Normalizing resolves ".." segments, so a folderName that leads out of CONTENT_PATH is
        // refused. Path.startsWith compares whole name elements, so a sibling folder sharing the
        // prefix does not match.
        File file = new File(FileConstants.CONTENT_PATH + folderName, fileName);
        if (!isInsideContentFolder(file)) {
            LOG.warn("File '{}' in folder '{}' is outside of the content folder", fileName, folderName);
            return;
        }
        if (FileConstants.ARCHIVE_EXTENSIONS.contains(FileUtils2.getExtension(fileName))) {
            ZipUtils.unpack(file);
        } else {
            checkFileName(file, fileName);
        }
    }

    /**
     * Checks if the file name contains a deletion date and saves it to the database.
     *
     * @param file the file
     * @param fileName the file name
     */
    public static void checkFileName(File file, String fileName) {
        FileConfig fileConfig = FileDataParser.checkFileNamePattern(fileName);
        // Only names with a deletion time are stored. The start from the name pattern is always
        // null.
        if (fileConfig != null && fileConfig.getPlayEnd() != null) {
            String fullFileName = file.getAbsolutePath().replace(FileConstants.CONTENT_PATH, "");
            FileData fileData = new FileData(fullFileName, fileConfig.getPlayStart(), fileConfig.getPlayEnd());
            try {
                FileDataDao.getInstance().createOrUpdate(fileData);
            } catch (SQLException ex) {
                LOG.error("Can't create file date entry for file '{}'", fullFileName, ex);
            }
        }
    }

    private static boolean isInsideContentFolder(File file) {
        try {
            Path base = Paths.get(FileConstants.CONTENT_PATH).toAbsolutePath().normalize();
            return file.toPath().toAbsolutePath().normalize().startsWith(base);
        } catch (InvalidPathException ex) {
            return false;
        }
    }

    /**
     * Only static methods; no instances.
     */
    private UploadFileChecker() {
    }
}
