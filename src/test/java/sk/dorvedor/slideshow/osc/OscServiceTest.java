/*
 * Checks end to end that the OSC listener takes a UDP message on a free loopback port, keeps it as
 * the last message and hands its address and arguments to an OSC_DATA trigger script, whose
 * apiService call lands on the fake platform. Order matters: file paths first, then the fake
 * platform, then the trigger script and both settings, all before start(). The after-each hook
 * stops the singleton service, empties the trigger script and uninstalls the platform, so the next
 * test starts without a listener or handler.
 */
package sk.dorvedor.slideshow.osc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.transport.OSCPortOut;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.FakePlatform;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;

class OscServiceTest {

    @TempDir
    Path dataFolder;
    /**
     * Set inside the test rather than in a before-each hook; stopAll uninstalls it and relies on
     * it having been installed.
     */
    private FakePlatform platform;

    @AfterEach
    void stopAll() throws Exception {
        OscService.getInstance().stop();
        // An empty script drops the OSC_DATA handler, so no later test runs it.
        TriggerProcessor.init("");
        platform.uninstall();
    }

    @Test
    void receivedMessageIsKeptAndRunsItsTrigger() throws Exception {
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.setFileConstants();
        platform = FakePlatform.install();
        // The handler returns 1 when it acted on the address and 0 otherwise; args.join(',') turns
        // the arguments 5 and "x" into "5,x".
        TriggerProcessor.init("""
                triggers['OSC_DATA'].push(function() {
                  if (address == '/player/beep') { apiService.process('beep', {v: args.join(',')}, false); return 1; }
                  return 0;
                });""");
        int port;
        // Binding port 0 lets the system pick a free port, and closing the probe frees it for the
        // service to bind.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        UserSettings.OSC_ENABLED.setValue(true);
        UserSettings.OSC_PORT.setValue(port);
        OscService osc = OscService.getInstance();
        osc.start();
        assertTrue(osc.isStarted());

        OSCPortOut out = new OSCPortOut(InetAddress.getLoopbackAddress(), port);
        try {
            out.send(new OSCMessage("/player/beep", List.of(5, "x")));
        } finally {
            out.close();
        }
        // Polls every 20 ms for up to 5 s, because the message arrives on the listener's own
        // thread, not on this one.
        long end = System.currentTimeMillis() + 5000;
        while (osc.getLastMessage() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Lets the trigger script finish first, so its platform calls are recorded before the
        // assertions read them.
        TriggerProcessor.waitForFinish();

        assertEquals("/player/beep", osc.getLastMessage().getAddress());
        assertEquals(List.of(5, "x"), osc.getLastMessage().getArguments());
        // Expects two calls in order: the first carries the joined arguments, the second only the
        // command name.
        assertEquals(List.of("beep 5,x", "beep"), platform.calls);

        UserSettings.OSC_ENABLED.setValue(false);
        osc.start(); // a restart with OSC turned off closes the port
        assertFalse(osc.isStarted());
    }
}
