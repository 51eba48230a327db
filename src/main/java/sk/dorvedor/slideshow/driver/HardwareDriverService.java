/*
 * Loads a JSON hardware driver definition from a fixed file, builds the transport its protocol
 * names (serial, PJLink, ArtNet or Telnet), and runs one daemon thread that repeatedly polls the
 * commands marked for polling. A single static instance serves the static methods: start()
 * replaces any previous one through stop(), and the accessors return null or throw when none
 * exists. A poll writes a request, waits on a buffer filled by the transport's read callback, and
 * maps the raw reply to a value kept in a status map. Writes lock the transport object, so a
 * command sent through sendCommand cannot be written between a poll's request and its read.
 */
package sk.dorvedor.slideshow.driver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.communication.utils.Hex;
import sk.dorvedor.slideshow.driver.HardwareDriverDefinition.Command;
import sk.dorvedor.slideshow.driver.HardwareDriverDefinition.Encoding;
import sk.dorvedor.slideshow.driver.HardwareDriverDefinition.RequestMapping;
import sk.dorvedor.slideshow.driver.HardwareDriverDefinition.ResponseMapping;
import sk.dorvedor.slideshow.driver.artnet.ArtNetService;
import sk.dorvedor.slideshow.driver.pjlink.PJLinkService;
import sk.dorvedor.slideshow.driver.telnet.TelnetService;
import sk.dorvedor.slideshow.exception.ApiException;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Sends commands to the hardware and parses the responses.
 */
public class HardwareDriverService implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(HardwareDriverService.class);
    /**
     * Set only by start() and cleared by stop(); every static method reads its state through this
     * reference.
     */
    private static HardwareDriverService instance;
    private Thread thread;
    /**
     * Cleared by stop() so the polling loop and pollAll end; stop() also interrupts the thread to
     * cut short its sleeps.
     */
    private boolean shouldRun = true;

    private final HardwareDriverDefinition driverDefinition;
    private final HardwareService hardwareService;
    /**
     * Handed to the serial, PJLink and Telnet transports as their read callback, and read by
     * readResponse during a poll.
     */
    private final ReadListener readListener = new ReadListener();
    /**
     * Maps a command name to its mapped reply value, or to null after a failed poll; guarded by
     * locking on itself because the polling thread writes it while other threads copy it.
     */
    private final Map<String, String> currentStatus = new HashMap<>();

    public HardwareDriverService(HardwareDriverDefinition driverDefinition) {
        this.driverDefinition = driverDefinition;
        final String path = driverDefinition.getCommunication().getPath();
        switch (driverDefinition.getCommunication().getProtocol()) {
            case RS232:
                hardwareService = PlatformDependentFactory.getSerialService(readListener, path,
                        driverDefinition.getCommunication().getBaudrate(),
                        driverDefinition.getCommunication().getDataBits(),
                        driverDefinition.getCommunication().getStopBits(),
                        driverDefinition.getCommunication().isParity() ? 1 : 0);
                break;
            case PJLINK:
                // The path is split as host, port and an optional third part, e.g.
                // "host:4352:secret" gives port 4352 and "secret"; without the third part an empty
                // string is passed. A missing or non-numeric port throws here, and start() logs
                // it.
                String[] parts = path.split(":");
                hardwareService = new PJLinkService(readListener, parts[0], Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
                break;
            case ARTNET:
                parts = path.split(":");
                // Universe and subnet are fixed at 0, and the configured baud rate is reused as
                // the number of fade steps ArtNetService takes to reach new channel values.
                hardwareService = new ArtNetService(parts[0], Integer.parseInt(parts[1]), 0, 0, driverDefinition.getCommunication().getBaudrate());
                break;
            case TELNET:
                parts = path.split(":");
                hardwareService = new TelnetService(readListener, parts[0], Integer.parseInt(parts[1]));
                break;
            default:
                // Thrown from the constructor, so start() catches it and leaves no instance
                // running.
                throw new RuntimeException("Unknown communication protocol: " + driverDefinition.getCommunication().getProtocol());
        }
    }

    public static void start() {
        // Without the file the method returns before stop(), so an instance that is already
        // running keeps running.
        if (!new File(FileConstants.HARDWARE_DRIVER_FILE).exists()) {
            // Not configured
            return;
        }
        // Stops and joins any earlier instance first, so its thread and transport are shut down
        // before a new transport is created.
        stop();
        LOG.info("Starting hardware driver service");
        try {
            String driver = FileUtils2.loadFileToString(FileConstants.HARDWARE_DRIVER_FILE, 20_000);
            HardwareDriverDefinition driverDefinition = JsonUtils.INSTANCE.fromJson(driver, HardwareDriverDefinition.class);
            instance = new HardwareDriverService(driverDefinition);
        } catch (Exception ex) {
            LOG.error("Can't load hardware driver definition", ex);
            return;
        }
        instance.thread = new Thread(instance, "HardwareDriverService");
        // Daemon, so the polling thread does not keep the JVM alive on its own.
        instance.thread.setDaemon(true);
        instance.thread.start();
    }

    public static void stop() {
        if (instance != null) {
            LOG.info("Stopping hardware driver service");
            instance.shouldRun = false;
            // The interrupt wakes run() from its sleep; run()'s finally block then stops the
            // transport, and join waits for that to finish.
            instance.thread.interrupt();
            try {
                instance.thread.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the instance is still cleared even though
                // the join was cut short.
                Thread.currentThread().interrupt();
            }
            instance = null;
        }
    }

    public static String getState() {
        if (instance != null) {
            return "Driver: " + instance.driverDefinition.getDriverInfo().toString()
                    + ", state: " + instance.hardwareService.getState()
                    + ", latest data: " + getCurrentStatus();
        }
        return null;
    }

    public static Map<String, String> getCurrentStatus() {
        if (instance == null) {
            return null;
        } else {
            Map<String, String> result;
            // The copy is taken under the map's lock so callers get a snapshot; transport extras
            // and the _CONNECTED flag are then added to the copy and override any same-named
            // command keys, e.g. ArtNet adds NOT_BLACKOUT.
            synchronized (instance.currentStatus) {
                result = new HashMap<>(instance.currentStatus);
            }
            result.putAll(instance.hardwareService.getAdditionalStatus());
            result.put("_CONNECTED", Boolean.toString(instance.hardwareService.isActive()));
            return result;
        }
    }

    @Override
    public void run() {
        try {
            hardwareService.start();
            try {
                // The first poll comes 5 s after the transport starts; an interrupt during this
                // wait ends run() while the finally block still stops the transport.
                Thread.sleep(5000L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
            while (shouldRun) {
                pollAll();
                try {
                    // The interval is counted from the end of a round, so the real period is the
                    // round's duration plus this value.
                    Thread.sleep(driverDefinition.getPollingInterval());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } finally {
            hardwareService.stop();
        }
    }

    public static void sendCommand(String name, String value) throws ApiException {
        if (instance == null) {
            throw new ApiException("Hardware driver is not configured", ApiException.Type.INTERNAL_SERVER_ERROR);
        }
        // Runs on the caller's thread, and only the first command with the given name is used; a
        // fixed request is sent as is, otherwise the value picks the request from the command's
        // request mappings.
        for (Command command : instance.driverDefinition.getCommands()) {
            if (command.getName().equals(name)) {
                if (command.getRequest() != null) {
                    instance.sendCommandInternal(command, command.getRequest());
                } else {
                    for (RequestMapping requestMapping : command.getRequestMapping()) {
                        if (requestMapping.getValue().equals(value)) {
                            instance.sendCommandInternal(command, requestMapping.getRequest());
                            return;
                        }
                    }
                    throw new ApiException("Request mapping '" + value + "' for name '" + name + "' was not found",
                            ApiException.Type.INTERNAL_SERVER_ERROR);
                }
                return;
            }
        }
        throw new ApiException("Command name '" + name + "' was not found", ApiException.Type.INTERNAL_SERVER_ERROR);
    }

    private void pollAll() {
        for (Command command : driverDefinition.getCommands()) {
            // Checked before each command, so stop() takes effect partway through a round instead
            // of after all polls finish.
            if (command.isPoll() && shouldRun && !Thread.currentThread().isInterrupted()) {
                pollOne(command);
            }
        }
    }

    private void pollOne(Command command) {
        try {
            String response = getOne(command);
            synchronized (currentStatus) {
                // A failed poll stores null, so the key still appears in the status with no value.
                currentStatus.put(command.getName(), response);
            }
        } catch (InterruptedException ex) {
            // The flag is restored and the previous value stays in place; pollAll then skips the
            // remaining commands.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Gets data for given command.
     * @return null if it failed given number of times
     */
    private String getOne(Command command) throws InterruptedException {
        Exception exception = null;
        // Each attempt repeats the full write and read; with maxRetries at zero or below nothing
        // is sent, an error is logged and null is returned.
        for (int i = 0; i < command.getMaxRetries(); i++) {
            try {
                synchronized (hardwareService) {
                    // Stale bytes are dropped before writing so a late reply to an earlier request
                    // is not taken as the answer to this one.
                    readListener.discardData();
                    writeCommand(command.getRequest());
                    // Discarding, writing and reading all happen under one lock on the transport,
                    // so no other write can slip in between them.
                    return readResponse(command);
                }
            } catch (InterruptedException ex) {
                throw ex;
            } catch (Exception ex) {
                exception = ex;
            }
        }
        // Only the last attempt's exception is logged; ApiException and NumberFormatException are
        // logged as warnings without a stack trace, others as errors with one.
        if (exception instanceof ApiException || exception instanceof NumberFormatException) {
            LOG.warn("Can't poll command '{}' with request '{}': {}", command.getName(), command.getRequest(), exception.toString());
        } else {
            LOG.error("Can't poll command '{}' with request '{}'", command.getName(), command.getRequest(), exception);
        }
        return null;
    }

    /**
     * Sends command to the target device.
     * @param requestCommand Command definition
     * @param request        Command that should be sent
     * @throws ApiException if writing failed
     */
    private void sendCommandInternal(Command requestCommand, String request) throws ApiException {
        // The write does not wait for a reply; any reply stays in the buffer until the next poll
        // discards it.
        writeCommand(request);

        String commandName = requestCommand.getName();
        // If the command ends with _SET, try to find the corresponding command that ends with _GET
        if (commandName.endsWith("_SET")) {
            // A name such as "VOLUME_SET" becomes "VOLUME_GET", and every polled command with that
            // name is re-polled immediately, after the set command's wait interval, so the status
            // reflects the change before the next round; the caller blocks until this completes.
            commandName = commandName.substring(0, commandName.length() - 4) + "_GET";
            for (Command responseCommand : driverDefinition.getCommands()) {
                if (responseCommand.isPoll() && responseCommand.getName().equals(commandName)) {
                    // Wait if requested
                    if (requestCommand.getWaitInterval() > 0) {
                        try {
                            Thread.sleep(requestCommand.getWaitInterval());
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                    pollOne(responseCommand);
                }
            }
        }
    }

    private void writeCommand(String command) throws ApiException {
        boolean result;
        synchronized (hardwareService) {
            // TEXT sends the request's UTF-8 bytes and HEX decodes the request from hex digits;
            // the lock is reentrant, so getOne can call this while already holding it.
            switch (driverDefinition.getEncoding()) {
                case TEXT:
                    result = hardwareService.writeMessage(command.getBytes(StandardCharsets.UTF_8));
                    break;
                case HEX:
                    result = hardwareService.writeMessage(Hex.decodeHex(command));
                    break;
                default:
                    throw new ApiException("Unknown encoding: " + driverDefinition.getEncoding(),
                            ApiException.Type.INTERNAL_SERVER_ERROR);
            }
        }
        // A transport that reports the write as not sent is turned into an ApiException, which
        // getOne counts as a failed attempt.
        if (!result) {
            throw new ApiException("Command couldn't be sent from the player to the target device",
                    ApiException.Type.INTERNAL_SERVER_ERROR);
        }
    }

    private String readResponse(Command command) throws ApiException, InterruptedException {
        boolean isHex = driverDefinition.getEncoding() == Encoding.HEX;
        // Waits up to the command's timeout; after a timeout the data is empty.
        byte[] data = readListener.getData(command.getTimeout());
        String response;
        if (isHex) {
            response = Hex.encodeHexString(data);
        } else {
            response = new String(data, StandardCharsets.UTF_8);
        }

        // Find the response mapping based on the received data
        for (ResponseMapping responseMapping : command.getResponseMapping()) {
            // Hex replies are compared ignoring case, so a mapping of "0A" matches a reply encoded
            // as "0a"; text replies must match exactly. The mapped value, not the raw reply, is
            // returned.
            if (isHex ? responseMapping.getResponse().equalsIgnoreCase(response)
                    : responseMapping.getResponse().equals(response)) {
                return responseMapping.getValue();
            }
        }

        throw new ApiException("No response mapping found for response '" + response + "'", ApiException.Type.INTERNAL_SERVER_ERROR);

    }

    /**
     * Listener for data from the hardware service.
     * Stores data in a buffer.
     */
    private static class ReadListener implements HardwareService.ReadListener {
        /**
         * Each delivery replaces the buffer instead of appending to it, so a reader sees only the
         * most recent chunk.
         */
        private final Object lock = new Object();
        private byte[] buffer = new byte[0];

        @Override
        public void onNewData(final byte[] data) {
            synchronized (lock) {
                buffer = data;
                lock.notifyAll();
            }
        }

        /**
         * Gets data from buffer, waits for data if no data are in the buffer.
         * @param timeout maximal time to wait for the data
         */
        public byte[] getData(final int timeout) throws InterruptedException {
            byte[] result;
            synchronized (lock) {
                if (buffer.length == 0) {
                    // A single wait with no loop: it returns after a notify, the timeout or a
                    // spurious wakeup, possibly with an empty buffer; a timeout of 0 waits until
                    // data arrives.
                    lock.wait(timeout);
                }
                result = buffer;
                // The buffer is reset so each chunk is handed to only one reader.
                buffer = new byte[0];
            }
            return result;
        }

        /**
         * Discards all data from buffer.
         */
        public void discardData() {
            synchronized (lock) {
                buffer = new byte[0];
            }
        }
    }
}
