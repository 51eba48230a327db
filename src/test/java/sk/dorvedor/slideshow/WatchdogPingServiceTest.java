/*
 * Checks that the watchdog asks the platform to reboot only after the set number of failed pings
 * in a row, and that a successful ping, or having nothing to ping, resets that count. Each test
 * points the file paths at a temporary folder and installs FakePlatform, which records the
 * platform calls asked for. Tests are skipped where the system ping can't reach loopback. The
 * failure count lives in WatchdogPingService between tests, so setUp clears it with one successful
 * run.
 */
package sk.dorvedor.slideshow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Shell;

class WatchdogPingServiceTest {

    /**
     * In the loopback range, but ping refuses it at once as a broadcast address: a failed ping that
     * sends nothing.
     */
    private static final String FAILING = "127.255.255.255";

    @TempDir
    Path dataFolder;
    private FakePlatform platform;

    @BeforeEach
    void setUp() throws Exception {
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.setFileConstants();
        platform = FakePlatform.install();
        // Every test relies on the real ping command, so without a working one the tests are
        // skipped rather than failed.
        Assumptions.assumeTrue(Shell.process("ping -c 1 127.0.0.1") == 0, "ping (iputils-ping) can't ping 127.0.0.1 here");
        // Two failures in a row are enough for a reboot, which keeps the traces short.
        UserSettings.WATCHDOG_PING_TIMES.setValue(2);
        UserSettings.WATCHDOG_PING_ADDRESS.setValue("127.0.0.1");
        WatchdogPingService.run(); // clears the failures an earlier test left
    }

    @AfterEach
    void tearDown() {
        platform.uninstall();
    }

    @Test
    void rebootsOnlyAfterTheSetNumberOfFailuresInARow() {
        // init reports the address that later runs will ping: the configured one when it is set.
        assertEquals("127.0.0.1", WatchdogPingService.init());
        // Fail, succeed, fail, succeed: no two failures are ever next to each other, so the count
        // never reaches 2.
        for (String address : new String[] {FAILING, "127.0.0.1", FAILING, "127.0.0.1"}) {
            UserSettings.WATCHDOG_PING_ADDRESS.setValue(address);
            WatchdogPingService.run(); // a success clears the failures
        }
        assertEquals(List.of(), platform.calls);

        UserSettings.WATCHDOG_PING_ADDRESS.setValue(FAILING);
        // The first failure brings the count to 1 and the second to 2, which is the set limit, so
        // one reboot is recorded.
        WatchdogPingService.run();
        WatchdogPingService.run();
        assertEquals(List.of("reboot"), platform.calls);
    }

    @Test
    void withoutAnAddressTheDefaultGatewayIsPingedAndFailuresBeforeAreForgotten() {
        // Leaves one failure counted against the fixed address, which the run without an address
        // below must forget.
        UserSettings.WATCHDOG_PING_ADDRESS.setValue(FAILING);
        WatchdogPingService.run();
        // With no address set and the default gateway option on, the watchdog pings the gateway
        // the platform reports.
        UserSettings.WATCHDOG_PING_ADDRESS.setValue(null);
        UserSettings.WATCHDOG_PING_DEFAULT_GATEWAY.setValue(true);
        platform.gateway = "127.0.0.1";
        assertEquals("127.0.0.1", WatchdogPingService.init());
        WatchdogPingService.run();
        WatchdogPingService.run();
        assertEquals(List.of(), platform.calls);

        platform.gateway = FAILING;
        // init runs again so that the changed gateway is the one pinged by the runs that follow.
        WatchdogPingService.init();
        WatchdogPingService.run();
        UserSettings.WATCHDOG_PING_DEFAULT_GATEWAY.setValue(false);
        WatchdogPingService.run(); // nothing to ping: failures forgotten
        UserSettings.WATCHDOG_PING_DEFAULT_GATEWAY.setValue(true);
        // This is the only failure since the count was cleared, so it stays below 2 and no reboot
        // is asked for.
        WatchdogPingService.run();
        assertEquals(List.of(), platform.calls);
    }
}
