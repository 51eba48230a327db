/*
 * Integration test that runs its own sshd on a free loopback port with a throwaway system user,
 * then lets FileGrabber mirror that user's show folder into the local content folder. Setup
 * creates the user, its password and a host key, writes a minimal sshd_config and waits for the
 * port; teardown stops sshd and removes the user and the temporary folder. The tests check
 * downloads, skips, replacements and deletions across repeated runs, that failures keep local
 * files, and that the host key recorded in known_hosts on first contact is enforced later.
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.downloader.DownloadStatistics.StartMethod;
import sk.dorvedor.slideshow.utils.CryptUtils;

/**
 * SFTP grabbing from a real OpenSSH server (Debian's openssh-server) with a user made for the test,
 * so it runs as root only.
 */
class SftpCloudGrabberTest {

    /**
     * The pid suffix keeps parallel runs apart: pid 1234567 gives sftpgrab34567.
     */
    private static final String USER = "sftpgrab" + ProcessHandle.current().pid() % 100000;
    private static final String PASSWORD = "Grab-1-pass";
    private static Path dir;
    private static Path home;
    private static Process sshd;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Without sshd or root the class is skipped, not failed.
        assumeTrue(new File("/usr/sbin/sshd").canExecute() && "root".equals(System.getProperty("user.name")), "needs sshd and root");
        dir = Files.createTempDirectory("sshd-test");
        // Readable and searchable by everyone, so the test user can reach its home inside the
        // folder.
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
        home = dir.resolve("home");
        run("useradd", "-m", "-d", home.toString(), "-s", "/bin/sh", USER);
        // chpasswd reads user:password lines from standard input, here fed from a file.
        new ProcessBuilder("chpasswd").redirectInput(ProcessBuilder.Redirect.from(write("pass", USER + ":" + PASSWORD + "\n").toFile())).start().waitFor();
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir.resolve("host_key").toString());
        // The privilege-separation directory that sshd expects to exist.
        Files.createDirectories(Path.of("/run/sshd"));
        // Binding port 0 and closing again picks a port that was free a moment ago for sshd.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Listens on loopback only, accepts passwords without PAM, admits only the test user and
        // serves SFTP in-process.
        Path config = write("sshd_config", "ListenAddress 127.0.0.1\nHostKey " + dir.resolve("host_key") + "\nPidFile " + dir.resolve("sshd.pid")
                + "\nUsePAM no\nPasswordAuthentication yes\nKbdInteractiveAuthentication no\nAllowUsers " + USER
                + "\nSubsystem sftp internal-sftp\n");
        // -D keeps sshd in the foreground so the Process handle can stop it; -e sends its log to
        // stderr, which lands in sshd.log.
        sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", config.toString(), "-p", Integer.toString(port))
                .redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start();
        // Up to 50 tries at 100 ms, about 5 s, for the port to accept a connection.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception ex) {
                Thread.sleep(100);
            }
        }
        GrabberPlayer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        if (sshd != null) {
            sshd.destroy();
            sshd.waitFor(5, TimeUnit.SECONDS);
            GrabberPlayer.stop();
        }
        if (dir != null) {
            // -r removes the home folder too, -f forces the removal.
            new ProcessBuilder("userdel", "-f", "-r", USER).start().waitFor();
            FileUtils.deleteQuietly(dir.toFile());
        }
    }

    private static Path write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    private static void run(String... command) throws Exception {
        // Fails the calling setup or test when the command exits non-zero, naming the command in
        // the message.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", command));
    }

    /**
     * Writes a file on the server as the test user, who owns the home folder.
     */
    private static void serve(String name, String text) throws Exception {
        Path file = home.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        // Files are written as root, so the show tree is handed to the user recursively; the
        // served file must therefore lie under show.
        run("chown", "-R", USER, home.resolve("show").toString());
    }

    @Test
    void grabsNewFilesThenSkipsUnchangedAndReplacesChangedAndRemovesGoneOnes() throws Exception {
        serve("show/a.jpg", "first");
        serve("show/sub/b.png", "second");
        serve("show/notes.xyz", "unsupported type");
        Files.createDirectories(content("sftp"));
        Files.writeString(content("sftp/stale.jpg"), "not on the server");
        // clearFolder4=true is the option under which the stale local file is removed, as asserted
        // below.
        GrabberData data = GrabberPlayer.saveGrabber("sftp=true&url=127.0.0.1:" + port + "&username2=" + USER + "&password2=" + PASSWORD
                + "&server_folder=show&fileName=sftp&clearFolder4=true");
        // The stored URL names the user but not the plain password.
        assertTrue(data.getUrl().startsWith("sftp://" + USER + ":") && !data.getUrl().contains(PASSWORD) && data.isClearFolder(), data.getUrl());

        DownloadStatistics first = FileGrabber.runOne(data.getId());
        // A .pub line is type, key and comment, so element 1 is the Base64 key, which must be in
        // known_hosts after the first run.
        String hostKey = Files.readString(dir.resolve("host_key.pub")).split(" ")[1];
        assertTrue(Files.readString(Path.of(FileConstants.INTERNAL_PATH, "known_hosts")).contains(hostKey));
        // Two files, no failures and 11 bytes: "first" (5) plus "second" (6); notes.xyz has an
        // unsupported extension and is not fetched.
        assertEquals(List.of(2, 0, 11L), List.of(first.getFilesDownloaded(), first.getFilesFailed(), first.getBytesDownloaded()));
        assertEquals("first", Files.readString(content("sftp/a.jpg")));
        assertEquals("second", Files.readString(content("sftp/sub/b.png")));
        assertFalse(Files.exists(content("sftp/stale.jpg")) || Files.exists(content("sftp/notes.xyz")));

        DownloadStatistics second = FileGrabber.runOne(data.getId());
        // Nothing changed on the server, so nothing is downloaded.
        assertEquals(List.of(0, 0), List.of(second.getFilesDownloaded(), second.getFilesFailed()));

        serve("show/a.jpg", "first, changed");
        Files.delete(home.resolve("show/sub/b.png"));
        DownloadStatistics third = FileGrabber.runOne(data.getId());
        // Only the changed a.jpg is fetched again; the b.png deleted on the server is removed
        // locally.
        assertEquals(List.of(1, 0), List.of(third.getFilesDownloaded(), third.getFilesFailed()));
        assertEquals("first, changed", Files.readString(content("sftp/a.jpg")));
        assertFalse(Files.exists(content("sftp/sub/b.png")));

        // Each run closes its SSH session, whose reading thread then ends
        boolean open = true;
        // Polls up to 40 times at 50 ms for threads named Connect thread to end.
        for (int i = 0; i < 40 && open; i++) {
            Thread.sleep(50);
            open = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Connect thread"));
        }
        assertFalse(open);
    }

    @Test
    void wrongPasswordOrServerDownFailsAndKeepsTheFiles() throws Exception {
        serve("show/a.jpg", "first");
        Files.createDirectories(content("sftp2"));
        Files.writeString(content("sftp2/kept.jpg"), "kept");
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The URL carries the password encrypted the same way the grabber stores it.
        String wrong = CryptUtils.encryptPasswordWithHashBase64("wrong");
        // One URL has a wrong password, the other a port that was closed after being found free,
        // so nothing listens there.
        for (String url : new String[] {"sftp://" + USER + ":" + wrong + "@127.0.0.1:" + port + "/show",
                "sftp://" + USER + ":" + CryptUtils.encryptPasswordWithHashBase64(PASSWORD) + "@127.0.0.1:" + closedPort + "/show"}) {
            DownloadStatistics statistics = FileGrabber.downloadFile(url, "sftp2", true, null, null, StartMethod.MANUAL);
            // Each run counts one failure and no download, and kept.jpg is left in place.
            assertEquals(List.of(1, 0), List.of(statistics.getFilesFailed(), statistics.getFilesDownloaded()), url);
            assertEquals("kept", Files.readString(content("sftp2/kept.jpg")));
        }
        // A host key other than the one kept from the first connection is refused
        Path knownHosts = Path.of(FileConstants.INTERNAL_PATH, "known_hosts");
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir.resolve("other_key").toString());
        // Non-standard ports appear in known_hosts as [host]:port; the pinned key becomes an
        // unrelated one.
        Files.writeString(knownHosts, "[127.0.0.1]:" + port + " " + Files.readString(dir.resolve("other_key.pub")));
        try {
            DownloadStatistics statistics = FileGrabber.downloadFile("sftp://" + USER + ":" + CryptUtils.encryptPasswordWithHashBase64(PASSWORD)
                    + "@127.0.0.1:" + port + "/show", "sftp2", true, null, null, StartMethod.MANUAL);
            assertEquals(List.of(1, 0), List.of(statistics.getFilesFailed(), statistics.getFilesDownloaded()));
            assertEquals("kept", Files.readString(content("sftp2/kept.jpg")));
        } finally {
            // Deleted so other tests start without a pinned key.
            Files.delete(knownHosts);
        }
    }
}
