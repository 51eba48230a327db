/*
 * Sends the error log once per call. send first flushes repeat summaries into the queue, then asks
 * ErrorQueue to close its segments and publishes them one at a time. It marks each segment through
 * setSendingSegment while that segment is read and published. The order of steps matters: the
 * connection is checked before segments are closed, and a segment is deleted only after a
 * successful publish or when it holds no events.
 */
package sk.dorvedor.slideshow.mqtt;

import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.logging.ErrorQueue;
import sk.dorvedor.slideshow.logging.ErrorQueueAppender;

/**
 * Sends the error log kept in {@link ErrorQueue} to the MQTT topic {@value MqttService#TOPIC_ERRORS}:
 * each closed segment as one JSON array of its events, oldest segment first. A segment is deleted
 * only after the broker took it; the rest waits for the next run. Errors of this class are not
 * queued (see ErrorQueueAppender), so sending never feeds the queue.
 */
public final class ErrorLogSender {

    private static final Logger LOG = LoggerFactory.getLogger(ErrorLogSender.class);

    private ErrorLogSender() {
    }

    /**
     * Runs on the network timer; never throws, so the timer keeps running.
     */
    public static void send() {
        try {
            // Summaries of suppressed repeats go to the queue first, so they are sent as well.
            ErrorQueueAppender.flushRepeats();
            ErrorQueue queue = ErrorQueue.getInstance();
            // Checked before closing segments, so no segment is closed while nothing can be sent.
            if (queue == null || !MqttService.isConnected()) {
                return;
            }
            List<File> segments = queue.closeSegments();
            for (File segment : segments) {
                queue.setSendingSegment(segment);
                JsonArray events = readSegment(segment);
                // An empty segment is not published but is still deleted below. A failed publish
                // stops the loop, so the remaining segments keep their order for the next run.
                if (events.size() > 0 && !MqttService.publish(MqttService.TOPIC_ERRORS, events.toString(), false)) {
                    // The sending mark is cleared before returning, since this segment stays in
                    // the queue.
                    queue.setSendingSegment(null);
                    // Counts this segment and those after it; for example, failing on the 2nd of 5
                    // leaves 4.
                    LOG.warn("Can't send error log, {} segments left for the next run", segments.size() - segments.indexOf(segment));
                    return;
                }
                queue.deleteSegment(segment);
                LOG.debug("Sent {} error log events from '{}'", events.size(), segment.getName());
            }
        } catch (IOException | RuntimeException ex) {
            LOG.error("Can't send error log", ex);
        }
    }

    /**
     * Blank and unparseable lines (for example one cut by a crash) are skipped.
     */
    static JsonArray readSegment(File segment) throws IOException {
        JsonArray result = new JsonArray();
        // \R matches any line break (\n, \r\n or \r), so every line is found whatever ending it
        // was written with.
        for (String line : new String(Files.readAllBytes(segment.toPath()), StandardCharsets.UTF_8).split("\\R")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                // Each line is parsed on its own, so a bad line loses only itself.
                result.add(JsonParser.parseString(line));
            } catch (JsonParseException ex) {
                LOG.warn("Skipping invalid error log line in '{}'", segment.getName());
            }
        }
        return result;
    }
}
