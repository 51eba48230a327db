/*
 * Sends named driver commands to local telnet and PJLink devices, then checks what the devices
 * received and how their answers are mapped to status values. Each test points FileConstants at
 * its own temporary data folder. startDriver then writes hardware_driver.json there, starts
 * HardwareDriverService and waits until the status reports _CONNECTED as "true". Commands go
 * either straight to HardwareDriverService.sendCommand or through ApiServiceImpl via send(), which
 * returns the status map. stopAll stops the service first and then whichever devices the test
 * started.
 */
package sk.dorvedor.slideshow.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import devices.PjLinkDeviceStandIn;
import devices.TelnetDeviceStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.ApiServiceImpl;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.exception.ApiException;

/**
 * Driver commands sent by name to the telnet and PJLink device stand-ins, with the definition read
 * from hardware_driver.json as the player reads it.
 */
class HardwareDriverServiceTest {

    /** POWER_SET picks its request by value; the _SET refreshes the polled POWER_GET after 300 ms. */
    private static final String TELNET_COMMANDS = """
            [{"name": "POWER_SET", "waitInterval": 300, "requestMapping": [
                {"value": "ON", "request": "POWER ON\\r"}, {"value": "OFF", "request": "POWER OFF\\r"}]},
             {"name": "POWER_GET", "poll": true, "request": "POWER?\\r", "responseMapping": [
                {"response": "POWER ON\\r\\n", "value": "ON"}, {"response": "POWER OFF\\r\\n", "value": "OFF"}]}]""";

    /**
     * Because this is an instance field, JUnit creates a new folder for every test, so no
     * definition file carries over between tests.
     */
    @TempDir
    Path dataFolder;
    /**
     * Stays null unless the test starts this device; stopAll checks for null before stopping it.
     */
    private TelnetDeviceStandIn telnetDevice;
    private PjLinkDeviceStandIn pjLinkDevice;

    @BeforeEach
    void useFreshDataFolder() {
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        // Called after both assignments, so derived paths such as HARDWARE_DRIVER_FILE point into
        // this test's folder.
        FileConstants.setFileConstants();
    }

    @AfterEach
    void stopAll() throws Exception {
        HardwareDriverService.stop();
        if (telnetDevice != null) {
            telnetDevice.stop();
        }
        if (pjLinkDevice != null) {
            pjLinkDevice.stop();
        }
    }

    @Test
    void powerCommandOverTelnetSwitchesTheDisplayAndItsAnswerIsMapped() throws Exception {
        telnetDevice = new TelnetDeviceStandIn();
        // start(0) binds any free port and returns it. The port becomes part of the driver path
        // "host:port".
        int port = telnetDevice.start(0);
        startDriver("TELNET", "127.0.0.1:" + port, "TEXT", TELNET_COMMANDS);

        switchPowerAndReadItBack(telnetDevice::isPowerOn);
    }

    @Test
    void powerCommandOverPjLinkWithPasswordSwitchesTheProjectorAndItsAnswerIsMapped() throws Exception {
        pjLinkDevice = new PjLinkDeviceStandIn("secret");
        int port = pjLinkDevice.start(0);
        // For PJLink the path has a third part, the password, which must match the one the device
        // was built with.
        startDriver("PJLINK", "127.0.0.1:" + port + ":secret", "TEXT", """
                [{"name": "POWER_SET", "waitInterval": 300, "requestMapping": [
                    {"value": "ON", "request": "%1POWR 1"}, {"value": "OFF", "request": "%1POWR 0"}]},
                 {"name": "POWER_GET", "poll": true, "request": "%1POWR ?", "responseMapping": [
                    {"response": "%1POWR=1", "value": "ON"}, {"response": "%1POWR=0", "value": "OFF"}]}]""");

        switchPowerAndReadItBack(pjLinkDevice::isPowerOn);
        // The last line the device received is the poll request, which shows that POWER_GET ran
        // after the power change.
        assertEquals("%1POWR ?", pjLinkDevice.getLastCommand());
    }

    @Test
    void requestMappingRules() throws Exception {
        // Before any start() there is no definition, so every command is refused.
        ApiException notConfigured = assertThrows(ApiException.class, () -> HardwareDriverService.sendCommand("POWER_SET", "ON"));
        assertTrue(notConfigured.getMessage().contains("not configured"));

        telnetDevice = new TelnetDeviceStandIn();
        int port = telnetDevice.start(0);
        startDriver("TELNET", "127.0.0.1:" + port, "TEXT", """
                [{"name": "INPUT", "request": "INPUT HDMI2\\r"},
                 {"name": "INPUT", "request": "INPUT VGA\\r"},
                 {"name": "POWER_SET", "waitInterval": 300, "requestMapping": [{"value": "ON", "request": "POWER ON\\r"}]},
                 {"name": "POWER_GET", "poll": true, "request": "POWER?\\r", "maxRetries": 1, "timeout": 500,
                  "responseMapping": [{"response": "power on\\r\\n", "value": "ON"}]}]""");

        // A fixed request ignores the value, and the first command of a name wins
        HardwareDriverService.sendCommand("INPUT", "anything");
        // The device reports the line without its trailing \r. Delivery is polled because the
        // device may read the line after sendCommand returns.
        await(() -> "INPUT HDMI2".equals(telnetDevice.getLastCommand()));

        // A mapped request needs the exact value; a null value or an unknown name never matches
        ApiException unmapped = assertThrows(ApiException.class, () -> send("POWER_SET", "on"));
        assertEquals("Request mapping 'on' for name 'POWER_SET' was not found", unmapped.getMessage());
        assertThrows(ApiException.class, () -> HardwareDriverService.sendCommand("POWER_SET", null));
        ApiException unknown = assertThrows(ApiException.class, () -> send("POWER", "ON"));
        assertEquals("Command name 'POWER' was not found", unknown.getMessage());
        // None of the refused sends reached the device.
        assertFalse(telnetDevice.isPowerOn());

        // Text responses must match exactly: "POWER ON\r\n" is not "power on\r\n", so the poll stores null
        HardwareDriverService.sendCommand("POWER_SET", "ON");
        assertTrue(telnetDevice.isPowerOn());
        Map<String, String> status = HardwareDriverService.getCurrentStatus();
        // The key exists but its value is null. That separates "polled but unmatched" from "never
        // polled".
        assertTrue(status.containsKey("POWER_GET"));
        assertNull(status.get("POWER_GET"));
    }

    @Test
    void hexDefinitionSendsDecodedBytesAndMatchesResponsesIgnoringCase() throws Exception {
        telnetDevice = new TelnetDeviceStandIn();
        int port = telnetDevice.start(0);
        // With HEX encoding, requests and responses are hex strings. The expected responses are
        // upper-cased while hex() produces lower case, so a match here shows the comparison
        // ignores case.
        startDriver("TELNET", "127.0.0.1:" + port, "HEX", """
                [{"name": "POWER_SET", "waitInterval": 300, "requestMapping": [{"value": "ON", "request": "%s"}]},
                 {"name": "POWER_GET", "poll": true, "request": "%s", "responseMapping": [
                    {"response": "%s", "value": "OFF"}, {"response": "%s", "value": "ON"}]}]"""
                .formatted(hex("POWER ON\r"), hex("POWER?\r"), hex("POWER OFF\r\n").toUpperCase(), hex("POWER ON\r\n").toUpperCase()));

        HardwareDriverService.sendCommand("POWER_SET", "ON");

        assertTrue(telnetDevice.isPowerOn());
        // The poll's answer, the bytes of "POWER ON\r\n", matches the second mapping and gives
        // "ON".
        assertEquals("ON", HardwareDriverService.getCurrentStatus().get("POWER_GET"));
    }

    @Test
    void brokenDefinitionStopsTheRunningDriverAndLeavesItOff() throws Exception {
        HardwareDriverService.start(); // no file: not configured
        // With no definition file, start() leaves the state null.
        assertNull(HardwareDriverService.getState());

        telnetDevice = new TelnetDeviceStandIn();
        startDriver("TELNET", "127.0.0.1:" + telnetDevice.start(0), "TEXT", TELNET_COMMANDS);
        // Replaces the working definition with one whose path has no port and which has no
        // commands.
        Files.writeString(Path.of(FileConstants.HARDWARE_DRIVER_FILE), "{\"communication\": {\"protocol\": \"TELNET\", \"path\": \"127.0.0.1\"}}");
        HardwareDriverService.start(); // path without a port

        // The restart stopped the running driver and started none, so there is no status at all,
        // not even _CONNECTED.
        assertNull(HardwareDriverService.getCurrentStatus());
        assertThrows(ApiException.class, () -> HardwareDriverService.sendCommand("POWER_SET", "ON"));
    }

    /**
     * Switches on and then off. Each time it reads POWER_GET from the status that the API call
     * returns and checks the device's own power flag.
     */
    private void switchPowerAndReadItBack(BooleanSupplier devicePower) throws Exception {
        assertEquals("ON", send("POWER_SET", "ON").get("POWER_GET"));
        assertTrue(devicePower.getAsBoolean());

        assertEquals("OFF", send("POWER_SET", "OFF").get("POWER_GET"));
        assertFalse(devicePower.getAsBoolean());
    }

    /**
     * Sends the command through the device API, as MQTT commands and page scripts do; answers the driver's status.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> send(String name, String value) throws ApiException {
        // The API reads the command from the commandName and value entries.
        return (Map<String, String>) new ApiServiceImpl().process("driver/send", Map.of("commandName", name, "value", value), true);
    }

    /**
     * Writes the definition where the player reads it, starts the driver and waits for its connection.
     */
    private static void startDriver(String protocol, String path, String encoding, String commands) throws Exception {
        // The file holds driverInfo, communication (protocol and path), encoding and the commands
        // array inserted as raw JSON.
        Files.writeString(Path.of(FileConstants.HARDWARE_DRIVER_FILE), """
                {"driverInfo": {"name": "Test"}, "communication": {"protocol": "%s", "path": "%s"},
                 "encoding": "%s", "commands": %s}""".formatted(protocol, path, encoding, commands));
        HardwareDriverService.start();
        await(() -> "true".equals(HardwareDriverService.getCurrentStatus().get("_CONNECTED")));
    }

    private static String hex(String text) {
        // Lower-case hex of the UTF-8 bytes; for example "\r" becomes "0d".
        return HexFormat.of().formatHex(text.getBytes(StandardCharsets.UTF_8));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Allows a 5 s deadline, checked every 20 ms; assertTrue fails the test once the deadline
        // passes.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in 5 s");
            Thread.sleep(20);
        }
    }
}
