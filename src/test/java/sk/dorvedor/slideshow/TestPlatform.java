/*
 * Swaps process-wide state around tests. setFactory writes PlatformDependentFactory.INSTANCE
 * directly, and shippedLogging reloads logback's context from a classpath configuration file.
 */
package sk.dorvedor.slideshow;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the platform factory that the running player sets at start, so tests can run the code
 * that reaches it; tests reset it to null afterwards. Likewise the logging configuration.
 */
public final class TestPlatform {

    private TestPlatform() {
    }

    public static void setFactory(PlatformDependentFactory factory) {
        PlatformDependentFactory.INSTANCE = factory;
    }

    /** Configures logging from the shipped logback.xml (its console left out), or back from logback-test.xml. */
    public static void shippedLogging(boolean shipped) throws JoranException {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops all appenders and levels, so the chosen file replaces the running
        // configuration rather than adding to it.
        context.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(TestPlatform.class.getResource(shipped ? "/logback.xml" : "/logback-test.xml"));
        if (shipped) {
            // Detached after configuring, so the shipped file's CONSOLE appender writes nothing
            // during tests.
            context.getLogger(Logger.ROOT_LOGGER_NAME).detachAppender("CONSOLE");
        }
    }
}
