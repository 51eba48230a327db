/*
 * Returns, under "tree", the file info of the immediate subdirectories of the target directory;
 * plain files and deeper levels are left out.
 */
package sk.dorvedor.slideshow.http.api.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

public class TreeCommand extends JsonCommand {

    @Override
    protected JsonObject processToJson(Map<String, List<String>> params) throws Exception {
        File directory = FileHashUtils.resolveHash(params.get("target").get(0));

        // Get files
        JsonArray array = new JsonArray();
        File[] files = directory.listFiles();
        // listFiles gives null when the target is not a readable directory, which yields an empty
        // tree instead of a failure.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    array.add(getFileInfo(file));
                }
            }
        }

        return JsonUtils.toJson("tree", array);
    }

}
