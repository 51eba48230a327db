/*
 * Creates an empty file named by "name" inside the directory whose hash is in "target" and reports
 * it under "added". Unless the user setting allows unsupported file types, the extension must be
 * in FileConstants.ALL_EXTENSIONS, otherwise "errUsupportType" is returned.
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
 * elFinders API - mkfile command
 */
public class MkfileCommand extends JsonCommand {

    @Override
    protected JsonObject processToJson(final Map<String, List<String>> params) throws Exception {
        final File target = FileHashUtils.resolveHash(params.get("target").get(0));
        final String fileName = validateFileName(params.get("name").get(0));
        final String extension = FileUtils2.getExtension(fileName);
        if (!UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()
                && !FileConstants.ALL_EXTENSIONS.contains(extension)) {
            return JsonUtils.toJson("error", "errUsupportType");
        }
        final File file = new File(target, fileName);
        // An existing file gives ["errExists", name] and is left untouched. createNewFile returns
        // false when the file already exists, so a file that appears after this check ends in
        // "errMkfile" instead.
        if (file.exists()) {
            return JsonUtils.toJson("error", JsonUtils.toArray("errExists", fileName));
        } else if (file.createNewFile()) {
            return JsonUtils.toJson("added", JsonUtils.toArray(getFileInfo(file)));
        } else {
            return JsonUtils.toJson("error", JsonUtils.toArray("errMkfile", fileName));
        }
    }
}
