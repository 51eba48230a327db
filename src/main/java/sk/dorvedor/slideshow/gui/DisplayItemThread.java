/*
 * Links an ItemThread to one panel. Items are played and prepared through the panel's ShowHelper,
 * pause and resume reach its video and YouTube players, and stopping closes the helper. It also
 * answers file-level sync: confirmPlay looks up the local file with the same sync code and inserts
 * it ahead of the playlist. Only the main panel's thread reports shown items to ItemCounter and
 * finishes the last one on stop.
 */
package sk.dorvedor.slideshow.gui;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.gui.click.ItemClickResolver;
import sk.dorvedor.slideshow.gui.play.NothingToPlay;
import sk.dorvedor.slideshow.gui.play.ToPlay;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.item.ItemCounter;

/**
 * Item thread of one display panel: plays the items of the panel's playlist through its
 * {@link ShowHelper}. The thread of the main panel also counts the shown items for the statistics.
 */
public class DisplayItemThread extends ItemThread {

    private static final Logger LOG = LoggerFactory.getLogger(DisplayItemThread.class);

    /**
     * Length in seconds of a file started in sync by another device when the item shown here has
     * no length.
     */
    private static final int DEFAULT_SYNC_FILE_LENGTH = 10;

    private final ShowHelper showHelper;
    private final boolean mainPanel;

    public DisplayItemThread(ShowHelper showHelper, PanelItem panelItem, boolean mainPanel, String displayId) {
        // The panel id is passed on, so the playlist is taken from that panel's schedule.
        super("ItemThread-" + panelItem.getName() + "@" + displayId, panelItem.getId());
        this.showHelper = showHelper;
        this.mainPanel = mainPanel;
    }

    public ShowHelper getShowHelper() {
        return showHelper;
    }

    /**
     * @return click zones of the item shown now, null if it has none
     */
    @Nullable
    public ItemClickResolver getItemClickResolver() {
        ToPlay current = getCurrent();
        return current != null ? current.getItemClickResolver() : null;
    }

    /**
     * Another device started the file with this sync code; the file with the same sync code here
     * is shown now. Ignored if it is already shown or no file has the code.
     *
     * @param syncCode sync code of the file
     */
    public void confirmPlay(String syncCode) {
        if (syncCode == null) {
            return;
        }
        ToPlay current = getCurrent();
        if (current != null && syncCode.equals(current.getSyncCode())) {
            return;
        }
        try {
            String fileName = FileDataDao.getInstance().getFileNameBySyncCode(syncCode);
            if (fileName == null) {
                LOG.debug("No file with sync code '{}'", syncCode);
                return;
            }
            // The inserted file keeps the length of the item on screen. For example, a current
            // item of 15 gives 15, while no current item or a length of 0 gives 10.
            int length = current != null && current.getLength() > 0 ? current.getLength() : DEFAULT_SYNC_FILE_LENGTH;
            // playInserted ends the current item with a sync command, so the inserted file is not
            // announced again to the other devices.
            playInserted(resolveFile(fileName, length));
        } catch (Exception ex) {
            LOG.warn("Can't play file with sync code '{}'", syncCode, ex);
        }
    }

    @Override
    protected void play(ToPlay toPlay) throws CantShowException {
        toPlay.play(showHelper);
    }

    @Override
    protected void prepare(ToPlay toPlay) {
        toPlay.prepare(showHelper);
    }

    @Override
    protected void onShown(ToPlay toPlay) {
        if (mainPanel) {
            // "Nothing" marks the time when no file was shown
            String fileName = toPlay instanceof NothingToPlay || toPlay.getFileName() == null ? "Nothing" : toPlay.getFileName();
            ItemCounter.addItem(fileName, toPlay.getDetail());
        }
    }

    @Override
    protected void onPause() {
        // Both players are paused, whichever kind the item uses.
        showHelper.pauseVideo();
        showHelper.pauseYouTube();
    }

    @Override
    protected void onResume() {
        showHelper.resumeVideo();
        showHelper.resumeYouTube();
    }

    @Override
    protected void onStop() {
        showHelper.close();
        if (mainPanel) {
            // Closes the count of the item that was on screen when the thread stopped.
            ItemCounter.finishLastItem();
        }
    }

}
