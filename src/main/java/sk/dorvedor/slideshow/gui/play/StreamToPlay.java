/*
 * Plays a stream either visually in the show helper or as audio in the music player. The panel
 * receives the whole PlayId object along with the music type, while the music player gets only the
 * URL and the numeric id.
 */
package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.music.MusicPlayer;

/**
 * Stream - plays in the showHelper or in the music player.
 */
public class StreamToPlay extends ToPlay {

    @Override
    public void play(ShowHelper showHelper) {
        showHelper.showStream(getContent(), getMusicType(), resolveDescTextConfig(), getPlayIdObject());
    }

    @Override
    public void play(MusicPlayer musicPlayer) throws CantShowException {
        musicPlayer.playUrl(getContent(), getPlayId());
    }

    @Override
    public String toString() {
        return "Stream{"
                + "content='" + getContent() + '\''
                + ", position='" + getPosition() + '\''
                + '}';
    }

}
