/*
 * Listens for OSC messages on the port and protocol taken from user settings. It records each
 * message as the latest one and passes its address and arguments to the trigger processor as an
 * OSC_DATA event. One shared instance comes from getInstance. start first calls stop, so it also
 * works as a restart with the current settings, and isStarted only reports whether a port object
 * is held. AllMessageSelector matches every event, so this one listener receives messages for all
 * addresses.
 */
package sk.dorvedor.slideshow.osc;

import com.illposed.osc.MessageSelector;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCMessageEvent;
import com.illposed.osc.OSCMessageListener;
import com.illposed.osc.OSCSerializerAndParserBuilder;
import com.illposed.osc.transport.NetworkProtocol;
import com.illposed.osc.transport.OSCPort;
import com.illposed.osc.transport.OSCPortIn;

import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.utils.MapConstructor;

/**
 * Service that listens to messages by OSC.
 *
 */
public class OscService implements OSCMessageListener {

    private static final Logger LOG = LoggerFactory.getLogger(OscService.class);

    /**
     * Created lazily on the first getInstance call, which is synchronized so concurrent callers
     * get the same object.
     */
    private static OscService instance;

    /**
     * Null whenever no listener is held; isStarted and stop both rely on that.
     */
    private OSCPortIn portIn;
    /**
     * Replaced by a new object for every received message and null until the first one arrives.
     */
    private LastMessage lastMessage;

    public synchronized static OscService getInstance() {
        if (instance == null) {
            instance = new OscService();
        }
        return instance;
    }

    public void start() {
        // Closing the previous port first means repeated start calls rebind with fresh settings
        // and never hold two ports at once.
        stop();

        // This returns after stop has run, so calling start with OSC disabled also shuts down a
        // running listener.
        if (!UserSettings.OSC_ENABLED.getBoolean()) {
            return;
        }

        try {
            // The port-only constructor uses the wildcard address, so the listener binds on all
            // local interfaces.
            InetSocketAddress localPort = new InetSocketAddress(UserSettings.OSC_PORT.getInteger());

            // The remote side is a wildcard address with port 0, so packets from any sender are
            // accepted.
            portIn = new OSCPortIn(
                    new OSCSerializerAndParserBuilder(),
                    OSCPortIn.defaultPacketListeners(),
                    localPort,
                    new InetSocketAddress(OSCPort.generateWildcard(localPort), 0),
                    UserSettings.OSC_PROTOCOL.getEnum(NetworkProtocol.class));

            // The listener is registered before listening starts, so no early message is
            // dispatched without it.
            portIn.getDispatcher().addListener(new AllMessageSelector(), this);
            portIn.startListening();
            LOG.info("OSC listening on port {}", localPort.getPort());
        } catch (Exception ex) {
            LOG.error("Can't start OSC", ex);
        }
    }

    public void stop() {
        if (portIn != null) {
            try {
                // A failed close is only logged; the field is still cleared below, so a later
                // start can bind again.
                portIn.close();
            } catch (Exception ex) {
                LOG.error("Error while stopping OSC", ex);
            }
            portIn = null;
        }
    }

    public boolean isStarted() {
        return portIn != null;
    }

    @Override
    public void acceptMessage(OSCMessageEvent event) {
        OSCMessage message = event.getMessage();
        LOG.info("Message received: {} {}", message.getAddress(), message.getArguments());

        // Stored before triggers run, so trigger code that reads getLastMessage sees this message.
        lastMessage = new LastMessage(LocalDateTime.now(), message.getAddress(), message.getArguments());
        TriggerProcessor.evaluate(TriggerProcessor.EventCode.OSC_DATA, MapConstructor.create(
                "address", message.getAddress(),
                "args", message.getArguments()
        ));
    }

    public LastMessage getLastMessage() {
        return lastMessage;
    }

    public static class AllMessageSelector implements MessageSelector {

        @Override
        public boolean isInfoRequired() {
            // Matching needs no extra event information, because every event is accepted.
            return false;
        }

        @Override
        public boolean matches(OSCMessageEvent event) {
            return true;
        }
    }

    /**
     * Immutable snapshot of one received message: the time it was handled, its address and its
     * argument list.
     */
    public static class LastMessage {

        private final LocalDateTime timestamp;
        private final String address;
        private final List<Object> arguments;

        public LastMessage(LocalDateTime timestamp, String address, List<Object> arguments) {
            this.timestamp = timestamp;
            this.address = address;
            this.arguments = arguments;
        }

        public LocalDateTime getTimestamp() {
            return timestamp;
        }

        public String getAddress() {
            return address;
        }

        public List<Object> getArguments() {
            return arguments;
        }
    }
}
