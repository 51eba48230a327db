/*
 * Runs an OSC receiver as one shared instance, configured from user settings. start() closes any
 * open port first, then returns if OSC is disabled; otherwise it binds the configured local port
 * and protocol and accepts senders from any address. It registers this object for every incoming
 * message, then starts listening. Each received message is logged and stored with its local
 * receive time as the last message. It is also passed to TriggerProcessor as an OSC_DATA event
 * that carries the message address and argument list.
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
 * OSC service implemented using com.illposed.osc:javaosc-core library.
 */
public class OscService implements OSCMessageListener {
    private static final Logger LOG = LoggerFactory.getLogger(OscService.class);
    /**
     * Created lazily by getInstance(); the method is synchronized so concurrent first calls still
     * produce a single instance.
     */
    private static OscService instance;

    private OSCPortIn portIn;
    /**
     * Null until the first message arrives, then replaced by every message, so it only ever holds
     * the most recent one.
     */
    private LastMessage lastMessage;

    public static synchronized OscService getInstance() {
        if (instance == null) {
            instance = new OscService();
        }
        return instance;
    }

    public void start() {
        // Closing first lets start() also act as a restart that picks up changed settings, instead
        // of leaving an old port bound.
        stop();
        if (!UserSettings.OSC_ENABLED.getBoolean()) {
            return;
        }

        try {
            // Built from a port number alone, so it binds the wildcard local address; a port
            // outside 0 to 65535 throws IllegalArgumentException, which the catch below logs.
            InetSocketAddress localPort = new InetSocketAddress(UserSettings.OSC_PORT.getInteger());
            portIn = new OSCPortIn(
                new OSCSerializerAndParserBuilder(),
                OSCPortIn.defaultPacketListeners(),
                localPort,
                // Accept messages from any remote address
                new InetSocketAddress(OSCPort.generateWildcard(localPort), 0),
                UserSettings.OSC_PROTOCOL.getEnum(NetworkProtocol.class));

            // The selector matches every address, so every incoming message reaches acceptMessage.
            portIn.getDispatcher().addListener(new AllMessageSelector(), this);
            portIn.startListening();
            LOG.info("OSC listening on port {}", localPort.getPort());
        } catch (Exception ex) {
            // Startup failures are only logged, so callers continue with OSC off rather than
            // failing.
            LOG.error("Can't start OSC", ex);
        }
    }

    public void stop() {
        if (portIn != null) {
            try {
                portIn.close();
            } catch (Exception ex) {
                LOG.error("Error while stopping OSC", ex);
            }
            // Cleared even when close throws, so isStarted() reports false and a later stop() does
            // not close the same port again.
            portIn = null;
        }
    }

    /**
     * @return true if OSC is started and listening on port
     */
    public boolean isStarted() {
        return portIn != null;
    }

    @Override
    public void acceptMessage(OSCMessageEvent event) {
        OSCMessage message = event.getMessage();
        LOG.info("Message received: {} {}", message.getAddress(), message.getArguments());
        lastMessage = new LastMessage(
            LocalDateTime.now(),
            message.getAddress(),
            message.getArguments());

        // Triggers receive a map with the "address" string and the "args" argument list.
        TriggerProcessor.evaluate(TriggerProcessor.EventCode.OSC_DATA, MapConstructor.create(
            "address", message.getAddress(),
            "args", message.getArguments()
        ));
    }

    public LastMessage getLastMessage() {
        return lastMessage;
    }

    /**
     * Matches unconditionally and reports that it needs no extra message info, so the dispatcher
     * forwards each message as is.
     */
    public static class AllMessageSelector implements MessageSelector {
        @Override
        public boolean isInfoRequired() {
            return false;
        }

        @Override
        public boolean matches(OSCMessageEvent messageEvent) {
            return true;
        }
    }

    /**
     * Holds the time, address and arguments of one received message; the argument list is stored
     * as the reference passed in.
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
