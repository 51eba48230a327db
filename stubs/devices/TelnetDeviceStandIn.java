/*
 * Stand-in for a display controlled over a plain TCP (telnet) control port (a device, not rebuilt).
 * It answers on 127.0.0.1 at the port the caller sets. Commands are text lines ended by CR, LF or
 * both; each reply is one line ended by CR LF:
 *   "POWER ON" / "POWER OFF"  -> "OK"
 *   "POWER?"                  -> "POWER ON" or "POWER OFF"
 *   "INPUT <name>"            -> "OK"
 *   "INPUT?"                  -> "INPUT <name>"
 *   anything else             -> "ERROR"
 *
 * Run: java devices.TelnetDeviceStandIn [port]   (port 2323 by default)
 */
package devices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A display with power and input commands on a line-based TCP control port.
 */
public class TelnetDeviceStandIn extends DeviceStandIn {

    private volatile String input = "HDMI1";

    public static void main(final String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2323;
        TelnetDeviceStandIn device = new TelnetDeviceStandIn();
        System.out.println("Telnet stand-in listening on 127.0.0.1:" + device.start(port));
    }

    @Override
    protected void serve(final Socket socket) {
        try (socket; BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            OutputStream out = socket.getOutputStream();
            String line;
            // readLine ends a line at CR, LF or CR LF
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                lastCommand = line;
                out.write((answer(line) + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException ex) {
            // connection ended
        }
    }

    private String answer(final String command) {
        String upper = command.toUpperCase();
        if (upper.equals("POWER ON") || upper.equals("POWER OFF")) {
            powerOn = upper.equals("POWER ON");
            return "OK";
        } else if (upper.equals("POWER?")) {
            return powerOn ? "POWER ON" : "POWER OFF";
        } else if (upper.equals("INPUT?")) {
            return "INPUT " + input;
        } else if (upper.startsWith("INPUT ") && upper.length() > 6) {
            input = command.substring(6).trim();
            return "OK";
        }
        return "ERROR";
    }
}
