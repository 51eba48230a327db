package sk.dorvedor.slideshow.utils.filter;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Vrati nahodnu polozku
 *
 */
public abstract class RandomItemPicker<T> {

    /**
     * The per-filter history is keyed by filter string. The global history is shared by all
     * filters.
     */
    private final Map<String, LinkedList<T>> lastPickedMap = new HashMap<>();
    private final LinkedList<T> globalLastPicked = new LinkedList<>();

    private final Random random;

    /**
     * Vrati nahodny subor
     *
     * @param folder Folder kde hladat subory
     * @param skipItems Ciselnik poloziek, ktore preskakovat
     */
    public T getRandom(String folder, String filter, Set<String> skipItems) {
        List<T> all = getAll(folder, filter, skipItems);
        int length = all.size();
        if (length == 0) {
            return getEmpty();
        }
        LinkedList<T> lastPlayed = getFromMap(filter);

        T picked;
        do {
            // Retries until canPick accepts. Histories are trimmed to length*3/5 and length/3. For
            // length 5 that is 3 and 1, so at most 4 items are excluded. For length 1 both limits
            // are 0.
            picked = all.get(random.nextInt(length));
        } while (!canPick(lastPlayed, picked, length));
        // The pick is recorded in both histories.
        lastPlayed.addFirst(picked);
        globalLastPicked.addFirst(picked);
        return picked;
    }

    private LinkedList<T> getFromMap(String itemName) {
        LinkedList<T> list = lastPickedMap.get(itemName);
        if (list != null) {
            return list;
        }
        list = new LinkedList<>();
        lastPickedMap.put(itemName, list);
        return list;
    }

    private boolean canPick(LinkedList<T> lastPicked, T picked, int length) {
        // Trimming uses the current length, so the histories shrink when the list does.
        while (lastPicked.size() > length * 3 / 5) {
            lastPicked.removeLast();
        }
        if (lastPicked.contains(picked)) {
            return false;
        }
        // Globalna historia drzi najviac tretinu poctu poloziek
        while (globalLastPicked.size() > length / 3) {
            globalLastPicked.removeLast();
        }
        // Ak neni medzi poslednymi globalne vybratymi
        return !globalLastPicked.contains(picked);
    }

    /**
     * Vratit polozku, ak nic nenájde
     */
    protected abstract T getEmpty();

    /**
     * @param folder Folder kde hladat subory
     * @param skipFiles Ciselnik poloziek, ktore preskakovat
     */
    protected abstract List<T> getAll(String folder, String filter, Set<String> skipFiles);

    public RandomItemPicker() {
        // Seeded with the current time.
        this.random = new Random(new Date().getTime());
    }

}
