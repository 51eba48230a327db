/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.engine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.cookie.CookieStore;
import com.teamdev.jxbrowser.net.HttpAuthCache;
import com.teamdev.jxbrowser.net.HttpCache;

/**
 * The renderer, which makes the {@link Browser}s. Its web data (local storage, databases, cache) is
 * kept in a temporary folder of its own.
 */
public final class Engine {

    private final EngineOptions options;
    private final Path userDataDirectory;
    private final HttpCache httpCache;
    private final HttpAuthCache httpAuthCache = new HttpAuthCache();
    private final CookieStore cookieStore = new CookieStore();

    private Engine(EngineOptions options, Path userDataDirectory) {
        this.options = options;
        this.userDataDirectory = userDataDirectory;
        this.httpCache = new HttpCache(userDataDirectory);
    }

    /**
     * Creates the renderer.
     *
     * @throws IllegalStateException when the options carry no licence key, as the renderer can't run
     *                               without one
     */
    public static Engine newInstance(EngineOptions options) {
        String licenseKey = options.licenseKey();
        if (licenseKey == null || licenseKey.isBlank()) {
            throw new IllegalStateException("JxBrowser license key is missing: set it with EngineOptions.Builder.licenseKey()");
        }
        try {
            Path directory = Files.createTempDirectory("jxbrowser-");
            directory.toFile().deleteOnExit();
            return new Engine(options, directory);
        } catch (IOException ex) {
            throw new UncheckedIOException("Can't create the renderer's data folder", ex);
        }
    }

    public Browser newBrowser() {
        return new Browser(this);
    }

    public EngineOptions options() {
        return options;
    }

    /**
     * Folder of the web data of this renderer's browsers.
     */
    public Path userDataDirectory() {
        return userDataDirectory;
    }

    public HttpCache httpCache() {
        return httpCache;
    }

    public HttpAuthCache httpAuthCache() {
        return httpAuthCache;
    }

    public CookieStore cookieStore() {
        return cookieStore;
    }
}
