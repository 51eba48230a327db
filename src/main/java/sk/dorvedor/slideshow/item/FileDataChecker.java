/*
 * Removes content files whose stored delete time has passed, together with their database records.
 * Each run asks the DAO for every record due before the current millisecond time and deletes the
 * matching file under the content directory. The record is dropped when the file was deleted or no
 * longer exists. A file that exists but cannot be deleted keeps its record, so a later run tries
 * it again.
 */
package sk.dorvedor.slideshow.item;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;

/**
 * Deletes files as set in their "delete when" setting
 *
 */
public class FileDataChecker implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(FileDataChecker.class);

    @Override
    public void run() {
        // Any exception, including SQLException from the DAO, is logged here and does not leave
        // run.
        try {
            processDeleteWhen();
        } catch (Exception ex) {
            LOG.error("Unexpected exception while processing FileData", ex);
        }
    }

    private void processDeleteWhen() throws SQLException {
        long currentTime = System.currentTimeMillis();
        LOG.debug("Checking files, current time is: {}", new Date(currentTime));
        for (FileData fileData : FileDataDao.getInstance().getAllDeleteBeforeDate(currentTime)) {
            File file = new File(FileConstants.CONTENT_PATH, fileData.getFileName());
            if (file.delete()) {
                LOG.info("File '{}' successfully deleted", fileData.getFileName());
                FileDataDao.getInstance().delete(fileData.getId());
            } else {
                LOG.warn("Can't delete file '{}'", fileData.getFileName());
                if (!file.exists()) {
                    LOG.warn("File '{}' doesn't exist, removing fileData", fileData.getFileName());
                    FileDataDao.getInstance().delete(fileData.getId());
                }
            }
        }
    }
}
