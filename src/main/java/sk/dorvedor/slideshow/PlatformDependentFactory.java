/*
 * Static facade over one platform-specific implementation held in INSTANCE. Every public static
 * method forwards to the protected hook of the same name with Internal appended, passing its
 * arguments and checked exceptions through unchanged. A subclass must assign INSTANCE before any
 * forwarder runs, otherwise the call fails with a NullPointerException; isSet lets startup code
 * test for that. Code such as the layout timer tasks reaches GUI threads, panel threads and system
 * operations only through these statics, so a new capability needs both a static forwarder and a
 * matching hook here.
 */
package sk.dorvedor.slideshow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.driver.HardwareService;
import sk.dorvedor.slideshow.gui.AbstractGuiCreator;
import sk.dorvedor.slideshow.gui.AudioItemThread;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.http.Responder;
import sk.dorvedor.slideshow.http.page.AboutHardwarePage;
import sk.dorvedor.slideshow.music.MusicPlayer;
import sk.dorvedor.slideshow.network.NetworkInfo;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.DisplayInfoDto;
import sk.dorvedor.slideshow.utils.MediaUtils;
import sk.dorvedor.slideshow.utils.StorageInfo;

/**
 * Class which creates platform dependent implementations for multiple classes, based on architecture
 *
 */
public abstract class PlatformDependentFactory {
    public static final String FONT_UPLOADED_PREFIX = "* ";

    /**
     * Single shared implementation, protected so a subclass can assign itself. Nothing here
     * synchronizes or guards reassignment, so whichever instance was stored last serves all later
     * calls.
     */
    protected static PlatformDependentFactory INSTANCE;

    /**
     * True once a subclass has stored an instance; the forwarders below do not check this
     * themselves.
     */
    public static boolean isSet() {
        return INSTANCE != null;
    }

    /**
     * Each call asks the implementation for a player tied to the given item thread; whether a new
     * player is created per call is up to the subclass.
     */
    public static MusicPlayer getMusicPlayer(final ItemThread itemThread) {
        return INSTANCE.getMusicPlayerInternal(itemThread);
    }

    /**
     * The user and the localhost flag are handed to the implementation, which builds the responder
     * for that request context.
     */
    public static Responder getResponder(final AccessUser user, final boolean localhost) {
        return INSTANCE.getResponderInternal(user, localhost);
    }

    public static MediaUtils getMediaUtils() {
        return INSTANCE.getMediaUtilsInternal();
    }

    public static Initializer getInitializer() {
        return INSTANCE.getInitializerInternal();
    }

    public static NetworkInfo getNetworkInfo() {
        return INSTANCE.getNetworkInfoInternal();
    }

    public static void reloadApp() {
        INSTANCE.reloadAppInternal();
    }

    public static Map<String, AbstractGuiCreator.ResolutionRotation> getScreenResolution() {
        return INSTANCE.getScreenResolutionInternal();
    }

    /**
     * May return null; ReloadLayoutPlaylistTimerTask checks for that before queueing work, and
     * resolves the layout directly when there is no main thread.
     */
    public static DisplayItemThread getMainItemThread() {
        return INSTANCE.getMainItemThreadInternal();
    }

    /**
     * Panel threads can be looked up by numeric panel id here or by panel name below; each
     * overload forwards to its own abstract hook.
     */
    public static DisplayItemThread getItemThread(final int panelId) {
        return INSTANCE.getItemThreadInternal(panelId);
    }

    public static DisplayItemThread getItemThread(final String panelName) {
        return INSTANCE.getItemThreadInternal(panelName);
    }

    /**
     * Each pair holds the panel entity and its thread. The playlist timer skips pairs whose thread
     * is null, and it passes a null panel id when the entity is null.
     */
    public static List<Couple<PanelItem, ItemThread>> getAllItemThreads() {
        return INSTANCE.getAllItemThreadsInternal();
    }

    public static AudioItemThread getAudioItemThread() {
        return INSTANCE.getAudioItemThreadInternal();
    }

    public static File getCacheDir() {
        return INSTANCE.getCacheDirInternal();
    }

    public static boolean isStartAtBootAllowed() {
        return INSTANCE.isStartAtBootAllowedInternal();
    }

    public static void reloadFonts() {
        INSTANCE.reloadFontsInternal();
    }

    public static void reloadScreenLayout() {
        INSTANCE.reloadScreenLayoutInternal();
    }

    public static List<String> getAvailableFonts() {
        return INSTANCE.getAvailableFontsInternal();
    }

    public static void openInBrowser(final String url) {
        INSTANCE.openInBrowserInternal(url);
    }

    public static List<Couple<String, String>> getVideoInputList() {
        return INSTANCE.getVideoInputListInternal();
    }

    public static void reboot() {
        INSTANCE.rebootInternal();
    }

    /**
     * Returns the implementation's success flag; IOException and InterruptedException from the
     * hook reach the caller unchanged.
     */
    public static boolean update(final String filePath) throws IOException, InterruptedException {
        return INSTANCE.updateInternal(filePath);
    }

    public static boolean hasCameraPermission() {
        return INSTANCE.hasCameraPermissionInternal();
    }

    public static boolean hasLockTaskPackages() {
        return INSTANCE.hasLockTaskPackagesInternal();
    }

    public static boolean isDeviceAdminApp() {
        return INSTANCE.isDeviceAdminAppInternal();
    }

    public static ApiService getApiService() {
        return INSTANCE.getApiServiceInternal();
    }

    public static void unMuteGuiCreator() {
        INSTANCE.unMuteGuiCreatorInternal();
    }

    public static String getDeviceId() {
        return INSTANCE.getDeviceIdInternal();
    }

    /**
     * The list is forwarded as a single argument; how its elements are interpreted is left
     * entirely to the implementation.
     */
    public static void connectToWiFi(final List<String> parts) {
        INSTANCE.connectToWiFiInternal(parts);
    }

    public static int getVersionCode() {
        return INSTANCE.getVersionCodeInternal();
    }

    public static List<StorageInfo> getStorageListWithInternal() {
        return INSTANCE.getStorageListWithInternalInternal();
    }

    /**
     * Serial port parameters are forwarded to the hook unchanged and in the same order.
     */
    public static HardwareService getSerialService(final HardwareService.ReadListener readListener, final String portPath, final int baudRate, final int dataBits,
            final int stopBits, final int parity) {
        return INSTANCE.getSerialServiceInternal(readListener, portPath, baudRate, dataBits, stopBits, parity);
    }

    public static List<DisplayInfoDto> getAllDisplays() {
        return INSTANCE.getAllDisplaysInternal();
    }

    /**
     * Wildcard type because the GUI creator's type parameter differs per platform;
     * RotateScreenLayoutTimerTask calls rotateScreenLayout on it from the UI thread.
     */
    public static AbstractGuiCreator<?> getGuiCreator() {
        return INSTANCE.getGuiCreatorInternal();
    }

    public static long getSystemUptime() {
        return INSTANCE.getSystemUptimeInternal();
    }

    public static String getQrCode(final String url, final int size) {
        return INSTANCE.getQrCodeInternal(url, size);
    }

    public static String getOsVersion() {
        return INSTANCE.getOsVersionInternal();
    }

    /**
     * displayId is boxed, so a null id is forwarded as is; compression and rotation are handled by
     * the implementation.
     */
    public static InputStream getScreenshot(final Integer displayId, final boolean compressed, final int rotation) {
        return INSTANCE.getScreenshotInternal(displayId, compressed, rotation);
    }

    public static VolumeManager getVolumeManager() {
        return INSTANCE.getVolumeManagerInternal();
    }

    public static String getSerialNumber() {
        return INSTANCE.getSerialNumberInternal();
    }

    public static String getHardwareModel() {
        return INSTANCE.getHardwareModelInternal();
    }

    /**
     * This method and getPackageSignature declare plain Exception, so callers must catch broadly;
     * any failure in the hook propagates unchanged.
     */
    public static File getSourceFile() throws Exception {
        return INSTANCE.getSourceFileInternal();
    }

    public static String getPackageSignature() throws Exception {
        return INSTANCE.getPackageSignatureInternal();
    }

    public static String getUsageStats() {
        return INSTANCE.getUsageStatsInternal();
    }

    public static WidgetHelper getWidgetHelper() {
        return INSTANCE.getWidgetHelperInternal();
    }

    public static String getExternalStorageInfo() {
        return INSTANCE.getExternalStorageInfoInternal();
    }

    public static AboutHardwarePage getAboutHardwarePage(final boolean showDetails) {
        return INSTANCE.getAboutHardwarePageInternal(showDetails);
    }

    /**
     * Runs the task through the implementation's UI thread mechanism. RotateScreenLayoutTimerTask
     * uses this so that rotateScreenLayout executes there rather than on the main item thread.
     */
    public static void runOnUiThread(final Runnable runnable) {
        INSTANCE.runOnUiThreadInternal(runnable);
    }

    /**
     * Any exception from the implementation propagates, so for callers a false result and a thrown
     * exception are distinct outcomes.
     */
    public static boolean checkApkFile(final File apkFile) throws Exception {
        return INSTANCE.checkApkFileInternal(apkFile);
    }

    /**
     * Unlike the other hooks, installAgentInternal has a default body, so on platforms that do not
     * override it this always returns false.
     */
    public static boolean installAgent(final File apkFile, final Long versionCode, final Map<String, String> handoff) throws Exception {
        return INSTANCE.installAgentInternal(apkFile, versionCode, handoff);
    }

    public static void showToast(final String text, final boolean longDuration) {
        INSTANCE.showToastInternal(text, longDuration);
    }

    /**
     * Abstract hooks, one per public forwarder above, each taking the forwarder's parameters in
     * the same order. A subclass must implement every one of them; only installAgentInternal is
     * optional.
     */
    protected abstract void reloadAppInternal();

    protected abstract MusicPlayer getMusicPlayerInternal(ItemThread itemThread);

    protected abstract Responder getResponderInternal(AccessUser user, boolean localhost);

    protected abstract MediaUtils getMediaUtilsInternal();

    protected abstract Initializer getInitializerInternal();

    protected abstract NetworkInfo getNetworkInfoInternal();

    protected abstract Map<String, AbstractGuiCreator.ResolutionRotation> getScreenResolutionInternal();

    protected abstract DisplayItemThread getMainItemThreadInternal();

    protected abstract DisplayItemThread getItemThreadInternal(final int panelId);

    protected abstract DisplayItemThread getItemThreadInternal(final String name);

    protected abstract List<Couple<PanelItem, ItemThread>> getAllItemThreadsInternal();

    protected abstract AudioItemThread getAudioItemThreadInternal();

    protected abstract void reloadScreenLayoutInternal();

    protected abstract List<String> getAvailableFontsInternal();

    protected abstract void openInBrowserInternal(final String url);

    protected abstract void reloadFontsInternal();

    protected abstract boolean isStartAtBootAllowedInternal();

    protected abstract File getCacheDirInternal();

    protected abstract List<Couple<String, String>> getVideoInputListInternal();

    protected abstract boolean hasCameraPermissionInternal();

    protected abstract void rebootInternal();

    protected abstract boolean updateInternal(final String filePath) throws IOException, InterruptedException;

    protected abstract boolean hasLockTaskPackagesInternal();

    protected abstract boolean isDeviceAdminAppInternal();

    protected abstract ApiService getApiServiceInternal();

    protected abstract void unMuteGuiCreatorInternal();

    protected abstract String getDeviceIdInternal();

    protected abstract void connectToWiFiInternal(final List<String> parts);

    protected abstract int getVersionCodeInternal();

    protected abstract List<StorageInfo> getStorageListWithInternalInternal();

    protected abstract HardwareService getSerialServiceInternal(HardwareService.ReadListener readListener, String portPath, int baudRate, int dataBits, int stopBits,
            int parity);

    protected abstract List<DisplayInfoDto> getAllDisplaysInternal();

    protected abstract long getSystemUptimeInternal();

    protected abstract AbstractGuiCreator<?> getGuiCreatorInternal();

    protected abstract String getQrCodeInternal(final String url, final int size);

    protected abstract String getOsVersionInternal();

    protected abstract InputStream getScreenshotInternal(final Integer displayId, final boolean compressed, final int rotation);

    protected abstract VolumeManager getVolumeManagerInternal();

    protected abstract String getSerialNumberInternal();

    protected abstract String getHardwareModelInternal();

    protected abstract File getSourceFileInternal() throws Exception;

    protected abstract String getPackageSignatureInternal() throws Exception;

    protected abstract String getUsageStatsInternal();

    protected abstract WidgetHelper getWidgetHelperInternal();

    protected abstract String getExternalStorageInfoInternal();

    protected abstract AboutHardwarePage getAboutHardwarePageInternal(boolean showDetails);

    protected abstract void runOnUiThreadInternal(final Runnable runnable);

    protected abstract boolean checkApkFileInternal(final File apkFile) throws Exception;

    /**
     * Default for platforms without agent installation: it ignores all arguments and reports
     * failure by returning false.
     */
    protected boolean installAgentInternal(@SuppressWarnings("unused") final File apkFile, @SuppressWarnings("unused") final Long versionCode,
            @SuppressWarnings("unused") final Map<String, String> handoff) throws Exception {
        return false;
    }

    protected abstract void showToastInternal(final String text, final boolean longDuration);
}
