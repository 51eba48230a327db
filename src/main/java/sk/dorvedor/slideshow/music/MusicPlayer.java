/*
 * Contract for playing music from a file or a URL, with pause, resume and stop, and queries for
 * playing state, position and duration.
 */
package sk.dorvedor.slideshow.music;

import sk.dorvedor.slideshow.item.CantShowException;

public interface MusicPlayer {

    boolean isPlaying();

    void stop();

    void playFile(String file, int ms) throws CantShowException;

    void playUrl(String url, int ms) throws CantShowException;

    void pause();

    void resume();

    int getCurrentPosition();

    int getDuration();

}
