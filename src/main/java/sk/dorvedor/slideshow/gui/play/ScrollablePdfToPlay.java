/*
 * Shows a whole PDF as one scrollable view in the show helper and rejects the music player. Unlike
 * the paged PDF, it tracks no page and passes no play id.
 */
package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.music.MusicPlayer;

/**
 * Scrollable PDF file - plays in the showHelper.
 */
public class ScrollablePdfToPlay extends ToPlay {

    @Override
    public void play(ShowHelper showHelper) throws CantShowException {
        // Only the file and description config are passed, so the panel handles scrolling itself.
        showHelper.showScrollablePdf(getContent(), resolveDescTextConfig());
    }

    @Override
    public void play(MusicPlayer musicPlayer) throws CantShowException { // NOSONAR
        throw new CantShowException("PDF can't be played in music player");
    }

    @Override
    public String toString() {
        return "ScrollablePdf{"
                + "content='" + getContent() + '\''
                + ", position=" + getPosition()
                + '}';
    }

}
