/*
 * Deletes each file or directory in "targets[]" together with its stored FileData record and lists
 * the deleted hashes under "removed". Each hash resolves to a name relative to the content root.
 * That name both locates the file under CONTENT_PATH and keys the FileData record.
 */
package sk.dorvedor.slideshow.http.api.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * elFinder API - rm command
 */
public class RmCommand extends JsonCommand {

    @Override
    protected JsonObject processToJson(final Map<String, List<String>> params) throws Exception {
        final JsonArray removed = new JsonArray();
        for (final String target : params.get("targets[]")) {
            final String fileName = FileHashUtils.resolveHashToString(target);
            final File file = new File(FileConstants.CONTENT_PATH, fileName);
            // forceDelete removes directories recursively and throws if deletion fails. The
            // database record is therefore dropped only after the file is gone.
            FileUtils.forceDelete(file);
            FileDataDao.getInstance().delete(fileName);
            removed.add(target);
        }
        final JsonObject result = new JsonObject();
        result.add("removed", removed);
        return result;
    }

}
