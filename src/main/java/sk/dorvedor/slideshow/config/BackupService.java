/*
 * Builds an XML snapshot of the application's configuration from the database DAOs, user settings,
 * trigger files and an optional driver file. exportToXml creates an empty Configuration and hands
 * it to fillFields, which fills only the sections whose option value parses as true. The result is
 * then serialized with a Simple XML Persister that formats java.time values through bound
 * transformers and adds a header comment via CommentVisitor. Each get...Type helper reads one
 * source and copies entity fields onto the matching model object, with shared helpers for
 * properties and schedules. All methods are static and share no state beyond the logger.
 */
package sk.dorvedor.slideshow.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Visitor;
import org.simpleframework.xml.strategy.VisitorStrategy;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.NodeMap;
import org.simpleframework.xml.stream.OutputNode;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.config.format.LocalDateFormatTransformer;
import sk.dorvedor.slideshow.config.format.LocalDateTimeFormatTransformer;
import sk.dorvedor.slideshow.config.format.LocalTimeFormatTransformer;
import sk.dorvedor.slideshow.config.model.AdditionalDataType;
import sk.dorvedor.slideshow.config.model.AdditionalDatasType;
import sk.dorvedor.slideshow.config.model.AnimationTypeType;
import sk.dorvedor.slideshow.config.model.AudioScheduleType;
import sk.dorvedor.slideshow.config.model.Configuration;
import sk.dorvedor.slideshow.config.model.ContentType;
import sk.dorvedor.slideshow.config.model.FileDataType;
import sk.dorvedor.slideshow.config.model.FileDatasType;
import sk.dorvedor.slideshow.config.model.GrabberType;
import sk.dorvedor.slideshow.config.model.GrabbersType;
import sk.dorvedor.slideshow.config.model.InfoType;
import sk.dorvedor.slideshow.config.model.ItemType;
import sk.dorvedor.slideshow.config.model.ItemTypeType;
import sk.dorvedor.slideshow.config.model.ItemsType;
import sk.dorvedor.slideshow.config.model.KeyMappingType;
import sk.dorvedor.slideshow.config.model.KeyMappingsType;
import sk.dorvedor.slideshow.config.model.MusicTypeType;
import sk.dorvedor.slideshow.config.model.PanelType;
import sk.dorvedor.slideshow.config.model.PlaylistActionType;
import sk.dorvedor.slideshow.config.model.PlaylistScheduleType;
import sk.dorvedor.slideshow.config.model.PlaylistType;
import sk.dorvedor.slideshow.config.model.PlaylistsType;
import sk.dorvedor.slideshow.config.model.PropertyType;
import sk.dorvedor.slideshow.config.model.RssServerMessageType;
import sk.dorvedor.slideshow.config.model.RssServerMessagesType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutRotationType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutScheduleType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutsType;
import sk.dorvedor.slideshow.config.model.SettingType;
import sk.dorvedor.slideshow.config.model.SettingsType;
import sk.dorvedor.slideshow.config.model.TriggersType;
import sk.dorvedor.slideshow.config.model.UserRoleType;
import sk.dorvedor.slideshow.config.model.UserType;
import sk.dorvedor.slideshow.config.model.UsersType;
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
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.triggers.TriggersUtils;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.CryptUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Exports configuration from database to XML
 */
public class BackupService {

    private static final Logger LOG = LoggerFactory.getLogger(BackupService.class);

    /**
     * Converts configuration from database used by application to XML format
     * Device name is left out
     *
     * @return XML content in byte array
     * @throws ConfigurationException on any error
     */
    public static byte[] exportToXmlExceptName() throws ConfigurationException {
        // fillFields reads every option with Boolean.parseBoolean, so only "true" in any letter
        // case enables a section. additionalData is absent from this map, and a missing key parses
        // as false, so that section is left out of this preset.
        Map<String, String> options = new HashMap<>();
        options.put("settings", "true");
        options.put("screenLayouts", "true");
        options.put("downloads", "true");
        options.put("users", "true");
        options.put("fileDatas", "true");
        options.put("triggers", "true");
        options.put("keyMapping", "true");
        options.put("rssMessages", "true");
        // withDeviceName is the one option tested the other way round: fillFields includes the
        // device name unless the value equals "false". This explicit "false" is therefore what
        // drops it.
        options.put("withDeviceName", "false");
        // The fixed description ends up in the info element through getInfoType.
        return exportToXml(options, "Other devices configuration synchronization");
    }

    /**
     * Converts configuration from database used by application to XML format
     *
     * @param options     options, which parts of configuration will be selected for export
     * @param description description / note for configuration
     * @return XML content in byte array
     * @throws ConfigurationException on any error
     */
    public static byte[] exportToXml(Map<String, String> options, String description) throws ConfigurationException {
        LOG.debug("Exporting configuration to XML");
        Configuration dto = new Configuration();

        // Binds the three java.time types to custom transformers so the Persister converts them to
        // and from text with these formatters.
        RegistryMatcher registryMatcher = new RegistryMatcher();
        registryMatcher.bind(LocalTime.class, new LocalTimeFormatTransformer());
        registryMatcher.bind(LocalDate.class, new LocalDateFormatTransformer());
        registryMatcher.bind(LocalDateTime.class, new LocalDateTimeFormatTransformer());

        // SimpleXML framework with comment visitor and custom transformers
        VisitorStrategy visitorStrategy = new VisitorStrategy(new CommentVisitor());
        // The VisitorStrategy lets CommentVisitor see each node as it is written, which is how the
        // info element gets its comment. The registry matcher supplies the time transformers.
        Serializer serializer = new Persister(visitorStrategy, registryMatcher);

        // The document is buffered in memory and returned only after serialization completes. If
        // an exception is thrown, it propagates as ConfigurationException and no byte array is
        // returned.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // Database and file reads happen inside the try as well. A SQLException or IOException
            // from any section is wrapped in the same ConfigurationException as a serializer
            // error.
            fillFields(dto, options, description);
            serializer.write(dto, outputStream);
        } catch (Exception ex) {
            throw new ConfigurationException("Can't export configuration", ex);
        }
        return outputStream.toByteArray();
    }

    /**
     * Fills dto section by section. An option that is missing or not "true" leaves the matching
     * setter uncalled, so that part of the model stays unset. Info is set in every case.
     */
    private static void fillFields(Configuration dto, Map<String, String> mapRequest, String note) throws SQLException, IOException {
        dto.setInfo(getInfoType(note));

        if (Boolean.parseBoolean(mapRequest.get("settings"))) {
            // Example: {"settings":"true"} with no withDeviceName key passes true, because null is
            // not equal to "false", so the device name is exported. Only an explicit "false", in
            // any case, hides it.
            dto.setSettings(getSettingsType(!"false".equalsIgnoreCase(mapRequest.get("withDeviceName"))));
        }

        // One option exports four linked sections together: items, playlists whose content refers
        // to item ids, layouts whose panel schedules refer to playlist ids, and the audio
        // schedule. Exporting them as a unit keeps those ids pointing at entries in the same
        // document.
        if (Boolean.parseBoolean(mapRequest.get("screenLayouts"))) {
            dto.setItems(getItemsType());
            dto.setPlaylists(getPlaylistsType());
            dto.setScreenLayouts(getScreenLayoutsType());
            dto.setAudioSchedule(getAudioScheduleType());
        }

        if (Boolean.parseBoolean(mapRequest.get("downloads"))) {
            dto.setDownloads(getGrabbersType());
        }

        if (Boolean.parseBoolean(mapRequest.get("users"))) {
            dto.setUsers(getUsersType());
        }

        if (Boolean.parseBoolean(mapRequest.get("rssMessages"))) {
            dto.setRssMessages(getRssMessagesType());
        }

        if (Boolean.parseBoolean(mapRequest.get("fileDatas"))) {
            dto.setFileDatas(getFileDatasType());
        }

        if (Boolean.parseBoolean(mapRequest.get("triggers"))) {
            dto.setTriggers(getTriggersType());
        }

        if (Boolean.parseBoolean(mapRequest.get("keyMapping"))) {
            dto.setKeyMappings(getKeyMappingsType());
        }

        // additionalData is the only section the exportToXmlExceptName preset leaves disabled.
        // getAdditionalDataType can return null, and the setter then receives null.
        if (Boolean.parseBoolean(mapRequest.get("additionalData"))) {
            dto.setAdditionalData(getAdditionalDataType());
        }
    }

    /**
     * The version comes from BuildInfo and the export time from the local clock. The description
     * is set only for a non-null note, so a null note leaves that field at its default.
     */
    private static InfoType getInfoType(String note) {
        InfoType infoType = new InfoType();
        infoType.setVersion(BuildInfo.VERSION);
        infoType.setExported(LocalDateTime.now());
        if (note != null) {
            infoType.setDescription(note);
        }
        return infoType;
    }

    /**
     * Walks every UserSettings constant in declaration order and emits a key/value pair for each.
     * The key is the constant name lowercased with Locale.US so it does not depend on the default
     * locale; for example, MQTT_PASSWORD becomes "mqtt_password".
     */
    private static SettingsType getSettingsType(boolean withDeviceName) {
        SettingsType settingsType = new SettingsType();
        settingsType.setSetting(new ArrayList<>());
        for (UserSettings settingKey : UserSettings.values()) {
            SettingType settingType = new SettingType();
            settingType.setKey(settingKey.name().toLowerCase(Locale.US));
            // This branch is checked before the device-name test, so it applies whatever
            // withDeviceName says. The value is written only after CryptUtils.encryptPassword,
            // prefixed with "CRYPT:" to mark it as encrypted.
            if (settingKey == UserSettings.MQTT_PASSWORD) {
                settingType.setValue("CRYPT:" + CryptUtils.encryptPassword(settingKey.getValue()));
            } else if (settingKey != UserSettings.DEVICE_NAME || withDeviceName) {
                settingType.setValue(settingKey.getValue());
            } else {
                continue;
            }
            settingsType.getSetting().add(settingType);
        }
        return settingsType;
    }

    /**
     * Copies each stored item together with its id so playlist content entries can refer to it.
     * The type enum is mapped by constant name via valueOf, which throws IllegalArgumentException
     * if the name has no match in ItemTypeType.
     */
    private static ItemsType getItemsType() throws SQLException {
        ItemsType itemsType = new ItemsType();
        itemsType.setItem(new ArrayList<>());
        for (Item item : ItemDao.getInstance().getAll()) {
            ItemType itemType = new ItemType();
            itemType.setId(item.getId());
            itemType.setFileName(item.getFileName());
            itemType.setDescription(item.getDescription());
            itemType.setItemType(ItemTypeType.valueOf(item.getType().name()));
            itemType.setProperty(mapProperties(item.getProperties()));
            itemsType.getItem().add(itemType);
        }
        return itemsType;
    }

    /**
     * Turns a property map into a list of key/value elements in the map's own iteration order. An
     * empty map yields an empty list; a null map would throw NullPointerException at entrySet.
     */
    private static List<PropertyType> mapProperties(Map<String, String> item) {
        List<PropertyType> itemType = new ArrayList<>();
        for (Map.Entry<String, String> entry : item.entrySet()) {
            PropertyType propertyType = mapProperty(entry.getKey(), entry.getValue());
            itemType.add(propertyType);
        }
        return itemType;
    }

    private static PropertyType mapProperty(String key, String value) {
        PropertyType propertyType = new PropertyType();
        propertyType.setKey(key);
        propertyType.setValue(value);
        return propertyType;
    }

    /**
     * Each playlist's music type and action are mapped by enum name, and its properties go through
     * mapProperties.
     */
    private static PlaylistsType getPlaylistsType() throws SQLException {
        PlaylistsType playlistsType = new PlaylistsType();

        playlistsType.setPlaylist(new ArrayList<>());
        for (Playlist playlist : PlaylistDao.getInstance().getAll()) {
            PlaylistType playlistType = new PlaylistType();
            playlistType.setId(playlist.getId());
            playlistType.setName(playlist.getName());
            playlistType.setNumber(playlist.getNumber());
            playlistType.setMusicType(MusicTypeType.valueOf(playlist.getMusic().name()));
            playlistType.setAction(PlaylistActionType.valueOf(playlist.getAction().name()));
            playlistType.setContent(new ArrayList<>());
            playlistType.setProperty(mapProperties(playlist.getProperties()));
            // Content comes from ContentDao.getAllItemsSorted, so entries keep the order that
            // query returns. Each entry stores only the item id and the length taken from the
            // pair's second value, not a copy of the item.
            for (Couple<Item, Integer> content : ContentDao.getInstance().getAllItemsSorted(playlist.getId())) {
                ContentType contentType = new ContentType();
                contentType.setItemId(content.getFirst().getId());
                contentType.setLength(content.getSecond());
                playlistType.getContent().add(contentType);
            }
            playlistsType.getPlaylist().add(playlistType);
        }

        return playlistsType;
    }

    /**
     * Builds each layout with its rotations, its panels (each with its own playlist schedules) and
     * its layout schedules. This issues one panel query per layout and one schedule query per
     * panel.
     */
    private static ScreenLayoutsType getScreenLayoutsType() throws SQLException {
        ScreenLayoutsType screenLayoutsType = new ScreenLayoutsType();

        screenLayoutsType.setScreenLayout(new ArrayList<>());
        for (ScreenLayout screenLayout : ScreenLayoutDao.getInstance().getAll()) {
            ScreenLayoutType screenLayoutType = new ScreenLayoutType();
            screenLayoutType.setPanel(new ArrayList<>());
            screenLayoutType.setScreenRotation(new ArrayList<>());
            screenLayoutType.setId(screenLayout.getId());
            screenLayoutType.setName(screenLayout.getName());

            for (Map.Entry<String, Integer> entry : screenLayout.getRotation().entrySet()) {
                ScreenLayoutRotationType rotationType = new ScreenLayoutRotationType();
                // A null or empty display id key is normalized to null so both cases are
                // represented the same way. For example, an entry ("", 90) becomes a rotation of
                // 90 with a null display id.
                rotationType.setDisplayId(entry.getKey() == null || entry.getKey().isEmpty() ? null : entry.getKey());
                rotationType.setRotation(entry.getValue());
                screenLayoutType.getScreenRotation().add(rotationType);
            }
            screenLayoutType.setInterval(screenLayout.getInterval());
            screenLayoutType.setScreensaver(screenLayout.isScreenSaver());
            screenLayoutType.setPowerOff(screenLayout.isPowerOff());
            for (PanelItem panelItem : PanelItemDao.getInstance().getAllForLayout(screenLayout.getId())) {
                PanelType panelType = new PanelType();
                panelType.setId(panelItem.getId());
                panelType.setName(panelItem.getName());
                panelType.setBackgroundColor(panelItem.getBackgroundColor());
                panelType.setX(panelItem.getX());
                panelType.setY(panelItem.getY());
                panelType.setWidth(panelItem.getWidth());
                panelType.setHeight(panelItem.getHeight());
                panelType.setMainPanel(panelItem.isMainPanel());
                panelType.setAnimationLength(panelItem.getAnimationLength());
                panelType.setAnimationType(AnimationTypeType.valueOf(panelItem.getAnimationType().name()));
                panelType.setProperty(mapProperties(panelItem.getProperties()));
                panelType.setDisplayId(panelItem.getDisplayId());

                panelType.setSchedule(new ArrayList<>());
                // Panel schedules are fetched by panel id. The audio schedule uses the same query
                // with a null panel id.
                for (PlaylistSchedule schedule : PlaylistScheduleDao.getInstance().getAllForPanel(panelItem.getId())) {
                    panelType.getSchedule().add(getPlaylistScheduleType(schedule));
                }
                screenLayoutType.getPanel().add(panelType);
            }

            List<ScreenLayoutSchedule> schedules = ScreenLayoutScheduleDao.getInstance().getAllForLayout(screenLayout.getId());
            // Panels and rotations always get a list, but the schedule list is created only when
            // the layout has schedules. A layout without any therefore leaves the schedule field
            // unset instead of holding an empty list.
            if (!schedules.isEmpty()) {
                screenLayoutType.setSchedule(new ArrayList<>());
                for (ScreenLayoutSchedule schedule : schedules) {
                    screenLayoutType.getSchedule().add(getScreenLayoutScheduleType(schedule));
                }
            }

            screenLayoutsType.getScreenLayout().add(screenLayoutType);
        }
        return screenLayoutsType;
    }

    /**
     * Copies a layout schedule field by field, including the weekday flags, priority, recurrence
     * and date range.
     */
    private static ScreenLayoutScheduleType getScreenLayoutScheduleType(ScreenLayoutSchedule schedule) {
        ScreenLayoutScheduleType scheduleType = new ScreenLayoutScheduleType();
        scheduleType.setTimeFrom(schedule.getTimeFrom());
        scheduleType.setTimeTo(schedule.getTimeTo());
        scheduleType.setMonday(schedule.isMonday());
        scheduleType.setTuesday(schedule.isTuesday());
        scheduleType.setWednesday(schedule.isWednesday());
        scheduleType.setThursday(schedule.isThursday());
        scheduleType.setFriday(schedule.isFriday());
        scheduleType.setSaturday(schedule.isSaturday());
        scheduleType.setSunday(schedule.isSunday());
        scheduleType.setPriority(schedule.getPriority());
        scheduleType.setRecurrenceInterval(schedule.getRecurrenceInterval());
        // An indexInMonth of 0 is exported as null rather than 0. For example, 2 stays 2, while 0
        // leaves the value unset.
        scheduleType.setIndexInMonth(schedule.getIndexInMonth() == 0 ? null : schedule.getIndexInMonth());
        scheduleType.setDateFrom(schedule.getDateFrom());
        scheduleType.setDateTo(schedule.getDateTo());
        return scheduleType;
    }

    /**
     * Uses the same mapping as the layout schedule, plus the playlist id, and likewise turns an
     * indexInMonth of 0 into null. Both panel schedules and the audio schedule use it.
     */
    private static PlaylistScheduleType getPlaylistScheduleType(PlaylistSchedule schedule) {
        PlaylistScheduleType scheduleType = new PlaylistScheduleType();
        scheduleType.setTimeFrom(schedule.getTimeFrom());
        scheduleType.setTimeTo(schedule.getTimeTo());
        scheduleType.setMonday(schedule.isMonday());
        scheduleType.setTuesday(schedule.isTuesday());
        scheduleType.setWednesday(schedule.isWednesday());
        scheduleType.setThursday(schedule.isThursday());
        scheduleType.setFriday(schedule.isFriday());
        scheduleType.setSaturday(schedule.isSaturday());
        scheduleType.setSunday(schedule.isSunday());
        scheduleType.setPriority(schedule.getPriority());
        scheduleType.setPlaylistId(schedule.getPlaylistId());
        scheduleType.setRecurrenceInterval(schedule.getRecurrenceInterval());
        scheduleType.setIndexInMonth(schedule.getIndexInMonth() == 0 ? null : schedule.getIndexInMonth());
        scheduleType.setDateFrom(schedule.getDateFrom());
        scheduleType.setDateTo(schedule.getDateTo());
        return scheduleType;
    }

    /**
     * Collects the schedules that have no panel by passing null as the panel id. Unlike the layout
     * schedules, an empty result still produces an AudioScheduleType, holding an empty list.
     */
    private static AudioScheduleType getAudioScheduleType() throws SQLException {
        List<PlaylistScheduleType> schedules = new ArrayList<>();
        for (PlaylistSchedule schedule : PlaylistScheduleDao.getInstance().getAllForPanel(null)) {
            schedules.add(getPlaylistScheduleType(schedule));
        }
        AudioScheduleType audioScheduleType = new AudioScheduleType();
        audioScheduleType.setSchedule(schedules);
        return audioScheduleType;
    }

    /**
     * Each download entry keeps its id, URL, target file name and clear-folder flag.
     */
    private static GrabbersType getGrabbersType() throws SQLException {
        GrabbersType grabbersType = new GrabbersType();
        grabbersType.setDownload(new ArrayList<>());
        for (GrabberData grabberData : GrabberDao.getInstance().getAll()) {
            GrabberType grabberType = new GrabberType();
            grabberType.setId(grabberData.getId());
            grabberType.setUrl(grabberData.getUrl());
            grabberType.setFileName(grabberData.getFileName());
            grabberType.setClearFolder(grabberData.isClearFolder());
            grabbersType.getDownload().add(grabberType);
        }
        return grabbersType;
    }

    /**
     * Users are copied with the password value exactly as getPassword returns it. The role is
     * mapped by enum name via valueOf.
     */
    private static UsersType getUsersType() throws SQLException {
        UsersType usersType = new UsersType();
        usersType.setUser(new ArrayList<>());
        for (AccessUser accessUser : AccessUserDao.getInstance().getAll()) {
            UserType userType = new UserType();
            userType.setId(accessUser.getId());
            userType.setName(accessUser.getName());
            userType.setUsername(accessUser.getUsername());
            userType.setPassword(accessUser.getPassword());
            userType.setRole(UserRoleType.valueOf(accessUser.getRole().name()));
            usersType.getUser().add(userType);
        }
        return usersType;
    }

    /**
     * Each RSS message keeps its id, title and description.
     */
    private static RssServerMessagesType getRssMessagesType() throws SQLException {
        RssServerMessagesType rssMessagesType = new RssServerMessagesType();
        rssMessagesType.setRssMessage(new ArrayList<>());
        for (RssServerMessage rssMessage : RssServerMessageDao.getInstance().getAll()) {
            RssServerMessageType rssMessageType = new RssServerMessageType();
            rssMessageType.setId(rssMessage.getId());
            rssMessageType.setTitle(rssMessage.getTitle());
            rssMessageType.setDescription(rssMessage.getDescription());
            rssMessagesType.getRssMessage().add(rssMessageType);
        }
        return rssMessagesType;
    }

    /**
     * startWhen and deleteWhen are passed through
     * atZone(ZoneId.systemDefault()).toLocalDateTime(), so the XML holds a local date-time in the
     * system zone with no offset. A null value leaves the field unset.
     */
    private static FileDatasType getFileDatasType() throws SQLException {
        FileDatasType fileDatasType = new FileDatasType();
        fileDatasType.setFileData(new ArrayList<>());
        for (FileData fileData : FileDataDao.getInstance().getAll()) {
            FileDataType fileDataType = new FileDataType();
            fileDataType.setId(fileData.getId());
            fileDataType.setFileName(fileData.getFileName());
            if (fileData.getStartWhen() != null) {
                fileDataType.setStartWhen(fileData.getStartWhen().atZone(ZoneId.systemDefault()).toLocalDateTime());
            }
            if (fileData.getDeleteWhen() != null) {
                fileDataType.setDeleteWhen(fileData.getDeleteWhen().atZone(ZoneId.systemDefault()).toLocalDateTime());
            }
            fileDataType.setTimeFrom(fileData.getTimeFrom());
            fileDataType.setTimeTo(fileData.getTimeTo());
            // The file data's action map becomes the property list. A non-empty syncCode is then
            // added to that same list as an extra "syncCode" property after those entries, while a
            // null or empty syncCode adds nothing.
            fileDataType.setProperty(mapProperties(fileData.getAction()));
            if (fileData.getSyncCode() != null && !fileData.getSyncCode().isEmpty()) {
                fileDataType.getProperty().add(mapProperty("syncCode", fileData.getSyncCode()));
            }
            fileDatasType.getFileData().add(fileDataType);
        }
        return fileDatasType;
    }

    /**
     * Triggers are read through TriggersUtils, workspace first and then code, not from the
     * database. An IOException from either load aborts the whole export.
     */
    private static TriggersType getTriggersType() throws IOException {
        TriggersType triggersType = new TriggersType();
        triggersType.setWorkspace(TriggersUtils.loadWorkspace());
        triggersType.setCode(TriggersUtils.loadCode());
        return triggersType;
    }

    /**
     * Key mappings are exported without an id. actionDown is dereferenced unconditionally, while a
     * null actionUp is passed through as null.
     */
    private static KeyMappingsType getKeyMappingsType() throws SQLException {
        KeyMappingsType keyMappingsType = new KeyMappingsType();
        keyMappingsType.setKeyMapping(new ArrayList<>());
        for (KeyAction keyAction : KeyActionDao.getInstance().getAll()) {
            KeyMappingType keyMappingType = new KeyMappingType();
            keyMappingType.setKeyCode(keyAction.getKeyCode());
            keyMappingType.setActionDown(keyAction.getActionDown().name());
            keyMappingType.setActionUp(keyAction.getActionUp() != null ? keyAction.getActionUp().name() : null);
            keyMappingType.setProperty(mapProperties(keyAction.getProperties()));
            keyMappingsType.getKeyMapping().add(keyMappingType);
        }
        return keyMappingsType;
    }

    /**
     * Returns null when the hardware driver file does not exist, so the section is created only
     * when there is something to put in it. Otherwise it holds a single HARDWARE_DRIVER entry with
     * the file contents read through FileUtils2.
     */
    private static AdditionalDatasType getAdditionalDataType() throws IOException {
        AdditionalDatasType additionalDatasType = null;

        File localDriverFile = new File(FileConstants.HARDWARE_DRIVER_FILE);
        if (localDriverFile.exists()) {
            AdditionalDataType data = new AdditionalDataType();
            data.setType("HARDWARE_DRIVER");
            data.setValue(FileUtils2.loadFileToString(FileConstants.HARDWARE_DRIVER_FILE, 20000));
            additionalDatasType = new AdditionalDatasType();
            additionalDatasType.setData(new ArrayList<>());
            additionalDatasType.getData().add(data);
        }

        return additionalDatasType;
    }

    /**
     * Adds a comment to the info element of the exported XML
     */
    public static class CommentVisitor implements Visitor {
        /**
         * The visitor acts only on output, so the read hook does nothing.
         */
        @Override
        public void read(Type type, NodeMap<InputNode> node) {
        }

        /**
         * Called for each node Simple XML writes. Only the node whose type is InfoType gets a
         * comment, attached to the element as it is written.
         */
        @Override
        public void write(Type type, NodeMap<OutputNode> node) {
            OutputNode element = node.getNode();
            if (type.getType().equals(InfoType.class)) {
                // The comment text is built from a heading, a warning about hand edits and
                // restoring to other versions, and the current zoned time. That time is taken by a
                // separate clock read, so it can differ slightly from the exported value set in
                // getInfoType.
                StringBuilder builder = new StringBuilder();
                if ("SlideShow".equals("SlideShow")) {
                    builder.append("Created by SlideShow - Digital Signage System\nhttps://signage.example/");
                } else {
                    builder.append("Created by ").append("SlideShow");
                }
                builder.append("\n\nBe careful when modifying this XML configuration by hand or when restoring it to a different app version.");
                builder.append("\nTimestamp: ").append(ZonedDateTime.now());
                element.setComment(builder.toString());
            }
        }
    }

}
