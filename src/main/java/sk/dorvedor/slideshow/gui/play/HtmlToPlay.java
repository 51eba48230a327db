/*
 * Shows an HTML document in the show helper with its description text, and rejects the music
 * player with CantShowException.
 */
package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.music.MusicPlayer;

/**
 * HTML document - plays in the showHelper.
 */
public class HtmlToPlay extends ToPlay {

    @Override
    public void play(ShowHelper showHelper) {
        // Passes the content, the resolved description config, a fixed true flag and this item's
        // play id; the flag is the same for every HTML item.
        showHelper.showHtml(getContent(), resolveDescTextConfig(), true, getPlayId());
    }

    @Override
    public void play(MusicPlayer musicPlayer) throws CantShowException { // NOSONAR
        throw new CantShowException("HTML can't be played in music player");
    }

    @Override
    public String toString() {
        return "Html{"
                + "position='" + getPosition() + '\''
                + '}';
    }

}
