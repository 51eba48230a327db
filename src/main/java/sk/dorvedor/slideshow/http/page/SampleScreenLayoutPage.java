/*
 * Renders an admin page offering five ready-made screen layouts and, on a POST, creates the chosen
 * one in the database. writePage draws one table row per sample, each with a form that posts the
 * sample name in the layout field. process reads that field and calls one create method. Each
 * create method follows the same order: create the layout, schedule it, then for each zone create
 * a playlist item, a panel tied to the layout and a playlist schedule linking the two, and finally
 * ask CurrentScreenLayoutResolver to reload. Ids returned by each insert feed later inserts, so
 * the steps cannot be reordered.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.SampleImageHelper;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.RssPanelDisplayType;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Sample screen layouts.
 */
public class SampleScreenLayoutPage extends AbstractFormPage {

    /**
     * The params map handed to the superclass is where process later reads the layout field from.
     */
    public SampleScreenLayoutPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("sample_screen_layout");
    }

    @Override
    protected void writePage(StringBuilder sb) {
        // The header has three columns: the localized name, the description, and an empty one that
        // holds each row's submit form.
        sb.append("<i>")
                .append(Localization.getString("sample_screen_layout_help"))
                .append("</i><br><br>")
                .append("<table class='styledTable'><thead><tr><th>")
                .append(Localization.getString("name2"))
                .append("</th><th>")
                .append(Localization.getString("description"))
                .append("</th><th></th></tr></thead>");

        // These five names must match the case labels in process and the suffixes of the
        // localization keys built in appendRow. Otherwise a row shows missing text, or it posts a
        // value that process rejects.
        appendRow(sb, "SINGLE");
        appendRow(sb, "SIDE_PANELS");
        appendRow(sb, "WITH_TIME");
        appendRow(sb, "ANIMATION_AND_TIME");
        appendRow(sb, "MOVING_RSS");

        sb.append("</table>");
    }

    @Override
    protected void process() {
        // Only a POST changes anything; any other method just renders the table through writePage.
        if (isPost()) {
            String layout = params.get("layout");
            LOG.info("Setting sample layout [{}]", layout);
            try {
                // A value outside the five labels logs an error and returns before resultMessage
                // is set, so neither a success message nor an error is recorded.
                switch (layout) {
                    case "SINGLE" -> createSingleLayout();
                    case "SIDE_PANELS" -> createSidePanels();
                    case "WITH_TIME" -> createWithTime();
                    case "ANIMATION_AND_TIME" -> createAnimationWithTime();
                    case "MOVING_RSS" -> createMovingRss();
                    default -> {
                        LOG.error("Unknown sample layout [{}]", layout);
                        return;
                    }
                }
                // Reached only when the chosen builder finished without an SQLException.
                resultMessage = Localization.getString("sample_screen_layout_success");
            } catch (SQLException ex) {
                // Each builder issues several separate inserts, and nothing here removes rows
                // created before the failing one, so a failure can leave a partly built layout
                // behind.
                LOG.error("Can't use sample layout [{}]", layout, ex);
                addError("todo", Localization.getString("sample_screen_layout_error"));
            }
        }
    }

    /**
     * Emits one row whose label and help text come from keys built from sample_screen_layout_ plus
     * the sample name. For example, SINGLE reads sample_screen_layout_SINGLE and
     * sample_screen_layout_SINGLE_help. The hidden input named layout carries the raw sample name
     * back to process on submit.
     */
    private void appendRow(StringBuilder sb, String sampleName) {
        sb.append("<tr><td>")
                .append(Localization.getString("sample_screen_layout_" + sampleName))
                .append("</td><td style='white-space: normal;'>")
                .append(Localization.getString("sample_screen_layout_" + sampleName + "_help"))
                .append("</td><td><form method='post'>")
                .append("<input type='hidden' name='layout' value='").append(sampleName).append("'/>")
                .append("<input type='submit' class='button' value='").append(Localization.getString("sample_screen_layout_use")).append("'/>")
                .append("</form></td></tr>");
    }

    /**
     * Creates a layout with one panel spanning 0 to 100 on both axes, fed by a single playlist
     * with pattern * and item type RANDOM.
     */
    private void createSingleLayout() throws SQLException {
        //Layout
        ScreenLayout layout = new ScreenLayout();
        layout.setName("Single layout");
        // The generated id is stored on the layout because the schedule and the panel below both
        // need it.
        layout.setId(ScreenLayoutDao.getInstance().create(layout));

        //Schedule
        ScreenLayoutScheduleDao.getInstance().insert(new ScreenLayoutSchedule(layout.getId().intValue(), 4));

        //Playlist
        Item item = new Item("*", ItemType.RANDOM, "All files in cycle");
        // createItem returns a pair, and its second element is used as the playlist id for the
        // schedule link below.
        long playlistId = ItemService.getInstance().createItem(item).getSecond();

        //Panel
        PanelItem panelItem = new PanelItem(layout.getId(), "Whole screen", "#000000ff",
                0, 0, 100, 100, true, TransitionType.NONE, 0, null);
        // The panel's id must be set before the PlaylistSchedule is built, since that link takes
        // panelItem.getId().
        panelItem.setId(PanelItemDao.getInstance().create(panelItem));

        //Connect panel with playlist
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(playlistId, (long) panelItem.getId(), 2));

        // Runs last, so the resolver sees the layout with its schedule, panel and link already
        // stored.
        CurrentScreenLayoutResolver.forceReloadScheduledLayout();
    }

    /**
     * Builds a five-zone layout: a main file zone plus logo, RSS, weather and date-time zones. The
     * four numbers after each panel colour fit together. The main zone's 84 meets the logo and
     * weather zones at 84, and 84 + 16 reaches 100. The bottom strip runs from 0 for 20, then from
     * 20 for 64 to 84, then from 84 for 16 to 100.
     */
    private void createSidePanels() throws SQLException {
        //Layout
        ScreenLayout layout = new ScreenLayout();
        layout.setName("Side panels layout");
        layout.setId(ScreenLayoutDao.getInstance().create(layout));

        //Schedule
        ScreenLayoutScheduleDao.getInstance().insert(new ScreenLayoutSchedule(layout.getId().intValue(), 4));

        //Main playlist
        Item mainItem = new Item("*", ItemType.RANDOM, "All files in cycle");
        long mainPlaylistId = ItemService.getInstance().createItem(mainItem).getSecond();

        //Main panel
        PanelItem mainPanel = new PanelItem(layout.getId(), "Main zone", "#000000ff", 0,
                0, 84, 84, true, TransitionType.NONE, 0, null);
        mainPanel.setId(PanelItemDao.getInstance().create(mainPanel));
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(mainPlaylistId, (long) mainPanel.getId(), 2));

        //Logo playlist
        Item logoItem = new Item("logo/logo.*", ItemType.ALPHABETICALLY, "Logo file");
        // The pattern logo/logo.* matches the logo.webp file copied into the content logo folder
        // at the end of this method.
        long logoPlaylistId = ItemService.getInstance().createItem(logoItem).getSecond();

        //Logo panel
        PanelItem logoPanel = new PanelItem(layout.getId(), "Logo zone", "#ccccccff", 84,
                84, 16, 16, false, TransitionType.NONE, 0, null);
        logoPanel.setId(PanelItemDao.getInstance().create(logoPanel));
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(logoPlaylistId, (long) logoPanel.getId(), 2));

        //RSS playlist
        Item rssItem = new Item("", ItemType.RSS, "RSS feed");
        // The properties map is replaced with a fresh HashMap before the feed settings are put
        // into it; the same is done for the weather and time items below.
        rssItem.setProperties(new HashMap<>());
        rssItem.getProperties().put("rssReaderUrl", "http://feeds.bbci.co.uk/news/rss.xml");
        rssItem.getProperties().put("textColor", "#000000");
        // Only the language part of the current localization locale is stored, not the full
        // locale.
        rssItem.getProperties().put("locale", Localization.getLanguage().getLocale().getLanguage());
        long rssPlaylistId = ItemService.getInstance().createItem(rssItem).getSecond();

        //RSS panel
        PanelItem rssPanel = new PanelItem(layout.getId(), "RSS zone", "#ccccccff", 20,
                84, 64, 16, false, TransitionType.NONE, 0, null);
        rssPanel.setId(PanelItemDao.getInstance().create(rssPanel));
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(rssPlaylistId, (long) rssPanel.getId(), 2));

        //Weather playlist
        Item weatherItem = new Item("", ItemType.WEATHER, "Weather");
        weatherItem.setProperties(new HashMap<>());
        weatherItem.getProperties().put("weatherCity", "Punta Arenas, Chile");
        weatherItem.getProperties().put("textColor", "#000000");
        weatherItem.getProperties().put("locale", Localization.getLanguage().getLocale().getLanguage());
        // The weather item carries a city name, text colour and language code as string
        // properties, in the same way as the RSS item above.
        long weatherPlaylistId = ItemService.getInstance().createItem(weatherItem).getSecond();

        //Weather panel
        PanelItem weatherPanel = new PanelItem(layout.getId(), "Weather zone", "#ccccccff", 84,
                0, 16, 84, false, TransitionType.NONE, 0, null);
        weatherPanel.setId(PanelItemDao.getInstance().create(weatherPanel));
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(weatherPlaylistId, (long) weatherPanel.getId(), 2));

        //Time playlist
        Item timeItem = new Item("", ItemType.DATE_TIME, "Date-time");
        timeItem.setProperties(new HashMap<>());
        timeItem.getProperties().put("timeFormat", "HH:mm");
        // Time and date formats are stored as plain pattern strings; this zone gets a weekday with
        // a dotted numeric date, unlike the day-and-month-name pattern in createWithTime.
        timeItem.getProperties().put("dateFormat", "EEEE, d.M.yyyy");
        timeItem.getProperties().put("textColor", "#000000");
        timeItem.getProperties().put("locale", Localization.getLanguage().getLocale().getLanguage());
        long timePlaylistId = ItemService.getInstance().createItem(timeItem).getSecond();

        //Time panel
        PanelItem timePanel = new PanelItem(layout.getId(), "Date-time zone", "#ccccccff", 0,
                84, 20, 16, false, TransitionType.NONE, 0, null);
        timePanel.setId(PanelItemDao.getInstance().create(timePanel));
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(timePlaylistId, (long) timePanel.getId(), 2));

        // The reload happens before the logo file is copied; the logo playlist refers to that file
        // only by pattern.
        CurrentScreenLayoutResolver.forceReloadScheduledLayout();
        // The result of mkdir is not checked, so an existing logo folder is reused as it is.
        File logoDir = new File(FileConstants.CONTENT_PATH, "logo");
        logoDir.mkdir();
        File logoFile = new File(logoDir, "logo.webp");
        // The bundled sample logo is copied only when no logo.webp is present, so a logo already
        // placed there is kept.
        if (!logoFile.exists()) {
            try (InputStream is = SampleScreenLayoutPage.class.getClassLoader().getResourceAsStream("sample-data/logo.webp");
                    OutputStream os = new FileOutputStream(logoFile)) {
                IOUtils.copy(is, os);
            } catch (IOException ex) {
                // A copy failure is only logged. The layout and its rows stay created, and the
                // logo zone has no file from this copy.
                LOG.warn("Can't copy sample logo file", ex);
            }
        }
    }

    /**
     * Creates a full-screen file panel with a CROSSFADE transition given the value 800. On top of
     * it sits a date-time panel whose numbers 25, 25, 50, 50 leave 25 on each side, since 25 + 50
     * + 25 = 100.
     */
    private void createWithTime() throws SQLException {
        //Layout
        ScreenLayout layout = new ScreenLayout();
        layout.setName("Layout with time");
        layout.setId(ScreenLayoutDao.getInstance().create(layout));

        //Schedule
        ScreenLayoutScheduleDao.getInstance().insert(new ScreenLayoutSchedule(layout.getId().intValue(), 4));

        //Files playlist
        Item itemFiles = new Item("*", ItemType.RANDOM, "All files in cycle");
        long filesPlaylistId = ItemService.getInstance().createItem(itemFiles).getSecond();

        //Files panel
        PanelItem panelItemFiles = new PanelItem(layout.getId(), "Whole screen", "#000000ff", 0,
                0, 100, 100, true, TransitionType.CROSSFADE, 800, null);
        panelItemFiles.setId(PanelItemDao.getInstance().create(panelItemFiles));
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(filesPlaylistId, (long) panelItemFiles.getId(), 2));

        //Time playlist
        Item itemTime = new Item("", ItemType.DATE_TIME, "Date-time");
        itemTime.setProperties(new HashMap<>());
        itemTime.getProperties().put("timeFormat", "HH:mm");
        itemTime.getProperties().put("dateFormat", "EEEE, d MMMM");
        itemTime.getProperties().put("textColor", "#000000");
        itemTime.getProperties().put("locale", Localization.getLanguage().getLocale().getLanguage());
        long timePlaylistId = ItemService.getInstance().createItem(itemTime).getSecond();

        //Time panel
        PanelItem panelItemTime = new PanelItem(layout.getId(), "Date-time zone", "#ffffff33", 25,
                25, 50, 50, false, TransitionType.NONE, 0, null);
        // Panel properties such as corner radii are set before create so they are stored with the
        // panel; all four corners get the same value, 30.
        panelItemTime.getProperties().put("radiusTopLeft", "30");
        panelItemTime.getProperties().put("radiusTopRight", "30");
        panelItemTime.getProperties().put("radiusBottomRight", "30");
        panelItemTime.getProperties().put("radiusBottomLeft", "30");
        panelItemTime.setId(PanelItemDao.getInstance().create(panelItemTime));
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(timePlaylistId, (long) panelItemTime.getId(), 2));

        CurrentScreenLayoutResolver.forceReloadScheduledLayout();
    }

    /**
     * Same structure as createWithTime, but the file playlist covers only the images folder, with
     * animation settings, and the time panel is smaller.
     */
    private void createAnimationWithTime() throws SQLException {
        //Layout
        ScreenLayout layout = new ScreenLayout();
        layout.setName("Layout with animated images and time");
        layout.setId(ScreenLayoutDao.getInstance().create(layout));

        //Schedule
        ScreenLayoutScheduleDao.getInstance().insert(new ScreenLayoutSchedule(layout.getId().intValue(), 4));

        //Files playlist
        Item itemFiles = new Item("images/*", ItemType.RANDOM, "Images (+animation)");
        // The animation settings are stored as strings: a comma-separated list of animation type
        // names, a speed and a background type.
        itemFiles.getProperties().put("animationTypes", "ZOOM_IN,ZOOM_OUT,MOVE_RIGHT,MOVE_LEFT,MOVE_TOP,MOVE_BOTTOM");
        itemFiles.getProperties().put("animationSpeed", "3");
        itemFiles.getProperties().put("imageBackgroundType", "BLURRED_LIGHTER");
        long filesPlaylistId = ItemService.getInstance().createItem(itemFiles).getSecond();

        // Sample images are added first. The content pair for the new playlist is then fetched
        // with 0, its second value is replaced with 6, and the playlist is rewritten with just
        // that one pair.
        SampleImageHelper.addSampleImages("/images");
        Couple<Long, Integer> content = ContentDao.getInstance().get(filesPlaylistId, 0);
        content.setSecond(6);
        ContentDao.getInstance().updatePlaylist(filesPlaylistId, Collections.singletonList(content));

        //Files panel
        PanelItem panelItemFiles = new PanelItem(layout.getId(), "Whole screen", "#000000ff", 0,
                0, 100, 100, true, TransitionType.CROSSFADE_TRUE, 1500, null);
        panelItemFiles.setId(PanelItemDao.getInstance().create(panelItemFiles));
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(filesPlaylistId, (long) panelItemFiles.getId(), 2));

        //Time playlist
        Item itemTime = new Item("", ItemType.DATE_TIME, "Time");
        itemTime.setProperties(new HashMap<>());
        itemTime.getProperties().put("timeFormat", "HH:mm");
        // An empty date format leaves only the hour-and-minute pattern set for this zone.
        itemTime.getProperties().put("dateFormat", "");
        itemTime.getProperties().put("textColor", "#002244");
        itemTime.getProperties().put("locale", Localization.getLanguage().getLocale().getLanguage());
        long timePlaylistId = ItemService.getInstance().createItem(itemTime).getSecond();

        //Time panel
        PanelItem panelItemTime = new PanelItem(layout.getId(), "Time zone", "#ffffff4F", 80,
                0, 20, 16, false, TransitionType.NONE, 0, null);
        // The stroke width, stroke colour and a single rounded corner, bottom-left with 70, are
        // stored as panel properties. The numbers 80 and 20 on the first axis add up to 100.
        panelItemTime.getProperties().put("strokeWidth", "15");
        panelItemTime.getProperties().put("strokeColor", "#FFFFFF5A");
        panelItemTime.getProperties().put("radiusBottomLeft", "70");
        panelItemTime.setId(PanelItemDao.getInstance().create(panelItemTime));
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(timePlaylistId, (long) panelItemTime.getId(), 2));

        CurrentScreenLayoutResolver.forceReloadScheduledLayout();
    }

    /**
     * Creates a full-screen file panel with an RSS strip over its lower part. The strip starts at
     * 85 with extent 15, so 85 + 15 = 100, and its width of 100 covers the full span.
     */
    private void createMovingRss() throws SQLException {
        //Layout
        ScreenLayout layout = new ScreenLayout();
        layout.setName("Layout with moving RSS feed");
        layout.setId(ScreenLayoutDao.getInstance().create(layout));

        //Schedule
        ScreenLayoutScheduleDao.getInstance().insert(new ScreenLayoutSchedule(layout.getId().intValue(), 4));

        //Files playlist
        Item itemFiles = new Item("*", ItemType.RANDOM, "All files in cycle");
        long filesPlaylistId = ItemService.getInstance().createItem(itemFiles).getSecond();

        //Files panel
        PanelItem panelItemFiles = new PanelItem(layout.getId(), "Whole screen", "#000000ff", 0,
                0, 100, 100, true, TransitionType.NONE, 0, null);
        panelItemFiles.setId(PanelItemDao.getInstance().create(panelItemFiles));
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(filesPlaylistId, (long) panelItemFiles.getId(), 2));

        //RSS playlist
        Item rssItem = new Item("", ItemType.RSS, "RSS feed");
        rssItem.setProperties(new HashMap<>());
        rssItem.getProperties().put("rssReaderUrl", "http://feeds.bbci.co.uk/news/rss.xml");
        rssItem.getProperties().put("textColor", "#F5F5F5");
        // The display type is stored by enum name, here MARQUEE, and scrollSpeed is stored as a
        // string. Unlike createSidePanels, no locale property is put on this RSS item.
        rssItem.getProperties().put("rssDisplayType", RssPanelDisplayType.MARQUEE.name());
        rssItem.getProperties().put("scrollSpeed", "10");
        long rssPlaylistId = ItemService.getInstance().createItem(rssItem).getSecond();

        //RSS panel
        PanelItem rssPanel = new PanelItem(layout.getId(), "RSS zone", "#00000077", 0,
                85, 100, 15, false, TransitionType.NONE, 0, null);
        rssPanel.setId(PanelItemDao.getInstance().create(rssPanel));
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(rssPlaylistId, (long) rssPanel.getId(), 2));

        // As in the other builders, the reload comes after every row for this layout has been
        // inserted.
        CurrentScreenLayoutResolver.forceReloadScheduledLayout();
    }

}
