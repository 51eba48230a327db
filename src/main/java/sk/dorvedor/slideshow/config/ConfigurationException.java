/*
 * Checked exception carrying a user-facing message about a configuration file, optionally with the
 * low-level cause for logging.
 */
package sk.dorvedor.slideshow.config;

/**
 * Configuration can't be exported, validated or imported. The message is shown to the user, so it
 * should say what is wrong with the file.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
