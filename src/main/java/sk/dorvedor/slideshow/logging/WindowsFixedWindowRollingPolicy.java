/*
 * Prefixes every rolling file name pattern with the logs directory, its backslashes turned to
 * forward slashes, with no separator added.
 */
package sk.dorvedor.slideshow.logging;

import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;

import sk.dorvedor.slideshow.FolderConstants;

public class WindowsFixedWindowRollingPolicy extends FixedWindowRollingPolicy {

    @Override
    public void setFileNamePattern(String fileNamePattern) {
        super.setFileNamePattern(FolderConstants.LOGS_DIRECTORY.replace('\\', '/') + fileNamePattern);
    }

}
