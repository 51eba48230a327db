/*
 * Starts and stops the background network services of the slideshow device: an Apache FtpServer,
 * port redirection through iptables, the communication, OSC and SNMP services, and an mDNS HTTP
 * advertisement through JmDNS. All state is static, so the class acts as a single process-wide
 * controller. start() runs the steps in a fixed order. The FTP server first picks its internal
 * port. redirectPorts then maps low user-chosen ports onto the internal FTP, HTTP and HTTPS ports
 * and rewrites the "actual" port strings. registerMdns finally reads the actual HTTP port, so it
 * advertises the port that clients should use.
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
 * Web services which run in background and are accessible from the network. Services
 * include FTP server, OSC server, SNMP and others.
 *
 */
public class WebService {

    private static final Logger LOG = LoggerFactory.getLogger(WebService.class);
    /**
     * Default FTP port if any port smaller equal to {@link #PORT_ROOT_THRESHOLD}
     * was given by user settings. Low ports can be used only by system user.
     */
    private static final int DEFAULT_FTP_PORT = 8021;
    /**
     * Port value until which requires system user privileges.
     */
    private static final int PORT_ROOT_THRESHOLD = 1024;
    /**
     * Instance of the FTP server.
     */
    private static FtpServer ftpServer;
    /**
     * Actually used FTP port of the FTP server.
     */
    private static int internalFtpPort;
    /**
     * Actually used FTP port as string which has prepended colon e.g. {@code ":2000"}.
     * If the port is default 21, string is empty.
     */
    private static String actualFtpPort;
    /**
     * The mDNS service.
     */
    private static JmDNS jmdns;

    /**
     * Starts all the services.
     */
    public static void start() {
        // When non-SSL interfaces are disabled the FTP server never starts, so internalFtpPort
        // keeps whatever value it already has.
        if (!UserSettings.DISABLE_NON_SSL_INTERFACES.getBoolean()) {
            startFtpServer();
        }
        // Redirection needs root, and it has to run after startFtpServer because it reads
        // internalFtpPort.
        if (Shell.isRootEnabled()) {
            redirectPorts();
        }
        CommunicationService.start();
        OscService.getInstance().start();

        SnmpService.start();
        // Runs last so the advertised HTTP port already reflects any redirection done above.
        registerMdns();
    }

    /**
     * Stops all the services.
     */
    public static void stop() {
        // Shutdown steps follow their own order. The FTP stop only logs when the server is not
        // running, so stop() also works after a start() that skipped FTP.
        SnmpService.stop();
        stopFtpServer();
        OscService.getInstance().stop();
        CommunicationService.stop();
        HttpServer.stopServer();
    }

    /**
     * Returns the FTP port suffix that clients should use. It is ":" plus a number, or empty when
     * FTP is reachable on 21. It stays null until startFtpServer succeeds.
     */
    public static String getActualFtpPort() {
        return actualFtpPort;
    }

    private static void startFtpServer() {
        LOG.debug("Starting FTP server");
        // A server that exists but has been stopped is rebuilt from scratch by the rest of this
        // method.
        if (ftpServer != null && !ftpServer.isStopped()) {
            LOG.warn("FTP server is already running");
            return;
        }
        try {
            FtpServerFactory serverFactory = new FtpServerFactory();
            ListenerFactory listenerFactory = new ListenerFactory();

            internalFtpPort = UserSettings.FTP_PORT.getInteger();
            // Settings of 1024 or lower fall back to 8021, which a non-root process can bind. For
            // example, FTP_PORT=21 makes the search start at 8021, and if 8021 is busy the port
            // becomes 8022. FTP_PORT=2121 starts the search at 2121 itself.
            internalFtpPort = getNextFreePort(internalFtpPort <= PORT_ROOT_THRESHOLD ? DEFAULT_FTP_PORT : internalFtpPort);
            listenerFactory.setPort(internalFtpPort);

            serverFactory.addListener("default", listenerFactory.createListener());
            serverFactory.setUserManager(new FtpUserManager());

            // Once each upload finishes, the ftplet passes the session's working directory and the
            // uploaded file name to UploadFileChecker.
            serverFactory.getFtplets().put("ftplet", new DefaultFtplet() {
                @Override
                public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
                    UploadFileChecker.checkZipAndFileName(session.getFileSystemView().getWorkingDirectory().getAbsolutePath(), request.getArgument());
                    return null;
                }
            });

            ftpServer = serverFactory.createServer();
            ftpServer.start();
            // This is set only after start() returns without throwing. redirectPorts may later
            // replace it with the port that clients reach through redirection.
            actualFtpPort = ":" + internalFtpPort;
        } catch (Exception e) {
            LOG.error("Can't start FTP server", e);
        }
    }

    private static void stopFtpServer() {
        LOG.debug("Stopping FTP server");
        if (ftpServer == null || ftpServer.isStopped()) {
            LOG.error("FTP server is not running");
            return;
        }
        try {
            ftpServer.stop();
        } catch (Exception e) {
            LOG.error("Can't stop FTP server", e);
        }
    }

    /**
     * Redirects the ports defined in settings to ports where each service is
     * running.
     */
    private static void redirectPorts() {
        try {
            LOG.debug("Redirecting ports");
            // Collects pairs of (port requested in settings, internal port the service really
            // listens on). A pair is added only for requested ports of 1024 or lower, because
            // those are the ones the services could not bind directly.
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
                // Adds one NAT PREROUTING rule per pair. For example, a requested FTP port 21 with
                // internal port 8021 gives "--dport 21 ... --to-port 8021". A non-zero exit code
                // leaves the actual port string unchanged.
                int result = Shell.process("iptables -t nat -A PREROUTING -p 6 --dport " + ports.getFirst() + " -j REDIRECT --to-port " + ports.getSecond());
                if (result != 0) {
                    LOG.error("Can't redirect port {}, returned {}", ports, result);
                } else {
                    // The service is identified by its internal port. The actual port string then
                    // becomes empty for the scheme's default port (80, 443 or 21) and ":port" for
                    // any other port.
                    if (ports.getSecond() == HttpServer.getInternalHttpPort()) {
                        HttpServer.setActualHttpPort(ports.getFirst() == 80 ? "" : ":" + ports.getFirst());
                    } else if (ports.getSecond() == HttpServer.getInternalHttpsPort()) {
                        HttpServer.setActualHttpsPort(ports.getFirst() == 443 ? "" : ":" + ports.getFirst());
                    } else if (ports.getSecond() == internalFtpPort) {
                        actualFtpPort = ports.getFirst() == 21 ? "" : ":" + ports.getFirst();
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Can't redirect ports", ex);
        }
    }

    /**
     * Determines next free port to use in the application.
     *
     * @param port preferred port
     * @return actual free port
     */
    public static int getNextFreePort(int port) {
        // Tries to bind a ServerSocket at the preferred port and then at each next port. The
        // socket is closed at once by try-with-resources, so the port is only known to be free at
        // the moment of the check. The loop has no upper bound and returns the first port that
        // binds. For example, if 8021 is taken and 8022 is free, it returns 8022 and logs a
        // warning.
        int tempPort = port;
        while (true) {
            try (ServerSocket socket = new ServerSocket(tempPort)) {
                socket.setReuseAddress(true);
                if (tempPort != port) {
                    LOG.warn("Port {} is already used, using port {} instead", port, tempPort);
                }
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
            // Spaces in the device name become dashes. A device named "Hall A" is therefore
            // registered as "Hall-A-SlideShow".
            String name = UserSettings.DEVICE_NAME.getString() + "-SlideShow";
            name = name.replace(' ', '-');
            InetAddress inetAddress = getCurrentIpv4Address();
            if (inetAddress == null) {
                LOG.warn("No IPv4 address found, not starting mDNS");
                return;
            }
            jmdns = JmDNS.create(inetAddress, name);

            String actualHttpPort = HttpServer.getActualHttpPort();
            // Turns the actual HTTP port string back into a number. An empty string means port 80,
            // and ":8080" gives 8080 after the leading colon is dropped.
            int port = actualHttpPort.isEmpty() ? 80 : Integer.parseInt(actualHttpPort.substring(1));
            ServiceInfo serviceInfo = ServiceInfo.create("_http._tcp.", name, port, "");
            jmdns.registerService(serviceInfo);

            LOG.info("Network service '{}' registered on hostname '{}' and address '{}'",
                    jmdns.getName(), jmdns.getHostName(), jmdns.getInetAddress());
        } catch (Exception ex) {
            LOG.warn("Can't register mDNS", ex);
        }
    }

    /**
     * Returns the first IPv4 address of the first non-loopback interface, in the order the system
     * lists them. It returns null if there is none, which makes registerMdns skip mDNS.
     */
    private static InetAddress getCurrentIpv4Address() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (!networkInterface.isLoopback()) {
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress temp = addresses.nextElement();
                    if (temp instanceof Inet4Address) {
                        return temp;
                    }
                }
            }
        }
        return null;
    }
}
