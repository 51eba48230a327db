/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.internal;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

/**
 * Runs work on the JavaFX thread, where the WebView behind the stand-in must be used.
 */
public final class FxThread {

    private FxThread() {
    }

    /**
     * Runs at once on the JavaFX thread, otherwise later on it (in call order).
     */
    public static void run(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    /**
     * Runs on the JavaFX thread and waits for the result.
     */
    public static <T> T call(Callable<T> callable) {
        try {
            if (Platform.isFxApplicationThread()) {
                return callable.call();
            }
            FutureTask<T> task = new FutureTask<>(callable);
            Platform.runLater(task);
            return task.get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the JavaFX thread", ex);
        } catch (ExecutionException ex) {
            throw ex.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(ex.getCause());
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
