/*
 * Copies each file or directory named by the hashes in "targets[]" into its own parent directory
 * under a name not yet taken, then reports every copy in an "added" array built from getFileInfo.
 * Each target is renamed and copied before the next hash is handled.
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
 * elFinder API - duplicate command
 */
public class DuplicateCommand extends JsonCommand {

    @Override
    protected JsonObject processToJson(final Map<String, List<String>> params) throws Exception {
        final JsonArray array = new JsonArray();

        for (final String hash : params.get("targets[]")) {
            final File target = FileHashUtils.resolveHash(hash);

            //Resolve output file name
            String fileName = target.getName();
            File newTarget = new File(target.getParent(), fileName);
            // Adds "-copy" before the last dot until the name is free. For example "a.jpg" becomes
            // "a-copy.jpg", then "a-copy-copy.jpg" if that exists too. A name with no dot just
            // gets "-copy" at its end.
            while (newTarget.exists()) {
                int index = fileName.lastIndexOf('.');
                if (index != -1) {
                    fileName = fileName.substring(0, index) + "-copy" + fileName.substring(index);
                } else {
                    fileName += "-copy";
                }
                newTarget = new File(target.getParent(), fileName);
            }
            if (target.isDirectory()) {
                FileUtils.copyDirectory(target, newTarget);
            } else {
                FileUtils.copyFile(target, newTarget);
            }
            array.add(getFileInfo(newTarget));
        }
        final JsonObject result = new JsonObject();
        result.add("added", array);
        return result;
    }

}
