/*
 * Registers GPIO pins as inputs through the Linux sysfs interface and, on each run, polls every
 * registered pin's value file. It fires a GPIO_CHANGE trigger event with direction UP when a pin
 * goes from 0 to 1, and DOWN when it goes from 1 to 0. Within TriggerProcessor, clear, monitor and
 * run all execute on that class's single executor thread.
 */
package sk.dorvedor.slideshow.triggers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.utils.MapConstructor;
import sk.dorvedor.slideshow.utils.Shell;

/**
 * Processor that monitors GPIO ports and performs corresponding evaluation when value changes.
 */
public class GpioProcessor implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(GpioProcessor.class);
    /**
     * Last value read for each monitored port. A port starts at false, so a pin that is already
     * high fires UP on its first poll.
     */
    private final Map<Integer, Boolean> monitoredPorts = new HashMap<>();

    public void monitor(int portNumber) {
        try {
            int result = Shell.process("echo " + portNumber + " > /sys/class/gpio/export && "
                    + "echo in > /sys/class/gpio/gpio" + portNumber + "/direction", true);
            // A nonzero result is only logged. The port is still registered if its value file
            // exists, for example when the pin was exported earlier.
            if (result != 0) {
                LOG.warn("Can't initialize GPIO{}, output code={}", portNumber, result);
            }
            if (new File("/sys/class/gpio/gpio" + portNumber + "/value").exists()) {
                LOG.trace("Starting monitoring GPIO{}", portNumber);
                monitoredPorts.put(portNumber, false);
            }
        } catch (IOException ex) {
            LOG.warn("Can't initialize GPIO{}", portNumber, ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag. The port is left unregistered.
            Thread.currentThread().interrupt();
        }
    }

    public void clear() {
        monitoredPorts.clear();
    }

    @Override
    public void run() {
        for (Map.Entry<Integer, Boolean> entry : monitoredPorts.entrySet()) {
            int portNumber = entry.getKey();
            try {
                String result = FileUtils.readFileToString(new File("/sys/class/gpio/gpio" + portNumber + "/value"), StandardCharsets.UTF_8);
                // Trimming drops the trailing newline. Only "1" counts as high; any other content
                // counts as low.
                boolean newValue = result.trim().equals("1");
                if (newValue && !entry.getValue()) {
                    TriggerProcessor.evaluate(TriggerProcessor.EventCode.GPIO_CHANGE, MapConstructor.create("gpioNumber", portNumber, "gpioDirection", "UP"));
                } else if (!newValue && entry.getValue()) {
                    TriggerProcessor.evaluate(TriggerProcessor.EventCode.GPIO_CHANGE, MapConstructor.create("gpioNumber", portNumber, "gpioDirection", "DOWN"));
                }
                // Stored after the comparison so each edge fires exactly once rather than on every
                // 100 ms poll.
                entry.setValue(newValue);
            } catch (IOException ex) {
                // A failed read keeps the previous value, so the next successful read is compared
                // against it.
                LOG.trace("Can't read GPIO{}: {}", portNumber, ex.toString());
            }
        }
    }
}
