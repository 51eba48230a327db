package sk.dorvedor.slideshow.enums;

/**
 * How images are scaled to their zone (setting IMAGE_SCALE_TYPE).
 */
public enum ScaleType {

    /**
     * Unscaled, centered.
     */
    CENTER,
    /**
     * Fits inside the zone, keeping the aspect ratio.
     */
    FIT_CENTER,
    /**
     * Fills the zone, keeping the aspect ratio and cropping the overflow.
     */
    CENTER_CROP,
    /**
     * Stretched to the whole zone.
     */
    FIT_XY

}
