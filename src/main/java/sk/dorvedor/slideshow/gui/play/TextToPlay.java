/*
 * Shows text in the show helper, either as static text for TEXT items or as scrolling text for
 * anything else, styled from the item's properties. The length follows the same split: static text
 * uses the base length, scrolling text the timeout setting.
 */
package sk.dorvedor.slideshow.gui.play;

import java.util.Collections;
import java.util.Map;

import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.model.TextModel;
import sk.dorvedor.slideshow.music.MusicPlayer;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.ColorUtils;

/**
 * Text - plays in the showHelper.
 */
public class TextToPlay extends ToPlay {

    @Override
    public void play(ShowHelper showHelper) {
        // Falls back to an empty map so a play with no item still renders with defaults.
        Map<String, String> properties = getItem() != null ? getItem().getProperties() : Collections.emptyMap();
        // The grey default applies only when the key is absent; a key present with an empty value
        // is passed to the parser as is.
        int color = ColorUtils.parseColorRGBA(properties.containsKey("textColor") ? properties.get("textColor") : "#555555");
        String fontSizeString = properties.get("fontSize");
        // An empty or missing font size gives null; non-numeric text throws NumberFormatException.
        Integer fontSize = (fontSizeString != null && !fontSizeString.isEmpty()) ? Integer.parseInt(fontSizeString) : null;
        TextModel model;
        if (getItem() != null && getItem().getType() == ItemType.TEXT) {
            // Static layout: scrolling off and speed 0.
            model = new TextModel(getContent(), 1, false, 0, color, properties.get("fontFamily"), fontSize);
        } else {
            // Scroll speed defaults to 5 when the property is absent.
            int scrollSpeed = properties.containsKey("scrollSpeed") ? Integer.parseInt(properties.get("scrollSpeed")) : 5;
            model = new TextModel(getContent(), 1, true, scrollSpeed, color, properties.get("fontFamily"), fontSize);
        }
        showHelper.showTextView(model, getPlayId());
    }

    @Override
    public void play(MusicPlayer musicPlayer) throws CantShowException { // NOSONAR
        throw new CantShowException("Text can't be played in music player");
    }

    @Override
    public int getLength() {
        // Empty content also keeps the base length, since there is nothing to scroll.
        if ((getItem() != null && getItem().getType() == ItemType.TEXT) || getContent().isEmpty()) {
            return super.getLength();
        } else {
            // Get length from settings as we don't know duration of the scrolling
            return UserSettings.VIDEO_TIMEOUT.getInteger();
        }
    }

    @Override
    public String toString() {
        return "Text{"
                + "position='" + getPosition() + '\''
                + '}';
    }

}
