/*
 * Platform volume control: an init step, setters by raw level or by percentage, and getters for
 * the maximum, current level and current percentage.
 */
package sk.dorvedor.slideshow;

public interface VolumeManager {
    void init();

    /**
     * Set volume to specified value
     */
    void changeVolume(int to);

    /**
     * Set volume based on percentage.
     */
    void changeVolumePercentage(int to);

    int getMaxVolume();

    int getCurrentVolume();

    int getCurrentVolumePercentage();
}
