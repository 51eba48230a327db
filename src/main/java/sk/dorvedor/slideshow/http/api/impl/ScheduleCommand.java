/*
 * Applies one schedule to every file named in the request: optional start and delete instants plus
 * an optional daily time window. Each target hash is resolved to a file, and its database record
 * is looked up by its path relative to the content folder, or built new if none exists. The record
 * is then updated, created, or deleted when nothing would remain in it. The response lists the
 * file info of every target under "changed", whether or not its record changed.
 */
package sk.dorvedor.slideshow.http.api.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

public class ScheduleCommand extends JsonCommand {

    @Override
    protected JsonObject processToJson(Map<String, List<String>> params) throws Exception {
        // Changed files
        JsonArray array = new JsonArray();

        // Parse params
        Instant validFrom = parseDate(params.get("startDate"));
        // Each of the four values is null when its parameter is missing or blank, and a null here
        // clears that field when the record is saved.
        Instant validTo = parseDate(params.get("deleteDate"));
        LocalTime timeFrom = parseTime(params.get("timeFrom"));
        LocalTime timeTo = parseTime(params.get("timeTo"));

        for (String hash : params.get("targets[]")) {
            // Resolve target file
            File target = FileHashUtils.resolveHash(hash);

            // Get file data from database
            String fileName = target.getAbsolutePath();
            // The record key is the absolute path with the content path text removed, so lookups
            // and new records use the same relative form.
            fileName = fileName.replace(FileConstants.CONTENT_PATH, "");
            FileData fileData = FileDataDao.getInstance().getFileData(fileName);
            if (fileData == null) {
                fileData = new FileData(fileName);
            }
            // A record with no schedule, no action and no sync code holds nothing, so it is deleted
            // rather than saved. A record that was never stored (null id) is simply not created.
            if (validFrom == null && validTo == null && timeFrom == null && timeTo == null && fileData.getAction().isEmpty()
                    && fileData.getSyncCode() == null) {
                // Delete empty file data
                if (fileData.getId() != null) {
                    FileDataDao.getInstance().delete(fileData.getId());
                }
            } else {
                // Set new data and save
                fileData.setStartWhen(validFrom);
                // All four fields are overwritten together, so a parameter left out of the request
                // erases a previously stored value rather than keeping it.
                fileData.setDeleteWhen(validTo);
                fileData.setTimeFrom(timeFrom);
                fileData.setTimeTo(timeTo);
                if (fileData.getId() != null) {
                    FileDataDao.getInstance().update(fileData);
                } else {
                    FileDataDao.getInstance().create(fileData);
                }
            }

            array.add(getFileInfo(target));
        }

        return JsonUtils.toJson("changed", array);
    }

    private Instant parseDate(List<String> paramList) {
        if (paramList == null || paramList.isEmpty()) {
            return null;
        }
        String param = paramList.get(0);
        if (param == null || param.isEmpty()) {
            return null;
        }
        // Only the first value is read; it is parsed with the inherited DATE_FORMAT as a local
        // date-time and pinned to the device's default zone, so the same text yields different
        // instants on devices in different zones.
        return LocalDateTime.parse(param, DATE_FORMAT).atZone(ZoneId.systemDefault()).toInstant();
    }

    private LocalTime parseTime(List<String> paramList) {
        if (paramList == null || paramList.isEmpty()) {
            return null;
        }
        String param = paramList.get(0);
        if (param == null || param.isEmpty()) {
            return null;
        }
        // Parsed as an ISO local time such as "08:30"; malformed text throws, and the exception
        // leaves processToJson.
        return LocalTime.parse(param);
    }

}
