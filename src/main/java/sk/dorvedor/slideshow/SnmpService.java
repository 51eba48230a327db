/*
 * Runs a small SNMP agent that answers read requests from a fixed, OID-sorted table of value
 * suppliers. start() binds a UDP transport, trying a second port when the first fails, and
 * registers a Responder. Each GET or GETNEXT with the right community is turned by createResponse
 * into a RESPONSE PDU whose values are computed at answer time. The static snmp, port and
 * startTime fields are the shared state: snmp being non-null means running, and the synchronized
 * start and stop change these fields together, so stop leaves everything ready for another start.
 */
package sk.dorvedor.slideshow;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Read-only SNMP agent (v1 and v2c, community "public") answering GET and GETNEXT for the system
 * group of MIB-2: sysDescr (application and version), sysObjectID, sysUpTime (since start) and
 * sysName (device name). It listens on UDP port 161, or on 8161 when 161 can't be bound (e.g.
 * without root rights), like the FTP server moves to 8021.
 */
public class SnmpService {

    private static final Logger LOG = LoggerFactory.getLogger(SnmpService.class);

    /**
     * Ports are tried in this order by start(); the first one that binds is used.
     */
    static final int DEFAULT_PORT = 161;
    static final int FALLBACK_PORT = 8161;
    static final String COMMUNITY = "public";

    static final OID SYS_DESCR = new OID("1.3.6.1.2.1.1.1.0");
    static final OID SYS_OBJECT_ID = new OID("1.3.6.1.2.1.1.2.0");
    static final OID SYS_UP_TIME = new OID("1.3.6.1.2.1.1.3.0");
    static final OID SYS_NAME = new OID("1.3.6.1.2.1.1.5.0");

    /**
     * Non-null exactly while the agent runs; start() and stop() test it so there is never a second
     * bind or a second close.
     */
    private static Snmp snmp;
    /**
     * Wall-clock milliseconds when the agent came up; sysUpTime counts from here.
     */
    private static long startTime;
    /**
     * Set only by listen() after binding succeeded, and reset to 0 by stop().
     */
    private static int port;

    /**
     * Answered objects in OID order, so that GETNEXT finds the following one.
     */
    private static final TreeMap<OID, Supplier<Variable>> OBJECTS = new TreeMap<>();

    static {
        // The suppliers run at each request, so values are current when answered, not fixed when
        // the class loads.
        OBJECTS.put(SYS_DESCR, () -> new OctetString(BuildInfo.BRANDING + " " + BuildInfo.VERSION + ", "
                + System.getProperty("os.name") + " " + System.getProperty("os.version")));
        // zeroDotZero: no registered object identifier
        OBJECTS.put(SYS_OBJECT_ID, () -> new OID("0.0"));
        // TimeTicks count hundredths of a second, hence milliseconds divided by 10; for example 65
        // 432 ms since start gives 6543 ticks.
        OBJECTS.put(SYS_UP_TIME, () -> new TimeTicks((System.currentTimeMillis() - startTime) / 10));
        // Read from the settings at every request, so a renamed device is reported without
        // restarting the agent.
        OBJECTS.put(SYS_NAME, () -> new OctetString(UserSettings.DEVICE_NAME.getString()));
    }

    /**
     * Starts the agent; does nothing when it is already running.
     */
    public static synchronized void start() {
        if (snmp != null) {
            LOG.warn("SNMP service is already running");
            return;
        }
        try {
            // The inner try only covers a failed bind on the default port; if the fallback port
            // also fails, the outer catch logs it and snmp stays null, so the agent is simply not
            // running.
            try {
                snmp = listen(DEFAULT_PORT);
            } catch (IOException ex) {
                LOG.info("Can't bind SNMP port {} ({}), using port {}", DEFAULT_PORT, ex.getMessage(), FALLBACK_PORT);
                snmp = listen(FALLBACK_PORT);
            }
            // Taken after binding, so uptime counts from when the agent could answer.
            startTime = System.currentTimeMillis();
            LOG.info("SNMP service listening on UDP port {}", port);
        } catch (IOException ex) {
            LOG.error("Can't start SNMP service", ex);
        }
    }

    /**
     * Stops the agent and frees its port.
     */
    public static synchronized void stop() {
        if (snmp == null) {
            return;
        }
        try {
            // snmp is cleared even when close fails, so a later start() is not refused.
            snmp.close();
        } catch (IOException ex) {
            LOG.error("Can't stop SNMP service", ex);
        }
        snmp = null;
        port = 0;
    }

    private static Snmp listen(int udpPort) throws IOException {
        // The all-zero IPv4 address binds the port on every local IPv4 interface.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(
                new UdpAddress(InetAddress.getByAddress(new byte[4]), udpPort));
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        // Only these two message versions get a processing model in this dispatcher.
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        Snmp result = new Snmp(dispatcher, transport);
        result.addCommandResponder(new Responder());
        // Starts receiving, so requests begin to reach the Responder; an IOException here, such as
        // a taken or forbidden port, goes back to start().
        result.listen();
        // Only reached when listen() did not throw, so port always names a bound port.
        port = udpPort;
        return result;
    }

    /**
     * Builds the answer to a GET or GETNEXT. SNMPv1 answers an unknown object with the error
     * noSuchName and the request's bindings; SNMPv2c puts noSuchObject (GET) or endOfMibView
     * (GETNEXT) in its binding.
     */
    static PDU createResponse(PDU request, boolean v1) {
        PDU response = new PDU();
        response.setType(PDU.RESPONSE);
        response.setRequestID(request.getRequestID());
        // Bindings are answered in request order, so the n-th response binding matches the n-th
        // request binding.
        List<? extends VariableBinding> bindings = request.getVariableBindings();
        for (int i = 0; i < bindings.size(); i++) {
            OID oid = bindings.get(i).getOid();
            // GETNEXT takes the first table OID strictly greater than the asked one: asking for
            // sysUpTime gives sysName, asking for the prefix 1.3.6.1.2.1.1 gives sysDescr, and
            // asking for sysName finds nothing. GET needs an exact match.
            Map.Entry<OID, Supplier<Variable>> entry = request.getType() == PDU.GETNEXT
                    ? OBJECTS.higherEntry(oid)
                    : (OBJECTS.containsKey(oid) ? Map.entry(oid, OBJECTS.get(oid)) : null);
            if (entry != null) {
                response.add(new VariableBinding(entry.getKey(), entry.getValue().get()));
            } else if (v1) {
                // SNMPv1 has no per-binding exception values, so the first unknown OID ends the
                // whole answer: a fresh PDU echoes every request binding unchanged and carries the
                // error instead.
                PDU error = new PDU();
                error.setType(PDU.RESPONSE);
                error.setRequestID(request.getRequestID());
                for (VariableBinding binding : bindings) {
                    error.add(new VariableBinding(binding.getOid(), binding.getVariable()));
                }
                error.setErrorStatus(PDU.noSuchName);
                // The error index is 1-based: a miss on the second binding (i = 1) reports index
                // 2.
                error.setErrorIndex(i + 1);
                return error;
            } else {
                // v2c marks the miss inside this binding and goes on with the remaining ones.
                response.add(new VariableBinding(oid,
                        request.getType() == PDU.GETNEXT ? Null.endOfMibView : Null.noSuchObject));
            }
        }
        return response;
    }

    private static final class Responder implements CommandResponder {
        @Override
        public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
            PDU request = event.getPDU();
            // SET and every other PDU type are dropped without an answer, which keeps the agent
            // read-only.
            if (request == null || (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT)) {
                return;
            }
            // A wrong community is dropped without an answer.
            if (event.getSecurityName() == null
                    || !COMMUNITY.equals(new String(event.getSecurityName(), StandardCharsets.US_ASCII))) {
                LOG.debug("SNMP request from {} with a wrong community ignored", event.getPeerAddress());
                return;
            }
            // The message's processing model decides how createResponse reports unknown objects.
            boolean v1 = event.getMessageProcessingModel() == MessageProcessingModel.MPv1;
            PDU response = createResponse(request, v1);
            try {
                // The answer goes back through the dispatcher with the request's own security data
                // and state reference, so it is matched to the request being answered.
                event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                        event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                        event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
                // The event is marked handled only after the response was sent.
                event.setProcessed(true);
            } catch (MessageException ex) {
                LOG.error("Can't answer SNMP request from {}", event.getPeerAddress(), ex);
            }
        }
    }
}
