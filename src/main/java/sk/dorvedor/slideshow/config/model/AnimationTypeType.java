/*
 * Lists the transition styles a panel's required animationType attribute can take. Simple XML
 * stores each constant by its exact name, so renaming one breaks existing configuration files.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "AnimationTypeType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public enum AnimationTypeType {

    NONE,
    CROSSFADE,
    CROSSFADE_TRUE,
    TO_RIGHT,
    TO_LEFT,
    TO_TOP,
    TO_BOTTOM,
    SHRINK,
    ROTATE_SHRINK,
    ENLARGE_CROSSFADE,
    HIDE,
    EXPLODE,
    FOLD,
    VERTICAL_FLIP,
    HORIZONTAL_FLIP,
    CUBE_OUTSIDE,
    CUBE_OUTSIDE_RANDOM,
    CUBE_INSIDE,
    CUBE_INSIDE_RANDOM,
    RANDOM

}
