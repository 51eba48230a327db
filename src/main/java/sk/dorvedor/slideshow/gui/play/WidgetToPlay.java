/*
 * Shows a widget whose numeric id is stored as the content string, and the music player always
 * rejects it.
 */
package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.music.MusicPlayer;

/**
 * Container for widget that can be displayed in <code>ShowHelper</code>.
 */
public class WidgetToPlay extends ToPlay {

    @Override
    public void play(ShowHelper showHelper) throws CantShowException {
        // The content must be a decimal integer; otherwise NumberFormatException escapes instead
        // of CantShowException.
        showHelper.showWidget(Integer.parseInt(getContent()));
    }

    @Override
    public void play(MusicPlayer musicPlayer) throws CantShowException {
        throw new CantShowException("Widget be played in music player");
    }

    @Override
    public String toString() {
        return "Widget{"
                + "content='"
                + getContent()
                + '\''
                + ", position='"
                + getPosition()
                + '\''
                + '}';
    }
}
