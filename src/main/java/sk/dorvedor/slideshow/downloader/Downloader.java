/*
 * Downloads files the user requested by URL into the content folder, one at a time, on a
 * background thread. addToDownload counts the job, logs it and hands it to a single-thread
 * executor, and download does the actual transfer. download goes through FileGrabber while holding
 * that class's lock, then checks the stored file name. A shared counter and a bounded, locked log
 * deque are read by getQueueSize and getLogs.
 */
package sk.dorvedor.slideshow.downloader;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.csv.UploadFileChecker;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.UrlUtils;

/**
 * Queue of files the user asked to download from a URL into the content folder (upload page).
 * The files are downloaded one after another in a background thread; what happens is written to
 * a short log shown on the upload page (/ajax/downloader).
 */
public class Downloader {

    private static final Logger LOG = LoggerFactory.getLogger(Downloader.class);
    private static final int MAX_LOG_LINES = 100;
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * A single thread runs the jobs one after another in the order they were enqueued. Because the
     * thread is a daemon, it doesn't keep the JVM alive, and jobs still queued at exit are
     * dropped.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Downloader");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Files enqueued and not finished yet, including the one being downloaded.
     */
    private static final AtomicInteger QUEUE_SIZE = new AtomicInteger();
    /**
     * Newest line last, at most MAX_LOG_LINES; guarded by itself.
     */
    private static final Deque<String> LOGS = new ArrayDeque<>();

    private Downloader() {
    }

    /**
     * Enqueues the URL for download.
     *
     * @param url http, https or ftp address
     * @param fileName target file relative to the content folder, for example "folder/a.jpg"
     */
    public static void addToDownload(String url, String fileName) {
        // The count goes up before the job is handed over, so getQueueSize includes it at once.
        // The finally block lowers it even when download throws.
        QUEUE_SIZE.incrementAndGet();
        log("Enqueued '" + UrlUtils.formatGrabberUrl(url) + "' to '" + fileName + "'");
        EXECUTOR.execute(() -> {
            try {
                download(url, fileName);
            } finally {
                QUEUE_SIZE.decrementAndGet();
            }
        });
    }

    /**
     * @return number of files waiting for download or being downloaded
     */
    public static int getQueueSize() {
        return QUEUE_SIZE.get();
    }

    /**
     * @return the log as HTML, one line per event, oldest first
     */
    public static String getLogs() {
        StringBuilder builder = new StringBuilder();
        // ArrayDeque is not thread-safe, and log may append from the downloader thread, so reading
        // needs the same lock.
        synchronized (LOGS) {
            for (String line : LOGS) {
                // Lines hold URLs and file names that come from the user, so they are escaped
                // before they go into HTML.
                builder.append(AbstractFormPage.escapeHTML(line)).append("<br>");
            }
        }
        return builder.toString();
    }

    private static void download(String url, String fileName) {
        log("Downloading '" + UrlUtils.formatGrabberUrl(url) + "' to '" + fileName + "'");
        DownloadStatistics statistics;
        // FileGrabber downloads through one temporary file; its class lock keeps the grabber
        // from using it at the same time.
        synchronized (FileGrabber.class) {
            statistics = FileGrabber.downloadHttp(fileName, url, false, null);
        }
        // On failure the method returns before the name check, so no deletion date is stored for a
        // failed file.
        if (statistics.getFilesFailed() > 0) {
            log("Download of '" + fileName + "' failed");
            return;
        }
        // Only a non-archive is looked for at the content path plus the file name. Archives skip
        // the check.
        if (!FileConstants.ARCHIVE_EXTENSIONS.contains(FileUtils2.getExtension(fileName))) {
            // Same as an uploaded file: a deletion date in the file name is stored
            File file = new File(FileConstants.CONTENT_PATH + fileName);
            UploadFileChecker.checkFileName(file, file.getName());
        }
        log("Downloaded '" + fileName + "': " + statistics.getFilesDownloaded() + " file(s), " + statistics.getBytesDownloaded() + " bytes");
    }

    private static void log(String message) {
        LOG.info(message);
        synchronized (LOGS) {
            // Each line is prefixed with the local time in the pattern above.
            LOGS.addLast(LocalDateTime.now().format(TIME_FORMAT) + " " + message);
            // The oldest lines are dropped, so the log never holds more than MAX_LOG_LINES lines.
            while (LOGS.size() > MAX_LOG_LINES) {
                LOGS.removeFirst();
            }
        }
    }
}
