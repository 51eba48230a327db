/*
 * Standalone loopback TCP server that serves one client connection at a time and treats each read
 * of up to 1024 bytes as one JSON message carrying an operation. An update message writes and
 * launches an install batch script, reboot restarts the machine, and ping records the watchdog
 * settings. Every processed message refreshes lastContact, and a daemon scheduler thread compares
 * that timestamp against PING_TIMEOUT to kill and relaunch the main app when pings stop. stop
 * clears shouldRun and closes the executor and the socket, which ends the accept loop.
 */
package sk.dorvedor.slideshow;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service application which handles app updates, reboots and a watchdog on Windows.
 * Uses TCP protocol to communicate with main application.
 *
 */
public class ServiceApp {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceApp.class);
    private static final String SERVICE_ADDRESS = "127.0.0.42";
    private static final int SERVICE_PORT = 59678;
    private static final int MAX_BUFFER_SIZE = 1024;
    /**
     * In nanoseconds, compared with differences of System.nanoTime: 115 seconds without a message
     * triggers a restart.
     */
    private static final long PING_TIMEOUT = 115_000_000_000L;

    private static boolean shouldRun = true;
    private static ServerSocket serverSocket;
    private static ScheduledExecutorService executor;
    /**
     * Set at class load, so the timeout counts from service start until the first message arrives.
     */
    private static long lastContact = System.nanoTime();
    private static boolean watchdogEnabled;
    private static long appPid;

    public static void main(final String[] args) throws IOException {
        start(args);
    }

    public static void start(final String[] args) throws IOException {
        LOG.info("******* Starting Slideshow service (version {}, PID {}, user {}) *******", BuildInfo.VERSION, ProcessHandle.current().pid(),
            System.getProperty("user.name"));
        try {
            // A backlog of 1 and a single-threaded accept loop mean a second client waits until
            // the current one disconnects or times out.
            serverSocket = new ServerSocket(SERVICE_PORT, 1, InetAddress.getByName(SERVICE_ADDRESS));
            executor = new ScheduledThreadPoolExecutor(1, r -> {
                final var thread = new Thread(r, "Scheduler");
                thread.setDaemon(true);
                return thread;
            });
            executor.scheduleWithFixedDelay(ServiceApp::checkWatchdog, 35, 36, TimeUnit.SECONDS);
            connectLoop(serverSocket);
        } catch (final Exception ex) {
            LOG.error("Error occurred", ex);
        } finally {
            if (serverSocket != null) {
                serverSocket.close();
            }
        }
    }

    public static void stop(final String[] args) throws IOException {
        LOG.info("Stopping Slideshow service");
        shouldRun = false;
        executor.close();
        serverSocket.close();
    }

    private static void connectLoop(final ServerSocket serverSocket) {
        while (shouldRun) {
            try (var socket = serverSocket.accept()) {
                // If a client stays silent for 3 seconds, read throws SocketTimeoutException. That
                // leaves readLoop, closes the socket and is ignored here, which frees the loop for
                // the next client.
                socket.setSoTimeout(3000);
                readLoop(socket);
            } catch (final SocketTimeoutException ex) {
                // ignore
            } catch (final IOException ex) {
                LOG.warn("Can't process connection", ex);
            }
        }
    }

    private static void readLoop(final Socket socket) throws IOException {
        while (shouldRun && socket.isConnected() && !socket.isClosed()) {
            final var readBuffer = new byte[MAX_BUFFER_SIZE];
            // One read is treated as one whole message. JSON that is split across reads or longer
            // than 1024 bytes fails to parse and the client gets reply byte 0; reply byte 1 means
            // the message was processed.
            final int messageSize = socket.getInputStream().read(readBuffer);
            if (messageSize > 0) {
                try {
                    final var message = JsonParser.parseString(new String(readBuffer, 0, messageSize, StandardCharsets.UTF_8)).getAsJsonObject();
                    processMessage(message);
                    socket.getOutputStream().write(1);
                } catch (final Exception ex) {
                    LOG.warn("Can't process received data", ex);
                    socket.getOutputStream().write(0);
                }
            }
            if (messageSize == -1) {
                // Client disconnected
                return;
            }
        }
    }

    private static void processMessage(final JsonObject message) throws Exception {
        // A missing operation field throws and yields reply 0. An unknown operation matches no
        // case but still refreshes lastContact and yields reply 1.
        final var operationName = message.get("operation").getAsString();
        LOG.debug("Got message with operation={}", operationName);
        lastContact = System.nanoTime();
        switch (operationName) {
            case "update" -> {
                updateApp(message);
            }
            case "reboot" -> {
                // Abort current computer shutdown - if exists
                new ProcessBuilder("shutdown", "/a").start().waitFor();
                // Reboot computer
                new ProcessBuilder("shutdown", "/r", "/f", "/t", "1").start();
            }
            case "ping" -> {
                watchdogEnabled = message.get("watchdogEnabled").getAsBoolean();
                appPid = message.get("pid").getAsLong();
            }
        }
    }

    private static void updateApp(final JsonObject message) throws IOException {
        final var logFile = new File(FolderConstants.LOGS_DIRECTORY, "install-log.txt");
        final var scriptFile = new File(FolderConstants.MAIN_DIRECTORY, "install-script.bat");
        final String filePath = message.get("filePath").getAsString();
        // A quote or a control character would break out of the quoted path in the generated script
        if (filePath.chars().anyMatch(c -> c == '"' || c < ' ' || c == 0x7F)) {
            throw new IOException("Invalid file path");
        }
        // Percent signs are expanded by cmd in batch files, even inside quotes
        final String scriptFilePath = filePath.replace("%", "%%");
        LOG.info("Starting update through '{}', logs will be in '{}'", scriptFile.getAbsolutePath(), logFile.getAbsolutePath());

        // The script steps run in order: stop the service, wait 2 seconds, install the package
        // quietly with a log, delete the package, then reboot immediately. For example, a path
        // containing %TEMP% is written as %%TEMP%%.
        FileUtils.write(scriptFile, "net stop SlideShowService & timeout /t 2 /nobreak & msiexec /i \""
            + scriptFilePath + "\" /quiet /qn /norestart /log \"" + logFile.getAbsolutePath()
            + "\" & del \"" + scriptFilePath + "\" & shutdown /r /f /t 0", StandardCharsets.US_ASCII);
        // start with an empty title launches the script as a separate process, so it keeps running
        // after net stop ends this service.
        new ProcessBuilder("cmd", "/c", "start", "", scriptFile.getAbsolutePath()).start();
    }

    private static void checkWatchdog() {
        final long now = System.nanoTime();
        // A restart happens only while the service is running, only after a ping has enabled the
        // watchdog, and only after more than PING_TIMEOUT of silence.
        if (!shouldRun || !watchdogEnabled || now - lastContact <= PING_TIMEOUT) {
            return;
        }

        LOG.info("Last contact was {} seconds ago, restarting app pid={}", (now - lastContact) / 1_000_000_000, appPid);
        try {
            LOG.debug("Running thread dump: {} {}", FolderConstants.INSTALL_DIRECTORY + "\\etc\\thread-dump.bat", appPid);
            new ProcessBuilder(FolderConstants.INSTALL_DIRECTORY + "\\etc\\thread-dump.bat", Long.toString(appPid)).start();
            // Gives the thread dump script time to run before the app's process tree is killed by
            // image name.
            Thread.sleep(5000);

            new ProcessBuilder("taskkill", "/f", "/t", "/im", "SlideShow.exe").start();
            Thread.sleep(1000);

            new ProcessBuilder("schtasks", "/run", "/tn", "SlideShowAutorun").start();
            // Resetting lastContact makes the next restart wait another full timeout instead of
            // firing on the next 36-second tick.
            lastContact = now;
        } catch (final Exception ex) {
            LOG.error("Can't restart app", ex);
        }
    }
}
