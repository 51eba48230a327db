/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.net;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Cached web data of the renderer, kept in its data folder.
 */
public final class HttpCache {

    private final Path directory;

    public HttpCache(Path directory) {
        this.directory = directory;
    }

    /**
     * Deletes everything in the data folder; the folder itself stays.
     */
    public void clear() {
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(directory)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                if (!path.equals(directory)) {
                    Files.deleteIfExists(path);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Can't clear the cache in " + directory, ex);
        }
    }
}
