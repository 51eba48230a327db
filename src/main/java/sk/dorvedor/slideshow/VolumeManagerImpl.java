/*
 * Controls system volume by running the SetVol.exe helper from the installation's etc folder and
 * waiting for each run to finish. Volume is handled only as a percentage: the absolute methods
 * delegate to the percentage ones, and the maximum is fixed at 100.
 */
package sk.dorvedor.slideshow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Volume control based on SetVol utility.
 */
public class VolumeManagerImpl implements VolumeManager {

    private static final Logger LOG = LoggerFactory.getLogger(VolumeManagerImpl.class);
    private static final VolumeManagerImpl INSTANCE = new VolumeManagerImpl();

    public static VolumeManagerImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void init() {
    }

    @Override
    public void changeVolume(int newVolume) {
        changeVolumePercentage(newVolume);
    }

    @Override
    public void changeVolumePercentage(int newVolume) {
        try {
            Process process = new ProcessBuilder(
                    FileConstants.INSTALLATION_PATH + "etc\\SetVol.exe",
                    "nodefault",
                    Integer.toString(newVolume)
            ).start();
            // Blocks until SetVol exits and logs a non-zero exit code; an interrupt restores the
            // thread's interrupt flag and the call returns without changing anything further.
            int result = process.waitFor();
            if (result != 0) {
                LOG.error("Can't change volume: {}", result);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            LOG.error("Can't change volume: {}", ex.toString());
        }
    }

    @Override
    public int getMaxVolume() {
        return 100;
    }

    @Override
    public int getCurrentVolume() {
        return getCurrentVolumePercentage();
    }

    @Override
    public int getCurrentVolumePercentage() {
        try {
            Process process = new ProcessBuilder(
                    FileConstants.INSTALLATION_PATH + "etc\\SetVol.exe",
                    "nodefault",
                    "report"
            ).start();
            // The current level is read from SetVol's exit code, with negative codes clamped to 0;
            // a failed start or an interrupt also yields 0.
            return Math.max(0, process.waitFor());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            LOG.error("Can't get volume: {}", ex.toString());
        }
        return 0;
    }
}
