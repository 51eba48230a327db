/*
 * Pairs each preferred quality with its display text; stored lower-cased by name (HD720 as
 * "hd720"), so names must stay as the player expects.
 */
package sk.dorvedor.slideshow.enums;

/**
 * Playback quality asked of the YouTube player. Items store the lower-case name in their
 * preferredQuality property, which is the quality name the player takes.
 */
public enum YouTubePreferredQuality {

    SMALL("240p"),
    MEDIUM("360p"),
    LARGE("480p"),
    HD720("720p"),
    HD1080("1080p"),
    HIGHRES("Highest");

    /**
     * Text shown in the web administration.
     */
    private final String desc;

    YouTubePreferredQuality(final String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

}
