/*
 * Builds the "tree" array for the directory whose hash is in "target". It starts at the target and
 * climbs one parent at a time up to the content root. For each directory on the way it adds that
 * directory's info followed by the info of each of its subdirectories.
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
 * elFinder API - parents command
 */
public class ParentsCommand extends JsonCommand {

    /**
     * Caps the number of upward steps. A target that is not under the content root never equals
     * rootDir, so the walk ends here with a RuntimeException.
     */
    private static final int SUB_DIR_LIMIT = 128;

    @Override
    protected JsonObject processToJson(final Map<String, List<String>> params) throws Exception {
        File target = FileHashUtils.resolveHash(params.get("target").get(0));
        final File rootDir = new File(FileConstants.CONTENT_PATH);
        final JsonArray array = new JsonArray();
        int depth = 0;
        //This is kinda-recursive, but go up to the root directory
        while (true) {
            array.add(getFileInfo(target));
            //List target's subdirectories
            final File[] files = target.listFiles();
            if (files != null) {
                for (final File file : files) {
                    if (file.isDirectory()) {
                        array.add(getFileInfo(file));
                    }
                }
            }

            // File.equals compares path strings. The loop only stops when a parent's path has
            // exactly the same form as CONTENT_PATH.
            if (target.equals(rootDir)) { //recursion ends in our root
                break;
            } else if (++depth >= SUB_DIR_LIMIT) {
                throw new RuntimeException("Reached recursion limit on parents of: " + array.size());
            }
            //Keep going upward
            target = target.getParentFile();
        }
        final JsonObject result = new JsonObject();
        result.add("tree", array);
        return result;
    }
}
