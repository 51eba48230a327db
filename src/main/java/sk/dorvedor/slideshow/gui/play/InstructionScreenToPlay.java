/*
 * Shows the instruction screen in the show helper and rejects the music player.
 */
package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.music.MusicPlayer;

/**
 * Instruction screen - plays in the showHelper.
 */
public class InstructionScreenToPlay extends ToPlay {

    @Override
    public void play(ShowHelper showHelper) {
        // Uses no content, item or play id; the screen comes entirely from the show helper.
        showHelper.showInstructionScreen();
    }

    @Override
    public void play(MusicPlayer musicPlayer) throws CantShowException { // NOSONAR
        throw new CantShowException("Instructions can't be played in music player");
    }

    @Override
    public String toString() {
        return "Instruction";
    }

}
