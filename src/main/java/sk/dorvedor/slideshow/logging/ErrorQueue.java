package sk.dorvedor.slideshow.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import sk.dorvedor.slideshow.FileConstants;

/**
 * Disková fronta chybových logov. Eventy sa append-ujú ako JSON lines
 * do číslovaných segmentových súborov; keď aktívny segment dosiahne
 * maximálnu veľkosť, pokračuje sa v novom. Celková veľkosť na disku je
 * obmedzená: pri prekročení sa mažú najstaršie segmenty, okrem aktívneho
 * a segmentu, ktorý sa práve odosiela.
 *
 * <p>Ak MAIN_PATH ešte nie je nastavená, uchová sa max. 50 eventov v RAM
 * a do diskovej fronty sa zapíšu pri ďalšom zápise.
 */
public class ErrorQueue {

    /** Default maximum summed segment size on disk. */
    public static final long MAX_TOTAL_SIZE = 1024 * 1024;
    /** Default maximum segment size on disk. */
    public static final long MAX_SEGMENT_SIZE = 200 * 1024;

    /**
     * Cap shared by the static pre-init buffer and the retry buffer. PendingHolder drops the
     * oldest line when full; writePending drops the lines past the cap.
     */
    private static final int MAX_PENDING = 50;
    private static final String SEGMENT_EXTENSION = ".jsonl";

    private static ErrorQueue instance;

    private final File directory;
    private final long maxTotalSize;
    private final long maxSegmentSize;
    private final Deque<String> pending = new ArrayDeque<>();

    /**
     * -1 means not chosen yet. write() then starts one past the highest existing segment, so after
     * a restart it never appends to an older segment.
     */
    private long activeNumber = -1;
    private File sendingSegment;

    ErrorQueue(File directory, long maxTotalSize, long maxSegmentSize) {
        this.directory = directory;
        this.maxTotalSize = maxTotalSize;
        this.maxSegmentSize = maxSegmentSize;
    }

    /**
     * Returns null until MAIN_PATH is set. After that it always returns the same instance, because
     * instance is never reset.
     */
    public static synchronized ErrorQueue getInstance() {
        if (instance == null && FileConstants.MAIN_PATH != null) {
            instance = new ErrorQueue(new File(FileConstants.MAIN_PATH, "error-queue"), MAX_TOTAL_SIZE, MAX_SEGMENT_SIZE);
        }
        return instance;
    }

    public static synchronized void offer(String jsonLine) {
        ErrorQueue queue = getInstance();
        if (queue == null) {
            PendingHolder.add(jsonLine);
        } else {
            queue.add(jsonLine);
        }
    }

    /**
     * Zapíše event do diskovej fronty. Pri I/O chybe sa výnimka potichu
     * zahodí, logovanie samotné nesmie hodiť výnimku.
     */
    public synchronized void add(String jsonLine) {
        try {
            writePending();
            write(jsonLine);
        } catch (IOException e) {
            // chyba zápisu sa ignoruje
        }
    }

    /**
     * Vráti segmenty zoradené od najstaršieho po najnovší. Ak posledný
     * segment nie je prázdny, uzavrie sa (ďalší event pôjde do nového
     * segmentu) a je súčasťou výsledku; prázdny posledný segment sa
     * do výsledku nezaradí.
     */
    public synchronized List<File> closeSegments() {
        try {
            writePending();
        } catch (IOException e) {
            // neposlaný pending zostane v RAM/pokúsi sa nabudúce
        }
        List<File> segments = listSegments();
        // Moving activeNumber past the last non-empty segment closes it, so the returned files get
        // no more lines. An empty last segment stays active and is left out.
        if (!segments.isEmpty() && segments.get(segments.size() - 1).length() > 0) {
            activeNumber = getNumber(segments.get(segments.size() - 1)) + 1;
        } else if (!segments.isEmpty()) {
            segments.remove(segments.size() - 1);
        }
        return segments;
    }

    /** Označí segment, ktorý sa práve odosiela — pri obmedzovaní veľkosti sa nezmaže. */
    public synchronized void setSendingSegment(File segment) {
        sendingSegment = segment;
    }

    /** Zmaže segment a zruší jeho označenie ako odosielaného. */
    public synchronized void deleteSegment(File segment) {
        if (segment.equals(sendingSegment)) {
            sendingSegment = null;
        }
        segment.delete();
    }

    private void writePending() throws IOException {
        // PendingHolder is filled only while no instance exists, so its lines are older than any
        // retry leftovers and are written first.
        List<String> events = PendingHolder.takeAll();
        events.addAll(pending);
        pending.clear();
        for (int i = 0; i < events.size(); i++) {
            try {
                write(events.get(i));
            } catch (IOException e) {
                // The failed line and the ones after it are kept for the next call, at most
                // MAX_PENDING. Rethrowing stops the caller before it writes its own line.
                for (int j = i; j < events.size() && pending.size() < MAX_PENDING; j++) {
                    pending.add(events.get(j));
                }
                throw e;
            }
        }
    }

    private void write(String jsonLine) throws IOException {
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Can't create directory " + directory);
        }
        if (activeNumber < 0) {
            List<File> segments = listSegments();
            activeNumber = segments.isEmpty() ? 1 : getNumber(segments.get(segments.size() - 1)) + 1;
        }
        File active = getSegment(activeNumber);
        // The size is checked before appending, so a segment can overshoot by one line. For
        // example, a 5 KiB line written at 199 KiB leaves a 204 KiB segment.
        if (active.length() >= maxSegmentSize) {
            activeNumber++;
            active = getSegment(activeNumber);
        }
        try (OutputStream os = new FileOutputStream(active, true)) {
            os.write((jsonLine + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // This runs after every append. Closed segments waiting to be sent can be deleted here
        // unless one of them is marked as the sending segment.
        enforceLimit();
    }

    private void enforceLimit() {
        List<File> segments = listSegments();
        long total = 0;
        for (File segment : segments) {
            total += segment.length();
        }
        // The list is sorted by number, so the oldest segments go first. Because the active and
        // sending segments are skipped, the total may stay above maxTotalSize.
        for (File segment : segments) {
            if (total <= maxTotalSize) {
                break;
            }
            if (getNumber(segment) == activeNumber || segment.equals(sendingSegment)) {
                continue;
            }
            long length = segment.length();
            if (segment.delete()) {
                total -= length;
            }
        }
    }

    private List<File> listSegments() {
        // Only names with a positive numeric prefix count. For example, "00000003.jsonl" is
        // segment 3 and "x.jsonl" is ignored.
        File[] files = directory.listFiles((dir, name) -> name.endsWith(SEGMENT_EXTENSION) && getNumber(name) > 0);
        List<File> result = files != null ? new ArrayList<>(Arrays.asList(files)) : new ArrayList<>();
        Collections.sort(result, (a, b) -> Long.compare(getNumber(a), getNumber(b)));
        return result;
    }

    private File getSegment(long number) {
        // Names are zero-padded to 8 digits, so 12 becomes "00000012.jsonl". Longer numbers still
        // sort correctly because listSegments compares numerically.
        return new File(directory, String.format(Locale.US, "%08d", number) + SEGMENT_EXTENSION);
    }

    private static long getNumber(File file) {
        return getNumber(file.getName());
    }

    private static long getNumber(String name) {
        try {
            // Callers pass only names ending in SEGMENT_EXTENSION, because the filter checks
            // endsWith first.
            return Long.parseLong(name.substring(0, name.length() - SEGMENT_EXTENSION.length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Statická pending fronta pre eventy zapísané skôr, než je diskovú
     * frontu možné vytvoriť. Eventy sa do diskovej fronty prevalia pri
     * prvom ďalšom zápise.
     */
    private static class PendingHolder {

        private static final Deque<String> LINES = new ArrayDeque<>();

        static synchronized void add(String jsonLine) {
            // Once 50 lines are held, each new line evicts the oldest, so the latest 50 pre-init
            // events survive.
            if (LINES.size() >= MAX_PENDING) {
                LINES.removeFirst();
            }
            LINES.addLast(jsonLine);
        }

        static synchronized List<String> takeAll() {
            List<String> result = new ArrayList<>(LINES);
            LINES.clear();
            return result;
        }
    }
}
