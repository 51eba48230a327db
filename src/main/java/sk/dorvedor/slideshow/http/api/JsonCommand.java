/*
 * Wraps file-browser commands that answer with JSON. process calls the subclass's processToJson
 * and turns any exception into an elFinder error object, always with HTTP 200. Subclasses build
 * their answers from getFileInfo and getOptions. getFileInfo describes a file or folder and adds
 * its schedule from FileDataDao, and getOptions describes the current folder's settings.
 * validateFileName guards names coming from the browser, and on the way out the content folder is
 * mapped to a fixed name and to ROOT_HASH.
 */
package sk.dorvedor.slideshow.http.api;

import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.File;
import java.sql.SQLException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Command of the file browser API answering with a JSON object. Errors are answered in elFinder
 * style, as {"error": ["errCode", "detail"]}.
 */
public abstract class JsonCommand extends Command {

    /**
     * Hash of the content folder as the file manager sees it ("root" decodes to no file name that
     * {@link FileHashUtils#makeHash} gives).
     */
    public static final String ROOT_HASH = "root";

    /**
     * Format of the start and delete dates sent to and received from the file manager, e.g.
     * "2024-05-31 18:30".
     */
    protected static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Name of the content folder shown as the root of the file manager.
     */
    private static final String ROOT_NAME = "content";

    @Override
    public NanoHTTPD.Response process(Map<String, List<String>> params) {
        JsonObject json;
        try {
            json = processToJson(params);
        } catch (SecurityException ex) {
            // The SecurityException's message goes to the client as the errAccess detail.
            LOG.warn("File browser command refused: {}", ex.getMessage());
            json = error("errAccess", ex.getMessage());
        } catch (Exception ex) {
            LOG.warn("File browser command failed", ex);
            // Any other failure reports the exception's class and message as errUnknown.
            json = error("errUnknown", ex.toString());
        }
        // Errors also go out with status 200, since the file manager reads the "error" key, not
        // the status.
        return newFixedLengthResponse(Status.OK, "application/json", json.toString());
    }

    /**
     * Runs the command.
     *
     * @param params request parameters
     * @return JSON answer
     */
    protected abstract JsonObject processToJson(Map<String, List<String>> params) throws Exception;

    /**
     * elFinder error object.
     */
    protected static JsonObject error(String code, String detail) {
        JsonArray array = new JsonArray();
        array.add(code);
        // With a null detail the array holds only the code, e.g. ["errUnknownCmd"].
        if (detail != null) {
            array.add(detail);
        }
        JsonObject json = new JsonObject();
        json.add("error", array);
        return json;
    }

    /**
     * elFinder file object of a file or folder inside the content folder. A file carries also its
     * schedule and properties stored in the database (startDate, deleteDate, timeFrom, timeTo,
     * syncCode, mute, playLength, click).
     */
    protected JsonObject getFileInfo(File file) {
        JsonObject info = new JsonObject();
        boolean root = isRoot(file);
        String path = file.getAbsolutePath();
        // The root is shown under ROOT_NAME instead of its folder name.
        info.addProperty("name", root ? ROOT_NAME : file.getName());
        // Hash of the absolute path; the root's empty hash goes out as ROOT_HASH.
        info.addProperty("hash", toClientHash(FileHashUtils.makeHash(path)));
        if (root) {
            // The root is flagged as root and locked and has no parent hash; every other entry is
            // unlocked and carries its parent folder's hash.
            info.addProperty("isroot", 1);
            info.addProperty("locked", 1);
        } else {
            info.addProperty("phash", toClientHash(FileHashUtils.makeHash(file.getParentFile().getAbsolutePath())));
            info.addProperty("locked", 0);
        }
        // Every entry is reported as readable and writable.
        info.addProperty("read", 1);
        info.addProperty("write", 1);
        // Divided by 1000 to turn lastModified's milliseconds into seconds.
        info.addProperty("ts", file.lastModified() / 1000L);
        if (file.isDirectory()) {
            info.addProperty("mime", "directory");
            info.addProperty("size", 0);
            // "dirs" is 1 when the folder has at least one subfolder; an unreadable folder gives
            // null and counts as 0.
            File[] subdirectories = file.listFiles(File::isDirectory);
            info.addProperty("dirs", subdirectories != null && subdirectories.length > 0 ? 1 : 0);
        } else {
            info.addProperty("mime", HttpServer.resolveMimeType(file.getName()));
            info.addProperty("size", file.length());
            // The database key is the path with the content folder prefix removed.
            addFileData(info, path.replace(FileConstants.CONTENT_PATH, ""));
        }
        return info;
    }

    /**
     * The content folder's hash is empty, and elFinder takes no file with an empty hash: it gets
     * {@link #ROOT_HASH}, which {@link ApiResponder} turns back.
     */
    private static String toClientHash(String hash) {
        return hash.isEmpty() ? ROOT_HASH : hash;
    }

    /**
     * elFinder options of the current folder.
     *
     * @param target current folder
     * @param path its absolute path
     */
    protected JsonObject getOptions(File target, String path) {
        // The root, or a path not under the content folder, maps to "". Otherwise the rest after
        // the prefix is used with '\' turned into '/', so CONTENT_PATH + "a\b" gives
        // "content/a/b".
        String relative = isRoot(target) || !path.startsWith(FileConstants.CONTENT_PATH)
                ? "" : path.substring(FileConstants.CONTENT_PATH.length()).replace('\\', '/');
        JsonObject options = new JsonObject();
        options.addProperty("path", relative.isEmpty() ? ROOT_NAME : ROOT_NAME + "/" + relative);
        options.addProperty("url", "");
        options.addProperty("tmbUrl", "");
        options.addProperty("separator", "/");
        // Overwriting is switched off for copy and upload, and uploads go over one connection at a
        // time.
        options.addProperty("copyOverwrite", 0);
        options.addProperty("uploadOverwrite", 0);
        options.addProperty("uploadMaxConn", 1);
        JsonArray disabled = new JsonArray();
        // Commands the file manager is told not to offer.
        for (String command : new String[] {"archive", "extract", "resize", "netmount", "zipdl", "chmod", "dim", "tmb", "url"}) {
            disabled.add(command);
        }
        options.add("disabled", disabled);
        JsonObject archivers = new JsonObject();
        // Empty archiver lists mean no archive formats are offered.
        archivers.add("create", new JsonArray());
        archivers.add("extract", new JsonArray());
        options.add("archivers", archivers);
        return options;
    }

    /**
     * Checks a file or folder name sent by the browser. A name may hold subfolders ("a/b", as
     * mkdir gets them for folder uploads) but no parent reference.
     *
     * @return the name
     * @throws SecurityException if the name is empty or leads out of its folder
     */
    protected String validateFileName(String name) {
        // Null, empty and whitespace-only names are refused.
        if (name == null || name.trim().isEmpty()) {
            throw new SecurityException("Empty file name");
        }
        // Splits at both '/' and '\', so a parent reference is found with either separator.
        // "a/../b" and "a\..\b" are refused, while "a..b" and "..a" pass.
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                throw new SecurityException("Invalid file name '" + name + "'");
            }
        }
        // The name is returned unchanged, subfolders included.
        return name;
    }

    private static boolean isRoot(File file) {
        // Compares absolute paths as they are, without resolving ".." or links.
        return file.getAbsoluteFile().equals(new File(FileConstants.CONTENT_PATH).getAbsoluteFile());
    }

    private static void addFileData(JsonObject info, String fileName) {
        try {
            FileData fileData = FileDataDao.getInstance().getFileData(fileName);
            if (fileData == null) {
                // Without a stored row the entry simply carries no schedule fields.
                return;
            }
            if (fileData.getStartWhen() != null) {
                // The stored value is placed in the system time zone before it is formatted with
                // DATE_FORMAT.
                info.addProperty("startDate", DATE_FORMAT.format(fileData.getStartWhen().atZone(ZoneId.systemDefault())));
            }
            if (fileData.getDeleteWhen() != null) {
                info.addProperty("deleteDate", DATE_FORMAT.format(fileData.getDeleteWhen().atZone(ZoneId.systemDefault())));
            }
            if (fileData.getTimeFrom() != null) {
                info.addProperty("timeFrom", fileData.getTimeFrom().toString());
            }
            if (fileData.getTimeTo() != null) {
                info.addProperty("timeTo", fileData.getTimeTo().toString());
            }
            if (fileData.getSyncCode() != null) {
                info.addProperty("syncCode", fileData.getSyncCode());
            }
            // From the action map, "mute" becomes a boolean (false unless the text is "true",
            // ignoring case), "length" is sent as "playLength" and "click" is passed on as it is.
            Map<String, String> action = fileData.getAction();
            if (action != null) {
                if (action.containsKey("mute")) {
                    info.addProperty("mute", Boolean.parseBoolean(action.get("mute")));
                }
                if (action.containsKey("length")) {
                    info.addProperty("playLength", action.get("length"));
                }
                if (action.containsKey("click")) {
                    info.addProperty("click", action.get("click"));
                }
            }
        } catch (SQLException ex) {
            // A database failure only drops the schedule fields; the file entry is still returned.
            LOG.warn("Can't read file data of '{}'", fileName, ex);
        }
    }
}
