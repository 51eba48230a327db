/*
 * Runs the WebDAV grabber against a local Apache httpd that serves a temporary folder, and checks
 * what FileGrabber copies into the content folder. start() builds the server root, password file
 * and config once for the class, launches httpd, waits for its port and then starts GrabberPlayer.
 * stop() ends both and deletes the folder. Tests place server files under dav/ with serve() and
 * read local results through GrabberPlayer.content. The two tests share one server but write to
 * different content folders, "webdav" and "webdav2".
 */
package sk.dorvedor.slideshow.downloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static sk.dorvedor.slideshow.downloader.GrabberPlayer.content;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.downloader.DownloadStatistics.StartMethod;

/**
 * WebDAV grabbing from a real WebDAV server: Apache httpd with mod_dav (Debian's apache2-bin) run
 * in the foreground (one process, so without keep-alive) with a config of the test, basic
 * authentication on.
 */
class WebdavCloudGrabberTest {

    /**
     * The mod_*.so files are loaded from here; the assumption in start() skips the whole class
     * when mod_dav_fs is absent.
     */
    private static final String MODULES = "/usr/lib/apache2/modules/";
    /**
     * ServerRoot holding the config, logs, lock database, password file and the served dav/ tree.
     * It stays null when the assumption stops start() early, which is why stop() checks it.
     */
    private static Path dir;
    private static Process apache;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // A failed assumption in @BeforeAll skips every test, but @AfterAll still runs, so stop()
        // must cope with apache and dir being null.
        assumeTrue(new File("/usr/sbin/apache2").canExecute() && new File(MODULES + "mod_dav_fs.so").exists(), "needs apache2 with mod_dav");
        dir = Files.createTempDirectory("webdav-test");
        // Apache started as root serves as nobody
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
        int port;
        // The port is found by binding an ephemeral socket and closing it again; httpd then binds
        // the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The password line uses the {SHA} form, the base64 of the password's SHA-1 digest, which
        // AuthUserFile accepts for the user "dav".
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest("s3cret".getBytes(StandardCharsets.UTF_8)));
        Files.writeString(dir.resolve("users"), "dav:{SHA}" + hash + "\n");
        Files.createDirectories(dir.resolve("dav"));
        StringBuilder config = new StringBuilder("ServerRoot " + dir + "\nListen 127.0.0.1:" + port + "\nServerName 127.0.0.1\n");
        // Only these modules are loaded: the prefork MPM, basic authentication against a user
        // file, and dav with its filesystem provider.
        for (String module : new String[] {"mpm_prefork", "authz_core", "authn_core", "authn_file", "auth_basic", "authz_user", "dav", "dav_fs"}) {
            config.append("LoadModule ").append(module).append("_module ").append(MODULES).append("mod_").append(module).append(".so\n");
        }
        // Pid file, error log, mutex and lock database all live in dir, so the server needs no
        // system paths. Require valid-user makes every request under dav/ send the password.
        config.append("KeepAlive Off\nUser nobody\nGroup nogroup\nPidFile ").append(dir).append("/httpd.pid\nErrorLog ").append(dir).append("/error.log\nMutex file:")
                .append(dir).append("\nDavLockDB ").append(dir).append("/davlock\nDocumentRoot ").append(dir).append("/dav\n<Directory ").append(dir)
                .append("/dav>\nDav On\nAuthType Basic\nAuthName dav\nAuthUserFile ").append(dir).append("/users\nRequire valid-user\n</Directory>\n");
        Files.writeString(dir.resolve("httpd.conf"), config);
        // -X keeps one httpd process in the foreground, so destroy() in stop() ends the server.
        // Its output goes to out.log.
        apache = new ProcessBuilder("/usr/sbin/apache2", "-X", "-f", dir.resolve("httpd.conf").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
        // Tries up to 50 times, 100 ms apart (about 5 s), until the port accepts a connection. If
        // it never does, the loop ends without error and the tests fail on their first request.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception ex) {
                Thread.sleep(100);
            }
        }
        base = "http://127.0.0.1:" + port;
        GrabberPlayer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        if (apache != null) {
            apache.destroy();
            apache.waitFor(5, TimeUnit.SECONDS);
            // GrabberPlayer.stop() sits inside the null check, so it runs only when start() got as
            // far as launching httpd.
            GrabberPlayer.stop();
        }
        FileUtils.deleteQuietly(dir == null ? null : dir.toFile());
    }

    private static void serve(String name, String text) throws Exception {
        Path file = dir.resolve("dav").resolve(name);
        Files.createDirectories(file.getParent());
        // The file is served at base + "/" + name, for example base/show/a.jpg.
        Files.writeString(file, text);
    }

    @Test
    void grabsNewFilesThenSkipsUnchangedAndReplacesChangedAndRemovesGoneOnes() throws Exception {
        serve("show/a.jpg", "first");
        serve("show/sub/b.png", "second");
        // An unsupported extension must be neither downloaded nor counted as a failure.
        serve("show/notes.xyz", "unsupported type");
        Files.createDirectories(content("webdav"));
        // This local file has no counterpart on the server, so the clearFolder3 option must delete
        // it on the first run.
        Files.writeString(content("webdav/stale.jpg"), "not on the server");
        GrabberData data = GrabberPlayer.saveGrabber("webdav=true&url=" + base + "/show&username1=dav&password1=s3cret&fileName=webdav&clearFolder3=true");
        assertEquals("webdav://http://dav:s3cret@" + base.substring(7) + "/show", data.getUrl());

        DownloadStatistics first = FileGrabber.runOne(data.getId());
        // 11 bytes is "first" (5) plus "second" (6). notes.xyz adds nothing to any count.
        assertEquals(List.of(2, 0, 11L), List.of(first.getFilesDownloaded(), first.getFilesFailed(), first.getBytesDownloaded()));
        assertEquals("first", Files.readString(content("webdav/a.jpg")));
        assertEquals("second", Files.readString(content("webdav/sub/b.png")));
        assertFalse(Files.exists(content("webdav/stale.jpg")) || Files.exists(content("webdav/notes.xyz")));

        DownloadStatistics second = FileGrabber.runOne(data.getId());
        // Nothing changed on the server, so the second run downloads nothing.
        assertEquals(List.of(0, 0), List.of(second.getFilesDownloaded(), second.getFilesFailed()));

        serve("show/a.jpg", "first, changed");
        Files.delete(dir.resolve("dav/show/sub/b.png"));
        DownloadStatistics third = FileGrabber.runOne(data.getId());
        assertEquals(List.of(1, 0), List.of(third.getFilesDownloaded(), third.getFilesFailed()));
        assertEquals("first, changed", Files.readString(content("webdav/a.jpg")));
        // The file removed from the server is removed locally, but its emptied sub folder stays.
        assertFalse(Files.exists(content("webdav/sub/b.png")));
        assertTrue(Files.isDirectory(content("webdav/sub")));
    }

    @Test
    void wrongPasswordOrMissingFolderFailsAndKeepsTheFiles() throws Exception {
        serve("show/a.jpg", "first");
        Files.createDirectories(content("webdav2"));
        Files.writeString(content("webdav2/kept.jpg"), "kept");
        // One URL has a wrong password and the other names a folder the server does not have.
        for (String url : new String[] {"webdav://http://dav:wrong@" + base.substring(7) + "/show", "webdav://http://dav:s3cret@" + base.substring(7) + "/none"}) {
            DownloadStatistics statistics = FileGrabber.downloadFile(url, "webdav2", true, null, null, StartMethod.MANUAL);
            // Each refused run counts as exactly one failed file and downloads nothing.
            assertEquals(List.of(1, 0), List.of(statistics.getFilesFailed(), statistics.getFilesDownloaded()), url);
            // A failed run must not clear the local folder, even though the same true flag is
            // passed as in a working run.
            assertEquals("kept", Files.readString(content("webdav2/kept.jpg")));
        }
    }
}
