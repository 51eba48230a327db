/*
 * Applies playback properties from a request to each file named by a hash in "targets[]", and
 * returns each file's updated info under "changed". For each target, the stored record is loaded,
 * or a new one is made, and then edited from the request. It is then deleted, updated or created
 * depending on what is left, and only after that is getFileInfo read. A request carrying "click"
 * edits only the click action. Otherwise mute, length and sync code are all rewritten, so any that
 * were left out are cleared.
 */
package sk.dorvedor.slideshow.http.api.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Custom API - properties
 */
public class PropertiesCommand extends JsonCommand {

    @Override
    protected JsonObject processToJson(final Map<String, List<String>> params) throws Exception {
        final JsonArray array = new JsonArray();
        for (final String hash : params.get("targets[]")) {
            final File target = FileHashUtils.resolveHash(hash);
            // Stripping CONTENT_PATH from the absolute path gives the name under which the record
            // is looked up and saved.
            final String fileName = target.getAbsolutePath().replace(FileConstants.CONTENT_PATH, "");
            final FileData fd = getFileData(fileName);
            //Get properties
            final String click = getFirstValue(params.get("click"));
            if (click != null) {
                // An empty click value removes the click action instead of storing an empty
                // string.
                if (!click.isEmpty()) {
                    fd.getAction().put("click", click);
                } else {
                    fd.getAction().remove("click");
                }
            } else {
                // Only a value that parses as true, in any letter case, sets mute; a missing value
                // or any other text removes it.
                if (Boolean.parseBoolean(getFirstValue(params.get("mute")))) {
                    fd.getAction().put("mute", "true");
                } else {
                    fd.getAction().remove("mute");
                }
                final String playLength = getFirstValue(params.get("playLength"));
                if (playLength != null && !playLength.isEmpty()) {
                    fd.getAction().put("length", playLength);
                } else {
                    fd.getAction().remove("length");
                }
                final String syncCode = getFirstValue(params.get("syncCode"));
                if (syncCode != null && !syncCode.isEmpty()) {
                    fd.setSyncCode(syncCode);
                } else {
                    fd.setSyncCode(null);
                }
            }
            saveFileData(fileName, fd);
            array.add(getFileInfo(target));
        }
        final JsonObject result = new JsonObject();
        result.add("changed", array);
        return result;
    }

    /**
     * Falls back to a new FileData for the name when none is stored.
     */
    private FileData getFileData(final String fileName) throws SQLException {
        FileData fd = FileDataDao.getInstance().getFileData(fileName);
        if (fd == null) {
            fd = new FileData(fileName);
        }
        return fd;
    }

    /**
     * A record with no schedule, time window, action or sync code is deleted rather than saved, so
     * clearing every property removes it. Otherwise a record with an id is updated and one without
     * is created.
     */
    private void saveFileData(final String fileName, final FileData fd) throws SQLException {
        if (fd.getStartWhen() == null && fd.getDeleteWhen() == null && fd.getTimeFrom() == null && fd.getTimeTo() == null
                && fd.getAction().isEmpty() && fd.getSyncCode() == null) {
            FileDataDao.getInstance().delete(fileName);
        } else if (fd.getId() != null) {
            FileDataDao.getInstance().update(fd);
        } else {
            FileDataDao.getInstance().create(fd);
        }
    }

    /**
     * Only the first value of a repeated parameter counts, and a missing or empty list gives null.
     */
    private String getFirstValue(final List<String> paramList) {
        if (paramList != null && !paramList.isEmpty()) {
            return paramList.get(0);
        }
        return null;
    }
}
