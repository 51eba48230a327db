/*
 * Records the nanoTime of the latest user activity and reports the whole seconds elapsed since
 * then, dropping fractions.
 */
package sk.dorvedor.slideshow;

/**
 * Stores time of last user activity
 *
 */
public class UserActivityHolder {
    private static volatile long lastActivity;

    public static void markLastActivity() {
        lastActivity = System.nanoTime();
    }

    public static int getSecondsSinceLastActivity() {
        return (int) ((System.nanoTime() - lastActivity) / 1_000_000_000L);
    }
}
