/*
 * Builds the list of displays by combining JavaFX Screen data with details printed as JSON by an
 * external PowerShell script. The script runs on the calling thread. The Screen part runs on the
 * FX application thread: getAllDisplays calls it directly when already there, otherwise queues it
 * with Platform.runLater and waits. Screens are matched to script entries by their top-left corner
 * in physical pixels, and unmatched screens get fallback names and sizes. Failures are logged and
 * produce an empty list or fallback values rather than an exception.
 */
package sk.dorvedor.slideshow.utils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Screen;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.JsonUtils;

/**
 * Utilities for reading the display information.
 *
 */
public class DisplayUtils {

    private static final Logger LOG = LoggerFactory.getLogger(DisplayUtils.class);

    /**
     * Blocks a non-FX caller for up to 10 seconds while the FX thread reads the screens.
     */
    public static List<DisplayInfoDto> getAllDisplays() {
        List<DisplayDesc> systemDisplays = getSystemDisplays();
        // On the FX thread the work runs inline, because queuing it and then waiting would block
        // the very thread that must run it.
        if (Platform.isFxApplicationThread()) {
            return parseScreens(systemDisplays);
        } else {
            FutureTask<List<DisplayInfoDto>> task = new FutureTask<>(() -> parseScreens(systemDisplays));
            Platform.runLater(task);
            try {
                return task.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so the caller can still see it, then returns an
                // empty list.
                Thread.currentThread().interrupt();
                return new ArrayList<>();
            } catch (Exception ex) {
                LOG.error("Unexpected error with getting displays", ex);
                return new ArrayList<>();
            }
        }
    }

    private static List<DisplayInfoDto> parseScreens(List<DisplayDesc> systemDisplays) {
        // Display ids are positions in Screen.getScreens() order, starting at 0.
        int counter = 0;
        List<DisplayInfoDto> result = new ArrayList<>();
        for (Screen screen : Screen.getScreens()) {
            // JavaFX bounds are in scaled units, so multiplying by the output scale gives the
            // physical pixels the script reports. For example, minX 1280 at scale 1.5 matches a
            // posX of 1920. If several entries match, findAny may return any of them.
            Optional<DisplayDesc> systemDisplayOpt = systemDisplays.stream()
                    .filter((d) -> Math.abs(d.posX - screen.getBounds().getMinX() * screen.getOutputScaleX()) < 1
                                    && Math.abs(d.posY - screen.getBounds().getMinY() * screen.getOutputScaleY()) < 1)
                    .findAny();
            DisplayInfoDto dto = new DisplayInfoDto();
            dto.setDisplayId(counter++);
            dto.setMain(screen.equals(Screen.getPrimary()));
            dto.setDpi((int) screen.getDpi());
            // Logical (scaled) size and position, truncated to whole units.
            dto.setWidth((int) screen.getBounds().getWidth());
            dto.setHeight((int) screen.getBounds().getHeight());
            dto.setLeft((int) screen.getBounds().getMinX());
            dto.setTop((int) screen.getBounds().getMinY());
            dto.setSupportedHdrTypes("");
            if (systemDisplayOpt.isPresent()) {
                DisplayDesc systemDisplay = systemDisplayOpt.get();
                dto.setName(systemDisplay.name);
                dto.setUniqueId(systemDisplay.uniqueId);
                dto.setPhysicalWidth(systemDisplay.width);
                dto.setPhysicalHeight(systemDisplay.height);
                dto.setRefreshRate(systemDisplay.refreshRate);
            } else {
                // Without a script match, the name is the id as text and the physical size equals
                // the logical size. uniqueId and refreshRate stay unset.
                dto.setName(Integer.toString(dto.getDisplayId()));
                dto.setPhysicalWidth(dto.getWidth());
                dto.setPhysicalHeight(dto.getHeight());
            }
            result.add(dto);
        }
        return result;
    }

    private static List<DisplayDesc> getSystemDisplays() {
        try {
            // Runs the display-info script from the installation's etc folder and reads its
            // standard output until the process closes it.
            Process process = new ProcessBuilder("powershell.exe",
                    "-NonInteractive",
                    "-ExecutionPolicy", "Bypass",
                    "-InputFormat", "None",
                    "-NoProfile",
                    "-File", FileConstants.INSTALLATION_PATH + "etc\\display-info.ps1")
                    .start();
            String data = new String(IOUtils.toByteArray(process.getInputStream()), Charset.defaultCharset());
            DisplayDescWrapper displayDescWrapper = JsonUtils.INSTANCE.fromJson(data, DisplayDescWrapper.class);
            return displayDescWrapper.displays;
        } catch (Exception ex) {
            LOG.error("Can't read display info", ex);
            return Collections.emptyList();
        }
    }

    /**
     * Shape of the script's JSON output: an object holding a displays array.
     */
    private static class DisplayDescWrapper {
        private List<DisplayDesc> displays;
    }

    /**
     * One display as reported by the script. posX and posY are physical pixels, compared against
     * the scaled JavaFX bounds.
     */
    private static class DisplayDesc {
        private String uniqueId;
        private String name;
        private int refreshRate;
        private int width;
        private int height;
        private int posX;
        private int posY;
    }
}
