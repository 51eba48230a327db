/*
 * Runs user trigger scripts inside an embedded Rhino JavaScript context. init evaluates
 * DEFINITIONS, which creates an empty array per event code, then the user script, which pushes
 * functions into those arrays; it also starts the minute timer, the second timer and, when needed,
 * GPIO polling. evaluate builds a snippet that declares the event parameters as variables, calls
 * every function registered for the event and sums their results. Setup, timers and evaluations
 * all run on one executor thread, so the thread-bound Rhino context, the scope and the futures are
 * used from that thread only.
 */
package sk.dorvedor.slideshow.triggers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Class for running all trigger actions.
 */
public class TriggerProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(TriggerProcessor.class);
    /**
     * One daemon thread, so tasks run strictly one after another and pending triggers do not keep
     * the JVM alive.
     */
    private static final ScheduledThreadPoolExecutor EXECUTOR
            = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "TriggerProcessorThread");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Every EventCode name has an array here. evaluate looks up triggers[eventCode], so an event
     * without an array would make funcs undefined and the evaluation would throw.
     */
    private static final String DEFINITIONS = "var triggers = [];"
                                              + "triggers['PANEL_CLICK'] = [];"
                                              + "triggers['FACE_DETECTION'] = [];"
                                              + "triggers['KEY_PRESS'] = [];"
                                              + "triggers['GPIO_CHANGE'] = [];"
                                              + "triggers['TIMER'] = [];"
                                              + "triggers['TIMER_SEC'] = [];"
                                              + "triggers['SERIAL_DATA'] = [];"
                                              + "triggers['OSC_DATA'] = [];"
                                              + "triggers['RSS_FEED_DOWNLOADED'] = [];"
                                              + "triggers['EXTERNAL_STORAGE_INSERTED'] = [];"
                                              + "triggers['EXTERNAL_STORAGE_REMOVED'] = [];\n";
    private static boolean debugOn = false;
    /**
     * Null means triggers are off, and evaluate then returns without doing anything.
     */
    private static Context context;
    private static Scriptable scope;
    private static ScheduledFuture<?> timerFuture;
    private static ScheduledFuture<?> timerSecFuture;
    private static ScheduledFuture<?> timerGpioFuture;
    private static GpioProcessor gpioProcessor = new GpioProcessor();

    public static void init() {
        try {
            // loadCode returns an empty string for a missing or short file, which init(script)
            // treats as switching triggers off.
            init(TriggersUtils.loadCode());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            LOG.warn("Can't init triggers", ex);
        }
    }

    /**
     * Blocks the caller until the setup task finishes on the executor thread. Returns a success
     * flag and a status message.
     */
    public static Couple<Boolean, String> init(String script) throws ExecutionException, InterruptedException {
        return EXECUTOR.submit(() -> {
            // Every timer from a previous setup is cancelled first, so old schedules do not keep
            // firing against a replaced context.
            if (timerFuture != null) {
                timerFuture.cancel(false);
                timerFuture = null;
            }
            if (timerSecFuture != null) {
                timerSecFuture.cancel(false);
                timerSecFuture = null;
            }
            if (timerGpioFuture != null) {
                timerGpioFuture.cancel(false);
                timerGpioFuture = null;
            }
            gpioProcessor.clear();
            // Same 10-character threshold as loadCode: a script of 10 characters or fewer turns
            // processing off.
            if (script.length() > 10) {
                LOG.info("Creating new trigger script context");
                try {
                    context = Context.enter();
                    // -1 makes Rhino run the script in interpreted mode instead of compiling it to
                    // classes.
                    context.setOptimizationLevel(-1); //disable optimization
                    scope = context.initStandardObjects();
                    ScriptableObject.putProperty(scope, "apiService",
                            Context.javaToJS(PlatformDependentFactory.getApiService(), scope));
                    // DEFINITIONS must run before the user script, because that script pushes
                    // functions into the triggers arrays it creates.
                    context.evaluateString(scope, DEFINITIONS, "<definitions>", 1, null);
                    context.evaluateString(scope, script, "<functions>", 1, null);
                    //Starting timers
                    timerFuture = EXECUTOR.scheduleAtFixedRate(() -> evaluate(EventCode.TIMER, Collections.emptyMap()), 1, 1, TimeUnit.MINUTES);
                    timerSecFuture = EXECUTOR.scheduleWithFixedDelay(() -> evaluate(EventCode.TIMER_SEC, Collections.emptyMap()), 2, 1, TimeUnit.SECONDS);
                    //Starting gpio timer
                    if (script.contains("triggers['GPIO_CHANGE'].push(")) {
                        timerGpioFuture = EXECUTOR.scheduleWithFixedDelay(gpioProcessor, 3000, 100, TimeUnit.MILLISECONDS);
                        // Port numbers are taken from comparisons enclosed in &&. For example, "a
                        // && gpioNumber == 17 && b" monitors port 17.
                        Matcher matcher = Pattern.compile("&&\\s*gpioNumber\\s*==\\s*(\\d+)\\s*&&").matcher(script);
                        while (matcher.find()) {
                            gpioProcessor.monitor(Integer.parseInt(matcher.group(1)));
                        }
                    }
                    return new Couple<>(true, "Triggers processing is on");
                } catch (Exception ex) {
                    LOG.warn("Can't create trigger script context", ex);
                    return new Couple<>(false, "Can't compile triggers: " + ex);
                }
            } else {
                context = null;
                scope = null;
                return new Couple<>(true, "Triggers processing is off");
            }
        }).get();
    }

    /**
     * Returns immediately. The evaluation is queued and runs after earlier tasks, in submission
     * order.
     */
    public static void evaluate(EventCode eventCode, Map<String, Object> params) {
        //Fire it asynchronously
        EXECUTOR.submit(() -> {
            if (context == null) {
                return;
            }
            if (EXECUTOR.getQueue().size() > 5) {
                LOG.warn("Trigger executor queue has size {}, skipping trigger with eventCode {}",
                        EXECUTOR.getQueue().size(), eventCode);
            }

            long start = System.nanoTime();
            StringBuilder builder = new StringBuilder();
            appendLocalVariables(params, builder);
            // For GPIO_CHANGE with gpioNumber 17, the snippet declares var gpioNumber = 17; and
            // then sums funcs[i]() over triggers['GPIO_CHANGE']. The final expression, count,
            // becomes the result.
            builder.append("var count = 0; var funcs = triggers['").append(eventCode).append("'];\n")
                    .append("for (i = 0; i < funcs.length; i++) { count += funcs[i](); }\n")
                    .append("count;");
            String evaluation = builder.toString();
            try {
                // Variables declared with var become properties of the shared scope, so a
                // parameter from an earlier event stays visible until it is declared again.
                Object result = context.evaluateString(scope, evaluation, "<cmd>", 1, null);
                int triggered = ((Number) result).intValue();
                long end = System.nanoTime();
                if (debugOn) {
                    // Elapsed nanoseconds are divided by 1,000,000 into whole milliseconds. With
                    // debug off, only evaluations that triggered something are logged, at trace
                    // level.
                    LOG.debug("Event {} triggered {} action(s) in {} ms", eventCode, triggered, (end - start) / 1_000_000);
                } else if (triggered > 0) {
                    LOG.trace("Event {} triggered {} action(s) in {} ms", eventCode, triggered, (end - start) / 1_000_000);
                }
            } catch (Exception ex) {
                LOG.warn("Can't evaluate trigger script", ex);
            }
        });
    }

    public static boolean isDebugOn() {
        return debugOn;
    }

    public static void setDebugOn(boolean debugOn) {
        TriggerProcessor.debugOn = debugOn;
    }

    /**
     * Wait for all tasks to finish.
     */
    public static void waitForFinish() throws ExecutionException, InterruptedException {
        // An empty task on the single thread completes only after every task submitted before it
        // without delay has run.
        EXECUTOR.submit(() -> {
        }).get();
    }

    /**
     * Each key is emitted as-is as a JavaScript identifier. Numbers are written raw, lists become
     * arrays of quoted strings with null items as '', and any other value is quoted from its
     * toString.
     */
    private static void appendLocalVariables(Map<String, Object> params, StringBuilder builder) {
        for (Map.Entry<String, Object> param : params.entrySet()) {
            builder.append("var ").append(param.getKey()).append(" = ");
            if (param.getValue() instanceof Number) {
                builder.append(param.getValue());
            } else if (param.getValue() instanceof List) {
                if (((List) param.getValue()).isEmpty()) {
                    builder.append("[]");
                } else {
                    // For example, the list [a, b'c] becomes ['a','b\'c'].
                    builder.append("['").append(((List<?>) param.getValue()).stream()
                            .map(item -> escapeString(Objects.toString(item, "")))
                            .collect(Collectors.joining("','"))).append("']");
                }
            } else {
                builder.append("'").append(escapeString(param.getValue().toString())).append("'");
            }
            builder.append(";\n");
        }
    }

    private static String escapeString(String string) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again. Line breaks are removed because a raw newline would end the single-quoted
        // literal, so "it's\n" becomes it\'s.
        return string.replace("\\", "\\\\").replace("\n", "").replace("\r", "").replace("'", "\\'");
    }

    /**
     * Event codes supported by {@link TriggerProcessor}
     */
    public static enum EventCode {
        PANEL_CLICK, FACE_DETECTION, TIMER, TIMER_SEC, KEY_PRESS, GPIO_CHANGE, SERIAL_DATA, OSC_DATA,
        RSS_FEED_DOWNLOADED, EXTERNAL_STORAGE_INSERTED, EXTERNAL_STORAGE_REMOVED
    }
}
