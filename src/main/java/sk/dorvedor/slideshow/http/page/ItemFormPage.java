/*
 * Builds and handles the web form for adding or editing one slideshow item, for every item type at
 * once. process() must run before getPageHeader() and writePage(), because both read the item
 * field that only process() sets. On GET it loads a stored item, or starts a new one prefilled
 * from a "newPath" hash. On POST it rebuilds the item from the submitted fields, checks the fields
 * that item type needs, and saves it, collecting errors with addError. It then looks up which
 * playlists use the item and fills missing form values with defaults in params, which writePage
 * reads to preselect inputs and show errors per field.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.enums.AnimationType;
import sk.dorvedor.slideshow.enums.DescriptionTextPosition;
import sk.dorvedor.slideshow.enums.ImageBackgroundType;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.RssPanelDisplayType;
import sk.dorvedor.slideshow.enums.YouTubePreferredQuality;
import sk.dorvedor.slideshow.gui.ToPlayResolver;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.FileFilterUtils;
import sk.dorvedor.slideshow.utils.FileHashUtils;
import sk.dorvedor.slideshow.utils.HashBase64;
import sk.dorvedor.slideshow.utils.TimeZoneUtils;
import sk.dorvedor.slideshow.utils.UrlUtils;
import sk.dorvedor.slideshow.weather.WeatherReader;
import sk.dorvedor.slideshow.weather.WeatherType;

import static java.util.Locale.US;
import static sk.dorvedor.slideshow.localization.Localization.getLanguage;
import static sk.dorvedor.slideshow.localization.Localization.getString;

public class ItemFormPage extends AbstractFormPage {
    /**
     * Choices for the weather icon style select; "none" is offered here but has no row in the
     * preview dialog, which lists only the other five styles.
     */
    private static final String[] AVAILABLE_WEATHER_ICON_STYLES
            = new String[]{"default", "colorful", "simple", "outlines", "metno", "none"};
    /**
     * File-name stems of the preview images; the order must match the column headers written in
     * appendWeatherIconsDialogScript, since each row emits one cell per entry.
     */
    private static final String[] AVAILABLE_WEATHER_ICON_NAMES = new String[]{
        "01_sunny", "02_partly_sunny", "03_partly_cloudy", "04_cloudy", "05_hazy_sun", "06_fog",
        "07_showers", "08_rain", "09_snow_showers", "10_snow", "11_rain_with_snow",
        "12_freezing_showers", "13_freezing_rain", "14_thunderstorms"
    };

    /**
     * Multi-valued form data, read only for the "animationTypes" multiple select; the
     * single-valued params map cannot hold more than one selected option.
     */
    private final Map<String, List<String>> parameters;
    /**
     * Set by processGet or processPost; null until process() has run.
     */
    private Item item;
    /**
     * Playlists that reference the item; stays null for new items or when the lookup fails, and
     * writePage shows the usage row only when it is non-null.
     */
    private List<Playlist> usedInPlaylists;
    /**
     * Stays false unless processUsedInPlaylist decides the item may be deleted.
     */
    private boolean canBeDeleted;
    /**
     * Files matched by the item's path, set only when an existing IMAGE, ALPHABETICALLY or RANDOM
     * item is loaded by GET; null hides the file count row.
     */
    private Integer numFiles;

    public ItemFormPage(final NanoHTTPD.Method method,
            final Map<String, String> params, final Map<String, List<String>> parameters) {
        super(method, params);
        this.parameters = parameters;
    }

    @Override
    protected String getPageHeader() {
        // A null id means the item was never saved, so the header says "add"; otherwise it shows
        // the escaped item description.
        if (item.getId() == null) {
            return getString("item_add");
        }
        return getString("item_edit") + ' ' + escapeHTML(item.getDescription());
    }

    @Override
    protected void writePage(final StringBuilder sb) {
        // Help text is shown only when creating a new item.
        if (item.getId() == null) {
            sb.append("").append(getString("items_add_help")).append("");
        }
        // With no action attribute the browser posts the form back to the current URL, so the same
        // page receives the POST.
        sb.append("<form method='post' class='longText'>");
        // The hidden id makes processPost update this item instead of creating a new one.
        if (item.getId() != null) {
            sb.append("<input type='hidden' name='id' value='").append(item.getId()).append("'/>");
        }
        sb.append("<table>");
        // The type argument carries extra input attributes after a closing quote, e.g. "text'
        // minlength='1' maxlength='200", so the name field is limited to 1 to 200 characters.
        writeFormTableLine(sb, "description", "text' minlength='1' maxlength='200", getString("name"),
                getString("item_name_help"));
        sb.append("<tr><td>").append(getString("type")).append(": </td>");
        // Every field for every type is rendered; the select passes its value to the page's
        // toggleItemType script on change.
        sb.append("<td><select name='type' id='itemType' onchange='toggleItemType(this.value);'>");
        // Selection follows item.getType(), not params; a brand-new item with no type set matches
        // no option, so the browser selects the first one.
        for (final ItemType type : ItemType.values()) {
            sb.append("<option value='").append(type.toString()).append("' ")
                    .append(type.equals(item.getType()) ? "selected" : "").append(">").append(type.getIcon())
                    .append(" ").append(getString("item_type_" + type)).append("</option>");
        }
        sb.append("</select>").append(getError("type")).append("</td></tr>");
        sb.append("<tr><td>").append(getString("weather_type")).append(": </td>");
        sb.append("<td><select name='weatherType' id='weatherType'>");
        for (final WeatherType type : WeatherType.values()) {
            // The stored or defaulted value in params picks the option; process() defaults it to
            // FORECAST.
            sb.append("<option value='").append(type).append("' ")
                    .append(type.name().equals(params.get("weatherType")) ? "selected" : "").append(">")
                    .append(getString("weather_type_" + type)).append("</option>");
        }
        sb.append("</select>");
        sb.append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>");
        sb.append(getString("weather_type_help")).append("</span></span>").append(getError("weatherType"));
        sb.append("</td></tr>");
        writeFormTableLine(sb, "fileName", "text", getString("path"),
                getString("item_path_help"));
        writeFormTableLine(sb, "timeFormat", "text", getString("time_format"),
                getString("time_format_help"));
        writeFormTableLine(sb, "dateFormat", "text", getString("date_format"),
                getString("date_format_help"));
        writeFormTableLine(sb, "weatherCity", "text", getString("weather_city"),
                getString("weather_city_help"));
        writeFormTableLine(sb, "rssReaderUrl", "text", getString("rss_reader_url"),
                getString("rss_reader_url_help"));
        writeFormTableLine(sb, "text", "text", getString("text_to_show"));
        writeFormTableLine(sb, "descText", "text", getString("desc_text"),
                getString("desc_text_help"));
        writeFormTableLine(sb, "descSize", "number' min='1' max='100", getString("desc_text_size"),
                getString("desc_text_size_help"));
        sb.append("<tr><td>").append(getString("desc_text_position")).append(": </td>");
        sb.append("<td><select name='descPosition' id='descPosition'>");
        // The empty value means "use the global setting", and its label shows that setting's
        // current position, lowercased into a localization key.
        sb.append("<option value=''>").append(getString("default")).append(" (")
                .append(getString(UserSettings.DESC_TEXT_POSITION
                        .getEnum(DescriptionTextPosition.class).name().toLowerCase(US))).append(")</option>");
        for (final DescriptionTextPosition position : DescriptionTextPosition.values()) {
            sb.append("<option value='").append(position).append("' ")
                    .append(position.name().equals(params.get("descPosition")) ? "selected" : "")
                    .append(">").append(getString(position.name().toLowerCase(US))).append("</option>");
        }
        sb.append("</select>");
        sb.append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>");
        sb.append(getString("desc_text_position_position")).append("</span></span>").append("</td></tr>");
        writeFormTableLine(sb, "weatherText", "text", getString("weather_text"),
                getString("weather_text_help"));
        sb.append("<tr><td>").append(getString("weather_icon_style")).append(": </td>");
        sb.append("<td><select name='weatherIcon' id='weatherIcon'>");
        // Option values are the raw style names, matched against the stored "weatherIcon" property
        // (default "default").
        for (final String style : AVAILABLE_WEATHER_ICON_STYLES) {
            sb.append("<option value='").append(style).append("' ")
                    .append(style.equals(params.get("weatherIcon")) ? "selected" : "").append(">")
                    .append(StringUtils.capitalize(style)).append("</option>");
        }
        sb.append("</select>");
        sb.append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>");
        sb.append(getString("weather_icon_style_help")).append("</span></span>");
        sb.append("<span class='link' onclick='showWeatherIcons();'>").append(getString("preview"))
                .append("</span>").append(getError("weatherIcon")).append("</td></tr>");
        sb.append("<tr><td>").append(getString("widget_provider")).append(": </td>");
        sb.append("<td><select name='widgetProvider' id='widgetProvider'>");
        // The platform helper writes its own option elements and marks the stored provider.
        PlatformDependentFactory.getWidgetHelper().writeAppWidgetOptions(sb, params.get("widgetProvider"));
        sb.append("</select>");
        sb.append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>");
        sb.append(getString("widget_provider_help")).append("</span></span>").append(getError("widgetProvider"))
                .append("</td></tr>");
        writeFormTableLine(sb, "textBefore", "text", getString("text_before"),
                getString("text_before_help"));
        writeFormTableLine(sb, "textColor", "color", getString("text_color"),
                getString("text_color_help"));
        sb.append("<tr><td>").append(getString("font_family")).append(": </td>");
        sb.append("<td><select name='fontFamily' id='fontFamily'>");
        // Fonts come from the platform; the stored value, defaulted to "default", is preselected.
        for (final String fontFamily : PlatformDependentFactory.getAvailableFonts()) {
            sb.append("<option value='").append(fontFamily).append("' ")
                    .append(fontFamily.equals(params.get("fontFamily")) ? "selected" : "").append(">")
                    .append(StringUtils.capitalize(fontFamily)).append("</option>");
        }
        sb.append("</select>");
        sb.append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>");
        sb.append(getString("font_family_help")).append("</span></span>").append(getError("fontFamily"))
                .append("</td></tr>");
        writeFormTableLine(sb, "fontSize", "number' min='1' max='2000", getString("font_size"),
                getString("font_size_help"));
        writeCheckboxTableLine(sb, "boldTime", getString("bold_time"), getString("bold_time_help"));
        writeFormTableLine(sb, "numDays", "number' min='1' max='4", getString("number_of_days"),
                getString("number_of_days_help"));
        writeFormTableLine(sb, "columns", "number' min='1' max='4", getString("columns_number"),
                getString("columns_number_help"));
        writeCheckboxTableLine(sb, "fahrenheit", getString("temperature_fahrenheit"),
                getString("temperature_fahrenheit_help"));
        writeCheckboxTableLine(sb, "showTitle", getString("show_title"),
                getString("show_title_help"));
        writeCheckboxTableLine(sb, "showMessage", getString("show_message"),
                getString("show_rss_message_help"));
        writeCheckboxTableLine(sb, "removeXml", getString("remove_xml"),
                getString("remove_xml_help"));
        sb.append("<tr><td>").append(getString("rss_display_type")).append(": </td>");
        sb.append("<td>").append("<select name='rssDisplayType' id='rssDisplayType'>");
        for (final RssPanelDisplayType type : RssPanelDisplayType.values()) {
            sb.append("<option value='").append(type.toString()).append("' ")
                    .append(type.name().equals(params.get("rssDisplayType")) ? "selected" : "").append(">")
                    .append(getString("rss_display_type_" + type)).append("</option>");
        }
        sb.append("</select>").append(getError("type")).append("</td></tr>");
        writeFormTableLine(sb, "scrollSpeed", "number' min='1' max='100", getString("scroll_speed"),
                getString("scroll_speed_help"));
        sb.append("<tr><td>").append(getString("locale")).append(": </td>");
        sb.append("<td>").append("<select name='locale' id='locale'>");
        // Option values are bare language codes, so only one locale per language is listed; see
        // getAvailableLocales.
        for (Locale locale : getAvailableLocales()) {
            final String language = locale.getLanguage();
            // The value compared here is the code, while the label is the language name in the
            // current UI language.
            sb.append("<option value='").append(language).append("' ")
                    .append(language.equals(params.get("locale")) ? "selected" : "").append(">")
                    .append(locale.getDisplayLanguage(getLanguage().getLocale())).append("</option>");
        }
        sb.append("</select>");
        sb.append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>");
        sb.append(getString("locale_help"));
        sb.append("</span></span>").append(getError("locale")).append("</td></tr><tr><td>");
        sb.append(getString("time_zone")).append(": </td>");
        sb.append("<td>").append("<select name='timeZone' id='timeZone'>");
        // The empty value stands for the system default zone, whose formatted name is shown in the
        // label; process() defaults timeZone to "".
        sb.append("<option value=''>").append(getString("system_default")).append(" - ")
                .append(TimeZoneUtils.formatTimeZoneName(ZoneId.systemDefault().getId())).append("</option>");
        // Zones arrive grouped; each group becomes an optgroup labelled with its first element,
        // and each option pairs a zone id with a display name.
        for (Couple<String, List<Couple<String, String>>> group : TimeZoneUtils.getAllTimeZones()) {
            sb.append("<optgroup label='").append(group.getFirst()).append("'>");
            for (final Couple<String, String> timeZone : group.getSecond()) {
                sb.append("<option value='").append(timeZone.getFirst()).append("' ")
                        .append(timeZone.getFirst().equals(params.get("timeZone")) ? "selected" : "").append(">")
                        .append(timeZone.getSecond()).append("</option>");
            }
            sb.append("</optgroup>");
        }
        sb.append("</select></td></tr><tr><td>");
        sb.append(getString("name_day_calendar")).append(": </td>");
        sb.append("<td>").append("<select name='nameDayCalendar' id='nameDayCalendar'>");
        // Calendars are read from a classpath list each time the page is rendered.
        for (final Couple<String, String> couple : getAvailableCalendars()) {
            sb.append("<option value='").append(couple.getFirst()).append("' ")
                    .append(couple.getFirst().equals(params.get("nameDayCalendar")) ? "selected" : "").append(">")
                    .append(couple.getSecond()).append("</option>");
        }
        sb.append("</select>");
        sb.append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>");
        sb.append(getString("name_day_calendar_help"));
        sb.append("</span></span>").append(getError("nameDayCalendar")).append("</td></tr><tr><td>");
        sb.append(getString("video_input_device")).append(": </td>");
        sb.append("<td>").append("<select name='videoInput' id='videoInput'>");
        for (Couple<String, String> couple : PlatformDependentFactory.getVideoInputList()) {
            sb.append("<option value='").append(couple.getFirst()).append("' ")
                    .append(couple.getFirst().equals(params.get("videoInput")) ? "selected" : "").append(">")
                    .append(couple.getSecond()).append("</option>");
        }
        sb.append("</select>");
        sb.append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>");
        sb.append(getString("video_input_device_help")).append("</span></span>")
                .append(getError("videoInput")).append("</td></tr><tr><td>");
        sb.append(getString("preferred_quality")).append(": </td>");
        sb.append("<td><select name='preferredQuality' id='preferredQuality'>");
        // An empty value leaves quality selection automatic.
        sb.append("<option value=''>Automatic</option>");
        for (YouTubePreferredQuality quality : YouTubePreferredQuality.values()) {
            // Lowercasing with the US locale keeps option values stable regardless of the JVM
            // default locale, e.g. under Turkish rules, so they match what was stored.
            String key = quality.toString().toLowerCase(US);
            sb.append("<option value='").append(key).append("' ")
                    .append(key.equals(params.get("preferredQuality")) ? "selected" : "").append(">")
                    .append(quality.getDesc()).append("</option>");
        }
        sb.append("</select>");
        sb.append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>");
        sb.append(getString("preferred_quality_help")).append("</span></span>")
                .append(getError("videoInput")).append("</td></tr><tr><td>");
        sb.append(getString("image_background_type")).append(": </td>");
        sb.append("<td><select name='imageBackgroundType' id='imageBackgroundType'>");
        for (ImageBackgroundType type : ImageBackgroundType.values()) {
            sb.append("<option value='").append(type).append("' ")
                    .append(type.name().equals(params.get("imageBackgroundType")) ? "selected" : "").append(">")
                    .append(getString("image_background_type_" + type)).append("</option>");
        }
        sb.append("</select>");
        sb.append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>");
        sb.append(getString("image_background_type_help")).append("</span></span>")
                .append(getError("imageBackgroundType")).append("</td></tr><tr><td>");
        sb.append(getString("animation_type")).append(": </td>");
        // A multiple select posts one value per selected option, which is why the multi-valued
        // parameters map is read below.
        sb.append("<td><select name='animationTypes' id='animationTypes' multiple>");
        // Multi-value form data on post, comma-separated stored property otherwise
        List<String> animationTypes = parameters.get("animationTypes");
        // On POST the list comes from parameters; otherwise the stored property is a comma-joined
        // string, e.g. "A,B" becomes ["A", "B"], and a missing property means nothing is selected.
        if (animationTypes == null) {
            if (params.containsKey("animationTypes")) {
                animationTypes = Arrays.asList(params.get("animationTypes").split(","));
            } else {
                animationTypes = Collections.emptyList();
            }
        }
        // An option is selected when its enum name is in the list, so the stored names must match
        // AnimationType names exactly.
        for (AnimationType type : AnimationType.values()) {
            sb.append("<option value='").append(type).append("' ")
                    .append(animationTypes.contains(type.name()) ? "selected" : "").append(">")
                    .append(getString("animation_type_" + type)).append("</option>");
        }
        sb.append("</select>");
        sb.append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>");
        sb.append(getString("animation_type_help")).append("</span></span>")
                .append(getError("animationType")).append("</td></tr>");
        writeFormTableLine(sb, "animationSpeed", "number' min='0' max='100", getString("animation_speed"),
                getString("animation_speed_help"));
        // Rotation is limited to 0, 90, 180 or 270 degrees by the step of 90.
        writeFormTableLine(sb, "rotation", "number' min='0' max='270' step='90", getString("rotation"),
                getString("rotation_item_help"));
        writeCheckboxTableLine(sb, "mirror", getString("mirror_image"));
        writeCheckboxTableLine(sb, "zoomPan", getString("image_zoom_pan"),
                getString("image_zoom_pan_help"));
        writeCheckboxTableLine(sb, "fixedRandom", getString("fixed_order_random"),
                getString("fixed_order_random_help"));
        // The usage row is written only when the playlist lookup succeeded, and it lists each
        // playlist with a link to its edit page.
        if (usedInPlaylists != null) {
            sb.append("<tr><td>").append(getString("used_in_playlists"))
                    .append("");
            sb.append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>");
            sb.append(getString("used_in_playlists_help")).append("</span></span> ");
            sb.append("</td><td>");
            for (final Playlist playlist : usedInPlaylists) {
                sb.append(escapeHTML(playlist.getName()));
                // Playlists tied to an item are edited at a different URL from ordinary ones; both
                // links take the playlist id.
                if (playlist.getLinkedItemId() != null) {
                    sb.append(" <a href='/playlists/edit?playlist=");
                } else {
                    sb.append(" <a href='/playlist?id=");
                }
                sb.append(playlist.getId()).append("' class='link-icon'>&#128279;</a><br>");
            }
            sb.append("</td></tr>");
        }
        // The file count appears only for existing file-based items loaded by GET.
        if (numFiles != null) {
            sb.append("<tr><td>").append(getString("number_of_files")).append(": </td><td>");
            // A count of zero is highlighted in bold red so an item that would show nothing stands
            // out.
            sb.append("<span").append(numFiles == 0 ? " style='color:red; font-weight: bold'>" : ">");
            sb.append(numFiles);
            sb.append("</span>");
            String fileName = item.getFileName();
            // Offer a file manager link when the path is a whole-folder wildcard
            if (fileName.equals("*") || fileName.equals("**")
                    || fileName.endsWith("/*") || fileName.endsWith("/**")) {
                final String folderName;
                if (fileName.equals("*") || fileName.equals("**")) {
                    folderName = "";
                } else {
                    folderName = fileName.substring(0, fileName.lastIndexOf('/'));
                }
                // A leading slash is removed so the path is relative to the content folder, e.g.
                // "/photos" becomes "photos".
                fileName = folderName.startsWith("/") ? folderName.substring(1) : folderName;
                // The link is offered only if the folder really exists under the content path; its
                // fragment is "elf_" plus the Base64 of the UTF-8 relative path.
                if (new File(FileConstants.CONTENT_PATH, fileName).isDirectory()) {
                    sb.append(" (<a class='link' href='/file_manager#elf_")
                            .append(HashBase64.encodeBase64(fileName.getBytes(StandardCharsets.UTF_8)))
                            .append("'>").append(getString("view_folder_in_file_manager"));
                }
            }
            sb.append("</td></tr>");
        }
        sb.append("</table>");
        sb.append("<input type='submit' class='button' value='").append(getString("save")).append("'/>");
        // This second submit button also sends configure=true, which processPost reads to launch
        // widget configuration after processing a widget item.
        sb.append("<button type='submit' name='configure' value='true' class='button' id='saveConfigureButton'>")
                .append(getString("save_and_configure")).append("</button>");
        sb.append("<a href='/items' class='button'>").append(getString("back")).append("</a>");
        sb.append("</form>");
        // Deletion applies only to saved items; when the item is still needed the button is
        // rendered disabled with a tooltip explaining why.
        if (item.getId() != null) {
            sb.append("");
            if (canBeDeleted) {
                sb.append("<br><a href='/item/delete?item=").append(item.getId()).append("' class='button'>")
                        .append(getString("delete")).append("</a>");
            } else {
                sb.append("<span class='button disabled'>").append(getString("delete")).append("</span>");
                sb.append(" <span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>")
                        .append(getString("cant_delete_used_on_playlists")).append("</span></span>");
            }
        }
        // The preview dialog script is always appended, so the "preview" link near the icon style
        // select works on every render.
        appendWeatherIconsDialogScript(sb);
    }

    @Override
    protected void process() {
        // Any method other than GET is handled as a form submission.
        if (isGet()) {
            processGet();
        } else {
            processPost();
        }
        // Usage is looked up after loading or saving, so a newly created item is not checked; a
        // failed load leaves a fresh item with a null id and skips it too.
        if (item.getId() != null) {
            processUsedInPlaylist();
        }
        // Defaults run after loading or posting and fill only keys whose value is null, so stored,
        // submitted and empty-string values are kept; they affect only what the form shows, not
        // what was just saved.
        addDefaultValue("timeFormat", "");
        addDefaultValue("dateFormat", "EEEE, d.M.yyyy");
        addDefaultValue("rssReaderUrl", "local");
        addDefaultValue("textColor", "");
        addDefaultValue("locale", getLanguage().getLocale().getLanguage());
        addDefaultValue("numDays", "4");
        addDefaultValue("showTitle", "true");
        addDefaultValue("showMessage", "true");
        addDefaultValue("scrollSpeed", "5");
        addDefaultValue("columns", "1");
        addDefaultValue("fontFamily", "default");
        addDefaultValue("weatherText", WeatherReader.getDefaultWeatherText(false));
        addDefaultValue("weatherIcon", "default");
        addDefaultValue("rotation", "0");
        addDefaultValue("weatherType", WeatherType.FORECAST.name());
        addDefaultValue("boldTime", "true");
        addDefaultValue("animationSpeed", "0");
        addDefaultValue("mirror", "false");
        addDefaultValue("fixedRandom", "false");
        addDefaultValue("timeZone", "");
    }

    private void processUsedInPlaylist() {
        try {
            // Returns every playlist that references the item, whether ordinary or linked to an
            // item.
            usedInPlaylists = PlaylistDao.getInstance().getUsedWithItem(item.getId());
            // Deletable only when used solely by its own linked playlists, which are not scheduled
            canBeDeleted = true;
            for (final Playlist playlist : usedInPlaylists) {
                if (playlist.getLinkedItemId() == null) {
                    canBeDeleted = false;
                    break;
                }
            }
            // Even then, the item cannot be deleted if a schedule uses its linked playlist.
            canBeDeleted = canBeDeleted && !PlaylistScheduleDao.getInstance().isLinkedPlaylistUsed(item.getId());
        } catch (SQLException ex) {
            LOG.warn("Can't check if item is used", ex);
            addError("_ROOT_", getString("database_error"));
        }
    }

    private void processPost() {
        // "id" must be a decimal number and "type" must name an ItemType constant, or parsing
        // throws before any validation runs.
        final Long id = params.containsKey("id") ? Long.parseLong(params.get("id")) : null;
        final ItemType type = ItemType.valueOf(params.get("type"));
        // Path and description are checked first, so their errors are recorded before the
        // type-specific properties are read.
        final String fileName = processFileName(type);
        final String description = getRequiredParam("description", "name2_empty");
        // The new Item carries the submitted id, so a present id leads to an update and a missing
        // one to a create below.
        item = new Item(id, fileName, type, description);
        try {
            item.setProperties(processProperties(type));
            // Widget processing happens before the error check, so it runs even when other fields
            // failed; configuration is launched only when the configure button was used and the
            // helper returned a widget id.
            if (type == ItemType.WIDGET) {
                final Integer appWidgetId = processWidget(id);
                if (Boolean.parseBoolean(params.get("configure")) && appWidgetId != null) {
                    showWidgetConfigure(appWidgetId);
                }
            }
            // Nothing is written if any field recorded an error; without a redirect the form is
            // rendered again from the submitted params with the errors beside the fields.
            if (!hasAnyErrors()) {
                if (item.getId() == null) {
                    ItemService.getInstance().createItem(item);
                    resultMessage = getString("item_add_success");
                } else {
                    ItemDao.getInstance().update(item);
                    // Linked playlists take their name from the item, so renaming the item also
                    // renames them.
                    PlaylistDao.getInstance().updateNameByLinkedItemId(item.getId(), item.getDescription());
                    resultMessage = getString("item_edit_success");
                }
                // After a successful save the browser is sent back to the item list with the
                // result message.
                redirectTo = "/items";
            }
        } catch (SQLException ex) {
            LOG.warn("Can't insert/update item: {}", item, ex);
            addError("_ROOT_", getString("database_error"));
        }
    }

    private Integer processWidget(Long id) throws SQLException {
        // Delegates to the platform widget helper with the post's id, the item being built and the
        // chosen provider; the returned id may be null.
        return PlatformDependentFactory.getWidgetHelper().processWidget(id, item, params.get("widgetProvider"));
    }

    private void processGet() {
        if (params.containsKey("item")) {
            try {
                // Loads the stored item and copies its fields and all of its properties into
                // params, so every form input is prefilled from the stored values.
                item = ItemDao.getInstance().get(Long.parseLong(params.get("item")));
                params.put("description", item.getDescription());
                params.put("fileName", item.getFileName());
                params.put("type", item.getType().toString());
                params.putAll(item.getProperties());
                // Only file-based types get a file count, found by matching the item's path
                // pattern under the content folder.
                if (item.getType() == ItemType.IMAGE
                        || item.getType() == ItemType.ALPHABETICALLY
                        || item.getType() == ItemType.RANDOM) {
                    File contentPath = new File(FileConstants.CONTENT_PATH);
                    numFiles = FileFilterUtils.getFileNamesForFilter(contentPath,
                            item.getFileName(), null, false).size();
                }
            } catch (SQLException ex) {
                LOG.warn("Can't get item", ex);
                addError("_ROOT_", getString("database_error"));
                // On a database failure an empty item replaces the failed load so writePage can
                // still render a blank form.
                item = new Item();
            }
        } else {
            item = new Item();
            if (params.containsKey("newPath")) {
                final String target = params.get("newPath");
                final File file = FileHashUtils.resolveHash(target);
                final String filePath = FileHashUtils.resolveHashToString(target);
                if (filePath.equals("/")) {
                    params.put("fileName", "*");
                    params.put("description", "All files");
                    item.setType(ItemType.RANDOM);
                } else if (file.isDirectory()) {
                    params.put("fileName", filePath + "/*");
                    params.put("description", filePath);
                    item.setType(ItemType.RANDOM);
                } else {
                    params.put("fileName", filePath);
                    params.put("description", filePath);
                    item.setType(ItemType.IMAGE);
                }
            }
        }
    }

    /**
     * Any failure from the platform helper is shown as "no configuration options" rather than
     * being propagated.
     */
    private void showWidgetConfigure(int appWidgetId) {
        LOG.info("Launching configuration for appWidgetId={}", appWidgetId);
        try {
            PlatformDependentFactory.getWidgetHelper().showWidgetConfigure(appWidgetId);
        } catch (Exception ex) {
            addError("_ROOT_", getString("widget_no_configuration_options"));
        }
    }

    private String processFileName(ItemType type) {
        // Only these five types store a path or URL; every other type gets an empty file name.
        if (type == ItemType.IMAGE || type == ItemType.RANDOM || type == ItemType.ALPHABETICALLY
                || type == ItemType.STREAM || type == ItemType.YOUTUBE) {
            String fileName = getRequiredParam("fileName", "path_empty");
            // getRequiredParam already reported a missing or blank value, so validity is checked
            // only for a non-empty trimmed value, which is returned even when invalid so the form
            // can show it again.
            if (fileName != null && !fileName.isEmpty()) {
                if (!isFileNameValid(type, fileName)) {
                    addError("fileName", getString("path_invalid"));
                }
                return fileName;
            }
        }
        return "";
    }

    private boolean isFileNameValid(ItemType type, String fileName) {
        switch (type) {
            case IMAGE:
                // Rejecting ".." keeps paths inside the content folder; a single image must also
                // exist, while wildcard paths for folder types are not checked for existence.
                return !fileName.contains("..") && new File(FileConstants.CONTENT_PATH, fileName).exists();
            case ALPHABETICALLY:
            case RANDOM:
                return !fileName.contains("..");
            case STREAM:
                // Streams must be a valid URL according to UrlUtils.
                return UrlUtils.isValid(fileName);
            case YOUTUBE:
                Matcher matcher = ToPlayResolver.YOUTUBE_PATTERN.matcher(fileName);
                // find() accepts the YouTube pattern anywhere in the input, not only as a full
                // match.
                return matcher.find();
            default:
                return true;
        }
    }

    /**
     * Builds the stored properties for one item type only, so values of fields that belong to
     * other types are discarded; optional fields may store null when absent.
     */
    private Map<String, String> processProperties(final ItemType type) {
        final Map<String, String> properties = new HashMap<>();
        switch (type) {
            case DATE_TIME:
                // Date and time formats are validated as SimpleDateFormat patterns, and an empty
                // one is stored as null.
                properties.put("dateFormat", getDateTimeFormat("dateFormat", "date_format"));
                properties.put("timeFormat", getDateTimeFormat("timeFormat", "time_format"));
                properties.put("locale", getRequiredParam("locale", "locale_empty"));
                properties.put("textColor", getRequiredParam("textColor", "text_color_empty"));
                properties.put("fontFamily", getRequiredParam("fontFamily", "font_family_empty"));
                properties.put("boldTime", params.get("boldTime"));
                properties.put("timeZone", params.get("timeZone"));
                break;
            case STREAM:
                properties.put("textColor", params.get("textColor"));
                properties.put("descText", params.get("descText"));
                properties.put("descPosition", params.get("descPosition"));
                properties.put("descSize", params.get("descSize"));
                break;
            case YOUTUBE:
                properties.put("preferredQuality", params.get("preferredQuality"));
                break;
            case IMAGE:
            case ALPHABETICALLY:
            case RANDOM:
                properties.put("textColor", getRequiredParam("textColor", "text_color_empty"));
                properties.put("scrollSpeed", getRequiredParam("scrollSpeed", "scroll_speed_empty"));
                properties.put("descText", params.get("descText"));
                properties.put("imageBackgroundType", params.get("imageBackgroundType"));
                properties.put("animationSpeed", params.get("animationSpeed"));
                // StringUtils.join returns null for a null list, so no selected animations stores
                // null rather than an empty string.
                properties.put("animationTypes", StringUtils.join(parameters.get("animationTypes"), ','));
                properties.put("zoomPan", params.get("zoomPan"));
                properties.put("fixedRandom", params.get("fixedRandom"));
                properties.put("descPosition", params.get("descPosition"));
                properties.put("descSize", params.get("descSize"));
                properties.put("fontFamily", params.get("fontFamily"));
                break;
            case WEATHER:
                properties.put("weatherCity", getRequiredParam("weatherCity", "weather_city_empty"));
                properties.put("locale", getRequiredParam("locale", "locale_empty"));
                properties.put("textColor", getRequiredParam("textColor", "text_color_empty"));
                properties.put("numDays", getRequiredParam("numDays", "num_days_empty"));
                properties.put("columns", getRequiredParam("columns", "columns_number_empty"));
                properties.put("fahrenheit", params.get("fahrenheit"));
                properties.put("fontFamily", getRequiredParam("fontFamily", "font_family_empty"));
                // The weather text is validated as a SimpleDateFormat pattern and reports errors
                // with the date format message.
                properties.put("weatherText", getDateTimeFormat("weatherText", "date_format"));
                properties.put("weatherIcon", getRequiredParam("weatherIcon", "weather_icon_style_empty"));
                properties.put("textBefore", params.get("textBefore"));
                properties.put("weatherType", params.get("weatherType"));
                break;
            case RSS:
                properties.put("rssReaderUrl", getRequiredParam("rssReaderUrl", "rss_reader_url_empty"));
                properties.put("textColor", getRequiredParam("textColor", "text_color_empty"));
                properties.put("showTitle", params.get("showTitle"));
                properties.put("showMessage", params.get("showMessage"));
                properties.put("rssDisplayType", getRequiredParam("rssDisplayType", "rss_display_type_empty"));
                properties.put("scrollSpeed", getRequiredParam("scrollSpeed", "scroll_speed_empty"));
                properties.put("fontFamily", getRequiredParam("fontFamily", "font_family_empty"));
                properties.put("fontSize", params.get("fontSize"));
                properties.put("removeXml", params.get("removeXml"));
                break;
            case TEXT:
                properties.put("textColor", getRequiredParam("textColor", "text_color_empty"));
                properties.put("fontFamily", getRequiredParam("fontFamily", "font_family_empty"));
                properties.put("text", getRequiredParam("text", "text_to_show_empty"));
                properties.put("fontSize", params.get("fontSize"));
                break;
            case NAME_DAY:
                properties.put("textColor", getRequiredParam("textColor", "text_color_empty"));
                properties.put("fontFamily", getRequiredParam("fontFamily", "font_family_empty"));
                properties.put("textBefore", params.get("textBefore"));
                properties.put("nameDayCalendar", params.get("nameDayCalendar"));
                properties.put("fontSize", params.get("fontSize"));
                break;
            case VIDEO_INPUT:
                properties.put("videoInput", getRequiredParam("videoInput", "video_input_empty"));
                properties.put("rotation", params.get("rotation"));
                properties.put("textColor", params.get("textColor"));
                properties.put("descText", params.get("descText"));
                properties.put("mirror", params.get("mirror"));
                break;
            case WIDGET:
                // The chosen provider is stored as a property; binding the widget itself is done
                // in processWidget.
                properties.put("widgetProvider", params.get("widgetProvider"));
                break;
            default:
        }
        return properties;
    }

    /**
     * Returns null for a missing key, the trimmed value otherwise; both missing and blank values
     * record an error under the field's own key, e.g. "  Oslo " gives "Oslo" and "   " gives ""
     * with an error.
     */
    private String getRequiredParam(String key, String errorMessage) {
        String value = params.get(key);
        if (value == null) {
            addError(key, getString(errorMessage));
            return null;
        }
        value = value.trim();
        if (value.isEmpty()) {
            addError(key, getString(errorMessage));
        }
        return value;
    }

    /**
     * Compiling a SimpleDateFormat checks the pattern; an illegal one such as "q" throws
     * IllegalArgumentException, whose message is appended to the error, and the untrimmed pattern
     * is still returned so the form shows it again.
     */
    private String getDateTimeFormat(String key, String localizationKey) {
        final String dateFormat = params.get(key);
        if (dateFormat != null && !dateFormat.isEmpty()) {
            try {
                new SimpleDateFormat(dateFormat);
            } catch (IllegalArgumentException ex) {
                addError(key, getString(localizationKey + "_invalid") + ": " + ex.getMessage());
            }
            return dateFormat;
        }
        // A missing or empty pattern yields null with no error, so these formats are optional.
        return null;
    }

    private List<Locale> getAvailableLocales() {
        final Locale currentLocale = getLanguage().getLocale();
        // Copies into an ArrayList because the list is sorted and trimmed in place.
        final List<Locale> result = new ArrayList<>(Arrays.asList(Locale.getAvailableLocales()));
        // Sorting by display language in the UI locale puts all locales of one language next to
        // each other, which the following loop depends on.
        Collections.sort(result, (l1, l2) -> l1.getDisplayLanguage(currentLocale)
                .compareTo(l2.getDisplayLanguage(currentLocale)));
        // Keep only one locale per language
        Locale previousLocale = null;
        // Removes each locale whose language equals the one before it, keeping the first of each
        // run, e.g. several English locales leave one.
        for (Iterator<Locale> i = result.iterator(); i.hasNext();) {
            Locale locale = i.next();
            if (previousLocale != null && locale.getLanguage().equals(previousLocale.getLanguage())) {
                i.remove();
            }
            // The reference moves to every locale, removed or not; removed ones share the kept
            // one's language, so the comparison result is the same.
            previousLocale = locale;
        }
        return result;
    }

    private void addDefaultValue(final String key, final String defaultValue) {
        // Only a null value counts as missing; an empty string is kept as it is.
        if (params.get(key) == null) {
            params.put(key, defaultValue);
        }
    }

    private List<Couple<String, String>> getAvailableCalendars() {
        final List<Couple<String, String>> result = new ArrayList<>();
        // Each resource line is "id;label", split at the first semicolon; lines without a
        // semicolon are skipped, and a read failure is logged and yields the lines read so far.
        try (final InputStream input = ItemFormPage.class.getClassLoader()
                .getResourceAsStream("name-day-list/name-day/-list.csv");
                final BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int index = line.indexOf(';');
                if (index >= 0) {
                    result.add(new Couple<>(line.substring(0, index), line.substring(index + 1)));
                }
            }
        } catch (IOException ex) {
            LOG.error("Can't read name day calendar list", ex);
        }
        return result;
    }

    /**
     * Emits a showWeatherIcons function that opens a dialog with one row per icon style and one
     * image per weather condition.
     */
    private void appendWeatherIconsDialogScript(StringBuilder sb) {
        sb.append("<script>function showWeatherIcons() { showDialog('");
        sb.append(getString("weather_icon_style"));
        // The table markup sits inside a single-quoted script string, which is why its attributes
        // use double quotes.
        sb.append("', '<table cellspacing=\"0\" class=\"weather-icon-table\"><thead><tr>");
        sb.append("<th>Style</th><th>Sunny</th><th>Partly<br>sunny</th><th>Partly<br>cloudy</th>");
        sb.append("<th>Cloudy</th><th>Hazy<br>sun</th><th>Fog</th><th>Showers</th><th>Rain</th>");
        sb.append("<th>Snow<br>showers</th><th>Snow</th><th>Rain with<br>snow</th><th>Freezing<br>showers</th>");
        sb.append("<th>Freezing<br>rain</th><th>Thunder<br>storms</th></tr></thead>");
        // Five styles are previewed; "none" from the style select has no images and so no row.
        for (String style : new String[]{"default", "colorful", "simple", "outlines", "metno"}) {
            sb.append("<tr>");
            sb.append("<td>").append(StringUtils.capitalize(style)).append("</td>");
            for (String name : AVAILABLE_WEATHER_ICON_NAMES) {
                // Each image path is "/weather-icons/<style>/<name>.webp", e.g.
                // "/weather-icons/simple/06_fog.webp".
                sb.append("<td><img src=\"/weather-icons/").append(style).append("/").append(name).append(".webp\"></td>");
            }
            sb.append("</tr>");
        }
        sb.append("</table>')}</script>");
    }
}
