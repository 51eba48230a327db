/*
 * Tracks which slideshow item is on screen, counts showings and visible time per item name for an
 * HTML summary, and builds one statistic record per showing for MQTT reporting. addItem and
 * finishLastItem close the current showing through addItemInternal. addItemInternal measures the
 * showing against a monotonic millisecond clock, updates the counter map and, when reporting is
 * enabled, queues a record with the face data gathered since the showing began. sendStatistics
 * sends the queue and spools it to a file when sending fails. Each run of this timer task clears
 * the counter and starts a new summary period, and one static lock guards all shared state.
 */
package sk.dorvedor.slideshow.item;

import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.face.FaceDetectionResult;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.mqtt.MqttService;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Counts the slideshow items and saves how much time the item was visible.
 * The counter gets reset when this task runs and last value can be loaded with getHTML()
 */
public class ItemCounter extends TimerTask {

    private static final Logger LOG = LoggerFactory.getLogger(ItemCounter.class);
    private static final String NOTHING = "-";
    private static final Object LOCK = new Object();
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Maps an item name to (show count, total visible milliseconds); it is cleared by run and
     * guarded by LOCK.
     */
    private static final Map<String, Couple<Integer, Long>> counter = new HashMap<>();
    private static volatile String lastItem;
    private static volatile String lastDetail;
    /**
     * Wall-clock start of the current showing, or of the idle period after finishLastItem; it is
     * also converted to epoch milliseconds for the record's start.
     */
    private static volatile LocalDateTime lastDate = LocalDateTime.MIN;
    /**
     * Monotonic milliseconds taken from System.nanoTime; only differences are meaningful, not the
     * value itself.
     */
    private static volatile long lastTime = 0;
    private static volatile LocalDateTime lastReset = LocalDateTime.now();

    /**
     * Face data for the current showing holds the distinct tracking ids and one face count per
     * detection result; addItem empties both.
     */
    private static final Set<Integer> lastFaceTrackingIds = new HashSet<>();
    private static final List<Integer> lastFacesCount = new ArrayList<>();
    /**
     * lastMaxTrackingId holds maxTrackingId as it was when the current showing began, so their
     * difference counts ids first seen during the showing.
     */
    private static volatile int lastMaxTrackingId;
    private static volatile int maxTrackingId;

    /**
     * Records queued for the next sendStatistics; sendStatistics replaces the list with a new one
     * under LOCK rather than clearing it.
     */
    private static List<ItemStatistic> statistics = new ArrayList<>();

    /**
     * Returns HTML string usually to the main page
     */
    public static String getHTML() {
        StringBuilder result = new StringBuilder("<b>");
        result.append(Localization.getString("data_since")).append(": </b>");
        synchronized (LOCK) {
            List<Map.Entry<String, Couple<Integer, Long>>> entries = new ArrayList<>(counter.entrySet());
            // Rows are ordered by item name, ignoring case.
            sortEntries(entries);

            result.append(TIME_FORMAT.format(lastReset))
                    .append(" (").append(entries.size()).append(" ")
                    .append(Localization.getStringForNumber("item", entries.size()))
                    .append(")<br><b>")
                    .append(Localization.getString("last_item")).append(":</b> ")
                    .append(lastItem == null ? NOTHING : AbstractFormPage.escapeHTML(lastItem))
                    .append(" (").append(TIME_FORMAT.format(lastDate)).append(")</b><br>")
                    .append("<table class='styledTable' style='font-size:77%;margin-top:7px;'><tr><th>")
                    .append(Localization.getString("name2"))
                    .append("</th><th>")
                    .append(Localization.getString("count"))
                    .append("</th><th>")
                    .append(Localization.getString("length_total"))
                    .append("</th></tr>");

            for (Map.Entry<String, Couple<Integer, Long>> entry : entries) {
                result.append("<tr><td>").append(AbstractFormPage.escapeHTML(entry.getKey())).append("</td><td>")
                        .append(entry.getValue().getFirst()).append("x</td><td>");
                // Milliseconds are rounded to whole seconds and printed as minutes:seconds above
                // 60. For example, 125 400 ms becomes 125 and prints "2:05 s", while exactly 60
                // prints "60 s".
                int length = (int) Math.round(entry.getValue().getSecond() / 1000.0);
                if (length > 60) {
                    result.append(String.format("%d:%02d s", length / 60, length % 60));
                } else {
                    result.append(String.format("%d s", length));
                }
                result.append("</td></tr>");
            }
        }
        result.append("</table>");
        return result.toString();
    }

    /**
     * Returns last item
     */
    public static String getLastItem() {
        return lastItem;
    }

    /**
     * Returns date of last item
     */
    public static LocalDateTime getLastDate() {
        return lastDate;
    }

    /**
     * Processes face detection data and saves it
     *
     * @param faceDetectionResult face detection result
     */
    public static void processFaceDetectionData(FaceDetectionResult faceDetectionResult) {
        // Results that arrive while no item is showing still accumulate, but the next addItem
        // clears them before they are used; maxTrackingId keeps rising either way.
        synchronized (LOCK) {
            if (faceDetectionResult.getTrackingIds() != null) {
                lastFaceTrackingIds.addAll(faceDetectionResult.getTrackingIds());
            }
            lastFacesCount.add(faceDetectionResult.getFacesCount());
            if (faceDetectionResult.getTrackingIds() != null && !faceDetectionResult.getTrackingIds().isEmpty()) {
                for (int trackingId : faceDetectionResult.getTrackingIds()) {
                    if (trackingId > maxTrackingId) {
                        maxTrackingId = trackingId;
                    }
                }
            }
        }
    }

    /**
     * Saves statistics for last item and sets the new one
     *
     * @param newItem name of the new item
     * @param newItemDetail detail of the new item
     */
    public static void addItem(String newItem, String newItemDetail) {
        LocalDateTime currentDate = LocalDateTime.now();
        // nanoTime is unaffected by wall-clock changes, so showing lengths do not jump when the
        // system clock is adjusted.
        long currentTime = System.nanoTime() / 1_000_000;
        synchronized (LOCK) {
            // When lastItem is null, on the first call or after finishLastItem, nothing is
            // recorded, so idle time never counts as a showing.
            if (lastItem != null) { // ignore first call
                addItemInternal(currentTime);
            }
            lastItem = newItem;
            lastDetail = newItemDetail;
            lastDate = currentDate;
            lastTime = currentTime;
            // Face data is reset here so the next record reflects only this new showing.
            lastFaceTrackingIds.clear();
            lastFacesCount.clear();
            lastMaxTrackingId = maxTrackingId;
        }
    }

    /**
     * Marks last item as ended
     */
    public static void finishLastItem() {
        LocalDateTime currentDate = LocalDateTime.now();
        long currentTime = System.nanoTime() / 1_000_000;
        synchronized (LOCK) {
            if (lastItem != null) { // nothing to finish otherwise
                // Unlike addItem, this does not clear the face lists; the next addItem clears
                // them, so face data from the idle gap is dropped.
                addItemInternal(currentTime);
                lastItem = null;
                lastDetail = null;
                lastDate = currentDate;
                lastTime = currentTime;
                lastMaxTrackingId = maxTrackingId;
            }
        }
    }

    /**
     * Sends statistics to MQTT server or saves them to temporary file
     */
    public static void sendStatistics() {
        List<ItemStatistic> toSend;
        synchronized (LOCK) {
            //Copy current statistics
            toSend = statistics;
            statistics = new ArrayList<>();
        }

        // A failed send spools this batch to the file, while a successful send also triggers a
        // resend of batches spooled earlier.
        if (!MqttService.sendPlayStatistics(toSend)) {
            saveStatisticsToTemporaryFile(toSend);
        } else {
            sendTemporarySavedStatistics();
        }
    }

    /**
     * Saves statistics to temporary file
     *
     * @param toSend statistics to save
     */
    private static void saveStatisticsToTemporaryFile(List<ItemStatistic> toSend) {
        File itemCounterFile = new File(FileConstants.ITEM_COUNTER_FILE);
        // Once the file exceeds 10,000,000 bytes, new batches are dropped instead of appended. A
        // missing file reports length 0, so it gets created.
        if (itemCounterFile.length() > 10_000_000) {
            return; // file too big, discard these statistics
        }
        // Append mode writes a blank line before each batch and one JSON object per line, which is
        // the layout parseLineAndAdd reads back.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(itemCounterFile, true)))) {
            writer.append('\n');
            for (ItemStatistic item : toSend) {
                writer.append(JsonUtils.INSTANCE.toJson(item)).append('\n');
            }
        } catch (IOException | JsonParseException ex) {
            LOG.error("Can't write {} statistics to temporary file '{}'", toSend.size(),
                    itemCounterFile.getAbsolutePath(), ex);
        }
    }

    /**
     * Send temporary saved statistics and deletes them
     */
    private static void sendTemporarySavedStatistics() {
        File itemCounterFile = new File(FileConstants.ITEM_COUNTER_FILE);
        if (itemCounterFile.exists() && itemCounterFile.length() > 0) {
            boolean success;
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(itemCounterFile)))) {
                List<ItemStatistic> toSend = new ArrayList<>();
                while ((line = reader.readLine()) != null) {
                    parseLineAndAdd(toSend, line);
                }
                // All spooled records go out in one batch. The file is deleted only if that send
                // succeeds, so after a failed resend it is kept for the next try.
                success = MqttService.sendPlayStatistics(toSend);
            } catch (IOException ex) {
                LOG.error("Can't read statistics from temporary statistics file '{}'",
                        itemCounterFile.getAbsolutePath(), ex);
                return;
            }
            if (success && !itemCounterFile.delete()) {
                LOG.error("Can't delete temporary statistics file '{}'", itemCounterFile.getAbsolutePath());
            }
        }
    }

    /**
     * Blank separator lines are skipped, and a line that fails to parse is logged and dropped so
     * the remaining lines are still sent.
     */
    private static void parseLineAndAdd(List<ItemStatistic> toSend, String line) {
        if (line.trim().isEmpty()) {
            return;
        }
        try {
            toSend.add(JsonUtils.INSTANCE.fromJson(line, ItemStatistic.class));
        } catch (JsonParseException ex) {
            LOG.error("Can't parse statistics from temporary statistics file, line: '{}'", line, ex);
        }
    }

    /**
     * Must run under LOCK with lastItem non-null. For example, start 10 000 ms and now 17 500 ms
     * give a length of 7 500, which adds 1 to the count and 7 500 to the total.
     */
    private static void addItemInternal(long currentTime) {
        Couple<Integer, Long> data = counter.get(lastItem);
        long length = currentTime - lastTime;
        if (data == null) {
            counter.put(lastItem, new Couple<>(1, length));
        } else {
            data.setFirst(data.getFirst() + 1);
            data.setSecond(data.getSecond() + length);
        }

        if (UserSettings.MQTT_REPORT_STATISTICS.getBoolean()) {
            ItemStatistic itemStatistic = new ItemStatistic(lastItem,
                    lastDate.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                    (int) length);
            itemStatistic.setDetail(lastDetail);
            itemStatistic.setFacesUnique(lastFaceTrackingIds.size());
            itemStatistic.setFacesAverage(calculateAverage(lastFacesCount));
            // Counts tracking ids above the highest one seen before the showing; for example, 42
            // before and 47 now gives 5.
            itemStatistic.setFacesUniqueNew(Math.max(maxTrackingId - lastMaxTrackingId, 0));
            statistics.add(itemStatistic);
        }
    }

    private static void sortEntries(List<Map.Entry<String, Couple<Integer, Long>>> entries) {
        Collections.sort(entries, (e1, e2) -> {
            return e1.getKey().compareToIgnoreCase(e2.getKey());
        });
    }

    @Override
    public void run() {
        // Only the HTML counter is reset. The current item, its start time and the queued
        // statistics are kept, so a showing in progress is counted in the new period with its full
        // length.
        synchronized (LOCK) {
            counter.clear();
            lastReset = LocalDateTime.now();
        }
    }

    /**
     * Mean face count per detection result, or 0 when there were none; for example, counts 2, 3
     * and 0 give 5 / 3 ≈ 1.67.
     */
    private static float calculateAverage(List<Integer> list) {
        int result = 0;
        if (!list.isEmpty()) {
            for (Integer item : list) {
                result += item;
            }
            return result / (float) list.size();
        } else {
            return 0f;
        }
    }
}
