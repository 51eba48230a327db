/*
 * Scheduling record of one content file, built by FileConfig.toFileData for new files or with its
 * id when loaded. The id and file name have no setters and stay as constructed, while the time
 * fields, sync code and action map can change afterwards. The action map is handed out live
 * through getAction, so callers fill or change it in place rather than through a copy.
 */
package sk.dorvedor.slideshow.database.entity;

import java.time.Instant;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

/**
 * Scheduling and actions of one content file: when it may start playing, when it is deleted,
 * the time of day it plays in, its sync code and its actions (length, mute, click areas, ...).
 */
public class FileData {

    /**
     * DB ID.
     */
    private Long id;

    /**
     * File name relative to the content folder.
     */
    private String fileName;

    /**
     * Moment from which the file may play, null for no limit.
     */
    private Instant startWhen;

    /**
     * Moment when the file is deleted, null for never.
     */
    private Instant deleteWhen;

    /**
     * Time of day from which the file plays, null for no limit.
     */
    private LocalTime timeFrom;

    /**
     * Time of day until which the file plays, null for no limit.
     */
    private LocalTime timeTo;

    /**
     * Synchronization code.
     */
    private String syncCode;

    /**
     * Actions of the file. Never null.
     */
    private Map<String, String> action = new HashMap<>();

    /**
     * Constructor with a file name only.
     *
     * @param fileName file name
     */
    public FileData(final String fileName) {
        // Every time limit stays null, so the file has no start, delete or time-of-day limit, and
        // its action map is empty.
        this.fileName = fileName;
    }

    /**
     * Constructor without DB id.
     *
     * @param fileName   file name
     * @param startWhen  start when
     * @param deleteWhen delete when
     */
    public FileData(final String fileName, final Instant startWhen, final Instant deleteWhen) {
        // The id stays null; FileConfig.toFileData uses this constructor.
        this.fileName = fileName;
        this.startWhen = startWhen;
        this.deleteWhen = deleteWhen;
    }

    /**
     * Constructor with DB id.
     *
     * @param id         id
     * @param fileName   file name
     * @param startWhen  start when
     * @param deleteWhen delete when
     */
    public FileData(final Long id, final String fileName, final Instant startWhen, final Instant deleteWhen) {
        // Used for a record that already has a database id.
        this.id = id;
        this.fileName = fileName;
        this.startWhen = startWhen;
        this.deleteWhen = deleteWhen;
    }

    /**
     * Null for a record built without an id.
     */
    public Long getId() {
        return id;
    }

    /**
     * There is no setter, so a different name needs a new record.
     */
    public String getFileName() {
        return fileName;
    }

    public Instant getStartWhen() {
        return startWhen;
    }

    public void setStartWhen(final Instant startWhen) {
        this.startWhen = startWhen;
    }

    public Instant getDeleteWhen() {
        return deleteWhen;
    }

    public void setDeleteWhen(final Instant deleteWhen) {
        this.deleteWhen = deleteWhen;
    }

    public LocalTime getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(final LocalTime timeFrom) {
        this.timeFrom = timeFrom;
    }

    public LocalTime getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(final LocalTime timeTo) {
        this.timeTo = timeTo;
    }

    public String getSyncCode() {
        return syncCode;
    }

    public void setSyncCode(final String syncCode) {
        this.syncCode = syncCode;
    }

    /**
     * Returns the live map, not a copy; FileConfig.toFileData puts its entries straight into it.
     */
    public Map<String, String> getAction() {
        return action;
    }

    /**
     * Replaces the map reference itself; the caller must pass a non-null map, since the field is
     * documented as never null.
     */
    public void setAction(final Map<String, String> action) {
        this.action = action;
    }

    @Override
    public String toString() {
        // Prints every field, the whole action map included.
        return "FileData{"
                + "id=" + id
                + ", fileName='" + fileName + '\''
                + ", startWhen=" + startWhen
                + ", deleteWhen=" + deleteWhen
                + ", timeFrom=" + timeFrom
                + ", timeTo=" + timeTo
                + ", syncCode='" + syncCode + '\''
                + ", action=" + action
                + '}';
    }

}
