/*
 * Reads a line-based setup file from a content source and turns it into per-file play settings and
 * pending device actions. parseCsv fills fileDatesMap from CSV and JSON lines and records special
 * commands; :DELETE runs immediately, while :CONFIG and :UPDATE only remember file names.
 * checkConfig is then called for each incoming file, and it imports or stages the file whose name
 * matches a remembered one. finalizeProcessing applies what was gathered: install, layout reload,
 * app reload and reboot. Import-related actions pass through isConfigImportAllowed, and all state
 * lives in instance fields, so each processing pass needs its own instance.
 */
package sk.dorvedor.slideshow.csv;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.config.RestoreService;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.enums.ConfigImportType;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileFilterUtils;

/**
 * Parses setup.csv file and processes its special commands.
 */
public class FileDataParser {

    private static final Logger LOG = LoggerFactory.getLogger(FileDataParser.class);
    /**
     * Matches names holding "_DEL_", a whole number and a D or H unit before the extension, as in
     * "photo_DEL_2D.jpg". Because find() is used with a leading \p{all}*, the match need not end
     * at the end of the name.
     */
    private static final Pattern DELETE_INTEGER_FORMAT_PATTERN =
            Pattern.compile("\\p{all}*_DEL_[0-9]+[DH]\\.[a-zA-Z0-9]+");
    /**
     * Matches "_DEL_" followed by 8 to 10 date characters (digits, dashes, dots), an optional
     * space plus a 3 to 8 character time part, and then the extension. The text in between is
     * handed to parseDate.
     */
    private static final Pattern DELETE_DATE_FORMAT_PATTERN =
            Pattern.compile("\\p{all}*_DEL_[0-9\\-.]{8,10}( [0-9:.\\-]{3,8})?\\.[a-zA-Z0-9]+");
    /**
     * parseDate tries these patterns in this order, and the first that parses wins. Patterns
     * without a time or without seconds get zero for the missing fields.
     */
    private static final String[] DATE_FORMATS = new String[]{
        "yyyy-MM-dd",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd HH-mm",
        "yyyy-MM-dd HH.mm",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH-mm-ss",
        "d.M.yyyy",
        "d.M.yyyy HH:mm",
        "d.M.yyyy HH:mm:ss",
        "d.M.yyyy HH.mm",
        "d.M.yyyy HH.mm.ss",
        "yyyy-MM-dd'T'HH:mm:ss"
    };
    public static final String CSV_FILE_NAME = "setup.csv";
    /**
     * Keys are file names exactly as written in the CSV column or the JSON "fileName". A later
     * line for the same name replaces the earlier entry.
     */
    private final Map<String, FileConfig> fileDatesMap = new HashMap<>();
    private final File rootFolder;
    /**
     * When true, isConfigImportAllowed skips the user setting.
     */
    private final boolean trustedSource;
    /**
     * Set by :CONFIG and cleared once checkConfig has handled a matching file. If it is still
     * non-null in finalizeProcessing, no such file arrived.
     */
    private String configFileName;
    /**
     * Set by :UPDATE only when the requested version differs from the running one. It is cleared
     * by checkConfig, like configFileName.
     */
    private String updateFileName;
    /**
     * Set only when updateApp accepts the copied package. finalizeProcessing installs it and,
     * while it is set, skips :RELOAD.
     */
    private File updateFile;
    private ConfigImportType configImportType;
    private boolean reloadScreenLayout;
    private boolean reloadApp;
    private boolean rebootDevice;
    private boolean keepFiles;

    /**
     * Passes false, so import actions depend only on the user setting.
     */
    public FileDataParser(File rootFolder) {
        this(rootFolder, false);
    }

    public FileDataParser(File rootFolder, boolean trustedSource) {
        this.rootFolder = rootFolder;
        this.trustedSource = trustedSource;
    }

    /**
     * Checks if configuration import is allowed. Import is allowed if either the source is trusted or the user allowed it in the settings.
     */
    private boolean isConfigImportAllowed() {
        return trustedSource || UserSettings.EXTERNAL_CONFIG_IMPORT.getBoolean();
    }

    /**
     * Parse setup.csv.
     */
    public void parseCsv(InputStream inputStream) throws DontProcessException {
        LOG.debug("Detected file data file '{}'", CSV_FILE_NAME);
        // The reader wraps the caller's stream, so closing it also closes that stream. An
        // IOException or DateTimeException stops reading the remaining lines, but entries already
        // stored stay. A DontProcessException from :VALID leaves the method.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Comment markers count only in the first column. A line with leading spaces
                // before "//" is parsed as data.
                if (line.startsWith("//") || line.startsWith("#") || line.trim().isEmpty()) { //comment
                    continue;
                }
                // The braces must be the first and last characters. Trailing whitespace sends the
                // line to CSV splitting instead.
                if (line.startsWith("{") && line.endsWith("}")) { //json
                    processJsonLine(line);
                    continue;
                }
                List<String> parts = splitLine(line);
                if (line.startsWith(":")) {
                    processSpecialCommand(parts); //special command
                } else {
                    // Columns are name, play start and play end; later columns are free-form
                    // flags. For example `clip.mp4;;;mute;15s;sync:A` gives no start or end, mute
                    // true, length 15 and sync code "A". The "mute" check scans every column,
                    // including the first three.
                    String fileName = parts.get(0);
                    // An empty column, a missing column or text that matches no pattern gives
                    // null, meaning that side is unlimited.
                    Instant playStart = parts.size() > 1 ? parseDate(parts.get(1)) : null;
                    Instant playEnd = parts.size() > 2 ? parseDate(parts.get(2)) : null;
                    boolean mute = parts.contains("mute");
                    Integer length = parseLength(parts);
                    String syncCode = parseSyncCode(parts);
                    String clickCode = parseClickCode(parts);

                    fileDatesMap.put(fileName, new FileConfig(playStart, playEnd, mute, length, syncCode, clickCode));
                }
            }
        } catch (IOException | DateTimeException ex) {
            LOG.error("Can't process CSV", ex);
        }
    }

    /**
     * CSV file can contain play start and end date for each file. Return these dates.
     *
     * @return play start and end dates, or null if not defined in the CSV file
     */
    public FileConfig getFileDates(String fileName) {
        FileConfig fileConfig = fileDatesMap.get(fileName);
        if (fileConfig != null) {
            return fileConfig;
        }
        // An explicit CSV or JSON entry wins over a deletion date encoded in the name.
        return checkFileNamePattern(fileName);
    }

    /**
     * Check if file name contains pattern (*_DEL_2D.jpg, where 2D = delete this file after 2 days).
     *
     * @param fileName the file name
     * @return play start and end dates, or null if the file name doesn't contain the pattern
     */
    public static FileConfig checkFileNamePattern(String fileName) {
        if (DELETE_INTEGER_FORMAT_PATTERN.matcher(fileName).find()) {
            int dotIndex = fileName.lastIndexOf('.');
            // The number sits between the last '_' and the unit letter just before the last dot.
            // For "a_DEL_12H.jpg" that gives num 12 and unit 'H'.
            int num = Integer.parseInt(fileName.substring(fileName.lastIndexOf('_') + 1, dotIndex - 1));
            Instant instant = Instant.now();
            switch (fileName.charAt(dotIndex - 1)) {
                case 'D':
                    // For example 2D gives now + 2 × 86400 = 172800 seconds. Only an end time is
                    // set; the start stays null.
                    instant = instant.plusSeconds(num * 3600L * 24);
                    break;
                case 'H':
                    instant = instant.plusSeconds(num * 3600L);
                    break;
                // Reached when the character before the last dot is not D or H. This can happen
                // because the pattern match need not end at the end of the name.
                default:
                    return null;
            }
            return new FileConfig(null, instant);
        } else if (DELETE_DATE_FORMAT_PATTERN.matcher(fileName).find()) {
            // Takes the text between the last '_' and the last '.'. If no date pattern matches,
            // parseDate returns null and a config without an end is returned.
            String dateString = fileName.substring(fileName.lastIndexOf('_') + 1, fileName.lastIndexOf('.'));
            try {
                Instant deleteDate = parseDate(dateString);
                return new FileConfig(null, deleteDate);
            } catch (Exception ex) {
                LOG.warn("File name '{}' looks like containing deletion date, but can't parse the date: {}", fileName, ex.toString());
                return null;
            }
        }
        return null;
    }

    /**
     * Check if the file is the configuration or update file defined in setup.csv and process it.
     *
     * @param fileName the file name
     * @param inputStream the file input stream
     * @return true, if the file is a configuration or update file, otherwise false
     */
    public boolean checkConfig(String fileName, InputStream inputStream) {
        // The name match ignores case, and a null remembered name never matches. True is returned
        // even when import is refused, so the caller still sees the file as a config file.
        // Clearing the name makes a second file with the same name fall through.
        if (fileName.equalsIgnoreCase(configFileName)) {
            if (isConfigImportAllowed()) {
                // Whatever importFromXml returns decides whether finalizeProcessing forces a
                // layout reload.
                reloadScreenLayout = RestoreService.importFromXml(inputStream, configImportType);
            } else {
                LOG.warn("External configuration import is disabled, won't import configuration from '{}'", configFileName);
            }
            configFileName = null;
            return true;
        } else if (fileName.equalsIgnoreCase(updateFileName)) {
            if (isConfigImportAllowed()) {
                // The previous temp copy is removed first, so the copy below starts from an empty
                // target.
                File destFile = getUpdateDestFile();
                //noinspection ResultOfMethodCallIgnored
                destFile.delete();
                try {
                    LOG.debug("Detected update file '{}'", fileName);
                    FileUtils.copyToFile(inputStream, destFile);
                    // The package is copied before updateApp, because checkApkFile examines the
                    // file on disk.
                    updateApp(destFile);
                } catch (Exception ex) {
                    LOG.warn("Can't update app from file '" + fileName + "'", ex);
                }
            } else {
                LOG.warn("External configuration import is disabled, won't update application from '{}'", updateFileName);
            }
            // Cleared even when copying or checking failed, so finalizeProcessing does not report
            // the file as missing.
            updateFileName = null;
            return true;
        } else {
            // Any .apk or .msi name still returns true, even when :UPDATE did not name it.
            return fileName.toLowerCase(Locale.US).endsWith(".apk") || fileName.toLowerCase(Locale.US).endsWith(".msi");
        }
    }

    private static File getUpdateDestFile() {
        // An os.name containing "win" selects the .msi target name; every other system gets .apk.
        boolean isWindows = System.getProperty("os.name").toLowerCase(Locale.US).contains("win");
        return new File(FileConstants.TEMP_PATH, isWindows ? "slideshow.msi" : "slideshow.apk");
    }

    /**
     * Check if the file is the configuration or update file defined in setup.csv and process it.
     *
     * @param fileName the file name
     * @param file the file
     * @return true, if the file is a configuration or update file, otherwise false
     */
    public boolean checkConfig(String fileName, File file) {
        // Same flow as the stream variant above, but it imports and copies from a file already on
        // disk.
        if (fileName.equalsIgnoreCase(configFileName)) {
            if (isConfigImportAllowed()) {
                reloadScreenLayout = RestoreService.importFromXml(file, configImportType);
            } else {
                LOG.warn("External configuration import is disabled, won't import configuration from '{}'", configFileName);
            }
            configFileName = null;
            return true;
        } else if (fileName.equalsIgnoreCase(updateFileName)) {
            if (isConfigImportAllowed()) {
                LOG.debug("Detected update file '{}'", fileName);
                File destFile = getUpdateDestFile();
                //noinspection ResultOfMethodCallIgnored
                destFile.delete();
                try {
                    FileUtils.copyFile(file, destFile);
                    updateApp(destFile);
                } catch (Exception ex) {
                    LOG.warn("Can't update app from file '" + fileName + "'", ex);
                }
            } else {
                LOG.warn("External configuration import is disabled, won't update application from '{}'", updateFileName);
            }
            updateFileName = null;
            return true;
        } else {
            return fileName.toLowerCase(Locale.US).endsWith(".apk") || fileName.toLowerCase(Locale.US).endsWith(".msi");
        }
    }

    private void processJsonLine(String line) {
        try {
            // The line must be a JSON object, or the whole line is skipped with a warning. For
            // {"fileName":"a.jpg","timeFrom":"08:00","theme":"dark"}, timeFrom becomes 08:00 and
            // properties becomes {theme=dark}. Times use ISO LocalTime syntax. A non-primitive
            // value for an extra key makes getAsString throw, which drops the line. Without
            // "fileName", the entry is stored under a null key.
            Map<String, JsonElement> jsonLine = JsonParser.parseString(line).getAsJsonObject().asMap();
            String fileName = null;
            Instant validFrom = null;
            Instant validTo = null;
            LocalTime timeFrom = null;
            LocalTime timeTo = null;
            String syncCode = null;
            Map<String, String> properties = new HashMap<>();
            for (Iterator<String> keyIterator = jsonLine.keySet().iterator(); keyIterator.hasNext();) {
                String key = keyIterator.next();
                switch (key) {
                    case "fileName":
                        fileName = jsonLine.get("fileName").getAsString();
                        break;
                    case "validFrom":
                        validFrom = parseDate(jsonLine.get("validFrom").getAsString());
                        break;
                    case "validTo":
                        validTo = parseDate(jsonLine.get("validTo").getAsString());
                        break;
                    case "timeFrom":
                        timeFrom = LocalTime.parse(jsonLine.get("timeFrom").getAsString());
                        break;
                    case "timeTo":
                        timeTo = LocalTime.parse(jsonLine.get("timeTo").getAsString());
                        break;
                    case "syncCode":
                        syncCode = jsonLine.get("syncCode").getAsString();
                        break;
                    default:
                        properties.put(key, jsonLine.get(key).getAsString());
                        break;
                }
            }
            fileDatesMap.put(fileName, new FileConfig(validFrom, validTo, timeFrom, timeTo, syncCode, properties));
        } catch (Exception ex) {
            LOG.warn("Can't process line from setup.csv: '{}': {}", line, ex.toString());
        }
    }

    private void processSpecialCommand(List<String> parts) throws DontProcessException {
        try {
            // The command word is matched without regard to case. Missing required columns throw
            // IndexOutOfBoundsException, which is logged below.
            switch (parts.get(0).toUpperCase(Locale.US)) {
                case ":VALID":
                    // Both bounds are optional. A failed check throws DontProcessException out
                    // through parseCsv.
                    processValidCommand(parts.size() > 1 ? parts.get(1) : null, parts.size() > 2 ? parts.get(2) : null);
                    break;
                case ":DELETE":
                    // Files are deleted immediately during parsing, not deferred to
                    // finalizeProcessing.
                    processDeleteCommand(parts.get(1));
                    break;
                case ":CONFIG":
                    processConfigCommand(parts.get(1), parts.size() > 2 ? parts.get(2) : null);
                    break;
                case ":UPDATE":
                    // Needs both a file name and a version column.
                    processUpdate(parts.get(1), parts.get(2));
                    break;
                case ":RELOAD":
                    // :RELOAD and :REBOOT only set flags. The permission check and the action
                    // happen in finalizeProcessing.
                    reloadApp = true;
                    break;
                case ":REBOOT":
                    rebootDevice = true;
                    break;
                case ":WIFI":
                    PlatformDependentFactory.connectToWiFi(parts);
                    break;
                case ":API":
                    processApiCommand(parts);
                    break;
                case ":KEEP_FILES":
                    keepFiles = true;
                    break;
                default:
                    LOG.warn("Unknown special command in CSV file: {}", parts.get(0));
                    break;
            }
        } catch (IndexOutOfBoundsException ex) {
            LOG.error("Can't process special command in CSV file: {}", parts, ex);
        }
    }

    /**
     * Applies the actions collected while processing the files (update, layout reload, app reload, reboot).
     */
    public void finalizeProcessing() {
        // The steps run in a fixed order: install the update, reload the layout, warn about
        // announced files that never arrived, reload the app, then reboot.
        if (updateFile != null) {
            try {
                PlatformDependentFactory.update(updateFile.getAbsolutePath());
            } catch (IOException | InterruptedException ex) {
                LOG.error("Can't update file from '{}'", updateFile.getAbsolutePath(), ex);
            }
        }

        if (reloadScreenLayout) {
            CurrentScreenLayoutResolver.forceReloadScheduledLayout();
        }

        if (updateFileName != null) {
            LOG.warn("Didn't find update APK file '{}' defined in the {} file", updateFileName, CSV_FILE_NAME);
        }
        if (configFileName != null) {
            LOG.warn("Didn't find configuration XML file '{}' defined in the {} file", configFileName, CSV_FILE_NAME);
        }

        // A pending update suppresses :RELOAD.
        if (reloadApp && updateFile == null) {
            if (isConfigImportAllowed()) {
                LOG.info("Reloading app based on command from {}", CSV_FILE_NAME);
                PlatformDependentFactory.reloadApp();
            } else {
                LOG.warn("External configuration import is disabled, won't reload app based on command from {}", CSV_FILE_NAME);
            }
        }
        if (rebootDevice) {
            if (isConfigImportAllowed()) {
                LOG.info("Rebooting device based on command from {}", CSV_FILE_NAME);
                PlatformDependentFactory.reboot();
            } else {
                LOG.warn("External configuration import is disabled, won't reboot device based on command from {}", CSV_FILE_NAME);
            }
        }
    }

    /**
     * Returns if keep all files is enabled.
     */
    public boolean isKeepFiles() {
        return keepFiles;
    }

    /**
     * Checks if file is a configuration file.
     */
    public boolean isConfigFile(String fileName) {
        // Unlike checkConfig, this comparison is case-sensitive. It returns false once checkConfig
        // has cleared the names.
        return fileName.equals(updateFileName) || fileName.equals(configFileName);
    }

    private void updateApp(File destFile) throws Exception {
        // When checkApkFile returns false, updateFile stays null and finalizeProcessing installs
        // nothing.
        if (PlatformDependentFactory.checkApkFile(destFile)) {
            updateFile = destFile;
        } else {
            LOG.warn("Skipping app update because the new APK file has the same build number");
        }
    }

    private void processUpdate(String fileName, String version) {
        String currentVersion = BuildInfo.VERSION;
        // A suffix starting at the last hyphen is dropped, so a build labelled X-Y is compared as
        // X.
        if (currentVersion.indexOf('-') >= 0) {
            currentVersion = currentVersion.substring(0, currentVersion.lastIndexOf('-'));
        }
        // Any difference, older or newer, arms the update.
        if (!version.equals(currentVersion)) {
            updateFileName = fileName;
        } else {
            LOG.debug("Version '{}' is already installed, skipping update from APK file '{}'", version, fileName);
        }
    }

    /**
     * The second column is case-insensitive: "delete" and "cloud" select their modes, and anything
     * else or a missing column selects KEEP.
     */
    private void processConfigCommand(String configFileName, String configImportType) {
        this.configFileName = configFileName;
        if (configImportType != null) {
            if (configImportType.equalsIgnoreCase("delete")) {
                this.configImportType = ConfigImportType.DELETE;
            } else if (configImportType.equalsIgnoreCase("cloud")) {
                this.configImportType = ConfigImportType.CLOUD;
            } else {
                this.configImportType = ConfigImportType.KEEP;
            }
        } else {
            this.configImportType = ConfigImportType.KEEP;
        }
    }

    private void processDeleteCommand(String path) {
        LOG.info("Deleting files by '{}' in '{}'", path, rootFolder.getAbsolutePath());
        FileDataDao fileDataDao = FileDataDao.getInstance();
        // Files and directories matching the filter under rootFolder are each removed from the
        // database and then from disk. One failure is logged and the rest continue.
        for (File file : FileFilterUtils.getFilesAndDirectoriesForFilter(rootFolder, path)) {
            try {
                // The database key is the absolute path with the content folder prefix removed and
                // backslashes turned into forward slashes.
                fileDataDao.delete(file.getAbsolutePath().replace(FileConstants.CONTENT_PATH, "").replace('\\', '/'));
                FileUtils.forceDelete(file);
            } catch (IOException | SQLException ex) {
                LOG.error("Can't delete file '{}'", file.getAbsolutePath(), ex);
            }
        }
    }

    private void processValidCommand(String validFromString, String validUntilString) throws DontProcessException {
        // One "now" is used for both bounds. A bound that is null or cannot be parsed is ignored,
        // so ":VALID" with no columns always passes.
        Instant now = Instant.now();
        Instant validFrom = parseDate(validFromString);
        if (validFrom != null && validFrom.isAfter(now)) {
            throw new DontProcessException("Current time is " + now + ", file is valid from " + validFrom);
        }
        Instant validUntil = parseDate(validUntilString);
        if (validUntil != null && validUntil.isBefore(now)) {
            throw new DontProcessException("Current time is " + now + ", file is valid until " + validUntil);
        }
    }

    private void processApiCommand(List<String> parts) {
        if (!isConfigImportAllowed()) {
            LOG.warn("External configuration import is disabled, won't process API command '{}'", parts);
            return;
        }

        try {
            // The second column names the API command, and the third is a query string split by
            // decodeParameters.
            PlatformDependentFactory.getApiService().process(parts.get(1), decodeParameters(parts.get(2)), false);
        } catch (Exception ex) {
            LOG.warn("Can't process API command '{}'", parts, ex);
        }
    }

    private static Instant parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // A text of digits only is read as epoch milliseconds. A leading minus sign is not
        // numeric, so such text goes on to the patterns.
        if (StringUtils.isNumeric(text)) {
            return Instant.ofEpochMilli(Long.parseLong(text));
        }
        for (String pattern : DATE_FORMATS) {
            try {
                DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendPattern(pattern)
                        .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                        .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
                        .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
                        .toFormatter();
                // Times are read in the system default zone. Returns null when no pattern matches.
                return LocalDateTime.parse(text, formatter).atZone(ZoneId.systemDefault()).toInstant();
            } catch (DateTimeParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /**
     * Splits the line into individual 'words'. Separators are commas and semicolons.
     *
     * @param line line from setup.csv
     * @return words
     */
    private static List<String> splitLine(String line) {
        // For `a;"b;c";d` the result is a, b;c, d. Empty middle columns give empty strings, but a
        // trailing separator adds no empty last word.
        List<String> words = new ArrayList<>();
        boolean insideQuotes = false;
        int start = 0;
        for (int i = 0; i < line.length(); i++) {
            char character = line.charAt(i);
            if (isSeparator(character) && !insideQuotes) { //semicolon or comma outside quotes
                words.add(line.substring(start, i));
                start = i + 1;
            } else if (character == '"') { //quote
                // A quote closes a quoted word only when it is followed by a separator or ends the
                // line. Any other quote inside is kept as a literal character.
                if (insideQuotes && (line.length() == i + 1 || isSeparator(line.charAt(i + 1)))) { // closing quotes
                    words.add(line.substring(start, i));
                    // Skips the separator that follows the closing quote.
                    start = ++i + 1;
                    insideQuotes = false;
                } else if (start == i) { //opening quotes
                    start += 1;
                    insideQuotes = true;
                }
            }
        }
        if (start < line.length()) { // add the last part
            words.add(line.substring(start));
        }
        return words;
    }

    private static boolean isSeparator(char character) {
        return character == ',' || character == ';';
    }

    private Integer parseLength(List<String> parts) {
        // Scanning starts at index 3, after name, start and end. The first column that starts with
        // a digit and ends in "s" is used: "15s" gives 15, while "1x5s" is logged and scanning
        // continues.
        for (int i = 3; i < parts.size(); i++) {
            String temp = parts.get(i);
            if (temp.endsWith("s") && Character.isDigit(temp.charAt(0))) {
                try {
                    return Integer.parseInt(temp.substring(0, temp.length() - 1));
                } catch (NumberFormatException ex) {
                    LOG.warn("Can't parse length '{}' in CSV file", temp);
                }
            }
        }
        return null;
    }

    private String parseSyncCode(List<String> parts) {
        for (int i = 3; i < parts.size(); i++) {
            String temp = parts.get(i);
            if (temp.startsWith("sync:")) {
                // Takes the first column with the prefix. A bare "sync:" gives an empty string.
                return temp.substring(5);
            }
        }
        return null;
    }

    private String parseClickCode(List<String> parts) {
        for (int i = 3; i < parts.size(); i++) {
            String temp = parts.get(i);
            if (temp.startsWith("click:")) {
                return temp.substring(6);
            }
        }
        return null;
    }

    private static Map<String, String> decodeParameters(String queryString) {
        Map<String, String> result = new HashMap<>();
        if (queryString == null || queryString.isEmpty()) {
            return result;
        }

        String token;
        String propertyName;
        String propertyValue;
        int separator;

        // For "a=1&b= 2&c" the result is {a=1, b= 2}. Names are trimmed but values are not, a
        // token without '=' is dropped, a repeated name keeps its last value, and no URL decoding
        // is applied.
        StringTokenizer st = new StringTokenizer(queryString, "&");

        while (st.hasMoreTokens()) {
            token = st.nextToken();
            separator = token.indexOf('=');
            if (separator >= 0) {
                propertyName = token.substring(0, separator).trim();
                propertyValue = token.substring(separator + 1);
                result.put(propertyName, propertyValue);
            }
        }
        return result;
    }
}
