/*
 * Overwrites an existing regular file, named by the hash in "target", with the request's "content"
 * and returns its fresh info under "changed". A target that is not a regular file gets ["errSave",
 * name].
 */
package sk.dorvedor.slideshow.http.api.impl;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.mina.util.Base64;

import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Stores a content into a file.
 */
public class PutCommand extends JsonCommand {

    @Override
    protected JsonObject processToJson(final Map<String, List<String>> params) throws Exception {
        final File target = FileHashUtils.resolveHash(params.get("target").get(0));
        if (!target.isFile()) {
            return JsonUtils.toJson("error", JsonUtils.toArray("errSave", target.getName()));
        }
        final List<String> encodings = params.get("encoding");
        final String encoding = (encodings != null && !encodings.isEmpty()) ? encodings.get(0) : null;
        final String content = params.get("content").get(0);
        // With encoding "scheme", the content is a data URL and everything after the first comma
        // is the payload. If the header before the comma ends with "base64", the payload is
        // decoded to raw bytes. Otherwise it is written as UTF-8 text, so "data:text/plain,hello"
        // writes "hello".
        if ("scheme".equals(encoding)) {
            //Need to decode from data scheme
            final int delimiter = content.indexOf(',');
            if (content.substring(0, delimiter).endsWith("base64")) {
                final byte[] data = Base64.decodeBase64(content.substring(delimiter + 1).getBytes());
                FileUtils.writeByteArrayToFile(target, data);
            } else {
                FileUtils.write(target, content.substring(delimiter + 1), StandardCharsets.UTF_8);
            }
        } else {
            // Any other encoding value is used as the charset name, and a missing one means UTF-8.
            FileUtils.write(target, content, (encoding == null) ? "UTF-8" : encoding);
        }
        return JsonUtils.toJson("changed", JsonUtils.toArray(getFileInfo(target)));
    }

}
