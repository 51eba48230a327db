/*
 * Supplies the Windows desktop implementations behind the PlatformDependentFactory hooks. Many
 * methods hand back a new helper object, one of the GuiCreatorImpl or MainService singletons, or a
 * fixed value for a feature this platform lacks. Restart, reboot and update go through an external
 * batch script or through the background service reached by ServiceConnector. A restart or a
 * confirmed update then shuts the JavaFX app down from the UI thread. Installer checks read the
 * MSI summary stream with Apache POI and compare its version code with BuildInfo.VERSION_CODE. The
 * only instance state is the device id, filled from the BIOS serial number.
 */
package sk.dorvedor.slideshow;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.driver.HardwareService;
import sk.dorvedor.slideshow.exception.BrowserNotFoundException;
import sk.dorvedor.slideshow.gui.AbstractGuiCreator;
import sk.dorvedor.slideshow.gui.AudioItemThread;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.gui.GuiCreatorImpl;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.gui.PlaylistPanel;
import sk.dorvedor.slideshow.http.Responder;
import sk.dorvedor.slideshow.http.ResponderImpl;
import sk.dorvedor.slideshow.http.page.AboutHardwarePage;
import sk.dorvedor.slideshow.http.page.AboutHardwarePageImpl;
import sk.dorvedor.slideshow.music.MusicPlayer;
import sk.dorvedor.slideshow.music.MusicPlayerImpl;
import sk.dorvedor.slideshow.network.NetworkInfo;
import sk.dorvedor.slideshow.network.NetworkInfoResolver;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.userinput.ToastHelper;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.DisplayInfoDto;
import sk.dorvedor.slideshow.utils.DisplayUtils;
import sk.dorvedor.slideshow.utils.FontUtils;
import sk.dorvedor.slideshow.utils.LastStartUtils;
import sk.dorvedor.slideshow.utils.MediaUtils;
import sk.dorvedor.slideshow.utils.MediaUtilsImpl;
import sk.dorvedor.slideshow.utils.QrCodeUtils;
import sk.dorvedor.slideshow.utils.ScreenshotUtils;
import sk.dorvedor.slideshow.utils.Shell;
import sk.dorvedor.slideshow.utils.SleepUtils;
import sk.dorvedor.slideshow.utils.StorageInfo;

/**
 * Creator of windows specific parts of the app.
 */
public class PlatformDependentFactoryImpl extends PlatformDependentFactory {

    private static final Logger LOG = LoggerFactory.getLogger(PlatformDependentFactoryImpl.class);

    /**
     * BIOS serial number cached by getDeviceIdInternal; it stays null until a lookup succeeds, so
     * a failed lookup is retried on the next call.
     */
    private String deviceId;

    /**
     * Installs a new instance of this class as the shared PlatformDependentFactory.INSTANCE.
     */
    public static void init() {
        PlatformDependentFactory.INSTANCE = new PlatformDependentFactoryImpl();
    }

    @Override
    protected void reloadAppInternal() {
        LOG.info("Reloading application");
        // cmd start launches the script as a separate process so it can outlive this JVM; the
        // empty argument fills start's window-title slot, so the quoted script path is not taken
        // as the title.
        try {
            // Start the restart script, then close this instance
            new ProcessBuilder(
                    "cmd",
                    "/c",
                    "start",
                    "",
                    FileConstants.INSTALLATION_PATH + "etc\\restart-app.bat"
            ).start();
            // Shutdown is queued on the JavaFX thread: after a 100 ms pause it closes the stages,
            // stops the GUI creator and the main service, then exits the JVM.
            Platform.runLater(() -> {
                SleepUtils.sleep(100);
                MainApp.closeStages();
                GuiCreatorImpl.getInstance().stop();
                MainService.getInstance().stop();
                System.exit(0);
            });
        } catch (IOException ex) {
            // The script failed to start before any shutdown was queued, so the error is only
            // logged and the app keeps running.
            LOG.error("Can't reload app", ex);
        }
    }

    @Override
    protected MusicPlayer getMusicPlayerInternal(ItemThread itemThread) {
        return new MusicPlayerImpl(itemThread);
    }

    @Override
    protected Responder getResponderInternal(AccessUser user, boolean isLocalhost) {
        return new ResponderImpl(user, isLocalhost);
    }

    @Override
    protected MediaUtils getMediaUtilsInternal() {
        return new MediaUtilsImpl();
    }

    @Override
    protected Initializer getInitializerInternal() {
        return new InitializerImpl();
    }

    @Override
    protected NetworkInfo getNetworkInfoInternal() {
        return NetworkInfoResolver.getInfo();
    }

    @Override
    protected Map<String, AbstractGuiCreator.ResolutionRotation> getScreenResolutionInternal() {
        return GuiCreatorImpl.getInstance().getResolution();
    }

    @Override
    protected DisplayItemThread getMainItemThreadInternal() {
        // Returns null when the GUI has no main playlist panel; the lookups by id and by name
        // below follow the same null pattern.
        PlaylistPanel mainPlaylistPanel = GuiCreatorImpl.getInstance().getMainPlaylistPanel();
        return mainPlaylistPanel != null ? mainPlaylistPanel.getItemThread() : null;
    }

    @Override
    protected DisplayItemThread getItemThreadInternal(int panelId) {
        PlaylistPanel panel = GuiCreatorImpl.getInstance()
                .getPlaylistPanelById(panelId);
        return panel != null ? panel.getItemThread() : null;
    }

    @Override
    protected DisplayItemThread getItemThreadInternal(String panelName) {
        PlaylistPanel panel = GuiCreatorImpl.getInstance()
                .getPlaylistPanelByName(panelName);
        return panel != null ? panel.getItemThread() : null;
    }

    @Override
    protected List<Couple<PanelItem, ItemThread>> getAllItemThreadsInternal() {
        // The audio thread is appended with a null PanelItem, so callers must accept a null first
        // element; add needs the list from getAllDisplayItemThreads to be mutable.
        List<Couple<PanelItem, ItemThread>> result = GuiCreatorImpl.getInstance().getAllDisplayItemThreads();
        result.add(new Couple(null, MainService.getInstance().getAudioItemThread()));
        return result;
    }

    @Override
    protected AudioItemThread getAudioItemThreadInternal() {
        return MainService.getInstance().getAudioItemThread();
    }

    @Override
    protected void reloadScreenLayoutInternal() {
        // Deferred to the JavaFX thread so a layout rebuild can be requested from any thread.
        Platform.runLater(() -> GuiCreatorImpl.getInstance().reload());
    }

    @Override
    protected List<String> getAvailableFontsInternal() {
        return FontUtils.getAvailableFonts();
    }

    @Override
    protected void openInBrowserInternal(String url) {
        // An unsupported BROWSE action and a failed browse both surface as
        // BrowserNotFoundException; catching RuntimeException also covers a malformed url, which
        // URI.create rejects with IllegalArgumentException.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(URI.create(url));
            } catch (IOException | RuntimeException ex) {
                throw new BrowserNotFoundException("Can't open browser", ex);
            }
        } else {
            throw new BrowserNotFoundException("Opening browser is not supported on this system", null);
        }
    }

    @Override
    protected void reloadFontsInternal() {
        FontUtils.refreshAvailableFonts();
    }

    @Override
    protected boolean isStartAtBootAllowedInternal() {
        return true;
    }

    @Override
    protected File getCacheDirInternal() {
        return new File(FileConstants.TEMP_PATH);
    }

    @Override
    protected List<Couple<String, String>> getVideoInputListInternal() {
        // No video inputs are listed on this platform; callers get an immutable empty list.
        return Collections.emptyList();
    }

    @Override
    protected boolean hasCameraPermissionInternal() {
        return true;
    }

    @Override
    protected void rebootInternal() {
        try {
            // The service answers with a status byte; a false answer or any exception is only
            // logged, so callers get no signal that the reboot did not happen.
            if (!ServiceConnector.reboot()) {
                LOG.warn("Can't reboot");
            }
        } catch (Exception ex) {
            LOG.warn("Can't reboot", ex);
        }
    }

    @Override
    protected boolean updateInternal(String filePath) {
        // Records the Windows user as DOMAIN'USER under ProgramData before asking the service to
        // install filePath; if clearing or writing fails, the update is never requested and false
        // is returned.
        try {
            // Clear last start info
            LastStartUtils.clear();
            // Store the current user in last-user.txt
            FileUtils.write(
                    new File(System.getenv("ProgramData") + "/slideshow/last-user.txt"),
                    System.getenv("USERDOMAIN") + "'" + System.getenv("USERNAME"),
                    StandardCharsets.UTF_8
            );
            boolean result = ServiceConnector.updateApp(filePath);
            // Only a confirmed update shuts the app down, using the same queued sequence as
            // reloadAppInternal.
            if (result) {
                Platform.runLater(() -> {
                    SleepUtils.sleep(100);
                    MainApp.closeStages();
                    GuiCreatorImpl.getInstance().stop();
                    MainService.getInstance().stop();
                    System.exit(0);
                });
            }
            return result;
        } catch (Exception ex) {
            LOG.error("Can't perform app update", ex);
            return false;
        }
    }

    @Override
    protected boolean hasLockTaskPackagesInternal() {
        return false;
    }

    @Override
    protected boolean isDeviceAdminAppInternal() {
        return false;
    }

    @Override
    protected ApiService getApiServiceInternal() {
        return new ApiServiceImpl();
    }

    @Override
    protected void unMuteGuiCreatorInternal() {
        GuiCreatorImpl.getInstance().unMute();
    }

    @Override
    protected String getDeviceIdInternal() {
        if (deviceId == null) {
            try {
                // The third line of wmic output is used when there are more than two lines;
                // otherwise the fourth line of the PowerShell CIM query is used. trim strips
                // surrounding whitespace, including any \r left by splitting on \n.
                String[] lines = Shell.processWithOutput("wmic bios get serialnumber").getStdout().split("\\n");
                if (lines.length > 2) {
                    deviceId = lines[2].trim();
                } else {
                    lines = Shell.processWithOutput("powershell -command \"Get-CimInstance Win32_BIOS | Select-Object SerialNumber\"")
                            .getStdout().split("\\n");
                    deviceId = lines[3].trim();
                }
            } catch (Exception ex) {
                // Any failure, including PowerShell output too short for lines[3], is logged as a
                // warning, and the method returns the still-null field.
                LOG.warn("Can't get deviceId: {}", ex.toString());
            }
        }
        return deviceId;
    }

    @Override
    protected void connectToWiFiInternal(List<String> parts) {
    }

    @Override
    protected int getVersionCodeInternal() {
        return (int) BuildInfo.VERSION_CODE;
    }

    @Override
    protected List<StorageInfo> getStorageListWithInternalInternal() {
        File file = new File(FileConstants.MAIN_PATH);
        // Byte counts are divided by 1,048,576 to give whole MiB; for example, a
        // 536,870,912,000-byte drive reports 512000. The single entry describes the drive that
        // holds FileConstants.MAIN_PATH.
        int freeSpace = (int) (file.getFreeSpace() / (1024 * 1024));
        int totalSpace = (int) (file.getTotalSpace() / (1024 * 1024));
        return List.of(new StorageInfo("", false, freeSpace, totalSpace));
    }

    @Override
    protected HardwareService getSerialServiceInternal(HardwareService.ReadListener readListener, String portPath, int baudRate, int dataBits,
                                                       int stopBits, int parity) {
        // Serial port is not supported on this platform
        return null;
    }

    @Override
    protected List<DisplayInfoDto> getAllDisplaysInternal() {
        if (UserSettings.MULTI_DISPLAY_ALLOW.getBoolean()) {
            return DisplayUtils.getAllDisplays();
        } else {
            // With multi-display off, one main display with id 0 is reported, sized from the first
            // resolution entry, with physical size equal to logical size; if no resolution is
            // known, the DTO keeps its default width and height.
            Iterator<AbstractGuiCreator.ResolutionRotation> iterator = GuiCreatorImpl.getInstance().getResolution().values().iterator();
            DisplayInfoDto displayInfo = new DisplayInfoDto();
            displayInfo.setDisplayId(0);
            displayInfo.setName("Single display");
            if (iterator.hasNext()) {
                AbstractGuiCreator.ResolutionRotation resolution = iterator.next();
                displayInfo.setWidth(resolution.getWidth());
                displayInfo.setHeight(resolution.getHeight());
                displayInfo.setPhysicalWidth(resolution.getWidth());
                displayInfo.setPhysicalHeight(resolution.getHeight());
            }
            displayInfo.setMain(true);
            return Collections.singletonList(displayInfo);
        }
    }

    @Override
    protected long getSystemUptimeInternal() {
        // Milliseconds since this JVM started, read from the runtime MX bean.
        return ManagementFactory.getRuntimeMXBean().getUptime();
    }

    @Override
    protected AbstractGuiCreator<?> getGuiCreatorInternal() {
        return GuiCreatorImpl.getInstance();
    }

    @Override
    protected String getQrCodeInternal(String url, int size) {
        return QrCodeUtils.getQrCode(url, size);
    }

    @Override
    protected String getOsVersionInternal() {
        return System.getProperty("os.name");
    }

    @Override
    protected InputStream getScreenshotInternal(Integer displayId, boolean compressed, int rotation) {
        return ScreenshotUtils.getScreenshot(displayId, compressed);
    }

    @Override
    protected VolumeManager getVolumeManagerInternal() {
        return VolumeManagerImpl.getInstance();
    }

    @Override
    protected String getSerialNumberInternal() {
        return "-";
    }

    @Override
    protected String getHardwareModelInternal() {
        return "-";
    }

    @Override
    protected File getSourceFileInternal() throws Exception {
        // The code source is the jar or class directory this class was loaded from; converting
        // through toURI decodes escaped characters such as spaces in the path.
        return new File(PlatformDependentFactoryImpl.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI());
    }

    @Override
    protected String getPackageSignatureInternal() {
        return "";
    }

    @Override
    protected String getUsageStatsInternal() {
        return "";
    }

    @Override
    protected WidgetHelper getWidgetHelperInternal() {
        // An empty anonymous subclass, so it behaves exactly as the base type's own method bodies
        // define.
        return new WidgetHelper() {};
    }

    @Override
    protected String getExternalStorageInfoInternal() {
        return null;
    }

    @Override
    protected AboutHardwarePage getAboutHardwarePageInternal(boolean showDetails) {
        return new AboutHardwarePageImpl(showDetails);
    }

    @Override
    protected void runOnUiThreadInternal(Runnable runnable) {
        // The runnable is queued on the JavaFX application thread and runs asynchronously.
        Platform.runLater(runnable);
    }

    @Override
    protected boolean checkApkFileInternal(File apkFile) throws Exception {
        // Check that the file is an MSI package of this app with a newer version code
        try (POIFSFileSystem poifs = new POIFSFileSystem(apkFile)) {
            // An MSI is an OLE2 compound file, so POIFS can open it; a file in another format
            // makes the constructor throw, which the outer catch turns into an IOException.
            DirectoryNode root = poifs.getRoot();
            if (root.hasEntry(SummaryInformation.DEFAULT_STREAM_NAME)) {
                DocumentEntry dsiEntry = (DocumentEntry) root.getEntry(SummaryInformation.DEFAULT_STREAM_NAME);
                try (DocumentInputStream dis = new DocumentInputStream(dsiEntry)) {
                    PropertySet ps = new PropertySet(dis);
                    SummaryInformation dsi = new SummaryInformation(ps);
                    // The summary's Comments field carries the version data as a semicolon list,
                    // parsed by stringToProperties.
                    Map<String, String> properties = stringToProperties(dsi.getComments());
                    // Subject must equal SlideShow with spaces removed and case ignored, so "slide
                    // show" also passes.
                    if (!dsi.getSubject().replace(" ", "").equalsIgnoreCase("SlideShow".replace(" ", ""))) {
                        throw new IOException("Can't check installation file (maybe different app?), code is WRONG_PRODUCT");
                    }
                    // Only a strictly newer code returns true: with Comments
                    // "version=2.1;versionCode=210" and a build code of 200 the update proceeds,
                    // while a code of 200 returns false. A missing versionCode makes parseLong
                    // throw, which ends in the IOException below.
                    if (Long.parseLong(properties.get("versionCode")) > BuildInfo.VERSION_CODE) {
                        LOG.info("Preparing update from version '{}' to version '{}'", BuildInfo.VERSION, properties.get("version"));
                        return true;
                    }
                    return false;
                }
            } else {
                throw new IOException("Can't check installation file (maybe different app?), code is WRONG_MSI");
            }
        } catch (Exception ex) {
            // Every failure, including the IOExceptions thrown above, is rethrown as a new
            // IOException whose text ends with the original message.
            throw new IOException("Can't check installation file (maybe different app?), code is " + ex.getMessage());
        }
    }

    /**
     * Convert string properties to Map structure.
     *
     * @param properties String with properties divided by semicolon in PropertyName=PropertyValue format
     * @return Map with parsed properties
     */
    private static Map<String, String> stringToProperties(String properties) {
        // Splits on ';', skips empty segments and cuts each segment at its first '=', so
        // "a=1;;b=x=y" yields a=1 and b=x=y. A repeated key keeps its last value, and null or
        // empty input gives an empty map.
        if (properties != null && !properties.isEmpty()) {
            Map<String, String> result = new HashMap<>();
            for (String line : properties.split(";")) {
                if (!line.isEmpty()) {
                    int splitIndex = line.indexOf('=');
                    result.put(
                            line.substring(0, splitIndex),
                            line.substring(splitIndex + 1)
                    );
                }
            }
            return result;
        } else {
            return new HashMap<>();
        }
    }

    @Override
    protected void showToastInternal(String text, boolean longDuration) {
        // The flag only chooses the duration value passed to ToastHelper: true passes 4 and false
        // passes 7.
        ToastHelper.showToast(text, longDuration ? 4 : 7);
    }

}
