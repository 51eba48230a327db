/*
 * Shows a custom panel such as an RSS feed in the show helper and rejects the music player. Its
 * display length depends on whether the last play succeeded: the result of showCustomPanel is kept
 * in a field and read by getLength, so play must run before getLength to give a real duration.
 */
package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.RssPanelDisplayType;
import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.music.MusicPlayer;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Custom panel (RSS, ...) - plays in the showHelper. Length can be
 * different depending on the success of the panel initialization.
 */
public class CustomPanelToPlay extends ToPlay {

    /**
     * Stays false until a play call reports success, so getLength returns 1 for a panel not yet
     * shown or one that failed.
     */
    private boolean success = false;

    @Override
    public void play(ShowHelper showHelper) throws CantShowException {
        // Overwritten on every play, so a later failure shortens the length again.
        success = showHelper.showCustomPanel(getItem(), getPlayId());
    }

    @Override
    public void play(MusicPlayer musicPlayer) throws CantShowException { // NOSONAR
        throw new CantShowException("Custom panel can't be played in music player");
    }

    @Override
    public void prepare(ShowHelper showHelper) {
        // Prepares the same item and play id that play later uses.
        showHelper.prepareCustomPanel(getItem(), getPlayId());
    }

    @Override
    public int getLength() {
        if (!success) {
            return 1;
        }
        Item item = getItem();
        // May be null when the property is absent; equalsIgnoreCase then returns false and the
        // base length applies.
        String rssDisplayType = item.getProperties().get("rssDisplayType");
        // Only RSS items in one of the three scrolling modes, matched case-insensitively by enum
        // name, take the timeout setting.
        if (item.getType() == ItemType.RSS
                &&
                (RssPanelDisplayType.MARQUEE.name().equalsIgnoreCase(rssDisplayType)
                || RssPanelDisplayType.MARQUEE_TO_RIGHT.name().equalsIgnoreCase(rssDisplayType)
                || RssPanelDisplayType.VERTICAL_SCROLL.name().equalsIgnoreCase(rssDisplayType))) {
            // Get length from settings as we don't know duration of the scrolling
            return UserSettings.VIDEO_TIMEOUT.getInteger();
        } else {
            return super.getLength();
        }
    }

    @Override
    public String toString() {
        return "CustomPanel{"
                + "type='" + getItem().getType() + '\''
                + ", position='" + getPosition() + '\''
                + '}';
    }

}
