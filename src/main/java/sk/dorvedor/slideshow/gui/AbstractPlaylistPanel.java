/*
 * Base of a playlist panel that only knows whether it is the main panel and which item thread
 * plays into it. Subclasses give the size and the thread, and join lets a caller wait for that
 * thread after stopping it.
 */
package sk.dorvedor.slideshow.gui;

/**
 * Common part of a playlist panel: one area of the screen layout that plays its own playlist
 * through its {@link DisplayItemThread}.
 */
public abstract class AbstractPlaylistPanel {

    private final boolean mainPanel;

    /**
     * The item thread that plays into this panel. Set by the panel's factory right after
     * construction, because the thread needs the panel's show helper first.
     */
    protected DisplayItemThread itemThread;

    protected AbstractPlaylistPanel(boolean mainPanel, int rotation, String displayId) {
        this.mainPanel = mainPanel;
    }

    public abstract DisplayItemThread getItemThread();

    /**
     * @return width of the panel in physical pixels
     */
    public abstract int getWidth();

    /**
     * @return height of the panel in physical pixels
     */
    public abstract int getHeight();

    /**
     * @return true if this is the main panel of the screen layout (the one that takes the whole
     * screen in fullscreen mode and receives the key actions)
     */
    public boolean isMainPanel() {
        return mainPanel;
    }

    /**
     * Waits until the item thread of this panel ends, after it was stopped.
     */
    public void join() {
        // Before the factory sets the thread there is nothing to wait for, so join returns at
        // once. Otherwise it waits at most as long as ItemThread.join allows.
        if (itemThread != null) {
            itemThread.join();
        }
    }
}
