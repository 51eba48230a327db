/*
 * Lets a user view and change Logback logger levels while the program runs, rendered with the
 * "pages/logging_config" template. process applies any POSTed changes first and only then lists
 * the loggers, so the page shows the new levels. The casts to Logback types require Logback to be
 * the SLF4J binding, or they throw ClassCastException.
 */
package sk.dorvedor.slideshow.http.page;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.utils.Couple;

public class LoggingConfigPage extends AbstractTemplatePage {

    public LoggingConfigPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected void process() {
        if (isPost()) {
            processPost();
        }
        model.put("loggers", getLoggers());
        // The leading empty string stands for "no own level", which processPost turns into null.
        model.put("levels", new String[] {"", "OFF", "ERROR", "WARN", "INFO", "DEBUG", "TRACE", "ALL"});
    }

    private void processPost() {
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Each field named "level-<logger>" sets that logger, with substring(6) stripping the
            // prefix. For example, "level-com.acme" addresses "com.acme". An empty value sets
            // null, so the logger inherits its parent's level.
            if (param.getKey().startsWith("level-")) {
                String logger = param.getKey().substring(6);
                Level level = param.getValue().isEmpty() ? null : Level.toLevel(param.getValue());
                ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(logger)).setLevel(level);
            }
        }
        String newLogger = params.get("new-logger");
        // Logback's Level.toLevel falls back to DEBUG for a missing or unrecognized level name.
        if (newLogger != null && !newLogger.isEmpty()) {
            ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(newLogger))
                    .setLevel(Level.toLevel(params.get("new-level")));
        }
        // The message is set on every POST, whether or not any level changed.
        resultMessage = "Configuration was successfully saved";
    }

    @Override
    protected String getTemplateName() {
        return "pages/logging_config";
    }

    private List<Couple<String, Level>> getLoggers() {
        List<Couple<String, Level>> loggers = new ArrayList<>();
        for (ch.qos.logback.classic.Logger logger : ((LoggerContext) LoggerFactory.getILoggerFactory())
                .getLoggerList()) {
            // Only loggers with their own level are listed; loggers that merely inherit one are
            // left out.
            if (logger.getLevel() != null) {
                loggers.add(new Couple<>(logger.getName(), logger.getLevel()));
            }
        }

        // ROOT sorts first and the rest sort by name. For example, [b, ROOT, a] becomes [ROOT, a,
        // b].
        loggers.sort((o1, o2) -> {
            if (o1.getFirst().equals(o2.getFirst())) {
                return 0;
            }
            if (o1.getFirst().equals("ROOT")) {
                return -1;
            }
            if (o2.getFirst().equals("ROOT")) {
                return 1;
            }
            return o1.getFirst().compareTo(o2.getFirst());
        });

        return loggers;
    }

}
