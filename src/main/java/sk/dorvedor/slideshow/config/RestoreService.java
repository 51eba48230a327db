/*
 * Turns a configuration XML into database rows, settings and files in three stages: the raw bytes
 * are read, checked against the bundled schema by a parser that refuses a DOCTYPE, and then mapped
 * to Configuration objects. The restore form chooses sections through parameters, while unattended
 * imports follow a ConfigImportType and skip a file whose SHA-256 equals the hash stored after the
 * last import. importConfiguration then runs the section importers in a fixed order, each with its
 * own delete rule. Any SQL, I/O or runtime failure stops the remaining sections and comes out as
 * ConfigurationException; this class does not undo sections already imported.
 */
package sk.dorvedor.slideshow.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.config.format.LocalDateFormatTransformer;
import sk.dorvedor.slideshow.config.format.LocalDateTimeFormatTransformer;
import sk.dorvedor.slideshow.config.format.LocalTimeFormatTransformer;
import sk.dorvedor.slideshow.config.model.AdditionalDataType;
import sk.dorvedor.slideshow.config.model.Configuration;
import sk.dorvedor.slideshow.config.model.ContentType;
import sk.dorvedor.slideshow.config.model.FileDataType;
import sk.dorvedor.slideshow.config.model.GrabberType;
import sk.dorvedor.slideshow.config.model.KeyMappingType;
import sk.dorvedor.slideshow.config.model.PanelType;
import sk.dorvedor.slideshow.config.model.PlaylistScheduleType;
import sk.dorvedor.slideshow.config.model.PlaylistType;
import sk.dorvedor.slideshow.config.model.PropertyType;
import sk.dorvedor.slideshow.config.model.RssServerMessageType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutRotationType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutScheduleType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutType;
import sk.dorvedor.slideshow.config.model.SettingType;
import sk.dorvedor.slideshow.config.model.UserType;
import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.KeyActionDao;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.dao.RssServerMessageDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.database.entity.RssServerMessage;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.driver.HardwareDriverService;
import sk.dorvedor.slideshow.enums.ConfigImportType;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.triggers.TriggersUtils;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.CryptUtils;

/**
 * Imports configuration from the XML written by {@link BackupService} into the database, settings
 * and files.
 * <p>
 * The file is split into sections, each imported or skipped as a whole. Their keys are the ones
 * {@link #validateContent(File)} lists and the restore form posts back as "import-&lt;key&gt;" and
 * "delete-&lt;key&gt;". Ids in the file are only references inside the file: every row is created
 * anew and references (content to item, schedule to playlist, ...) are mapped to the new ids.
 */
public class RestoreService {

    private static final Logger LOG = LoggerFactory.getLogger(RestoreService.class);

    /**
     * Classpath resource with the schema of the configuration XML.
     */
    private static final String SCHEMA_RESOURCE = "xsd/configuration.xsd";

    // Section keys, also localization keys of the section names
    private static final String SETTINGS = "settings";
    private static final String USERS = "users";
    /**
     * The key covers one combined section, so items, playlists, layouts and the audio schedule are
     * always imported or skipped together.
     */
    private static final String SCREEN_LAYOUTS = "screen_layouts_playlists_items";
    private static final String GRABBERS = "grabber";
    private static final String RSS_MESSAGES = "rss_messages";
    private static final String FILE_DATAS = "file_datas";
    private static final String TRIGGERS = "triggers";
    private static final String KEY_MAPPING = "key_mapping";
    private static final String ADDITIONAL_DATA = "additional_data";

    /**
     * Marks a setting value that is stored encrypted; importSettings strips it and decrypts the
     * rest.
     */
    private static final String CRYPT_PREFIX = "CRYPT:";
    /**
     * The only additional-data type the import knows; other types are logged and skipped.
     */
    private static final String HARDWARE_DRIVER = "HARDWARE_DRIVER";

    /**
     * Validates the file against the schema and lists what it contains.
     *
     * @param file XML file
     * @return a leading ("description", text) entry when the file has a description, then one
     * (section key, count) entry for each section present in the file
     * @throws ConfigurationException when the file can't be read or is not a valid configuration
     */
    public static List<Couple<String, Object>> validateContent(File file) throws ConfigurationException {
        // The whole file is read into memory once, and the same bytes are first validated and then
        // deserialized.
        return getContent(parse(readFile(file)));
    }

    /**
     * Same as {@link #validateContent(File)}. The stream is read to its end but not closed, so a
     * ZIP entry stream can go on to the next entry.
     */
    public static List<Couple<String, Object>> validateContent(InputStream inputStream) throws ConfigurationException {
        return getContent(parse(readStream(inputStream)));
    }

    /**
     * Imports the sections selected by the restore form: a section is imported when
     * "import-&lt;key&gt;" is "true", and its existing data is deleted first when
     * "delete-&lt;key&gt;" is "true" as well.
     *
     * @param file   XML file
     * @param params form parameters
     * @throws ConfigurationException when the file is not valid or the import fails
     */
    public static void importFromXml(File file, Map<String, String> params) throws ConfigurationException {
        // Form imports neither check nor store the import hash, so the same file can be imported
        // again whenever the user asks.
        importConfiguration(parse(readFile(file)), ImportOptions.fromParams(params));
    }

    /**
     * Same as {@link #importFromXml(File, Map)}. The stream is read to its end but not closed.
     */
    public static void importFromXml(InputStream inputStream, Map<String, String> params) throws ConfigurationException {
        importConfiguration(parse(readStream(inputStream)), ImportOptions.fromParams(params));
    }

    /**
     * Imports every section of the file, treating existing data as the import type says. The same
     * file is not imported again while nothing was changed since its last import (a hash of the
     * last imported file is kept, and any change in the database clears it). Errors are logged,
     * not thrown.
     *
     * @param file             XML file
     * @param configImportType what happens with existing data
     * @return true if screen layouts, playlists or items were imported, so the layout should be
     * reloaded
     */
    public static boolean importFromXml(File file, ConfigImportType configImportType) {
        try {
            return importWithHash(readFile(file), configImportType);
        } catch (ConfigurationException ex) {
            LOG.error("Can't import configuration from '{}'", file.getAbsolutePath(), ex);
            return false;
        }
    }

    /**
     * Same as {@link #importFromXml(File, ConfigImportType)}. The stream is read to its end but not
     * closed.
     */
    public static boolean importFromXml(InputStream inputStream, ConfigImportType configImportType) {
        try {
            return importWithHash(readStream(inputStream), configImportType);
        } catch (ConfigurationException ex) {
            LOG.error("Can't import configuration", ex);
            return false;
        }
    }

    private static boolean importWithHash(byte[] data, ConfigImportType configImportType) throws ConfigurationException {
        // The hash is taken over the raw bytes, so even a whitespace change makes the file count
        // as new.
        String hash = DigestUtils.sha256Hex(data);
        if (hash.equals(SystemSettings.getImportedConfigHash())) {
            LOG.info("Configuration was already imported and nothing changed since, skipping");
            return false;
        }
        // Parsing comes after the hash check, so an unchanged file is not even validated.
        Configuration configuration = parse(data);
        LOG.info("Importing configuration, import type {}", configImportType);
        // When the import throws, the hash is not stored, so the same file is tried again on the
        // next call.
        boolean layoutsImported = importConfiguration(configuration, ImportOptions.fromType(configImportType));
        // Set last, because every write to the database clears it
        SystemSettings.setImportedConfigHash(hash);
        return layoutsImported;
    }

    // ------------------------------------------------------------------
    // Reading and validation

    private static byte[] readFile(File file) throws ConfigurationException {
        try {
            return FileUtils.readFileToByteArray(file);
        } catch (IOException ex) {
            throw new ConfigurationException("Can't read file: " + ex.getMessage(), ex);
        }
    }

    private static byte[] readStream(InputStream inputStream) throws ConfigurationException {
        try {
            // Reads to the end of the stream; the whole configuration is held in memory.
            return IOUtils.toByteArray(inputStream);
        } catch (IOException ex) {
            throw new ConfigurationException("Can't read file: " + ex.getMessage(), ex);
        }
    }

    /**
     * Validates the data against the schema and reads it. A DOCTYPE is refused, so the document
     * can't pull in external entities.
     */
    private static Configuration parse(byte[] data) throws ConfigurationException {
        // Schema validation runs on the raw bytes first, so the object mapping below only sees
        // documents the schema accepts.
        validate(data);
        try {
            return createSerializer().read(Configuration.class, new ByteArrayInputStream(data));
        } catch (Exception ex) {
            // The mapping's own message is kept in the text shown to the user.
            throw new ConfigurationException("File is not a valid configuration: " + ex.getMessage(), ex);
        }
    }

    private static void validate(byte[] data) throws ConfigurationException {
        // Looked up through the class loader, so the schema must be on the classpath; without it
        // no file can be validated or imported.
        URL schemaUrl = RestoreService.class.getClassLoader().getResource(SCHEMA_RESOURCE);
        if (schemaUrl == null) {
            throw new ConfigurationException("Schema " + SCHEMA_RESOURCE + " is missing");
        }
        try {
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            // A new schema is built on every call; nothing is cached between imports.
            Schema schema = schemaFactory.newSchema(schemaUrl);

            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            // Secure processing makes the parser apply its processing limits, such as on entity
            // expansion.
            parserFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            parserFactory.setSchema(schema);
            // The parse only runs validation; the SAX events themselves are not used.
            parserFactory.newSAXParser().parse(new ByteArrayInputStream(data), new DefaultHandler() {
                @Override
                public void error(SAXParseException ex) throws SAXException {
                    // DefaultHandler ignores recoverable errors, which is where schema violations
                    // arrive; rethrowing turns each one into a failure, while fatal errors already
                    // throw.
                    throw ex;
                }
            });
        } catch (SAXParseException ex) {
            // Parse errors carry a line number, which is put into the message so the user can find
            // the problem in the file.
            throw new ConfigurationException("File is not a valid configuration (line " + ex.getLineNumber() + "): "
                    + ex.getMessage(), ex);
        } catch (SAXException | IOException ex) {
            throw new ConfigurationException("File is not a valid configuration: " + ex.getMessage(), ex);
        } catch (Exception ex) {
            // Anything else, such as a parser setup problem, is reported as a failure to validate
            // rather than as a bad file.
            throw new ConfigurationException("Can't validate configuration: " + ex.getMessage(), ex);
        }
    }

    /**
     * The same java.time formats as the export.
     */
    private static Serializer createSerializer() throws Exception {
        RegistryMatcher registryMatcher = new RegistryMatcher();
        registryMatcher.bind(LocalTime.class, new LocalTimeFormatTransformer());
        registryMatcher.bind(LocalDate.class, new LocalDateFormatTransformer());
        registryMatcher.bind(LocalDateTime.class, new LocalDateTimeFormatTransformer());
        return new Persister(registryMatcher);
    }

    private static List<Couple<String, Object>> getContent(Configuration configuration) {
        List<Couple<String, Object>> result = new ArrayList<>();
        // A description is listed only when present and not empty, and always first, ahead of the
        // sections.
        if (configuration.getInfo() != null && configuration.getInfo().getDescription() != null
                && !configuration.getInfo().getDescription().isEmpty()) {
            result.add(new Couple<>("description", configuration.getInfo().getDescription()));
        }
        if (configuration.getSettings() != null) {
            // A section element without children is still listed, with count 0, because size()
            // reads a missing list as empty.
            result.add(new Couple<>(SETTINGS, size(configuration.getSettings().getSetting())));
        }
        if (configuration.getUsers() != null) {
            result.add(new Couple<>(USERS, size(configuration.getUsers().getUser())));
        }
        // The combined section counts items, playlists and layouts together; for example 3 items,
        // 2 playlists and 1 layout show as 6, while an audio schedule alone lists the section with
        // count 0.
        if (hasScreenLayouts(configuration)) {
            // Items, playlists and layouts together, as the section name says
            int count = 0;
            if (configuration.getItems() != null) {
                count += size(configuration.getItems().getItem());
            }
            if (configuration.getPlaylists() != null) {
                count += size(configuration.getPlaylists().getPlaylist());
            }
            if (configuration.getScreenLayouts() != null) {
                count += size(configuration.getScreenLayouts().getScreenLayout());
            }
            result.add(new Couple<>(SCREEN_LAYOUTS, count));
        }
        if (configuration.getDownloads() != null) {
            result.add(new Couple<>(GRABBERS, size(configuration.getDownloads().getDownload())));
        }
        if (configuration.getRssMessages() != null) {
            result.add(new Couple<>(RSS_MESSAGES, size(configuration.getRssMessages().getRssMessage())));
        }
        if (configuration.getFileDatas() != null) {
            result.add(new Couple<>(FILE_DATAS, size(configuration.getFileDatas().getFileData())));
        }
        if (configuration.getTriggers() != null) {
            // Triggers are one workspace, so their count is always 1.
            result.add(new Couple<>(TRIGGERS, 1));
        }
        if (configuration.getKeyMappings() != null) {
            result.add(new Couple<>(KEY_MAPPING, size(configuration.getKeyMappings().getKeyMapping())));
        }
        if (configuration.getAdditionalData() != null) {
            result.add(new Couple<>(ADDITIONAL_DATA, size(configuration.getAdditionalData().getData())));
        }
        return result;
    }

    private static boolean hasScreenLayouts(Configuration configuration) {
        // Any one of the four elements makes the section present, even the audio schedule on its
        // own.
        return configuration.getItems() != null || configuration.getPlaylists() != null
                || configuration.getScreenLayouts() != null || configuration.getAudioSchedule() != null;
    }

    // ------------------------------------------------------------------
    // Import

    /**
     * Imports the selected sections present in the configuration.
     *
     * @return true if the screen layouts section was imported
     */
    private static boolean importConfiguration(Configuration configuration, ImportOptions options) throws ConfigurationException {
        boolean layoutsImported = false;
        try {
            if (configuration.getSettings() != null && options.isImported(SETTINGS)) {
                importSettings(configuration);
            }
            if (configuration.getUsers() != null && options.isImported(USERS)) {
                importUsers(configuration, options.isDeleted(USERS));
            }
            // A full delete takes precedence over the cloud-only cleanup; with neither, the new
            // layouts are added next to the existing ones, so importing the same file twice
            // creates everything twice.
            if (hasScreenLayouts(configuration) && options.isImported(SCREEN_LAYOUTS)) {
                if (options.isDeleted(SCREEN_LAYOUTS)) {
                    deleteScreenLayouts();
                } else if (options.deleteCloudOnly) {
                    deleteCloudScreenLayouts();
                }
                importScreenLayouts(configuration);
                // Set even when the file held no layouts, since items, playlists or the audio
                // schedule may have changed.
                layoutsImported = true;
            }
            if (configuration.getDownloads() != null && options.isImported(GRABBERS)) {
                importGrabbers(configuration, options.isDeleted(GRABBERS));
            }
            if (configuration.getRssMessages() != null && options.isImported(RSS_MESSAGES)) {
                importRssMessages(configuration, options.isDeleted(RSS_MESSAGES));
            }
            if (configuration.getFileDatas() != null && options.isImported(FILE_DATAS)) {
                importFileDatas(configuration, options.isDeleted(FILE_DATAS));
            }
            // Settings and triggers take no delete flag: settings only overwrite values, and
            // triggers always replace the stored workspace and code.
            if (configuration.getTriggers() != null && options.isImported(TRIGGERS)) {
                importTriggers(configuration);
            }
            if (configuration.getKeyMappings() != null && options.isImported(KEY_MAPPING)) {
                importKeyMappings(configuration, options.isDeleted(KEY_MAPPING));
            }
            if (configuration.getAdditionalData() != null && options.isImported(ADDITIONAL_DATA)) {
                importAdditionalData(configuration, options.isDeleted(ADDITIONAL_DATA));
            }
        } catch (SQLException | IOException | RuntimeException ex) {
            throw new ConfigurationException("Can't import configuration: " + ex.getMessage(), ex);
        }
        LOG.info("Configuration imported");
        return layoutsImported;
    }

    /**
     * Sets every known setting of the file and saves the settings. Settings missing in the file
     * keep their values, so "delete existing" has no effect here. Unknown keys are skipped.
     */
    private static void importSettings(Configuration configuration) throws IOException {
        for (SettingType settingType : list(configuration.getSettings().getSetting())) {
            UserSettings setting;
            try {
                // Keys are matched by upper-casing in a fixed locale, so the match doesn't depend
                // on the device's locale; for example "i" always becomes "I".
                setting = UserSettings.valueOf(settingType.getKey().toUpperCase(Locale.US));
            } catch (IllegalArgumentException ex) {
                LOG.warn("Unknown setting '{}' in configuration, skipping", settingType.getKey());
                continue;
            }
            String value = settingType.getValue();
            // A value that can't be decrypted is skipped, so the setting keeps its current value.
            if (value != null && value.startsWith(CRYPT_PREFIX)) {
                try {
                    value = CryptUtils.decryptPassword(value.substring(CRYPT_PREFIX.length()));
                } catch (RuntimeException ex) {
                    LOG.warn("Can't decrypt setting '{}', skipping", settingType.getKey(), ex);
                    continue;
                }
            }
            setting.setValue(value);
        }
        // Saved once at the end; an IOException here reaches importConfiguration and stops the
        // sections after it.
        UserSettings.save();
        LOG.info("Imported {} settings", size(configuration.getSettings().getSetting()));
    }

    /**
     * Users are matched by username: a known one is updated, a new one created. With delete, users
     * missing in the file are removed.
     */
    private static void importUsers(Configuration configuration, boolean delete) throws SQLException {
        AccessUserDao dao = AccessUserDao.getInstance();
        List<UserType> users = list(configuration.getUsers().getUser());
        // Deletion runs first, by the usernames in the file, so users present in both are kept and
        // then updated below.
        if (delete) {
            Set<String> usernames = new HashSet<>();
            for (UserType userType : users) {
                usernames.add(userType.getUsername());
            }
            List<Long> toDelete = new ArrayList<>();
            for (AccessUser user : dao.getAll()) {
                if (!usernames.contains(user.getUsername())) {
                    toDelete.add(user.getId());
                }
            }
            dao.delete(toDelete);
        }
        for (UserType userType : users) {
            // The role is converted by name; an unknown name throws IllegalArgumentException and
            // stops the import.
            UserRole role = UserRole.valueOf(userType.getRole().name());
            AccessUser user = dao.getByUsername(userType.getUsername());
            if (user == null) {
                // The password is stored as the file gives it; this method doesn't transform it.
                dao.create(new AccessUser(userType.getName(), userType.getUsername(), userType.getPassword(), role));
            } else {
                user.setName(userType.getName());
                user.setPassword(userType.getPassword());
                user.setRole(role);
                dao.update(user);
            }
        }
        LOG.info("Imported {} users", users.size());
    }

    /**
     * Deletes all screen layouts (with their panels and schedules), the audio schedule, playlists
     * and items.
     */
    private static void deleteScreenLayouts() throws SQLException {
        // Layouts go first, and the audio schedule (panel null) is removed before the playlists it
        // may point to.
        ScreenLayoutDao.getInstance().delete(ScreenLayoutDao.getInstance().getAllIds());
        PlaylistScheduleDao.getInstance().deleteAllForPanel(null);
        PlaylistDao.getInstance().delete(PlaylistDao.getInstance().getAllIds());
        ItemDao.getInstance().delete(ItemDao.getInstance().getAllIds());
        LOG.info("Existing screen layouts, playlists and items deleted");
    }

    /**
     * Deletes the layouts, playlists and items a previous cloud import created (named "CLOUD ...").
     * Schedules and playlist content that other layouts and playlists have on them are removed
     * first, so nothing refers to the deleted rows.
     */
    private static void deleteCloudScreenLayouts() throws SQLException {
        // Cloud layouts are deleted first; the ids of cloud playlists and items are collected
        // before anything else changes.
        ScreenLayoutDao.getInstance().delete(ScreenLayoutDao.getInstance().getCloudIds());
        // Sets, so the loops below check membership in constant time.
        Set<Long> cloudPlaylists = new HashSet<>(PlaylistDao.getInstance().getCloudIds());
        Set<Long> cloudItems = new HashSet<>(ItemDao.getInstance().getCloudIds());

        PlaylistScheduleDao scheduleDao = PlaylistScheduleDao.getInstance();
        // The audio schedule is stored without a panel, hence null.
        removeSchedulesOfPlaylists(scheduleDao.getAllForPanel(null), null, cloudPlaylists);
        // Only panels of layouts left after the cloud delete are scanned.
        for (ScreenLayout layout : ScreenLayoutDao.getInstance().getAll()) {
            for (PanelItem panel : PanelItemDao.getInstance().getAllForLayout(layout.getId())) {
                removeSchedulesOfPlaylists(scheduleDao.getAllForPanel(panel.getId()), panel.getId().longValue(), cloudPlaylists);
            }
        }

        // Other playlists lose only their entries pointing to cloud items, keeping order and
        // lengths; for example items A, cloud B and C become A and C.
        for (Playlist playlist : PlaylistDao.getInstance().getAll()) {
            if (cloudPlaylists.contains(playlist.getId())) {
                // Cloud playlists are deleted whole below, so their content needs no edit.
                continue;
            }
            List<Couple<Long, Integer>> content = new ArrayList<>();
            boolean changed = false;
            for (Couple<Item, Integer> couple : ContentDao.getInstance().getAllItemsSorted(playlist.getId())) {
                if (cloudItems.contains(couple.getFirst().getId())) {
                    changed = true;
                } else {
                    content.add(new Couple<>(couple.getFirst().getId(), couple.getSecond()));
                }
            }
            // Only playlists that actually lost an entry are rewritten.
            if (changed) {
                ContentDao.getInstance().updatePlaylist(playlist.getId(), content);
            }
        }

        // Playlists go before items, and only after every schedule and content entry pointing at
        // them was removed above.
        PlaylistDao.getInstance().delete(new ArrayList<>(cloudPlaylists));
        ItemDao.getInstance().delete(new ArrayList<>(cloudItems));
        LOG.info("Screen layouts, playlists and items from previous cloud import deleted");
    }

    /**
     * Keeps the schedules that don't point at the given playlists and re-attaches each to the
     * given panel before writing.
     */
    private static void removeSchedulesOfPlaylists(List<PlaylistSchedule> schedules, Long panelItemId,
            Set<Long> playlistIds) throws SQLException {
        List<PlaylistSchedule> kept = new ArrayList<>();
        for (PlaylistSchedule schedule : schedules) {
            if (!playlistIds.contains(schedule.getPlaylistId())) {
                // The DAO reads a missing panel as 0; the audio schedule has none
                schedule.setPanelItemId(panelItemId);
                kept.add(schedule);
            }
        }
        // The panel's schedules are rewritten with the kept ones only when at least one was
        // dropped.
        if (kept.size() != schedules.size()) {
            PlaylistScheduleDao.getInstance().updateAll(kept, panelItemId);
        }
    }

    /**
     * Creates items, playlists (with content), layouts (with rotation, panels and schedules) and
     * the audio schedule, mapping the ids of the file to the new ones.
     */
    private static void importScreenLayouts(Configuration configuration) throws SQLException {
        // Items
        Map<Long, Long> itemIds = new HashMap<>();
        // Keyed by the new id; used below to recognise playlists linked to an item.
        Map<Long, String> itemDescriptions = new HashMap<>();
        if (configuration.getItems() != null) {
            for (sk.dorvedor.slideshow.config.model.ItemType itemType : list(configuration.getItems().getItem())) {
                // A missing file name or description is stored as empty text; the item type is
                // mapped by enum name, and an unknown name throws.
                Item item = new Item(Objects.toString(itemType.getFileName(), ""),
                        ItemType.valueOf(itemType.getItemType().name()),
                        Objects.toString(itemType.getDescription(), ""));
                item.setProperties(toMap(itemType.getProperty()));
                long id = ItemDao.getInstance().create(item);
                // Maps the file's id to the new database id; a duplicate id in the file maps to
                // the last item created with it.
                itemIds.put(itemType.getId(), id);
                itemDescriptions.put(id, item.getDescription());
            }
        }

        // Playlists
        Map<Long, Long> playlistIds = new HashMap<>();
        // Items that already got a linked playlist, so each item is linked at most once even when
        // several playlists match.
        Set<Long> linkedItems = new HashSet<>();
        if (configuration.getPlaylists() != null) {
            for (PlaylistType playlistType : list(configuration.getPlaylists().getPlaylist())) {
                // A playlist without an action loops indefinitely.
                Playlist playlist = new Playlist(null, playlistType.getNumber(), playlistType.getName(),
                        MusicType.valueOf(playlistType.getMusicType().name()),
                        playlistType.getAction() != null ? PlaylistAction.valueOf(playlistType.getAction().name())
                                : PlaylistAction.LOOP_INDEFINITELY);
                playlist.getProperties().putAll(toMap(playlistType.getProperty()));
                List<Couple<Long, Integer>> content = new ArrayList<>();
                for (ContentType contentType : list(playlistType.getContent())) {
                    Long itemId = itemIds.get(contentType.getItemId());
                    // Content pointing at an item missing from the file is dropped, and the rest
                    // of the playlist is kept.
                    if (itemId == null) {
                        LOG.warn("Playlist '{}' refers to unknown item {}, skipping it", playlistType.getName(), contentType.getItemId());
                    } else {
                        content.add(new Couple<>(itemId, contentType.getLength()));
                    }
                }
                // The file doesn't say which playlists belong to an item (made with the item, named
                // after it, holding only it). A playlist of that shape is linked to its item again.
                if (content.size() == 1) {
                    Long itemId = content.get(0).getFirst();
                    // Example: an item described "Logo" and a playlist "Logo" holding only it are
                    // linked; a second playlist of the same shape stays unlinked because add()
                    // returns false.
                    if (playlistType.getName().equals(itemDescriptions.get(itemId)) && linkedItems.add(itemId)) {
                        playlist.setLinkedItemId(itemId);
                    }
                }
                // The content is written once the playlist row exists, under its new id.
                long id = PlaylistDao.getInstance().create(playlist);
                ContentDao.getInstance().updatePlaylist(id, content);
                playlistIds.put(playlistType.getId(), id);
            }
        }

        // Screen layouts
        if (configuration.getScreenLayouts() != null) {
            for (ScreenLayoutType layoutType : list(configuration.getScreenLayouts().getScreenLayout())) {
                // Layouts come after playlists because their panel schedules need the new playlist
                // ids.
                importScreenLayout(layoutType, playlistIds);
            }
        }

        // Audio schedule
        if (configuration.getAudioSchedule() != null) {
            // Audio schedules are inserted without a panel id.
            for (PlaylistScheduleType scheduleType : list(configuration.getAudioSchedule().getSchedule())) {
                PlaylistSchedule schedule = toPlaylistSchedule(scheduleType, playlistIds);
                if (schedule != null) {
                    PlaylistScheduleDao.getInstance().insert(schedule);
                }
            }
        }
        LOG.info("Imported {} items, {} playlists and {} screen layouts", itemIds.size(), playlistIds.size(),
                configuration.getScreenLayouts() != null ? size(configuration.getScreenLayouts().getScreenLayout()) : 0);
    }

    private static void importScreenLayout(ScreenLayoutType layoutType, Map<Long, Long> playlistIds) throws SQLException {
        Map<String, Integer> rotation = new HashMap<>();
        for (ScreenLayoutRotationType rotationType : list(layoutType.getScreenRotation())) {
            // The main display has no id; its rotation is kept under the empty key
            rotation.put(Objects.toString(rotationType.getDisplayId(), ""), rotationType.getRotation());
        }
        // The interval is narrowed to float.
        ScreenLayout layout = new ScreenLayout(layoutType.getName(), rotation, (float) layoutType.getInterval(),
                layoutType.isScreensaver(), layoutType.isPowerOff());
        // The new layout id is put on every panel and layout schedule below.
        int layoutId = ScreenLayoutDao.getInstance().create(layout);
        if (layoutType.isScreensaver()) {
            // create doesn't store the flag
            ScreenLayoutDao.getInstance().setScreenSaver((long) layoutId);
        }

        int displayOrder = 0;
        for (PanelType panelType : list(layoutType.getPanel())) {
            PanelItem panel = new PanelItem();
            panel.setScreenLayoutId(layoutId);
            panel.setName(panelType.getName());
            panel.setBackgroundColor(panelType.getBackgroundColor());
            panel.setX((float) panelType.getX());
            panel.setY((float) panelType.getY());
            panel.setWidth((float) panelType.getWidth());
            panel.setHeight((float) panelType.getHeight());
            panel.setMainPanel(panelType.isMainPanel());
            // An unknown animation name throws and stops the import.
            panel.setAnimationType(TransitionType.valueOf(panelType.getAnimationType().name()));
            panel.setAnimationLength(panelType.getAnimationLength());
            panel.setDisplayId(panelType.getDisplayId());
            // Panels are exported in display order
            panel.setDisplayOrder(displayOrder++);
            panel.setProperties(toMap(panelType.getProperty()));
            // The panel must be created first, since its schedules need its new id.
            int panelId = PanelItemDao.getInstance().create(panel);

            for (PlaylistScheduleType scheduleType : list(panelType.getSchedule())) {
                PlaylistSchedule schedule = toPlaylistSchedule(scheduleType, playlistIds);
                if (schedule != null) {
                    // Schedules whose playlist isn't in the file were turned into null and are
                    // skipped; the rest are attached to this panel.
                    schedule.setPanelItemId((long) panelId);
                    PlaylistScheduleDao.getInstance().insert(schedule);
                }
            }
        }

        // Layout schedules are collected and inserted in one call, which is skipped when there are
        // none.
        List<ScreenLayoutSchedule> schedules = new ArrayList<>();
        for (ScreenLayoutScheduleType scheduleType : list(layoutType.getSchedule())) {
            ScreenLayoutSchedule schedule = new ScreenLayoutSchedule();
            schedule.setScreenLayoutId(layoutId);
            schedule.setTimeFrom(scheduleType.getTimeFrom());
            schedule.setTimeTo(scheduleType.getTimeTo());
            schedule.setMonday(scheduleType.isMonday());
            schedule.setTuesday(scheduleType.isTuesday());
            schedule.setWednesday(scheduleType.isWednesday());
            schedule.setThursday(scheduleType.isThursday());
            schedule.setFriday(scheduleType.isFriday());
            schedule.setSaturday(scheduleType.isSaturday());
            schedule.setSunday(scheduleType.isSunday());
            schedule.setPriority(scheduleType.getPriority());
            // Absent values are the defaults the export leaves out: every week, any week of month
            schedule.setRecurrenceInterval(scheduleType.getRecurrenceInterval() != null ? scheduleType.getRecurrenceInterval() : 1);
            schedule.setIndexInMonth(scheduleType.getIndexInMonth() != null ? scheduleType.getIndexInMonth() : 0);
            schedule.setDateFrom(scheduleType.getDateFrom());
            schedule.setDateTo(scheduleType.getDateTo());
            schedules.add(schedule);
        }
        if (!schedules.isEmpty()) {
            ScreenLayoutScheduleDao.getInstance().insertAll(schedules);
        }
    }

    /**
     * Returns null (and logs) when the schedule refers to a playlist that is not in the file.
     */
    private static PlaylistSchedule toPlaylistSchedule(PlaylistScheduleType scheduleType, Map<Long, Long> playlistIds) {
        // The new playlist id is looked up by the file's id; the other fields are copied one to
        // one, with the same defaults as the layout schedules.
        Long playlistId = playlistIds.get(scheduleType.getPlaylistId());
        if (playlistId == null) {
            LOG.warn("Schedule refers to unknown playlist {}, skipping it", scheduleType.getPlaylistId());
            return null;
        }
        PlaylistSchedule schedule = new PlaylistSchedule();
        schedule.setPlaylistId(playlistId);
        schedule.setTimeFrom(scheduleType.getTimeFrom());
        schedule.setTimeTo(scheduleType.getTimeTo());
        schedule.setMonday(scheduleType.isMonday());
        schedule.setTuesday(scheduleType.isTuesday());
        schedule.setWednesday(scheduleType.isWednesday());
        schedule.setThursday(scheduleType.isThursday());
        schedule.setFriday(scheduleType.isFriday());
        schedule.setSaturday(scheduleType.isSaturday());
        schedule.setSunday(scheduleType.isSunday());
        schedule.setPriority(scheduleType.getPriority());
        schedule.setRecurrenceInterval(scheduleType.getRecurrenceInterval() != null ? scheduleType.getRecurrenceInterval() : 1);
        schedule.setIndexInMonth(scheduleType.getIndexInMonth() != null ? scheduleType.getIndexInMonth() : 0);
        schedule.setDateFrom(scheduleType.getDateFrom());
        schedule.setDateTo(scheduleType.getDateTo());
        return schedule;
    }

    /**
     * A download with the same URL and target as an existing one is updated, not added twice.
     */
    private static void importGrabbers(Configuration configuration, boolean delete) throws SQLException {
        GrabberDao dao = GrabberDao.getInstance();
        if (delete) {
            // With delete, every existing download goes first, so all downloads from the file are
            // created as new.
            dao.delete(dao.getAllIds());
        }
        // Existing rows are read once; downloads created in this run are not in the list, so two
        // equal entries in the file both get created.
        List<GrabberData> existing = dao.getAll();
        List<GrabberData> created = new ArrayList<>();
        for (GrabberType grabberType : list(configuration.getDownloads().getDownload())) {
            GrabberData found = null;
            for (GrabberData data : existing) {
                // The URL and file name must both match; the same URL saved to another file is a
                // separate download.
                if (Objects.equals(data.getUrl(), grabberType.getUrl()) && Objects.equals(data.getFileName(), grabberType.getFileName())) {
                    found = data;
                    break;
                }
            }
            if (found == null) {
                created.add(new GrabberData(grabberType.getUrl(), grabberType.getFileName(), grabberType.isClearFolder()));
            } else if (found.isClearFolder() != grabberType.isClearFolder()) {
                found.setClearFolder(grabberType.isClearFolder());
                dao.update(found);
            }
        }
        // All new downloads are created in one call.
        dao.create(created);
        LOG.info("Imported {} downloads", size(configuration.getDownloads().getDownload()));
    }

    /**
     * A message with the same title and text as an existing one is not added twice.
     */
    private static void importRssMessages(Configuration configuration, boolean delete) throws SQLException {
        RssServerMessageDao dao = RssServerMessageDao.getInstance();
        if (delete) {
            dao.delete(dao.getAllIds());
        }
        List<RssServerMessage> existing = dao.getAll();
        List<RssServerMessage> created = new ArrayList<>();
        for (RssServerMessageType messageType : list(configuration.getRssMessages().getRssMessage())) {
            // A missing description is compared and stored as empty text.
            String description = Objects.toString(messageType.getDescription(), "");
            boolean found = false;
            for (RssServerMessage message : existing) {
                if (Objects.equals(message.getTitle(), messageType.getTitle()) && Objects.equals(message.getDescription(), description)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                created.add(new RssServerMessage(messageType.getTitle(), description, null, null));
            }
        }
        dao.create(created);
        // The count is of created messages, so duplicates already stored are not counted.
        LOG.info("Imported {} RSS messages", created.size());
    }

    /**
     * File data are matched by file name. The "syncCode" property is the sync code, the other
     * properties are the file actions. Date-times are local to this device.
     */
    private static void importFileDatas(Configuration configuration, boolean delete) throws SQLException {
        FileDataDao dao = FileDataDao.getInstance();
        if (delete) {
            dao.delete(dao.getAllIds());
        }
        for (FileDataType fileDataType : list(configuration.getFileDatas().getFileData())) {
            // Date-times in the file are read in this device's zone; for example 10:00 in the file
            // means 10:00 here, whatever zone wrote it.
            FileData fileData = new FileData(fileDataType.getFileName(),
                    fileDataType.getStartWhen() != null ? fileDataType.getStartWhen().atZone(ZoneId.systemDefault()).toInstant() : null,
                    fileDataType.getDeleteWhen() != null ? fileDataType.getDeleteWhen().atZone(ZoneId.systemDefault()).toInstant() : null);
            fileData.setTimeFrom(fileDataType.getTimeFrom());
            fileData.setTimeTo(fileDataType.getTimeTo());
            Map<String, String> properties = toMap(fileDataType.getProperty());
            // remove() takes syncCode out of the map so it isn't also stored as an action; without
            // it the sync code is null.
            fileData.setSyncCode(properties.remove("syncCode"));
            fileData.getAction().putAll(properties);
            dao.createOrUpdate(fileData);
        }
        LOG.info("Imported {} file data", size(configuration.getFileDatas().getFileData()));
    }

    private static void importTriggers(Configuration configuration) throws IOException {
        String workspace = configuration.getTriggers().getWorkspace();
        // A missing workspace is stored as an empty JSON object and missing code as empty text;
        // init() is called only after both are saved.
        TriggersUtils.saveWorkspace(workspace != null ? workspace : "{}");
        TriggersUtils.saveCode(Objects.toString(configuration.getTriggers().getCode(), ""));
        TriggerProcessor.init();
        LOG.info("Imported triggers");
    }

    /**
     * Key mappings replace those of the same key code. Mappings with an unknown action are skipped.
     */
    private static void importKeyMappings(Configuration configuration, boolean delete) throws SQLException {
        List<KeyAction> keyActions = new ArrayList<>();
        for (KeyMappingType mappingType : list(configuration.getKeyMappings().getKeyMapping())) {
            KeyAction keyAction = new KeyAction();
            // Both actions are converted before anything is stored, so a mapping with one bad
            // action is dropped whole.
            try {
                keyAction.setKeyCode(mappingType.getKeyCode());
                keyAction.setActionDown(KeyAction.Action.valueOf(mappingType.getActionDown()));
                keyAction.setActionUp(mappingType.getActionUp() != null ? KeyAction.Action.valueOf(mappingType.getActionUp()) : null);
            } catch (IllegalArgumentException ex) {
                LOG.warn("Unknown action in key mapping for key {}, skipping", mappingType.getKeyCode());
                continue;
            }
            keyAction.setProperties(toMap(mappingType.getProperty()));
            keyActions.add(keyAction);
        }
        // Deletion waits until every mapping is converted, so a skipped mapping never leaves the
        // table emptier than intended.
        if (delete) {
            KeyActionDao.getInstance().delete(KeyActionDao.getInstance().getAllIds());
        }
        KeyActionDao.getInstance().insertOrUpdate(keyActions);
        LOG.info("Imported {} key mappings", keyActions.size());
    }

    /**
     * The hardware driver definition is written to its file and the driver restarted. With delete,
     * a driver file is removed when the configuration has none.
     */
    private static void importAdditionalData(Configuration configuration, boolean delete) throws IOException {
        AdditionalDataType driver = null;
        for (AdditionalDataType data : list(configuration.getAdditionalData().getData())) {
            // With several driver entries, the last one wins.
            if (HARDWARE_DRIVER.equals(data.getType())) {
                driver = data;
            } else {
                LOG.warn("Unknown additional data type '{}', skipping", data.getType());
            }
        }
        File driverFile = new File(FileConstants.HARDWARE_DRIVER_FILE);
        if (driver != null && driver.getValue() != null) {
            // The driver is started only after the new definition is on disk.
            FileUtils.write(driverFile, driver.getValue(), StandardCharsets.UTF_8);
            HardwareDriverService.start();
            LOG.info("Imported hardware driver definition");
        } else if (delete && driverFile.exists()) {
            // The driver is stopped before its file is removed.
            HardwareDriverService.stop();
            FileUtils.forceDelete(driverFile);
            LOG.info("Hardware driver definition deleted");
        }
    }

    // ------------------------------------------------------------------
    // Helpers

    private static Map<String, String> toMap(List<PropertyType> properties) {
        Map<String, String> result = new HashMap<>();
        for (PropertyType property : list(properties)) {
            // A null value becomes empty text; a repeated key keeps the last value.
            result.put(property.getKey(), Objects.toString(property.getValue(), ""));
        }
        return result;
    }

    private static <T> List<T> list(List<T> list) {
        // Lists missing from the XML read as empty, so the loops need no null checks.
        return list != null ? list : Collections.emptyList();
    }

    private static int size(List<?> list) {
        return list != null ? list.size() : 0;
    }

    /**
     * Which sections are imported, and how existing data of a section is treated.
     */
    private static final class ImportOptions {

        /**
         * Both predicates take a section key.
         */
        private final Predicate<String> imported;
        private final Predicate<String> deleted;
        /**
         * Instead of all existing layouts, playlists and items, only those a cloud import created
         * are deleted.
         */
        private final boolean deleteCloudOnly;

        private ImportOptions(Predicate<String> imported, Predicate<String> deleted, boolean deleteCloudOnly) {
            this.imported = imported;
            this.deleted = deleted;
            this.deleteCloudOnly = deleteCloudOnly;
        }

        static ImportOptions fromParams(Map<String, String> params) {
            // A missing parameter parses as false, so sections the form doesn't mention are
            // neither imported nor deleted.
            return new ImportOptions(key -> Boolean.parseBoolean(params.get("import-" + key)),
                    key -> Boolean.parseBoolean(params.get("delete-" + key)), false);
        }

        /**
         * Every section is imported. KEEP keeps existing data, DELETE deletes the existing data of
         * every section the file has, CLOUD deletes the layouts, playlists and items of the
         * previous cloud import.
         */
        static ImportOptions fromType(ConfigImportType configImportType) {
            boolean delete = configImportType == ConfigImportType.DELETE;
            // KEEP and CLOUD both answer false to isDeleted; CLOUD only sets the flag that the
            // screen layouts section checks.
            return new ImportOptions(key -> true, key -> delete, configImportType == ConfigImportType.CLOUD);
        }

        boolean isImported(String key) {
            return imported.test(key);
        }

        boolean isDeleted(String key) {
            return deleted.test(key);
        }
    }

    private RestoreService() {
    }
}
