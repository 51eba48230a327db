/*
 * Lists the direct children of the directory whose hash is in "target" as a JSON "list" object
 * that maps each child's hash, made from its absolute path, to its name. When "intersect[]" is
 * present, only children whose hash appears in it are kept. A target that listFiles cannot read
 * returns null from that call and yields an empty list.
 */
package sk.dorvedor.slideshow.http.api.impl;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * elFinder API - list command
 */
public class LsCommand extends JsonCommand {

    @Override
    protected JsonObject processToJson(final Map<String, List<String>> params) throws Exception {
        final File target = FileHashUtils.resolveHash(params.get("target").get(0));
        final List<String> intersect = params.get("intersect[]");
        final JsonObject list = new JsonObject();
        File[] ls = target.listFiles();
        if (ls != null) {
            for (final File file : ls) {
                final String hash = FileHashUtils.makeHash(file.getAbsolutePath());
                if (intersect != null) {
                    if (!intersect.contains(hash)) {
                        continue;
                    }
                }
                list.addProperty(hash, file.getName());
            }
        }
        final JsonObject result = new JsonObject();
        result.add("list", list);
        return result;
    }
}
