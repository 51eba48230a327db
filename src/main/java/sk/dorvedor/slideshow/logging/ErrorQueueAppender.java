/*
 * Logback appender that turns events of level ERROR and above into JSON lines and hands them to
 * ErrorQueue.offer, limiting how many are emitted per fingerprint. append filters by level, by
 * ignored logger and by a per-thread reentrancy flag, then process computes the fingerprint and
 * updates that fingerprint's RateState under a lock on rateStates. Dropped events are counted and
 * reported later, either in the next emitted event's suppressed count or in a summary line built
 * by flushRepeats. flushRepeats reaches the appender only through the static instance that start
 * sets and stop clears, so it does nothing before start or after stop.
 */
package sk.dorvedor.slideshow.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import sk.dorvedor.slideshow.BuildInfo;

/**
 * Logback appender, ktorý zachytáva logy s úrovňou ERROR a vyššie
 * a ukladá ich do {@link ErrorQueue} ako JSON lines.
 *
 * <p>Fingerprint je SHA-1 z loggera, tried v reťazci príčin a top frames
 * najhlbšej príčiny (frame obsahuje len metódu, nie číslo riadku).
 *
 * <p>Rate-limiting: pre každý fingerprint max 5 eventov na 1h okno,
 * ďalšie sa len počítajú a ich súhrn vytvorí {@link #flushRepeats()}.
 * Append nikdy nesmie hodiť výnimku ani zhodiť aplikáciu.
 */

public class ErrorQueueAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

    /**
     * Each fingerprint may emit five events per fixed one-hour window.
     */
    static final int MAX_EVENTS_PER_WINDOW = 5;
    static final long WINDOW_MS = 60 * 60 * 1000L;

    private static final int MAX_FINGERPRINT_FRAMES = 5;
    private static final int MAX_CAUSE_DEPTH = 20;
    /**
     * Once the map holds this many fingerprints, adding a new one first triggers
     * cleanupRateStates.
     */
    private static final int MAX_RATE_STATES = 1000;

    /**
     * Loggery, ktorých chyby sa do fronty nezapisujú.
     */
    private static final Set<String> IGNORED_LOGGERS = new HashSet<>(Arrays.asList(
            "sk.dorvedor.slideshow.mqtt.MqttService",
            "sk.dorvedor.slideshow.mqtt.ErrorLogSender"));

    /**
     * If writing to the queue itself logs an error on the same thread, the nested append sees this
     * flag and returns instead of recursing.
     */
    private static final ThreadLocal<Boolean> IN_APPEND = new ThreadLocal<>();
    private static volatile ErrorQueueAppender instance;
    private static volatile String version;

    /**
     * The base class does not serialize append calls, so every access to this map goes through
     * synchronized(rateStates).
     */
    private final Map<String, RateState> rateStates = new HashMap<>();

    @Override
    public void start() {
        super.start();
        instance = this;
    }

    @Override
    public void stop() {
        // The instance is only cleared if it still points here, so stopping an older appender does
        // not unregister one started after it.
        if (instance == this) {
            instance = null;
        }
        super.stop();
    }

    @Override
    protected void append(ILoggingEvent event) {
        if (!event.getLevel().isGreaterOrEqual(Level.ERROR)
                || IGNORED_LOGGERS.contains(event.getLoggerName())
                || IN_APPEND.get() != null) {
            return;
        }
        // The flag is set before any work, and the finally block removes it so a pooled thread
        // does not keep it.
        IN_APPEND.set(Boolean.TRUE);
        try {
            String line = process(event);
            if (line != null) {
                ErrorQueue.offer(line);
            }
        } catch (Throwable t) {
            // logging nikdy nesmie zhodit aplikaciu
        } finally {
            IN_APPEND.remove();
        }
    }

    /**
     * Zapíše do fronty súhrny potlačených error eventov zo všetkých
     * rate-state aktuálnej inštancie appendera.
     */
    public static void flushRepeats() {
        ErrorQueueAppender appender = instance;
        if (appender != null) {
            for (String line : appender.takeRepeatSummaries(System.currentTimeMillis())) {
                ErrorQueue.offer(line);
            }
        }
    }

    /**
     * Returns null when the event is suppressed. Example: five events arrive at t=0..4 s and are
     * emitted; a sixth at t=10 s is counted as suppressed; an event at t=3600 s starts a new
     * window and is emitted with suppressedBefore = 1.
     */
    String process(ILoggingEvent event) {
        String fingerprint = getFingerprint(event);
        int suppressedBefore;
        synchronized (rateStates) {
            RateState state = rateStates.get(fingerprint);
            if (state == null) {
                // Cleanup runs only when a new fingerprint is about to be added, keeping the map
                // near its cap.
                cleanupRateStates(event.getTimeStamp());
                state = new RateState(event.getTimeStamp());
                rateStates.put(fingerprint, state);
            } else if (event.getTimeStamp() - state.windowStart >= WINDOW_MS) {
                state.windowStart = event.getTimeStamp();
                state.count = 0;
            }
            if (state.count >= MAX_EVENTS_PER_WINDOW) {
                state.suppressed++;
                // The last suppressed event's logger, thread and message are kept for the summary
                // line.
                state.lastLogger = event.getLoggerName();
                state.lastThread = event.getThreadName();
                state.lastMessage = event.getFormattedMessage();
                return null;
            }
            state.count++;
            // The emitted line reports how many events were dropped since the previous one, then
            // the counter resets so each drop is reported once.
            suppressedBefore = state.suppressed;
            state.suppressed = 0;
        }

        IThrowableProxy tp = event.getThrowableProxy();
        String exception = tp != null ? ThrowableProxyUtil.asString(tp) : null;
        // The final false marks a regular event; summary lines pass true.
        return ErrorLogFormatter.toJson(UUID.randomUUID().toString(), event.getTimeStamp(),
                event.getLevel().toString(), event.getLoggerName(), event.getThreadName(), event.getFormattedMessage(),
                exception, fingerprint, getVersion(), suppressedBefore, false);
    }

    List<String> takeRepeatSummaries(long timeStamp) {
        List<String> result = new ArrayList<>();
        synchronized (rateStates) {
            for (Map.Entry<String, RateState> e : rateStates.entrySet()) {
                RateState state = e.getValue();
                if (state.suppressed > 0) {
                    result.add(ErrorLogFormatter.toJson(UUID.randomUUID().toString(), timeStamp,
                            Level.ERROR.toString(), state.lastLogger, state.lastThread,
                            state.lastMessage, null, e.getKey(), getVersion(), state.suppressed, true));
                    // Only the suppressed counter resets; count and window stay, so later events
                    // in the same window remain suppressed.
                    state.suppressed = 0;
                }
            }
        }
        return result;
    }

    /**
     * Identita = logger + triedy v reťazci príčin + top frames najhlbšej
     * príčiny (metódy). Frame obsahuje len metódu, nie číslo riadku,
     * aby sa eventy z rovnakej chyby zoskupili aj po zmene zdrojáku.
     */
    static String getFingerprint(ILoggingEvent event) {
        StringBuilder sb = new StringBuilder(256);
        sb.append(event.getLoggerName());
        IThrowableProxy tp = event.getThrowableProxy();
        if (tp == null) {
            // getMessage returns the unformatted message, so events that differ only in their
            // arguments share a fingerprint.
            sb.append('|').append(event.getMessage());
        } else {
            IThrowableProxy root = tp;
            int depth = 0;
            // The depth cap also ends the loop if a cause chain refers back to itself; root ends
            // as the deepest cause visited.
            while (tp != null && depth < MAX_CAUSE_DEPTH) {
                sb.append('|').append(tp.getClassName());
                root = tp;
                tp = tp.getCause();
                depth++;
            }
            StackTraceElementProxy[] frames = root.getStackTraceElementProxyArray();
            if (frames != null) {
                List<String> methods = new ArrayList<>(frames.length);
                boolean hasOwnFrames = false;
                for (StackTraceElementProxy frame : frames) {
                    String method = getMethod(frame);
                    methods.add(method);
                    hasOwnFrames |= method.startsWith("sk.dorvedor.");
                }
                // Example: with frames java.A.run, sk.dorvedor.X.load, java.B.call, only
                // sk.dorvedor.X.load is written.
                int written = 0;
                // If any frame is under sk.dorvedor., only those frames count; otherwise the first
                // five frames of any package are used.
                for (int i = 0; i < methods.size() && written < MAX_FINGERPRINT_FRAMES; i++) {
                    // ak stack obsahuje aplikacne framy, berú sa len tie
                    if (!hasOwnFrames || methods.get(i).startsWith("sk.dorvedor.")) {
                        sb.append('|').append(methods.get(i));
                        written++;
                    }
                }
            }
        }
        return ErrorLogFormatter.sha1Hex(sb.toString());
    }

    static String getMethod(StackTraceElementProxy frame) {
        // The frame text has the form "at pkg.Cls.method(File.java:42)", which is reduced here to
        // "pkg.Cls.method".
        String step = frame.getSTEAsString();
        if (step.startsWith("at ")) {
            step = step.substring(3);
        }
        int bracket = step.indexOf('(');
        return bracket >= 0 ? step.substring(0, bracket) : step;
    }

    /**
     * Called with the rateStates lock held.
     */
    private void cleanupRateStates(long timeStamp) {
        if (rateStates.size() < MAX_RATE_STATES) {
            return;
        }
        boolean removeOldOnly = true;
        // The first pass removes only expired entries; if the map is still full, the second pass
        // removes any entry. Entries with a pending suppressed count are always kept, so the map
        // can grow past the cap.
        for (int loop = 0; loop < 2 && rateStates.size() >= MAX_RATE_STATES; loop++) {
            Iterator<RateState> it = rateStates.values().iterator();
            while (it.hasNext()) {
                RateState state = it.next();
                if (state.suppressed == 0 && (!removeOldOnly || timeStamp - state.windowStart >= WINDOW_MS)) {
                    it.remove();
                }
            }
            removeOldOnly = false;
        }
    }

    /**
     * A failure to read the version is not cached, so the next call tries again.
     */
    private static String getVersion() {
        if (version == null) {
            try {
                version = BuildInfo.VERSION;
            } catch (Throwable t) {
                return null;
            }
        }
        return version;
    }

    private static class RateState {

        private long windowStart;
        private int count;
        private int suppressed;
        private String lastLogger;
        private String lastThread;
        private String lastMessage;

        RateState(long windowStart) {
            this.windowStart = windowStart;
        }

    }

}
