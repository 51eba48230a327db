/*
 * Runs DatabaseManager against a fresh temporary data folder per test, loading, reloading and
 * breaking the database file and checking what survives; the pool is closed after each test so the
 * next one opens its own folder.
 */
package sk.dorvedor.slideshow.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.enums.UserRole;

class DatabaseManagerTest {

    @TempDir
    Path dataFolder;

    @BeforeEach
    void useFreshDataFolder() {
        FileConstants.MAIN_PATH = dataFolder.toString() + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal").toString() + "/";
        FileConstants.setFileConstants();
    }

    @AfterEach
    void close() {
        DatabaseManager.closeDatabase();
    }

    @Test
    void firstLoadCreatesSchemaAndDefaultAdmin() throws Exception {
        DatabaseManager.loadDatabase();

        assertTrue(new File(FileConstants.DATABASE_FILE).exists());
        var admins = AccessUserDao.getInstance().getAll().stream().filter(u -> u.getRole() == UserRole.ADMIN).toList();
        assertEquals(1, admins.size());
        // A new database is stamped with version 1, shown as a cell of the rendered HTML table.
        assertTrue(DatabaseManager.process("SELECT version FROM schema_version").contains("<td>1</td>"));
    }

    @Test
    void nextStartKeepsDataWithoutNewDefaultsAndBrokenFileIsRestoredFromBackup() throws Exception {
        DatabaseManager.loadDatabase();
        PlaylistDao.getInstance().create(new Playlist(null, MusicType.VIDEO, "Kept", PlaylistAction.LOOP_INDEFINITELY));
        DatabaseManager.loadDatabase();
        // Two playlists (one default plus Kept), two layouts and one user: the second load added
        // no further defaults.
        assertEquals(2, PlaylistDao.getInstance().getAll().size());
        assertEquals(2, ScreenLayoutDao.getInstance().getAll().size());
        assertEquals(1, AccessUserDao.getInstance().getAll().size());

        DatabaseManager.closeDatabase();
        // 4096 zero bytes make the file unreadable; the load restores it from the backup the
        // previous load wrote, which already held Kept.
        Files.write(Path.of(FileConstants.DATABASE_FILE), new byte[4096]);
        DatabaseManager.loadDatabase();
        assertEquals("Kept", PlaylistDao.getInstance().getByName("Kept").getName());
        assertEquals(2, PlaylistDao.getInstance().getAll().size());

        // A broken file with a broken backup stops the load
        DatabaseManager.closeDatabase();
        Files.write(Path.of(FileConstants.DATABASE_FILE), new byte[4096]);
        // The 13-character backup passes the 10-byte minimum, so recovery runs and the failing
        // script throws.
        Files.writeString(Path.of(FileConstants.DATABASE_FILE_BACKUP), "not a script;");
        assertThrows(RuntimeException.class, DatabaseManager::loadDatabase);
    }
}
