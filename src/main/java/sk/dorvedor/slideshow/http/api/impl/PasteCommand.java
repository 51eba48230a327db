/*
 * Copies each file or directory in "targets[]" into the directory whose hash is in "dst", keeping
 * its name. With cut=1 the items are moved instead. Every result is listed in "added", and a move
 * also lists the source hashes in "removed".
 */
package sk.dorvedor.slideshow.http.api.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * elFinder API - paste command
 */
public class PasteCommand extends JsonCommand {

    @Override
    protected JsonObject processToJson(final Map<String, List<String>> params) throws Exception {
        final File destination = FileHashUtils.resolveHash(params.get("dst").get(0));
        // Any value other than "1", or no "cut" parameter at all, means copy.
        final boolean cut = params.containsKey("cut") && params.get("cut").get(0).equals("1");
        final JsonArray added = new JsonArray();
        final JsonArray removed = new JsonArray();

        for (final String target : params.get("targets[]")) {
            final File file = FileHashUtils.resolveHash(target);
            // Unlike duplicate, no new name is chosen here. The Commons IO move methods throw when
            // the destination already exists. An exception partway through ends the request, and
            // targets handled before it stay moved or copied.
            final File newFile = new File(destination, file.getName());
            if (cut) {
                if (file.isDirectory()) {
                    FileUtils.moveDirectory(file, newFile);
                } else {
                    FileUtils.moveFile(file, newFile);
                }
                removed.add(target);
            } else if (file.isDirectory()) {
                FileUtils.copyDirectory(file, newFile);
            } else {
                FileUtils.copyFile(file, newFile);
            }
            added.add(getFileInfo(newFile));
        }
        final JsonObject json = new JsonObject();
        json.add("added", added);
        json.add("removed", removed);
        return json;
    }
}
