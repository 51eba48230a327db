/*
 * Static helpers for the error log: toJson builds one event as a Gson object with a fixed set of
 * keys and returns its text, and sha1Hex hashes text with Commons Codec.
 */
package sk.dorvedor.slideshow.logging;

import com.google.gson.JsonObject;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Formats error events as the one-line JSON objects kept in {@link ErrorQueue}. Absent values are
 * written as null, so every line has the same keys. Never throws.
 */
public final class ErrorLogFormatter {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ErrorLogFormatter() {
    }

    /**
     * @param id          unique id of the event
     * @param timeStamp   epoch milliseconds of the event
     * @param level       log level, for example "ERROR"
     * @param logger      logger name
     * @param thread      thread name
     * @param message     formatted message
     * @param exception   stack trace text, null without a throwable
     * @param fingerprint identity of the error, see ErrorQueueAppender
     * @param version     application version, null when unknown
     * @param suppressed  events of the same fingerprint suppressed before this one, or in a summary
     *                    the events suppressed since the last emitted one
     * @param summary     true for a summary of suppressed repeats
     * @return JSON object on one line (line breaks inside values are escaped)
     */
    public static String toJson(String id, long timeStamp, String level, String logger, String thread,
                                String message, String exception, String fingerprint, String version,
                                int suppressed, boolean summary) {
        // Gson's addProperty stores a null String as JSON null rather than leaving the key out,
        // which keeps the key set fixed.
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("timestamp", timeStamp);
        json.addProperty("level", level);
        json.addProperty("logger", logger);
        json.addProperty("thread", thread);
        json.addProperty("message", message);
        json.addProperty("exception", exception);
        json.addProperty("fingerprint", fingerprint);
        json.addProperty("version", version);
        json.addProperty("suppressed", suppressed);
        json.addProperty("summary", summary);
        // toString gives compact JSON with line breaks escaped inside strings, so each event fits
        // on one line of a segment.
        return json.toString();
    }

    /**
     * @return lower-case hex SHA-1 of the UTF-8 bytes of the text (40 characters)
     */
    public static String sha1Hex(String text) {
        return DigestUtils.sha1Hex(text);
    }
}
