package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Root element of the file. All child elements share this namespace, and a document in a different
 * namespace reference will not map onto these classes.
 */
@Root(name = "configuration")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class Configuration {

    /**
     * The serializer needs this no-argument constructor to create the object before filling fields
     * from the document.
     */
    public Configuration() {
    }

    /**
     * Every child element is optional, so any getter here may return null and callers must check
     * before descending.
     */
    @Element(name = "info", required = false)
    private InfoType info;
    @Element(name = "settings", required = false)
    private SettingsType settings;
    @Element(name = "items", required = false)
    private ItemsType items;
    @Element(name = "playlists", required = false)
    private PlaylistsType playlists;
    @Element(name = "screenLayouts", required = false)
    private ScreenLayoutsType screenLayouts;
    @Element(name = "audioSchedule", required = false)
    private AudioScheduleType audioSchedule;
    /**
     * The XML element name is downloads while the type is GrabbersType. The annotation name, not
     * the field or type name, decides the element read and written.
     */
    @Element(name = "downloads", required = false)
    private GrabbersType downloads;
    @Element(name = "users", required = false)
    private UsersType users;
    /**
     * The element name rssMessages differs from the type name RssServerMessagesType. Renaming the
     * field leaves the file format unchanged, but editing the annotation name does not.
     */
    @Element(name = "rssMessages", required = false)
    private RssServerMessagesType rssMessages;
    @Element(name = "fileDatas", required = false)
    private FileDatasType fileDatas;
    @Element(name = "triggers", required = false)
    private TriggersType triggers;
    @Element(name = "keyMappings", required = false)
    private KeyMappingsType keyMappings;
    /**
     * The element is additionalData (singular) while the holder type is AdditionalDatasType. Keep
     * the annotation name as is, or existing files will lose this section silently, since it is
     * optional.
     */
    @Element(name = "additionalData", required = false)
    private AdditionalDatasType additionalData;

    /**
     * Gets the value of the info property.
     *
     * @return possible object is {@link InfoType }
     *
     */
    public InfoType getInfo() {
        return info;
    }

    /**
     * Sets the value of the info property.
     *
     * @param value allowed object is {@link InfoType }
     *
     */
    public void setInfo(InfoType value) {
        this.info = value;
    }

    /**
     * Gets the value of the settings property.
     *
     * @return possible object is {@link SettingsType }
     *
     */
    public SettingsType getSettings() {
        return settings;
    }

    /**
     * Sets the value of the settings property.
     *
     * @param value allowed object is {@link SettingsType }
     *
     */
    public void setSettings(SettingsType value) {
        this.settings = value;
    }

    /**
     * Gets the value of the items property.
     *
     * @return possible object is {@link ItemsType }
     *
     */
    public ItemsType getItems() {
        return items;
    }

    /**
     * Sets the value of the items property.
     *
     * @param value allowed object is {@link ItemsType }
     *
     */
    public void setItems(ItemsType value) {
        this.items = value;
    }

    /**
     * Gets the value of the playlists property.
     *
     * @return possible object is {@link PlaylistsType }
     *
     */
    public PlaylistsType getPlaylists() {
        return playlists;
    }

    /**
     * Sets the value of the playlists property.
     *
     * @param value allowed object is {@link PlaylistsType }
     *
     */
    public void setPlaylists(PlaylistsType value) {
        this.playlists = value;
    }

    /**
     * Gets the value of the screenLayouts property.
     *
     * @return possible object is {@link ScreenLayoutsType }
     *
     */
    public ScreenLayoutsType getScreenLayouts() {
        return screenLayouts;
    }

    /**
     * Sets the value of the screenLayouts property.
     *
     * @param value allowed object is {@link ScreenLayoutsType }
     *
     */
    public void setScreenLayouts(ScreenLayoutsType value) {
        this.screenLayouts = value;
    }

    /**
     * Gets the value of the audioSchedule property.
     *
     * @return possible object is {@link AudioScheduleType }
     *
     */
    public AudioScheduleType getAudioSchedule() {
        return audioSchedule;
    }

    /**
     * Sets the value of the audioSchedule property.
     *
     * @param value allowed object is {@link AudioScheduleType }
     *
     */
    public void setAudioSchedule(AudioScheduleType value) {
        this.audioSchedule = value;
    }

    /**
     * Gets the value of the downloads property.
     *
     * @return possible object is {@link GrabbersType }
     *
     */
    public GrabbersType getDownloads() {
        return downloads;
    }

    /**
     * Sets the value of the downloads property.
     *
     * @param value allowed object is {@link GrabbersType }
     *
     */
    public void setDownloads(GrabbersType value) {
        this.downloads = value;
    }

    /**
     * Gets the value of the users property.
     *
     * @return possible object is {@link UsersType }
     *
     */
    public UsersType getUsers() {
        return users;
    }

    /**
     * Sets the value of the users property.
     *
     * @param value allowed object is {@link UsersType }
     *
     */
    public void setUsers(UsersType value) {
        this.users = value;
    }

    /**
     * Gets the value of the rssMessages property.
     *
     * @return possible object is {@link RssServerMessagesType }
     *
     */
    public RssServerMessagesType getRssMessages() {
        return rssMessages;
    }

    /**
     * Sets the value of the rssMessages property.
     *
     * @param value allowed object is {@link RssServerMessagesType }
     *
     */
    public void setRssMessages(RssServerMessagesType value) {
        this.rssMessages = value;
    }

    /**
     * Gets the value of the fileDatas property.
     *
     * @return possible object is {@link FileDatasType }
     *
     */
    public FileDatasType getFileDatas() {
        return fileDatas;
    }

    /**
     * Sets the value of the fileDatas property.
     *
     * @param value allowed object is {@link FileDatasType }
     *
     */
    public void setFileDatas(FileDatasType value) {
        this.fileDatas = value;
    }

    /**
     * Gets the value of the triggers property.
     *
     * @return possible object is {@link TriggersType }
     *
     */
    public TriggersType getTriggers() {
        return triggers;
    }

    /**
     * Sets the value of the triggers property.
     *
     * @param value allowed object is {@link TriggersType }
     *
     */
    public void setTriggers(TriggersType value) {
        this.triggers = value;
    }

    /**
     * Gets the value of the keyMappings property.
     *
     * @return possible object is {@link KeyMappingsType }
     *
     */
    public KeyMappingsType getKeyMappings() {
        return keyMappings;
    }

    /**
     * Sets the value of the keyMappings property.
     *
     * @param value allowed object is {@link KeyMappingsType }
     *
     */
    public void setKeyMappings(KeyMappingsType value) {
        this.keyMappings = value;
    }

    /**
     * Gets the value of the additionalData property.
     *
     * @return possible object is {@link AdditionalDatasType }
     *
     */
    public AdditionalDatasType getAdditionalData() {
        return additionalData;
    }

    /**
     * Sets the value of the additionalData property.
     *
     * @param value allowed object is {@link AdditionalDatasType }
     *
     */
    public void setAdditionalData(AdditionalDatasType value) {
        this.additionalData = value;
    }

}
