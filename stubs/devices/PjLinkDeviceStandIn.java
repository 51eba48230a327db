/*
 * Stand-in for a projector controlled by PJLink class 1 (a device, not rebuilt). It answers on
 * 127.0.0.1 at the port the caller sets, as the PJLink protocol says: the greeting "PJLINK 0", or
 * "PJLINK 1 <random>" when a password is set (then the first command must start with the MD5 hex
 * digest of the random text and the password, otherwise "PJLINK ERRA" and the connection closes),
 * commands and replies ended by CR, and an idle connection closed after 30 s.
 *
 * Run: java devices.PjLinkDeviceStandIn [port] [password]   (port 4352 by default)
 */
package devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A PJLink class 1 projector with power, input, AV mute, error status, lamp and information
 * queries. Power changes at once (no warm-up or cooling).
 */
public class PjLinkDeviceStandIn extends DeviceStandIn {

    private static final int IDLE_TIMEOUT = 30_000;

    private final String password;
    private final SecureRandom random = new SecureRandom();
    private volatile String input = "31";
    private volatile String avMute = "30";

    /**
     * @param password password, or null or empty for no authentication
     */
    public PjLinkDeviceStandIn(final String password) {
        this.password = password == null ? "" : password;
    }

    public static void main(final String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4352;
        PjLinkDeviceStandIn device = new PjLinkDeviceStandIn(args.length > 1 ? args[1] : null);
        System.out.println("PJLink stand-in listening on 127.0.0.1:" + device.start(port));
    }

    @Override
    protected void serve(final Socket socket) {
        try (socket) {
            socket.setSoTimeout(IDLE_TIMEOUT);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String expectedDigest = null;
            if (password.isEmpty()) {
                send(out, "PJLINK 0");
            } else {
                byte[] bytes = new byte[4];
                random.nextBytes(bytes);
                String challenge = HexFormat.of().formatHex(bytes);
                expectedDigest = DigestUtils.md5Hex(challenge + password);
                send(out, "PJLINK 1 " + challenge);
            }
            String line;
            while ((line = readLine(in)) != null) {
                if (expectedDigest != null) {
                    if (line.length() < 32 || !line.substring(0, 32).equalsIgnoreCase(expectedDigest)) {
                        send(out, "PJLINK ERRA");
                        return;
                    }
                    line = line.substring(32);
                    expectedDigest = null;
                }
                lastCommand = line;
                send(out, answer(line));
            }
        } catch (SocketTimeoutException ex) {
            // idle connection closed, as a projector does
        } catch (IOException ex) {
            // connection ended
        }
    }

    /**
     * Answers one command such as "%1POWR 1" or "%1POWR ?".
     */
    private String answer(final String command) {
        if (command.length() < 7 || !command.startsWith("%1") || command.charAt(6) != ' ') {
            String head = command.length() >= 6 ? command.substring(0, 6) : command;
            return head + "=ERR1";
        }
        String name = command.substring(2, 6).toUpperCase();
        String param = command.substring(7).trim();
        String prefix = "%1" + name + "=";
        boolean query = param.equals("?");
        switch (name) {
            case "POWR":
                if (query) {
                    return prefix + (powerOn ? "1" : "0");
                } else if (param.equals("1") || param.equals("0")) {
                    powerOn = param.equals("1");
                    return prefix + "OK";
                }
                return prefix + "ERR2";
            case "INPT":
                if (!powerOn) {
                    return prefix + "ERR3";
                } else if (query) {
                    return prefix + input;
                } else if (param.matches("[1-5][1-9]")) {
                    // Every two-digit input with a type of 1 to 5 and a number of 1 to 9 is
                    // stored, though INST lists only 11, 31 and 32; a PJLink projector answers
                    // ERR2 for an input it does not have.
                    input = param;
                    return prefix + "OK";
                }
                return prefix + "ERR2";
            case "AVMT":
                if (!powerOn) {
                    return prefix + "ERR3";
                } else if (query) {
                    return prefix + avMute;
                } else if (param.matches("[123][01]")) {
                    avMute = param;
                    return prefix + "OK";
                }
                return prefix + "ERR2";
            case "ERST":
                // Always reports no error, whatever the state; a PJLink projector reports its fan,
                // lamp, temperature, cover, filter and other errors in these six digits.
                return query ? prefix + "000000" : prefix + "ERR2";
            case "LAMP":
                // Lamp hours are fixed at 1200 and never grow; only the lamp on/off flag follows
                // the power state.
                return query ? prefix + "1200 " + (powerOn ? "1" : "0") : prefix + "ERR2";
            case "INST":
                return query ? prefix + "11 31 32" : prefix + "ERR2";
            case "NAME":
                return query ? prefix + "StandIn" : prefix + "ERR2";
            case "INF1":
                return query ? prefix + "StandIn" : prefix + "ERR2";
            case "INF2":
                return query ? prefix + "Projector" : prefix + "ERR2";
            case "INFO":
                return query ? prefix + "PJLink stand-in" : prefix + "ERR2";
            case "CLSS":
                return query ? prefix + "1" : prefix + "ERR2";
            default:
                return prefix + "ERR1";
        }
    }

    private static void send(final OutputStream out, final String line) throws IOException {
        out.write((line + "\r").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String readLine(final InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\r') {
                return line.toString(StandardCharsets.UTF_8);
            }
            if (b != '\n') {
                line.write(b);
            }
        }
        return null;
    }
}
