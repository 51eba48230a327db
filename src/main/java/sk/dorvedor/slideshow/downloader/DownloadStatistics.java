/*
 * Summarizes one grabber run. Every result starts as a factory value with a single count set, and
 * those values are summed into one run total with add. The description of the run itself (source,
 * target, start time, finish time and start method) is set separately through setters, and add
 * never merges it. getFullString and toString turn the totals into a localized line for the user
 * and a log line with the password masked.
 */
package sk.dorvedor.slideshow.downloader;

import java.time.OffsetDateTime;

import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.UrlUtils;

/**
 * Counts of files handled by one grabber run: downloaded, not changed, skipped and failed, with
 * the number of bytes downloaded. Results of nested folders and of single files are summed with
 * {@link #add(DownloadStatistics)}; the run itself is described by source, target, start, finish
 * and start method.
 */
public class DownloadStatistics {

    /**
     * What started the download.
     */
    public enum StartMethod {
        /**
         * The network timer (FileGrabber.run).
         */
        SCHEDULER,
        /**
         * A user on the grabber page or a single manual run.
         */
        MANUAL
    }

    /**
     * Each factory sets exactly one of these four counts, and add is the only other way they
     * change.
     */
    private int filesDownloaded;
    private int filesNotChanged;
    private int filesSkipped;
    private int filesFailed;
    private long bytesDownloaded;
    private String source;
    private String target;
    private OffsetDateTime started;
    private OffsetDateTime finished;
    private StartMethod startMethod;

    /**
     * The constructor is private, so instances come only from the factories. Source, target, times
     * and start method stay null until they are set.
     */
    private DownloadStatistics(int filesDownloaded, int filesNotChanged, int filesSkipped, int filesFailed, long bytesDownloaded) {
        this.filesDownloaded = filesDownloaded;
        this.filesNotChanged = filesNotChanged;
        this.filesSkipped = filesSkipped;
        this.filesFailed = filesFailed;
        this.bytesDownloaded = bytesDownloaded;
    }

    /**
     * Nothing counted yet; results are summed into it with {@link #add(DownloadStatistics)}.
     */
    public static DownloadStatistics empty() {
        return new DownloadStatistics(0, 0, 0, 0, 0);
    }

    /**
     * Files downloaded (new or changed) and stored, with their size in bytes.
     */
    public static DownloadStatistics success(int files, long bytes) {
        return new DownloadStatistics(files, 0, 0, 0, bytes);
    }

    /**
     * Files whose local copy is the same as the source, so they were not downloaded.
     */
    public static DownloadStatistics notChanged(int files) {
        return new DownloadStatistics(0, files, 0, 0, 0);
    }

    /**
     * Files left out on purpose (expired, outside the target folder, folder not valid now).
     */
    public static DownloadStatistics skipped(int files) {
        return new DownloadStatistics(0, 0, files, 0, 0);
    }

    /**
     * Files that could not be downloaded or stored.
     */
    public static DownloadStatistics failed(int files) {
        return new DownloadStatistics(0, 0, 0, files, 0);
    }

    /**
     * Files that could not be stored although the given number of bytes was downloaded.
     */
    public static DownloadStatistics failed(int files, long bytes) {
        // The bytes still count towards the total, so bytesDownloaded measures data transferred,
        // not data stored.
        return new DownloadStatistics(0, 0, 0, files, bytes);
    }

    /**
     * Adds the counts of the other statistics to these; source, target and times stay.
     */
    public void add(DownloadStatistics other) {
        // Example: empty() after add(success(2, 1500)) and add(failed(1)) holds 2 downloaded, 1
        // failed and 1500 bytes.
        filesDownloaded += other.filesDownloaded;
        filesNotChanged += other.filesNotChanged;
        filesSkipped += other.filesSkipped;
        filesFailed += other.filesFailed;
        bytesDownloaded += other.bytesDownloaded;
    }

    public int getFilesDownloaded() {
        return filesDownloaded;
    }

    public int getFilesFailed() {
        return filesFailed;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    /**
     * Source address for display, with a password in it replaced by "***".
     */
    public String getFormattedSource() {
        return UrlUtils.formatGrabberUrl(source);
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public OffsetDateTime getStarted() {
        return started;
    }

    public void setStarted(OffsetDateTime started) {
        this.started = started;
    }

    public void setFinished(OffsetDateTime finished) {
        this.finished = finished;
    }

    public StartMethod getStartMethod() {
        return startMethod;
    }

    public void setStartMethod(StartMethod startMethod) {
        this.startMethod = startMethod;
    }

    /**
     * Localized counts for the user, for example "Downloaded files: 2 (1.5 MB), not changed: 3,
     * skipped: 0, failed: 1" in English.
     */
    public String getFullString() {
        // The four counts always appear in the same order, and only the downloaded count carries a
        // size.
        return Localization.getString("grabber_files_downloaded") + ": " + filesDownloaded + " (" + formatBytes(bytesDownloaded) + "), "
                + Localization.getString("grabber_files_not_changed") + ": " + filesNotChanged + ", "
                + Localization.getString("grabber_files_skipped") + ": " + filesSkipped + ", "
                + Localization.getString("grabber_files_failed") + ": " + filesFailed;
    }

    /**
     * Thresholds step by 1024. Example: 1023 gives "1023 B", 1536 gives "1.5 kB" and 1572864 gives
     * "1.5 MB". String.format uses the default locale, so the decimal mark may be a comma.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format("%.1f kB", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        }
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    @Override
    public String toString() {
        // The source is masked the same way as in getFormattedSource. Unset source, target and
        // start method are left out, and the start and finish times never appear.
        return "DownloadStatistics{"
                + "downloaded=" + filesDownloaded
                + ", notChanged=" + filesNotChanged
                + ", skipped=" + filesSkipped
                + ", failed=" + filesFailed
                + ", bytes=" + bytesDownloaded
                + (source != null ? ", source=" + UrlUtils.formatGrabberUrl(source) : "")
                + (target != null ? ", target=" + target : "")
                + (startMethod != null ? ", startMethod=" + startMethod : "")
                + '}';
    }
}
