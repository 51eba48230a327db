/*
 * Totals files, directories and bytes over the requested targets and returns them as dirCnt,
 * fileCnt and size.
 */
package sk.dorvedor.slideshow.http.api.impl;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

public class SizeCommand extends JsonCommand {

    @Override
    protected JsonObject processToJson(Map<String, List<String>> params) {
        int files = 0;
        int directories = 0;
        long size = 0;

        for (String target : params.get("targets[]")) {
            File file = FileHashUtils.resolveHash(target);
            if (file.isDirectory()) {
                // Only direct children are inspected: a subdirectory adds one to the directory
                // count, but its contents add neither files nor bytes.
                for (File nestedFile : file.listFiles()) {
                    // Save count and size
                    if (nestedFile.isDirectory()) {
                        directories++;
                    } else {
                        files++;
                        size += nestedFile.length();
                    }
                }
                // Count the chosen directory
                directories++;
            } else {
                // Count file
                files++;
                size += file.length();
            }
        }

        JsonObject json = new JsonObject();
        json.addProperty("dirCnt", directories);
        json.addProperty("fileCnt", files);
        json.addProperty("size", size);

        return json;
    }

}
