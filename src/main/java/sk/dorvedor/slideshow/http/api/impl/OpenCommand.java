/*
 * Builds the response to an open request for the directory whose hash is in "target". It holds
 * each direct child's info in "files", the directory itself in "cwd", options from getOptions, and
 * fixed upload limits of 200M and one file.
 */
package sk.dorvedor.slideshow.http.api.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * elFinder API - open command
 */
public class OpenCommand extends JsonCommand {

    @Override
    protected JsonObject processToJson(final Map<String, List<String>> params) throws Exception {
        final File target = FileHashUtils.resolveHash(params.get("target").get(0));
        final JsonArray array = new JsonArray();
        final File[] files = target.listFiles();
        if (files != null) {
            for (final File file : files) {
                array.add(getFileInfo(file));
            }
        }
        final JsonObject json = new JsonObject();
        // On an "init" request the response also declares API version 2.1 and an empty netDrivers
        // list.
        if (params.containsKey("init")) {
            json.addProperty("api", 2.1); //What api are we emulating
            json.add("netDrivers", new JsonArray());
        }
        if (params.containsKey("tree")) { //Add also tree structure
            // The content root goes into the same "files" array as the children, so a "tree"
            // request also receives the root entry.
            array.add(getFileInfo(new File(FileConstants.CONTENT_PATH))); //Our root
        }
        json.add("files", array); //List of files in this directory
        json.add("cwd", getFileInfo(target)); //Directory info
        json.add("options", getOptions(target, target.getAbsolutePath())); //Optional info
        json.addProperty("uplMaxSize", "200M");
        json.addProperty("uplMaxFile", "1");
        return json;
    }
}
