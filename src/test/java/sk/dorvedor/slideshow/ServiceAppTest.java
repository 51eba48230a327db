/*
 * Runs the watchdog service on a daemon thread with a temporary data folder and talks to it
 * through ServiceConnector. startService returns only once the service accepts connections. The
 * tests read and set ServiceApp's private static watchdog state by reflection and call its private
 * checkWatchdog directly. A restart is detected from ServiceApp's log, captured in a list
 * appender. stopService stops the service, restores the logger and deletes the install script the
 * update test writes.
 */
package sk.dorvedor.slideshow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * ServiceApp started on a thread (it listens on 127.0.0.42:59678) and the player's ServiceConnector
 * talking to it.
 */
class ServiceAppTest {

    /**
     * The script path is fixed when the class loads; stopService deletes the file so no script is
     * left behind.
     */
    private static final Path SCRIPT = new File(FolderConstants.MAIN_DIRECTORY, "install-script.bat").toPath();
    private static final Logger SERVICE_LOG = (Logger) LoggerFactory.getLogger(ServiceApp.class);
    private static final ListAppender<ILoggingEvent> LOG = new ListAppender<>();
    private static Thread service;

    @TempDir
    static Path dataFolder;

    @BeforeAll
    static void startService() throws Exception {
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.setFileConstants();
        LOG.start();
        SERVICE_LOG.addAppender(LOG);
        // INFO lets INFO and higher messages reach the appender whatever the test configuration
        // sets; stopService sets null so the logger inherits its level again.
        SERVICE_LOG.setLevel(Level.INFO);
        service = new Thread(() -> {
            try {
                ServiceApp.start(new String[0]);
            } catch (IOException ex) {
                // logged by ServiceApp
            }
        }, "ServiceApp");
        // As a daemon, a service that fails to stop cannot keep the JVM running.
        service.setDaemon(true);
        service.start();
        // Each try has a 200 ms connect timeout and a 50 ms pause, so about 50 refused tries,
        // roughly 12.5 s, fail the test class.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress("127.0.0.42", 59678), 200);
                break;
            } catch (IOException ex) {
                assertTrue(i < 50, "ServiceApp does not listen: " + ex);
                Thread.sleep(50);
            }
        }
    }

    @AfterAll
    static void stopService() throws Exception {
        ServiceApp.stop(new String[0]);
        service.join(5000);
        SERVICE_LOG.detachAppender(LOG);
        SERVICE_LOG.setLevel(null);
        Files.deleteIfExists(SCRIPT);
    }

    @Test
    void pingsKeepTheWatchdogFromRestartingTheApp() throws Exception {
        UserSettings.WATCHDOG_SERVICE_ENABLED.setValue(true);
        // Contact is first set far in the past, so only the ping can make checkWatchdog see recent
        // contact.
        setLastContactSecondsAgo(200);

        ServiceConnector.ping();
        // The ping hands the service this JVM's pid and the watchdog setting.
        assertEquals(ProcessHandle.current().pid(), field("appPid").getLong(null));
        assertTrue(field("watchdogEnabled").getBoolean(null));
        checkWatchdog();
        assertFalse(restartLogged());

        setLastContactSecondsAgo(200); // no ping for over 115 s
        checkWatchdog();
        assertTrue(restartLogged());
    }

    @Test
    void updateWritesTheInstallScriptAndAPathThatCouldBreakOutIsRefused() throws Exception {
        String installer = dataFolder.resolve("SlideShow 100%.msi").toString();

        // The script is started with cmd, a Windows command that is missing here, so the answer is 0
        assertFalse(ServiceConnector.updateApp(installer));
        String script = Files.readString(SCRIPT);
        // The path is quoted and each % doubled, as batch files need, so "SlideShow 100%.msi"
        // appears in the script as "SlideShow 100%%.msi".
        assertTrue(script.contains("msiexec /i \"" + installer.replace("%", "%%") + "\" /quiet"), script);
        assertTrue(script.contains("& del \"" + installer.replace("%", "%%") + "\""), script);

        Files.delete(SCRIPT);
        // A quote in the path would close the quoted argument and let a command follow, so such a
        // path is refused before any script is written.
        assertFalse(ServiceConnector.updateApp(installer + "\" & evil.bat"));
        assertFalse(Files.exists(SCRIPT));
    }

    private static boolean restartLogged() {
        return LOG.list.stream().anyMatch(event -> event.getFormattedMessage().contains("restarting app"));
    }

    private static void checkWatchdog() throws Exception {
        Method method = ServiceApp.class.getDeclaredMethod("checkWatchdog");
        method.setAccessible(true);
        method.invoke(null);
    }

    private static void setLastContactSecondsAgo(long seconds) throws Exception {
        // lastContact holds a System.nanoTime value, so 200 s ago means now minus 200,000,000,000
        // ns.
        field("lastContact").setLong(null, System.nanoTime() - seconds * 1_000_000_000L);
    }

    private static Field field(String name) throws Exception {
        Field field = ServiceApp.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
