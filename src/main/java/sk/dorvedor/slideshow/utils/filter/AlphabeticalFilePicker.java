package sk.dorvedor.slideshow.utils.filter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileFilterUtils;

/**
 * Vrati nazvy suborov v abecednom postupe a potom ich resetne a opat vypisuje odznova. Zakazde, co sa vola getNext,
 * vrati sa dalsi subor v poradi
 *
 */
public class AlphabeticalFilePicker {

    /**
     * Created lazily without synchronization.
     */
    private static AlphabeticalFilePicker INSTANCE;

    protected volatile Map<Long, Integer> savedPositions = new HashMap<>();
    private final Object lock = new Object();

    public static class PickedFile {

        private final String fileName;
        private final int position;
        private final boolean finished;

        public PickedFile(String fileName, int position, boolean finished) {
            this.fileName = fileName;
            this.position = position;
            this.finished = finished;
        }

        public String getFileName() {
            return fileName;
        }

        public int getPosition() {
            return position;
        }

        public boolean isFinished() {
            return finished;
        }
    }

    /**
     * With PLAYLIST_CHANGE_RESET_ORDER, every call gets a fresh picker, so no positions survive
     * between calls. Otherwise one shared instance keeps them.
     */
    public static AlphabeticalFilePicker getInstance() {
        if (UserSettings.PLAYLIST_CHANGE_RESET_ORDER.getBoolean()) {
            return new AlphabeticalFilePicker();
        }
        if (INSTANCE == null) {
            INSTANCE = new AlphabeticalFilePicker();
        }
        return INSTANCE;
    }

    /**
     * Vrati dalsi subor v poradi
     *
     * @param folder Folder kde hladat subory
     * @param skipFiles Ciselnik poloziek, ktore preskakovat
     */
    public PickedFile getNext(String folder, Item item, Set<String> skipFiles, boolean forward) {
        List<String> files = getAll(folder, item.getFileName(), skipFiles);
        // An empty folder gives an empty name marked finished, and no position is stored.
        if (files.isEmpty()) {
            return new PickedFile("", 0, true);
        }
        synchronized (lock) {
            return resolveNextFile(item, files, forward);
        }
    }

    /**
     * Vrati dalsi subor v poradi
     */
    protected PickedFile resolveNextFile(Item item, List<String> files, boolean forward) {
        if (savedPositions.containsKey(item.getId())) {
            // Zistit aktualnu poziciu a s ohladom na nu vziat dalsi subor
            int position = savedPositions.get(item.getId());
            if (position < 0) { // Zaporna pozicia vznikne po revertNext
                // Maps a reverted position back into range. Size 5 and -1 gives 4, and the +1
                // below gives 0, so the file from before the revert is returned again.
                position = files.size() - (-position % files.size());
            }
            position += forward ? 1 : -1;
            if (position < 0) {
                position += files.size();
            } else {
                // The modulo also covers a list that shrank since the position was saved.
                position = position % files.size();
            }
            savedPositions.put(item.getId(), position);
            // Finished is true when the last index in the list is returned.
            return new PickedFile(files.get(position), position, position + 1 >= files.size());
        } else {
            // Odroluj pocitadlo
            savedPositions.put(item.getId(), 0);
            // The first call for an item always returns index 0, whatever the direction.
            return new PickedFile(files.get(0), 0, files.size() == 1);
        }
    }

    /**
     * Vráti späť poradie, ktoré sa spotrebovalo po zavolani getNext
     */
    public void revertNext(Long itemId) {
        // Decrementing makes the next forward getNext return the same file again. Items without a
        // position are ignored.
        synchronized (lock) {
            if (savedPositions.containsKey(itemId)) {
                int position = savedPositions.get(itemId);
                position--;
                savedPositions.put(itemId, position);
            }
        }
    }

    /**
     * Zabudne ulozene pozicie vsetkych poloziek
     */
    public void reset() {
        // Replaces the map without the lock. The volatile field makes the new map visible to other
        // threads.
        savedPositions = new HashMap<>();
    }

    /**
     * @param folder Folder kde hladat subory
     * @param skipFiles Ciselnik poloziek, ktore preskakovat
     */
    private List<String> getAll(String folder, String filter, Set<String> skipFiles) {
        return FileFilterUtils.getFileNamesForFilterSorted(new File(folder), filter, skipFiles, false);
    }

    protected AlphabeticalFilePicker() {
    }

}
