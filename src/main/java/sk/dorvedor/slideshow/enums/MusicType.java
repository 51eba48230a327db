/*
 * Maps each playlist sound mode to its stored integer id and a localization key. get turns a
 * stored id back into a constant: get(0) gives NONE, and get(3) throws IllegalArgumentException. A
 * new mode needs a new, unused id.
 */
package sk.dorvedor.slideshow.enums;

/**
 * Sound of a playlist. The id is stored in the integer music column of the playlist table, whose
 * default 0 is NONE, so ids must never change. Names match MusicTypeType of the configuration XML.
 */
public enum MusicType {

    /**
     * Visual playlist played muted.
     */
    NONE(0, "music_type_none"),
    /**
     * Visual playlist played with the sound of its videos.
     */
    VIDEO(1, "music_type_video"),
    /**
     * Audio-only playlist, played by the music player.
     */
    AUDIO(2, "music_type_audio");

    /**
     * Value stored in the database.
     */
    private final int id;

    /**
     * Localization key of the description.
     */
    private final String desc;

    MusicType(final int id, final String desc) {
        this.id = id;
        this.desc = desc;
    }

    public int getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns the music type stored in the database under the given id.
     *
     * @param id stored id
     * @return music type
     * @throws IllegalArgumentException if no type has this id
     */
    public static MusicType get(final int id) {
        // Compares ids, not ordinals, so constant order does not affect stored values.
        for (MusicType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown music type id " + id);
    }

}
