package sk.dorvedor.slideshow.enums;

/**
 * Background drawn behind an image that does not fill its zone. Items store the name in their
 * imageBackgroundType property.
 */
public enum ImageBackgroundType {

    /**
     * No background, the zone color shows.
     */
    NONE

}
