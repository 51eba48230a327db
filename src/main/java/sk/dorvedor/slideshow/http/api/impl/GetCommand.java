/*
 * Returns a file's content as a JSON "content" string. Files with HTML, text, URL, RSS or link
 * extensions are read as UTF-8 text. Any other file becomes a base64 data URL, with its MIME type
 * taken from HttpServer.resolveMimeType. A file over 20,000,000 bytes gets an "error" property
 * instead.
 */
package sk.dorvedor.slideshow.http.api.impl;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.mina.util.Base64;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Returns content of a file.
 */
public class GetCommand extends JsonCommand {

    @Override
    protected JsonObject processToJson(final Map<String, List<String>> params) throws IOException {
        final File file = FileHashUtils.resolveHash(params.get("target").get(0));
        final String extension = FileUtils2.getExtension(file.getName());
        final String content;
        // The size check runs first, so an oversized file is turned away before any of it is read
        // into memory.
        if (file.length() > 20000000L) {
            final JsonObject result = new JsonObject();
            result.addProperty("error", "File is too large");
            return result;
        } else if (FileConstants.HTML_EXTENSIONS.contains(extension)
                || FileConstants.TXT_EXTENSIONS.contains(extension)
                || FileConstants.URL_EXTENSIONS.contains(extension)
                || FileConstants.RSS_EXTENSIONS.contains(extension)
                || FileConstants.LINK_EXTENSIONS.contains(extension)) {
            content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } else {
            //Convert every file into base64 and pass to editor as base64 URL
            final StringBuilder sb = new StringBuilder("data:");
            sb.append(HttpServer.resolveMimeType(file.getName())).append(";base64,");
            try (FileInputStream fis = new FileInputStream(file)) {
                // 16 * 768 = 12288 bytes, a multiple of 3. Each full chunk therefore encodes to
                // base64 without padding, so the pieces join into one valid string. Only the
                // final, shorter chunk can end in padding.
                final byte[] bufferArray = new byte[16 * 768];
                int count;
                // IOUtils.read fills the buffer unless the stream ends, so only the last chunk is
                // short. A return of 0 means the end of the file.
                while ((count = IOUtils.read(fis, bufferArray)) > 0) {
                    final byte[] buffer;
                    if (count == bufferArray.length) {
                        buffer = bufferArray;
                    } else {
                        // A short read is trimmed so the encoder does not pick up stale bytes left
                        // over from the previous chunk.
                        buffer = Arrays.copyOf(bufferArray, count);
                    }
                    sb.append(new String(Base64.encodeBase64(buffer), StandardCharsets.UTF_8));
                }
            }
            content = sb.toString();
        }
        final JsonObject result = new JsonObject();
        result.addProperty("content", content);
        return result;
    }
}
