/*
 * Holds one process-wide mute flag; volatile, so a change made on one thread is seen at once by
 * the others.
 */
package sk.dorvedor.slideshow;

/**
 * Remembers whether the sound of the panels is muted, for example while an audio playlist plays.
 */
public class VolumeHolder {

    private static volatile boolean muted;

    public static boolean isMuted() {
        return muted;
    }

    public static void setMuted(boolean muted) {
        VolumeHolder.muted = muted;
    }

    private VolumeHolder() {
    }
}
