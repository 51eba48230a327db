/*
 * Holds the settings of one content file and turns them into a database record. Three constructors
 * cover the ways the settings arrive: the play window alone, a CSV line whose flags become action
 * entries, and a JSON line whose map is copied in. The two shorter constructors delegate to the
 * full one, which always makes its own non-null action map. isExpired lets a caller drop a file
 * whose window has closed, and toFileData copies every field into a new FileData.
 */
package sk.dorvedor.slideshow.csv;

import java.time.Instant;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

import sk.dorvedor.slideshow.database.entity.FileData;

/**
 * Settings of one file found in setup.csv or in the file name: when it may play, when it expires
 * and its per-file actions (length, mute, click areas, other properties).
 */
public class FileConfig {

    /**
     * Becomes FileData.startWhen in toFileData; null means no start limit.
     */
    private final Instant playStart;
    /**
     * Becomes FileData.deleteWhen; null means the file never expires.
     */
    private final Instant playEnd;
    private final LocalTime timeFrom;
    private final LocalTime timeTo;
    private final String syncCode;
    /**
     * Per-file actions in the form FileData keeps them ("length", "mute", "click", ...).
     */
    private final Map<String, String> action;

    /**
     * Only the play window, as a _DEL_ pattern in the file name gives it.
     */
    public FileConfig(Instant playStart, Instant playEnd) {
        // No time of day, no sync code and an empty action map.
        this(playStart, playEnd, null, null, null, new HashMap<>());
    }

    /**
     * A CSV line: play window, mute flag, length in seconds, sync code and click areas. A null
     * length or click code and a false mute add no action.
     */
    public FileConfig(Instant playStart, Instant playEnd, boolean mute, Integer length, String syncCode, String clickCode) {
        // The delegated call creates the empty map, and the flags are added to it afterwards; for
        // example, mute true with length 30 and no click code gives {mute=true, length=30}.
        this(playStart, playEnd, null, null, syncCode, new HashMap<>());
        if (mute) {
            action.put("mute", "true");
        }
        if (length != null) {
            action.put("length", length.toString());
        }
        if (clickCode != null) {
            action.put("click", clickCode);
        }
    }

    /**
     * A JSON line: validity window, time of day, sync code and the remaining keys as actions.
     */
    public FileConfig(Instant validFrom, Instant validTo, LocalTime timeFrom, LocalTime timeTo, String syncCode,
            Map<String, String> properties) {
        this.playStart = validFrom;
        this.playEnd = validTo;
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
        this.syncCode = syncCode;
        // Copies the caller's map so later changes to it do not reach this config; a null map
        // gives an empty one, so action is never null and toFileData can always call putAll.
        this.action = properties != null ? new HashMap<>(properties) : new HashMap<>();
    }

    public Instant getPlayStart() {
        return playStart;
    }

    public Instant getPlayEnd() {
        return playEnd;
    }

    /**
     * True when the end of the play window has already passed; such a file is not stored at all.
     */
    public boolean isExpired() {
        // The end counts as passed once now reaches it: a playEnd equal to the current instant is
        // expired, and a null playEnd never expires.
        return playEnd != null && !playEnd.isAfter(Instant.now());
    }

    /**
     * Database record for the file stored under the given name (relative to the content folder).
     */
    public FileData toFileData(String fileName) {
        // The play end is passed in as the record's delete time.
        FileData fileData = new FileData(fileName, playStart, playEnd);
        fileData.setTimeFrom(timeFrom);
        fileData.setTimeTo(timeTo);
        fileData.setSyncCode(syncCode);
        // Copies the entries into the record's own map, so the record and this config keep
        // separate maps.
        fileData.getAction().putAll(action);
        return fileData;
    }
}
