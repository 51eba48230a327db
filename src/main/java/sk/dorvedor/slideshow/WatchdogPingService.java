/*
 * Pings a configured address, or the default gateway when no address is set, and reboots the
 * device once enough pings in a row have failed. init looks up and caches the gateway IP and
 * returns the address it expects to be pinged. run performs one ping per call and passes the exit
 * code to processPingResult, which keeps a static failure counter across calls. Call init before
 * run; otherwise defaultGatewayIp stays null and run never falls back to the gateway.
 */
package sk.dorvedor.slideshow;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.network.NetworkInfo;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Shell;

/**
 * Pings given address and reboots if (some of pings) failed.
 *
 */
public class WatchdogPingService {

    private static final Logger LOG = LoggerFactory.getLogger(WatchdogPingService.class);

    /**
     * Consecutive failures across run calls; a successful ping resets it, and so does a run with
     * nothing to ping.
     */
    private static int failCount = 0;
    /**
     * Set only by init; run uses it only when WATCHDOG_PING_ADDRESS is empty and gateway pinging
     * is still enabled.
     */
    private static String defaultGatewayIp;

    public static String init() {
        // Cleared first, so a later init that finds no gateway does not leave an old gateway in
        // place.
        defaultGatewayIp = null;
        if (UserSettings.WATCHDOG_PING_DEFAULT_GATEWAY.getBoolean()) {
            NetworkInfo networkInfo = PlatformDependentFactory.getNetworkInfo();
            // A null or empty gateway is skipped, and the configured address is returned instead.
            if (networkInfo.getGateway() != null && !networkInfo.getGateway().isEmpty()) {
                defaultGatewayIp = networkInfo.getGateway();
                return defaultGatewayIp;
            }
        }
        // Reached when gateway pinging is off or no gateway is known; the value may be null or
        // empty.
        return UserSettings.WATCHDOG_PING_ADDRESS.getString();
    }

    public static void run() {
        String pingAddress = UserSettings.WATCHDOG_PING_ADDRESS.getString();
        // An explicit address always takes precedence; the cached gateway is only a fallback.
        if (pingAddress == null || pingAddress.isEmpty()) {
            if (defaultGatewayIp != null && UserSettings.WATCHDOG_PING_DEFAULT_GATEWAY.getBoolean()) {
                pingAddress = defaultGatewayIp;
            } else {
                // Nothing to ping, so the counter is cleared and later failures start counting
                // from zero.
                failCount = 0;
                return;
            }
        }

        int pingResult;
        try {
            // The name is resolved before the shell command, so the ping command receives a
            // numeric address; a name that cannot be resolved is counted as a failure below.
            String hostAddress = InetAddress.getByName(pingAddress).getHostAddress();
            if (Shell.IS_WINDOWS) {
                // findstr exits non-zero when no output line contains "TTL=", which only appears
                // on reply lines, so the pipeline returns 0 only when a reply actually arrived.
                pingResult = Shell.process("ping -n 1 -w 5000 " + hostAddress + " | findstr /c:TTL=");
            } else {
                pingResult = Shell.process("ping -c 1 " + hostAddress);
            }
        } catch (UnknownHostException ex) {
            LOG.trace("Can't resolve address '{}'", pingAddress);
            // A resolution failure counts as a failed ping and can lead to a reboot.
            pingResult = 1;
        } catch (IOException ex) {
            LOG.warn("Can't ping address '{}'", pingAddress, ex);
            // An I/O error while running ping is only logged; the counter is left unchanged.
            return;
        } catch (InterruptedException ex) {
            // Restores the interrupt flag for the caller; an interrupted ping is not counted
            // either way.
            Thread.currentThread().interrupt();
            return;
        }
        processPingResult(pingAddress, pingResult);
    }

    private static void processPingResult(String pingAddress, int pingResult) {
        if (pingResult == 0) {
            failCount = 0;
        } else {
            failCount++;
            // For example, with WATCHDOG_PING_TIMES set to 3, failures one and two are only traced
            // and the third reboots; a success in between resets the count to 0.
            if (failCount >= UserSettings.WATCHDOG_PING_TIMES.getInteger()) {
                LOG.info("Ping '{}' failed {} times, rebooting device", pingAddress, failCount);
                PlatformDependentFactory.reboot();
            } else {
                LOG.trace("Ping '{}' failed {} times", pingAddress, failCount);
            }
        }
    }

}
