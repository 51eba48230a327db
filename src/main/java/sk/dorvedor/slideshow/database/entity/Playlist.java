/*
 * Holds one playlist: its optional switching number, its name, whether it plays video or audio,
 * what happens at its end, and the item it was created for, if any. Identity is the database id
 * alone. equals and hashCode agree on that id, so a copy reloaded from the database can stand in
 * for an older copy in sets and maps. The properties map is created once and only changed through
 * its getter.
 */
package sk.dorvedor.slideshow.database.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;

/**
 * Playlist: an ordered list of items (the content table) with its music type and end action.
 */
public class Playlist {

    /**
     * DB ID.
     */
    private Long id;

    /**
     * Number for switching by key or remote, may be null.
     */
    private Integer number;

    /**
     * Name.
     */
    private String name;

    /**
     * Whether the playlist plays video (with its sound) or audio.
     */
    private MusicType music;

    /**
     * What happens when the playlist reaches its end.
     */
    private PlaylistAction action;

    /**
     * ID of the item this playlist was created for, null for a playlist made by hand.
     */
    private Long linkedItemId;

    /**
     * Properties, e.g. sync_code. Never null unless set so.
     */
    private Map<String, String> properties = new HashMap<>();

    /**
     * Empty constructor.
     */
    public Playlist() {
    }

    /**
     * Constructor with all data.
     *
     * @param id     id
     * @param number number
     * @param name   name
     * @param music  music type
     * @param action action at the end
     */
    public Playlist(final Long id, final Integer number, final String name, final MusicType music,
            final PlaylistAction action) {
        // linkedItemId is not a parameter, so it stays null here and the playlist counts as made
        // by hand until setLinkedItemId is called.
        this.id = id;
        this.number = number;
        this.name = name;
        this.music = music;
        this.action = action;
    }

    /**
     * Constructor without DB id.
     *
     * @param number number
     * @param music  music type
     * @param name   name
     * @param action action at the end
     */
    public Playlist(final Integer number, final MusicType music, final String name, final PlaylistAction action) {
        // The parameters here come in the order number, music, name, action, which differs from
        // the full constructor. The types differ, so swapping name and music does not compile.
        this.number = number;
        this.music = music;
        this.name = name;
        this.action = action;
    }

    public Long getId() {
        return id;
    }

    public Integer getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public MusicType getMusic() {
        return music;
    }

    public PlaylistAction getAction() {
        return action;
    }

    public Long getLinkedItemId() {
        return linkedItemId;
    }

    /**
     * The link is the only field with a setter, so it can be attached to or detached from an item
     * after construction.
     */
    public void setLinkedItemId(final Long linkedItemId) {
        this.linkedItemId = linkedItemId;
    }

    /**
     * There is no setter for the properties, so callers read and change them through this live
     * map.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public int hashCode() {
        // The hash uses only the id, matching equals.
        return 41 * Objects.hashCode(id);
    }

    @Override
    public boolean equals(final Object obj) {
        // A playlist is always equal to itself, even before it has an id.
        if (this == obj) {
            return true;
        }
        // Comparing classes means an instance of a subclass never equals a plain Playlist that has
        // the same id.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Equality is by id alone, so a playlist reloaded from the database equals the old copy.
        return Objects.equals(this.id, ((Playlist) obj).id);
    }

    @Override
    public String toString() {
        return "Playlist{"
                + "id=" + id
                + ", number=" + number
                + ", name='" + name + '\''
                + ", music=" + music
                + ", action=" + action
                + ", linkedItemId=" + linkedItemId
                + '}';
    }

}
