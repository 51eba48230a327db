package sk.dorvedor.slideshow.display;

/**
 * Display side of key actions: runs an action that may need the user's password first, for
 * example deleting a file or changing the content length.
 */
@FunctionalInterface
public interface DisplayHelper {

    /**
     * Runs the action, after asking for the password when the display requires one.
     *
     * @param action action to run
     * @return true if the action was run
     */
    boolean checkPasswordIfNecessary(Runnable action);
}
