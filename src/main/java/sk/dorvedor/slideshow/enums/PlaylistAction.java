package sk.dorvedor.slideshow.enums;

/**
 * What a playlist does when it is played. Stored by name in the action column of the playlist
 * table (default LOOP_INDEFINITELY); names match PlaylistActionType of the configuration XML.
 */
public enum PlaylistAction {

    /**
     * Plays once, then stays on its last item.
     */
    PLAY_ONCE,
    /**
     * Plays once, then moves to the scheduled playlist.
     */
    PLAY_ONCE_MOVE_NEXT,
    /**
     * Loops until the schedule changes.
     */
    LOOP_UNTIL_CHANGE,
    /**
     * Loops until another playlist is chosen.
     */
    LOOP_INDEFINITELY,
    /**
     * Loops until the manual playlist timeout runs out.
     */
    LOOP_UNTIL_TIMEOUT

}
