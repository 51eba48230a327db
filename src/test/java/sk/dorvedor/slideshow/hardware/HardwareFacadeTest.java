/*
 * Tests screen power switching by running this class's main in a child JVM whose PATH starts with
 * a temp folder of fake xset and su scripts. The fake xset logs every argument line to a calls
 * file and keeps the DPMS state in a state file. The child switches the screen and prints POWER=
 * lines. The parent then compares those lines and the call log with the expected sequence.
 */
package sk.dorvedor.slideshow.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.utils.Shell;

/**
 * Screen power through the facade the player gets from HardwareFacadeHolder. The facade shells out to
 * xset, so it runs in a child JVM with a fake xset first on its PATH (a JVM can't change its own PATH).
 */
class HardwareFacadeTest {

    @TempDir
    Path bin;

    @Test
    void screenGoesOffAndOnThroughXsetAndAFailedSwitchKeepsTheLastState() throws Exception {
        // The fake tools are /bin/sh scripts, so the test is skipped on Windows.
        Assumptions.assumeFalse(Shell.IS_WINDOWS);
        // Keeps the DPMS state in a file; "nodpms" makes it answer as an X server without DPMS does
        script("xset", """
                d=$(dirname "$0"); echo "$*" >> "$d/calls"
                if [ -e "$d/nodpms" ]; then echo "server does not have extension for dpms option" >&2; exit 0; fi
                case "$*" in
                  q) echo "  Monitor is $(cat "$d/state" 2>/dev/null || echo On)" ;;
                  "dpms force off") echo Off > "$d/state" ;;
                  "dpms force on") echo On > "$d/state" ;;
                esac""");
        // This su exits 1 at once, so no su call from the child reaches the real one.
        script("su", "exit 1"); // no root

        // The child runs with the same java binary and classpath. xset.dir tells main where to
        // drop the nodpms marker, and the arguments are the steps run in order.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dxset.dir=" + bin, HardwareFacadeTest.class.getName(),
                "off", "on", "nodpms", "off").redirectErrorStream(true);
        // Putting bin first makes the fake xset and su win over the system copies.
        builder.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        Process process = builder.start();
        // All output is read before waiting, so the child can't stall on a full pipe. readAllBytes
        // returns when the child closes its output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false if the child is still running after 15 s.
        assertTrue(process.waitFor(15, TimeUnit.SECONDS));

        // Once nodpms exists, the fake xset prints an error and leaves the state at On. The final
        // off therefore still reads back true. The full output is the failure message.
        assertEquals(List.of("POWER=false", "POWER=true", "POWER=true"),
                output.lines().filter(line -> line.startsWith("POWER=")).toList(), output);
        // Each switch is followed by a "q" query from getScreenPower. The last "dpms force off" is
        // still logged, because the script logs before it checks for nodpms.
        assertEquals(List.of("dpms force off", "q", "dpms force on", "q", "dpms force off", "q"),
                Files.readAllLines(bin.resolve("calls")));
    }

    private void script(String name, String body) throws Exception {
        Path file = bin.resolve(name);
        // The shebang lets the OS run the file through /bin/sh when it is found on PATH.
        Files.writeString(file, "#!/bin/sh\n" + body + "\n");
        // setExecutable returns false if the permission can't be set, and without it the PATH
        // lookup would skip the script.
        assertTrue(file.toFile().setExecutable(true));
    }

    /**
     * Child JVM: switches the screen as each argument says and prints the state the facade reads back.
     */
    public static void main(String[] args) throws Exception {
        // The cast expects the holder to hand back a ScreenPowerEditFacade; any other facade fails
        // here with ClassCastException.
        ScreenPowerEditFacade facade = (ScreenPowerEditFacade) HardwareFacadeHolder.getInstance();
        for (String arg : args) {
            if (arg.equals("nodpms")) {
                // createFile throws if the marker already exists, so "nodpms" may appear only once
                // among the arguments.
                Files.createFile(Path.of(System.getProperty("xset.dir"), "nodpms"));
            } else {
                // Any argument other than "on", "off" included, switches the screen off.
                facade.setScreenPower(arg.equals("on"));
                System.out.println("POWER=" + facade.getScreenPower());
            }
        }
    }
}
