/*
 * Starts the SNMP agent with a known device name in a temporary data folder and queries it over
 * UDP with an snmp4j client. startAgent first decides which port the agent will use: if
 * DEFAULT_PORT can be bound here the agent gets it, otherwise the test expects FALLBACK_PORT. ask
 * sends one request with a single variable binding, a 700 ms timeout and no retries.
 */
package sk.dorvedor.slideshow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * The SNMP agent WebService starts, asked by an snmp4j client on 127.0.0.1.
 */
class SnmpServiceTest {

    @TempDir
    static Path dataFolder;

    private static Snmp client;
    private static int port;

    @BeforeAll
    static void startAgent() throws IOException {
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.setFileConstants();
        UserSettings.DEVICE_NAME.setValue("Lobby TV");
        // The probe is closed before the agent starts, which leaves a free default port for the
        // agent.
        try (DatagramSocket probe = new DatagramSocket(SnmpService.DEFAULT_PORT)) {
            port = SnmpService.DEFAULT_PORT;
        } catch (SocketException ex) {
            port = SnmpService.FALLBACK_PORT;
        }
        SnmpService.start();
        // Port 0 lets the client bind any free local port to receive replies.
        client = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
        client.listen();
    }

    @AfterAll
    static void stopAgent() throws IOException {
        client.close();
        SnmpService.stop();
    }

    private static PDU ask(int version, String community, int type, OID oid) throws IOException {
        CommunityTarget<UdpAddress> target = new CommunityTarget<>(
                new UdpAddress("127.0.0.1/" + port), new OctetString(community));
        target.setVersion(version);
        target.setTimeout(700);
        target.setRetries(0);
        // Version 1 requests are built as PDUv1.
        PDU request = version == SnmpConstants.version1 ? new PDUv1() : new PDU();
        request.setType(type);
        request.add(new VariableBinding(oid));
        ResponseEvent<UdpAddress> event = client.send(request, target);
        // Null when no answer comes within the timeout.
        return event.getResponse();
    }

    @Test
    void getAnswersTheDeviceNameAsSysName() throws Exception {
        PDU response = ask(SnmpConstants.version2c, "public", PDU.GET, SnmpService.SYS_NAME);
        assertEquals(PDU.noError, response.getErrorStatus());
        assertEquals("Lobby TV", response.get(0).getVariable().toString());
    }

    @Test
    void unknownObjectsAndCommunitiesAreRefused() throws Exception {
        OID unknown = new OID("1.3.6.1.2.1.1.4.0");
        // Version 2c reports an unknown object in the value itself, while version 1 answers
        // noSuchName with index 1, pointing at the first binding.
        assertEquals(Null.noSuchObject, ask(SnmpConstants.version2c, "public", PDU.GET, unknown).get(0).getVariable());
        PDU v1 = ask(SnmpConstants.version1, "public", PDU.GET, unknown);
        assertEquals(PDU.noSuchName, v1.getErrorStatus());
        assertEquals(1, v1.getErrorIndex());

        // A wrong community gets no answer at all, so the request times out and ask returns null.
        assertNull(ask(SnmpConstants.version2c, "private", PDU.GET, SnmpService.SYS_NAME));
    }
}
