/*
 * Extends the shared device page with the OS version and the storage of the application folder,
 * which it adds to the model after the base process has run. It also reports the computer's
 * physical memory in place of the base RAM figure.
 */
package sk.dorvedor.slideshow.http.page;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;

/**
 * Device information of the desktop player: adds the operating system and the storage holding the
 * application data to the common information.
 */
public class AboutHardwarePageImpl extends AboutHardwarePage {

    private static final long MB = 1024L * 1024L;

    public AboutHardwarePageImpl(boolean showDetails) {
        super(showDetails);
    }

    @Override
    protected void process() {
        super.process();
        model.put("osVersion", PlatformDependentFactory.getOsVersion());

        // Storage of the application folder, in MB
        File mainFolder = new File(FileConstants.MAIN_PATH);
        // Both values are in whole MB, rounded down.
        long totalSpace = mainFolder.getTotalSpace() / MB;
        long freeSpace = mainFolder.getUsableSpace() / MB;
        // Integer percentage: 25000 MB free of 100000 MB total gives 25, and a total of 0 gives 0
        // instead of a division by zero.
        int freePercentage = totalSpace > 0 ? (int) (freeSpace * 100 / totalSpace) : 0;
        model.put("storageFree", freeSpace);
        model.put("storageTotal", totalSpace);
        model.put("storageFreePercentage", freePercentage);
        model.put("storageColor", getFreeStorageColor(freePercentage));
    }

    /**
     * Used and total physical memory of the computer, e.g. "5120 MB / 16384 MB"; the Java heap if
     * the system doesn't tell.
     */
    @Override
    protected String getRamUsage() {
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        long total;
        long free;
        // The com.sun extension exposes physical memory sizes.
        if (bean instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean osBean = (com.sun.management.OperatingSystemMXBean) bean;
            total = osBean.getTotalMemorySize();
            free = osBean.getFreeMemorySize();
        } else {
            Runtime runtime = Runtime.getRuntime();
            total = runtime.maxMemory();
            // Falls back to the heap: what is not yet allocated plus the free part of what is.
            // With max 4096, total 1024 and free 256 MB, this gives 3328 MB free and 768 MB used.
            free = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
        }
        return (total - free) / MB + " MB / " + total / MB + " MB";
    }
}
