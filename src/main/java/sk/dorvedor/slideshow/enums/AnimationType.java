/*
 * Lists the movements an image makes while shown; stored by name, so renames break stored lists.
 */
package sk.dorvedor.slideshow.enums;

/**
 * Movement of an image while it is shown. Items store a comma-separated list of names in their
 * animationTypes property.
 */
public enum AnimationType {

    ZOOM_IN,
    ZOOM_OUT,
    MOVE_RIGHT,
    MOVE_LEFT,
    MOVE_TOP,
    MOVE_BOTTOM

}
