/*
 * Reads and switches the screen's power and brightness by running operating-system commands
 * through Shell, picking X11 tools (xset, xrandr) or PowerShell scripts by Shell.IS_WINDOWS. Each
 * public method builds a command string and passes it to run, which only reports success, or to
 * runWithOutput, whose standard output is then matched against one of the patterns below. The one
 * piece of shared state is screenPower: getScreenPower refreshes it from xset, and setScreenPower
 * updates it only after a successful command. Failures never throw; they are logged and become
 * false, null or an unchanged state.
 */
package sk.dorvedor.slideshow.hardware;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.utils.Shell;

/**
 * Screen power and brightness of a desktop computer.
 * <p>
 * On Linux (X11) the screen is switched through DPMS with "xset dpms force on/off" and its state
 * read from "xset q"; the brightness is the xrandr brightness of every connected output. On
 * Windows the screen is switched by the SC_MONITORPOWER system command sent through PowerShell,
 * and the brightness is read and set through WMI (WmiMonitorBrightness), which only built-in and
 * DDC/CI capable displays support.
 * <p>
 * Where the state can't be read (Windows, or X without DPMS), the last state set here is
 * reported; the screen is taken as on when the player starts.
 */
public class DesktopHardwareFacade implements ScreenPowerEditFacade {

    private static final Logger LOG = LoggerFactory.getLogger(DesktopHardwareFacade.class);
    /**
     * Passed as the timeout of every command run by run and runWithOutput.
     */
    private static final int TIMEOUT = 10_000;
    /**
     * Finds the state line of "xset q", e.g. "Monitor is On" or "Monitor is in Standby"; group 1
     * is the state word.
     */
    private static final Pattern MONITOR_STATE = Pattern.compile("Monitor is (?:in )?(\\w+)");
    /**
     * Group 1 is xrandr's brightness factor, e.g. "0.80"; getScreenBrightness reads only the first
     * match, so only the first output counts.
     */
    private static final Pattern XRANDR_BRIGHTNESS = Pattern.compile("Brightness:\\s*([0-9.]+)");
    /**
     * Multiline, so ^ matches at every line; "HDMI-1 connected ..." yields "HDMI-1", while
     * "disconnected" lines don't match because the space must be followed by "connected".
     */
    private static final Pattern XRANDR_OUTPUT = Pattern.compile("(?m)^(\\S+) connected");
    /**
     * Matches the marker line printed by WINDOWS_GET_BRIGHTNESS.
     */
    private static final Pattern WINDOWS_BRIGHTNESS = Pattern.compile("BRIGHTNESS=(\\d+)");

    /**
     * PowerShell function which sends SC_MONITORPOWER (0xF170) in WM_SYSCOMMAND (0x0112) to all
     * windows (0xFFFF); the argument 2 turns the screen off and -1 turns it on.
     */
    private static final String WINDOWS_MONITOR_POWER = "$user32 = Add-Type -Name User32 -Namespace SlideshowScreen -PassThru"
            + " -MemberDefinition '[DllImport(\"user32.dll\")] public static extern int SendMessage(int hWnd, int hMsg, int wParam, int lParam);';"
            + " $user32::SendMessage(0xFFFF, 0x0112, 0xF170, %d) | Out-Null";
    /**
     * Prints "BRIGHTNESS=n" for the first monitor WMI returns, and nothing if there is none, which
     * makes getScreenBrightness return null.
     */
    private static final String WINDOWS_GET_BRIGHTNESS = "$b = Get-CimInstance -Namespace root/WMI -ClassName WmiMonitorBrightness"
            + " | Select-Object -First 1; if ($b) { Write-Output ('BRIGHTNESS=' + $b.CurrentBrightness) }";
    /**
     * The %d is filled in with the percentage; the method is invoked on every instance the query
     * returns.
     */
    private static final String WINDOWS_SET_BRIGHTNESS = "Get-CimInstance -Namespace root/WMI -ClassName WmiMonitorBrightnessMethods"
            + " | Invoke-CimMethod -MethodName WmiSetBrightness -Arguments @{Timeout = 1; Brightness = %d} | Out-Null";

    /**
     * Starts as true; volatile, so a value written by one thread is seen by the others.
     */
    private volatile boolean screenPower = true;

    @Override
    public Boolean getScreenPower() {
        // On Windows nothing is read, so the value last set by setScreenPower (or the initial
        // true) is returned.
        if (!Shell.IS_WINDOWS) {
            String output = runWithOutput("xset q");
            // When xset fails or prints no state line, the previous value is kept rather than
            // replaced.
            if (output != null) {
                Matcher matcher = MONITOR_STATE.matcher(output);
                if (matcher.find()) {
                    // Standby and Suspend count as off
                    screenPower = matcher.group(1).equalsIgnoreCase("On");
                }
            }
        }
        // Never null here, although the interface allows null.
        return screenPower;
    }

    @Override
    public void setScreenPower(final boolean on) {
        LOG.info("Turning screen {}", on ? "on" : "off");
        boolean success;
        if (Shell.IS_WINDOWS) {
            // Locale.ROOT keeps the formatted argument as plain ASCII digits in any default
            // locale.
            success = run(powerShell(String.format(Locale.ROOT, WINDOWS_MONITOR_POWER, on ? -1 : 2)));
        } else {
            success = run("xset dpms force " + (on ? "on" : "off"));
        }
        // The state changes only on success, so after a failed attempt getScreenPower still
        // reports the earlier state wherever it can't be read back.
        if (success) {
            screenPower = on;
        } else {
            LOG.warn("Can't turn screen {}", on ? "on" : "off");
        }
    }

    @Override
    public Integer getScreenBrightness() {
        if (Shell.IS_WINDOWS) {
            String output = runWithOutput(powerShell(WINDOWS_GET_BRIGHTNESS));
            if (output != null) {
                Matcher matcher = WINDOWS_BRIGHTNESS.matcher(output);
                if (matcher.find()) {
                    return Integer.parseInt(matcher.group(1));
                }
            }
        } else {
            String output = runWithOutput("xrandr --verbose");
            if (output != null) {
                Matcher matcher = XRANDR_BRIGHTNESS.matcher(output);
                if (matcher.find()) {
                    // The factor is scaled to percent and rounded, e.g. "0.80" gives 80 and "1.0"
                    // gives 100.
                    return (int) Math.round(Double.parseDouble(matcher.group(1)) * 100);
                }
            }
        }
        // Reached when the command failed or its output had no brightness line.
        return null;
    }

    @Override
    public void setScreenBrightness(final int brightness) {
        LOG.info("Setting screen brightness to {} %", brightness);
        if (Shell.IS_WINDOWS) {
            // The result of run is not checked here; a failure only shows in run's log.
            run(powerShell(String.format(Locale.ROOT, WINDOWS_SET_BRIGHTNESS, brightness)));
        } else {
            // Every output listed as connected gets the same brightness; if the query fails,
            // nothing is changed.
            String output = runWithOutput("xrandr --query");
            if (output == null) {
                return;
            }
            Matcher matcher = XRANDR_OUTPUT.matcher(output);
            while (matcher.find()) {
                // The percentage becomes xrandr's factor, e.g. 75 gives "0.75"; Locale.ROOT keeps
                // a dot as the decimal separator, and the value is not clamped, so 150 gives
                // "1.50".
                run("xrandr --output " + matcher.group(1) + " --brightness "
                        + String.format(Locale.ROOT, "%.2f", brightness / 100.0));
            }
        }
    }

    /**
     * The script goes Base64-encoded (UTF-16LE), so no quotes have to pass through cmd.
     */
    private static String powerShell(final String script) {
        // -EncodedCommand takes Base64 of UTF-16LE text, so the script needs no escaping on the
        // command line.
        return "powershell -NoProfile -NonInteractive -EncodedCommand "
                + Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
    }

    /**
     * xset reports a missing DPMS extension only on stderr and still exits with 0, so any error
     * output counts as a failure too.
     *
     * @return true if the command succeeded
     */
    private static boolean run(final String cmd) {
        try {
            Shell.Response response = Shell.processWithOutput(cmd, false, TIMEOUT);
            // Both a zero exit code and blank stderr are required.
            if (response.getResult() == 0 && response.getStderr().isBlank()) {
                return true;
            }
            // Only the first line of stderr is logged; a blank stderr logs an empty string.
            LOG.warn("Command '{}' failed with code {}: {}", cmd, response.getResult(), response.getStderr().trim().split("\\R", 2)[0]);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller can still see it; the command counts as
            // failed.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            LOG.warn("Can't run '{}': {}", cmd, ex.toString());
        }
        return false;
    }

    /**
     * @return standard output, or null if the command failed
     */
    private static String runWithOutput(final String cmd) {
        try {
            Shell.Response response = Shell.processWithOutput(cmd, false, TIMEOUT);
            // Unlike run, stderr is ignored here, so output that comes with warnings is still
            // returned.
            if (response.getResult() == 0) {
                return response.getStdout();
            }
            LOG.trace("Command '{}' failed: {}", cmd, response);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            LOG.trace("Can't run '{}': {}", cmd, ex.toString());
        }
        return null;
    }
}
