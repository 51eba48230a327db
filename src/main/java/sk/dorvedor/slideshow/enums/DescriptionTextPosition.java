/*
 * Top or bottom placement of description text; stored by name, so keep names stable.
 */
package sk.dorvedor.slideshow.enums;

/**
 * Position of the description text over a file. Items store the name in their descPosition
 * property; the lower-case name is the localization key.
 */
public enum DescriptionTextPosition {

    TOP,
    BOTTOM

}
