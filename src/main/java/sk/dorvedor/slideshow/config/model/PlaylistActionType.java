/*
 * Values for a playlist's optional action attribute. When the attribute is absent,
 * PlaylistType.action stays null, so readers must handle that case.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "PlaylistActionType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public enum PlaylistActionType {

    PLAY_ONCE,
    PLAY_ONCE_MOVE_NEXT,
    LOOP_UNTIL_CHANGE,
    LOOP_INDEFINITELY,
    LOOP_UNTIL_TIMEOUT

}
