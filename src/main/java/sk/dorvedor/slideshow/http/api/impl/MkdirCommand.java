/*
 * Creates subdirectories inside the directory whose hash is in "target". Names come from "dirs[]",
 * or from "name" if that is absent, and each one goes through validateFileName. Created
 * directories are reported in "added".
 */
package sk.dorvedor.slideshow.http.api.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * elFinder API - mkdir command
 */
public class MkdirCommand extends JsonCommand {

    @Override
    protected JsonObject processToJson(final Map<String, List<String>> params) throws Exception {
        final File target = FileHashUtils.resolveHash(params.get("target").get(0));
        List<String> names = params.get("dirs[]");
        if (names == null) {
            names = params.get("name");
        }
        final JsonArray array = new JsonArray();
        for (final String name : names) {
            final File file = new File(target, validateFileName(name));
            // When several names are requested, a directory that already exists or cannot be made
            // is skipped without an error.
            if (file.exists() || !file.mkdir()) {
                // With a single name, a failure returns the error ["errMkdir", name], so a
                // one-name request never answers with an empty "added" list.
                if (names.size() == 1) {
                    //If only one directory was requested, return error immediately
                    final JsonArray errArray = new JsonArray();
                    errArray.add("errMkdir");
                    errArray.add(name);
                    final JsonObject errResult = new JsonObject();
                    errResult.add("error", errArray);
                    return errResult;
                }
                continue;
            }
            array.add(getFileInfo(file));
        }
        final JsonObject result = new JsonObject();
        result.add("added", array);
        return result;
    }
}
