/*
 * Starts and stops the device's network services in a fixed order and tracks the FTP port that
 * clients see. start launches FTP first, unless non-SSL interfaces are disabled, because
 * redirectPorts reads internalFtpPort. It then starts communication, OSC and SNMP, and finally
 * mDNS, which advertises the HTTP port that HttpServer reports, possibly as updated by
 * redirectPorts. A requested port of 1024 or lower is never bound directly. With root available,
 * iptables NAT rules map it to the internal port and update the port strings shown to clients. All
 * state is static and shared by these methods.
 */
package sk.dorvedor.slideshow;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.csv.UploadFileChecker;
import sk.dorvedor.slideshow.ftp.FtpUserManager;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.osc.OscService;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.Shell;

/**
 * Class that operates network services (FTP, mDNS, OSC, SNMP, communication)
 * and allows redirecting privileged FTP, HTTP and HTTPS ports (up to 1024) to
 * the internal ports actually used
 *
 */
public class WebService {

    private static final Logger LOG = LoggerFactory.getLogger(WebService.class);

    /**
     * Default FTP port
     */
    private static final int DEFAULT_FTP_PORT = 8021;

    /**
     * Requested ports at or below this value are treated as privileged: the server binds to a
     * higher port and relies on redirection.
     */
    private static final int PORT_ROOT_THRESHOLD = 1024;

    /**
     * FTP server instance
     */
    private static FtpServer ftpServer;

    /**
     * Real FTP port used by FTP server
     */
    private static int internalFtpPort;

    /**
     * FTP port visible to clients, changed when redirecting ports
     */
    private static String actualFtpPort;

    /**
     * mDNS service
     */
    private static JmDNS jmdns;

    /**
     * Start web services
     */
    public static void start() {
        // Must precede redirectPorts, which pairs the requested FTP port with internalFtpPort set
        // here.
        if (!UserSettings.DISABLE_NON_SSL_INTERFACES.getBoolean()) {
            startFtpServer();
        }

        if (Shell.isRootEnabled()) {
            // Redirect privileged ports to internal ones
            redirectPorts();
        }
        CommunicationService.start();
        OscService.getInstance().start();
        SnmpService.start();
        // Registered last so that it reads the HTTP port after any redirection has changed it.
        registerMdns();
    }

    /**
     * Stop web services
     */
    public static void stop() {
        SnmpService.stop();
        stopFtpServer();
        OscService.getInstance().stop();
        CommunicationService.stop();
        HttpServer.stopServer();
    }

    /**
     * Actual FTP port used, if root is enabled, it's necessary to use iptables to redirect a port to default port.
     *
     * @return String with ':' at the start and port number, e.g. ':8021', or empty string for port 21
     */
    public static String getActualFtpPort() {
        // Null until startFtpServer succeeds.
        return actualFtpPort;
    }

    /**
     * Start FTP server
     */
    private static void startFtpServer() {
        LOG.debug("Starting FTP server");
        // Prevents a second server from starting while one is running.
        if (ftpServer != null && !ftpServer.isStopped()) {
            LOG.warn("FTP server is already running");
            return;
        }

        try {
            FtpServerFactory serverFactory = new FtpServerFactory();
            ListenerFactory listenerFactory = new ListenerFactory();

            internalFtpPort = UserSettings.FTP_PORT.getInteger();
            // For example, FTP_PORT 21 starts the search at 8021, and FTP_PORT 2121 starts it at
            // 2121; if that port is busy, the next higher free port is used.
            internalFtpPort = getNextFreePort(internalFtpPort <= PORT_ROOT_THRESHOLD ? DEFAULT_FTP_PORT : internalFtpPort);
            listenerFactory.setPort(internalFtpPort);

            serverFactory.addListener("default", listenerFactory.createListener());

            // Set user manager
            serverFactory.setUserManager(new FtpUserManager());

            // Check uploaded files
            serverFactory.getFtplets().put("ftplet", new DefaultFtplet() {
                @Override
                public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
                    // After each upload finishes, passes the session's working directory and the
                    // command argument to the checker.
                    UploadFileChecker.checkZipAndFileName(
                            session.getFileSystemView().getWorkingDirectory().getAbsolutePath(),
                            request.getArgument());
                    // A null result lets Apache FtpServer continue with its default handling of
                    // the request.
                    return null;
                }
            });

            // Start FTP server
            ftpServer = serverFactory.createServer();
            ftpServer.start();

            // At first the visible port is the internal one; redirectPorts may replace it with the
            // requested port.
            actualFtpPort = ":" + internalFtpPort;
        } catch (Exception e) {
            // Any failure is only logged, so start goes on to launch the remaining services
            // without FTP.
            LOG.error("Can't start FTP server", e);
        }
    }

    /**
     * Stops FTP server
     */
    private static void stopFtpServer() {
        LOG.debug("Stopping FTP server");
        if (ftpServer != null && !ftpServer.isStopped()) {
            try {
                ftpServer.stop();
            } catch (Exception e) {
                LOG.error("Can't stop FTP server", e);
            }
        } else {
            // Also logged when stop runs after FTP was never started because non-SSL interfaces
            // were disabled.
            LOG.error("FTP server is not running");
        }
    }

    /**
     * Redirect requested FTP, HTTP and HTTPS ports up to 1024 to the internal port numbers using iptables
     */
    private static void redirectPorts() {
        try {
            LOG.debug("Redirecting ports");

            // At most one entry each for FTP, HTTP and HTTPS, added only when the requested port
            // is 1024 or lower.
            List<Couple<Integer, Integer>> portsToRedirect = new ArrayList<>(3);
            int requestedPort = UserSettings.FTP_PORT.getInteger();
            if (requestedPort <= PORT_ROOT_THRESHOLD) {
                portsToRedirect.add(new Couple<>(requestedPort, internalFtpPort));
            }
            requestedPort = UserSettings.HTTP_PORT.getInteger();
            if (requestedPort <= PORT_ROOT_THRESHOLD) {
                portsToRedirect.add(new Couple<>(requestedPort, HttpServer.getInternalHttpPort()));
            }
            requestedPort = UserSettings.HTTPS_PORT.getInteger();
            if (requestedPort <= PORT_ROOT_THRESHOLD) {
                portsToRedirect.add(new Couple<>(requestedPort, HttpServer.getInternalHttpsPort()));
            }

            for (Couple<Integer, Integer> ports : portsToRedirect) {
                // Protocol 6 is TCP; the rule is appended to NAT PREROUTING, so for example
                // requested port 80 with internal port 8080 sends "--dport 80 ... --to-port 8080".
                int result = Shell.process("iptables -t nat -A PREROUTING -p 6 --dport "
                        + ports.getFirst() + " -j REDIRECT --to-port " + ports.getSecond());
                if (result != 0) {
                    LOG.error("Can't redirect port {}, returned {}", ports, result);
                } else if (ports.getSecond() == HttpServer.getInternalHttpPort()) {
                    HttpServer.setActualHttpPort(ports.getFirst() == 80 ? "" : ":" + ports.getFirst());
                } else if (ports.getSecond() == HttpServer.getInternalHttpsPort()) {
                    HttpServer.setActualHttpsPort(ports.getFirst() == 443 ? "" : ":" + ports.getFirst());
                } else if (ports.getSecond() == internalFtpPort) {
                    actualFtpPort = ports.getFirst() == 21 ? "" : ":" + ports.getFirst();
                }
            }
        } catch (Exception ex) {
            LOG.error("Can't redirect ports", ex);
        }
    }

    /**
     * Get next free port
     *
     * @param port start port for check
     * @return next free port if port is used
     */
    public static int getNextFreePort(int port) {
        int tempPort = port;
        // Probes ports upward by binding a ServerSocket; try-with-resources closes it before the
        // method returns, so the caller can bind the port.
        while (true) {
            try (ServerSocket ss = new ServerSocket(tempPort)) {
                ss.setReuseAddress(true);
                if (tempPort != port) {
                    LOG.warn("Port {} is already used, using port {} instead", port, tempPort);
                }
                // For example, if 8021 is busy and 8022 is free, the method warns and returns
                // 8022.
                return tempPort;
            } catch (IOException e) {
                tempPort++;
            }
        }
    }

    private static void registerMdns() {
        if (!UserSettings.WEB_SERVICES_ENABLED.getBoolean()) {
            return;
        }

        try {
            // For example, device name "Living Room" becomes "Living-Room-SlideShow".
            String name = UserSettings.DEVICE_NAME.getString() + "-SlideShow";
            name = name.replace(' ', '-');

            InetAddress inetAddress = getCurrentIpv4Address();
            if (inetAddress == null) {
                LOG.warn("No IPv4 address found, not starting mDNS");
                return;
            }
            jmdns = JmDNS.create(inetAddress, name);

            String actualHttpPort = HttpServer.getActualHttpPort();
            // Turns the client-visible port string back into a number: "" means 80, and ":8080"
            // gives 8080.
            int port = actualHttpPort.isEmpty() ? 80 : Integer.parseInt(actualHttpPort.substring(1));

            // Advertises an HTTP service under the same name with an empty text record.
            ServiceInfo serviceInfo = ServiceInfo.create("_http._tcp.", name, port, "");
            jmdns.registerService(serviceInfo);
            LOG.info("Network service '{}' registered on hostname '{}' and address '{}'",
                    jmdns.getName(), jmdns.getHostName(), jmdns.getInetAddress());
        } catch (Exception ex) {
            // An mDNS failure is only logged and does not affect the other services.
            LOG.warn("Can't register mDNS", ex);
        }
    }

    /**
     * Returns the first IPv4 address of the first non-loopback interface, in enumeration order, or
     * null if there is none.
     */
    private static InetAddress getCurrentIpv4Address() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (networkInterface.isLoopback()) {
                continue;
            }

            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress temp = addresses.nextElement();
                if (temp instanceof Inet4Address) {
                    return temp;
                }
            }
        }
        return null;
    }
}
