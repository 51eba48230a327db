/*
 * Stores an uploaded file into the target directory, either in one request or as a series of
 * chunks appended to a part file. Both paths check the extension against the supported list unless
 * the user setting allows any type, and both refuse to overwrite an existing name. They then
 * either unpack an archive into the directory or move the data to its final name. Errors come back
 * as an "error" entry; success lists the file info of added files under "added", which stays empty
 * for every chunk before the last.
 */
package sk.dorvedor.slideshow.http.api.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.csv.UploadFileChecker;
import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileHashUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.ZipUtils;

public class UploadCommand extends JsonCommand {

    /**
     * Maps form field names to paths of the received data on disk; the "upload[]" entry is the
     * file read by every request.
     */
    private final Map<String, String> files;

    public UploadCommand(Map<String, String> files) {
        this.files = files;
    }

    @Override
    protected JsonObject processToJson(Map<String, List<String>> params) throws Exception {
        // Get target directory
        File directory = FileHashUtils.resolveHash(params.get("target").get(0));

        List<String> chunks = params.get("chunk");
        // A non-empty "chunk" parameter selects the chunked path, and its first value carries the
        // chunk's name together with its position and count.
        boolean chunked = chunks != null && !chunks.isEmpty();

        // Get file
        File uploaded = new File(files.get("upload[]"));

        if (chunked) {
            return processChunked(directory, chunks.get(0), uploaded);
        } else {
            return processNonChunked(directory, validateFileName(params.get("upload[]").get(0)), uploaded);
        }
    }

    private JsonObject processNonChunked(File directory, String fileName, File uploaded) throws IOException {
        // Get extension
        String extension = FileUtils2.getExtension(fileName);
        if (!UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean() && !FileConstants.ALL_EXTENSIONS.contains(extension)) {
            // Unsupported file type
            return JsonUtils.toJson("error", "errUsupportType");
        }

        // New file
        File newFile = new File(directory, fileName);
        // An existing name is rejected before anything is moved or unpacked, so nothing in the
        // directory changes.
        if (newFile.exists()) {
            return JsonUtils.toJson("error", JsonUtils.toArray("errExists", fileName));
        }

        // Changed files, maybe this will be unpacked, so we should return more
        JsonArray array = new JsonArray();

        if (FileConstants.ARCHIVE_EXTENSIONS.contains(extension)) {
            // The archive itself is not placed in the directory: its entries are extracted there
            // and each extracted file is reported, while a null result means the archive could not
            // be read.
            List<File> unpackedFiles = ZipUtils.unpack(uploaded, newFile.getParentFile());
            if (unpackedFiles == null) {
                return JsonUtils.toJson("error", JsonUtils.toArray("errOpen", fileName));
            }
            for (File file : unpackedFiles) {
                array.add(getFileInfo(file));
            }
        } else {
            FileUtils.moveFile(uploaded, newFile);
            UploadFileChecker.checkFileName(newFile, fileName);
            array.add(getFileInfo(newFile));
        }

        return JsonUtils.toJson("added", array);
    }

    private JsonObject processChunked(File directory, String fileName, File uploaded) throws IOException {
        // Example: "photo.jpg.0_3.tmp" loses its last suffix to give "photo.jpg.0_3", which splits
        // into photo, jpg and 0_3 and yields the name "photo.jpg", chunk 0, total 3 and extension
        // "jpg"; a name with extra dots still works because only the last two parts are used.
        fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        String[] parts = fileName.split("\\.");
        if (parts.length < 3) {
            // Some error in naming format
            return JsonUtils.toJson("error", "errUpload");
        }
        // Get file name without chunk
        fileName = validateFileName(fileName.substring(0, fileName.length() - parts[parts.length - 1].length() - 1));
        File partFile = new File(directory, fileName + ".part");
        File newFile = new File(directory, fileName);

        // Parse chunk name
        String[] counter = parts[parts.length - 1].split("_");
        int chunkNo = Integer.parseInt(counter[0]);
        int chunkTotal = Integer.parseInt(counter[1]);
        String extension = parts[parts.length - 2];

        // Type and existence checks run only on chunk 0; later chunks require the part file that
        // chunk 0 created, so an upload cannot start in the middle.
        if (chunkNo == 0) {
            // First chunk
            if (!UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean() && !FileConstants.ALL_EXTENSIONS.contains(extension)) {
                // Unsupported file type
                return JsonUtils.toJson("error", "errUsupportType");
            }
            if (partFile.exists() || newFile.exists()) {
                return JsonUtils.toJson("error", JsonUtils.toArray("errExists", fileName));
            }
        } else if (!partFile.exists()) {
            // .part file does not exists
            return JsonUtils.toJson("error", "errUpload");
        }

        // Append the data
        appendData(uploaded, partFile);

        // Changed files, maybe this will be unpacked, so we should return more
        JsonArray array = new JsonArray();

        // The upload completes when the chunk number equals the total, so with a total of 3 the
        // data is final after chunk 3.
        if (chunkNo == chunkTotal) {
            // All chunks received
            if (FileConstants.ARCHIVE_EXTENSIONS.contains(extension)) {
                // Unpack archive
                List<File> unpackedFiles = ZipUtils.unpack(partFile, partFile.getParentFile());
                if (unpackedFiles == null) {
                    return JsonUtils.toJson("error", JsonUtils.toArray("errOpen", fileName));
                }
                for (File file : unpackedFiles) {
                    array.add(getFileInfo(file));
                }
            } else {
                // Regular file, move it
                FileUtils.moveFile(partFile, newFile);
                UploadFileChecker.checkFileName(newFile, fileName);
                array.add(getFileInfo(newFile));
            }
        }

        return JsonUtils.toJson("added", array);
    }

    /**
     * The output is opened in append mode, so each chunk lands after the previous one and chunk 0
     * creates the file; chunks must therefore arrive in order.
     */
    private void appendData(File uploaded, File target) throws IOException{
        try (InputStream input = new FileInputStream(uploaded);
                OutputStream output = new FileOutputStream(target, true)) {
            IOUtils.copy(input, output);
        }
    }

}
