/*
 * Builds the HTML list of slideshow items for the web interface. process loads every item through
 * ItemDao and sets two warning flags while scanning them. writePage then reads those fields to
 * render the warnings, an add button and a table with one row per item, so process has to run
 * first or items is still null. The static appendItemDescription fills the path/details cell and
 * is also called by PlaylistContentFormPage. Add and edit links are written only when
 * user.isNotUser() is true.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileFilterUtils;
import sk.dorvedor.slideshow.utils.HashBase64;
import sk.dorvedor.slideshow.weather.WeatherReaderClass;

/**
 * Page for managing items.
 * 
 */
public class ItemsPage extends AbstractFormPage {
    /**
     * Viewer whose isNotUser() result decides whether the add button and the per-row edit links
     * are written.
     */
    private final AccessUser user;
    /**
     * Filled by process, either from the database or with an empty list after an SQLException, so
     * writePage can call isEmpty once process has run.
     */
    private Collection<Item> items;
    /**
     * Set to true in process when at least one VIDEO_INPUT item exists and the platform reports no
     * camera permission; several such items still give one warning.
     */
    private boolean displayCameraPermissionWarning = false;
    /**
     * Set to true in process when at least one WEATHER item exists, the configured weather reader
     * needs an API key and none is set.
     */
    private boolean displayWeatherApiWarning = false;

    public ItemsPage(AccessUser user) {
        // The page is always built as a GET, and the base class gets null for both remaining
        // arguments.
        super(NanoHTTPD.Method.GET, null, null);

        this.user = user;
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("item");
    }

    @Override
    protected void writePage(StringBuilder builder) {
        // Warning bubbles come before the help text, at most one per flag.
        if (displayCameraPermissionWarning) {
            builder.append("<div><div class='errorBubble'>")
                    .append(Localization.getString("need_camera_permission"))
                    .append("</div></div>\n");
        }
        if (displayWeatherApiWarning) {
            builder.append("<div><div class='errorBubble'>")
                    .append(Localization.getString("need_weather_api_key"))
                    .append("</div></div>\n");
        }
        builder.append("<i>").append(Localization.getString("items_help")).append("</i><br><br>");
        if (user.isNotUser()) {
            builder.append("<a class='button' href='/items/edit'>").append(Localization.getString("item_add"))
                    .append("</a>");
        }
        if (!items.isEmpty()) {
            builder.append("<table class='styledTable'><thead><tr><th>").append(Localization.getString("name2"))
                    .append("</th><th>").append(Localization.getString("type")).append("</th><th>").append("")
                    .append(Localization.getString("path")).append(" / ").append(Localization.getString("details"))
                    .append("</th></tr></thead>");
            for (Item item : items) {
                // The type cell is the type's icon plus the localized name looked up under
                // "item_type_" followed by the type's string form.
                builder.append("<tr><td>").append(escapeHTML(item.getDescription()))
                        .append("</td><td>").append(item.getType().getIcon()).append(" ")
                        .append(Localization.getString("item_type_" + item.getType())).append("</td><td>");
                appendItemDescription(builder, item);
                builder.append("</td><td>");
                // The fourth cell is still written, empty, for viewers who get no edit link, so
                // every row has the same number of cells.
                if (user.isNotUser()) {
                    builder.append("<a class='link' href='/items/edit?item=").append(item.getId()).append("'>")
                            .append(Localization.getString("edit")).append("</a>");
                }
                builder.append("</td></tr>");
            }
            builder.append("</table>");
        } else {
            // This message is also what appears after a database error, because process then
            // leaves items empty.
            builder.append("<div>").append(Localization.getString("no_item")).append("</div>");
        }
    }

    @Override
    protected void process() {
        try {
            items = ItemDao.getInstance().getAll();

            // Only VIDEO_INPUT and WEATHER items can raise a warning. Other types are passed over.
            for (Item item : items) {
                if (item.getType() == ItemType.VIDEO_INPUT) {
                    if (!PlatformDependentFactory.hasCameraPermission()) {
                        displayCameraPermissionWarning = true;
                    }
                } else if (item.getType() == ItemType.WEATHER) {
                    // OPEN_METEO and MET_NO_LOCATIONFORECAST are exempt from the key check. Any
                    // other configured reader with an empty key raises the warning.
                    if (UserSettings.WEATHER_CLASS.getEnum(WeatherReaderClass.class) != WeatherReaderClass.OPEN_METEO
                            && UserSettings.WEATHER_CLASS.getEnum(
                                    WeatherReaderClass.class) != WeatherReaderClass.MET_NO_LOCATIONFORECAST) {
                        // StringUtils.isEmpty treats a null setting and an empty string alike.
                        if (StringUtils.isEmpty(UserSettings.WEATHER_API_KEY.getString())) {
                            displayWeatherApiWarning = true;
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            // The error is attached to the "_ROOT_" key rather than a field, and the empty list
            // lets writePage still render the page.
            LOG.error("Can't get list of items", ex);
            addError("_ROOT_", Localization.getString("database_error"));
            items = Collections.emptyList();
        }
    }

    /**
     * Writes the path/details cell for one item, with the content chosen by its type. Types with
     * no case here, such as VIDEO_INPUT, add nothing.
     */
    public static void appendItemDescription(StringBuilder builder, Item item) {
        switch (item.getType()) {
            case RANDOM:
            case ALPHABETICALLY:
            case IMAGE:
                String fileName = item.getFileName();
                if (fileName.equals("*") || fileName.equals("**") || fileName.endsWith("/*")
                        || fileName.endsWith("/**")) {
                    String folderName;
                    if (fileName.equals("*") || fileName.equals("**")) {
                        folderName = "";
                    } else {
                        // The folder is everything before the last slash. One leading slash is
                        // dropped so the path resolves relative to CONTENT_PATH.
                        folderName = fileName.substring(0, fileName.lastIndexOf('/'));
                        if (folderName.startsWith("/")) {
                            folderName = folderName.substring(1);
                        }
                    }
                    // A link is written only if that folder really exists under CONTENT_PATH. It
                    // targets the file manager at the fragment "elf_" followed by the HashBase64
                    // encoding of the folder name's UTF-8 bytes.
                    if (new File(FileConstants.CONTENT_PATH, folderName).isDirectory()) {
                        builder.append("<a class='link' href='/file_manager#elf_").append(
                                HashBase64.encodeBase64(folderName.getBytes(StandardCharsets.UTF_8))).append("'>")
                                .append(escapeHTML(item.getFileName())).append("");
                    } else {
                        builder.append(escapeHTML(item.getFileName()));
                    }
                } else {
                    builder.append(escapeHTML(item.getFileName()));
                }
                // After the name comes the number of files that the item's pattern matches under
                // the content root. Zero is shown in red, and the noun is picked by
                // getStringForNumber for that count.
                File contentPath = new File(FileConstants.CONTENT_PATH);
                int numFiles = FileFilterUtils.getFileNamesForFilter(contentPath, item.getFileName(), null, false)
                        .size();
                builder.append(" <span").append(numFiles == 0 ? " style='color:red'" : "").append(">(")
                        .append(numFiles).append(" ").append(Localization.getStringForNumber("file", numFiles))
                        .append(")</span>");
                break;
            case STREAM:
                builder.append(escapeHTML(item.getFileName()));
                break;
            case YOUTUBE:
                builder.append("<a class='link' href='").append(escapeHTML(item.getFileName())).append("'>")
                        .append(escapeHTML(item.getFileName())).append("");
                break;
            case WEATHER:
                // WEATHER and RSS items show a value from the item's properties rather than the
                // file name.
                builder.append(escapeHTML(item.getProperties().get("weatherCity")));
                break;
            case RSS:
                builder.append(escapeHTML(item.getProperties().get("rssReaderUrl")));
                break;
            case WIDGET:
                // The provider string is split on "/" and its third segment is shown. For example,
                // "a/b/c/d" shows "c", and a string with fewer than three segments shows nothing.
                String[] parts = item.getProperties().get("widgetProvider").split("/");
                if (parts.length >= 3) {
                    builder.append(escapeHTML(parts[2]));
                }
                break;
            default:
                break;
        }
    }

}
