package sk.dorvedor.slideshow.utils.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Vrati nazvy suborov v nahodnom poradi, ktore sa urci
 * zamiesanim zoznamu s ulozenym seedom pre kazdu polozku.
 * Subory sa potom vracaju postupne v takto zamiesanom zozname;
 * po prejdeni celeho zoznamu sa vygeneruje novy seed.
 *
 */
public class FixedRandomFilePicker extends AlphabeticalFilePicker {

    private static final Random RANDOM = new Random();

    /**
     * Linear congruential step constants. The seed is advanced once per swap, modulo 2^32.
     */
    private static final long MULTIPLIER = 1664525L;
    private static final long ADDEND = 1013904223L;
    private static final long MODULUS = 4294967296L; // 2^32

    private volatile Map<Long, Long> savedSeeds = new HashMap<>();
    private volatile Set<Long> seedsToReset = new HashSet<>();

    private static FixedRandomFilePicker INSTANCE;

    public static FixedRandomFilePicker getInstance() {
        if (UserSettings.PLAYLIST_CHANGE_RESET_ORDER.getBoolean()) {
            return new FixedRandomFilePicker();
        }
        if (INSTANCE == null) {
            INSTANCE = new FixedRandomFilePicker();
        }
        return INSTANCE;
    }

    @Override
    protected PickedFile resolveNextFile(Item item, List<String> files, boolean forward) {
        // Shuffling happens first so the saved position indexes into the shuffled order. The same
        // seed gives the same order on every call.
        shuffleFiles(item, files);
        if (savedPositions.containsKey(item.getId())) {
            // Zistit aktualnu poziciu a s ohladom na nu vziat dalsi subor
            int position = savedPositions.get(item.getId());
            if (position < 0) { // Zaporna pozicia vznikne po revertNext
                position = files.size() - (-position % files.size());
            }
            position += forward ? 1 : -1;
            if (position < 0) {
                position += files.size();
            } else {
                position = position % files.size();
            }
            // After the last file, the next call reshuffles with a new seed.
            if (position + 1 >= files.size()) {
                seedsToReset.add(item.getId()); // Pri dalsom volani vygenerovat novy seed
            }
            savedPositions.put(item.getId(), position);
            return new PickedFile(files.get(position), position, position + 1 >= files.size());
        } else {
            // Odroluj pocitadlo
            savedPositions.put(item.getId(), 0);
            return new PickedFile(files.get(0), 0, files.size() == 1);
        }
    }

    @Override
    public void revertNext(Long itemId) {
        super.revertNext(itemId);
        // Without this, the repeated file would come from a freshly shuffled order.
        seedsToReset.remove(itemId); // Nove volanie getNext ma pouzit existujuci seed
    }

    @Override
    public void reset() {
        super.reset();
        savedSeeds = new HashMap<>();
        seedsToReset = new HashSet<>();
    }

    private FixedRandomFilePicker() {
    }

    private void shuffleFiles(Item item, List<String> files) {
        long seed;
        if (seedsToReset.remove(item.getId())) {
            // Novy seed, pri ktorom sa posledny subor neopakuje hned na zaciatku
            seed = files.size() > 2 ? findSeedWithoutLastRepetition(files, item.getId()) : RANDOM.nextLong();
            savedSeeds.put(item.getId(), seed);
        } else {
            seed = savedSeeds.computeIfAbsent(item.getId(), x -> RANDOM.nextLong());
        }
        shuffle(files, seed);
    }

    private long findSeedWithoutLastRepetition(List<String> files, Long itemId) {
        // Rebuilds the previous order from the saved seed, or seed 0 if none. Copies keep the
        // caller's list unshuffled until shuffle below.
        long previousSeed = savedSeeds.getOrDefault(itemId, 0L);
        List<String> previousList = shuffle(new ArrayList<>(files), previousSeed);
        String last = previousList.get(previousList.size() - 1);
        while (true) {
            long seed = RANDOM.nextLong();
            List<String> newList = shuffle(new ArrayList<>(files), seed);
            if (!newList.get(0).equals(last)) {
                return seed;
            }
        }
    }

    /**
     * Deterministicky zamiesa zoznam podla zadaneho seedu
     *
     * @return shuffled list
     */
    private List<String> shuffle(List<String> list, long seed) {
        // Fisher-Yates shuffle in place, deterministic for a given seed. Returns the same list
        // object.
        for (int i = list.size() - 1; i > 0; i--) {
            // The mask clears the sign bit, so j stays in 0..i even for a negative seed.
            int j = (int) ((seed & Long.MAX_VALUE) % (i + 1));
            seed = (MULTIPLIER * seed + ADDEND) % MODULUS;
            // set returns the old value at j, so this swaps elements i and j.
            list.set(i, list.set(j, list.get(i)));
        }
        return list;
    }
}
