package sk.dorvedor.slideshow.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;

class FileDataCheckerTest {

    @TempDir
    Path dataFolder;

    @BeforeEach
    void start() throws Exception {
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.CONTENT_PATH = dataFolder.resolve("content") + "/";
        FileConstants.setFileConstants();
        Files.createDirectories(dataFolder.resolve("content/show/busy"));
        DatabaseManager.loadDatabase();
    }

    @AfterEach
    void close() {
        DatabaseManager.closeDatabase();
    }

    @Test
    void deletesExpiredFilesDropsRecordsOfMissingOnesAndKeepsTheRest() throws Exception {
        Instant past = Instant.now().minusSeconds(3600);
        for (String name : new String[] {"show/expired.jpg", "show/later.jpg", "show/busy/x.jpg"}) {
            Files.writeString(dataFolder.resolve("content").resolve(name), name);
        }
        FileDataDao dao = FileDataDao.getInstance();
        dao.createOrUpdate(new FileData("show/expired.jpg", null, past));
        dao.createOrUpdate(new FileData("show/missing.jpg", null, past));
        dao.createOrUpdate(new FileData("show/later.jpg", null, Instant.now().plusSeconds(3600)));
        // A folder with files can't be deleted, so its record stays for the next run
        dao.createOrUpdate(new FileData("show/busy", null, past));

        new FileDataChecker().run();

        assertFalse(Files.exists(dataFolder.resolve("content/show/expired.jpg")));
        assertTrue(Files.exists(dataFolder.resolve("content/show/later.jpg")) && Files.exists(dataFolder.resolve("content/show/busy/x.jpg")));
        Set<String> left = dao.getAll().stream().map(FileData::getFileName).collect(Collectors.toSet());
        assertEquals(Set.of("show/later.jpg", "show/busy"), left);
    }
}
