/*
 * Renames the file or directory whose hash is in "target" to the validated "name" within the same
 * parent. On success the new entry's info goes in "added" and the old hash in "removed". Both are
 * needed because the hash is derived from the path, so it changes with the rename.
 */
package sk.dorvedor.slideshow.http.api.impl;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileHashUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * elFinder API - rename command
 */
public class RenameCommand extends JsonCommand {

    @Override
    protected JsonObject processToJson(final Map<String, List<String>> params) throws Exception {
        final File target = FileHashUtils.resolveHash(params.get("target").get(0));
        final String name = validateFileName(params.get("name").get(0));
        final File newTarget = new File(target.getParent(), name);
        final JsonObject json = new JsonObject();
        // An existing destination is refused. The extension check covers files only and applies
        // only when unsupported types are not allowed, so a directory may take any name.
        if (newTarget.exists()) {
            return JsonUtils.toJson("error", "errExists");
        } else if (!target.isDirectory()) {
            final String extension = FileUtils2.getExtension(name);
            if (!UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()
                    && !FileConstants.ALL_EXTENSIONS.contains(extension)) {
                return JsonUtils.toJson("error", "errUsupportType");
            }
        }
        if (target.renameTo(newTarget)) {
            json.add("added", JsonUtils.toArray(getFileInfo(newTarget)));
            json.add("removed", JsonUtils.toArray(params.get("target").get(0)));
        } else {
            json.addProperty("error", "errRename");
        }
        return json;
    }

}
