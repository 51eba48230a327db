package sk.dorvedor.slideshow;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.MapConstructor;

/**
 * Class for sending messages between application and windows service.
 */
public class ServiceConnector {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceConnector.class);

    private static final String SERVICE_ADDRESS = "127.0.0.42";
    private static final int SERVICE_PORT = 59678;

    public static boolean updateApp(String filePath) throws Exception {
        return sendMessage(MapConstructor.create(
                "operation", "update",
                "filePath", filePath
        ));
    }

    public static void ping() {
        try {
            Map<String, Object> request = MapConstructor.create(
                    "operation", "ping",
                    "watchdogEnabled", UserSettings.WATCHDOG_SERVICE_ENABLED.getBoolean(),
                    "pid", ProcessHandle.current().pid()
            );
            sendMessage(request);
        } catch (Exception ex) {
            LOG.trace("Can't ping background service: {}", ex.toString());
        }
    }

    public static boolean reboot() throws Exception {
        return sendMessage(Collections.singletonMap("operation", "reboot"));
    }

    private static boolean sendMessage(Map<String, Object> message) throws IOException {
        try (Socket socket = new Socket()) {
            // Connecting gives up after 1 s and reading the reply after 60 s. The JSON is written
            // with no length prefix or delimiter. Only a reply byte of 1 counts as success, so a
            // closed stream (-1) or any other byte returns false.
            socket.setSoTimeout(60000);
            socket.connect(new InetSocketAddress(SERVICE_ADDRESS, SERVICE_PORT), 1000);
            socket.getOutputStream().write(
                    JsonUtils.INSTANCE.toJson(message).getBytes(StandardCharsets.UTF_8)
            );
            return socket.getInputStream().read() == 1;
        }
    }
}
