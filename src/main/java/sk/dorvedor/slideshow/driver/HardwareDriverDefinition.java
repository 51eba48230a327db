/*
 * Lays out the device driver definition as nested holder classes whose field names match the keys
 * of the definition file. Fields have no setters. Their initial values are what the getters return
 * when nothing else was assigned: empty info, default serial settings, TEXT encoding, a 10 second
 * poll and no commands. A command has either one fixed request or a value-to-request list. A
 * polled command has its replies turned back into values through response mappings.
 */
package sk.dorvedor.slideshow.driver;

import java.util.ArrayList;
import java.util.List;

/**
 * Driver definition read from the JSON file {@link sk.dorvedor.slideshow.FileConstants#HARDWARE_DRIVER_FILE}:
 * how to reach the device, how requests and responses are encoded and which commands it knows.
 * <p>
 * Example: {"driverInfo": {"name": "Projector"}, "communication": {"protocol": "PJLINK", "path": "10.0.0.5:4352"},
 * "encoding": "TEXT", "commands": [{"name": "POWER_GET", "poll": true, "request": "%1POWR ?",
 * "responseMapping": [{"response": "%1POWR=1", "value": "ON"}]}]}
 */
public class HardwareDriverDefinition {

    /**
     * Both nested objects exist from the start, so getDriverInfo and getCommunication never return
     * null unless something replaces them.
     */
    private DriverInfo driverInfo = new DriverInfo();
    private Communication communication = new Communication();
    /**
     * How requests and responses are written in the definition.
     */
    private Encoding encoding = Encoding.TEXT;
    /**
     * Pause between two polling rounds in milliseconds.
     */
    private long pollingInterval = 10_000L;
    /**
     * An empty list, not null, so a definition without commands can still be iterated.
     */
    private List<Command> commands = new ArrayList<>();

    public DriverInfo getDriverInfo() {
        return driverInfo;
    }

    public Communication getCommunication() {
        return communication;
    }

    public Encoding getEncoding() {
        return encoding;
    }

    public long getPollingInterval() {
        return pollingInterval;
    }

    public List<Command> getCommands() {
        return commands;
    }

    /**
     * Transport used to reach the device.
     */
    public enum Protocol {
        /**
         * The constant names are what the definition file writes, for example "PJLINK" in the
         * class example.
         */
        RS232, PJLINK, ARTNET, TELNET
    }

    /**
     * TEXT requests and responses are UTF-8 text. HEX requests and responses are hex digits of raw
     * bytes, for example "aa11fe".
     */
    public enum Encoding {
        TEXT, HEX
    }

    /**
     * Descriptive data of the driver, shown in the driver state.
     */
    public static class DriverInfo {
        /**
         * These fields have no getters, so toString is the only way they are read out.
         */
        private String name;
        private String manufacturer;
        private String model;
        private String version;

        @Override
        public String toString() {
            return "{name=" + name + ", manufacturer=" + manufacturer + ", model=" + model + ", version=" + version + '}';
        }
    }

    /**
     * Connection settings. The path is the serial port (for example "/dev/ttyUSB0" or "COM3") for
     * RS232 and "host:port" for network protocols ("host:port:password" for PJLink). The serial
     * fields are used by RS232 only; ARTNET takes the baud rate as its number of fade steps.
     */
    public static class Communication {
        /**
         * The protocol has no default and stays null unless the definition names one.
         */
        private Protocol protocol;
        private String path;
        /**
         * The defaults amount to 9600 baud, 8 data bits, 1 stop bit and no parity.
         */
        private int baudrate = 9600;
        private int dataBits = 8;
        private int stopBits = 1;
        private boolean parity;

        public Protocol getProtocol() {
            return protocol;
        }

        public String getPath() {
            return path;
        }

        public int getBaudrate() {
            return baudrate;
        }

        public int getDataBits() {
            return dataBits;
        }

        public int getStopBits() {
            return stopBits;
        }

        public boolean isParity() {
            return parity;
        }
    }

    /**
     * One named command. A command has either a fixed request, or request mappings that pick the
     * request by the value given to the command. Polled commands are sent every polling round and
     * their response is turned into a value through the response mappings.
     */
    public static class Command {
        private String name;
        private boolean poll;
        /**
         * A fixed request such as "%1POWR ?" is sent as it is. With HEX encoding it holds hex
         * digits, for example "aa11fe".
         */
        private String request;
        private List<RequestMapping> requestMapping = new ArrayList<>();
        private List<ResponseMapping> responseMapping = new ArrayList<>();
        /**
         * Time to wait for a response in milliseconds.
         */
        private int timeout = 2000;
        /**
         * Number of attempts of a poll.
         */
        private int maxRetries = 3;
        /**
         * Pause in milliseconds between a _SET command and the refresh of its _GET command.
         */
        private int waitInterval;

        public String getName() {
            return name;
        }

        public boolean isPoll() {
            return poll;
        }

        public String getRequest() {
            return request;
        }

        public List<RequestMapping> getRequestMapping() {
            return requestMapping;
        }

        public List<ResponseMapping> getResponseMapping() {
            return responseMapping;
        }

        public int getTimeout() {
            return timeout;
        }

        /**
         * The default of 3 attempts applies to polls only.
         */
        public int getMaxRetries() {
            return maxRetries;
        }

        /**
         * The default of 0 means the refresh of the _GET command follows the _SET command with no
         * pause.
         */
        public int getWaitInterval() {
            return waitInterval;
        }
    }

    /**
     * Value given to a command, and the request sent for it.
     */
    public static class RequestMapping {
        private String value;
        private String request;

        public String getValue() {
            return value;
        }

        public String getRequest() {
            return request;
        }
    }

    /**
     * Response received from the device, and the value it stands for.
     */
    public static class ResponseMapping {
        private String response;
        private String value;

        /**
         * In the class example, the response "%1POWR=1" stands for the value "ON".
         */
        public String getResponse() {
            return response;
        }

        public String getValue() {
            return value;
        }
    }
}
