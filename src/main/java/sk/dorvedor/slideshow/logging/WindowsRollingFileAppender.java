/*
 * Prefixes the configured log file with the logs directory, backslashes turned to forward slashes,
 * and adds no separator.
 */
package sk.dorvedor.slideshow.logging;

import ch.qos.logback.core.rolling.RollingFileAppender;

import sk.dorvedor.slideshow.FolderConstants;

public class WindowsRollingFileAppender<E> extends RollingFileAppender<E> {

    @Override
    public void setFile(String file) {
        super.setFile(FolderConstants.LOGS_DIRECTORY.replace('\\', '/') + file);
    }

}
