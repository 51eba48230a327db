package sk.dorvedor.slideshow.utils.filter;

import java.io.File;
import java.util.List;
import java.util.Set;

import sk.dorvedor.slideshow.utils.FileFilterUtils;

/**
 * Vrati nazvy suborov v nahodnom vybere
 *
 */
public class RandomFilePicker extends RandomItemPicker<String> {

    /**
     * A new instance on every call, so the pick history is not kept between calls.
     */
    public static RandomFilePicker getInstance() {
        return new RandomFilePicker();
    }

    @Override
    protected String getEmpty() {
        return "";
    }

    /**
     * @param folder Folder kde hladat subory
     * @param skipFiles Ciselnik poloziek, ktore preskakovat
     */
    @Override
    protected List<String> getAll(String folder, String filter, Set<String> skipFiles) {
        // Unsorted names, since the order is irrelevant for random picks.
        return FileFilterUtils.getFileNamesForFilter(new File(folder), filter, skipFiles, false);
    }

    private RandomFilePicker() {
    }
}
