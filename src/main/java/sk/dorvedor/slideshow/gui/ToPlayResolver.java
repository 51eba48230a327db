/*
 * Turns the next entry of a playlist into a ToPlay object that describes what the screen should
 * show. resolve asks the playlist for its next item and dispatches on the item type. For
 * file-backed types it picks a concrete file, either directly, at random or in sequence. It then
 * applies per-file overrides from FileDataDao and maps the file extension to a ToPlay subtype. The
 * one piece of mutable state, lastItemIdToRevert, records the item of the latest sequential pick
 * so that pick can be undone before it is shown. Exceptions raised inside resolveItem are logged
 * and turned into a short NothingToPlay instead of being propagated.
 */
package sk.dorvedor.slideshow.gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.play.AudioToPlay;
import sk.dorvedor.slideshow.gui.play.CustomPanelToPlay;
import sk.dorvedor.slideshow.gui.play.HtmlToPlay;
import sk.dorvedor.slideshow.gui.play.ImageToPlay;
import sk.dorvedor.slideshow.gui.play.InstructionScreenToPlay;
import sk.dorvedor.slideshow.gui.play.NothingToPlay;
import sk.dorvedor.slideshow.gui.play.PdfToPlay;
import sk.dorvedor.slideshow.gui.play.ScrollablePdfToPlay;
import sk.dorvedor.slideshow.gui.play.StreamToPlay;
import sk.dorvedor.slideshow.gui.play.TextToPlay;
import sk.dorvedor.slideshow.gui.play.ToPlay;
import sk.dorvedor.slideshow.gui.play.UrlToPlay;
import sk.dorvedor.slideshow.gui.play.VideoInputToPlay;
import sk.dorvedor.slideshow.gui.play.VideoToPlay;
import sk.dorvedor.slideshow.gui.play.WidgetToPlay;
import sk.dorvedor.slideshow.gui.play.YouTubeToPlay;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.playlist.EmptyPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.PlayOnceEntityPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.ZipUtils;
import sk.dorvedor.slideshow.utils.filter.AlphabeticalFilePicker;
import sk.dorvedor.slideshow.utils.filter.FixedRandomFilePicker;
import sk.dorvedor.slideshow.utils.filter.RandomFilePicker;
import sk.dorvedor.slideshow.utils.poi.excel.ExcelConverter;

/**
 * Class for resolving next to play item based on current playlist
 */
public class ToPlayResolver {

    public static final Pattern YOUTUBE_PATTERN = Pattern.compile("^(?:(?:https?:)?//)?(?:(?:www|m)\\."
            + ")?(?:youtube(?:-nocookie)?\\.com|youtu.be)/(?:[\\w\\-]+\\?v=|" + "embed/|live/|v/)?" + "([\\w\\-]+)("
            + "?:\\S+)?$", Pattern.CASE_INSENSITIVE);
    private static final Logger LOG = LoggerFactory.getLogger(ToPlayResolver.class);
    private final RandomFilePicker randomFilePicker = RandomFilePicker.getInstance();
    private final AlphabeticalFilePicker alphabeticalFilePicker = AlphabeticalFilePicker.getInstance();
    private final FixedRandomFilePicker fixedRandomFilePicker = FixedRandomFilePicker.getInstance();
    /**
     * Id of the item whose file was most recently picked by a sequential picker and not yet
     * reverted; null when there is nothing to undo.
     */
    private Long lastItemIdToRevert;

    /**
     * forward is passed straight to playlist.getNext. The value -2 additionally reverts the last
     * sequential pick first, and only values above 0 count as moving forward for the sequential
     * pickers.
     */
    public ToPlay resolve(PlaylistWrapper playlist, int forward) {
        if (forward == -2) {
            // revert the last picked item
            if (lastItemIdToRevert != null) {
                // Only the alphabetical picker is reverted on this path, while revertPreloadedItem
                // reverts both pickers.
                alphabeticalFilePicker.revertNext(lastItemIdToRevert);
            }
        }
        // Cleared on every call, so a pick from an earlier call is reverted at most once. A
        // sequential pick made later in this call sets the field again.
        lastItemIdToRevert = null;

        PlaylistWrapper.NextItem nextItem = playlist.getNext(forward);
        // A null item from an EmptyPlaylistWrapper shows nothing for 15 seconds. From any other
        // playlist it is logged as an error and shows nothing for 5 seconds.
        if (nextItem == null) {
            if (playlist instanceof EmptyPlaylistWrapper) {
                return new NothingToPlay(true).setLength(15);
            } else {
                LOG.error("Item got from playlist '{}' is null", playlist.getName());
                return new NothingToPlay().setLength(5);
            }
        }
        LOG.trace("Next item: {}", nextItem.getItem());
        // The int direction collapses to a boolean here, so 0, -1 and -2 are all passed on as not
        // forward.
        ToPlay toPlay = resolveItem(nextItem, playlist, forward > 0);
        // The playlist sync code is stamped on every result, including the 1-second NothingToPlay
        // produced by the catch block in resolveItem.
        toPlay.setPlaylistSyncCode(playlist.getSyncCode());
        return toPlay;
    }

    /**
     * Both pickers are reverted because the stored id may come from either the alphabetical branch
     * or the fixedRandom branch of processAlphabetically. The field is then cleared so a second
     * call does nothing.
     */
    public void revertPreloadedItem() {
        if (lastItemIdToRevert != null) {
            alphabeticalFilePicker.revertNext(lastItemIdToRevert);
            fixedRandomFilePicker.revertNext(lastItemIdToRevert);
            lastItemIdToRevert = null;
        }
    }

    /**
     * Resets the fixed-random picker as well as the alphabetical one.
     */
    public void resetAlphabeticalFilePicker() {
        alphabeticalFilePicker.reset();
        fixedRandomFilePicker.reset();
    }

    /**
     * Most branches copy the NextItem position onto the result. processAlphabetically and
     * processWidget set the position themselves. Any exception, including CantShowException for an
     * unhandled type and SecurityException from the path checks, ends in a 1-second NothingToPlay
     * that carries no item and no position.
     */
    private ToPlay resolveItem(PlaylistWrapper.NextItem nextItem, PlaylistWrapper playlist, boolean forward) {
        try {
            ItemType type = nextItem.getItem().getType();
            switch (type) {
                case IMAGE:
                    return processImage(nextItem.getItem(), nextItem.getLength(), playlist.getMusic()).setPosition(
                            nextItem.getPosition());
                case RANDOM:
                    // A missing property parses as false. With "true", a RANDOM item goes through
                    // the sequential path using the fixed-random picker, so its pick also becomes
                    // revertable.
                    if (Boolean.parseBoolean(nextItem.getItem().getProperties().get("fixedRandom"))) {
                        return processAlphabetically(nextItem, playlist, forward, true);
                    }
                    return processRandom(nextItem.getItem(), nextItem.getLength(), playlist.getMusic()).setPosition(
                            nextItem.getPosition());
                case ALPHABETICALLY:
                    return processAlphabetically(nextItem, playlist, forward, false);
                case STREAM:
                    return processStream(nextItem.getItem(), nextItem.getLength(), playlist.getMusic()).setPosition(
                            nextItem.getPosition());
                // These four types need no file; the custom panel gets only the item and its
                // length.
                case DATE_TIME, RSS, WEATHER, NAME_DAY:
                    return processCustomItem(nextItem.getItem(), nextItem.getLength()).setPosition(
                            nextItem.getPosition());
                case TEXT:
                    return processText(nextItem.getItem(), nextItem.getLength()).setPosition(nextItem.getPosition());
                case NOTHING:
                    return new NothingToPlay(true).setItem(nextItem.getItem()).setLength(nextItem.getLength())
                            .setPosition(nextItem.getPosition());
                case VIDEO_INPUT:
                    return processVideoInput(nextItem.getItem(), nextItem.getLength(), playlist.getMusic()).setPosition(
                            nextItem.getPosition());
                case YOUTUBE:
                    // No length is taken from nextItem for YouTube, unlike the other branches.
                    return processYouTube(nextItem.getItem(), playlist.getMusic()).setPosition(nextItem.getPosition());
                case WIDGET:
                    return processWidget(nextItem);
                default:
                    throw new CantShowException("Don't know how to play type '" + type + "'");
            }
        } catch (Exception e) {
            LOG.warn("Can't resolve item for '{}'", nextItem.getItem().getFileName(), e);
            return new NothingToPlay().setLength(1);
        }
    }

    /**
     * The widget id from the item properties becomes the content, and the item description becomes
     * the displayed name.
     */
    private ToPlay processWidget(PlaylistWrapper.NextItem nextItem) {
        return new WidgetToPlay().setItem(nextItem.getItem()).setContent(
                nextItem.getItem().getProperties().get("appWidgetId")).setFileName(
                nextItem.getItem().getDescription()).setLength(nextItem.getLength()).setPosition(
                nextItem.getPosition());
    }

    /**
     * A missing or empty text property is replaced by a single space, so the content is never null
     * or empty.
     */
    private ToPlay processText(Item item, int length) {
        String text = item.getProperties().get("text");
        if (text == null || text.isEmpty()) {
            text = " ";
        }
        return new TextToPlay().setItem(item).setFileName(item.getDescription()).setContent(text).setLength(length);
    }

    /**
     * The file is checked before resolveFile runs. A missing file shows nothing for at least 5
     * seconds: length 2 gives 5, and length 30 keeps 30.
     */
    private ToPlay processImage(Item item, int length, final MusicType musicType) throws IOException, SQLException {
        String contentPath = getContentPath(item);
        File file = new File(contentPath, item.getFileName());
        if (!file.exists()) {
            LOG.warn("Can't show file '{}', it doesn't exist", file.getAbsolutePath());
            return new NothingToPlay(false).setItem(item).setLength(Math.max(5, length));
        } else {
            return resolveFile(contentPath, item.getFileName(), item, length, musicType);
        }
    }

    private ToPlay processAlphabetically(PlaylistWrapper.NextItem nextItem, PlaylistWrapper playlist, boolean forward,
            boolean fixedRandom) throws IOException, SQLException {
        final Item item = nextItem.getItem();
        String contentPath = getContentPath(item);
        List<String> prefixes = getPrefixWithoutWildcard(item.getFileName());
        // Prefixes taken from the item filter, together with the current time in milliseconds and
        // the local time of day, select the file names the picker must skip.
        Set<String> skipFiles = FileDataDao.getInstance().getFileNamesDontPlay(prefixes,
                System.currentTimeMillis(), LocalTime.now());
        AlphabeticalFilePicker.PickedFile pickedFile = (fixedRandom ? fixedRandomFilePicker : alphabeticalFilePicker).getNext(
                contentPath, item, skipFiles, forward);
        // When the picker reports that every file has been shown and the playlist plays entities
        // once, the whole item is marked finished.
        if (pickedFile.isFinished() && playlist instanceof PlayOnceEntityPlaylistWrapper) {
            // All files were already shown, mark the entire item as finished
            ((PlayOnceEntityPlaylistWrapper) playlist).setFinishedItem();
        }

        // Alphabetically loaded file should be revertable before it is displayed
        lastItemIdToRevert = item.getId();

        // lastItemIdToRevert is set before this call, so the pick stays revertable even if
        // resolveFile throws and resolveItem falls back to NothingToPlay.
        ToPlay toPlay = resolveFile(contentPath, pickedFile.getFileName(), item, nextItem.getLength(),
                playlist.getMusic());
        // The final position adds the picker's offset to the item's own position, for example 3 +
        // 2 = 5.
        toPlay.setPosition(nextItem.getPosition() + pickedFile.getPosition());
        return toPlay;

    }

    /**
     * Same filtering as the sequential path, but the random pick records no revert state and the
     * caller sets the position.
     */
    private ToPlay processRandom(Item item, int length, final MusicType musicType) throws IOException, SQLException {
        String contentPath = getContentPath(item);
        List<String> prefixes = getPrefixWithoutWildcard(item.getFileName());
        Set<String> skipFiles = FileDataDao.getInstance().getFileNamesDontPlay(prefixes,
                System.currentTimeMillis(), LocalTime.now());
        String fileName = randomFilePicker.getRandom(contentPath, item.getFileName(), skipFiles);
        return resolveFile(contentPath, fileName, item, length, musicType);
    }

    /**
     * A null content path on the item falls back to FileConstants.CONTENT_PATH. Callers join this
     * path directly to file names without adding a separator.
     */
    private String getContentPath(Item item) {
        return item.getContentPath() == null ? FileConstants.CONTENT_PATH : item.getContentPath();
    }

    /**
     * Resolves the file, expects item to be a file
     *
     * @param fileName fileName
     * @param length   number of seconds to play
     */
    public ToPlay resolveFile(String fileName, int length) throws SQLException, IOException {
        // Uses the default content directory, no item and no inherited music. With a null item, an
        // empty fileName yields a 1-second NothingToPlay.
        return resolveFile(FileConstants.CONTENT_PATH, fileName, null, length, MusicType.NONE);
    }

    /**
     * Resolves the file
     *
     * @param contentPath    path to the content dir
     * @param fileName       file name
     * @param item           wrapped item
     * @param length         number of seconds to play
     * @param inheritedMusic music type inherited from the parent playlist
     */
    private ToPlay resolveFile(String contentPath, String fileName, Item item, int length, MusicType inheritedMusic)
            throws IOException, SQLException {

        // An empty name is treated as no file found. A filter of exactly "*" shows the instruction
        // screen for 5 seconds, any other filter containing "*" shows nothing for 3 seconds, and
        // every remaining case shows nothing for 1 second.
        if (fileName.isEmpty()) {
            if (item != null && item.getFileName().equals("*")) {
                // File filter "*", show app instruction screen if no match
                return new InstructionScreenToPlay().setItem(item).setLength(5);
            } else if (item != null && item.getFileName().contains("*")) {
                // File filter which partially matches, play nothing and do not load new file now
                LOG.warn("No file found for filter '{}'", item.getFileName());
                return new NothingToPlay(true).setItem(item).setLength(3);
            } else {
                // No more files found, nothing to play right now
                LOG.warn("No file found for filter '{}'", item != null ? item.getFileName() : "");
                return new NothingToPlay().setItem(item).setLength(1);
            }
        }

        MusicType musicType = inheritedMusic;
        String syncCode = null;
        String clickAreas = null;
        String originalName = fileName; // original file name for name display
        // Per-file overrides replace the computed values. Example: an action map
        // {"length":"20","mute":"true"} gives a length of 20 and music NONE. A non-numeric length
        // throws NumberFormatException, which resolveItem catches.
        FileData fileData = FileDataDao.getInstance().getFileData(fileName);
        if (fileData != null) {
            // Some overridden settings exists for current file
            String lengthString = fileData.getAction().get("length");
            if (lengthString != null) {
                // Custom length defined
                length = Integer.parseInt(lengthString);
            }
            if (Boolean.parseBoolean(fileData.getAction().get("mute"))) {
                musicType = MusicType.NONE;
            }
            if (fileData.getSyncCode() != null && !fileData.getSyncCode().isEmpty()) {
                syncCode = fileData.getSyncCode();
            }
            // The display name switches to the stored original name only when that key is present.
            // Otherwise the picked file name is shown.
            if (fileData.getAction().containsKey("originalName")) {
                originalName = fileData.getAction().get("originalName");
            }
            clickAreas = fileData.getAction().get("click");
        }

        ToPlay toPlay = resolveFileInternal(contentPath, fileName, item, length, musicType, originalName);
        // The detail comes from the "originalDetail" action, or stays null when no file data
        // exists.
        toPlay.setDetail(fileData != null ? fileData.getAction().get("originalDetail") : null);
        toPlay.setSyncCode(syncCode);

        // Process click areas
        if (clickAreas != null && !clickAreas.isEmpty()) {
            // Click areas are resolved relative to the file's directory, including the trailing
            // slash. "promo/a.jpg" gives "promo/", while "a.jpg" or "/a.jpg" give "".
            int slashIndex = fileName.lastIndexOf('/');
            String path = slashIndex > 0 ? fileName.substring(0, slashIndex + 1) : "";
            toPlay.processClickAreas(clickAreas, path);
        }

        return toPlay;
    }

    /**
     * Extension sets are checked in a fixed order, and the first set containing the extension
     * decides the ToPlay type. Link files recurse with the target name but keep the same
     * originalName for display.
     */
    private ToPlay resolveFileInternal(String contentPath, String fileName, Item item, int length,
            final MusicType musicType, String originalName) throws IOException {

        // Names containing "../" or "..\" are rejected before any file is touched, and the
        // exception reaches the catch block in resolveItem.
        if (fileName.contains("../") || fileName.contains("..\\")) {
            throw new SecurityException("Can't break out of content directory: " + fileName);
        }

        String extension = FileUtils2.getExtension(fileName);
        if (FileConstants.IMAGE_EXTENSIONS.contains(extension)) {
            return new ImageToPlay().setFileName(originalName).setContent(
                    contentPath + fileName).setLength(length).setItem(item);
        } else if (FileConstants.PDF_EXTENSIONS.contains(extension)) {
            // The PDF display style is read from user settings on every resolve, so a changed
            // setting applies to the next PDF shown.
            if (UserSettings.PDF_SCROLLABLE_DISPLAY.getBoolean()) {
                return new ScrollablePdfToPlay().setFileName(originalName).setContent(contentPath + fileName).setLength(
                        length).setItem(item);
            } else {
                return new PdfToPlay().setFileName(originalName).setContent(contentPath + fileName).setLength(
                        length).setItem(item);
            }
        } else if (FileConstants.VIDEO_EXTENSIONS.contains(extension)) {
            return new VideoToPlay().setFileName(originalName).setContent(contentPath + fileName).setLength(
                    length).setMusicType(musicType).setItem(item);
        } else if (FileConstants.EXCEL_EXTENSIONS.contains(extension)) {
            // The spreadsheet is converted to an HTML string in memory, and the HTML becomes the
            // content instead of a path.
            String html = ExcelConverter.excelToHtml(contentPath + fileName);
            return new HtmlToPlay().setFileName(originalName).setContent(html).setLength(length).setItem(item);
        } else if (FileConstants.HTML_EXTENSIONS.contains(extension)) {
            String url = "file://" + contentPath + fileName;
            return new UrlToPlay().setFileName(originalName).setContent(url).setLength(length).setItem(item);
        } else if (FileConstants.ARCHIVE_EXTENSIONS.contains(extension)) {
            // Archives are passed to ZipUtils.unpack and show nothing, with no item or length set
            // on the result.
            ZipUtils.unpack(new File(contentPath + fileName));
            return new NothingToPlay();
        } else if (FileConstants.URL_EXTENSIONS.contains(extension)) {
            // The .url-style file supplies the content and extra browser options; the name,
            // length, music and item are added afterwards.
            UrlToPlay urlToPlay = getUrlFromFile(contentPath + fileName);
            return urlToPlay.setFileName(originalName).setLength(length).setMusicType(musicType).setItem(item);
        } else if (FileConstants.TXT_EXTENSIONS.contains(extension)) {
            // The file is loaded through FileUtils2 with a limit of 10000 passed in. Empty text
            // becomes a single space, as in processText.
            String text = FileUtils2.loadFileToString(contentPath + fileName, 10000);
            if (text.isEmpty()) {
                text = " ";
            }
            return new TextToPlay().setItem(item).setFileName(originalName).setContent(text).setLength(
                    length).setItem(item);
        } else if (FileConstants.AUDIO_EXTENSIONS.contains(extension)) {
            // Audio results get no item and no music type, unlike video.
            return new AudioToPlay().setFileName(originalName).setContent(contentPath + fileName).setLength(length);
        } else if (FileConstants.LINK_EXTENSIONS.contains(extension)) {
            // A link file names another file in the same directory. If that target is missing,
            // nothing is shown; otherwise the target goes through the same extension dispatch.
            String newFileName = resolveLink(contentPath, fileName);
            if (!new File(contentPath, newFileName).exists()) {
                LOG.warn("Linked file '{}' from '{}' not found", newFileName, fileName);
                return new NothingToPlay();
            } else {
                return resolveFileInternal(contentPath, newFileName, item, length,
                        musicType, originalName);
            }
        } else if (fileName.equals("thumbs.db")) {
            // Delete thumbs.db files
            if (!new File(contentPath + "thumbs.db").delete()) {
                // A failed deletion is only logged, and the entry still resolves to nothing.
                LOG.warn("Can't delete file {}thumbs.db", contentPath);
            }
            return new NothingToPlay();
        } else if (extension.equals("part")) {
            // File is still downloading, don't do anything
            return new NothingToPlay();
        } else {
            // An unknown extension shows nothing for 1 second, keeping the item.
            LOG.warn("Don't know how to show file '{}'", fileName);
            return new NothingToPlay().setItem(item).setLength(1);
        }
    }

    /**
     * Turns a link file into the relative name of its target. Example: "news/today.lnk" containing
     * "a.jpg" gives "news/a.jpg".
     */
    private String resolveLink(String contentPath, String fileName) throws IOException {
        // Resolve link, the file content should be the linked file name
        long fileLength = new File(contentPath + fileName).length();
        // File.length returns 0 for a missing file, so this check also rejects absent links. Links
        // larger than 1000 bytes are rejected as well.
        if (fileLength <= 0 || fileLength > 1000) {
            throw new SecurityException(
                    "Incorrect link file '" + fileName + "', length is " + fileLength + " bytes");
        }
        // The whole file content, read as UTF-8, is taken as the target name.
        String newFileName = FileUtils.readFileToString(new File(contentPath + fileName), StandardCharsets.UTF_8);
        // Any ".." or "/" in the target is rejected, which keeps the target inside the link's own
        // directory.
        if (newFileName.contains("..") || newFileName.contains("/")) {
            throw new SecurityException("Can't break out of content directory: " + newFileName);
        }

        // linked file is always in the same directory as the link
        int slashIndex = fileName.lastIndexOf('/');
        // The directory part of the link name, including its slash, is prefixed. A link with no
        // slash gives the bare target name.
        return slashIndex >= 0 ? fileName.substring(0, slashIndex + 1) + newFileName : newFileName;
    }

    private ToPlay processCustomItem(Item item, int length) {
        return new CustomPanelToPlay().setItem(item).setFileName(item.getDescription()).setLength(length);
    }

    /**
     * For streams the item's file name is the stream address itself, so it is used as both the
     * displayed name and the content.
     */
    private ToPlay processStream(Item item, int length, final MusicType musicType) {
        String fileName = item.getFileName();
        return new StreamToPlay().setFileName(fileName).setContent(fileName).setLength(length).setMusicType(
                musicType).setItem(item);
    }

    private ToPlay processVideoInput(Item item, int length, final MusicType musicType) {
        return new VideoInputToPlay().setItem(item).setFileName(item.getDescription()).setLength(length).setMusicType(
                musicType);
    }

    private ToPlay processYouTube(Item item, final MusicType musicType) {
        Matcher matcher = YOUTUBE_PATTERN.matcher(item.getFileName());
        // The pattern is anchored at both ends, so find succeeds only when the whole string
        // matches. No match shows nothing for 4 seconds.
        if (!matcher.find()) {
            LOG.warn("YouTube video ID not found in URL {}, skipping", item.getFileName());
            return new NothingToPlay().setLength(4);
        } else {
            String videoId = matcher.group(1);
            return new YouTubeToPlay().setItem(item).setFileName(item.getDescription()).setContent(
                    videoId).setMusicType(musicType);
        }
    }

    /**
     * Reads "KEY=value" lines. Keys are matched case-insensitively, but values keep their case,
     * and a later line overrides an earlier line with the same key. Each substring offset equals
     * the length of its key prefix, for example 4 for "URL=".
     */
    private UrlToPlay getUrlFromFile(String fileName) throws IOException {
        try (var inputStream = new FileInputStream(fileName)) {
            UrlToPlay urlToPlay = new UrlToPlay();
            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = r.readLine()) != null) {
                String lineUpper = line.toUpperCase(Locale.US);
                if (lineUpper.startsWith("URL=")) {
                    urlToPlay.setContent(line.substring(4));
                } else if (lineUpper.startsWith("JAVASCRIPT=")) {
                    urlToPlay.setJavascriptCode(line.substring(11));
                } else if (lineUpper.startsWith("ALLOWED_DOMAINS=")) {
                    // The domain list is split on runs of commas and semicolons, so "a.com,;b.com"
                    // gives [a.com, b.com].
                    urlToPlay.setAllowedDomains(Arrays.asList(line.substring(16).split("[,;]+")));
                } else if (lineUpper.startsWith("ZOOM=")) {
                    try {
                        // An invalid zoom value is logged and ignored, so the remaining keys are
                        // still applied.
                        urlToPlay.setZoom(Integer.parseInt(line.substring(5)));
                    } catch (NumberFormatException ex) {
                        LOG.warn("Wrong number format for zoom in file '{}': {}", fileName, ex.toString());
                    }
                } else if (lineUpper.startsWith("HIDE_PROGRESS_BAR=")) {
                    // The flag is inverted: "true" hides the progress bar.
                    urlToPlay.setShowProgressBar(!Boolean.parseBoolean(line.substring(18)));
                } else if (lineUpper.startsWith("DISABLE_KEYS=")) {
                    urlToPlay.setDisableKeys(Boolean.parseBoolean(line.substring(13)));
                }
            }

            if (urlToPlay.getContent() == null) {
                // if no URL= line was found, use the first line containing a protocol
                inputStream.getChannel().position(0L);
                r = new BufferedReader(new InputStreamReader(inputStream));
                while ((line = r.readLine()) != null) {
                    if (line.contains("://")) {
                        urlToPlay.setContent(line);
                        break;
                    }
                }
            }

            // A file with neither a URL key nor a line containing a protocol raises IOException,
            // which ends in resolveItem's fallback.
            if (urlToPlay.getContent() == null) { // still null
                throw new IOException("URL file without URL line: " + fileName);
            }

            return urlToPlay;
        }
    }


    /**
     * Splits a filter on ':' and yields, for each part, the text before its first '*'. A part
     * without '*', or one starting with '*', yields "". Example: "img/a*.jpg:b*" gives ["img/a",
     * "b"], and "*.jpg" gives [""].
     */
    private List<String> getPrefixWithoutWildcard(String string) {
        List<String> result = new ArrayList<>();
        for (String part : string.split(":")) {
            int wildcardPos = part.indexOf('*');
            if (wildcardPos > 0) {
                result.add(part.substring(0, wildcardPos));
            } else {
                result.add("");
            }
        }
        return result;
    }

}
