/*
 * Parses a configured list of clickable areas into shapes, each paired with its action text, and
 * runs those actions through the application services when a click lands inside a shape. The
 * constructor does all parsing once and drops malformed entries silently. Each later onClick tests
 * every stored shape, and each one hit fires its own action, so overlapping areas all run. Action
 * failures are logged rather than thrown, so one bad entry never stops the others.
 */
package sk.dorvedor.slideshow.gui.click;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ApiService;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.screensaver.ScreenSaverService;
import sk.dorvedor.slideshow.utils.MapConstructor;

public class ItemClickResolver {

    private static final Logger LOG = LoggerFactory.getLogger(ItemClickResolver.class);

    /**
     * Maps each parsed shape to the full colon-split entry; index 1 holds the action name and
     * index 2 onward its arguments.
     */
    private final Map<ClickShape, String[]> actions = new HashMap<>();
    private final String folderPath;

    /**
     * Areas are separated by '|' and each reads "shape:action:arg[:arg2]", the shape being "R" or
     * "E" plus four numbers, e.g. "E,100,100,50,30:next:main" adds an ellipse that advances zone
     * "main".
     */
    public ItemClickResolver(String clickAreas, String folderPath) {
        this.folderPath = folderPath;
        for (String area : clickAreas.split("\\|")) {
            // The -1 limit keeps trailing empty fields, so "R,0,0,1,1:pause:" still yields three
            // parts with an empty zone name.
            String[] parts = area.split(":", -1);
            // At least three parts are required so performAction can always read parts[2]; a
            // missing parts[3] is only caught later, when the action runs.
            if (parts.length < 3) {
                continue;
            }
            String[] shapeParts = parts[0].split(",");
            // Fields beyond the fifth are ignored; fewer than five skip the area.
            if (shapeParts.length < 5) {
                continue;
            }
            ClickShape shape;
            try {
                if (shapeParts[0].equals("R")) {
                    shape = new ClickRectangle(Float.parseFloat(shapeParts[1]), Float.parseFloat(shapeParts[2]), Float.parseFloat(shapeParts[3]), Float.parseFloat(shapeParts[4]));
                } else if (shapeParts[0].equals("E")) {
                    shape = new ClickEllipse(Float.parseFloat(shapeParts[1]), Float.parseFloat(shapeParts[2]), Float.parseFloat(shapeParts[3]), Float.parseFloat(shapeParts[4]));
                } else {
                    continue;
                }
            } catch (Exception ignore) {
                // Invalid click area syntax
                continue;
            }
            actions.put(shape, parts);
        }
    }

    public void onClick(float x, float y) {
        // Every matching entry fires, with no early return, and a HashMap's iteration order is
        // unspecified, so overlapping areas run in no fixed order.
        for (Map.Entry<ClickShape, String[]> action : actions.entrySet()) {
            if (action.getKey().isInside(x, y)) {
                performAction(action.getValue());
            }
        }
    }

    private void performAction(String[] parts) {
        LOG.trace("Detected click, performing action: {}", Arrays.toString(parts));
        try {
            // An unknown action name falls to default and does nothing; actions such as
            // "layout/clear" still need the unused zone field to pass the three-part check.
            switch (parts[1]) {
                case "showFile":
                    // folderPath is joined to the file name with no separator added, so any
                    // separator must already end folderPath.
                    ApiService.showFile(MapConstructor.create("zoneName", parts[2], "file", folderPath + parts[3]));
                    break;
                case "pause":
                    ApiService.pause(Collections.singletonMap("zoneName", parts[2]));
                    break;
                case "resume":
                    ApiService.resume(Collections.singletonMap("zoneName", parts[2]));
                    break;
                case "previous":
                    ApiService.previous(Collections.singletonMap("zoneName", parts[2]));
                    break;
                case "next":
                    ApiService.next(Collections.singletonMap("zoneName", parts[2]));
                    break;
                case "zoom/in":
                    ApiService.zoomIn(Collections.singletonMap("zoneName", parts[2]));
                    break;
                case "zoom/out":
                    ApiService.zoomOut(Collections.singletonMap("zoneName", parts[2]));
                    break;
                case "playlist/clear":
                    ApiService.clearPlaylist(Collections.singletonMap("zoneName", parts[2]));
                    break;
                case "playlist/set/name":
                    ApiService.setPlaylist(MapConstructor.create("zoneName", parts[2], "playlistName", parts[3]));
                    break;
                case "playlist/set/number":
                    ApiService.setPlaylist(MapConstructor.create("zoneName", parts[2], "playlistNumber", parts[3]));
                    break;
                case "layout/set":
                    ApiService.setLayout(Collections.singletonMap("layoutName", parts[2]));
                    break;
                case "layout/set/showFile":
                    ApiService.setLayout(Collections.singletonMap("layoutName", parts[2]));
                    // Unlike "showFile", this call passes no zone name, only the file.
                    ApiService.showFile(Collections.singletonMap("file", folderPath + parts[3]));
                    break;
                case "layout/clear":
                    CurrentScreenLayoutResolver.clearSetScreenLayout();
                    break;
                case "screensaver/activate":
                    ScreenSaverService.activateScreensaver();
                    break;
                default:
                    // Nothing to do
            }
        } catch (Exception ex) {
            // Catches failures such as a missing fourth field or a service error, so the remaining
            // matches in onClick still run.
            LOG.error("Can't perform action after click to {}", Arrays.toString(parts), ex);
        }
    }

}
