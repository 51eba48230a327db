package sk.dorvedor.slideshow.gui.play;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.AnimationType;
import sk.dorvedor.slideshow.enums.DescriptionTextPosition;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.gui.click.ItemClickResolver;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.model.DescriptionTextConfig;
import sk.dorvedor.slideshow.music.MusicPlayer;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Item that will be played in the <code>ShowHelper</code> or in the
 * <code>MusicPlayer</code>.
 */
public abstract class ToPlay {

    /**
     * Shared by every subclass, so play ids are unique across all item types in the process. The
     * first id is 0, and ids wrap to negative after Integer.MAX_VALUE.
     */
    private static final AtomicInteger PLAY_ID_GENERATOR = new AtomicInteger();

    private Item item;
    private String fileName;
    private String detail;
    private String content;
    private int length;
    private MusicType musicType;
    private int position;
    private final int playId;
    private String syncCode;
    private String playlistSyncCode;
    private ItemClickResolver itemClickResolver;

    /**
     * Each instance takes a new id, so queuing the same file twice gives two different play ids.
     */
    public ToPlay() {
        playId = PLAY_ID_GENERATOR.getAndIncrement();
    }

    /**
     * Setters return this so a subclass instance can be built in one chained expression.
     * setSyncCode and setPlaylistSyncCode return void and break the chain.
     */
    public ToPlay setItem(Item item) {
        this.item = item;
        return this;
    }

    public ToPlay setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ToPlay setDetail(String detail) {
        this.detail = detail;
        return this;
    }

    public ToPlay setContent(String content) {
        this.content = content;
        return this;
    }

    public ToPlay setLength(int length) {
        this.length = length;
        return this;
    }

    public ToPlay setMusicType(MusicType musicType) {
        this.musicType = musicType;
        return this;
    }

    public ToPlay setPosition(int position) {
        this.position = position;
        return this;
    }

    /**
     * Get resolver of click areas configured for this object.
     *
     * @return resolver or null if click areas weren't processed
     */
    @Nullable
    public ItemClickResolver getItemClickResolver() {
        return itemClickResolver;
    }

    /**
     * Replaces any resolver from an earlier call. Until this is called, getItemClickResolver
     * returns null.
     */
    public void processClickAreas(String clickAreas, String folderPath) {
        itemClickResolver = new ItemClickResolver(clickAreas, folderPath);
    }

    public Item getItem() {
        return item;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDetail() {
        return detail;
    }

    public String getContent() {
        return content;
    }

    public int getLength() {
        return length;
    }

    public MusicType getMusicType() {
        return musicType;
    }

    public int getPosition() {
        return position;
    }

    public int getPlayId() {
        return playId;
    }

    @Override
    public String toString() {
        return "ToPlay{"
                + "fileName='"
                + fileName
                + '\''
                + ", position='"
                + getPosition()
                + '\''
                + '}';
    }

    /**
     * Play this object in <code>ShowHelper</code>.
     *
     * @param showHelper <code>ShowHelper</code> where the object should be played
     * @throws CantShowException if this object can't be showed in specified service
     */
    public abstract void play(ShowHelper showHelper) throws CantShowException;

    /**
     * Play this object in <code>MusicPlayer</code>.
     *
     * @param musicPlayer <code>MusicPlayer</code> where the object should be played
     * @throws CantShowException if this object can't be played in specified service
     */
    public abstract void play(MusicPlayer musicPlayer) throws CantShowException;

    /**
     * Prepare file for next use in the <code>ShowHelper</code> without showing
     * it. The method call is optional.
     *
     * @param showHelper show helper that should prepare the file
     */
    public void prepare(ShowHelper showHelper) {
        // By default do nothing.
    }

    /**
     * Can this object go forward when playing video?
     */
    public boolean canGoForward() {
        return false;
    }

    /**
     * Can this object go backward when playing video?
     */
    public boolean canGoBackward() {
        return false;
    }

    /**
     * Resolve configuration for description text that should be displayed on the
     * file.
     *
     * @return configuration object
     */
    protected DescriptionTextConfig resolveDescTextConfig() {
        // Every property here is optional per item. A null item falls back to the global settings
        // for position and size, and to null for the rest.
        DescriptionTextConfig result = new DescriptionTextConfig();

        // Resolve description text
        result.setDescText(DescriptionTextResolver.resolveDescText(item, fileName));

        // Resolve text color
        result.setTextColor(item != null ? item.getProperties().get("textColor") : null);

        // Resolve position
        String descPosition = item != null ? item.getProperties().get("descPosition") : null;
        // An empty property counts as unset. Otherwise the name must match a
        // DescriptionTextPosition constant exactly, or valueOf throws IllegalArgumentException.
        if (descPosition != null && !descPosition.isEmpty()) {
            result.setPosition(DescriptionTextPosition.valueOf(descPosition));
        } else {
            result.setPosition(UserSettings.DESC_TEXT_POSITION.getEnum(DescriptionTextPosition.class));
        }

        // Resolve text size
        String descSize = item != null ? item.getProperties().get("descSize") : null;
        // A non-numeric value throws NumberFormatException rather than falling back to the global
        // size.
        if (descSize != null && !descSize.isEmpty()) {
            result.setTextSize(Integer.parseInt(descSize));
        } else {
            result.setTextSize(UserSettings.DESC_TEXT_SIZE.getInteger());
        }

        // Resolve font family
        result.setFontFamily(item != null ? item.getProperties().get("fontFamily") : null);

        return result;
    }

    public String getSyncCode() {
        return syncCode;
    }

    public void setSyncCode(String syncCode) {
        this.syncCode = syncCode;
    }

    public void setPlaylistSyncCode(String playlistSyncCode) {
        this.playlistSyncCode = playlistSyncCode;
    }

    /**
     * Parse string with animation types and return it as enum set.
     *
     * @param animationTypes values separated by comma
     * @return parsed enum set
     */
    protected EnumSet<AnimationType> getAnimationTypes(String animationTypes) {
        // Names must match AnimationType constants exactly and are not trimmed. For example, "A,
        // B" fails on " B". An empty string throws, because "".split(",") yields one empty
        // element.
        EnumSet<AnimationType> result = EnumSet.noneOf(AnimationType.class);
        for (String type : animationTypes.split(",")) {
            result.add(AnimationType.valueOf(type));
        }
        return result;
    }

    /**
     * Get identifier object for this media object.
     *
     * @return identifier object
     */
    protected PlayId getPlayIdObject() {
        // The item's own sync code takes precedence over the playlist's. Both may be null.
        return new PlayId(playId, position, syncCode != null ? syncCode : playlistSyncCode);
    }
}
