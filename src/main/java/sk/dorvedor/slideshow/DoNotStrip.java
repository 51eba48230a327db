package sk.dorvedor.slideshow;

/**
 * This is annotation for classes which should not be obfuscated or deleted
 * by ProGuard.
 */
public @interface DoNotStrip {
}
