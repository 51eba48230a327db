/*
 * Starts WebService over a temporary data folder and database that hold two users, one USER and
 * one MENU_ONLY, with FTP on a free port. Uploads then go through the JDK's ftp: URL handler. A
 * successful upload must land in the content folder and create a FileData record whose deletion
 * date comes from the file name. A wrong password and the menu-only user must both be refused at
 * login.
 */
package sk.dorvedor.slideshow.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.WebService;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Uploads by the program's users to the FTP server that WebService starts.
 */
class FtpUploadTest {

    /**
     * This field is static because the server and database are started once for all tests of the
     * class.
     */
    @TempDir
    static Path dataFolder;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.CONTENT_PATH = dataFolder.resolve("content") + "/";
        FileConstants.setFileConstants();
        Files.createDirectories(dataFolder.resolve("content"));
        DatabaseManager.loadDatabase();
        // Both users get the same password, so the menu-only user is refused for its role, not for
        // its password.
        String password = ShaPasswordEncryptor.INSTANCE.encrypt("ann-pass");
        AccessUserDao.getInstance().create(new AccessUser("Ann", "ann", password, UserRole.USER));
        AccessUserDao.getInstance().create(new AccessUser("Menu", "menu", password, UserRole.MENU_ONLY));
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        UserSettings.FTP_PORT.setValue(port);
        // stop() sets this back to true.
        UserSettings.WEB_SERVICES_ENABLED.setValue(false);
        WebService.start();
    }

    @AfterAll
    static void stop() {
        WebService.stop();
        UserSettings.WEB_SERVICES_ENABLED.setValue(true);
        DatabaseManager.closeDatabase();
    }

    private static void upload(String userInfo, String name, String text) throws IOException {
        // user:password@ in the URL is the FTP login, and ";type=i" asks the JDK handler for a
        // binary transfer.
        URLConnection connection = URI.create("ftp://" + userInfo + "@127.0.0.1:" + port + "/" + name + ";type=i").toURL().openConnection();
        // Output mode turns the connection into an upload; closing the stream ends the transfer.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void userUploadsIntoTheContentFolderAndTheNameSetsTheDeletionDate() throws Exception {
        upload("ann:ann-pass", "promo_DEL_2D.jpg", "image");

        assertEquals("image", Files.readString(dataFolder.resolve("content/promo_DEL_2D.jpg")));
        FileData data = null;
        // The FileData record may appear after the upload returns, so the lookup is retried up to
        // 40 times, 50 ms apart (about 2 s).
        for (int i = 0; i < 40 && data == null; i++) {
            data = FileDataDao.getInstance().getFileData("promo_DEL_2D.jpg");
            Thread.sleep(50);
        }
        assertNotNull(data);
        Duration untilDelete = Duration.between(Instant.now(), data.getDeleteWhen());
        // _DEL_2D asks for deletion 2 days, or 48 hours, after the upload. toHours() truncates, so
        // a moment later the same value reads as 47.
        assertTrue(untilDelete.toHours() >= 47 && untilDelete.toHours() <= 48, untilDelete.toString());
    }

    @Test
    void wrongPasswordAndMenuOnlyUserAreRefused() {
        for (String userInfo : new String[] {"ann:wrong", "menu:ann-pass"}) {
            IOException refused = assertThrows(IOException.class, () -> upload(userInfo, "refused.jpg", "x"));
            // The JDK handler reports a refused login as an IOException whose text names
            // FtpLoginException.
            assertTrue(refused.toString().contains("FtpLoginException"), refused.toString());
        }
        // Neither refused attempt may leave a file behind.
        assertFalse(Files.exists(dataFolder.resolve("content/refused.jpg")));
    }
}
