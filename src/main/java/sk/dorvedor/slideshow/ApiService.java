/*
 * Turns API commands from several sources into actions on the running player. process converts the
 * parameters to text, checks the operation name and dispatches each operation to a static helper.
 * Most helpers locate an item thread and call it: the named zone, the main zone, or the background
 * audio for audio content without a zone. Playlist and layout commands look up the database entry
 * first. Missing or malformed input becomes a BAD_REQUEST ApiException; a player that isn't
 * running, or a failed database read, becomes INTERNAL_SERVER_ERROR. Only beep and takeScreenshot
 * are left to subclasses.
 */
package sk.dorvedor.slideshow;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.communication.Peer;
import sk.dorvedor.slideshow.config.RestoreService;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.downloader.DownloadStatistics;
import sk.dorvedor.slideshow.downloader.FileGrabber;
import sk.dorvedor.slideshow.driver.HardwareDriverService;
import sk.dorvedor.slideshow.enums.ConfigImportType;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.exception.ApiException;
import sk.dorvedor.slideshow.gui.AbstractGuiCreator;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.playlist.CurrentPlaylistResolver;
import sk.dorvedor.slideshow.playlist.SingleItemPlaylistWrapper;
import sk.dorvedor.slideshow.screensaver.ScreenSaverService;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Device API: commands for the running player, from click zones of items, page scripts
 * (SlideshowAPI), triggers, control files, other devices and MQTT.
 * <p>
 * {@link #process(String, Map, boolean)} runs an operation by its name. Operations and their
 * parameters (all optional unless said otherwise):
 * <ul>
 * <li>next, previous, pause, resume, zoom/in, zoom/out, playlist/clear: zoneName</li>
 * <li>showFile: file (required, relative to the content folder), zoneName, length (seconds)</li>
 * <li>playlist/set: playlistName or playlistNumber (one required), zoneName, timeout (seconds)</li>
 * <li>layout/set: layoutName (required), timeout (seconds); layout/clear</li>
 * <li>screensaver/activate, beep, reload, screencheck (text)</li>
 * <li>screenshot: answers {"data": JPEG in Base64}</li>
 * <li>synchronize: url (required), target (folder in the content folder), clearFolder</li>
 * <li>configuration/import: data (required, configuration XML in Base64)</li>
 * <li>driver/send: commandName, value; sends the hardware driver's command and answers the
 * driver's current status</li>
 * </ul>
 * A zone is a panel of the current screen layout, named by zoneName; without it the main panel
 * is used (the background audio for audio files and playlists).
 */
public abstract class ApiService {

    private static final Logger LOG = LoggerFactory.getLogger(ApiService.class);

    /**
     * Parameter key that selects the zone. An absent or empty value means the main zone, or the
     * background audio where the content is audio.
     */
    private static final String ZONE_NAME = "zoneName";

    /**
     * Seconds a file shown by showFile stays without the length parameter (or its own length set
     * in the file manager).
     */
    private static final int DEFAULT_SHOW_FILE_LENGTH = 60;

    /**
     * Plays a sound on the device.
     */
    protected abstract void beep();

    /**
     * Takes a compressed JPEG screenshot of the main display.
     *
     * @return JPEG data, null if it can't be taken
     */
    protected abstract InputStream takeScreenshot();

    /**
     * Runs an operation by its name.
     *
     * @param operation name of the operation, for example "next" or "playlist/set"
     * @param params parameters of the operation; values that are not text (numbers from scripts)
     *               are taken as their text
     * @param fromRemote true if the command came from another device or the cloud
     * @return result of the operation (serialized to JSON by the callers), null if it has none
     * @throws ApiException BAD_REQUEST for an unknown operation or a missing or invalid parameter,
     *                      INTERNAL_SERVER_ERROR if the player can't carry it out
     */
    public Object process(String operation, Map<String, ?> params, boolean fromRemote) throws ApiException {
        // The parameters are converted before the null check, so the log line below always shows
        // text values. A null params map becomes an empty map, so the helpers never receive null.
        Map<String, String> values = toStringMap(params);
        LOG.debug("Processing API operation '{}' with {}{}", operation, values, fromRemote ? " from remote" : "");
        // This check must come before the switch, because switching on a null String throws
        // NullPointerException instead of giving the BAD_REQUEST answer.
        if (operation == null) {
            throw new ApiException("Missing operation", ApiException.Type.BAD_REQUEST);
        }
        // Names must match exactly and are case-sensitive, so "Next" falls to the default branch.
        switch (operation) {
            case "next":
                next(values);
                return null;
            case "previous":
                previous(values);
                return null;
            case "pause":
                pause(values);
                return null;
            case "resume":
                resume(values);
                return null;
            case "zoom/in":
                zoomIn(values);
                return null;
            case "zoom/out":
                zoomOut(values);
                return null;
            case "showFile":
                showFile(values);
                return null;
            case "playlist/clear":
                clearPlaylist(values);
                return null;
            case "playlist/set":
                setPlaylist(values);
                return null;
            case "layout/set":
                setLayout(values);
                return null;
            case "layout/clear":
                CurrentScreenLayoutResolver.clearSetScreenLayout();
                return null;
            case "screensaver/activate":
                ScreenSaverService.activateScreensaver();
                return null;
            case "beep":
                beep();
                return null;
            case "reload":
                LOG.info("Reloading application by API command");
                PlatformDependentFactory.reloadApp();
                return null;
            case "screencheck":
                screenCheck(values);
                return null;
            case "screenshot":
                // Besides driver/send, this is the only branch that returns a value; the others
                // return null even when they succeed.
                return screenshot();
            case "synchronize":
                synchronize(values, fromRemote);
                return null;
            case "configuration/import":
                importConfiguration(values);
                return null;
            case "driver/send":
                // Both parameters are passed on as found, possibly null, with no check here. The
                // answer is the driver's status after the command was sent.
                HardwareDriverService.sendCommand(values.get("commandName"), values.get("value"));
                return HardwareDriverService.getCurrentStatus();
            default:
                throw new ApiException("Unknown operation '" + operation + "'", ApiException.Type.BAD_REQUEST);
        }
    }

    /**
     * Shows a file of the content folder in the zone once, then the zone goes on with its
     * playlist.
     */
    public static void showFile(Map<String, String> params) throws ApiException {
        // Throws BAD_REQUEST when file is absent or empty, before anything else is checked.
        String file = getRequired(params, "file");
        // A path with a parent reference, as FileUtils2 judges it, is refused before any item
        // thread is looked up, so a refused path never changes a playlist.
        if (FileUtils2.containsParentReference(file)) {
            throw new ApiException("Invalid file '" + file + "'", ApiException.Type.BAD_REQUEST);
        }
        // For example, length=15 shows the file for 15 s, a missing length gives 60 s, and
        // length=abc answers BAD_REQUEST.
        int length = getInt(params, "length", DEFAULT_SHOW_FILE_LENGTH);
        ItemThread itemThread;
        // Without a zone, a file whose extension is in FileConstants.AUDIO_EXTENSIONS goes to the
        // background audio. Once zoneName is given, even an audio file goes to that zone.
        if (isEmpty(params.get(ZONE_NAME)) && FileConstants.AUDIO_EXTENSIONS.contains(FileUtils2.getExtension(file))) {
            itemThread = getAudioItemThread();
        } else {
            itemThread = getItemThread(params);
        }
        // One-item playlist, like a file shown from the web interface
        Item item = new Item(null, file, ItemType.RANDOM, file);
        // The one-item playlist is set under the source label "API", the same label setPlaylist
        // uses when no timeout is given.
        itemThread.getCurrentPlaylistResolver().setPlaylist(new SingleItemPlaylistWrapper(item, length, MusicType.VIDEO), "API");
    }

    /**
     * pause, resume, previous and next always go through getItemThread and never through
     * getAudioItemThread, even when audio is playing.
     */
    public static void pause(Map<String, String> params) throws ApiException {
        getItemThread(params).pause();
    }

    public static void resume(Map<String, String> params) throws ApiException {
        getItemThread(params).resume();
    }

    public static void previous(Map<String, String> params) throws ApiException {
        getItemThread(params).interruptAndBackward();
    }

    public static void next(Map<String, String> params) throws ApiException {
        getItemThread(params).interrupt();
    }

    /**
     * Zooms in the web page shown in the zone.
     */
    public static void zoomIn(Map<String, String> params) throws ApiException {
        getItemThread(params).getShowHelper().zoomIn();
    }

    /**
     * Zooms out the web page shown in the zone.
     */
    public static void zoomOut(Map<String, String> params) throws ApiException {
        getItemThread(params).getShowHelper().zoomOut();
    }

    /**
     * Clears the playlist set to the zone, so it plays its schedule again.
     */
    public static void clearPlaylist(Map<String, String> params) throws ApiException {
        getItemThread(params).getCurrentPlaylistResolver().clearSetPlaylist();
    }

    /**
     * Sets the playlist named by playlistName or playlistNumber to the zone, for the timeout
     * seconds if given (otherwise as the playlist's action says).
     */
    public static void setPlaylist(Map<String, String> params) throws ApiException {
        String playlistName = params.get("playlistName");
        String playlistNumber = params.get("playlistNumber");
        Playlist playlist;
        try {
            // playlistName wins when both are given; playlistNumber is read only when the name is
            // absent or empty.
            if (!isEmpty(playlistName)) {
                playlist = PlaylistDao.getInstance().getByName(playlistName);
            } else if (!isEmpty(playlistNumber)) {
                // The number is parsed by getInt, so playlistNumber=x answers BAD_REQUEST. That
                // ApiException is not a SQLException, so it passes the catch below unchanged.
                playlist = PlaylistDao.getInstance().getByNumber(getInt(params, "playlistNumber", 0));
            } else {
                throw new ApiException("Missing parameter 'playlistName' or 'playlistNumber'", ApiException.Type.BAD_REQUEST);
            }
        } catch (SQLException ex) {
            LOG.error("Can't read playlist", ex);
            throw new ApiException("Can't read playlist: " + ex.getMessage(), ApiException.Type.INTERNAL_SERVER_ERROR);
        }
        // The message names whichever value was used for the lookup: the name if present,
        // otherwise the number as sent.
        if (playlist == null) {
            throw new ApiException("Playlist '" + (!isEmpty(playlistName) ? playlistName : playlistNumber) + "' was not found",
                    ApiException.Type.BAD_REQUEST);
        }
        ItemThread itemThread;
        // The playlist's music type chooses the target the way the extension does in showFile: an
        // AUDIO playlist without a zone goes to the background audio.
        if (isEmpty(params.get(ZONE_NAME)) && playlist.getMusic() == MusicType.AUDIO) {
            itemThread = getAudioItemThread();
        } else {
            itemThread = getItemThread(params);
        }
        CurrentPlaylistResolver resolver = itemThread.getCurrentPlaylistResolver();
        // A present timeout, for example timeout=300, is passed on as 300. An empty timeout counts
        // as absent, and the playlist is set under the source label "API".
        if (!isEmpty(params.get("timeout"))) {
            resolver.setPlaylist(playlist.getId(), getInt(params, "timeout", 0));
        } else {
            resolver.setPlaylist(playlist.getId(), "API");
        }
    }

    /**
     * Sets the screen layout named by layoutName, for the timeout seconds if given (otherwise
     * until it is cleared).
     */
    public static void setLayout(Map<String, String> params) throws ApiException {
        // The layout is looked up by name only; unlike playlists, there is no lookup by number.
        String layoutName = getRequired(params, "layoutName");
        ScreenLayout layout;
        try {
            layout = ScreenLayoutDao.getInstance().getByName(layoutName);
        } catch (SQLException ex) {
            LOG.error("Can't read screen layout", ex);
            throw new ApiException("Can't read screen layout: " + ex.getMessage(), ApiException.Type.INTERNAL_SERVER_ERROR);
        }
        if (layout == null) {
            throw new ApiException("Screen layout '" + layoutName + "' was not found", ApiException.Type.BAD_REQUEST);
        }
        // timeout=abc answers BAD_REQUEST here, after the layout has already been found.
        if (!isEmpty(params.get("timeout"))) {
            CurrentScreenLayoutResolver.setScreenLayout(layout.getId(), getInt(params, "timeout", 0));
        } else {
            CurrentScreenLayoutResolver.setScreenLayout(layout.getId());
        }
    }

    /**
     * @return names of the panels of the current screen layout by their id
     */
    public static Map<String, String> getPanels() {
        AbstractGuiCreator<?> guiCreator = PlatformDependentFactory.getGuiCreator();
        // Without a GUI creator the answer is a new empty map rather than null, so callers can
        // always iterate it.
        return guiCreator != null ? guiCreator.getPanels() : new HashMap<>();
    }

    /**
     * State of the device to device communication, for debugging.
     *
     * @param full true to add the details of every known peer (addresses, pings, info they sent)
     * @return state as names and values
     */
    public static Map<String, Object> communicationDebug(boolean full) {
        // LinkedHashMap keeps insertion order, so the serialized JSON lists the keys in the order
        // they are written here.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("running", CommunicationService.isRunning());
        result.put("code", CommunicationService.getCode());
        Peer myPeer = CommunicationService.getMyPeer();
        // When there is no own peer, the key still appears in the map with a null value.
        result.put("deviceMid", myPeer != null ? myPeer.getMidAsString() : null);
        result.put("externalIp", CommunicationService.getExternalIp());
        result.put("upnpActive", CommunicationService.isUpnpActive());
        result.put("upnpRouterIp", CommunicationService.getUpnpRouterIp());
        result.put("publicTrackerEnabled", CommunicationService.isPublicTrackerEnabled());
        result.put("devices", CommunicationService.getDevices());
        if (full) {
            List<Map<String, Object>> peers = new ArrayList<>();
            for (Peer peer : CommunicationService.getVerifiedPeers()) {
                Map<String, Object> peerInfo = new LinkedHashMap<>();
                peerInfo.put("mid", peer.getMidAsString());
                // Any address may be absent. A missing one is written as null rather than skipped,
                // so every peer entry has the same keys.
                peerInfo.put("address", peer.getAddress() != null ? peer.getAddress().formatIp() : null);
                peerInfo.put("lanAddress", peer.getLanAddress() != null ? peer.getLanAddress().formatIp() : null);
                peerInfo.put("wanAddress", peer.getWanAddress() != null ? peer.getWanAddress().formatIp() : null);
                peerInfo.put("lastRequest", peer.getLastRequest());
                peerInfo.put("lastResponse", peer.getLastResponse());
                peerInfo.put("averagePing", peer.getAveragePing());
                peerInfo.put("pings", peer.getPingsSize());
                peerInfo.put("additionalInfo", peer.getAdditionalInfo());
                peers.add(peerInfo);
            }
            result.put("peers", peers);
        }
        return result;
    }

    /**
     * Shows a page identifying each display for a while, with the text (the device name by
     * default).
     */
    private static void screenCheck(Map<String, String> params) throws ApiException {
        AbstractGuiCreator<?> guiCreator = PlatformDependentFactory.getGuiCreator();
        // Both the creator and its main playlist panel are required; if either is missing, the
        // player is treated as not running.
        if (guiCreator == null || guiCreator.getMainPlaylistPanel() == null) {
            throw new ApiException("Player is not running", ApiException.Type.INTERNAL_SERVER_ERROR);
        }
        String text = params.get("text");
        // An empty text counts as missing, so text= shows the device name from the settings.
        guiCreator.showScreenCheck(!isEmpty(text) ? text : UserSettings.DEVICE_NAME.getString());
    }

    private Map<String, String> screenshot() throws ApiException {
        // try-with-resources accepts a null resource and skips closing it, which is why the null
        // check can sit inside the block.
        try (InputStream data = takeScreenshot()) {
            if (data == null) {
                throw new ApiException("Can't take screenshot", ApiException.Type.INTERNAL_SERVER_ERROR);
            }
            Map<String, String> result = new HashMap<>();
            // The whole picture is read into memory, and Base64 makes it a third larger: 300 000
            // JPEG bytes become a 400 000-character string.
            result.put("data", Base64.getEncoder().encodeToString(data.readAllBytes()));
            return result;
        } catch (IOException ex) {
            // Only read failures land here; the ApiException thrown above is not an IOException,
            // so it passes straight through.
            throw new ApiException("Can't take screenshot: " + ex.getMessage(), ApiException.Type.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Downloads files from the URL (a web address or a cloud storage, e.g. webdav://...) into the
     * target folder, in the background, as a grabber does. Only a command from remote may use the
     * paired cloud as a trusted source.
     */
    private static void synchronize(Map<String, String> params, boolean fromRemote) throws ApiException {
        String url = getRequired(params, "url");
        // A missing target becomes the empty string, which still goes through the parent-reference
        // check below.
        String target = params.get("target") != null ? params.get("target") : "";
        if (FileUtils2.containsParentReference(target)) {
            throw new ApiException("Invalid target '" + target + "'", ApiException.Type.BAD_REQUEST);
        }
        // Boolean.parseBoolean is true only for "true" in any letter case; "1", "yes" or a missing
        // value all mean false.
        boolean clearFolder = Boolean.parseBoolean(params.get("clearFolder"));
        // The download runs on its own thread, so process returns at once. The caller never sees
        // the statistics or a failure; they only reach the log.
        Thread thread = new Thread(() -> {
            DownloadStatistics statistics = FileGrabber.downloadFile(url, target, clearFolder, null, null,
                    DownloadStatistics.StartMethod.MANUAL, fromRemote);
            LOG.info("Synchronization to '{}' finished, statistics: {}", target, statistics);
        }, "ApiSynchronize");
        // As a daemon thread it doesn't keep the JVM alive, so the JVM exiting can cut a download
        // short.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Imports the configuration XML (as exported for other devices), replacing the data of the
     * sections it has, and shows the screen layout from the imported schedule.
     */
    private static void importConfiguration(Map<String, String> params) throws ApiException {
        byte[] data;
        try {
            // getDecoder is the basic Base64 decoder, so line breaks or URL-safe characters in
            // data make it throw IllegalArgumentException, which is answered as BAD_REQUEST.
            data = Base64.getDecoder().decode(getRequired(params, "data"));
        } catch (IllegalArgumentException ex) {
            throw new ApiException("Invalid parameter 'data': " + ex.getMessage(), ApiException.Type.BAD_REQUEST);
        }
        // The scheduled layout is reloaded only when the import returns true; a false result is
        // not reported to the caller.
        if (RestoreService.importFromXml(new ByteArrayInputStream(data), ConfigImportType.DELETE)) {
            CurrentScreenLayoutResolver.forceReloadScheduledLayout();
        }
    }

    /**
     * @return item thread of the zone named by zoneName, of the main zone without it
     */
    private static DisplayItemThread getItemThread(Map<String, String> params) throws ApiException {
        String zoneName = params.get(ZONE_NAME);
        // An empty zone name selects the main zone. A missing main thread means the player isn't
        // running (server error), while an unknown named zone is the caller's mistake
        // (BAD_REQUEST).
        if (isEmpty(zoneName)) {
            DisplayItemThread itemThread = PlatformDependentFactory.getMainItemThread();
            if (itemThread == null) {
                throw new ApiException("Player is not running", ApiException.Type.INTERNAL_SERVER_ERROR);
            }
            return itemThread;
        }
        DisplayItemThread itemThread = PlatformDependentFactory.getItemThread(zoneName);
        if (itemThread == null) {
            throw new ApiException("Zone '" + zoneName + "' was not found", ApiException.Type.BAD_REQUEST);
        }
        return itemThread;
    }

    /**
     * Used only for audio content without a zone. Missing background audio is treated as a
     * server-side error, not a bad request.
     */
    private static ItemThread getAudioItemThread() throws ApiException {
        ItemThread itemThread = PlatformDependentFactory.getAudioItemThread();
        if (itemThread == null) {
            throw new ApiException("Background audio is not running", ApiException.Type.INTERNAL_SERVER_ERROR);
        }
        return itemThread;
    }

    /**
     * Null and the empty string both count as missing; a value of only spaces is accepted as it
     * is.
     */
    private static String getRequired(Map<String, String> params, String name) throws ApiException {
        String value = params.get(name);
        if (isEmpty(value)) {
            throw new ApiException("Missing parameter '" + name + "'", ApiException.Type.BAD_REQUEST);
        }
        return value;
    }

    private static int getInt(Map<String, String> params, String name, int defaultValue) throws ApiException {
        String value = params.get(name);
        if (isEmpty(value)) {
            return defaultValue;
        }
        try {
            // The value is trimmed first, so " 15 " gives 15. Decimals such as "1.5", or values
            // outside the int range, answer BAD_REQUEST.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            throw new ApiException("Invalid number '" + value + "' in parameter '" + name + "'", ApiException.Type.BAD_REQUEST);
        }
    }

    private static boolean isEmpty(String value) {
        // Whitespace doesn't count as empty here: " " is a value.
        return value == null || value.isEmpty();
    }

    /**
     * Copies the parameters as text. Scripts may pass numbers (a whole number is written without
     * decimals) or other objects.
     */
    private static Map<String, String> toStringMap(Map<String, ?> params) {
        Map<String, String> result = new HashMap<>();
        // A null map from a caller gives an empty map, so every later params.get simply returns
        // null.
        if (params == null) {
            return result;
        }
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            Object value = entry.getValue();
            // Whole numbers of other Number types lose their decimals: a script's 5 arriving as
            // Double 5.0 becomes "5" instead of "5.0", so getInt can parse it. Integer and Long
            // already print without decimals, and 2.5 stays "2.5". NaN fails the rint comparison
            // and stays "NaN". Infinity, which rint leaves unchanged, is kept out by the
            // isInfinite check.
            if (value instanceof Number number && !(value instanceof Long) && !(value instanceof Integer)
                    && number.doubleValue() == Math.rint(number.doubleValue()) && !Double.isInfinite(number.doubleValue())) {
                value = number.longValue();
            }
            // Keys are turned into text too. A null value is stored as null, so isEmpty treats it
            // as missing.
            result.put(String.valueOf(entry.getKey()), value != null ? value.toString() : null);
        }
        return result;
    }
}
